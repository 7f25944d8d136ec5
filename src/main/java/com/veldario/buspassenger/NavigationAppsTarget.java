/*
 * Parses a Google Maps link into a destination and optional coordinates, then rebuilds it as a
 * launch URI for one of four provider keys and gives the matching app package. The constructor
 * rejects any link MapsBrowserTarget.allowed does not accept, any link without api=1 and any link
 * with an empty or overlong destination, by throwing IllegalArgumentException.
 */
package com.veldario.buspassenger;

import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class NavigationAppsTarget {
    final String destination;
    /**
     * Both coordinates are null together unless the destination text is exactly a valid "lat,lon"
     * pair.
     */
    final Double latitude;
    final Double longitude;
    NavigationAppsTarget(String googleUrl) {
        if (!MapsBrowserTarget.allowed(googleUrl)) throw new IllegalArgumentException("Invalid map link");
        URI uri = URI.create(googleUrl); Map<String, String> query = new LinkedHashMap<>();
        // Pairs without "=" are skipped, and a repeated key keeps its last value; any decoding
        // failure becomes IllegalArgumentException.
        try { for (String pair : (uri.getRawQuery() == null ? "" : uri.getRawQuery()).split("&")) { String[] parts = pair.split("=", 2); if (parts.length == 2) query.put(URLDecoder.decode(parts[0], "UTF-8"), URLDecoder.decode(parts[1], "UTF-8")); } }
        catch (Exception error) { throw new IllegalArgumentException("Invalid map query", error); }
        if (!"1".equals(query.get("api"))) throw new IllegalArgumentException("Invalid map API");
        // Directions links under /maps/dir carry the place in "destination", and other links carry
        // it in "query".
        String value = query.get(uri.getPath().startsWith("/maps/dir") ? "destination" : "query");
        // The 300-character limit is checked before trimming.
        if (value == null || value.trim().isEmpty() || value.length() > 300) throw new IllegalArgumentException("Missing destination");
        // For example "21.03, 105.85" matches, giving latitude 21.03 and longitude 105.85; plain
        // place names do not match.
        destination = value.trim(); Matcher coordinates = Pattern.compile("^([+-]?\\d+(?:\\.\\d+)?)\\s*,\\s*([+-]?\\d+(?:\\.\\d+)?)$").matcher(destination);
        if (coordinates.matches()) { double lat = Double.parseDouble(coordinates.group(1)), lon = Double.parseDouble(coordinates.group(2));
            // The finiteness check catches digit strings too long for a double, which parse to
            // Infinity.
            if (!Double.isFinite(lat) || !Double.isFinite(lon) || Math.abs(lat) > 90 || Math.abs(lon) > 180) throw new IllegalArgumentException("Invalid coordinates"); latitude = lat; longitude = lon; }
        else { latitude = null; longitude = null; }
    }
    /**
     * UTF-8 is always supported, so the checked exception cannot occur; spaces encode as "+".
     */
    static String encode(String value) { try { return URLEncoder.encode(value, "UTF-8"); } catch (UnsupportedEncodingException impossible) { throw new AssertionError(impossible); } }
    String uri(String provider) {
        String encoded = encode(destination);
        switch (provider) {
            case "google": return "https://www.google.com/maps/dir/?api=1&destination=" + encoded + "&travelmode=driving&dir_action=navigate";
            case "google-walk": return "https://www.google.com/maps/dir/?api=1&destination=" + encoded + "&travelmode=walking&dir_action=navigate";
            // This provider needs coordinates, so a text-only destination throws here.
            case "amap": if (latitude == null) throw new IllegalArgumentException("AMap requires coordinates"); return "androidamap://navi?sourceApplication=QMXTravel&poiname=" + encoded + "&lat=" + latitude + "&lon=" + longitude + "&dev=1&style=0";
            // Coordinates are added as an encoded "lat,lon" location only when present; otherwise
            // only the query text is sent.
            case "baidu": return "baidumap://map/navi?src=andr.qmx.travel&coord_type=wgs84&query=" + encoded + (latitude == null ? "" : "&location=" + encode(latitude + "," + longitude));
            default: throw new IllegalArgumentException("Unknown navigation provider");
        }
    }
    /**
     * Keys must match those in uri(); both walking and driving variants share one package.
     */
    static String packageName(String provider) {
        switch (provider) { case "google": case "google-walk": return "com.google.android.apps.maps"; case "amap": return "com.autonavi.minimap"; case "baidu": return "com.baidu.BaiduMap"; default: throw new IllegalArgumentException("Unknown navigation provider"); }
    }
}
