/*
 * Undoes or discards the open restore records of one target database and coordinates this with
 * runs through a lock row keyed by the database identity. apply takes a two-minute restore lease
 * in its own transaction and registers the work in the shared active map under that identity. It
 * then opens a session, checks the server's identity and hands the open entries to Recovery.apply.
 * Its finally block releases the lease only if the pass still owns it. maintainRestoreLeases
 * renews each lease listed in active every five seconds and cancels the work's RunControl when a
 * renewal fails, so the recovery's checkpoints can stop the pass. discard closes open records
 * under the same busy checks without connecting to the database.
 */
package com.torneren.tdp.provisioner.app.service;

import com.torneren.tdp.provisioner.app.store.Actor;
import com.torneren.tdp.provisioner.app.store.ConnectionEntity;
import com.torneren.tdp.provisioner.app.store.Repositories;
import com.torneren.tdp.provisioner.app.store.RunRestoreEntity;
import com.torneren.tdp.provisioner.app.store.TargetLockEntity;
import com.torneren.tdp.provisioner.core.run.Recovery;
import com.torneren.tdp.provisioner.core.run.RestoreJournal;
import com.torneren.tdp.provisioner.core.run.RunControl;
import com.torneren.tdp.provisioner.core.run.RunException;
import com.torneren.tdp.provisioner.spi.ConnectorException;
import com.torneren.tdp.provisioner.spi.ServerFacts;
import com.torneren.tdp.provisioner.spi.Session;

import java.time.Clock;
import java.time.Duration;
import java.time.Instant;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.data.domain.PageRequest;
import org.springframework.data.domain.Pageable;
import org.springframework.data.domain.Sort;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Service;
import org.springframework.transaction.PlatformTransactionManager;
import org.springframework.transaction.support.TransactionTemplate;

@Service
@SuppressWarnings({"NullAway", "PMD.GuardLogStatement", "PMD.AvoidCatchingGenericException"})
public class RestoreService {
    private static final Logger LOG = LoggerFactory.getLogger(RestoreService.class);
    // Run statuses that lock() treats as a run still writing to the target.
    private static final List<String> ACTIVE = List.of("QUEUED", "RUNNING");
    private final Repositories.RunRestores restores;
    private final Repositories.TargetLocks targetLocks;
    private final Repositories.Runs runs;
    private final ConnectionService connections;
    private final Databases databases;
    private final PlatformTransactionManager transactions;
    private final TransactionTemplate tx;
    private final Clock clock;
    private final RunAccess access;
    // The scheduler renews this lease about every five seconds, so it lapses only when no renewal
    // succeeds for two minutes.
    private static final Duration RESTORE_LEASE =
            Duration.ofMinutes(2);
    // Keyed by database identity and shared by apply and the scheduler. apply removes its entry
    // with remove(key, value), so one pass's finally block cannot drop an entry that another pass
    // put under the same identity.
    private final ConcurrentMap<String, RestoreWork>
            active = new ConcurrentHashMap<>();

    // Outcome of one undone record: the reloaded record, the Recovery result state's name and its
    // error code.
    public record Applied(RunRestoreEntity record, String result, String errorCode) {}
    // owner is the random token stored on the lock row as the lease holder, and control is what
    // the scheduler cancels when the lease is lost.
    private record RestoreWork(UUID owner, RunControl control) {}

    public RestoreService(
            Repositories.RunRestores restores,
            Repositories.Runs runs,
            ConnectionService connections,
            Databases databases,
            PlatformTransactionManager transactions,
            TransactionTemplate tx,
            Clock clock,
            RunAccess access,
            Repositories.TargetLocks targetLocks) {
        this.restores = restores;
        this.runs = runs;
        this.connections = connections;
        this.databases = databases;
        this.transactions = transactions;
        this.tx = tx;
        this.clock = clock;
        this.access = access;
        this.targetLocks = targetLocks;
    }

    // Returns the lock row for the identity from targetLocks.lock, or fails with a not-found error
    // when no such row exists.
    TargetLockEntity lockTarget(String identity) {
        return targetLocks.lock(identity)
                .orElseThrow(() -> ProvisionerException.notFound("Target mutex"));
    }

