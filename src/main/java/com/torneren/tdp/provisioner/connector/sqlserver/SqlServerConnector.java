/*
 * Implements the provisioner's Connector contract for SQL Server 16 and later. It probes server
 * facts and permissions, reads table definitions and relation kinds through SqlServerCatalog,
 * streams query rows, and counts, writes, updates or empties target tables. Most catalog,
 * rendering, value and target work is handed to SqlServerJdbc, SqlServerRenderer, SqlServerValues
 * and SqlServerTarget, while this class manages the JDBC statements and transactions around those
 * calls. Reads and batches register the executing statement with session.running(statement) and
 * clear it with running(null) on success or failure. openSnapshot tags the coordinator session
 * with an attribute that inSnapshot tests, and prepareTarget puts a session into manual commit
 * before writes.
 */
package com.torneren.tdp.provisioner.connector.sqlserver;

import com.torneren.tdp.dbcatalog.sqlserver.SqlServerCatalog;
import com.torneren.tdp.dbmodel.engine.DatabaseIdentity;
import com.torneren.tdp.dbmodel.engine.EngineModels;
import com.torneren.tdp.dbmodel.types.QualifiedName;
import com.torneren.tdp.provisioner.spi.Capability;
import com.torneren.tdp.provisioner.spi.Connector;
import com.torneren.tdp.provisioner.spi.ConnectorException;
import com.torneren.tdp.provisioner.spi.ErrorCode;
import com.torneren.tdp.provisioner.spi.Limits;
import com.torneren.tdp.provisioner.spi.Privileges;
import com.torneren.tdp.provisioner.spi.ServerFacts;
import com.torneren.tdp.provisioner.spi.Session;
import com.torneren.tdp.provisioner.spi.Snapshot;
import com.torneren.tdp.provisioner.spi.model.ColumnShape;
import com.torneren.tdp.provisioner.spi.model.TableShape;
import com.torneren.tdp.provisioner.spi.query.Filter;
import com.torneren.tdp.provisioner.spi.query.Order;
import com.torneren.tdp.provisioner.spi.query.Query;
import com.torneren.tdp.provisioner.spi.query.RowStream;
import com.torneren.tdp.provisioner.spi.target.ForeignKeyInfo;
import com.torneren.tdp.provisioner.spi.target.IndexInfo;
import com.torneren.tdp.provisioner.spi.target.NativeMaskCheck;
import com.torneren.tdp.provisioner.spi.target.Restore;
import com.torneren.tdp.provisioner.spi.target.SequenceRef;
import com.torneren.tdp.provisioner.spi.target.SequenceState;
import com.torneren.tdp.provisioner.spi.target.TableDescription;
import com.torneren.tdp.provisioner.spi.types.DialectFacts;
import com.torneren.tdp.provisioner.spi.types.TypeDialect;

import java.math.BigInteger;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

public final class SqlServerConnector implements Connector {

  /**
   * Package-visible ceiling on bind parameters, also passed as the second value of LIMITS.
   */
  static final int MAX_BINDS = 2_000;
  /**
   * Limits reported to callers through the ServerFacts built by probe.
   */
  private static final Limits LIMITS = new Limits(1_000, MAX_BINDS, 1_000);
  /**
   * Capability set reported by probe; it does not list deferring foreign keys, and
   * deferForeignKeys rejects any non-empty request.
   */
  private static final Set<Capability> CAPABILITIES =
      Set.of(Capability.SAMPLE, Capability.PER_PARENT_LIMIT, Capability.IDENTITY_OVERRIDE,
          Capability.SWITCH_OFF_FOREIGN_KEYS, Capability.SWITCH_OFF_TRIGGERS,
          Capability.REBUILD_INDEXES);
  /**
   * Session attribute key set by openSnapshot and tested by inSnapshot; only the key's presence is
   * read, never the stored true.
   */
  private static final String SNAPSHOT = "sqlserver.snapshot";

  @Override
  public String engine() {
    return "sqlserver";
  }

  @Override
  public boolean supports(String productName, int majorVersion) {
    // Both conditions must hold: the product name matches case-insensitively and the major version
    // is at least 16, so version 15 is rejected.
    return "Microsoft SQL Server".equalsIgnoreCase(productName) && majorVersion >= 16;
  }

