package com.torneren.tdp.provisioner.core.plan;

import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

/**
 * The decisions of one version: the source and indexer revision they were made against, the
 * unknown-column policy, budget and sample seed, the per-table decisions, the links and keys,
 * and the masking key versions.
 */
public record PlanContent(int formatVersion,
	UUID sourceId,
	long indexerRevision,
	UnknownColumnAction unknownColumnAction,
	long rowBudget,
	long sampleSeed,
	List<PlanTable> tables,
	List<PlanLink> links,
	List<PlanKey> keys,
	Map<String, Integer> maskingKeyVersions) {

	/**
	 * The constructor accepts any formatVersion and does not compare it with this constant.
	 */
	public static final int FORMAT_VERSION = 1;

	public PlanContent(
		int formatVersion,
		UUID sourceId,
		long indexerRevision,
		UnknownColumnAction unknownColumnAction,
		long rowBudget,
		long sampleSeed,
		List<PlanTable> tables,
		List<PlanLink> links,
		List<PlanKey> keys) {
		// No masking key versions are recorded, so the field stays null.
		this(formatVersion, sourceId, indexerRevision, unknownColumnAction, rowBudget, sampleSeed, tables, links,
			keys, null);
	}

	public PlanContent {
		Objects.requireNonNull(sourceId, "sourceId");
		Objects.requireNonNull(unknownColumnAction, "unknownColumnAction");
		// Tables are required, and a null list throws, while null links and keys become empty
		// lists.
		tables = List.copyOf(tables);
		links = links == null ? List.of() : List.copyOf(links);
		keys = keys == null ? List.of() : List.copyOf(keys);
		// Null is kept, which is distinct from an empty map. Map.copyOf keeps no order.
		maskingKeyVersions = maskingKeyVersions == null ? null : Map.copyOf(maskingKeyVersions);
	}

	/** Whether any SQL text condition rides along. */
	public boolean hasSql() {
		for (PlanTable t : tables) {
			// A table's selector may be null, so it is tested before its condition is read.
			if (t.selector() != null && t.selector().condition() instanceof Condition.SqlText) {
				return true;
			}
			// Exclusions and link filters are scanned too. IdList conditions never count as SQL.
			for (Condition c : t.exclusions()) {
				if (c instanceof Condition.SqlText) {
					return true;
				}
			}
		}
		for (PlanLink l : links) {
			// A link's decision may be null.
			if (l.decision() != null && l.decision().filter() instanceof Condition.SqlText) {
				return true;
			}
		}
		return false;
	}
}
