package com.torneren.tdp.data;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

/**
 * Reference values (person names, cities, streets) with the profile, country, script and label
 * language of each, loaded from a versioned data pack.
 *
 * <p>The pack is UTF-8 text. Lines starting with # are comments, "version TAB v" names the
 * version, and every other line is one entry: category, value, profile, country, ISO 15924 script
 * and label language, separated by tabs, with "-" for an attribute the entry lacks.
 */
public final class ReferenceCatalog {

    /** One catalog value and its attributes; country and label language may be null. */
    public record Entry(DataCategory category, String value, String profile, String country, String script,
                        String labelLanguage) {
    }

    private static final String PACK = "reference-catalog.tsv";
    private static ReferenceCatalog bundled;

    private final String version;
    private final List<Entry> entries;
    private final Map<String, List<Entry>> byKey = new HashMap<>();

    private ReferenceCatalog(String version, List<Entry> entries) {
        this.version = version;
        this.entries = List.copyOf(entries);
        for (Entry e : this.entries) {
            byKey.computeIfAbsent(e.category() + "|" + CatalogKeys.key(e.value()), k -> new ArrayList<>()).add(e);
        }
    }

    /** The data pack shipped with this library, loaded once. */
    public static synchronized ReferenceCatalog bundled() {
        if (bundled == null) {
            try (InputStream in = ReferenceCatalog.class.getResourceAsStream(PACK)) {
                if (in == null) throw new IllegalStateException("The reference data pack " + PACK + " is missing");
                bundled = read(new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8)));
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
        return bundled;
    }

    /** Reads a data pack. */
    static ReferenceCatalog read(BufferedReader reader) throws IOException {
        String version = null;
        List<Entry> entries = new ArrayList<>();
        int number = 0;
        for (String line; (line = reader.readLine()) != null; ) {
            number++;
            if (line.isBlank() || line.startsWith("#")) continue;
            String[] f = line.split("\t", -1);
            if (f.length == 2 && f[0].equals("version")) {
                version = f[1].strip();
            } else if (f.length == 6) {
                entries.add(new Entry(DataCategory.valueOf(f[0]), f[1], f[2], absent(f[3]), f[4], absent(f[5])));
            } else {
                throw new IllegalStateException("Malformed reference data at line " + number);
            }
        }
        if (version == null) throw new IllegalStateException("The reference data has no version");
        return new ReferenceCatalog(version, entries);
    }

    private static String absent(String field) {
        return field.equals("-") ? null : field;
    }

    /** The data pack version. */
    public String version() {
        return version;
    }

    /** The entries of a category that the query admits, in pack order; the query's own category is not used. */
    public List<Entry> select(DataCategory category, CatalogQuery query) {
        return entries.stream().filter(e -> e.category() == category && query.matches(e)).toList();
    }

    /** The entries of a category whose value has the same key as the given one. */
    public List<Entry> lookup(DataCategory category, String value) {
        return value == null ? List.of()
                : List.copyOf(byKey.getOrDefault(category + "|" + CatalogKeys.key(value), List.of()));
    }

    /** Every profile of the pack, sorted. */
    public Set<String> profiles() {
        Set<String> out = new TreeSet<>();
        entries.forEach(e -> out.add(e.profile()));
        return out;
    }
}
