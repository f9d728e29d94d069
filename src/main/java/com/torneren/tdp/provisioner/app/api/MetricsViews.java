/*
 * Holds the JSON response shapes of the metrics endpoints as immutable records, annotated so the
 * published OpenAPI contract marks each field as required or nullable. Paged lists pair a total
 * with one page of runs or of per-object sums. A run detail nests the run, a breakdown from domain
 * to step to part, and the steps still open. No record holds logic, so the sums, orderings and
 * value sets named in the descriptions depend on the code that builds them.
 */
package com.torneren.tdp.provisioner.app.api;

import io.swagger.v3.oas.annotations.media.Schema;

import java.time.Instant;
import java.util.List;
import java.util.UUID;

import static io.swagger.v3.oas.annotations.media.Schema.RequiredMode.REQUIRED;

/**
 * Response shapes of the metrics API. They hold names, counts and timings of recorded work, never
 * values. Counts without a reported number (rows, items) are null.
 */
final class MetricsViews {

    /**
     * The class only groups the records and is never instantiated.
     */
    private MetricsViews() {}

    /**
     * total counts every matching run, so it can exceed items.size(): 250 matches give total 250
     * with a page of, say, 50 items. The newest-first order is stated only in the description.
     */
    @Schema(description = "One page of metric runs, newest first")
    record MetricRunPage(
            @Schema(requiredMode = REQUIRED, description = "Runs matching the filter") long total,
            @Schema(requiredMode = REQUIRED) List<MetricRun> items) {
    }

    /**
     * openSteps is required even for a run that is not RUNNING, so such a run still sends a list,
     * which the schema lets be empty.
     */
    @Schema(description = "A metric run with its timing breakdown")
    record MetricRunDetail(
            @Schema(requiredMode = REQUIRED) MetricRun run,
            @Schema(requiredMode = REQUIRED) List<MetricDomain> domains,
            @Schema(requiredMode = REQUIRED,
                    description = "Steps still running; only for a RUNNING run")
            List<MetricOpenStep> openSteps) {
    }

    /**
     * Carries only startedAt and no duration, so a client reading an open step works out its
     * elapsed time from its own clock. objectKind is a plain String; TABLE and LINK are listed
     * only in the schema.
     */
    @Schema(description = "A step that has started and not yet finished")
    record MetricOpenStep(
            @Schema(requiredMode = REQUIRED) String domain,
            @Schema(requiredMode = REQUIRED) String step,
            @Schema(nullable = true) String part,
            @Schema(nullable = true, allowableValues = {"TABLE", "LINK"}) String objectKind,
            @Schema(nullable = true) String objectName,
            @Schema(requiredMode = REQUIRED) Instant startedAt) {
    }

    /**
     * Same shape as MetricRunPage. Here total counts groups of step, part and object, not calls.
     */
    @Schema(description = "One page of step sums grouped by object")
    record MetricObjectPage(
            @Schema(requiredMode = REQUIRED) long total,
            @Schema(requiredMode = REQUIRED) List<MetricObject> items) {
    }

    /**
     * An average per call is totalMs / calls: 10 calls totalling 450 ms give 45 ms. Zero calls
     * would divide by zero. The counts are primitives and always present, while rows and items
     * stay boxed so that an unreported number arrives as null rather than 0.
     */
    @Schema(description = "The sums of one step, part and object")
    record MetricObject(
            @Schema(requiredMode = REQUIRED) String domain,
            @Schema(requiredMode = REQUIRED) String step,
            @Schema(nullable = true) String part,
            @Schema(nullable = true, allowableValues = {"TABLE", "LINK"},
                    description = "Null for sums without an object") String objectKind,
            @Schema(nullable = true) UUID objectId,
            @Schema(nullable = true) String objectName,
            @Schema(requiredMode = REQUIRED) long calls,
            @Schema(requiredMode = REQUIRED) long totalMs,
            @Schema(requiredMode = REQUIRED) long maxMs,
            @Schema(nullable = true) Long rows,
            @Schema(nullable = true) Long items,
            @Schema(requiredMode = REQUIRED) long failures) {
    }

