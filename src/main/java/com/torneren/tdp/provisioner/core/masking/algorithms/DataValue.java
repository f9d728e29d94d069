/*
 * Replaces TEXT values with person names, cities, street names or street addresses from the
 * bundled reference catalog; each instance serves one Part. bind parses the parameters into
 * Settings, checks any pinned catalog version and derives an HMAC from the masking key. It then
 * takes a configured generator from one of two per-instance caches, building it on a miss. The
 * returned masker hashes an identity, which is the value itself or a key column of the row,
 * together with the seed. As a result, the same identity and settings always select the same
 * replacement.
 */
package com.torneren.tdp.provisioner.core.masking.algorithms;

import com.torneren.tdp.data.CatalogKeys;
import com.torneren.tdp.data.CatalogQuery;
import com.torneren.tdp.data.DataCategory;
import com.torneren.tdp.data.ReferenceCatalog;
import com.torneren.tdp.data.generation.Capacity;
import com.torneren.tdp.data.generation.ConfiguredGenerator;
import com.torneren.tdp.data.generation.GenerationDefinition;
import com.torneren.tdp.data.generation.GenerationException;
import com.torneren.tdp.data.generation.GeneratorValidation;
import com.torneren.tdp.data.generation.SourceFit;
import com.torneren.tdp.data.generation.reference.GeneratedValue;
import com.torneren.tdp.data.generation.reference.GenerationPolicy;
import com.torneren.tdp.data.generation.reference.PersonNameGenerator;
import com.torneren.tdp.data.generation.reference.ReferenceGenerator;
import com.torneren.tdp.data.generation.reference.StreetAddressGenerator;
import com.torneren.tdp.data.types.DataType;
import com.torneren.tdp.dbmodel.types.ValueType;
import com.torneren.tdp.provisioner.core.masking.BlankValues;
import com.torneren.tdp.provisioner.core.masking.ColumnContext;
import com.torneren.tdp.provisioner.core.masking.KeyDerivation;
import com.torneren.tdp.provisioner.core.masking.Masker;
import com.torneren.tdp.provisioner.core.masking.MaskingKey;
import com.torneren.tdp.provisioner.core.masking.Parameter;
import com.torneren.tdp.provisioner.core.masking.Params;
import com.torneren.tdp.provisioner.core.masking.Protection;

import java.math.BigInteger;
import java.util.EnumSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/** Shared reference-catalog values with deterministic, keyed assignment. */
public final class DataValue extends Base {
    /** The category implemented by this definition. */
    public enum Part { FIRST_NAME, LAST_NAME, FULL_NAME, CITY, STREET, STREET_ADDRESS }

    /**
     * Parsed parameters of one bind. nameLength is 0 for parts that are not person names.
     */
    private record Settings(GenerationPolicy policy, long seed, String keyColumn,
                            int nameLength) { }
    /**
     * Cache key for value generators, since a configured generator depends on both the policy and
     * the column capacity.
     */
    private record ValueKey(GenerationPolicy policy, Capacity capacity) { }

    private final Part part;
    /**
     * Generators built by earlier binds of this instance are reused when their policy and capacity
     * are equal. Because this is a ConcurrentHashMap, it can be read and filled from several
     * threads.
     */
    private final Map<ValueKey, ConfiguredGenerator<GeneratedValue>> values =
            new ConcurrentHashMap<>();
    /**
     * Name generators are keyed by name policy and source part. They are configured with unlimited
     * capacity, and each result is checked against the column afterwards.
     */
    private final Map<PersonNameGenerator.Config,
            ConfiguredGenerator<PersonNameGenerator.PersonName>> names =
            new ConcurrentHashMap<>();

    /** Creates the definition for one value part. */
    public DataValue(Part part) { this.part = part; }

