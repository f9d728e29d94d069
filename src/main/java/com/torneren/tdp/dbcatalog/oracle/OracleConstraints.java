/*
 * Reads Oracle constraint headers and their member columns from the catalog and builds immutable
 * Definition records from them. The public entry points differ in which constraint kinds they
 * request and in whether an OracleIndexColumns is passed. Only schema() passes one, which makes
 * read() drop unique keys backed by storage indexes and resolve foreign key parent tables in a
 * second pass rather than through a SQL join. read() loads every constraint's columns for the
 * scope first, then scans headers, then patches each foreign key with its parent table and
 * columns. referencing() works the other way, starting from known primary and unique keys and
 * finding foreign keys that point at them.
 */
package com.torneren.tdp.dbcatalog.oracle;

import com.torneren.tdp.dbmodel.engine.oracle.OracleStorageKeys;
import com.torneren.tdp.dbmodel.types.QualifiedName;

import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;
import java.util.regex.Pattern;

/** Reads Oracle primary key, unique, foreign key and check constraints. */
public final class OracleConstraints {
    public enum Kind { PRIMARY, UNIQUE, FOREIGN, CHECK }

    /**
     * One constraint as read. expression is set only for CHECK, and expressionComplete is false
     * when the full check text could not be re-read, so expression may be cut off or null.
     * parentColumns start empty in read() and are filled only for foreign keys that name a parent
     * constraint.
     */
    public record Definition(QualifiedName table, String name, Kind kind, List<String> columns,
                             QualifiedName parent, List<String> parentColumns,
                             boolean enabled, boolean validated, boolean deferrable, boolean initiallyDeferred,
                             boolean generatedName, String deleteRule, String indexOwner, String index,
                             String expression, boolean expressionComplete) {
        /**
         * Copies every field except the parent pair; parentColumns is copied into an immutable
         * list, which throws on a null element.
         */
        private Definition withParent(QualifiedName newParent, List<String> newParentColumns) {
            return new Definition(table, name, kind, columns, newParent, List.copyOf(newParentColumns),
                    enabled, validated, deferrable, initiallyDeferred, generatedName, deleteRule,
                    indexOwner, index, expression, expressionComplete);
        }
    }

    /**
     * Matches only a whole check text made of one double-quoted column name followed by IS NOT
     * NULL, e.g. "EMAIL" IS NOT NULL; a name containing a quote or any extra clause does not
     * match.
     */
    private static final Pattern NOT_NULL = Pattern.compile("^\"[^\"]+\" IS NOT NULL$");
    /**
     * Short check text at or above this many UTF-8 bytes is treated as possibly cut off and
     * re-read through LONG_CHECK.
     */
    private static final int SHORT_TEXT_BYTES = 4000;
    /**
     * HEADERS carries placeholders ({types}, parent field, parent join, scan exclusions) that
     * read() fills on every call.
     */
    private static final String HEADERS = OracleCatalogSql.load("constraints");
    private static final String COLUMNS = OracleCatalogSql.load("constraint-columns");
    private static final String LONG_CHECK = OracleCatalogSql.load("check-condition");
    private static final String PARENT_TABLES = OracleCatalogSql.load("referenced-constraint-tables");
    private static final String REFERENCING = OracleCatalogSql.load("referencing-keys");
    private OracleConstraints() {}

    public static List<Definition> schema(Connection c, String owner, OracleReadOptions limits,
                                          OracleIndexColumns indexes) throws SQLException {
        // Whole owner with no table list, every table accepted and all four kinds; passing indexes
        // turns on the storage-index filter and the two-pass parent resolution.
        return read(c, new Scope(owner, List.of()), table -> true, true, true, true, indexes, false, limits);
    }

    public static List<Definition> tables(Connection c, OracleTableScope scope,
                                           boolean includeChecks, boolean includeForeignKeys,
                                           boolean hasStorageKeys) throws SQLException {
        // Primary and unique keys are always read; indexes is null, so parent tables come from the
        // SQL join and no constraint is dropped as a storage index.
        return read(c, new Scope(scope.owner(), scope.names()), scope::includes, true, includeForeignKeys,
                includeChecks, null, hasStorageKeys, OracleReadOptions.DEFAULT);
    }

