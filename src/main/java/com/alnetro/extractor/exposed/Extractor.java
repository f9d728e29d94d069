package com.alnetro.extractor.exposed;

/** The extractor's exposed types: the unit of extraction work that the iterators emit. */
public final class Extractor {

    private Extractor() {
    }

    /**
     * One unit of extraction work: a file path (or path plus ":task"), its offset window, and a
     * JSON text with what the reader needs besides the name.
     */
    public static final class Partition {
        public final String name;
        public final long lowestAvailableOffset;
        public final long highestAvailableOffset;
        public final long futureAvailableOffset;
        public final String extraArgs;

        /** A whole file that is available now: the window 0 to 1, with nothing further to come. */
        public Partition(String name, String extraArgs) {
            this(name, 0L, 1L, 1L, extraArgs);
        }

        public Partition(String name, long lowestAvailableOffset, long highestAvailableOffset,
                         long futureAvailableOffset, String extraArgs) {
            this.name = name;
            this.lowestAvailableOffset = lowestAvailableOffset;
            this.highestAvailableOffset = highestAvailableOffset;
            this.futureAvailableOffset = futureAvailableOffset;
            this.extraArgs = extraArgs;
        }
    }
}
