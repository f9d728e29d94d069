/*
 * Stamps each entry with the clock and the current phase, which is held in a volatile field that
 * phase(Phase) sets before notifying the observer. The info, debug, warn and error methods all
 * funnel into the synchronized log method, so observer.log calls from one RunLog never overlap. A
 * Step records its start time when created. It reports STARTED, throttled PROGRESS and then
 * FINISHED or FAILED entries, each carrying the milliseconds elapsed since that start.
 */
package com.torneren.tdp.provisioner.core.run;

import java.time.Clock;
import java.time.Duration;
import java.time.Instant;
import java.util.Map;
import java.util.UUID;

/**
 * The run's reporting facade: passes entries to the observer, stamped with the
 * clock and the current phase, so call sites only say what happened. DEBUG
 * entries pass only when debug is on.
 */
public final class RunLog {

    private final RunObserver observer;
    private final Clock clock;
    private final boolean debug;
    /**
     * Stays COMPILE until phase(Phase) is first called.
     */
    private volatile Phase phase = Phase.COMPILE;

    public RunLog(RunObserver observer, Clock clock, boolean debug) {
        this.observer = observer;
        this.clock = clock;
        this.debug = debug;
    }

    public void phase(Phase phase) {
        this.phase = phase;
        observer.phase(phase);
    }

    public Phase phase() {
        return phase;
    }

    public Instant now() {
        return clock.instant();
    }

    /**
     * Synchronized, so entries from parallel workers reach observer.log one at a time.
     */
    public synchronized void log(LogEntry.Level level, String step, LogEntry.Event event,
            UUID object, String name, Long rows, Long durationMs, String message,
            Map<String, Object> details, String errorCode) {
        if (level == LogEntry.Level.DEBUG && !debug) return;
        observer.log(new LogEntry(clock.instant(), level, phase, step, event, object, name,
                rows, durationMs, message, details, errorCode));
    }

    public void info(String step, LogEntry.Event event, UUID object, String name,
            Long rows, Long durationMs, String message) {
        log(LogEntry.Level.INFO, step, event, object, name, rows, durationMs, message, null, null);
    }

    public void debug(String step, LogEntry.Event event, UUID object, String name,
            Long rows, Long durationMs, String message) {
        log(LogEntry.Level.DEBUG, step, event, object, name, rows, durationMs, message, null, null);
    }

    /** A timed measurement: reported to the observer's timings and logged on DEBUG. */
    public void debug(String step, String part, LogEntry.Event event, UUID object,
            String name, Long rows, Long nanos, String message) {
        // The timing reaches the observer even when debug is off; only the log entry is filtered.
        // For the entry, nanoseconds become milliseconds, so 3_400_000 becomes 3.
        if (nanos != null) observer.timing(step, part, object, name, nanos, rows);
        debug(step, event, object, name, rows, nanos == null ? null : nanos / 1_000_000, message);
    }

    public void warn(String step, LogEntry.Event event, UUID object, String name,
            Long rows, String message, String code) {
        log(LogEntry.Level.WARN, step, event, object, name, rows, null, message, null, code);
    }

    public void error(String step, UUID object, String name, String message, String code) {
        log(LogEntry.Level.ERROR, step, LogEntry.Event.FAILED, object, name, null, null, message, null, code);
    }

    /** Times one step over a (possibly parallel) loop: STARTED, throttled PROGRESS, FINISHED. */
    public Step step(String step, UUID object, String name, Duration interval) {
        return new Step(step, object, name, interval);
    }

    public final class Step {
        private final String step;
        private final UUID object;
        private final String name;
        private final Duration interval;
        private final Instant start;
        private Instant lastProgress;
        /**
         * The largest row count passed to progress so far, including calls that throttling kept
         * from being logged.
         */
        private long highestRows;

        Step(String step, UUID object, String name, Duration interval) {
            this.step = step;
            this.object = object;
            this.name = name;
            this.interval = interval;
            this.start = clock.instant();
            this.lastProgress = start;
        }

        public void started(String message) {
            info(step, LogEntry.Event.STARTED, object, name, null, null, message);
        }

        // Called from parallel workers: a call carrying fewer rows than an earlier
        // one is discarded, so progress never regresses.
        public synchronized void progress(long rows, String message) {
            // The high-water mark is raised before the throttle check. So with a 5 s interval, a
            // call with 100 rows at 1 s is not logged but still makes a later call with 90 rows be
            // discarded.
            if (rows < highestRows) return;
            highestRows = rows;
            Instant now = clock.instant();
            // Logs at most once per interval, measured from the last logged progress and, before
            // any, from the step's creation. With a 10 s interval, calls at 4 s and 12 s log only
            // the second.
            if (Duration.between(lastProgress, now).compareTo(interval) < 0) return;
            lastProgress = now;
            info(step, LogEntry.Event.PROGRESS, object, name, rows, millis(), message);
        }

        public void finished(Long rows, String message) {
            info(step, LogEntry.Event.FINISHED, object, name, rows, millis(), message);
        }

        /**
         * Goes through log directly so the failure carries the step's elapsed milliseconds, which
         * error(...) leaves null.
         */
        public void failed(String message, String code) {
            log(LogEntry.Level.ERROR, step, LogEntry.Event.FAILED, object, name,
                    null, millis(), message, null, code);
        }

        /**
         * Counts from the Step's creation, not from started(), and truncates to whole
         * milliseconds.
         */
        public long millis() {
            return Duration.between(start, clock.instant()).toMillis();
        }
    }
}
