package com.torneren.tdp.provisioner.app.service;

import com.torneren.tdp.provisioner.app.store.Repositories;
import com.torneren.tdp.provisioner.app.store.RunCheckEntity;
import com.torneren.tdp.provisioner.app.store.RunColumnEntity;
import com.torneren.tdp.provisioner.app.store.RunEntity;
import com.torneren.tdp.provisioner.app.store.RunKeyEntity;
import com.torneren.tdp.provisioner.app.store.RunLinkEntity;
import com.torneren.tdp.provisioner.app.store.RunLogEntity;
import com.torneren.tdp.provisioner.app.store.RunTableEntity;
import com.torneren.tdp.provisioner.app.store.RunTargetChangeEntity;
import com.torneren.tdp.provisioner.app.store.RunTraceEntity;
import com.torneren.tdp.provisioner.core.compile.Encoding;
import com.torneren.tdp.provisioner.core.compile.ExecutionPlan;
import com.torneren.tdp.provisioner.core.crossengine.TargetAlignment;
import com.torneren.tdp.provisioner.core.masking.MaskingKey;
import com.torneren.tdp.provisioner.core.run.CheckResult;
import com.torneren.tdp.provisioner.core.run.ColumnStats;
import com.torneren.tdp.provisioner.core.run.LinkStats;
import com.torneren.tdp.provisioner.core.run.LogEntry;
import com.torneren.tdp.provisioner.core.run.Phase;
import com.torneren.tdp.provisioner.core.run.RowTrace;
import com.torneren.tdp.provisioner.core.run.RunException;
import com.torneren.tdp.provisioner.core.run.RunObserver;
import com.torneren.tdp.provisioner.core.run.SchemaGate;
import com.torneren.tdp.provisioner.core.run.TableStats;
import com.torneren.tdp.shared.metrics.Measure;
import com.torneren.tdp.shared.metrics.MetricRun;
import com.torneren.tdp.shared.metrics.MetricStatus;
import com.torneren.tdp.shared.metrics.ObjectKind;
import com.torneren.tdp.shared.metrics.StepKey;
import com.torneren.tdp.shared.metrics.StepTimer;

import java.time.Clock;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Consumer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.MDC;
import org.springframework.transaction.TransactionStatus;
import org.springframework.transaction.support.TransactionTemplate;

/**
 * Sink for the engine's run progress. Every touch of the run aggregate locks its row, and each
 * callback commits in its own short transaction.
 */
final class RunRecorder implements RunObserver {

    private static final Logger LOG = LoggerFactory.getLogger(RunRecorder.class);

    /**
     * A malformed timing code is a programming error, not a runtime condition, and a stack trace
     * would cost more than the thing it reports. One warning is enough to notice.
     */
    private static final AtomicBoolean REJECTED_CODE_LOGGED = new AtomicBoolean();

    private final UUID runId;
    private final UUID owner;
    private final RunStores stores;
    private final TransactionTemplate tx;
    private final Clock clock;

    /**
     * NONE until measure() adopts a trace, so timings arriving before then are not recorded.
     */
    private MetricRun metrics = MetricRun.NONE;

    /**
     * The phase the engine is inside. A timing callback carries no phase of its own, so it is
     * attributed to this one.
     */
    private volatile Phase currentPhase = Phase.COMPILE;

    /** The total timer of the current phase; replaced at every phase boundary and closed at the end. */
    private StepTimer phaseTotal = StepTimer.NONE;

    /** False until the metrics have been closed; guards finishMetrics() against double entry. */
    private boolean finished;

    RunRecorder(UUID runId, UUID owner, RunStores stores, TransactionTemplate tx, Clock clock) {
        this.runId = runId;
        this.owner = owner;
        this.stores = stores;
        this.tx = tx;
        this.clock = clock;
    }

    /** Adopts the metric trace of this run and opens the current phase's total timer. */
    void measure(MetricRun run) {
        this.metrics = run;
        // Opens the timer for whatever phase is current; COMPILE if no phase callback has arrived
        // yet.
        this.phaseTotal = run.step(StepKey.of(currentPhase.name(), "TOTAL"));
    }

    /** Closes the phase timer and publishes the trace under a terminal status, once. */
    void finishMetrics(MetricStatus status, String code) {
        // A second call returns here, so the phase timer and the trace are closed only once.
        if (finished) {
            return;
        }
        finished = true;
        // Marked before close, so the phase total carries the failure.
        if (status == MetricStatus.FAILED) {
            phaseTotal.failed();
        }
        phaseTotal.close();
        metrics.close(status, code);
    }

    /** Everything the progress callbacks write, injected as one unit. */
    record RunStores(Repositories.Runs runs,
                     Repositories.RunTables tables,
                     Repositories.RunKeys keys,
                     Repositories.RunChecks checks,
                     Repositories.RunLinks links,
                     Repositories.RunLogs logs,
                     Repositories.RunTraces traces,
                     Repositories.RunTargetChanges targetChanges,
                     Repositories.RunColumns columns) {
    }

