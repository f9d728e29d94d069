/*
 * Reads PostgreSQL catalog facts for a chosen set of tables and assembles them into provisioning
 * descriptions. describe collects column shapes, key and foreign-key constraints, indexes and
 * triggers. When complete is set it also collects check constraints, write rules and table
 * comments, then joins everything per table in the order the names were given. targetObjects and
 * privileges serve the target side: the first gathers existing tables, outgoing foreign keys,
 * trigger states and valid index names, and the second reports missing privileges as strings.
 * Every query here receives the table list through bindNames.
 */
package com.torneren.tdp.provisioner.connector.postgres;

import com.torneren.tdp.dbcatalog.postgres.PostgresColumns;
import com.torneren.tdp.dbcatalog.postgres.PostgresConstraints;
import com.torneren.tdp.dbcatalog.postgres.PostgresIndexes;
import com.torneren.tdp.dbcatalog.postgres.PostgresRelations;
import com.torneren.tdp.dbcatalog.postgres.PostgresTriggerCatalog;
import com.torneren.tdp.dbmodel.engine.TypeFacts;
import com.torneren.tdp.dbmodel.schema.ColumnModel;
import com.torneren.tdp.dbmodel.schema.IndexPart;
import com.torneren.tdp.dbmodel.types.QualifiedName;
import com.torneren.tdp.provisioner.spi.Privileges;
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
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/** Bounded PostgreSQL catalog snapshots for selected provisioning tables. */
final class PostgresCatalog {
    private PostgresCatalog() {
    }

    /**
     * Reads column, constraint, index and trigger facts for several tables.
     */
    static Map<QualifiedName, TableDescription> describe(
            Connection c, Collection<QualifiedName> tables) throws SQLException {
        // Partial mode: checks come back as null, no write rules are read and table comments stay
        // absent.
        return describe(c, tables, false);
    }

    static Map<QualifiedName, TableDescription> describe(
            Connection c, Collection<QualifiedName> tables, boolean complete)
            throws SQLException {
        // The names are copied once so that every catalog read and the final loop see the same
        // list in the same order.
        List<QualifiedName> names = List.copyOf(tables);
        Columns columns = columns(c, names, complete);
        Map<QualifiedName, List<KeyInfo>> keys = new LinkedHashMap<>();
        Map<QualifiedName, List<CheckInfo>> checks = new LinkedHashMap<>();
        Map<QualifiedName, List<ForeignKeyInfo>> outgoing = new LinkedHashMap<>();
        Map<QualifiedName, List<ForeignKeyInfo>> incoming = new LinkedHashMap<>();
        // A single pass sorts constraints by kind, and kinds other than the four handled are
        // ignored. Keys and checks are grouped under the table that declares them.
        for (PostgresConstraints.Definition fact : PostgresConstraints.tables(c, names, complete)) {
            switch (fact.kind()) {
                case PRIMARY, UNIQUE -> keys.computeIfAbsent(fact.table(), k -> new ArrayList<>())
                        .add(new KeyInfo(fact.name(),
                                fact.kind() == PostgresConstraints.Kind.PRIMARY,
                                fact.columns(), fact.nullsNotDistinct()));
                case CHECK -> checks.computeIfAbsent(fact.table(), k -> new ArrayList<>())
                        .add(new CheckInfo(fact.name(), fact.expression(),
                                fact.enforced(), fact.validated(), true));
                case FOREIGN -> {
                    // A foreign key whose parent did not resolve is dropped from both the outgoing
                    // and the incoming lists.
                    if (fact.parent() == null) {
                        continue;
                    }
                    ForeignKeyInfo key = foreignKey(fact);
                    // Each key is stored twice, under its child for outgoing and under its parent
                    // for incoming. Incoming therefore holds only keys that this constraint read
                    // returned. Parents outside the requested names are collected but never appear
                    // in the output.
                    outgoing.computeIfAbsent(key.child(), k -> new ArrayList<>()).add(key);
                    incoming.computeIfAbsent(key.parent(), k -> new ArrayList<>()).add(key);
                }
                default -> {
                }
            }
        }
        Map<QualifiedName, List<IndexInfo>> indexes = indexes(c, names);
        Map<QualifiedName, List<TriggerInfo>> triggers = triggers(c, names);
        Map<QualifiedName, List<WriteRule>> writeRules = new LinkedHashMap<>();
        // Write rules are read only in complete mode, using the write-rules query bound with the
        // two name arrays.
        if (complete) {
            try (PreparedStatement ps = c.prepareStatement(partitionQuery("write-rules"))) {
                bindNames(c, ps, 1, names);
                try (ResultSet rs = ps.executeQuery()) {
                    while (rs.next()) {
                        writeRules.computeIfAbsent(QualifiedName.of(rs.getString("schema_name"),
                                rs.getString("table_name")), k -> new ArrayList<>())
                                .add(new WriteRule(rs.getString("rule_kind"),
                                        rs.getString("rule_name"), rs.getString("definition")));
                    }
                }
            }
        }
        Map<QualifiedName, TableDescription> out = new LinkedHashMap<>();
        // The output follows the given order. A requested table with no column observations is
        // left out instead of being mapped to an empty description.
        for (QualifiedName t : names) {
            TableShape shape = columns.tables().get(t);
            if (shape == null) {
                continue;
            }
            // A null check list, rather than an empty one, tells callers that checks were not
            // read. The comment is null whenever complete is false.
            out.put(t, new TableDescription(shape, keys.getOrDefault(t, List.of()),
                    outgoing.getOrDefault(t, List.of()), incoming.getOrDefault(t, List.of()),
                    indexes.getOrDefault(t, List.of()), triggers.getOrDefault(t, List.of()),
                    complete ? checks.getOrDefault(t, List.of()) : null,
                    writeRules.getOrDefault(t, List.of()), columns.comments().get(t)));
        }
        return out;
    }

