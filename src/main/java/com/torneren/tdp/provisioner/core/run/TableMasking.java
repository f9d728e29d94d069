/*
 * Masks one table's rows column by column. The constructor resolves each written column's
 * algorithm from the catalog and binds it to the column's structure and parameters, adding a
 * consistency key when the algorithm is keyed. It also collects the columns those algorithms
 * report as used. Each row is first turned into a name-to-value map of the read columns, and swap
 * replacements from TableSwaps take precedence over the masker. mask writes columns in nulls as
 * null. write also feeds original and masked values into per-column tally counters. check hands
 * masked values to an inspector and collects masking failures instead of stopping.
 */
package com.torneren.tdp.provisioner.core.run;

import com.torneren.tdp.provisioner.core.compile.ColumnPlan;
import com.torneren.tdp.provisioner.core.compile.RuleCheck;
import com.torneren.tdp.provisioner.core.compile.TablePlan;
import com.torneren.tdp.provisioner.core.masking.AlgorithmCatalog;
import com.torneren.tdp.provisioner.core.masking.Masker;
import com.torneren.tdp.provisioner.core.masking.MaskingAlgorithm;
import com.torneren.tdp.provisioner.core.masking.MaskingException;
import com.torneren.tdp.provisioner.core.masking.MaskingKey;
import com.torneren.tdp.provisioner.core.model.Column;
import com.torneren.tdp.provisioner.core.model.Table;

import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;

final class TableMasking {
    private final TablePlan table;
    /**
     * One bound masker per written column name, built once and reused for every row.
     */
    private final Map<String, Masker> maskers = new HashMap<>();
    /**
     * Insertion-ordered union of the columns the bound algorithms report as used.
     */
    private final Set<String> usedColumns = new LinkedHashSet<>();
    private final TableSwaps swaps;
    /**
     * Empty when no tally is given, which write uses to take the plain path.
     */
    private final Map<String, ColumnTally.Counters> counters = new HashMap<>();

    TableMasking(TablePlan table, Table structure, AlgorithmCatalog catalog,
                 Function<String, MaskingKey> keys) {
        // Without swaps or a tally, every value goes through its masker.
        this(table, structure, catalog, keys, null);
    }

    TableMasking(TablePlan table, Table structure, AlgorithmCatalog catalog,
                 Function<String, MaskingKey> keys, TableSwaps swaps) {
        this(table, structure, catalog, keys, swaps, null);
    }

    TableMasking(TablePlan table, Table structure, AlgorithmCatalog catalog,
                 Function<String, MaskingKey> keys, TableSwaps swaps, ColumnTally tally) {
        this.table = table;
        this.swaps = swaps;
        if (tally != null) {
            for (final ColumnPlan c : table.written()) {
                counters.put(c.name(), tally.counters(table.id(), c.name()));
            }
        }
        for (final ColumnPlan c : table.written()) {
            final MaskingAlgorithm alg = catalog.find(c.algorithm().code(), c.algorithm().version())
                    .orElseThrow(() -> new RunException("UNKNOWN_ALGORITHM",
                            c.algorithm().code() + " is not in this provisioner"));
            // Every planned column must exist in the table structure, or orElseThrow fails.
            final Column col = structure.column(c.id()).orElseThrow();
            // Unkeyed algorithms are bound with a null key and never call the keys function.
            final MaskingKey key = alg.keyed() ? keys.apply(c.algorithm().consistencyKey()) : null;
            try {
                // Binding failures become run errors with code MASKING_ plus the reason, naming
                // the table and column.
                maskers.put(c.name(), alg.bind(RuleCheck.context(col), c.algorithm().parameters(), key));
            } catch (final MaskingException e) {
                throw new RunException("MASKING_" + e.reason(),
                        table.name() + "." + c.name() + ": " + e.getMessage());
            }
            usedColumns.addAll(alg.usedColumns(c.algorithm().parameters()));
        }
    }

    Set<String> usedColumns() {
        return usedColumns;
    }

