/*
 * Declares the HTTP contract for runs: starting runs, schema-confirmed retries and draft dry runs,
 * listing and reading runs, cancelling them, and reading each run's plan, tables, links, checks,
 * target changes, column counts, evidence, keys and log. Spring MVC maps the methods from these
 * annotations, and springdoc documents them from the OpenAPI ones. A controller implementing the
 * interface supplies the behaviour. The three POSTs that start work answer 202 with a Run view,
 * and each per-run read documents a 404.
 */
package com.torneren.tdp.provisioner.app.api;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.headers.Header;
import io.swagger.v3.oas.annotations.media.Schema;
import io.swagger.v3.oas.annotations.responses.ApiResponse;
import io.swagger.v3.oas.annotations.responses.ApiResponses;
import io.swagger.v3.oas.annotations.tags.Tag;

import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestParam;

/**
 * Reads need Viewer per this tag; the role for each write is stated in its own operation
 * description.
 */
@Tag(
    name = "Runs",
    description = "Runs and dry runs of plan versions, with their tables, links, checks and log. "
        + "Reads need Viewer.")
interface RunsApi {

  /**
   * Returns ResponseEntity so the implementation can set the 202 status and the Location header.
   * The run continues in the background, so the body is not a finished run and clients poll that
   * URL.
   */
  @Operation(
      summary = "Start a run or a dry run of an approved plan version",
      description = "Reads the plan version from the designer and starts the run in the background. "
          + "A dry run checks selection and masking without writing to a target. The target may "
          + "run another engine than the source. With createTarget, the TARGET phase creates missing "
          + "target tables before preflight. One run writes to a target at a time. Poll the status "
          + "URL. Operator, or the approver of the matching approved test request. "
          + "The designer must report the version as APPROVED with an approver and a matching "
          + "content hash. The run records the starting user as user:<id>.")
  @ApiResponses({
      // The Location header is documented as a plain string holding the run's status URL.
      @ApiResponse(responseCode = "202", description = "Run accepted", headers = @Header(
          name = "Location",
          description = "Status URL of the run",
          schema = @Schema(type = "string"))),
      @ApiResponse(responseCode = "400", ref = "BadRequest"),
      @ApiResponse(responseCode = "404", ref = "NotFound"),
      @ApiResponse(responseCode = "409", ref = "Conflict"),
      @ApiResponse(responseCode = "503", ref = "Busy")})
  @PostMapping("/api/v1/runs")
  ResponseEntity<Views.Run> startRun(@RequestBody Views.StartRun request);

  /**
   * The run id comes from the path and the acknowledgement and reason from the body. Unlike the
   * start endpoints, its 202 documents no Location header.
   */
  @Operation(
      summary = "Confirm schema warnings for one run",
      description = "Operator. Requires explicit acknowledgement and a reason for a stopped "
          + "SCHEMA_CONFIRMATION_REQUIRED run. Starts an idempotent retry with the same approved "
          + "version and connections. Live metadata is checked again; a changed fingerprint "
          + "requires a new confirmation. Does not bypass incompatible structures, "
          + "masking rules or release reviews.")
  @ApiResponses({
      @ApiResponse(responseCode = "202", description = "Confirmed retry accepted"),
      @ApiResponse(responseCode = "400", ref = "BadRequest"),
      @ApiResponse(responseCode = "404", ref = "NotFound"),
      @ApiResponse(responseCode = "409", ref = "Conflict")})
  @PostMapping("/api/v1/runs/{runId}/schema-confirmation")
  ResponseEntity<Views.Run> confirmSchema(@PathVariable UUID runId,
      @RequestBody Views.SchemaConfirmation request);

  /**
   * Unlike startRun, no 404 or 409 answer is documented here; only bad input and Busy are.
   */
  @Operation(
      summary = "Start a dry run of draft content",
      description = "For the designer's subset preview: exact counts and masking checks while a "
          + "plan is a draft. It needs no target and never writes. The draft's conditions have "
          + "not been approved; they run only in the read-only snapshot of the source user. "
          + "The run records the content hash, not the content. Needs Editor or SqlAuthor. "
          + "A draft with a free SQL condition needs SqlAuthor (SQL_AUTHOR_REQUIRED), because "
          + "the draft's SQL runs before approval.")
  @ApiResponses({
      @ApiResponse(responseCode = "202", description = "Dry run accepted", headers = @Header(
          name = "Location",
          description = "Status URL of the run",
          schema = @Schema(type = "string"))),
      @ApiResponse(responseCode = "400", ref = "BadRequest"),
      @ApiResponse(responseCode = "503", ref = "Busy")})
  @PostMapping("/api/v1/draft-dry-runs")
  ResponseEntity<Views.Run> startDraftDryRun(@RequestBody Views.StartDraftDryRun request);

