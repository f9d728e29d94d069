package com.torneren.tdp.provisioner.app.store;

import jakarta.persistence.LockModeType;

import java.time.Instant;
import java.util.List;
import java.util.Optional;
import java.util.UUID;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Lock;
import org.springframework.data.jpa.repository.Query;

/**
 * The provisioner repositories.
 */
public final class Repositories {

    /**
     * Holder for the repository interfaces only; it is never instantiated.
     */
    private Repositories() {}

    /** Metric runs. */
    public interface MetricRuns extends JpaRepository<MetricRunEntity, UUID> {}

    /** Metric steps. */
    public interface MetricSteps extends JpaRepository<MetricStepEntity, Long> {}

    /** Per-database target locks. */
    public interface TargetLocks extends JpaRepository<TargetLockEntity, String> {
        /**
         * Blocks a concurrent caller on the same identity until the holding transaction ends. It
         * needs an active transaction, and it returns empty when no row exists yet for the
         * identity.
         */
        @Lock(LockModeType.PESSIMISTIC_WRITE)
        @Query("select t from TargetLockEntity t where t.databaseIdentity = :identity")
        Optional<TargetLockEntity> lock(String identity);
    }

    /** Connections. */
    public interface Connections extends JpaRepository<ConnectionEntity, UUID> {
        /**
         * Spring Data fails, rather than picking one, when more than one connection matches.
         */
        Optional<ConnectionEntity> findByName(String name);
        List<ConnectionEntity> findAllByOrderByNameAsc();
        List<ConnectionEntity> findByRole(String role);
        /**
         * Ordered by id so that repeated calls return the same sequence.
         */
        List<ConnectionEntity> findByRoleAndDatabaseIdentityOrderByIdAsc(String role, String databaseIdentity);

        /**
         * Row lock on one connection. A second caller waits until the holding transaction commits
         * or rolls back.
         */
        @Lock(LockModeType.PESSIMISTIC_WRITE)
        @Query("select c from ConnectionEntity c where c.id = ?1")
        Optional<ConnectionEntity> lock(UUID id);

        /** True when any run uses the connection as source or target, or any value read points at it. */
        @Query("""
            select case when count(c) > 0 then true else false end
            from ConnectionEntity c where c.id = ?1 and (
              exists (select r.id from RunEntity r
                      where r.sourceConnectionId = c.id or r.targetConnectionId = c.id)
              or exists (select v.id from ValueReadEntity v where v.sourceConnectionId = c.id))
            """)
        boolean used(UUID id);
    }

    /** Masking keys. */
    public interface MaskingKeys extends JpaRepository<MaskingKeyEntity, UUID> {
        /**
         * Name ascending, then version descending, so each name's newest version comes first.
         */
        List<MaskingKeyEntity> findAllByOrderByNameAscVersionDesc();
        /**
         * Spring Data fails when more than one key of the name is in that status.
         */
        Optional<MaskingKeyEntity> findByNameAndStatus(String name, String status);
        Optional<MaskingKeyEntity> findByNameAndVersion(String name, int version);
        /**
         * Gives 0 when the name has no keys, so max + 1 gives version 1 for a new name.
         */
        @Query("select coalesce(max(k.version), 0) from MaskingKeyEntity k where k.name = ?1")
        int maxVersion(String name);
    }

    /** Value-read audit. */
    public interface ValueReads extends JpaRepository<ValueReadEntity, java.util.UUID> {
        /** Newest-first. */
        List<ValueReadEntity> findAllByOrderByOccurredAtDescIdDesc(org.springframework.data.domain.Pageable page);
    }

    /** Runs. */
    public interface Runs extends JpaRepository<RunEntity, UUID> {
        /**
         * The page sets offset and size; the sort comes from the method name, not from the page.
         */
        List<RunEntity> findAllByOrderByCreatedAtDesc(org.springframework.data.domain.Pageable page);
        List<RunEntity> findByStatusOrderByCreatedAtDesc(
            String status, org.springframework.data.domain.Pageable page);

        /** A page of a plan's runs, newest first. */
        List<RunEntity> findByPlanIdOrderByCreatedAtDesc(
            java.util.UUID planId, org.springframework.data.domain.Pageable page);

        /** A page of a plan's runs in one status, newest first. */
        List<RunEntity> findByPlanIdAndStatusOrderByCreatedAtDesc(
            java.util.UUID planId, String status, org.springframework.data.domain.Pageable page);

        /** Loads a run under a pessimistic write lock. */
        @Lock(LockModeType.PESSIMISTIC_WRITE)
        @Query("select r from RunEntity r where r.id = :id")
        Optional<RunEntity> lock(java.util.UUID id);

        /** Recovery scan: QUEUED/RUNNING runs whose lease is missing or expired. */
        @Query("""
            select r.id from RunEntity r where r.status in ('QUEUED', 'RUNNING')
              and (r.leaseUntil is null or r.leaseUntil <= :now)
            """)
        java.util.List<java.util.UUID> expired(Instant now);

        /** Overlap guard: is there a run of this kind in one of the given statuses against the same
         * schema identity or the same target connection. */
        boolean existsByTargetDatabaseIdentityAndKindAndStatusIn(
            String targetDatabaseIdentity, String kind,
            java.util.List<String> statuses);

