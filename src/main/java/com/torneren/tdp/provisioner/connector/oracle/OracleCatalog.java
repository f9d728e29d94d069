/*
 * Reads the structure and access rights of requested Oracle tables from the catalog and turns the
 * rows into the provisioner's table descriptions, foreign keys, trigger states and privilege
 * reports. Every entry point that takes a collection of names groups it through batches() into
 * per-owner OwnerBatch slices, or whole-owner scans when the request covers a large share of the
 * owner. Each batch prepares shipped SQL with its scope bound, and whole-owner results are
 * filtered back to the request through includes. describe runs describeBatch, which joins shapes,
 * constraints, foreign keys, indexes and triggers into one TableDescription per found table.
 * privileges reads the session's rights once and then checks grants batch by batch.
 */
package com.torneren.tdp.provisioner.connector.oracle;

import com.torneren.tdp.dbcatalog.oracle.OracleColumns;
import com.torneren.tdp.dbcatalog.oracle.OracleConstraints;
import com.torneren.tdp.dbcatalog.oracle.OracleDefaults;
import com.torneren.tdp.dbcatalog.oracle.OracleForeignKeys;
import com.torneren.tdp.dbcatalog.oracle.OracleIndexes;
import com.torneren.tdp.dbcatalog.oracle.OracleNameList;
import com.torneren.tdp.dbcatalog.oracle.OracleRelations;
import com.torneren.tdp.dbcatalog.oracle.OracleTableScope;
import com.torneren.tdp.dbcatalog.oracle.OracleTriggerCatalog;
import com.torneren.tdp.dbmodel.engine.RawColumn;
import com.torneren.tdp.dbmodel.engine.TypeFacts;
import com.torneren.tdp.dbmodel.schema.IndexPart;
import com.torneren.tdp.dbmodel.types.Generation;
import com.torneren.tdp.dbmodel.types.QualifiedName;
import com.torneren.tdp.provisioner.spi.Privileges;
import com.torneren.tdp.provisioner.spi.model.ColumnExpressions;
import com.torneren.tdp.provisioner.spi.model.ColumnSemantics;
import com.torneren.tdp.provisioner.spi.model.ColumnShape;
import com.torneren.tdp.provisioner.spi.model.TableShape;
import com.torneren.tdp.provisioner.spi.target.CheckInfo;
import com.torneren.tdp.provisioner.spi.target.ForeignKeyInfo;
import com.torneren.tdp.provisioner.spi.target.IndexInfo;
import com.torneren.tdp.provisioner.spi.target.KeyInfo;
import com.torneren.tdp.provisioner.spi.target.TableDescription;
import com.torneren.tdp.provisioner.spi.target.TargetObjects;
import com.torneren.tdp.provisioner.spi.target.TriggerInfo;
import com.torneren.tdp.provisioner.spi.target.WriteRule;

import java.sql.Array;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Struct;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

import oracle.jdbc.OracleConnection;

/** Oracle structural reflection (pure SQL over caller-provided table lists). */
final class OracleCatalog {

    /**
     * Only static members are used; the class is never instantiated.
     */
    private OracleCatalog() {
    }

    /**
     * Request size above which foreign keys are read through the split constraint path and an owner
     * may be scanned whole.
     */
    static final int TABLE_BATCH_SIZE = 32;

    /**
     * Whole-owner scope threshold: when the requested tables times this share reach the owner's table
     * count, the owner is scanned whole and {@link OwnerBatch#includes} drops the rows outside the
     * request.
     */
    private static final int WHOLE_OWNER_SHARE = 4;

    /** Marker in the shipped SQL that is replaced by the batch's table filter. */
    private static final java.util.regex.Pattern TABLE_SCOPE =
            java.util.regex.Pattern.compile("/\\* tables: ([\\w.$]+) \\*/");

    /** Foreign key filters on the child and on the parent table against a bound name list. */
    private static final String OUTGOING = "(k.owner, k.table_name) in (select objectschema, objectname from table(?))";

    /**
     * Same filter on the parent side; appended to OUTGOING with "or" so one query returns keys in
     * both directions, each filter taking its own bind of the same name array.
     */
    private static final String INCOMING = "(p.owner, p.table_name) in (select objectschema, objectname from table(?))";

    /** A reference into an introspected table (one incoming FK). */
    record Reference(QualifiedName child, String name, boolean validated) {
    }

    /**
     * Per-batch output of the private shapes reader: column shapes by table, the write rule of
     * object tables, and table comments (empty unless complete mode read them).
     */
    private record Shapes(Map<QualifiedName, TableShape> tables, Map<QualifiedName, WriteRule> objectTables,
            Map<QualifiedName, String> comments) {
    }

    /**
     * Table comments come from rows with a null column name; column comments are keyed by table,
     * then by column name.
     */
    private record Comments(Map<QualifiedName, String> tables, Map<QualifiedName, Map<String, String>> columns) {
    }

