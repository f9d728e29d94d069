package com.torneren.tdp.provisioner.app.api;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.responses.ApiResponse;
import io.swagger.v3.oas.annotations.responses.ApiResponses;
import io.swagger.v3.oas.annotations.tags.Tag;

import java.util.List;
import java.util.UUID;

import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;

/**
 * Why rows of a run were kept: each traced row with the link and row that brought it in. Both
 * reads fall under the Viewer rule for GET /api/v1/**.
 */
@Tag(name = "Runs", description = "Runs and dry runs of plan versions, with their tables, links, "
    + "checks and log. Reads need Viewer.")
interface RowTracesApi {

  /**
   * Only the first 100 traced rows by ordinal are returned; there is no further page.
   */
  @Operation(
      summary = "The traced rows of one table of a run",
      description = "The first 100 rows the run kept from the table, by ordinal, each with the "
          + "reason it was kept and the link and row that caused it. IDs only, never row values.")
  @ApiResponses({
      @ApiResponse(responseCode = "200", description = "Traced rows by ordinal"),
      @ApiResponse(responseCode = "404", ref = "NotFound")})
  @GetMapping("/api/v1/runs/{runId}/tables/{tableId}/rows")
  List<Views.RowInclusion> rows(@PathVariable UUID runId, @PathVariable UUID tableId);

  /**
   * The chain ends at a row without a cause, at a row seen before, or after 10,000 rows.
   */
  @Operation(
      summary = "The chain of rows that brought one row into a run",
      description = "Starts with the given row and follows each row's cause back to the row "
          + "selected first. A missing row in the chain answers 404. IDs only, never row values.")
  @ApiResponses({
      @ApiResponse(responseCode = "200", description = "The row, then its causes in order"),
      @ApiResponse(responseCode = "404", ref = "NotFound")})
  @GetMapping("/api/v1/runs/{runId}/rows/{rowId}/trace")
  List<Views.RowInclusion> trace(@PathVariable UUID runId, @PathVariable UUID rowId);
}
