/*
 * Reads index metadata in three steps that share one scope: expressions first, then the ordered
 * columns of each index, then one header per index. The expressions are keyed by index and column
 * position, and each header is joined to its parts into a Definition. When an OracleIndexColumns
 * is passed, `schema` runs in whole-owner mode: it reuses those columns, drops unique storage
 * indexes and keeps only indexes the object id function maps. `tables` reads the columns itself,
 * takes constraint backing from the catalog or a given set, and marks a partitioned index invalid
 * when a partition or subpartition is unusable. `validNames` runs its own header query with the
 * same partition check.
 */
package com.torneren.tdp.dbcatalog.oracle;

import com.torneren.tdp.dbmodel.engine.oracle.OracleStorageKeys;
import com.torneren.tdp.dbmodel.types.QualifiedName;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.function.Predicate;

/**
 * Index headers, independently ordered columns and expressions.
 *
 * <p>All three read the same listed-table or whole-owner scope.
 */
public final class OracleIndexes {

    private static final String HEADERS = OracleCatalogSql.load("indexes");
    /**
     * Table mode reuses the column query text of OracleIndexColumns, with its schema-field marker
     * replaced by nothing.
     */
    private static final String PARTS = OracleIndexColumns.COLUMNS
            .replace("/* schema fields */", "");
    private static final String EXPRESSIONS = OracleCatalogSql.load("index-expressions");
    /**
     * `%s` is filled with `all_ind_partitions` or `all_ind_subpartitions`, and `distinct` turns
     * several unusable partitions of one index into a single row.
     */
    private static final String UNUSABLE_PARTS = """
            select distinct p.index_name
            from %s p
            where p.index_owner = ? and p.status = 'UNUSABLE' /* table scope */
            """;

    // Index names bound per unusable-partition query.
    private static final int INDEX_BATCH_SIZE = OracleNameList.MAX_NAMES;

    // Flags indexes that back a primary key or unique constraint.
    private static final String STORAGE_TABLE_BACKING = """
            case when exists (select 1 from all_constraints k
                              where k.owner = i.table_owner and k.table_name = i.table_name
                                  and k.index_owner = i.owner and k.index_name = i.index_name
                                  and k.constraint_type in ('P', 'U'))
                 then 1 else 0 end as constraint_backed,
            """;

    private OracleIndexes() {}

    /** One indexed position: its column and direction always, and its expression when it holds one. */
    public record Part(String column, boolean descending, String expression) {}

    /**
     * In whole-owner mode `constraintBacked` is always false and `nativeId` is set; in table mode
     * `nativeId` stays null. `parts` keeps the order in which the columns were read.
     */
    public record Definition(QualifiedName table, QualifiedName index, boolean unique,
            boolean generatedName, boolean valid, boolean constraintBacked, String method,
            /* Null unless an object id was supplied for the index. */
            String nativeId, List<Part> parts) {

        /**
         * A copy with a new id; only whole-owner mode calls it, after the object id function
         * returns a non-null id.
         */
        private Definition withNativeId(String id) {
            return new Definition(table, index, unique, generatedName, valid,
                    constraintBacked, method, id, parts);
        }

        /**
         * A copy with `valid` forced false, applied after the partition check finds an unusable
         * partition.
         */
        private Definition unusable() {
            return new Definition(table, index, unique, generatedName, false,
                    constraintBacked, method, nativeId, parts);
        }
    }

    /** Indexes of a whole owner, keeping only those the object id function knows. */
    public static List<Definition> schema(
            Connection c, String owner, OracleReadOptions limits,
            OracleIndexColumns columns,
            Function<QualifiedName, String> objectId) throws SQLException {
        // A non-null `columns` is what selects whole-owner mode in `read`. The empty table list
        // binds no names and every table is wanted. Constraint flags are not read, so `false` and
        // an empty set are passed.
        return read(c, new Scope(owner, List.of(), limits), table -> true,
                columns, false, Set.of(), objectId);
    }

    /**
     * Indexes of the scoped tables, marking those with an unusable partition as invalid.
     *
     * @param hasStorageKeys whether storage indexes are excluded and constraint backing is read
     *                       from the catalog rather than from {@code constraintIndexes}
     */
    public static List<Definition> tables(
            Connection c, OracleTableScope scope, boolean hasStorageKeys,
            Set<QualifiedName> constraintIndexes) throws SQLException {
        // A null `columns` selects table mode. `scope::includes` filters rows again because a
        // whole-owner scope binds no names. The id function is never called in this mode.
        return read(c, new Scope(scope.owner(), scope.names(), OracleReadOptions.DEFAULT),
                scope::includes, null, hasStorageKeys, constraintIndexes, name -> null);
    }