    /** Describes the given tables without CHECK constraints, expressions or comments. */
    static Map<QualifiedName, TableDescription> describe(Connection c, Collection<QualifiedName> tables)
            throws SQLException {
        // With complete false the descriptions carry null CHECK lists, no column expressions and
        // no comments.
        return describe(c, tables, false);
    }

    /** As {@link #describe(Connection, Collection)}; full mode also reads CHECK definitions, expressions and comments. */
    static Map<QualifiedName, TableDescription> describe(Connection c, Collection<QualifiedName> tables,
            boolean complete) throws SQLException {
        // Insertion order follows the batches, so owners appear in the order they were first named
        // in the request.
        Map<QualifiedName, TableDescription> out = new LinkedHashMap<>();
        // Decided on the whole request, not per batch: two owners of 20 tables each give 40 > 32,
        // so both batches use the split path.
        boolean splitForeignKeys = tables.size() > TABLE_BATCH_SIZE;
        // Owners never share a batch and names are deduplicated up front, so putAll never
        // overwrites another batch's entries.
        for (OwnerBatch batch : batches(c, tables)) {
            out.putAll(describeBatch(c, batch, complete, splitForeignKeys));
        }
        return out;
    }

    /** One drift fact per input: the object type when it exists and is not a table. */
    static Map<QualifiedName, String> nonTableKinds(Connection c, Collection<QualifiedName> relations)
            throws SQLException {
        // Inputs for which the query returns no row get no entry in the result.
        var kinds = new java.util.LinkedHashMap<QualifiedName, String>();
        for (OwnerBatch batch : batches(c, relations)) {
            // The statement's scope marker appears once, so owner and name list are bound once.
            try (var ps = batch.prepare(c, OracleRelations.nonTableKindsSql(), 1);
                    var rs = ps.executeQuery()) {
                while (rs.next()) {
                    var name = QualifiedName.of(rs.getString(1), rs.getString(2));
                    // A whole-owner batch returns rows for the owner's other objects too; only
                    // requested names are kept.
                    if (batch.includes(name))
                        kinds.put(name, rs.getString(3));
                }
            }
        }
        return kinds;
    }

    /** The drift reader's shape batch: columns and partitioning only, no comments or expressions. */
    static Map<QualifiedName, TableShape> shapes(Connection c, Collection<QualifiedName> tables) throws SQLException {
        // Drift mode passes no expressions and complete false, so no comments query runs and
        // column expressions stay null.
        var out = new java.util.LinkedHashMap<QualifiedName, TableShape>();
        for (OwnerBatch batch : batches(c, tables))
            out.putAll(shapes(c, batch, Map.of(), false).tables());
        return out;
    }

    private static Shapes shapes(Connection c, OwnerBatch batch,
            Map<QualifiedName, Map<String, String>> expressions, boolean complete) throws SQLException {
        // Columns are appended in the order the query returns them, which becomes the column order
        // of each TableShape.
        var by = new java.util.LinkedHashMap<QualifiedName, List<com.torneren.tdp.provisioner.spi.model.ColumnShape>>();
        var objectTables = new java.util.LinkedHashMap<QualifiedName, WriteRule>();
        // Comments are queried only in complete mode; otherwise an empty holder makes every
        // comment lookup return null.
        var comments = complete ? comments(c, batch) : new Comments(Map.of(), Map.of());
        var partitioned = new java.util.HashSet<QualifiedName>();
        // Database major version 23 or later selects a different column query; describeBatch makes
        // the same check for defaults.
        boolean modern = c.getMetaData().getDatabaseMajorVersion() >= 23;
        try (var ps = batch.prepare(c, OracleColumns.tables(modern), 1); var rs = ps.executeQuery()) {
            while (rs.next()) {
                var t = QualifiedName.of(rs.getString("schema_name"), rs.getString("table_name"));
                if (!batch.includes(t))
                    continue;
                // One row per column, so a table counts as partitioned if any of its rows reports
                // YES.
                if ("YES".equals(rs.getString("partitioned")))
                    partitioned.add(t);
                var objectType = rs.getString("object_table_type");
                // Every column row of an object table repeats its type; putIfAbsent keeps the
                // first, whose third part joins type and object id type as "type:idtype".
                if (objectType != null)
                    objectTables.putIfAbsent(t, new WriteRule("OBJECT_TABLE", objectType,
                            objectType + ":" + rs.getString("object_id_type")));
                String columnName = rs.getString("column_name");
                // Missing tables or columns fall through to an empty map and a null comment.
                var tableComments = comments.columns().getOrDefault(t, Map.of());
                by.computeIfAbsent(t, k -> new ArrayList<>())
                        .add(column(rs, expressions.getOrDefault(t, Map.of()).get(columnName), complete,
                                tableComments.get(columnName)));
            }
        }
        // Tables that returned no column row get no shape here, and describeBatch then skips them.
        var result = new java.util.LinkedHashMap<QualifiedName, TableShape>();
        by.forEach((t, cols) -> result.put(t, new TableShape(t, cols, partitioned.contains(t))));
        return new Shapes(result, objectTables, comments.tables());
    }