    @Override
    public Optional<GenerationDefinition> generation() {
        // Must return before the notes switch, which throws for STREET_ADDRESS.
        if (part == Part.STREET_ADDRESS) {
            return Optional.of(new StreetAddressGenerator().definition());
        }
        // For example, FIRST_NAME gives id "reference.first_name", data type "person_first_name"
        // and generator type "PERSON_FIRST_NAME". CITY gives "reference.city", "city" and "CITY".
        String idValue = "reference." + part.name().toLowerCase(Locale.ROOT);
        DataType dataType = new DataType(person()
                ? "person_" + part.name().toLowerCase(Locale.ROOT)
                : part == Part.STREET ? "street_name" : "city",
                "LEXICON");
        String generatorType = person() ? "PERSON_" + part
                : part == Part.STREET ? "STREET_NAME" : "CITY";
        String title = switch (part) {
            case FIRST_NAME -> "First name";
            case LAST_NAME -> "Last name";
            case FULL_NAME -> "Full name";
            case CITY -> "City";
            case STREET -> "Street name";
            case STREET_ADDRESS -> "Street address";
        };
        String description = "Values selected from the shared reference catalog within the column length.";
        String notes = switch (part) {
            case FIRST_NAME, LAST_NAME, FULL_NAME -> "Values may repeat. Related name parts need the same identity"
                    + " and settings.";
            case CITY -> "Values may repeat.";
            case STREET -> "Values may repeat. Street names omit house numbers and other address details.";
            // Unreachable, because STREET_ADDRESS has already returned above.
            case STREET_ADDRESS -> throw new IllegalStateException();
        };
        return Optional.of(new GenerationDefinition(idValue, "1", dataType,
                generatorType, title, description, notes, person() ? 2 : 1));
    }

    @Override public boolean recommendedGenerator() { return true; }
    /**
     * For example "DATA_CITY", which also makes purpose() "DATA_CITY/v1".
     */
    @Override public String code() { return "DATA_" + part; }
    @Override public int version() { return 1; }
    @Override public boolean keyed() { return true; }
    @Override public boolean unique() { return false; }
    @Override public boolean formatPreserving() { return false; }
    @Override public Set<ValueType> types() { return EnumSet.of(ValueType.TEXT); }

    @Override public String title() {
        return "Catalog " + part.name().toLowerCase(Locale.ROOT).replace('_', ' ');
    }

    @Override public String summary() {
        return "Replaces the value with a "
                + part.name().toLowerCase(Locale.ROOT).replace('_', ' ')
                + " from the shared reference catalog.";
    }

    @Override public String description() {
        return "Replaces " + part.name().toLowerCase(Locale.ROOT).replace('_', ' ')
                + " from the shared reference catalog. mode=ANY spreads groups;"
                + " FIXED selects target groups; PRESERVE keeps compatible source profiles. "
                + (person()
                ? "Use the same keyColumn, profile, seed and nameLength for coherent name parts."
                : "The same keyColumn, profile and seed give repeatable assignments for the same settings.")
                + " NULL stays NULL.";
    }

    @Override public Protection protection() { return Protection.REPLACED; }

    @Override public List<Parameter> parameters() {
        // Starts from the generation policy parameters and adds seed and keyColumn. nameLength is
        // added only for name parts, followed by the blank-value and source-fit parameters. The
        // settings parser below reads all of these by name.
        var out = new java.util.ArrayList<Parameter>(
                GenerationPolicy.parameters(!person()).stream().map(Parameter::of).toList());
        out.add(Parameter.integer("seed", Integer.valueOf(0),
                "Signed 64-bit seed; change it for another assignment"));
        out.add(Parameter.string("keyColumn", null,
                "Original row identity column for a coherent entity replacement"));
        if (person()) out.add(Parameter.of(PersonNameGenerator.lengthParameter()));
        out.add(BlankValues.parameter());
        out.add(Parameter.of(SourceFit.parameter()));
        return List.copyOf(out);
    }

    private boolean person() {
        return part == Part.FIRST_NAME || part == Part.LAST_NAME
                || part == Part.FULL_NAME;
    }

