/*
 * Turns an ISO-8601 timestamp into a short, locale-formatted date and time shown in the
 * Asia/Ho_Chi_Minh zone, with the locale chosen from AppLanguage. Blank or unparsable input
 * returns the catalog text for the pending-time key instead.
 */
package com.veldario.buspassenger;

import android.content.Context;

import java.text.DateFormat;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

final class NativeDates {
    static String show(Context c, String raw) {
        if (raw == null || raw.trim().isEmpty()) return NativeText.get(c, "时间待确认");
        // Fractional seconds beyond milliseconds are trimmed before parsing.
        String iso = raw.replaceAll("(\\.\\d{3})\\d+(?=Z|[+-])", "$1");
        // Patterns are tried in order, first with milliseconds and then without. XXX accepts
        // either Z or an offset such as +07:00.
        String[] patterns = {"yyyy-MM-dd'T'HH:mm:ss.SSSXXX", "yyyy-MM-dd'T'HH:mm:ssXXX"};
        Date value = null;
        for (String pattern : patterns) {
            SimpleDateFormat isoParser = new SimpleDateFormat(pattern, Locale.ROOT);
            isoParser.setLenient(false);
            ParsePosition position = new ParsePosition(0);
            Date parsed = isoParser.parse(iso, position);
            // A parse that stops before the end of the string counts as failure, so any trailing
            // text rejects the value.
            if (parsed != null && position.getIndex() == iso.length()) {
                value = parsed;
                break;
            }
        }
        if (value == null) return NativeText.get(c, "时间待确认");
        String lang = AppLanguage.current(c);
        // "en" maps to English and "vi" to Vietnamese (Vietnam). Every other value, including
        // "zhvi", maps to the China locale.
        Locale locale = "en".equals(lang) ? Locale.ENGLISH
                : "vi".equals(lang) ? new Locale("vi", "VN") : Locale.CHINA;
        DateFormat output = DateFormat.getDateTimeInstance(
                DateFormat.SHORT, DateFormat.SHORT, locale);
        output.setTimeZone(TimeZone.getTimeZone("Asia/Ho_Chi_Minh"));
        return output.format(value);
    }
}
