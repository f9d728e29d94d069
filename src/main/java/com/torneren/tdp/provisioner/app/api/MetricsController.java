/*
 * Answers the metrics read endpoints from stored metric records, plus live open timers for runs
 * still in progress. Each run is turned into a summary with its status, sorted facts, domain
 * totals and slowest step. A run still marked RUNNING but unseen for five minutes is shown as
 * INTERRUPTED. The list view loads domain totals for the whole page in one call. The detail view
 * loads full step sums and, for running runs, the open steps.
 */
package com.torneren.tdp.provisioner.app.api;

import com.torneren.tdp.provisioner.app.service.ProvisionerException;
import com.torneren.tdp.provisioner.app.store.MetricRecords;
import com.torneren.tdp.shared.metrics.MetricStatus;
import com.torneren.tdp.shared.metrics.Metrics;
import com.torneren.tdp.shared.metrics.ObjectKind;
import com.torneren.tdp.shared.metrics.RunRow;
import com.torneren.tdp.shared.metrics.StepKey;
import com.torneren.tdp.shared.metrics.StepSums;

import java.time.Duration;
import java.time.Instant;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.springframework.boot.autoconfigure.condition.ConditionalOnWebApplication;
import org.springframework.web.bind.annotation.RestController;

@RestController
@ConditionalOnWebApplication
class MetricsController implements MetricsApi {

    /**
     * Five minutes without a last-seen update turns a RUNNING run into INTERRUPTED in every view.
     */
    private static final Duration INTERRUPTED_AFTER = Duration.ofMinutes(5);

    private final MetricRecords records;
    private final Metrics metrics;

    MetricsController(MetricRecords records, Metrics metrics) {
        this.records = records;
        this.metrics = metrics;
    }

    @Override
    public MetricsViews.MetricRunPage metricRuns(
            String kind, UUID sourceId, UUID subjectId, UUID rootId,
            Instant from, Instant to, int offset, int limit) {
        // Page limits are checked before any store access. For this list, a limit of 0 or 201 is
        // rejected.
        checkPage(offset, limit, 200);
        // Equal instants are rejected too, because from is inclusive and to is exclusive, which
        // leaves an empty period.
        if (from != null && to != null && !from.isBefore(to)) {
            throw new ProvisionerException("INVALID_REQUEST", "Invalid metric period");
        }
        var page = records.runs(new MetricRecords.Filter(
                kind, sourceId, subjectId, rootId, from, to), offset, limit);
        // One lookup for all IDs on the page. A run with no stored totals falls back to an empty
        // list below.
        Map<UUID, List<StepSums.Domain>> totals = records.domainTotals(
                page.items().stream().map(run -> run.row().id()).toList());
        // The cutoff is computed once, so every run on the page is judged against the same
        // instant.
        Instant cutoff = Instant.now().minus(INTERRUPTED_AFTER);
        var items = page.items().stream()
                .map(run -> summary(run, totals.getOrDefault(run.row().id(), List.of()), cutoff))
                .toList();
        return new MetricsViews.MetricRunPage(page.total(), items);
    }

    @Override
    public MetricsViews.MetricRunDetail metricRun(UUID id) {
        // An unknown ID throws NOT_FOUND before any sums are read.
        var run = records.run(id).orElseThrow(MetricsController::unknownRun);
        List<StepSums.Domain> domains = records.sums(id);
        var summary = summary(run, domains, Instant.now().minus(INTERRUPTED_AFTER));
        // Open steps are read only when the reported status is RUNNING. A run shown as INTERRUPTED
        // therefore returns an empty list, even if timers remain.
        var open = summary.status().equals(MetricStatus.RUNNING.name())
                ? metrics.openSteps(id).stream().map(timer -> {
                    StepKey key = timer.key();
                    return new MetricsViews.MetricOpenStep(
                            key.domain(), key.step(), key.part(), objectKind(key.objectKind()),
                            key.objectName(), timer.startedAt());
                }).toList()
                : List.<MetricsViews.MetricOpenStep>of();
        return new MetricsViews.MetricRunDetail(
                summary, domains.stream().map(MetricsController::domain).toList(), open);
    }

