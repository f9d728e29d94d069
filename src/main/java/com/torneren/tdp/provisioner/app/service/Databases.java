package com.torneren.tdp.provisioner.app.service;

import com.torneren.tdp.provisioner.app.store.ConnectionEntity;
import com.torneren.tdp.provisioner.spi.ConnectionOption;
import com.torneren.tdp.provisioner.spi.Connector;
import com.torneren.tdp.provisioner.spi.Session;

import java.sql.Connection;
import java.util.List;

/** Opens real JDBC connections for application and validation paths. */
public interface Databases {

  /** A connection opened together with the connector that knows the engine. */
  record Opened(Session session, Connector connector) {}

  /**
   * Opens the connection as a session together with the connector chosen for
   * its engine; the caller closes the session.
   */
  Opened open(ConnectionEntity connection);

  /** The raw JDBC connection; the caller closes it. */
  Connection connect(ConnectionEntity connection);

  /**
   * The engine's own connection settings. Empty for an engine without settings
   * and for an unknown one.
   */
  default List<ConnectionOption> options(String engine) {
    // Engines without options need not override this; with the empty list, setOptions refuses
    // every given key as unknown.
    return List.of();
  }
}
