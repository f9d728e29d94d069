package com.torneren.tdp.provisioner.core.model;

import com.torneren.tdp.data.generation.Capacity;
import com.torneren.tdp.dbmodel.types.Generation;
import com.torneren.tdp.dbmodel.types.ValueType;
import com.torneren.tdp.provisioner.spi.model.ColumnExpressions;

import java.util.Objects;
import java.util.UUID;

/**
 * A column: the portable type, the native type, nullability and default, its
 * {@link Generation}, size, feeding sequence, expressions, capacity and enum flag.
 */
public record Column(UUID id, String name, int position, ValueType type, String nativeType, boolean nullable,
	boolean hasDefault, Generation generation, Integer length, Integer precision, Integer scale, UUID sequenceId,
	ColumnExpressions expressions,
	Capacity capacity,
	boolean enumerated) {

	/** Derives the capacity from the length (unlimited without one); not enumerated. */
	public Column(UUID id, String name, int position, ValueType type, String nativeType, boolean nullable,
		boolean hasDefault, Generation generation, Integer length, Integer precision, Integer scale, UUID sequenceId,
		ColumnExpressions expressions) {
		// A null length gives Capacity.UNLIMITED, and length 20 gives Capacity.characters(20).
		// Columns built this way are never enumerated.
		this(id, name, position, type, nativeType, nullable, hasDefault, generation, length, precision, scale, sequenceId,
			expressions, length == null ? Capacity.UNLIMITED : Capacity.characters(length), false);
	}

	/** Without expressions. */
	public Column(UUID id, String name, int position, ValueType type, String nativeType, boolean nullable,
		boolean hasDefault, Generation generation, Integer length, Integer precision, Integer scale, UUID sequenceId) {
		// This constructor always supplies a non-null ColumnExpressions with both parts null.
		this(id, name, position, type, nativeType, nullable, hasDefault, generation, length, precision, scale,
			sequenceId, new ColumnExpressions(null, null));
	}

	/**
	 * Length, precision, scale, sequenceId and expressions may stay null. The other reference
	 * parts must be set.
	 */
	public Column {
		Objects.requireNonNull(id, "id");
		Objects.requireNonNull(name, "name");
		Objects.requireNonNull(type, "type");
		Objects.requireNonNull(nativeType, "nativeType");
		Objects.requireNonNull(generation, "generation");
		Objects.requireNonNull(capacity, "capacity");
	}

	/** {@code integral()}: integer, or a scale-0 decimal. */
	public boolean integral() {
		// && binds tighter than ||, so the scale test applies only to DECIMAL. A DECIMAL whose
		// scale is null is not integral.
		return type == ValueType.INTEGER || type == ValueType.DECIMAL && scale != null && scale == 0;
	}
}
