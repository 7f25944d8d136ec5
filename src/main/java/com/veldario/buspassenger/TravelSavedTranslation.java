/*
 * Picks a saved translation for a display language and renders its text, dropping parts that only
 * repeat the source listing.
 */
package com.veldario.buspassenger;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

final class TravelSavedTranslation {
    static Variant choose(List<Variant> variants, String language) {
        Variant fallback = null;
        for (Variant item : variants) {
            // Skips variants that target anything but zh, vi or en, variants that target their own
            // source language, and variants with no text to render.
            if (!Arrays.asList("zh", "vi", "en").contains(item.target)
                || item.target.equals(item.source)
                || render(item.fields, Collections.emptyMap(), false).isEmpty()) continue;
            if (item.target.equals(language)) return item;
            // Without an exact match, the first eligible variant is kept. For zhvi, each later zh
            // or vi variant replaces it, so the last zh or vi variant is returned, or the first en
            // variant if there is none.
            if (fallback == null || "zhvi".equals(language)
                && ("zh".equals(item.target) || "vi".equals(item.target))) fallback = item;
        }
        return fallback;
    }

    static String render(Map<String, String> fields, Map<String, String> source, boolean compact) {
        String title = clean(fields.get("title"));
        String description = clean(fields.get("description"));
        String sourceTitle = clean(source.get("title"));
        String sourceDescription = clean(source.get("description"));
        boolean generatedTravelText = TravelListingText.generated(sourceTitle, sourceDescription);
        // When the source text is generated and a translated description exists, the title is
        // dropped and only the description shows.
        if (generatedTravelText && !description.isEmpty()) title = "";
        // Parts identical to the trimmed source add nothing and are blanked; null values count as
        // empty.
        if (title.equals(sourceTitle)) title = "";
        if (description.equals(sourceDescription)) description = "";
        return TravelListingText.summary(title, description, compact);
    }

    static String clean(String value) {
        return value == null ? "" : value.trim();
    }

    static final class Variant {
        final String source;
        final String target;
        final Map<String, String> fields;

        Variant(String source, String target, Map<String, String> fields) {
            this.source = source;
            this.target = target;
            this.fields = fields;
        }
    }
}
