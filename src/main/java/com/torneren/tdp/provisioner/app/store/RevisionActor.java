package com.torneren.tdp.provisioner.app.store;

import org.hibernate.envers.RevisionListener;

/**
 * The Envers {@code RevisionListener}: stamps every new revision with the acting {@link Actor}. The actor reaches
 * the listener through a thread-local set by {@link #as}.
 */
public class RevisionActor implements RevisionListener {

    /**
     * Per-thread, so concurrent requests never see each other's actor. Work handed to another
     * thread sees no actor.
     */
    private static final ThreadLocal<Actor> ACTOR = new ThreadLocal<>();

    /** Runs {@code work} with {@code actor} stamped on every revision it writes; restores the outer actor after. */
    public static <T> T as(Actor actor, java.util.function.Supplier<T> work) {
        Actor before = ACTOR.get();
        ACTOR.set(actor);
        try {
            return work.get();
        } finally {
            // Removes rather than stores null, so a pooled thread keeps no entry once the
            // outermost call returns.
            if (before == null) {
                ACTOR.remove();
            } else {
                ACTOR.set(before);
            }
        }
    }

    /**
     * Envers calls this on the thread writing the revision. The cast holds because Revision names
     * this listener.
     */
    @Override
    public void newRevision(Object revision) {
        ((Revision) revision).changedBy(ACTOR.get());
    }
}
