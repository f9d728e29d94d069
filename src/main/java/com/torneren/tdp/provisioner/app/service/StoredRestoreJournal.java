/*
 * Stores a run's undo records for one target database through a Spring Data repository, each write
 * in its own transaction. pending lists open records that other runs left for the same database
 * identity. open inserts a record and returns its generated id, and close later marks that id
 * closed. The run id, target id, database identity and closing actor are fixed at construction and
 * shared by every call.
 */
package com.torneren.tdp.provisioner.app.service;

import com.torneren.tdp.provisioner.app.store.Actor;
import com.torneren.tdp.provisioner.app.store.Repositories;
import com.torneren.tdp.provisioner.app.store.RunRestoreEntity;
import com.torneren.tdp.provisioner.core.run.RestoreJournal;
import com.torneren.tdp.provisioner.core.run.RunException;
import com.torneren.tdp.provisioner.spi.target.Restore;

import java.time.Clock;
import java.util.List;
import java.util.Objects;
import java.util.UUID;

import org.springframework.dao.DataAccessException;
import org.springframework.data.domain.Pageable;
import org.springframework.data.domain.Sort;
import org.springframework.transaction.PlatformTransactionManager;
import org.springframework.transaction.TransactionException;
import org.springframework.transaction.support.TransactionTemplate;

/** Run-scoped undo records stored in Provisioner's database. */
final class StoredRestoreJournal implements RestoreJournal {

    private final UUID runId;
    private final UUID targetId;
    private final Repositories.RunRestores restores;
    private final TransactionTemplate tx;
    private final Clock clock;
    private final Actor closedBy;
    /** The target's database identity. It accompanies every stored undo record. */
    private final String databaseIdentity;

    /** Each journal write runs in its own transaction. */
    StoredRestoreJournal(UUID runId, UUID targetId, Repositories.RunRestores restores,
            PlatformTransactionManager transactions, Clock clock, Actor closedBy, String databaseIdentity) {
        this.runId = runId;
        this.targetId = Objects.requireNonNull(targetId, "targetId");
        this.restores = restores;
        this.tx = new TransactionTemplate(transactions);
        // REQUIRES_NEW suspends any caller transaction, so each stored or closed record commits on
        // its own and stays even if the caller's work rolls back.
        this.tx.setPropagationBehavior(TransactionTemplate.PROPAGATION_REQUIRES_NEW);
        this.clock = clock;
        this.closedBy = closedBy;
        this.databaseIdentity = Objects.requireNonNull(databaseIdentity);
    }

    @Override
    public List<Entry> pending() {
        // The repository is queried with this identity and true, in ascending id order, so entries
        // come back in the order their ids were assigned.
        var open = tx.execute(status -> restores
                .physicalTarget(databaseIdentity, true, Pageable.unpaged(Sort.by("id"))));
        // Only records whose run id differs from this journal's run id are kept; this run's own
        // records are never reported as pending.
        return open.stream()
                .filter(restore -> !restore.getRunId().equals(runId))
                .peek(restore -> {
                    // The check runs as each record reaches toList, so the first mismatching
                    // record aborts the whole listing instead of yielding a partial list.
                    if (!databaseIdentity.equals(restore.getDatabaseIdentity())) {
                        // The record does not carry this database's identity; refuse to guess which database owns it
                        throw new RunException("RECOVERY_IDENTITY_MISMATCH",
                                "An undo record does not identify this database; inspect the original target before discarding the record");
                    }
                })
                .map(restore -> new Entry(restore.getId(),
                        new Restore(restore.getKind(), restore.getObjectName(), restore.getData())))
                .toList();
    }

    public long open(Restore restore) {
        // A journal built without a run id can still list pending records but cannot open new
        // ones.
        if (runId == null) {
            throw new IllegalStateException("Only a run opens undo records");
        }
        try {
            var id = tx.execute(status -> {
                var entity = new RunRestoreEntity(runId, targetId, restore.kind(), restore.object(),
                        restore.data(), clock.instant());
                entity.bindDatabase(databaseIdentity);
                // saveAndFlush pushes the insert to the database inside this transaction, so the
                // generated id is known before the transaction commits.
                return restores.saveAndFlush(entity).getId();
            });
            // execute can return null, so a missing id becomes an exception here rather than a
            // failed unboxing to long.
            return Objects.requireNonNull(id);
        } catch (DataAccessException | TransactionException e) {
            throw new RunException("JOURNAL_FAILED",
                    "The undo record of " + restore.kind() + " " + restore.object() + " could not be stored");
        }
    }

    public void close(long id) {
        try {
            // An unknown id is ignored: no record changes and no error is raised.
            tx.executeWithoutResult(status -> restores.findById(id)
                    .ifPresent(entity -> entity.close("CLOSED", clock.instant(), closedBy)));
        } catch (DataAccessException | TransactionException e) {
            throw new RunException("JOURNAL_FAILED", "Undo record " + id + " could not be closed");
        }
    }
}