    /**
     * The schema name MetricRun and the component slowestStep are referenced by the contract
     * customizer that makes slowestStep nullable.
     */
    @Schema(description = "One measured piece of work")
    record MetricRun(
            @Schema(requiredMode = REQUIRED) UUID id,
            @Schema(requiredMode = REQUIRED, example = "PROVISION") String kind,
            @Schema(nullable = true, description = "ID of the measured work") UUID subjectId,
            @Schema(nullable = true, description = "Indexer source ID") UUID sourceId,
            @Schema(requiredMode = REQUIRED) MetricRoot root,
            @Schema(requiredMode = REQUIRED,
                    allowableValues = {"RUNNING", "DONE", "CANCELLED", "FAILED", "INTERRUPTED"},
                    description = "INTERRUPTED: RUNNING, but not seen for five minutes")
            String status,
            @Schema(nullable = true) String errorCode,
            @Schema(requiredMode = REQUIRED) Instant startedAt,
            @Schema(requiredMode = REQUIRED) Instant lastSeenAt,
            @Schema(nullable = true) Instant finishedAt,
            @Schema(nullable = true, description = "Null until the run finishes") Long durationMs,
            @Schema(requiredMode = REQUIRED) List<MetricFact> facts,
            @Schema(requiredMode = REQUIRED, description = "Total time per domain")
            List<MetricDomainTotal> domains,
            @Schema(description = "The slowest step other than TOTAL; null when there is none")
            MetricSlowestStep slowestStep) {
    }

    /**
     * Both number and code are nullable, and nothing in the record makes a fact carry exactly one
     * of them.
     */
    @Schema(description = "A fact about a run: a number or a code")
    record MetricFact(
            @Schema(requiredMode = REQUIRED, example = "ROWS_WRITTEN") String name,
            @Schema(nullable = true) Long number,
            @Schema(nullable = true) String code) {
    }

    /**
     * Names a step only by domain and step, without a part, so the time cannot be traced to a
     * single part from this record.
     */
    @Schema(description = "The step of a run with the most time")
    record MetricSlowestStep(
            @Schema(requiredMode = REQUIRED) String domain,
            @Schema(requiredMode = REQUIRED) String step,
            @Schema(requiredMode = REQUIRED) long totalMs) {
    }

    /**
     * component, kind and id together identify the root. For a run with no other root, they point
     * at the run itself.
     */
    @Schema(description = "The work a run belongs to; the run itself when it has no other root")
    record MetricRoot(
            @Schema(requiredMode = REQUIRED, example = "PROVISIONER") String component,
            @Schema(requiredMode = REQUIRED, example = "PROVISION") String kind,
            @Schema(requiredMode = REQUIRED) UUID id) {
    }

    /**
     * The flat per-domain form used in MetricRun.domains; MetricDomain carries the same domain
     * with its steps.
     */
    @Schema(description = "The total time of one domain")
    record MetricDomainTotal(
            @Schema(requiredMode = REQUIRED) String domain,
            @Schema(requiredMode = REQUIRED) long totalMs) {
    }

    /**
     * otherMs is the share of totalMs that no step covers: a domain of 1,000 ms whose steps cover
     * 800 ms reports 200. Both bounding instants are nullable.
     */
    @Schema(description = "The steps of one domain")
    record MetricDomain(
            @Schema(requiredMode = REQUIRED) String domain,
            @Schema(requiredMode = REQUIRED) long totalMs,
            @Schema(requiredMode = REQUIRED, description = "Time not covered by a step")
            long otherMs,
            @Schema(nullable = true) Instant firstStartedAt,
            @Schema(nullable = true) Instant lastFinishedAt,
            @Schema(requiredMode = REQUIRED) List<MetricStep> steps) {
    }

    /**
     * The step's own sums are sent beside its parts rather than computed from them here.
     */
    @Schema(description = "The sums of one step")
    record MetricStep(
            @Schema(requiredMode = REQUIRED) String step,
            @Schema(requiredMode = REQUIRED) long calls,
            @Schema(requiredMode = REQUIRED) long totalMs,
            @Schema(requiredMode = REQUIRED) long maxMs,
            @Schema(nullable = true) Long rows,
            @Schema(nullable = true) Long items,
            @Schema(requiredMode = REQUIRED) long failures,
            @Schema(requiredMode = REQUIRED) List<MetricPart> parts) {
    }

    /**
     * Same sums as MetricStep without nested parts. part is required here, while MetricObject and
     * MetricOpenStep allow a null part.
     */
    @Schema(description = "The sums of one part of a step")
    record MetricPart(
            @Schema(requiredMode = REQUIRED) String part,
            @Schema(requiredMode = REQUIRED) long calls,
            @Schema(requiredMode = REQUIRED) long totalMs,
            @Schema(requiredMode = REQUIRED) long maxMs,
            @Schema(nullable = true) Long rows,
            @Schema(nullable = true) Long items,
            @Schema(requiredMode = REQUIRED) long failures) {
    }
}
