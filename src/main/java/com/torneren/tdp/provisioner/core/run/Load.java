/*
 * Copies the selected source rows into the target in dependency order, masking each row on the
 * way, then undoes its temporary target changes, validates foreign keys and sets the target
 * sequences. run drives the phases in a fixed order: swap donors, source counters, target
 * preparation, emptying and index removal, the parallel write, restores, healing and sequences.
 * The write phase turns tables into Units and Units into Parts, which a Scheduler hands to one or
 * more Workers, each a source and target session pair. Every reversible target change goes through
 * change(), which pushes a Restore onto the restores stack, and onto the journal outside
 * transactional runs, so that restoreAll or cleanup can undo it newest first. The connector's two
 * transactional modes decide where commits happen and what a failure must undo by hand.
 */
package com.torneren.tdp.provisioner.core.run;

import com.torneren.tdp.dbmodel.types.Generation;
import com.torneren.tdp.dbmodel.types.QualifiedName;
import com.torneren.tdp.provisioner.core.compile.ColumnPlan;
import com.torneren.tdp.provisioner.core.compile.Encoding;
import com.torneren.tdp.provisioner.core.compile.ExecutionPlan;
import com.torneren.tdp.provisioner.core.compile.Graphs;
import com.torneren.tdp.provisioner.core.compile.LinkPlan;
import com.torneren.tdp.provisioner.core.compile.LoadPath;
import com.torneren.tdp.provisioner.core.compile.RowIdentity;
import com.torneren.tdp.provisioner.core.compile.SequencePlan;
import com.torneren.tdp.provisioner.core.compile.TablePlan;
import com.torneren.tdp.provisioner.core.masking.AlgorithmCatalog;
import com.torneren.tdp.provisioner.core.masking.MaskingKey;
import com.torneren.tdp.provisioner.core.model.Structure;
import com.torneren.tdp.provisioner.core.select.IdentityEncoder;
import com.torneren.tdp.provisioner.core.select.RowStore;
import com.torneren.tdp.provisioner.core.select.SelectedRows;
import com.torneren.tdp.provisioner.spi.Capability;
import com.torneren.tdp.provisioner.spi.Connector;
import com.torneren.tdp.provisioner.spi.ConnectorException;
import com.torneren.tdp.provisioner.spi.ErrorCode;
import com.torneren.tdp.provisioner.spi.Limits;
import com.torneren.tdp.provisioner.spi.ServerFacts;
import com.torneren.tdp.provisioner.spi.Session;
import com.torneren.tdp.provisioner.spi.model.ColumnShape;
import com.torneren.tdp.provisioner.spi.model.TableShape;
import com.torneren.tdp.provisioner.spi.query.Filter;
import com.torneren.tdp.provisioner.spi.query.Query;
import com.torneren.tdp.provisioner.spi.query.RowStream;
import com.torneren.tdp.provisioner.spi.target.ForeignKeyInfo;
import com.torneren.tdp.provisioner.spi.target.IndexInfo;
import com.torneren.tdp.provisioner.spi.target.Restore;
import com.torneren.tdp.provisioner.spi.target.SequenceRef;
import com.torneren.tdp.provisioner.spi.target.SequenceState;
import com.torneren.tdp.provisioner.spi.target.TableDescription;
import com.torneren.tdp.provisioner.spi.target.TriggerInfo;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.PriorityQueue;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Supplier;
import java.util.stream.Collectors;

/**
 * Copies the selected rows from the source into the target, masking them on the way, and sets the target's sequences
 * afterwards. Reads rows by key or by scan and writes them in batches.
 */
public final class Load {

    /**
     * How many rows were written per table, which indexes were removed, the values the sequences were set to and how
     * each cycle link was broken.
     */
    public record Result(Map<UUID, Long> written, Map<UUID, List<String>> droppedIndexes, Map<UUID, BigInteger> sequenceMinimum,
            Map<UUID, CycleChoice.Strategy> strategies) {}

    private final ExecutionPlan plan;
    private final Structure structure;
    private final AlgorithmCatalog catalog;
    private final Function<String, MaskingKey> keys;
    private final Queries source;
    /**
     * Target table shapes by table id, taken from preflight; every write, update and extreme query
     * against the target goes through these.
     */
    private final Map<UUID, TableShape> targetShapes;
    private final Map<UUID, TableDescription> targetDescriptions;
    private final TargetSchemas schemas;
    /**
     * Every table of one cycle maps to the same CycleChoice instance, so wrapping the values in a
     * LinkedHashSet visits each cycle exactly once, as run, prepare and switchedOffForWrite do.
     */
    private final Map<UUID, CycleChoice> cycleOf = new HashMap<>();
    private final Connector connector;
    /**
     * Not final because source(Connector) may replace it after construction; source reads, key
     * bounds and source counters use it, while all target work uses connector.
     */
    private Connector sourceConnector;
    private final ServerFacts targetFacts;
    private final Session sourceSession;
    private final Session target;
    /**
     * Empty unless more than one worker pair was passed; writeTables then falls back to a single
     * Worker built on sourceSession and target.
     */
    private final List<Session> sourceWorkers;
    private final List<Session> targetWorkers;
    private final RowStore store;
    private final IdentityEncoder encoder;
    private final Selection.Result selection;
    private final Map<UUID, Selection.Levels> hierarchies;
    private final RunSettings settings;
    /**
     * Keys per byKeys query and rows per write call, clamped in the constructor to the connector's
     * limits.
     */
    private final int keyBatch;
    private final int writeBatch;
    private final RunLog log;
    private final RunControl control;
    private final RestoreJournal journal;
    /**
     * transactional means the whole replacement, restores included, runs in one target transaction
     * committed after verify; transactionalRows means only the delete and write phase runs in one,
     * committed before the restores.
     */
    private final boolean transactional;
    private final boolean transactionalRows;

    // True while the replacement's target transaction is open; a failure then also restores the previous
    // counter values.
    private boolean writingTransaction;

    // Every reversible change made to the target, newest first.
    private final Deque<Change> restores = new ArrayDeque<>();
    // Undos of the target counters, taken before the writing transaction; restored after a failed transaction.
    private final List<Restore> previousCounters = new ArrayList<>();

    /** A change together with the journal id under which it was recorded. */
    private record Change(long id, Restore restore) {}

    /**
     * The restore most recently announced through report and its journal id; change() reads and
     * clears both around each operation.
     */
    private Restore reported;
    private long reportedId;

    /**
     * A concurrent map because finish (under the scheduler lock) and writeTable (on worker
     * threads) both record counts while other threads run.
     */
    private final Map<UUID, Long> written = new ConcurrentHashMap<>();
    private final Map<UUID, List<String>> dropped = new LinkedHashMap<>();
    /**
     * TableMasking per table id for the first worker and the swap-donor pass; other workers build
     * their own through Worker.masking.
     */
    private final Map<UUID, TableMasking> masking = new HashMap<>();
    /**
     * Built by prepareSwaps for every table that gets rows and closed through SwapResources, even
     * when a later phase throws.
     */
    private final Map<UUID, TableSwaps> swaps = new LinkedHashMap<>();
    private final ColumnTally tally = new ColumnTally();
    /**
     * Volatile because Scheduler.fail sets it under the scheduler lock while workers read it
     * without that lock in checkpoint and in write's error path.
     */
    private volatile boolean stopping;

    public Load(ExecutionPlan plan, Structure structure, AlgorithmCatalog catalog, Function<String, MaskingKey> keys,
            Queries source, Preflight.Result preflight, Connector connector, ServerFacts targetFacts, Limits limits,
            Session sourceSession, Session target, RowStore store, IdentityEncoder encoder, Selection.Result selection,
            RunSettings settings, RunLog log, RunControl control, RestoreJournal journal) {
        // No worker sessions: the load runs as a single worker on the calling thread.
        this(plan, structure, catalog, keys, source, preflight, connector, targetFacts, limits, sourceSession, target,
                List.of(), List.of(), store, encoder, selection, settings, log, control, journal);
    }