  @Override
  public ServerFacts probe(Session session) {
    try {
      DatabaseMetaData meta = session.connection().getMetaData();
      DatabaseIdentity identity = SqlServerJdbc.catalog(session).identity();
      ArrayList<String> warnings = new ArrayList<>();
      // A database identity that is not exact only adds a warning, so probing still succeeds.
      if (!identity.exact()) {
        warnings.add("DATABASE_GUID_UNAVAILABLE");
      }
      return new ServerFacts(engine(), meta.getDatabaseProductVersion(),
          meta.getDatabaseMajorVersion(), meta.getUserName(), identity, LIMITS, CAPABILITIES,
          warnings);
    } catch (SQLException e) {
      throw SqlServerJdbc.failure(e, "Reading SQL Server facts failed");
    }
  }

  @Override
  public Privileges sourcePrivileges(Session session, List<QualifiedName> tables) {
    return privileges(session, tables, List.of("SELECT"));
  }

  @Override
  public Privileges targetPrivileges(Session session, List<QualifiedName> tables) {
    return privileges(session, tables,
        List.of("SELECT", "INSERT", "UPDATE", "DELETE", "ALTER"));
  }

  /**
   * Runs one database-level VIEW DEFINITION check, then one has_perms_by_name query per table and
   * action pair; with 3 tables and the 5 target actions that is 15 queries plus the first. Each
   * denied pair is recorded as the action followed by the table, and the second list passed to
   * Privileges is always empty.
   */
  private static Privileges privileges(
      Session session,
      List<QualifiedName> tables,
      List<String> actions) {
    ArrayList<String> missing = new ArrayList<>();
    // With no row, or with a SQL NULL, which getBoolean reads as false, the permission counts as
    // missing.
    boolean definition = SqlServerJdbc.query(session,
        "select has_perms_by_name(db_name(), 'DATABASE', 'VIEW DEFINITION')", List.of(),
        "Reading SQL Server catalog privileges failed", r -> r.next() && r.getBoolean(1));
    if (!definition) {
      missing.add("VIEW DEFINITION on database");
    }
    for (QualifiedName table : tables) {
      for (String action : actions) {
        // The quoted table name is sent as a bind parameter, not spliced into the SQL text.
        if (!SqlServerJdbc.query(session, "select has_perms_by_name(?, 'OBJECT', ?)",
            List.of(SqlServerCatalog.quote(table), action),
            "Reading SQL Server table privileges failed", r -> r.next() && r.getBoolean(1))) {
          missing.add(action + " " + table);
        }
      }
    }
    return new Privileges(missing, List.of());
  }

  @Override
  public Map<QualifiedName, TableDescription> describe(
      Session session,
      Collection<QualifiedName> tables) {
    try {
      return SqlServerDescriptions.describe(SqlServerJdbc.catalog(session), tables);
    } catch (SQLException e) {
      throw SqlServerJdbc.failure(e, "Reading SQL Server table definitions failed");
    }
  }

  @Override
  public Map<QualifiedName, TableDescription> describeSchema(
      Session session, Collection<QualifiedName> tables) {
    // Same result as describe; this connector has no separate schema-only read.
    return describe(session, tables);
  }

  @Override
  public Map<QualifiedName, String> nonTableKinds(
      Session session,
      Collection<QualifiedName> names) {
    // Lists relations once for each distinct schema in the request and keeps wanted ones whose
    // kind is not "U". Kind "V" becomes VIEW and every other non-U kind is reported as
    // EXTERNAL_TABLE. Requested names that are plain tables or do not exist are left out.
    Map<QualifiedName, String> found = new LinkedHashMap<>();
    try {
      SqlServerCatalog catalog = SqlServerJdbc.catalog(session);
      Set<QualifiedName> wanted = Set.copyOf(names);
      for (String schema : names.stream().map(QualifiedName::schema).distinct().toList()) {
        for (SqlServerCatalog.Relation relation : catalog.relations(schema)) {
          if (!relation.kind().equals("U") && wanted.contains(relation.table())) {
            found.put(relation.table(), relation.kind().equals("V") ? "VIEW" : "EXTERNAL_TABLE");
          }
        }
      }
      return found;
    } catch (SQLException e) {
      throw SqlServerJdbc.failure(e, "Reading SQL Server relation kinds failed");
    }
  }

