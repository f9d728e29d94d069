/*
 * Tests masked rows against the target table's constraints without keeping them. open creates a
 * uniquely named temporary copy of the table, calls prepareTarget and starts a read-only
 * transaction. check writes each batch into the copy and reports failures under the target's name.
 * close rolls back, restores autocommit and drops the copy. open returns empty when the supplied
 * columns miss a non-computed column, when autocommit is off, or when the create step is refused
 * as listed.
 */
package com.torneren.tdp.provisioner.connector.innodb;

import com.torneren.tdp.dbmodel.types.Generation;
import com.torneren.tdp.dbmodel.types.QualifiedName;
import com.torneren.tdp.provisioner.spi.ConnectorException;
import com.torneren.tdp.provisioner.spi.ErrorCode;
import com.torneren.tdp.provisioner.spi.Session;
import com.torneren.tdp.provisioner.spi.model.TableShape;
import com.torneren.tdp.provisioner.spi.target.NativeMaskCheck;
import com.torneren.tdp.provisioner.spi.target.TableDescription;

import java.sql.SQLException;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

/** Checks masked rows against the target's native constraints by writing them into a temporary
    copy of the table inside a transaction that is rolled back. */
final class InnoDbNativeMaskCheck implements NativeMaskCheck {
  /**
   * Vendor error numbers from the create step that make open return empty rather than throw.
   */
  private static final Set<Integer> TEMPORARY_TABLE_UNSUPPORTED = Set.of(
      1067, 1478, 1562, 1787, 1796, 4047);

  private final InnoDbConnector connector;
  private final Session session;
  private final TableShape target;
  private final TableShape scratch;
  private final List<String> columns;

  private InnoDbNativeMaskCheck(
      InnoDbConnector connector, Session session, TableShape target, List<String> columns) {
    this.connector = connector;
    this.session = session;
    this.target = target;
    this.columns = List.copyOf(columns);
    // The copy keeps the target's schema and columns under tdp_check_ followed by 32 hex digits
    // from a random UUID, so separate checks get distinct names.
    this.scratch = new TableShape(
        QualifiedName.of(target.name().schema(),
            "tdp_check_" + UUID.randomUUID().toString().replace("-", "")),
        target.columns());
  }

  static Optional<NativeMaskCheck> open(
      InnoDbConnector connector, Session session, TableDescription table, List<String> columns) {
    var supplied = new HashSet<>(columns);
    TableShape target = table.shape();
    // Every non-computed column must be supplied. With target columns a and b plus a computed c,
    // supplying [a] returns empty, while [a, b] proceeds; an empty list always returns empty.
    if (supplied.isEmpty() || target.columns().stream().anyMatch(column ->
        column.generation() != Generation.COMPUTED && !supplied.contains(column.name()))) {
      return Optional.empty();
    }
    var check = new InnoDbNativeMaskCheck(connector, session, target, columns);
    try {
      // Requiring autocommit means no caller transaction is open when start transaction runs
      // later, and close sets autocommit back to true.
      if (!session.connection().getAutoCommit()) {
        return Optional.empty();
      }
      connector.execute(session,
          "create temporary table " + InnoDbRenderer.table(check.scratch.name())
              + " like " + InnoDbRenderer.table(target.name()),
          "Preparing isolated constraint checks for " + target.name());
    } catch (SQLException e) {
      throw connector.failure(
          e, "Preparing isolated constraint checks for " + target.name() + " failed");
    } catch (ConnectorException e) {
      // Missing rights, an unsupported feature, or one of the listed numbers makes the check
      // unavailable rather than failed.
      if (e.code() == ErrorCode.PERMISSION_DENIED
          || e.code() == ErrorCode.UNSUPPORTED
          || TEMPORARY_TABLE_UNSUPPORTED.contains(e.vendorCode())) {
        return Optional.empty();
      }
      throw e;
    }
    try {
      connector.prepareTarget(session);
      // MySQL allows writes to temporary tables inside a read-only transaction, so only the
      // scratch copy can change.
      connector.execute(session, "start transaction read only",
          "Starting isolated constraint checks");
      return Optional.of(check);
    } catch (RuntimeException e) {
      // The try-with-resources block closes the check, rolling back and dropping the copy, before
      // the original exception propagates. Any exception from close is attached to it as
      // suppressed.
      try (check) {
        throw e;
      }
    }
  }

  @Override
  public List<String> columns() {
    return columns;
  }

  @Override
  public void check(List<Object[]> rows) {
    try {
      // Rows go into the scratch copy, so the constraints carried into the copy are enforced
      // without touching the real table. The rows stay there until close rolls back.
      connector.write(session, scratch, columns, rows);
    } catch (ConnectorException e) {
      // The new exception keeps the code, SQLSTATE and vendor number but names the target table
      // instead of the scratch copy.
      throw new ConnectorException(e.code(),
          "Native target constraints rejected masked rows of " + target.name(),
          e.sqlState(), e.vendorCode());
    }
  }

  @Override
  public void close() {
    // Discard the rows written during the checks before dropping the temporary table.
    session.rollback();
    try {
      // Puts the connection back into the autocommit mode that open required.
      session.connection().setAutoCommit(true);
    } catch (SQLException e) {
      throw connector.failure(e, "Cleaning up isolated constraint checks failed");
    }
    // After cancellation the drop is skipped, and the temporary table lasts until the session
    // ends.
    if (!session.cancelled()) {
      connector.execute(session, "drop temporary table " + InnoDbRenderer.table(scratch.name()),
          "Cleaning up isolated constraint checks");
    }
  }
}