    public Load(ExecutionPlan plan, Structure structure, AlgorithmCatalog catalog, Function<String, MaskingKey> keys,
            Queries source, Preflight.Result preflight, Connector connector, ServerFacts targetFacts, Limits limits,
            Session sourceSession, Session target, List<Session> sourceWorkers, List<Session> targetWorkers,
            RowStore store, IdentityEncoder encoder, Selection.Result selection, RunSettings settings,
            RunLog log, RunControl control, RestoreJournal journal) {
        if (sourceWorkers.size() != targetWorkers.size()) {
            throw new IllegalArgumentException("Each worker needs a source and a target session");
        }
        this.plan = plan;
        this.structure = structure;
        this.catalog = catalog;
        this.keys = keys;
        this.source = source;
        this.targetShapes = preflight.targetShapes();
        this.targetDescriptions = preflight.targetDescriptions();
        this.schemas = preflight.targetSchemas();
        this.hierarchies = selection.hierarchies();
        // Each cycle from preflight is adjusted once, then stored for each of its tables.
        for (var c : preflight.cycles()) {
            // A cycle over a hierarchy table is loaded in hierarchy order along that hierarchy's links.
            var choice = c;
            // inHierarchyOrder is applied once per hierarchy member, so a cycle with two hierarchy
            // tables carries both tables' links.
            for (UUID t : c.tables()) {
                Selection.Levels levels = hierarchies.get(t);
                if (levels != null) {
                    choice = choice.inHierarchyOrder(levels.links());
                }
            }
            for (UUID t : c.tables()) {
                cycleOf.put(t, choice);
            }
        }
        this.connector = connector;
        this.sourceConnector = connector;
        this.targetFacts = targetFacts;
        this.sourceSession = sourceSession;
        this.target = target;
        // A single worker pair is dropped, since writeTables builds its lone worker from
        // sourceSession and target; the size test uses sourceWorkers for both lists, which the
        // check above makes equal in length.
        this.sourceWorkers = sourceWorkers.size() > 1 ? List.copyOf(sourceWorkers) : List.of();
        this.targetWorkers = sourceWorkers.size() > 1 ? List.copyOf(targetWorkers) : List.of();
        this.store = store;
        this.encoder = encoder;
        this.selection = selection;
        this.settings = settings;
        // The smaller of the setting and the connector's limit applies, but at least 1.
        this.keyBatch = Math.max(1, Math.min(settings.keyBatch(), limits.maxKeysPerQuery()));
        this.writeBatch = Math.max(1, Math.min(settings.writeBatch(), limits.maxRowsPerWrite()));
        this.log = log;
        this.control = control;
        this.journal = journal;
        // Read once here, so the mode cannot change while a run is in progress.
        this.transactional = connector.transactionalReplacement();
        this.transactionalRows = connector.transactionalDeletes();
    }

    /** How each masked column's values came out, gathered while the rows were written. */
    public List<ColumnStats> columns() {
        return tally.stats(plan, catalog, keys);
    }

    /** Uses a different connector for reading the source. */
    public Load source(Connector sourceConnector) {
        this.sourceConnector = sourceConnector;
        return this;
    }

    /**
     * Empties the target, writes the selected rows, restores the target's objects and sets the sequences. On failure,
     * undoes what it can.
     */
    void run(String sourceUser, Runnable beforeTargetChange, Consumer<CheckResult> reportCheck, Consumer<Result> verify) {
        // How each cycle was broken; links loaded in hierarchy order are noted in the log.
        var strategies = new LinkedHashMap<UUID, CycleChoice.Strategy>();
        // The LinkedHashSet collapses the shared CycleChoice instances so each cycle's broken
        // links are added once.
        for (CycleChoice c : new LinkedHashSet<>(cycleOf.values())) {
            strategies.putAll(c.broken());
        }
        for (var e : strategies.entrySet()) {
            if (e.getValue() == CycleChoice.Strategy.HIERARCHY_ORDER) {
                log.info("CYCLE", LogEntry.Event.FINDING, e.getKey(), plan.link(e.getKey()).name(),
                        null, null, "Link " + plan.link(e.getKey()).name() + " is loaded in hierarchy order");
            }
        }
        // Stays false until the run has nothing left to undo; the finally block calls cleanup
        // whenever it is still false.
        boolean done = false;
        // Only outside transactional runs does the session report restores mid-change, so that a
        // change that fails halfway is still journaled; the listener is removed in the finally
        // block.
        if (!transactional) {
            target.onChange(this::report);
        }
        try {
            Result result;
            // Closing the swap donors happens before verify runs, and also when any phase inside
            // throws.
            try (SwapResources resources = new SwapResources()) {
                prepareSwaps();
                // Read before any target change, so a failing source read leaves the target
                // untouched.
                Map<UUID, SequenceState> counters = sourceCounters(sourceUser);
                connector.prepareTarget(target);
                // beforeTargetChange runs here only when the target is changed outside any
                // transaction; in the transactional modes it runs from the commit callback or,
                // after a failed cleanup, from the finally block.
                if (!transactional && !transactionalRows) {
                    beforeTargetChange.run();
                }
                prepare();
                // With transactional deletes, indexes are dropped inside the transaction before
                // the counters are captured and the rows deleted; otherwise they are dropped after
                // emptying.
                if (transactionalRows) {
                    dropIndexes();
                }
                // Counter undos are kept before the first row changes: the target transaction covers rows, indexes
                // and settings, but not sequence values.
                if (transactional || transactionalRows) {
                    for (UUID id : plan.loadOrder()) {
                        connector.counterUndo(target, targetShapes.get(id)).ifPresent(previousCounters::add);
                    }
                    // From here until the commit callback, commitBatch does nothing and cleanup
                    // also restores previousCounters.
                    writingTransaction = true;
                }
                empty();
                if (!transactionalRows) {
                    dropIndexes();
                }
                writeTables();
                // Deferred constraints and data checks run before the commit, so a failed check
                // throws, cleanup rolls the transaction back, and the target keeps its previous
                // rows.
                if (transactionalRows) {
                    connector.checkDeferredConstraints(target);
                    Checks.data(plan, connector, target, targetShapes, selection, written, control, log, check -> {
                        reportCheck.accept(check);
                        if (!check.passed()) {
                            throw new RunException("CHECK_FAILED", "1 check failed");
                        }
                    });
                    checkpoint();
                    commitReplacement(connector, target, () -> {
                        writingTransaction = false;
                        beforeTargetChange.run();
                    });
                }
                if (transactional) {
                    connector.checkDeferredConstraints(target);
                }
                // The first pass undoes only changes the connector does not hold back for after
                // the counters; heal and sequences run with those still in place.
                restoreAll(false);
                heal();
                Map<UUID, BigInteger> sequences = sequences(counters);
                restoreAll(true);
                // Counts in load order, only for tables with a recorded count; cycle tables get
                // theirs from writeTable.
                var rows = new LinkedHashMap<UUID, Long>();
                for (UUID id : plan.loadOrder()) {
                    if (written.containsKey(id)) {
                        rows.put(id, written.get(id));
                    }
                }
                result = new Result(rows, dropped, sequences, strategies);
                // A non-transactional run has already committed and undone everything, so a verify
                // failure must not trigger cleanup; a transactional run still needs verify and the
                // commit.
                done = !transactional;
            }
            verify.accept(result);
            if (transactional) {
                checkpoint();
                commitReplacement(connector, target, () -> {
                    writingTransaction = false;
                    beforeTargetChange.run();
                });
            }
            done = true;
        } finally {
            try {
                // cleanup returns false when something could not be undone; in the transactional
                // modes beforeTargetChange has not run yet, so it runs now because the target may
                // have changed.
                if (!done && !cleanup() && (transactional || transactionalRows)) {
                    beforeTargetChange.run();
                }
            } finally {
                // In its own finally so the listener is removed even if cleanup or the callback
                // throws.
                target.onChange(null);
            }
        }
    }

    /**
     * Lets run close the swap donors through try-with-resources.
     */
    private final class SwapResources implements AutoCloseable {
        @Override public void close() { closeSwaps(); }
    }

