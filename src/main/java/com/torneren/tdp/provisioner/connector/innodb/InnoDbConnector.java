package com.torneren.tdp.provisioner.connector.innodb;

import com.torneren.tdp.dbcatalog.innodb.InnoDbCatalogNames;
import com.torneren.tdp.dbcatalog.innodb.InnoDbTriggerCatalog;
import com.torneren.tdp.dbmodel.engine.DatabaseIdentity;
import com.torneren.tdp.dbmodel.types.Generation;
import com.torneren.tdp.dbmodel.types.QualifiedName;
import com.torneren.tdp.dbmodel.types.ValueType;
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
import com.torneren.tdp.provisioner.spi.query.Query;
import com.torneren.tdp.provisioner.spi.query.RowStream;
import com.torneren.tdp.provisioner.spi.target.ForeignKeyInfo;
import com.torneren.tdp.provisioner.spi.target.IndexInfo;
import com.torneren.tdp.provisioner.spi.target.NativeMaskCheck;
import com.torneren.tdp.provisioner.spi.target.Restore;
import com.torneren.tdp.provisioner.spi.target.SequenceRef;
import com.torneren.tdp.provisioner.spi.target.TableDescription;
import com.torneren.tdp.provisioner.spi.target.TargetObjects;
import com.torneren.tdp.provisioner.spi.types.DialectFacts;
import com.torneren.tdp.provisioner.spi.types.TypeDialect;

import java.math.BigInteger;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

/** MySQL and MariaDB for the provisioner; the flavour decides the few statements that differ. */
public abstract class InnoDbConnector implements Connector {

  private final boolean mysql;
  private final InnoDbCatalog catalog;
  protected final InnoDbErrors errors;

  /** Private session state. */
  private static final String SNAPSHOT = "innodb.snapshot"; // Id of the snapshot a session reads.

  /** Set once a session has declared its values UTC. */
  private static final String UTC = "innodb.utc";

  /** The server's packet budget, read once instead of once per write statement. */
  private static final String PACKET = "innodb.packet";

  /** Prefix of the cached ON UPDATE columns of a table. */
  private static final String ON_UPDATE = "innodb.onUpdate:";

  /** The most host variables a statement may carry: 65535. */
  static final int MAX_PARAMETERS = 65_535;

  protected InnoDbConnector(boolean mysql, InnoDbCatalog catalog) {
    this.mysql = mysql;
    this.catalog = catalog;
    // Error translation follows the flavour.
    this.errors = mysql ? InnoDbErrors.MYSQL : InnoDbErrors.MARIADB;
  }

  /** Loads the command for {@code name} in this flavour. */
  protected abstract String sql(String name);

  /** The failure to report for {@code exception}. */
  protected final ConnectorException failure(SQLException exception, String action) {
    return errors.of(exception, action);
  }

  /** Like {@link #failure}, for a statement that evaluates a user-given condition. */
  private ConnectorException conditionFailure(SQLException exception, String action) {
    return errors.ofCondition(exception, action);
  }

  /**
   * Limits shared by both flavours. {@link #write} splits its statements itself rather than
   * relying on the JDBC driver for the parameter limit.
   */
  private static final Limits LIMITS = new Limits(10_000, MAX_PARAMETERS, 10_000);

  /**
   * Integrity rules for the target.
   *
   * <ul>
   *   <li>{@code STRICT_ALL_TABLES}: an invalid value aborts the statement instead of being
   *       coerced;</li>
   *   <li>{@code NO_AUTO_VALUE_ON_ZERO}: an explicit 0 written to an AUTO_INCREMENT column stays 0,
   *       so copied zeros are not replaced with fresh numbers;</li>
   *   <li>{@code NO_ENGINE_SUBSTITUTION}: a missing storage engine is an error, not a silent
   *       fallback to a default engine;</li>
   *   <li>{@code NO_ZERO_IN_DATE} and {@code NO_ZERO_DATE}: invalid or zero dates are
   *       rejected;</li>
   *   <li>{@code ERROR_FOR_DIVISION_BY_ZERO}: a zero divisor is an error, not a silent NULL.</li>
   * </ul>
   */
  public static final String TARGET_SQL_MODE =
      "STRICT_ALL_TABLES,NO_AUTO_VALUE_ON_ZERO,NO_ENGINE_SUBSTITUTION,"
          + "NO_ZERO_IN_DATE,NO_ZERO_DATE,ERROR_FOR_DIVISION_BY_ZERO";

  /** Seconds a session waits for a metadata lock before it fails. */
  static final int LOCK_WAIT_SECONDS = 10;

  // 1568: the transaction characteristics cannot change while a transaction is open.
  private static final int TRANSACTION_OPEN = 1568;

  /** What may stand after ON DELETE or ON UPDATE, so only these reach an {@code alter table}. */
  private static final Set<String> RULES =
      Set.of("CASCADE", "SET NULL", "SET DEFAULT", "RESTRICT", "NO ACTION");

  /** Start of the server's message for a truncated value, optionally behind a connection id. */
  private static final Pattern TRUNCATED_COLUMN =
      Pattern.compile("(?:\\(conn=\\d+\\) )?Data truncated for column '");
  /**
   * The digits of a row number, ended by whitespace or the end of the message.
   */
  private static final Pattern ROW_NUMBER = Pattern.compile("[0-9]+(?:\\s|$)");

  // ---------------------------------------------------------------------------------------------
  // Session semantics

  @Override
  public ServerFacts probe(Session session) {
    try (var st = session.connection().createStatement();
        var rs = st.executeQuery(sql("probe"))) {
      rs.next();
      var version = rs.getString("version");
      var reload = rs.getBoolean("has_reload");

      Set<Capability> capabilities =
          EnumSet.of(
              Capability.SAMPLE,
              Capability.PER_PARENT_LIMIT,
              Capability.SWITCH_OFF_FOREIGN_KEYS,
              Capability.SWITCH_OFF_TRIGGERS,
              Capability.IDENTITY_OVERRIDE,
              Capability.REBUILD_INDEXES);
      var warnings = new ArrayList<String>();
      // SHARED_SNAPSHOT is offered only with RELOAD; without it a warning is reported instead.
      if (reload) {
        capabilities.add(Capability.SHARED_SNAPSHOT);
      } else {
        warnings.add("NO_RELOAD_PRIVILEGE");
      }
      DatabaseIdentity identity =
          mysql
              ? DatabaseIdentity.mysql(rs.getString("server_uuid"))
              : DatabaseIdentity.mariadb(rs.getString("server_uid"));
      // A null identity fails the probe as UNSUPPORTED.
      if (identity == null) {
        throw new ConnectorException(ErrorCode.UNSUPPORTED, "The server reported no database identity");
      }
      return new ServerFacts(
          engine(),
          version,
          major(version),
          rs.getString("user_name"),
          identity,
          LIMITS,
          capabilities,
          warnings);
    } catch (SQLException e) {
      throw failure(e, "Probe failed");
    }
  }

