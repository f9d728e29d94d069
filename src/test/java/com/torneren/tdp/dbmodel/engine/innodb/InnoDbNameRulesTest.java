/*
 * Pins down the InnoDB name rules: backtick quoting, which identifiers may stay unquoted,
 * lower-case folding, and recognition of constraint and index names that the engines generate
 * themselves.
 */
package com.torneren.tdp.dbmodel.engine.innodb;

import com.torneren.tdp.dbmodel.engine.NameRules.ObjectKind;
import org.junit.jupiter.api.Test;

import java.util.List;

import static org.assertj.core.api.Assertions.assertThat;

class InnoDbNameRulesTest {

    private final InnoDbNameRules rules = new InnoDbNameRules();

    @Test
    void quotesWithBackticksEscapedOnce() {
        // An embedded backtick is doubled rather than backslash-escaped, and spaces need no
        // escaping inside the quotes.
        assertThat(rules.quote("a`b")).isEqualTo("`a``b`");
        assertThat(rules.quote("Order Lines")).isEqualTo("`Order Lines`");
    }

    @Test
    void plainNamesAreShortUnreservedAndNotNumbers() {
        assertThat(rules.plain("Orders_2024")).isTrue();
        assertThat(rules.plain("$tmp")).isTrue();
        assertThat(rules.plain("1st")).isTrue();
        assertThat(rules.plain("größe")).isTrue();
        // Sixty-four characters is the longest plain name; one more needs quoting.
        assertThat(rules.plain("x".repeat(64))).isTrue();
        assertThat(rules.plain("x".repeat(65))).isFalse();
        // Reserved words fail in any letter case. Text that reads as a decimal, exponent or hex
        // number also fails, even though a leading digit is allowed.
        assertThat(rules.plain("order")).isFalse();
        assertThat(rules.plain("Select")).isFalse();
        assertThat(rules.plain("123")).isFalse();
        assertThat(rules.plain("1e5")).isFalse();
        assertThat(rules.plain("0x1F")).isFalse();
        assertThat(rules.plain("a-b")).isFalse();
        assertThat(rules.plain("a b")).isFalse();
        assertThat(rules.plain("")).isFalse();
        assertThat(rules.plain("\uD83D\uDE00")).isFalse();
    }

    @Test
    void namesFoldToLowerCaseAndMatchAsWritten() {
        assertThat(rules.plainCase("ORDER_ID")).isEqualTo("order_id");
        assertThat(rules.namesArePlain()).isTrue();
        // Names match as written, so an unquoted reference keeps its case instead of being folded.
        assertThat(rules.unquotedReference("Price")).isEqualTo("Price");
    }

    @Test
    void recognisesTheNamesBothEnginesGenerate() {
        assertThat(rules.generatedName(ObjectKind.PRIMARY_KEY, "orders", "PRIMARY", null)).isTrue();
        assertThat(rules.generatedName(ObjectKind.FOREIGN_KEY, "orders", "orders_ibfk_2", null)).isTrue();
        // A generated foreign key name is the same table's name, then _ibfk_, then at least one
        // digit.
        assertThat(rules.generatedName(ObjectKind.FOREIGN_KEY, "orders", "orders_ibfk_", null)).isFalse();
        assertThat(rules.generatedName(ObjectKind.FOREIGN_KEY, "orders", "lines_ibfk_1", null)).isFalse();
        assertThat(rules.generatedName(ObjectKind.CHECK, "orders", "orders_chk_1", null)).isTrue();
        assertThat(rules.generatedName(ObjectKind.CHECK, "orders", "CONSTRAINT_1", null)).isTrue();
        assertThat(rules.generatedName(ObjectKind.CHECK, "orders", "positive_total", null)).isFalse();
        // With columns given, a name equal to the first column counts as generated. For indexes, a
        // numeric suffix from _2 upward also counts, but _1 or a missing column list does not.
        assertThat(rules.generatedName(ObjectKind.CHECK, "orders", "total", List.of("total"))).isTrue();
        assertThat(rules.generatedName(ObjectKind.UNIQUE, "orders", "email", List.of("email", "tenant"))).isTrue();
        assertThat(rules.generatedName(ObjectKind.INDEX, "orders", "email_2", List.of("email"))).isTrue();
        assertThat(rules.generatedName(ObjectKind.INDEX, "orders", "email_1", List.of("email"))).isFalse();
        assertThat(rules.generatedName(ObjectKind.INDEX, "orders", "email", null)).isFalse();
    }
}