    /**
     * Builds the swap state and masking for every table that gets rows, then reads each table with
     * swap columns once in full through a coordinator worker on the main sessions, adding every
     * selected row as a donor before finish receives the selected count. This pass runs before any
     * target change, and the masking map it fills is the one the first write worker reuses.
     */
    private void prepareSwaps() {
        var coordinator = new Worker(sourceSession, target, encoder, masking);
        for (var t : plan.tables().values()) {
            if (!t.getsRows()) {
                continue;
            }
            var prepared = new TableSwaps(t, catalog, keys, this::checkpoint);
            swaps.put(t.id(), prepared);
            masking.put(t.id(), new TableMasking(
                    t, structure.table(t.id()).orElseThrow(), catalog, keys, prepared, tally));
            if (prepared.empty()) {
                continue;
            }
            var step = log.step("PREPARE_SWAPS", t.id(), t.name().toString(),
                    settings.progressInterval());
            step.started("Preparing swap donors for " + t.name());
            var read = readColumns(t, prepared.columns());
            // A one-element array because the lambda can only capture effectively final locals.
            long[] count = {0};
            forEachSelected(coordinator, t, read, path(t), null, row -> {
                prepared.add(read, row);
                // Progress is reported every fetchSize rows; with a fetch size of 1000 that is at
                // rows 1000, 2000 and so on.
                if (++count[0] % settings.fetchSize() == 0) {
                    step.progress(count[0], "Preparing swap donors for " + t.name());
                }
            });
            prepared.finish(selection.selected().getOrDefault(t.id(), 0L));
            step.finished(count[0], "Prepared swap donors for " + t.name());
        }
    }

    /**
     * Closes every TableSwaps even when some fail, then throws the first failure with the later
     * ones attached as suppressed.
     */
    private void closeSwaps() {
        RuntimeException failure = null;
        for (var prepared : swaps.values()) {
            try {
                prepared.close();
            } catch (RuntimeException e) {
                if (failure == null) {
                    failure = e;
                } else {
                    failure.addSuppressed(e);
                }
            }
        }
        if (failure != null) {
            throw failure;
        }
    }

    /** Records a restore that the target session reports while a change runs. */
    private void report(Restore restore) {
        // reported is set only after journal.open returns, so a failing open leaves no restore
        // that change() could push with a stale id.
        reported = null;
        reportedId = journal.open(restore);
        reported = restore;
    }

    /**
     * Makes a change on the target and keeps its restore. Outside a transactional run the restore is recorded in the
     * journal; a change that fails still keeps the restore it reported.
     */
    private void change(Supplier<Restore> op) {
        // Outside a transactional run, report may set reported while op runs; clearing it first
        // makes sure only this operation's report is seen.
        if (transactional) {
            // No journal record: rolling back the target transaction undoes the change.
            restores.push(new Change(0, op.get()));
            return;
        }
        reported = null;
        Restore r;
        try {
            r = op.get();
        } catch (RuntimeException e) {
            // A failed change keeps the restore it reported.
            if (reported != null) {
                restores.push(new Change(reportedId, reported));
            }
            reported = null;
            throw e;
        }
        // A restore that was already reported is already recorded; opening it again would leave a duplicate record.
        long id = reported != null && reported.equals(r) ? reportedId : journal.open(r);
        reported = null;
        restores.push(new Change(id, r));
    }

    /** Undoes the newest change, commits, and closes its record; only then is it removed from the stack. */
    private void undoNewest() {
        // Called only when the stack is non-empty; peek rather than pop keeps the change recorded
        // until its undo has succeeded.
        var c = restores.peek();
        var step = log.step("RESTORE_OBJECT", null, c.restore().object(), settings.progressInterval());
        step.started("Restoring " + c.restore().kind() + " " + c.restore().object());
        if (transactional) {
            // Inside the writing transaction: a failure rolls the restore back together with everything else.
            connector.restoreInReplacement(target, c.restore());
        } else {
            connector.restore(target, c.restore());
            // The record is closed only after the undo is committed, so a crash in between leaves
            // an open record for the next run.
            connector.commit(target);
            journal.close(c.id());
        }
        // A failed undo leaves the change on the stack.
        restores.pop();
        step.finished(null, "Restored " + c.restore().kind() + " " + c.restore().object());
    }

    /**
     * Target names in empty order, which the connector uses for emptying, dependency preservation
     * and foreign key lookup.
     */
    private List<QualifiedName> targetNames() {
        return plan.emptyOrder().stream().map(id -> targetShapes.get(id).name()).toList();
    }

    /** Commits a finished unit of work, unless the batch belongs to a transaction spanning the whole run. */
    private void commitBatch(Session session) {
        // Inside a transaction spanning the whole run, or the writing transaction, a commit here
        // would end that transaction early.
        if (!transactional && !writingTransaction) {
            connector.commit(session);
        }
    }

    /**
     * Commits the replacement. A connection lost during the commit leaves the outcome unknown; {@code changed} runs in
     * that case too before the run fails.
     */
    static void commitReplacement(Connector connector, Session target, Runnable changed) {
        // changed runs after a successful commit as well, so the caller's callback runs exactly
        // once on both paths.
        try {
            connector.commit(target);
        } catch (ConnectorException e) {
            // Only a lost connection leaves the outcome unknown; other errors are rethrown.
            if (e.code() != ErrorCode.CONNECTION_LOST) {
                throw e;
            }
            changed.run();
            throw new RunException("TARGET_COMMIT_UNKNOWN",
                    "The target connection was lost during commit. The replacement outcome could not be verified.");
        }
        changed.run();
    }

    /**
     * Prepares the target for the load: preserves dependencies, disables triggers, overrides always-generated
     * identities and switches off the foreign keys of broken cycle links.
     */
    private void prepare() {
        // The restores stack is undone newest first, so foreign key switch-offs are undone before
        // identity overrides, trigger disables and preserved dependencies.
        var s = log.step("PREPARE_TARGET", null, null, settings.progressInterval());
        s.started("Preparing target settings");
        // The restore is already produced by preserveDependencies; wrapping it in change only
        // records it.
        connector.preserveDependencies(target, targetNames()).ifPresent(restore -> change(() -> restore));
        // Triggers that can be disabled for the load, grouped by the relation they belong to.
        var triggers = new LinkedHashMap<QualifiedName, Set<String>>();
        for (UUID id : plan.emptyOrder()) {
            var d = targetDescriptions.get(id);
            for (var trigger : d.triggers()) {
                if (!trigger.canDisableForLoad()) {
                    continue;
                }
                // A trigger with no relation of its own belongs to the described table.
                QualifiedName relation = trigger.relation() == null ? d.shape().name() : trigger.relation();
                triggers.computeIfAbsent(relation, ignored -> new LinkedHashSet<>()).add(trigger.name());
            }
        }
        // One disableTriggers change per relation, so each relation gets a single undo covering
        // all its triggers.
        triggers.forEach((relation, names) -> change(
                () -> connector.disableTriggers(target, relation, List.copyOf(names))));
        // IDENTITY_ALWAYS columns reject written values unless overridden; each override gets its own undo.
        for (UUID id : plan.loadOrder()) {
            var t = plan.table(id);
            var shape = targetShapes.get(id);
            for (var c : t.written()) {
                var col = shape.column(c.name());
                if (col.generation() == Generation.IDENTITY_ALWAYS) {
                    change(() -> connector.overrideIdentity(target, shape.name(), col));
                }
            }
        }
        // Switch off the foreign keys of cycle links that are broken by switching them off.
        for (CycleChoice c : new LinkedHashSet<>(cycleOf.values())) {
            for (var e : c.broken().entrySet()) {
                if (e.getValue() == CycleChoice.Strategy.SWITCH_OFF) {
                    change(() -> connector.switchOffForeignKey(target, c.foreignKeys().get(e.getKey())));
                }
            }
        }
        // One commit for all preparation changes outside a transaction.
        commitBatch(target);
        s.finished(null, "Prepared the target: " + restores.size()
                + " change(s) to undo after the load");
    }

    /** Empties the target tables, inside the transaction when the connector deletes transactionally. */
    private void empty() {
        var s = log.step("EMPTY_TABLES", null, null, settings.progressInterval());
        s.started("Emptying target tables");
        var names = targetNames();
        // With transactional deletes the rows go inside the writing transaction, so a rollback
        // restores them; otherwise the connector empties the tables directly.
        if (transactionalRows) {
            emptyInTransaction();
        } else {
            connector.empty(target, names);
        }
        commitBatch(target);
        s.finished(null, "Emptied " + names.size() + " tables");
    }

