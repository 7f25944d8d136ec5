/*
 * Combines a Vietnamese place name with an optional Chinese alternative into one route label, and
 * reorders "Chinese / Vietnamese" labels so the Vietnamese part comes first.
 */
package com.veldario.buspassenger;

final class PlaceNameRules {
    /**
     * Returns the trimmed fallback only when it contains a Han character and differs, ignoring
     * case, from the source; otherwise returns "".
     */
    static String chinese(String source, String fallback) {
        if (fallback == null) return "";
        String value = fallback.trim();
        // A fallback equal to the source adds nothing, so it is dropped.
        if (value.isEmpty() || value.equalsIgnoreCase(source == null ? "" : source.trim())) return "";
        boolean hasChinese = value.codePoints().anyMatch(point ->
            Character.UnicodeScript.of(point) == Character.UnicodeScript.HAN);
        return hasChinese ? value : "";
    }

    /**
     * Commas and line breaks become spaces in both parts, so the result stays on one line and " /
     * " remains the only separator.
     */
    static String routeName(String source, String fallback) {
        String vietnamese = source == null ? "" : source
            .replaceAll("[,，\\r\\n]+", " ")
            .replaceAll("\\s+", " ")
            .trim();
        String secondary = chinese(vietnamese, fallback)
            .replaceAll("[,，\\r\\n]+", " ")
            .replaceAll("\\s+", " ")
            .trim();
        String value = secondary.isEmpty() ? vietnamese : vietnamese + " / " + secondary;
        // When the joined label exceeds 100 characters the Chinese part is dropped first.
        if (value.length() > 100) value = vietnamese;
        // Cuts to 99 when index 99 starts a surrogate pair, so the label never ends halfway
        // through a character.
        if (value.length() > 100) value = value.substring(0, Character.isHighSurrogate(value.charAt(99)) ? 99 : 100);
        return value;
    }

    /**
     * "河内 / Hà Nội" becomes "Hà Nội / 河内"; any other shape, including more than one separator, is
     * returned trimmed but unchanged.
     */
    static String vietnameseFirst(String value) {
        String safeValue = value == null ? "" : value.trim();
        String[] parts = safeValue.split("\\s+/\\s+", -1);
        if (parts.length != 2 || chinese("", parts[0]).isEmpty() || !readableVietnamese(parts[1])) {
            return safeValue;
        }
        return parts[1].trim() + " / " + parts[0].trim();
    }

    /**
     * A non-blank reviewed name wins; otherwise the source is reordered by vietnameseFirst.
     */
    static String primary(String source, String reviewedVietnamese) {
        String value = reviewedVietnamese == null ? "" : reviewedVietnamese.trim();
        return value.isEmpty() ? vietnameseFirst(source) : value;
    }

    static boolean readableVietnamese(String value) {
        return value != null
            && value.codePoints().anyMatch(point -> Character.UnicodeScript.of(point) == Character.UnicodeScript.LATIN)
            && value.codePoints().noneMatch(point -> Character.UnicodeScript.of(point) == Character.UnicodeScript.HAN);
    }
}