    /**
     * Pairs the shapes with the table comments, which are filled only in complete mode.
     */
    private record Columns(
            Map<QualifiedName, TableShape> tables, Map<QualifiedName, String> comments
    ) {
    }

    /** Reads the column shapes of the given tables. */
    static Map<QualifiedName, TableShape> shapes(
            Connection c, Collection<QualifiedName> tables) throws SQLException {
        return columns(c, List.copyOf(tables), false).tables();
    }

    private static Columns columns(
            Connection c, List<QualifiedName> names, boolean complete) throws SQLException {
        // Empty input returns at once without touching the connection.
        if (names.isEmpty()) {
            return new Columns(Map.of(), Map.of());
        }
        Map<QualifiedName, List<ColumnShape>> columns = new LinkedHashMap<>();
        Map<QualifiedName, String> comments = new LinkedHashMap<>();
        HashSet<QualifiedName> partitioned = new HashSet<>();
        // Observations arrive one per column and are appended under their table, so column order
        // follows observation order. A table counts as partitioned if any of its observations says
        // so.
        for (PostgresColumns.Observation observed : PostgresColumns.tables(c, names, complete)) {
            QualifiedName table = observed.table();
            if (observed.partitioned()) {
                partitioned.add(table);
            }
            if (complete) {
                // The comment is stored for every observation, so for a given table the last one
                // wins.
                comments.put(table, observed.tableComment());
            }
            ColumnModel column = observed.column();
            TypeFacts type = observed.type();
            columns.computeIfAbsent(table, k -> new ArrayList<>()).add(ColumnShape.fromCatalog(
                    column, type.length(), type.precision(), type.scale(),
                    new ColumnSemantics(observed.collationSignature(),
                            observed.deterministic(), observed.enumLabels(),
                            observed.generatedMode(), column.domain(), null,
                            column.builtIn(), column.comment(), observed.sequence())));
        }
        var shapes = new LinkedHashMap<QualifiedName, TableShape>();
        columns.forEach((name, cols) -> shapes.put(name,
                new TableShape(name, cols, partitioned.contains(name))));
        return new Columns(shapes, comments);
    }

