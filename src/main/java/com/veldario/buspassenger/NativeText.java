/*
 * Looks up display text by its source string in a JSON catalog asset, which is loaded once and
 * then cached. It returns the entry for the current or a given language, or the source string
 * itself when the entry, the language or the asset is missing.
 */
package com.veldario.buspassenger;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import org.json.JSONObject;

final class NativeText {
    private static JSONObject catalog;
    static String get(Context context, String source) {
        return language(context, source, AppLanguage.current(context));
    }

    static String map(Context context, String source) {
        // Only in "zhvi" mode is the text doubled, with the Vietnamese line first and the Chinese
        // line after it.
        if (!"zhvi".equals(AppLanguage.current(context))) return get(context, source);
        return language(context, source, "vi") + "\n" + language(context, source, "zh");
    }

    /**
     * Synchronization keeps the lazy load to one thread at a time. If loading fails, catalog stays
     * null, so the next call tries again.
     */
    static synchronized String language(Context context, String source, String language) {
        try {
            if (catalog == null) {
                InputStream input = context.getAssets().open("native-copy.json");
                ByteArrayOutputStream output = new ByteArrayOutputStream();
                byte[] buffer = new byte[4096]; int read;
                while ((read = input.read(buffer)) != -1) output.write(buffer, 0, read);
                input.close(); catalog = new JSONObject(output.toString("UTF-8"));
            }
            JSONObject entry = catalog.optJSONObject(source);
            // A missing language inside an existing entry falls back to the source string.
            if (entry != null) return entry.optString(language, source);
        } catch (Exception ignored) {}
        return source;
    }
}
