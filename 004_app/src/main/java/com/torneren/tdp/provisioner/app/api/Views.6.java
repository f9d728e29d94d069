package com.torneren.tdp.provisioner.app.api;
import com.torneren.tdp.provisioner.app.service.RestoreService;
import com.torneren.tdp.provisioner.app.store.RunCheckEntity;
import com.torneren.tdp.provisioner.app.store.RunColumnEntity;
import com.torneren.tdp.provisioner.app.store.RunLinkEntity;
import com.torneren.tdp.provisioner.app.store.RunLogEntity;
import com.torneren.tdp.provisioner.app.store.RunRestoreEntity;
import com.torneren.tdp.provisioner.app.store.RunTableEntity;
import io.swagger.v3.oas.annotations.media.Schema;

import java.time.Instant;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * These are the API response shapes. Each static of() copies one stored entity field for field,
 * with no validation or defaults except the null identity list in RunTable. Values listed under
 * allowableValues are documentation only: whatever string the entity holds is returned unchecked.
 */
final class Views {

    @Schema(description = "The undo record of a change a run made to its target, stored before the change")
    record RestoreRecord(
            @Schema(requiredMode = Schema.RequiredMode.REQUIRED) long id,
            @Schema(requiredMode = Schema.RequiredMode.REQUIRED,
                    description = "The run that made the change") UUID runId,
            @Schema(requiredMode = Schema.RequiredMode.REQUIRED,
                    description = "What was changed: TRIGGERS, FOREIGN_KEY, INDEX or IDENTITY",
                    example = "FOREIGN_KEY") String kind,
            @Schema(requiredMode = Schema.RequiredMode.REQUIRED,
                    example = "orders_customer_fk") String object,
            @Schema(requiredMode = Schema.RequiredMode.REQUIRED,
                    allowableValues = {"OPEN", "CLOSED", "DISCARDED"},
                    description = "OPEN: not undone yet; CLOSED: undone; DISCARDED: given up by an admin")
            String state,
            @Schema(requiredMode = Schema.RequiredMode.REQUIRED) Instant openedAt,
            @Schema(nullable = true) Instant closedAt,
            @Schema(nullable = true,
                    description = "run:<id>, or the user (user:<id>) that undid or discarded it")
            String closedBy) {
        static RestoreRecord of(RunRestoreEntity r) {
            // The entity's object name becomes the "object" component. State, closedAt and
            // closedBy come straight from the entity, so closedAt and closedBy are null whenever
            // the entity leaves them unset.
            return new RestoreRecord(r.getId(), r.getRunId(), r.getKind(), r.getObjectName(),
                    r.getState(), r.getOpenedAt(), r.getClosedAt(), r.getClosedBy());
        }
    }

    /**
     * FAILED leaves the record OPEN. The embedded record shows its state as it was when this
     * result was built.
     */
    @Schema(description = "What undoing did with one record")
    record AppliedRestore(
            @Schema(requiredMode = Schema.RequiredMode.REQUIRED) RestoreRecord record,
            @Schema(requiredMode = Schema.RequiredMode.REQUIRED,
                    allowableValues = {"RESTORED", "NOT_VALIDATED", "FAILED"},
                    description = "NOT_VALIDATED: the foreign key is back without validation, because "
                            + "rows of the stopped load break it; the next run validates it. FAILED: "
                            + "the record stays open") String result,
            @Schema(nullable = true,
                    description = "The connector's code when it did not restore",
                    example = "OBJECT_NOT_FOUND") String errorCode) {
        // The nested record goes through RestoreRecord.of, so an applied result shows the same
        // fields as a listed record.
        static AppliedRestore of(RestoreService.Applied a) {
            return new AppliedRestore(RestoreRecord.of(a.record()), a.result(), a.errorCode());
        }
    }

