package com.torneren.tdp.provisioner.core.model;

import java.util.List;
import java.util.Objects;
import java.util.UUID;

/**
 * A relationship with its referential {@code match} type, actions and deferrability; a null
 * attribute means "no statement", not "false".
 * <p>{@code childColumnIds} is the referencing side and {@code parentColumnIds} the
 * referenced side, paired positionally; both are non-empty and of equal size.
 */
public record Link(UUID id,
	String name,
	LinkOrigin origin,
	UUID childTableId,
	List<UUID> childColumnIds,
	UUID parentTableId,
	List<UUID> parentColumnIds,
	String match,
	String onDelete,
	String onUpdate,
	Boolean deferrable) {

	/**
	 * Match, both actions and deferrable are all left as no statement.
	 */
	public Link(UUID id,
		String name,
		LinkOrigin origin,
		UUID childTableId,
		List<UUID> childColumnIds,
		UUID parentTableId,
		List<UUID> parentColumnIds) {
		this(id, name, origin, childTableId, childColumnIds, parentTableId, parentColumnIds, null, null, null, null);
	}

	/**
	 * Name, match, onDelete, onUpdate and deferrable may be null.
	 */
	public Link {
		Objects.requireNonNull(id, "id");
		Objects.requireNonNull(origin, "origin");
		Objects.requireNonNull(childTableId, "childTableId");
		Objects.requireNonNull(parentTableId, "parentTableId");
		// Both sides are copied before the check, so later caller edits cannot break the pairing.
		childColumnIds = List.copyOf(childColumnIds);
		parentColumnIds = List.copyOf(parentColumnIds);
		// Child [a, b] against parent [x] is rejected, as is an empty child list.
		if (childColumnIds.isEmpty() || childColumnIds.size() != parentColumnIds.size()) {
			throw new IllegalArgumentException("Link columns do not match: " + id);
		}
	}

	/** {@code selfReference()}: child table = parent table. */
	public boolean selfReference() {
		return childTableId.equals(parentTableId);
	}

	/** {@code enforced()}: the link is a declared constraint. */
	public boolean enforced() {
		// INFERRED and MANUAL links are never enforced.
		return origin == LinkOrigin.DECLARED;
	}
}
