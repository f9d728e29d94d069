/*
 * Assembles a signed evidence document for a finished run and serves it back. record runs in one
 * transaction: it checks whether evidence already exists, loads the run, tests eligibility, builds
 * the content from the run's stored rows, signs it with the signer's current key and saves it
 * under the run id. If any step throws, the transaction is dropped and a separate transaction
 * writes a WARN log row instead. get reads the run, its evidence and the public key named by the
 * evidence's key id. keys calls the signer's register step before listing the stored signing keys.
 */
package com.torneren.tdp.provisioner.app.service;

import com.torneren.tdp.provisioner.app.store.ConnectionEntity;
import com.torneren.tdp.provisioner.app.store.EvidenceKeyEntity;
import com.torneren.tdp.provisioner.app.store.Repositories;
import com.torneren.tdp.provisioner.app.store.RunEntity;
import com.torneren.tdp.provisioner.app.store.RunEvidenceEntity;
import com.torneren.tdp.provisioner.app.store.RunKeyEntity;
import com.torneren.tdp.provisioner.app.store.RunLogEntity;

import java.time.Clock;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.support.TransactionTemplate;

/**
 * Writes and serves the signed {@link RunEvidence}.
 *
 * <p>Eligibility is deliberately narrow: only a finished {@code RUN} that reached a
 * data-changing phase gets evidence. Recording swallows its own failures: losing the evidence
 * row is reported as a diagnostic, never as a change to the finished run's result.
 */
@Service
public class RunEvidenceService {
    private static final Logger LOG = LoggerFactory.getLogger(RunEvidenceService.class);

    /**
     * Phases that count as data-changing for eligibility; a run that stopped in any other phase
     * gets no evidence.
     */
    private static final Set<String> LOADED = Set.of("LOAD", "CHECK", "FINISH");

    private final Stores stores;
    private final EvidenceSigner signer;
    private final TransactionTemplate tx;
    private final Clock clock;

    /**
     * Bundles the eleven repositories that content and the read paths draw on, so the
     * package-private constructor can take them as one argument.
     */
    public record Stores(Repositories.Runs runs,
                         Repositories.RunTables tables,
                         Repositories.RunLinks links,
                         Repositories.RunChecks checks,
                         Repositories.RunKeys runKeys,
                         Repositories.MaskingKeys maskingKeys,
                         Repositories.RunColumns columns,
                         Repositories.RunLogs logs,
                         Repositories.Connections connections,
                         Repositories.RunEvidence evidence,
                         Repositories.EvidenceKeys evidenceKeys) {
    }

    /** The stored document and the public key that verifies it, or null when the key is unknown. */
    public record Stored(RunEvidenceEntity evidence, String publicKey) {
    }

    /**
     * Marks this constructor for injection because the class has two; it only packs the
     * repositories into Stores and delegates.
     */
    @Autowired
    public RunEvidenceService(Repositories.Runs runs,
                              Repositories.RunTables tables,
                              Repositories.RunLinks links,
                              Repositories.RunChecks checks,
                              Repositories.RunKeys runKeys,
                              Repositories.MaskingKeys maskingKeys,
                              Repositories.RunColumns columns,
                              Repositories.RunLogs logs,
                              Repositories.Connections connections,
                              Repositories.RunEvidence evidence,
                              Repositories.EvidenceKeys evidenceKeys,
                              EvidenceSigner signer,
                              TransactionTemplate tx,
                              Clock clock) {
        this(new Stores(runs, tables, links, checks, runKeys, maskingKeys, columns,
                logs, connections, evidence, evidenceKeys), signer, tx, clock);
    }

    /** Direct wiring with the repositories already bundled. */
    RunEvidenceService(Stores stores, EvidenceSigner signer, TransactionTemplate tx, Clock clock) {
        this.stores = stores;
        this.signer = signer;
        this.tx = tx;
        this.clock = clock;
    }

    /** True when the run is a finished, data-changing {@code RUN}. */
    static boolean eligible(RunEntity run) {
        // All three tests must hold. For example, a finished RUN whose phase is COMPILE fails the
        // LOADED test, and a finished run of another kind in phase LOAD fails the kind test.
        return run.finished() && "RUN".equals(run.getKind()) && LOADED.contains(run.getPhase());
    }

