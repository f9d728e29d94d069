/*
 * Implements ConnectionsApi by turning request records into ConnectionService and RestoreService
 * calls and mapping the returned entities into views. Calls that change, open, delete or apply
 * pass Actors.current(). A password or secret reference is always resolved through
 * connections.secret before it is handed on. The two view helpers differ only in type-rule
 * warnings: create and update return those the service produced, while list and get report an
 * empty list.
 */
package com.torneren.tdp.provisioner.app.api;

import com.torneren.tdp.provisioner.app.service.ConnectionService;
import com.torneren.tdp.provisioner.app.service.ProvisionerException;
import com.torneren.tdp.provisioner.app.service.RestoreService;
import com.torneren.tdp.provisioner.app.store.ConnectionEntity;

import java.net.URI;
import java.util.List;
import java.util.UUID;

import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.RestController;

@RestController
class ConnectionsController implements ConnectionsApi {
	private final ConnectionService connections;
	private final RestoreService restores;

	ConnectionsController(ConnectionService connections, RestoreService restores) {
		this.connections = connections;
		this.restores = restores;
	}

	@Override
	public List<Views.Connection> listConnections() {
		return connections.list().stream().map(this::view).toList();
	}

	@Override
	public ResponseEntity<Views.Connection> createConnection(Views.CreateConnection request) {
		// A missing schema map becomes an empty list of pairs, while typeRules go to
		// Views.TypeRuleView.rules as received.
		ConnectionService.SavedConnection c = connections.create(request.name(), request.role(), request.sourceId(),
				request.url(), request.user(), connections.secret(request.secretRef(), request.password()),
				request.schemaMap() == null ? List.of() : Views.SchemaPair.pairs(request.schemaMap()),
				Views.TypeRuleView.rules(request.typeRules()), Actors.current());
		// The Location path is built from the id the service assigned: /api/v1/connections/
		// followed by the new UUID.
		return ResponseEntity.created(URI.create("/api/v1/connections/" + c.connection().getId())).body(view(c));
	}

	@Override
	public Views.Connection getConnection(UUID connectionId) {
		return view(connections.get(connectionId));
	}

	@Override
	public Views.Connection updateConnection(UUID connectionId, Views.UpdateConnection request) {
		// Only update passes testDatabaseSourceId, scanAfterLoad and options. Every field is
		// handed on as received, leaving absent fields to the Views converters and the service.
		ConnectionService.SavedConnection saved = connections.update(connectionId, request.url(), request.user(),
				connections.secret(request.secretRef(), request.password()), request.status(),
				Views.SchemaPair.pairs(request.schemaMap()), request.testDatabaseSourceId(), request.scanAfterLoad(),
				Views.TypeRuleView.rules(request.typeRules()),
				Views.ConnectionOptionValue.values(request.options()), Actors.current());
		return view(saved);
	}

	/**
	 * Used for list and get, where no type rules were just checked, so the warnings list is always
	 * empty.
	 */
	private Views.Connection view(ConnectionEntity c) {
		return Views.Connection.of(c, connections.options(c), List.of());
	}

	/**
	 * Used after create and update, so the warnings the service returned with the saved connection
	 * reach the caller.
	 */
	private Views.Connection view(ConnectionService.SavedConnection saved) {
		ConnectionEntity c = saved.connection();
		return Views.Connection.of(c, connections.options(c), saved.typeRuleWarnings());
	}

	@Override
	public ResponseEntity<Void> deleteConnection(UUID connectionId) {
		connections.delete(connectionId, Actors.current());
		return ResponseEntity.noContent().build();
	}

	@Override
	public Views.Probe probeConnection(UUID connectionId) {
		return Views.Probe.of(connections.probe(connectionId, Actors.current()));
	}

	@Override
	public ResponseEntity<Void> testConnection(Views.TestConnection request) {
		connections.test(request.url(), request.user(), connections.secret(request.secretRef(), request.password()));
		return ResponseEntity.noContent().build();
	}

	@Override
	public List<Views.RestoreRecord> listRestores(UUID connectionId, boolean open, int limit) {
		// The range is enforced here because the @Schema bounds in ConnectionsApi only document
		// it. A limit of 0 or 1001 is refused before the service is called.
		if (limit < 1 || limit > 1000) {
			throw ProvisionerException.invalid("limit must be between 1 and 1000");
		}
		return restores.list(connectionId, open, limit).stream().map(Views.RestoreRecord::of).toList();
	}

	@Override
	public List<Views.AppliedRestore> applyRestores(UUID connectionId) {
		// Each outcome the service returns is mapped one to one through Views.AppliedRestore.of,
		// in the service's order.
		return restores.apply(connectionId, Actors.current()).stream().map(Views.AppliedRestore::of).toList();
	}

	@Override
	public List<Views.RestoreRecord> discardRestores(UUID connectionId) {
		return restores.discard(connectionId, Actors.current()).stream().map(Views.RestoreRecord::of).toList();
	}
}
