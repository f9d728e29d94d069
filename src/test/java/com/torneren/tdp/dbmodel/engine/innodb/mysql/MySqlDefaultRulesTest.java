/*
 * Checks MySQL defaults: defaultExpression first rewrites the catalog's raw default and extra
 * flags into an expression, which parse then classifies as MariaDB does, minus sequences.
 */
package com.torneren.tdp.dbmodel.engine.innodb.mysql;

import com.torneren.tdp.dbmodel.types.DefaultValue;
import com.torneren.tdp.dbmodel.types.DefaultValue.Kind;
import org.junit.jupiter.api.Test;

import static org.assertj.core.api.Assertions.assertThat;

class MySqlDefaultRulesTest {

    private final MySqlDefaultRules rules = new MySqlDefaultRules();

    @Test
    void rawLiteralsAreQuotedByDataType() {
        // Without a generated flag, text, char and date defaults are quoted, with quotes and
        // backslashes doubled, while decimal and bit literals pass through unchanged.
        assertThat(MySqlDefaultRules.defaultExpression("it's", "", "varchar")).isEqualTo("'it''s'");
        assertThat(MySqlDefaultRules.defaultExpression("a\\b", "", "char")).isEqualTo("'a\\\\b'");
        assertThat(MySqlDefaultRules.defaultExpression("2024-01-01", "", "date")).isEqualTo("'2024-01-01'");
        assertThat(MySqlDefaultRules.defaultExpression("1.50", "", "decimal")).isEqualTo("1.50");
        assertThat(MySqlDefaultRules.defaultExpression("b'101'", "", "bit")).isEqualTo("b'101'");
        assertThat(MySqlDefaultRules.defaultExpression(null, "", "varchar")).isNull();
        // A text that reads like the function stays text outside temporal columns.
        assertThat(MySqlDefaultRules.defaultExpression("CURRENT_TIMESTAMP", "", "varchar"))
                .isEqualTo("'CURRENT_TIMESTAMP'");
        // In a datetime column, the timestamp function with digits stays unquoted.
        assertThat(MySqlDefaultRules.defaultExpression("CURRENT_TIMESTAMP(3)", "", "datetime"))
                .isEqualTo("CURRENT_TIMESTAMP(3)");
    }

    @Test
    void normalizedDefaultsClassifyLikeMariaDbOnes() {
        String text = MySqlDefaultRules.defaultExpression("it's \\ 'NULL'", "", "varchar");
        assertThat(rules.parse(text, null, null)).isEqualTo(DefaultValue.of(Kind.TEXT, "it's \\ 'NULL'"));
        // With DEFAULT_GENERATED, the raw text is taken as an escaped expression, so the
        // introducer-prefixed literal parses to plain text.
        String generated = MySqlDefaultRules.defaultExpression("_utf8mb4\\'x\\'", "DEFAULT_GENERATED", "varchar");
        assertThat(rules.parse(generated, null, null)).isEqualTo(DefaultValue.of(Kind.TEXT, "x"));
        String now = MySqlDefaultRules.defaultExpression("CURRENT_TIMESTAMP(6)", "DEFAULT_GENERATED on update",
                "timestamp");
        assertThat(rules.parse(now, null, null).kind()).isEqualTo(Kind.CURRENT_TIMESTAMP);
    }

    @Test
    void hasNoSequences() {
        // Sequence calls are not recognised, so parse classifies them as OTHER.
        assertThat(rules.nextvalSequence("nextval(`s`)", "shop")).isNull();
        assertThat(rules.parse("nextval(`s`)", null, "shop").kind()).isEqualTo(Kind.OTHER);
    }

    @Test
    void unescapeUndoesInformationSchemaEscaping() {
        // Backslash escapes, newline and NUL included, are undone, and text without backslashes is
        // left as is.
        assertThat(MySqlDefaultRules.unescape("concat(`a`,_utf8mb4\\'x\\\\y\\')"))
                .isEqualTo("concat(`a`,_utf8mb4'x\\y')");
        assertThat(MySqlDefaultRules.unescape("\\n\\0")).isEqualTo("\n\0");
        assertThat(MySqlDefaultRules.unescape("`a` > 0")).isEqualTo("`a` > 0");
        assertThat(MySqlDefaultRules.unescape(null)).isNull();
    }
}
