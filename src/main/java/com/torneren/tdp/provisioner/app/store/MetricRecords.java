package com.torneren.tdp.provisioner.app.store;

import com.torneren.tdp.shared.metrics.FactValue;
import com.torneren.tdp.shared.metrics.MetricFact;
import com.torneren.tdp.shared.metrics.MetricStore;
import com.torneren.tdp.shared.metrics.RunRow;
import com.torneren.tdp.shared.metrics.StepKey;
import com.torneren.tdp.shared.metrics.StepSums;

import jakarta.persistence.EntityManager;

import java.time.Instant;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.stream.Collectors;

import org.springframework.transaction.PlatformTransactionManager;
import org.springframework.transaction.support.TransactionTemplate;

/**
 * The store behind the shared metrics: the buffered writer writes runs and step sums here, and
 * the metrics API and the retention job read and delete them.
 */
public class MetricRecords implements MetricStore {

    /** Runs matching every given value; from is inclusive, to exclusive, both on the start. */
    public record Filter(String kind, UUID sourceId, UUID subjectId, UUID rootId, Instant from, Instant to) {
    }

    /** A stored run with its facts. */
    public record Run(RunRow row, Map<MetricFact, FactValue> facts) {
    }

    /** The sums of one key. */
    public record ObjectSum(StepKey key, StepSums.Counts counts) {
    }

    /** One page of a longer list, with the length of the whole list. */
    public record Page<T>(long total, List<T> items) {
    }

    private final EntityManager entities;
    private final TransactionTemplate tx;
    private final Repositories.MetricRuns runs;
    private final Repositories.MetricSteps steps;
    private final int batchSize;

    public MetricRecords(EntityManager entities, PlatformTransactionManager transactionManager,
                         Repositories.MetricRuns runs, Repositories.MetricSteps steps, int batchSize) {
        this.entities = entities;
        this.tx = new TransactionTemplate(transactionManager);
        this.runs = runs;
        this.steps = steps;
        this.batchSize = Math.max(1, batchSize);
    }

    /**
     * Writes all flushes in one transaction: each run is inserted or replaced, and each sum is
     * inserted or replaces the stored sum of its key.
     */
    @Override
    public void write(List<Flush> flushes) {
        tx.executeWithoutResult(status -> {
            int pending = 0;
            for (Flush flush : flushes) {
                UUID id = flush.run().id();
                MetricRunEntity run = entities.find(MetricRunEntity.class, id);
                boolean created = run == null;
                if (created) {
                    run = new MetricRunEntity(id);
                }
                // Written before persist: the insert carries the values the entity holds then.
                run.write(flush.run(), flush.facts());
                if (created) {
                    entities.persist(run);
                }
                Map<StepKey, MetricStepEntity> stored = new HashMap<>();
                if (!flush.sums().isEmpty()) {
                    for (MetricStepEntity step : stepsOf(List.of(id))) {
                        stored.put(step.key(), step);
                    }
                }
                for (StepSums.Sum sum : flush.sums()) {
                    MetricStepEntity step = stored.get(sum.key());
                    if (step == null) {
                        step = steps.save(new MetricStepEntity(id, sum.key()));
                    }
                    step.write(sum);
                }
                pending += 1 + flush.sums().size();
                // Whole runs only are written out and let go, so no entity of a run in progress
                // is detached.
                if (pending >= batchSize) {
                    entities.flush();
                    entities.clear();
                    pending = 0;
                }
            }
        });
    }

    /** Runs matching the filter, newest start first. */
    public Page<Run> runs(Filter filter, int offset, int limit) {
        var where = new StringBuilder(" from MetricRunEntity r where 1 = 1");
        Map<String, Object> values = new LinkedHashMap<>();
        condition(where, values, "r.kind = :kind", "kind", filter.kind());
        condition(where, values, "r.sourceId = :sourceId", "sourceId", filter.sourceId());
        condition(where, values, "r.subjectId = :subjectId", "subjectId", filter.subjectId());
        condition(where, values, "r.rootId = :rootId", "rootId", filter.rootId());
        condition(where, values, "r.startedAt >= :from", "from", filter.from());
        condition(where, values, "r.startedAt < :to", "to", filter.to());
        var count = entities.createQuery("select count(r)" + where, Long.class);
        var select = entities.createQuery("select r" + where + " order by r.startedAt desc, r.id",
                MetricRunEntity.class);
        values.forEach((name, value) -> {
            count.setParameter(name, value);
            select.setParameter(name, value);
        });
        List<Run> items = select.setFirstResult(offset).setMaxResults(limit).getResultList().stream()
                .map(MetricRecords::run)
                .toList();
        return new Page<>(count.getSingleResult(), items);
    }

