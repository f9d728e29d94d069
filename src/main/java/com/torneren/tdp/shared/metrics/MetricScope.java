package com.torneren.tdp.shared.metrics;

/**
 * The run the current thread works for, so that calls to peers can name it in their TDP-Run
 * header. Scopes nest: closing one restores the run that was current before it.
 */
public final class MetricScope {

    private static final ThreadLocal<MetricRun> CURRENT = new ThreadLocal<>();

    private MetricScope() {
    }

    /** Makes the run current until the returned scope is closed. */
    public static Scope enter(MetricRun run) {
        MetricRun previous = CURRENT.get();
        CURRENT.set(run);
        return () -> {
            if (previous == null) {
                CURRENT.remove();
            } else {
                CURRENT.set(previous);
            }
        };
    }

    /** The current run, or NONE outside any scope. */
    public static MetricRun current() {
        MetricRun run = CURRENT.get();
        return run == null ? MetricRun.NONE : run;
    }

    /** An entered scope. */
    @FunctionalInterface
    public interface Scope extends AutoCloseable {
        @Override
        void close();
    }
}
