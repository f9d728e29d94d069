/*
 * Checks how MariaDB default text is classified: quoted text with unescaping, numbers, booleans
 * for a tinyint(1) type, current date and time functions, sequence calls, and everything else as
 * other.
 */
package com.torneren.tdp.dbmodel.engine.innodb.mariadb;

import com.torneren.tdp.dbmodel.types.DefaultValue;
import com.torneren.tdp.dbmodel.types.DefaultValue.Kind;
import com.torneren.tdp.dbmodel.types.LogicalType;
import com.torneren.tdp.dbmodel.types.QualifiedName;
import org.junit.jupiter.api.Test;

import static org.assertj.core.api.Assertions.assertThat;

class MariaDbDefaultRulesTest {

    private final MariaDbDefaultRules rules = new MariaDbDefaultRules();

    @Test
    void nullTextIsNoDefaultWhileQuotedNullIsText() {
        // Unquoted NULL means no default at all, so both it and a missing expression give null.
        assertThat(MariaDbDefaultRules.defaultExpression("NULL")).isNull();
        assertThat(MariaDbDefaultRules.defaultExpression(null)).isNull();
        assertThat(MariaDbDefaultRules.defaultExpression("'NULL'")).isEqualTo("'NULL'");
        assertThat(rules.parse("'NULL'", null, null)).isEqualTo(DefaultValue.of(Kind.TEXT, "NULL"));
    }

    @Test
    void classifiesLiteralsAndFunctions() {
        // A doubled quote and a backslash escape both unescape inside text, and a doubled
        // backslash becomes one.
        assertThat(rules.parse("'it''s \\\\ ok'", null, null)).isEqualTo(DefaultValue.of(Kind.TEXT, "it's \\ ok"));
        assertThat(rules.parse("'a\\'b'", null, null)).isEqualTo(DefaultValue.of(Kind.TEXT, "a'b"));
        assertThat(rules.parse("-1.5e3", null, null)).isEqualTo(DefaultValue.of(Kind.NUMBER, "-1.5e3"));
        // For a boolean type 1 becomes true, but 2 stays a number.
        assertThat(rules.parse("1", LogicalType.bool("tinyint(1)"), null)).isEqualTo(DefaultValue.of(Kind.BOOLEAN, "true"));
        assertThat(rules.parse("2", LogicalType.bool("tinyint(1)"), null).kind()).isEqualTo(Kind.NUMBER);
        assertThat(rules.parse("current_timestamp(6)", null, null).kind()).isEqualTo(Kind.CURRENT_TIMESTAMP);
        assertThat(rules.parse("curdate()", null, null).kind()).isEqualTo(Kind.CURRENT_DATE);
        // Adjacent quoted strings and unknown functions both fall back to OTHER, keeping the raw
        // text.
        assertThat(rules.parse("'a' 'b'", null, null).kind()).isEqualTo(Kind.OTHER);
        assertThat(rules.parse("uuid()", null, null)).isEqualTo(DefaultValue.of(Kind.OTHER, "uuid()"));
        assertThat(rules.parse("NULL", null, null)).isNull();
    }

    @Test
    void nextvalNamesItsSequenceResolvedAgainstTheSchema() {
        // A schema written in the call wins over the schema passed in.
        assertThat(rules.nextvalSequence("nextval(`shop`.`order seq`)", "other"))
                .isEqualTo(QualifiedName.of("shop", "order seq"));
        assertThat(rules.nextvalSequence("NEXTVAL(s1)", "shop")).isEqualTo(QualifiedName.of("shop", "s1"));
        // The next value for form is recognised too, with doubled backticks undone. Any trailing
        // expression means it is no sequence call.
        assertThat(rules.nextvalSequence("next value for `a``b`", "shop")).isEqualTo(QualifiedName.of("shop", "a`b"));
        assertThat(rules.nextvalSequence("nextval(s1) + 1", "shop")).isNull();
        assertThat(rules.nextvalSequence(null, "shop")).isNull();
        // parse turns a sequence call into a next-value default naming the resolved sequence.
        assertThat(rules.parse("nextval(`s`)", LogicalType.integer(64, false, "bigint"), "shop"))
                .isEqualTo(DefaultValue.next(QualifiedName.of("shop", "s")));
    }

    @Test
    void numericLiteralsAreUnquotedNumbersOnly() {
        // A leading sign is allowed, and so are missing digits before or after the point.
        // Surrounding space, hex, or an exponent without digits is not.
        assertThat(rules.numericLiteral("42")).isTrue();
        assertThat(rules.numericLiteral(".5")).isTrue();
        assertThat(rules.numericLiteral("+3.")).isTrue();
        assertThat(rules.numericLiteral(" 42")).isFalse();
        assertThat(rules.numericLiteral("0x1F")).isFalse();
        assertThat(rules.numericLiteral("1e")).isFalse();
        assertThat(rules.numericLiteral(null)).isFalse();
    }
}
