/*
 * Builds and checks Google Maps links. allowed and embeddedNavigation decide which links may be
 * opened, while layer, embedded and search build links from coordinates or text. embedded calls
 * layer only for validation, and embeddedDocument wraps its link in a standalone HTML page.
 */
package com.veldario.buspassenger;

import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URLEncoder;

final class MapsBrowserTarget {
    static boolean allowed(String value) {
        try {
            URI u = new URI(value);
            return value.length() <= 2048 && "https".equalsIgnoreCase(u.getScheme()) &&
                    "www.google.com".equalsIgnoreCase(u.getHost()) && u.getRawUserInfo() == null &&
                    u.getPort() == -1 &&
                    ("/maps".equals(u.normalize().getPath()) || u.normalize().getPath().startsWith("/maps/"));
        } catch (Exception ex) { return false; }
    }

    static String layer(double lat, double lng, boolean satellite, int zoom) {
        if (!Double.isFinite(lat) || !Double.isFinite(lng) || Math.abs(lat) > 90 ||
                Math.abs(lng) > 180 || zoom < 0 || zoom > 21) throw new IllegalArgumentException("Invalid map center or zoom");
        // Doubles are appended as Java prints them, so 10.5 and 106.7 give center=10.5,106.7.
        return "https://www.google.com/maps/@?api=1&map_action=map&center=" + lat +
                "," + lng + "&zoom=" + zoom + "&basemap=" + (satellite ? "satellite" : "roadmap");
    }

    static String embedded(double lat, double lng, boolean satellite, int zoom, String lang) {
        // The result is discarded; this call only throws for bad coordinates or zoom.
        layer(lat, lng, satellite, zoom);
        if (zoom < 2 || zoom > 20 || !("zh-CN".equals(lang) || "vi".equals(lang) || "en".equals(lang)))
            throw new IllegalArgumentException("Invalid embedded map options");
        return "https://maps.google.com/maps?q=" + lat + "," + lng + "&t=" +
                (satellite ? "k" : "m") + "&z=" + zoom + "&hl=" + lang + "&output=embed";
    }

    static String embeddedDocument(double lat, double lng, boolean satellite, int zoom, String lang) {
        // Ampersands become &amp; because the link sits in an HTML attribute. The page's policy
        // allows only inline styles and frames from the two Google hosts.
        final String url = embedded(lat, lng, satellite, zoom, lang).replace("&", "&amp;");
        return "<!doctype html><html><head><meta name=\"viewport\" content=\"width=device-width,initial-scale=1\">" +
                "<meta http-equiv=\"Content-Security-Policy\" content=\"default-src 'none'; style-src 'unsafe-inline'; " +
                "frame-src https://maps.google.com https://www.google.com\">" +
                "<style>html,body{margin:0;width:100%;height:100%;overflow:hidden}" +
                "iframe{display:block;width:100%;height:100%;border:0}</style></head><body>" +
                "<iframe title=\"Google Maps\" referrerpolicy=\"no-referrer\" src=\"" + url + "\"></iframe></body></html>";
    }

    static boolean embeddedNavigation(String value) {
        try {
            final URI u = new URI(value);
            // Works like allowed, but also accepts maps.google.com, the host that embedded builds,
            // and has no length cap.
            return "https".equalsIgnoreCase(u.getScheme()) && u.getRawUserInfo() == null &&
                    u.getPort() == -1 && ("maps.google.com".equalsIgnoreCase(u.getHost()) ||
                    "www.google.com".equalsIgnoreCase(u.getHost())) &&
                    ("/maps".equals(u.normalize().getPath()) || u.normalize().getPath().startsWith("/maps/"));
        } catch (Exception e) {
            return false;
        }
    }

    static String search(String query) {
        final String q = query == null ? "" : query.trim();
        final String safe = q.isEmpty() ? "Việt Nam" : q;
        try {
            final String value = "https://www.google.com/maps/search/?api=1&query=" +
                    URLEncoder.encode(safe, "UTF-8");
            // The fixed prefix and the encoded query pass every other check in allowed, so only
            // the 2048-character cap can reject here.
            if (!allowed(value)) throw new IllegalArgumentException("Map query too long");
            return value;
        } catch (UnsupportedEncodingException impossible) {
            // Java requires every platform to support UTF-8, so this branch cannot run.
            throw new AssertionError(impossible);
        }
    }
}
