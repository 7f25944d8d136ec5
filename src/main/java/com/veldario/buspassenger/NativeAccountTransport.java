/*
 * Sends one JSON request to the account service and returns the parsed JSON reply, optionally
 * sending the session token as a cookie. The path is checked against a fixed allow-list before any
 * connection opens. Non-2xx statuses and replies with ok set to false become BusApi.ApiException.
 * A session cookie in the reply is copied into the returned object under nativeSession, but only
 * after strict filtering.
 */
package com.veldario.buspassenger;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpCookie;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONObject;

final class NativeAccountTransport {
    /**
     * A null token sends no cookie, for calls made before login. A null body sends no request body
     * and no Content-Type header.
     */
    static JSONObject call(String path, String method, JSONObject body, String token) throws Exception {
        List<String> operations = Arrays.asList("me", "login", "register", "logout", "email/send",
                "email/verify", "password/reset", "password/change", "profile/identity",
                "profile/phone", "profile/email", "settings");
        // Any path outside the twelve listed operations throws IllegalArgumentException before a
        // URL is built, so callers cannot reach other endpoints under the base address.
        if (!operations.contains(path)) throw new IllegalArgumentException();
        HttpURLConnection c = (HttpURLConnection) new URL("https://transit-account.example/api/account/" + path).openConnection();
        try {
            // Redirects are not followed, so a 3xx reply is read from the error stream and then
            // treated as a failure. Connecting times out after 10 s and reading after 25 s.
            c.setInstanceFollowRedirects(false); c.setConnectTimeout(10000); c.setReadTimeout(25000);
            c.setRequestMethod(method);
            c.setRequestProperty("Origin", "https://transit-account.example");
            c.setRequestProperty("Accept", "application/json");
            if (token != null) c.setRequestProperty("Cookie", "qmx_session=" + token);
            if (body != null) {
                c.setDoOutput(true); c.setRequestProperty("Content-Type", "application/json");
                try (OutputStream out = c.getOutputStream()) {
                    out.write(body.toString().getBytes("UTF-8"));
                }
            }
            int code = c.getResponseCode();
            // For status 300 and above the error stream is used, and it may be null; in that case
            // the buffer stays empty.
            InputStream in = code < 300 ? c.getInputStream() : c.getErrorStream();
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            if (in != null) try (InputStream source = in) {
                byte[] buffer = new byte[4096]; int read;
                while ((read = source.read(buffer)) != -1) {
                    // The size check runs before each write, so the buffer can pass 2,000,000
                    // bytes by up to one 4096-byte chunk before the next read throws IOException.
                    if (bytes.size() > 2_000_000) throw new IOException();
                    bytes.write(buffer, 0, read);
                }
            }
            // An empty or non-JSON body makes this constructor throw JSONException. Error replies
            // without JSON therefore surface as that exception, not as ApiException.
            JSONObject data = new JSONObject(bytes.toString("UTF-8"));
            // A 2xx reply still fails when it carries ok:false, while a missing ok counts as true.
            // A missing error field falls back to ACCOUNT_UNAVAILABLE.
            if (code < 200 || code >= 300 || !data.optBoolean("ok", true))
                throw new BusApi.ApiException(code, data.optString("error", "ACCOUNT_UNAVAILABLE"));
            // Accept only a single secure, well-formed session cookie scoped to the account host.
            Set<String> sessions = new HashSet<>();
            // Header names are compared case-insensitively. The status-line entry has a null key,
            // which equalsIgnoreCase treats as no match.
            for (Map.Entry<String, List<String>> header : c.getHeaderFields().entrySet()) {
                if (!"set-cookie".equalsIgnoreCase(header.getKey())) continue;
                for (String value : header.getValue()) {
                    for (HttpCookie cookie : HttpCookie.parse(value)) {
                        if (!cookie.getName().equals("qmx_session")
                                || !cookie.getValue().matches("[A-Za-z0-9_-]{32,256}")
                                || !cookie.getSecure() || cookie.hasExpired() || !"/".equals(cookie.getPath())
                                || (cookie.getDomain() != null && !Arrays.asList("transit-account.example", ".transit-account.example")
                                .contains(cookie.getDomain()))) continue;
                        sessions.add(cookie.getValue());
                    }
                }
            }
            // The set collapses repeated identical values, so only two or more different accepted
            // values count as ambiguous. With no accepted cookie, the reply is returned without
            // nativeSession.
            if (sessions.size() > 1) throw new IOException("Ambiguous session");
            if (sessions.size() == 1) data.put("nativeSession",
                    sessions.iterator().next());
            return data;
        } finally {
            // The connection is released on every exit path, including the exceptions thrown
            // above.
            c.disconnect();
        }
    }
}
