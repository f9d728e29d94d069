/*
 * Runs come from open and serve and stay in the runs map until their final state is stored.
 * Measures reach a run through record, which Timer.close calls, and are added into per-key Acc
 * sums under the run's lock. On each interval the single flusher thread closes idle SERVE runs and
 * calls flush. flush snapshots every run, sends all snapshots in one store call, and only after
 * that succeeds marks the captured versions as written. Once close sets the closed flag, every run
 * stops recording and open and serve return MetricRun.NONE.
 */
package com.torneren.tdp.shared.metrics.buffered;

import com.torneren.tdp.shared.metrics.FactValue;
import com.torneren.tdp.shared.metrics.Measure;
import com.torneren.tdp.shared.metrics.MetricFact;
import com.torneren.tdp.shared.metrics.MetricRun;
import com.torneren.tdp.shared.metrics.MetricRunStart;
import com.torneren.tdp.shared.metrics.MetricSettings;
import com.torneren.tdp.shared.metrics.MetricStatus;
import com.torneren.tdp.shared.metrics.MetricStore;
import com.torneren.tdp.shared.metrics.Metrics;
import com.torneren.tdp.shared.metrics.RunRef;
import com.torneren.tdp.shared.metrics.RunRow;
import com.torneren.tdp.shared.metrics.StepKey;
import com.torneren.tdp.shared.metrics.StepSums;
import com.torneren.tdp.shared.metrics.StepTimer;

import java.time.Clock;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Sums measures in memory and writes them to the store every flush interval, when a run closes
 * and when the writer closes. A failed write is logged and retried at the next flush; it never
 * reaches the measured work. Open runs are written at every flush, so their lastSeenAt shows they
 * are alive; a run still open when the process stops keeps RUNNING and readers see it go stale.
 */
public final class BufferedMetrics implements Metrics {

    private static final Logger LOG = LoggerFactory.getLogger(BufferedMetrics.class);

    /** The kind of a run that records the requests served for a peer's root work. */
    static final String SERVE = "SERVE";

    private final String component;
    /**
     * This is the component version stamped into every row. Run's own version counter shadows it,
     * which is why snapshot reads BufferedMetrics.this.version.
     */
    private final String version;
    private final MetricStore store;
    private final MetricSettings settings;
    private final Clock clock;
    /**
     * One daemon thread runs both the scheduled ticks and the flushSoon tasks, so those never
     * overlap. flush is still synchronized because close calls it from the caller's thread.
     */
    private final ScheduledExecutorService flusher;
    /** Runs not yet written in their final state, by metric run ID. */
    private final Map<UUID, Run> runs = new ConcurrentHashMap<>();
    /**
     * Holds at most one recording SERVE run per peer root. An entry leaves only through
     * Run.written, and only while it still maps to that same run.
     */
    private final Map<RunRef, Run> served = new ConcurrentHashMap<>();
    /**
     * Volatile because open, serve and every recording() read it without a lock.
     */
    private volatile boolean closed;

    public BufferedMetrics(String component, String version, MetricStore store, MetricSettings settings,
            Clock clock) {
        this.component = component;
        this.version = version;
        this.store = Objects.requireNonNull(store, "store");
        this.settings = settings;
        this.clock = clock;
        this.flusher = Executors.newSingleThreadScheduledExecutor(task -> {
            Thread thread = new Thread(task, "tdp-metrics-flush");
            thread.setDaemon(true);
            return thread;
        });
        // A fixed delay means a slow store write pushes the next tick back instead of queueing
        // ticks. For example, with a 5 s interval each tick starts 5 s after the previous one
        // ends. An interval under 1 ms becomes 0 here, and the scheduler rejects 0 with
        // IllegalArgumentException.
        long every = settings.flushInterval().toMillis();
        flusher.scheduleWithFixedDelay(this::tick, every, every, TimeUnit.MILLISECONDS);
    }

    @Override
    public MetricRun open(MetricRunStart start) {
        if (closed) {
            return MetricRun.NONE;
        }
        Instant at = start.startedAt() == null ? clock.instant() : start.startedAt();
        // When no root is given, the run is its own root, named by this component, its kind and
        // its subject.
        RunRef root = start.root() == null ? new RunRef(component, start.kind(), start.subjectId()) : start.root();
        Run run = new Run(start.kind(), start.subjectId(), start.sourceId(), root, at);
        // The run is registered at once, so the next flush writes it as RUNNING even before
        // anything is recorded.
        runs.put(run.id, run);
        return run;
    }

