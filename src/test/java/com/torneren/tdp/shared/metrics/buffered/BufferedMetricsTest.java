package com.torneren.tdp.shared.metrics.buffered;

import static org.assertj.core.api.Assertions.assertThat;

import com.torneren.tdp.shared.metrics.FactValue;
import com.torneren.tdp.shared.metrics.Measure;
import com.torneren.tdp.shared.metrics.MetricFact;
import com.torneren.tdp.shared.metrics.MetricRunStart;
import com.torneren.tdp.shared.metrics.MetricSettings;
import com.torneren.tdp.shared.metrics.MetricStatus;
import com.torneren.tdp.shared.metrics.MetricStore;
import com.torneren.tdp.shared.metrics.ObjectKind;
import com.torneren.tdp.shared.metrics.RunRef;
import com.torneren.tdp.shared.metrics.StepKey;
import com.torneren.tdp.shared.metrics.StepSums;

import java.time.Clock;
import java.time.Duration;
import java.time.Instant;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.junit.jupiter.api.Test;

class BufferedMetricsTest {

    private static final Instant T0 = Instant.parse("2025-01-01T00:00:00Z");

    @Test
    void recordedRunIsWrittenWithItsSumsOnClose() {
        List<MetricStore.Flush> written = new ArrayList<>();
        var settings = new MetricSettings(true, Duration.ofHours(1), Duration.ofMillis(100), 1, 0, null);
        var metrics = new BufferedMetrics("PROVISIONER", "1.0", written::addAll, settings,
                Clock.fixed(T0, ZoneOffset.UTC));
        UUID subject = UUID.randomUUID();
        var run = metrics.open(new MetricRunStart("PROVISION", subject, null, null, null));
        assertThat(run.ref()).isEqualTo(new RunRef("PROVISIONER", "PROVISION", subject));
        StepKey load = StepKey.of("LOAD", "LOAD_TABLE");
        UUID slow = UUID.randomUUID();
        UUID fast = UUID.randomUUID();
        run.record(load.object(ObjectKind.TABLE, slow, "a"), Measure.ofMillis(T0, 300, 10L, false));
        run.record(load.object(ObjectKind.TABLE, fast, "b"), Measure.ofMillis(T0, 200, 5L, true));
        run.record(StepKey.of("LOAD", "TOTAL"), Measure.ofMillis(T0, 1000, null, false));
        run.fact(MetricFact.WORKERS, 4);
        run.close(MetricStatus.DONE, null);
        assertThat(run.recording()).isFalse();
        metrics.close();

        var flush = written.getLast();
        assertThat(flush.run().status()).isEqualTo(MetricStatus.DONE);
        assertThat(flush.facts()).containsEntry(MetricFact.WORKERS, new FactValue(4L, null));
        // One object per step is kept: the slower one.
        var objects = written.stream().flatMap(f -> f.sums().stream())
                .filter(s -> s.key().objectId() != null).map(s -> s.key().objectId()).toList();
        assertThat(objects).containsExactly(slow);
        var domain = StepSums.domains(flush.sums()).getFirst();
        assertThat(domain.totalMs()).isEqualTo(1000);
        assertThat(domain.otherMs()).isEqualTo(500);
        var step = domain.steps().stream().filter(s -> s.step().equals("LOAD_TABLE")).findFirst().orElseThrow();
        assertThat(step.counts()).isEqualTo(new StepSums.Counts(2, 500, 300, 15L, null, 1));
    }
}