    /**
     * FULL_NAME draws from the FIRST_NAME category and STREET_ADDRESS from STREET. Every other
     * Part name must match a DataCategory constant, or valueOf throws.
     */
    private DataCategory category() {
        return switch (part) {
            case FULL_NAME -> DataCategory.FIRST_NAME;
            case STREET_ADDRESS -> DataCategory.STREET;
            default -> DataCategory.valueOf(part.name());
        };
    }

    /**
     * Validation runs in two stages. First, the configured map is checked against the parameter
     * definitions and the minimum length, and that message is passed on. Then the catalog query
     * and policy are built, and any parse failure there gets one generic message.
     */
    private Settings settings(ColumnContext column, Map<String, Object> parameters) {
        var p = new Params(this, parameters);
        try {
            GeneratorValidation.requireValid(
                    parameters().stream().map(Parameter::definition).toList(),
                    generation().orElseThrow().minimumLength(), null, parameters);
        } catch (IllegalArgumentException e) { throw p.invalid(e.getMessage()); }
        try {
            var query = new CatalogQuery(category(), split(p.string("profiles", "")),
                    split(p.string("countries", "")), split(p.string("scripts", "")),
                    split(p.string("labelLanguages", "")), column.length() == null
                            ? Integer.MAX_VALUE : column.length());
            var policy = new GenerationPolicy(
                    GenerationPolicy.Mode.valueOf(p.string("mode", "ANY")),
                    GenerationPolicy.Fallback.valueOf(p.string("fallback", "FAIL")), query,
                    p.bool("excludeOriginal", !person()), p.bool("preserveCountry", false),
                    p.bool("preserveLabelLanguage", false),
                    GenerationPolicy.weights(p.string("profileWeights", "")),
                    p.string("catalogVersion", null));
            // longValueExact throws ArithmeticException for seeds outside the signed 64-bit range,
            // which the catch below reports.
            long seed = p.integer("seed", BigInteger.ZERO).longValueExact();
            int nameLength = person()
                    ? p.integer("nameLength",
                            Integer.parseInt(PersonNameGenerator.lengthParameter().defaultValue()))
                    : 0;
            if (person()) PersonNameGenerator.validatePolicy(policy);
            return new Settings(policy, seed, p.string("keyColumn", null), nameLength);
        } catch (IllegalArgumentException | ArithmeticException e) {
            throw p.invalid("invalid generation groups, mode, fallback or seed");
        }
    }

    /**
     * Splits a semicolon list and strips each item: "DE; AT" gives {"DE", "AT"}. Blank input gives
     * an empty set, and duplicates collapse.
     */
    private static java.util.Set<String> split(String value) {
        if (value.isBlank()) return java.util.Set.of();
        var result = new java.util.LinkedHashSet<String>();
        // The -1 limit keeps trailing empty items, so "DE;" and "DE;;AT" are rejected rather than
        // silently shortened.
        for (String item : value.split(";", -1)) {
            if (item.strip().isEmpty()) throw new IllegalArgumentException("Empty group");
            result.add(item.strip());
        }
        return java.util.Set.copyOf(result);
    }
    /**
     * Reports the key column so that callers can supply it in the row passed to the masker.
     */
    @Override public Set<String> usedColumns(Map<String, Object> configured) {
        String key = new Params(this, configured).string("keyColumn", null);
        return key == null ? Set.of() : Set.of(key);
    }

