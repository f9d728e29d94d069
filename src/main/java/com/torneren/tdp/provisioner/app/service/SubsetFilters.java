/*
 * Checks one SQL condition against a source table in three stages, each recorded only once it
 * passes: the connector's filter check, a one-row sample query, and a match count. A shared
 * semaphore lets at most two checks run at once, and a timer cancels the source session after five
 * seconds. Each outcome, whether success, rejection or timeout, is stored as a Result in a bounded
 * in-memory map. Callers can fetch it by id through get for ten minutes. Invalid input, a missing
 * table and indexer failures are thrown instead of stored.
 */
package com.torneren.tdp.provisioner.app.service;

import com.torneren.tdp.provisioner.app.store.Actor;
import com.torneren.tdp.provisioner.core.ports.SourceException;
import com.torneren.tdp.provisioner.core.ports.StructureSource;
import com.torneren.tdp.provisioner.spi.ConnectorException;
import com.torneren.tdp.provisioner.spi.ErrorCode;
import com.torneren.tdp.provisioner.spi.Session;
import com.torneren.tdp.provisioner.spi.query.Filter;
import com.torneren.tdp.provisioner.spi.query.Query;
import com.torneren.tdp.shared.sql.SqlPredicate;

import io.swagger.v3.oas.annotations.media.Schema;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.time.Instant;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

import org.springframework.stereotype.Service;

/** Verifies and counts one source condition. */
@Service
public class SubsetFilters {

    /**
     * status is INVALID only when the source rejected the condition without a timeout, and
     * matchingRows is null on every path except the fully successful one.
     */
    @Schema(name = "SubsetFilterResult",
            description = "Observed source check. A successful probe is limited; preflight and execution still check the complete selection. Matching rows are exact only at measuredAt. Bytes and related rows remain estimates until a dry run.")
    public record Result(
            @Schema(requiredMode = Schema.RequiredMode.REQUIRED) UUID id,
            @Schema(requiredMode = Schema.RequiredMode.REQUIRED) UUID sourceId,
            @Schema(requiredMode = Schema.RequiredMode.REQUIRED) UUID tableId,
            @Schema(requiredMode = Schema.RequiredMode.REQUIRED) long indexerRevision,
            @Schema(requiredMode = Schema.RequiredMode.REQUIRED) String conditionHash,
            @Schema(requiredMode = Schema.RequiredMode.REQUIRED,
                    allowableValues = {"VALID", "INVALID", "UNVERIFIED"}) String status,
            @Schema(requiredMode = Schema.RequiredMode.REQUIRED) boolean syntaxChecked,
            @Schema(requiredMode = Schema.RequiredMode.REQUIRED) boolean executionChecked,
            @Schema(nullable = true) Long matchingRows,
            @Schema(requiredMode = Schema.RequiredMode.REQUIRED) Instant measuredAt,
            @Schema(requiredMode = Schema.RequiredMode.REQUIRED) String message) {}

    private static final int MAX_GLOBAL_PROBES = 2;
    /** Returned IDs are user-held for only this many seconds. */
    private static final long RESULT_TTL_SECONDS = 600;

    private final ConnectionService connections;
    private final Databases databases;
    private final StructureSource structures;
    /**
     * tryAcquire never waits, so a third concurrent caller is refused with BUSY rather than
     * queued.
     */
    private final Semaphore gate = new Semaphore(MAX_GLOBAL_PROBES);
    /**
     * Insertion-ordered, so the first key is always the oldest result and is evicted first; every
     * access goes through the synchronized remember and get.
     */
    private final Map<UUID, Result> recent = new LinkedHashMap<>();
    private final RunAccess access;

    public SubsetFilters(ConnectionService connections, Databases databases, StructureSource structures,
            RunAccess access) {
        this.connections = connections;
        this.databases = databases;
        this.structures = structures;
        this.access = access;
    }