    @Override
    public MetricsViews.MetricObjectPage metricObjects(
            UUID id, String domain, String step, String part, int offset, int limit) {
        checkPage(offset, limit, 1000);
        // The existence check makes an unknown run answer NOT_FOUND rather than an empty page.
        if (!records.exists(id)) throw unknownRun();
        var page = records.objects(id, domain, step, part, offset, limit);
        // Each grouped row becomes a flat view holding its key parts and its count fields.
        var items = page.items().stream().map(row -> {
            StepKey key = row.key();
            StepSums.Counts counts = row.counts();
            return new MetricsViews.MetricObject(
                    key.domain(), key.step(), key.part(), objectKind(key.objectKind()), key.objectId(),
                    key.objectName(), counts.calls(), counts.totalMs(), counts.maxMs(), counts.rows(),
                    counts.items(), counts.failures());
        }).toList();
        return new MetricsViews.MetricObjectPage(page.total(), items);
    }

    private static MetricsViews.MetricRun summary(
            MetricRecords.Run run, List<StepSums.Domain> domains, Instant cutoff) {
        RunRow row = run.row();
        // A running run not seen since the cutoff is reported as interrupted.
        String status = row.status() == MetricStatus.RUNNING && row.lastSeenAt().isBefore(cutoff)
                ? "INTERRUPTED" : row.status().name();
        // Facts are sorted by key, so the response order does not depend on the map's iteration
        // order.
        var facts = run.facts().entrySet().stream()
                .sorted(Map.Entry.comparingByKey())
                .map(entry -> new MetricsViews.MetricFact(entry.getKey().name(),
                        entry.getValue().number(), entry.getValue().code()))
                .toList();
        // The slowest step is the one with the largest total time across all domains, leaving out
        // TOTAL steps. For example, A at 120 ms, B at 300 ms and TOTAL at 500 ms give B. With no
        // steps the result is null.
        var slowest = domains.stream()
                .flatMap(domain -> domain.steps().stream()
                        .filter(step -> !step.step().equals("TOTAL"))
                        .map(step -> new MetricsViews.MetricSlowestStep(
                                domain.domain(), step.step(), step.counts().totalMs())))
                .max(Comparator.comparingLong(MetricsViews.MetricSlowestStep::totalMs))
                .orElse(null);
        var root = new MetricsViews.MetricRoot(
                row.root().component(), row.root().kind(), row.root().id());
        return new MetricsViews.MetricRun(
                row.id(), row.kind(), row.subjectId(), row.sourceId(), root, status, row.errorCode(),
                row.startedAt(), row.lastSeenAt(), row.finishedAt(), row.durationMs(), facts,
                domains.stream().map(domain -> new MetricsViews.MetricDomainTotal(
                        domain.domain(), domain.totalMs())).toList(),
                slowest);
    }

    /**
     * Converts a domain of step sums into its detail view, nesting the sums of each step's parts
     * under that step.
     */
    private static MetricsViews.MetricDomain domain(StepSums.Domain domain) {
        return new MetricsViews.MetricDomain(
                domain.domain(), domain.totalMs(), domain.otherMs(),
                domain.firstStartedAt(), domain.lastFinishedAt(),
                domain.steps().stream().map(step -> {
                    StepSums.Counts counts = step.counts();
                    var parts = step.parts().stream().map(part -> {
                        StepSums.Counts sum = part.counts();
                        return new MetricsViews.MetricPart(
                                part.part(), sum.calls(), sum.totalMs(), sum.maxMs(),
                                sum.rows(), sum.items(), sum.failures());
                    }).toList();
                    return new MetricsViews.MetricStep(
                            step.step(), counts.calls(), counts.totalMs(), counts.maxMs(),
                            counts.rows(), counts.items(), counts.failures(), parts);
                }).toList());
    }

    /**
     * A sum without an object has a null kind, and this keeps it null instead of failing on
     * name().
     */
    private static String objectKind(ObjectKind kind) {
        return kind == null ? null : kind.name();
    }

    /**
     * Shared by both paged endpoints. Each passes its own maximum, 200 for runs and 1000 for
     * objects.
     */
    private static void checkPage(int offset, int limit, int max) {
        if (offset < 0 || limit < 1 || limit > max) {
            throw new ProvisionerException("INVALID_REQUEST", "Invalid metric page");
        }
    }

    /**
     * Returns the exception rather than throwing it, so it can serve as the supplier in
     * orElseThrow.
     */
    private static ProvisionerException unknownRun() {
        return new ProvisionerException("NOT_FOUND", "Metric run not found");
    }
}
