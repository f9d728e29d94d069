/*
 * Checks the Oracle name rules and default rules without a database. It covers how identifiers are
 * quoted, judged plain and case-folded, and which constraint names count as server generated. It
 * also covers how column default expressions become typed values, sequence names or null, and
 * which strings pass as numeric literals.
 */
package com.torneren.tdp.dbmodel.engine.oracle;

import static org.assertj.core.api.Assertions.assertThat;

import com.torneren.tdp.dbmodel.engine.NameRules.ObjectKind;
import com.torneren.tdp.dbmodel.types.DefaultValue;
import com.torneren.tdp.dbmodel.types.DefaultValue.Kind;
import com.torneren.tdp.dbmodel.types.QualifiedName;

import org.junit.jupiter.api.Test;

class OracleRulesTest {

    private final OracleNameRules names = new OracleNameRules();
    private final OracleDefaultRules defaults = new OracleDefaultRules();

    @Test
    void namesArePlainOnlyWhenUpperCaseUnreservedAndShortEnough() {
        // Quoting wraps the name in double quotes and doubles each embedded quote, so a"b becomes
        // "a""b".
        assertThat(names.quote("a\"b")).isEqualTo("\"a\"\"b\"");
        assertThat(names.plain("ORDER_ID$1")).isTrue();
        assertThat(names.plain("Order_id")).isFalse();
        // A leading underscore fails, and DATE fails as a reserved word, even though both are
        // upper case.
        assertThat(names.plain("_X")).isFalse();
        assertThat(names.plain("DATE")).isFalse();
        // 128 characters is the longest plain name; one more character makes it non-plain.
        assertThat(names.plain("A".repeat(128))).isTrue();
        assertThat(names.plain("A".repeat(129))).isFalse();
        assertThat(names.plainCase("orders")).isEqualTo("ORDERS");
        assertThat(names.unquotedReference("qty")).isEqualTo("QTY");
        // Only SYS_C followed by digits counts as generated; SYS_CHECK_1 has letters after SYS_C.
        assertThat(names.generatedName(ObjectKind.CHECK, "T", "SYS_C0012345", null)).isTrue();
        assertThat(names.generatedName(ObjectKind.CHECK, "T", "SYS_CHECK_1", null)).isFalse();
    }

    @Test
    void literalsAndClockFunctionsAreClassified() {
        // Trailing blanks and the newline are trimmed, and the doubled quote collapses to one.
        assertThat(defaults.parse("'it''s' \n", null, null)).isEqualTo(DefaultValue.of(Kind.TEXT, "it's"));
        assertThat(defaults.parse("N'x'", null, null)).isEqualTo(DefaultValue.of(Kind.TEXT, "x"));
        // The parentheses and the leading plus sign are removed, but the trailing zero of 1.50 is
        // kept.
        assertThat(defaults.parse("(+1.50)", null, null)).isEqualTo(DefaultValue.of(Kind.NUMBER, "1.50"));
        assertThat(defaults.parse("TRUE", null, null)).isEqualTo(DefaultValue.of(Kind.BOOLEAN, "true"));
        assertThat(defaults.parse("sysdate ", null, null).kind()).isEqualTo(Kind.CURRENT_TIMESTAMP);
        assertThat(defaults.parse("LOCALTIMESTAMP(3)", null, null).kind()).isEqualTo(Kind.CURRENT_TIMESTAMP);
        // Wrapping SYSDATE in trunc turns a timestamp default into CURRENT_DATE.
        assertThat(defaults.parse("trunc(SYSDATE)", null, null).kind()).isEqualTo(Kind.CURRENT_DATE);
        assertThat(defaults.parse("NULL ", null, null)).isNull();
        assertThat(defaults.parse(null, null, null)).isNull();
        // These parentheses do not enclose the whole expression, so they are not stripped and the
        // raw text is kept as OTHER.
        assertThat(defaults.parse("(1)+(2)", null, null)).isEqualTo(DefaultValue.of(Kind.OTHER, "(1)+(2)"));
        assertThat(defaults.parse("USER", null, null).kind()).isEqualTo(Kind.OTHER);
    }

    @Test
    void sequenceDefaultsFoldUnquotedPartsAndResolveAgainstTheSchema() {
        // The quoted parts keep their case, and the schema written in the expression wins over the
        // default X.
        assertThat(defaults.parse("\"APP\".\"ISEQ$$_75\".nextval", null, "X").sequence())
                .isEqualTo(QualifiedName.of("APP", "ISEQ$$_75"));
        // Unquoted parts fold to upper case, and the missing schema is taken from SALES.
        assertThat(defaults.nextvalSequence("order_seq.NEXTVAL", "SALES"))
                .isEqualTo(QualifiedName.of("SALES", "ORDER_SEQ"));
        assertThat(defaults.nextvalSequence("order_seq.CURRVAL", "SALES")).isNull();
        // Three dotted parts before NEXTVAL are more than schema and sequence, so no sequence is
        // returned.
        assertThat(defaults.nextvalSequence("a.b.c.NEXTVAL", "SALES")).isNull();
    }

    @Test
    void numericLiteralsAcceptDecimalsAndExponentsOnly() {
        assertThat(defaults.numericLiteral("1.0")).isTrue();
        assertThat(defaults.numericLiteral("-2E10")).isTrue();
        assertThat(defaults.numericLiteral(".5")).isTrue();
        // An exponent needs digits after it, and hexadecimal, NaN and null are all rejected.
        assertThat(defaults.numericLiteral("1e")).isFalse();
        assertThat(defaults.numericLiteral("0x1F")).isFalse();
        assertThat(defaults.numericLiteral("NaN")).isFalse();
        assertThat(defaults.numericLiteral(null)).isFalse();
    }
}