    /**
     * Reads table and column comments of the batch; the comments statement holds two scope
     * markers, so owner and names are bound twice.
     */
    private static Comments comments(Connection c, OwnerBatch batch) throws SQLException {
        var tables = new java.util.LinkedHashMap<QualifiedName, String>();
        var columns = new java.util.LinkedHashMap<QualifiedName, Map<String, String>>();
        try (var ps = batch.prepare(c, OracleRelations.commentsSql(), 2)) {
            // Comment rows can be many per table; a larger fetch size cuts round trips.
            ps.setFetchSize(128);
            try (var rs = ps.executeQuery()) {
                while (rs.next()) {
                    var table = QualifiedName.of(rs.getString("schema_name"), rs.getString("table_name"));
                    if (!batch.includes(table))
                        continue;
                    var column = rs.getString("column_name");
                    var comment = rs.getString("comments");
                    // A repeated row for the same table or column replaces the earlier comment.
                    if (column == null)
                        tables.put(table, comment);
                    else
                        columns.computeIfAbsent(table, ignored -> new java.util.LinkedHashMap<>()).put(column, comment);
                }
            }
        }
        return new Comments(tables, columns);
    }

    /**
     * Builds the batch's descriptions in a fixed order: expressions and shapes, the storage-key
     * probe, constraints, foreign keys, indexes, then triggers. The probe and the set of
     * constraint-backed indexes must be known before indexes are read.
     */
    private static Map<QualifiedName, TableDescription> describeBatch(Connection c, OwnerBatch batch, boolean complete,
            boolean splitForeignKeys) throws SQLException {
        var out = new java.util.LinkedHashMap<QualifiedName, TableDescription>();
        // Expressions are keyed table, then column, and only read in complete mode; shapes()
        // places them on the matching columns.
        var expressions = complete
                ? OracleDefaults.tables(c, batch.scope(), c.getMetaData().getDatabaseMajorVersion() >= 23)
                : Map.<QualifiedName, Map<String, String>>of();
        var shapes = shapes(c, batch, expressions, complete);
        // Computed once and handed to both the constraint reader and the index reader.
        boolean hasStorageKeys = hasStorageKeys(c, batch);
        var constraintIndexes = new java.util.HashSet<QualifiedName>();
        var keys = new HashMap<QualifiedName, List<KeyInfo>>();
        var checkMap = new HashMap<QualifiedName, List<CheckInfo>>();
        var fkOut = new java.util.LinkedHashMap<QualifiedName, List<ForeignKeyInfo>>();
        var constraintDefs = new ArrayList<OracleConstraints.Definition>();
        // Sorts each definition by kind: CHECK into checkMap, FOREIGN into the outgoing map, and
        // every other kind into constraintDefs and keys, with PRIMARY marking the primary key.
        for (var definition : OracleConstraints.tables(c, batch.scope(), complete, splitForeignKeys, hasStorageKeys))
            if (definition.kind() == OracleConstraints.Kind.CHECK)
                checkMap.computeIfAbsent(definition.table(), key -> new ArrayList<>())
                        .add(new CheckInfo(definition.name(), definition.expression(), definition.enabled(),
                                definition.validated(), definition.expressionComplete()));
            else if (definition.kind() == OracleConstraints.Kind.FOREIGN) {
                // Incomplete keys (unknown parent or mismatched column counts) are dropped rather
                // than reported.
                if (complete(definition))
                    fkOut.computeIfAbsent(definition.table(), key -> new ArrayList<>()).add(foreignKey(definition));
            } else {
                constraintDefs.add(definition);
                // The backing index's qualified name is passed to the index reader together with
                // the other constraint indexes.
                if (definition.indexOwner() != null && definition.index() != null)
                    constraintIndexes.add(QualifiedName.of(definition.indexOwner(), definition.index()));
                // Definitions without columns still reach constraintDefs for the incoming-key
                // lookup but produce no KeyInfo.
                if (!definition.columns().isEmpty())
                    keys.computeIfAbsent(definition.table(), key -> new ArrayList<>())
                            .add(new KeyInfo(definition.name(), definition.kind() == OracleConstraints.Kind.PRIMARY,
                                    definition.columns()));
            }
        // Incoming keys are keyed by parent table, outgoing keys by child table.
        Map<QualifiedName, List<ForeignKeyInfo>> fkIn = new java.util.LinkedHashMap<>();
        // Large requests derive incoming keys from this batch's key definitions; small ones run
        // one query for both directions and file each key under its child and its parent. Entries
        // for tables outside the batch are never read by the final loop.
        if (splitForeignKeys)
            for (var definition : OracleConstraints.referencing(c, batch.scope(), constraintDefs))
                fkIn.computeIfAbsent(definition.parent(), key -> new ArrayList<>()).add(foreignKey(definition));
        else
            for (var fk : smallForeignKeys(c, batch, true)) {
                fkOut.computeIfAbsent(fk.child(), key -> new ArrayList<>()).add(fk);
                fkIn.computeIfAbsent(fk.parent(), key -> new ArrayList<>()).add(fk);
            }
        // Indexes and triggers are read per batch scope, after the constraint indexes are known.
        Map<QualifiedName, List<IndexInfo>> indexes = indexes(c, batch, hasStorageKeys, constraintIndexes);
        Map<QualifiedName, List<TriggerInfo>> triggers = triggers(c, batch);
        // Tables without a shape were not found and get no description.
        for (var t : batch.names()) {
            var shape = shapes.tables().get(t);
            if (shape == null || out.containsKey(t))
                continue;
            out.put(t, new TableDescription(shape, keys.getOrDefault(t, List.of()),
                    fkOut.getOrDefault(t, List.of()), fkIn.getOrDefault(t, List.of()),
                    indexes.getOrDefault(t, List.of()), triggers.getOrDefault(t, List.of()),
                    complete ? checkMap.getOrDefault(t, List.of()) : null,
                    shapes.objectTables().containsKey(t) ? List.of(shapes.objectTables().get(t)) : List.of(),
                    shapes.comments().get(t)));
        }
        return out;
    }

