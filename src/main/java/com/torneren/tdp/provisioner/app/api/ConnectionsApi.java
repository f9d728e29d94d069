/*
 * Declares the HTTP contract for database connections under /api/v1/connections. It covers
 * listing, registering, reading, changing and deleting them, opening a registered or unregistered
 * database, and handling the undo records that runs leave on a target. Spring maps requests from
 * these annotations and ConnectionsController supplies the behaviour, while the Swagger
 * annotations describe responses, roles and shared error references for the OpenAPI document. The
 * restore endpoints share one record lifecycle: records are listed, then either applied newest
 * first or discarded without touching the target.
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
import java.util.UUID;

import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PatchMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;

/**
 * The class-level mapping prefixes every path below, so "/{connectionId}/probe" resolves to
 * /api/v1/connections/{connectionId}/probe.
 */
@Tag(name = "Connections", description = "Source and target databases")
@RequestMapping("/api/v1/connections")
interface ConnectionsApi {

	/**
	 * Takes no parameters and documents no error response, so only 200 appears for it in the
	 * generated document.
	 */
	@Operation(summary = "List connections")
	@ApiResponse(responseCode = "200", description = "Connections ordered by name")
	@GetMapping
	List<Views.Connection> listConnections();

	/**
	 * Returns a ResponseEntity so the implementation can answer 201 with a Location header instead
	 * of a plain 200. 409 is listed for registrations the service refuses as conflicting.
	 */
	@Operation(summary = "Register a source or target database", description = "Stores the JDBC URL and user. "
			+ "Supply the password separately. The database is opened once to read its "
			+ "engine and identity; a database cannot be both a source and a target. "
			+ "Admin only; the change is audited.")
	@ApiResponses({ @ApiResponse(responseCode = "201", description = "Connection registered", headers = @Header(name = "Location", description = "URL of the connection", schema = @Schema(type = "string"))), @ApiResponse(responseCode = "400", ref = "BadRequest"), @ApiResponse(responseCode = "409", ref = "Conflict") })
	@PostMapping
	ResponseEntity<Views.Connection> createConnection(@RequestBody Views.CreateConnection request);

	/**
	 * The connectionId segment must parse as a UUID; Spring rejects other text before the method
	 * runs.
	 */
	@Operation(summary = "Get one connection")
	@ApiResponses({ @ApiResponse(responseCode = "200", description = "The connection"), @ApiResponse(responseCode = "404", ref = "NotFound") })
	@GetMapping("/{connectionId}")
	Views.Connection getConnection(@PathVariable UUID connectionId);

	/**
	 * Returns the view directly, so success is a plain 200, unlike the 201 from create.
	 */
	@Operation(summary = "Change a connection", description = "Changes the given fields; absent fields stay. "
			+ "DISABLED blocks new runs and keeps the history. A changed URL, user or "
			+ "secret is opened again. Admin only; audited.")
	@ApiResponses({ @ApiResponse(responseCode = "200", description = "The changed connection"), @ApiResponse(responseCode = "400", ref = "BadRequest"), @ApiResponse(responseCode = "404", ref = "NotFound"), @ApiResponse(responseCode = "409", ref = "Conflict") })
	@PatchMapping("/{connectionId}")
	Views.Connection updateConnection(@PathVariable UUID connectionId, @RequestBody Views.UpdateConnection request);

	/**
	 * Success is 204 with an empty body, which the implementation builds through ResponseEntity.
	 */
	@Operation(summary = "Delete a connection", description = "Only a connection that no run and no value read names. "
			+ "A used connection keeps its history; disable it instead (409 "
			+ "CONNECTION_IN_USE). Test requests that name it can no longer run. "
			+ "Admin only; audited.")
	@ApiResponses({ @ApiResponse(responseCode = "204", description = "Deleted"), @ApiResponse(responseCode = "404", ref = "NotFound"), @ApiResponse(responseCode = "409", ref = "Conflict") })
	@DeleteMapping("/{connectionId}")
	ResponseEntity<Void> deleteConnection(@PathVariable UUID connectionId);