    public static List<Definition> foreignKeys(Connection c, OracleTableScope scope)
            throws SQLException {
        // Only foreign keys, each taking its parent table from the join and its parent columns
        // from the second pass.
        return read(c, new Scope(scope.owner(), scope.names()), scope::includes, false, true,
                false, null, false, OracleReadOptions.DEFAULT);
    }

    public static List<Definition> referencing(Connection c, OracleTableScope targets,
                                                Collection<Definition> parents) throws SQLException {
        // Keyed by constraint name alone; if two candidate parents share a name, the later one
        // wins.
        Map<String, Definition> byName = new HashMap<>();
        for (Definition parent : parents) {
            // Keeps only primary and unique keys on tables of the target owner that the scope
            // includes.
            if (parent.kind() != Kind.FOREIGN && parent.kind() != Kind.CHECK && parent.table().schema().equals(targets.owner())
                    && targets.includes(parent.table().name())) byName.put(parent.name(), parent);
        }
        // With no candidate parents nothing can reference them, so no query runs.
        if (byName.isEmpty()) return List.of();
        record Header(QualifiedName child, String name, Definition parent, boolean enabled,
                      boolean validated, boolean deferrable, boolean initiallyDeferred,
                      String deleteRule) {}
        List<Header> headers = new ArrayList<>();
        // A whole-owner scope sends one empty name batch; otherwise parent names are split into
        // batches of at most OracleNameList.MAX_NAMES. In both cases rows are matched back through
        // byName, so rows for other parents are dropped.
        List<List<String>> keyBatches = targets.wholeOwner() ? List.of(List.of())
                : batches(List.copyOf(byName.keySet()));
        for (List<String> batch : keyBatches) {
            // The statement and its result set are both closed after each batch.
            try (PreparedStatement query = OracleCatalogSql.named(c, REFERENCING,
                    "k.r_constraint_name", targets.owner(), batch, OracleReadOptions.DEFAULT);
                 ResultSet row = query.executeQuery()) {
                while (row.next()) {
                    Definition parent = byName.get(row.getString("r_constraint_name"));
                    if (parent == null) continue;
                    headers.add(new Header(QualifiedName.of(row.getString("owner"),
                            row.getString("table_name")), row.getString("constraint_name"), parent,
                            "ENABLED".equals(row.getString("status")),
                            "VALIDATED".equals(row.getString("validated")),
                            "DEFERRABLE".equals(row.getString("deferrable")),
                            "DEFERRED".equals(row.getString("deferred")),
                            row.getString("delete_rule")));
                }
            }
        }
        // Child constraint names are grouped by child owner so constraintColumns runs once per
        // owner, in first-seen order.
        Map<String, List<String>> namesByOwner = new LinkedHashMap<>();
        for (Header header : headers) {
            namesByOwner.computeIfAbsent(header.child().schema(), ignored -> new ArrayList<>())
                    .add(header.name());
        }
        // Keyed by owner and name, so same-named constraints in different child owners keep
        // separate column lists.
        Map<ReferencedKey, List<String>> columnsByConstraint = new HashMap<>();
        for (Map.Entry<String, List<String>> entry : namesByOwner.entrySet()) {
            Map<String, List<String>> columns = constraintColumns(c, entry.getKey(),
                    entry.getValue(), OracleReadOptions.DEFAULT);
            columns.forEach((name, values) -> columnsByConstraint.put(
                    new ReferencedKey(entry.getKey(), name), values));
        }
        List<Definition> definitions = new ArrayList<>();
        for (Header header : headers) {
            List<String> columns = columnsByConstraint.getOrDefault(
                    new ReferencedKey(header.child().schema(), header.name()), List.of());
            // Skip keys whose columns are missing or don't match the parent key.
            if (columns.isEmpty() || columns.size() != header.parent().columns().size()) continue;
            // Parent table and columns come from the matched parent key; index and expression
            // fields do not apply, and generatedName is always false here.
            definitions.add(new Definition(header.child(), header.name(), Kind.FOREIGN, List.copyOf(columns),
                    header.parent().table(), header.parent().columns(), header.enabled(),
                    header.validated(), header.deferrable(), header.initiallyDeferred(),
                    false, header.deleteRule(), null, null, null, true));
        }
        return definitions;
    }

