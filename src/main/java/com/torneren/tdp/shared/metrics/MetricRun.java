package com.torneren.tdp.shared.metrics;

/** The measurements of one piece of work, open until closed with its final status. */
public interface MetricRun {

    /** A run that records nothing, for work that is not measured. */
    MetricRun NONE = new MetricRun() {
        @Override
        public boolean recording() {
            return false;
        }

        @Override
        public RunRef ref() {
            return null;
        }

        @Override
        public StepTimer step(StepKey key) {
            return StepTimer.NONE;
        }

        @Override
        public void record(StepKey key, Measure measure) {
        }

        @Override
        public void fact(MetricFact fact, String code) {
        }

        @Override
        public void fact(MetricFact fact, long number) {
        }

        @Override
        public void close(MetricStatus status, String code) {
        }
    };

    /** False for NONE and once the run is closed: nothing more is recorded. */
    boolean recording();

    /** The root reference that peer calls made for this run carry; null when not recording. */
    RunRef ref();

    StepTimer step(StepKey key);

    void record(StepKey key, Measure measure);

    /** Sets a code fact; a later value replaces an earlier one. A null code is ignored. */
    void fact(MetricFact fact, String code);

    void fact(MetricFact fact, long number);

    /** Finishes the run with a terminal status and an optional error code; later calls are ignored. */
    void close(MetricStatus status, String code);
}
