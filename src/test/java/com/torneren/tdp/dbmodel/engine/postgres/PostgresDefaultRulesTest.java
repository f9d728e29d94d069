/*
 * Covers how Postgres column defaults, as the catalog prints them, become typed default values,
 * sequence references or null. The parse helper passes no logical type and app as the schema, so
 * the cast in the expression decides the kind; only the enum case supplies a type.
 */
package com.torneren.tdp.dbmodel.engine.postgres;

import com.torneren.tdp.dbmodel.types.DefaultValue;
import com.torneren.tdp.dbmodel.types.DefaultValue.Kind;
import com.torneren.tdp.dbmodel.types.LogicalType;
import com.torneren.tdp.dbmodel.types.QualifiedName;
import org.junit.jupiter.api.Test;

import static org.assertj.core.api.Assertions.assertThat;

class PostgresDefaultRulesTest {

    private final PostgresDefaultRules rules = new PostgresDefaultRules();

    /**
     * The schema app resolves unqualified sequence names; the null logical type leaves the choice
     * to the expression alone.
     */
    private DefaultValue parse(String expression) {
        return rules.parse(expression, null, "app");
    }

    @Test
    void nextvalNamesTheSequenceResolvedAgainstTheSchema() {
        assertThat(parse("nextval('orders_id_seq'::regclass)"))
                .isEqualTo(DefaultValue.next(QualifiedName.of("app", "orders_id_seq")));
        // Unquoted Sales folds to lower case, while the quoted "Order Seq" keeps its case and
        // space; the schema written in the expression replaces app.
        assertThat(rules.nextvalSequence("nextval('Sales.\"Order Seq\"'::regclass)", "app"))
                .isEqualTo(QualifiedName.of("sales", "Order Seq"));
        // The name may sit in a text cast inside the regclass cast, the doubled quote becomes one,
        // and a null default schema leaves the schema null.
        assertThat(rules.nextvalSequence("nextval(('s''q'::text)::regclass)", null))
                .isEqualTo(QualifiedName.of(null, "s'q"));
        assertThat(rules.nextvalSequence("nextval('\"a\"\"b\"')", "x")).isEqualTo(QualifiedName.of("x", "a\"b"));
        assertThat(rules.nextvalSequence("42", "app")).isNull();
        // An unterminated quoted name yields no sequence.
        assertThat(rules.nextvalSequence("nextval('\"open'::regclass)", "app")).isNull();
        assertThat(rules.nextvalSequence(null, "app")).isNull();
    }

    @Test
    void literalsAreClassifiedByTheirCast() {
        assertThat(parse("42")).isEqualTo(DefaultValue.of(Kind.NUMBER, "42"));
        // A quoted literal cast to integer is reported as a plain number without quotes or cast.
        assertThat(parse("'-1'::integer")).isEqualTo(DefaultValue.of(Kind.NUMBER, "-1"));
        assertThat(parse("(-1.5)")).isEqualTo(DefaultValue.of(Kind.NUMBER, "-1.5"));
        // NaN cannot be written as an unquoted numeric literal, so it stays OTHER instead of
        // NUMBER.
        assertThat(parse("'NaN'::numeric").kind()).isEqualTo(Kind.OTHER);
        assertThat(parse("'it''s'::character varying")).isEqualTo(DefaultValue.of(Kind.TEXT, "it's"));
        // A text cast keeps the value as TEXT even when the content looks numeric.
        assertThat(parse("'12'::text")).isEqualTo(DefaultValue.of(Kind.TEXT, "12"));
        assertThat(parse("true")).isEqualTo(DefaultValue.of(Kind.BOOLEAN, "true"));
        // A cast with no matching kind keeps the whole expression text, cast included, as OTHER.
        assertThat(parse("'2020-01-01'::date")).isEqualTo(DefaultValue.of(Kind.OTHER, "'2020-01-01'::date"));
        assertThat(parse("'happy'::public.mood").kind()).isEqualTo(Kind.OTHER);
        // With an enum logical type listing the label, the value becomes TEXT; without it the same
        // expression is OTHER.
        assertThat(rules.parse("'happy'::public.mood", LogicalType.enumeration(java.util.List.of("happy"), true,
                "mood"), "app")).isEqualTo(DefaultValue.of(Kind.TEXT, "happy"));
        // A null cast to any type means there is no default.
        assertThat(parse("NULL::character varying")).isNull();
        assertThat(parse(null)).isNull();
        assertThat(parse("upper('x'::text)").kind()).isEqualTo(Kind.OTHER);
    }

    @Test
    void clockFunctionsAreCurrentTimestampOrDate() {
        assertThat(parse("now()").kind()).isEqualTo(Kind.CURRENT_TIMESTAMP);
        assertThat(parse("CURRENT_TIMESTAMP(3)").kind()).isEqualTo(Kind.CURRENT_TIMESTAMP);
        assertThat(parse("LOCALTIMESTAMP").kind()).isEqualTo(Kind.CURRENT_TIMESTAMP);
        assertThat(parse("CURRENT_DATE").kind()).isEqualTo(Kind.CURRENT_DATE);
        // The string now cast to date counts as the current date.
        assertThat(parse("('now'::text)::date").kind()).isEqualTo(Kind.CURRENT_DATE);
    }

    @Test
    void numericLiteralsAreWhatCanBeWrittenUnquoted() {
        assertThat(rules.numericLiteral("1.0")).isTrue();
        assertThat(rules.numericLiteral("-1e3")).isTrue();
        assertThat(rules.numericLiteral(".5")).isTrue();
        assertThat(rules.numericLiteral("NaN")).isFalse();
        assertThat(rules.numericLiteral("1.2.3")).isFalse();
        // Whitespace is not trimmed here, so "1 " fails, as do the empty string and null.
        assertThat(rules.numericLiteral("1 ")).isFalse();
        assertThat(rules.numericLiteral("")).isFalse();
        assertThat(rules.numericLiteral(null)).isFalse();
    }
}