    /**
     * Orders the deletes so no enabled foreign key between emptied tables blocks them. Only keys
     * that are enabled, point to another emptied table and are not already switched off for a
     * cycle count; while the grouping still contains a cycle, breakDeleteCycle removes one key
     * from it and the graph is rebuilt. Removed keys are either deferred or switched off through
     * change.
     */
    private void emptyInTransaction() {
        var descriptions = new LinkedHashMap<QualifiedName, TableDescription>();
        for (UUID table : plan.emptyOrder()) {
            TableDescription description = targetDescriptions.get(table);
            descriptions.put(description.shape().name(), description);
        }
        var outgoing = new LinkedHashMap<QualifiedName, List<ForeignKeyInfo>>();
        for (var d : descriptions.values()) {
            outgoing.put(d.shape().name(), d.outgoing().stream()
                    .filter(ForeignKeyInfo::enabled)
                    .filter(candidate -> descriptions.containsKey(candidate.parent()))
                    .filter(candidate -> !switchedOffForWrite(candidate))
                    .collect(Collectors.toCollection(ArrayList::new)));
        }
        var deferred = new ArrayList<ForeignKeyInfo>();
        List<List<QualifiedName>> order;
        boolean cyclic;
        do {
            var edges = new HashMap<QualifiedName, Set<QualifiedName>>();
            for (var entry : outgoing.entrySet()) {
                for (ForeignKeyInfo fk : entry.getValue()) {
                    // A self reference only counts as an edge when the connector needs it broken
                    // before deleting.
                    if (fk.selfReference() && !connector.requiresSelfReferenceBreakOnDelete()) {
                        continue;
                    }
                    edges.computeIfAbsent(entry.getKey(), ignored -> new HashSet<>())
                            .add(fk.parent());
                }
            }
            // Natural name order keeps the component order repeatable between runs.
            order = Graphs.orderedComponents(descriptions.keySet(), edges,
                    Comparator.naturalOrder());
            cyclic = false;
            for (var component : order) {
                // A single table without a self edge is not a cycle.
                if (component.size() == 1
                        && !edges.getOrDefault(component.getFirst(), Set.of()).contains(component.getFirst())) {
                    continue;
                }
                cyclic = true;
                breakDeleteCycle(component, outgoing, deferred);
            }
        } while (cyclic);
        // Defers the deferrable keys chosen to break delete cycles, then deletes in component order.
        connector.deferForeignKeys(target, deferred);
        connector.deleteForReplacement(target, order.stream().flatMap(Collection::stream).toList());
    }

    /**
     * True when the key belongs to a cycle link that prepare has already switched off for the
     * write, and so no longer blocks deletes.
     */
    private boolean switchedOffForWrite(ForeignKeyInfo fk) {
        return new LinkedHashSet<>(cycleOf.values()).stream().anyMatch(cycle ->
                cycle.broken().entrySet().stream().anyMatch(e ->
                        e.getValue() == CycleChoice.Strategy.SWITCH_OFF
                                && fk.equals(cycle.foreignKeys().get(e.getKey()))));
    }

    /**
     * Picks one key inside the component to break: the first deferrable one if any, otherwise the
     * first edge. For example, with A referencing B through a deferrable key and B referencing A
     * through a plain one, the deferrable key is deferred and nothing is switched off. The
     * component is cyclic, so the edge list has at least one entry.
     */
    private void breakDeleteCycle(List<QualifiedName> component,
            Map<QualifiedName, List<ForeignKeyInfo>> outgoing, List<ForeignKeyInfo> deferred) {
        Set<QualifiedName> members = Set.copyOf(component);
        var edges = component.stream().flatMap(table -> outgoing.get(table).stream())
                .filter(candidate -> members.contains(candidate.parent()))
                .filter(candidate -> !candidate.selfReference()
                        || connector.requiresSelfReferenceBreakOnDelete())
                .toList();
        ForeignKeyInfo fk = edges.stream()
                .filter(ForeignKeyInfo::deferrable)
                .findFirst()
                .orElseGet(edges::getFirst);
        if (fk.deferrable()) {
            deferred.add(fk);
        } else {
            change(() -> connector.switchOffForeignKey(target, fk));
        }
        // Removing the key from outgoing drops it from the next pass's graph.
        outgoing.get(fk.child()).remove(fk);
    }

    /** Drops the non-unique, non-constraint indexes of large enough tables and recreates them after the load. */
    private void dropIndexes() {
        // A setting of 0 or less turns the feature off; it is also skipped when the target cannot
        // rebuild indexes.
        if (settings.dropIndexesFrom() <= 0 || !targetFacts.has(Capability.REBUILD_INDEXES)) {
            return;
        }
        for (UUID id : plan.loadOrder()) {
            // For example, with a threshold of 100000, a table with 150000 selected rows loses its
            // indexes and one with 50000 keeps them.
            if (selection.selected().getOrDefault(id, 0L) < settings.dropIndexesFrom()) {
                continue;
            }
            var d = targetDescriptions.get(id);
            for (IndexInfo i : d.indexes()) {
                // Unique, constraint-backed, invalid or undroppable indexes stay in place.
                if (i.unique() || i.constraintBacked() || !i.valid() || !connector.canDropIndex(i)) {
                    continue;
                }
                var step = log.step("DROP_INDEX", id, i.name(), settings.progressInterval());
                step.started("Removing index " + i.name() + " of " + d.shape().name());
                change(() -> connector.dropIndex(target, d.shape().name(), i));
                step.finished(null, "Removed index " + i.name() + " of " + d.shape().name());
                dropped.computeIfAbsent(id, k -> new ArrayList<>()).add(i.name());
                log.info("DROP_INDEX", LogEntry.Event.NOTE, id, d.shape().name().toString(),
                        null, null, "Removed index " + i.name() + " for the load");
            }
            // One commit per table whose indexes were considered.
            commitBatch(target);
        }
    }

    /** One source and target session pair with its own encoder and masking state. */
    private final class Worker {
        /**
         * Both sessions belong to this worker alone; Scheduler.fail cancels them to stop running
         * statements.
         */
        final Session source;
        final Session target;
        final IdentityEncoder encoder;
        final Map<UUID, TableMasking> maskers;
        /**
         * Two longs that encoder.encode fills for each scanned row; one array per worker, so
         * threads never share it.
         */
        final long[] scratch = new long[2];

        Worker(Session source, Session target, IdentityEncoder encoder, Map<UUID, TableMasking> maskers) {
            this.source = source;
            this.target = target;
            this.encoder = encoder;
            this.maskers = maskers;
        }

        /**
         * Workers other than the first start with an empty map and build their TableMasking
         * lazily, sharing the swap donors and the tally.
         */
        TableMasking masking(TablePlan t) {
            return maskers.computeIfAbsent(t.id(), id -> new TableMasking(
                    t, structure.table(id).orElseThrow(), catalog, keys, swaps.get(id), tally));
        }
    }

    /**
     * A group of tables loaded together: one table, or every table of a broken cycle. parents
     * counts parent units still unfinished, stages holds the parts per stage, open counts parts of
     * the current stage not yet done, and count sums rows over all parts of the unit.
     */
    private final class Unit {
        final int index;
        final List<TablePlan> tables;
        final CycleChoice cycle;
        final Set<Unit> children = new LinkedHashSet<>();
        int parents;
        List<List<Part>> stages;
        int stage;
        int open;
        long expected;
        String started;
        KeyBounds bounds;
        RunLog.Step step;
        final AtomicLong count = new AtomicLong();
        final AtomicBoolean failed = new AtomicBoolean();

        Unit(int index, List<TablePlan> tables, CycleChoice cycle) {
            this.index = index;
            this.tables = tables;
            this.cycle = cycle;
        }
    }

    /** A piece of a unit's work: a slice of keys, a key range, or, with neither, the whole table. */
    private record Part(Unit unit, int stage, int index, long[] keys, int from, int to, Filter.KeyRange range) {
        /**
         * Lower unit index first, so units earlier in load order are preferred, then by stage and
         * part index.
         */
        static final Comparator<Part> ORDER =
                Comparator.comparingInt((Part p) -> p.unit().index)
                        .thenComparingInt(Part::stage).thenComparingInt(Part::index);
    }

    private record KeyBounds(Object low, Object high) {}

    /**
     * Hands parts to the workers. A unit starts once all its parent units have finished; its stages run one after
     * another.
     */
    private final class Scheduler {
        /**
         * Parts whose stage has started, handed out in Part.ORDER.
         */
        final PriorityQueue<Part> ready = new PriorityQueue<>(Part.ORDER);
        final List<Worker> workers;
        /**
         * Units not yet finished; next returns null once it reaches zero.
         */
        int unfinished;
        Throwable failure;

        /**
         * readBounds queries the source, so it runs before the lock; then units without parents
         * are started.
         */
        Scheduler(List<Unit> units, List<Worker> workers) {
            this.workers = workers;
            // Key bounds are read before the scheduler lock is taken.
            for (Unit u : units) {
                readBounds(u);
            }
            synchronized (this) {
                unfinished = units.size();
                for (Unit u : units) {
                    if (u.parents == 0) {
                        start(u);
                    }
                }
            }
        }

