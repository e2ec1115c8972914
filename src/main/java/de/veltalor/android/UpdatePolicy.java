/*
 * Checks update download addresses and decides whether an offered version counts as newer.
 */
package de.veltalor.android;

import java.net.URI;

final class UpdatePolicy {
    static String trustedDownload(String configuredOrigin, String absoluteUrl) {
        URI origin = URI.create(configuredOrigin);
        URI url = URI.create(absoluteUrl);
        // Only https on the configured host, with default or 443 port, no user info, query or
        // fragment, and a path matching the apk pattern; "?x=1" or another directory throws.
        if (!"https".equals(url.getScheme()) || !origin.getHost().equals(url.getHost())
                || (url.getPort() != -1 && url.getPort() != 443) || url.getUserInfo() != null
                || url.getQuery() != null || url.getFragment() != null || url.getPath() == null
                || !url.getPath().matches("/downloads/android/veltalor-android-[A-Za-z0-9._-]+\\.apk")) {
            throw new IllegalArgumentException("Invalid update address");
        }
        return url.toASCIIString();
    }

    static boolean newer(long installed, long offered, int platform, int minimumPlatform) {
        // For example installed 12, offered 13, platform 30 and minimum 26 give true; minimum 24
        // gives false.
        return offered > installed && minimumPlatform >= 26 && platform >= minimumPlatform;
    }
}