	/**
	 * Mapped as POST, not GET, because it opens the database, and the implementation passes the
	 * current actor to the service.
	 */
	@Operation(summary = "Open a connection and report what the database says about itself", description = "Engine, version, user, identity, the connector's capabilities and warnings. "
			+ "Admin only.")
	@ApiResponses({ @ApiResponse(responseCode = "200", description = "What the database reports"), @ApiResponse(responseCode = "400", ref = "BadRequest"), @ApiResponse(responseCode = "404", ref = "NotFound") })
	@PostMapping("/{connectionId}/probe")
	Views.Probe probeConnection(@PathVariable UUID connectionId);

	/**
	 * Mapped to /probe without an id, so it does not collide with /{connectionId}/probe. URL, user
	 * and secret come in the body, and success is 204 with no body.
	 */
	@Operation(summary = "Test connection settings before registration", description = "Opens and closes a JDBC connection without registering it. "
			+ "Admin only.")
	@ApiResponses({ @ApiResponse(responseCode = "204", description = "Connected"), @ApiResponse(responseCode = "400", ref = "BadRequest") })
	@PostMapping("/probe")
	ResponseEntity<Void> testConnection(@RequestBody Views.TestConnection request);

	@Operation(summary = "List the undo records of a target", description = "Changes that runs made to the target, such as dropped indexes or switched-off triggers, "
			+ "newest first. A run stores each record before the change. An open record is a "
			+ "change that is not undone yet, because the provisioner stopped during a load or "
			+ "the cleanup failed; the next run on the target undoes it first.")
	@ApiResponses({ @ApiResponse(responseCode = "200", description = "The records, newest first"), @ApiResponse(responseCode = "400", ref = "BadRequest"), @ApiResponse(responseCode = "404", ref = "NotFound") })
	@GetMapping("/{connectionId}/restores")
	List<Views.RestoreRecord> listRestores(@PathVariable UUID connectionId,
			@Parameter(description = "Only open records") @RequestParam(defaultValue = "false") boolean open,
			@Parameter(schema = @Schema(minimum = "1", maximum = "1000", defaultValue = "100")) @RequestParam(defaultValue = "100") int limit);

	/**
	 * Returns one AppliedRestore view per processed record, so a caller can see which records
	 * stayed open.
	 */
	@Operation(summary = "Undo the open changes on a target now", description = "Undoes the open records newest first, as the next run on the target would. "
			+ "A foreign key that rows of the stopped load break comes back without "
			+ "validation (NOT_VALIDATED); the next run validates it. A record that fails "
			+ "stays open. Refused with TARGET_BUSY while a run writes to the target. "
			+ "Operator.")
	@ApiResponses({ @ApiResponse(responseCode = "200", description = "What happened to each record"), @ApiResponse(responseCode = "400", ref = "BadRequest"), @ApiResponse(responseCode = "404", ref = "NotFound"), @ApiResponse(responseCode = "409", ref = "Conflict") })
	@PostMapping("/{connectionId}/restores/apply")
	List<Views.AppliedRestore> applyRestores(@PathVariable UUID connectionId);

	/**
	 * Unlike apply, the answer is plain RestoreRecord views of what was closed, since nothing runs
	 * against the target.
	 */
	@Operation(summary = "Discard the open undo records of a target", description = "Closes the open records without touching the target, for changes that cannot be undone any more, "
			+ "for example after the target was rebuilt. Refused with TARGET_BUSY while a run "
			+ "writes to the target. Admin only; logged with the actor.")
	@ApiResponses({ @ApiResponse(responseCode = "200", description = "The discarded records"), @ApiResponse(responseCode = "400", ref = "BadRequest"), @ApiResponse(responseCode = "404", ref = "NotFound"), @ApiResponse(responseCode = "409", ref = "Conflict") })
	@PostMapping("/{connectionId}/restores/discard")
	List<Views.RestoreRecord> discardRestores(@PathVariable UUID connectionId);
}