    /**
     * Signs the finished run's evidence and stores it, writing a {@code RUN_EVIDENCE/FAILED}
     * diagnostic when that fails. Idempotent: a second call for a run that already has evidence
     * writes nothing.
     */
    public void record(UUID runId) {
        try {
            // The existence check, the reads, the signing and the save share one transaction, so a
            // throw at any point leaves no evidence row and lands in the catch below.
            tx.executeWithoutResult(s -> {
                // Checking first makes a repeat call return before it loads or signs anything.
                if (stores.evidence().existsById(runId)) {
                    return; // already recorded
                }
                // A missing run is treated like an ineligible one: nothing is written and no
                // diagnostic is produced.
                RunEntity run = stores.runs().findById(runId).orElse(null);
                if (run == null || !eligible(run)) {
                    return;
                }
                // Content is built from the rows as they stand at this moment. The signed result
                // supplies the content, hash, signature and key id that the entity stores, along
                // with the format version and the clock's instant.
                var signed = RunEvidence.sign(content(run), signer.key());
                stores.evidence().save(new RunEvidenceEntity(runId, RunEvidence.FORMAT_VERSION,
                        signed.content(), signed.sha256(), signed.signature(), signed.keyId(), clock.instant()));
            });
        } catch (RuntimeException failure) {
            // Only the exception class name is logged, not its message.
            LOG.warn("event=run_evidence_failed run={} type={}", runId, failure.getClass().getName());
            // A fresh transaction is needed because the first one has already been rolled back.
            // The row is filed under phase FINISH, step RUN_EVIDENCE, event FAILED.
            try {
                // Leave a trace instead of absence. The write is itself best-effort.
                tx.executeWithoutResult(s -> stores.logs().save(new RunLogEntity(runId,
                        clock.instant(), "WARN", "FINISH", "RUN_EVIDENCE", "FAILED",
                        null, null, null, null,
                        "The signed run evidence could not be written; the run result is unchanged",
                        null, "RUN_EVIDENCE_FAILED")));
            } catch (RuntimeException logFailure) {
                // Nothing escapes record: if even the diagnostic row fails, this log line is the
                // only remaining trace.
                LOG.warn("event=run_diagnostic_write_failed run={} kind=evidence type={}",
                        runId, logFailure.getClass().getName());
            }
        }
    }

    /** The stored evidence and its verifying public key, or the reason it cannot be served. */
    public Stored get(UUID runId) {
        // The run is looked up first, so an unknown run id reports the Run not-found error rather
        // than EVIDENCE_NOT_FOUND.
        return tx.execute(s -> {
            stores.runs().findById(runId).orElseThrow(() -> ProvisionerException.notFound("Run"));
            RunEvidenceEntity evidence = stores.evidence().findById(runId).orElseThrow(() -> new ProvisionerException(
                    "EVIDENCE_NOT_FOUND", "The run has no signed evidence"));
            // The key is found by the id stored with the evidence. When that key row is absent,
            // the evidence is still returned with a null public key.
            String publicKey = stores.evidenceKeys().findById(evidence.getKeyId())
                    .map(EvidenceKeyEntity::getPublicKey).orElse(null);
            return new Stored(evidence, publicKey);
        });
    }

    /** The evidence signing keys, ordered by validity start. */
    public java.util.List<EvidenceKeyEntity> keys() {
        signer.register();
        // Keys sharing a validity start are ordered by key id, so the listing order is stable.
        return stores.evidenceKeys().findAllByOrderByValidFromAscKeyIdAsc();
    }

