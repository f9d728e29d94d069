package com.torneren.tdp.provisioner.core.run;

import com.torneren.tdp.provisioner.spi.target.Restore;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * The record of the modifications a run makes, so each can be undone. Entries
 * close as their change is undone.
 */
public interface RestoreJournal {

    /** A journaled restore: {@code id} closes the entry once the change is undone. */
    record Entry(long id, Restore restore) {
        public Entry {
            // Only restore is checked; any id value is accepted.
            Objects.requireNonNull(restore, "restore");
        }
    }

    /** Open entries, oldest first, so restores apply in reverse (newest) order. */
    List<Entry> pending();

    /** Records one applied modification; the id closes it once undone. */
    long open(Restore restore);

    /** The change has been undone on the target. */
    void close(long id);

    static RestoreJournal inMemory() {
        return new RestoreJournal() {
            // insertion-ordered, so pending() lists entries oldest first
            private final Map<Long, Restore> open = new LinkedHashMap<>();
            // Ids start at 1 and only increase, so an id is never reused within one journal.
            private long next = 1;

            @Override public synchronized List<Entry> pending() {
                // Returns a copy, so callers can close entries while iterating the result.
                List<Entry> out = new ArrayList<>();
                for (var e : open.entrySet()) {
                    out.add(new Entry(e.getKey(), e.getValue()));
                }
                return out;
            }

            @Override public synchronized long open(Restore restore) {
                long id = next++;
                open.put(id, restore);
                return id;
            }

            @Override public synchronized void close(long id) {
                // Closing an unknown or already closed id does nothing.
                open.remove(id);
            }
        };
    }
}
