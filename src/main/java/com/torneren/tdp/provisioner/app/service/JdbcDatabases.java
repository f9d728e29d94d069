/*
 * Opens live JDBC connections for stored connection records, turning the secret reference into a
 * password through SecretFiles and choosing a Connector by the server's product name and major
 * version. open() makes a SOURCE connection read-only without auto-commit, wraps it in a Session
 * and applies the engine's effective options, closing the connection again if any step fails.
 * connect() returns a raw, writable connection.
 */
package com.torneren.tdp.provisioner.app.service;

import com.torneren.tdp.jdbc.JdbcConnection;
import com.torneren.tdp.jdbc.JdbcFailures;
import com.torneren.tdp.provisioner.app.store.ConnectionEntity;
import com.torneren.tdp.provisioner.spi.ConnectionOption;
import com.torneren.tdp.provisioner.spi.Connector;
import com.torneren.tdp.provisioner.spi.Session;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.SQLException;
import java.util.List;
import java.util.ServiceLoader;

/** Creates live connections for registered connections. */
public final class JdbcDatabases implements Databases {

  private final List<Connector> connectors;
  private final SecretFiles secrets;

  public JdbcDatabases(SecretFiles secrets) {
    // ServiceLoader instantiates each Connector provider once, at construction; the resulting list
    // order decides which connector wins in connector() when several support one server.
    this(secrets, ServiceLoader.load(Connector.class).stream().map(ServiceLoader.Provider::get).toList());
  }

  public JdbcDatabases(SecretFiles secrets, List<Connector> loadedConnectors) {
    this.secrets = secrets;
    this.connectors = List.copyOf(loadedConnectors);
  }

  public List<Connector> connectors() {
    return connectors;
  }

  @Override
  public Connection connect(ConnectionEntity entity) {
    return connect(entity, false);
  }

  private Connection connect(ConnectionEntity entity, boolean readOnly) {
    // A null reference opens with no password; otherwise the secret is read again on every open.
    String password = entity.getSecretRef() == null ? null : secrets.read(entity.getSecretRef());
    try {
      return JdbcConnection.open(
          entity.getUrl(), entity.getUsername(), password, "tdp", readOnly);
    } catch (SQLException unreachable) {
      throw new ProvisionerException(
          "CONNECTION_FAILED",
          "Connection " + entity.getName() + " cannot be opened. " + JdbcFailures.explain(unreachable));
    }
  }

  @Override
  public Databases.Opened open(ConnectionEntity entity) {
    // A source is opened read-only and without auto-commit.
    boolean forReading = "SOURCE".equals(entity.getRole());
    Connection connection = connect(entity, forReading);
    try {
      if (forReading) {
        connection.setAutoCommit(false);
      }
      Connector connector = connector(connection);
      Session session = new Session(connection);
      // The options are applied after the connector was chosen from the metadata.
      connector.configure(session, ConnectionOption.effective(
          connector.connectionOptions(), entity.getOptions()));
      return new Databases.Opened(session, connector);
    } catch (SQLException | RuntimeException failure) {
      // Closing here keeps the connection from leaking when connector selection or configuration
      // fails; a close failure is dropped so the first failure is reported.
      try {
        connection.close();
      } catch (SQLException ignored) {
      }
      // A ProvisionerException such as UNSUPPORTED_ENGINE keeps its own code; any other failure
      // becomes a generic CONNECTION_FAILED.
      if (failure instanceof ProvisionerException pe) {
        throw pe;
      }
      throw new ProvisionerException(
          "CONNECTION_FAILED", "Connection " + entity.getName() + " cannot be read");
    }
  }

  @Override
  public List<ConnectionOption> options(String engine) {
    // A null engine matches nothing, since equals(null) is false, and so yields the empty list.
    for (Connector connector : connectors) {
      if (connector.engine().equals(engine)) {
        return connector.connectionOptions();
      }
    }
    return List.of();
  }

  private Connector connector(Connection connection) throws SQLException {
    DatabaseMetaData metadata = connection.getMetaData();
    String product = metadata.getDatabaseProductName();
    int major = metadata.getDatabaseMajorVersion();
    // The first supporting connector wins: if two both accept the same product and major version,
    // the earlier one in the list is used.
    for (Connector connector : connectors) {
      if (connector.supports(product, major)) {
        return connector;
      }
    }
    throw new ProvisionerException("UNSUPPORTED_ENGINE", "No connector for " + product + " " + major);
  }
}