    /**
     * Collects outgoing foreign keys of the requested tables across all batches.
     */
    static List<ForeignKeyInfo> outgoingForeignKeys(Connection c, Collection<QualifiedName> tables) throws SQLException {
        var result = new ArrayList<ForeignKeyInfo>();
        for (OwnerBatch batch : batches(c, tables)) {
            // Like describe, the size test uses the whole request; small requests bind the name
            // array, larger ones read keys from the batch scope.
            if (tables.size() <= TABLE_BATCH_SIZE) {
                result.addAll(smallForeignKeys(c, batch, false));
            } else {
                for (var key : OracleConstraints.foreignKeys(c, batch.scope()))
                    if (complete(key))
                        result.add(foreignKey(key));
            }
        }
        return result;
    }

    /**
     * A key is usable only with a known parent and matching column counts: two child columns
     * against one parent column is rejected.
     */
    private static boolean complete(OracleConstraints.Definition key) {
        return key.parent() != null && !key.columns().isEmpty()
                && key.parentColumns().size() == key.columns().size();
    }

    /**
     * Match type and update rule are fixed values; only the delete rule comes from the catalog.
     */
    private static ForeignKeyInfo foreignKey(OracleConstraints.Definition key) {
        return new ForeignKeyInfo(key.name(), key.table(), key.columns(), key.parent(), key.parentColumns(),
                key.deferrable(), key.initiallyDeferred(), key.enabled(), key.validated(),
                "SIMPLE", key.deleteRule(), "NO ACTION", false);
    }

    /**
     * Binds all batch names, including every requested name of a whole-owner batch, as one object
     * array. With incoming keys the same array fills both filters' parameters.
     */
    private static List<ForeignKeyInfo> smallForeignKeys(Connection c, OwnerBatch batch, boolean includeIncoming)
            throws SQLException {
        var requested = names(c, batch.names());
        var filter = includeIncoming ? OUTGOING + " or " + INCOMING : OUTGOING;
        try (var ps = c.prepareStatement(foreignKeysSql(filter))) {
            ps.setArray(1, requested);
            if (includeIncoming)
                ps.setArray(2, requested);
            return foreignKeys(ps);
        } finally {
            // The array is freed even when preparing or reading fails.
            requested.free();
        }
    }

    /** The foreign key query restricted by the given filter. */
    static String foreignKeysSql(String filter) {
        // The filter text is inserted into the query by OracleForeignKeys.
        return OracleForeignKeys.query(filter);
    }

    /** Reads the SELECT produced by {@link #foreignKeysSql} after array binds are in place. */
    static List<ForeignKeyInfo> foreignKeys(PreparedStatement ps) throws SQLException {
        // Each catalog key maps to ForeignKeyInfo with the same fixed match type and update rule
        // as the constraint-based path.
        return OracleForeignKeys.read(ps).stream().map(OracleCatalog::foreignKey).toList();
    }

    private static ForeignKeyInfo foreignKey(OracleForeignKeys.Key key) {
        return new ForeignKeyInfo(key.name(), key.child(), key.childColumns(), key.parent(), key.parentColumns(),
                key.deferrable(), key.initiallyDeferred(), key.enabled(), key.validated(),
                "SIMPLE", key.deleteRule(), "NO ACTION", false);
    }

    /**
     * True as soon as the storage-tables query returns any row; its rows are not passed through
     * includes, so in a whole-owner batch any of the owner's tables counts.
     */
    private static boolean hasStorageKeys(Connection c, OwnerBatch batch) throws SQLException {
        try (var query = batch.prepare(c, OracleRelations.storageTablesSql(), 2); var rows = query.executeQuery()) {
            return rows.next();
        }
    }

