/*
 * Builds e-mail addresses at one domain from a keyed digest. The constructor reduces the catalog's
 * Latin first and last names to distinct lower-case a–z strings once. The configure method checks
 * the domain and works out how many characters the local part may take. Each generate call then
 * draws a first name, a last name and a form from one DigestChoice sequence, and shortens the
 * local part when it does not fit.
 */
package com.torneren.tdp.data.generation;

import com.torneren.tdp.data.CatalogKeys;
import com.torneren.tdp.data.CatalogQuery;
import com.torneren.tdp.data.DataCategory;
import com.torneren.tdp.data.ReferenceCatalog;
import com.torneren.tdp.data.generation.reference.GeneratedValue;
import com.torneren.tdp.data.types.DataType;

import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

/**
 * E-mail addresses at one domain, with a local part made of Latin catalog names folded to ASCII:
 * "first.last", "f.last" or "first", falling back to shorter forms, and at last a cut first name,
 * when the column is narrow.
 */
final class EmailGenerator implements GeneratorAlgorithm<String, GeneratedValue> {

    /**
     * The pattern allows only lower case, so config lower-cases the domain before configure checks
     * it.
     */
    private static final Pattern DOMAIN = Pattern.compile("([a-z0-9]([a-z0-9-]{0,61}[a-z0-9])?\\.)+[a-z]{2,63}");

    private final List<String> firsts;
    private final List<String> lasts;

    EmailGenerator(ReferenceCatalog catalog) {
        this.firsts = ascii(catalog, DataCategory.FIRST_NAME);
        this.lasts = ascii(catalog, DataCategory.LAST_NAME);
    }

    private static List<String> ascii(ReferenceCatalog catalog, DataCategory category) {
        // Only the script is filtered; Integer.MAX_VALUE leaves the length unbounded.
        var latin = new CatalogQuery(category, Set.of(), Set.of(), Set.of("Latn"), Set.of(), Integer.MAX_VALUE);
        // The key folds diacritics and case, then every character outside a–z is dropped, so a
        // name with an apostrophe or hyphen loses it; names left empty are skipped and duplicates
        // after folding count once.
        return catalog.select(category, latin).stream()
                .map(e -> CatalogKeys.key(e.value()).replaceAll("[^a-z]", ""))
                .filter(s -> !s.isEmpty()).distinct().toList();
    }

    @Override
    public GenerationDefinition definition() {
        // The minimum length is 0 because the shortest address depends on the domain setting.
        return new GenerationDefinition("synthetic.email", "1", new DataType("email_address", "FORMAT"), "EMAIL",
                "E-mail address", "Valid addresses (RFC 5321 dot-atom local part) at the chosen domain.",
                "Addresses may repeat and are not checked for existence; use a reserved domain such as"
                        + " example.com (RFC 2606) so that no mail can arrive.", 0);
    }

    @Override
    public List<GeneratorParameter> parameters() {
        return List.of(GeneratorParameter.string("domain", "example.com", "Domain of the generated addresses")
                .constrained(new GeneratorParameter.Constraints(List.of(), null, null, false, false, 2, null)));
    }

    @Override
    public SourceFit follow(SourceFormat source) {
        return sourceMainTypes().contains(source.mainType())
                ? SourceFit.exact(Map.of(), "Values stay valid addresses; the domain is the chosen one")
                : SourceFit.none("The values are e-mail addresses");
    }

    @Override
    public String config(Map<String, Object> settings, Capacity capacity) {
        return parameters().getFirst().setting(settings).toLowerCase(Locale.ROOT);
    }

    /** @throws IllegalArgumentException for an invalid domain or a capacity without room for a local part */
    @Override
    public ConfiguredGenerator<GeneratedValue> configure(String domain, Capacity capacity) {
        if (!DOMAIN.matcher(domain).matches()) throw new IllegalArgumentException("domain is not a valid domain name");
        // The room is the capacity less the "@" and the domain, capped at 64 for the local part.
        // For example, capacity 20 with "example.com" (11 characters) gives 20 − 1 − 11 = 8.
        int room = (int) Math.min(64, (long) capacity.maxCharacters() - 1 - domain.length());
        if (room < 1) throw new IllegalArgumentException("no address at " + domain + " fits");
        return new ConfiguredGenerator<>() {
            @Override
            public GeneratedValue generate(byte[] digest, String source) {
                DigestChoice choice = new DigestChoice(digest);
                // Three draws are always taken, for the first name, the last name and the form, so
                // a fallback does not shift later choices; an empty name list makes next throw, as
                // its bound must be positive.
                String first = firsts.get(choice.next(firsts.size()));
                String last = lasts.get(choice.next(lasts.size()));
                List<String> forms = List.of(first + "." + last, first.charAt(0) + "." + last, first);
                String local = forms.get(choice.next(forms.size()));
                // For example, with room 8, "anna" and "meier", a drawn "anna.meier" (10) falls
                // back to "a.meier" (7), the first form that fits in list order; with room 3 none
                // fits and "ann" is used.
                if (local.length() > room) {
                    local = forms.stream().filter(f -> f.length() <= room).findFirst()
                            .orElse(first.substring(0, Math.min(first.length(), room)));
                }
                return GeneratedValue.of(local + "@" + domain);
            }

            /** Addresses differing only in case or surrounding space count as one. */
            @Override
            public Object identity(String source) {
                return source.strip().toLowerCase(Locale.ROOT);
            }
        };
    }
}
