/*
 * Checks, without a database, that each PostgreSQL statement the connector loads and each shared
 * catalog template carries the right number of '?' placeholders, and that the templates still hold
 * the text markers their readers replace. The parameterized test loads each connector statement
 * through Sql.of and wraps two of them in the partition tree first. The second test reads the
 * shared templates straight from the classpath, before any substitution, and then checks the
 * assembled scan statements. Counting is a plain character scan, so the expected numbers assume no
 * literal or comment in these files contains a question mark.
 */
package com.torneren.tdp.provisioner.connector.postgres;

import com.torneren.tdp.dbcatalog.postgres.PostgresColumns;
import com.torneren.tdp.dbcatalog.postgres.PostgresConstraints;
import com.torneren.tdp.dbcatalog.postgres.PostgresIndexes;
import com.torneren.tdp.dbcatalog.postgres.PostgresRelations;
import com.torneren.tdp.dbcatalog.postgres.PostgresTriggerCatalog;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;

import static org.assertj.core.api.Assertions.assertThat;

/** Every statement the PostgreSQL code loads exists and takes the parameters its caller binds. */
class PostgresSqlResourcesTest {

    /**
     * Counts every '?' character whether or not it sits in quotes or a comment, so any question
     * mark in a statement's text changes the result.
     */
    private static long placeholders(String sql) {
        return sql.chars().filter(c -> c == '?').count();
    }

    /**
     * The /sql/postgres statements with the number of values their callers bind. write-rules and
     * partition-trigger-privileges run behind the shared partition tree, which takes the names.
     */
    @ParameterizedTest
    @CsvSource({
            "probe, 0", "identity, 0", "dialect, 0", "existing-schemas, 1", "sequence, 1",
            "non-table-kinds, 2", "default-sequences, 2", "row-security, 2",
            "materialized-dependents, 2", "partitioned, 2", "existing-sequences, 2", "privileges, 2",
            "outside-sequence-consumers, 3", "outside-references, 4", "write-rules, 2",
            "partition-trigger-privileges, 2"
    })
    void connectorStatementsTakeTheBoundValues(String name, int bound) {
        // These two statements are only complete once the partition tree is spliced around them,
        // so their expected 2 matches the two name-array placeholders that the partition-tree
        // template carries. Every other statement is counted exactly as loaded.
        String sql = name.equals("write-rules") || name.equals("partition-trigger-privileges")
                ? PostgresTriggerCatalog.withPartitionTree(Sql.of(name)) : Sql.of(name);
        assertThat(placeholders(sql)).isEqualTo(bound);
    }

    /**
     * The shared catalog templates hold every marker their readers replace and no placeholder of
     * their own, except the partition tree's name arrays; the scan forms bind one schema.
     */
    @Test
    void catalogTemplatesHoldTheirMarkers() throws IOException {
        // Maps each shared template to the marker strings its reader substitutes. An empty list
        // means only the placeholder count is checked. Map.of gives no fixed iteration order,
        // which is why every assertion is labelled with the template name.
        Map<String, List<String>> markers = Map.of(
                "columns", List.of("tdp_column_scope", "tdp_mode_fields", "/* column mode joins */"),
                "column-sequences", List.of(),
                "constraints", List.of("tdp_enforced", "tdp_constraint_scope", "tdp_constraint_order"),
                "index-parts", List.of("tdp_index_scope"),
                "valid-indexes", List.of("tdp_index_scope"),
                "relations", List.of("tdp_relation_scope", "tdp_relation_fields", "/* relation scan join */"),
                "triggers", List.of("tdp_trigger_scope_fields", "/* trigger relation joins */",
                        "tdp_trigger_scope", "tdp_trigger_order"),
                "partition-tree", List.of());
        for (var entry : markers.entrySet()) {
            // The stream is opened directly rather than through a reader, so markers are seen
            // before they are replaced. A missing resource gives a null stream, which fails the
            // next assertion, and try-with-resources skips closing it.
            try (var input = getClass().getResourceAsStream("/sql/shared-postgres/" + entry.getKey() + ".sql")) {
                assertThat(input).as(entry.getKey()).isNotNull();
                String sql = new String(input.readAllBytes(), StandardCharsets.UTF_8);
                entry.getValue().forEach(marker -> assertThat(sql).as(entry.getKey()).contains(marker));
                // Only partition-tree may bind values. Every other template must stay free of
                // placeholders, because any '?' in it would shift the bind positions its callers
                // count on.
                assertThat(placeholders(sql)).as(entry.getKey())
                        .isEqualTo(entry.getKey().equals("partition-tree") ? 2 : 0);
            }
        }
        // After the readers fill in the markers, each scan form binds exactly one value, the
        // schema. Constraints are checked with both 15 and 18 as the argument, since its scan SQL
        // is built per version.
        assertThat(List.of(PostgresColumns.scanSql(), PostgresConstraints.scanSql(15),
                PostgresConstraints.scanSql(18), PostgresIndexes.scanSql(), PostgresRelations.scanSql(),
                PostgresTriggerCatalog.scanSql()))
                .allSatisfy(sql -> assertThat(placeholders(sql)).isEqualTo(1));
    }
}