    private static Map<QualifiedName, List<IndexInfo>> indexes(Connection c, OwnerBatch batch,
            boolean hasStorageKeys, Set<QualifiedName> constraintIndexes) throws SQLException {
        var indexes = new java.util.LinkedHashMap<QualifiedName, List<IndexInfo>>();
        // Each index part keeps its column name, or for an expression part the text from
        // indexExpression; the remaining IndexInfo fields are filled with fixed nulls and an empty
        // list.
        for (var definition : OracleIndexes.tables(c, batch.scope(), hasStorageKeys, constraintIndexes)) {
            var parts = definition.parts().stream().map(part -> new IndexPart(
                            part.expression() == null ? part.column()
                                    : indexExpression(part.expression(), part.descending()),
                            part.descending(), null))
                    .toList();
            indexes.computeIfAbsent(definition.table(), key -> new ArrayList<>()).add(new IndexInfo(definition.index().name(),
                    definition.unique(), definition.constraintBacked(), definition.valid(), null, null, parts, List.of()));
        }
        return indexes;
    }

    private static Map<QualifiedName, List<TriggerInfo>> triggers(Connection c, OwnerBatch batch) throws SQLException {
        var triggers = new java.util.LinkedHashMap<QualifiedName, List<TriggerInfo>>();
        for (var state : OracleTriggerCatalog.states(c, batch.scope()))
            triggers.computeIfAbsent(state.table(), key -> new ArrayList<>())
                    .add(new TriggerInfo(state.trigger().name(), state.enabled()));
        // Sorting by trigger name gives each table a stable trigger order.
        triggers.values().forEach(states -> states.sort(java.util.Comparator.comparing(TriggerInfo::name)));
        return triggers;
    }

    /** Preflight: which of the given tables exist. */
    static Set<QualifiedName> existingTables(Connection c, Collection<QualifiedName> tables) throws SQLException {
        // Order follows the batches and, within a batch, the query's rows.
        var result = new java.util.LinkedHashSet<QualifiedName>();
        for (OwnerBatch batch : batches(c, tables)) {
            try (var ps = batch.prepare(c, OracleRelations.existingTablesSql(), 1); var rs = ps.executeQuery()) {
                while (rs.next()) {
                    var name = QualifiedName.of(rs.getString(1), rs.getString(2));
                    // A whole-owner batch selects the owner's whole table list: drop the siblings.
                    if (batch.includes(name))
                        result.add(name);
                }
            }
        }
        return result;
    }

    /** Existing tables, outgoing foreign keys, trigger states and valid indexes for the given tables. */
    static Map<QualifiedName, TargetObjects> targetObjects(Connection c, Collection<QualifiedName> tables,
            Set<QualifiedName> withDroppedIndexes) throws SQLException {
        // Outgoing keys, trigger states and existence cover the requested tables, while valid
        // index names are read only for tables in withDroppedIndexes, batched separately;
        // TargetObjects.byTable joins the four by table.
        var outgoing = outgoingForeignKeys(c, tables);
        var triggerStates = new java.util.LinkedHashMap<QualifiedName, List<TriggerInfo>>();
        for (OwnerBatch batch : batches(c, tables))
            triggerStates.putAll(triggers(c, batch));
        var validIndexes = new java.util.LinkedHashMap<QualifiedName, Set<String>>();
        for (OwnerBatch batch : batches(c, withDroppedIndexes))
            validIndexes.putAll(OracleIndexes.validNames(c, batch.scope()));
        return TargetObjects.byTable(existingTables(c, tables), outgoing, triggerStates, validIndexes);
    }

    /**
     * One statement's share of the scope: an owner plus, unless the owner is scanned whole, the
     * requested slice of its tables. Whole-owner batches bind no name list and drop rows outside the
     * request through {@link #includes}.
     */
    private record OwnerBatch(String owner, List<QualifiedName> names, boolean wholeOwner,
            Set<QualifiedName> wanted) {

        /**
         * Copies the names because batches() passes subList views of a shared list; the set gives
         * includes() constant-time lookups.
         */
        OwnerBatch(String owner, List<QualifiedName> names, boolean wholeOwner) {
            this(owner, List.copyOf(names), wholeOwner, Set.copyOf(names));
        }

        /**
         * A whole-owner scope still carries the requested table names next to the owner.
         */
        OracleTableScope scope() {
            var tables = names.stream().map(QualifiedName::name).toList();
            return wholeOwner ? OracleTableScope.wholeOwner(owner, tables) : OracleTableScope.listed(owner, tables);
        }

        /** Whether a row's table survives the scope: always for sliced batches, only the requested names for whole owners. */
        boolean includes(QualifiedName table) {
            // For a whole-owner batch of owner A requested with A.X only, a row for A.Y returns
            // false; sliced batches return true because their SQL already filtered by name.
            return !wholeOwner || wanted.contains(table);
        }

        /** The shipped statement with its scope bound scopeCount times: owner, then the name list unless whole-owner. */
        PreparedStatement prepare(Connection c, String sql, int scopeCount) throws SQLException {
            // Every scope marker is replaced by "and <column> in (?, ...)" with one placeholder
            // per name, or by nothing for whole-owner batches. Binding then repeats owner and
            // names per marker: with scopeCount 2 and three names, positions 1 and 5 take the
            // owner, 2-4 and 6-8 the names.
            var tables = names.stream().map(QualifiedName::name).toList();
            // $1 is the column named in the scope marker.
            var condition = wholeOwner ? "" : "and $1 in (" + OracleNameList.placeholders(tables.size()) + ")";
            var statement = c.prepareStatement(TABLE_SCOPE.matcher(sql).replaceAll(condition));
            try {
                int bind = 1;
                for (int i = 0; i < scopeCount; i++) {
                    statement.setString(bind++, owner);
                    if (!wholeOwner)
                        bind = OracleNameList.bind(statement, bind, tables);
                }
                return statement;
            } catch (SQLException e) {
                try {
                    statement.close();
                } catch (SQLException cleanup) {
                    e.addSuppressed(cleanup);
                }
                throw e;
            }
        }
    }

