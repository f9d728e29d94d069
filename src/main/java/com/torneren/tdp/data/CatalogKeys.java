package com.torneren.tdp.data;

import java.text.Normalizer;
import java.util.Locale;
import java.util.regex.Pattern;

/**
 * Comparison keys for catalog values: two spellings with the same key count as the same value.
 *
 * <p>Compatibility forms, diacritics and letter case are folded, the German sharp s becomes "ss",
 * and runs of white space become one space, so "Zürich", " ZURICH " and "Zu\u0308rich" share a key.
 */
public final class CatalogKeys {

    private static final Pattern MARKS = Pattern.compile("\\p{M}+");
    private static final Pattern SPACES = Pattern.compile("[\\s\\p{Z}]+");

    private CatalogKeys() {
    }

    /** The key of a value; null gives the empty key. */
    public static String key(String value) {
        if (value == null) return "";
        String folded = MARKS.matcher(Normalizer.normalize(value, Normalizer.Form.NFKD)).replaceAll("");
        folded = folded.toLowerCase(Locale.ROOT).replace("ß", "ss");
        return SPACES.matcher(folded).replaceAll(" ").strip();
    }
}