        /**
         * Blocks until a part is ready, every unit is finished, or a failure is set; a null result
         * ends the worker's loop.
         */
        synchronized Part next() {
            while (failure == null && unfinished > 0 && ready.isEmpty()) {
                try {
                    wait();
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    fail(new RunException("CANCELLED", "The run was cancelled"), null);
                }
            }
            return failure == null && unfinished != 0 ? ready.poll() : null;
        }

        /**
         * When the last open part of a stage finishes, the next stage is queued; after the last
         * stage the unit is finished and any child whose parent count reaches zero is started.
         * finish may throw on a count mismatch; that exception reaches work and becomes the
         * failure.
         */
        synchronized void done(Part p) {
            Unit u = p.unit();
            if (--u.open > 0) {
                return;
            }
            if (u.stage + 1 < u.stages.size()) {
                stage(u, u.stage + 1);
                return;
            }
            finish(u);
            // Frees the parts and their key arrays once the unit is done.
            u.stages = null;
            unfinished--;
            for (Unit c : u.children) {
                if (--c.parents == 0) {
                    start(c);
                }
            }
            notifyAll();
        }

        /** The first failure wins and stops every worker's open statement; secondary failures are usually
         * consequences of the cancellation and must not replace it. */
        synchronized void fail(Throwable e, Worker from) {
            if (failure == null) {
                failure = e;
                stopping = true;
                // Cancel the other workers' sessions so their running statements stop.
                if (workers.size() > 1) {
                    for (Worker w : workers) {
                        if (w != from) {
                            w.source.cancel();
                            w.target.cancel();
                        }
                    }
                }
            }
            // Wakes workers waiting in next so they see the failure and stop.
            notifyAll();
        }

        /**
         * A cycle unit becomes a single part that writes the whole cycle.
         */
        private void start(Unit u) {
            if (u.cycle != null) {
                u.stages = List.of(List.of(new Part(u, 0, 0, null, 0, 0, null)));
            } else {
                plan(u);
            }
            stage(u, 0);
        }

        /**
         * Reads the lowest and highest key value from the source, which parts later splits into
         * ranges.
         */
        private void readBounds(Unit u) {
            if (u.cycle != null) {
                return;
            }
            TablePlan t = u.tables.getFirst();
            // Only tables outside a hierarchy, split into several parts, with a non-null integer key that is read
            // in full or from disk get key bounds.
            if (hierarchies.containsKey(t.id())
                    || count(selection.selected().getOrDefault(t.id(), 0L)) < 2) {
                return;
            }
            String key = integerKey(t);
            // Bounds are read for a full read, or for a selection held on disk; an in-memory
            // selection already supplies its sorted keys.
            if (key == null || path(t) != LoadPath.FULL
                    && (!store.has(t.id()) || !store.table(t.id()).onDisk())) {
                return;
            }
            checkpoint();
            TableShape shape = source.shape(t.id());
            u.bounds = new KeyBounds(sourceConnector.extreme(sourceSession, shape, key, false),
                    sourceConnector.extreme(sourceSession, shape, key, true));
        }

        /**
         * open is set before the parts are queued, so done cannot see a count of zero before the
         * stage is fully queued.
         */
        private void stage(Unit u, int stage) {
            u.stage = stage;
            List<Part> parts = u.stages.get(stage);
            u.open = parts.size();
            ready.addAll(parts);
            notifyAll();
        }

        /**
         * A hierarchy table gets one stage per level, so each level is fully written before parts
         * of the next start; other tables get a single stage.
         */
        private void plan(Unit u) {
            TablePlan t = u.tables.getFirst();
            u.expected = selection.selected().getOrDefault(t.id(), 0L);
            Selection.Levels levels = hierarchies.get(t.id());
            LoadPath path = path(t);
            u.stages = new ArrayList<>();
            if (levels != null) {
                for (long[] level : levels.keys()) {
                    u.stages.add(slices(u, u.stages.size(), level));
                }
            } else {
                u.stages.add(parts(u, t, path));
            }
            int parts = u.stages.stream().mapToInt(List::size).sum();
            // For example: "Loading 5000 rows into s.t (SCAN) in 4 parts"; the part count appears
            // only when some stage has more than one part.
            u.started = "Loading " + u.expected + " rows into " + t.name()
                    + (levels == null ? " (" + path + ")"
                            : " in hierarchy order, " + levels.keys().length + " levels")
                    + (parts > u.stages.size() ? " in " + parts + " parts" : "");
        }

        /**
         * At most four parts per worker, one per partRows rows rounded up, and at least one. For
         * example, 4 workers, partRows 100000 and 1000000 rows give min(16, 10) = 10; 0 rows gives
         * 1.
         */
        private int count(long rows) {
            if (workers.size() < 2) {
                return 1;
            }
            return (int) Math.max(1, Math.min((long) workers.size() * 4, (rows + settings.partRows() - 1) / settings.partRows()));
        }

        /**
         * Contiguous index ranges over the key array; for example 10 keys in 3 parts give offsets
         * 0, 3, 6 and 10.
         */
        private List<Part> slices(Unit u, int stage, long[] keys) {
            int n = count(keys.length);
            List<Part> out = new ArrayList<>(n);
            for (int i = 0; i < n; i++) {
                out.add(new Part(u, stage, i, keys, partOffset(keys.length, i, n),
                        partOffset(keys.length, i + 1, n), null));
            }
            return out;
        }

        /**
         * In-memory lookups are split into key slices; in-memory scans with an integer key into
         * ranges whose bounds are keys at the split points; otherwise the bounds read earlier are
         * split evenly; failing all of these, one part reads the whole table.
         */
        private List<Part> parts(Unit u, TablePlan t, LoadPath path) {
            String key = integerKey(t);
            if (path == LoadPath.LOOKUP && !store.table(t.id()).onDisk()) {
                return slices(u, 0, store.table(t.id()).sortedKeys());
            }
            int n = count(u.expected);
            if (n > 1 && key != null && path == LoadPath.SCAN && !store.table(t.id()).onDisk()) {
                long[] keys = store.table(t.id()).sortedKeys();
                // With fewer keys than parts, the split points would repeat, so the next strategy
                // is tried.
                if (keys.length >= n) {
                    List<Part> out = new ArrayList<>(n);
                    for (int i = 0; i < n; i++) {
                        // The first range has no lower bound and the last none upper, so rows
                        // outside the split points are still covered.
                        out.add(new Part(u, 0, i, null, 0, 0, new Filter.KeyRange(key,
                                i == 0 ? null : keys[partOffset(keys.length, i, n)],
                                i == n - 1 ? null : keys[partOffset(keys.length, i + 1, n)])));
                    }
                    return out;
                }
            }
            if (u.bounds != null) {
                Object low = u.bounds.low();
                Object high = u.bounds.high();
                if (low != null && high != null) {
                    BigInteger from = integer(low);
                    BigInteger span = integer(high).subtract(from).add(BigInteger.ONE);
                    // For example, low 1, high 100 and 4 parts give span 100 and bounds 26, 51 and
                    // 76, each from + span * i / n; a span smaller than the part count falls
                    // through to one part.
                    if (span.compareTo(BigInteger.valueOf(n)) >= 0) {
                        List<Part> out = new ArrayList<>(n);
                        for (int i = 0; i < n; i++) {
                            Long lowBound = i == 0 ? null : from.add(span.multiply(BigInteger.valueOf(i))
                                    .divide(BigInteger.valueOf(n))).longValueExact();
                            Long highBound = i == n - 1 ? null : from.add(span.multiply(BigInteger.valueOf(i + 1))
                                    .divide(BigInteger.valueOf(n))).longValueExact();
                            out.add(new Part(u, 0, i, null, 0, 0, new Filter.KeyRange(key, lowBound, highBound)));
                        }
                        return out;
                    }
                }
            }
            return List.of(new Part(u, 0, 0, null, 0, 0, null));
        }
    }

    // Start offset of a part; the product is computed in 64 bits so it cannot overflow.
    static int partOffset(int size, int part, int parts) {
        return (int) ((long) size * part / parts);
    }

