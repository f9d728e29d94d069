/*
 * Holds one table's build plan as an immutable record whose constructor copies every list, so
 * later changes to the caller's lists never reach the plan. Column lookup, the written columns and
 * the exclusion check are all derived from those copies when asked.
 */
package com.torneren.tdp.provisioner.core.compile;

import com.torneren.tdp.dbmodel.types.QualifiedName;
import com.torneren.tdp.provisioner.core.plan.Condition;
import com.torneren.tdp.provisioner.core.plan.TableMode;

import java.util.List;
import java.util.UUID;

/**
 * One table as the provisioner will build it: its mode, identity, columns, root selection, exclusions
 * and load path.
 */
public record TablePlan(
        UUID id, QualifiedName name, TableMode mode, boolean getsRows, Identity identity,
        List<String> selectColumns, List<ColumnPlan> columns, RootPlan root,
        List<Condition> exclusions, List<UUID> exclusionLinks, List<UUID> storedExclusionLinks,
        LoadPath loadPath, Long rowEstimate) {

    /**
     * List.copyOf throws NullPointerException on a null list or a null element, so all five lists
     * must be non-null and free of nulls.
     */
    public TablePlan {
        selectColumns = List.copyOf(selectColumns);
        columns = List.copyOf(columns);
        exclusions = List.copyOf(exclusions);
        exclusionLinks = List.copyOf(exclusionLinks);
        storedExclusionLinks = List.copyOf(storedExclusionLinks);
    }

    /**
     * Linear search where the first exact, case-sensitive name match wins; an unknown name throws
     * IllegalArgumentException naming the table.
     */
    public ColumnPlan column(String name) {
        return columns.stream().filter(c -> c.name().equals(name)).findFirst()
                .orElseThrow(() -> new IllegalArgumentException("No column " + name + " in " + this.name));
    }

    /** The columns marked to be written. */
    public List<ColumnPlan> written() {
        return columns.stream().filter(ColumnPlan::write).toList();
    }

    /**
     * True if any of the three exclusion sources is non-empty; for example, a single stored
     * exclusion link alone makes it true.
     */
    public boolean hasExclusions() {
        return !exclusions.isEmpty() || !exclusionLinks.isEmpty() || !storedExclusionLinks.isEmpty();
    }

    /**
     * Prints only the qualified name, so messages that embed a TablePlan show the table name
     * rather than every field.
     */
    @Override
    public String toString() {
        return name.toString();
    }
}
