#!/usr/bin/env bash
# The start: builds the app, then runs it under Robolectric with stubs/PhoneDriver (the host's
# part), which starts the server stand-in in the same JVM unless one already serves 127.0.0.1:443.
# Lines typed (or piped) on standard input drive the phone; "help" lists them. Run it again in a
# second terminal for a second phone against the same stand-in.
set -euo pipefail
cd "$(dirname "$0")/.."
mvn -B -q -DskipTests test-compile dependency:build-classpath -Dmdep.includeScope=test \
  -Dmdep.outputFile=target/classpath.txt </dev/null >&2
exec java --add-opens java.base/java.io=ALL-UNNAMED -Drobolectric.usePreinstrumentedJars=false -Djdk.net.hosts.file=stubs/hosts \
  -Djavax.net.ssl.trustStore=target/stubs/truststore.p12 -Djavax.net.ssl.trustStorePassword=standin \
  -cp "target/test-classes:target/classes:$(cat target/classpath.txt):target/aar/monitor/classes.jar:target/aar/idling/classes.jar" \
  org.junit.runner.JUnitCore de.veltalor.android.stubs.PhoneDriver