    /**
     * Returns the single, non-nullable 64-bit integer key column of a key identity, and null
     * otherwise, which rules out range splitting.
     */
    private String integerKey(TablePlan t) {
        if (t.identity() == null || !t.identity().kind().key()
                || t.identity().encoding() != Encoding.INTEGER_64 || t.identity().columns().size() != 1) {
            return null;
        }
        String column = t.identity().columns().getFirst();
        return source.shape(t.id()).column(column).nullable() ? null : column;
    }

    /**
     * One unit per table in load order, except that all tables of a cycle share one unit placed
     * where the first of them appears; then each enforced link between two distinct units makes
     * the parent wait for nothing and the child wait for the parent.
     */
    private List<Unit> units() {
        var byTable = new HashMap<UUID, Unit>();
        List<Unit> out = new ArrayList<>();
        for (UUID id : plan.loadOrder()) {
            if (byTable.containsKey(id)) {
                continue;
            }
            var c = cycleOf.get(id);
            // A one-table cycle broken only by hierarchy order is loaded level by level instead of as a cycle.
            boolean levels = c != null && c.tables().size() == 1 && hierarchies.containsKey(id)
                    && c.broken().values().stream().allMatch(strategy -> strategy == CycleChoice.Strategy.HIERARCHY_ORDER);
            List<UUID> tables = c != null && !levels ? c.tables() : List.of(id);
            var u = new Unit(out.size(), tables.stream().map(plan::table).toList(),
                    c != null && !levels ? c : null);
            out.add(u);
            for (UUID t : tables) {
                byTable.put(t, u);
            }
        }
        for (var l : plan.links()) {
            if (!l.enforced()) {
                continue;
            }
            var parent = byTable.get(l.parent());
            var child = byTable.get(l.child());
            // add returns false for a repeated pair, so two links between the same units count one
            // parent.
            if (parent != null && child != null && parent != child && parent.children.add(child)) {
                child.parents++;
            }
        }
        return out;
    }

    /**
     * Worker 0 reuses the main encoder and masking map that prepareSwaps filled; the others get an
     * encoder copy and an empty map. Failures are collected in the scheduler and rethrown here
     * after all threads have ended.
     */
    private void writeTables() {
        List<Worker> workers = new ArrayList<>();
        if (sourceWorkers.isEmpty()) {
            workers.add(new Worker(sourceSession, target, encoder, masking));
        } else {
            for (int i = 0; i < sourceWorkers.size(); i++) {
                workers.add(new Worker(sourceWorkers.get(i), targetWorkers.get(i),
                        i == 0 ? encoder : encoder.copy(),
                        i == 0 ? masking : new HashMap<>()));
            }
        }
        var scheduler = new Scheduler(units(), workers);
        if (workers.size() == 1) {
            // A single worker runs on the calling thread.
            work(scheduler, workers.getFirst());
        } else {
            var threads = new ArrayList<Thread>();
            for (Worker w : workers) {
                threads.add(Thread.ofPlatform().name("tdp-load-" + threads.size())
                        .start(() -> work(scheduler, w)));
            }
            boolean interrupted = false;
            for (Thread t : threads) {
                // Joining again after an interrupt waits until every thread has actually ended.
                while (t.isAlive()) {
                    try {
                        t.join();
                    } catch (InterruptedException e) {
                        interrupted = true;
                        scheduler.fail(new RunException("CANCELLED", "The run was cancelled"), null);
                        for (Thread other : threads) {
                            other.interrupt();
                        }
                    }
                }
            }
            // Roll back whatever the worker sessions left open.
            for (Worker w : workers) {
                try {
                    // Worker target sessions that stopped mid-part may hold uncommitted rows.
                    w.target.rollback();
                } catch (RuntimeException ignored) {
                    // A failed rollback is ignored here.
                }
            }
            if (interrupted) {
                Thread.currentThread().interrupt();
            }
        }
        // An unchecked failure is rethrown as is; a checked one is wrapped.
        switch (scheduler.failure) {
            case null -> { return; }
            case RuntimeException runtime -> throw runtime;
            case Error error -> throw error;
            default -> throw new IllegalStateException("A worker failed", scheduler.failure);
        }
    }

    /**
     * checkpoint runs before each part, so a cancelled or failed run stops between parts as well
     * as inside reads.
     */
    private void work(Scheduler scheduler, Worker w) {
        try {
            for (Part p = scheduler.next(); p != null; p = scheduler.next()) {
                checkpoint();
                write(p, w);
                scheduler.done(p);
            }
        } catch (Stopped ignored) {
            // another worker failed; its exception owns the run's outcome
        } catch (RuntimeException | Error e) {
            scheduler.fail(e, w);
        }
    }

    /**
     * Carries no message, cause, suppression or stack trace, since it only unwinds a worker after
     * another failure.
     */
    private static final class Stopped extends RuntimeException {
        Stopped() {
            super(null, null, false, false);
        }
    }

    /**
     * control's checkpoint runs first; then a set stopping flag ends this worker's part with
     * Stopped.
     */
    private void checkpoint() {
        control.checkpoint();
        if (stopping) {
            throw new Stopped();
        }
    }

    /**
     * Writes one part of a unit. The unit's step is created by whichever part starts first, under
     * the unit's own lock, and each flush adds to the unit's shared count so progress covers every
     * part.
     */
    private void write(Part p, Worker w) {
        Unit u = p.unit();
        if (u.cycle != null) {
            writeCycle(u.cycle, w);
            return;
        }
        TablePlan t = u.tables.getFirst();
        TableShape shape = targetShapes.get(t.id());
        List<String> columns = t.written().stream().map(ColumnPlan::name).toList();
        List<String> read = readColumns(t, columns);
        TableMasking mask = w.masking(t);
        RunLog.Step step;
        synchronized (u) {
            if (u.step == null) {
                u.step = log.step("LOAD_TABLE", t.id(), t.name().toString(), settings.progressInterval());
                u.step.started(u.started);
            }
            step = u.step;
        }
        List<Object[]> buffer = new ArrayList<>(writeBatch);
        Runnable flush = () -> {
            long total = u.count.addAndGet(connector.write(w.target, shape, columns, buffer));
            buffer.clear();
            commitBatch(w.target);
            step.progress(total, total + " of " + u.expected + " rows written into " + t.name());
        };
        try {
            Consumer<Object[]> sink = r -> {
                // No columns are forced to null outside a cycle.
                buffer.add(mask.write(columns, r, read, Set.of()));
                if (buffer.size() >= writeBatch) {
                    flush.run();
                }
            };
            if (p.keys() != null) {
                forKeys(w, t, read, p.keys(), p.from(), p.to(), sink);
            } else {
                forEachSelected(w, t, read, path(t), p.range(), sink);
            }
            if (!buffer.isEmpty()) {
                flush.run();
            }
        } catch (ConnectorException e) {
            // Only the first failing part of a unit reports the failure, and not while the run is stopping.
            if (!stopping && u.failed.compareAndSet(false, true)) {
                step.failed("Writing " + t.name() + " failed: " + e.code(), e.code().name());
            }
            throw e;
        }
    }

    /**
     * Cycle units are counted per table by writeTable instead.
     */
    private void finish(Unit u) {
        if (u.cycle != null) {
            return;
        }
        TablePlan t = u.tables.getFirst();
        long n = u.count.get();
        written.put(t.id(), n);
        expect(t, n, u.expected);
        u.step.finished(n, "Loaded " + n + " rows into " + t.name());
    }

    /** Fails when the number of written rows differs from the number of selected rows. */
    private void expect(TablePlan t, long written, long expected) {
        if (written == expected) {
            return;
        }
        String code = t.identity() != null && t.identity().kind() == RowIdentity.LOGICAL_KEY
                ? "LOGICAL_KEY_NOT_UNIQUE" : "LOAD_COUNT_MISMATCH";
        throw new RunException(code, "Wrote " + written + " rows into " + t.name()
                + " but selected " + expected);
    }