  @Override
  public Optional<Map<QualifiedName, Map<String, QualifiedName>>> defaultSequences(
      Session session,
      Collection<QualifiedName> tables) {
    // Reads the table descriptions first, then derives the defaults from them through the overload
    // below.
    return defaultSequences(session, tables, describe(session, tables));
  }

  @Override
  public Optional<Map<QualifiedName, Map<String, QualifiedName>>> defaultSequences(
      Session session,
      Collection<QualifiedName> tables,
      Map<QualifiedName, TableDescription> descriptions) {
    // Always returns a present Optional.
    return Optional.of(TableDescription.sequenceDefaults(
        tables, descriptions, EngineModels.of(engine()).defaults()));
  }

  @Override
  public Snapshot openSnapshot(Session coordinator, List<Session> workers) {
    // Prepares a transaction on the coordinator connection; the workers list is not read here.
    Connection connection = coordinator.connection();
    try {
      // Rolls back any open manual transaction first, because the isolation level set next applies
      // only to a transaction that has not started yet.
      if (!connection.getAutoCommit()) {
        connection.rollback();
      }
      SqlServerJdbc.execute(coordinator,
          "set transaction isolation level snapshot", "Starting SQL Server snapshot failed");
      connection.setAutoCommit(false);
      // SQL Server fixes a snapshot transaction's view at its first data access, so this small
      // read pins the snapshot now rather than at the caller's first query.
      SqlServerJdbc.query(coordinator, "select top (1) object_id from sys.tables", List.of(),
          "Starting SQL Server snapshot failed", ResultSet::next);
      // Set only after every step succeeded, so inSnapshot stays false when opening fails.
      coordinator.attributes().put(SNAPSHOT, true);
      return new Snapshot("sqlserver-transaction", "SNAPSHOT_ISOLATION", 1);
    } catch (SQLException e) {
      // JDBC failures and the connector failures raised by SqlServerJdbc are both reported as
      // SNAPSHOT_FAILED; the second branch keeps the SQL state and vendor code.
      throw ConnectorException.of(ErrorCode.SNAPSHOT_FAILED,
          "Opening a SQL Server snapshot failed. Check ALLOW_SNAPSHOT_ISOLATION.", e);
    } catch (ConnectorException e) {
      throw new ConnectorException(ErrorCode.SNAPSHOT_FAILED,
          "Opening a SQL Server snapshot failed. Check ALLOW_SNAPSHOT_ISOLATION.",
          e.sqlState(), e.vendorCode());
    }
  }

  @Override
  public void openShortRead(Session session) {
    try {
      // Per JDBC, turning autocommit on while a transaction is open commits it; afterwards each
      // statement runs in its own transaction.
      session.connection().setAutoCommit(true);
    } catch (SQLException e) {
      throw SqlServerJdbc.failure(e, "Opening short SQL Server reads failed");
    }
  }

  @Override
  public boolean inSnapshot(Session session) {
    return session.attributes().containsKey(SNAPSHOT);
  }

  @Override
  public RowStream query(Session session, Query query, int fetchSize) {
    // Renders the SELECT first, so rendering errors are raised before any statement is prepared.
    SqlServerRenderer.Statement rendered = SqlServerRenderer.select(query);
    // Column shapes in the order of query.columns, so result column c + 1 is read with shape c.
    List<ColumnShape> columns = query.table().columns(query.columns());
    try {
      PreparedStatement statement = rendered.prepare(session.connection());
      // If execution fails before the stream is returned, the statement is unregistered and closed
      // here because no stream exists to close it. A failed close is attached as suppressed, and
      // the original exception is rethrown: SQLException is mapped below, runtime exceptions pass
      // through.
      try {
        statement.setFetchSize(fetchSize);
        session.running(statement);
        ResultSet result = statement.executeQuery();
        return stream(session, statement, result, columns);
      } catch (SQLException | RuntimeException e) {
        session.running(null);
        try {
          statement.close();
        } catch (SQLException close) {
          e.addSuppressed(close);
        }
        throw e;
      }
    } catch (SQLException e) {
      throw SqlServerJdbc.failure(e, "Reading SQL Server rows failed");
    }
  }

