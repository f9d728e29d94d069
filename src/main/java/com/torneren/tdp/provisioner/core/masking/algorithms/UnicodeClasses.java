/*
 * Sorts every letter, mark and number code point into classes of interchangeable characters by
 * script family, case, category and UTF-8 length, and gives each decimal digit run its own class.
 * The static initializer builds the classes once, in class-name order, and then flattens them into
 * parallel arrays sorted by code point. find locates a character by binary search, and radix,
 * index and codePoint report its class size, its place in the class and the other members. The
 * fingerprint hashes the class layout, so it changes whenever the bundled Unicode data changes the
 * classes.
 */
package com.torneren.tdp.provisioner.core.masking.algorithms;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Dataset-independent Unicode classes derived only from Java's bundled Unicode
 * database.
 */
final class UnicodeClasses {
    /**
     * A class with fewer members than this is merged into a shared pool, because a one-member
     * class can only map to itself.
     */
    private static final int SMALLEST = 2;
    private static final int[] CODE_POINTS;
    private static final short[] CLASS_OF;
    private static final int[] INDEX_OF;
    private static final int[][] CLASSES;
    private static final String FINGERPRINT;

    static {
        var classes = new TreeMap<String, List<Integer>>();
        for (int cp = 0; cp <= Character.MAX_CODE_POINT; cp++) {
            String kind = kind(cp);
            // A lower-case partner is skipped here because it is added together with its
            // upper-case partner.
            if (kind == null || kind.equals("LOWER_PARTNER")) {
                continue;
            }
            String family = family(cp);
            int size = utf8Size(cp);
            if (kind.equals("UPPER_PARTNER")) {
                // Upper and lower partners are added together so both classes keep matching indexes.
                classes.computeIfAbsent(family + "/UPPER/" + size, k -> new ArrayList<>()).add(cp);
                classes.computeIfAbsent(family + "/LOWER/" + size, k -> new ArrayList<>())
                        .add(Character.toLowerCase(cp));
            } else {
                // Digits are grouped by the code point of zero in their run: '7' (0x37, value 7)
                // gives DIGIT/48, so each run of ten forms one class ordered by value.
                String name = kind.equals("DIGIT")
                        ? "DIGIT/" + (cp - Character.digit(cp, 10))
                        : family + "/" + kind + "/" + size;
                classes.computeIfAbsent(name, k -> new ArrayList<>()).add(cp);
            }
        }
        var merged = new TreeMap<String, List<Integer>>();
        classes.forEach((name, members) -> {
            boolean small = members.size() < SMALLEST;
            merged.computeIfAbsent(
                            small ? "POOL/" + utf8Size(members.getFirst()) : name,
                            k -> new ArrayList<>())
                    .addAll(members);
        });
        CLASSES = merged.values().stream()
                .map(m -> m.stream().mapToInt(i -> i).toArray())
                .toArray(int[][]::new);
        int total = Arrays.stream(CLASSES).mapToInt(c -> c.length).sum();
        var sorted = new long[total];
        int next = 0;
        for (int c = 0; c < CLASSES.length; c++) {
            for (int i = 0; i < CLASSES[c].length; i++) {
                // Packs the code point into bits 40 and up, the class number into bits 24–39 and
                // the index into the low 24 bits, so sorting orders entries by code point and
                // keeps each one's class and index with it.
                sorted[next++] = ((long) CLASSES[c][i] << 40) | ((long) c << 24) | i;
            }
        }
        Arrays.sort(sorted);
        CODE_POINTS = new int[total];
        CLASS_OF = new short[total];
        INDEX_OF = new int[total];
        for (int i = 0; i < total; i++) {
            CODE_POINTS[i] = (int) (sorted[i] >>> 40);
            CLASS_OF[i] = (short) ((sorted[i] >>> 24) & 0xffff);
            INDEX_OF[i] = (int) (sorted[i] & 0xffffff);
        }
        // Hashes the merged classes in name order, the same order that numbers CLASSES.
        FINGERPRINT = digest(merged);
    }

