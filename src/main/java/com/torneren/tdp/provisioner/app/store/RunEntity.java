/*
 * Persists one provisioning run as a row of prv_run, with its frozen type rules, target schemas
 * and schema warnings kept in ordered child tables. The constructor queues the run and start moves
 * it to RUNNING in the COMPILE phase. Progress is then recorded through phase, content, snapshot,
 * plan and targetChanged, and finish writes the closing status, error and row count. Workers claim
 * a run through lease, and ownedBy accepts a worker only while its lease is live and finished is
 * false. A schema-gate stop is kept through schemaGate, and a later acknowledgement through
 * confirmSchema.
 */
package com.torneren.tdp.provisioner.app.store;

import com.torneren.tdp.dbmodel.types.TypeRule;
import com.torneren.tdp.provisioner.core.run.SchemaGate;
import com.torneren.tdp.provisioner.core.run.SchemaWarning;
import com.torneren.tdp.provisioner.core.run.TargetSchemas;

import jakarta.persistence.CascadeType;
import jakarta.persistence.CollectionTable;
import jakarta.persistence.Column;
import jakarta.persistence.ElementCollection;
import jakarta.persistence.Entity;
import jakarta.persistence.FetchType;
import jakarta.persistence.Id;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.OneToOne;
import jakarta.persistence.OrderColumn;
import jakarta.persistence.Table;

import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

@Entity
@Table(name = "prv_run")
public class RunEntity {

    /**
     * Assigned by the caller through the constructor; no generator is declared.
     */
    @Id
    private UUID id;

    @Column(name = "plan_id", nullable = false)
    private UUID planId;

    @Column(name = "plan_version_id")
    private UUID planVersionId;

    /**
     * 64 characters fits a hex-encoded SHA-256 digest; set at construction and replaced later by
     * content.
     */
    @Column(name = "content_sha256", nullable = false, length = 64)
    private String contentSha256;

    @Column(name = "indexer_revision", nullable = false)
    private long indexerRevision;

    @Column(name = "source_connection_id", nullable = false)
    private UUID sourceConnectionId;

    @Column(name = "target_connection_id")
    private UUID targetConnectionId;

    /**
     * updatable = false keeps this column out of SQL UPDATE statements, so bindTarget only reaches
     * the database when called before the row is first inserted; later calls change the in-memory
     * value alone.
     */
    @Column(name = "target_database_identity", length = 1000, updatable = false)
    private String targetDatabaseIdentity;

    /**
     * The same insert-only rule holds for createTarget, alignTarget, alignFingerprint and
     * markTarget: each must be set before the first persist to be stored.
     */
    @Column(name = "create_target", nullable = false, updatable = false)
    private boolean createTarget;

    @Column(name = "align_target", nullable = false, updatable = false)
    private boolean alignTarget;

    @Column(name = "align_fingerprint", length = 64, updatable = false)
    private String alignFingerprint;

    @Column(name = "mark_target", nullable = false, updatable = false)
    private boolean markTarget;

    @Column(nullable = false, length = 30)
    private String kind;

    /**
     * Starts as REPLACE, and no method of this class changes it.
     */
    @Column(name = "write_mode", nullable = false, length = 30)
    private String writeMode = "REPLACE";

    /**
     * Plain string state: QUEUED from the constructor, RUNNING from start, then whatever finish is
     * given; finished() treats four of these values as final.
     */
    @Column(nullable = false, length = 30)
    private String status;

    /**
     * Null until start sets COMPILE.
     */
    @Column(length = 30)
    private String phase;

    /**
     * No method clears this flag once targetChanged() has set it.
     */
    @Column(name = "target_changed", nullable = false)
    private boolean targetChanged;

    @Column(name = "source_snapshot", length = 1000)
    private String sourceSnapshot;

    @Column(name = "provisioner_version", nullable = false, length = 100)
    private String provisionerVersion;

    @Column(name = "log_level", nullable = false, length = 30)
    private String logLevel;

    @Column(name = "requested_by", nullable = false, length = 255)
    private String requestedBy;

    @Column(name = "requested_by_issuer", length = 500)
    private String requestedByIssuer;

    @Column(name = "error_code", length = 100)
    private String errorCode;