    /**
     * Owner-major slices via {@link OwnerBatch}. Owners are never mixed; an owner whose requested
     * share crosses the threshold is batched whole, the rest is sliced into lists of 128 tables.
     */
    private static List<OwnerBatch> batches(Connection c, Collection<QualifiedName> tables) throws SQLException {
        // The LinkedHashSet drops repeated names while keeping first-seen order; names are then
        // grouped by schema.
        var byOwner = new java.util.LinkedHashMap<String, List<QualifiedName>>();
        for (var name : new java.util.LinkedHashSet<>(tables))
            byOwner.computeIfAbsent(name.schema(), k -> new ArrayList<>()).add(name);
        var batches = new ArrayList<OwnerBatch>();
        for (var entry : byOwner.entrySet()) {
            String owner = entry.getKey();
            var names = entry.getValue();
            // Owner tables are counted only when more than 32 names are requested; the long
            // multiply avoids int overflow. Example: 40 names for an owner of 150 tables gives 160
            // >= 150, so the owner is scanned whole; with 200 tables it is sliced.
            if (names.size() > TABLE_BATCH_SIZE && (long) names.size() * WHOLE_OWNER_SHARE >= tableCount(c, owner)) {
                batches.add(new OwnerBatch(owner, names, true));
                continue;
            }
            // Sliced owners are cut into lists of at most 128 names: 300 names give slices of 128,
            // 128 and 44.
            for (int start = 0; start < names.size(); start += 128)
                batches.add(new OwnerBatch(owner, names.subList(start, Math.min(start + 128, names.size())),
                        false));
        }
        return batches;
    }

    /** Counts the owner's tables; consulted only when a request is large enough to matter. */
    private static long tableCount(Connection c, String owner) throws SQLException {
        // Takes the first column of the first row for the given owner.
        try (var ps = c.prepareStatement(Sql.of("table-count"))) {
            ps.setString(1, owner);
            try (var rs = ps.executeQuery()) {
                rs.next();
                return rs.getLong(1);
            }
        }
    }

    /** A descending non-quoted Oracle identifier is stored in internal quoted form; other expressions keep their text. */
    private static String indexExpression(String expression, boolean descending) {
        // Example: descending "\"COL\"" yields COL and "\"A\"\"B\"" yields A"B; ascending parts
        // and unquoted text return the original unstripped expression.
        var text = expression.strip();
        if (descending && text.matches("\"(?:[^\"]|\"\")+\""))
            return text.substring(1, text.length() - 1).replace("\"\"", "\"");
        return expression;
    }

    private static ColumnShape column(ResultSet rs, String expression, boolean complete, String comment)
            throws SQLException {
        // Declared attributes (type name, collation, determinism) and the derived type facts come
        // from the same row.
        var observed = OracleColumns.observe(rs, null);
        var declared = observed.declaration();
        var facts = observed.type();
        String dataType = declared.dataType();
        String generation = rs.getString("generation_type");
        // Virtual columns are computed, except XML and nested collection storage columns.
        boolean computed = "YES".equals(rs.getString("virtual_column"))
                && !OracleTypes.xml(dataType) && rs.getInt("nested_collection") == 0;
        // Computed wins over identity; BY DEFAULT splits on default_on_null, and any other
        // generation value means NONE.
        var g = computed ? Generation.COMPUTED
                : "ALWAYS".equals(generation) ? Generation.IDENTITY_ALWAYS
                : "BY DEFAULT".equals(generation)
                ? ("YES".equals(rs.getString("default_on_null")) ? Generation.IDENTITY_BY_DEFAULT_ON_NULL
                        : Generation.IDENTITY_BY_DEFAULT)
                : Generation.NONE;
        String collation = declared.collation();
        boolean deterministic = Boolean.TRUE.equals(declared.deterministic());
        // A column's expression is reported as its default only when ungenerated and as its
        // generation expression only when computed; identity columns get neither.
        return new ColumnShape(rs.getString("column_name"), facts.valueType(), facts.declared(),
                "Y".equals(rs.getString("nullable")), g, facts.length(), facts.precision(), facts.scale(),
                // Expressions are only reported in complete mode.
                complete
                        ? new com.torneren.tdp.provisioner.spi.model.ColumnExpressions(
                                g == Generation.NONE ? expression : null,
                                g == Generation.COMPUTED ? expression : null)
                        : null,
                new com.torneren.tdp.provisioner.spi.model.ColumnSemantics(collation, deterministic, null,
                        computed ? "VIRTUAL" : null, false, null, false, comment),
                facts.logical());
    }