  /** Builds the type dialect from the server's release. */
  @Override
  public TypeDialect dialect(Session session) {
    try {
      var metadata = session.connection().getMetaData();
      return dialect(new DialectFacts(
          metadata.getDatabaseMajorVersion(),
          InnoDbDialect.MAX_NAME_BYTES,
          null,
          null,
          metadata.getDatabaseMinorVersion()));
    } catch (SQLException e) {
      throw failure(e, "Reading the server release failed");
    }
  }

  /** The leading digits of a version string such as {@code 12.4.2-MariaDB}, or 0 without any. */
  public static int major(String version) {
    int digits = 0;
    while (digits < version.length() && Character.isDigit(version.charAt(digits))) {
      digits++;
    }
    // "12.4.2-MariaDB" gives 12; a string starting with a letter gives 0.
    return digits == 0 ? 0 : Integer.parseInt(version.substring(0, digits));
  }

  @Override
  public Privileges sourcePrivileges(Session session, List<QualifiedName> tables) {
    try {
      return catalog.sourcePrivileges(
          session.connection(), tables, probe(session).has(Capability.SHARED_SNAPSHOT));
    } catch (SQLException e) {
      throw failure(e, "Reading privileges failed");
    }
  }

  @Override
  public Privileges targetPrivileges(Session session, List<QualifiedName> tables) {
    try {
      return catalog.targetPrivileges(session.connection(), tables, probe(session).user());
    } catch (SQLException e) {
      throw failure(e, "Reading privileges failed");
    }
  }

  @Override
  public Map<QualifiedName, TableDescription> describe(
      Session session, Collection<QualifiedName> tables) {
    try {
      return catalog.describe(session.connection(), tables, false);
    } catch (SQLException e) {
      throw failure(e, "Describing tables failed");
    }
  }

  @Override
  public List<ForeignKeyInfo> outgoingForeignKeys(Session session, Collection<QualifiedName> tables) {
    try {
      return catalog.outgoingForeignKeys(session.connection(), tables);
    } catch (SQLException e) {
      throw failure(e, "Reading foreign key state failed");
    }
  }

  @Override
  public Map<QualifiedName, TargetObjects> targetObjects(
      Session session, Collection<QualifiedName> tables, Set<QualifiedName> withDroppedIndexes) {
    try {
      return catalog.targetObjects(session.connection(), tables, withDroppedIndexes);
    } catch (SQLException e) {
      throw failure(e, "Reading target object state failed");
    }
  }

  @Override
  public Map<QualifiedName, TableShape> shapes(
      Session session, Collection<QualifiedName> tables) {
    try {
      return catalog.shapes(session.connection(), tables);
    } catch (SQLException e) {
      throw failure(e, "Reading table columns failed");
    }
  }

  @Override
  public Set<QualifiedName> existingTables(Session session, Collection<QualifiedName> tables) {
    try {
      return catalog.existingTables(session.connection(), tables);
    } catch (SQLException e) {
      throw failure(e, "Reading table names failed");
    }
  }

  @Override
  public Map<QualifiedName, TableDescription> describeSchema(
      Session session, Collection<QualifiedName> tables) {
    try {
      return catalog.describe(session.connection(), tables, true);
    } catch (SQLException e) {
      throw failure(e, "Describing tables failed");
    }
  }

  @Override
  public void commit(Session session) {
    session.commit(e -> failure(e, "Commit failed"));
  }

  // ---------------------------------------------------------------------------------------------
  // Snapshots

  @Override
  public Snapshot openSnapshot(Session coordinator, List<Session> workers) {
    return openSnapshot(coordinator, workers, false);
  }

  /**
   * With {@code allowSourceReadLock}, the coordinator holds {@code FLUSH TABLES WITH READ LOCK}
   * while the workers join its snapshot; without the lock only the coordinator holds it.
   */
  @Override
  public Snapshot openSnapshot(
      Session coordinator, List<Session> workers, boolean allowSourceReadLock) {
    var c = coordinator.connection();
    try {
      prepareSource(c);
      // The read lock is tried only when it is allowed and there are workers to join. Lacking
      // RELOAD or running out of wait gives false instead of an error.
      var locked = allowSourceReadLock && !workers.isEmpty() && lockForWorkers(c);
      // The coordinator counts as the first session on the snapshot.
      var workersOnSnapshot = 1;
      String id;
      try {
        // Started while the read lock is held, so no write can commit between the coordinator's
        // snapshot and the workers'.
        start(c);
        id = snapshotId(c);
        // Recorded before any worker joins; from here on, inSnapshot is true for the coordinator.
        coordinator.attributes().put(SNAPSHOT, id);
        // The lock stays until every worker has tried to join, so all of them see the same data.
        if (locked) {
          // Workers join only under the lock, so without it the count stays 1. A worker that fails
          // to join lowers the count but does not fail the snapshot.
          for (var w : workers) {
            if (join(w, id)) {
              workersOnSnapshot++;
            }
          }
        }
      } finally {
        // In the finally, so a failure while starting or joining never leaves the global read lock
        // held.
        if (locked) {
          try (var st = c.createStatement()) {
            st.execute("unlock tables");
          }
        }
      }
      return new Snapshot(id, "CONSISTENT_SNAPSHOT", workersOnSnapshot);
    } catch (SQLException e) {
      throw ConnectorException.of(ErrorCode.SNAPSHOT_FAILED, "Opening the snapshot failed", e);
    }
  }

  private static void prepareSource(Connection c) throws SQLException {
    // Roll back before leaving autocommit so no earlier work is committed.
    if (!c.getAutoCommit()) {
      c.rollback();
    }
    // The isolation is set before the transaction starts; start then checks what the server
    // reports.
    c.setAutoCommit(false);
    c.setTransactionIsolation(Connection.TRANSACTION_REPEATABLE_READ);
  }

  /**
   * Returns true only while this connection holds FLUSH TABLES WITH READ LOCK.
   */
  private static boolean lockForWorkers(Connection c) throws SQLException {
    // The session's own lock_wait_timeout, put back once the attempt is over.
    long wait;
    try (var st = c.createStatement();
        var rs = st.executeQuery("select @@session.lock_wait_timeout")) {
      rs.next();
      wait = rs.getLong(1);
    }
    try (var st = c.createStatement()) {
      // Lowered for the lock attempt only, so the attempt waits at most LOCK_WAIT_SECONDS for
      // metadata locks.
      st.execute("set session lock_wait_timeout = " + LOCK_WAIT_SECONDS);
      try {
        st.execute("flush tables with read lock");
        return true;
      } catch (SQLException e) {
        // No RELOAD privilege (1227) or a lock wait timeout (1205): go on without the lock.
        if (e.getErrorCode() == 1227 || e.getErrorCode() == 1205) {
          // Leaves the connection without any table lock before it carries on unlocked.
          st.execute("unlock tables");
          return false;
        }
        throw e;
      } finally {
        // Runs on success, on the fallback and on a rethrow alike.
        st.execute("set session lock_wait_timeout = " + wait);
      }
    }
  }