    /** Checks syntax, execution and the immediate match count under a five-second source probe limit. */
    public Result check(UUID connectionId, UUID tableId, String condition, Actor actor) {
        // These bounds are checked before any source or indexer access; 16384 characters is the
        // longest accepted condition.
        if (connectionId == null || tableId == null || condition == null || condition.isBlank()
                || condition.length() > 16_384) {
            throw ProvisionerException.invalid("A table and a condition of 1 to 16384 characters are required");
        }
        if (!SqlPredicate.valid(condition)) {
            throw ProvisionerException.invalid("A SQL condition must be one expression without comments or statements");
        }
        // The connection is looked up as an active SOURCE connection and the actor's access is
        // checked before a probe slot is taken, so refused callers never hold a slot.
        var connection = connections.active(connectionId, "SOURCE");
        access.sourceValues(connection.getSourceId(), actor);
        if (!gate.tryAcquire()) {
            throw new ProvisionerException("BUSY", "Two filter checks are running; retry shortly");
        }
        // The flags start false and are set only after each stage passes, so the catch block can
        // tell how far the check got; indexerRevision stays -1 if the failure comes before the
        // revision is read.
        Session session = null;
        CompletableFuture<Void> cancellation = null;
        boolean syntax = false;
        boolean execution = false;
        long indexerRevision = -1;
        var sql = condition.strip();
        try {
            var current = structures.forFilter(connection.getSourceId(), tableId);
            indexerRevision = current.revision();
            var indexed = current.table(tableId).orElseThrow(() ->
                    ProvisionerException.invalid("The table is not in this source"));
            var opened = databases.open(connection);
            session = opened.session();
            // A separate variable is needed because session is reassigned, and a method reference
            // can only capture an effectively final local.
            var stopping = session;
            // After five seconds the session is cancelled on another thread; the checkpoints and
            // catch block then read cancelled() to treat the failure as a timeout.
            cancellation = CompletableFuture.runAsync(stopping::cancel,
                    CompletableFuture.delayedExecutor(5, TimeUnit.SECONDS));
            opened.connector().openConditionRead(session);
            var live = opened.connector().shapes(session, List.of(indexed.name())).get(indexed.name());
            // A table known to the indexer but no longer returned by the live source is rejected
            // rather than checked against stale columns.
            if (live == null) {
                throw new ProvisionerException("STRUCTURE_CHANGED", "The source table changed; scan again");
            }
            var filter = new Filter.SqlCondition(sql);
            opened.connector().checkFilter(session, live, filter);
            // If the cancel lands while a call still returns normally, this turns it into
            // QUERY_CANCELLED, so no stage is credited after the deadline.
            checkpoint(session);
            syntax = true;
            // Only the first column and a single row are requested, keeping the execution proof as
            // small as possible.
            var column = live.columns().get(0).name();
            try (var rows = opened.connector().query(session, Query.sample(live, List.of(column), 1)
                    .withWhere(filter), 1)) {
                // One row is pulled only to prove that the condition can be evaluated
                rows.next(1);
            }
            checkpoint(session);
            execution = true;
            var count = opened.connector().count(session, live, filter);
            checkpoint(session);
            return remember(connection.getSourceId(), tableId, indexerRevision, sql, "VALID",
                    true, true, count, "Execution checked; matching rows counted.");
        } catch (ConnectorException rejected) {
            // Example: a cancel during the count leaves execution true and timedOut true, giving
            // VALID with the too-long count message; INVALID_CONDITION without a timeout gives
            // INVALID; any other failure before the sample query finishes gives UNVERIFIED.
            var timedOut = session != null && session.cancelled();
            var sourceRejected = rejected.code() == ErrorCode.INVALID_CONDITION
                    || rejected.code() == ErrorCode.INVALID_VALUE
                    || rejected.code() == ErrorCode.VALUE_OUT_OF_RANGE;
            var status = !timedOut && sourceRejected ? "INVALID" : execution ? "VALID"
                    : "UNVERIFIED";
            var message = timedOut ? (execution
                    ? "Execution checked; the matching-row count took too long."
                    : "The source took too long; the condition could not be verified.")
                    : sourceRejected ? rejectedMessage(rejected)
                    : "The source could not be checked. Check its connection and retry.";
            return remember(connection.getSourceId(), tableId, indexerRevision, sql, status,
                    syntax, execution, null, message);
        } catch (SourceException failure) {
            // Indexer failures are not stored as results; they are rethrown with their own code
            // and message.
            throw new ProvisionerException(failure.code(), failure.getMessage());
        } finally {
            // cancel(false) stops the timer if it has not fired yet, so the delayed task does not
            // run against a session that is already closed.
            if (cancellation != null) {
                cancellation.cancel(false);
            }
            if (session != null) {
                session.close();
            }
            // The permit is taken before the try, so this release runs only after a successful
            // tryAcquire and returns each permit once, even when a ProvisionerException escapes.
            gate.release();
        }
    }

