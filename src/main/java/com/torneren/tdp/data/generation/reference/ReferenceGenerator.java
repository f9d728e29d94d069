/*
 * Draws single city or street values from the reference catalog. config turns settings into a
 * GenerationPolicy whose query length is the capacity's character limit and whose excludeOriginal
 * defaults to true. configure builds one CatalogPool of fitting entries, and each generate call
 * then uses the digest to pick a weighted profile and an entry within it. The source value's
 * catalog entries narrow the groups only when the policy keeps its profile, country or label
 * language, and identity gives the source's CatalogKeys key.
 */
package com.torneren.tdp.data.generation.reference;

import com.torneren.tdp.data.CatalogKeys;
import com.torneren.tdp.data.DataCategory;
import com.torneren.tdp.data.ReferenceCatalog;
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

/** Single catalog values, such as cities or street names, drawn by a {@link GenerationPolicy}. */
public final class ReferenceGenerator implements GeneratorAlgorithm<GenerationPolicy, GeneratedValue> {

    private final ReferenceCatalog catalog;
    private final DataCategory category;

    /** A generator of cities or street names; names are drawn by {@link PersonNameGenerator}. */
    public ReferenceGenerator(ReferenceCatalog catalog, DataCategory category) {
        if (category != DataCategory.CITY && category != DataCategory.STREET) {
            throw new IllegalArgumentException("names are drawn by PersonNameGenerator");
        }
        this.catalog = catalog;
        this.category = category;
    }

    /** The generator for the category of the policy's query. */
    public static ConfiguredGenerator<GeneratedValue> configured(ReferenceCatalog catalog, GenerationPolicy policy,
                                                                 Capacity capacity) {
        // The query's category picks the generator, so a policy for any category other than CITY
        // or STREET fails in the constructor.
        return new ReferenceGenerator(catalog, policy.query().category()).configure(policy, capacity);
    }

    @Override
    public GenerationDefinition definition() {
        boolean city = category == DataCategory.CITY;
        return new GenerationDefinition(city ? "reference.city" : "reference.street", "1",
                new DataType(city ? "city" : "street_name", "LEXICON"), city ? "CITY" : "STREET_NAME",
                city ? "City" : "Street name",
                "Values selected from the shared reference catalog within the column length.",
                city ? "Values may repeat."
                        : "Values may repeat. Street names omit house numbers and other address details.", 1);
    }

    @Override
    public List<GeneratorParameter> parameters() {
        return GenerationPolicy.parameters(true);
    }

    @Override
    public SourceFit follow(SourceFormat source) {
        return sourceMainTypes().contains(source.mainType())
                ? SourceFit.exact(Map.of(), "Values stay real names of the catalog")
                : SourceFit.none("The values are " + definition().typeName().toLowerCase(java.util.Locale.ROOT) + "s");
    }

    @Override
    public GenerationPolicy config(Map<String, Object> settings, Capacity capacity) {
        // The query category is always this generator's, so policies built here pass the category
        // check in configure.
        return GenerationPolicy.of(settings, category, capacity.maxCharacters(), true);
    }

    /**
     * Values of the policy's query within the capacity.
     *
     * @throws IllegalArgumentException when the query is of another category or nothing fits
     */
    @Override
    public ConfiguredGenerator<GeneratedValue> configure(GenerationPolicy policy, Capacity capacity) {
        // CatalogPool selects by both this category and the policy's query, so a query for another
        // category is rejected up front.
        if (policy.query().category() != category) {
            throw new IllegalArgumentException("the query is not for " + category);
        }
        // Entries that do not fit the capacity are dropped once here; if none is left, CatalogPool
        // throws and configuration fails before any value is generated.
        CatalogPool pool = new CatalogPool(catalog, policy, category, e -> capacity.fits(e.value()));
        return new ConfiguredGenerator<>() {
            @Override
            public GeneratedValue generate(byte[] digest, String source) {
                // One DigestChoice serves the profile draw and then the entry draw, so reordering
                // these steps changes every generated value.
                DigestChoice choice = new DigestChoice(digest);
                // With fallback FAIL, a source outside the catalog or without compatible entries
                // throws GenerationException here.
                var groups = pool.allowed(catalog.lookup(category, source));
                // Fails when only entries with the source's key remain, for example a pool holding
                // a single city whose key matches the source.
                if (policy.excludeOriginal() && source != null) groups = CatalogPool.without(groups, source);
                // With profileWeights ch_de=3 and an unnamed us, the weights passed in sorted
                // profile order are [3, 1].
                String profile = CatalogPool.profile(policy, groups.keySet(), choice);
                return GeneratedValue.of(CatalogPool.pick(groups.get(profile), choice).value());
            }

            @Override
            public Object identity(String source) {
                return CatalogKeys.key(source);
            }
        };
    }
}
