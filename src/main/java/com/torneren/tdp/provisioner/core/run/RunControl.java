/*
 * Tracks cancellation and an optional deadline for a run. Every registered session is cancelled
 * when cancel() runs, whether the caller invokes it or the deadline task scheduled by the timed
 * constructor does. Running work polls checkpoint(), which turns a timeout or cancellation into a
 * RunException. close() stops a deadline task that has not fired yet.
 */
package com.torneren.tdp.provisioner.core.run;

import com.torneren.tdp.provisioner.spi.Session;

import java.time.Duration;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

/** Cooperative cancellation with an optional deadline: cancelling cancels every registered session. */
public final class RunControl implements AutoCloseable {

    /**
     * Null for the untimed constructor, which is how timedOut() knows to ignore the deadline
     * field.
     */
    private final CompletableFuture<Void> deadlineTask;
    private final long deadline;
    private volatile boolean timedOut;
    private volatile boolean cancelled;
    private final List<Session> sessions = new CopyOnWriteArrayList<>();

    public RunControl() {
        this.deadlineTask = null;
        this.deadline = 0;
    }

    /** A preview bounded by {@code timeout}. */
    public RunControl(Duration timeout) {
        // timedOut() compares this by difference, System.nanoTime() - deadline >= 0, because
        // nanoTime values are only meaningful relative to one another.
        deadline = System.nanoTime() + timeout.toNanos();
        // Cancel sessions themselves when the deadline elapses, not only at the
        // next checkpoint.
        deadlineTask = CompletableFuture.runAsync(() -> {
            timedOut = true;
            cancel();
        }, CompletableFuture.delayedExecutor(
                timeout.toNanos(), TimeUnit.NANOSECONDS));
    }

    public boolean timedOut() {
        // Also checks the clock, so the deadline counts as passed even before the delayed task has
        // run.
        return timedOut || deadlineTask != null && System.nanoTime() - deadline >= 0;
    }

    @Override
    public void close() {
        if (deadlineTask != null) deadlineTask.cancel(false);
    }

    public void register(Session session) {
        sessions.add(session);
        // A session registered after cancellation is cancelled at once rather than running
        // unchecked.
        if (cancelled) session.cancel();
    }

    public void unregister(Session session) {
        sessions.remove(session);
    }

    public void cancel() {
        cancelled = true;
        for (Session s : sessions) s.cancel();
    }

    public boolean cancelled() {
        return cancelled;
    }

    public void checkpoint() {
        // Timeout is tested first, so when the deadline task has set both flags the run fails with
        // PREVIEW_TIMEOUT, not CANCELLED.
        if (timedOut()) throw new RunException("PREVIEW_TIMEOUT", "The preview deadline elapsed");
        if (cancelled) throw new RunException("CANCELLED", "The run was cancelled");
    }
}