  private void start(Connection c) throws SQLException {
    try (var st = c.createStatement()) {
      // Read-only: the source connection is never committed and must not write.
      st.execute("start transaction with consistent snapshot, read only");
      // MariaDB reports an open transaction in @@in_transaction. The MySQL branch checks this
      // below instead.
      var status =
          mysql
              ? "select @@session.transaction_isolation"
              : "select @@session.transaction_isolation, @@in_transaction";
      try (var rs = st.executeQuery(status)) {
        rs.next();
        // The server reports the level with a hyphen, as REPEATABLE-READ.
        if (!"REPEATABLE-READ".equalsIgnoreCase(rs.getString(1))) {
          throw new ConnectorException(ErrorCode.SNAPSHOT_FAILED, "The snapshot is not REPEATABLE READ");
        }
        if (!mysql) {
          if (rs.getInt(2) != 1) {
            throw new ConnectorException(
                ErrorCode.SNAPSHOT_FAILED, "No transaction is open after the snapshot started");
          }
          return;
        }
      }
      // MySQL tells an open transaction by refusing to change its characteristics.
      try {
        st.execute("set transaction read only");
      } catch (SQLException e) {
        if (e.getErrorCode() == TRANSACTION_OPEN) {
          return;
        }
        throw e;
      }
      // The characteristics changed, which means no transaction was open.
      throw new ConnectorException(
          ErrorCode.SNAPSHOT_FAILED, "No transaction is open after the snapshot started");
    }
  }

  /** The binlog coordinate this transaction's reads belong to, or {@code null} when the server
   * reports none. */
  private static String binlogPosition(Connection c) throws SQLException {
    String file = null;
    String position = null;
    try (var st = c.createStatement();
        var rs = st.executeQuery("show session status like 'binlog\\_snapshot\\_%'")) {
      while (rs.next()) {
        if (rs.getString(1).equalsIgnoreCase("Binlog_snapshot_file")) {
          file = rs.getString(2);
        } else if (rs.getString(1).equalsIgnoreCase("Binlog_snapshot_position")) {
          position = rs.getString(2);
        }
      }
    }
    return file == null || file.isBlank() ? null : "binlog:" + file + ":" + position;
  }

  /**
   * MariaDB names the snapshot by its binlog coordinate where it has one; otherwise the id is the
   * connection and the UTC time the snapshot was named.
   */
  private String snapshotId(Connection c) throws SQLException {
    // MySQL always takes the connection form; MariaDB takes it only when it reports no binlog
    // file.
    var binlog = mysql ? null : binlogPosition(c);
    if (binlog != null) {
      return binlog;
    }
    try (var st = c.createStatement();
        var rs =
            st.executeQuery(
                "select connection_id(), date_format(utc_timestamp(6), '%Y-%m-%dT%H:%i:%s.%fZ')")) {
      rs.next();
      // For connection 42 this gives "connection-42@" followed by the UTC time to microseconds and
      // a trailing Z. A worker cannot compare such an id, so join checks only binlog ids.
      return "connection-" + rs.getLong(1) + "@" + rs.getString(2);
    }
  }

  /** Returns {@code true} when the worker holds the snapshot. */
  private boolean join(Session worker, String id) {
    var wc = worker.connection();
    try {
      // A worker gets the same preparation and start as the coordinator, and any open work is
      // rolled back first.
      prepareSource(wc);
      start(wc);
      // With a binlog coordinate, the worker must read exactly the coordinator's snapshot.
      if (id.startsWith("binlog:") && !id.equals(binlogPosition(wc))) {
        throw new ConnectorException(
            ErrorCode.SNAPSHOT_FAILED, "A worker reads another snapshot");
      }
      // Stored only after the checks pass, so a worker that failed never reports inSnapshot.
      worker.attributes().put(SNAPSHOT, id);
      return true;
    } catch (SQLException | ConnectorException e) {
      // The worker stays without a snapshot; a partly started transaction is rolled back.
      try {
        // Both an SQL error and a mismatched snapshot end here, leaving nothing open on the worker
        // from this attempt.
        wc.rollback();
      } catch (SQLException roll) {
        // nothing was open
      }
      return false;
    }
  }

  @Override
  public boolean inSnapshot(Session session) {
    // True only once openSnapshot or a successful join has stored the id.
    return session.attributes().containsKey(SNAPSHOT);
  }

  // ---------------------------------------------------------------------------------------------
  // Commands

  @Override
  public RowStream query(Session session, Query query, int fetchSize) {
    InnoDbRenderer.Statement s = InnoDbRenderer.select(mysql, query);
    List<ColumnShape> columns = query.table().columns(query.columns());
    try {
      InnoDbGeometry geometry = InnoDbGeometry.forColumns(session, columns);
      var ps = s.prepare(session.connection());
      ps.setFetchSize(fetchSize);
      // No commit here: a read leaves its transaction open for the next one.
      session.running(ps);
      ResultSet rs;
      try {
        rs = ps.executeQuery();
      } catch (SQLException e) {
        // Closed here because no RowStream exists yet that could close it later.
        ps.close();
        session.running(null);
        throw e;
      }
      return new RowStream() {
        private boolean done;

        @Override
        public List<Object[]> next(int max) {
          // Capacity is capped at 1024 so a large max does not reserve room for rows that may
          // never come.
          var out = new ArrayList<Object[]>(Math.min(max, 1024));
          // Once the stream has ended, the result set is not touched again.
          if (done) {
            return out;
          }
          try {
            while (out.size() < max && rs.next()) {
              var row = new Object[columns.size()];
              for (var i = 0; i < columns.size(); i++) {
                // JDBC columns count from 1, row slots from 0.
                row[i] = InnoDbValues.read(rs, i + 1, columns.get(i), geometry);
              }
              out.add(row);
            }
            // A short batch means the result set is exhausted. A full batch may also be the last,
            // and then the next call returns an empty list.
            if (out.size() < max) {
              done = true;
            }
            return out;
          } catch (SQLException e) {
            throw failure(e, "Reading " + query.table() + " failed");
          }
        }

        @Override
        public void close() {
          // Cleared first, so the session stops pointing at the statement even if closing fails.
          session.running(null);
          try {
            rs.close();
            ps.close();
          } catch (SQLException e) {
            // nothing is being read anymore
          }
        }
      };
    } catch (SQLException e) {
      // A condition failure, since the rendered query carries the caller's filter.
      throw conditionFailure(e, "Querying " + query.table() + " failed");
    }
  }

  @Override
  public long count(Session session, TableShape table, Filter where) {
    InnoDbRenderer.Statement s = InnoDbRenderer.count(mysql, table, where);
    try (var ps = s.prepare(session.connection())) {
      session.running(ps);
      try (var rs = ps.executeQuery()) {
        rs.next();
        return rs.getLong(1);
      }
    } catch (SQLException e) {
      throw conditionFailure(e, "Counting " + table + " failed");
    } finally {
      session.running(null);
    }
  }