    /** Reads the foreign keys declared on the given tables whose parent is known. */
    static List<ForeignKeyInfo> outgoingForeignKeys(
            Connection c, List<QualifiedName> names) throws SQLException {
        // Uses the same unresolved-parent filter as describe, so both paths drop the same keys.
        return PostgresConstraints.outgoing(c, names).stream()
                .filter(fact -> fact.parent() != null)
                .map(PostgresCatalog::foreignKey).toList();
    }

    private static ForeignKeyInfo foreignKey(
            PostgresConstraints.Definition fact) {
        return new ForeignKeyInfo(fact.name(), fact.table(), fact.columns(),
                fact.parent(), fact.parentColumns(), fact.deferrable(),
                fact.initiallyDeferred(), fact.enabled(), fact.validated(),
                fact.match(), fact.onDelete(), fact.onUpdate(), fact.period());
    }

    private static Map<QualifiedName, List<IndexInfo>> indexes(
            Connection c, List<QualifiedName> names) throws SQLException {
        Map<QualifiedName, List<IndexInfo>> indexes = new LinkedHashMap<>();
        for (PostgresIndexes.Definition definition : PostgresIndexes.tables(c, names)) {
            var parts = new ArrayList<IndexPart>();
            var included = new ArrayList<String>();
            for (PostgresIndexes.Part part : definition.parts()) {
                // INCLUDE columns are kept apart from the key parts. A key part with no column
                // name is an expression part and stores the expression text instead.
                if (part.included()) {
                    included.add(part.column());
                } else {
                    parts.add(new IndexPart(part.column() == null
                            ? part.expression() : part.column(),
                            part.descending(), null));
                }
            }
            // An index is marked constraint-backed when it has a backing constraint. It counts as
            // usable only when it is both valid and ready.
            indexes.computeIfAbsent(definition.table(), key -> new ArrayList<>())
                    .add(new IndexInfo(definition.name(), definition.unique(),
                            definition.backingConstraint() != null,
                            definition.valid() && definition.ready(),
                            definition.predicate(), definition.method(), parts, included));
        }
        return indexes;
    }

    private static Map<QualifiedName, List<TriggerInfo>> triggers(
            Connection c, List<QualifiedName> names) throws SQLException {
        Map<QualifiedName, List<TriggerInfo>> triggers = new LinkedHashMap<>();
        for (PostgresTriggerCatalog.Definition trigger
                : PostgresTriggerCatalog.tables(c, names)) {
            triggers.computeIfAbsent(trigger.table(), key -> new ArrayList<>())
                    .add(new TriggerInfo(trigger.name(), trigger.enabled(),
                            trigger.constraintTrigger(), trigger.firingMode(),
                            trigger.partition()));
        }
        return triggers;
    }

    /** Returns those of the given tables that exist. */
    static Set<QualifiedName> existingTables(
            Connection c, Collection<QualifiedName> tables) throws SQLException {
        return PostgresRelations.existingTables(c, List.copyOf(tables));
    }

    /**
     * Reads the existing tables, foreign keys, triggers and, for tables with dropped
     * indexes, the valid index names of the target.
     */
    static Map<QualifiedName, TargetObjects> targetObjects(
            Connection c, Collection<QualifiedName> tables,
            Set<QualifiedName> withDroppedIndexes) throws SQLException {
        // Empty input returns without any query. Otherwise four separate catalog reads follow:
        // foreign keys, triggers, valid index names and existing tables.
        if (tables.isEmpty()) {
            return Map.of();
        }
        List<QualifiedName> names = List.copyOf(tables);
        List<ForeignKeyInfo> outgoing = outgoingForeignKeys(c, names);
        Map<QualifiedName, List<TriggerInfo>> triggerStates = triggers(c, names);
        // Valid index names are looked up only for the tables in withDroppedIndexes, which need
        // not match tables.
        Map<QualifiedName, Set<String>> validIndexes =
                PostgresIndexes.validNames(c, List.copyOf(withDroppedIndexes));
        return TargetObjects.byTable(existingTables(c, tables), outgoing,
                triggerStates, validIndexes);
    }

