/*
 * Exercises every built-in generator along one path: look it up by type code, configure it with
 * settings and a character capacity, then generate from a SHA-256 digest and an optional source
 * value. One broad test demands determinism, variety and fit from each generator. The others check
 * the format rules of single types, the capacity each setting needs, keyed generation that folds
 * equivalent source spellings, and how a generator matches a source format.
 */
package com.torneren.tdp.data.generation;

import com.torneren.tdp.data.formats.DigitLayouts.CheckDigit;
import org.junit.jupiter.api.Test;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.HashSet;
import java.util.Map;
import java.util.function.Function;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

class BuiltInGeneratorsTest {

    /**
     * Hashes the text form of a value, so the number 1 and the string 1 give the same digest.
     */
    static byte[] digest(Object value) {
        try {
            return MessageDigest.getInstance("SHA-256").digest(String.valueOf(value).getBytes(StandardCharsets.UTF_8));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * orElseThrow fails when the type code is unknown; the capacity counts characters.
     */
    private static ConfiguredGenerator<?> configure(String typeCode, Map<String, Object> settings, int capacity) {
        return BuiltInGenerators.generator(typeCode).orElseThrow().configure(settings, Capacity.characters(capacity));
    }

    @Test
    void everyGeneratorIsDeterministicVariedAndFitsItsCapacity() {
        assertThat(BuiltInGenerators.formats()).extracting(g -> g.definition().typeCode()).doesNotHaveDuplicates();
        for (GeneratorAlgorithm<?, ?> g : BuiltInGenerators.formats()) {
            // No settings are given, so the defaults of every generator must fit 24 characters.
            var configured = g.configure(Map.of(), Capacity.characters(24));
            var seen = new HashSet<String>();
            for (int i = 0; i < 40; i++) {
                String value = configured.generate(digest(i), "source " + i).value();
                assertThat(Capacity.characters(24).fits(value)).as(value).isTrue();
                // A second call with the same digest and source must repeat the value exactly.
                assertThat(configured.generate(digest(i), "source " + i).value()).isEqualTo(value);
                seen.add(value);
            }
            // Forty digests must give more than ten distinct values.
            assertThat(seen).as(g.definition().typeCode()).hasSizeGreaterThan(10);
            assertThat(Integer.parseInt(g.version())).isPositive();
        }
    }

    @Test
    void ibansPassMod97InEveryCountryAndGroup() {
        for (String country : new String[] {"CH", "DE", "GB", "NL"}) {
            String iban = configure("IBAN", Map.of("country", country), 40).generate(digest(country), null).value();
            // The IBAN mod 97 rule: move the country and check digits to the end, write letters as
            // numbers with A as 10 (CH becomes 1217), and the whole number mod 97 must be 1.
            String moved = iban.substring(4) + iban.substring(0, 4);
            StringBuilder digits = new StringBuilder();
            moved.chars().forEach(c -> digits.append(Character.isDigit(c) ? c - '0' : c - 'A' + 10));
            assertThat(new BigInteger(digits.toString()).mod(BigInteger.valueOf(97)).intValue()).as(iban).isEqualTo(1);
            assertThat(iban).startsWith(country);
        }
        // The grouped default CH form is 21 characters plus five spaces, 26 in all, so a capacity
        // of 25 is refused at configuration.
        assertThat(configure("IBAN", Map.of("grouped", true), 26).generate(digest(1), null).value())
                .matches("CH\\d{2}( \\d{4}){4} \\d");
        assertThatThrownBy(() -> configure("IBAN", Map.of("grouped", true), 25)).isInstanceOf(IllegalArgumentException.class);
    }

    @Test
    void cardNumbersPassLuhnWithTheBrandPrefix() {
        for (int i = 0; i < 20; i++) {
            String amex = configure("PAYMENT_CARD_NUMBER", Map.of("brand", "AMEX"), 15).generate(digest(i), null).value();
            assertThat(amex).hasSize(15).matches("3[47]\\d+");
            // The Luhn digit of the first 14 digits must equal the fifteenth.
            assertThat(CheckDigit.LUHN.digit(amex.substring(0, 14))).isEqualTo(amex.charAt(14) - '0');
        }
        // VISA is the default and needs 16 characters.
        assertThatThrownBy(() -> configure("PAYMENT_CARD_NUMBER", Map.of(), 15)).hasMessageContaining("16");
    }

    @Test
    void bicsAreTestBicsOfTheCountry() {
        // The lower-case country comes out upper case; the eighth character 0 marks a test BIC,
        // and the branch code makes 11 characters, so a capacity of 10 is refused below.
        assertThat(configure("BIC", Map.of("country", "de", "branch", true), 11).generate(digest(1), null).value())
                .matches("[A-Z]{4}DE[A-Z0-9]0[A-Z0-9]{3}");
        assertThatThrownBy(() -> configure("BIC", Map.of("country", "QQ"), 11)).hasMessageContaining("ISO 3166");
        assertThatThrownBy(() -> configure("BIC", Map.of("branch", true), 10)).isInstanceOf(IllegalArgumentException.class);
    }

    @Test
    void emailsShortenToANarrowColumn() {
        var narrow = configure("EMAIL", Map.of("domain", "mail.test"), 12);
        for (int i = 0; i < 30; i++) {
            // mail.test and the @ take 10 of the 12 characters, leaving one or two for the local
            // part.
            assertThat(narrow.generate(digest(i), null).value()).matches("[a-z.]{1,2}@mail\\.test");
        }
        assertThatThrownBy(() -> configure("EMAIL", Map.of("domain", "no domain"), 40)).hasMessageContaining("domain");
        // Without a domain setting, 12 characters are too few and the message asks for 13.
        assertThatThrownBy(() -> configure("EMAIL", Map.of(), 12)).hasMessageContaining("need 13");
    }

    @Test
    void keyedGenerationNormalisesEquivalentSpellings() {
        Function<Object, byte[]> keyed = BuiltInGeneratorsTest::digest;
        var iban = configure("IBAN", Map.of(), 21);
        // Case and spaces in the source are folded before keying, so both spellings get one
        // replacement.
        assertThat(iban.generateKeyed(keyed, "ch93 0076 2011 6238 5295 7").value())
                .isEqualTo(iban.generateKeyed(keyed, "CH9300762011623852957").value());
        var email = configure("EMAIL", Map.of(), 40);
        assertThat(email.generateKeyed(keyed, " Anna@Example.org").value())
                .isEqualTo(email.generateKeyed(keyed, "anna@example.org").value());
    }

    @Test
    void fitsFollowTheSourceFormat() {
        var iban = BuiltInGenerators.generator("IBAN").orElseThrow();
        // The same country is an exact fit that carries the country setting; another country is
        // only nearest, another main type none, and an unknown type code has no generator.
        assertThat(iban.follow(new SourceFormat("iban", "DE")))
                .isEqualTo(SourceFit.exact(Map.of("country", "DE"), "Valid IBANs of the same country"));
        assertThat(iban.follow(new SourceFormat("iban", "FR")).fit()).isEqualTo(SourceFit.Level.NEAREST);
        assertThat(iban.follow(new SourceFormat("bic", null)).fit()).isEqualTo(SourceFit.Level.NONE);
        assertThat(BuiltInGenerators.generator("NO_SUCH_TYPE")).isEmpty();
    }
}