    private static void condition(StringBuilder where, Map<String, Object> values, String test,
                                  String name, Object value) {
        if (value != null) {
            where.append(" and ").append(test);
            values.put(name, value);
        }
    }

    /** The domain breakdown of each given run; a run without sums has no entry. */
    public Map<UUID, List<StepSums.Domain>> domainTotals(List<UUID> runIds) {
        if (runIds.isEmpty()) {
            return Map.of();
        }
        Map<UUID, List<StepSums.Sum>> byRun = entities.createQuery(
                        "select s from MetricStepEntity s where s.runId in :runs and s.objectId is null",
                        MetricStepEntity.class)
                .setParameter("runs", runIds)
                .getResultList().stream()
                .collect(Collectors.groupingBy(MetricStepEntity::runId,
                        Collectors.mapping(MetricStepEntity::sum, Collectors.toList())));
        Map<UUID, List<StepSums.Domain>> out = new HashMap<>();
        byRun.forEach((run, sums) -> out.put(run, StepSums.domains(sums)));
        return out;
    }

    public Optional<Run> run(UUID id) {
        return runs.findById(id).map(MetricRecords::run);
    }

    /** The domain breakdown of one run. */
    public List<StepSums.Domain> sums(UUID id) {
        return StepSums.domains(stepsOf(List.of(id)).stream().map(MetricStepEntity::sum).toList());
    }

    public boolean exists(UUID id) {
        return runs.existsById(id);
    }

    /**
     * The stored sums of a run. With any of domain, step or part given, only sums of catalog
     * objects matching all given values, slowest first; with none, every sum in key order.
     */
    public Page<ObjectSum> objects(UUID runId, String domain, String step, String part, int offset,
                                   int limit) {
        boolean filtered = domain != null || step != null || part != null;
        var where = new StringBuilder(" from MetricStepEntity s where s.runId = :run");
        Map<String, Object> values = new LinkedHashMap<>();
        values.put("run", runId);
        if (filtered) {
            where.append(" and s.objectId is not null");
        }
        condition(where, values, "s.domain = :domain", "domain", domain);
        condition(where, values, "s.step = :step", "step", step);
        condition(where, values, "s.part = :part", "part", part);
        var count = entities.createQuery("select count(s)" + where, Long.class);
        var select = entities.createQuery("select s" + where + (filtered
                        ? " order by s.totalMs desc, s.id"
                        : " order by s.domain, s.step, s.part nulls first, s.objectName, s.id"),
                MetricStepEntity.class);
        values.forEach((name, value) -> {
            count.setParameter(name, value);
            select.setParameter(name, value);
        });
        List<ObjectSum> items = select.setFirstResult(offset).setMaxResults(limit).getResultList().stream()
                .map(s -> {
                    StepSums.Sum sum = s.sum();
                    return new ObjectSum(sum.key(), sum.counts());
                })
                .toList();
        return new Page<>(count.getSingleResult(), items);
    }

    /**
     * Deletes up to batch runs started before the limit, oldest first, with their facts and sums.
     *
     * @return the number of runs deleted; below batch when no older run is left
     */
    public int deleteStartedBefore(Instant limit, int batch) {
        Integer deleted = tx.execute(status -> {
            List<UUID> ids = entities.createQuery(
                            "select r.id from MetricRunEntity r where r.startedAt < :limit order by r.startedAt",
                            UUID.class)
                    .setParameter("limit", limit)
                    .setMaxResults(batch)
                    .getResultList();
            if (ids.isEmpty()) {
                return 0;
            }
            entities.createQuery("delete from MetricStepEntity s where s.runId in :runs")
                    .setParameter("runs", ids)
                    .executeUpdate();
            // Removed one by one, so the facts of each run are removed with it.
            runs.deleteAllById(ids);
            return ids.size();
        });
        return deleted == null ? 0 : deleted;
    }

    private List<MetricStepEntity> stepsOf(List<UUID> runIds) {
        return entities.createQuery("select s from MetricStepEntity s where s.runId in :runs",
                        MetricStepEntity.class)
                .setParameter("runs", runIds)
                .getResultList();
    }

    private static Run run(MetricRunEntity entity) {
        return new Run(entity.row(), entity.facts());
    }
}
