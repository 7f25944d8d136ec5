package com.veldario.buspassenger;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Small durable key-value store for requests that must be resent unchanged, also after a restart
 * (pending travel saves, membership requests). Writes are committed before they return, so an
 * entry is on disk before the request it guards is sent.
 */
final class NativeVault {
    private final SharedPreferences preferences;

    NativeVault(Context context) {
        preferences = context.getApplicationContext().getSharedPreferences("native-vault", Context.MODE_PRIVATE);
    }

    /** Null when absent. */
    String get(String key) {
        return preferences.getString(key, null);
    }

    void put(String key, String value) {
        if (!preferences.edit().putString(key, value).commit()) throw new IllegalStateException("Storage unavailable");
    }

    void remove(String key) {
        preferences.edit().remove(key).commit();
    }
}