  @Override
  public Object extreme(Session session, TableShape table, String column, boolean highest) {
    InnoDbRenderer.Statement s = InnoDbRenderer.extreme(table, column, highest);
    ColumnShape field = table.column(column);
    try {
      InnoDbGeometry geometry = InnoDbGeometry.forColumns(session, List.of(field));
      try (var ps = s.prepare(session.connection());
          var rs = ps.executeQuery()) {
        rs.next();
        return InnoDbValues.read(rs, 1, field, geometry);
      }
    } catch (SQLException e) {
      throw failure(e, "Reading the extreme of " + table + " failed");
    }
  }

  @Override
  public void checkFilter(Session session, TableShape table, Filter where) {
    InnoDbRenderer.Statement s = InnoDbRenderer.check(mysql, table, where);
    try (var ps = s.prepare(session.connection())) {
      session.running(ps);
      try (var rs = ps.executeQuery()) {
        rs.next(); // Only whether the server accepts the condition matters.
      }
    } catch (SQLException e) {
      throw conditionFailure(e, "A condition on " + table + " is invalid");
    } finally {
      session.running(null);
    }
  }

  @Override
  public void checkMaskedValue(ColumnShape column, Object value) {
    // A column without semantics or enum labels accepts any value, and null always passes.
    List<String> labels = column.semantics() == null ? null : column.semantics().enumLabels();
    // contains compares with equals, so only a value equal to a label passes.
    if (value != null && labels != null && !labels.contains(value)) {
      throw new ConnectorException(
          ErrorCode.INVALID_VALUE, "The masked output has no matching enum label");
    }
  }

  @Override
  public Optional<NativeMaskCheck> nativeMaskCheck(
      Session session, TableDescription table, List<String> columns) {
    return InnoDbNativeMaskCheck.open(this, session, table, columns);
  }

  // ---------------------------------------------------------------------------------------------
  // Replacement data

  @Override
  public boolean transactionalDeletes() {
    return true;
  }

  @Override
  public boolean requiresSelfReferenceBreakOnDelete() {
    return true;
  }

  /** Empties the tables in the order given. */
  @Override
  public void deleteForReplacement(Session session, List<QualifiedName> tables) {
    for (var table : tables) {
      execute(session, "delete from " + InnoDbRenderer.table(table), "Emptying " + table);
    }
  }

  @Override
  public Optional<Restore> counterUndo(Session session, TableShape table) {
    // Only the first IDENTITY_BY_DEFAULT_ON_NULL column is recorded; a table without one gives an
    // empty Optional.
    return table.columns().stream()
        .filter(c -> c.generation() == Generation.IDENTITY_BY_DEFAULT_ON_NULL)
        .findFirst()
        .map(
            c -> {
              var ref = SequenceRef.column(table.name(), c.name());
              // "next" holds the counter as read now, before any rows are written, so restore can
              // set it back.
              return new Restore(
                  "AUTO_INCREMENT",
                  ref.toString(),
                  Map.of(
                      "schema", table.name().schema(),
                      "table", table.name().name(),
                      "column", c.name(),
                      "next", sequence(session, ref).next().toString()));
            });
  }

  @Override
  public void prepareTarget(Session session) {
    try {
      // With autocommit off, target writes wait for an explicit commit.
      session.connection().setAutoCommit(false);
      try (var st = session.connection().createStatement()) {
        // The integrity rules of TARGET_SQL_MODE, and UTC for values with an offset.
        st.execute("set session sql_mode = '" + TARGET_SQL_MODE + "', time_zone = '+00:00'");
      }
      // Marks the session so that utc does not switch the zone again.
      session.attributes().put(UTC, true);
    } catch (SQLException e) {
      throw failure(e, "Preparing the target session failed");
    }
  }

  /** Runs a statement outside the row stream, tracking it for cancellation. */
  protected void execute(Session s, String sql, String what) {
    try (var st = s.connection().createStatement()) {
      st.setEscapeProcessing(false); // The text goes to the server as written.
      // Registered for cancellation only while this statement runs; the finally clears it on
      // failure too.
      s.running(st);
      st.execute(sql);
    } catch (SQLException e) {
      throw failure(e, what + " failed");
    } finally {
      s.running(null);
    }
  }

  // ---------------------------------------------------------------------------------------------
  // Structural writes

  @Override
  public Restore disableTriggers(Session session, QualifiedName table, List<String> triggers) {
    var c = session.connection();
    // A set, so a name asked for twice counts once.
    var wanted = new HashSet<>(triggers);
    var ordered = new ArrayList<String>();
    try {
      // ordered keeps the catalog's order of the table's triggers, and that is the order in which
      // createTriggers makes them again.
      for (var trigger : InnoDbTriggerCatalog.tables(c, List.of(table))) {
        if (wanted.contains(trigger.name())) {
          ordered.add(trigger.name());
        }
      }
    } catch (SQLException e) {
      throw failure(e, "Reading the triggers of " + table + " failed");
    }
    // A size mismatch means at least one requested trigger is not on the table; nothing has been
    // dropped yet.
    if (ordered.size() != wanted.size()) {
      throw new ConnectorException(ErrorCode.OBJECT_NOT_FOUND, "A trigger of " + table + " does not exist");
    }
    var data = new LinkedHashMap<String, String>();
    data.put("schema", table.schema());
    // The data is flat: "count", then "0.name", "0.sql", "0.sql_mode", "0.collation", "1.name" and
    // so on, which createTriggers reads back.
    data.put("count", Integer.toString(ordered.size()));
    for (var i = 0; i < ordered.size(); i++) {
      var name = ordered.get(i);
      try (var st = c.createStatement();
          var rs =
              st.executeQuery(
                  "show create trigger "
                      + InnoDbRenderer.quote(table.schema())
                      + "."
                      + InnoDbRenderer.quote(name))) {
        if (!rs.next()) {
          throw new ConnectorException(ErrorCode.OBJECT_NOT_FOUND, "No trigger " + name);
        }
        data.put(i + ".name", name);
        data.put(i + ".sql", rs.getString("SQL Original Statement"));
        // Each trigger is recorded with the sql_mode and collation it was created under, and is
        // created again with them.
        data.put(i + ".sql_mode", rs.getString("sql_mode"));
        data.put(i + ".collation", rs.getString("collation_connection"));
      } catch (SQLException e) {
        throw failure(e, "Reading trigger " + name + " failed");
      }
    }
    // Noted before the first drop, so the triggers can be created again.
    var restore = new Restore("TRIGGERS", table.toString(), data);
    session.beforeChange(restore);
    // Dropped only after every definition was read, so a failed read drops none.
    for (var name : ordered) {
      execute(
          session,
          "drop trigger " + InnoDbRenderer.quote(table.schema()) + "." + InnoDbRenderer.quote(name),
          "Switching off trigger " + name);
    }
    return restore;
  }

