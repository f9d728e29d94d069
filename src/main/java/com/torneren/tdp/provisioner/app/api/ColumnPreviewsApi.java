/*
 * Declares the HTTP contract of the value-preview and value-read endpoints: the annotations carry
 * routing, request binding and the OpenAPI text, and the methods have no body here. Four POST
 * routes take a request view and return a view in a ResponseEntity, which leaves headers and
 * status to the implementation; the GET route returns a plain list. Failure responses refer by
 * name to components that ApiContract registers, while ApiErrors decides which status a given
 * error code actually produces.
 */
package com.torneren.tdp.provisioner.app.api;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.responses.ApiResponse;
import io.swagger.v3.oas.annotations.responses.ApiResponses;
import io.swagger.v3.oas.annotations.tags.Tag;

import java.util.List;

import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestParam;

/** Treatment previews, column samples and the log of value reads. */
@Tag(name = "Column previews", description = "Synthetic examples and source values")
interface ColumnPreviewsApi {

    /** Treatment preview on server-built synthetic examples of one column. Needs Viewer. */
    @Operation(summary = "Try treatments on synthetic examples of one column",
            description = "Needs Viewer. Reads column metadata to choose a small set of "
                + "server-built examples. Uses the algorithms of a run with a fixed example "
                + "key. No source values, stored samples or active keys are read. Examples show "
                + "treatment behavior and do not validate a copy. A treatment that needs source "
                + "rows, a swap population or a configured value returns a problem. The response "
                + "revision identifies the facts used.")
    @ApiResponses({
            // The ref values are ApiContract component names, so 400, 404, 409 and 503 share their
            // descriptions and Error body. 401 and 403 are absent because sharedResponses adds
            // them to each operation. Which code reaches which status is decided by
            // ApiErrors.status, for example a FACTS_PREPARING code would be a 409 and an unmapped
            // code a 400.
            @ApiResponse(responseCode = "200",
                    description = "Synthetic examples and results; Cache-Control: no-store"),
            @ApiResponse(responseCode = "400", ref = ApiContract.BAD_REQUEST),
            @ApiResponse(responseCode = "404", ref = ApiContract.NOT_FOUND),
            @ApiResponse(responseCode = "409", ref = ApiContract.CONFLICT),
            @ApiResponse(responseCode = "503", ref = ApiContract.BUSY)})
    @PostMapping("/api/v1/synthetic-treatment-previews")
    ResponseEntity<Views.SyntheticTreatmentPreview> syntheticPreview(
            @RequestBody Views.SyntheticTreatmentPreviewRequest request);

    /** Treatment preview on live values the server reads from the source. Needs ValueReader. */
    @Operation(summary = "Try treatments on live values of one column",
            description = "The server reads the examples itself; a request can never carry values. "
                + "It masks them with the algorithms of a real run and the current active keys, and "
                + "returns one result per treatment and example. A value a treatment cannot mask "
                + "comes back as a failure of that value, and a treatment that cannot work at all "
                + "comes back with a problem; neither fails the call. It has no plan and no subset, "
                + "so it reads a bounded part of the table in one read-only statement. A swap uses "
                + "all rows up to a limit; the population field says whether that was the whole "
                + "table. A real run swaps among the rows it selects, so a swap result here is an "
                + "example. It never opens a target and stores no values, and each call adds an "
                + "audit entry. Text is limited to 500 characters; binary and unsupported values are "
                + "withheld. Needs ValueReader; Admin includes it, Operator does not.")
    @ApiResponses({
            // A value that fails to mask stays inside the 200 body, as the description says, so
            // these codes cover only failures of the call itself. The 403 for a caller without
            // ValueReader comes from the shared responses, and the SOURCE_VALUES_DENIED code also
            // maps to 403 in ApiErrors.
            @ApiResponse(responseCode = "200",
                    description = "Examples and results; Cache-Control: no-store"),
            @ApiResponse(responseCode = "400", ref = ApiContract.BAD_REQUEST),
            @ApiResponse(responseCode = "404", ref = ApiContract.NOT_FOUND),
            @ApiResponse(responseCode = "409", ref = ApiContract.CONFLICT),
            @ApiResponse(responseCode = "503", ref = ApiContract.BUSY)})
    @PostMapping("/api/v1/treatment-previews")
    ResponseEntity<Views.TreatmentPreview> preview(@RequestBody Views.TreatmentPreviewRequest request);

