package com.torneren.tdp.provisioner.core.ports;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

/** Stored values of a table's columns, row by row; each cell notes whether it was cut short. */
public record StoredSample(UUID runId, List<UUID> columnIds,
                           List<List<Cell>> rows) {
    public record Cell(String text, boolean cut) {}

    public StoredSample {
        columnIds = List.copyOf(columnIds);
        var export = new java.util.ArrayList<List<Cell>>();
        // Each row is copied before wrapping, so later edits to the caller's lists never show
        // through. Null cells stay allowed inside a row.
        for (var row : rows) export.add(java.util.Collections.unmodifiableList(
                new java.util.ArrayList<>(row)));
        rows = List.copyOf(export);
    }

    public static StoredSample none() {
        // The empty sample belongs to no run, so its runId is null.
        return new StoredSample(null, List.of(), List.of());
    }
}
