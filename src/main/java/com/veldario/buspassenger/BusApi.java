/*
 * Sends JSON requests to the bus service and the portal account API. A Bus call with a token,
 * outside a set of exempt paths, first fetches /v1/account and requires an active membership with
 * a positive generation. That generation is pinned to the token: the first call for a token
 * records it, later calls fail if it changes, and it is sent as a header. Every request ends in
 * send, which attaches credentials, caps the response size and turns a non-2xx reply into
 * ApiException.
 */
package com.veldario.buspassenger;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import org.json.JSONObject;

final class BusApi {
    static final String BASE = "https://bus.portal.example";
    static final String ACCOUNT = "https://portal.example/api/account";
    final AccountSession session;
    /**
     * The token and generation last bound by requestWithHeaders, read and written only under this
     * object's lock.
     */
    private String boundToken;
    private int boundGeneration;
    BusApi(Context context) { this.session = new AccountSession(context); }

    /**
     * Uses the session's current token; a null token sends the call without credentials.
     */
    JSONObject request(String path, JSONObject body) throws Exception { return requestForSession(path, body, session.token()); }

    /** Calls Bus with an explicitly bound session token. */
    JSONObject requestForSession(String path, JSONObject body, String token) throws Exception {
        return requestWithHeaders(path, body, token, Collections.emptyMap());
    }

    /**
     * Every credentialed request first obtains an active membership and sends its generation
     * to Bus. A changed generation for the same token fails with BUS_MEMBERSHIP_CHANGED.
     */
    JSONObject requestWithHeaders(String path, JSONObject body, String token,
            Map<String, String> extraHeaders) throws Exception {
        Map<String, String> headers = new HashMap<>(extraHeaders);
        // Account, membership, legal, fleet trips and route paths skip the membership check, and a
        // null token skips it too.
        if (token != null && !path.equals("/v1/account") && !path.startsWith("/v1/membership/")
                && !path.equals("/v1/travel/legal") && !path.equals("/v1/fleet/trips")
                && !path.startsWith("/v1/routes")) {
            // The membership lookup goes through send, so a non-2xx reply throws ApiException
            // before any check here.
            JSONObject account = send(BASE + "/v1/account", null, token, false);
            JSONObject membership = account.optJSONObject("membership");
            if (membership == null || !"active".equals(membership.optString("status"))
                    || membership.optInt("generation") < 1) {
                throw new ApiException(403, "BUS_MEMBERSHIP_CONFIRMATION_REQUIRED");
            }
            // Holding the lock keeps the token and generation pair consistent across threads; a
            // different token rebinds without error, while token A bound at generation 2 that now
            // reports 3 fails with 409.
            synchronized (this) {
                if (!Objects.equals(boundToken, token)) {
                    boundToken = token;
                    boundGeneration = membership.getInt("generation");
                } else if (boundGeneration != membership.getInt("generation")) {
                    throw new ApiException(409, "BUS_MEMBERSHIP_CHANGED");
                }
            }
            headers.put("X-QMX-Bus-Generation",
                    String.valueOf(membership.getInt("generation")));
        }
        return send(BASE + path, body, token, false, headers);
    }

    /**
     * Membership endpoints use the current session token and add the CSRF and receipt headers only
     * when they are given.
     */
    JSONObject membership(String path, JSONObject body, String csrf, String receipt) throws Exception {
        Map<String, String> headers = new HashMap<>();
        if (csrf != null) headers.put("X-QMX-Membership-CSRF", csrf);
        if (receipt != null) headers.put("X-QMX-Membership-Receipt", receipt);
        return send(BASE + "/v1/membership/" + path, body, session.token(), false, headers);
    }

    static JSONObject guestRequest(String path) throws Exception { return send(BASE + path, null, null, false); }

    static JSONObject accountRequest(String path, JSONObject body, String token) throws Exception {
        // Only /me and /logout may reach the account API; any other path throws before a
        // connection opens.
        if (!path.equals("/me") && !path.equals("/logout")) throw new IllegalArgumentException("Account path not allowed");
        return send(ACCOUNT + path, body, token, true);
    }