    /**
     * Integer.MAX_VALUE as the length lets the error text be stored without a practical size
     * limit.
     */
    @Column(name = "error_message", length = Integer.MAX_VALUE)
    private String errorMessage;

    @Column(name = "plan_fingerprint", length = 64)
    private String planFingerprint;

    /**
     * Owned child row: persist and merge cascade to it, and when plan() swaps in a new value, the
     * previous one is deleted as an orphan on flush.
     */
    @OneToOne(cascade = { CascadeType.PERSIST, CascadeType.MERGE }, orphanRemoval = true)
    @JoinColumn(name = "execution_plan_value_id")
    private StoredValues.Execution executionPlan;

    /**
     * Null until finish supplies a count; finish can also set it back to null.
     */
    @Column(name = "selected_rows")
    private Long selectedRows;

    /** Type rules frozen for this run, in order. */
    @ElementCollection(fetch = FetchType.EAGER)
    @CollectionTable(name = "prv_run_target_type_rule", joinColumns =
        @JoinColumn(name = "run_id"))
    @OrderColumn(name = "rule_order")
    private List<TypeRuleValue> typeRules = new ArrayList<>();

    /** Target schemas frozen for this run. */
    @ElementCollection(fetch = FetchType.EAGER)
    @CollectionTable(name = "prv_run_target_schema", joinColumns = @JoinColumn(name = "run_id"))
    @OrderColumn(name = "pair_order")
    private List<SchemaPairValue> targetSchemas = new ArrayList<>();

    /**
     * Written only by confirmSchema, together with the five confirmation fields below it.
     */
    @Column(name = "schema_confirmation_run")
    private UUID schemaConfirmationRun;

    @Column(name = "confirmed_schema_fingerprint", length = 64)
    private String confirmedSchemaFingerprint;

    @Column(name = "schema_confirmed_by", length = 255)
    private String schemaConfirmedBy;

    @Column(name = "schema_confirmed_by_issuer", length = 500)
    private String schemaConfirmedByIssuer;

    @Column(name = "schema_confirmed_at")
    private Instant schemaConfirmedAt;

    @Column(name = "schema_confirmation_note", length = Integer.MAX_VALUE)
    private String schemaConfirmationNote;

    /** Warnings persisted from a schema-gate stop. */
    @Column(name = "schema_warning_fingerprint", length = 64)
    private String schemaWarningFingerprint;

    /**
     * Kept in warning_order and replaced as a whole by schemaGate.
     */
    @ElementCollection(fetch = FetchType.EAGER)
    @CollectionTable(name = "prv_run_schema_warning", joinColumns = @JoinColumn(name = "run_id"))
    @OrderColumn(name = "warning_order")
    private List<SchemaWarningValue> schemaWarnings = new ArrayList<>();

    /**
     * Stream.toList returns an unmodifiable list, so callers must go through bindTypeRules to
     * change the rules.
     */
    public List<TypeRule> getTypeRules() {
        return typeRules.stream().map(TypeRuleValue::rule).toList();
    }

    /**
     * Replaces the whole list, and the OrderColumn stores each rule's position so the given order
     * survives a reload. A null list throws NullPointerException after the existing rules have
     * already been cleared.
     */
    public void bindTypeRules(List<TypeRule> rules) {
        typeRules.clear();
        rules.forEach(rule -> typeRules.add(new TypeRuleValue(rule)));
    }

    public String getSchemaWarningFingerprint() {
        return schemaWarningFingerprint;
    }

    public List<SchemaWarning> getSchemaWarnings() {
        return schemaWarnings.stream().map(SchemaWarningValue::warning).toList();
    }

    /**
     * Rebuilds the TargetSchemas value from the stored pairs, taken in pair_order.
     */
    public TargetSchemas getTargetSchemas() {
        return TargetSchemas.of(targetSchemas.stream().map(SchemaPairValue::pair).toList());
    }

    /**
     * Clears the stored pairs and refills them from map.pairs(), keeping that iteration order as
     * pair_order.
     */
    public void bindTargetSchemas(TargetSchemas map) {
        targetSchemas.clear();
        map.pairs().forEach(p -> targetSchemas.add(new SchemaPairValue(p)));
    }

    public UUID getSchemaConfirmationRun() {
        return schemaConfirmationRun;
    }

