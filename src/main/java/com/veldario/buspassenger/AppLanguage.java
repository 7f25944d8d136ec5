/*
 * Reads the saved language from the private "settings" preferences, defaulting to "system", and
 * normalizes it through SystemLanguage. current then resolves that preference against the device's
 * default locale list.
 */
package com.veldario.buspassenger;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.LocaleList;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

final class AppLanguage {
    static String preference(Context context) {
        SharedPreferences preferences = context.getSharedPreferences("settings", Context.MODE_PRIVATE);
        return SystemLanguage.preference(preferences.getString("language", "system"));
    }

    static String current(Context context) {
        LocaleList list = LocaleList.getDefault();
        List<Locale> locales = new ArrayList<>();
        // Copies the LocaleList into a List so SystemLanguage.resolve receives the locales in the
        // device's priority order.
        for (int i = 0; i < list.size(); i++) locales.add(list.get(i));
        return SystemLanguage.resolve(preference(context), locales);
    }
}