  @Override
  public Restore switchOffForeignKey(Session session, ForeignKeyInfo fk) {
    var table = InnoDbRenderer.table(fk.child());
    var child = new ArrayList<String>();
    var parent = new ArrayList<String>();
    String parentTable = null;
    String update = null;
    String delete = null;
    try (var ps =
        session.connection().prepareStatement(InnoDbCatalog.SHARED_SQL.of("foreign-key"))) {
      ps.setString(1, fk.child().schema());
      ps.setString(2, fk.child().name());
      ps.setString(3, fk.name());
      try (var rs = ps.executeQuery()) {
        while (rs.next()) {
          // One row per key column, in order, so the child and parent lists stay paired by
          // position.
          child.add(InnoDbRenderer.quote(rs.getString("child_column")));
          parent.add(InnoDbRenderer.quote(rs.getString("parent_column")));
          parentTable =
              InnoDbRenderer.table(
                  QualifiedName.of(rs.getString("parent_schema"), rs.getString("parent_table")));
          // rule refuses an unknown rule before anything is dropped.
          update = rule(rs.getString("update_rule"));
          delete = rule(rs.getString("delete_rule"));
        }
      }
    } catch (SQLException e) {
      throw failure(e, "Reading foreign key " + fk.name() + " failed");
    }
    // No rows means no key of this name on the child table.
    if (child.isEmpty()) {
      throw new ConnectorException(ErrorCode.OBJECT_NOT_FOUND, "No foreign key " + fk.name());
    }
    // For a two-column key this reads "foreign key (a, b) references P (x, y) on delete cascade on
    // update restrict", with the names quoted.
    var definition =
        "foreign key ("
            + String.join(", ", child)
            + ") references "
            + parentTable
            + " ("
            + String.join(", ", parent)
            + ")"
            + foreignKeyAction("delete", delete)
            + foreignKeyAction("update", update);
    // Besides the definition, the column lists and parent are kept, so addForeignKey can count
    // violating rows.
    var restore =
        new Restore(
            "FOREIGN_KEY",
            fk.name(),
            Map.of(
                "table", table,
                "schema", fk.child().schema(),
                "child", fk.child().name(),
                "name", fk.name(),
                "definition", definition,
                "columns", String.join(", ", child),
                "parent", parentTable,
                "parentColumns", String.join(", ", parent)));
    session.beforeChange(restore);
    execute(
        session, "alter table " + table + " drop foreign key " + InnoDbRenderer.quote(fk.name()),
        "Switching off foreign key " + fk.name());
    return restore;
  }

  /** The rule string is spliced into DDL, so it has to be one of the legal keywords. */
  private static String rule(String rule) {
    // The rule is compared in the case the catalog returns it, so a lowercase rule is refused.
    if (rule == null || !RULES.contains(rule)) {
      throw new ConnectorException(ErrorCode.UNSUPPORTED, "Unknown foreign key rule");
    }
    return rule.toLowerCase(Locale.ROOT);
  }

  /** The {@code on delete} or {@code on update} clause for a rule. */
  protected String foreignKeyAction(String operation, String rule) {
    return " on " + operation + " " + rule;
  }

  @Override
  public void deferForeignKeys(Session session, List<ForeignKeyInfo> foreignKeys) {
    // An empty list is accepted and changes nothing.
    if (!foreignKeys.isEmpty()) {
      // InnoDB has no deferred foreign keys.
      throw new ConnectorException(
          ErrorCode.UNSUPPORTED, "InnoDB checks foreign keys at once, never at commit");
    }
  }

  @Override
  public Restore dropIndex(Session session, QualifiedName table, IndexInfo index) {
    // Read first, so a missing index fails with OBJECT_NOT_FOUND before anything is noted or
    // dropped.
    var definition = indexDefinition(session.connection(), table, index.name());
    // Noted before the index goes, so it can be built again.
    var restore =
        new Restore(
            "INDEX",
            index.name(),
            Map.of(
                "table", InnoDbRenderer.table(table),
                "definition", definition,
                "schema", table.schema(),
                "table_name", table.name(),
                "index", index.name()));
    session.beforeChange(restore);
    execute(
        session,
        "alter table " + InnoDbRenderer.table(table) + " drop index " + InnoDbRenderer.quote(index.name()),
        "Removing index " + index.name());
    return restore;
  }

  /** The index as {@code show create table} prints it, ready to put back with
   * {@code alter table ... add}. */
  String indexDefinition(Connection c, QualifiedName table, String index) {
    String text;
    try (var st = c.createStatement();
        var rs = st.executeQuery("show create table " + InnoDbRenderer.table(table))) {
      rs.next();
      text = rs.getString(2);
    } catch (SQLException e) {
      throw failure(e, "Reading index " + index + " failed");
    }
    // Column 2 of show create table holds the CREATE TABLE text.
    var definition = indexLine(text, index);
    if (definition == null) {
      throw new ConnectorException(ErrorCode.OBJECT_NOT_FOUND, "No index " + index + " on " + table);
    }
    return definition;
  }

  /** Picks the index line out of {@code show create table}, without its trailing comma, or
   * {@code null}. Only lines that start with the index kind and {@code KEY `name` (} match, so a
   * constraint line naming the same identifier is not taken for the index. */
  public static String indexLine(String createTable, String index) {
    // For index ix, the line "UNIQUE KEY `ix` (`a`,`b`)," yields "UNIQUE KEY `ix` (`a`,`b`)".
    var key = "KEY " + InnoDbRenderer.quote(index) + " (";
    for (var line : createTable.split("\n")) {
      var l = line.strip();
      // Commas separate the lines of the definition; the last line has none.
      if (l.endsWith(",")) {
        l = l.substring(0, l.length() - 1);
      }
      // A primary key has no name after KEY, and a constraint line starts with CONSTRAINT, so
      // neither matches.
      for (var kind : List.of("", "UNIQUE ", "FULLTEXT ", "SPATIAL ", "VECTOR ")) {
        if (l.startsWith(kind + key)) {
          return l;
        }
      }
    }
    return null;
  }

  @Override
  public Restore overrideIdentity(Session session, QualifiedName table, ColumnShape column) {
    // No statement runs; the restore only records the override.
    var restore = new Restore("IDENTITY", table + "." + column.name(), Map.of());
    session.beforeChange(restore);
    return restore;
  }

  // ---------------------------------------------------------------------------------------------
  // Restore

  @Override
  public void restore(Session session, Restore restore) {
    Map<String, String> data = restore.data();
    switch (restore.kind()) {
      case "TRIGGERS" -> createTriggers(session, data);
      case "FOREIGN_KEY" -> addForeignKey(session, data);
      case "INDEX" -> {
        // Skipped when an index of that name exists, so running a restore twice does not fail.
        if (!indexExists(session, data)) {
          execute(
              session, "alter table " + data.get("table") + " add " + data.get("definition"),
              "Building index " + restore.object());
        }
      }
      // overrideIdentity ran no statement, so there is nothing to undo.
      case "IDENTITY" -> {}
      case "AUTO_INCREMENT" -> {
        var ref = SequenceRef.column(QualifiedName.of(data.get("schema"), data.get("table")), data.get("column"));
        var next = new BigInteger(data.get("next"));
        // The counter is set only when it has moved.
        if (!sequence(session, ref).next().equals(next)) {
          setSequence(session, ref, next);
        }
      }
      // An unknown kind throws IllegalArgumentException rather than a ConnectorException.
      default -> throw new IllegalArgumentException("Unknown restore " + restore.kind());
    }
  }