    /**
     * Builds the unsigned content of the evidence from the run entity and its related rows.
     */
    RunEvidence.Content content(RunEntity r) {
        // When a connection row is not found, the run's connection id is kept and the name, engine
        // and identity fields read from that row become null.
        ConnectionEntity source = stores.connections().findById(r.getSourceConnectionId()).orElse(null);
        // No lookup happens without a target connection id, and the Target section below is then
        // null.
        ConnectionEntity target = r.getTargetConnectionId() == null ? null
                : stores.connections().findById(r.getTargetConnectionId()).orElse(null);
        // One pass over the run's diagnostics recovers both facts evidence needs from them. Rows
        // arrive oldest first, so a later mark supersedes an earlier one.
        var hidden = new ArrayList<RunEvidence.HiddenSource>();
        // When no TARGET_MARK row with event FINISHED exists, the mark reads as not written with
        // no table.
        boolean markWritten = false;
        String markTable = null;
        for (RunLogEntity l : stores.logs().findByRunIdAndStepInOrderByIdAsc(r.getId(),
                List.of("HIDDEN_SOURCES", "TARGET_MARK"))) {
            // Each HIDDEN_SOURCES FINDING row with an object id adds one entry, keeping the row's
            // name and error code. Repeated findings are not merged.
            if ("HIDDEN_SOURCES".equals(l.getStep())
                    && "FINDING".equals(l.getEvent())
                    && l.getObjectId() != null) {
                hidden.add(new RunEvidence.HiddenSource(l.getObjectId(), l.getObjectName(), l.getErrorCode()));
            }
            // Other TARGET_MARK events leave the mark unchanged, so only a finished mark counts as
            // written.
            if ("TARGET_MARK".equals(l.getStep())
                    && "FINISHED".equals(l.getEvent())) {
                markWritten = true;
                markTable = l.getObjectName();
            }
        }
        var keys = new ArrayList<RunEvidence.Key>();
        // A run key whose masking key row cannot be found is skipped. The evidence key list can
        // therefore be shorter than the run's key rows.
        for (RunKeyEntity k : stores.runKeys().findByRunId(r.getId())) {
            stores.maskingKeys().findById(k.getMaskingKeyId()).ifPresent(m -> keys.add(new RunEvidence.Key(
                    m.getId(), m.getName(), m.getVersion(), m.getStatus(), m.getCreatedAt())));
        }
        // The list sections take their order from the repository queries: tables by object name,
        // links by link name, checks by kind then object name, columns by table then column name.
        // The same stored rows therefore yield the same order. The target's database identity
        // comes from the run, not from the connection row.
        return new RunEvidence.Content(RunEvidence.FORMAT, RunEvidence.FORMAT_VERSION,
                new RunEvidence.Run(r.getId(), r.getKind(), r.getWriteMode(), r.getStatus(), r.getPhase(), r.getErrorCode(),
                        r.getRequestedBy(), r.getRequestedByIssuer(), r.getCreatedAt(), r.getStartedAt(), r.getFinishedAt(),
                        r.getProvisionerVersion(), r.isTargetChanged(), r.isCreateTarget(), r.isAlignTarget()),
                new RunEvidence.Plan(r.getPlanId(), r.getPlanVersionId(), r.getContentSha256(),
                        r.getIndexerRevision(), r.getPlanFingerprint()),
                new RunEvidence.Source(r.getSourceConnectionId(), source == null ? null : source.getName(),
                        source == null ? null : source.getEngine(), source == null ? null : source.getDatabaseIdentity(),
                        r.getSourceSnapshot()),
                r.getTargetConnectionId() == null ? null : new RunEvidence.Target(r.getTargetConnectionId(),
                        target == null ? null : target.getName(), target == null ? null : target.getEngine(),
                        r.getTargetDatabaseIdentity(),
                        r.getTargetSchemas().pairs().stream()
                                .map(p -> new RunEvidence.SchemaPair(p.source(), p.target())).toList(),
                        target == null ? null : target.getTestDatabaseSourceId()),
                stores.tables().findByRunIdOrderByObjectNameAsc(r.getId()).stream()
                        .map(t -> new RunEvidence.Table(t.getTableObjectId(), t.getObjectName(), t.getSelectedRows(), t.getWrittenRows()))
                        .toList(),
                stores.links().findByRunIdOrderByLinkNameAsc(r.getId()).stream().map(l -> new RunEvidence.Link(
                        l.getLinkId(), l.getLinkName(), l.getRowsToParents(), l.getRowsToChildren(),
                        l.getMissingParents(), l.getCycleStrategy())).toList(),
                stores.checks().findByRunIdOrderByKindAscObjectNameAsc(r.getId()).stream().map(c -> new RunEvidence.Check(
                        c.getKind(), c.getObjectId(), c.getObjectName(), c.getExpected(), c.getActual(),
                        c.getStatus(), c.getErrorCode())).toList(),
                keys,
                stores.columns().findByRunIdOrderByTableNameAscColumnNameAsc(r.getId()).stream()
                        .map(c -> new RunEvidence.Column(c.getTableObjectId(), c.getTableName(), c.getColumnObjectId(),
                                c.getColumnName(), c.getAlgorithmCode(), c.getAlgorithmVersion(),
                                c.getMaskingKeyName(), c.getMaskingKeyId(), c.getProtectionClass(),
                                c.getValuesWritten(), c.getNullValues(), c.getEmptyKept(),
                                c.getChangedValues(), c.getUnchangedValues()))
                        .toList(),
                hidden,
                r.getSchemaWarnings().stream()
                        .map(w -> new RunEvidence.SchemaWarning(w.code(), w.object())).toList(),
                // Present only when a schema fingerprint was confirmed for the run.
                r.getConfirmedSchemaFingerprint() == null ? null
                        : new RunEvidence.SchemaConfirmation(r.getSchemaConfirmedBy(),
                                r.getSchemaConfirmedByIssuer(), r.getSchemaConfirmedAt(),
                                r.getConfirmedSchemaFingerprint(), r.getSchemaConfirmationNote()),
                new RunEvidence.Mark(markWritten, markTable));
    }
}
