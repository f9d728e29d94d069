/*
 * Verifies a loaded test database by reading it back and turning each fact into a CheckResult that
 * is logged and then handed to the caller's consumer. The constructor takes target shapes,
 * pre-load descriptions and schemas from the preflight result, so preflight, selection and load
 * must already have produced their results. run may first call the static data pass for row counts
 * and orphan references. It then reads constraint, trigger and index state for all tables in the
 * plan's empty order with one connector call, and finally compares each planned sequence with the
 * minimum the load recorded.
 */
package com.torneren.tdp.provisioner.core.run;

import com.torneren.tdp.dbmodel.types.QualifiedName;
import com.torneren.tdp.provisioner.core.compile.ExecutionPlan;
import com.torneren.tdp.provisioner.core.compile.LinkPlan;
import com.torneren.tdp.provisioner.core.compile.SequencePlan;
import com.torneren.tdp.provisioner.core.compile.TablePlan;
import com.torneren.tdp.provisioner.spi.Connector;
import com.torneren.tdp.provisioner.spi.Session;
import com.torneren.tdp.provisioner.spi.model.TableShape;
import com.torneren.tdp.provisioner.spi.query.Filter;
import com.torneren.tdp.provisioner.spi.target.SequenceState;
import com.torneren.tdp.provisioner.spi.target.TableDescription;
import com.torneren.tdp.provisioner.spi.target.TargetObjects;
import com.torneren.tdp.provisioner.spi.target.TriggerInfo;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Consumer;
import java.util.stream.Collectors;

/**
 * Independently verifies a test database after the load: row counts, referential integrity,
 * constraints, triggers, indexes and sequences. It only reads the target.
 */
public final class Checks {

    private final ExecutionPlan plan;
    private final Connector connector;
    private final Session target;
    private final Map<UUID, TableShape> targetShapes;
    /**
     * Target table descriptions captured by preflight before the load; their triggers are the
     * baseline the constraint check compares against.
     */
    private final Map<UUID, TableDescription> before;
    private final TargetSchemas schemas;
    private final Selection.Result selection;
    private final Load.Result load;
    private final RunControl control;

    public Checks(ExecutionPlan plan, Connector connector, Session target, Preflight.Result preflight,
                  Selection.Result selection, Load.Result load, RunControl control) {
        this.plan = plan; this.connector = connector; this.target = target;
        this.targetShapes = preflight.targetShapes(); this.before = preflight.targetDescriptions();
        this.schemas = preflight.targetSchemas(); this.selection = selection; this.load = load;
        this.control = control;
    }

    /** Runs the data checks unless the connector deletes transactionally, then checks
     *  constraints, triggers, indexes and sequences. */
    void run(Consumer<CheckResult> report, RunLog log) {
        // Routes every structural result through the same log-then-report step that the data pass
        // uses.
        Consumer<CheckResult> decided = result -> record(report, log, result);
        // When the connector reports transactional deletes, the row-count and orphan-reference
        // checks are skipped entirely.
        if (!connector.transactionalDeletes()) {
            data(plan, connector, target, targetShapes, selection, load.written(), control, log, report);
        }

        starting(log, null, null, "target structure");
        long started = System.nanoTime();
        // One read covers every table in the empty order, and it also passes the names of tables
        // whose indexes the load dropped. Every table id in either collection needs an entry in
        // targetShapes for the name lookup.
        Map<QualifiedName, TargetObjects> now = connector.targetObjects(target,
                plan.emptyOrder().stream().map(tableId -> targetShapes.get(tableId).name()).toList(),
                load.droppedIndexes().keySet().stream()
                        .map(tableId -> targetShapes.get(tableId).name()).collect(Collectors.toSet()));
        // The duration is logged in milliseconds, derived from the nanoTime difference.
        log.info("CHECK_OBJECT", LogEntry.Event.FINISHED, null, null, null,
                (System.nanoTime() - started) / 1_000_000L,
                "Read target constraint, trigger and index state");
        for (UUID id : plan.emptyOrder()) {
            TablePlan t = plan.table(id);
            TargetObjects d = now.get(targetShapes.get(id).name());
            // A table absent from the read result aborts the checks instead of being reported as a
            // failed check.
            if (d == null) throw new RunException("STRUCTURE_MISMATCH",
                    "Target table " + targetShapes.get(id).name() + " is missing after the load");
            // Zero disabled or invalidated constraints after a successful run.
            long off = d.foreignKeys().stream().filter(fk -> !fk.enabled() || !fk.validated()).count();
            // Each trigger present before the load but not found now adds to the count. For
            // example, one disabled foreign key plus one lost trigger gives actual 2 against
            // expected 0, which yields CONSTRAINTS_MISMATCH.
            TableDescription was = before.get(id);
            for (TriggerInfo tr : was.triggers()) if (!d.triggers().contains(tr)) off++; // trigger missing after the load
            decided.accept(CheckResult.of("CONSTRAINTS", id, t.name().toString(), 0, off));
            // Only tables whose indexes were dropped during the load get an INDEXES check; it
            // counts dropped names that are not among the valid indexes now.
            List<String> removed = load.droppedIndexes().get(id);
            if (removed != null) {
                long missing = removed.stream().filter(name -> !d.validIndexes().contains(name)).count();
                decided.accept(CheckResult.of("INDEXES", id, t.name().toString(), 0, missing));
            }
        }
        for (SequencePlan s : plan.sequences()) {
            control.checkpoint();
            starting(log, s.id(), s.ref().toString(), "sequence");
            BigInteger minimum = load.sequenceMinimum().get(s.id());
            SequenceState state = connector.sequence(target, schemas.counter(s.ref()));
            // A descending sequence passes when its next value is at or below the recorded
            // minimum, and an ascending one when it is at or above it. For example, an ascending
            // minimum of 101 with next 100 fails.
            boolean ok = state.descending() ? state.next().compareTo(minimum) <= 0 : state.next().compareTo(minimum) >= 0;
            // Built directly rather than through CheckResult.of so the failure code is
            // SEQUENCE_TOO_LOW. Expected 1 and actual 1 or 0 encode pass or fail.
            decided.accept(new CheckResult("SEQUENCES", s.id(), s.ref().toString(), 1, ok ? 1 : 0,
                    ok ? "PASSED" : "FAILED", ok ? null : "SEQUENCE_TOO_LOW"));
        }
    }