  private boolean indexExists(Session session, Map<String, String> data) {
    try (var ps =
        session.connection().prepareStatement(
            "select 1 from information_schema.statistics where table_schema = ? and table_name = ?"
                + " and index_name = ? limit 1")) {
      // Uses the schema and unquoted table name that dropIndex recorded, not the rendered "table".
      ps.setString(1, data.get("schema"));
      ps.setString(2, data.get("table_name"));
      ps.setString(3, data.get("index"));
      try (var rs = ps.executeQuery()) {
        return rs.next();
      }
    } catch (SQLException e) {
      throw failure(e, "Reading index " + data.get("index") + " failed");
    }
  }

  private void addForeignKey(Session session, Map<String, String> data) {
    var table = data.get("table");
    var name = InnoDbRenderer.quote(data.get("name"));
    var add = "alter table " + table + " add constraint " + name + " " + data.get("definition");
    if (foreignKeyExists(session, data)) {
      // A key left in place is dropped and added again from the recorded definition.
      execute(session, "alter table " + table + " drop foreign key " + name, "Dropping foreign key " + data.get("name"));
    }
    // -1 means the violating rows are unknown, because the count needs the recorded column lists.
    long broken = data.containsKey("columns") ? brokenRows(session, data) : -1;
    if (broken < 0) {
      // The broken rows could not be counted: add under enforcement and fall back on a violation.
      execute(session, "set session foreign_key_checks = 1", "Switching on foreign key checks");
      try {
        // With checks on, a table without violations gets the enforced key and the method returns
        // here.
        execute(session, add, "Adding foreign key " + data.get("name"));
        return;
      } catch (ConnectorException e) {
        if (e.code() != ErrorCode.FOREIGN_KEY_VIOLATION) {
          throw e;
        }
        // At least one row violates the key. The exact count is not needed, only that it is
        // positive.
        broken = 1;
      }
    }
    // Without checks the key is added over the existing rows.
    execute(session, "set session foreign_key_checks = 0", "Switching off foreign key checks");
    // The checks are off only around the add. The finally switches them on (1) whatever they were
    // before.
    try {
      execute(session, add, "Adding foreign key " + data.get("name"));
    } finally {
      execute(session, "set session foreign_key_checks = 1", "Switching on foreign key checks");
    }
    // A count of 0 returns normally. A positive count throws even though the key is now in place.
    if (broken > 0) {
      // The key is in place, but existing rows break it.
      throw new ConnectorException(
          ErrorCode.FOREIGN_KEY_VIOLATION,
          "Rows of " + data.get("child") + " break foreign key " + data.get("name")
              + "; it checks new rows only");
    }
  }

  /** Splits a recorded key part on the commas between columns, never inside a backtick-quoted identifier. */
  public static String[] splitColumns(String text) {
    var columns = new ArrayList<String>();
    var quoted = false;
    var start = 0;
    // "`a`, `b``,c`" splits into "`a`" and "`b``,c`". The comma inside the second name is quoted,
    // and the doubled backtick keeps the quote open.
    for (var i = 0; i < text.length(); i++) {
      var c = text.charAt(i);
      if (c == '`') {
        // A doubled backtick is an escaped one inside the name.
        if (quoted && i + 1 < text.length() && text.charAt(i + 1) == '`') {
          i++;
        } else {
          quoted = !quoted;
        }
      } else if (c == ',' && !quoted) {
        columns.add(text.substring(start, i).strip());
        start = i + 1;
      }
    }
    // An odd number of unescaped backticks fails before anything is returned.
    if (quoted) {
      throw new IllegalArgumentException("Unclosed quoted column name");
    }
    // The last piece is always added, so text without commas gives one element.
    columns.add(text.substring(start).strip());
    return columns.toArray(String[]::new);
  }

  /** Counts the child rows whose key columns are all set but match no parent row. */
  private long brokenRows(Session session, Map<String, String> data) {
    var child = splitColumns(data.get("columns"));
    var parent = splitColumns(data.get("parentColumns"));
    // For child (a, b) and parent (x, y), this builds "select count(*) from T c where c.a is not
    // null and c.b is not null and not exists (select 1 from P p where p.x = c.a and p.y = c.b)".
    // A row with any NULL key column is not counted.
    var sql = new StringBuilder("select count(*) from " + data.get("table") + " c where ");
    for (var col : child) {
      sql.append("c.").append(col).append(" is not null and ");
    }
    sql.append("not exists (select 1 from ").append(data.get("parent")).append(" p where ");
    // Columns pair by position, so the parent list is read as far as the child list goes.
    for (var i = 0; i < child.length; i++) {
      sql.append(i == 0 ? "" : " and ").append("p.").append(parent[i]).append(" = c.").append(child[i]);
    }
    sql.append(')');
    try (var st = session.connection().createStatement();
        var rs = st.executeQuery(sql.toString())) {
      rs.next();
      return rs.getLong(1);
    } catch (SQLException e) {
      throw failure(e, "Counting rows that break foreign key " + data.get("name") + " failed");
    }
  }

  private boolean foreignKeyExists(Session session, Map<String, String> data) {
    try (var ps =
        session.connection().prepareStatement(InnoDbCatalog.SHARED_SQL.of("foreign-key"))) {
      ps.setString(1, data.get("schema"));
      ps.setString(2, data.get("child"));
      ps.setString(3, data.get("name"));
      try (var rs = ps.executeQuery()) {
        return rs.next();
      }
    } catch (SQLException e) {
      throw failure(e, "Reading foreign key " + data.get("name") + " failed");
    }
  }

  private void createTriggers(Session session, Map<String, String> data) {
    var c = session.connection();
    var n = Integer.parseInt(data.get("count"));
    try {
      var database = c.getCatalog();
      String mode;
      String collation;
      // The session's own sql_mode and collation, put back in the finally.
      try (var st = c.createStatement();
          var rs = st.executeQuery("select @@session.sql_mode, @@session.collation_connection")) {
        rs.next();
        mode = rs.getString(1);
        collation = rs.getString(2);
      }
      // The existing names of the whole schema are read once, before any trigger is created.
      var existing = new HashSet<String>();
      try (var ps =
          c.prepareStatement(
              "select trigger_name from information_schema.triggers where trigger_schema = ?")) {
        ps.setString(1, data.get("schema"));
        try (var rs = ps.executeQuery()) {
          while (rs.next()) {
            existing.add(rs.getString(1));
          }
        }
      }
      c.setCatalog(data.get("schema")); // A trigger body may name tables without their schema.
      try {
        for (var i = 0; i < n; i++) {
          if (existing.contains(data.get(i + ".name"))) {
            // The name is the identity: a trigger of that name is left in place.
            continue;
          }
          // Set per trigger before its create, so each gets the mode and collation recorded when
          // it was dropped.
          setModeAndCollation(c, data.get(i + ".sql_mode"), data.get(i + ".collation"));
          execute(session, data.get(i + ".sql"), "Creating trigger " + data.get(i + ".name"));
        }
      } finally {
        // Mode and collation are put back even if a create fails; the catalog is put back only
        // when there was one.
        setModeAndCollation(c, mode, collation);
        if (database != null) {
          c.setCatalog(database);
        }
      }
    } catch (SQLException e) {
      throw failure(e, "Creating the triggers of " + data.get("schema") + " failed");
    }
  }