  /**
   * Wraps an open result set. The stream owns the statement, which closing it releases.
   */
  private static RowStream stream(
      Session session,
      PreparedStatement statement,
      ResultSet result,
      List<ColumnShape> columns) {
    return new RowStream() {
      private boolean done;

      @Override
      public List<Object[]> next(int max) {
        // Caps preallocation at 1,024 slots so that a large max does not reserve a large array up
        // front.
        ArrayList<Object[]> rows = new ArrayList<>(Math.min(max, 1_024));
        if (done) {
          return rows;
        }
        try {
          // Each row becomes an array with one value per column shape, converted by
          // SqlServerValues.read.
          while (rows.size() < max && result.next()) {
            Object[] values = new Object[columns.size()];
            for (int c = 0; c < values.length; c++) {
              values[c] = SqlServerValues.read(result, c + 1, columns.get(c));
            }
            rows.add(values);
          }
          // A batch shorter than max means the result set ran out. With max 500 and 200 rows left,
          // done is set and later calls return an empty list without touching the result set. If
          // exactly max rows were left, done is set one call later.
          if (rows.size() < max) {
            done = true;
          }
          return rows;
        } catch (SQLException e) {
          throw SqlServerJdbc.failure(e, "Reading a SQL Server row failed");
        }
      }

      @Override
      public void close() {
        done = true;
        session.running(null);
        try {
          statement.close();
        } catch (SQLException ignored) {
        }
      }
    };
  }

  @Override
  public long count(Session session, TableShape table, Filter where) {
    // The renderer builds the count statement from the table and filter; a result with no row is
    // treated as a failure.
    SqlServerRenderer.Statement rendered = SqlServerRenderer.count(table, where);
    try (PreparedStatement statement = rendered.prepare(session.connection())) {
      session.running(statement);
      try (ResultSet rows = statement.executeQuery()) {
        if (!rows.next()) {
          throw new SQLException("Count returned no row");
        }
        return rows.getLong(1);
      }
    } catch (SQLException e) {
      throw SqlServerJdbc.failure(e, "Counting SQL Server rows failed");
    } finally {
      // Unregisters the statement on every path, including failures.
      session.running(null);
    }
  }

  /**
   * Reuses query with a NOT NULL filter on the column, a one-way ordering and a limit of 1. With
   * highest true the order is descending, so the first row holds the largest non-null value.
   * Returns null when no non-null value exists.
   */
  @Override
  public Object extreme(Session session, TableShape table, String name, boolean highest) {
    Order order = highest ? Order.desc(name) : Order.asc(name);
    try (RowStream rows = query(session, new Query(table, List.of(name),
        new Filter.NotNull(List.of(name)), null, List.of(order), 1L, false), 1)) {
      List<Object[]> values = rows.next(1);
      return values.isEmpty() ? null : values.getFirst()[0];
    }
  }

  @Override
  public void checkFilter(Session session, TableShape table, Filter filter) {
    // The check query must return no rows; any returned row counts as a failed condition.
    SqlServerRenderer.Statement rendered = SqlServerRenderer.check(table, filter);
    try (PreparedStatement statement = rendered.prepare(session.connection())) {
      session.running(statement);
      try (ResultSet result = statement.executeQuery()) {
        if (result.next()) {
          throw new SQLException("Condition check returned a row");
        }
      }
    } catch (SQLException e) {
      // The "returned a row" exception goes through this mapping as well. UNKNOWN and
      // OBJECT_NOT_FOUND become INVALID_CONDITION, and other codes are kept.
      ErrorCode code = SqlServerJdbc.code(e);
      if (code == ErrorCode.UNKNOWN || code == ErrorCode.OBJECT_NOT_FOUND) {
        code = ErrorCode.INVALID_CONDITION;
      }
      throw ConnectorException.of(code, "SQL Server could not check the condition", e);
    } finally {
      session.running(null);
    }
  }

