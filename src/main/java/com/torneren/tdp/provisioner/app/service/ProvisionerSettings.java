/*
 * Binds the tdp property tree into run, peer and preview settings, so that no nested record is
 * null after binding. Run values fall back to RunSettings.defaults() one field at a time when
 * converted. Preview defaults are fixed in its compact constructor, and a peer counts as present
 * only when it has a url.
 */
package com.torneren.tdp.provisioner.app.service;

import com.torneren.tdp.provisioner.core.run.ColumnPreview;
import com.torneren.tdp.provisioner.core.run.RunSettings;

import java.time.Duration;

import org.springframework.boot.context.properties.ConfigurationProperties;

@ConfigurationProperties("tdp")
public record ProvisionerSettings(ProvisionerSettings.Run run, ProvisionerSettings.Peer indexer,
        ProvisionerSettings.Peer designer, ProvisionerSettings.Preview preview) {

    /**
     * A property group missing from the configuration binds as null; each is replaced with an
     * all-null instance, whose own defaults then apply.
     */
    public ProvisionerSettings {
        if (run == null) {
            run = new Run(null, null, null, null, null, null, null, null, null);
        }
        if (indexer == null) {
            indexer = new Peer(null, null);
        }
        if (designer == null) {
            designer = new Peer(null, null);
        }
        if (preview == null) {
            preview = new Preview(null, null, null, null);
        }
    }

    public record Run(
            Integer fetchSize,
            Integer keyBatch,
            Integer writeBatch,
            Long storeLimit,
            Duration progressInterval,
            Long dropIndexesFrom,
            Double scanShare,
            Integer workers,
            Boolean allowSourceReadLock) {

        /**
         * Each unset field takes the matching RunSettings default; for example, setting only
         * workers: 4 keeps every other default. partRows always comes from the defaults, and
         * allowSourceReadLock is true only when explicitly set to true, so null means false.
         */
        public RunSettings toSettings() {
            var d = RunSettings.defaults();
            return new RunSettings(
                    fetchSize == null ? d.fetchSize() : fetchSize,
                    keyBatch == null ? d.keyBatch() : keyBatch,
                    writeBatch == null ? d.writeBatch() : writeBatch,
                    storeLimit == null ? d.storeLimit() : storeLimit,
                    progressInterval == null ? d.progressInterval() : progressInterval,
                    dropIndexesFrom == null ? d.dropIndexesFrom() : dropIndexesFrom,
                    scanShare == null ? d.scanShare() : scanShare,
                    workers == null ? d.workers() : workers,
                    d.partRows(),
                    Boolean.TRUE.equals(allowSourceReadLock));
        }
    }

    /** Column preview limits with their defaults. */
    public record Preview(
            Integer scanRows,
            Integer listScanRows,
            Integer swapPopulation,
            Duration timeout) {

        /**
         * Defaults are 1000 scan rows, 200 list scan rows, a swap population of 100000 and a 30
         * second timeout; an explicit value replaces each one separately.
         */
        public Preview {
            if (scanRows == null) {
                scanRows = 1000;
            }
            if (listScanRows == null) {
                listScanRows = 200;
            }
            if (swapPopulation == null) {
                swapPopulation = 100000;
            }
            if (timeout == null) {
                timeout = Duration.ofSeconds(30);
            }
        }

        /**
         * The caller supplies the fetch size, and the timeout is not part of the returned limits.
         */
        public ColumnPreview.Limits toLimits(int fetchSize) {
            return new ColumnPreview.Limits(
                    scanRows, listScanRows, swapPopulation, fetchSize);
        }
    }

    public record Peer(String url, Duration timeout) {

        /**
         * Only the url decides; Peer(null, t) and Peer("  ", t) are both unconfigured, whatever
         * the timeout.
         */
        public boolean configured() {
            return url != null && !url.isBlank();
        }
    }
}
