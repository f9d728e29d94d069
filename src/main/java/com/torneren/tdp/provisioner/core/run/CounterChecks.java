/*
 * Works out the value each bounded target sequence must restart at after the load, and throws a
 * RunException if the target cannot take that value. The constructor reads the source and target
 * sequence states and seeds each counter from the source's next value and any key-range ends. It
 * also maps each table and column to the counters they feed. value then raises or lowers a counter
 * for each written value, and check compares every final value against the target's range.
 */
package com.torneren.tdp.provisioner.core.run;

import com.torneren.tdp.provisioner.core.compile.ExecutionPlan;
import com.torneren.tdp.provisioner.core.compile.SequencePlan;
import com.torneren.tdp.provisioner.spi.Connector;
import com.torneren.tdp.provisioner.spi.Session;
import com.torneren.tdp.provisioner.spi.target.SequenceRef;
import com.torneren.tdp.provisioner.spi.target.SequenceState;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Tracks the value each target sequence must restart at, from the values written to the columns
 * it feeds, and checks that the target sequence accepts it.
 */
final class CounterChecks {

    private static final class Counter {
        final SequenceRef ref;
        final SequenceState source;
        final SequenceState target;
        BigInteger next;

        Counter(SequenceRef ref, SequenceState source, SequenceState target) {
            this.ref = ref;
            this.source = source;
            this.target = target;
            this.next = source.next();
        }
    }

    private final Map<UUID, Map<String, List<Counter>>> fed = new LinkedHashMap<>();
    private final List<Counter> counters = new ArrayList<>();

    CounterChecks(ExecutionPlan plan, Connector connector, Session source, Session target,
                  TargetSchemas schemas) {
        this(plan, connector, connector, source, target, schemas);
    }

    CounterChecks(ExecutionPlan plan, Connector sourceConnector, Connector connector,
                  Session source, Session target, TargetSchemas schemas) {
        // Without a target session, fed and counters stay empty. includes then returns false and
        // check does nothing.
        if (target == null) return;
        for (SequencePlan s : plan.sequences()) {
            SequenceRef ref = schemas.counter(s.ref());
            SequenceState current = connector.sequence(target, ref);
            // A target sequence with neither a minimum nor a maximum gets no counter, so the
            // columns it feeds are never tracked.
            if (current.minimum() == null && current.maximum() == null) continue;
            var counter = new Counter(ref, sourceConnector.sequence(source, s.ref()), current);
            // Both sides must step by the same amount, because the restart value is derived with
            // the source increment.
            if (!counter.source.increment().equals(current.increment()))
                throw new RunException("SEQUENCE_INCREMENT_MISMATCH", "Target sequence " + ref
                        + " increments by " + current.increment()
                        + "; the source increments by " + counter.source.increment());
            counters.add(counter);
            for (SequencePlan.Fed column : s.fed()) {
                // A fed column's key-range end can raise the starting value to one past that end.
                // The same counter is registered under every column it feeds, so a single written
                // value can move several counters.
                counter.next = nextAfter(counter.source, counter.next, null, column.keyRangeEnd());
                fed.computeIfAbsent(column.table(), ignored -> new LinkedHashMap<>())
                    .computeIfAbsent(column.column(), ignored -> new ArrayList<>())
                    .add(counter);
            }
        }
    }

    boolean includes(UUID table, String column) {
        Map<String, List<Counter>> columns = fed.get(table);
        return columns != null && columns.containsKey(column);
    }

    void value(UUID table, String column, Object value) {
        Map<String, List<Counter>> columns = fed.get(table);
        if (columns == null || value == null) return;
        List<Counter> readers = columns.get(column);
        if (readers == null) return;
        for (Counter counter : readers)
            counter.next = nextAfter(counter.source, counter.next, value, null);
    }

    void check() {
        for (Counter counter : counters) check(counter.ref, counter.target, counter.next);
    }

    static void check(SequenceRef ref, SequenceState state, BigInteger next) {
        if (!state.accepts(next))
            throw new RunException("SEQUENCE_OUT_OF_RANGE", "Target sequence " + ref
                    + " cannot restart at " + next + ". Allowed values are "
                    + state.minimum() + " to " + state.maximum());
    }

    static BigInteger nextAfter(SequenceState source, BigInteger next, Object value,
                                BigInteger keyRangeEnd) {
        if (value != null) {
            // A zero increment is treated as one. For example, ascending with increment 5 and next
            // 101: a value of 120 gives candidate 125, so next becomes 125, while a value of 90
            // gives 95 and next stays 101. A descending sequence keeps the smaller value instead.
            BigInteger step = source.increment().signum() == 0 ? BigInteger.ONE : source.increment();
            BigInteger candidate = Load.integer(value).add(step);
            next = source.descending() ? next.min(candidate) : next.max(candidate);
        }
        if (keyRangeEnd != null && !source.descending())
            next = next.max(keyRangeEnd.add(BigInteger.ONE));
        return next;
    }
}
