/*
 * Records one table's plan decisions, normalising the optional lists and the map so readers never
 * see null exclusions, column rules or target types.
 */
package com.torneren.tdp.provisioner.core.plan;

import com.torneren.tdp.dbmodel.types.LogicalType;

import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

/** One table's decisions: mode, root selector, exclusions, column rules, and logical target types per column. */
public record PlanTable(UUID tableId,
	TableMode mode,
	RootSelector selector,
	List<Condition> exclusions,
	List<ColumnRule> columns,
	Map<UUID, LogicalType> targetTypes) {

	/** Without target types. */
	public PlanTable(UUID tableId, TableMode mode, RootSelector selector, List<Condition> exclusions,
		List<ColumnRule> columns) {
		// Leaves the target-type map empty.
		this(tableId, mode, selector, exclusions, columns, Map.of());
	}

	public PlanTable {
		Objects.requireNonNull(tableId, "tableId");
		Objects.requireNonNull(mode, "mode");
		// Null becomes empty, and any other list is copied so later changes to the caller's list
		// do not reach the record.
		exclusions = exclusions == null ? List.of() : List.copyOf(exclusions);
		columns = columns == null ? List.of() : List.copyOf(columns);
		targetTypes = targetTypes == null ? Map.of() : Map.copyOf(targetTypes);
	}
}
