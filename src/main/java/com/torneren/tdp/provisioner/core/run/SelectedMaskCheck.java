/*
 * Re-reads a table's selected source rows, recomputes their masked values and runs several checks
 * on each one. `check` chooses the columns that some check needs. It streams the rows through
 * `selected`, which keeps only rows the row store selected. It then passes each masked value to
 * the connector, the conversion overrides, the counters, the privacy check and two batching
 * buffers. When any chosen column uses a swap algorithm, a first full pass fills `TableSwaps` and
 * the second pass does the masking. Batches still buffered are flushed after both passes, and
 * their outcomes come back in one `Result`.
 */
package com.torneren.tdp.provisioner.core.run;

import com.torneren.tdp.dbmodel.types.ConversionException;
import com.torneren.tdp.dbmodel.types.ValueConversion;
import com.torneren.tdp.dbmodel.types.ValueType;
import com.torneren.tdp.provisioner.core.compile.ColumnPlan;
import com.torneren.tdp.provisioner.core.compile.RowIdentity;
import com.torneren.tdp.provisioner.core.compile.TablePlan;
import com.torneren.tdp.provisioner.core.masking.AlgorithmCatalog;
import com.torneren.tdp.provisioner.core.masking.MaskingKey;
import com.torneren.tdp.provisioner.core.masking.algorithms.Swap;
import com.torneren.tdp.provisioner.core.model.Structure;
import com.torneren.tdp.provisioner.core.plan.TableMode;
import com.torneren.tdp.provisioner.core.select.IdentityEncoder;
import com.torneren.tdp.provisioner.core.select.RowStore;
import com.torneren.tdp.provisioner.core.select.SelectedRows;
import com.torneren.tdp.provisioner.spi.Connector;
import com.torneren.tdp.provisioner.spi.ConnectorException;
import com.torneren.tdp.provisioner.spi.Session;
import com.torneren.tdp.provisioner.spi.model.ColumnShape;
import com.torneren.tdp.provisioner.spi.query.Query;
import com.torneren.tdp.provisioner.spi.query.RowStream;
import com.torneren.tdp.provisioner.spi.target.NativeMaskCheck;
import com.torneren.tdp.provisioner.spi.target.PartitionCheck;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;
import java.util.function.Function;

/**
 * Regenerates selected-row deterministic masks and checks the masked values.
 *
 * @param connector connector used for reading and value checks
 * @param session connector session
 * @param queries source query shapes and row queries
 * @param store in-memory selected-row stores
 * @param encoder selected-row identity encoder
 * @param settings run settings providing fetch and batch sizes
 * @param control run control used for cancellation checkpoints
 */
