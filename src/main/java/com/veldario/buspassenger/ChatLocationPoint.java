/*
 * Holds a validated coordinate pair with a trimmed caption, and extracts one from chat text. parse
 * splits text on whitespace and tests each word as a strict https maps search URL whose query has
 * exactly api=1 and query=lat,lng. The first word that passes becomes the point, and the remaining
 * text, trimmed, becomes its caption. coordinates and url format the point back with six decimals.
 */
package com.veldario.buspassenger;

import java.net.URI;
import java.net.URLDecoder;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Strictly parses the one Google Maps search-point format accepted in chat. */
final class ChatLocationPoint {
  final double latitude;
  final double longitude;
  final String caption;

  ChatLocationPoint(double latitude, double longitude, String caption) {
    // NaN, infinities and out-of-range values throw; latitude 91 fails, as does longitude -180.5.
    if (!Double.isFinite(latitude) || !Double.isFinite(longitude) ||
        Math.abs(latitude) > 90d || Math.abs(longitude) > 180d) throw new IllegalArgumentException("Invalid point");
    this.latitude = latitude; this.longitude = longitude;
    this.caption = caption == null ? "" : caption.trim();
  }

  /**
   * Locale.US keeps the decimal point a dot regardless of device locale.
   */
  String coordinates() { return String.format(Locale.US, "%.6f, %.6f", latitude, longitude); }
  String url() {
    return "https://www.google.com/maps/search/?api=1&query=" +
        String.format(Locale.US, "%.6f,%.6f", latitude, longitude);
  }

  static ChatLocationPoint parse(String value) {
    // Null or over 10,000 characters yields no point without scanning.
    if (value == null || value.length() > 10_000) return null;
    Matcher word = Pattern.compile("\\S+").matcher(value);
    while (word.find()) {
      try {
        URI uri = new URI(word.group());
        // Any other scheme, host, path, port, user info, fragment or a missing query skips to the
        // next word.
        if (!"https".equals(uri.getScheme()) || !"www.google.com".equals(uri.getHost()) ||
            uri.getRawUserInfo() != null || uri.getPort() != -1 || uri.getRawFragment() != null ||
            !"/maps/search/".equals(uri.getRawPath()) || uri.getRawQuery() == null) continue;
        String api = null, query = null;
        String[] pairs = uri.getRawQuery().split("&", -1);
        // Exactly two parameters are allowed; a limit of -1 keeps empty trailing pairs so they
        // count.
        if (pairs.length != 2) continue;
        for (String pair : pairs) {
          String[] part = pair.split("=", 2);
          if (part.length != 2) continue;
          String key = URLDecoder.decode(part[0], "UTF-8");
          String item = URLDecoder.decode(part[1], "UTF-8");
          if ("api".equals(key) && api == null) api = item;
          else if ("query".equals(key) && query == null) query = item;
          else { api = null; break; }
        }
        if (!"1".equals(api) || query == null) continue;
        // Each number may be signed and use a decimal part or exponent, with no spaces around the
        // comma.
        Matcher m = Pattern.compile("^(-?\\d+(?:\\.\\d+)?(?:[eE][+-]?\\d+)?),(-?\\d+(?:\\.\\d+)?(?:[eE][+-]?\\d+)?)$").matcher(query);
        if (!m.matches()) continue;
        double lat = Double.parseDouble(m.group(1)), lng = Double.parseDouble(m.group(2));
        // For "Meet here" followed by a valid link with query 10.5,106.7, the result is 10.5,
        // 106.7 and caption "Meet here".
        String rest = (value.substring(0, word.start()) + value.substring(word.end())).trim();
        return new ChatLocationPoint(lat, lng, rest);
      } catch (Exception ignored) {}
    }
    return null;
  }
}
