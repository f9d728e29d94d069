/*
 * Serves the row-trace reads of a run. One returns the first 100 stored traces of a table in
 * ordinal order, and the other follows one row back through its chain of cause rows. Both call
 * runs.get(runId) before touching the trace store. Both turn each RunTraceEntity into the same
 * RowInclusion view through view().
 */
package com.torneren.tdp.provisioner.app.api;

import com.torneren.tdp.provisioner.app.service.ProvisionerException;
import com.torneren.tdp.provisioner.app.service.RunService;
import com.torneren.tdp.provisioner.app.store.Repositories;
import com.torneren.tdp.provisioner.app.store.RunTraceEntity;
import com.torneren.tdp.provisioner.core.run.RowTrace;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import org.springframework.boot.autoconfigure.condition.ConditionalOnWebApplication;
import org.springframework.data.domain.PageRequest;
import org.springframework.web.bind.annotation.RestController;

@RestController
@ConditionalOnWebApplication
class RowTracesController implements RowTracesApi {

  private final RunService runs;
  private final Repositories.RunTraces traces;

  RowTracesController(RunService runs, Repositories.RunTraces traces) {
    this.runs = runs;
    this.traces = traces;
  }

  @Override
  public List<Views.RowInclusion> rows(UUID runId, UUID tableId) {
    // The result is discarded; the call is made for its effect before any trace is read.
    runs.get(runId);
    // Only page 0 of size 100 is read, so a table with more traced rows shows just its first 100
    // by ordinal.
    return traces.findByRunIdAndTableIdOrderByOrdinal(runId, tableId, PageRequest.of(0, 100)).stream()
        .map(this::view)
        .toList();
  }

  @Override
  public List<Views.RowInclusion> trace(UUID runId, UUID rowId) {
    runs.get(runId);
    List<Views.RowInclusion> chain = new ArrayList<>();
    Set<UUID> seen = new HashSet<>();
    UUID id = rowId;
    // The walk stops at a row with no cause, at a row id already visited, or after 10,000 entries.
    // For example, if A is caused by B and B by A, the chain is [A, B], and the second visit to A
    // ends the loop.
    while (id != null && seen.add(id) && chain.size() < 10_000) {
      // A cause row missing from this run fails the whole call with not found rather than
      // returning a partial chain.
      RunTraceEntity row = traces.findByRunIdAndId(runId, id).orElseThrow(() -> ProvisionerException.notFound("Row trace"));
      chain.add(view(row));
      id = row.trace().causeRowId();
    }
    return List.copyOf(chain);
  }

  private Views.RowInclusion view(RunTraceEntity entity) {
    RowTrace r = entity.trace();
    return new Views.RowInclusion(r.rowId(), r.tableId(), r.ordinal(), r.reason(), r.linkId(), r.causeRowId());
  }
}