    private static void checkpoint(Session session) {
        if (session.cancelled()) {
            throw new ConnectorException(ErrorCode.QUERY_CANCELLED, "Filter check timed out");
        }
    }

    /** Protocol messages can contain source row data; expose only their stable user category. */
    private static String rejectedMessage(ConnectorException rejected) {
        // 22012 is the standard SQLSTATE for division by zero; vendor code 1476 is given the same
        // message here.
        if ("22012".equals(rejected.sqlState()) || rejected.vendorCode() == 1476) {
            return "The condition divides by zero. Check the denominator.";
        }
        // These two vendor codes and SQLSTATE 42703 all produce the unknown-column message.
        if (rejected.vendorCode() == 904 || rejected.vendorCode() == 1054
                || "42703".equals(rejected.sqlState())) {
            return "Unknown column in this condition. Check the source column names.";
        }
        // Any other SQLSTATE in class 22, the standard data-exception class, gets a generic
        // evaluation message.
        if (rejected.sqlState() != null && rejected.sqlState().startsWith("22")) {
            return "The database could not evaluate this condition on the source rows. "
                    + "Check its calculations and value conversions.";
        }
        return "The database rejected this condition. Check column names, types and SQL syntax.";
    }

    /**
     * Builds the result with a fresh id and the condition's hash, then drops entries older than
     * 600 seconds and then the oldest until fewer than 500 remain. After the put, the map never
     * holds more than 500 results.
     */
    private synchronized Result remember(UUID sourceId, UUID tableId, long indexerRevision, String condition,
            String status, boolean syntax, boolean execution, Long matchingRows, String message) {
        var result = new Result(UUID.randomUUID(), sourceId, tableId, indexerRevision,
                hash(condition), status, syntax, execution, matchingRows, Instant.now(), message);
        recent.values().removeIf(value -> value.measuredAt().isBefore(Instant.now().minusSeconds(RESULT_TTL_SECONDS)));
        while (recent.size() >= 500) {
            recent.remove(recent.keySet().iterator().next());
        }
        recent.put(result.id(), result);
        return result;
    }

    /**
     * A missing id and an expired one give the same NOT_FOUND error, and an expired entry is
     * removed on this lookup even if remember has not pruned it yet.
     */
    public synchronized Result get(UUID id) {
        var result = recent.get(id);
        if (result == null || result.measuredAt().isBefore(Instant.now().minusSeconds(RESULT_TTL_SECONDS))) {
            recent.remove(id);
            throw new ProvisionerException("NOT_FOUND", "The filter measurement expired; check the condition again");
        }
        return result;
    }

    private static String hash(String value) {
        try {
            // Results carry a 64-character hex SHA-256 of the stripped condition rather than its
            // text.
            return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256")
                    .digest(value.getBytes(StandardCharsets.UTF_8)));
        } catch (NoSuchAlgorithmException e) {
            // Every Java platform is required to provide SHA-256, so this path is not expected to
            // run.
            throw new IllegalStateException(e);
        }
    }
}