  private static void setModeAndCollation(Connection c, String mode, String collation) throws SQLException {
    try (var ps = c.prepareStatement("set session sql_mode = ?, collation_connection = ?")) {
      ps.setString(1, mode);
      ps.setString(2, collation);
      ps.execute();
    }
  }

  // ---------------------------------------------------------------------------------------------
  // Writing

  @Override
  public void empty(Session session, List<QualifiedName> tables) {
    if (tables.isEmpty()) {
      return;
    }
    boolean referenced;
    try {
      referenced = referencedFromOutside(session, tables);
    } catch (SQLException e) {
      throw failure(e, "Reading references failed");
    }
    // Truncation is tried only when no row outside the set references it.
    if (!referenced) {
      // Truncating is quickest, but needs DROP on the whole set; without it, rows are deleted.
      try {
        truncate(session, tables);
        return;
      } catch (ConnectorException e) {
        // Only a permission error falls back to deletes; any other failure is reported. If a
        // truncate fails partway, the deletes still run over every table.
        if (e.code() != ErrorCode.PERMISSION_DENIED) {
          throw e;
        }
      }
    }
    // One delete per table, in list order.
    for (var t : tables) {
      execute(session, "delete from " + InnoDbRenderer.table(t), "Emptying " + t);
    }
  }

  /** Whether a row outside the set references a table in it. */
  private boolean referencedFromOutside(Session session, List<QualifiedName> tables) throws SQLException {
    var c = session.connection();
    var set = new HashSet<>(tables);
    for (var fk : catalog.foreignKeys(c, tables)) {
      // A key whose child is in the set, or whose parent is outside it, cannot block emptying the
      // set.
      if (!set.contains(fk.parent()) || set.contains(fk.child())) {
        continue;
      }
      // Fields that are all NULL reference nothing, so probe for a row with every field set.
      var sql =
          "select 1 from "
              + InnoDbRenderer.table(fk.child())
              + " where "
              + fk.childColumns().stream()
                  .map(x -> InnoDbRenderer.quote(x) + " is not null")
                  .collect(Collectors.joining(" and "))
              + " limit 1";
      // One probe per key, and the first row found ends the search.
      try (var st = c.createStatement();
          var rs = st.executeQuery(sql)) {
        if (rs.next()) {
          return true;
        }
      }
    }
    return false;
  }

  private void truncate(Session session, List<QualifiedName> tables) {
    String checks;
    try (var st = session.connection().createStatement();
        var rs = st.executeQuery("select @@session.foreign_key_checks")) {
      rs.next();
      checks = rs.getString(1);
    } catch (SQLException e) {
      throw failure(e, "Reading foreign_key_checks failed");
    }
    // Nothing outside the set references it, so the checks add nothing.
    execute(session, "set session foreign_key_checks = 0", "Switching off foreign key checks");
    try {
      for (var t : tables) {
        execute(session, "truncate table " + InnoDbRenderer.table(t), "Emptying " + t);
      }
    } finally {
      // Puts back the value read above: "0" stays 0, anything else becomes 1.
      execute(session, "set session foreign_key_checks = " + ("0".equals(checks) ? "0" : "1"),
          "Switching on foreign key checks");
    }
  }

  /** Bytes of values per statement: half of {@code max_allowed_packet}, at least 64 KiB, read
   * once per session. */
  private static long packetBudget(Session session) throws SQLException {
    var known = session.attributes().get(PACKET);
    // The put below stores a Long, so later calls in the session skip the query.
    if (known instanceof Long cached) {
      return cached;
    }
    try (var st = session.connection().createStatement();
        var rs = st.executeQuery("select @@max_allowed_packet")) {
      rs.next();
      // Half the server's packet limit, never below 65,536 bytes. A max_allowed_packet of 64 MiB
      // gives 33,554,432; one of 100,000 gives 65,536, because half would be 50,000.
      var budget = Math.max(65_536, rs.getLong(1) / 2);
      session.attributes().put(PACKET, budget);
      return budget;
    }
  }

  /** Switches the session to UTC once, before the first write of a value with an offset. */
  private static void utc(Session session, List<ColumnShape> columns) throws SQLException {
    // Skipped once the session is UTC, from prepareTarget or an earlier write, and for columns
    // without TIMESTAMP_TZ.
    if (session.attributes().containsKey(UTC)
        || columns.stream().noneMatch(c -> c.type() == ValueType.TIMESTAMP_TZ)) {
      return;
    }
    try (var st = session.connection().createStatement()) {
      st.execute("set session time_zone = '+00:00'");
    }
    session.attributes().put(UTC, true);
  }

  @Override
  public long write(
      Session session, TableShape table, List<String> columns, List<Object[]> rows) {
    // With no rows it returns 0 without touching the session, so neither the time zone nor the
    // packet budget is set.
    if (rows.isEmpty()) {
      return 0L;
    }
    List<ColumnShape> shapes = table.columns(columns);
    // Computed columns take no written values.
    for (var c : shapes) {
      // One COMPUTED column in the list fails the whole write before any statement runs.
      if (c.generation() == Generation.COMPUTED) {
        throw new ConnectorException(
            ErrorCode.UNSUPPORTED, "Computed column " + table + "." + c.name() + " cannot be written");
      }
    }
    // Rows per statement, so that no statement exceeds the parameter limit.
    var perStatement = Math.max(1, MAX_PARAMETERS / columns.size());
    var statements = new HashMap<Integer, String>();
    var written = 0L;
    try {
      // Every row is checked before the first insert, so a geometry rejection leaves no chunk
      // written.
      InnoDbGeometry.forColumns(session, shapes).checkWrites(shapes, rows);
      utc(session, shapes);
      var budget = packetBudget(session);
      // With 7 columns perStatement is 65535 / 7 = 9362 rows, which is 65,534 parameters per
      // statement.
      for (int from = 0, to; from < rows.size(); from = to) {
        to = from;
        long bytes = 0;
        // A chunk ends at perStatement rows or when the next row would push its summed value sizes
        // past the budget, whichever comes first. With 7 columns and rows of about 10 KiB, the
        // parameter limit allows 9362 rows, but a 32 MiB budget stops the chunk near 3276 rows.
        while (to < rows.size() && to - from < perStatement) {
          // Only value sizes as InnoDbValues.size reports them count toward the budget; the
          // statement text does not.
          var size = 0L;
          for (var v : rows.get(to)) {
            size += InnoDbValues.size(v);
          }
          // Fill the budget but always send at least one row.
          if (to > from && bytes + size > budget) {
            break;
          }
          bytes += size;
          ++to;
        }
        var chunk = rows.subList(from, to);
        // The statement text depends only on the row count, so it is rendered once per distinct
        // chunk size and reused.
        var sql = statements.computeIfAbsent(chunk.size(), n -> InnoDbRenderer.insert(table.name(), shapes, n));
        try (var ps = session.connection().prepareStatement(sql)) {
          var p = 1;
          for (var r : chunk) {
            for (var i = 0; i < shapes.size(); ++i) {
              // Parameters are numbered across the whole chunk, row by row. With 3 columns, row k
              // of the chunk (from 0) binds parameters 3k+1 to 3k+3.
              InnoDbValues.bind(ps, p++, shapes.get(i), r[i]);
            }
          }
          // Registered only around the execute, so a cancel reaches the running statement, and the
          // finally clears it on failure too.
          session.running(ps);
          // The return is the sum of the servers' counts over all chunks, not rows.size().
          written += ps.executeUpdate();
        } finally {
          session.running(null);
        }
      }
      return written;
    } catch (SQLException e) {
      throw writeFailure(e, "Writing " + table + " failed", shapes);
    }
  }