    /** Names of valid indexes per table, leaving out partitioned indexes with an unusable partition. */
    public static Map<QualifiedName, Set<String>> validNames(Connection c, OracleTableScope scope)
            throws SQLException {
        String owner = scope.owner();
        // Keeps indexes with status VALID or N/A whose function status is ENABLED; `nvl` lets a
        // null function status count as ENABLED. LOB indexes are dropped, and the `exists` clause
        // keeps only indexes that have at least one column, which matches `read` skipping indexes
        // without parts.
        String sql = OracleStorageKeys.excludeFrom("""
                select i.table_name, i.owner as index_owner, i.index_name, i.partitioned
                from all_indexes i
                where i.table_owner = ?
                    and i.index_type <> 'LOB'
                    and i.status in ('VALID', 'N/A')
                    and nvl(i.funcidx_status, 'ENABLED') = 'ENABLED'
                /* table scope */
                /* exclude storage indexes */
                and exists (select 1 from all_ind_columns p
                            where p.index_owner = i.owner and p.index_name = i.index_name)
                """);

        // Each index stays paired with its table, so the filter after the partition check can
        // still group by table.
        record Found(QualifiedName table, QualifiedName index) {}
        ArrayList<Found> found = new ArrayList<>();
        ArrayList<QualifiedName> partitioned = new ArrayList<>();
        try (PreparedStatement query = OracleCatalogSql.scoped(c, sql, "i", owner, scope.names(),
                OracleReadOptions.DEFAULT); var rs = query.executeQuery()) {
            while (rs.next()) {
                String table = rs.getString("table_name");
                // Needed for whole-owner scopes, which bind no names and so return every table of
                // the owner.
                if (!scope.includes(table)) continue;
                var name = index(rs);
                found.add(new Found(QualifiedName.of(owner, table), name));
                // Only partitioned indexes are queried for unusable partitions; the others are
                // kept as found.
                if ("YES".equals(rs.getString("partitioned"))) partitioned.add(name);
            }
        }
        // Runs after the result set is closed, so only one statement is open at a time.
        Set<QualifiedName> unusable = unusablePartitions(c, partitioned, OracleReadOptions.DEFAULT);

        // The linked map and set keep query order. A table whose indexes are all unusable gets no
        // entry at all, not an empty set.
        Map<QualifiedName, Set<String>> valid = new LinkedHashMap<>();
        for (var observed : found) {
            if (!unusable.contains(observed.index())) {
                valid.computeIfAbsent(observed.table(), key -> new LinkedHashSet<>())
                        .add(observed.index().name());
            }
        }
        return valid;
    }

    private record IndexPart(QualifiedName index, int position) {}

    /**
     * The order of the queries matters: expressions must be loaded before the parts look them up
     * by position, and the parts before the headers, which skip any index without parts.
     */
    private static List<Definition> read(
            Connection c, Scope scope, Predicate<String> wanted, OracleIndexColumns columns,
            boolean storageKeys, Set<QualifiedName> constraintIndexes,
            Function<QualifiedName, String> objectId) throws SQLException {
        boolean whole = columns != null;
        // Only non-null expressions are stored, so a plain column's `get` returns null and its
        // Part has no expression.
        var expressions = new HashMap<IndexPart, String>();
        scope.limits().query("index-expressions",
                () -> scope.prepare(c, EXPRESSIONS, "e"), row -> {
                    var part = new IndexPart(index(row), row.getInt("column_position"));
                    var expression = row.getString("column_expression");
                    if (expression != null) expressions.put(part, expression);
                });

        var parts = new HashMap<QualifiedName, List<Part>>();
        // The reused column lists are mapped to Parts in their existing order, and each one picks
        // up its expression at the same position.
        if (whole) {
            // Columns already read for the whole owner are reused.
            columns.indexes().forEach((index, ordered) -> parts.put(index,
                    ordered.stream()
                            .map(p -> new Part(p.column(), p.descending(),
                                    expressions.get(new IndexPart(index, p.position()))))
                            .toList()));
        } else {
            // Parts are appended in the order the rows arrive, so the order of each list follows
            // the query.
            scope.limits().query("index-columns",
                    () -> scope.prepare(c, PARTS, "ic"), row -> {
                        var index = index(row);
                        var part = expressions.get(
                                new IndexPart(index, row.getInt("column_position")));
                        parts.computeIfAbsent(index, k -> new ArrayList<>())
                                .add(new Part(row.getString("column_name"),
                                        "DESC".equals(row.getString("descend")), part));
                    });
        }

        // The `constraint_backed` column exists only when the storage-key variant is used; the
        // `getInt` in the Definition below is guarded by the same flag.
        String constraintFields = storageKeys ? STORAGE_TABLE_BACKING : "";
        // In whole-owner mode, tables whose names start with `BIN$` (Oracle's recycle-bin naming)
        // are excluded.
        String headersSql = (storageKeys ? OracleStorageKeys.excludeFrom(HEADERS) : HEADERS)
                .replace("/* mode fields */", constraintFields)
                .replace("/* scan exclusions */", whole ? "and i.table_name not like 'BIN$%'" : "");

        var found = new ArrayList<Definition>();
        var partitioned = new ArrayList<QualifiedName>();
        scope.limits().query("indexes", () -> scope.prepare(c, headersSql, "i"), rs -> {
            String table = rs.getString("table_name");
            // Drops rows for tables outside the scope; in schema mode the predicate accepts every
            // table.
            if (!wanted.test(table)) return;

            var index = index(rs);
            var ordered = parts.get(index);
            // An index with no column parts, for example one whose columns were not read, yields
            // no Definition.
            if (ordered == null || ordered.isEmpty()) return;

            boolean unique = "UNIQUE".equals(rs.getString("uniqueness"));
            boolean generatedName = "Y".equals(rs.getString("generated"));
            // Only in whole-owner mode: a unique index that `columns.storage` reports for its
            // table is skipped.
            if (whole && unique && columns.storage(table, index, generatedName)) return;

            String status = rs.getString("status");
            String function = rs.getString("funcidx_status");
            // The rules differ by mode. Whole-owner mode rejects only UNUSABLE status or DISABLED
            // function status. Table mode requires VALID or N/A and a null or ENABLED function
            // status. With status null and function null, the index is valid in whole-owner mode
            // and invalid in table mode.
            boolean valid = whole ? !"UNUSABLE".equals(status) && !"DISABLED".equals(function)
                    : ("VALID".equals(status) || "N/A".equals(status))
                    && (function == null || "ENABLED".equals(function));

            // Valid partitioned indexes still need their partitions checked.
            if (!whole && valid && "YES".equals(rs.getString("partitioned"))) {
                partitioned.add(index);
            }

            // The constraint flag is false in whole-owner mode. In table mode it comes from the
            // catalog column when storage keys are in use, and otherwise from membership in
            // `constraintIndexes`.
            found.add(new Definition(QualifiedName.of(scope.owner(), table), index, unique, generatedName,
                    valid,
                    !whole && (storageKeys ? rs.getInt("constraint_backed") == 1
                            : constraintIndexes.contains(index)),
                    rs.getString("index_type"), null, List.copyOf(ordered)));
        });
        // Whole-owner mode does not check partitions. An index the id function returns null for is
        // dropped, so the result can be shorter than `found`.
        if (whole) {
            var visible = new ArrayList<Definition>();
            for (var index : found) {
                var id = objectId.apply(index.index());
                if (id != null) visible.add(index.withNativeId(id));
            }
            return visible;
        }

        // A partitioned index with an unusable partition or subpartition counts as unusable.
        Set<QualifiedName> unusable = unusablePartitions(c, partitioned, scope.limits());
        // Replaces each flagged index with its invalid copy in place, so the list order is kept.
        found.replaceAll(definition -> unusable.contains(definition.index())
                ? definition.unusable() : definition);
        return found;
    }

