package com.torneren.tdp.provisioner.core.model;

import java.util.List;
import java.util.Objects;
import java.util.UUID;

/**
 * A primary key or unique key over at least one column. A {@code null}
 * {@code nullsNotDistinct} means "no statement", not "false".
 */
public record Key(UUID id, String name, Kind kind, LinkOrigin origin, List<UUID> columnIds, Boolean nullsNotDistinct) {

	/**
	 * nullsNotDistinct stays null, meaning no statement.
	 */
	public Key(UUID id, String name, Kind kind, LinkOrigin origin, List<UUID> columnIds) {
		this(id, name, kind, origin, columnIds, null);
	}

	public enum Kind {
		PRIMARY,
		UNIQUE
	}

	/**
	 * The name may be null.
	 */
	public Key {
		Objects.requireNonNull(id, "id");
		Objects.requireNonNull(kind, "kind");
		Objects.requireNonNull(origin, "origin");
		// The list is copied before the empty check, so the check sees the stored list. A null
		// list or element throws first.
		columnIds = List.copyOf(columnIds);
		if (columnIds.isEmpty()) {
			throw new IllegalArgumentException("A key needs columns");
		}
	}
}
