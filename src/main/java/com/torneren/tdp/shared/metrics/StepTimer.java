package com.torneren.tdp.shared.metrics;

import java.time.Instant;

/** An open step. Closing it records the elapsed time under its key, once. */
public interface StepTimer extends AutoCloseable {

    /** The timer of a run that records nothing. */
    StepTimer NONE = new StepTimer() {
        @Override
        public StepKey key() {
            return null;
        }

        @Override
        public Instant startedAt() {
            return null;
        }

        @Override
        public void failed() {
        }

        @Override
        public void close() {
        }
    };

    StepKey key();

    Instant startedAt();

    /** Marks the step as failed; takes effect when it is closed. */
    void failed();

    @Override
    void close();
}
