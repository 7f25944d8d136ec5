/*
 * Holds passenger-side helpers: accent-insensitive text search, phone cleanup and validation, and
 * date checks for departures, all in one fixed time zone.
 */
package com.veldario.buspassenger;

import java.text.Normalizer;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.Set;
import java.util.TimeZone;

final class PassengerRules {
    static final TimeZone ZONE = TimeZone.getTimeZone("Asia/Ho_Chi_Minh");

    /**
     * NFD splits accented letters into base plus marks, which are removed; đ has no decomposition,
     * so it is replaced after lowercasing, turning "Đà Nẵng" into "da nang".
     */
    static String normalized(String value) { return Normalizer.normalize(value, Normalizer.Form.NFD).replaceAll("\\p{M}+", "").toLowerCase(Locale.ROOT).replace('đ', 'd').trim(); }
    /**
     * Each whitespace-separated query word must appear somewhere in the value; an empty query
     * matches everything.
     */
    static boolean matches(String value, String query) { String text = normalized(value); for (String word : normalized(query).split("\\s+")) if (!text.contains(word)) return false; return true; }

    static String phone(String value) { return value.replaceAll("[\\s()\\-]", ""); }
    /**
     * Spaces, brackets and hyphens are removed first, so "(090) 123-4567" becomes "0901234567" and
     * passes with ten digits.
     */
    static boolean validPhone(String value) { String digits = phone(value); return digits.matches("\\+?[0-9]{8,15}"); }

    static String date(long timestamp) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd", Locale.US); format.setTimeZone(ZONE); return format.format(new Date(timestamp));
    }
    static long departure(String date, String time) {
        // Returns -1 for wrongly shaped input, or, through the non-lenient parser, for impossible
        // dates such as "2024-02-30".
        if (!date.matches("\\d{4}-\\d{2}-\\d{2}") || !time.matches("\\d{2}:\\d{2}")) return -1;
        try {
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US); format.setTimeZone(ZONE); format.setLenient(false);
            return format.parse(date + " " + time).getTime();
        } catch (Exception error) { return -1; }
    }
    static boolean scheduled(String date, String time, String startDate, String endDate, Set<Integer> weekdays, long now) {
        long departure = departure(date, time);
        // Rejects a departure that has passed or failed to parse, a date before today in the zone,
        // or one whose midnight plus seven hours lies more than 90 days after now.
        if (departure <= now || date.compareTo(date(now)) < 0 || departure(date, "00:00") + 7L * 60 * 60 * 1000 > now + 90L * 24 * 60 * 60 * 1000) return false;
        // Plain string comparison works because all dates are zero-padded yyyy-MM-dd.
        if (date.compareTo(startDate) < 0 || date.compareTo(endDate) > 0) return false;
        // Calendar numbers Sunday as 1, so this maps Monday to 1 through Saturday to 6 and Sunday
        // to 7.
        Calendar calendar = Calendar.getInstance(ZONE); calendar.setTimeInMillis(departure); int day = calendar.get(Calendar.DAY_OF_WEEK); return weekdays.contains(day == Calendar.SUNDAY ? 7 : day - 1);
    }
}
