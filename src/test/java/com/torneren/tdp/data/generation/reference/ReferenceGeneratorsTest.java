/*
 * Checks the catalogue-backed generators PersonNameGenerator, ReferenceGenerator and
 * StreetAddressGenerator. Each is configured from a GenerationPolicy and a Capacity and then fed a
 * SHA-256 digest and a source value. The policy's mode decides where profiles come from: any, a
 * fixed list, or the source's own. The fallback decides what happens when the source is not in the
 * catalogue, and flags exclude the source value or keep its country or label language. Results are
 * mostly checked by looking the generated value up again in the same catalogue.
 */
package com.torneren.tdp.data.generation.reference;

import com.torneren.tdp.data.CatalogKeys;
import com.torneren.tdp.data.CatalogQuery;
import com.torneren.tdp.data.DataCategory;
import com.torneren.tdp.data.ReferenceCatalog;
import com.torneren.tdp.data.generation.Capacity;
import com.torneren.tdp.data.generation.GenerationException;
import com.torneren.tdp.data.generation.reference.GenerationPolicy.Fallback;
import com.torneren.tdp.data.generation.reference.GenerationPolicy.Mode;
import com.torneren.tdp.data.generation.reference.PersonNameGenerator.SourcePart;
import org.junit.jupiter.api.Test;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Map;
import java.util.Set;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

class ReferenceGeneratorsTest {

    private final ReferenceCatalog catalog = ReferenceCatalog.bundled();

