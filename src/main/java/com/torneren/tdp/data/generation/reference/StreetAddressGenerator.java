package com.torneren.tdp.data.generation.reference;

import com.torneren.tdp.data.CatalogKeys;
import com.torneren.tdp.data.DataCategory;
import com.torneren.tdp.data.ReferenceCatalog;
import com.torneren.tdp.data.ReferenceCatalog.Entry;
import com.torneren.tdp.data.generation.Capacity;
import com.torneren.tdp.data.generation.ConfiguredGenerator;
import com.torneren.tdp.data.generation.DigestChoice;
import com.torneren.tdp.data.generation.GenerationDefinition;
import com.torneren.tdp.data.generation.GeneratorAlgorithm;
import com.torneren.tdp.data.generation.GeneratorParameter;
import com.torneren.tdp.data.generation.SourceFit;
import com.torneren.tdp.data.generation.SourceFormat;
import com.torneren.tdp.data.types.DataType;

import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

/**
 * Street addresses: a catalog street name and a house number from 1 to 199, written as its
 * country writes them: "12 Main Street" in the US, "Садовая улица, 12" in Russia and
 * "Bahnhofstrasse 12" elsewhere. A narrow column gets fewer house-number digits.
 */
public final class StreetAddressGenerator implements GeneratorAlgorithm<GenerationPolicy, GeneratedValue> {

    private static final Pattern NUMBER = Pattern.compile("\\d+\\p{L}?");

    private final ReferenceCatalog catalog;

    /** A generator on the bundled catalog. */
    public StreetAddressGenerator() {
        this(ReferenceCatalog.bundled());
    }

    public StreetAddressGenerator(ReferenceCatalog catalog) {
        this.catalog = catalog;
    }

    @Override
    public GenerationDefinition definition() {
        return new GenerationDefinition("reference.street_address", "1", new DataType("street_address", "LEXICON"),
                "STREET_ADDRESS", "Street address",
                "A street name from the shared reference catalog with a house number, written as usual in its"
                        + " country, within the column length.",
                "Values may repeat. The house number need not exist on the street; postal code and city are"
                        + " not added.", 0);
    }

    @Override
    public List<GeneratorParameter> parameters() {
        return GenerationPolicy.parameters(true);
    }

    @Override
    public SourceFit follow(SourceFormat source) {
        return sourceMainTypes().contains(source.mainType())
                ? SourceFit.exact(Map.of(), "A street and house number of the catalog; the rest of the address goes")
                : SourceFit.none("The values are street addresses");
    }

    @Override
    public GenerationPolicy config(Map<String, Object> settings, Capacity capacity) {
        return GenerationPolicy.of(settings, DataCategory.STREET, capacity.maxCharacters(), true);
    }

    /**
     * Addresses within the query length and the capacity; only streets with room for at least a
     * one-digit house number are used.
     *
     * @throws IllegalArgumentException when the query is not for streets or no address fits
     */
    @Override
    public ConfiguredGenerator<GeneratedValue> configure(GenerationPolicy policy, Capacity capacity) {
        if (policy.query().category() != DataCategory.STREET) {
            throw new IllegalArgumentException("street addresses need a STREET query");
        }
        int max = Math.min(policy.query().maxLength(), capacity.maxCharacters());
        GenerationPolicy streets = policy.withQuery(policy.query().withLength(Integer.MAX_VALUE));
        CatalogPool pool = new CatalogPool(catalog, streets, DataCategory.STREET, e -> room(e, max) >= 1);
        return new ConfiguredGenerator<>() {
            @Override
            public GeneratedValue generate(byte[] digest, String source) {
                DigestChoice choice = new DigestChoice(digest);
                String street = source == null ? null : street(source);
                var groups = pool.allowed(catalog.lookup(DataCategory.STREET, street));
                if (policy.excludeOriginal() && street != null) groups = CatalogPool.without(groups, street);
                Entry entry = CatalogPool.pick(groups.get(CatalogPool.profile(policy, groups.keySet(), choice)), choice);
                int digits = Math.min(3, room(entry, max));
                int number = 1 + choice.next(digits == 3 ? 199 : digits == 2 ? 99 : 9);
                return GeneratedValue.of(format(entry, number));
            }

            @Override
            public Object identity(String source) {
                return CatalogKeys.key(source);
            }
        };
    }

    /** The street part of an address: the text without house numbers and the separating commas. */
    static String street(String address) {
        return NUMBER.matcher(address).replaceAll(" ").replaceAll("^[\\s,]+|[\\s,]+$", "").strip();
    }

    /** Characters left for the house number after the street and its separator. */
    private static int room(Entry entry, int max) {
        return max - Capacity.length(entry.value()) - ("RU".equals(entry.country()) ? 2 : 1);
    }

    private static String format(Entry entry, int number) {
        return switch (entry.country() == null ? "" : entry.country()) {
            case "US" -> number + " " + entry.value();
            case "RU" -> entry.value() + ", " + number;
            default -> entry.value() + " " + number;
        };
    }
}
