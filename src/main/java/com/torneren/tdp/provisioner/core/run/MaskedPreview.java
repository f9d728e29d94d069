/*
 * Reads up to a limit of rows from one table and pairs each row's original written-column values
 * with the values masking produces. It builds TableSwaps and TableMasking for the table and reads
 * every column they need. Every sampled row is fed to the swaps, and the swaps are finished before
 * any row is masked. The run control's checkpoint is called between steps and per row, so a
 * cancelled run stops the preview.
 */
package com.torneren.tdp.provisioner.core.run;

import com.torneren.tdp.provisioner.core.compile.ColumnPlan;
import com.torneren.tdp.provisioner.core.compile.TablePlan;
import com.torneren.tdp.provisioner.core.masking.AlgorithmCatalog;
import com.torneren.tdp.provisioner.core.masking.MaskingKey;
import com.torneren.tdp.provisioner.core.model.Structure;
import com.torneren.tdp.provisioner.core.plan.TableMode;
import com.torneren.tdp.provisioner.spi.Connector;
import com.torneren.tdp.provisioner.spi.Session;
import com.torneren.tdp.provisioner.spi.query.Query;
import com.torneren.tdp.provisioner.spi.query.RowStream;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Function;

/** Reads a sample of one table's rows, each with its original and masked values. */
record MaskedPreview(Connector connector, Session session, Queries queries, RunControl control) {

    record Row(List<Object> original, List<Object> masked) {
    }

    record Result(List<String> columns, List<Row> rows) {
    }

    Result sample(TablePlan table, Structure structure, AlgorithmCatalog catalog,
                  Function<String, MaskingKey> keys, int limit) {
        if (!table.getsRows())
            throw new RunException("PREVIEW_TABLE_EMPTY", "This table does not receive rows");
        List<String> columns = table.written().stream().map(ColumnPlan::name).toList();
        try (TableSwaps swaps = new TableSwaps(table, catalog, keys, control::checkpoint)) {
            var masking = new TableMasking(table, structure.table(table.id()).orElseThrow(),
                    catalog, keys, swaps);
            // Combines the written columns with the identity, masking-input and swap columns, each
            // once and in first-seen order. If the result is empty, the first column of the table
            // shape is read so the query still selects something.
            var wanted = new LinkedHashSet<>(columns);
            if (table.identity() != null) wanted.addAll(table.identity().columns());
            wanted.addAll(masking.usedColumns());
            wanted.addAll(swaps.columns());
            if (wanted.isEmpty()) wanted.add(queries.shape(table.id()).columns().getFirst().name());
            List<String> read = List.copyOf(wanted);
            // ROOT tables use their root query, and other tables read all rows. A smaller limit on
            // that query caps the sample: a limit of 50 with a filter limit of 20 reads at most 20
            // rows.
            Query filter = table.mode() == TableMode.ROOT
                    ? queries.root(table.id()) : queries.all(table.id(), read, false);
            long bound = filter.limit() == null ? limit
                    : Math.min(filter.limit(), limit);
            var sample = new Query(filter.table(), read, filter.where(), null, filter.orderBy(),
                    bound, false);
            var originals = new ArrayList<Object[]>();
            control.checkpoint();
            try (RowStream rows = connector.query(session, sample, limit)) {
                while (originals.size() < bound) {
                    control.checkpoint();
                    // Asks only for the rows still missing, so the sample never grows past bound.
                    List<Object[]> batch = rows.next((int) bound - originals.size());
                    if (batch.isEmpty()) break;
                    originals.addAll(batch);
                }
            }
            // Swaps need the whole sample before masking, so every row is added and the swaps are
            // finished first.
            if (!swaps.empty()) {
                for (Object[] row : originals) swaps.add(read, row);
                swaps.finish(originals.size());
            }
            var result = new ArrayList<Row>(originals.size());
            for (Object[] row : originals) {
                control.checkpoint();
                // Looks up each written column's position in read, because read can hold extra
                // columns in a different order.
                Object[] original = columns.stream().map(c -> row[read.indexOf(c)]).toArray();
                result.add(new Row(Arrays.asList(original),
                        Arrays.asList(masking.mask(columns, row, read, Set.of()))));
            }
            control.checkpoint();
            return new Result(columns, List.copyOf(result));
        }
    }
}