    /**
     * A peer's request for one of this process's own open runs joins that run. Any other root gets
     * one SERVE run, kept while requests keep coming within the serve idle time.
     */
    @Override
    public MetricRun serve(RunRef root) {
        if (closed) {
            return MetricRun.NONE;
        }
        // Only roots named by this component can belong to one of its own runs. The scan is linear
        // over all buffered runs and returns the first recording non-SERVE match.
        if (root.component().equals(component)) {
            for (Run run : runs.values()) {
                if (!run.kind.equals(SERVE) && run.root.equals(root) && run.recording()) {
                    return run;
                }
            }
        }
        // compute runs atomically per key, so concurrent requests for one root share a single
        // SERVE run. A finished run is replaced by a new one, and the old run stays in runs until
        // its final row is written.
        return served.compute(root, (ref, existing) -> {
            if (existing != null && existing.recording()) {
                existing.touch();
                return existing;
            }
            Run run = new Run(SERVE, ref.id(), null, ref, clock.instant());
            runs.put(run.id, run);
            return run;
        });
    }

    @Override
    public List<StepTimer> openSteps(UUID runId) {
        Run run = runs.get(runId);
        // Returns a copy so callers can iterate while timers close. An unknown or removed run
        // gives an empty list, and so does a finished run, whose timers were cleared.
        return run == null ? List.of() : List.copyOf(run.timers);
    }

    @Override
    public void close() {
        closed = true;
        flusher.shutdown();
        try {
            // Waits up to 10 s for work already running or queued, so that work does not race the
            // final flush below.
            flusher.awaitTermination(10, TimeUnit.SECONDS);
        } catch (InterruptedException interrupted) {
            Thread.currentThread().interrupt();
        }
        // Calls finish rather than close, so no flushSoon is queued on the stopped executor. Runs
        // from open that are still RUNNING are written as RUNNING by the flush below.
        served.values().forEach(run -> run.finish(MetricStatus.DONE, null));
        flush();
    }

    private void tick() {
        // With a serveIdle of 60 s, a SERVE run last used 61 s ago falls before the cutoff and is
        // closed DONE, while one used 59 s ago stays open.
        Instant idle = clock.instant().minus(settings.serveIdle());
        for (Run run : served.values()) {
            if (run.lastUsed().isBefore(idle)) {
                run.close(MetricStatus.DONE, null);
            }
        }
        flush();
    }

    /** Writes every run with something new in one store call; on failure everything stays for the next. */
    synchronized void flush() {
        Instant now = clock.instant();
        List<Run.Snapshot> snapshots = new ArrayList<>();
        for (Run run : runs.values()) {
            Run.Snapshot snapshot = run.snapshot(now);
            if (snapshot != null) {
                snapshots.add(snapshot);
            }
        }
        if (snapshots.isEmpty()) {
            return;
        }
        try {
            // Each Sum holds running totals rather than increments, so a resend after a failed
            // write carries the same totals.
            store.write(snapshots.stream().map(Run.Snapshot::flush).toList());
        } catch (RuntimeException failure) {
            LOG.warn("event=metrics_flush_failed runs={} type={}", snapshots.size(), failure.getClass().getName());
            return;
        }
        // Marking happens only after the store accepted the batch. Measures that arrived after a
        // snapshot raised their versions past the captured ones, so they stay pending.
        for (Run.Snapshot snapshot : snapshots) {
            snapshot.written();
        }
    }

    private void flushSoon() {
        try {
            // Runs the write on the flusher thread, so closing a run never waits on the store.
            flusher.execute(this::flush);
        } catch (RejectedExecutionException stopped) {
            // The writer is closing; its own final flush writes the run.
        }
    }

    /** The running sums of one key. Guarded by the run's lock. */
    private static final class Acc {
        long calls;
        long nanos;
        long maxNanos;
        /**
         * Stays null until a measure reports rows, which keeps "none reported" apart from zero.
         * items works the same way.
         */
        Long rows;
        Long items;
        long failures;
        Instant first;
        Instant last;
        /**
         * Incremented on every add. A key stays pending while version exceeds written.
         */
        long version;
        long written;