    /**
     * Writes the tables of a broken cycle, then sets the references that were written as null. A deferred cycle does
     * not commit per table.
     */
    private void writeCycle(CycleChoice cycle, Worker w) {
        boolean deferred = cycle.deferred();
        if (deferred) {
            var fks = cycle.broken().entrySet().stream()
                    .filter(entry -> entry.getValue() == CycleChoice.Strategy.DEFERRED)
                    .map(entry -> cycle.foreignKeys().get(entry.getKey()))
                    .toList();
            connector.deferForeignKeys(w.target, fks);
        }
        for (UUID t : cycle.tables()) {
            // Columns of links broken by NULL_THEN_UPDATE are written as null and set afterwards.
            var nulls = new HashSet<String>();
            for (var e : cycle.broken().entrySet()) {
                if (e.getValue() == CycleChoice.Strategy.NULL_THEN_UPDATE
                        && plan.link(e.getKey()).child().equals(t)) {
                    nulls.addAll(plan.link(e.getKey()).childColumns());
                }
            }
            // With deferred keys, batches are not committed one by one, so the deferred check
            // covers the whole cycle.
            writeTable(w, plan.table(t), nulls, !deferred);
        }
        for (var e : cycle.broken().entrySet()) {
            if (e.getValue() == CycleChoice.Strategy.NULL_THEN_UPDATE) {
                setReferences(w, plan.link(e.getKey()), !deferred);
            }
        }
        // In a transactional run a deferred cycle is checked inside the open transaction; otherwise the batch
        // is committed.
        if (transactional && deferred) {
            connector.checkDeferredConstraints(w.target);
        } else {
            commitBatch(w.target);
        }
    }

    /**
     * A lookup is turned into a scan when the selection is a large share of the table. For
     * example, scanShare 0.3, estimate 1000000 and 400000 selected rows give 400000 >= 300000, so
     * SCAN; a missing or zero estimate keeps LOOKUP.
     */
    private LoadPath path(TablePlan t) {
        if (t.loadPath() != LoadPath.LOOKUP) {
            return t.loadPath();
        }
        Long estimate = t.rowEstimate();
        long selected = selection.selected().getOrDefault(t.id(), 0L);
        if (estimate != null && estimate > 0 && selected >= settings.scanShare() * estimate) {
            return LoadPath.SCAN;
        }
        return LoadPath.LOOKUP;
    }

    /**
     * The written columns plus identity columns and columns masking needs, without repeats and in
     * first-seen order; it expects prepareSwaps to have built the table's masking.
     */
    private List<String> readColumns(TablePlan t, List<String> columns) {
        var read = new LinkedHashSet<>(columns);
        if (t.identity() != null) {
            read.addAll(t.identity().columns());
        }
        read.addAll(masking.get(t.id()).usedColumns());
        return List.copyOf(read);
    }

    /**
     * A full read passes every row and honours the range; an in-memory lookup reads exactly the
     * selected keys; every other case scans the table and lets read keep only selected rows.
     */
    private void forEachSelected(Worker w, TablePlan t, List<String> columns, LoadPath path,
            Filter.KeyRange range, Consumer<Object[]> sink) {
        if (path == LoadPath.FULL) {
            read(w, source.all(t.id(), columns, false, range), sink, null, null);
            return;
        }
        SelectedRows selected = store.table(t.id());
        // Memory rows already list the keys in order. Read exactly those rather than filtering a scan of the table.
        if (path == LoadPath.LOOKUP && !selected.onDisk()) {
            long[] keys = selected.sortedKeys();
            forKeys(w, t, columns, keys, 0, keys.length, sink);
            return;
        }
        // A row-address identity asks the source to append the row address to each row.
        boolean address = t.identity().kind() == RowIdentity.ROW_ADDRESS;
        Query q = new Query(source.shape(t.id()), columns,
                range == null ? Filter.all() : range, null, List.of(), null, address);
        read(w, q, sink, t, selected);
    }

    /**
     * For example, keyBatch 1000 over offsets 0 to 2500 sends three queries: 0 to 1000, 1000 to
     * 2000 and 2000 to 2500.
     */
    private void forKeys(Worker w, TablePlan t, List<String> columns, long[] keyValues,
            int from, int to, Consumer<Object[]> sink) {
        // Lookups use the identity's first column, which integerKey and the lookup path treat as
        // the single key column.
        String key = t.identity().columns().getFirst();
        for (int i = from; i < to; i += keyBatch) {
            read(w, source.byKeys(t.id(), columns, key, keyValues, i, Math.min(to, i + keyBatch)),
                    sink, null, null);
        }
    }

    /**
     * Passes the query's rows to the sink. For a scan only rows the selection holds pass, a duplicated row as often as
     * it was selected.
     */
    private void read(Worker w, Query q, Consumer<Object[]> sink, TablePlan scanOf, SelectedRows selected) {
        boolean copies = scanOf != null && scanOf.identity().kind() == RowIdentity.ROW_CONTENT;
        // A null resource is allowed in try-with-resources and is simply not closed.
        SelectedRows taken = copies ? new SelectedRows(true, this::checkpoint) : null;
        List<String> idColumns = scanOf == null ? List.of() : scanOf.identity().columns();
        int[] idIndex = idColumns.stream().mapToInt(q.columns()::indexOf).toArray();
        long[] scratch = w.scratch;
        try (taken; RowStream stream = sourceConnector.query(w.source, q, settings.fetchSize())) {
            // An empty batch ends the stream.
            for (List<Object[]> batch = stream.next(settings.fetchSize()); !batch.isEmpty();
                    batch = stream.next(settings.fetchSize())) {
                checkpoint();
                for (Object[] r : batch) {
                    if (scanOf != null) {
                        Object[] identity;
                        if (scanOf.identity().kind() == RowIdentity.ROW_ADDRESS) {
                            // The row address comes last.
                            identity = new Object[] { r[r.length - 1] };
                        } else {
                            identity = new Object[idIndex.length];
                            for (int i = 0; i < idIndex.length; i++) {
                                identity[i] = r[idIndex[i]];
                            }
                        }
                        w.encoder.encode(scanOf.identity().encoding(), identity, scratch);
                        if (copies) {
                            // One scan can supply several copies of the same row. The selected count
                            // decides how many times it passes here.
                            int n = taken.increment(scratch[0], scratch[1]);
                            if (n > selected.copies(scratch[0], scratch[1])) {
                                continue;
                            }
                        } else if (!selected.contains(scratch[0], scratch[1])) {
                            continue;
                        }
                    }
                    sink.accept(r);
                }
            }
        }
    }

    /** Writes one table of a cycle with the given columns left null, level by level for a hierarchy. */
    private void writeTable(Worker w, TablePlan t, Set<String> nulls, boolean commit) {
        TableShape shape = targetShapes.get(t.id());
        List<String> columns = t.written().stream().map(ColumnPlan::name).toList();
        List<String> read = readColumns(t, columns);
        LoadPath path = path(t);
        TableMasking mask = w.masking(t);
        long expected = selection.selected().getOrDefault(t.id(), 0L);
        Selection.Levels levels = hierarchies.get(t.id());
        var s = log.step("LOAD_TABLE", t.id(), t.name().toString(), settings.progressInterval());
        s.started("Loading " + expected + " rows into " + t.name()
                + (levels == null ? " (" + path + ")"
                        : " in hierarchy order, " + levels.keys().length + " levels"));
        List<Object[]> buffer = new ArrayList<>(writeBatch);
        long[] count = {0};
        // Writes the buffered rows.
        Runnable flush = () -> {
            count[0] += connector.write(w.target, shape, columns, buffer);
            buffer.clear();
            if (commit) {
                commitBatch(w.target);
            }
            s.progress(count[0], count[0] + " of " + expected + " rows written into " + t.name());
        };
        Consumer<Object[]> sink = r -> {
            buffer.add(mask.write(columns, r, read, nulls));
            if (buffer.size() >= writeBatch) {
                flush.run();
            }
        };
        try {
            if (levels == null) {
                forEachSelected(w, t, read, path, null, sink);
            } else {
                // Each level is written before the next one is read.
                for (long[] level : levels.keys()) {
                    forKeys(w, t, read, level, 0, level.length, sink);
                    if (!buffer.isEmpty()) {
                        flush.run();
                    }
                }
            }
            // The last rows are written here and committed just below, without a final progress
            // report.
            if (!buffer.isEmpty()) {
                count[0] += connector.write(w.target, shape, columns, buffer);
            }
            if (commit) {
                commitBatch(w.target);
            }
        } catch (ConnectorException e) {
            if (!stopping) {
                s.failed("Writing " + t.name() + " failed: " + e.code(), e.code().name());
            }
            throw e;
        }
        written.put(t.id(), count[0]);
        expect(t, count[0], expected);
        s.finished(count[0], "Loaded " + count[0] + " rows into " + t.name());
    }

