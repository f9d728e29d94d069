package com.torneren.tdp.provisioner.core.model;

import com.torneren.tdp.dbmodel.engine.DatabaseIdentity;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;

/**
 * A source structure at one indexer revision: tables by id, links, sequences, the database
 * identity and the hidden sources recorded per column.
 */
public record Structure(
	UUID sourceId,
	long revision,
	String engine,
	Map<UUID, Table> tables,
	List<Link> links,
	List<Sequence> sequences,
	DatabaseIdentity databaseIdentity,
	// keyed by column id
	Map<UUID, List<HiddenSource>> hiddenSources) {

	/**
	 * One recorded hidden source: its {@code kind}, the {@code trigger} and its own enabled flag.
	 */
	public record HiddenSource(String kind, String trigger, boolean enabled) {

		/**
		 * The trigger may be null.
		 */
		public HiddenSource {
			Objects.requireNonNull(kind, "kind");
		}
	}

	public Structure {
		// LinkedHashMap keeps the given map's iteration order, so the first-match lookups follow
		// it.
		tables = Collections.unmodifiableMap(new LinkedHashMap<>(tables));
		links = List.copyOf(links);
		sequences = List.copyOf(sequences);
		// A null map becomes empty. Map.copyOf rejects null keys or lists and keeps no order.
		hiddenSources = hiddenSources == null ? Map.of() : Map.copyOf(hiddenSources);
	}

	/** Without recorded hidden sources. */
	public Structure(UUID sourceId,
		long revision,
		String engine,
		Map<UUID, Table> tables,
		List<Link> links,
		List<Sequence> sequences,
		DatabaseIdentity databaseIdentity) {
		this(sourceId, revision, engine, tables, links, sequences, databaseIdentity, Map.of());
	}

	public Structure(UUID sourceId,
		long revision,
		String engine,
		Map<UUID, Table> tables,
		List<Link> links,
		List<Sequence> sequences) {
		// No database identity is given, so it stays null.
		this(sourceId, revision, engine, tables, links, sequences, null);
	}

	public static Structure of(UUID sourceId, long revision, String engine, Collection<Table> tables,
		List<Link> links, List<Sequence> sequences) {
		return of(sourceId, revision, engine, tables, links, sequences, null);
	}

	public static Structure of(UUID sourceId, long revision, String engine, Collection<Table> tables,
		List<Link> links, List<Sequence> sequences, DatabaseIdentity databaseIdentity) {
		// A repeated table id replaces the earlier table but keeps the earlier position.
		Map<UUID, Table> byId = new LinkedHashMap<>();
		for (Table t : tables) {
			byId.put(t.id(), t);
		}
		return new Structure(sourceId, revision, engine, byId, links, sequences, databaseIdentity);
	}

	/** Adds the recorded hidden sources. */
	public Structure withHiddenSources(Map<UUID, List<HiddenSource>> value) {
		// This replaces any hidden sources already recorded.
		return new Structure(sourceId, revision, engine, tables, links, sequences, databaseIdentity, value);
	}

	/** The hidden sources recorded for a column: empty (absent), never null. */
	public java.util.List<HiddenSource> hiddenSources(UUID columnId) {
		// A column with nothing recorded gets an empty list.
		return hiddenSources.getOrDefault(columnId, java.util.List.of());
	}

	public Optional<Table> table(UUID id) {
		return Optional.ofNullable(tables.get(id));
	}

	public Optional<Link> link(UUID id) {
		// Linear scan where the first link with the id wins.
		return links.stream().filter(l -> l.id().equals(id)).findFirst();
	}

	/** The table owning a column. */
	public Optional<Table> tableOfColumn(UUID columnId) {
		// Scans every table's columns. If the id occurs twice, the first table in map order wins.
		return tables.values().stream().filter(t -> t.column(columnId).isPresent()).findFirst();
	}
}
