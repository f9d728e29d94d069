package com.torneren.tdp.data;

import com.torneren.tdp.data.generation.Capacity;

import java.util.Objects;
import java.util.Set;

/**
 * Which catalog values may be drawn: an empty set does not restrict, a non-empty one admits only
 * entries whose attribute it names (letter case ignored). maxLength bounds a value's length in
 * characters.
 */
public record CatalogQuery(DataCategory category, Set<String> profiles, Set<String> countries,
                           Set<String> scripts, Set<String> labelLanguages, int maxLength) {

    public CatalogQuery {
        Objects.requireNonNull(category, "category");
        profiles = profiles == null ? Set.of() : Set.copyOf(profiles);
        countries = countries == null ? Set.of() : Set.copyOf(countries);
        scripts = scripts == null ? Set.of() : Set.copyOf(scripts);
        labelLanguages = labelLanguages == null ? Set.of() : Set.copyOf(labelLanguages);
        if (maxLength < 0) throw new IllegalArgumentException("maxLength must not be negative");
    }

    /** The same query with another length bound. */
    public CatalogQuery withLength(int length) {
        return new CatalogQuery(category, profiles, countries, scripts, labelLanguages, length);
    }

    /**
     * Whether the entry passes every attribute filter and the length bound; its category is not
     * compared, so name parts of one query can be drawn from both name categories.
     */
    public boolean matches(ReferenceCatalog.Entry entry) {
        return admits(profiles, entry.profile()) && admits(countries, entry.country())
                && admits(scripts, entry.script()) && admits(labelLanguages, entry.labelLanguage())
                && Capacity.length(entry.value()) <= maxLength;
    }

    /** An entry without the attribute passes only an empty filter. */
    private static boolean admits(Set<String> allowed, String value) {
        return allowed.isEmpty()
                || value != null && allowed.stream().anyMatch(value::equalsIgnoreCase);
    }
}