    @Override
    public void schemaGate(SchemaGate gate) {
        // Goes through run(), so a lost lease throws to the engine instead of being swallowed like
        // a diagnostic.
        tx.executeWithoutResult(s -> run().schemaGate(gate));
    }

    /** Row traces are always recorded. */
    @Override
    public boolean traces() {
        return true;
    }

    @Override
    public void trace(List<RowTrace> rows) {
        // A failed trace write costs only those rows.
        diagnostic("trace", s -> stores.traces.saveAll(rows.stream().map(r -> new RunTraceEntity(runId, r)).toList()));
    }

    @Override
    public void phase(Phase phase) {
        // A repeated callback for the same phase keeps the running timer. The phase is still
        // written to the run.
        if (currentPhase != phase) {
            // Closed before being replaced, so each phase total covers only its own span.
            phaseTotal.close();
            currentPhase = phase;
            phaseTotal = metrics.step(StepKey.of(phase.name(), "TOTAL"));
        }
        tx.executeWithoutResult(s -> run().phase(phase.name()));
    }

    @Override
    public void log(LogEntry e) {
        // Entries without a duration, or with a negative one, are skipped. The start is the entry
        // time minus the duration: at 10,000 ms with a duration of 1,500 the interval starts at
        // 8,500.
        if (metrics.recording() && e.level() != LogEntry.Level.DEBUG
                && e.durationMs() != null && e.durationMs() >= 0
                && (e.event() == LogEntry.Event.FINISHED || e.event() == LogEntry.Event.FAILED)) {
            // Only finished or failed non-debug intervals become metrics.
            long millis = e.durationMs();
            record(e.phase(), e.step(), null, e.objectId(), e.objectName(),
                    Measure.ofMillis(e.at().minusMillis(millis), millis, e.rows(), e.event() == LogEntry.Event.FAILED));
        }
        diagnostic("log", s -> {
            stores.logs.save(new RunLogEntity(runId, e.at(), e.level().name(), e.phase().name(), e.step(),
                    e.event().name(), e.objectId(), e.objectName(), e.rows(), e.durationMs(),
                    e.message(), e.details(), e.errorCode()));
            // Only PROGRESS and FINISHED rows move the written count. The max keeps it from going
            // backwards: a stored 500 and a report of 300 stay 500. A null stored count is treated
            // as 0, and the selected rows are kept.
            if ("LOAD_TABLE".equals(e.step()) && e.objectId() != null && e.rows() != null
                    && (e.event() == LogEntry.Event.PROGRESS || e.event() == LogEntry.Event.FINISHED)) {
                stores.tables.findByRunIdAndTableObjectId(runId, e.objectId()).ifPresent(t -> t.rows(t.getSelectedRows(),
                        Math.max(t.getWrittenRows() == null ? 0 : t.getWrittenRows(), e.rows())));
            }
        });
        // The run id rides the MDC so the lines that explain a run can be found by its id.
        MDC.put("run.id", runId.toString());
        try {
            String line = "event=run_log level={} phase={} step={} run_event={} object={} rows={} duration_ms={} code={} message={}";
            Object[] args = {e.level(), e.phase(), e.step(), e.event(), e.objectName(), e.rows(),
                    e.durationMs(), e.errorCode(), e.message()};
            switch (e.level()) {
                case ERROR -> LOG.error(line, args);
                case WARN -> LOG.warn(line, args);
                case INFO -> LOG.info(line, args);
                case DEBUG -> LOG.debug(line, args);
            }
        } finally {
            // Removed in finally so the thread never carries this run's id into later work.
            MDC.remove("run.id");
        }
    }

    @Override
    public void timing(String step, String part, UUID objectId, String objectName, long nanos, Long rows) {
        // A negative duration is ignored. The start is the current instant minus the duration, and
        // a timing is never marked failed.
        if (metrics.recording() && nanos >= 0) {
            record(currentPhase, step, part, objectId, objectName,
                    new Measure(clock.instant().minusNanos(nanos), nanos, rows, null, false));
            return;
        }
    }

    private void record(Phase phase, String step, String part, UUID objectId, String objectName, Measure measure) {
        StepKey key = null;
        // key stays null if StepKey.of rejects the step, so the warning prints INVALID. If only
        // the part is rejected, it prints the step.
        try {
            key = StepKey.of(phase.name(), step);
            key = key.part(part);
        } catch (IllegalArgumentException invalidCode) {
            // A malformed code costs that timing and nothing else; throwing here would fail the run.
            if (REJECTED_CODE_LOGGED.compareAndSet(false, true)) {
                LOG.warn("event=metrics_code_rejected step={}", key == null ? "INVALID" : key.step());
            }
            return;
        }
        if (objectId != null) {
            // SELECT_LINK and CHECK_LINK timings are attributed to a link; every other step to a
            // table.
            ObjectKind kind = step.equals("SELECT_LINK") || step.equals("CHECK_LINK")
                    ? ObjectKind.LINK : ObjectKind.TABLE;
            try {
                key = key.object(kind, objectId, objectName);
            } catch (IllegalArgumentException invalidName) {
                // A rejected name keeps the measure, attributed to the object id alone.
                key = key.object(kind, objectId, null);
            }
        }
        metrics.record(key, measure);
    }

