/*
 * Builds test BICs of one country from a keyed digest. The config method upper-cases the country
 * setting and reads the branch flag. The configure method rejects a country outside the JDK's ISO
 * 3166 list or a capacity below the BIC's length, then returns a generator that draws every
 * character from one DigestChoice sequence, so equal digests give equal BICs. Its identity strips
 * and upper-cases the source, so spellings that differ only in case or outer space give the same
 * BIC.
 */
package com.torneren.tdp.data.generation;

import com.torneren.tdp.data.generation.reference.GeneratedValue;
import com.torneren.tdp.data.types.DataType;

import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * BICs (ISO 9362) of one country: four letters for the institution, the country code, and a
 * location code whose second character is "0", which marks a test BIC; with a branch, three more
 * letters or digits follow.
 */
final class BicGenerator implements GeneratorAlgorithm<BicGenerator.Config, GeneratedValue> {

    /** The country and whether a branch code is added. */
    record Config(String country, boolean branch) {
    }

    private static final String LETTERS = "ABCDEFGHIJKLMNOPQRSTUVWXYZ";
    private static final String ALNUM = LETTERS + "0123456789";
    /**
     * Locale.getISOCountries lists upper-case two-letter codes, so a setting such as "ch" passes
     * only because config upper-cases it first.
     */
    private static final Set<String> COUNTRIES = Set.of(Locale.getISOCountries());

    @Override
    public GenerationDefinition definition() {
        // The minimum length of 8 is a BIC without branch: four letters, two country letters and
        // two location characters.
        return new GenerationDefinition("synthetic.bic", "1", new DataType("bic", "FORMAT"), "BIC", "BIC",
                "Valid BICs of the chosen country; the location code marks them as test BICs.",
                "Institutions are made up; values may repeat.", 8);
    }

    @Override
    public List<GeneratorParameter> parameters() {
        // The config method reads these by index, country as 0 and branch as 1, so their order
        // must stay.
        return List.of(
                GeneratorParameter.string("country", "CH", "ISO 3166 country code of the BICs"),
                GeneratorParameter.bool("branch", false, "Add a three-character branch code")
                        .constrained(new GeneratorParameter.Constraints(List.of(
                                new GeneratorParameter.Choice("false", 8),
                                new GeneratorParameter.Choice("true", 11)), null, null, false, false)));
    }

    @Override
    public SourceFit follow(SourceFormat source) {
        return sourceMainTypes().contains(source.mainType())
                ? SourceFit.exact(Map.of(), "Values stay valid BICs of the chosen country")
                : SourceFit.none("The values are BICs");
    }

    @Override
    public Config config(Map<String, Object> settings, Capacity capacity) {
        return new Config(parameters().get(0).setting(settings).toUpperCase(Locale.ROOT),
                Boolean.parseBoolean(parameters().get(1).setting(settings)));
    }

    /** @throws IllegalArgumentException for an unknown country or a capacity below the BIC length */
    @Override
    public ConfiguredGenerator<GeneratedValue> configure(Config config, Capacity capacity) {
        if (!COUNTRIES.contains(config.country())) throw new IllegalArgumentException("country must be an ISO 3166 code");
        // 8 is 4 + 2 + 2 characters; the branch adds 3 for 11.
        if (!capacity.allows(config.branch() ? 11 : 8)) throw new IllegalArgumentException("a BIC does not fit");
        return new ConfiguredGenerator<>() {
            @Override
            public GeneratedValue generate(byte[] digest, String source) {
                DigestChoice choice = new DigestChoice(digest);
                StringBuilder bic = new StringBuilder();
                // Choices are drawn in a fixed order: draws 0 to 3 for the institution, draw 4 for
                // the location, and draws 5 to 7 for a branch; reordering them changes the BIC of
                // every digest.
                for (int i = 0; i < 4; i++) bic.append(choice.next(LETTERS));
                bic.append(config.country()).append(choice.next(ALNUM)).append('0');
                if (config.branch()) for (int i = 0; i < 3; i++) bic.append(choice.next(ALNUM));
                return GeneratedValue.of(bic.toString());
            }

            @Override
            public Object identity(String source) {
                return source.strip().toUpperCase(Locale.ROOT);
            }
        };
    }
}