        void add(Measure m) {
            calls++;
            nanos += m.nanos();
            maxNanos = Math.max(maxNanos, m.nanos());
            if (m.rows() != null) {
                rows = rows == null ? m.rows() : rows + m.rows();
            }
            if (m.items() != null) {
                items = items == null ? m.items() : items + m.items();
            }
            if (m.failed()) {
                failures++;
            }
            // A measure that starts at 10.000 s and lasts 2_500_000 ns ends at 10.0025 s. first
            // keeps the earliest start and last keeps the latest end.
            Instant end = m.startedAt().plusNanos(m.nanos());
            first = first == null || m.startedAt().isBefore(first) ? m.startedAt() : first;
            last = last == null || end.isAfter(last) ? end : last;
            version++;
        }

        StepSums.Sum sum(StepKey key) {
            // Integer division truncates to whole milliseconds: 2_500_000 ns gives 2 ms, and
            // 999_999 ns gives 0.
            return new StepSums.Sum(key, new StepSums.Counts(calls, nanos / 1_000_000, maxNanos / 1_000_000,
                    rows, items, failures), first, last);
        }
    }

    private final class Run implements MetricRun {

        final UUID id = UUID.randomUUID();
        final String kind;
        final UUID subjectId;
        final UUID sourceId;
        final RunRef root;
        final Instant startedAt;
        /**
         * A concurrent set, because Timer.close removes itself without taking the run's lock.
         */
        final Set<StepTimer> timers = ConcurrentHashMap.newKeySet();
        private final Map<MetricFact, FactValue> facts = new EnumMap<>(MetricFact.class);
        private final Map<StepKey, Acc> sums = new HashMap<>();
        private MetricStatus status = MetricStatus.RUNNING;
        private String errorCode;
        private Instant finishedAt;
        private volatile Instant lastUsed;
        /** Counts changes to the row and facts; written holds the count last stored. */
        private long version = 1;
        /**
         * version starts at 1 against written at 0, so the row counts as unwritten from the start.
         */
        private long written;

        Run(String kind, UUID subjectId, UUID sourceId, RunRef root, Instant startedAt) {
            this.kind = kind;
            this.subjectId = subjectId;
            this.sourceId = sourceId;
            this.root = root;
            this.startedAt = startedAt;
            this.lastUsed = clock.instant();
        }

        void touch() {
            lastUsed = clock.instant();
        }

        Instant lastUsed() {
            return lastUsed;
        }

        @Override
        public synchronized boolean recording() {
            // Returns false after finish, and also once the writer is closed even though status is
            // still RUNNING.
            return status == MetricStatus.RUNNING && !closed;
        }

        @Override
        public RunRef ref() {
            return recording() ? root : null;
        }

        @Override
        public StepTimer step(StepKey key) {
            if (!recording()) {
                return StepTimer.NONE;
            }
            Timer timer = new Timer(this, key, clock.instant());
            timers.add(timer);
            return timer;
        }

        /** Adds the measure to its key without object, and to the object's own key when it has one. */
        @Override
        public synchronized void record(StepKey key, Measure measure) {
            if (!recording()) {
                return;
            }
            // A measure for an object X is added twice. It goes into the object-free key, which
            // totals every object of the step, and into X's own key, which keptObjects may later
            // select.
            sums.computeIfAbsent(key.withoutObject(), k -> new Acc()).add(measure);
            if (key.objectId() != null) {
                sums.computeIfAbsent(key, k -> new Acc()).add(measure);
            }
            // Refreshing lastUsed keeps an active SERVE run from being closed as idle by tick.
            lastUsed = clock.instant();
        }

        @Override
        public synchronized void fact(MetricFact fact, String code) {
            // A null code changes nothing. A later value for the same fact replaces the earlier
            // one.
            if (code != null && recording()) {
                facts.put(fact, new FactValue(null, code));
                version++;
            }
        }

        @Override
        public synchronized void fact(MetricFact fact, long number) {
            if (recording()) {
                facts.put(fact, new FactValue(number, null));
                version++;
            }
        }

        @Override
        public void close(MetricStatus status, String code) {
            // Only the call that actually finishes the run queues a flush, so repeated closes do
            // nothing.
            if (finish(status, code)) {
                flushSoon();
            }
        }

        synchronized boolean finish(MetricStatus status, String code) {
            // This check comes before the status argument is checked, so closing an already
            // finished run returns false even when it is passed RUNNING.
            if (this.status != MetricStatus.RUNNING) {
                return false;
            }
            if (status == MetricStatus.RUNNING) {
                throw new IllegalArgumentException("A run closes with a final status");
            }
            this.status = status;
            this.errorCode = code;
            this.finishedAt = clock.instant();
            // Timers that close after this point have their record ignored, because the run no
            // longer records.
            timers.clear();
            version++;
            return true;
        }

