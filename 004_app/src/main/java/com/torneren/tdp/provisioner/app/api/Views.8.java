package com.torneren.tdp.provisioner.app.api;
import static io.swagger.v3.oas.annotations.media.Schema.RequiredMode.REQUIRED;

import com.torneren.tdp.provisioner.app.service.TargetTablePreview;
import com.torneren.tdp.provisioner.app.store.RunTargetChangeEntity;
import com.torneren.tdp.provisioner.core.crossengine.TargetAlignment;
import io.swagger.v3.oas.annotations.media.Schema;
import java.util.List;
import java.util.UUID;

/**
 * Request and response shapes of the API. The class is package-private, so only this package
 * builds or reads these records.
 */
final class Views {

    @Schema(description = "One change of an existing target table")
    record TargetChange(
        @Schema(allowableValues = {"ADD_COLUMN", "WIDEN_COLUMN", "NARROW_COLUMN", "CHANGE_TYPE",
            "ALLOW_NULLS", "DROP_COLUMN", "ADD_INDEX", "ADD_FOREIGN_KEY", "DROP_FOREIGN_KEY"},
            requiredMode = REQUIRED)
        String kind,
        @Schema(description = "Whether a run with alignTarget applies it", requiredMode = REQUIRED)
        boolean automatic,
        @Schema(description = "APPLIED and FAILED by the run; PLANNED: a dry run or a run that "
            + "stopped before it; MANUAL: never applied",
            allowableValues = {"APPLIED", "FAILED", "PLANNED", "MANUAL"}, requiredMode = REQUIRED)
        String state,
        @Schema(description = "The target table, in target names", example = "SHOP.ORDERS",
            requiredMode = REQUIRED)
        String table,
        @Schema(description = "The target column of a column change", nullable = true)
        String column,
        @Schema(description = "The index or foreign key name", nullable = true)
        String object,
        @Schema(description = "Why, in names only", requiredMode = REQUIRED)
        String reason,
        @Schema(description = "The statements in the target's syntax, separated by a semicolon "
            + "and a new line", requiredMode = REQUIRED)
        String sql
    ) {
        // Builds a view from a change that is not stored yet; the caller picks the state. The
        // table is rendered with toString(), the form the API shows as target names.
        static TargetChange of(TargetAlignment.Change change, String state) {
            return new TargetChange(change.kind().name(), change.automatic(), state,
                change.table().toString(), change.column(), change.object(), change.reason(),
                change.sql());
        }

        // Builds a view from a change a run recorded. Every field is already a string and is
        // copied as stored, so kind and state read back exactly what the run wrote.
        static TargetChange of(RunTargetChangeEntity change) {
            return new TargetChange(change.getKind(), change.isAutomatic(), change.getState(),
                change.getTableName(), change.getColumnName(), change.getObjectName(),
                change.getReason(), change.getStatement());
        }
    }

    /**
     * results keep request order, so a client can pair each result with its rule by position as
     * well as by id.
     */
    record RuleChecks(
        @Schema(description = "The indexer revision checked against", requiredMode = REQUIRED)
        long revision,
        @Schema(description = "One result per rule, in request order", requiredMode = REQUIRED)
        List<RuleCheckResult> results
    ) {
    }

    /**
     * An empty findings list means a run accepts the rule; a non-empty one lists every finding for
     * it.
     */
    record RuleCheckResult(
        @Schema(requiredMode = REQUIRED)
        String id,
        @Schema(description = "Empty when a run accepts the rule", requiredMode = REQUIRED)
        List<RuleFinding> findings
    ) {
    }

    record RuleFinding(
        @Schema(description = "ALGORITHM_TYPE, MISSING_CONSISTENCY_KEY, ALGORITHM_COLUMN, "
                + "ALGORITHM_PARAMETERS, COMPUTED_COLUMN_MASKED, UNKNOWN_ALGORITHM or "
                + "COLUMN_NOT_FOUND",
            example = "ALGORITHM_PARAMETERS", requiredMode = REQUIRED)
        String code,
        @Schema(requiredMode = REQUIRED)
        String message
    ) {
    }

    @Schema(description = "A plan version with a source and a target to compare")
    record TargetTablesRequest(
        @Schema(description = "Designer plan version ID", requiredMode = REQUIRED)
        UUID planVersionId,
        @Schema(requiredMode = REQUIRED)
        UUID sourceConnectionId,
        @Schema(requiredMode = REQUIRED)
        UUID targetConnectionId
    ) {
    }