    private static List<Definition> read(Connection c, Scope scope, Predicate<String> wanted,
                                          boolean includePrimaryUnique, boolean includeForeignKeys,
                                          boolean includeChecks, OracleIndexColumns indexes,
                                          boolean hasStorageKeys,
                                          OracleReadOptions limits) throws SQLException {
        // Only schema() passes indexes; this flag selects the storage-index filter, the BIN$ table
        // exclusion and resolving parent tables after the scan.
        boolean repairable = indexes != null;
        // Every constraint's columns in the scope, keyed by constraint name; read before the
        // headers so both the output and same-owner parent lookups can use them.
        Map<String, List<String>> columnNames = members(c, scope, COLUMNS, "cc", limits);
        // Type codes are quoted for the SQL list, e.g. primary/unique plus foreign keys gives 'P',
        // 'U', 'R'; every caller sets at least one flag, so the list is never empty.
        List<String> types = new ArrayList<>();
        if (includePrimaryUnique) types.addAll(List.of("'P'", "'U'"));
        if (includeChecks) types.add("'C'");
        if (includeForeignKeys) types.add("'R'");
        // With foreign keys wanted and not repairable, the parent table name comes from a left
        // join on all_constraints; otherwise ref_table is a typed null and parentTables() supplies
        // the parent later.
        String sql = (hasStorageKeys ? OracleStorageKeys.excludeFrom(HEADERS) : HEADERS)
                .replace("{types}", String.join(", ", types))
                .replace("/* parent field */", includeForeignKeys && !repairable
                        ? "r.table_name as ref_table,"
                        : "cast(null as varchar2(128)) as ref_table,")
                .replace("/* parent join */", includeForeignKeys && !repairable
                        ? "left join all_constraints r on r.owner = c.r_owner and r.constraint_name = c.r_constraint_name"
                        : "")
                .replace("/* scan exclusions */", repairable
                        ? "and c.table_name not like 'BIN$%'" : "");
        List<Definition> out = new ArrayList<>();
        // Maps a foreign key's position in out to the key it references, so the entry can be
        // replaced in place after the scan.
        Map<Integer, ReferencedKey> referencedKeys = new HashMap<>();
        // Primary and unique constraint names of the scanned owner mapped to their tables, so
        // same-owner parents resolve without another query.
        Map<String, String> sameOwnerParents = new HashMap<>();
        limits.query("constraints",
                () -> OracleCatalogSql.scoped(c, sql, "c", scope.owner(),
                        scope.tables(), limits), row -> {
            String table = row.getString("table_name");
            // Rows outside the scope leave no trace, not even in sameOwnerParents.
            if (!wanted.test(table)) return;
            String constraintName = row.getString("constraint_name");
            Kind kind = switch (row.getString("constraint_type")) {
                case "P" -> Kind.PRIMARY;
                case "U" -> Kind.UNIQUE;
                case "R" -> Kind.FOREIGN;
                case "C" -> Kind.CHECK;
                // Any other type code fails the whole read.
                default -> throw new SQLException("Unexpected Oracle constraint type");
            };
            String indexOwner = row.getString("index_owner");
            String indexName = row.getString("index_name");
            boolean generatedName = "GENERATED NAME".equals(row.getString("generated"));
            // Recorded before the storage check below, so a unique key that is dropped from the
            // output can still resolve foreign keys pointing at it.
            if (repairable && (kind == Kind.PRIMARY || kind == Kind.UNIQUE)) {
                sameOwnerParents.put(constraintName, table);
            }
            // In repairable mode a unique key whose index OracleIndexColumns.storage reports as a
            // storage index is left out entirely.
            if (repairable && kind == Kind.UNIQUE && indexName != null && indexOwner != null
                    && indexes.storage(table, QualifiedName.of(indexOwner, indexName), generatedName)) {
                return;
            }
            String checkExpression = null;
            boolean checkComplete = true;
            if (kind == Kind.CHECK) {
                // Missing or possibly truncated short text is re-read in full.
                checkExpression = row.getString("search_condition_vc");
                // columnNotNull returns false on null, so null text falls through to the re-read.
                if (columnNotNull(checkExpression)) return;
                // Example: a 4000-byte condition is re-read and a 3999-byte one is kept; multibyte
                // characters count by their UTF-8 length. If the re-read finds nothing, the short
                // text, possibly null, is kept with checkComplete false.
                if (checkExpression == null || checkExpression.getBytes(StandardCharsets.UTF_8)
                        .length >= SHORT_TEXT_BYTES) {
                    String longExpression = longCheck(c, scope.owner(), constraintName, limits);
                    if (longExpression != null) checkExpression = longExpression;
                    else checkComplete = false;
                }
            }
            String parentTable = row.getString("ref_table");
            String parentConstraint = row.getString("r_constraint_name");
            // Stored under out.size() before the add below, so the key equals the index this
            // definition will occupy.
            if (includeForeignKeys && kind == Kind.FOREIGN && parentConstraint != null) {
                referencedKeys.put(out.size(), new ReferencedKey(row.getString("r_owner"), parentConstraint));
            }
            // The table is qualified with the scanned owner; columns default to empty when
            // members() found none.
            out.add(new Definition(QualifiedName.of(scope.owner(), table), constraintName, kind,
                    List.copyOf(columnNames.getOrDefault(constraintName, List.of())),
                    parentTable == null ? null : QualifiedName.of(row.getString("r_owner"), parentTable),
                    List.of(),
                    "ENABLED".equals(row.getString("status")),
                    "VALIDATED".equals(row.getString("validated")),
                    "DEFERRABLE".equals(row.getString("deferrable")),
                    "DEFERRED".equals(row.getString("deferred")),
                    generatedName, row.getString("delete_rule"), indexOwner, indexName,
                    checkExpression, checkComplete));
        });
        // Second pass: parent columns for every referenced key and, in repairable mode, parent
        // tables; each stored foreign key is replaced by a copy holding them. An unresolved key
        // leaves parent null in repairable mode and parentColumns empty in either mode.
        if (!referencedKeys.isEmpty()) {
            Map<ReferencedKey, List<String>> parentColumns = keyColumns(c, scope.owner(), columnNames,
                    referencedKeys.values(), limits);
            Map<ReferencedKey, QualifiedName> parentTables = repairable
                    ? parentTables(c, scope.owner(), sameOwnerParents, referencedKeys.values(), limits)
                    : Map.of();
            referencedKeys.forEach((index, referenced) -> out.set(index, out.get(index).withParent(
                    repairable ? parentTables.get(referenced) : out.get(index).parent(),
                    parentColumns.getOrDefault(referenced, List.of()))));
        }
        return out;
    }