    @Schema(description = "One source table in one run")
    record RunTable(
            @Schema(requiredMode = Schema.RequiredMode.REQUIRED,
                    description = "Indexer table ID") UUID tableId,
            @Schema(requiredMode = Schema.RequiredMode.REQUIRED,
                    example = "shop.orders") String name,
            @Schema(nullable = true,
                    allowableValues = {
                        "PRIMARY_KEY", "UNIQUE_KEY", "LOGICAL_KEY", "ROW_ADDRESS", "ROW_CONTENT"})
            String rowIdentity,
            @Schema(requiredMode = Schema.RequiredMode.REQUIRED,
                    description = "Indexer column IDs of the identity, in key order")
            List<UUID> identityColumnIds,
            @Schema(nullable = true, allowableValues = {"INTEGER_64", "HASH_128"})
            String encoding,
            @Schema(nullable = true) String hashAlgorithm,
            @Schema(nullable = true) Integer valueEncodingVersion,
            @Schema(requiredMode = Schema.RequiredMode.REQUIRED,
                    allowableValues = {"MEMORY", "DATABASE"}) String storage,
            @Schema(requiredMode = Schema.RequiredMode.REQUIRED) long selectedRows,
            @Schema(nullable = true, description = "Empty before Load") Long writtenRows) {
        // The table ID is the entity's table object ID. Keep selectedRows before writtenRows: the
        // first is a primitive long and the second a nullable Long that stays null before Load.
        static RunTable of(RunTableEntity t) {
            // A null identity array becomes an empty list, because the schema marks
            // identityColumnIds as required. Arrays.asList wraps the array without copying it, so
            // the list is fixed-size and later writes to that array show through.
            return new RunTable(t.getTableObjectId(), t.getObjectName(), t.getRowIdentity(),
                    t.getIdentityColumnIds() == null ? List.of() : Arrays.asList(t.getIdentityColumnIds()),
                    t.getEncoding(), t.getHashAlgorithm(), t.getValueEncodingVersion(),
                    t.getStorage(), t.getSelectedRows(), t.getWrittenRows());
        }
    }

    @Schema(description = "One link a run followed")
    record RunLink(
            @Schema(requiredMode = Schema.RequiredMode.REQUIRED,
                    description = "Indexer or designer link ID") UUID linkId,
            @Schema(nullable = true) String name,
            @Schema(requiredMode = Schema.RequiredMode.REQUIRED,
                    description = "Parent rows selection added through it") long rowsToParents,
            @Schema(requiredMode = Schema.RequiredMode.REQUIRED,
                    description = "Child rows selection added through it") long rowsToChildren,
            @Schema(requiredMode = Schema.RequiredMode.REQUIRED,
                    description = "Child rows without a parent in the source") long missingParents,
            @Schema(requiredMode = Schema.RequiredMode.REQUIRED,
                    allowableValues = {"NONE", "HIERARCHY_ORDER", "NULL_THEN_UPDATE", "DEFERRED",
                                       "SWITCH_OFF"}) String cycleStrategy) {
        // rowsToParents and rowsToChildren are both longs side by side, so their order here
        // decides which count the client sees under each name.
        static RunLink of(RunLinkEntity l) {
            return new RunLink(l.getLinkId(), l.getLinkName(), l.getRowsToParents(),
                    l.getRowsToChildren(), l.getMissingParents(), l.getCycleStrategy());
        }
    }

    @Schema(description = "One check of a run, with counts only")
    record RunCheck(
            @Schema(requiredMode = Schema.RequiredMode.REQUIRED,
                    allowableValues = {"STRUCTURE", "ROW_COUNT", "FOREIGN_KEYS", "CONSTRAINTS",
                                       "INDEXES", "SEQUENCES", "MASKING", "MASKING_UNCHANGED",
                                       "MASKING_FORBIDDEN", "MASKING_RARE_COMBINATION"}) String kind,
            @Schema(nullable = true) UUID objectId,
            @Schema(nullable = true) String name,
            @Schema(requiredMode = Schema.RequiredMode.REQUIRED) long expected,
            @Schema(requiredMode = Schema.RequiredMode.REQUIRED) long actual,
            @Schema(requiredMode = Schema.RequiredMode.REQUIRED,
                    allowableValues = {"PASSED", "FAILED", "SKIPPED"}) String status,
            @Schema(nullable = true) String errorCode) {
        static RunCheck of(RunCheckEntity c) {
            // The entity's object name is exposed as "name". Expected and actual are adjacent
            // longs and must not be swapped.
            return new RunCheck(c.getKind(), c.getObjectId(), c.getObjectName(),
                    c.getExpected(), c.getActual(), c.getStatus(), c.getErrorCode());
        }
    }

