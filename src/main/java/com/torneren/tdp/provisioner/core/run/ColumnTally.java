/*
 * Counts, per table and column, how each written value compares with its original, then turns
 * those counts into per-column statistics. Loader threads call counters to get one shared Counters
 * object per column and call count on it for each row. stats walks the plan's load order and joins
 * the counts with each column's algorithm, key and protection class. Written columns that never
 * received a value still appear, with every count zero.
 */
package com.torneren.tdp.provisioner.core.run;

import com.torneren.tdp.data.text.TextForms;
import com.torneren.tdp.provisioner.core.compile.ColumnPlan;
import com.torneren.tdp.provisioner.core.compile.ExecutionPlan;
import com.torneren.tdp.provisioner.core.compile.TablePlan;
import com.torneren.tdp.provisioner.core.masking.AlgorithmCatalog;
import com.torneren.tdp.provisioner.core.masking.MaskingAlgorithm;
import com.torneren.tdp.provisioner.core.masking.MaskingKey;
import com.torneren.tdp.provisioner.core.masking.Protection;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.LongAdder;
import java.util.function.Function;

/** What happened to each written column, counted as rows pass through the loader. */
final class ColumnTally {

    /** Counters for one column, safe to update from several threads. */
    static final class Counters {
        final LongAdder written = new LongAdder();
        final LongAdder nulls = new LongAdder();
        final LongAdder emptyKept = new LongAdder();
        final LongAdder changed = new LongAdder();
        final LongAdder unchanged = new LongAdder();

        /**
         * Each call adds one to written and exactly one other bucket. Both null goes to nulls.
         * Values that differ under deepEquals go to changed, and arrays compare by content. An
         * equal string that TextForms.blank accepts goes to emptyKept, and any other equal pair
         * goes to unchanged. A null original with a non-null written value counts as changed.
         */
        void count(Object original, Object written) {
            this.written.increment();
            if (original == null && written == null) nulls.increment();
            else if (!Objects.deepEquals(original, written)) changed.increment();
            else if (original instanceof String s && TextForms.blank(s)) emptyKept.increment();
            else unchanged.increment();
        }
    }

    private record Key(UUID table, String column) {
    }

    private final Map<Key, Counters> counters = new ConcurrentHashMap<>();

    Counters counters(UUID table, String column) {
        // computeIfAbsent on the concurrent map hands every thread the same Counters for a table
        // and column, so the first increments from racing threads are not split across two
        // objects.
        return counters.computeIfAbsent(new Key(table, column), k -> new Counters());
    }

    List<ColumnStats> stats(ExecutionPlan plan, AlgorithmCatalog catalog, Function<String, MaskingKey> keys) {
        var out = new ArrayList<ColumnStats>();
        for (UUID id : plan.loadOrder()) {
            TablePlan t = plan.table(id);
            if (!t.getsRows()) continue;
            for (ColumnPlan c : t.written()) {
                Counters n = counters.get(new Key(id, c.name()));
                MaskingAlgorithm alg = catalog.find(c.algorithm().code(), c.algorithm().version()).orElse(null);
                // A key name is reported only when the catalog finds the algorithm and marks it
                // keyed. An algorithm missing from the catalog leaves key and protection null
                // instead of failing.
                String keyName = alg != null && alg.keyed() ? c.algorithm().consistencyKey() : null;
                MaskingKey key = keyName == null ? null : keys.apply(keyName);
                Protection.ProtectionClass protection = alg == null ? null : alg.protection().protectionClass();
                out.add(new ColumnStats(id, t.name(), c.id(), c.name(),
                        c.algorithm().code(), c.algorithm().version(), keyName, key == null ? null : key.id(),
                        protection,
                        n == null ? 0 : n.written.sum(), n == null ? 0 : n.nulls.sum(),
                        n == null ? 0 : n.emptyKept.sum(), n == null ? 0 : n.changed.sum(),
                        n == null ? 0 : n.unchanged.sum()));
            }
        }
        return List.copyOf(out);
    }
}