    @Override public Masker bind(ColumnContext column, Map<String, Object> params,
                                 MaskingKey key) {
        // keyed() is true, so a missing key fails before any parsing.
        requireKey(key);
        boolean fillBlankValues = new Params(this, params).bool("fillBlanks", false);
        var settings = settings(column, params);
        ReferenceCatalog catalog = ReferenceCatalog.bundled();
        // A pinned catalogVersion must equal the bundled pack's version exactly.
        if (settings.policy().expectedCatalogVersion() != null
                && !settings.policy().expectedCatalogVersion().equals(catalog.version())) {
            throw new Params(this, params)
                    .invalid("catalogVersion does not match the installed data pack");
        }
        // All three name parts share one derivation purpose, so with the same key, seed and
        // identity, FIRST_NAME and LAST_NAME pick parts of the same generated person. Other parts
        // use their own purpose, such as "DATA_CITY/v1".
        var keyed = new Keyed(KeyDerivation.hmac(key,
                person() ? "DATA_PERSON/v1" : purpose()));
        try {
            if (person()) {
                // Names are generated with nameLength as the query length instead of the column
                // length, and checked() enforces the column capacity on each result.
                GenerationPolicy namePolicy = settings.policy().withQuery(
                        settings.policy().query().withLength(settings.nameLength()));
                PersonNameGenerator.SourcePart sourcePart = switch (part) {
                    case FIRST_NAME -> PersonNameGenerator.SourcePart.FIRST_NAME;
                    case LAST_NAME -> PersonNameGenerator.SourcePart.LAST_NAME;
                    default -> PersonNameGenerator.SourcePart.FULL_NAME;
                };
                var config = new PersonNameGenerator.Config(namePolicy, sourcePart);
                // The cache is bounded by clearing the whole map once 64 entries exist and a new
                // config arrives.
                if (names.size() >= 64 && !names.containsKey(config)) names.clear();
                var generator = names.computeIfAbsent(config,
                        c -> new PersonNameGenerator(catalog)
                                .configure(c, Capacity.UNLIMITED));
                return (value, row) -> {
                    if (BlankValues.keep(value, fillBlankValues)) return value;
                    // With keyColumn, every masked column of a row hashes that row's entity key.
                    // Without it, equal input values map to equal outputs.
                    Object identity = settings.keyColumn() == null ? value
                            : row.get(settings.keyColumn());
                    if (identity == null) throw notMaskable("the entity key is NULL");
                    // Each attempt adds its index to the digest, which gives a different
                    // repeatable candidate. The first one is returned unless excludeOriginal is
                    // set and its catalog key equals the original's.
                    for (int attempt = 0; attempt < 32; attempt++) {
                        try {
                            var generated = generator.generate(keyed.digestTuple(identity,
                                    settings.seed(), attempt), (String) value);
                            var result = switch (part) {
                                case FIRST_NAME -> generated.firstName();
                                case LAST_NAME -> generated.lastName();
                                default -> generated.fullName();
                            };
                            if (!settings.policy().excludeOriginal()
                                    || !CatalogKeys.key(result)
                                            .equals(CatalogKeys.key((String) value)))
                                return checked(result, column);
                        } catch (GenerationException e) {
                            throw notMaskable(e.getMessage());
                        }
                    }
                    // Reached after 32 candidates all matched the original.
                    throw notMaskable("no different name was found"
                            + " within the bounded search");
                };
            }
            // Value generators are configured with the column capacity, so each generator works
            // within the column size when it produces a value.
            var valueKey = new ValueKey(settings.policy(), column.capacity());
            if (values.size() >= 64 && !values.containsKey(valueKey)) values.clear();
            var generator = values.computeIfAbsent(valueKey, k ->
                    part == Part.STREET_ADDRESS
                            ? new StreetAddressGenerator(catalog)
                                    .configure(k.policy(), k.capacity())
                            : ReferenceGenerator.configured(
                                    catalog, k.policy(), k.capacity()));
            // Makes a single attempt per value, and the digest covers only the identity and the
            // seed.
            return (value, row) -> {
                if (BlankValues.keep(value, fillBlankValues)) return value;
                Object identity = settings.keyColumn() == null ? value
                        : row.get(settings.keyColumn());
                if (identity == null) throw notMaskable("the entity key is NULL");
                try {
                    return generator.generate(keyed.digestTuple(identity,
                            settings.seed()), (String) value).value();
                } catch (GenerationException e) {
                    throw notMaskable(e.getMessage());
                }
            };
        } catch (GenerationException | IllegalArgumentException e) {
            // Generator configuration failures at bind time are reported as invalid parameters.
            throw new Params(this, params).invalid(e.getMessage());
        }
    }
}
