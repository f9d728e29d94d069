/*
 * Tallies three things over one table's written columns: masked values equal to a non-null
 * original, masked text found in a per-column forbidden set, and value combinations seen fewer
 * times than a minimum. The constructor picks the columns each check watches. For each row the
 * caller passes every column through value and then calls endRow, which feeds the buffered row
 * into each combination group and clears it. Each group hashes its values into 128-bit signatures,
 * so its memory grows with distinct combinations rather than rows, capped by the policy's group
 * limit. results turns the counters into one entry per watched column check and one per
 * combination.
 */
package com.torneren.tdp.provisioner.core.run;

import com.torneren.tdp.provisioner.core.compile.ColumnPlan;
import com.torneren.tdp.provisioner.core.compile.Encoding;
import com.torneren.tdp.provisioner.core.compile.TablePlan;
import com.torneren.tdp.provisioner.core.select.IdentityEncoder;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

final class SelectedPrivacyCheck {
    private final TablePlan table;
    private final MaskingChecks policy;
    private final IdentityEncoder encoder;
    private final Map<String, UUID> columns = new HashMap<>();
    private final Set<UUID> included = new HashSet<>();
    private final Map<UUID, Long> unchanged = new HashMap<>();
    private final Map<UUID, Long> forbidden = new HashMap<>();
    private final List<Group> groups = new ArrayList<>();
    private final Map<UUID, Object> row = new HashMap<>();

    SelectedPrivacyCheck(TablePlan table, MaskingChecks policy, IdentityEncoder encoder) {
        this.table = table;
        this.policy = policy;
        this.encoder = encoder;
        // Set of written column ids, used below to reject a combination that names a column this
        // table does not write.
        var written = table.written().stream().map(ColumnPlan::id).collect(Collectors.toSet());
        for (var column : table.written()) {
            columns.put(column.name(), column.id());
            // Counters start at zero so results reports every watched column, even one that never
            // matched.
            if (policy.mustChange().contains(column.id())) unchanged.put(column.id(), 0L);
            if (policy.forbiddenText().containsKey(column.id())) forbidden.put(column.id(), 0L);
        }
        included.addAll(unchanged.keySet());
        included.addAll(forbidden.keySet());
        for (var spec : policy.combinations()) {
            // Combinations for other tables are skipped, so one policy can be shared by every
            // table's check.
            if (!table.id().equals(spec.tableId())) continue;
            if (!written.containsAll(spec.columns())) {
                throw new RunException("PRIVACY_CHECK_COLUMNS",
                        "A privacy combination includes a column that is not written in " + table.name());
            }
            included.addAll(spec.columns());
            groups.add(new Group(spec));
        }
    }

    boolean includes(UUID column) {
        return included.contains(column);
    }

    void value(String name, Object original, Object masked) {
        var id = columns.get(name);
        // A null original is never counted; deepEquals also compares arrays, such as byte arrays,
        // by content.
        if (unchanged.containsKey(id) && original != null && Objects.deepEquals(original, masked)) {
            unchanged.merge(id, 1L, Long::sum);
        }
        if (masked instanceof String text && forbidden.containsKey(id)
                && policy.forbiddenText().get(id).contains(text)) {
            forbidden.merge(id, 1L, Long::sum);
        }
        // Values are buffered only when some combination exists, and only for included columns. A
        // combination column not passed for a row reads as null in the groups.
        if (!groups.isEmpty() && included.contains(id)) row.put(id, masked);
    }

    void endRow() {
        // Must follow the value calls for the row; clearing afterwards keeps one row's values out
        // of the next.
        for (var group : groups) group.add(row, encoder, policy.maxGroups(), table.name().toString());
        row.clear();
    }

    List<CheckResult> results() {
        var results = new ArrayList<CheckResult>();
        for (var column : table.written()) {
            var name = table.name() + "." + column.name();
            if (unchanged.containsKey(column.id())) results.add(CheckResult.of("MASKING_UNCHANGED",
                    column.id(), name, 0L, unchanged.get(column.id())));
            if (forbidden.containsKey(column.id())) results.add(CheckResult.of("MASKING_FORBIDDEN",
                    column.id(), name, 0L, forbidden.get(column.id())));
        }
        for (var group : groups) {
            // The label lists the combination's columns in written order, so table t with columns
            // a and b and minimum 5 gives t (a, b, minimum 5).
            var name = table.name() + " (" + table.written().stream()
                    .filter(column -> group.spec.columns().contains(column.id()))
                    .map(ColumnPlan::name)
                    .collect(Collectors.joining(", "))
                    + ", minimum " + group.spec.minimum() + ")";
            results.add(CheckResult.of("MASKING_RARE_COMBINATION", table.id(), name, 0L, group.rare()));
        }
        return results;
    }

    /**
     * The two 64-bit halves of a combination's 128-bit hash, used as a map key.
     */
    private record Signature(long high, long low) {
    }

    private static final class Group {
        private final MaskingChecks.Combination spec;
        private final Map<Signature, Integer> counts = new HashMap<>();
        /**
         * Output buffer for the encoder, reused and overwritten on each add.
         */
        private final long[] key = new long[2];

        private Group(MaskingChecks.Combination spec) {
            this.spec = spec;
        }

        void add(Map<UUID, Object> row, IdentityEncoder encoder, int limit, String table) {
            // Values follow the combination's column order, so equal rows give equal value arrays.
            var values = spec.columns().stream().map(row::get).toArray();
            encoder.encode(Encoding.HASH_128, values, key);
            var signature = new Signature(key[0], key[1]);
            // Only a new signature can break the limit. With a limit of 1000 and 1000 distinct
            // combinations counted, a repeat is still counted, but a 1001st distinct one throws.
            if (counts.size() >= limit && !counts.containsKey(signature)) {
                throw new RunException("PRIVACY_CHECK_LIMIT",
                        "A combination exceeded the group limit in " + table);
            }
            // Counts stop growing at the minimum; only whether a combination is rare matters.
            counts.compute(signature, (k, count) -> count == null ? 1
                    : count < spec.minimum() ? count + 1 : count);
        }

        long rare() {
            // Counts the distinct combinations still below the minimum; with minimum 3 and capped
            // counts 1, 3 and 2 this returns 2.
            return counts.values().stream().filter(count -> count < spec.minimum()).count();
        }
    }
}
