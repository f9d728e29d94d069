/*
 * Checks the SQL Server name and default rules. Names are quoted with brackets, judged as plain or
 * not, kept in their case, and matched against generated constraint patterns for a kind and table.
 * Default definitions from the catalog have their parentheses stripped and are classified.
 * Sequence references are resolved against the schema given as the last argument.
 */
package com.torneren.tdp.dbmodel.engine.sqlserver;

import static org.assertj.core.api.Assertions.assertThat;

import com.torneren.tdp.dbmodel.engine.NameRules.ObjectKind;
import com.torneren.tdp.dbmodel.types.DefaultValue;
import com.torneren.tdp.dbmodel.types.DefaultValue.Kind;
import com.torneren.tdp.dbmodel.types.LogicalType;
import com.torneren.tdp.dbmodel.types.QualifiedName;

import org.junit.jupiter.api.Test;

class SqlServerRulesTest {

    private final SqlServerNameRules names = new SqlServerNameRules();
    private final SqlServerDefaultRules defaults = new SqlServerDefaultRules();

    @Test
    void bracketQuotingAndRegularIdentifiers() {
        // A closing bracket inside the name is doubled, so a]b becomes [a]]b].
        assertThat(names.quote("a]b")).isEqualTo("[a]]b]");
        // Letters, digits, underscore and @ after the first character are plain. Order is refused
        // although it is all letters, as are a leading digit, a leading @ and a space.
        assertThat(names.plain("Order_Line@1")).isTrue();
        assertThat(names.plain("Order")).isFalse();
        assertThat(names.plain("1abc")).isFalse();
        assertThat(names.plain("@x")).isFalse();
        assertThat(names.plain("a b")).isFalse();
        // 128 characters is the longest plain name; 129 is refused.
        assertThat(names.plain("x".repeat(128))).isTrue();
        assertThat(names.plain("x".repeat(129))).isFalse();
        // plainCase keeps mixed case as written.
        assertThat(names.plainCase("MixedCase")).isEqualTo("MixedCase");
    }

    @Test
    void generatedConstraintNamesNeedTheKindAndTheTable() {
        // The table part may be cut short: OrderLines appears as OrderLin. A name for another
        // table, a PK prefix on a CHECK, or single underscores all fail the match.
        assertThat(names.generatedName(ObjectKind.CHECK, "Orders", "CK__Orders__Qty__1A2B3C4D", null)).isTrue();
        assertThat(names.generatedName(ObjectKind.CHECK, "OrderLines", "CK__OrderLin__Qty__1A2B3C4D", null))
                .isTrue();
        assertThat(names.generatedName(ObjectKind.CHECK, "Invoices", "CK__Orders__Qty__1A2B3C4D", null)).isFalse();
        assertThat(names.generatedName(ObjectKind.CHECK, "Orders", "PK__Orders__3213E83F0123ABCD", null)).isFalse();
        assertThat(names.generatedName(ObjectKind.PRIMARY_KEY, "Orders", "PK__Orders__3213E83F0123ABCD", null))
                .isTrue();
        assertThat(names.generatedName(ObjectKind.CHECK, "Orders", "CK_Orders_Qty", null)).isFalse();
    }

    @Test
    void catalogDefinitionsAreUnwrappedAndClassified() {
        // Both layers of catalog parentheses are removed. With no type given, the number keeps its
        // text, sign and fraction included.
        assertThat(defaults.parse("((0))", null, "dbo")).isEqualTo(DefaultValue.of(Kind.NUMBER, "0"));
        assertThat(defaults.parse("((-1.5))", null, "dbo")).isEqualTo(DefaultValue.of(Kind.NUMBER, "-1.5"));
        LogicalType bit = LogicalType.bool("bit");
        // For a bit column the number becomes a boolean: 2 gives true and 0 gives false.
        assertThat(defaults.parse("((2))", bit, "dbo")).isEqualTo(DefaultValue.of(Kind.BOOLEAN, "true"));
        assertThat(defaults.parse("((0))", bit, "dbo")).isEqualTo(DefaultValue.of(Kind.BOOLEAN, "false"));
        // The N prefix and the doubled quote are undone, and parentheses inside the string stay
        // part of the text.
        assertThat(defaults.parse("(N'it''s (x)')", null, "dbo")).isEqualTo(DefaultValue.of(Kind.TEXT, "it's (x)"));
        // getdate() and its conversion to date map to the current timestamp and date. getutcdate()
        // is kept as OTHER with its unwrapped text.
        assertThat(defaults.parse("(getdate())", null, "dbo").kind()).isEqualTo(Kind.CURRENT_TIMESTAMP);
        assertThat(defaults.parse("(CONVERT([date],getdate()))", null, "dbo").kind()).isEqualTo(Kind.CURRENT_DATE);
        assertThat(defaults.parse("(getutcdate())", null, "dbo")).isEqualTo(DefaultValue.of(Kind.OTHER, "getutcdate()"));
        // A NULL definition and a missing definition both give null rather than a DefaultValue.
        assertThat(defaults.parse("(NULL)", null, "dbo")).isNull();
        assertThat(defaults.parse(null, null, "dbo")).isNull();
    }

    @Test
    void sequenceDefaultsResolveUnqualifiedNamesAgainstTheSchema() {
        // A one-part sequence name takes its schema, dbo, from the last argument.
        assertThat(defaults.parse("(NEXT VALUE FOR [s])", null, "dbo"))
                .isEqualTo(DefaultValue.next(QualifiedName.of("dbo", "s")));
        // The doubled bracket inside [a]]b] is undone. A three-part name in lower-case keywords
        // drops its first part and keeps schema and sequence.
        assertThat(defaults.nextvalSequence("(NEXT VALUE FOR [sales].[a]]b])", "dbo"))
                .isEqualTo(QualifiedName.of("sales", "a]b"));
        assertThat(defaults.nextvalSequence("(next value for shop.sales.seq1)", "dbo"))
                .isEqualTo(QualifiedName.of("sales", "seq1"));
        // A definition without NEXT VALUE FOR yields null.
        assertThat(defaults.nextvalSequence("((0))", "dbo")).isNull();
    }

    @Test
    void numericLiteralsAcceptDecimalsAndExponentsOnly() {
        // Plain decimals and exponents pass. Hex and currency-prefixed forms are refused.
        assertThat(defaults.numericLiteral("1.0")).isTrue();
        assertThat(defaults.numericLiteral("-3e2")).isTrue();
        assertThat(defaults.numericLiteral("0x1F")).isFalse();
        assertThat(defaults.numericLiteral("$5")).isFalse();
    }
}