    /**
     * Runs a progress write that may fail on its own: a failure costs that row only and is
     * logged, never thrown.
     */
    private void diagnostic(String kind, Consumer<TransactionStatus> write) {
        try {
            // Each diagnostic commits in its own transaction, so a failure rolls back only that
            // write.
            tx.executeWithoutResult(write);
        } catch (RuntimeException failure) {
            LOG.warn("event=run_diagnostic_write_failed run={} kind={} type={}", runId, kind, failure.getClass().getName());
        }
    }

    @Override
    public void unexpectedFailure(Phase phase, RuntimeException failure) {
        // The class and the frames are diagnostics for whoever operates the process, never user content.
        LOG.atError()
                .addKeyValue("run.id", runId)
                .addKeyValue("run.phase", phase.name())
                .addKeyValue("exception.type", failure.getClass().getName())
                .addKeyValue("exception.frames", Arrays.stream(failure.getStackTrace())
                        .map(StackTraceElement::toString).toList())
                .log("event=run_error");
    }

    @Override
    public void compiled(ExecutionPlan plan) {
        // The run stores a reduced view of the plan, built outside the transaction.
        Map<String, Object> view = PlanViews.of(plan);
        tx.executeWithoutResult(s -> run().plan(plan.fingerprint(), view));
    }

    @Override
    public void snapshot(String id) {
        tx.executeWithoutResult(s -> run().snapshot(id));
    }

    @Override
    public void targetChanged() {
        tx.executeWithoutResult(s -> run().targetChanged());
    }

    private RunEntity run() {
        // Locks the run row for the rest of the callback's transaction. A lost lease throws and
        // rolls back the write it guards.
        RunEntity r = stores.runs.lock(runId).orElseThrow();
        if (!r.ownedBy(owner, clock.instant())) {
            throw new RunException("LEASE_LOST", "The run lease ended");
        }
        return r;
    }

    @Override
    public void keys(List<MaskingKey> keys) {
        // Not a diagnostic: a failure here propagates to the engine.
        tx.executeWithoutResult(s -> {
            for (MaskingKey k : keys) {
                stores.keys.save(new RunKeyEntity(runId, k.id()));
            }
        });
    }

    @Override
    public void table(TableStats t) {
        diagnostic("table", s -> {
            // Insert on first sight. The name and creation time are set only then; later calls
            // update the same row.
            RunTableEntity e = stores.tables.findByRunIdAndTableObjectId(runId, t.table())
                    .orElseGet(() -> new RunTableEntity(runId, t.table(), t.name().toString(), clock.instant()));
            // Without identity, any identity stored earlier is left as it is.
            if (t.identity() != null) {
                var enc = t.identity().encoding();
                // Only HASH_128 stores a value in the last field; every other encoding stores
                // null.
                e.identity(t.identity().kind().name(), t.identity().columnIds().toArray(java.util.UUID[]::new),
                        enc.name(), enc.hashAlgorithm(), enc == Encoding.HASH_128 ? 1 : null);
            }
            // Both counts are overwritten as given, unlike the log path, which only raises the
            // written count.
            e.rows(t.selectedRows(), t.writtenRows());
            stores.tables.save(e);
        });
    }

    @Override
    public void link(LinkStats l) {
        diagnostic("link", s -> {
            // One row per run and link; later stats overwrite the counts.
            RunLinkEntity e = stores.links.findById(new RunLinkEntity.Key(runId, l.link()))
                    .orElseGet(() -> new RunLinkEntity(runId, l.link(), l.name()));
            e.counts(l.rowsToParents(), l.rowsToChildren(), l.missingParents(), l.cycleStrategy());
            stores.links.save(e);
        });
    }

    @Override
    public void targetAlignment(List<TargetAlignment.Outcome> changes) {
        // Attempts, not only successes, written in a diagnostic transaction of their own.
        diagnostic("target alignment", s -> {
            var rows = new ArrayList<RunTargetChangeEntity>();
            // The list position is stored with each row, so the order of attempts survives.
            for (int i = 0; i < changes.size(); i++) {
                var o = changes.get(i);
                var c = o.change();
                rows.add(new RunTargetChangeEntity(runId, i, c.kind().name(), o.state().name(),
                        c.automatic(), c.table().toString(), c.column(), c.object(), c.reason(), c.sql()));
            }
            stores.targetChanges.saveAll(rows);
        });
    }

    @Override
    public void columns(List<ColumnStats> columns) {
        // Counts and choices only.
        diagnostic("columns", s -> stores.columns.saveAll(columns.stream().map(c -> new RunColumnEntity(runId, c)).toList()));
    }

    @Override
    public void check(CheckResult c) {
        // A fresh id for each result, so repeated checks of the same object are all kept.
        diagnostic("check", s -> stores.checks
                .save(new RunCheckEntity(UUID.randomUUID(), runId, c.kind(), c.objectId(), c.name(),
                        c.expected(), c.actual(), c.status(), c.errorCode())));
    }
}