    /**
     * Keys of the scanned owner found in sameOwner need no query; the rest, including same-owner
     * keys whose constraint was not scanned, are grouped by owner and looked up through
     * PARENT_TABLES. Keys no row matches are absent from the result.
     */
    private static Map<ReferencedKey, QualifiedName> parentTables(Connection c, String owner,
            Map<String, String> sameOwner, Collection<ReferencedKey> keys,
            OracleReadOptions limits)
            throws SQLException {
        Map<ReferencedKey, QualifiedName> out = new HashMap<>();
        Map<String, List<String>> remote = new LinkedHashMap<>();
        for (ReferencedKey key : new LinkedHashSet<>(keys)) {
            String local = owner.equals(key.owner()) ? sameOwner.get(key.name()) : null;
            if (local != null) out.put(key, QualifiedName.of(owner, local));
            else remote.computeIfAbsent(key.owner(), ignored -> new ArrayList<>()).add(key.name());
        }
        for (Map.Entry<String, List<String>> query : remote.entrySet()) {
            String parentOwner = query.getKey();
            List<String> parentNames = query.getValue();
            Set<String> expected = new LinkedHashSet<>(parentNames);
            // More than MAX_NAMES names for one owner are queried as one empty batch, and rows are
            // filtered through expected afterwards.
            List<List<String>> batches = parentNames.size() > OracleNameList.MAX_NAMES
                    ? List.of(List.of()) : batches(parentNames);
            for (List<String> batch : batches) {
                limits.query("referenced-constraint-tables",
                        () -> OracleCatalogSql.named(c, PARENT_TABLES, "c.constraint_name",
                                parentOwner, batch, limits), row -> {
                    String constraint = row.getString(1);
                    if (expected.contains(constraint)) out.put(new ReferencedKey(parentOwner, constraint),
                            QualifiedName.of(parentOwner, row.getString(2)));
                });
            }
        }
        return out;
    }

