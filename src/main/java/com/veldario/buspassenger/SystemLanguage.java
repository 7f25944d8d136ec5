/*
 * Turns a stored language setting into a concrete language code: known modes are kept and anything
 * else means "system", which is resolved against the device locales.
 */
package com.veldario.buspassenger;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;

final class SystemLanguage {
    private static final List<String> SUPPORTED = Arrays.asList("zh", "vi", "en");
    private static final List<String> MODES = Arrays.asList("zh", "vi", "en", "zhvi");

    static String preference(String value) {
        // Null or unknown values, including "system" itself, map to "system".
        return value != null && MODES.contains(value) ? value : "system";
    }

    /**
     * An explicit mode, including "zhvi", wins; otherwise the first non-null locale whose language
     * is zh, vi or en is used, for example [fr, vi, en] gives "vi"; if none match, the result is
     * "en".
     */
    static String resolve(String value, List<Locale> locales) {
        String selected = preference(value);
        if (!"system".equals(selected))
            return selected;
        for (Locale locale : locales) {
            if (locale == null)
                continue;
            String language = locale.getLanguage();
            if (SUPPORTED.contains(language))
                return language;
        }
        return "en";
    }
}