    private UnicodeClasses() {
    }

    /**
     * Returns a position in the sorted arrays, or a negative value when the code point belongs to
     * no class.
     */
    static int find(int codePoint) {
        return Arrays.binarySearch(CODE_POINTS, codePoint);
    }

    static int radix(int position) {
        return CLASSES[CLASS_OF[position]].length;
    }

    static int index(int position) {
        return INDEX_OF[position];
    }

    /**
     * Returns the member at index in the class of the character at position; index must be below
     * radix(position).
     */
    static int codePoint(int position, int index) {
        return CLASSES[CLASS_OF[position]][index];
    }

    static int[][] classes() {
        return CLASSES.clone();
    }

    static String fingerprint() {
        return FINGERPRINT;
    }

    private static String kind(int cp) {
        return switch (Character.getType(cp)) {
            case Character.UPPERCASE_LETTER -> upperPartner(cp) ? "UPPER_PARTNER" : "UPPER_ALONE";
            case Character.LOWERCASE_LETTER -> lowerPartner(cp) ? "LOWER_PARTNER" : "LOWER_ALONE";
            case Character.TITLECASE_LETTER, Character.MODIFIER_LETTER, Character.OTHER_LETTER -> "LETTER";
            case Character.NON_SPACING_MARK, Character.COMBINING_SPACING_MARK, Character.ENCLOSING_MARK ->
                    "MARK";
            case Character.DECIMAL_DIGIT_NUMBER -> "DIGIT";
            case Character.LETTER_NUMBER, Character.OTHER_NUMBER -> "NUMBER";
            default -> null;
        };
    }

    private static boolean upperPartner(int upper) {
        int lower = Character.toLowerCase(upper);
        // A pair counts only when the case mapping round-trips and both letters share UTF-8 size
        // and family, so the UPPER and LOWER classes under the same name line up by index.
        return lower != upper && Character.getType(lower) == Character.LOWERCASE_LETTER
                && Character.toUpperCase(lower) == upper
                && utf8Size(lower) == utf8Size(upper)
                && family(lower).equals(family(upper));
    }

    private static boolean lowerPartner(int lower) {
        int upper = Character.toUpperCase(lower);
        return upper != lower && Character.getType(upper) == Character.UPPERCASE_LETTER
                && upperPartner(upper)
                && Character.toLowerCase(upper) == lower;
    }

    private static String family(int cp) {
        if (cp < 0x80) return "ASCII";
        if (cp < 0x100) return "LATIN1";
        // Basic Greek letters (without final sigma), basic Cyrillic, common Han ideographs and
        // Hangul syllables get their own families; other characters fall back to their Unicode
        // script.
        if ((cp >= 0x391 && cp <= 0x3a9) || (cp >= 0x3b1 && cp <= 0x3c9 && cp != 0x3c2)) {
            return "GREEK_BASE";
        }
        if (cp >= 0x410 && cp <= 0x44f) return "CYRILLIC_BASE";
        if (cp >= 0x4e00 && cp <= 0x9fff) return "HAN_COMMON";
        if (cp >= 0xac00 && cp <= 0xd7a3) return "HANGUL_SYLLABLE";
        return Character.UnicodeScript.of(cp).name();
    }

    private static int utf8Size(int cp) {
        return cp < 0x80 ? 1 : cp < 0x800 ? 2 : cp < 0x10000 ? 3 : 4;
    }

    private static String digest(Map<String, List<Integer>> classes) {
        try {
            var digest = MessageDigest.getInstance("SHA-256");
            classes.forEach((name, members) -> {
                digest.update(name.getBytes(StandardCharsets.UTF_8));
                members.forEach(cp -> digest.update(Integer.toString(cp).getBytes(StandardCharsets.UTF_8)));
            });
            return HexFormat.of().formatHex(digest.digest());
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException("SHA-256 is not available", e);
        }
    }
}
