package com.torneren.tdp.provisioner.core.model;

import com.torneren.tdp.dbmodel.types.QualifiedName;

import java.math.BigInteger;
import java.util.List;
import java.util.UUID;

/**
 * A sequence — or, with a null {@code name}, a column counter — and the columns it feeds.
 */
public record Sequence(UUID id, QualifiedName name, List<UUID> columnIds, BigInteger increment) {

	/**
	 * The name and increment may be null. The ids are copied and must not contain null.
	 */
	public Sequence {
		columnIds = List.copyOf(columnIds);
	}

	/** A column counter has no name of its own. */
	public boolean columnCounter() {
		return name == null;
	}
}
