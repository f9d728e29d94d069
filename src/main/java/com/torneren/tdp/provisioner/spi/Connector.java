package com.torneren.tdp.provisioner.spi;

import com.torneren.tdp.dbmodel.types.QualifiedName;
import com.torneren.tdp.provisioner.spi.model.ColumnShape;
import com.torneren.tdp.provisioner.spi.model.TableShape;
import com.torneren.tdp.provisioner.spi.query.Filter;
import com.torneren.tdp.provisioner.spi.query.Query;
import com.torneren.tdp.provisioner.spi.query.RowStream;
import com.torneren.tdp.provisioner.spi.target.ForeignKeyInfo;
import com.torneren.tdp.provisioner.spi.target.IndexInfo;
import com.torneren.tdp.provisioner.spi.target.NativeMaskCheck;
import com.torneren.tdp.provisioner.spi.target.PartitionCheck;
import com.torneren.tdp.provisioner.spi.target.Restore;
import com.torneren.tdp.provisioner.spi.target.SequenceRef;
import com.torneren.tdp.provisioner.spi.target.SequenceState;
import com.torneren.tdp.provisioner.spi.target.TableDescription;
import com.torneren.tdp.provisioner.spi.target.TargetObjects;
import com.torneren.tdp.provisioner.spi.types.DialectFacts;
import com.torneren.tdp.provisioner.spi.types.TypeDialect;

import java.math.BigInteger;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * The seam between the engine-agnostic pipeline and one database engine: everything that reads or
 * writes lives behind this contract.
 */
public interface Connector {

  /** The engine identifier this connector serves. */
  String engine();

  /**
   * The native type a replacement column takes on the target. The default keeps the source column's
   * native type.
   *
   * @param source the source column
   * @param sourceSchema the source schema name
   * @param targetSchema the target schema name
   * @return the target native type
   */
  default String replacementNativeType(ColumnShape source, String sourceSchema, String targetSchema) {
    // Both schema names are ignored here; an override may use them to map types between schemas.
    return source.nativeType();
  }

  /** Whether this connector serves the database product at this server major version. */
  boolean supports(String productName, int majorVersion);

  /** The settings this target's connection accepts; none by default. */
  default List<ConnectionOption> connectionOptions() {
    return List.of();
  }

  /** Receives the effective connection settings; the default ignores them. */
  default void configure(Session session, Map<String, String> options) {}

  /** The server's facts: version, limits and capabilities. */
  ServerFacts probe(Session session);

  /** The privileges missing for reading the tables. */
  Privileges sourcePrivileges(Session session, List<QualifiedName> tables);

  /** The privileges missing for writing the tables. */
  Privileges targetPrivileges(Session session, List<QualifiedName> tables);

  /** Describes each table of the target. */
  Map<QualifiedName, TableDescription> describe(Session session, Collection<QualifiedName> tables);

  /** The outgoing foreign keys the tables declare; by default read from their descriptions. */
  default List<ForeignKeyInfo> outgoingForeignKeys(Session session, Collection<QualifiedName> tables) {
    // Each call runs a full describe. A table that describe leaves out contributes no keys.
    return describe(session, tables).values().stream().flatMap(table -> table.outgoing().stream()).toList();
  }

  /**
   * The declared objects of each table: its outgoing keys, its triggers and, for the tables in
   * {@code withDroppedIndexes}, the names of its valid indexes.
   */
  default Map<QualifiedName, TargetObjects> targetObjects(
      Session session, Collection<QualifiedName> tables, Set<QualifiedName> withDroppedIndexes) {
    // LinkedHashMap keeps describe's order. Tables missing from describe get no entry at all.
    var state = new LinkedHashMap<QualifiedName, TargetObjects>();
    // Only valid indexes are named, and only for tables in withDroppedIndexes; the others get an
    // empty set.
    describe(session, tables)
        .forEach(
            (name, table) ->
                state.put(
                    name,
                    new TargetObjects(
                        table.outgoing(),
                        table.triggers(),
                        withDroppedIndexes.contains(name)
                            ? table.indexes().stream()
                                .filter(IndexInfo::valid)
                                .map(IndexInfo::name)
                                .collect(Collectors.toSet())
                            : Set.of())));
    return state;
  }

  /** The object kinds of the names that are not tables; empty by default. */
  default Map<QualifiedName, String> nonTableKinds(Session session, Collection<QualifiedName> names) {
    // An empty map reports no name as a non-table object.
    return Map.of();
  }

  /** The columns a generated column computes its value from, or empty when unknown. */
  default Optional<Set<String>> generatedColumnInputs(Session session, QualifiedName table, String column) {
    // Empty means unknown, not "computed from no columns".
    return Optional.empty();
  }

  /** Describes the complete schema of the tables; unsupported by default. */
  default Map<QualifiedName, TableDescription> describeSchema(Session session, Collection<QualifiedName> tables) {
    // Throws instead of falling back to describe, so a caller cannot mistake a partial description
    // for a complete one.
    throw new ConnectorException(ErrorCode.UNSUPPORTED, "Complete schema verification is unavailable");
  }

