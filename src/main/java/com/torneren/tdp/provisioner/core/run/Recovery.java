package com.torneren.tdp.provisioner.core.run;

import com.torneren.tdp.provisioner.spi.Connector;
import com.torneren.tdp.provisioner.spi.ConnectorException;
import com.torneren.tdp.provisioner.spi.ErrorCode;
import com.torneren.tdp.provisioner.spi.Session;

import java.util.ArrayList;
import java.util.List;

/**
 * Applies the restore entries a run left behind, newest first, closing an entry's
 * journal record once its restore committed or was left unvalidated.
 */
public final class Recovery {

    private Recovery() {
    }

    /** The outcome of one entry, reported to the operator. */
    public enum State { RESTORED, NOT_VALIDATED, FAILED }

    public record Result(RestoreJournal.Entry entry, State state, String errorCode) {
    }

    /** Restores {@code entries} newest first; engine errors are recorded, others propagate. */
    public static List<Result> apply(Connector connector, Session target,
            RestoreJournal journal, List<RestoreJournal.Entry> entries) {
        // A no-op checkpoint.
        return apply(connector, target, journal, entries, () -> {});
    }

    /** {@code checkpoint} runs before each entry and between its restore and commit. */
    public static List<Result> apply(Connector connector, Session target,
            RestoreJournal journal, List<RestoreJournal.Entry> entries, Runnable checkpoint) {
        List<Result> out = new ArrayList<>();
        // Once an entry fails, later entries the connector restores after counters are refused.
        boolean prerequisitesRestored = true;
        // pending() lists entries oldest first, so reversing undoes the newest change first.
        for (RestoreJournal.Entry e : entries.reversed()) {
            checkpoint.run();
            // Only entries the connector restores after counters are refused; other entries are
            // still attempted after a failure.
            if (!prerequisitesRestored && connector.restoreAfterCounters(e.restore())) {
                out.add(new Result(e, State.FAILED, "RESTORE_PREREQUISITE_FAILED"));
                continue;
            }
            try {
                connector.restore(target, e.restore());
                // An exception from checkpoint is not a ConnectorException, so it propagates and
                // the entry stays open in the journal.
                checkpoint.run();
                connector.commit(target);
            } catch (ConnectorException x) {
                // Rolls back before classifying the error, so neither outcome leaves the failed
                // restore pending on the session.
                rollback(target);
                // A foreign key whose data violates it is reported as not validated;
                // its journal entry still closes.
                if (x.code() == ErrorCode.FOREIGN_KEY_VIOLATION
                        && "FOREIGN_KEY".equals(e.restore().kind())) {
                    journal.close(e.id());
                    out.add(new Result(e, State.NOT_VALIDATED, x.code().name()));
                    continue;
                }
                // The failed entry stays open in the journal for a rerun.
                prerequisitesRestored = false;
                out.add(new Result(e, State.FAILED, x.code().name()));
                continue;
            }
            // Closed only after the commit succeeded.
            journal.close(e.id());
            out.add(new Result(e, State.RESTORED, null));
        }
        return out;
    }

    // Best-effort: a failing rollback is ignored.
    private static void rollback(Session target) {
        try {
            target.rollback();
        } catch (RuntimeException ignored) {
        }
    }
}
