#!/usr/bin/env bash
# Stand-in material, made at build time into the folder $1 and never committed: the server
# stand-in's TLS key (one certificate for radio.example and app.radio.example), the truststore
# that the app's JVM is pointed at, the release signing key, and the update APK (versionCode 12)
# that the server stand-in serves, built from stubs/update with Debian's aapt and apksigner.
set -euo pipefail
here=$(cd "$(dirname "$0")" && pwd)
mkdir -p "$1" && cd "$1"
pass=standin
[ -f server.p12 ] || keytool -genkeypair -keystore server.p12 -storetype PKCS12 -storepass $pass -alias server \
  -keyalg EC -groupname secp256r1 -dname CN=radio.example -validity 3650 \
  -ext SAN=dns:radio.example,dns:app.radio.example
if [ ! -f truststore.p12 ]; then
  keytool -exportcert -keystore server.p12 -storepass $pass -alias server -file server.cer
  keytool -importcert -noprompt -keystore truststore.p12 -storetype PKCS12 -storepass $pass -alias server -file server.cer
fi
[ -f signing.p12 ] || keytool -genkeypair -keystore signing.p12 -storetype PKCS12 -storepass $pass -alias release \
  -keyalg RSA -keysize 2048 -dname CN=VeltaLor -validity 3650
if [ ! -f update.apk ]; then
  aapt package -f -M "$here/update/AndroidManifest.xml" -I "$2" -F unsigned.apk
  zipalign -f 4 unsigned.apk aligned.apk
  apksigner sign --ks signing.p12 --ks-pass pass:$pass --v4-signing-enabled false --min-sdk-version 26 \
    --out update.apk aligned.apk
fi