    /**
     * Preflight privilege check: the privileges missing on the given tables for the session user,
     * plus degrade warnings.
     */
    static Privileges privileges(Connection c, List<QualifiedName> tables,
            boolean target, boolean scnReadable) throws SQLException {
        // Missing entries keep batch order; warnings are deduplicated and keep first-seen order.
        var missing = new ArrayList<String>();
        var warnings = new LinkedHashSet<String>();
        // Session rights are read once and shared by all batches.
        var rights = sessionRights(c);
        for (OwnerBatch batch : batches(c, tables)) {
            var privileges = privilegesBatch(c, batch, target, scnReadable, rights);
            missing.addAll(privileges.missing());
            warnings.addAll(privileges.warnings());
        }
        // Source mode without a readable SCN always warns about flashback, whatever the grants.
        if (!target && !scnReadable)
            warnings.add("NO_FLASHBACK_PRIVILEGE");
        return new Privileges(missing, List.copyOf(warnings));
    }

    /** Session identity and grants are per-session, not per-owner batch. */
    private record SessionRights(String user, Set<String> privileges, Set<String> roles) {
        /**
         * True when the session holds at least one of the named system privileges.
         */
        boolean system(String... anyOf) {
            for (String privilege : anyOf)
                if (privileges.contains(privilege))
                    return true;
            return false;
        }
    }

    /**
     * Rows of kind USER give the session user, PRIVILEGE rows system privileges, and every other
     * kind is taken as a role name. Without a USER row the user stays null and no batch counts as
     * owned.
     */
    private static SessionRights sessionRights(Connection c) throws SQLException {
        String user = null;
        var privileges = new HashSet<String>();
        var roles = new HashSet<String>();
        try (var ps = c.prepareStatement(Sql.of("session-rights")); var rs = ps.executeQuery()) {
            while (rs.next())
                switch (rs.getString("kind")) {
                    case "USER" -> user = rs.getString("name");
                    case "PRIVILEGE" -> privileges.add(rs.getString("name"));
                    default -> roles.add(rs.getString("name"));
                }
        }
        return new SessionRights(user, privileges, roles);
    }

    /**
     * Checks one owner's tables: object grants are read only when the session user is not that
     * owner, and the trigger and index lookups run only in target mode when the matching system
     * privileges are lacking.
     */
    private static Privileges privilegesBatch(Connection c, OwnerBatch batch,
            boolean target, boolean scnReadable, SessionRights rights) throws SQLException {
        var missing = new ArrayList<String>();
        var warnings = new LinkedHashSet<String>();
        boolean owner = batch.owner().equals(rights.user());
        var found = tableNames(c, batch, "privilege-tables");
        var grants = owner ? Map.<String, Set<String>>of() : tableGrants(c, batch);
        boolean anyTrigger = rights.system("ALTER ANY TRIGGER");
        // Index work on other users' tables needs both DROP ANY INDEX and CREATE ANY INDEX plus
        // SELECT_CATALOG_ROLE.
        boolean anyIndex = rights.system("DROP ANY INDEX") && rights.system("CREATE ANY INDEX")
                && rights.roles().contains("SELECT_CATALOG_ROLE");
        var foreignTriggers = target && !anyTrigger ? tableNames(c, batch, "foreign-trigger-tables") : Set.<String>of();
        var foreignIndexes = target && !anyIndex ? tableNames(c, batch, "foreign-index-tables") : Set.<String>of();
        // Starts from scnReadable and turns false when any non-owned table lacks both FLASHBACK
        // ANY TABLE and a FLASHBACK grant.
        boolean allFlashback = scnReadable;
        // The owner's own tables need no grants; other tables need a system privilege or an object grant.
        for (var t : batch.names()) {
            // Existing tables are checked first; missing ones are listed after this loop.
            if (!found.contains(t.name()))
                continue; // reported as a missing table below
            var granted = grants.getOrDefault(t.name(), Set.of());
            // SELECT or READ as either a system privilege or an object grant satisfies read
            // access.
            if (!owner && !rights.system("SELECT ANY TABLE", "READ ANY TABLE")
                    && !granted.contains("SELECT") && !granted.contains("READ"))
                missing.add("SELECT " + t);
            // Source mode checks only read and flashback access.
            if (!target) {
                if (!owner && !rights.system("FLASHBACK ANY TABLE") && !granted.contains("FLASHBACK"))
                    allFlashback = false;
                continue;
            }
            // Example: a non-owner with only SELECT and INSERT grants and no system privileges is
            // missing UPDATE, DELETE and ALTER on that table.
            for (var p : List.of("INSERT", "UPDATE", "DELETE", "ALTER"))
                if (!owner && !rights.system(p + " ANY TABLE") && !granted.contains(p))
                    missing.add(p + " " + t);
            // A table listed by the foreign-trigger query becomes a missing requirement, not a
            // warning.
            if (foreignTriggers.contains(t.name()))
                missing.add("ALTER ANY TRIGGER for " + t);
            // truncating another user's table needs DROP ANY TABLE
            if (!owner && !rights.system("DROP ANY TABLE"))
                warnings.add("NO_TRUNCATE_PRIVILEGE");
            if (foreignIndexes.contains(t.name()))
                warnings.add("NO_INDEX_PRIVILEGE");
        }
        // Tables the privilege query did not find are reported once as missing tables.
        for (var t : batch.names())
            if (!found.contains(t.name()))
                missing.add("TABLE " + t);
        // Added per batch; the outer LinkedHashSet keeps a single copy.
        if (!target && !allFlashback)
            warnings.add("NO_FLASHBACK_PRIVILEGE");
        return new Privileges(missing, List.copyOf(warnings));
    }

