/*
 * Declares the subset filter endpoints. A POST checks a caller-supplied WHERE condition against
 * one source table and measures it, and a GET reads a recent measurement back by ID.
 * SubsetFiltersController implements both. It records the POST in the value-read audit and sends
 * both responses with no-store caching.
 */
package com.torneren.tdp.provisioner.app.api;

import com.torneren.tdp.provisioner.app.service.SubsetFilters;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.media.Schema;
import io.swagger.v3.oas.annotations.tags.Tag;

import java.util.UUID;

import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;

@Tag(name = "Subset filters", description = "Bounded source checks and counts, without row values")
interface SubsetFiltersApi {

    /**
     * Returns a ResponseEntity rather than the bare result, so the controller can set
     * Cache-Control. The result's status decides whether the audit entry is recorded as a success.
     */
    @PostMapping("/api/v1/subset-filter-checks")
    @Operation(
            summary = "Check a subset condition and measure its matching rows",
            description = "Needs SqlAuthor, because the caller's SQL runs against the source "
                    + "before approval. Uses a read-only source session and the execution "
                    + "connectors. Checks SQL, probes at most one matching row, then counts "
                    + "within a five-second time budget. A timeout is not an invalid condition. "
                    + "No SQL or values are logged or retained. Results expire after ten minutes.")
    ResponseEntity<SubsetFilters.Result> check(@RequestBody SubsetFilterRequest request);

    @GetMapping("/api/v1/subset-filter-checks/{id}")
    @Operation(
            summary = "Read a recent filter measurement",
            description = "Viewer. Numeric evidence for Designer analysis. Contains a "
                    + "condition hash, never SQL or row values. An expired or unknown ID "
                    + "returns 404.")
    ResponseEntity<SubsetFilters.Result> get(@PathVariable UUID id);

    /**
     * The controller itself rejects a null sourceConnectionId or tableId. The condition goes to
     * the service as given; its length limit is stated only in the schema here.
     */
    @Schema(description = "One SQL expression after WHERE, checked using the source connection")
    record SubsetFilterRequest(
            @Schema(requiredMode = Schema.RequiredMode.REQUIRED) UUID sourceConnectionId,
            @Schema(requiredMode = Schema.RequiredMode.REQUIRED) UUID tableId,
            @Schema(requiredMode = Schema.RequiredMode.REQUIRED, maxLength = 16384)
            String condition) {}
}