  /** The sequences each table's columns take their defaults from, or empty when unknown. */
  default Optional<Map<QualifiedName, Map<String, QualifiedName>>> defaultSequences(
      Session session, Collection<QualifiedName> tables) {
    // An empty Optional means unknown; a present empty map means no column takes its default from
    // a sequence.
    return Optional.empty();
  }

  /**
   * As the two-argument form, over descriptions the caller already loaded. The default ignores the
   * descriptions.
   */
  default Optional<Map<QualifiedName, Map<String, QualifiedName>>> defaultSequences(
      Session session, Collection<QualifiedName> tables, Map<QualifiedName, TableDescription> descriptions) {
    // The descriptions are dropped, so a connector overriding only the two-argument form still
    // serves this form.
    return defaultSequences(session, tables);
  }

  /** The shapes of the tables, taken from their descriptions, in the same order. */
  default Map<QualifiedName, TableShape> shapes(Session session, Collection<QualifiedName> tables) {
    var out = new LinkedHashMap<QualifiedName, TableShape>();
    // Order follows the map describe returns.
    describe(session, tables).forEach((name, d) -> out.put(name, d.shape()));
    return out;
  }

  /** The tables that exist in the target. */
  default Set<QualifiedName> existingTables(Session session, Collection<QualifiedName> tables) {
    // A table counts as existing exactly when describe returns it. The result is an unordered,
    // immutable set.
    return Set.copyOf(shapes(session, tables).keySet());
  }

  /** Opens a consistent snapshot coordinated by {@code coordinator} and joined by {@code workers}. */
  Snapshot openSnapshot(Session coordinator, List<Session> workers);

  /**
   * As the two-argument form, with leave to take a source read lock. The default ignores the
   * request.
   */
  default Snapshot openSnapshot(Session coordinator, List<Session> workers, boolean allowSourceReadLock) {
    // allowSourceReadLock is dropped, so a connector without read locks opens its usual snapshot.
    return openSnapshot(coordinator, workers);
  }

  /** Whether workers join the snapshot later through {@link #joinSnapshot} rather than when it opens. */
  default boolean workersJoinLater() {
    // False means the workers join inside openSnapshot. A connector returning true must also
    // override joinSnapshot, whose default throws.
    return false;
  }

  /** Joins the workers to the snapshot the coordinator holds; unsupported by default. */
  default int joinSnapshot(Session coordinator, List<Session> workers) {
    // The returned count is defined by the overriding connector.
    throw new ConnectorException(ErrorCode.UNSUPPORTED, "Workers cannot join the snapshot later");
  }

  /** Opens a read on the session alone; by default a snapshot with no workers. */
  default void openShortRead(Session session) {
    // The returned Snapshot is discarded; the session opens it alone, with an empty worker list.
    openSnapshot(session, List.of());
  }

  /** Opens the read for the condition phase; by default a short read. */
  default void openConditionRead(Session session) {
    // Default chain: condition read, then short read, then openSnapshot. A connector may override
    // at any level.
    openShortRead(session);
  }

  /** Whether the session has opened its snapshot. */
  boolean inSnapshot(Session session);

  /** Streams the rows matching a query, page by page. */
  RowStream query(Session session, Query query, int pageSize);

  /** Counts the rows matching a filter. */
  long count(Session session, TableShape table, Filter filter);

  /** The extreme value of a column among rows matching a filter, the minimum when {@code max} is false. */
  Object extreme(Session session, TableShape table, String column, boolean max);

  /** Rejects a filter the connector cannot run against the table. */
  void checkFilter(Session session, TableShape table, Filter filter);

  /** The current sequence state. */
  SequenceState sequence(Session session, SequenceRef sequence);

  /** Screens a value of a masked column before it is written; the default accepts every value. */
  default void checkMaskedValue(ColumnShape column, Object value) {}

  /** A check that the changed columns keep rows within the table's partitions, when there is one. */
  default Optional<PartitionCheck> partitionCheck(Session session, TableShape table, Set<String> changedColumns) {
    return Optional.empty();
  }

  /** Makes the target session ready for writes. */
  void prepareTarget(Session target);

  /** Whether a replacement runs inside one transaction. */
  default boolean transactionalReplacement() {
    // False by default, matching transactionalDeletes and the throwing deleteForReplacement.
    return false;
  }

  /** Whether replacement deletes run inside the writing transaction. */
  default boolean transactionalDeletes() {
    // A connector returning true must override deleteForReplacement, which throws UNSUPPORTED
    // here.
    return false;
  }

  /** Deletes the tables' rows inside the replacement transaction; unsupported by default. */
  default void deleteForReplacement(Session session, List<QualifiedName> tables) {
    throw new ConnectorException(ErrorCode.UNSUPPORTED, "Transactional replacement deletes are unavailable");
  }

