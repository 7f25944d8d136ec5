package com.veldario.buspassenger;

import java.net.URI;

final class ChatLinks {
  static final String MESSAGES = "https://chat.busapp.example/?view=messages";

  /** Accepts only HTTPS links to the chat host. */
  static boolean chat(String value) { return host(value, "chat.busapp.example"); }
  /**
   * Chat-host links always pass; on the main site only /account and paths below it pass, so
   * "/accounts" is rejected.
   */
  static boolean internal(String value) {
    if (chat(value)) return true;
    // Allow the passenger account page on the main site, without authorizing arbitrary site URLs.
    if (!host(value, "busapp.example")) return false;
    try {
      String path = new URI(value).getPath();
      return "/account".equals(path) || path.startsWith("/account/");
    } catch (Exception ignored) { return false; }
  }

  private static boolean host(String value, String expected) {
    try {
      URI uri = new URI(value);
      // Requires https, an exact host match (subdomains fail), no user info, and the default or
      // 443 port; unparsable input returns false.
      return "https".equalsIgnoreCase(uri.getScheme()) && expected.equalsIgnoreCase(uri.getHost()) &&
          uri.getRawUserInfo() == null && (uri.getPort() == -1 || uri.getPort() == 443);
    } catch (Exception ignored) { return false; }
  }
}
