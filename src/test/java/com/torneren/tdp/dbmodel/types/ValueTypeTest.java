/*
 * Checks the value-type rules of the database model: which Java class each ValueType accepts, how
 * fit converts a value into that class or gives null, how logical kinds map to value types, when a
 * text key column is judged numeric, and which type pairs LinkTypes lets be linked. The tests
 * share no state and only assert on the results of static and enum calls.
 */
package com.torneren.tdp.dbmodel.types;

import static org.assertj.core.api.Assertions.assertThat;

import java.math.BigDecimal;
import java.util.List;
import java.util.UUID;
import org.junit.jupiter.api.Test;

class ValueTypeTest {

    @Test
    void acceptsOnlyTheCanonicalClassAndNull() {
        assertThat(ValueType.INTEGER.accepts(1L)).isTrue();
        // A boxed Integer is refused where a Long of the same value is accepted, so INTEGER takes
        // its one class and not every whole-number class.
        assertThat(ValueType.INTEGER.accepts(1)).isFalse();
        assertThat(ValueType.DECIMAL.accepts(Double.NaN)).isTrue();
        assertThat(ValueType.DECIMAL.accepts(1.5)).isFalse();
        assertThat(ValueType.GEOMETRY.accepts(null)).isTrue();
    }

    @Test
    void fitParsesTextAndGivesNullWhenItCannot() {
        assertThat(ValueType.INTEGER.fit("042")).isEqualTo(42L);
        // A BigDecimal with only zero decimals fits INTEGER as 7L, while text with a real fraction
        // such as 4.5 gives null instead of being rounded.
        assertThat(ValueType.INTEGER.fit(new BigDecimal("7.00"))).isEqualTo(7L);
        assertThat(ValueType.INTEGER.fit("4.5")).isNull();
        assertThat(ValueType.TEXT.fit(42L)).isEqualTo("42");
        assertThat(ValueType.UUID.fit("1-1-1-1-1")).isNull();
        UUID id = UUID.randomUUID();
        // The upper-case text of a UUID parses back to the same id.
        assertThat(ValueType.UUID.fit(id.toString().toUpperCase())).isEqualTo(id);
    }

    @Test
    void mapsLogicalKindsAndDecidesNumericTextKeys() {
        assertThat(ValueType.of(LogicalType.Kind.ENUM)).isEqualTo(ValueType.TEXT);
        assertThat(ValueType.of(LogicalType.Kind.UNSUPPORTED)).isEqualTo(ValueType.OTHER);
        // Every Kind, including those not named above, must have a mapping.
        for (LogicalType.Kind kind : LogicalType.Kind.values()) {
            assertThat(ValueType.of(kind)).isNotNull();
        }
        // Column 0 holds null and 5L, so a TEXT key there counts as numeric; column 1 holds
        // letters and does not; a non-TEXT type gives false whatever the values.
        List<Object[]> tuples = List.of(new Object[] {null, "a"}, new Object[] {5L, "b"});
        assertThat(ValueType.textAsNumber(ValueType.TEXT, tuples, 0)).isTrue();
        assertThat(ValueType.textAsNumber(ValueType.TEXT, tuples, 1)).isFalse();
        assertThat(ValueType.textAsNumber(ValueType.INTEGER, tuples, 0)).isFalse();
    }

    @Test
    void linksNeedComparableTypes() {
        assertThat(LinkTypes.compatible(ValueType.INTEGER, ValueType.DECIMAL)).isTrue();
        assertThat(LinkTypes.compatible(ValueType.TEXT, ValueType.INTEGER)).isTrue();
        assertThat(LinkTypes.compatible(ValueType.TEXT, ValueType.DATE)).isFalse();
        // JSON is refused even when paired with itself.
        assertThat(LinkTypes.compatible(ValueType.JSON, ValueType.JSON)).isFalse();
    }
}
