package com.torneren.tdp.shared.metrics;

import java.time.Instant;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Summed measures of a run. A {@link Sum} is stored per key; {@link #domains} groups the sums
 * without an object into the domain, step and part breakdown readers show.
 */
public final class StepSums {

    /** The step whose time is the whole domain (a phase's total timer). */
    public static final String TOTAL = "TOTAL";

    private StepSums() {
    }

    /**
     * Summed measures. rows and items are null while no measure carried them.
     */
    public record Counts(long calls, long totalMs, long maxMs, Long rows, Long items, long failures) {

        public static final Counts ZERO = new Counts(0, 0, 0, null, null, 0);

        /** Both sums added; the maximum is the larger one. */
        public Counts plus(Counts other) {
            return new Counts(calls + other.calls, totalMs + other.totalMs, Math.max(maxMs, other.maxMs),
                    add(rows, other.rows), add(items, other.items), failures + other.failures);
        }

        private static Long add(Long a, Long b) {
            if (a == null) {
                return b;
            }
            return b == null ? a : Long.valueOf(a + b);
        }
    }

    /** The sums stored under one key, with the first start and last end of its measures. */
    public record Sum(StepKey key, Counts counts, Instant firstStartedAt, Instant lastFinishedAt) {
    }

    public record Part(String part, Counts counts) {
    }

    /** A step over all its parts, and the parts that were named. */
    public record Step(String step, Counts counts, List<Part> parts) {
    }

    /**
     * A domain's time is its TOTAL step when it has one, else the sum of its steps. otherMs is the
     * part of TOTAL no other step accounts for, never below zero.
     */
    public record Domain(String domain, long totalMs, long otherMs, Instant firstStartedAt,
            Instant lastFinishedAt, List<Step> steps) {
    }

    /**
     * Groups sums into domains, ordered by first start, then name; steps likewise; parts by name.
     * Sums with an object are left out, since the object-free sums already hold every measure.
     */
    public static List<Domain> domains(Collection<Sum> sums) {
        Map<String, Map<String, List<Sum>>> byDomain = new TreeMap<>();
        for (Sum sum : sums) {
            if (sum.key().objectId() == null) {
                byDomain.computeIfAbsent(sum.key().domain(), d -> new TreeMap<>())
                        .computeIfAbsent(sum.key().step(), s -> new ArrayList<>()).add(sum);
            }
        }
        List<Domain> domains = new ArrayList<>();
        byDomain.forEach((domain, steps) -> {
            List<Timed> timed = steps.entrySet().stream().map(e -> step(e.getKey(), e.getValue()))
                    .sorted(Comparator.comparing(Timed::first, Comparator.nullsLast(Comparator.naturalOrder())))
                    .toList();
            Long total = null;
            long stepsMs = 0;
            for (Timed t : timed) {
                if (t.step().step().equals(TOTAL)) {
                    total = t.step().counts().totalMs();
                } else {
                    stepsMs += t.step().counts().totalMs();
                }
            }
            domains.add(new Domain(domain, total == null ? stepsMs : total,
                    total == null ? 0 : Math.max(0, total - stepsMs),
                    timed.stream().map(Timed::first).reduce(null, StepSums::min),
                    timed.stream().map(Timed::last).reduce(null, StepSums::max),
                    timed.stream().map(Timed::step).toList()));
        });
        domains.sort(Comparator.comparing(Domain::firstStartedAt, Comparator.nullsLast(Comparator.naturalOrder())));
        return List.copyOf(domains);
    }

    /** A step with the first start and last end of its measures. */
    private record Timed(Step step, Instant first, Instant last) {
    }

    private static Timed step(String step, List<Sum> sums) {
        Counts counts = Counts.ZERO;
        Instant first = null;
        Instant last = null;
        Map<String, Counts> parts = new TreeMap<>();
        for (Sum sum : sums) {
            counts = counts.plus(sum.counts());
            first = min(first, sum.firstStartedAt());
            last = max(last, sum.lastFinishedAt());
            if (sum.key().part() != null) {
                parts.merge(sum.key().part(), sum.counts(), Counts::plus);
            }
        }
        var parted = parts.entrySet().stream().map(p -> new Part(p.getKey(), p.getValue())).toList();
        return new Timed(new Step(step, counts, parted), first, last);
    }

    private static Instant min(Instant a, Instant b) {
        return a == null ? b : b == null || a.isBefore(b) ? a : b;
    }

    private static Instant max(Instant a, Instant b) {
        return a == null ? b : b == null || a.isAfter(b) ? a : b;
    }
}
