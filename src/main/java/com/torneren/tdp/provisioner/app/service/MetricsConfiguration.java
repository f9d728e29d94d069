/*
 * Declares the single Metrics bean for the process from the bound tdp.metrics settings. When
 * metrics are enabled it is a BufferedMetrics that writes through MetricRecords; otherwise it is
 * the NoMetrics implementation, so callers never check the flag themselves.
 */
package com.torneren.tdp.provisioner.app.service;

import com.torneren.tdp.provisioner.app.store.MetricRecords;
import com.torneren.tdp.shared.metrics.Metrics;
import com.torneren.tdp.shared.metrics.buffered.BufferedMetrics;
import com.torneren.tdp.shared.metrics.off.NoMetrics;

import java.time.Clock;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

/** Builds one metrics writer for the process and closes it on shutdown. */
@Configuration(proxyBeanMethods = false)
@EnableConfigurationProperties(MetricsProperties.class)
class MetricsConfiguration {

    /**
     * Spring calls close on whichever implementation was built when the context shuts down; the
     * version label becomes development when spring.application.version is unset.
     */
    @Bean(destroyMethod = "close")
    Metrics metrics(
            MetricRecords records,
            MetricsProperties properties,
            @Value("${spring.application.version:development}") String version) {
        var settings = properties.settings();
        // The settings record is built once and used for both the enabled check and the buffered
        // writer's configuration.
        return settings.enabled()
                ? new BufferedMetrics(
                        "PROVISIONER", version, records, settings, Clock.systemUTC())
                : new NoMetrics();
    }
}