    /** Treatment preview on the sample values the indexer stored for one column, read with the
     * caller's token. Needs ValueReader. */
    @Operation(summary = "Try treatments on the values the scan stored for one column",
            description = "Reads nothing from the source. The provisioner reads the stored sample "
                + "rows of the table from the indexer with the caller's token, so the indexer "
                + "checks value access and audits the read. A request can never carry values. It "
                + "masks the distinct non-null values of the column, in stored row order, with the "
                + "algorithms of a real run and the current active keys; the other cells of each "
                + "row feed treatments that use other columns. A swap is not tried and comes back "
                + "as POPULATION_NEEDED. A value stored cut, or whose text does not read as the "
                + "column type, comes back as a failure of that value (STORED_VALUE_CUT, "
                + "STORED_TEXT_UNREADABLE). Without stored values originals is empty. 409 "
                + "VALUES_DISABLED when the indexer stores no values. Needs ValueReader.")
    @ApiResponses({
            // VALUES_DISABLED, named in the description as the 409 case, sits in the CONFLICT
            // group of ApiErrors.status, while INDEXER_UNAVAILABLE, INDEXER_NOT_CONFIGURED and
            // INDEXER_CONTRACT map to 503 and are documented through the BUSY component.
            @ApiResponse(responseCode = "200",
                    description = "Stored values and results; Cache-Control: no-store"),
            @ApiResponse(responseCode = "400", ref = ApiContract.BAD_REQUEST),
            @ApiResponse(responseCode = "404", ref = ApiContract.NOT_FOUND),
            @ApiResponse(responseCode = "409", ref = ApiContract.CONFLICT),
            @ApiResponse(responseCode = "503", ref = ApiContract.BUSY)})
    @PostMapping("/api/v1/stored-treatment-previews")
    ResponseEntity<Views.StoredTreatmentPreview> storedPreview(
            @RequestBody Views.StoredTreatmentPreviewRequest request);

    /** A few live values per column for a list, with a bounded read per table. Needs
     * ValueReader. */
    @Operation(summary = "Read a few live values per column, for a list",
            description = "For the visible rows of a list: at most 100 columns of at most 20 "
                + "tables. One bounded read-only statement per table; the read stops as soon as "
                + "each column has its values. Each column can name a treatment to show on its "
                + "values. A swap is not tried here; it comes back as POPULATION_NEEDED. Stores "
                + "no values and adds an audit entry. Only ValueReader.")
    @ApiResponses({
            // The column and table limits in the description are not expressed in any annotation,
            // so a request over them gets whatever error code the service raises, and a 400 when
            // that code is unmapped. The value-read log route below lists only 200; its 401 and
            // 403 still come from sharedResponses, and limit and offset default to 100 and 0 when
            // omitted.
            @ApiResponse(responseCode = "200", description = "Values per column; Cache-Control: no-store"),
            @ApiResponse(responseCode = "400", ref = ApiContract.BAD_REQUEST),
            @ApiResponse(responseCode = "404", ref = ApiContract.NOT_FOUND),
            @ApiResponse(responseCode = "409", ref = ApiContract.CONFLICT),
            @ApiResponse(responseCode = "503", ref = ApiContract.BUSY)})
    @PostMapping("/api/v1/column-samples")
    ResponseEntity<Views.ColumnSamples> samples(@RequestBody Views.ColumnSamplesRequest request);

    /** The log of live value reads, newest first, without values. Needs Admin or Auditor. */
    @Operation(summary = "List who read live values",
                     description = "One entry per preview or sample call, newest first: who, when, "
                + "which source and columns, how many rows and values. It holds no values. Admin "
                + "or Auditor.")
    @ApiResponse(responseCode = "200", description = "Audit entries")
    @GetMapping("/api/v1/value-reads")
    List<Views.ValueRead> valueReads(@RequestParam(defaultValue = "100") int limit,
            @RequestParam(defaultValue = "0") int offset);
}