    /**
     * Same split as parentTables, but sameOwner here is the scope's constraint-column map, so only
     * constraints read in this scan resolve locally and the others go through constraintColumns
     * per owner.
     */
    private static Map<ReferencedKey, List<String>> keyColumns(Connection c, String owner,
            Map<String, List<String>> sameOwner, Collection<ReferencedKey> keys,
            OracleReadOptions limits)
            throws SQLException {
        Map<ReferencedKey, List<String>> out = new HashMap<>();
        Map<String, List<String>> remote = new LinkedHashMap<>();
        for (ReferencedKey key : new LinkedHashSet<>(keys)) {
            List<String> local = key.owner().equals(owner) ? sameOwner.get(key.name()) : null;
            if (local != null) out.put(key, List.copyOf(local));
            else remote.computeIfAbsent(key.owner(), ignored -> new ArrayList<>()).add(key.name());
        }
        for (Map.Entry<String, List<String>> query : remote.entrySet()) {
            constraintColumns(c, query.getKey(), query.getValue(), limits).forEach(
                    (name, columns) -> out.put(new ReferencedKey(query.getKey(), name), columns));
        }
        return out;
    }

    /**
     * Surrounding whitespace is stripped before matching; null gives false.
     */
    public static boolean columnNotNull(String expression) {
        return expression != null && NOT_NULL.matcher(expression.strip()).matches();
    }

    /**
     * Groups rows by their first column and appends the second in row order, so each list follows
     * the order the SQL returns.
     */
    private static Map<String, List<String>> members(Connection c, Scope scope, String sql,
                                                      String alias,
                                                      OracleReadOptions limits) throws SQLException {
        Map<String, List<String>> out = new HashMap<>();
        limits.query("constraint-columns",
                () -> OracleCatalogSql.scoped(c, sql, alias, scope.owner(),
                        scope.tables(), limits),
                row -> out.computeIfAbsent(row.getString(1), ignored -> new ArrayList<>())
                        .add(row.getString(2)));
        return out;
    }

    private static String longCheck(Connection c, String owner, String name,
                                     OracleReadOptions limits)
            throws SQLException {
        // A one-slot array lets the row callback hand back a value; with several rows the last
        // wins, with none the result is null.
        String[] expression = new String[1];
        limits.query(c, "check-condition", LONG_CHECK, List.of(owner, name),
                row -> expression[0] = row.getString(1));
        return expression[0];
    }

    private static Map<String, List<String>> constraintColumns(Connection c, String owner,
            List<String> constraintNames, OracleReadOptions limits) throws SQLException {
        // Duplicates are removed before batching; an empty name list gives no batches and so no
        // query.
        Set<String> expected = new LinkedHashSet<>(constraintNames);
        Map<String, List<String>> out = new HashMap<>();
        List<List<String>> batches = expected.size() > OracleNameList.MAX_NAMES
                ? List.of(List.of()) : batches(List.copyOf(expected));
        for (List<String> batch : batches) {
            limits.query("referenced-key-columns",
                    () -> OracleCatalogSql.named(c, COLUMNS, "cc.constraint_name", owner,
                            batch, limits), row -> {
                String name = row.getString(1);
                if (expected.contains(name)) {
                    out.computeIfAbsent(name, ignored -> new ArrayList<>()).add(row.getString(2));
                }
            });
        }
        return out;
    }

    /**
     * Splits values into consecutive slices of at most OracleNameList.MAX_NAMES; N values give
     * ceil(N / MAX_NAMES) slices, only the last possibly shorter, and empty input gives none. Each
     * slice is a subList view backed by values.
     */
    private static List<List<String>> batches(List<String> values) {
        List<List<String>> result = new ArrayList<>();
        for (int start = 0; start < values.size(); start += OracleNameList.MAX_NAMES) {
            result.add(values.subList(start, Math.min(start + OracleNameList.MAX_NAMES, values.size())));
        }
        return result;
    }

    private record Scope(String owner, List<String> tables) {
    }

    /**
     * Owner and name together identify a parent or child constraint across owners in the maps
     * above.
     */
    private record ReferencedKey(String owner, String name) {
    }
}
