/*
 * Maps a fixed set of Han place spellings to reviewed Vietnamese names, and screens free text for
 * content that must not be sent as a place name.
 */
package com.veldario.buspassenger;

import java.util.regex.Pattern;

final class PlaceNameQuery {
    static final String POLICY = "travel-search-ai-20260923-v1";
    static String reviewed(String raw) {
        if (raw == null) return null;
        // Whitespace is removed before the lookup, so spaced input still matches; unknown
        // spellings return null.
        String key = raw.replaceAll("\\s+", "");
        switch (key) {
            case "河内": case "河内市": return "Hà Nội";
            case "北宁": case "北宁市": case "北宁省": return "Bắc Ninh";
            case "北江": case "北江市": case "北江省": return "Bắc Giang";
            case "谅山": case "谅山市": case "谅山省": return "Lạng Sơn";
            case "友谊关": return "Hữu Nghị Quan";
            case "友谊口岸": return "Hữu Nghị";
            case "光州": return "Quang Châu";
            case "北江光州": return "Quang Châu, Bắc Giang";
            case "北宁光州": return "Quang Châu, Bắc Ninh";
            case "美田2": case "美田二": return "My Điền 2";
            case "北宁美田2": return "My Điền 2, Bắc Ninh";
            case "北江美田2": return "My Điền 2, Bắc Giang";
            default: return null;
        }
    }
    /**
     * Returns false for null, blank or over 200 characters, or when the text contains control or
     * bidi characters, links, "@", coordinate pairs or labels, degree signs, phone-like numbers,
     * password words, key headers or "sk-" tokens, matched without regard to case.
     */
    static boolean safe(String value) {
        return value != null && !value.trim().isEmpty() && value.length() <= 200 &&
            !Pattern.compile("[\\p{Cntrl}\\u202a-\\u202e\\u2066-\\u2069]|https?://|www\\.|@|\\bgeo:|\\b(?:lat|lng|latitude|longitude)\\s*[:=]|经度|纬度|[+-]?\\d{1,3}\\.\\d{2,}\\s*[,，;；/\\s]\\s*[+-]?\\d{1,3}\\.\\d{2,}|\\d\\s*[°º]|(?:\\+\\d[\\d ()-]{7,}\\d)|(?:\\b0\\d[\\d ()-]{7,}\\d\\b)|password|密码|密碼|mật khẩu|-----BEGIN|\\bsk-[A-Za-z0-9_-]{20,}", Pattern.CASE_INSENSITIVE).matcher(value).find();
    }
    /**
     * Requires passing safe() plus at least one Latin letter and no Han character.
     */
    static boolean vietnamese(String value) { return safe(value) && Pattern.compile("\\p{IsLatin}").matcher(value).find() && !Pattern.compile("\\p{IsHan}").matcher(value).find(); }
}