    @Schema(description = "The subset's tables in the target's engine. Read only: it reads "
        + "definitions, never values, and changes nothing")
    record TargetTablesPreview(
        @Schema(example = "oracle", requiredMode = REQUIRED)
        String sourceEngine,
        @Schema(example = "postgres", requiredMode = REQUIRED)
        String targetEngine,
        @Schema(description = "The target schemas the tables need", requiredMode = REQUIRED)
        List<TargetSchemaState> schemas,
        @Schema(description = "The tables, children first", requiredMode = REQUIRED)
        List<TargetTableMapping> tables,
        @Schema(description = "Everything not created or kept as in the source",
            requiredMode = REQUIRED)
        List<TargetTableFinding> findings,
        @Schema(description = "The statements a run with createTarget would run, in order, for "
            + "the missing schemas, sequences and tables with their indexes and foreign keys; "
            + "existing objects are left out",
            requiredMode = REQUIRED)
        List<String> statements,
        @Schema(description = "Whether a BLOCKING finding stops a run from creating the tables",
            requiredMode = REQUIRED)
        boolean blocked,
        @Schema(description = "The changes of existing target tables: what a run with alignTarget "
            + "applies, and the manual steps", requiredMode = REQUIRED)
        TargetAlignmentPreview alignment
    ) {

        /**
         * Copies the service result into API views, keeping each list in its given order, so
         * tables stay children first and statements stay in run order. Enum values travel as their
         * name(), so renaming a constant of fit, origin, level or kind changes the API strings and
         * has to match the allowableValues declared on these records.
         */
        static TargetTablesPreview of(TargetTablePreview.Result result) {
            return new TargetTablesPreview(result.sourceEngine(), result.targetEngine(),
                result.schemas().stream()
                    .map(s -> new TargetSchemaState(s.name(), s.exists())).toList(),
                result.tables().stream()
                    .map(t -> new TargetTableMapping(t.source(), t.target(), t.exists(),
                        t.columns().stream()
                            .map(c -> new TargetColumnMapping(c.sourceColumn(), c.sourceType(),
                                c.logicalType(), c.targetColumn(), c.targetType(),
                                c.fit().name(), c.reason(), c.origin().name(), c.defaultType()))
                            .toList()))
                    .toList(),
                result.findings().stream()
                    .map(f -> new TargetTableFinding(f.level().name(), f.object(), f.code(),
                        f.message()))
                    .toList(),
                result.statements(), result.blocked(),
                new TargetAlignmentPreview(
                    result.alignment().automatic().stream()
                        .map(c -> TargetChange.of(c, "PLANNED")).toList(),
                    result.alignment().manual().stream()
                        .map(c -> TargetChange.of(c, "MANUAL")).toList(),
                    result.alignment().fingerprint())
            );
        }
    }

    /**
     * The order of automatic is the order a run applies the changes, and the fingerprint covers
     * that list. Both must therefore come from the same list in the same order.
     */
    @Schema(description = "The changes of existing target tables, in the order a run applies them")
    record TargetAlignmentPreview(
        @Schema(description = "Additive changes that a run with alignTarget applies before "
            + "preflight, in order", requiredMode = REQUIRED)
        List<TargetChange> automatic,
        @Schema(description = "Changes a run never applies: drops, narrower types, changes of type "
            + "family, NOT NULL columns without default, generated columns, columns that must "
            + "accept NULL. A person decides and runs the statement", requiredMode = REQUIRED)
        List<TargetChange> manual,
        @Schema(description = "SHA-256 of the automatic changes, lower-case hex. Pass it as "
            + "StartRun.alignFingerprint so that the run applies only this list",
            requiredMode = REQUIRED)
        String fingerprint
    ) {
    }

    record TargetTableMapping(
        @Schema(example = "SHOP.CUSTOMER", requiredMode = REQUIRED)
        String source,
        @Schema(description = "After the schema map and the target's name case",
            example = "shop.customer", requiredMode = REQUIRED)
        String target,
        @Schema(description = "Whether the target table exists; a run changes an existing table "
            + "only with alignTarget, see alignment", requiredMode = REQUIRED)
        boolean exists,
        @Schema(requiredMode = REQUIRED)
        List<TargetColumnMapping> columns
    ) {
    }

    /**
     * fit and origin carry enum names. reason is null when nothing is lost, and defaultType is
     * null unless an override replaced the default type.
     */
    record TargetColumnMapping(
        @Schema(requiredMode = REQUIRED)
        String sourceColumn,
        @Schema(example = "NUMBER(10)", requiredMode = REQUIRED)
        String sourceType,
        @Schema(description = "The neutral type between the engines", requiredMode = REQUIRED)
        String logicalType,
        @Schema(requiredMode = REQUIRED)
        String targetColumn,
        @Schema(example = "integer", requiredMode = REQUIRED)
        String targetType,
        @Schema(description = "EXACT keeps every value, LOSSY keeps them with the named loss, NONE "
            + "cannot hold them", allowableValues = {"EXACT", "LOSSY", "NONE"},
            requiredMode = REQUIRED)
        String fit,
        @Schema(description = "What is lost or why nothing fits", nullable = true)
        String reason,
        @Schema(allowableValues = {"DEFAULT", "TARGET_RULE", "COLUMN"}, requiredMode = REQUIRED)
        String origin,
        @Schema(description = "The default SQL type replaced by the override", nullable = true)
        String defaultType
    ) {
    }

    record TargetTableFinding(
        @Schema(allowableValues = {"NOTE", "LOSSY", "BLOCKING"}, requiredMode = REQUIRED)
        String level,
        @Schema(description = "The target table, or table and column", nullable = true)
        String object,
        @Schema(example = "TYPE_LOSSY", requiredMode = REQUIRED)
        String code,
        @Schema(description = "Names only, never values", requiredMode = REQUIRED)
        String message
    ) {
    }

    record TargetSchemaState(
        @Schema(requiredMode = REQUIRED)
        String name,
        @Schema(requiredMode = REQUIRED)
        boolean exists
    ) {
    }
}
