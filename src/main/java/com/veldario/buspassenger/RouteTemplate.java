/*
 * Supplies a fixed preset stop list, forward or reversed, and detects placeholder text still
 * present in edited stops.
 */
package com.veldario.buspassenger;

import java.util.Locale;

/** Route-editing preset whose placeholder stops must be filled in before use. */
final class RouteTemplate {
    private static final String[] HANOI_FRIENDSHIP = {
        "河内 xx地点", "北宁 xx地点", "北宁（原北江省）光州 xx地点",
        "北宁（原北江省）美田2（My Điền 2）", "北宁北江市 xx地点",
        "谅山 xx地点", "友谊关大厅（电车换乘点）"};

    static String[] stops(boolean reversed) {
        // Cloning keeps the reversal from altering the shared static array.
        String[] values = HANOI_FRIENDSHIP.clone();
        if (reversed) {
            // Swaps from both ends; with 7 stops, indices 0–2 trade places with 6–4 and index 3
            // stays put.
            for (int i = 0; i < values.length / 2; i++) {
                String old = values[i]; values[i] = values[values.length - 1 - i];
                values[values.length - 1 - i] = old;
            }
        }
        return values;
    }
    static boolean unfinished(String... values) {
        // Lower-casing first makes "XX" count too; null values are skipped.
        for (String value : values) if (value != null && (value.toLowerCase(Locale.ROOT).contains("xx") || value.contains("待填写"))) return true; // placeholder text still present
        return false;
    }
}