    /**
     * Sets the references of a link broken by NULL_THEN_UPDATE after the cycle's tables are written, addressing each
     * child row by its key.
     */
    private void setReferences(Worker w, LinkPlan l, boolean commit) {
        TablePlan t = plan.table(l.child());
        TableShape shape = targetShapes.get(t.id());
        List<String> keyColumns = t.identity().columns();
        List<String> set = l.childColumns();
        List<String> read = readColumns(t, Queries.withColumns(keyColumns, set));
        TableMasking mask = w.masking(t);
        var s = log.step("CYCLE_UPDATE", l.id(), l.name(), settings.progressInterval());
        List<Object[]> buffer = new ArrayList<>(writeBatch);
        long[] count = {0};
        forEachSelected(w, t, read, path(t), null, r -> {
            Object[] values = mask.mask(set, r, read, Set.of());
            boolean any = false;
            for (Object v : values) {
                any |= v != null;
            }
            if (!any) {
                return;   // an all-null reference is already the row's state
            }
            Object[] keyValues = mask.mask(keyColumns, r, read, Set.of());
            var row = new Object[set.size() + keyColumns.size()];
            System.arraycopy(values, 0, row, 0, values.length);
            System.arraycopy(keyValues, 0, row, values.length, keyValues.length);
            buffer.add(row);
            if (buffer.size() >= writeBatch) {
                count[0] += connector.update(w.target, shape, keyColumns, set, buffer);
                buffer.clear();
                if (commit) {
                    commitBatch(w.target);
                }
            }
        });
        if (!buffer.isEmpty()) {
            count[0] += connector.update(w.target, shape, keyColumns, set, buffer);
        }
        if (commit) {
            commitBatch(w.target);
        }
        s.finished(count[0], "Set " + count[0] + " references of " + l.name() + " after the cycle");
    }

    /**
     * Undoes recorded changes, newest first. Changes the connector restores after the counters are undone only when
     * {@code afterCounters} is set.
     */
    private void restoreAll(boolean afterCounters) {
        var s = log.step("RESTORE_TARGET", null, null, settings.progressInterval());
        s.started("Restoring target indexes, constraints and settings");
        int n = 0;
        while (!restores.isEmpty() && (afterCounters || !connector.restoreAfterCounters(restores.peek().restore()))) {
            control.checkpoint();
            undoNewest();
            n++;
        }
        s.finished(null, "Restored " + n + " target change(s)");
    }

    /**
     * Validates every outgoing foreign key of the target tables that is off or not validated, by switching it off and
     * undoing that change.
     */
    private void heal() {
        var step = log.step("HEAL_FOREIGN_KEYS", null, null, settings.progressInterval());
        step.started("Reading target foreign key state");
        List<ForeignKeyInfo> keys = connector.outgoingForeignKeys(target, targetNames());
        for (ForeignKeyInfo fk : keys) {
            if (fk.enabled() && fk.validated()) {
                continue;
            }
            log.warn("RESTORE_TARGET", LogEntry.Event.NOTE, null, fk.name(), null,
                    "Foreign key " + fk.name() + " was off or not validated; it is validated now",
                    "CONSTRAINT_HEALED");
            change(() -> connector.switchOffForeignKey(target, fk));
            undoNewest();
        }
        step.finished((long) keys.size(), "Checked target foreign key state");
    }

    /** Reads every planned sequence from the source. */
    private Map<UUID, SequenceState> sourceCounters(String sourceUser) {
        var counters = new LinkedHashMap<UUID, SequenceState>();
        for (SequencePlan p : plan.sequences()) {
            control.checkpoint();
            try {
                counters.put(p.id(), sourceConnector.sequence(sourceSession, p.ref()));
            } catch (ConnectorException e) {
                String connection = sourceUser == null || sourceUser.isBlank()
                        ? "Source connection" : "Source connection for " + sourceUser;
                throw new RunException(e.code().name(),
                        connection + ". " + e.getMessage());
            }
        }
        return counters;
    }

    /**
     * Sets every planned sequence on the target to a value past the source's next value and past the values written
     * into the columns it feeds.
     */
    private Map<UUID, BigInteger> sequences(Map<UUID, SequenceState> counters) {
        var minimum = new LinkedHashMap<UUID, BigInteger>();
        for (SequencePlan p : plan.sequences()) {
            control.checkpoint();
            SequenceState src = counters.get(p.id());
            // The counter never falls behind what the run itself has written.
            BigInteger next = src.next();
            for (SequencePlan.Fed f : p.fed()) {
                Object v = connector.extreme(target, targetShapes.get(f.table()),
                        f.column(), !src.descending());
                next = CounterChecks.nextAfter(src, next, v, f.keyRangeEnd());
            }
            SequenceRef ref = schemas.counter(p.ref());
            CounterChecks.check(ref, connector.sequence(target, ref), next);
            connector.setSequence(target, ref, next);
            // A counter set on a session that never commits is a counter that is not set.
            commitBatch(target);
            minimum.put(p.id(), next);
            log.debug("SET_SEQUENCE", "set-counter", LogEntry.Event.FINISHED, p.id(),
                    p.ref().toString(), null, null, "Sequence " + schemas.counter(p.ref()) + " set");
        }
        return minimum;
    }

    /**
     * A BigDecimal loses its fraction, so 12.7 becomes 12.
     */
    static BigInteger integer(Object v) {
        return switch (v) {
            case Long l -> BigInteger.valueOf(l);
            case Integer i -> BigInteger.valueOf(i);
            case BigDecimal d -> d.toBigInteger();
            case BigInteger b -> b;
            default -> throw new RunException("SEQUENCE_COLUMN_TYPE",
                    "A sequence feeds a column that is not an integer");
        };
    }

    /** Undoes journaled changes after failure. A restore that fails stays open for the next run. */
    private boolean cleanup() {
        boolean prerequisitesRestored = true;
        control.unregister(target);
        target.resumeForCleanup();
        // Rolls back the open target transaction; if that fails, nothing else is undone and the records stay open.
        try {
            target.rollback();
        } catch (RuntimeException e) {
            log.warn("RESTORE_TARGET", LogEntry.Event.FAILED, null, null, null,
                    "The target rollback could not be confirmed. Its restore records stay open.",
                    "TARGET_ROLLBACK_FAILED");
            return false;
        }
        // Each counter undo is journaled before it is applied, so a failure midway leaves a record
        // for the next run.
        for (var counter : writingTransaction ? previousCounters : List.<Restore>of()) {
            try {
                long id = journal.open(counter);
                connector.restore(target, counter);
                connector.commit(target);
                journal.close(id);
            } catch (RuntimeException e) {
                prerequisitesRestored = false;
                log.warn("RESTORE_TARGET", LogEntry.Event.FAILED, null, counter.object(), null,
                        "Could not restore the previous counter after the failure.",
                        "COUNTER_RESTORE_FAILED");
            }
        }
        if (transactional) {
            // The rollback undid every change of a transactional run.
            return prerequisitesRestored;
        }
        while (!restores.isEmpty()) {
            var c = restores.pop();
            Restore r = c.restore();
            // A restore that must follow the counters stays open when an earlier undo failed.
            if (!prerequisitesRestored && connector.restoreAfterCounters(r)) {
                log.warn("RESTORE_TARGET", LogEntry.Event.FAILED, null, r.object(), null,
                        "The deferred restore stays open until earlier changes are undone and recorded",
                        "RESTORE_PREREQUISITE_FAILED");
                continue;
            }
            // The record is closed only after the undo is committed.
            try {
                connector.restore(target, r);
                connector.commit(target);
            } catch (RuntimeException e) {
                // A failed undo also holds back every later restore that the connector wants after
                // the counters.
                prerequisitesRestored = false;
                // The record stays open for the next run.
                String code = e instanceof ConnectorException x ? x.code().name() : "CLEANUP_FAILED";
                log.warn("RESTORE_TARGET", LogEntry.Event.FAILED, null, r.object(), null,
                        "Could not undo " + r.kind() + " " + r.object() + " after the failure; its record"
                                + " stays open", code);
                try {
                    target.rollback();
                } catch (RuntimeException ignored) {
                    // A failed rollback is ignored; the next restore is tried anyway.
                }
                continue;
            }
            try {
                journal.close(c.id());
            } catch (RuntimeException e) {
                // The undo took effect, but a record that cannot be closed makes the next run repeat it.
                prerequisitesRestored = false;
                log.warn("RESTORE_TARGET", LogEntry.Event.FAILED, null, r.object(), null,
                        "Undid " + r.kind() + " " + r.object() + " but could not close its record;"
                                + " the next run repeats the undo", "JOURNAL_FAILED");
            }
        }
        return prerequisitesRestored;
    }

}