    // Fails with TARGET_BUSY when the row reports a restore at the current instant.
    void requireIdle(TargetLockEntity row) {
        if (row.restoring(clock.instant())) {
            throw new ProvisionerException(
                    "TARGET_BUSY", "A restore is running on this target");
        }
    }

    // Journal bound to a run. Its actor is the internal name "run:" followed by the run id.
    RestoreJournal journal(UUID runId, ConnectionEntity target) {
        return new StoredRestoreJournal(
                runId,
                target.getId(),
                restores,
                transactions,
                clock,
                Actor.internal("run:" + runId),
                target.getDatabaseIdentity());
    }

    // Selects records by the target's database identity, not by connection id, newest id first,
    // first page only. The limit is clamped to 1..1000, so 0 gives 1 and 5000 gives 1000.
    public List<RunRestoreEntity> list(UUID targetId, boolean openOnly, int limit) {
        String identity = target(targetId).getDatabaseIdentity();
        return restores.physicalTarget(
                identity,
                openOnly,
                PageRequest.of(
                        0,
                        Math.clamp(limit, 1, 1000),
                        Sort.by(Sort.Direction.DESC, "id")));
    }

    public long openOf(UUID runId) {
        return restores.countByRunIdAndState(runId, "OPEN");
    }

    /**
     * One recovery pass: every open record on the target is undone while this
     * pass holds the target's restore lease.
     */
    public List<Applied> apply(UUID targetId, Actor actor) {
        // The grant check comes before any transaction or lock is taken.
        access.target(targetId, actor);
        // Take the restore lease on an idle target.
        RestoreWork work = new RestoreWork(UUID.randomUUID(), new RunControl());
        // The lease is committed in its own transaction before any database work. lock() first
        // rejects the target with TARGET_BUSY while a restore is live or a RUN on this identity or
        // connection is QUEUED or RUNNING.
        ConnectionEntity target = tx.execute(s -> {
            ConnectionEntity connection = target(targetId);
            lock(targetId, connection.getDatabaseIdentity())
                    .restore(
                            work.owner(),
                            clock.instant().plus(RESTORE_LEASE));
            return connection;
        });
        String identity = target.getDatabaseIdentity();
        // Registered only after the lease is committed, so the scheduler renews a lease that
        // exists.
        active.put(identity, work);
        try {
            // With no run id, unlike journal(), the pending entries cover the whole target.
            RestoreJournal journal = new StoredRestoreJournal(
                    null,
                    targetId,
                    restores,
                    transactions,
                    clock,
                    actor,
                    identity);
            List<RestoreJournal.Entry> open = journal.pending();
            // With nothing open, no connection is opened, but the finally block still releases the
            // lease.
            if (open.isEmpty()) return List.of();
            // Lets a cancellation by the lease scheduler end the pass before it connects.
            work.control().checkpoint();
            // Open before probing the identity, so the reading and the recovery
            // on it see the same database.
            Databases.Opened t = databases.open(target);
            List<Recovery.Result> results;
            try (Session session = t.session()) {
                // The session is registered with the same control that the scheduler cancels.
                work.control().register(session);
                work.control().checkpoint();
                ServerFacts facts = t.connector().probe(session);
                ConnectionService.requireIdentity(identity, facts);
                // A matching identity is not enough: a non-exact identity is also rejected.
                if (!facts.identity().exact()) {
                    throw new ProvisionerException(
                            "TARGET_IDENTITY_NOT_EXACT",
                            "Recovery needs the target's real database identity");
                }
                t.connector().prepareTarget(session);
                // The checkpoint is passed as a callback, so a lost lease can reach the recovery
                // while it runs.
                results = Recovery.apply(
                        t.connector(), session, journal, open, work.control()::checkpoint);
            } catch (ConnectorException e) {
                throw new ProvisionerException(
                        e.code().name(), "Undoing the changes failed: " + e.getMessage());
            }
            // A second transaction reloads each record by id, so the result reflects what the
            // journal stored. A record that no longer exists makes orElseThrow fail.
            return tx.execute(s -> results.stream().map(result -> {
                RunRestoreEntity record = restores.findById(result.entry().id()).orElseThrow();
                LOG.info(
                        "event=restore_applied target={} record={} run={} kind={} object={}"
                                + " result={} code={} actor={}",
                        targetId,
                        record.getId(),
                        record.getRunId(),
                        record.getKind(),
                        record.getObjectName(),
                        result.state(),
                        result.errorCode(),
                        actor.id());
                return new Applied(
                        record, result.state().name(), result.errorCode());
            }).toList());
        } catch (RunException e) {
            throw new ProvisionerException(e.code(), e.getMessage());
        } finally {
            // Removed before the release, so the scheduler stops renewing a lease that is about to
            // be cleared.
            active.remove(identity, work);
            try {
                // A failed release must not mask the outcome of the recovery.
                // Release only a lease this pass still owns.
                tx.executeWithoutResult(s -> {
                    TargetLockEntity row = lockTarget(identity);
                    // A lease that expired and was taken by another pass is left alone.
                    if (row.restoreOwnedBy(work.owner())) {
                        row.restore(null, null);
                    }
                });
            } catch (RuntimeException failure) {
                LOG.warn(
                        "event=restore_lease_release_failed type={}",
                        failure.getClass().getName());
            }
        }
    }

