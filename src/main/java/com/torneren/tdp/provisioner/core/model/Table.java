/*
 * Holds one table as an immutable record whose compact constructor fixes the column order and
 * copies the key, index and check lists, so the column lookups, the primary-key lookup and the
 * index test all scan these stable lists in order and return the first match.
 */
package com.torneren.tdp.provisioner.core.model;

import com.torneren.tdp.dbmodel.types.QualifiedName;
import com.torneren.tdp.provisioner.spi.target.CheckInfo;

import java.util.Comparator;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

/**
 * A table: columns sorted by position, its keys and indexes, the row estimate, and the
 * CHECK rules; {@code checks} is null when they are unknown.
 */
public record Table(UUID id,
	QualifiedName name,
	List<Column> columns,
	List<Key> keys,
	List<Index> indexes,
	Long rowEstimate,
	List<CheckInfo> checks) {

	public Table(UUID id, QualifiedName name, List<Column> columns, List<Key> keys, List<Index> indexes,
		Long rowEstimate) {
		// Passes an empty check list rather than null, so checks are not marked unknown.
		this(id, name, columns, keys, indexes, rowEstimate, List.of());
	}

	public Table {
		Objects.requireNonNull(id, "id");
		Objects.requireNonNull(name, "name");
		// Sorting is stable, so columns sharing a position keep their input order; the resulting
		// list is unmodifiable.
		columns = columns.stream().sorted(java.util.Comparator.comparingInt(Column::position)).toList();
		keys = List.copyOf(keys);
		indexes = List.copyOf(indexes);
		checks = checks == null ? null : List.copyOf(checks);
	}

	public Optional<Column> column(UUID columnId) {
		return columns.stream().filter(c -> c.id().equals(columnId)).findFirst();
	}

	public Optional<Column> column(String name) {
		return columns.stream().filter(c -> c.name().equals(name)).findFirst();
	}

	/**
	 * Returns the first PRIMARY key in list order.
	 */
	public Optional<Key> primaryKey() {
		return keys.stream().filter(k -> k.kind() == Key.Kind.PRIMARY).findFirst();
	}

	/**
	 * {@code indexed(List)}: some index (or declared key) leads with exactly these columns
	 * as a set.
	 */
	public boolean indexed(List<UUID> columnIds) {
		// Duplicate ids collapse, so order is ignored; with columns (a, b), an index on (b, a, c)
		// matches because its first two columns form the same set.
		java.util.Set<UUID> wanted = java.util.Set.copyOf(columnIds);
		for (Index i : indexes) {
			if (i.columnIds().size() < wanted.size()) {
				continue;
			}
			java.util.Set<UUID> lead = java.util.Set.copyOf(i.columnIds().subList(0, wanted.size()));
			if (lead.equals(wanted)) {
				return true;
			}
		}
		for (Key k : keys) {
			// Only declared keys count; inferred and manual keys are skipped.
			if (k.origin() != LinkOrigin.DECLARED || k.columnIds().size() < wanted.size()) {
				continue;
			}
			java.util.Set<UUID> lead = java.util.Set.copyOf(k.columnIds().subList(0, wanted.size()));
			if (lead.equals(wanted)) {
				return true;
			}
		}
		return false;
	}

	@Override
	public String toString() {
		return name.toString();
	}
}
