/*
 * Deletes old metric runs on a schedule. The keep period comes from the metrics settings. Deletion
 * runs in batches of 500 until a batch comes back short or ten minutes have passed. A failure ends
 * the pass with a warning, and the scheduler carries on.
 */
package com.torneren.tdp.provisioner.app.api;

import com.torneren.tdp.provisioner.app.service.MetricsProperties;
import com.torneren.tdp.provisioner.app.store.MetricRecords;

import java.time.Duration;
import java.time.Instant;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.boot.autoconfigure.condition.ConditionalOnWebApplication;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Component;

@Component
@ConditionalOnWebApplication
class MetricsRetentionJob {

    private static final Logger LOG = LoggerFactory.getLogger(MetricsRetentionJob.class);
    /**
     * Bounds how many runs each store call deletes.
     */
    private static final int BATCH = 500;

    private final MetricRecords records;
    private final MetricsProperties properties;

    MetricsRetentionJob(MetricRecords records, MetricsProperties properties) {
        this.records = records;
        this.properties = properties;
    }

    /**
     * The schedule defaults to 02:45 UTC every day, and the tdp.metrics.schedule property can
     * replace it.
     */
    @Scheduled(cron = "${tdp.metrics.schedule:0 45 2 * * *}", zone = "UTC")
    void apply() {
        Instant started = Instant.now();
        // For example, with keepDays 30 (also when unset), runs started more than 30 days before
        // this job started are deleted.
        Instant limit = started.minus(Duration.ofDays(properties.settings().keepDays()));
        // A ten-minute budget taken from nanoTime, which does not follow wall-clock changes.
        long deadline = System.nanoTime() + Duration.ofMinutes(10).toNanos();
        long deleted = 0;
        try {
            // Delete in batches until a batch comes back short or the deadline passes.
            int batch;
            do {
                batch = records.deleteStartedBefore(limit, BATCH);
                deleted += batch;
            } while (batch == BATCH && System.nanoTime() - deadline < 0);
            LOG.info("event=metrics_retained runs={}", deleted);
        } catch (RuntimeException ex) {
            LOG.warn("event=metrics_retention_failed runs={} type={}",
                    deleted, ex.getClass().getName());
        }
    }
}