    /** One statement's bound-scope result set: the table-name column, constrained to the batch. */
    private static Set<String> tableNames(Connection c, OwnerBatch batch, String statement) throws SQLException {
        // Reads the first column as table names of the batch owner, keeping only requested names
        // for whole-owner batches.
        var names = new HashSet<String>();
        try (var ps = batch.prepare(c, Sql.of(statement), 1); var rs = ps.executeQuery()) {
            while (rs.next()) {
                var name = rs.getString(1);
                if (batch.includes(QualifiedName.of(batch.owner(), name)))
                    names.add(name);
            }
        }
        return names;
    }

    private static Map<String, Set<String>> tableGrants(Connection c, OwnerBatch batch) throws SQLException {
        // Maps table name to the set of object privileges granted on it; lookups in
        // privilegesBatch use only requested names.
        var grants = new HashMap<String, Set<String>>();
        try (var ps = batch.prepare(c, Sql.of("table-grants"), 1); var rs = ps.executeQuery()) {
            while (rs.next())
                grants.computeIfAbsent(rs.getString(1), k -> new HashSet<>()).add(rs.getString(2));
        }
        return grants;
    }

    /** Every foreign key referencing the table. */
    static List<Reference> references(Connection c, QualifiedName table) throws SQLException {
        // Binds the parent's schema and name; a key counts as validated only when the column reads
        // exactly VALIDATED.
        var out = new ArrayList<Reference>();
        try (var ps = c.prepareStatement(Sql.of("references"))) {
            ps.setString(1, table.schema());
            ps.setString(2, table.name());
            try (var rs = ps.executeQuery()) {
                while (rs.next())
                    out.add(new Reference(QualifiedName.of(rs.getString("child_schema"), rs.getString("child_table")),
                            rs.getString("key_name"), "VALIDATED".equals(rs.getString("validated"))));
            }
        }
        return out;
    }

    /** Observed owners of a trigger with the given name on the table. */
    static List<String> triggerOwners(Connection c, QualifiedName table, String trigger) throws SQLException {
        // Binds table schema, table name and trigger name, in that order; every returned row adds
        // one owner.
        var out = new ArrayList<String>();
        try (var ps = c.prepareStatement(Sql.of("trigger-owners"))) {
            ps.setString(1, table.schema());
            ps.setString(2, table.name());
            ps.setString(3, trigger);
            try (var rs = ps.executeQuery()) {
                while (rs.next())
                    out.add(rs.getString(1));
            }
        }
        return out;
    }

    /** Observed owner of the named index on the table, or null. */
    static String indexOwner(Connection c, QualifiedName table, String index) throws SQLException {
        // Only the first row is read; no row gives null.
        try (var ps = c.prepareStatement(Sql.of("index-owner"))) {
            ps.setString(1, table.schema());
            ps.setString(2, table.name());
            ps.setString(3, index);
            try (var rs = ps.executeQuery()) {
                return rs.next() ? rs.getString(1) : null;
            }
        }
    }

    /** Builds an ODCIOBJECTLIST of (schema, table) pairs from the names. */
    static Array names(Connection c, List<QualifiedName> tables) throws SQLException {
        // Each element is a SYS.ODCIOBJECT struct of schema and name in list order; the caller
        // frees the returned array, as smallForeignKeys does.
        var pairs = new Object[tables.size()];
        for (int i = 0; i < pairs.length; i++)
            pairs[i] = c.createStruct("SYS.ODCIOBJECT", new Object[] { tables.get(i).schema(), tables.get(i).name() });
        return c.unwrap(OracleConnection.class).createOracleArray("SYS.ODCIOBJECTLIST", pairs);
    }
}