record SelectedMaskCheck(Connector connector, Session session, Queries queries,
                         RowStore store, IdentityEncoder encoder,
                         RunSettings settings, RunControl control) {

    /**
     * Per-column failure summary: how many values failed and the message reported for them.
     */
    record Failure(long count, String message) { }

    /**
     * Column failures, privacy outcomes, and the total that the partition check reported as
     * unroutable.
     */
    record Result(Map<String, Failure> failures, List<CheckResult> privacy, long unroutable) { }

    /** Re-reads the selected rows, regenerates their masks and checks the masked values. */
    Result check(TablePlan table, Structure structure, AlgorithmCatalog catalog,
                 Function<String, MaskingKey> keys, long expected, boolean validateAll,
                 MaskingChecks policy, CounterChecks counters,
                 PartitionCheck partition, NativeMaskCheck nativeCheck,
                 Map<String, ValueConversion.Target> overrides) {
        SelectedPrivacyCheck privacy = new SelectedPrivacyCheck(table, policy, encoder);
        Map<String, ColumnShape> shape = new HashMap<>();
        for (ColumnShape column : queries.shape(table.id()).columns()) {
            shape.put(column.name(), column);
        }
        // Caps the check batch at 256 rows; for example writeBatch 10_000 gives 256, and
        // writeBatch 100 gives 100.
        int batchSize = Math.min(settings.writeBatch(), 256);
        // A one-element array, so the lambda below can add to a counter it captures.
        long[] unroutable = { 0 };
        // When partition is null, positions stays empty and endRow never buffers a row, so this
        // lambda, which dereferences partition, never runs; the same holds for nativeCheck below.
        MaskedBatch routing = new MaskedBatch(partition == null ? List.of() : partition.columns(),
                batchSize, rows -> unroutable[0] += partition.unroutable(rows));
        MaskedBatch nativeRows = new MaskedBatch(nativeCheck == null ? List.of()
                : nativeCheck.columns(), batchSize, rows -> nativeCheck.check(rows));
        // Keeps a written column only if some observer needs it, or it is date-shifted, or it is
        // masked and either every masked column is validated or it is a text enum.
        List<String> columns = table.written().stream()
                .filter(column -> privacy.includes(column.id())
                        || counters.includes(table.id(), column.name())
                        || routing.includes(column.name())
                        || nativeRows.includes(column.name())
                        || overrides.containsKey(column.name())
                        || "DATE_SHIFT".equals(column.algorithm().code())
                        || column.masked() && (validateAll || scalarEnum(shape.get(column.name()))))
                .map(ColumnPlan::name).toList();
        // Returns early without reading the source, though privacy results are still returned.
        if (expected == 0 || columns.isEmpty()) {
            return new Result(Map.of(), privacy.results(), 0);
        }
        Map<String, Failure> failures = new LinkedHashMap<>();
        // True if any chosen column's algorithm resolves in the catalog to a Swap; an algorithm
        // not found becomes null, which is never an instance.
        boolean validateSwap = table.written().stream()
                .anyMatch(column -> columns.contains(column.name())
                        && catalog.find(column.algorithm().code(), column.algorithm().version())
                        .orElse(null) instanceof Swap);
        // Java allows a null resource here; close is then skipped.
        try (TableSwaps swaps = validateSwap
                ? new TableSwaps(table, catalog, keys, control::checkpoint) : null) {
            TableMasking masking = new TableMasking(table,
                    structure.table(table.id()).orElseThrow(), catalog, keys, swaps);
            // The insertion-ordered set puts the chosen columns first and drops duplicates among
            // identity, masking-input and swap columns.
            Set<String> wanted = new LinkedHashSet<>(columns);
            if (table.identity() != null) {
                wanted.addAll(table.identity().columns());
            }
            wanted.addAll(masking.usedColumns());
            if (swaps != null) {
                wanted.addAll(swaps.columns());
            }
            // One fixed column order serves as the query projection and as the index lookup in
            // `selected`.
            List<String> read = List.copyOf(wanted);
            // The swap pass reads every selected row, and finish gets the expected row count,
            // before the checking pass begins.
            if (swaps != null && !swaps.empty()) {
                selected(table, read, row -> swaps.add(read, row));
                swaps.finish(expected);
            }
            selected(table, read, row -> {
                routing.startRow();
                nativeRows.startRow();
                // Each masked value must pass the connector's check and any override conversion
                // before it reaches the observers; either failure aborts the run with a
                // RunException.
                masking.check(columns, row, read, failures, (column, original, masked) -> {
                    try {
                        connector.checkMaskedValue(shape.get(column), masked);
                    } catch (ConnectorException error) {
                        throw new RunException("MASKING_" + error.code(),
                                table.name() + "." + column + ": " + error.getMessage());
                    }
                    ValueConversion.Target override = overrides.get(column);
                    if (override != null) {
                        try {
                            ValueConversion.convert(masked, override);
                        } catch (ConversionException error) {
                            throw new RunException(error.code().name(), error.getMessage());
                        }
                    }
                    routing.value(column, masked);
                    nativeRows.value(column, masked);
                    counters.value(table.id(), column, masked);
                    privacy.value(column, original, masked);
                });
                routing.endRow();
                nativeRows.endRow();
                privacy.endRow();
            });
        }
        // Sends the rows still buffered, fewer than a full batch, after the stream and swaps are
        // closed.
        routing.flush();
        nativeRows.flush();
        return new Result(failures, privacy.results(), unroutable[0]);
    }

    /**
     * Throws if the column is missing from the shape map, because `column.type()` is called on
     * null.
     */
    private static boolean scalarEnum(ColumnShape column) {
        return column.type() == ValueType.TEXT && column.semantics() != null
                && column.semantics().enumLabels() != null;
    }

    /**
     * Buffers rows of masked values for a fixed list of columns and hands full batches to a
     * checker.
     */
    private static final class MaskedBatch {
        private final Map<String, Integer> positions = new LinkedHashMap<>();
        private final int batchSize;
        private final Consumer<List<Object[]>> check;
        private final List<Object[]> rows = new ArrayList<>();
        private Object[] row;
        private int valueCount;

        /**
         * Each column's list position becomes its slot index in every buffered row.
         */
        MaskedBatch(List<String> columns, int batchSize, Consumer<List<Object[]>> check) {
            for (String column : columns) {
                positions.put(column, positions.size());
            }
            this.batchSize = batchSize;
            this.check = check;
        }

        boolean includes(String column) {
            return positions.containsKey(column);
        }

        /**
         * Must be called before value() for each row; with no tracked columns the row stays null
         * and nothing is buffered.
         */
        void startRow() {
            row = positions.isEmpty() ? null : new Object[positions.size()];
            valueCount = 0;
        }

        /**
         * Ignores columns this batch does not track.
         */
        void value(String column, Object value) {
            Integer position = positions.get(column);
            if (position == null) {
                return;
            }
            row[position] = value;
            valueCount++;
        }

        /**
         * Buffers the row only when the count of values recorded equals the tracked-column count;
         * a row with one of two tracked columns masked is dropped.
         */
        void endRow() {
            if (row == null || valueCount != row.length) {
                return;
            }
            rows.add(row);
            if (rows.size() >= batchSize) {
                flush();
            }
        }

        /**
         * The checker gets the live list, which is cleared right after it returns.
         */
        void flush() {
            if (rows.isEmpty()) {
                return;
            }
            check.accept(rows);
            rows.clear();
        }
    }

    /**
     * Streams every source row of the table, or only the stored selection. For any mode other than
     * ALL_ROWS, the table must have an identity.
     */
    private void selected(TablePlan t, List<String> columns, Consumer<Object[]> sink) {
        boolean all = t.mode() == TableMode.ALL_ROWS;
        // For row-address identity, the address is read from the last position of each row.
        boolean address = !all && t.identity().kind() == RowIdentity.ROW_ADDRESS;
        boolean copies = !all && t.identity().kind() == RowIdentity.ROW_CONTENT;
        Query query = queries.all(t.id(), columns, address);
        SelectedRows selected = all ? null : store.table(t.id());
        try (SelectedRows taken = copies
                     ? new SelectedRows(true, control::checkpoint) : null;
             RowStream stream = connector.query(session, query, settings.fetchSize())) {
            // Reused for every row; the encoder writes the two-part key into it.
            long[] key = new long[2];
            for (List<Object[]> batch = stream.next(settings.fetchSize());
                 !batch.isEmpty();
                 batch = stream.next(settings.fetchSize())) {
                // Checks for cancellation once per fetched batch, not once per row.
                control.checkpoint();
                for (Object[] row : batch) {
                    if (!all) {
                        // Collects the identity values by looking up each identity column's index
                        // in the projection.
                        Object[] identity = address
                                ? new Object[] { row[row.length - 1] }
                                : t.identity().columns().stream()
                                .map(column -> row[columns.indexOf(column)]).toArray();
                        encoder.encode(t.identity().encoding(), identity, key);
                        if (copies) {
                            // With content identity, duplicate rows are limited to the stored copy
                            // count; when allowed is 2 and three identical rows arrive, the third
                            // raises taken to 3 and is skipped.
                            int allowed = selected.copies(key[0], key[1]);
                            if (allowed == 0 || taken.increment(key[0], key[1]) > allowed) {
                                continue;
                            }
                        } else if (!selected.contains(key[0], key[1])) {
                            continue;
                        }
                    }
                    sink.accept(row);
                }
            }
        }
    }
}