    Object mask(String column, Object value, Map<String, Object> row) {
        // The column must be a written column, since maskers holds no others.
        final Masker m = maskers.get(column);
        try {
            // The masker sees other columns through row::get, so it reads source values, not
            // masked ones.
            return m.mask(value, row::get);
        } catch (final MaskingException e) {
            throw new RunException("MASKING_" + e.reason(),
                    table.name() + "." + column + ": " + e.getMessage());
        } catch (final ClassCastException e) {
            throw new RunException("MASKING_UNSUPPORTED_TYPE",
                    table.name() + "." + column + " has an unexpected value class");
        }
    }

    Object[] write(List<String> columns, Object[] read, List<String> readColumns, Set<String> nulls) {
        // Without tally counters this is exactly mask.
        if (counters.isEmpty()) return mask(columns, read, readColumns, nulls);
        final var row = sourceRow(read, readColumns);
        final var out = new Object[columns.size()];
        // Swaps are computed from the source row once per row, before any column is masked.
        final Map<String, Object> replacements = swaps == null
                ? Map.of() : swaps.replacements(columns, readColumns, read);
        for (int i = 0; i < out.length; i++) {
            final var c = columns.get(i);
            final Object original = row.get(c);
            final Object masked = replacements.containsKey(c)
                    ? replacements.get(c) : mask(c, original, row);
            final var n = counters.get(c);
            if (n != null) n.count(original, masked);
            out[i] = nulls.contains(c) ? null : masked;
        }
        return out;
    }

    Object[] mask(List<String> columns, Object[] read, List<String> readColumns, Set<String> nulls) {
        final var row = sourceRow(read, readColumns);
        final var out = new Object[columns.size()];
        final Map<String, Object> replacements = swaps == null
                ? Map.of() : swaps.replacements(columns, readColumns, read);
        for (int i = 0; i < out.length; i++) {
            final var c = columns.get(i);
            // Columns in nulls are written as null without calling the masker; otherwise a swap
            // replacement, if present, wins over masking.
            out[i] = nulls.contains(c) ? null : replacements.containsKey(c)
                    ? replacements.get(c) : mask(c, row.get(c), row);
        }
        return out;
    }

    void check(List<String> columns, Object[] read, List<String> readColumns,
               Map<String, SelectedMaskCheck.Failure> failures, MaskedValueCheck inspect) {
        final var row = sourceRow(read, readColumns);
        final Map<String, Object> replacements = swaps == null
                ? Map.of() : swaps.replacements(columns, readColumns, read);
        // Each column is handled on its own, so one failing column does not stop the others in the
        // row.
        for (final var column : columns) {
            try {
                final Object original = row.get(column);
                final Object masked = replacements.containsKey(column)
                        ? replacements.get(column) : mask(column, original, row);
                inspect.value(column, original, masked);
            } catch (final RunException failure) {
                // Only masking failures are collected; any other run error propagates.
                if (!failure.code().startsWith("MASKING_")) throw failure;
                // Each column keeps its first failure's message while the count rises, so three
                // failing rows give count 3 with the first row's message.
                failures.compute(column, (name, previous) -> previous == null
                        ? new SelectedMaskCheck.Failure(1L, failure.getMessage())
                        : new SelectedMaskCheck.Failure(previous.count() + 1L, previous.message()));
            }
        }
    }

    /**
     * Pairs names with values by position, so read must hold at least as many values as
     * readColumns; a repeated name keeps its last value.
     */
    private static Map<String, Object> sourceRow(Object[] read, List<String> readColumns) {
        final var row = new HashMap<String, Object>();
        for (int i = 0; i < readColumns.size(); i++) {
            row.put(readColumns.get(i), read[i]);
        }
        return row;
    }

    /**
     * Receives each column's original and masked value during check; SelectedPrivacyCheck.value
     * has this shape.
     */
    @FunctionalInterface
    interface MaskedValueCheck {
        void value(String column, Object original, Object masked);
    }
}
