package com.torneren.tdp.data.generation.reference;

import com.torneren.tdp.data.CatalogKeys;
import com.torneren.tdp.data.DataCategory;
import com.torneren.tdp.data.ReferenceCatalog;
import com.torneren.tdp.data.ReferenceCatalog.Entry;
import com.torneren.tdp.data.generation.Capacity;
import com.torneren.tdp.data.generation.ConfiguredGenerator;
import com.torneren.tdp.data.generation.DigestChoice;
import com.torneren.tdp.data.generation.GenerationDefinition;
import com.torneren.tdp.data.generation.GenerationException;
import com.torneren.tdp.data.generation.GeneratorAlgorithm;
import com.torneren.tdp.data.generation.GeneratorParameter;
import com.torneren.tdp.data.generation.SourceFit;
import com.torneren.tdp.data.generation.SourceFormat;
import com.torneren.tdp.data.types.DataType;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

/**
 * Person names from the reference catalog: a first and a last name of one profile, whose full
 * form "first last" fits the query length. The whole name follows from the digest alone, so the
 * first, last and full name columns of one person agree when they share identity and settings.
 */
public final class PersonNameGenerator implements GeneratorAlgorithm<PersonNameGenerator.Config, PersonNameGenerator.PersonName> {

    /** Which part of a name the source value is, and which part {@link PersonName#value()} gives. */
    public enum SourcePart { FIRST_NAME, LAST_NAME, FULL_NAME }

    /** The policy (its query length bounds the full name) and the source part. */
    public record Config(GenerationPolicy policy, SourcePart part) {
    }

    /** A generated person; the full name is the first and last name with one space between them. */
    public record PersonName(String firstName, String lastName, SourcePart part) implements GeneratedValue {

        public String fullName() {
            return firstName + " " + lastName;
        }

        @Override
        public String value() {
            return switch (part) {
                case FIRST_NAME -> firstName;
                case LAST_NAME -> lastName;
                case FULL_NAME -> fullName();
            };
        }
    }

    private final ReferenceCatalog catalog;
    private final SourcePart part;

    /** A generator of full names. */
    public PersonNameGenerator(ReferenceCatalog catalog) {
        this(catalog, SourcePart.FULL_NAME);
    }

    /** A generator whose definition and settings give the given part. */
    public PersonNameGenerator(ReferenceCatalog catalog, SourcePart part) {
        this.catalog = catalog;
        this.part = part;
    }

    /** The nameLength setting: the longest full name in characters. */
    public static GeneratorParameter lengthParameter() {
        return GeneratorParameter.integer("nameLength", 30,
                        "Longest full name in characters (first name, space, last name); use the same value"
                                + " for related name parts")
                .constrained(new GeneratorParameter.Constraints(List.of(), 3, 1000, true, false));
    }

    /**
     * Person names carry no label language, so a policy that filters or keeps one is rejected.
     *
     * @throws IllegalArgumentException for such a policy
     */
    public static void validatePolicy(GenerationPolicy policy) {
        if (!policy.query().labelLanguages().isEmpty() || policy.preserveLabelLanguage()) {
            throw new IllegalArgumentException("person names have no label language");
        }
    }

    @Override
    public GenerationDefinition definition() {
        String name = part.name().toLowerCase(Locale.ROOT);
        return new GenerationDefinition("reference." + name, "1", new DataType("person_" + name, "LEXICON"),
                "PERSON_" + part, switch (part) {
                    case FIRST_NAME -> "First name";
                    case LAST_NAME -> "Last name";
                    case FULL_NAME -> "Full name";
                }, "Values selected from the shared reference catalog within the column length.",
                "Values may repeat. Related name parts need the same identity and settings.", 2);
    }

    @Override
    public List<GeneratorParameter> parameters() {
        var out = new ArrayList<>(GenerationPolicy.parameters(false));
        out.add(lengthParameter());
        return List.copyOf(out);
    }

    @Override
    public SourceFit follow(SourceFormat source) {
        return sourceMainTypes().contains(source.mainType())
                ? SourceFit.exact(Map.of(), "Values stay real names of the catalog")
                : SourceFit.none("The values are person names");
    }

