package com.torneren.tdp.data.generation.reference;

import com.torneren.tdp.data.CatalogQuery;
import com.torneren.tdp.data.DataCategory;
import com.torneren.tdp.data.generation.GeneratorParameter;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

/**
 * How reference values are drawn from the catalog.
 *
 * <p>A profile is a group of catalog values, such as the German-speaking Swiss names. ANY draws
 * from every profile the query allows, each profile as likely as its weight (1 unless
 * profileWeights names it), whatever its number of values. FIXED does the same but requires the
 * query to name its target profiles. PRESERVE draws only from the profiles the source value has in
 * the catalog. preserveCountry and preserveLabelLanguage keep the source value's countries and
 * label languages. When a source value is not in the catalog, or nothing compatible fits, the
 * fallback FAIL rejects the value and ANY draws from every allowed profile instead.
 * excludeOriginal never returns a value with the same {@code CatalogKeys} key as the source.
 */
public record GenerationPolicy(Mode mode, Fallback fallback, CatalogQuery query, boolean excludeOriginal,
                               boolean preserveCountry, boolean preserveLabelLanguage,
                               Map<String, Integer> profileWeights, String expectedCatalogVersion) {

    /** Which profiles values are drawn from. */
    public enum Mode { ANY, FIXED, PRESERVE }

    /** What happens when the source value's profile, country or language cannot be kept. */
    public enum Fallback { FAIL, ANY }

    public GenerationPolicy {
        Objects.requireNonNull(mode, "mode");
        Objects.requireNonNull(fallback, "fallback");
        Objects.requireNonNull(query, "query");
        profileWeights = profileWeights == null ? Map.of() : Map.copyOf(profileWeights);
        if (mode == Mode.FIXED && query.profiles().isEmpty()) {
            throw new IllegalArgumentException("mode FIXED needs target profiles");
        }
    }

    /** The same policy with another query. */
    public GenerationPolicy withQuery(CatalogQuery query) {
        return new GenerationPolicy(mode, fallback, query, excludeOriginal, preserveCountry,
                preserveLabelLanguage, profileWeights, expectedCatalogVersion);
    }

    /** Whether generation needs the source value's catalog entries. */
    boolean usesSource() {
        return mode == Mode.PRESERVE || preserveCountry || preserveLabelLanguage;
    }

    /**
     * Parses "profile=weight" pairs separated by ";" into positive weights; blank text gives none.
     *
     * @throws IllegalArgumentException on a malformed pair, a repeated profile or a weight below 1
     */
    public static Map<String, Integer> weights(String text) {
        if (text == null || text.isBlank()) return Map.of();
        Map<String, Integer> weights = new LinkedHashMap<>();
        for (String pair : text.split(";", -1)) {
            int eq = pair.indexOf('=');
            String profile = eq < 0 ? "" : pair.substring(0, eq).strip();
            if (profile.isEmpty()) throw new IllegalArgumentException("profileWeights needs profile=weight pairs");
            int weight;
            try {
                weight = Integer.parseInt(pair.substring(eq + 1).strip());
            } catch (NumberFormatException e) {
                throw new IllegalArgumentException("profileWeights needs whole-number weights");
            }
            if (weight < 1) throw new IllegalArgumentException("profile weights must be at least 1");
            if (weights.put(profile, weight) != null) {
                throw new IllegalArgumentException("profile " + profile + " is weighted twice");
            }
        }
        return Map.copyOf(weights);
    }

    /** The policy settings; excludeOriginal is the default of the excludeOriginal setting. */
    public static List<GeneratorParameter> parameters(boolean excludeOriginal) {
        return List.of(
                choices(GeneratorParameter.string("mode", "ANY",
                        "ANY spreads values over the allowed profiles; FIXED draws from the named profiles;"
                                + " PRESERVE keeps the source value's profiles"), "ANY", "FIXED", "PRESERVE"),
                choices(GeneratorParameter.string("fallback", "FAIL",
                        "When the source profile, country or language cannot be kept: FAIL rejects the value,"
                                + " ANY draws from every allowed profile"), "FAIL", "ANY"),
                GeneratorParameter.string("profiles", "", "Allowed profiles separated by ;, for example ch_de;us"),
                GeneratorParameter.string("countries", "", "Allowed ISO country codes separated by ;"),
                GeneratorParameter.string("scripts", "", "Allowed ISO 15924 scripts separated by ;, for example Latn"),
                GeneratorParameter.string("labelLanguages", "", "Allowed label languages separated by ;"),
                GeneratorParameter.bool("excludeOriginal", excludeOriginal, "Never return the original value"),
                GeneratorParameter.bool("preserveCountry", false, "Keep the country of the source value"),
                GeneratorParameter.bool("preserveLabelLanguage", false, "Keep the label language of the source value"),
                GeneratorParameter.string("profileWeights", "",
                        "Profile weights as profile=weight pairs separated by ;, unnamed profiles weigh 1"),
                GeneratorParameter.string("catalogVersion", null, "Fails unless the installed catalog has this version"));
    }

    private static GeneratorParameter choices(GeneratorParameter parameter, String... values) {
        return parameter.constrained(new GeneratorParameter.Constraints(
                java.util.Arrays.stream(values).map(v -> new GeneratorParameter.Choice(v, 0)).toList(),
                null, null, false, false));
    }

    /** The policy given by validated settings of {@link #parameters(boolean)}. */
    static GenerationPolicy of(Map<String, Object> settings, DataCategory category, int maxLength,
                               boolean excludeOriginal) {
        Map<String, GeneratorParameter> p = new LinkedHashMap<>();
        parameters(excludeOriginal).forEach(d -> p.put(d.name(), d));
        var query = new CatalogQuery(category, split(p.get("profiles").setting(settings)),
                split(p.get("countries").setting(settings)), split(p.get("scripts").setting(settings)),
                split(p.get("labelLanguages").setting(settings)), maxLength);
        return new GenerationPolicy(Mode.valueOf(p.get("mode").setting(settings)),
                Fallback.valueOf(p.get("fallback").setting(settings)), query,
                Boolean.parseBoolean(p.get("excludeOriginal").setting(settings)),
                Boolean.parseBoolean(p.get("preserveCountry").setting(settings)),
                Boolean.parseBoolean(p.get("preserveLabelLanguage").setting(settings)),
                weights(p.get("profileWeights").setting(settings)), p.get("catalogVersion").setting(settings));
    }

    private static Set<String> split(String value) {
        if (value == null || value.isBlank()) return Set.of();
        Set<String> out = new LinkedHashSet<>();
        for (String item : value.split(";", -1)) {
            if (item.isBlank()) throw new IllegalArgumentException("an empty group was given");
            out.add(item.strip());
        }
        return out;
    }
}
