package com.torneren.tdp.provisioner.app.api;

import com.torneren.tdp.provisioner.app.store.RunEntity;
import io.swagger.v3.oas.annotations.media.Schema;

import java.time.Instant;
import java.util.List;
import java.util.UUID;

import tools.jackson.databind.JsonNode;

import static io.swagger.v3.oas.annotations.media.Schema.RequiredMode.REQUIRED;

/**
 * Package-private holder for the request and response records of this API package. Nested records
 * are implicitly static, so each one is built on its own without a Views instance.
 */
final class Views {

    /**
     * The flags are Boolean rather than boolean, so a field left out of the JSON arrives as null
     * instead of false. The defaultValue entries only document the default; this record does not
     * apply it.
     */
    @Schema(description = "A run or a dry run of an approved plan version")
    record StartRun(
            @Schema(requiredMode = REQUIRED, description = "Designer plan version ID") UUID planVersionId,
            @Schema(requiredMode = REQUIRED) UUID sourceConnectionId,
            @Schema(description = "Required for a run; optional for a dry run, which only checks it", nullable = true)
            UUID targetConnectionId,
            @Schema(description = "Compile, check structure, select and check masking without writing to the target",
                    defaultValue = "false") Boolean dryRun,
            @Schema(description = "Which entries the run log keeps", allowableValues = {"INFO", "DEBUG"},
                    defaultValue = "INFO") String logLevel,
            @Schema(nullable = true, description = "Optional idempotency ID, used as the run ID. Retrying the same "
                    + "version, source, target, dry-run flag, log level, createTarget and alignTarget returns that "
                    + "run. A different request with this ID is rejected.") UUID requestId,
            @Schema(description = "Creates missing target schemas, sequences, tables, indexes and foreign keys before preflight, best effort, in the TARGET phase. It never drops or alters an existing object. A dry run only reports what it would create. Needs a target.",
                    defaultValue = "false") Boolean createTarget,
            @Schema(description = "Applies the additive changes of existing target tables before preflight, in the "
                    + "TARGET phase: adds a column that is nullable or has a default, widens a length or precision "
                    + "that keeps every value, creates a missing index, unique key or foreign key. It never drops, "
                    + "narrows or renames. The target-table preview lists the changes first; GET "
                    + "/api/v1/runs/{runId}/target-changes lists what the run applied. A dry run only reports them. "
                    + "Needs a target.", defaultValue = "false") Boolean alignTarget,
            @Schema(description = "The alignment fingerprint of the target-table preview the person saw. A run whose"
                    + " planned changes differ stops with TARGET_ALIGN_CHANGED before it changes anything; a dry "
                    + "run only warns. Without it the run applies what it plans then. Only with alignTarget.",
                    nullable = true, pattern = "^[0-9a-f]{64}$") String alignFingerprint,
            @Schema(description = "After a successful load, writes one row with the run ID, the plan version and its "
                    + "content hash into the table TDP_EVIDENCE_MARK of the first target schema, and creates the "
                    + "table when it is missing. Changes the target, so it is off unless this field or the server "
                    + "setting tdp.evidence.mark-target turns it on. Ignored by a dry run.", defaultValue = "false")
            Boolean markTarget) {
    }

    /**
     * Identifies the draft by planId, not planVersionId, so a resulting Run has no plan version.
     * The content is bound as a JsonNode, and implementation = PlanContent.class only shapes the
     * published schema.
     */
    @Schema(description = "A dry run of a draft. It returns counts only and never writes to a target.")
    record StartDraftDryRun(
            @Schema(requiredMode = REQUIRED, description = "Designer plan ID") UUID planId,
            @Schema(requiredMode = REQUIRED, implementation = PlanContent.class) JsonNode content,
            @Schema(description = "SHA-256 of the canonical content, lower-case hex; computed when empty",
                    nullable = true) String contentSha256,
            @Schema(requiredMode = REQUIRED) UUID sourceConnectionId,
            @Schema(allowableValues = {"INFO", "DEBUG"}, defaultValue = "INFO") String logLevel) {
    }

    /**
     * The message carries names and codes only, never source literals, so warnings can be shown
     * and stored with the run.
     */
    @Schema(description = "One schema difference or verification gap; no source literals")
    record SchemaWarning(@Schema(requiredMode = REQUIRED) String code,
                         @Schema(requiredMode = REQUIRED) String object,
                         @Schema(requiredMode = REQUIRED) String message) {
    }

    /**
     * Every field is required and the note must be 1 to 2000 characters. The requestId names the
     * single new run this confirmation is for.
     */
    @Schema(description = "Explicit confirmation of the warnings of a stopped run, for one new run only")
    record SchemaConfirmation(
            @Schema(requiredMode = REQUIRED, description = "Fingerprint returned with the run warning")
            String fingerprint,
            @Schema(requiredMode = REQUIRED, description = "Must be true after the user acknowledges the warning")
            Boolean acknowledged,
            @Schema(requiredMode = REQUIRED, minLength = 1, maxLength = 2000,
                    description = "Reason for accepting the schema risk") String note,
            @Schema(requiredMode = REQUIRED, description = "Idempotency ID of the new run") UUID requestId) {
    }

