package com.torneren.tdp.provisioner.core.compile;

import com.torneren.tdp.dbmodel.types.LogicalType;
import com.torneren.tdp.dbmodel.types.QualifiedName;
import com.torneren.tdp.provisioner.core.plan.PlanVersion;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * The compiled, executable form of a masking definition: its tables, links, orders, cycles, sequences
 * and warnings.
 */
public record ExecutionPlan(
        PlanVersion version, String fingerprint, long rowBudget, long sampleSeed,
        Map<UUID, TablePlan> tables, List<LinkPlan> links,
        List<UUID> emptyOrder, List<UUID> loadOrder, List<CyclePlan> cycles,
        List<SequencePlan> sequences, List<Problem> warnings) {

    public ExecutionPlan {
        // The LinkedHashMap copy keeps the caller's table order, which targetTypes walks.
        tables = Collections.unmodifiableMap(new LinkedHashMap<>(tables));
        // List.copyOf rejects null lists and null elements, so every list component must be given,
        // even if empty.
        links = List.copyOf(links);
        emptyOrder = List.copyOf(emptyOrder);
        loadOrder = List.copyOf(loadOrder);
        cycles = List.copyOf(cycles);
        sequences = List.copyOf(sequences);
        warnings = List.copyOf(warnings);
    }

    /**
     * Throws rather than returning null for an id not in the plan.
     */
    public TablePlan table(UUID id) {
        var t = tables.get(id);
        if (t == null) {
            throw new IllegalArgumentException("No table " + id + " in the plan");
        }
        return t;
    }

    /**
     * Linear scan; if two links share an id, the first wins.
     */
    public LinkPlan link(UUID id) {
        return links.stream().filter(l -> l.id().equals(id)).findFirst()
                .orElseThrow(() -> new IllegalArgumentException("No link " + id + " in the plan"));
    }

    /**
     * A copy of this plan without the sequences whose ids are in {@code ids}. The fingerprint is kept
     * as it is.
     */
    public ExecutionPlan withoutSequences(Set<UUID> ids) {
        // An empty set returns this same instance, not a copy.
        if (ids.isEmpty()) {
            return this;
        }
        return new ExecutionPlan(version, fingerprint, rowBudget, sampleSeed, tables, links, emptyOrder,
                loadOrder, cycles, sequences.stream().filter(s -> !ids.contains(s.id())).toList(), warnings);
    }

    /** The direct parents of a table: its outgoing stored references. */
    public List<LinkPlan> parentLinks(UUID table) {
        // A self-referencing link is returned both here and by childLinks.
        return links.stream().filter(l -> l.child().equals(table)).toList();
    }

    /** The direct children of a table: its incoming stored references. */
    public List<LinkPlan> childLinks(UUID table) {
        return links.stream().filter(l -> l.parent().equals(table)).toList();
    }

    /**
     * The target storage type per column, by table; tables with no typed column are left out.
     */
    public Map<QualifiedName, Map<String, LogicalType>> targetTypes() {
        // A later table with the same qualified name replaces an earlier one, as does a later
        // column with the same name.
        var result = new LinkedHashMap<QualifiedName, Map<String, LogicalType>>();
        for (var table : tables.values()) {
            var types = new LinkedHashMap<String, LogicalType>();
            for (var column : table.columns()) {
                if (column.targetType() != null) {
                    types.put(column.name(), column.targetType());
                }
            }
            if (!types.isEmpty()) {
                result.put(table.name(), Map.copyOf(types));
            }
        }
        // Map.copyOf gives no fixed iteration order, so callers cannot rely on table or column
        // order here.
        return Map.copyOf(result);
    }
}