  @Override
  public void checkMaskedValue(ColumnShape column, Object value) {
    SqlServerValues.check(column, value);
  }

  @Override
  public Optional<NativeMaskCheck> nativeMaskCheck(
      Session session, TableDescription table, List<String> columns) {
    return SqlServerNativeMaskCheck.open(session, table, columns);
  }

  @Override
  public SequenceState sequence(Session session, SequenceRef sequence) {
    return SqlServerTarget.sequence(session, sequence);
  }

  @Override
  public List<String> outsideSequenceConsumers(
      Session session, SequenceRef sequence, List<QualifiedName> replaced) {
    return SqlServerTarget.outsideSequenceConsumers(session, sequence, replaced);
  }

  @Override
  public void checkSequenceReset(Session session, SequenceRef sequence) {
    SqlServerTarget.checkSequenceReset(session, sequence);
  }

  /**
   * Turns off autocommit and enables xact_abort, with which SQL Server rolls back the whole
   * transaction when a statement raises a runtime error.
   */
  @Override
  public void prepareTarget(Session session) {
    try {
      session.connection().setAutoCommit(false);
      SqlServerJdbc.execute(session, "set xact_abort on",
          "Preparing the SQL Server target transaction failed");
    } catch (SQLException e) {
      throw SqlServerJdbc.failure(e, "Preparing the SQL Server target transaction failed");
    }
  }

  @Override
  public boolean transactionalReplacement() {
    return true;
  }

  /**
   * Fails on the first table that has write rules. For every identity column it runs
   * checkSequenceReset, which may throw.
   */
  @Override
  public void checkTargetWrites(Session session, List<QualifiedName> tables) {
    for (TableDescription table : describe(session, tables).values()) {
      if (!table.writeRules().isEmpty()) {
        throw new ConnectorException(ErrorCode.UNSUPPORTED,
            "SQL Server target table " + table.shape().name()
            + " has an unsupported write rule " + table.writeRules().getFirst().kind());
      }
      for (ColumnShape column : table.shape().columns()) {
        if (column.generation().identity()) {
          checkSequenceReset(session,
              SequenceRef.column(table.shape().name(), column.name()));
        }
      }
    }
  }

  @Override
  public boolean canDropIndex(IndexInfo index) {
    // Only indexes whose access method is "btree" qualify; dropIndex enforces the same rule.
    return "btree".equals(index.accessMethod());
  }

  @Override
  public Restore disableTriggers(
      Session session, QualifiedName table, List<String> triggers) {
    return SqlServerTarget.disableTriggers(session, table, triggers);
  }

  @Override
  public Restore switchOffForeignKey(Session session, ForeignKeyInfo key) {
    return SqlServerTarget.switchOffForeignKey(session, key);
  }

  @Override
  public void deferForeignKeys(Session session, List<ForeignKeyInfo> keys) {
    // An empty list is a no-op; any key makes the call fail.
    if (!keys.isEmpty()) {
      throw new ConnectorException(ErrorCode.UNSUPPORTED,
          "SQL Server does not defer foreign keys");
    }
  }

  @Override
  public Restore dropIndex(Session session, QualifiedName table, IndexInfo index) {
    // The index is disabled through SqlServerTarget.disableIndex rather than dropped.
    if (!canDropIndex(index)) {
      throw new ConnectorException(ErrorCode.UNSUPPORTED,
          "The SQL Server index cannot be disabled for loading");
    }
    return SqlServerTarget.disableIndex(session, table, index);
  }

  @Override
  public Restore overrideIdentity(Session session, QualifiedName table, ColumnShape column) {
    // Runs no SQL. It only records an IDENTITY Restore named table.column through beforeChange,
    // and write toggles identity_insert itself for each batch.
    Restore restore = new Restore("IDENTITY", table + "." + column.name(), Map.of());
    session.beforeChange(restore);
    return restore;
  }

  @Override
  public Optional<Restore> counterUndo(Session session, TableShape table) {
    return SqlServerTarget.counterUndo(session, table);
  }

  @Override
  public void restore(Session session, Restore restore) {
    SqlServerTarget.restore(session, restore);
  }