    private static JSONObject send(String url, JSONObject body, String token, boolean account) throws Exception {
        return send(url, body, token, account, Collections.emptyMap());
    }

    private static JSONObject send(String url, JSONObject body, String token, boolean account,
            Map<String, String> extraHeaders) throws Exception {
        HttpURLConnection con = (HttpURLConnection) new URL(url).openConnection();
        try {
            con.setConnectTimeout(8000);
            // Translation preview gets a 65-second read timeout; every other request gets 25
            // seconds.
            con.setReadTimeout(url.endsWith("/translation/preview") ? 65000 : 25000);
            // Redirects are not followed, so a 3xx status falls into the error branch and becomes
            // an ApiException.
            con.setInstanceFollowRedirects(false);
            // Extra headers are set first, so when a token is given the Cookie or Authorization
            // header set below replaces any extra header of the same name.
            for (Map.Entry<String,String> h : extraHeaders.entrySet()) con.setRequestProperty(h.getKey(), h.getValue());
            if (token != null) {
                // Account calls carry the token as the qmx_session cookie with a portal Origin;
                // Bus calls send it in an Authorization header with the "QMX" scheme.
                if (account) { con.setRequestProperty("Cookie", "qmx_session=" + token); con.setRequestProperty("Origin", "https://portal.example"); }
                else con.setRequestProperty("Authorization", "QMX " + token);
            }
            if (body != null) {
                // A non-null body makes the request a POST; otherwise it stays the default GET.
                con.setRequestMethod("POST"); con.setDoOutput(true); con.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                // Fixed-length streaming sends a Content-Length header and writes the body without
                // the connection buffering it.
                byte[] raw = body.toString().getBytes(StandardCharsets.UTF_8); con.setFixedLengthStreamingMode(raw.length);
                try (OutputStream out=con.getOutputStream()) { out.write(raw); }
            }
            // Responses are capped at 4,000,000 bytes unless the path below raises the cap.
            int code = con.getResponseCode(); int max = 4_000_000;
            String requestPath = new URL(url).getPath();
            // Only Bus requests for listings, a listing by a 36-character id (optionally with
            // /update or /republish), or an admin report by id get the 5,242,880-byte cap.
            if (!account && (requestPath.equals("/v1/travel/listings")
                    || requestPath.matches("/v1/travel/listings/[a-f0-9-]{36}(?:/(?:update|republish))?")
                    || requestPath.matches("/v1/travel/admin/reports/[a-f0-9-]{36}")))
                max = 5_242_880;
            InputStream in = code >= 200 && code < 300 ? con.getInputStream() : con.getErrorStream();
            JSONObject json = new JSONObject();
            if (in != null) try (InputStream input = in; ByteArrayOutputStream output = new ByteArrayOutputStream()) {
                byte[] buffer = new byte[4096]; int read;
                // The limit is checked before each write, so a body of exactly max bytes passes
                // and one more byte throws.
                while ((read = input.read(buffer)) != -1) { if (output.size()+read>max) throw new IOException("Response too large"); output.write(buffer, 0, read); }
                // A body that does not parse, an empty one included, fails a success response but
                // is ignored on an error, which then keeps the empty JSON object.
                try { json = new JSONObject(new String(output.toByteArray(), StandardCharsets.UTF_8)); } catch (Exception parseError) { if (code >= 200 && code < 300) throw parseError; }
            }
            if (code >= 200 && code < 300) return json;
            // The server's error field becomes the code; without one it is HTTP_ plus the status,
            // for example HTTP_502.
            throw new ApiException(code, json.optString("error", "HTTP_" + code));
        } finally { con.disconnect(); }
    }

    /**
     * Carries the HTTP status and a string code, which is also the exception message, so callers
     * can branch on either.
     */
    static class ApiException extends IOException { final int status; final String code; ApiException(int status, String code) { super(code); this.status=status; this.code=code; } }
}
