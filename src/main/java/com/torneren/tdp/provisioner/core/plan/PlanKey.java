package com.torneren.tdp.provisioner.core.plan;

import com.torneren.tdp.provisioner.core.model.LinkOrigin;

import java.util.List;
import java.util.UUID;

/**
 * A key recorded in a version: its origin, table and columns.
 */
public record PlanKey(UUID keyId, LinkOrigin origin, UUID tableId, List<UUID> columnIds) {

	public PlanKey {
		// The ids are copied, and a null list throws. The key id, origin and table id are
		// unchecked.
		columnIds = List.copyOf(columnIds);
	}
}
