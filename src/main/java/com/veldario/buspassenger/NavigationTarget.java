/*
 * Builds a Google Maps directions URL for a stop, using coordinates when given and otherwise the
 * stop's name and address, and throws IllegalArgumentException for a bad mode, missing or
 * out-of-range location, or a result over 2048 characters.
 */
package com.veldario.buspassenger;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

final class NavigationTarget {
    static String url(Double latitude, Double longitude, String name, String address, String mode) {
        // Only "driving" and "walking" pass, and the mode is appended unencoded.
        if (!"driving".equals(mode) && !"walking".equals(mode)) throw new IllegalArgumentException("Invalid travel mode");
        String destination;
        // Both coordinates absent selects the text form; exactly one absent falls to the else
        // branch and is rejected.
        if (latitude == null && longitude == null) {
            // The address must be non-blank, but the name may be empty, giving ", address"; both
            // length limits apply before trimming.
            if (address == null || address.trim().isEmpty() || address.length() > 180 || name == null || name.length() > 100) throw new IllegalArgumentException("Stop location required");
            destination = name.trim() + ", " + address.trim();
        } else {
            if (latitude == null || longitude == null || !Double.isFinite(latitude) || !Double.isFinite(longitude) || Math.abs(latitude) > 90 || Math.abs(longitude) > 180) throw new IllegalArgumentException("Invalid coordinates");
            // For example 21.0 and 105.8 give "21.0,105.8", which encodes to "21.0%2C105.8".
            destination = Double.toString(latitude) + "," + Double.toString(longitude);
        }
        try {
            String url = "https://www.google.com/maps/dir/?api=1&destination=" + URLEncoder.encode(destination, "UTF-8") + "&travelmode=" + mode + "&dir_action=navigate";
            if (url.length() > 2048) throw new IllegalArgumentException("Destination too long");
            return url;
        } catch (UnsupportedEncodingException impossible) { throw new AssertionError(impossible); }
    }
}