    /**
     * The id is the paging cursor clients send back as afterId, so it is copied unchanged from the
     * stored entry.
     */
    @Schema(description = "One entry of a run log: names, counts, timings and IDs, never row values or SQL text")
    record RunLog(
            @Schema(requiredMode = Schema.RequiredMode.REQUIRED,
                    description = "Grows with each entry; pass the last one as afterId") long id,
            @Schema(requiredMode = Schema.RequiredMode.REQUIRED) Instant loggedAt,
            @Schema(requiredMode = Schema.RequiredMode.REQUIRED,
                    allowableValues = {"ERROR", "WARN", "INFO", "DEBUG"}) String level,
            @Schema(requiredMode = Schema.RequiredMode.REQUIRED) String phase,
            @Schema(requiredMode = Schema.RequiredMode.REQUIRED,
                    example = "LOAD_TABLE") String step,
            @Schema(requiredMode = Schema.RequiredMode.REQUIRED,
                    allowableValues = {"STARTED", "PROGRESS", "FINISHED", "FAILED", "FINDING",
                        "NOTE"}) String event,
            @Schema(nullable = true) UUID objectId,
            @Schema(nullable = true, example = "shop.orders") String objectName,
            @Schema(nullable = true) Long rows,
            @Schema(nullable = true) Long durationMs,
            @Schema(requiredMode = Schema.RequiredMode.REQUIRED) String message,
            @Schema(nullable = true) Map<String, Object> details,
            @Schema(nullable = true) String errorCode) {
        static RunLog of(RunLogEntity l) {
            // The details map is passed by reference. Records do not copy their components, so
            // this response shares the entity's map.
            return new RunLog(l.getId(), l.getLoggedAt(), l.getLogLevel(), l.getPhase(),
                    l.getStep(), l.getEvent(), l.getObjectId(), l.getObjectName(),
                    l.getRowCount(), l.getDurationMs(), l.getMessage(), l.getDetails(),
                    l.getErrorCode());
        }
    }

    /**
     * Nothing here checks that the four counts add up to valuesWritten; the numbers come from the
     * entity as stored. For example, 100 written cells could be 10 NULL, 5 blank kept, 80 changed
     * and 5 unchanged.
     */
    @Schema(description = "What a run wrote into one column, measured during load: counts only. "
            + "The four kinds add up to valuesWritten. Unchanged values are expected for "
            + "KEPT and REARRANGED columns.")
    record RunColumn(
            @Schema(requiredMode = Schema.RequiredMode.REQUIRED,
                    description = "Indexer table ID") UUID tableId,
            @Schema(requiredMode = Schema.RequiredMode.REQUIRED,
                    example = "shop.customers") String table,
            @Schema(requiredMode = Schema.RequiredMode.REQUIRED,
                    description = "Indexer column ID") UUID columnId,
            @Schema(requiredMode = Schema.RequiredMode.REQUIRED,
                    example = "email") String column,
            @Schema(requiredMode = Schema.RequiredMode.REQUIRED,
                    example = "FF1_TEXT") String algorithmCode,
            @Schema(requiredMode = Schema.RequiredMode.REQUIRED) int algorithmVersion,
            @Schema(nullable = true,
                    description = "Consistency key name of a keyed algorithm") String maskingKey,
            @Schema(nullable = true,
                    description = "The masking key version the run used") UUID maskingKeyId,
            @Schema(nullable = true,
                    allowableValues = {"REMOVED", "REPLACED", "HASHED", "ENCRYPTED", "SHIFTED",
                                       "REARRANGED", "KEPT"}) String protectionClass,
            @Schema(requiredMode = Schema.RequiredMode.REQUIRED,
                    description = "Cells masked for writing") long valuesWritten,
            @Schema(requiredMode = Schema.RequiredMode.REQUIRED,
                    description = "NULL in the source and in the target") long nullValues,
            @Schema(requiredMode = Schema.RequiredMode.REQUIRED,
                    description = "Blank text that stays the same") long emptyKept,
            @Schema(requiredMode = Schema.RequiredMode.REQUIRED,
                    description = "Written value differs from the source") long changedValues,
            @Schema(requiredMode = Schema.RequiredMode.REQUIRED,
                    description = "Written value equals a source value that is neither NULL "
                            + "nor blank") long unchangedValues) {
        static RunColumn of(RunColumnEntity c) {
            // The arguments must follow the component order exactly. Nine of them are adjacent
            // longs or UUIDs, so swapping two still compiles and silently mislabels counts or IDs.
            return new RunColumn(c.getTableObjectId(), c.getTableName(),
                    c.getColumnObjectId(), c.getColumnName(),
                    c.getAlgorithmCode(), c.getAlgorithmVersion(),
                    c.getMaskingKeyName(), c.getMaskingKeyId(), c.getProtectionClass(),
                    c.getValuesWritten(), c.getNullValues(), c.getEmptyKept(),
                    c.getChangedValues(), c.getUnchangedValues());
        }
    }
}