  /**
   * Both filters are optional and combine when given. status is a free String, so this signature
   * does not restrict its values.
   */
  @Operation(summary = "List runs, newest first")
  @ApiResponses({
      // The schema's 1 to 200 range for limit is documentation only; nothing in this interface
      // enforces it. Out-of-range input is expected to come back as the documented 400.
      @ApiResponse(responseCode = "200", description = "Runs"),
      @ApiResponse(responseCode = "400", ref = "BadRequest")})
  @GetMapping("/api/v1/runs")
  List<Views.Run> listRuns(
      @Parameter(description = "Only runs of this designer plan") @RequestParam(required = false)
          UUID designerPlanId,
      @Parameter(description = "Only runs with this status") @RequestParam(required = false)
          String status,
      @Parameter(schema = @Schema(minimum = "1", maximum = "200", defaultValue = "20"))
      @RequestParam(defaultValue = "20") int limit);

  /**
   * Returns the view directly, so success is always the default 200.
   */
  @Operation(summary = "Get one run with its status and phase")
  @ApiResponses({
      @ApiResponse(responseCode = "200", description = "The run"),
      @ApiResponse(responseCode = "404", ref = "NotFound")})
  @GetMapping("/api/v1/runs/{runId}")
  Views.Run getRun(@PathVariable UUID runId);

  /**
   * Returns the Run view with 200 rather than 202; 409 is documented for a run that can no longer
   * be cancelled.
   */
  @Operation(
      summary = "Cancel a queued or running run",
      description = "Stops the running statements; the run ends as CANCELLED. A cancel during "
          + "load leaves the target incomplete, as a failure does. Operator.")
  @ApiResponses({
      @ApiResponse(responseCode = "200", description = "The run"),
      @ApiResponse(responseCode = "404", ref = "NotFound"),
      @ApiResponse(responseCode = "409", ref = "Conflict")})
  @PostMapping("/api/v1/runs/{runId}/cancel")
  Views.Run cancelRun(@PathVariable UUID runId);

  /**
   * The body is an untyped map, so its shape is not fixed by any view type in this contract.
   */
  @Operation(
      summary = "The execution plan of a run",
      description = "Tables with mode, identity, read path, columns and algorithms; links with "
          + "decisions and index facts; emptying and load order; cycles; sequences; warnings. "
          + "Conditions show their kind and size only. Empty until compile has finished.")
  @ApiResponses({
      @ApiResponse(responseCode = "200", description = "The execution plan"),
      @ApiResponse(responseCode = "404", ref = "NotFound")})
  @GetMapping("/api/v1/runs/{runId}/plan")
  Map<String, Object> getRunPlan(@PathVariable UUID runId);

  /**
   * One entry per source table, each with rows selected and rows written.
   */
  @Operation(summary = "The source tables of a run: identity and rows selected and written")
  @ApiResponses({
      @ApiResponse(responseCode = "200", description = "Tables by name"),
      @ApiResponse(responseCode = "404", ref = "NotFound")})
  @GetMapping("/api/v1/runs/{runId}/tables")
  List<Views.RunTable> listRunTables(@PathVariable UUID runId);

  /**
   * One entry per link, with per-direction row counts and its cycle strategy.
   */
  @Operation(
      summary = "The links of a run: rows added per direction, children without parent, "
          + "cycle strategy")
  @ApiResponses({
      @ApiResponse(responseCode = "200", description = "Links by name"),
      @ApiResponse(responseCode = "404", ref = "NotFound")})
  @GetMapping("/api/v1/runs/{runId}/links")
  List<Views.RunLink> listRunLinks(@PathVariable UUID runId);

