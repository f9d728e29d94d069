/*
 * Checks draft masking rules against column facts from a source scan. check validates the request,
 * groups the items by column id and loads a Structure holding those columns, at a given facts
 * generation when one is passed. Each item whose column is found gets the findings of
 * RuleCheck.findings. The items still left get a COLUMN_NOT_FOUND finding. Results come back in
 * request order, together with the structure's revision.
 */
package com.torneren.tdp.provisioner.app.service;

import com.torneren.tdp.provisioner.core.compile.RuleCheck;
import com.torneren.tdp.provisioner.core.masking.AlgorithmCatalog;
import com.torneren.tdp.provisioner.core.model.Column;
import com.torneren.tdp.provisioner.core.model.Structure;
import com.torneren.tdp.provisioner.core.model.Table;
import com.torneren.tdp.provisioner.core.plan.AlgorithmRef;
import com.torneren.tdp.provisioner.core.ports.SourceException;
import com.torneren.tdp.provisioner.core.ports.StructureSource;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import org.springframework.stereotype.Service;

/**
 * Validates draft rules against committed source facts.
 *
 * <p>A request carries only column ids and rule data. The column facts are
 * loaded from the source structure, not taken from the request.</p>
 */
@Service
@SuppressWarnings({"NullAway", "PMD.AvoidCatchingGenericException"})
public class RuleChecks {
    // A request must hold from 1 to 5000 items.
    public static final int MAX_RULES = 5_000;
    private final StructureSource structures;
    private final AlgorithmCatalog catalog;

    public record Item(String id, UUID columnId, AlgorithmRef rule) {}

    public record Result(String id, List<RuleCheck.Finding> findings) {}

    // revision is the loaded structure's revision, so callers can tell which scan the findings
    // refer to.
    public record Checked(long revision, List<Result> results) {}

    public RuleChecks(StructureSource structures, AlgorithmCatalog catalog) {
        this.structures = structures;
        this.catalog = catalog;
    }

    public Checked check(UUID sourceId, List<Item> items) {
        // With no generation, the structure is loaded without naming one.
        return check(sourceId, items, null);
    }

    public Checked check(UUID sourceId, List<Item> items, Long generation) {
        if (sourceId == null) throw ProvisionerException.invalid("A source is required");
        if (items == null || items.isEmpty() || items.size() > MAX_RULES) {
            throw ProvisionerException.invalid(
                    "From 1 to " + MAX_RULES + " rules are required");
        }
        if (generation != null && generation < 0) {
            throw ProvisionerException.invalid("The facts generation must be nonnegative");
        }
        var ids = new HashSet<String>();
        var columns = new HashMap<UUID, List<Item>>();
        for (Item i : items) {
            if (i.id() == null
                    || i.id().isBlank()
                    || i.columnId() == null
                    || i.rule() == null) {
                throw ProvisionerException.invalid("Each rule needs an id, a column and a rule");
            }
            // Results are keyed by id, so a duplicate id would silently overwrite an earlier
            // result.
            if (!ids.add(i.id())) {
                throw ProvisionerException.invalid("Rule ids must be unique");
            }
            // Several items may target one column, and each still gets its own result.
            columns.computeIfAbsent(i.columnId(), ignored -> new ArrayList<>()).add(i);
        }
        Structure structure;
        try {
            var columnIds = Set.copyOf(columns.keySet());
            structure =
                    generation == null
                            ? structures.forRuleChecks(sourceId, columnIds)
                            : structures.forRuleChecks(sourceId, columnIds, generation);
        } catch (SourceException e) {
            throw new ProvisionerException(e.code(), e.getMessage());
        }
        var results = new HashMap<String, Result>();
        for (Table table : structure.tables().values()) {
            for (Column column : table.columns()) {
                // Removing matched columns leaves only the unmatched ones in the map for the
                // not-found pass below.
                var requested = columns.remove(column.id());
                if (requested == null) continue;
                for (Item item : requested) {
                    results.put(
                            item.id(),
                            new Result(
                                    item.id(),
                                    RuleCheck.findings(
                                            catalog, item.rule(), table, column)));
                }
            }
        }
        // Columns left over were not found in the loaded structure.
        var missing = List.of(new RuleCheck.Finding(
                "COLUMN_NOT_FOUND", "The column is not in the newest scan"));
        for (var requested : columns.values()) {
            for (Item item : requested) {
                results.put(item.id(), new Result(item.id(), missing));
            }
        }
        // Keeps the request order. For example, with items a on column 1 and b on column 2, and
        // only column 1 in the scan, the results are a's findings followed by COLUMN_NOT_FOUND for
        // b.
        return new Checked(
                structure.revision(),
                items.stream().map(i -> results.get(i.id())).toList());
    }
}
