/*
 * Checks translation of check-constraint text, as engines store it in their catalogs, into a
 * portable form. translate takes the expression, a resolver from name and quoted flag to a stored
 * column name, a quoting function for output names, a renderer given the column and literal, and a
 * flag for SQL Server bracket syntax. It returns null for anything outside the supported
 * comparisons and logic, or when a name or literal cannot be resolved.
 */
package com.torneren.tdp.dbmodel.types;

import org.junit.jupiter.api.Test;

import java.util.Locale;
import java.util.Map;

import static org.assertj.core.api.Assertions.assertThat;

class CheckExpressionTest {

    /** Source columns by their stored name; unquoted references resolve in lower case. */
    private static final Map<String, String> COLUMNS = Map.of("price", "price", "status", "status", "qty", "qty",
            "Mixed", "Mixed");

    /**
     * The resolver looks up unquoted names in lower case and quoted names as written. Output names
     * are upper-cased in double quotes, and text literals have their quotes doubled.
     */
    private static String translate(String expression, boolean sqlServer) {
        return CheckExpression.translate(expression,
                (name, quoted) -> COLUMNS.get(quoted ? name : name.toLowerCase(Locale.ROOT)),
                name -> "\"" + name.toUpperCase(Locale.ROOT) + "\"",
                (name, literal) -> switch (literal.kind()) {
                    case TEXT -> "'" + literal.text().replace("'", "''") + "'";
                    case NUMBER, BOOLEAN -> literal.text();
                    case NULL -> "NULL";
                },
                sqlServer);
    }

    @Test
    void translatesPostgresCatalogSpelling() {
        // Casts such as ::numeric are dropped along with the parentheses catalogs add, and a
        // top-level AND is not wrapped.
        assertThat(translate("((price > (0)::numeric) AND (qty <= 10))", false))
                .isEqualTo("\"PRICE\" > 0 AND \"QTY\" <= 10");
        // = ANY over an ARRAY becomes IN, <> ALL becomes NOT IN and ~~ becomes LIKE. The escaped
        // quote in 'b''c' survives the round trip.
        assertThat(translate("((status)::text = ANY ((ARRAY['a'::character varying, 'b''c'::character varying])::text[]))",
                false)).isEqualTo("\"STATUS\" IN ('a', 'b''c')");
        assertThat(translate("(status <> ALL (ARRAY['x'::text]))", false)).isEqualTo("\"STATUS\" NOT IN ('x')");
        assertThat(translate("((status)::text ~~ 'a%'::text)", false)).isEqualTo("\"STATUS\" LIKE 'a%'");
        assertThat(translate("((status)::text IS NOT NULL)", false)).isEqualTo("\"STATUS\" IS NOT NULL");
    }

    @Test
    void translatesSqlServerAndMySqlSpelling() {
        // With the SQL Server flag, brackets mark names and the N prefix is dropped. (-1.5) loses
        // its parentheses.
        assertThat(translate("([price]>=(-1.5) AND [status]<>N'x')", true))
                .isEqualTo("\"PRICE\" >= -1.5 AND \"STATUS\" <> 'x'");
        // Backticks and _utf8mb4 introducers are read even with the flag off.
        assertThat(translate("(`status` in (_utf8mb4'a',_utf8mb4'b'))", false)).isEqualTo("\"STATUS\" IN ('a', 'b')");
        // A double-quoted "Mixed" resolves as written, not in lower case.
        assertThat(translate("\"Mixed\" IS NOT NULL", false)).isEqualTo("\"MIXED\" IS NOT NULL");
    }

    @Test
    void keepsPrecedenceWithParentheses() {
        // OR is always enclosed, so a condition ANDed onto the result keeps its meaning.
        assertThat(translate("price > 0 OR qty > 0", false)).isEqualTo("(\"PRICE\" > 0 OR \"QTY\" > 0)");
        // A nested OR keeps its parentheses, and NOT keeps them around BETWEEN.
        assertThat(translate("price > 0 AND (qty > 0 OR qty IS NULL)", false))
                .isEqualTo("\"PRICE\" > 0 AND (\"QTY\" > 0 OR \"QTY\" IS NULL)");
        assertThat(translate("NOT (price BETWEEN 1 AND 5)", false)).isEqualTo("NOT (\"PRICE\" BETWEEN 1 AND 5)");
    }

    @Test
    void givesNullOutsideThePortableSubset() {
        // Function calls, arithmetic, a cast to date, a comparison with no column, a dangling AND,
        // and brackets without the SQL Server flag each give null.
        assertThat(translate("char_length(status) > 0", false)).isNull();
        assertThat(translate("price * 2 > qty", false)).isNull();
        assertThat(translate("price > (0)::date", false)).isNull();
        assertThat(translate("1 = 1", false)).isNull();
        assertThat(translate("price > 0 AND", false)).isNull();
        assertThat(translate("[price] > 0", false)).isNull();
        // An unknown column abandons the whole check.
        assertThat(translate("price > 0 AND other > 0", false)).isNull();
    }

    @Test
    void passesLiteralsWithTheirColumnAndStopsWhenOneCannotBeRendered() {
        // The renderer learns which column a literal is compared with. Returning null for status
        // makes the whole translation null.
        String sql = CheckExpression.translate("price > 0 AND status = 'x'", (name, quoted) -> name, name -> name,
                (name, literal) -> name.equals("status") ? null : literal.kind() + ":" + literal.text(), false);
        assertThat(sql).isNull();
        // A literal on the left side is rendered too, and an empty text literal reaches the
        // renderer as empty text.
        sql = CheckExpression.translate("'' <> status", (name, quoted) -> name, name -> name,
                (name, literal) -> literal.kind() + "[" + literal.text() + "]", false);
        assertThat(sql).isEqualTo("TEXT[] <> status");
    }
}
