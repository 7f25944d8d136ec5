package com.veldario.buspassenger;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The signed-in session token, shared by every screen. It lives in SharedPreferences, so each
 * instance (one per BusApi) sees the same value, also after a restart.
 */
final class AccountSession {
    private final SharedPreferences preferences;

    AccountSession(Context context) {
        preferences = context.getApplicationContext().getSharedPreferences("account-session", Context.MODE_PRIVATE);
    }

    /** Null when signed out. */
    String token() {
        String value = preferences.getString("token", null);
        return value == null || value.isEmpty() ? null : value;
    }

    /** A null or empty token signs out. */
    void save(String token) {
        if (token == null || token.isEmpty()) preferences.edit().remove("token").commit();
        else preferences.edit().putString("token", token).commit();
    }
}