    /**
     * The component order here is the positional order that Run.of passes its arguments in. The
     * primitive long and boolean components are never null in the response.
     */
    @Schema(description = "One run of one plan version into one target, or a dry run")
    record Run(
            @Schema(requiredMode = REQUIRED) UUID id, @Schema(requiredMode = REQUIRED) UUID planId,
            @Schema(nullable = true, description = "Empty for a dry run of a draft") UUID planVersionId,
            @Schema(requiredMode = REQUIRED) String contentSha256,
            @Schema(requiredMode = REQUIRED) long indexerRevision,
            @Schema(requiredMode = REQUIRED) UUID sourceConnectionId,
            @Schema(nullable = true) UUID targetConnectionId,
            @Schema(requiredMode = REQUIRED, allowableValues = {"RUN", "DRY_RUN", "DRAFT_DRY_RUN"}) String kind,
            @Schema(requiredMode = REQUIRED, allowableValues = "REPLACE") String writeMode,
            @Schema(requiredMode = REQUIRED, allowableValues = {"QUEUED", "RUNNING", "AWAITING_CONFIRMATION",
                    "SUCCEEDED", "FAILED", "CANCELLED"}) String status,
            @Schema(nullable = true, allowableValues = {"COMPILE", "TARGET", "PREFLIGHT", "SELECT",
                    "LOAD", "CHECK", "FINISH"}, description = "Where the run is, or where it stopped") String phase,
            @Schema(requiredMode = REQUIRED, description = "Whether the run changed the target: it undid changes of "
                    + "an earlier run or Load started; if not, a failed run left the target as it was")
            boolean targetChanged,
            @Schema(requiredMode = REQUIRED, description = "Changes of this run to its target that are not undone "
                    + "yet; the next run on the target undoes them first") long openRestores,
            @Schema(nullable = true, description = "The source snapshot, such as a PostgreSQL snapshot or an Oracle "
                    + "SCN") String sourceSnapshot,
            @Schema(requiredMode = REQUIRED) String provisionerVersion,
            @Schema(requiredMode = REQUIRED, allowableValues = {"INFO", "DEBUG"}) String logLevel,
            @Schema(requiredMode = REQUIRED, description = "Who started it: user:<id>, or service:<client> "
                    + "for a job client") String requestedBy,
            @Schema(nullable = true, description = "Stable error code", example = "ROW_BUDGET_EXCEEDED")
            String errorCode,
            @Schema(nullable = true, description = "Names and counts, never values") String errorMessage,
            @Schema(nullable = true, description = "SHA-256 of the execution plan") String planFingerprint,
            @Schema(nullable = true, description = "Rows selection took") Long selectedRows,
            @Schema(requiredMode = REQUIRED) Instant createdAt,
            @Schema(nullable = true) Instant startedAt, @Schema(nullable = true) Instant finishedAt,
            @Schema(nullable = true, description = "Current schema warning fingerprint, for explicit one-run "
                    + "confirmation") String schemaWarningFingerprint,
            @Schema(requiredMode = REQUIRED) List<SchemaWarning> schemaWarnings,
            @Schema(nullable = true, description = "Run whose warning was explicitly confirmed for this run")
            UUID schemaConfirmationRun,
            @Schema(nullable = true) String schemaConfirmedBy,
            @Schema(nullable = true) Instant schemaConfirmedAt,
            @Schema(nullable = true) String schemaConfirmationNote,
            @Schema(requiredMode = REQUIRED, description = "The target's schema map when the run was started; a "
                    + "schema without a pair keeps its name") List<SchemaPair> targetSchemaMap,
            @Schema(requiredMode = REQUIRED, description = "Whether the run creates missing target tables before "
                    + "preflight") boolean createTarget,
            @Schema(requiredMode = REQUIRED, description = "Whether the run applies the additive changes of "
                    + "existing target tables before preflight") boolean alignTarget,
            @Schema(nullable = true, description = "The preview fingerprint the run was started with, or null")
            String alignFingerprint) {

        // openRestores is supplied by the caller rather than read from the entity. Every other
        // value comes from the given RunEntity. Each entity warning is copied into a SchemaWarning
        // record, so the view exposes only code, object and message. toList() returns an
        // unmodifiable list.
        static Run of(RunEntity r, long openRestores) {
            // The arguments must follow the record's component order exactly. Several neighbours
            // share a type, such as planId and planVersionId, startedAt and finishedAt, or
            // createTarget and alignTarget. Swapping two of them still compiles and silently
            // exchanges their values in the response.
            return new Run(r.getId(), r.getPlanId(), r.getPlanVersionId(), r.getContentSha256(),
                    r.getIndexerRevision(), r.getSourceConnectionId(), r.getTargetConnectionId(),
                    r.getKind(), r.getWriteMode(), r.getStatus(), r.getPhase(), r.isTargetChanged(),
                    openRestores, r.getSourceSnapshot(), r.getProvisionerVersion(), r.getLogLevel(),
                    r.getRequestedBy(), r.getErrorCode(), r.getErrorMessage(), r.getPlanFingerprint(),
                    r.getSelectedRows(), r.getCreatedAt(), r.getStartedAt(), r.getFinishedAt(),
                    r.getSchemaWarningFingerprint(),
                    r.getSchemaWarnings().stream().map(w ->
                            new SchemaWarning(w.code(), w.object(), w.message())).toList(),
                    r.getSchemaConfirmationRun(), r.getSchemaConfirmedBy(), r.getSchemaConfirmedAt(),
                    r.getSchemaConfirmationNote(), SchemaPair.of(r.getTargetSchemas()),
                    r.isCreateTarget(), r.isAlignTarget(), r.getAlignFingerprint());
        }
    }
}