    /** The nameLength default is capped to the capacity. */
    @Override
    public Config config(Map<String, Object> settings, Capacity capacity) {
        int length = Math.min(Integer.parseInt(lengthParameter().setting(settings)), capacity.maxCharacters());
        GenerationPolicy policy = GenerationPolicy.of(settings, DataCategory.FIRST_NAME, length, false);
        validatePolicy(policy);
        return new Config(policy, part);
    }

    /**
     * Names whose full form fits both the query length and the capacity.
     *
     * @throws IllegalArgumentException when the policy is invalid for names or no name fits
     */
    @Override
    public ConfiguredGenerator<PersonName> configure(Config config, Capacity capacity) {
        GenerationPolicy policy = config.policy();
        validatePolicy(policy);
        int max = Math.min(policy.query().maxLength(), capacity.maxCharacters());
        CatalogPool firsts = new CatalogPool(catalog, policy, DataCategory.FIRST_NAME, e -> length(e) <= max - 2);
        CatalogPool lasts = new CatalogPool(catalog, policy, DataCategory.LAST_NAME, e -> length(e) <= max - 2);
        if (profiles(firsts.all(), lasts.all(), max).isEmpty()) {
            throw new IllegalArgumentException("no name fits " + max + " characters");
        }
        return new ConfiguredGenerator<>() {
            @Override
            public PersonName generate(byte[] digest, String source) {
                DigestChoice choice = new DigestChoice(digest);
                List<Entry> known = known(config.part(), source);
                var firstGroups = firsts.allowed(known);
                var lastGroups = lasts.allowed(known);
                Set<String> profiles = profiles(firstGroups, lastGroups, max);
                if (profiles.isEmpty()) throw new GenerationException("no name of the allowed profiles fits");
                // A bounded search keeps excludeOriginal from looping on a one-name catalog.
                for (int attempt = 0; attempt < 32; attempt++) {
                    String profile = CatalogPool.profile(policy, profiles, choice);
                    List<Entry> lastNames = lastGroups.get(profile);
                    String first = CatalogPool.pick(upTo(firstGroups.get(profile), max - 1 - shortest(lastNames)),
                            choice).value();
                    String last = CatalogPool.pick(upTo(lastNames, max - 1 - Capacity.length(first)), choice).value();
                    PersonName name = new PersonName(first, last, config.part());
                    if (!policy.excludeOriginal() || source == null
                            || !CatalogKeys.key(name.value()).equals(CatalogKeys.key(source))) {
                        return name;
                    }
                }
                throw new GenerationException("no name other than the original was found");
            }

            @Override
            public Object identity(String source) {
                return CatalogKeys.key(source);
            }
        };
    }

    /** The entries no longer than the given length. */
    private static List<Entry> upTo(List<Entry> entries, int length) {
        return entries.stream().filter(e -> length(e) <= length).toList();
    }

    /** Profiles with a first and a last name whose full name fits. */
    private static Set<String> profiles(Map<String, List<Entry>> firsts, Map<String, List<Entry>> lasts, int max) {
        Set<String> out = new TreeSet<>();
        firsts.forEach((profile, entries) -> {
            List<Entry> l = lasts.get(profile);
            if (l != null && shortest(entries) + 1 + shortest(l) <= max) out.add(profile);
        });
        return out;
    }

    private static int shortest(List<Entry> entries) {
        return entries.stream().mapToInt(PersonNameGenerator::length).min().orElseThrow();
    }

    private static int length(Entry entry) {
        return Capacity.length(entry.value());
    }

    /** The catalog entries of the source: a full name is looked up by its first and its last word. */
    private List<Entry> known(SourcePart part, String source) {
        if (source == null) return List.of();
        return switch (part) {
            case FIRST_NAME -> catalog.lookup(DataCategory.FIRST_NAME, source);
            case LAST_NAME -> catalog.lookup(DataCategory.LAST_NAME, source);
            case FULL_NAME -> {
                String[] words = source.strip().split("\\s+");
                var out = new ArrayList<>(catalog.lookup(DataCategory.FIRST_NAME, words[0]));
                out.addAll(catalog.lookup(DataCategory.LAST_NAME, words[words.length - 1]));
                yield out;
            }
        };
    }
}
