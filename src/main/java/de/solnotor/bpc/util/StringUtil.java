package de.solnotor.bpc.util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.regex.Pattern;

public final class StringUtil {

    private StringUtil() {
    }

    public static boolean isNullOrEmpty(String value) {
        return value == null || value.isEmpty();
    }

    /**
     * Splits the text at the separator, e.g. "a, b" with "," gives ["a", "b"]. The parts are
     * trimmed and empty parts are left out. A null text gives null.
     */
    public static List<String> explode(String text, String separator) {
        if (text == null) {
            return null;
        }
        // An empty text gives an empty list, not null, since its one empty part is skipped.
        List<String> parts = new ArrayList<>();
        // Pattern.quote makes the separator literal, so "." or "|" split at that character instead
        // of acting as regex.
        for (String part : text.split(Pattern.quote(separator))) {
            String trimmed = part.trim();
            if (!trimmed.isEmpty()) {
                parts.add(trimmed);
            }
        }
        return parts;
    }

    /**
     * Joins the values with the separator, e.g. "," and ["a", "b"] gives "a,b".
     */
    public static String implode(String separator, Collection<String> values) {
        return String.join(separator, values);
    }
}
