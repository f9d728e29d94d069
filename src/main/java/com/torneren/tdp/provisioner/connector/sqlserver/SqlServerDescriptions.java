/*
 * Builds provisioning descriptions for requested SQL Server tables from catalog listings. describe
 * groups the requested names by schema and loads each schema's relations, columns, indexes,
 * foreign keys, checks and triggers once. It then filters those listings per table and maps the
 * rows through shape, key, foreignKey and index into a TableDescription. The returned map keeps
 * insertion order: schemas in the order they first appear, and tables in catalog relation order.
 * Requested names that are missing from the catalog, or whose kind is not "U", are left out, so
 * the map can hold fewer entries than requested.
 */
package com.torneren.tdp.provisioner.connector.sqlserver;

import com.torneren.tdp.dbcatalog.sqlserver.SqlServerCatalog;
import com.torneren.tdp.dbmodel.engine.TypeFacts;
import com.torneren.tdp.dbmodel.schema.ColumnModel;
import com.torneren.tdp.dbmodel.schema.IndexPart;
import com.torneren.tdp.dbmodel.types.QualifiedName;
import com.torneren.tdp.provisioner.spi.model.ColumnSemantics;
import com.torneren.tdp.provisioner.spi.model.ColumnShape;
import com.torneren.tdp.provisioner.spi.model.TableShape;
import com.torneren.tdp.provisioner.spi.target.CheckInfo;
import com.torneren.tdp.provisioner.spi.target.ForeignKeyInfo;
import com.torneren.tdp.provisioner.spi.target.IndexInfo;
import com.torneren.tdp.provisioner.spi.target.KeyInfo;
import com.torneren.tdp.provisioner.spi.target.TableDescription;
import com.torneren.tdp.provisioner.spi.target.TriggerInfo;
import com.torneren.tdp.provisioner.spi.target.WriteRule;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/** Materializes cataloged SQL Server state into neutral provisioning descriptions. */
final class SqlServerDescriptions {
    private SqlServerDescriptions() {
    }

    static Map<QualifiedName, TableDescription> describe(SqlServerCatalog catalog, Collection<QualifiedName> tables)
            throws SQLException {
        // Set.copyOf drops duplicate names and throws NullPointerException if any element is null.
        Set<QualifiedName> selected = Set.copyOf(tables);
        LinkedHashMap<QualifiedName, TableDescription> result = new LinkedHashMap<>();
        for (String schema : tables.stream().map(QualifiedName::schema).distinct().toList()) {
            List<SqlServerCatalog.Relation> relations = catalog.relations(schema).stream()
                    .filter(r -> r.kind().equals("U") && selected.contains(r.table())).toList();
            // Returning early here means a schema with no matching tables never triggers the other
            // five catalog queries.
            if (relations.isEmpty()) {
                continue;
            }
            List<SqlServerCatalog.Column> columns = catalog.columns(schema);
            List<SqlServerCatalog.Index> indexes = catalog.indexes(schema);
            List<SqlServerCatalog.ForeignKey> relationships = catalog.foreignKeys(schema);
            List<SqlServerCatalog.Check> checks = catalog.checks(schema);
            List<SqlServerCatalog.Trigger> triggers = catalog.triggers(schema);
            for (SqlServerCatalog.Relation relation : relations) {
                QualifiedName table = relation.table();
                TableShape shape = new TableShape(table, columns.stream().filter(c -> c.table().equals(table))
                        .map(SqlServerDescriptions::shape).toList());
                List<SqlServerCatalog.Index> tableIndexes = indexes.stream().filter(i -> i.table().equals(table)).toList();
                // Keys come only from indexes backed by a constraint, so a plain index appears in
                // the index list but never as a key.
                List<KeyInfo> keys = tableIndexes.stream().filter(i -> i.constraint() != null).map(SqlServerDescriptions::key).toList();
                List<ForeignKeyInfo> outgoing = relationships.stream().filter(k -> k.table().equals(table)).map(SqlServerDescriptions::foreignKey).toList();
                // Incoming keys are found only in this schema's foreign-key listing, the same list
                // used for outgoing keys.
                List<ForeignKeyInfo> incoming = relationships.stream().filter(k -> k.parent().equals(table)).map(SqlServerDescriptions::foreignKey).toList();
                List<CheckInfo> checkInfos = checks.stream().filter(c -> c.table().equals(table))
                        .map(c -> new CheckInfo(c.name(), c.expression(), c.enabled(), c.trusted(), c.expression() != null)).toList();
                List<TriggerInfo> triggerInfos = triggers.stream().filter(t -> t.table().equals(table))
                        .map(t -> new TriggerInfo(t.name(), t.enabled(), false, t.enabled() ? "ENABLED" : "DISABLED")).toList();
                List<WriteRule> rules = new ArrayList<>();
                // A nonzero temporal type is recorded as its decimal text, so a value of 2 becomes
                // "2".
                if (relation.temporalType() != 0) {
                    rules.add(new WriteRule("TEMPORAL", table.name(), Integer.toString(relation.temporalType())));
                }
                if (relation.rowSecurity()) {
                    rules.add(new WriteRule("ROW_SECURITY", table.name(), "enabled"));
                }
                if (relation.memoryOptimized()) {
                    rules.add(new WriteRule("MEMORY_OPTIMIZED", table.name(), "enabled"));
                }
                result.put(table, new TableDescription(shape, keys, outgoing, incoming,
                        tableIndexes.stream().map(SqlServerDescriptions::index).toList(), triggerInfos,
                        checkInfos, rules, relation.comment()));
            }
        }
        return result;
    }

