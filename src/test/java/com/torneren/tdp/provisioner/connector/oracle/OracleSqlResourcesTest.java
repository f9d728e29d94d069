package com.torneren.tdp.provisioner.connector.oracle;

import com.torneren.tdp.dbcatalog.oracle.OracleColumns;
import com.torneren.tdp.dbcatalog.oracle.OracleForeignKeys;
import com.torneren.tdp.dbcatalog.oracle.OracleRelations;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;

import static org.assertj.core.api.Assertions.assertThat;

/**
 * Every statement the Oracle catalog reader and connector load exists and takes as many
 * parameters as its caller binds. A batch-scoped statement carries one {@code tables:} marker per
 * owner bind, because {@code OracleCatalog.OwnerBatch.prepare} binds owner and names once per
 * marker; a reader-scoped one carries the {@code table scope} marker after its single owner bind.
 */
class OracleSqlResourcesTest {

    private static final Pattern BATCH_MARKER = Pattern.compile("/\\* tables: [\\w.$]+ \\*/");

    /** Binds of the {@code /sql/shared-oracle} statements, from the OracleCatalogSql.load callers. */
    private static final Map<String, Integer> CATALOG = Map.ofEntries(
            Map.entry("check-condition", 2), Map.entry("column-expression", 3),
            Map.entry("column-expressions", 1), Map.entry("columns", 0),
            Map.entry("comments", 2), Map.entry("constraint-columns", 1),
            Map.entry("constraints", 1), Map.entry("existing-tables", 1),
            Map.entry("foreign-keys", 0), Map.entry("index-columns", 1),
            Map.entry("index-expressions", 1), Map.entry("indexes", 1),
            Map.entry("non-table-kinds", 1), Map.entry("referenced-constraint-tables", 1),
            Map.entry("referencing-keys", 1), Map.entry("relation-comments", 1),
            Map.entry("relation-external", 1), Map.entry("relation-mview-comments", 1),
            Map.entry("relation-mviews", 1), Map.entry("relation-objects", 1),
            Map.entry("relation-policies", 1), Map.entry("relation-tables", 1),
            Map.entry("relation-trigger-tables", 1), Map.entry("relation-views", 1),
            Map.entry("schema-nested-tables", 1), Map.entry("schema-object-tables", 1),
            Map.entry("storage-tables", 2), Map.entry("triggers", 1));

    /** Statements bound through OracleCatalogSql.scoped or named. */
    private static final Set<String> READER_SCOPED = Set.of(
            "constraint-columns", "constraints", "column-expressions", "index-columns",
            "index-expressions", "indexes", "referenced-constraint-tables", "referencing-keys",
            "triggers");

    /** Binds of the {@code /sql/oracle} statements, from the Sql.of callers. */
    private static final Map<String, Integer> CONNECTOR = Map.ofEntries(
            Map.entry("probe", 0), Map.entry("undo-retention", 0), Map.entry("sequence", 2),
            Map.entry("identity", 3), Map.entry("index-ddl", 3), Map.entry("name-length", 1),
            Map.entry("default-tablespace", 0), Map.entry("database-character-set", 0),
            Map.entry("spatial-available", 0), Map.entry("existing-schemas", 1),
            Map.entry("existing-sequences", 1), Map.entry("table-count", 1),
            Map.entry("session-rights", 0), Map.entry("privilege-tables", 1),
            Map.entry("foreign-trigger-tables", 1), Map.entry("foreign-index-tables", 1),
            Map.entry("table-grants", 1), Map.entry("references", 2),
            Map.entry("trigger-owners", 3), Map.entry("index-owner", 3),
            Map.entry("dependent-objects", 0), Map.entry("object-reference-tables", 3),
            Map.entry("variant-set-read", 4), Map.entry("variant-set-bind", 3));

    /** Batch-scoped connector statements, bound once through OwnerBatch.prepare. */
    private static final Set<String> BATCH_SCOPED = Set.of(
            "privilege-tables", "foreign-trigger-tables", "foreign-index-tables", "table-grants");

    /** Counts {@code ?} outside string literals and comments. */
    static int placeholders(String sql) {
        int count = 0;
        for (int i = 0; i < sql.length(); i++) {
            char c = sql.charAt(i);
            int end = i;
            if (c == '\'') {
                // A doubled quote inside a literal closes and reopens it, which counts the same.
                end = sql.indexOf('\'', i + 1);
            } else if (sql.startsWith("--", i)) {
                end = sql.indexOf('\n', i);
            } else if (sql.startsWith("/*", i)) {
                end = sql.indexOf("*/", i + 2) + 1;
            } else if (c == '?') {
                count++;
            }
            if (end < i) break;
            i = end;
        }
        return count;
    }

    private static String shared(String name) throws IOException {
        try (InputStream in = OracleSqlResourcesTest.class
                .getResourceAsStream("/sql/shared-oracle/" + name + ".sql")) {
            assertThat(in).as(name).isNotNull();
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    private static long batchMarkers(String sql) {
        return BATCH_MARKER.matcher(sql).results().count();
    }

    @Test
    void catalogStatementsExistAndTakeTheirCallersBinds() throws IOException {
        for (var entry : CATALOG.entrySet()) {
            String sql = shared(entry.getKey());
            assertThat(placeholders(sql)).as(entry.getKey()).isEqualTo(entry.getValue());
            if (READER_SCOPED.contains(entry.getKey()))
                assertThat(sql).as(entry.getKey()).contains("/* table scope */");
        }
        // Loading the relation reader runs every one of its loads; the batch statements it hands
        // out carry one marker per bound owner.
        for (String sql : new String[] {OracleRelations.existingTablesSql(),
                OracleRelations.nonTableKindsSql(), OracleRelations.commentsSql(),
                OracleRelations.storageTablesSql()})
            assertThat(batchMarkers(sql)).as(sql).isEqualTo(placeholders(sql));
        assertThat(placeholders(OracleForeignKeys.query(
                "(k.owner, k.table_name) in (select objectschema, objectname from table(?))")))
                .isEqualTo(1);
    }

    /** Both column forms fill every directive and keep exactly the owner bind of their scope. */
    @Test
    void columnFormsLeaveNoDirectiveBehind() {
        for (String sql : new String[] {OracleColumns.tables(true), OracleColumns.tables(false),
                OracleColumns.schema(true, true), OracleColumns.schema(false, false)}) {
            assertThat(sql).doesNotContain("tdp_mode_fields", "tdp_relation_source",
                    "tdp_column_scope", "tdp_uri_subtypes", "tdp_vector", "/* collection",
                    "/* identity", "/* mode joins */", "/* relation filter */");
            assertThat(placeholders(sql)).isEqualTo(1);
        }
        assertThat(OracleColumns.tables(true)).contains("/* tables: t.table_name */",
                "as uri_subtype", "as coll_form", "as record_arity", "as vector_info",
                "ic.generation_type");
    }

    @Test
    void connectorStatementsExistAndTakeTheirCallersBinds() {
        for (var entry : CONNECTOR.entrySet()) {
            String sql = Sql.of(entry.getKey());
            assertThat(placeholders(sql)).as(entry.getKey()).isEqualTo(entry.getValue());
            if (BATCH_SCOPED.contains(entry.getKey()))
                assertThat(batchMarkers(sql)).as(entry.getKey()).isEqualTo(1);
        }
        assertThat(Sql.of("dependent-objects")).contains("tdp_root_scope");
        // The bind template goes through String.formatted with exactly two slots.
        assertThat(Sql.of("variant-set-bind").formatted("Number", "items.get_number(i)"))
                .contains("dataset.SetNumber(items.get_number(i))");
    }
}