        /**
         * What to write now: null when a finished run has nothing new. An open run is always
         * written, to move its lastSeenAt. Object sums are written once they reach the object
         * threshold and are among the slowest maxObjectsPerStep of their step and part.
         */
        synchronized Snapshot snapshot(Instant now) {
            Set<StepKey> kept = keptObjects();
            Map<StepKey, Long> versions = new HashMap<>();
            List<StepSums.Sum> changed = new ArrayList<>();
            sums.forEach((key, acc) -> {
                // written later marks the versions captured here, so adds made between snapshot
                // and write stay pending. Object keys that are not kept stay unwritten and can
                // still be written if they later rank among the slowest.
                if (acc.version > acc.written && (key.objectId() == null || kept.contains(key))) {
                    versions.put(key, acc.version);
                    changed.add(acc.sum(key));
                }
            });
            boolean running = status == MetricStatus.RUNNING;
            if (!running && version == written && changed.isEmpty()) {
                return null;
            }
            RunRow row = new RunRow(id, component, BufferedMetrics.this.version, kind, subjectId, sourceId, root,
                    status, errorCode, startedAt, running ? now : finishedAt, finishedAt,
                    running ? null : Duration.between(startedAt, finishedAt).toMillis());
            return new Snapshot(this, new MetricStore.Flush(row, Map.copyOf(facts), changed), version, versions);
        }

        private Set<StepKey> keptObjects() {
            long threshold = settings.objectThreshold().toNanos();
            Map<StepKey, List<Map.Entry<StepKey, Acc>>> byStep = new HashMap<>();
            // Example with a threshold of 100 ms and maxObjectsPerStep of 2, for objects of one
            // step totalling A 300 ms, B 150 ms, C 120 ms and D 50 ms. D falls below the
            // threshold, A and B are kept, and the limit cuts C. Ranking uses total nanos, not
            // maxNanos.
            sums.entrySet().stream()
                    .filter(e -> e.getKey().objectId() != null && e.getValue().nanos >= threshold)
                    .forEach(e -> byStep.computeIfAbsent(e.getKey().withoutObject(), k -> new ArrayList<>()).add(e));
            Set<StepKey> kept = new HashSet<>();
            for (var objects : byStep.values()) {
                objects.stream()
                        .sorted(Comparator.comparingLong((Map.Entry<StepKey, Acc> e) -> e.getValue().nanos).reversed())
                        .limit(settings.maxObjectsPerStep())
                        .forEach(e -> kept.add(e.getKey()));
            }
            return kept;
        }

        void written(long rowVersion, Map<StepKey, Long> versions) {
            boolean done;
            synchronized (this) {
                written = Math.max(written, rowVersion);
                versions.forEach((key, v) -> {
                    Acc acc = sums.get(key);
                    acc.written = Math.max(acc.written, v);
                });
                // Removal depends on the row version only, so a finished run leaves once its final
                // row state is stored.
                done = status != MetricStatus.RUNNING && written == version;
            }
            if (done) {
                runs.remove(id);
                // The two-argument remove leaves a newer SERVE run for the same root in place.
                served.remove(root, this);
            }
        }

        /** One run's part of a flush, and what to mark written when the store accepted it. */
        record Snapshot(Run run, MetricStore.Flush flush, long rowVersion, Map<StepKey, Long> versions) {
            void written() {
                run.written(rowVersion, versions);
            }
        }
    }

    private static final class Timer implements StepTimer {

        private final Run run;
        private final StepKey key;
        private final Instant startedAt;
        /**
         * Elapsed time comes from the monotonic nanoTime. startedAt is wall-clock time and feeds
         * first and last.
         */
        private final long started = System.nanoTime();
        /**
         * compareAndSet makes any second close a no-op, so each timer records at most once.
         */
        private final AtomicBoolean closed = new AtomicBoolean();
        private volatile boolean failed;

        Timer(Run run, StepKey key, Instant startedAt) {
            this.run = run;
            this.key = key;
            this.startedAt = startedAt;
        }

        @Override
        public StepKey key() {
            return key;
        }

        @Override
        public Instant startedAt() {
            return startedAt;
        }

        @Override
        public void failed() {
            failed = true;
        }

        @Override
        public void close() {
            if (closed.compareAndSet(false, true)) {
                run.timers.remove(this);
                run.record(key, new Measure(startedAt, System.nanoTime() - started, null, null, failed));
            }
        }
    }
}