    // fixedDelay starts the next pass five seconds after the previous one ends, so slow renewals
    // never overlap.
    @Scheduled(fixedDelay = 5_000)
    public void maintainRestoreLeases() {
        active.forEach((identity, work) -> {
            try {
                boolean renewed = Boolean.TRUE.equals(tx.execute(s -> {
                    Instant now = clock.instant();
                    TargetLockEntity row = lockTarget(identity);
                    // An expired lease is not revived, even when this pass still owns it; the work
                    // is cancelled instead.
                    if (row.restoreOwnedBy(work.owner()) && row.restoring(now)) {
                        row.restore(work.owner(), now.plus(RESTORE_LEASE));
                        return true;
                    }
                    return false;
                }));
                if (!renewed) {
                    work.control().cancel();
                }
            } catch (RuntimeException failure) {
                // A renewal that throws counts as a lost lease, so the recovery is cancelled as
                // well.
                work.control().cancel();
                LOG.warn("event=restore_lease_failed type={}", failure.getClass().getName());
            }
        });
    }

    /**
     * Closes every open record on the target as discarded, without undoing it.
     */
    public List<RunRestoreEntity> discard(UUID targetId, Actor actor) {
        access.target(targetId, actor);
        target(targetId);
        // lock() applies the same busy checks as apply, so a discard is refused while a restore
        // lease is live or a run is active. All records are closed in this one transaction, and
        // the closed entities are returned.
        return tx.execute(s -> {
            String identity = target(targetId).getDatabaseIdentity();
            lock(targetId, identity);
            List<RunRestoreEntity> open = restores.physicalTarget(
                    identity, true, Pageable.unpaged());
            for (RunRestoreEntity r : open) {
                r.close("DISCARDED", clock.instant(), actor);
                LOG.warn(
                        "event=restore_discarded target={} record={} run={} kind={} object={}"
                                + " actor={}",
                        targetId,
                        r.getId(),
                        r.getRunId(),
                        r.getKind(),
                        r.getObjectName(),
                        actor.id());
            }
            return open;
        });
    }

    // Accepts only connections whose role is TARGET. Any other role gives an invalid-request error
    // that names the connection.
    private ConnectionEntity target(UUID targetId) {
        ConnectionEntity c = connections.get(targetId);
        if (!"TARGET".equals(c.getRole())) {
            throw ProvisionerException.invalid(
                    "Connection " + c.getName() + " is not a TARGET");
        }
        return c;
    }

    private TargetLockEntity lock(UUID targetId, String identity) {
        TargetLockEntity row = lockTarget(identity);
        requireIdle(row);
        // Checks both the database identity and the connection id, so a run through another
        // connection to the same database also blocks.
        if (runs.existsByTargetDatabaseIdentityAndKindAndStatusIn(identity, "RUN", ACTIVE)
                || runs.existsByTargetConnectionIdAndKindAndStatusIn(targetId, "RUN", ACTIVE)) {
            throw new ProvisionerException("TARGET_BUSY", "A run writes to this target");
        }
        return row;
    }
}
