/*
 * Runs the update check as a single uncached HEAD request whose redirect is handed to
 * AppUpdateInfo, and lets another thread cancel it. pending holds the in-flight connection so that
 * cancel can disconnect it from the UI thread.
 */
package com.veldario.buspassenger;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

final class AppUpdateClient {
    private volatile HttpURLConnection pending;

    AppUpdateInfo check() throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(AppUpdateInfo.CHECK_URL).openConnection();
        pending = connection;
        try {
            // Redirects are not followed, so the 303 status and its Location header reach
            // fromRedirect directly.
            connection.setInstanceFollowRedirects(false);
            connection.setConnectTimeout(8_000);
            connection.setReadTimeout(8_000);
            connection.setUseCaches(false);
            connection.setRequestMethod("HEAD");
            // Sends an empty cookie header and bypasses caches.
            connection.setRequestProperty("Cache-Control", "no-cache");
            connection.setRequestProperty("Cookie", "");
            return AppUpdateInfo.fromRedirect(connection.getResponseCode(),
                    connection.getHeaderField("Location"));
        } catch (IllegalArgumentException malformed) {
            throw new IOException("Invalid update response", malformed);
        } finally {
            connection.disconnect();
            // Clears pending only if cancel has not already cleared it or a newer check has not
            // replaced it.
            if (pending == connection) pending = null;
        }
    }

    /** Safe to call from the UI thread; it interrupts I/O owned by the worker thread. */
    void cancel() {
        HttpURLConnection current = pending;
        pending = null;
        if (current != null) current.disconnect();
    }
}