  /** Whether self references must be broken before rows are deleted. */
  default boolean requiresSelfReferenceBreakOnDelete() {
    return false;
  }

  /** The undo of a table's counters, when the engine needs one. */
  default Optional<Restore> counterUndo(Session session, TableShape table) {
    return Optional.empty();
  }

  /** Verifies the deferred constraints; the default does nothing. */
  default void checkDeferredConstraints(Session session) {}

  /** Verifies the writes to the tables; the default does nothing. */
  default void checkTargetWrites(Session session, List<QualifiedName> tables) {}

  /** A native check of the masked columns, when the engine offers one. */
  default Optional<NativeMaskCheck> nativeMaskCheck(Session session, TableDescription target, List<String> included) {
    return Optional.empty();
  }

  /** The materialized views left stale by replacing the tables; none by default. */
  default List<QualifiedName> staleMaterializedViews(Session session, List<QualifiedName> tables) {
    return List.of();
  }

  /** The consumers of a replaced sequence outside the replaced tables; none by default. */
  default List<String> outsideSequenceConsumers(Session session, SequenceRef replaced, List<QualifiedName> replacedTargets) {
    return List.of();
  }

  /** Fails when the sequence cannot be reset; the default accepts every sequence. */
  default void checkSequenceReset(Session session, SequenceRef sequence) {}

  /** Commits the target work so far. */
  default void commit(Session session) {
    // Commits only when auto-commit is off; a failure surfaces as CONNECTION_LOST.
    session.commit();
  }

  /** Preserves the dependencies of the tables, returning their undo when there is one. */
  default Optional<Restore> preserveDependencies(Session session, Collection<QualifiedName> tables) {
    return Optional.empty();
  }

  /** Whether the restore runs after the counters are set. */
  default boolean restoreAfterCounters(Restore restore) {
    // With the default false, every restore runs before counters are set.
    return false;
  }

  /** Disables the listed triggers, returning their undo. */
  Restore disableTriggers(Session session, QualifiedName table, List<String> triggerNames);

  /** Switches off one foreign key, returning its undo. */
  Restore switchOffForeignKey(Session session, ForeignKeyInfo key);

  /** Defers the listed foreign keys. */
  void deferForeignKeys(Session session, List<ForeignKeyInfo> deferred);

  /** Drops one index, returning its undo. */
  Restore dropIndex(Session session, QualifiedName table, IndexInfo index);

  /** Whether the index may be dropped. */
  default boolean canDropIndex(IndexInfo index) {
    // Every index counts as droppable unless an engine overrides this.
    return true;
  }

  /** Lets explicit values be written to an identity column, returning the undo. */
  Restore overrideIdentity(Session session, QualifiedName table, ColumnShape identity);

  /** Undoes a step. */
  void restore(Session session, Restore restore);

  /** As {@link #restore}, inside a replacement; the default restores as usual. */
  default void restoreInReplacement(Session session, Restore restore) {
    // Identical to restore unless an engine needs different handling inside the replacement
    // transaction.
    restore(session, restore);
  }

  /** Empties the listed tables. */
  void empty(Session session, List<QualifiedName> tables);

  /** Writes rows, values in {@code columns} order. */
  long write(Session session, TableShape table, List<String> columns, List<Object[]> rows);

  /**
   * Updates rows: each row holds values in {@code columns} order followed by values in
   * {@code keyColumns} order, as Load builds them and every connector binds them.
   */
  long update(Session session, TableShape table, List<String> keyColumns, List<String> columns, List<Object[]> rows);

  /** Sets a sequence to {@code next}. */
  void setSequence(Session session, SequenceRef sequence, BigInteger next);

  /** The type dialect of the session's engine; none by default. */
  default TypeDialect dialect(Session session) {
    // Both dialect forms throw UNSUPPORTED until a connector supplies a dialect.
    throw new ConnectorException(ErrorCode.UNSUPPORTED, "No type dialect");
  }

  /** The type dialect for the given facts; none by default. */
  default TypeDialect dialect(DialectFacts facts) {
    throw new ConnectorException(ErrorCode.UNSUPPORTED, "No type dialect");
  }

  /** Which of the given schemas exist in the target; the default knows none. */
  default Set<String> existingSchemas(Session session, Collection<String> schemas) {
    // An empty set reports every schema as absent, not as unknown.
    return Set.of();
  }

  /** Which of the given sequences exist in the target; the default knows none. */
  default Set<QualifiedName> existingSequences(Session session, Collection<QualifiedName> sequences) {
    // As with schemas, the empty default reports every sequence as absent.
    return Set.of();
  }

  /** Runs a definition statement on the target; unsupported by default. */
  default void define(Session session, String statement) {
    // The whole statement is refused, not only table creation, despite the message.
    throw new ConnectorException(ErrorCode.UNSUPPORTED,
        "Creating tables is unavailable");
  }
}