    /** Reads the loaded target data: row counts per table and orphans per reference. */
    @SuppressWarnings("java:S107")
    static void data(ExecutionPlan plan, Connector connector, Session target,
                     Map<UUID, TableShape> targetShapes, Selection.Result selection,
                     Map<UUID, Long> written, RunControl control, RunLog log,
                     Consumer<CheckResult> report) {
        for (UUID id : plan.emptyOrder()) {
            control.checkpoint();
            TablePlan t = plan.table(id);
            starting(log, id, t.name().toString(), "row count");
            // Tables missing from the written map are expected to hold zero rows; the actual count
            // uses an unfiltered filter.
            long expected = written.getOrDefault(id, 0L);
            record(report, log, CheckResult.of("ROW_COUNT", id, t.name().toString(), expected,
                    connector.count(target, targetShapes.get(id), Filter.all())));
        }

        // Integrity is checked for every declared reference whose endpoints were written.
        for (LinkPlan l : plan.links()) {
            // A link is skipped unless both its child and parent tables receive rows.
            if (!plan.table(l.child()).getsRows() || !plan.table(l.parent()).getsRows()) continue;
            control.checkpoint();
            starting(log, l.id(), l.name(), "references");
            List<Filter.ColumnPair> pairs = new ArrayList<>();
            // Parent and child columns are paired by position, and the loop runs over the child
            // column count.
            for (int i = 0; i < l.childColumns().size(); i++)
                pairs.add(new Filter.ColumnPair(l.parentColumns().get(i), l.childColumns().get(i)));
            // Orphans: child rows with a non-null key that matches no parent row.
            Filter orphans = Filter.and(new Filter.NotNull(l.childColumns()),
                    Filter.not(new Filter.Exists(targetShapes.get(l.parent()), pairs, Filter.all())));
            // Enforced links must have no orphans. Unenforced ones are expected to show exactly as
            // many as the selection recorded as missing parents, so 3 missing parents means 3
            // orphans pass.
            long expected = l.enforced() ? 0L : selection.links().get(l.id()).missingParents;
            record(report, log, CheckResult.of("FOREIGN_KEYS", l.id(), l.name(), expected,
                    connector.count(target, targetShapes.get(l.child()), orphans)));
        }
    }

    private static void record(Consumer<CheckResult> report, RunLog log, CheckResult result) {
        // The actual value is logged as the count before the result reaches the report consumer.
        log.info("CHECK_OBJECT", LogEntry.Event.FINISHED, result.objectId(), result.name(),
                result.actual(), null, "Checked " + result.kind() + " of " + result.name());
        report.accept(result);
    }

    private static void starting(RunLog log, UUID id, String name, String kind) {
        // A null name, as in the target structure read, leaves out the " of " suffix.
        log.info("CHECK_OBJECT", LogEntry.Event.STARTED, id, name, null, null,
                "Checking " + kind + (name == null ? "" : " of " + name));
    }
}
