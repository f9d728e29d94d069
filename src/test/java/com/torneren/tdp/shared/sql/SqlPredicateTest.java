/*
 * Tests SqlPredicate.valid, which decides whether a text can stand alone as one SQL condition. It
 * accepts quoted literals and quoted identifiers of several styles. It refuses null, blank text,
 * statement separators, comments, unbalanced parentheses or quotes, and quoting that database
 * engines parse differently.
 */
package com.torneren.tdp.shared.sql;

import static org.assertj.core.api.Assertions.assertThat;

import org.junit.jupiter.api.Test;

class SqlPredicateTest {

    @Test
    void acceptsSingleConditions() {
        // The semicolon, dashes and comment markers inside the quoted literal are text, not code,
        // and the doubled quote in 'O''Brien%' stays inside its literal.
        assertThat(SqlPredicate.valid("status = 'A;B -- /* x */' and (id > 10 or name like 'O''Brien%')")).isTrue();
        assertThat(SqlPredicate.valid("\"Order Date\" >= date '2020-01-01' and [Qty] > 1 and `x` = 2")).isTrue();
        assertThat(SqlPredicate.valid("id in (select id from t where v$x = 1) and price - 1 > 0")).isTrue();
    }

    @Test
    void refusesStatementsCommentsAndEmptyText() {
        assertThat(SqlPredicate.valid(null)).isFalse();
        assertThat(SqlPredicate.valid("  ")).isFalse();
        assertThat(SqlPredicate.valid("1=1; drop table t")).isFalse();
        assertThat(SqlPredicate.valid("1=1 -- rest")).isFalse();
        assertThat(SqlPredicate.valid("1=1 /* x */")).isFalse();
        assertThat(SqlPredicate.valid("1=1 # mysql")).isFalse();
    }

    @Test
    void refusesEscapingTheSurroundingParentheses() {
        // The parentheses balance overall, but the first ")" closes one that the predicate never
        // opened.
        assertThat(SqlPredicate.valid("1=1) or (1=1")).isFalse();
        assertThat(SqlPredicate.valid("(1=1")).isFalse();
        assertThat(SqlPredicate.valid("name = 'open")).isFalse();
        assertThat(SqlPredicate.valid("\"name = 1")).isFalse();
    }

    @Test
    void refusesQuotingThatEnginesReadDifferently() {
        // MySQL reads \' as an escaped quote, so the rest would be code there.
        assertThat(SqlPredicate.valid("a = 'x\\'' or 1=1")).isFalse();
        // Dollar-quoted text is refused because an engine that reads it as ordinary text would
        // take the inner quote as opening a literal.
        assertThat(SqlPredicate.valid("a = $$ ' $$ or b = 'x'")).isFalse();
        assertThat(SqlPredicate.valid("a = $t$ ' $t$ or b = 'x'")).isFalse();
        assertThat(SqlPredicate.valid("a = q'x'x' or b = 'x'")).isFalse();
        // A quote inside a bracketed or backticked identifier is refused, since some engines read
        // it as the start of a literal.
        assertThat(SqlPredicate.valid("[']  = 1 or b = 'x'")).isFalse();
        assertThat(SqlPredicate.valid("`'` = 1 or b = 'x'")).isFalse();
        assertThat(SqlPredicate.valid("[a")).isFalse();
    }
}
