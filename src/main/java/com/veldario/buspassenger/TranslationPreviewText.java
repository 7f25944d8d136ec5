package com.veldario.buspassenger;

import java.util.Map;

/**
 * The text TranslationPreview shows for the original or the translation. A chat shows its body
 * alone; a listing shows each field under its label, in the order of the original fields.
 */
final class TranslationPreviewText {
    private TranslationPreviewText() {}

    /**
     * fields holds the values to show, source the original fields. A field is shown only where the
     * original has text, and a title that was generated from the description is left out, as
     * TravelListingText.summary does.
     */
    static String render(String scope, Map<String, String> fields, Map<String, String> source) {
        if ("chat".equals(scope)) return clean(fields.get("body"));
        boolean generated = TravelListingText.generated(source.get("title"), source.get("description"))
                && !clean(source.get("description")).isEmpty();
        StringBuilder text = new StringBuilder();
        for (Map.Entry<String, String> entry : source.entrySet()) {
            String key = entry.getKey();
            if (clean(entry.getValue()).isEmpty() || ("title".equals(key) && generated)) continue;
            String value = clean(fields.get(key));
            if (value.isEmpty()) continue;
            if (text.length() > 0) text.append("\n\n");
            text.append(label(key)).append("\n").append(value);
        }
        return text.toString();
    }

    /** Labels of the listing field keys; an unknown key is shown as it is. */
    private static String label(String key) {
        switch (key) {
            case "title": return "标题";
            case "description": return "说明";
            case "area": return "地区";
            case "extraFees": return "补充费用";
            case "travelRoute": return "路线";
            default: return key;
        }
    }

    private static String clean(String value) {
        return value == null ? "" : value.trim();
    }
}