  @Override
  public void empty(Session session, List<QualifiedName> tables) {
    // Records each table's position in the list. With a duplicate, the first position wins: for
    // [A, B, A], A maps to 0 and B to 1.
    LinkedHashMap<QualifiedName, Integer> position = new LinkedHashMap<>();
    for (QualifiedName table : tables) {
      position.putIfAbsent(table, position.size());
    }
    // Switches off only enabled keys whose parent and child are both in the list and whose child
    // comes after the parent. Deleting in list order would otherwise empty the parent while child
    // rows still reference it. For [P, C] with C referencing P, 1 > 0 and the key is switched off;
    // for [C, P] it stays on. A self-reference is never switched off.
    ArrayList<Restore> switchedOff = new ArrayList<>();
    for (TableDescription description : describe(session, tables).values()) {
      for (ForeignKeyInfo key : description.outgoing()) {
        Integer parent = position.get(key.parent());
        if (key.enabled() && parent != null && position.get(key.child()) > parent) {
          switchedOff.add(switchOffForeignKey(session, key));
        }
      }
    }
    // Deletes run in list order with DELETE, so a duplicated table is emptied twice.
    for (QualifiedName table : tables) {
      SqlServerJdbc.execute(session, "delete from " + SqlServerCatalog.quote(table),
          "Emptying SQL Server table " + table + " failed");
    }
    // Keys are restored in the reverse of the order they were switched off.
    for (Restore change : switchedOff.reversed()) {
      restore(session, change);
    }
  }

  @Override
  public long write(Session session, TableShape table, List<String> columns, List<Object[]> rows) {
    // An empty row list returns 0 without running any SQL.
    if (rows.isEmpty()) {
      return 0;
    }
    List<ColumnShape> shapes = table.columns(columns);
    String name = SqlServerCatalog.quote(table.name());
    // Identity insert is enabled only when a written column is an identity column, so that
    // explicit values for it are accepted.
    boolean identity = shapes.stream().anyMatch(c -> c.generation().identity());
    if (identity) {
      SqlServerJdbc.execute(session, "set identity_insert " + name + " on",
          "Opening an identity batch failed");
    }
    try {
      // With no columns, each row becomes one "default values" insert; the row contents are
      // ignored and the count is rows.size().
      if (columns.isEmpty()) {
        for (int i = 0; i < rows.size(); i++) {
          SqlServerJdbc.execute(session, "insert into " + name + " default values",
              "Writing default rows failed");
        }
        return rows.size();
      }
      // One placeholder per column; 3 columns give "values (?, ?, ?)".
      String sql = "insert into " + name
          + " (" + names(columns) + ") values ("
          + String.join(", ", Collections.nCopies(columns.size(), "?")) + ")";
      return batch(session, sql, shapes, rows, "Writing SQL Server table " + table + " failed");
    } finally {
      // Identity insert is switched back off whether the insert succeeded or failed, but not once
      // the session is cancelled.
      if (identity && !session.cancelled()) {
        SqlServerJdbc.execute(session, "set identity_insert " + name + " off",
            "Closing an identity batch failed");
      }
    }
  }

  @Override
  public long update(Session session, TableShape table, List<String> keyColumns,
      List<String> setColumns, List<Object[]> rows) {
    if (rows.isEmpty()) {
      return 0;
    }
    // Set columns come first and key columns after, matching the order of the placeholders in "set
    // ... where ...". For set [a] and key [id], each row must be {newA, id}.
    ArrayList<ColumnShape> shape = new ArrayList<>(table.columns(setColumns));
    shape.addAll(table.columns(keyColumns));
    String assignments = setColumns.stream()
        .map(c -> SqlServerCatalog.quote(c) + " = ?")
        .collect(Collectors.joining(", "));
    String conditions = keyColumns.stream()
        .map(c -> SqlServerCatalog.quote(c) + " = ?")
        .collect(Collectors.joining(" and "));
    return batch(session,
        "update " + SqlServerCatalog.quote(table.name()) + " set " + assignments
            + " where " + conditions,
        shape, rows, "Updating SQL Server table " + table + " failed");
  }

