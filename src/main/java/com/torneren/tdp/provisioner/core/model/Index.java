package com.torneren.tdp.provisioner.core.model;

import java.util.List;
import java.util.UUID;

/**
 * An index. {@code expressionOrPartial} marks an index that its plain {@code columnIds}
 * do not describe fully.
 */
public record Index(UUID id, String name, boolean unique, List<UUID> columnIds, boolean expressionOrPartial) {

	/**
	 * A plain column index that is neither expression-based nor partial.
	 */
	public Index(UUID id, String name, boolean unique, List<UUID> columnIds) {
		this(id, name, unique, columnIds, false);
	}

	/**
	 * Copying decouples the index from the caller's list. A null list or a null id throws.
	 */
	public Index {
		columnIds = List.copyOf(columnIds);
	}
}
