package com.veldario.buspassenger;

final class ChatRouteLabel {
  /** Extracts only the route segment from the "company · route"
   *  display label of a bus conversation. */
  static String route(String companyId, String companyName) {
    if (companyId == null || !companyId.startsWith("bus:") || companyName == null) return "";
    int separator = companyName.indexOf(" \u00b7 ");
    if (separator < 0) return "";
    // The separator " · " is three chars, hence the +3. The result is empty unless the route
    // contains "→" and has at most 240 chars.
    String route = companyName.substring(separator + 3).trim();
    return route.contains("\u2192") && route.length() <= 240 ? route : "";
  }
}
