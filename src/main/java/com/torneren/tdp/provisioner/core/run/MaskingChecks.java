package com.torneren.tdp.provisioner.core.run;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * Validation rules evaluated on the masked target rows.
 *
 * @param mustChange    columns whose values must change
 * @param forbiddenText per column, text that must not remain in the masked values
 * @param combinations  column combinations whose value groups are checked against a minimum size
 * @param maxGroups     limit on groups, from 1 to 100000
 */
public record MaskingChecks(
        Set<UUID> mustChange,
        Map<UUID, Set<String>> forbiddenText,
        List<Combination> combinations,
        int maxGroups) {

    /**
     * maxGroups is 1 because 0 is outside the allowed range.
     */
    public static final MaskingChecks NONE =
            new MaskingChecks(Set.of(), Map.of(), List.of(), 1);

    /**
     * @param minimum smallest allowed number of rows sharing one value combination, at least 2
     */
    public record Combination(UUID tableId, List<UUID> columns, int minimum) {
        public Combination {
            columns = List.copyOf(columns);
            // The checks run on the copy. A null column list or element throws before the checks
            // run.
            if (tableId == null || columns.size() < 2 || columns.size() > 10
                    || Set.copyOf(columns).size() != columns.size() || minimum < 2)
                throw new IllegalArgumentException("A combination needs a table, 2 to 10 different"
                        + " columns and a minimum of at least 2");
        }
    }

    public MaskingChecks {
        mustChange = mustChange == null ? Set.of() : Set.copyOf(mustChange);
        forbiddenText = forbiddenText == null ? Map.of() : Map.copyOf(forbiddenText);
        combinations = combinations == null ? List.of() : List.copyOf(combinations);
        // maxGroups must be 1 to 100000, with at most ten combinations. Null collections become
        // empty.
        if (maxGroups < 1 || maxGroups > 100_000 || combinations.size() > 10)
            throw new IllegalArgumentException(
                    "Masking checks allow up to ten combinations and 100000 groups");
    }
}