  /**
   * Bodies carry counts only.
   */
  @Operation(summary = "The checks of a run, with counts only")
  @ApiResponses({
      @ApiResponse(responseCode = "200", description = "Checks by kind and name"),
      @ApiResponse(responseCode = "404", ref = "NotFound")})
  @GetMapping("/api/v1/runs/{runId}/checks")
  List<Views.RunCheck> listRunChecks(@PathVariable UUID runId);

  /**
   * A list in application order: applied or would-apply changes first, then manual steps.
   */
  @Operation(
      summary = "The changes of existing target tables of a run with alignTarget",
      description = "In order: what the run applied or would apply, then the manual steps, each "
          + "with its statement. Empty for a run without alignTarget, and until the TARGET phase "
          + "has finished.")
  @ApiResponses({
      @ApiResponse(responseCode = "200", description = "Changes in order"),
      @ApiResponse(responseCode = "404", ref = "NotFound")})
  @GetMapping("/api/v1/runs/{runId}/target-changes")
  List<Views.TargetChange> listRunTargetChanges(@PathVariable UUID runId);

  /**
   * Column entries carry counts and algorithm details only, never values.
   */
  @Operation(
      summary = "The measured counts of each written column of a run",
      description = "Per column: values written, NULL kept, blank text kept, changed and "
          + "unchanged values, with the algorithm and its protection class. Counted once per "
          + "cell when Load masks it for writing, also when Load fails part-way. Empty for a "
          + "dry run and before Load. Counts only.")
  @ApiResponses({
      @ApiResponse(responseCode = "200", description = "Columns by table and name"),
      @ApiResponse(responseCode = "404", ref = "NotFound")})
  @GetMapping("/api/v1/runs/{runId}/columns")
  List<Views.RunColumn> listRunColumns(@PathVariable UUID runId);

  /**
   * To verify, encode the content string as UTF-8 and check the signature against the Ed25519
   * public key whose id equals keyId in the evidence-keys listing.
   */
  @Operation(
      summary = "The signed evidence of a run",
      description = "Written once when a run that reached Load finishes, also a failed or "
          + "cancelled one. content is canonical JSON of format tdp-run-evidence version 1; "
          + "signature is a raw Ed25519 signature of its UTF-8 bytes with the key keyId, "
          + "listed at GET /api/v1/evidence-keys. 404 EVIDENCE_NOT_FOUND when the run has "
          + "none, for example a dry run.")
  @ApiResponses({
      @ApiResponse(responseCode = "200", description = "The evidence"),
      @ApiResponse(responseCode = "404", ref = "NotFound")})
  @GetMapping("/api/v1/runs/{runId}/evidence")
  Views.RunEvidence getRunEvidence(@PathVariable UUID runId);

  /**
   * One entry per masking key version the run used.
   */
  @Operation(summary = "The masking key versions a run used")
  @ApiResponses({
      @ApiResponse(responseCode = "200", description = "Key versions"),
      @ApiResponse(responseCode = "404", ref = "NotFound")})
  @GetMapping("/api/v1/runs/{runId}/keys")
  List<Views.RunKey> listRunKeys(@PathVariable UUID runId);

  /**
   * Paging example: the first call with afterId 0 returns up to 500 entries. If the last has id
   * 500, the next call passes afterId=500 and gets only later entries. level defaults to DEBUG,
   * the lowest listed, so by default all four levels are returned.
   */
  @Operation(
      summary = "The log of a run, oldest first",
      description = "Read on with afterId set to the id of the last entry. Entries hold "
          + "names, counts, timings and IDs, never row values or SQL text.")
  @ApiResponses({
      // level is a plain String; its allowable values and the 1 to 5000 limit range are
      // documented, not enforced by this signature.
      @ApiResponse(responseCode = "200", description = "Log entries"),
      @ApiResponse(responseCode = "404", ref = "NotFound")})
  @GetMapping("/api/v1/runs/{runId}/log")
  List<Views.RunLog> listRunLog(@PathVariable UUID runId,
      @Parameter(
          description = "Lowest level to return",
          schema = @Schema(allowableValues = {"ERROR", "WARN", "INFO", "DEBUG"}))
      @RequestParam(defaultValue = "DEBUG") String level,
      @Parameter(description = "Only entries after this id") @RequestParam(defaultValue = "0")
          long afterId,
      @Parameter(schema = @Schema(minimum = "1", maximum = "5000", defaultValue = "500"))
      @RequestParam(defaultValue = "500") int limit);
}