    private static String partitionQuery(String query) {
        return PostgresTriggerCatalog.withPartitionTree(Sql.of(query));
    }

    /**
     * Lists missing privileges: reading for sources, writing and ownership of the
     * tables and their partitions for targets.
     */
    static Privileges privileges(Connection c, List<QualifiedName> tables, boolean target)
            throws SQLException {
        // Each missing privilege is a single string, such as "OWNER " followed by the table. The
        // same "USAGE schema" entry can appear once for every table in that schema.
        List<String> missing = new ArrayList<>();
        Set<QualifiedName> found = new HashSet<>();
        try (PreparedStatement ps = c.prepareStatement(Sql.of("privileges"))) {
            bindNames(c, ps, 1, tables);
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    QualifiedName t = QualifiedName.of(rs.getString("schema_name"),
                            rs.getString("table_name"));
                    found.add(t);
                    // A source needs schema usage. When table-level SELECT is missing, it also
                    // needs SELECT on each unreadable column the query reports, and a null column
                    // array adds no entries.
                    if (!target) {
                        if (!rs.getBoolean("can_use_schema")) {
                            missing.add("USAGE " + t.schema());
                        }
                        if (!rs.getBoolean("can_select")) {
                            for (String column : strings(rs.getArray("unreadable_columns"))) {
                                missing.add("SELECT " + t + "." + column);
                            }
                        }
                    } else {
                        // A target needs all four DML privileges and ownership of the table, each
                        // reported separately, for example "DELETE " followed by the table.
                        for (String p : List.of("select", "insert", "update", "delete")) {
                            if (!rs.getBoolean("can_" + p)) {
                                missing.add(p.toUpperCase(Locale.ROOT) + " " + t);
                            }
                        }
                        if (!rs.getBoolean("is_owner")) {
                            missing.add("OWNER " + t);
                        }
                    }
                }
            }
        }
        // A requested table that produced no result row is reported as TABLE, in either mode.
        for (QualifiedName t : tables) {
            if (!found.contains(t)) {
                missing.add("TABLE " + t);
            }
        }
        // Partition checks run only for a target that has passed every table-level check, so a
        // failing target reports its table problems alone.
        if (target && missing.isEmpty()) {
            try (PreparedStatement ps =
                    c.prepareStatement(partitionQuery("partition-trigger-privileges"))) {
                bindNames(c, ps, 1, tables);
                try (ResultSet rs = ps.executeQuery()) {
                    while (rs.next()) {
                        QualifiedName partition = QualifiedName.of(rs.getString("schema_name"),
                                rs.getString("table_name"));
                        if (!rs.getBoolean("can_use_schema")) {
                            missing.add("USAGE " + partition.schema());
                        }
                        if (!rs.getBoolean("is_owner")) {
                            missing.add("OWNER " + partition);
                        }
                    }
                }
            }
        }
        return new Privileges(missing, List.of());
    }

    /**
     * Binds two parallel text arrays, schemas at position at and names at at + 1. Each query thus
     * takes the table list as two parameters, and element i of both arrays names the same table.
     */
    static void bindNames(Connection c, PreparedStatement ps, int at,
            List<QualifiedName> names) throws SQLException {
        ps.setArray(at, c.createArrayOf("text",
                names.stream().map(QualifiedName::schema).toArray()));
        ps.setArray(at + 1, c.createArrayOf("text",
                names.stream().map(QualifiedName::name).toArray()));
    }

    /**
     * A SQL NULL array becomes an empty list. Otherwise the driver's array is cast to String[].
     */
    private static List<String> strings(Array array) throws SQLException {
        return array == null ? List.of() : List.of((String[]) array.getArray());
    }
}
