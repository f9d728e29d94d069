package com.torneren.tdp.provisioner.spi.target;

import com.torneren.tdp.dbmodel.types.QualifiedName;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The structural target state of one table: its outgoing foreign keys, its
 * triggers and its valid indexes.
 */
public record TargetObjects(
        List<ForeignKeyInfo> foreignKeys,
        List<TriggerInfo> triggers,
        Set<String> validIndexes
) {
    public TargetObjects {
        foreignKeys = List.copyOf(foreignKeys);
        triggers = List.copyOf(triggers);
        // Set.copyOf drops duplicate index names and throws on null.
        validIndexes = Set.copyOf(validIndexes);
    }

    /**
     * Splits a scan-wide capture per table: the foreign keys under their child, the
     * triggers and the valid indexes of each table; missing entries are empty.
     */
    public static Map<QualifiedName, TargetObjects> byTable(
            Collection<QualifiedName> tables,
            List<ForeignKeyInfo> foreignKeys,
            Map<QualifiedName, List<TriggerInfo>> triggers,
            Map<QualifiedName, Set<String>> validIndexes) {
        Map<QualifiedName, List<ForeignKeyInfo>> outgoing = new LinkedHashMap<>();
        for (ForeignKeyInfo fk : foreignKeys) {
            // Keys are grouped under their child table in input order; a key whose child is not
            // among the requested tables ends up in no entry.
            outgoing.computeIfAbsent(fk.child(), t -> new ArrayList<>()).add(fk);
        }
        Map<QualifiedName, TargetObjects> result = new LinkedHashMap<>();
        for (QualifiedName table : tables) {
            // Every requested table gets an entry, with empty collections where the capture has
            // nothing for it.
            result.put(table, new TargetObjects(
                    outgoing.getOrDefault(table, List.of()),
                    triggers.getOrDefault(table, List.of()),
                    validIndexes.getOrDefault(table, Set.of())));
        }
        return result;
    }
}
