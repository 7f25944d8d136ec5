/*
 * Checks account URLs and reads a session cookie. portal accepts only an https address on the
 * portal host with the default port, no user info and the /account path. session returns the value
 * of the first qmx_session cookie if it is 32 to 256 letters, digits, underscores or hyphens, and
 * null otherwise.
 */
package com.veldario.buspassenger;

import java.net.URI;

final class AccountLinks {
    static final String LOGIN = "https://portal.example/account/?mode=login";

    static boolean portal(String value) {
        if (value == null) return false;
        try {
            // Compares the raw path so encoded characters are not decoded before the check.
            URI uri = new URI(value);
            String path = uri.getRawPath();
            return "https".equals(uri.getScheme()) && "portal.example".equals(uri.getHost())
                    && uri.getRawUserInfo() == null && (uri.getPort() == -1 || uri.getPort() == 443)
                    && ("/account".equals(path) || "/account/".equals(path));
        } catch (Exception ignored) {
            // Any parse failure, such as a malformed URI, counts as not a portal link.
            return false;
        }
    }

    static String session(String cookies) {
        if (cookies == null) return null;
        for (String item : cookies.split(";")) {
            String part = item.trim();
            // Only the first qmx_session entry is examined; the method returns here, so a later
            // duplicate is never reached.
            if (part.startsWith("qmx_session=")) {
                String value = part.substring("qmx_session=".length());
                return value.matches("[A-Za-z0-9_-]{32,256}") ? value : null;
            }
        }
        return null;
    }
}
