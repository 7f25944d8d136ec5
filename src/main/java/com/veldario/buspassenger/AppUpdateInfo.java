/*
 * Parses the update server's redirect into a version and a download URL, and compares dotted
 * version strings. fromRedirect accepts a 303 whose Location is an https URL on the apps host with
 * no query or fragment and whose path names a versioned APK. The version is taken from that path.
 * compare and newerThan throw for any string that is not two to four numeric parts.
 */
package com.veldario.buspassenger;

import java.net.URI;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class AppUpdateInfo {
    static final String CHECK_URL = "https://apps.portal.example/api/apps/apps/qmx-travel/download";
    /**
     * Each part is 0 or up to nine digits with no leading zero, so Integer.parseInt cannot
     * overflow: the largest part, 999999999, fits in an int.
     */
    private static final String PART = "(?:0|[1-9][0-9]{0,8})";
    private static final Pattern VERSION =
            Pattern.compile(PART + "(?:\\." + PART + "){1,3}");
    private static final Pattern APK = Pattern.compile(
            "/downloads/android/qmx-travel/qmx-travel-(" + PART + "(?:\\." + PART + "){1,3})\\.apk");
    final String version;
    final String url;

    private AppUpdateInfo(String version, String url) {
        this.version = version;
        this.url = url;
    }

    /** Accepts only the exact official 303 APK redirect. */
    static AppUpdateInfo fromRedirect(int status, String location) {
        // A non-303 status, a missing Location or one longer than 250 characters is rejected.
        if (status != 303 || location == null || location.length() > 250)
            throw new IllegalArgumentException("Invalid update response");
        URI uri = URI.create(location);
        // The raw authority must equal the host exactly, so any user info or explicit port fails.
        if (!"https".equals(uri.getScheme()) || !"apps.portal.example".equals(uri.getRawAuthority())
                || uri.getRawQuery() != null || uri.getRawFragment() != null)
            throw new IllegalArgumentException("Invalid update origin");
        Matcher matcher = APK.matcher(uri.getRawPath());
        if (!matcher.matches()) throw new IllegalArgumentException("Invalid update package");
        // The captured group is the version; for example, a path ending in qmx-travel-2.10.apk
        // gives "2.10".
        return new AppUpdateInfo(matcher.group(1), location);
    }

    /** Dot-numeric comparison avoids SemVer edge cases and integer overflow. */
    static int compare(String left, String right) {
        if (left == null || right == null || !VERSION.matcher(left).matches()
                || !VERSION.matcher(right).matches()) {
            throw new IllegalArgumentException("Invalid app version");
        }
        String[] leftParts = left.split("\\.");
        String[] rightParts = right.split("\\.");
        // Missing parts count as zero and parts compare numerically, so "1.2" against "1.2.0"
        // gives 0 and "1.10" against "1.9" gives 1.
        for (int i = 0; i < Math.max(leftParts.length, rightParts.length); i++) {
            int a = i < leftParts.length ? Integer.parseInt(leftParts[i]) : 0;
            int b = i < rightParts.length ? Integer.parseInt(rightParts[i]) : 0;
            if (a != b) return a > b ? 1 : -1;
        }
        return 0;
    }

    boolean newerThan(String installed) {
        return compare(version, installed) > 0;
    }
}