  @Override
  public long update(
      Session session,
      TableShape table,
      List<String> keyColumns,
      List<String> setColumns,
      List<Object[]> rows) {
    if (rows.isEmpty()) {
      return 0L;
    }
    List<ColumnShape> set = table.columns(setColumns);
    List<ColumnShape> keys = table.columns(keyColumns);
    try {
      // Set columns come first, then keys, matching both the statement's parameter order and the
      // layout of each row.
      var all = new ArrayList<ColumnShape>(set);
      all.addAll(keys);
      InnoDbGeometry.forColumns(session, all).checkWrites(all, rows);
      utc(session, all);
      // ON UPDATE columns that are not set are kept at their current values.
      var keep = new ArrayList<>(autoUpdated(session, table.name()));
      // Columns being written need no keeping. The list is copied because the cached list is
      // unmodifiable and is shared through the session.
      keep.removeAll(setColumns);
      try (var ps = session.connection().prepareStatement(InnoDbRenderer.update(table.name(), keys, set, keep))) {
        for (var r : rows) {
          var p = 1;
          for (var i = 0; i < set.size(); ++i) {
            InnoDbValues.bind(ps, p++, set.get(i), r[i]);
          }
          for (var i = 0; i < keys.size(); ++i) {
            // With set (a, b) and key (id), the row [a, b, id] binds parameters 1, 2 and 3.
            InnoDbValues.bind(ps, p++, keys.get(i), r[set.size() + i]);
          }
          // All rows go into one batch; unlike write, nothing is split by parameters or bytes.
          ps.addBatch();
        }
        session.running(ps);
        // Negative counts carry no row number and add nothing.
        long n = 0;
        // A negative count such as Statement.SUCCESS_NO_INFO (-2) adds 0.
        for (var c : ps.executeLargeBatch()) {
          n += Math.max(c, 0L);
        }
        return n;
      } finally {
        session.running(null);
      }
    } catch (SQLException e) {
      throw writeFailure(e, "Updating " + table + " failed", set);
    }
  }

  /** A write failure with guidance for the caller.
   *
   * A value that is not among an ENUM column's labels is refused as a truncation (error 1265).
   * When the column named in the message matches exactly one ENUM column, the message names it;
   * otherwise it stays neutral.
   */
  private ConnectorException writeFailure(
      SQLException exception, String message, List<ColumnShape> columns) {
    // Only error 1265 is examined; any other error keeps the plain message.
    String detail = exception.getErrorCode() == 1265 ? exception.getMessage() : null;
    if (detail != null) {
      var prefix = TRUNCATED_COLUMN.matcher(detail);
      // lookingAt anchors the pattern at the start of the message, with or without a leading
      // "(conn=N) ".
      if (prefix.lookingAt()) {
        // Two results are enough, because only whether exactly one ENUM column matches is used.
        var matches =
            columns.stream()
                .filter(c -> c.nativeType().toLowerCase(Locale.ROOT).startsWith("enum("))
                .filter(
                    c -> {
                      // For "Data truncated for column 'status' at row 12", the column status
                      // expects "status' at row " right after the opening quote, and the row
                      // region then starts at "12".
                      var expected = c.name() + "' at row ";
                      var row = prefix.end() + expected.length();
                      // After "at row " there must be digits followed by whitespace or the end of
                      // the message.
                      return detail.startsWith(expected, prefix.end())
                          && ROW_NUMBER.matcher(detail).region(row, detail.length()).lookingAt();
                    })
                .limit(2)
                .toList();
        // Zero or several matches leave the message without a column name.
        if (matches.size() == 1) {
          message = message + ". Column " + matches.getFirst().name() + " rejected a value for ENUM";
        }
      }
    }
    // Every write failure carries the write guidance, whether or not a column was named.
    return failure(exception, message).withWriteGuidance();
  }

  @Override
  public void define(Session session, String statement) {
    execute(session, statement, "Creating database objects");
    // Each definition is committed at once.
    commit(session);
  }

  @Override
  public Set<String> existingSchemas(Session session, Collection<String> schemas) {
    // With no names, the result is an empty set and no query runs.
    if (schemas.isEmpty()) {
      return Set.of();
    }
    var wanted = new HashSet<>(schemas);
    var out = new LinkedHashSet<String>();
    try (var ps =
            InnoDbCatalogNames.schemas(InnoDbCatalog.SHARED_SQL.of("schemas"), schemas)
                .prepare(session.connection());
        var rs = ps.executeQuery()) {
      while (rs.next()) {
        // Only exact names count.
        if (wanted.contains(rs.getString("schema_name"))) {
          out.add(rs.getString("schema_name"));
        }
      }
      return out;
    } catch (SQLException e) {
      throw failure(e, "Reading schemas failed");
    }
  }

  /** The ON UPDATE columns of a table, read once per session. */
  private List<String> autoUpdated(Session session, QualifiedName table) throws SQLException {
    var key = ON_UPDATE + table;
    var known = session.attributes().get(key);
    // Cached per table, under "innodb.onUpdate:" followed by the table name.
    if (known instanceof List<?> cached) {
      // In this class only this method stores under this key, and always a List.copyOf of strings.
      return (List<String>) cached;
    }
    var out = new ArrayList<String>();
    try (var ps = session.connection().prepareStatement(InnoDbCatalog.SHARED_SQL.of("on-update"))) {
      ps.setString(1, table.schema());
      ps.setString(2, table.name());
      try (var rs = ps.executeQuery()) {
        while (rs.next()) {
          out.add(rs.getString(1));
        }
      }
    }
    // The cache holds an unmodifiable copy; the first caller gets the mutable list.
    session.attributes().put(key, List.copyOf(out));
    return out;
  }
}
