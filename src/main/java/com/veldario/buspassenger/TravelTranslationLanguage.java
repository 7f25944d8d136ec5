/*
 * Picks which saved translation of a publication to display from a stored language choice.
 * normalize maps any unknown or null value to "auto". choose resolves "auto" from the UI language,
 * then returns the first variant whose target is a real language different from its source, that
 * matches the request and that renders non-empty text. A null result means the original text is
 * shown.
 */
package com.veldario.buspassenger;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/** Pure choice policy for travel details translated during publication. */
final class TravelTranslationLanguage {
    static final String KEY = "travel_translation_language";
    static final String[] VALUES = {"auto", "original", "zh", "vi", "en"};

    static String normalize(String value) {
        return Arrays.asList(VALUES).contains(value) ? value : "auto";
    }

    /** Exact variant to show; null means the original publication text. */
    static TravelSavedTranslation.Variant choose(List<TravelSavedTranslation.Variant> variants,
            String requested, String uiCode) {
        String wanted = normalize(requested);
        if ("original".equals(wanted)) {
            return null;
        }
        if ("auto".equals(wanted)) {
            // Any UI code outside the four listed falls back to "zh"; "fr" gives "zh".
            wanted = Arrays.asList("zh", "vi", "en", "zhvi").contains(uiCode) ? uiCode : "zh";
        }
        for (TravelSavedTranslation.Variant variant : variants) {
            // "zhvi" is never a concrete target; it only widens matching to both zh and vi.
            boolean concrete = Arrays.asList("zh", "vi", "en").contains(variant.target);
            boolean usable = concrete && !variant.target.equals(variant.source);
            boolean matches = wanted.equals(variant.target)
                    || "zhvi".equals(wanted)
                    && Arrays.asList("zh", "vi").contains(variant.target);
            // List order decides. For "zhvi" with variants [vi→vi, vi→zh], the first fails because
            // its target equals its source, so the second is returned.
            if (usable && matches
                    && !TravelSavedTranslation.render(variant.fields, Collections.emptyMap(), false)
                    .isEmpty()) {
                return variant;
            }
        }
        // The same null as for "original", so the caller cannot tell a missing translation from an
        // explicit choice.
        return null;
    }
}