    public String getConfirmedSchemaFingerprint() {
        return confirmedSchemaFingerprint;
    }

    public String getSchemaConfirmedBy() {
        return schemaConfirmedBy;
    }

    public String getSchemaConfirmedByIssuer() {
        return schemaConfirmedByIssuer;
    }

    public Instant getSchemaConfirmedAt() {
        return schemaConfirmedAt;
    }

    public String getSchemaConfirmationNote() {
        return schemaConfirmationNote;
    }

    /**
     * Stores the gate's fingerprint and replaces any earlier warnings, so a second stop leaves
     * only the latest gate's warnings.
     */
    public void schemaGate(SchemaGate gate) {
        this.schemaWarningFingerprint = gate.fingerprint();
        this.schemaWarnings.clear();
        gate.warnings().forEach(w -> schemaWarnings.add(new SchemaWarningValue(w)));
    }

    /**
     * Overwrites all six confirmation fields in one call and splits the actor into its id and
     * issuer. A null actor throws after the run id and fingerprint are written, but before the
     * remaining fields are.
     */
    public void confirmSchema(
        UUID from, String fingerprint, Actor actor, Instant at, String note
    ) {
        this.schemaConfirmationRun = from;
        this.confirmedSchemaFingerprint = fingerprint;
        this.schemaConfirmedBy = actor.id();
        this.schemaConfirmedByIssuer = actor.issuer();
        this.schemaConfirmedAt = at;
        this.schemaConfirmationNote = note;
    }

    /**
     * Set by requestCancel; no method of this class clears it.
     */
    @Column(name = "cancel_requested", nullable = false)
    private boolean cancelRequested;

    /**
     * Together with leaseUntil, this names the worker that claimed the run; both stay null until
     * lease is called.
     */
    @Column(name = "lease_owner")
    private UUID leaseOwner;

    @Column(name = "lease_until")
    private Instant leaseUntil;

    @Column(name = "created_at", nullable = false)
    private Instant createdAt;

    @Column(name = "started_at")
    private Instant startedAt;

    @Column(name = "finished_at")
    private Instant finishedAt;

    protected RunEntity() {
    }

    /**
     * Every run starts QUEUED with createdAt set to now, and phase, startedAt and finishedAt stay
     * null. The requesting actor is split into separate id and issuer columns.
     */
    public RunEntity(UUID id, UUID planId, UUID planVersionId, String contentSha256,
        long indexerRevision, UUID sourceConnectionId, UUID targetConnectionId,
        String kind, String provisionerVersion, String logLevel, Actor requestedBy,
        Instant now) {
        this.id = id;
        this.planId = planId;
        this.planVersionId = planVersionId;
        this.contentSha256 = contentSha256;
        this.indexerRevision = indexerRevision;
        this.sourceConnectionId = sourceConnectionId;
        this.targetConnectionId = targetConnectionId;
        this.kind = kind;
        this.status = "QUEUED";
        this.provisionerVersion = provisionerVersion;
        this.logLevel = logLevel;
        this.requestedBy = requestedBy.id();
        this.requestedByIssuer = requestedBy.issuer();
        this.createdAt = now;
    }

    public UUID getId() {
        return id;
    }

    public UUID getPlanId() {
        return planId;
    }

    public UUID getPlanVersionId() {
        return planVersionId;
    }

    public String getContentSha256() {
        return contentSha256;
    }

    public long getIndexerRevision() {
        return indexerRevision;
    }

    public UUID getSourceConnectionId() {
        return sourceConnectionId;
    }

    public UUID getTargetConnectionId() {
        return targetConnectionId;
    }

    public String getKind() {
        return kind;
    }

    public String getWriteMode() {
        return writeMode;
    }

    public String getStatus() {
        return status;
    }

    public String getPhase() {
        return phase;
    }

    public boolean isTargetChanged() {
        return targetChanged;
    }

    public String getSourceSnapshot() {
        return sourceSnapshot;
    }

    public String getProvisionerVersion() {
        return provisionerVersion;
    }

    public String getLogLevel() {
        return logLevel;
    }

    public String getRequestedBy() {
        return requestedBy;
    }

    public String getRequestedByIssuer() {
        return requestedByIssuer;
    }