    /**
     * d plus the index gives one fixed, repeatable digest per loop turn.
     */
    private static byte[] digest(int i) {
        try {
            return MessageDigest.getInstance("SHA-256").digest(("d" + i).getBytes(StandardCharsets.UTF_8));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Builds a policy with no weights and no catalogue version. The booleans go in the order
     * exclude, country, language, and only the query's profile set and length limit are filled.
     */
    private static GenerationPolicy policy(DataCategory category, Mode mode, Fallback fallback, Set<String> profiles,
                                           boolean exclude, boolean country, boolean language, int maxLength) {
        return new GenerationPolicy(mode, fallback,
                new CatalogQuery(category, profiles, Set.of(), Set.of(), Set.of(), maxLength),
                exclude, country, language, Map.of(), null);
    }

    /**
     * Any profile, failure on unknown sources, nothing excluded or preserved, and no length limit.
     */
    private static GenerationPolicy any(DataCategory category) {
        return policy(category, Mode.ANY, Fallback.FAIL, Set.of(), false, false, false, Integer.MAX_VALUE);
    }

    @Test
    void namePartsOfOneDigestBelongToOnePersonWithinNameLength() {
        // Limits names to 12 characters; both generators share this policy and differ only in the
        // part of the name they return.
        var names = any(DataCategory.FIRST_NAME).withQuery(any(DataCategory.FIRST_NAME).query().withLength(12));
        var generator = new PersonNameGenerator(catalog);
        var first = generator.configure(new PersonNameGenerator.Config(names, SourcePart.FIRST_NAME), Capacity.UNLIMITED);
        var full = generator.configure(new PersonNameGenerator.Config(names, SourcePart.FULL_NAME), Capacity.UNLIMITED);
        for (int i = 0; i < 50; i++) {
            var person = full.generate(digest(i), "Anna Meier");
            assertThat(person.fullName().length()).isLessThanOrEqualTo(12);
            assertThat(person.value()).isEqualTo(person.fullName());
            // The same digest given to the first-name generator yields the first name of the full
            // person, whatever the source text.
            assertThat(first.generate(digest(i), "Anna").value()).isEqualTo(person.firstName());
            // Both parts come from one profile.
            var lastProfiles = catalog.lookup(DataCategory.LAST_NAME, person.lastName()).stream()
                    .map(ReferenceCatalog.Entry::profile).toList();
            assertThat(catalog.lookup(DataCategory.FIRST_NAME, person.firstName()))
                    .anySatisfy(e -> assertThat(lastProfiles).contains(e.profile()));
        }
        // With a 6-character limit, configure itself fails before any value is generated.
        assertThatThrownBy(() -> generator.configure(new PersonNameGenerator.Config(
                names.withQuery(names.query().withLength(6)), SourcePart.FULL_NAME), Capacity.UNLIMITED))
                .hasMessageContaining("no name fits");
    }

    @Test
    void namePoliciesWithLabelLanguagesAreRejected() {
        var labelled = new GenerationPolicy(Mode.ANY, Fallback.FAIL, new CatalogQuery(DataCategory.FIRST_NAME,
                Set.of(), Set.of(), Set.of(), Set.of("de"), 30), false, false, false, Map.of(), null);
        // A name policy may not filter by label language, nor set the language flag, which is the
        // seventh argument of policy.
        assertThatThrownBy(() -> PersonNameGenerator.validatePolicy(labelled)).isInstanceOf(IllegalArgumentException.class);
        assertThatThrownBy(() -> PersonNameGenerator.validatePolicy(policy(DataCategory.FIRST_NAME, Mode.ANY,
                Fallback.FAIL, Set.of(), false, false, true, 30))).isInstanceOf(IllegalArgumentException.class);
    }

    @Test
    void fixedAndPreserveModesChooseTheProfiles() {
        // FIXED takes its profiles from the query, here only ru, whatever the source.
        var fixed = ReferenceGenerator.configured(catalog, policy(DataCategory.CITY, Mode.FIXED, Fallback.FAIL,
                Set.of("ru"), false, false, false, 99), Capacity.UNLIMITED);
        // PRESERVE with the language flag takes the profile and the label language of the source.
        var preserve = ReferenceGenerator.configured(catalog, policy(DataCategory.CITY, Mode.PRESERVE, Fallback.FAIL,
                Set.of(), false, false, true, 99), Capacity.UNLIMITED);
        for (int i = 0; i < 30; i++) {
            assertThat(catalog.lookup(DataCategory.CITY, fixed.generate(digest(i), "Bern").value()))
                    .allSatisfy(e -> assertThat(e.profile()).isEqualTo("ru"));
            // Genève is French-labelled Swiss: the result is a French label of the ch_fr profile.
            assertThat(catalog.lookup(DataCategory.CITY, preserve.generate(digest(i), "GENEVE").value()))
                    .anySatisfy(e -> assertThat(e.labelLanguage() + e.profile()).isEqualTo("frch_fr"));
        }
        // A FIXED policy with no profiles and a length of 9 is refused by the GenerationPolicy
        // constructor itself.
        assertThatThrownBy(() -> policy(DataCategory.CITY, Mode.FIXED, Fallback.FAIL, Set.of(), false, false, false, 9))
                .isInstanceOf(IllegalArgumentException.class);
    }

    @Test
    void unknownSourcesFollowTheFallback() {
        var fail = ReferenceGenerator.configured(catalog, policy(DataCategory.CITY, Mode.PRESERVE, Fallback.FAIL,
                Set.of(), false, false, false, 99), Capacity.UNLIMITED);
        // Atlantis has no catalogue entry, so with FAIL the call throws, while with ANY it draws
        // from the whole catalogue.
        assertThatThrownBy(() -> fail.generate(digest(1), "Atlantis")).isInstanceOf(GenerationException.class);
        var any = ReferenceGenerator.configured(catalog, policy(DataCategory.CITY, Mode.PRESERVE, Fallback.ANY,
                Set.of(), false, false, false, 99), Capacity.UNLIMITED);
        assertThat(catalog.lookup(DataCategory.CITY, any.generate(digest(1), "Atlantis").value())).isNotEmpty();
    }

    @Test
    void excludeOriginalCapacityAndVersionAreHonoured() {
        // In ch_de only Zug has at most 3 characters, so it cannot replace itself.
        var oneCity = ReferenceGenerator.configured(catalog, policy(DataCategory.CITY, Mode.FIXED, Fallback.FAIL,
                Set.of("ch_de"), true, false, false, 99), Capacity.characters(3));
        // Bern is replaced by the only ch_de city of at most 3 characters.
        assertThat(oneCity.generate(digest(1), "Bern").value()).isEqualTo("Zug");
        // The source folds to the key of Zug, which exclusion then removes, so no candidate is
        // left.
        assertThatThrownBy(() -> oneCity.generate(digest(1), " ZUG")).isInstanceOf(GenerationException.class);
        // A capacity of 2 leaves no city at all, and this is found at configuration.
        assertThatThrownBy(() -> ReferenceGenerator.configured(catalog, any(DataCategory.CITY), Capacity.characters(2)))
                .hasMessageContaining("no city");
        var wrongVersion = new GenerationPolicy(Mode.ANY, Fallback.FAIL, any(DataCategory.CITY).query(), false, false,
                false, Map.of(), "0-no-such-version");
        // A catalogVersion other than the bundled catalogue's is refused at configuration.
        assertThatThrownBy(() -> ReferenceGenerator.configured(catalog, wrongVersion, Capacity.UNLIMITED))
                .hasMessageContaining("catalogVersion");
    }

    @Test
    void weightsSteerTheProfiles() {
        // Spaces around names and numbers are trimmed, and entries are separated by semicolons.
        assertThat(GenerationPolicy.weights(" us = 3;ru=1")).isEqualTo(Map.of("us", 3, "ru", 1));
        assertThatThrownBy(() -> GenerationPolicy.weights("us=0")).isInstanceOf(IllegalArgumentException.class);
        assertThatThrownBy(() -> GenerationPolicy.weights("us")).isInstanceOf(IllegalArgumentException.class);
        // A zero weight, an entry without =, and a profile named twice are each refused.
        assertThatThrownBy(() -> GenerationPolicy.weights("us=1;us=2")).isInstanceOf(IllegalArgumentException.class);
        var heavy = new GenerationPolicy(Mode.FIXED, Fallback.FAIL, new CatalogQuery(DataCategory.CITY,
                Set.of("us", "ru"), Set.of(), Set.of(), Set.of(), 99), false, false, false, Map.of("us", 1000), null);
        var generator = ReferenceGenerator.configured(catalog, heavy, Capacity.UNLIMITED);
        // Counts draws whose value's first catalogue entry belongs to us. With us weighted 1000
        // and ru absent from the map, more than 190 of 200 draws must be us.
        long us = java.util.stream.IntStream.range(0, 200)
                .filter(i -> catalog.lookup(DataCategory.CITY, generator.generate(digest(i), null).value())
                        .getFirst().profile().equals("us")).count();
        assertThat(us).isGreaterThan(190);
        var unknown = new GenerationPolicy(Mode.ANY, Fallback.FAIL, any(DataCategory.CITY).query(), false, false,
                false, Map.of("xx", 2), null);
        // A weight for a profile outside the catalogue is refused, and the message names the
        // profile.
        assertThatThrownBy(() -> ReferenceGenerator.configured(catalog, unknown, Capacity.UNLIMITED))
                .hasMessageContaining("xx");
    }

    @Test
    void streetAddressesFollowTheCountryAndFitNarrowColumns() {
        var generator = new StreetAddressGenerator(catalog);
        // The us generator excludes the source, so its street part must differ from Main Street.
        var us = generator.configure(policy(DataCategory.STREET, Mode.FIXED, Fallback.FAIL, Set.of("us"),
                true, false, false, 99), Capacity.UNLIMITED);
        var ru = generator.configure(policy(DataCategory.STREET, Mode.FIXED, Fallback.FAIL, Set.of("ru"),
                false, false, false, 99), Capacity.UNLIMITED);
        var narrow = generator.configure(any(DataCategory.STREET), Capacity.characters(11));
        for (int i = 0; i < 30; i++) {
            String address = us.generate(digest(i), "12 Main Street").value();
            // US addresses put a number of one to three digits first; ru addresses put it after a
            // comma.
            assertThat(address).matches("\\d{1,3} \\D+").doesNotEndWith(" Main Street");
            assertThat(ru.generate(digest(i), null).value()).matches("\\D+, \\d{1,3}");
            assertThat(narrow.generate(digest(i), null).value().length()).isLessThanOrEqualTo(11);
        }
        // street drops the house number, whether it follows a comma or comes first, and key then
        // folds the case and the double space.
        assertThat(StreetAddressGenerator.street("Садовая улица, 12a")).isEqualTo("Садовая улица");
        assertThat(CatalogKeys.key(StreetAddressGenerator.street("12 MAIN  street"))).isEqualTo("main street");
    }
}
