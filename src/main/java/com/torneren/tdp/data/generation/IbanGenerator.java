/*
 * Generates IBANs of one country from a digest and backs the "synthetic.iban" treatment. The
 * country setting is upper-cased in config, then configure rejects unknown countries and
 * capacities too small for the (optionally grouped) IBAN and returns a generator. Each value draws
 * the national part character by character from the digest following the country's layout, then
 * prefixes the country code and the check digits from checkDigits. follow maps a recognised source
 * subtype onto the country setting.
 */
package com.torneren.tdp.data.generation;

import com.torneren.tdp.data.generation.reference.GeneratedValue;
import com.torneren.tdp.data.types.DataType;

import java.math.BigInteger;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * IBANs (ISO 13616) of one country: a random national account number (BBAN) in the country's
 * layout and the two check digits of ISO 7064 MOD 97-10, so every value passes IBAN validation.
 */
final class IbanGenerator implements GeneratorAlgorithm<IbanGenerator.Config, GeneratedValue> {

    /** The country and whether the IBAN is printed in groups of four. */
    record Config(String country, boolean grouped) {
    }

    /** BBAN layouts: "a" is an upper-case letter, "n" a digit. */
    private static final Map<String, String> LAYOUTS = Map.of(
            "CH", "nnnnnnnnnnnnnnnnn",
            "DE", "nnnnnnnnnnnnnnnnnn",
            "GB", "aaaannnnnnnnnnnnnn",
            "NL", "aaaannnnnnnnnn");
    /**
     * Fixed order of the countries, because Map.of has no iteration order; choices, supported
     * types and error messages follow this list.
     */
    private static final List<String> COUNTRIES = List.of("CH", "DE", "GB", "NL");

    @Override
    public GenerationDefinition definition() {
        return new GenerationDefinition("synthetic.iban", "1", new DataType("iban", "FORMAT"), "IBAN", "IBAN",
                "Valid IBANs of the chosen country: the length, layout and check digits are right.",
                "Bank codes are random and may belong to a real bank; accounts are made up and national"
                        + " check digits inside the account number are not computed.", 18);
    }

    @Override
    public List<GeneratorParameter> parameters() {
        return List.of(
                GeneratorParameter.string("country", "CH", "ISO country code of the IBANs")
                        .constrained(new GeneratorParameter.Constraints(COUNTRIES.stream()
                                .map(c -> new GeneratorParameter.Choice(c, length(c)))
                                .toList(), null, null, false, true)),
                GeneratorParameter.bool("grouped", false, "Print in groups of four characters"));
    }

    /**
     * Full IBAN length: two country letters and two check digits plus the BBAN, e.g. CH is 4 + 17
     * = 21 and NL is 4 + 14 = 18.
     */
    private static int length(String country) {
        return 4 + LAYOUTS.get(country).length();
    }

    @Override
    public List<SupportedType> supportedTypes() {
        // One supported subtype per country code.
        return COUNTRIES.stream().map(c -> new SupportedType("iban", c)).toList();
    }

    @Override
    public SourceFit follow(SourceFormat source) {
        if (!sourceMainTypes().contains(source.mainType())) return SourceFit.none("The values are IBANs");
        // A subtype counts only when it equals a listed code exactly, and its code is handed back
        // as the country setting.
        if (source.subType() == null) return SourceFit.exact(Map.of(), "Valid IBANs of the chosen country");
        return COUNTRIES.contains(source.subType())
                ? SourceFit.exact(Map.of("country", source.subType()), "Valid IBANs of the same country")
                : SourceFit.nearest(Map.of(), "Valid IBANs, but of another country");
    }

    @Override
    public Config config(Map<String, Object> settings, Capacity capacity) {
        // Upper-casing matters because validation accepts the country choice in any letter case
        // while LAYOUTS keys are upper-case.
        return new Config(parameters().get(0).setting(settings).toUpperCase(Locale.ROOT),
                Boolean.parseBoolean(parameters().get(1).setting(settings)));
    }

    /** @throws IllegalArgumentException for an unknown country or a capacity below the IBAN length */
    @Override
    public ConfiguredGenerator<GeneratedValue> configure(Config config, Capacity capacity) {
        String layout = LAYOUTS.get(config.country());
        if (layout == null) throw new IllegalArgumentException("country must be one of " + COUNTRIES);
        int plain = length(config.country());
        // Grouping adds one space after each full block of four except at the end, so CH needs 21
        // + (20 / 4) = 26 characters grouped and 21 plain.
        if (!capacity.allows(config.grouped() ? plain + (plain - 1) / 4 : plain)) {
            throw new IllegalArgumentException("an IBAN of " + config.country() + " does not fit");
        }
        return new ConfiguredGenerator<>() {
            @Override
            public GeneratedValue generate(byte[] digest, String source) {
                DigestChoice choice = new DigestChoice(digest);
                StringBuilder bban = new StringBuilder();
                // The BBAN characters are drawn in layout order, so each position takes the next
                // draw from the same digest.
                for (char c : layout.toCharArray()) {
                    bban.append(choice.next(c == 'a' ? "ABCDEFGHIJKLMNOPQRSTUVWXYZ" : "0123456789"));
                }
                String iban = config.country() + checkDigits(config.country(), bban.toString()) + bban;
                // The lookahead stops a space after the last block, e.g. 16 characters give three
                // spaces, not four.
                return GeneratedValue.of(config.grouped() ? iban.replaceAll("(.{4})(?!$)", "$1 ") : iban);
            }

            /** Spaces and letter case do not change the choice. */
            @Override
            public Object identity(String source) {
                // Removes all whitespace, tabs included, so "ch93 0076" and "CH930076" give the
                // same identity.
                return source.replaceAll("\\s", "").toUpperCase(Locale.ROOT);
            }
        };
    }

    /** The ISO 7064 MOD 97-10 check digits of an IBAN with this country and BBAN. */
    static String checkDigits(String country, String bban) {
        StringBuilder digits = new StringBuilder();
        // The BBAN comes first, then the country and "00" standing in for the check digits, and
        // each letter becomes 10 to 35, e.g. "CH" turns into "1217".
        for (char c : (bban + country + "00").toCharArray()) {
            digits.append(Character.isDigit(c) ? String.valueOf(c) : String.valueOf(c - 'A' + 10));
        }
        // BigInteger is needed because the digit string is longer than a long holds (23 digits for
        // CH); 98 minus a remainder of 0 to 96 gives 2 to 98.
        int check = 98 - new BigInteger(digits.toString()).mod(BigInteger.valueOf(97)).intValue();
        // Pads to two digits, e.g. a remainder of 96 gives check 2, written "02".
        return check < 10 ? "0" + check : String.valueOf(check);
    }
}