    public String getErrorCode() {
        return errorCode;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    public String getPlanFingerprint() {
        return planFingerprint;
    }

    public Map<String, Object> getExecutionPlan() {
        return StoredValueMaps.map(executionPlan);
    }

    public Long getSelectedRows() {
        return selectedRows;
    }

    public Instant getCreatedAt() {
        return createdAt;
    }

    public Instant getStartedAt() {
        return startedAt;
    }

    public Instant getFinishedAt() {
        return finishedAt;
    }

    /**
     * Counts AWAITING_CONFIRMATION as finished alongside SUCCEEDED, FAILED and CANCELLED, so
     * ownedBy returns false for a run stopped at the schema gate.
     */
    public boolean finished() {
        return "SUCCEEDED".equals(status) || "FAILED".equals(status)
            || "CANCELLED".equals(status) || "AWAITING_CONFIRMATION".equals(status);
    }

    /**
     * Does not check the current status; calling it again resets phase to COMPILE and overwrites
     * startedAt.
     */
    public void start(Instant now) {
        this.status = "RUNNING";
        this.phase = "COMPILE";
        this.startedAt = now;
    }

    /**
     * Replaces the content hash and indexer revision captured at construction.
     */
    public void content(String contentSha256, long indexerRevision) {
        this.contentSha256 = contentSha256;
        this.indexerRevision = indexerRevision;
    }

    public void phase(String phase) {
        this.phase = phase;
    }

    public void targetChanged() {
        this.targetChanged = true;
    }

    public void snapshot(String snapshot) {
        this.sourceSnapshot = snapshot;
    }

    /**
     * Replaces both the fingerprint and the stored plan; the map is wrapped through
     * StoredValues.Execution.of.
     */
    public void plan(String fingerprint, Map<String, Object> plan) {
        this.planFingerprint = fingerprint;
        this.executionPlan = StoredValues.Execution.of(plan);
    }

    /**
     * A null phase keeps the current one, while errorCode, errorMessage and selectedRows are
     * overwritten even with null. For example, finish("FAILED", null, ...) on a run in phase
     * COMPILE leaves the phase as COMPILE.
     */
    public void finish(
        String status, String phase, String errorCode, String errorMessage,
        Long selectedRows, Instant now
    ) {
        this.status = status;
        if (phase != null) {
            this.phase = phase;
        }
        this.errorCode = errorCode;
        this.errorMessage = errorMessage;
        this.selectedRows = selectedRows;
        this.finishedAt = now;
    }

    /** Claims the run for one worker until the given instant. */
    public void lease(UUID owner, Instant until) {
        // Overwrites any previous owner without checking whether that owner's lease is still live.
        this.leaseOwner = owner;
        this.leaseUntil = until;
    }

    /** True when no worker currently owns the run. */
    public boolean leaseExpired(Instant now) {
        // A lease ending exactly at now counts as expired: with leaseUntil 10:00 and now 10:00,
        // isAfter is false, so this returns true.
        return leaseUntil == null || !leaseUntil.isAfter(now);
    }

    /** True when the given worker holds a live lease on an unfinished run. */
    public boolean ownedBy(UUID owner, Instant now) {
        // Calls owner.equals, so a null owner throws NullPointerException. A run whose lease
        // belongs to another worker, has lapsed, or whose status is final is not owned.
        return !finished() && owner.equals(leaseOwner) && !leaseExpired(now);
    }

    public void requestCancel() {
        this.cancelRequested = true;
    }

    public boolean cancelRequested() {
        return cancelRequested;
    }

    public void bindTarget(String identity) {
        this.targetDatabaseIdentity = identity;
    }

    public String getTargetDatabaseIdentity() {
        return targetDatabaseIdentity;
    }

    public void createTarget(boolean create) {
        this.createTarget = create;
    }

    public boolean isCreateTarget() {
        return createTarget;
    }

    public void alignTarget(boolean align) {
        this.alignTarget = align;
    }

    public boolean isAlignTarget() {
        return alignTarget;
    }

    public void alignFingerprint(String fingerprint) {
        this.alignFingerprint = fingerprint;
    }

    public String getAlignFingerprint() {
        return alignFingerprint;
    }

    public void markTarget(boolean mark) {
        this.markTarget = mark;
    }

    public boolean isMarkTarget() {
        return markTarget;
    }
}
