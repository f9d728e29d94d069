/*
 * Checks when a type rule applies to a source column. A rule matches either by engine and native
 * declaration text, or by logical kind with an upper bound on size or precision. It must name both
 * a source and a target override.
 */
package com.torneren.tdp.dbmodel.types;

import com.torneren.tdp.dbmodel.types.LogicalType.Kind;
import org.junit.jupiter.api.Test;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

class TypeRuleTest {

    /**
     * A shared target override so that each test varies only the source side of the rule.
     */
    private static final TypeOverride TO = TypeOverride.logical(LogicalType.integer(64, false, null));

    @Test
    void matchesNativeDeclarationsWithoutCaseOrSpacing() {
        // The rule text NUMBER(10, 0) matches number(10,0) once case and spaces are ignored; the
        // engine must match too, and a different scale counts as a different declaration.
        var rule = new TypeRule("oracle", "NUMBER(10, 0)", null, null, TO);
        LogicalType type = LogicalType.decimal(10, 0, "NUMBER(10)");
        assertThat(rule.matches("oracle", "number(10,0)", type)).isTrue();
        assertThat(rule.matches("postgresql", "number(10,0)", type)).isFalse();
        assertThat(rule.matches("oracle", "NUMBER(10,2)", type)).isFalse();
    }

    @Test
    void matchesKindUpToTheLargestSizeOrPrecision() {
        // With kind DECIMAL and bound 12, precision 12 matches and 13 does not.
        var rule = new TypeRule(null, null, Kind.DECIMAL, 12, TO);
        assertThat(rule.matches("mysql", "decimal(12,2)", LogicalType.decimal(12, 2, null))).isTrue();
        assertThat(rule.matches("mysql", "decimal(13,2)", LogicalType.decimal(13, 2, null))).isFalse();
        // A decimal with no stated precision fails the bound rather than matching by default, and
        // another kind does not match.
        assertThat(rule.matches("mysql", "decimal", LogicalType.decimal(null, null, null))).isFalse();
        assertThat(rule.matches("mysql", "int", LogicalType.integer(8, false, null))).isFalse();
    }

    @Test
    void rejectsRulesWithoutASourceOrTarget() {
        assertThatThrownBy(() -> new TypeRule(null, null, null, null, TO)).isInstanceOf(IllegalArgumentException.class);
        // A native declaration without an engine does not count as a source.
        assertThatThrownBy(() -> new TypeRule(null, "int", null, null, TO)).isInstanceOf(IllegalArgumentException.class);
        assertThatThrownBy(() -> new TypeRule(null, null, Kind.TEXT, null, null))
                .isInstanceOf(IllegalArgumentException.class);
    }
}