  /**
   * Validates and binds every row before executing the batch. A wrong row width raises
   * IllegalArgumentException and a cancelled session raises QUERY_CANCELLED; neither is mapped by
   * the SQLException handler. The statement is registered only just before execution.
   */
  private static long batch(
      Session session,
      String sql,
      List<ColumnShape> columns,
      List<Object[]> rows,
      String action) {
    try (PreparedStatement statement = session.connection().prepareStatement(sql)) {
      for (Object[] row : rows) {
        if (row.length != columns.size()) {
          throw new IllegalArgumentException("Wrong batch width");
        }
        if (session.cancelled()) {
          throw new ConnectorException(ErrorCode.QUERY_CANCELLED, "SQL Server batch was cancelled");
        }
        for (int i = 0; i < row.length; i++) {
          SqlServerValues.bind(statement, i + 1, columns.get(i), row[i]);
        }
        statement.addBatch();
      }
      session.running(statement);
      long total = 0;
      // A failed row fails the whole call. SUCCESS_NO_INFO is counted as one row, so per-row
      // counts [1, SUCCESS_NO_INFO, 3] total 5.
      for (long count : statement.executeLargeBatch()) {
        if (count == Statement.EXECUTE_FAILED) {
          throw new SQLException("A SQL Server batch row failed");
        }
        total += count == Statement.SUCCESS_NO_INFO ? 1 : count;
      }
      return total;
    } catch (SQLException e) {
      throw SqlServerJdbc.failure(e, action);
    } finally {
      session.running(null);
    }
  }

  @Override
  public void setSequence(Session session, SequenceRef sequence, BigInteger next) {
    SqlServerTarget.setSequence(session, sequence, next);
  }

  @Override
  public TypeDialect dialect(Session session) {
    try {
      DatabaseMetaData meta = session.connection().getMetaData();
      // Only the major version comes from the server; the other two facts are fixed values.
      return dialect(new DialectFacts(meta.getDatabaseMajorVersion(), 128, "dbo"));
    } catch (SQLException e) {
      throw SqlServerJdbc.failure(e, "Reading SQL Server dialect facts failed");
    }
  }

  @Override
  public TypeDialect dialect(DialectFacts facts) {
    return new SqlServerDialect(facts);
  }

  @Override
  public Set<String> existingSchemas(Session session, Collection<String> schemas) {
    Set<String> wanted = Set.copyOf(schemas);
    try {
      // Result order follows the catalog's schema order, and requested names that do not exist are
      // dropped.
      return SqlServerJdbc.catalog(session).schemas().stream()
          .map(s -> s.name())
          .filter(wanted::contains)
          .collect(Collectors.toCollection(LinkedHashSet::new));
    } catch (SQLException e) {
      throw SqlServerJdbc.failure(e, "Reading SQL Server schemas failed");
    }
  }

  @Override
  public Set<QualifiedName> existingSequences(Session session, Collection<QualifiedName> names) {
    Set<QualifiedName> wanted = Set.copyOf(names);
    LinkedHashSet<QualifiedName> sequences = new LinkedHashSet<>();
    try {
      SqlServerCatalog catalog = SqlServerJdbc.catalog(session);
      // Lists sequences once for each distinct schema in the request and keeps only the requested
      // names, in catalog order.
      for (String schema : names.stream().map(QualifiedName::schema).distinct().toList()) {
        catalog.sequences(schema).stream()
            .map(s -> s.name())
            .filter(wanted::contains)
            .forEach(sequences::add);
      }
      return sequences;
    } catch (SQLException e) {
      throw SqlServerJdbc.failure(e, "Reading SQL Server sequences failed");
    }
  }

  @Override
  public void define(Session session, String sql) {
    SqlServerJdbc.execute(session, sql, "Creating a SQL Server object failed");
    // Each definition is committed immediately, and a commit failure is mapped to a connector
    // failure.
    session.commit(e -> SqlServerJdbc.failure(e, "Committing SQL Server DDL failed"));
  }

  private static String names(List<String> columns) {
    // Quotes each column and joins them with commas, in the order given, for the insert column
    // list.
    return columns.stream().map(SqlServerCatalog::quote)
        .collect(Collectors.joining(", "));
  }
}
