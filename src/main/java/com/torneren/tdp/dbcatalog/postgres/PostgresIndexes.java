/*
 * Reads PostgreSQL index definitions and the names of valid indexes. The index-parts query returns
 * one row per index part. Collector folds consecutive rows of the same index into one Definition
 * whose parts keep row order. validNames runs a separate query and groups index names by table.
 */
package com.torneren.tdp.dbcatalog.postgres;

import com.torneren.tdp.dbmodel.types.QualifiedName;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;

public final class PostgresIndexes {
    private static final String PARTS = PostgresCatalogSql.load("index-parts");
    private static final String VALID = PostgresCatalogSql.load("valid-indexes");

    private PostgresIndexes() {}

    public record Part(String column, String expression, boolean descending, boolean included) {}

    public record Definition(
            QualifiedName table,
            String name,
            String nativeId,
            String comment,
            boolean unique,
            boolean valid,
            boolean ready,
            String method,
            String predicate,
            String backingConstraint,
            boolean nullsNotDistinct,
            String exclusionDefinition,
            List<Part> parts
    ) {}

    /**
     * The schema scan form binds one schema parameter, leaves the {{table_filter}} marker for the
     * caller, and leaves out partitions.
     */
    public static String scanSql() {
        return query("n.nspname = ? {{table_filter}} and not c.relispartition");
    }

    public static List<Definition> tables(Connection connection, List<QualifiedName> tables) throws SQLException {
        if (tables.isEmpty()) {
            return List.of();
        }
        return PostgresCatalogSql.read(
                connection,
                query("(n.nspname, c.relname) in (select * from unnest(?::text[], ?::text[]))"),
                tables,
                1,
                rows -> {
                    List<Definition> result = new ArrayList<>();
                    // Each index's rows must arrive together, because Collector starts a new
                    // definition whenever native_id changes.
                    Collector collector = new Collector(result::add);
                    while (rows.next()) {
                        collector.add(rows);
                    }
                    // The last index has no following row to trigger its flush, so finish emits it
                    // here.
                    collector.finish();
                    return result;
                }
        );
    }

    public static Map<QualifiedName, Set<String>> validNames(Connection connection, List<QualifiedName> tables)
            throws SQLException {
        if (tables.isEmpty()) {
            return Map.of();
        }
        return PostgresCatalogSql.read(connection, VALID.replace(
                "tdp_index_scope",
                "(n.nspname, c.relname) in (select * from unnest(?::text[], ?::text[]))"
        ), tables, 1, rows -> {
            // Columns 1 and 2 give the table and column 3 the index name. LinkedHashMap and
            // LinkedHashSet keep row order, and tables with no rows are absent from the map.
            Map<QualifiedName, Set<String>> result = new LinkedHashMap<>();
            while (rows.next()) {
                QualifiedName table = QualifiedName.of(rows.getString(1), rows.getString(2));
                result.computeIfAbsent(table, key -> new LinkedHashSet<>()).add(rows.getString(3));
            }
            return result;
        });
    }

    private static String query(String scope) {
        return PARTS.replace("tdp_index_scope", scope);
    }

    /**
     * Groups consecutive part rows sharing a native id into one index definition.
     */
    public static final class Collector {
        private final Consumer<Definition> listener;
        private final List<Part> parts = new ArrayList<>();
        /**
         * header holds the current index's fields, with empty parts, while its part rows build up
         * in parts. null means no index is open.
         */
        private Definition header;

        public Collector(Consumer<Definition> listener) {
            this.listener = listener;
        }

        /**
         * Example: rows with ids A, A, B make the third call flush A with two parts and open B,
         * and the next finish flushes B with one part. Rows A, B, A give two separate definitions
         * for A.
         */
        public void add(ResultSet row) throws SQLException {
            String nativeId = row.getString("native_id");
            if (header == null || !nativeId.equals(header.nativeId())) {
                finish();
                header = new Definition(
                        QualifiedName.of(row.getString("schema_name"), row.getString("table_name")),
                        row.getString("index_name"),
                        nativeId,
                        row.getString("index_comment"),
                        row.getBoolean("is_unique"),
                        row.getBoolean("is_valid"),
                        row.getBoolean("is_ready"),
                        row.getString("method"),
                        row.getString("predicate"),
                        row.getString("backing_constraint"),
                        row.getBoolean("nulls_not_distinct"),
                        row.getString("exclusion_definition"),
                        List.of()
                );
            }
            parts.add(new Part(
                    row.getString("column_name"),
                    row.getString("expression"),
                    row.getBoolean("descending"),
                    row.getBoolean("included")
            ));
        }

        public void finish() {
            if (header == null) {
                return;
            }
            // The header is rebuilt with a snapshot of parts, because parts is cleared and reused
            // for the next index.
            listener.accept(new Definition(
                    header.table(),
                    header.name(),
                    header.nativeId(),
                    header.comment(),
                    header.unique(),
                    header.valid(),
                    header.ready(),
                    header.method(),
                    header.predicate(),
                    header.backingConstraint(),
                    header.nullsNotDistinct(),
                    header.exclusionDefinition(),
                    List.copyOf(parts)
            ));
            // Resetting the header makes a second finish do nothing, so flushing twice never emits
            // an index twice.
            header = null;
            parts.clear();
        }
    }
}
