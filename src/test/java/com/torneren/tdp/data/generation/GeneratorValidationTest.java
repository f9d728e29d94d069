/*
 * Checks GeneratorValidation.requireValid against one fixed set of parameter definitions: a
 * country limited to choices, a bounded length, a domain, a flag, and a seed that is required and
 * has no default. Failures are matched by message text, so these tests also fix the wording of the
 * errors. The country choice, the length and the domain each demand room in the capacity, and that
 * demand is checked only when a capacity is given.
 */
package com.torneren.tdp.data.generation;

import com.torneren.tdp.data.generation.GeneratorParameter.Choice;
import com.torneren.tdp.data.generation.GeneratorParameter.Constraints;
import org.junit.jupiter.api.Test;

import java.util.List;
import java.util.Map;

import static org.assertj.core.api.Assertions.assertThatCode;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

class GeneratorValidationTest {

    /**
     * Each choice carries the characters it needs, CH 21 and DE 22; in the domain's constraints
     * the 2 is added to the domain's length.
     */
    private static final List<GeneratorParameter> DEFINITIONS = List.of(
            GeneratorParameter.string("country", "CH", "").constrained(
                    new Constraints(List.of(new Choice("CH", 21), new Choice("DE", 22)), null, null, false, true)),
            GeneratorParameter.integer("length", 10, "").constrained(new Constraints(List.of(), 3, 40, true, false)),
            GeneratorParameter.string("domain", "example.com", "")
                    .constrained(new Constraints(List.of(), null, null, false, false, 2, null)),
            GeneratorParameter.bool("grouped", false, ""),
            new GeneratorParameter("seed", GeneratorParameter.Type.INTEGER, true, null, "", null));

    private static void check(Capacity capacity, Map<String, Object> settings) {
        GeneratorValidation.requireValid(DEFINITIONS, 5, capacity, settings);
    }

    @Test
    void validSettingsPass() {
        // Strings stand in for typed values here, 7 for the seed and true for grouped, and the
        // lower-case de matches choice DE. 22 characters hold both DE and a length of 12.
        assertThatCode(() -> check(Capacity.characters(22),
                Map.of("seed", "7", "country", "de", "length", 12L, "grouped", "true"))).doesNotThrowAnyException();
    }

    @Test
    void unknownMissingAndMistypedSettingsFail() {
        assertThatThrownBy(() -> check(null, Map.of("seed", 1, "other", 1))).hasMessageContaining("unknown setting other");
        // The seed has no default, so a map without it fails.
        assertThatThrownBy(() -> check(null, Map.of())).hasMessageContaining("seed is required");
        assertThatThrownBy(() -> check(null, Map.of("seed", "1.5"))).hasMessageContaining("integer");
        // Only lower-case true or false is accepted as text for a flag.
        assertThatThrownBy(() -> check(null, Map.of("seed", 1, "grouped", "TRUE"))).hasMessageContaining("true or false");
        assertThatThrownBy(() -> check(null, Map.of("seed", 1, "domain", 3))).hasMessageContaining("text");
    }

    @Test
    void choicesAndBoundsAreEnforced() {
        assertThatThrownBy(() -> check(null, Map.of("seed", 1, "country", "FR"))).hasMessageContaining("one of");
        // 2 and 41 lie just outside the bounds 3 and 40.
        assertThatThrownBy(() -> check(null, Map.of("seed", 1, "length", 2))).hasMessageContaining("between 3 and 40");
        assertThatThrownBy(() -> check(null, Map.of("seed", 1, "length", 41))).hasMessageContaining("between 3 and 40");
    }

    @Test
    void capacityMustHoldWhatTheSettingsNeed() {
        // The default choice CH needs 21 characters.
        assertThatThrownBy(() -> check(Capacity.characters(20), Map.of("seed", 1))).hasMessageContaining("need 21");
        // The length of 30 asks for 30 characters, more than the 22 given.
        assertThatThrownBy(() -> check(Capacity.characters(22), Map.of("seed", 1, "length", 30)))
                .hasMessageContaining("need 30");
        // A domain of 20 characters plus the offset 2.
        assertThatThrownBy(() -> check(Capacity.characters(21), Map.of("seed", 1, "domain", "d".repeat(20))))
                .hasMessageContaining("need 22");
        // Without a capacity nothing is measured.
        assertThatCode(() -> check(null, Map.of("seed", 1, "length", 30))).doesNotThrowAnyException();
    }
}