        /**
         * Companion to the identity check: it catches an overlap on the same target connection
         * even when the stored identity differs or is null.
         */
        boolean existsByTargetConnectionIdAndKindAndStatusIn(
            java.util.UUID targetConnectionId, String kind,
            java.util.List<String> statuses);
    }

    /** Run restore units. */
    public interface RunRestores extends JpaRepository<RunRestoreEntity, Long> {
        /** Records of one physical target: those carrying the identity, else the records without identity
         * whose target connection points at that identity; only {@code OPEN} ones when {@code openOnly}. */
        @Query("select r from RunRestoreEntity r where (r.databaseIdentity = :identity"
            + " or r.databaseIdentity is null"
            + " and r.targetConnectionId in "
            + "(select c.id from ConnectionEntity c where c.databaseIdentity = :identity and c.role = 'TARGET'))"
            + " and (:openOnly = false or r.state = 'OPEN')")
        java.util.List<RunRestoreEntity> physicalTarget(String identity, boolean openOnly,
            org.springframework.data.domain.Pageable page);

        /** Records of one target connection in a state, oldest first. */
        java.util.List<RunRestoreEntity> findByTargetConnectionIdAndStateOrderByIdAsc(
            java.util.UUID targetConnectionId, String state);

        /** Records of one target connection in a state, newest first. */
        java.util.List<RunRestoreEntity> findByTargetConnectionIdAndStateOrderByIdDesc(
            java.util.UUID targetConnectionId, String state,
            org.springframework.data.domain.Pageable page);

        /** All records of one target connection, newest first. */
        java.util.List<RunRestoreEntity> findByTargetConnectionIdOrderByIdDesc(
            java.util.UUID targetConnectionId, org.springframework.data.domain.Pageable page);

        /**
         * Gives 0 when the run has no records in that state.
         */
        long countByRunIdAndState(UUID runId, String state);
    }

    /** Per-run table statuses. */
    public interface RunTables extends JpaRepository<RunTableEntity, Long> {
        /**
         * Sorted by object name, so results keep a stable order across calls.
         */
        List<RunTableEntity> findByRunIdOrderByObjectNameAsc(UUID runId);
        Optional<RunTableEntity> findByRunIdAndTableObjectId(UUID runId, java.util.UUID tableObjectId);
    }

    /** Before/after traces. */
    public interface RunTraces extends JpaRepository<RunTraceEntity, UUID> {
        /**
         * Ordered by ordinal, and the page bounds how many traces one call returns.
         */
        List<RunTraceEntity> findByRunIdAndTableIdOrderByOrdinal(
            UUID runId, UUID tableId, org.springframework.data.domain.Pageable page);
        /**
         * Matches on the run as well as the id, so a trace id from another run gives empty.
         */
        Optional<RunTraceEntity> findByRunIdAndId(UUID runId, UUID id);
    }

    /** Key-source rows of a run. */
    public interface RunKeys extends JpaRepository<RunKeyEntity, RunKeyEntity.Key> {
        List<RunKeyEntity> findByRunId(UUID runId);
    }

    /** Verification results. */
    public interface RunChecks extends JpaRepository<RunCheckEntity, UUID> {
        List<RunCheckEntity> findByRunIdOrderByKindAscObjectNameAsc(UUID runId);
    }

    /** Changed-target rows of a run. */
    public interface RunTargetChanges extends JpaRepository<RunTargetChangeEntity, RunTargetChangeEntity.Key> {
        List<RunTargetChangeEntity> findByRunIdOrderByOrdinal(UUID runId);
    }

    /** Run-scoped masked-column statistics. */
    public interface RunColumns extends JpaRepository<RunColumnEntity, RunColumnEntity.Key> {
        List<RunColumnEntity> findByRunIdOrderByTableNameAscColumnNameAsc(UUID runId);
        /**
         * True as soon as any column statistics row is stored for the run.
         */
        boolean existsByRunId(UUID runId);
    }

    /** Run evidence. */
    public interface RunEvidence extends JpaRepository<RunEvidenceEntity, UUID> {}

    /** Evidence signing keys. */
    public interface EvidenceKeys extends JpaRepository<EvidenceKeyEntity, String> {
        /** Oldest-first. */
        List<EvidenceKeyEntity> findAllByOrderByValidFromAscKeyIdAsc();
    }

    /** Link rows of a run. */
    public interface RunLinks extends JpaRepository<RunLinkEntity, RunLinkEntity.Key> {
        List<RunLinkEntity> findByRunIdOrderByLinkNameAsc(UUID runId);
    }

    /** Run log entries. */
    public interface RunLogs extends JpaRepository<RunLogEntity, Long> {
        /** A run's entries of the given steps, oldest first. */
        List<RunLogEntity> findByRunIdAndStepInOrderByIdAsc(
            UUID runId, java.util.Collection<String> steps);

        /**
         * Keyset paging: only ids above afterId are returned, so a caller passes the last id it
         * has seen to get the next page, so entries come in id order.
         */
        @Query("select l from RunLogEntity l where l.runId = ?1 and l.id > ?2"
             + " and l.logLevel in ?3 order by l.id")
        List<RunLogEntity> page(
            UUID runId, long afterId, List<String> logLevels,
            org.springframework.data.domain.Pageable page);
    }
}
