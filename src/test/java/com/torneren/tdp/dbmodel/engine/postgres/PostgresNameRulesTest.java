/*
 * Pins the Postgres identifier rules: quoting, which names may be written without quotes,
 * ASCII-only case folding, and recognition of constraint names the server chooses itself. It also
 * checks how such names are shortened to fit 63 bytes.
 */
package com.torneren.tdp.dbmodel.engine.postgres;

import com.torneren.tdp.dbmodel.engine.NameRules.ObjectKind;
import org.junit.jupiter.api.Test;

import java.util.List;

import static org.assertj.core.api.Assertions.assertThat;

class PostgresNameRulesTest {

    private final PostgresNameRules names = new PostgresNameRules();

    @Test
    void quotingDoublesEmbeddedQuotesOnce() {
        // Each embedded quote is doubled once and the result is wrapped in quotes; mixed-case
        // Order is quoted too.
        assertThat(names.quote("a\"b")).isEqualTo("\"a\"\"b\"");
        assertThat(names.quote("Order")).isEqualTo("\"Order\"");
    }

    @Test
    void plainNamesAreLowerCaseNonReservedAndFit63Bytes() {
        assertThat(names.plain("order_line$2")).isTrue();
        assertThat(names.plain("Order")).isFalse();
        // A leading digit fails, and so do the reserved words user and left, while name is not
        // reserved and passes.
        assertThat(names.plain("1abc")).isFalse();
        assertThat(names.plain("user")).isFalse();
        assertThat(names.plain("left")).isFalse();
        assertThat(names.plain("name")).isTrue();
        // 63 bytes is the limit, so 64 characters fail.
        assertThat(names.plain("a".repeat(63))).isTrue();
        assertThat(names.plain("a".repeat(64))).isFalse();
    }

    @Test
    void foldingLowersAsciiOnly() {
        // Only ASCII letters are lowered, so Ä stays upper case.
        assertThat(names.plainCase("ÄbC")).isEqualTo("Äbc");
        assertThat(names.unquotedReference("Amount")).isEqualTo("amount");
        assertThat(names.namesArePlain()).isFalse();
    }

    @Test
    void serverChosenNamesAreRecognised() {
        assertThat(names.generatedName(ObjectKind.PRIMARY_KEY, "orders", "orders_pkey", null)).isTrue();
        // A generated unique name joins every column with underscores before _key; naming only a
        // fails when the columns are a and b.
        assertThat(names.generatedName(ObjectKind.UNIQUE, "orders", "orders_a_b_key", List.of("a", "b"))).isTrue();
        assertThat(names.generatedName(ObjectKind.UNIQUE, "orders", "orders_a_key", List.of("a", "b"))).isFalse();
        // A trailing number after the kind word, as in fkey1, is still recognised.
        assertThat(names.generatedName(ObjectKind.FOREIGN_KEY, "orders", "orders_customer_fkey1",
                List.of("customer"))).isTrue();
        // A check over several columns gets table_check with no column names.
        assertThat(names.generatedName(ObjectKind.CHECK, "orders", "orders_check", List.of("a", "b"))).isTrue();
        assertThat(names.generatedName(ObjectKind.CHECK, "orders", "orders_qty_check2", null)).isTrue();
        assertThat(names.generatedName(ObjectKind.CHECK, "orders", "qty_positive", null)).isFalse();
        // The kind word must end the name, optionally followed by digits, and the table must come
        // first; checked and another prefix fail.
        assertThat(names.generatedName(ObjectKind.CHECK, "orders", "orders_checked", null)).isFalse();
        assertThat(names.generatedName(ObjectKind.CHECK, "orders", "other_qty_check", null)).isFalse();
    }

    @Test
    void longNamesAreShortenedLikeTheServer() {
        String table = "t".repeat(60);
        String column = "c".repeat(20);
        String expected = "t".repeat(36) + "_" + "c".repeat(20) + "_check";
        // The full name would be 60+1+20+1+5 = 87 bytes. The table part is cut to 36 so the total
        // is 63, and the column is kept whole.
        assertThat(PostgresNameRules.objectName(table, column, "check")).isEqualTo(expected).hasSize(63);
        assertThat(names.generatedName(ObjectKind.CHECK, table, expected, List.of(column))).isTrue();
        // Without a column list, the shortened name is still recognised.
        assertThat(names.generatedName(ObjectKind.CHECK, table, expected, null)).isTrue();
        // With no column, the 70-character table is cut to 58 so that 58+1+4 = 63.
        assertThat(PostgresNameRules.objectName(table + "x".repeat(10), null, "pkey"))
                .isEqualTo("t".repeat(58) + "_pkey");
    }
}
