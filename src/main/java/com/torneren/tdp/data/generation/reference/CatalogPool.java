package com.torneren.tdp.data.generation.reference;

import com.torneren.tdp.data.CatalogKeys;
import com.torneren.tdp.data.DataCategory;
import com.torneren.tdp.data.ReferenceCatalog;
import com.torneren.tdp.data.ReferenceCatalog.Entry;
import com.torneren.tdp.data.generation.DigestChoice;
import com.torneren.tdp.data.generation.GenerationException;

import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeMap;
import java.util.function.Predicate;
import java.util.stream.Collectors;

/** The catalog entries of one category that a policy allows, grouped by profile in profile order. */
final class CatalogPool {

    private final GenerationPolicy policy;
    private final Map<String, List<Entry>> groups;

    /**
     * @throws IllegalArgumentException when the catalog version differs from the expected one, the
     *     query or the weights name an unknown profile, or no entry is left
     */
    CatalogPool(ReferenceCatalog catalog, GenerationPolicy policy, DataCategory category, Predicate<Entry> fits) {
        this.policy = policy;
        if (policy.expectedCatalogVersion() != null && !policy.expectedCatalogVersion().equals(catalog.version())) {
            throw new IllegalArgumentException("catalogVersion does not match the installed data pack");
        }
        Set<String> known = catalog.profiles();
        for (String profile : policy.query().profiles()) {
            if (!known.contains(profile)) throw new IllegalArgumentException("unknown profile " + profile);
        }
        for (String profile : policy.profileWeights().keySet()) {
            if (!known.contains(profile)) throw new IllegalArgumentException("unknown weighted profile " + profile);
        }
        this.groups = catalog.select(category, policy.query()).stream().filter(fits)
                .collect(Collectors.groupingBy(Entry::profile, TreeMap::new, Collectors.toList()));
        if (groups.isEmpty()) {
            throw new IllegalArgumentException("no " + category.name().toLowerCase(java.util.Locale.ROOT).replace('_', ' ')
                    + " of the catalog matches the settings and fits " + policy.query().maxLength() + " characters");
        }
    }

    /** Every group, whatever the source. */
    Map<String, List<Entry>> all() {
        return groups;
    }

    /**
     * The groups allowed for a source value, given its catalog entries: all groups unless the
     * policy keeps the source's profile, country or label language, in which case only entries
     * keeping them; the fallback decides when the source is unknown or nothing compatible is left.
     */
    Map<String, List<Entry>> allowed(List<Entry> source) {
        if (!policy.usesSource()) return groups;
        if (source.isEmpty()) return fallback("the value is not in the reference catalog");
        Set<String> profiles = source.stream().map(Entry::profile).collect(Collectors.toSet());
        Set<String> countries = source.stream().map(Entry::country).filter(Objects::nonNull).collect(Collectors.toSet());
        Set<String> languages = source.stream().map(Entry::labelLanguage).filter(Objects::nonNull)
                .collect(Collectors.toSet());
        Map<String, List<Entry>> out = new TreeMap<>();
        groups.forEach((profile, entries) -> {
            if (policy.mode() == GenerationPolicy.Mode.PRESERVE && !profiles.contains(profile)) return;
            List<Entry> kept = entries.stream()
                    .filter(e -> !policy.preserveCountry() || countries.contains(e.country()))
                    .filter(e -> !policy.preserveLabelLanguage() || languages.contains(e.labelLanguage()))
                    .toList();
            if (!kept.isEmpty()) out.put(profile, kept);
        });
        return out.isEmpty() ? fallback("no catalog value keeps the profile, country or language of the value") : out;
    }

    private Map<String, List<Entry>> fallback(String why) {
        if (policy.fallback() == GenerationPolicy.Fallback.FAIL) throw new GenerationException(why);
        return groups;
    }

    /** The groups without entries that have the key of the original value; fails when none is left. */
    static Map<String, List<Entry>> without(Map<String, List<Entry>> groups, String original) {
        String key = CatalogKeys.key(original);
        Map<String, List<Entry>> out = new TreeMap<>();
        groups.forEach((profile, entries) -> {
            List<Entry> kept = entries.stream().filter(e -> !CatalogKeys.key(e.value()).equals(key)).toList();
            if (!kept.isEmpty()) out.put(profile, kept);
        });
        if (out.isEmpty()) throw new GenerationException("no catalog value other than the original fits");
        return out;
    }

    /** A profile of the given ones, each as likely as its weight. */
    static String profile(GenerationPolicy policy, Set<String> profiles, DigestChoice choice) {
        List<String> ordered = profiles.stream().sorted().toList();
        int[] weights = ordered.stream().mapToInt(p -> policy.profileWeights().getOrDefault(p, 1)).toArray();
        return ordered.get(choice.weighted(weights));
    }

    /** An entry of the list. */
    static Entry pick(List<Entry> entries, DigestChoice choice) {
        return entries.get(choice.next(entries.size()));
    }
}
