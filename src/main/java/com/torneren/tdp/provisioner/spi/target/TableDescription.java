package com.torneren.tdp.provisioner.spi.target;

import com.torneren.tdp.dbmodel.engine.DefaultRules;
import com.torneren.tdp.dbmodel.types.QualifiedName;
import com.torneren.tdp.provisioner.spi.model.ColumnShape;
import com.torneren.tdp.provisioner.spi.model.TableShape;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

/**
 * The description of one table: its shape plus keys, foreign keys, indexes,
 * triggers, checks and write rules.
 *
 * <p>{@code checks} is null when the engine did not report them, distinguishable
 * from a reported empty list.
 */
public record TableDescription(
        TableShape shape,
        List<KeyInfo> keys,
        List<ForeignKeyInfo> outgoing,
        List<ForeignKeyInfo> incoming,
        List<IndexInfo> indexes,
        List<TriggerInfo> triggers,
        List<CheckInfo> checks,
        List<WriteRule> writeRules,
        /** The table comment; null when the engine reported none. */
        String comment
) {
    public TableDescription(TableShape shape, List<KeyInfo> keys, List<ForeignKeyInfo> outgoing,
                            List<ForeignKeyInfo> incoming, List<IndexInfo> indexes,
                            List<TriggerInfo> triggers, List<CheckInfo> checks) {
        // Delegates with no write rules and, through the next constructor, a null comment.
        this(shape, keys, outgoing, incoming, indexes, triggers, checks, List.of());
    }

    /** The comment-less form, for engines that report none. */
    public TableDescription(TableShape shape, List<KeyInfo> keys, List<ForeignKeyInfo> outgoing,
                            List<ForeignKeyInfo> incoming, List<IndexInfo> indexes,
                            List<TriggerInfo> triggers, List<CheckInfo> checks,
                            List<WriteRule> writeRules) {
        this(shape, keys, outgoing, incoming, indexes, triggers, checks, writeRules, null);
    }

    /** The form without checks; reports an empty check list. */
    public TableDescription(TableShape shape, List<KeyInfo> keys, List<ForeignKeyInfo> outgoing,
                            List<ForeignKeyInfo> incoming, List<IndexInfo> indexes,
                            List<TriggerInfo> triggers) {
        this(shape, keys, outgoing, incoming, indexes, triggers, List.of());
    }

    public TableDescription {
        keys = List.copyOf(keys);
        outgoing = List.copyOf(outgoing);
        incoming = List.copyOf(incoming);
        indexes = List.copyOf(indexes);
        triggers = List.copyOf(triggers);
        // Null is kept so that unreported checks stay distinct from an empty list; every other
        // list is copied and must be non-null.
        checks = checks == null ? null : List.copyOf(checks);
        writeRules = List.copyOf(writeRules);
    }

    /** The primary key, when the table has one. */
    public Optional<KeyInfo> primaryKey() {
        // Returns the first primary key in list order; nothing here checks that only one is marked
        // primary.
        return keys.stream().filter(KeyInfo::primary).findFirst();
    }

    /**
     * The sequences that column defaults draw from, per table and column, as the
     * given rules classify each default expression. Tables without a description
     * are skipped.
     */
    public static Map<QualifiedName, Map<String, QualifiedName>> sequenceDefaults(
            Collection<QualifiedName> tables,
            Map<QualifiedName, TableDescription> descriptions,
            DefaultRules defaults) {
        Map<QualifiedName, Map<String, QualifiedName>> out = new LinkedHashMap<>();
        for (QualifiedName table : tables) {
            TableDescription description = descriptions.get(table);
            // A listed table without a description gets no entry in the result.
            if (description == null) continue;
            for (ColumnShape column : description.shape().columns()) {
                // Columns without expression metadata have no default to classify.
                if (column.expressions() == null) continue;
                // The table's schema goes to the rules along with the default; a null result means
                // the default draws from no sequence.
                QualifiedName sequence = defaults.nextvalSequence(
                        column.expressions().defaultExpression(), table.schema());
                if (sequence != null) {
                    // A table gets an entry only once one of its columns yields a sequence, so
                    // tables without sequence defaults are absent rather than mapped to an empty
                    // map. Order follows the given tables and their columns.
                    out.computeIfAbsent(table, k -> new LinkedHashMap<>())
                            .put(column.name(), sequence);
                }
            }
        }
        return out;
    }
}
