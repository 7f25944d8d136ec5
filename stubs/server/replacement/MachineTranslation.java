// STAND-IN, part of the in-memory replacement of the app's servers: machine translation and the AI search
// translation can't be had here, so this file computes a plain answer from its input. Known travel words and
// place names (the small glossary below, between zh, vi and en) are swapped for the target language's word;
// a listing or chat text is then marked with the target language, e.g. "[vi] 河内机场接送" becomes
// "[vi] Hà Nội sân bay đưa đón". No meaning is translated beyond the glossary.
package replacement;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class MachineTranslation {
    /** zh, vi, en per row. */
    private static final String[][] GLOSSARY = {
            {"河内", "Hà Nội", "Hanoi"}, {"胡志明市", "Thành phố Hồ Chí Minh", "Ho Chi Minh City"},
            {"岘港", "Đà Nẵng", "Da Nang"}, {"海防", "Hải Phòng", "Hai Phong"}, {"北宁", "Bắc Ninh", "Bac Ninh"},
            {"北江", "Bắc Giang", "Bac Giang"}, {"谅山", "Lạng Sơn", "Lang Son"}, {"芽庄", "Nha Trang", "Nha Trang"},
            {"下龙湾", "Vịnh Hạ Long", "Ha Long Bay"}, {"友谊关", "Hữu Nghị Quan", "Friendship Pass"},
            {"机场", "sân bay", "airport"}, {"摩托车", "xe máy", "motorbike"}, {"出租车", "taxi", "taxi"},
            {"包车", "thuê xe", "car hire"}, {"接送", "đưa đón", "pick-up"}, {"司机", "tài xế", "driver"},
    };
    private static final List<String> LANGUAGES = List.of("zh", "vi", "en");

    private MachineTranslation() {}

    /** A listing field or chat text in the target language: glossary words swapped, marked "[target] "; blank stays "". */
    static String text(String value, String source, String target) {
        String trimmed = value.trim();
        return trimmed.isEmpty() ? "" : "[" + target + "] " + swap(trimmed, source, target);
    }

    /**
     * A search query in the target language and how it was made: "reviewed_terms" when the whole query is one
     * glossary term, else "ai_translation_assisted" with each known term swapped ({translated, processing}).
     */
    static String[] query(String value, String source, String target) {
        String compact = value.replaceAll("\\s+", "");
        for (String[] row : GLOSSARY)
            if (row[LANGUAGES.indexOf(source)].replaceAll("\\s+", "").equalsIgnoreCase(compact)) return new String[]{row[LANGUAGES.indexOf(target)], "reviewed_terms"};
        return new String[]{swap(value.trim(), source, target), "ai_translation_assisted"};
    }

    /** The text with every glossary term of the source language (longest first) replaced by the target's. */
    private static String swap(String value, String source, String target) {
        int from = LANGUAGES.indexOf(source), to = LANGUAGES.indexOf(target);
        List<String[]> rows = new ArrayList<>(List.of(GLOSSARY));
        rows.sort(Comparator.comparingInt((String[] row) -> row[from].length()).reversed());
        String out = value;
        for (String[] row : rows) {
            String word = row[from], spaced = from == 0 ? " " + row[to] + " " : row[to];
            out = out.replaceAll("(?iu)" + Pattern.quote(word), Matcher.quoteReplacement(spaced));
        }
        return out.replaceAll("\\s+", " ").trim();
    }
}
