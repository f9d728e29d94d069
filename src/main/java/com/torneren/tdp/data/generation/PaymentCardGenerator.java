/*
 * Generates payment card numbers of one brand from a digest and backs the
 * "synthetic.payment_card_number" treatment. config turns the brand setting into a Brand,
 * configure rejects a capacity shorter than the brand's length, and the returned generator draws a
 * prefix, fills random digits and appends a Luhn check digit. follow maps a recognised source
 * subtype onto the brand setting.
 */
package com.torneren.tdp.data.generation;

import com.torneren.tdp.data.formats.DigitLayouts;
import com.torneren.tdp.data.generation.reference.GeneratedValue;
import com.torneren.tdp.data.types.DataType;

import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Payment card numbers of one brand: a prefix of the brand's range, random digits and a Luhn
 * check digit, so every value passes the Luhn check.
 */
final class PaymentCardGenerator implements GeneratorAlgorithm<PaymentCardGenerator.Brand, GeneratedValue> {

    /** Card brands with their prefixes and number length. */
    enum Brand {
        VISA(16, "4"),
        MASTERCARD(16, "51", "52", "53", "54", "55"),
        AMEX(15, "34", "37");

        /**
         * Full number length including the check digit.
         */
        final int length;
        /**
         * Brand range prefixes, one of which starts each number.
         */
        final List<String> prefixes;

        Brand(int length, String... prefixes) {
            this.length = length;
            this.prefixes = List.of(prefixes);
        }
    }

    @Override
    public GenerationDefinition definition() {
        return new GenerationDefinition("synthetic.payment_card_number", "1",
                new DataType("payment_card_number", "FORMAT"), "PAYMENT_CARD_NUMBER", "Payment card number",
                "Numbers of the chosen brand's length and prefix range with a valid Luhn check digit.",
                "Numbers are not reserved test numbers and may belong to real cards; no spaces are added.", 15);
    }

    @Override
    public List<GeneratorParameter> parameters() {
        return List.of(GeneratorParameter.string("brand", "VISA", "Card brand: VISA, MASTERCARD or AMEX")
                .constrained(new GeneratorParameter.Constraints(List.of(Brand.values()).stream()
                        .map(b -> new GeneratorParameter.Choice(b.name(), b.length)).toList(),
                        null, null, false, true)));
    }

    @Override
    public List<SupportedType> supportedTypes() {
        // One supported subtype per brand name.
        return List.of(Brand.values()).stream().map(b -> new SupportedType("payment_card_number", b.name())).toList();
    }

    @Override
    public SourceFit follow(SourceFormat source) {
        if (!sourceMainTypes().contains(source.mainType())) return SourceFit.none("The values are card numbers");
        if (source.subType() == null) return SourceFit.exact(Map.of(), "Valid numbers of the chosen brand");
        // The subtype must equal an enum name exactly, letter case included, to be passed on as
        // the brand setting.
        return List.of(Brand.values()).stream().anyMatch(b -> b.name().equals(source.subType()))
                ? SourceFit.exact(Map.of("brand", source.subType()), "Valid numbers of the same brand")
                : SourceFit.nearest(Map.of(), "Valid numbers, but of another brand");
    }

    @Override
    public Brand config(Map<String, Object> settings, Capacity capacity) {
        // Brand.valueOf throws IllegalArgumentException for a name that is not a brand;
        // upper-casing lets a lower-case setting match.
        return Brand.valueOf(parameters().getFirst().setting(settings).toUpperCase(Locale.ROOT));
    }

    /** @throws IllegalArgumentException when a number of the brand does not fit */
    @Override
    public ConfiguredGenerator<GeneratedValue> configure(Brand brand, Capacity capacity) {
        // Fails at configuration, before any value is generated.
        if (!capacity.allows(brand.length)) throw new IllegalArgumentException("a " + brand + " number does not fit");
        return new ConfiguredGenerator<>() {
            @Override
            public GeneratedValue generate(byte[] digest, String source) {
                DigestChoice choice = new DigestChoice(digest);
                // The prefix is drawn before the digits, so reordering the draws would change the
                // number produced for a given digest.
                StringBuilder number = new StringBuilder(brand.prefixes.get(choice.next(brand.prefixes.size())));
                while (number.length() < brand.length - 1) number.append(choice.next("0123456789"));
                // Digits fill up to one short of the length, e.g. VISA "4" plus 14 digits makes
                // 15, and the appended Luhn digit makes 16; AMEX "34" plus 12 digits and the check
                // digit makes 15.
                return GeneratedValue.of(number.append(DigitLayouts.CheckDigit.LUHN.digit(number.toString())).toString());
            }

            /** Spaces and dashes do not change the choice. */
            @Override
            public Object identity(String source) {
                // Letter case and other characters are kept, so "1234-5678" and "1234 5678" share
                // an identity.
                return source.replaceAll("[\\s-]", "");
            }
        };
    }
}