    /** Partitioned indexes an unusable partition or subpartition disqualifies. */
    private static Set<QualifiedName> unusablePartitions(
            Connection c, List<QualifiedName> indexes, OracleReadOptions limits)
            throws SQLException {
        // With no partitioned indexes there is no query and an immutable empty set is returned.
        if (indexes.isEmpty()) return Set.of();
        // Names are grouped by index owner because each query binds one owner, and an index owner
        // can differ from its table owner.
        var byOwner = new LinkedHashMap<String, List<String>>();
        for (var index : indexes) {
            byOwner.computeIfAbsent(index.schema(), key -> new ArrayList<>()).add(index.name());
        }

        var unusable = new LinkedHashSet<QualifiedName>();
        for (var owner : byOwner.entrySet()) {
            var names = owner.getValue();
            // Batches of INDEX_BATCH_SIZE (128): 300 names give batches of 128, 128 and 44. Each
            // batch is queried against both views, so that is six statements.
            for (int from = 0; from < names.size(); from += INDEX_BATCH_SIZE) {
                var batch = names.subList(from, Math.min(from + INDEX_BATCH_SIZE, names.size()));
                for (var view : List.of("all_ind_partitions", "all_ind_subpartitions")) {
                    try (PreparedStatement query = OracleCatalogSql.named(c,
                            UNUSABLE_PARTS.formatted(view),
                            "p.index_name", owner.getKey(), batch, limits);
                         var rs = query.executeQuery()) {
                        while (rs.next()) {
                            // The owner comes from the group key, so the result matches the
                            // QualifiedName the callers collected.
                            unusable.add(QualifiedName.of(owner.getKey(), rs.getString(1)));
                        }
                    }
                }
            }
        }
        return unusable;
    }

    /**
     * Every query passed through this helper must select columns named `index_owner` and
     * `index_name`.
     */
    private static QualifiedName index(ResultSet rs) throws SQLException {
        return QualifiedName.of(rs.getString("index_owner"), rs.getString("index_name"));
    }

    /**
     * For a whole-owner scope, `tables` is empty and the statements bind only the owner.
     */
    private record Scope(String owner, List<String> tables, OracleReadOptions limits) {
        PreparedStatement prepare(Connection c, String template, String alias) throws SQLException {
            return OracleCatalogSql.scoped(c, template, alias, owner, tables, limits);
        }
    }
}