    private static ColumnShape shape(SqlServerCatalog.Column column) {
        ColumnModel model = column.model();
        TypeFacts type = column.type();
        // Because && binds tighter than ||, the second argument is true when the collation is
        // null, or when the type is fixed and the collation ends in _BIN2 or _BIN2_UTF8. For
        // example, a fixed type with "Latin1_General_BIN2" gives true. The generation text is null
        // for writable columns, "ROWVERSION" for the rowversion native type, and "COMPUTED"
        // otherwise.
        ColumnSemantics semantics = new ColumnSemantics(model.collation(),
                model.collation() == null || type.logical().fixed() && model.collation().matches(".*_BIN2(?:_UTF8)?"), null,
                model.generation().writable() ? null : model.nativeType().equals("rowversion") ? "ROWVERSION" : "COMPUTED",
                model.domain(), model.characterSet(), model.builtIn(), model.comment(), column.defaultSequence());
        return ColumnShape.fromCatalog(model, type.length(), type.precision(), type.scale(), semantics);
    }

    private static KeyInfo key(SqlServerCatalog.Index index) {
        // Only columns with a positive ordinal that are not included columns count as key columns.
        List<String> columns = index.columns().stream().filter(c -> c.ordinal() > 0 && !c.included())
                .map(SqlServerCatalog.IndexColumn::name).toList();
        // The last argument is the negation of primary, so it is true for every non-primary
        // constraint.
        return new KeyInfo(index.constraint(), index.primary(), columns, !index.primary());
    }

    private static ForeignKeyInfo foreignKey(SqlServerCatalog.ForeignKey key) {
        // Match type is fixed at "SIMPLE" and the remaining boolean flags are fixed at false; only
        // the enabled and trusted states come from the catalog.
        return new ForeignKeyInfo(key.name(), key.table(), key.columns(), key.parent(), key.parentColumns(), false, false,
                key.enabled(), key.trusted(), "SIMPLE", key.onDelete(), key.onUpdate(), false);
    }

    private static IndexInfo index(SqlServerCatalog.Index index) {
        var keys = index.columns().stream().filter(c -> c.ordinal() > 0 && !c.included()).toList();
        // When no column qualifies as a key column, every listed column becomes a part, and the
        // include list below is left empty.
        var parts = (keys.isEmpty() ? index.columns() : keys).stream()
                .map(c -> new IndexPart(c.name(), c.descending(), null)).toList();
        var include = keys.isEmpty() ? List.<String>of()
                : index.columns().stream().filter(SqlServerCatalog.IndexColumn::included).map(SqlServerCatalog.IndexColumn::name).toList();
        return new IndexInfo(index.name(), index.unique(), index.constraint() != null, index.enabled(),
                index.predicate(), index.method().equals("NONCLUSTERED") ? "btree" : index.method(), parts, include);
    }
}
