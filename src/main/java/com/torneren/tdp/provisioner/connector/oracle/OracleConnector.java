/*
 * Implements the Oracle side of the provisioning connector: it probes the server, reads catalog
 * facts through OracleCatalog, opens consistent source snapshots, streams rows out, and writes,
 * updates or empties target tables in batches. Per-session state lives in the session attribute
 * map: sourcePrivileges stores whether flashback is allowed, openSnapshot reads that and stores
 * either a flashback SCN or a read-only marker, and query, count, extreme and checkFilter render
 * their SQL at the stored SCN when one is present. Target changes that must be undone later, such
 * as switched-off triggers and foreign keys, dropped indexes and relaxed identities, are first
 * recorded as a Restore with session.beforeChange and applied afterwards; restore replays them by
 * kind. The type dialect is built once per session and cached in the same attribute map.
 */
package com.torneren.tdp.provisioner.connector.oracle;

import com.torneren.tdp.dbmodel.engine.DatabaseIdentity;
import com.torneren.tdp.dbmodel.engine.EngineModels;
import com.torneren.tdp.dbmodel.engine.NameRules;
import com.torneren.tdp.dbmodel.types.Generation;
import com.torneren.tdp.dbmodel.types.QualifiedName;
import com.torneren.tdp.dbmodel.types.ValueType;
import com.torneren.tdp.provisioner.spi.Capability;
import com.torneren.tdp.provisioner.spi.ConnectionOption;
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
import com.torneren.tdp.provisioner.spi.target.PartitionCheck;
import com.torneren.tdp.provisioner.spi.target.Restore;
import com.torneren.tdp.provisioner.spi.target.SequenceRef;
import com.torneren.tdp.provisioner.spi.target.SequenceState;
import com.torneren.tdp.provisioner.spi.target.TableDescription;
import com.torneren.tdp.provisioner.spi.target.TargetObjects;
import com.torneren.tdp.provisioner.spi.types.DialectFacts;
import com.torneren.tdp.provisioner.spi.types.TypeDialect;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.sql.CallableStatement;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.Ref;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Savepoint;
import java.sql.Statement;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Collection;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import oracle.jdbc.OracleConnection;

/** The connector for Oracle 19 and later. */
public final class OracleConnector implements Connector {

  /** The engine id. */
  static final String ENGINE = "oracle";
  /** Warning: the session cannot use flashback queries. */
  static final String NO_FLASHBACK = "NO_FLASHBACK_PRIVILEGE";
  /** Warning: the undo retention is shorter than {@link #MIN_UNDO_SECONDS}. */
  static final String UNDO_SHORT = "UNDO_RETENTION_SHORT";
  /** Undo retention below this many seconds draws a warning. */
  static final long MIN_UNDO_SECONDS = 3_600;
  /** Warning: the database could not be identified exactly. */
  static final String NO_DATABASE_ID = "NO_DATABASE_ID";

  /** Session attribute: the flashback SCN the session reads at. */
  private static final String SCN = "oracle.scn";
  /** Session attribute: the snapshot is a read-only transaction without a shared SCN. */
  private static final String READ_ONLY = "oracle.readOnly";
  /** Session attribute: whether the source session may use flashback. */
  private static final String FLASHBACK = "oracle.flashback";
  /** Session attribute: the cached type dialect. */
  private static final String DIALECT = "oracle.dialect";

  /**
   * First of the three values packed into LIMITS; this class reports it through probe and does not
   * read it anywhere else.
   */
  private static final int MAX_KEYS = 5_000;

  /**
   * Also the batch size in existingSchemas, so one bound array holds at most 32,767 names; 70,000
   * schemas become three queries of 32,767, 32,767 and 2,466 names.
   */
  private static final int MAX_BIND_VALUES = 32_767;

  /**
   * Third value packed into LIMITS and reported through probe; nothing else in this class reads
   * it.
   */
  private static final int MAX_ROWS = 10_000;

  /**
   * writeBatch runs the batch each time this many rows have been added; 2,500 rows run as batches
   * of 1,000, 1,000 and 500, with verifyBatch called after each one.
   */
  private static final int ROWS_PER_BATCH = 1_000;

  /** How long opening a snapshot waits for the time to SCN mapping to catch up. */
  private static final long TIME_MAP_WAIT_MS = 15_000;

  /**
   * One shared instance, handed to every ServerFacts that probe builds.
   */
  private static final Limits LIMITS =
      new Limits(MAX_KEYS, MAX_BIND_VALUES, MAX_ROWS);

  /** Pins sorting, comparison, number and date formats for every session the connector uses. */
  private static final String SETTINGS =
      "alter session set nls_sort = binary nls_comp = binary nls_numeric_characters = '.,'"
          + " nls_date_format = 'YYYY-MM-DD HH24:MI:SS'"
          + " nls_timestamp_format = 'YYYY-MM-DD HH24:MI:SS.FF'"
          + " nls_timestamp_tz_format = 'YYYY-MM-DD HH24:MI:SS.FF TZH:TZM'";

  /** The switch behind {@code optimizer_adaptive_reporting_only}. */
  static final ConnectionOption KEEP_FIRST_PLAN =
      new ConnectionOption(
          "keepFirstPlan",
          ConnectionOption.Kind.BOOLEAN,
          "true",
          "Keep the first execution plan",
          "Oracle compiles each TorneRen statement once and keeps its plan. Reads of table"
              + " definitions are then several times faster. Switch off to let Oracle adapt plans"
              + " after the first run, for example when a data read of a run is slow. Sets"
              + " optimizer_adaptive_reporting_only for TorneRen sessions on this connection"
              + " only.");

  /**
   * The connector offers a single option; configure looks it up again by the same key.
   */
  @Override
  public List<ConnectionOption> connectionOptions() {
    return List.of(KEEP_FIRST_PLAN);
  }

  @Override
  public void configure(Session session, Map<String, String> options) {
    // Only the exact string "true" switches the plan setting on; an absent key, "false" or any
    // other text leaves the session untouched.
    if (!"true".equals(options.get(KEEP_FIRST_PLAN.key()))) {
      return;
    }
    // The alter session statement affects only this session's connection, so each session that
    // should keep its first plans has to pass through configure.
    try (var st = session.connection().createStatement()) {
      st.execute("alter session set optimizer_adaptive_reporting_only = true");
    } catch (SQLException e) {
      // The option is best effort; a failure leaves the session as it is.
    }
  }

  @Override
  public void commit(Session session) {
    // The session performs the commit itself; the lambda only turns a failing SQLException into
    // the connector's error type with a fixed message.
    session.commit(e -> OracleErrors.of(e, "Commit failed"));
  }

  @Override
  public String engine() {
    return ENGINE;
  }

  /**
   * Rewrites a type name that points into the source schema so it points into the target schema.
   * With source HR and target QA, "REF HR.ADDR_T" becomes "REF QA.ADDR_T". Any other type comes
   * back unchanged.
   */
  @Override
  public String replacementNativeType(
      ColumnShape source, String sourceSchema, String targetSchema) {
    String type = source.nativeType();
    String local = "REF " + sourceSchema + ".";
    // The REF prefix is built from the schema name exactly as passed in, unquoted, while the
    // record branch below compares against the quoted form when the name is not plain.
    if (OracleObjectReference.column(source) && type.startsWith(local)) {
      return "REF " + targetSchema + "." + type.substring(local.length());
    }
    // A user defined type owned by the source schema is moved to the target schema, like a REF.
    if (source.type() == ValueType.RECORD) {
      // The engine's name rules decide whether a schema name can stand bare or has to be quoted,
      // so the prefix matches the way the owner appears in the native type text.
      NameRules names = EngineModels.of(ENGINE).names();
      String owner = (names.plain(sourceSchema) ? sourceSchema : names.quote(sourceSchema)) + ".";
      if (type.startsWith(owner)) {
        // The target owner is written in the same plain-or-quoted form, and everything after the
        // source prefix, the type's own name, is kept as it is.
        return (names.plain(targetSchema) ? targetSchema : names.quote(targetSchema))
            + "."
            + type.substring(owner.length());
      }
    }
    return type;
  }

  @Override
  public boolean supports(String productName, int majorVersion) {
    // The product name is compared without regard to case; releases below 19, such as 18, are not
    // accepted.
    return "Oracle".equalsIgnoreCase(productName) && majorVersion >= 19;
  }

  @Override
  public ServerFacts probe(Session session) {
    Connection c = session.connection();
    try (Statement st = c.createStatement();
        ResultSet rs = st.executeQuery(Sql.of("probe"))) {
      // The probe query is read as a single row; every following getter reads from that row.
      rs.next();
      // The long form carries the patch level, the number carries only the release line.
      String version = rs.getString("version_full");
      String user = rs.getString("user_name");
      String container = rs.getString("con_dbid");
      String name = rs.getString("db_name");
      boolean flashbackAny = rs.getInt("flashback_any") > 0;
      // When the query gives no long version, the driver's product version string is used instead.
      if (version == null) {
        version = c.getMetaData().getDatabaseProductVersion();
      }
      int major = c.getMetaData().getDatabaseMajorVersion();
      List<String> warnings = new ArrayList<>();
      // The identity combines the database id, read from v$database or else from sys_context, with
      // the database name and container id; when DatabaseIdentity reports it is not exact, the
      // NO_DATABASE_ID warning is added.
      DatabaseIdentity identity = DatabaseIdentity.oracle(databaseId(c), name, container);
      if (!identity.exact()) {
        warnings.add(NO_DATABASE_ID);
      }
      // Starts from every capability and only removes the shared snapshot when flashback is
      // missing.
      Set<Capability> capabilities = EnumSet.allOf(Capability.class);
      // Because of the short-circuit, the SCN is read only when the probe saw the flashback
      // privilege; a missing privilege skips that query.
      if (!flashbackAny || currentScn(c) == null) {
        // Without flashback or a readable SCN the workers cannot share one snapshot.
        capabilities.remove(Capability.SHARED_SNAPSHOT);
        warnings.add(NO_FLASHBACK);
      }
      // The product label is "Oracle " followed by whichever version text was found, while the
      // major number comes from driver metadata.
      return new ServerFacts(
          ENGINE, "Oracle " + version, major, user, identity, LIMITS, capabilities, warnings);
    } catch (SQLException e) {
      throw OracleErrors.of(e, "Probe failed");
    }
  }

  /**
   * Returns null when both sources fail with anything other than a lost connection or
   * cancellation, and probe then reports an inexact identity.
   */
  private static String databaseId(Connection c) throws SQLException {
    String dbid = optional(c, "select to_char(dbid) from v$database");
    return dbid != null
        ? dbid
        : optional(c, "select sys_context('USERENV', 'DBID') from dual");
  }

  /**
   * The current SCN, or null when the session can read it neither through {@code dbms_flashback}
   * nor through {@code v$database}.
   */
  static BigInteger currentScn(Connection c) throws SQLException {
    // The SCN is fetched as text through to_char and parsed into a BigInteger, so large change
    // numbers are not limited by a Java numeric type. If dbms_flashback gives nothing, v$database
    // is tried next.
    String scn = optional(c, "select to_char(dbms_flashback.get_system_change_number) from dual");
    if (scn == null) {
      scn = optional(c, "select to_char(current_scn) from v$database");
    }
    return scn == null ? null : new BigInteger(scn);
  }

  /**
   * Reads a single value, or null when there is no row or the query fails for another reason than
   * a lost connection or a cancellation.
   */
  private static String optional(Connection c, String sql) throws SQLException {
    // An empty result and a null first column both yield null, so callers cannot tell those two
    // cases apart.
    try (Statement st = c.createStatement();
        ResultSet rs = st.executeQuery(sql)) {
      return rs.next() ? rs.getString(1) : null;
    } catch (SQLException e) {
      // A lost connection or a cancellation is rethrown so the caller aborts instead of treating
      // the value as merely unavailable.
      var code = OracleErrors.code(e);
      if (code == ErrorCode.CONNECTION_LOST || code == ErrorCode.QUERY_CANCELLED) {
        throw e;
      }
      return null;
    }
  }

  @Override
  public Privileges sourcePrivileges(Session session, List<QualifiedName> tables) {
    try {
      Connection c = session.connection();
      // The result of this check is cached under FLASHBACK, true unless the catalog reported
      // NO_FLASHBACK. openSnapshot reads that cache rather than querying session_privs again, so
      // calling this method first changes how the flashback decision is made.
      Privileges p = OracleCatalog.privileges(c, tables, false, currentScn(c) != null);
      session.attributes().put(FLASHBACK, !p.warnings().contains(NO_FLASHBACK));
      // Warn when the undo retention is below MIN_UNDO_SECONDS.
      String undo = optional(c, Sql.of("undo-retention"));
      // The retention is parsed as whole seconds; 900 is below 3,600 and adds UNDO_SHORT, while
      // 7,200 adds nothing. Privileges is rebuilt with a copied warning list rather than changing
      // the one the catalog returned.
      if (undo != null && Long.parseLong(undo) < MIN_UNDO_SECONDS) {
        var warnings = new ArrayList<>(p.warnings());
        warnings.add(UNDO_SHORT);
        p = new Privileges(p.missing(), warnings);
      }
      return p;
    } catch (SQLException e) {
      throw OracleErrors.of(e, "Reading privileges failed");
    }
  }

  @Override
  public Privileges targetPrivileges(Session session, List<QualifiedName> tables) {
    try {
      // The target check passes true and false where the source check passes false and whether an
      // SCN is readable, and it stores nothing in the session.
      return OracleCatalog.privileges(session.connection(), tables, true, false);
    } catch (SQLException e) {
      throw OracleErrors.of(e, "Reading privileges failed");
    }
  }

  /**
   * Like the other catalog readers below, this delegates to OracleCatalog on the session's
   * connection and turns any SQLException into a connector error carrying a message about what was
   * being read.
   */
  @Override
  public Map<QualifiedName, TableDescription> describe(
      Session session, Collection<QualifiedName> tables) {
    try {
      return OracleCatalog.describe(session.connection(), tables);
    } catch (SQLException e) {
      throw OracleErrors.of(e, "Describing tables failed");
    }
  }

  @Override
  public List<ForeignKeyInfo> outgoingForeignKeys(Session session, Collection<QualifiedName> tables) {
    try {
      return OracleCatalog.outgoingForeignKeys(session.connection(), tables);
    } catch (SQLException e) {
      throw OracleErrors.of(e, "Reading foreign key state failed");
    }
  }

  @Override
  public Map<QualifiedName, TargetObjects> targetObjects(
      Session session, Collection<QualifiedName> tables, Set<QualifiedName> withDroppedIndexes) {
    try {
      return OracleCatalog.targetObjects(session.connection(), tables, withDroppedIndexes);
    } catch (SQLException e) {
      throw OracleErrors.of(e, "Reading target object state failed");
    }
  }

  @Override
  public Set<QualifiedName> existingTables(Session session, Collection<QualifiedName> tables) {
    try {
      return OracleCatalog.existingTables(session.connection(), tables);
    } catch (SQLException e) {
      throw OracleErrors.of(e, "Reading table names failed");
    }
  }

  @Override
  public Map<QualifiedName, String> nonTableKinds(
      Session session, Collection<QualifiedName> names) {
    try {
      return OracleCatalog.nonTableKinds(session.connection(), names);
    } catch (SQLException e) {
      throw OracleErrors.of(e, "Reading relation kinds failed");
    }
  }

  @Override
  public Map<QualifiedName, TableDescription> describeSchema(
      Session session, Collection<QualifiedName> tables) {
    try {
      // Same catalog call as describe, with the extra flag set to true.
      return OracleCatalog.describe(session.connection(), tables, true);
    } catch (SQLException e) {
      throw OracleErrors.of(e, "Describing tables failed");
    }
  }

  @Override
  public Optional<Map<QualifiedName, Map<String, QualifiedName>>> defaultSequences(
      Session session, Collection<QualifiedName> tables) {
    // Reads the schema descriptions first and hands them to the three-argument form, which makes
    // both forms return the same result.
    return defaultSequences(session, tables, describeSchema(session, tables));
  }

  @Override
  public Optional<Map<QualifiedName, Map<String, QualifiedName>>> defaultSequences(
      Session session,
      Collection<QualifiedName> tables,
      Map<QualifiedName, TableDescription> descriptions) {
    // The result is always present; the defaults are computed from the descriptions using the
    // Oracle engine's default rules.
    return Optional.of(
        TableDescription.sequenceDefaults(
            tables, descriptions, EngineModels.of(ENGINE).defaults()));
  }

  @Override
  public Map<QualifiedName, TableShape> shapes(Session session, Collection<QualifiedName> tables) {
    try {
      return OracleCatalog.shapes(session.connection(), tables);
    } catch (SQLException e) {
      throw OracleErrors.of(e, "Reading table columns failed");
    }
  }

  @Override
  public void openShortRead(Session session) {
    // Short reads run outside any snapshot.
    session.attributes().remove(SCN);
    session.attributes().remove(READ_ONLY);
  }

  @Override
  public void openConditionRead(Session session) {
    try {
      // Condition reads get a read-only transaction but set neither SCN nor READ_ONLY, so
      // inSnapshot keeps whatever answer it gave before.
      readOnlyTransaction(session.connection());
    } catch (SQLException e) {
      throw OracleErrors.of(e, "Opening a read-only source transaction failed");
    }
  }

  /** Ends the current transaction and starts a read-only one. */
  private static void readOnlyTransaction(Connection c) throws SQLException {
    // A read-only transaction must be started by the first statement of a transaction, so
    // autocommit is turned off and any open transaction is rolled back first; uncommitted work on
    // this connection is lost.
    c.setAutoCommit(false);
    c.rollback();
    try (Statement st = c.createStatement()) {
      st.execute("set transaction read only");
    }
  }

  @Override
  public Snapshot openSnapshot(Session coordinator, List<Session> workers) {
    try {
      Connection c = coordinator.connection();
      // The old transaction ends and the session settings are pinned before the SCN is read, so
      // the snapshot starts in a fresh transaction with fixed formats.
      endTransaction(c);
      settle(c);
      // Old markers are cleared first, so a failure further down leaves the coordinator outside
      // any snapshot rather than at an earlier SCN.
      coordinator.attributes().remove(SCN);
      coordinator.attributes().remove(READ_ONLY);
      // Wait until the time to SCN mapping covers the current time, so the SCN can be proven.
      awaitTimeMap(coordinator, c);
      // The SCN is read only after the time-map wait, so prove can normally map it to a timestamp.
      BigInteger scn = currentScn(c);
      // Flashback path: the coordinator reads at the SCN, the SCN is proven, and the count is the
      // coordinator plus each worker that joined; with four workers of which three join, the
      // snapshot reports 4.
      if (scn != null && flashback(coordinator, c)) {
        readOnlyTransaction(c);
        prove(c, scn);
        coordinator.attributes().put(SCN, scn);
        return new Snapshot(scn.toString(), "FLASHBACK_SCN", 1 + joinSnapshot(coordinator, workers));
      }
      // Without flashback the snapshot is the coordinator's own read-only transaction.
      readOnlyTransaction(c);
      coordinator.attributes().put(READ_ONLY, true);
      joinSnapshot(coordinator, workers);
      BigInteger at = currentScn(c);
      // The snapshot id is the current SCN when readable, otherwise a session id plus server
      // timestamp, and as a last resort the fixed text below.
      String id =
          at != null
              ? at.toString()
              : optional(
                  c,
                  "select 'sid '"
                      + " || sys_context('USERENV', 'SID')"
                      + " || ' at '"
                      + " || to_char(systimestamp, 'YYYY-MM-DD\"T\"HH24:MI:SS.FF6TZH:TZM')"
                      + " from dual");
      return new Snapshot(
          id == null ? "read only transaction" : id, "READ_ONLY_TRANSACTION", 1);
    } catch (SQLException e) {
      // Every SQLException here becomes SNAPSHOT_FAILED, whatever its Oracle error code, while
      // connector errors raised inside pass through unchanged.
      throw ConnectorException.of(ErrorCode.SNAPSHOT_FAILED, "Opening the snapshot failed", e);
    }
  }

  @Override
  public boolean workersJoinLater() {
    // Workers may be added after the snapshot is open; each call to joinSnapshot attaches them to
    // the coordinator's current SCN.
    return true;
  }

  @Override
  public int joinSnapshot(Session coordinator, List<Session> workers) {
    // Without a coordinator SCN the workers read outside the snapshot.
    BigInteger scn = scn(coordinator);
    if (scn == null) {
      // With neither an SCN nor a read-only marker the coordinator never opened a snapshot, which
      // is an error rather than a silent read outside one.
      if (!coordinator.attributes().containsKey(READ_ONLY)) {
        throw new ConnectorException(ErrorCode.SNAPSHOT_FAILED, "The coordinator has no snapshot");
      }
      for (Session w : workers) {
        w.attributes().remove(SCN);
        w.attributes().remove(READ_ONLY);
      }
      return 0;
    }
    int joined = 0;
    // Counts only workers that reached the SCN. A worker behind the SCN throws and ends the whole
    // call, so workers later in the list are not joined.
    for (Session w : workers) {
      if (join(w, scn)) {
        joined++;
      }
    }
    return joined;
  }

  /**
   * Waits until the server's time-to-SCN mapping has moved past the server time taken at the
   * start. It polls every 250 ms for up to 15,000 ms, about 60 polls, and checks for cancellation
   * before each poll.
   */
  private static void awaitTimeMap(Session s, Connection c) throws SQLException {
    // The server's own time is the instant the mapping has to pass.
    LocalDateTime asked;
    try (Statement st = c.createStatement();
        ResultSet rs = st.executeQuery("select cast(systimestamp as timestamp) from dual")) {
      rs.next();
      asked = rs.getObject(1, LocalDateTime.class);
    }
    // 15,000 ms times 1,000,000 gives a deadline 15,000,000,000 ns from now on the monotonic
    // clock.
    long deadline = System.nanoTime() + TIME_MAP_WAIT_MS * 1_000_000L;
    try (PreparedStatement ps =
        c.prepareStatement(
            "select case when scn_to_timestamp(timestamp_to_scn("
                + "cast(systimestamp as timestamp))) > ? then 1 else 0 end from dual")) {
      ps.setObject(1, asked);
      while (!s.cancelled()) {
        try (ResultSet rs = ps.executeQuery()) {
          // A 1 means the mapping already yields a timestamp later than the one asked for.
          if (rs.next() && rs.getInt(1) == 1) {
            return;
          }
        } catch (SQLException e) {
          if (OracleErrors.code(e) == ErrorCode.CONNECTION_LOST) {
            throw e;
          }
          // Any other error ends the wait quietly; prove then decides whether the SCN can be used.
          return;
        }
        if (System.nanoTime() > deadline) {
          // Give up waiting; the snapshot is opened anyway.
          return;
        }
        try {
          Thread.sleep(250);
        } catch (InterruptedException e) {
          Thread.currentThread().interrupt();
          // The interrupt flag is set again before throwing, so code further up can still see the
          // interruption.
          throw new ConnectorException(ErrorCode.QUERY_CANCELLED, "Opening the snapshot was interrupted");
        }
      }
      throw new ConnectorException(ErrorCode.QUERY_CANCELLED, "Opening the snapshot was cancelled");
    }
  }

  /**
   * A value cached by sourcePrivileges wins; without it, the session's own privileges are checked
   * for FLASHBACK ANY TABLE.
   */
  private static boolean flashback(Session s, Connection c) throws SQLException {
    Object known = s.attributes().get(FLASHBACK);
    if (known instanceof Boolean b) {
      return b;
    }
    try (Statement st = c.createStatement();
        ResultSet rs =
            st.executeQuery(
                "select count(*) from session_privs where privilege = 'FLASHBACK ANY TABLE'")) {
      rs.next();
      return rs.getInt(1) > 0;
    }
  }

  /**
   * The SCN is bound as a BigDecimal to keep every digit. No row or a null timestamp fails the
   * snapshot; an error from scn_to_timestamp surfaces as an SQLException, which openSnapshot also
   * turns into SNAPSHOT_FAILED.
   */
  private static void prove(Connection c, BigInteger scn) throws SQLException {
    try (PreparedStatement ps = c.prepareStatement("select scn_to_timestamp(?) from dual")) {
      ps.setBigDecimal(1, new BigDecimal(scn));
      try (ResultSet rs = ps.executeQuery()) {
        if (!rs.next() || rs.getTimestamp(1) == null) {
          throw new ConnectorException(ErrorCode.SNAPSHOT_FAILED, "The snapshot SCN is not known to the database");
        }
      }
    }
  }

  /**
   * Clears the worker's markers, starts it in a read-only transaction with pinned settings, and
   * reads its current SCN. With a snapshot SCN of 1,000, a worker at 1,005 is stored at 1,000 and
   * reads through flashback, while a worker at 998 fails the join.
   */
  private static boolean join(Session w, BigInteger scn) {
    // The worker leaves any earlier snapshot before it joins this one.
    w.attributes().remove(SCN);
    w.attributes().remove(READ_ONLY);
    BigInteger now;
    try {
      Connection wc = w.connection();
      endTransaction(wc);
      settle(wc);
      readOnlyTransaction(wc);
      now = currentScn(wc);
    } catch (SQLException e) {
      // A worker that cannot join reads outside the snapshot.
      return false;
    }
    if (now == null) {
      return false;
    }
    if (now.compareTo(scn) < 0) {
      throw new ConnectorException(ErrorCode.SNAPSHOT_FAILED, "A worker has not reached the snapshot SCN");
    }
    w.attributes().put(SCN, scn);
    return true;
  }

  /**
   * With autocommit on there is no open transaction to end, so nothing is rolled back.
   */
  private static void endTransaction(Connection c) throws SQLException {
    // Rolls back an open transaction so that a new one can start.
    if (!c.getAutoCommit()) {
      c.rollback();
    }
  }

  private static void settle(Connection c) throws SQLException {
    try (Statement st = c.createStatement()) {
      st.execute(SETTINGS);
    }
  }

  @Override
  public boolean inSnapshot(Session session) {
    // True on either path: a flashback SCN or the coordinator's read-only transaction.
    return session.attributes().containsKey(SCN) || session.attributes().containsKey(READ_ONLY);
  }

  private static BigInteger scn(Session session) {
    // Null when no flashback SCN is stored, which the renderers receive as "read current data".
    return (BigInteger) session.attributes().get(SCN);
  }

  @Override
  public RowStream query(Session session, Query query, int fetchSize) {
    // The snapshot SCN, or null, goes to the renderer and to the REF reader, so both read at the
    // same point.
    BigInteger snapshotScn = scn(session);
    var s = OracleRenderer.select(query, snapshotScn);
    try {
      PreparedStatement ps = s.prepare(session.connection());
      ps.setFetchSize(fetchSize);
      // The statement is registered on the session while it runs and is cleared in close, or below
      // if execution fails.
      session.running(ps);
      ResultSet rs;
      try {
        rs = ps.executeQuery();
      } catch (SQLException e) {
        // Execution failed before any RowStream exists to close the statement, so it is closed and
        // unregistered here.
        ps.close();
        session.running(null);
        throw e;
      }
      // Result columns follow the query's column order; shape i is read from result column i + 1.
      List<ColumnShape> columns = query.table().columns(query.columns());
      OracleObjectReference.Reader references =
          new OracleObjectReference.Reader(session, query.table().name(), snapshotScn);
      // Only queries with topology columns need a topology reader.
      OracleTopologies topologies =
          columns.stream().anyMatch(column -> column.type() == ValueType.TOPOLOGY)
              ? new OracleTopologies(query.table().name(), OracleGeometry.of(session))
              : null;
      // With a row address requested, the address is one extra result column after all data
      // columns.
      boolean address = query.withRowAddress();
      return new RowStream() {
        boolean done;

        @Override
        public List<Object[]> next(int max) {
          // The capacity is capped at 1,024 so a large max does not allocate a large array in
          // advance.
          List<Object[]> out = new ArrayList<>(Math.min(max, 1_024));
          if (done) {
            return out;
          }
          try {
            while (out.size() < max && rs.next()) {
              var row = new Object[columns.size() + (address ? 1 : 0)];
              for (int i = 0; i < columns.size(); i++) {
                var column = columns.get(i);
                // Each geometry, record and variant column gets its session-bound helper; other
                // columns pass null for those helpers.
                Object value =
                    column.type() == ValueType.TOPOLOGY
                        ? topologies.read(rs, i + 1, column)
                        : OracleValues.read(
                            rs,
                            i + 1,
                            column,
                            column.type() == ValueType.GEOMETRY
                                ? OracleGeometry.of(session)
                                : null,
                            column.type() == ValueType.RECORD ? OracleRecords.of(session) : null,
                            OracleVariants.column(column) ? OracleVariants.of(session) : null);
                // Object references are resolved through the REF reader, which is given the
                // statement and the column name.
                row[i] = value instanceof Ref ref ? references.read(ps, column.name(), ref) : value;
              }
              if (address) {
                row[columns.size()] = rs.getString(columns.size() + 1);
              }
              out.add(row);
            }
            // A short batch marks the stream finished, so later calls return empty without
            // touching the result set. With max 500 and 320 rows left, done is set; with exactly
            // 500 left, the next call finds no row and sets it then.
            if (out.size() < max) {
              done = true;
            }
            return out;
          } catch (SQLException e) {
            throw OracleErrors.of(e, "Reading " + query.table() + " failed");
          }
        }

        @Override
        public void close() {
          // The session's running statement is cleared first; close errors are ignored so a failed
          // close does not replace an earlier error.
          session.running(null);
          try {
            rs.close();
            ps.close();
          } catch (SQLException ignored) {
          }
        }
      };
    } catch (SQLException e) {
      // Errors while preparing or executing are reported through the condition path, unlike read
      // errors during next.
      throw OracleErrors.ofCondition(e, "Querying " + query.table() + " failed");
    }
  }

  @Override
  public long count(Session session, TableShape table, Filter where) {
    // The count is rendered at the session's SCN, so it counts the same data that a query in that
    // snapshot reads.
    var s = OracleRenderer.count(table, where, scn(session));
    try (PreparedStatement ps = s.prepare(session.connection())) {
      session.running(ps);
      try (ResultSet rs = ps.executeQuery()) {
        rs.next();
        return rs.getLong(1);
      }
    } catch (SQLException e) {
      throw OracleErrors.ofCondition(e, "Counting " + table + " failed");
    } finally {
      session.running(null);
    }
  }

  @Override
  public Object extreme(Session session, TableShape table, String column, boolean highest) {
    var s = OracleRenderer.extreme(table, column, highest, scn(session));
    try (PreparedStatement ps = s.prepare(session.connection())) {
      session.running(ps);
      try (ResultSet rs = ps.executeQuery()) {
        rs.next();
        // The three-argument read passes no geometry, record or variant helper.
        return OracleValues.read(rs, 1, table.column(column));
      }
    } catch (SQLException e) {
      throw OracleErrors.of(e, "Reading the extreme of " + table + " failed");
    } finally {
      session.running(null);
    }
  }

  @Override
  public void checkMaskedValue(ColumnShape column, Object value) {
    // Rejects a value the Oracle column cannot hold before it is written.
    OracleValues.checkMaskedValue(column, value);
  }

  @Override
  public Optional<NativeMaskCheck> nativeMaskCheck(
      Session session, TableDescription table, List<String> columns) {
    // Decision left to OracleNativeMaskCheck, which may return no check.
    return OracleNativeMaskCheck.of(session, table, columns);
  }

  @Override
  public Optional<PartitionCheck> partitionCheck(
      Session session, TableShape table, Set<String> changedColumns) {
    // Runs the Oracle partition checks at once and never hands back a deferred check object.
    OraclePartitionChecks.check(session, table, changedColumns);
    return Optional.empty();
  }

  @Override
  public void checkFilter(Session session, TableShape table, Filter where) {
    // The rendered check query is run only so that an invalid condition fails; its first row is
    // fetched and ignored.
    var s = OracleRenderer.check(table, where, scn(session));
    try (PreparedStatement ps = s.prepare(session.connection())) {
      session.running(ps);
      try (ResultSet rs = ps.executeQuery()) {
        rs.next();
      }
    } catch (SQLException e) {
      throw OracleErrors.ofCondition(e, "A condition on " + table + " is invalid");
    } finally {
      session.running(null);
    }
  }

  @Override
  public SequenceState sequence(Session session, SequenceRef ref) {
    Connection c = session.connection();
    boolean named = ref.sequence() != null;
    // Messages name the reference until the sequence behind an identity is known.
    String sequence = ref.toString();
    try (PreparedStatement ps =
        c.prepareStatement(Sql.of(named ? "sequence" : "identity"))) {
      if (named) {
        ps.setString(1, ref.sequence().schema());
        ps.setString(2, ref.sequence().name());
      } else {
        ps.setString(1, ref.table().schema());
        ps.setString(2, ref.table().name());
        ps.setString(3, ref.column());
      }
      try (ResultSet rs = ps.executeQuery()) {
        if (!rs.next()) {
          throw unavailableSequence(sequence);
        }
        if (!named) {
          // The message then reads as the table schema plus sequence name, " for ", and the
          // reference.
          sequence =
              QualifiedName.of(ref.table().schema(), rs.getString("sequence_name"))
                  + " for "
                  + ref;
        }
        // A sequence without a last number counts as unavailable.
        BigDecimal next = rs.getBigDecimal("last_number");
        if (next == null) {
          throw unavailableSequence(sequence);
        }
        // Each numeric attribute must be a whole number, because toBigIntegerExact throws on a
        // fractional part; cycling is true only for the flag "Y".
        return new SequenceState(
            next.toBigIntegerExact(),
            rs.getBigDecimal("increment_by").toBigIntegerExact(),
            rs.getBigDecimal("min_value").toBigIntegerExact(),
            rs.getBigDecimal("max_value").toBigIntegerExact(),
            "Y".equals(rs.getString("cycle_flag")),
            rs.getLong("cache_size"));
      }
    } catch (SQLException e) {
      var code = OracleErrors.code(e);
      // Missing rights and missing objects keep their error code but get the message asking for
      // ALL_SEQUENCES visibility.
      if (code == ErrorCode.PERMISSION_DENIED || code == ErrorCode.OBJECT_NOT_FOUND) {
        throw ConnectorException.of(code, sequenceAccessMessage(sequence), e);
      }
      throw OracleErrors.of(e, "Reading sequence " + sequence + " failed");
    }
  }

  private static ConnectorException unavailableSequence(String sequence) {
    return new ConnectorException(
        ErrorCode.OBJECT_NOT_FOUND, sequenceAccessMessage(sequence));
  }

  private static String sequenceAccessMessage(String sequence) {
    return "Sequence metadata for "
        + sequence
        + " is unavailable. Ask the database administrator to confirm the sequence exists and the"
        + " connection user can see it in ALL_SEQUENCES.";
  }

  @Override
  public void prepareTarget(Session session) {
    try {
      // Autocommit off keeps the writes of the target session in one transaction until commit is
      // called.
      session.connection().setAutoCommit(false);
      // Pins the session settings the writers rely on.
      settle(session.connection());
    } catch (SQLException e) {
      throw OracleErrors.of(e, "Preparing the target session failed");
    }
  }

  /** Runs a statement and reports a failure with what was attempted. */
  private static void execute(Session s, String sql, String what) {
    try {
      run(s, sql);
    } catch (SQLException e) {
      throw OracleErrors.of(e, what + " failed");
    }
  }

  /**
   * The statement is registered as running while it executes and is unregistered in finally,
   * whether it succeeds or fails.
   */
  private static void run(Session s, String sql) throws SQLException {
    try (Statement st = s.connection().createStatement()) {
      s.running(st);
      st.execute(sql);
    } finally {
      s.running(null);
    }
  }

  @Override
  public Restore disableTriggers(Session session, QualifiedName table, List<String> triggers) {
    // An empty list switches nothing off; a listed trigger that is not found fails.
    var names = new ArrayList<String>();
    if (triggers.isEmpty()) {
      // An empty Restore is still recorded, and restore returns early on its empty data.
      var none = new Restore("TRIGGERS", table.toString(), Map.of());
      session.beforeChange(none);
      return none;
    }
    try {
      for (String t : triggers) {
        // A trigger name may belong to several owners; each one is added as "OWNER"."NAME", so one
        // name can switch off several triggers.
        List<String> owners = OracleCatalog.triggerOwners(session.connection(), table, t);
        if (owners.isEmpty()) {
          throw new ConnectorException(
              ErrorCode.OBJECT_NOT_FOUND, "No trigger " + t + " on " + table);
        }
        for (String o : owners) {
          names.add(OracleRenderer.quote(o) + "." + OracleRenderer.quote(t));
        }
      }
    } catch (SQLException e) {
      throw OracleErrors.of(e, "Reading the triggers of " + table + " failed");
    }
    var restore =
        new Restore("TRIGGERS", table.toString(), Map.of("triggers", String.join("\n", names)));
    // The restore is recorded before any trigger is switched off.
    session.beforeChange(restore);
    // If one trigger cannot be switched off, the ones already switched off are switched on again.
    var done = new ArrayList<String>();
    try {
      for (String n : names) {
        execute(session, "alter trigger " + n + " disable", "Switching off trigger " + n);
        done.add(n);
      }
      return restore;
    } catch (ConnectorException e) {
      for (String n : done) {
        try {
          run(session, "alter trigger " + n + " enable");
        } catch (SQLException ignored) {
          // The original failure is the one reported.
        }
      }
      throw e;
    }
  }

  @Override
  public Restore switchOffForeignKey(Session session, ForeignKeyInfo fk) {
    // The restore stores the table and name already rendered and quoted, so restore can paste them
    // straight into SQL.
    String table = OracleRenderer.table(fk.child());
    String name = OracleRenderer.quote(fk.name());
    var restore = new Restore("FOREIGN_KEY", fk.name(), Map.of("table", table, "name", name));
    session.beforeChange(restore);
    execute(
        session,
        "alter table " + table + " disable constraint " + name,
        "Switching off foreign key " + fk.name());
    return restore;
  }

  @Override
  public void deferForeignKeys(Session session, List<ForeignKeyInfo> foreignKeys) {
    if (foreignKeys.isEmpty()) {
      return;
    }
    // Each constraint is named as "SCHEMA"."FK" using the child table's schema, for example
    // "HR"."FK_ORDER", joined with commas into one statement.
    String names =
        foreignKeys.stream()
            .map(fk -> OracleRenderer.quote(fk.child().schema()) + "." + OracleRenderer.quote(fk.name()))
            .collect(Collectors.joining(", "));
    execute(session, "set constraints " + names + " deferred", "Deferring foreign keys");
  }

  @Override
  public Restore dropIndex(Session session, QualifiedName table, IndexInfo index) {
    Connection c = session.connection();
    String owner;
    String ddl;
    try {
      // The index owner may differ from the table owner.
      owner = OracleCatalog.indexOwner(c, table, index.name());
      if (owner == null) {
        throw new ConnectorException(
            ErrorCode.OBJECT_NOT_FOUND, "No index " + index.name() + " on " + table);
      }
      try (CallableStatement cs = c.prepareCall(Sql.of("index-ddl"))) {
        cs.setString(1, owner);
        cs.setString(2, index.name());
        cs.registerOutParameter(3, java.sql.Types.CLOB);
        cs.execute();
        Clob clob = cs.getClob(3);
        if (clob == null) {
          throw new ConnectorException(ErrorCode.OBJECT_NOT_FOUND, "No DDL for index " + index.name());
        }
        // The CLOB length is cast to int, and the whole text is copied and stripped before the
        // CLOB is freed.
        ddl = clob.getSubString(1, (int) clob.length()).strip();
        clob.free();
      }
    } catch (SQLException e) {
      throw OracleErrors.of(e, "Reading index " + index.name() + " failed");
    }
    // The restore keeps the DDL needed to build the index again.
    var restore =
        new Restore(
            "INDEX",
            index.name(),
            Map.of(
                "ddl", ddl,
                "table_owner", table.schema(),
                "table_name", table.name(),
                "index_name", index.name()));
    // The DDL is recorded before the drop, so the index can be rebuilt even if the drop fails part
    // way.
    session.beforeChange(restore);
    execute(
        session,
        "drop index " + OracleRenderer.quote(owner) + "." + OracleRenderer.quote(index.name()),
        "Removing index " + index.name());
    return restore;
  }

  @Override
  public Restore overrideIdentity(Session session, QualifiedName table, ColumnShape column) {
    // Only ALWAYS identities block explicit values; other columns get an empty Restore that
    // restore skips.
    if (column.generation() != Generation.IDENTITY_ALWAYS) {
      var none = new Restore("IDENTITY", table + "." + column.name(), Map.of());
      session.beforeChange(none);
      return none;
    }
    String t = OracleRenderer.table(table);
    String col = OracleRenderer.quote(column.name());
    var restore =
        new Restore("IDENTITY", table + "." + column.name(), Map.of("table", t, "column", col));
    session.beforeChange(restore);
    execute(
        session,
        "alter table " + t + " modify (" + col + " generated by default as identity)",
        "Allowing values for identity " + table + "." + column.name());
    return restore;
  }

  @Override
  public Optional<Restore> preserveDependencies(Session session, Collection<QualifiedName> tables) {
    return OracleDependents.capture(session, tables);
  }

  @Override
  public List<QualifiedName> staleMaterializedViews(Session session, List<QualifiedName> tables) {
    return OracleDependents.staleMaterializedViews(session, tables);
  }

  @Override
  public boolean restoreAfterCounters(Restore restore) {
    // Only dependency restores are marked to run after counters; every other kind answers false.
    return restore.kind().equals("DEPENDENCIES");
  }

  @Override
  public void restore(Session session, Restore restore) {
    // Each branch reads the keys that the matching producer above stored in the Restore data.
    Map<String, String> d = restore.data();
    switch (restore.kind()) {
      case "DEPENDENCIES" -> OracleDependents.restore(session, restore);
      case "TRIGGERS" -> {
        if (d.isEmpty()) {
          return;
        }
        // Splits on the newlines used by disableTriggers; each trigger is switched on separately,
        // and the first failure stops the rest.
        for (String t : d.get("triggers").split("\n")) {
          execute(session, "alter trigger " + t + " enable", "Switching on trigger " + t);
        }
      }
      // Foreign keys come back with validate, so existing rows are checked and enabling fails if
      // any row breaks the key.
      case "FOREIGN_KEY" ->
          execute(
              session,
              "alter table "
                  + d.get("table")
                  + " enable validate constraint "
                  + d.get("name"),
              "Validating foreign key " + restore.object());
      case "INDEX" -> {
        // An index that exists already is not built again.
        if (indexExists(session, d)) {
          return;
        }
        // The stored DDL can hold several statements; each runs on its own, and a failure stops
        // the remaining ones.
        for (String statement : statements(d.get("ddl"))) {
          execute(session, statement, "Building index " + restore.object());
        }
      }
      case "IDENTITY" -> {
        if (d.isEmpty()) {
          return;
        }
        execute(
            session,
            "alter table "
                + d.get("table")
                + " modify ("
                + d.get("column")
                + " generated always as identity)",
            "Restoring identity " + restore.object());
      }
      // A kind not handled above is rejected rather than silently skipped.
      default -> throw new IllegalArgumentException("Unknown restore " + restore.kind());
    }
  }

  private static boolean indexExists(Session session, Map<String, String> d) {
    try {
      return OracleCatalog.indexOwner(
              session.connection(),
              QualifiedName.of(d.get("table_owner"), d.get("table_name")),
              d.get("index_name"))
          != null;
    } catch (SQLException e) {
      throw OracleErrors.of(e, "Reading index " + d.get("index_name") + " failed");
    }
  }

  /** Splits DDL into statements at semicolons that end a line. */
  static List<String> statements(String ddl) {
    List<String> out = new ArrayList<>();
    // In multiline mode the split happens only at a semicolon followed by optional whitespace and
    // a line end. "CREATE INDEX a ...;" and "ALTER INDEX a ...;" on two lines give two stripped
    // statements, while a semicolon in the middle of a line stays inside its statement.
    for (String s : ddl.split("(?m);\\s*$")) {
      if (!s.isBlank()) {
        out.add(s.strip());
      }
    }
    return out;
  }

  @Override
  public boolean transactionalDeletes() {
    // Deletes are reported as running inside the target transaction.
    return true;
  }

  @Override
  public void checkDeferredConstraints(Session session) {
    // Turns all deferred constraints in this session to immediate, so any violation is raised
    // here.
    execute(session, "set constraints all immediate", "Checking deferred constraints");
  }

  /**
   * Rows are removed with delete, whereas empty tries truncate first.
   */
  @Override
  public void deleteForReplacement(Session session, List<QualifiedName> tables) {
    // All tables are locked before any rows are deleted.
    for (QualifiedName table : tables) {
      execute(
          session,
          "lock table " + OracleRenderer.table(table) + " in exclusive mode",
          "Locking " + table + " for replacement");
    }
    for (QualifiedName table : tables) {
      execute(session, "delete from " + OracleRenderer.table(table), "Emptying " + table);
    }
  }

  @Override
  public void empty(Session session, List<QualifiedName> tables) {
    if (tables.isEmpty()) {
      return;
    }
    // Used to check whether a referring table is also being emptied; duplicates in the list
    // collapse in the set but are still visited twice in the loop.
    Set<QualifiedName> set = new HashSet<>(tables);
    // Collects every foreign key switched off across all tables, so all of them are switched on
    // again even after a failure.
    var switchedOff = new ArrayList<OracleCatalog.Reference>();
    RuntimeException failure = null;
    try {
      for (QualifiedName t : tables) {
        emptyOne(session, t, set, switchedOff);
      }
    } catch (RuntimeException e) {
      // The first failure stops the remaining tables; switching the keys back on still happens.
      failure = e;
    }
    // Switch the foreign keys back on, keeping the first failure.
    for (OracleCatalog.Reference r : switchedOff) {
      try {
        // Each key is switched on again with validate or novalidate, whichever it had before,
        // according to the catalog's validated flag.
        run(
            session,
            "alter table "
                + OracleRenderer.table(r.child())
                + " enable "
                + (r.validated() ? "validate" : "novalidate")
                + " constraint "
                + OracleRenderer.quote(r.name()));
      } catch (SQLException e) {
        if (failure == null) {
          failure = OracleErrors.of(e, "Switching on foreign key " + r.name() + " failed");
        }
      }
    }
    if (failure != null) {
      throw failure;
    }
  }

  /**
   * Tries truncate first and falls back to delete when truncate is refused. For a set {ORDERS,
   * ITEMS} where ITEMS refers to ORDERS, truncating ORDERS is refused; ITEMS is in the set, so its
   * key is switched off and recorded, ORDERS is truncated, and empty later switches the key back
   * on.
   */
  private void emptyOne(
      Session session,
      QualifiedName t,
      Set<QualifiedName> set,
      List<OracleCatalog.Reference> switchedOff) {
    String table = OracleRenderer.table(t);
    try {
      run(session, "truncate table " + table);
      return;
    } catch (SQLException e) {
      if (e.getErrorCode() == 1_031) { // Insufficient privileges.
        // Without the right to truncate, the rows are deleted instead.
        execute(session, "delete from " + table, "Emptying " + t);
        return;
      }
      if (e.getErrorCode() != 2_266) { // Referenced by enabled foreign keys.
        throw OracleErrors.of(e, "Emptying " + t + " failed");
      }
    }
    // Enabled foreign keys refer to the table.
    List<OracleCatalog.Reference> refs;
    try {
      refs = OracleCatalog.references(session.connection(), t);
    } catch (SQLException e) {
      throw OracleErrors.of(e, "Reading references to " + t + " failed");
    }
    // For example, if INVOICES outside the set refers to ORDERS, its key stays on and ORDERS is
    // emptied with delete.
    if (refs.stream().anyMatch(r -> !set.contains(r.child()))) {
      // A referring table outside the emptied set keeps its key, so the rows are deleted.
      execute(session, "delete from " + table, "Emptying " + t);
      return;
    }
    for (OracleCatalog.Reference r : refs) {
      execute(
          session,
          "alter table "
              + OracleRenderer.table(r.child())
              + " disable constraint "
              + OracleRenderer.quote(r.name()),
          "Switching off foreign key " + r.name());
      // Recorded after each successful disable, so a failure on a later key still leaves the
      // earlier ones to be switched back on.
      switchedOff.add(r);
    }
    try {
      run(session, "truncate table " + table);
    } catch (SQLException e) {
      if (e.getErrorCode() != 2_266) {
        throw OracleErrors.of(e, "Emptying " + t + " failed");
      }
      // Still referenced, so the rows are deleted.
      execute(session, "delete from " + table, "Emptying " + t);
    }
  }

  @Override
  public long write(Session session, TableShape table, List<String> columns, List<Object[]> rows) {
    if (rows.isEmpty()) {
      return 0L;
    }
    List<ColumnShape> shapes = table.columns(columns);
    for (ColumnShape c : shapes) {
      // Computed columns are rejected before any SQL is built or run.
      if (c.generation() == Generation.COMPUTED) {
        throw new ConnectorException(
            ErrorCode.UNSUPPORTED, "Computed column " + table + "." + c.name() + " cannot be written");
      }
    }
    // Each column gets its own placeholder form from writeParameter, so a file column takes two
    // bind values and an XML column is parsed from its text.
    String sql =
        "insert into "
            + OracleRenderer.table(table.name())
            + " ("
            + columns.stream().map(OracleRenderer::quote).collect(Collectors.joining(", "))
            + ") values ("
            + shapes.stream().map(OracleConnector::writeParameter)
                .collect(Collectors.joining(", "))
            + ")";
    try {
      // An unknown count is taken as one row, since each insert adds exactly one.
      return writeBatch(session, table, shapes, rows, sql, 1);
    } catch (SQLException e) {
      throw OracleErrors.of(e, "Writing " + table + " failed").withWriteGuidance();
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
    // Each row holds the set values first and the key values after them; shapes is built in the
    // same order to match.
    List<ColumnShape> keys = table.columns(keyColumns);
    // Topology columns can only be inserted.
    if (set.stream().anyMatch(column -> column.type() == ValueType.TOPOLOGY)
        || keys.stream().anyMatch(column -> column.type() == ValueType.TOPOLOGY)) {
      throw new ConnectorException(
          ErrorCode.UNSUPPORTED,
          "Native topology features support insertion into registered layers");
    }
    // File columns cannot serve as keys because each key is compared with a plain equality
    // placeholder.
    if (keys.stream().anyMatch(OracleLocators::file)) {
      throw new ConnectorException(ErrorCode.UNSUPPORTED, "BFILE cannot be compared as a key");
    }
    // Placeholders: set values first, then key values, as in each row.
    var shapes = new ArrayList<>(set);
    shapes.addAll(keys);
    String sql =
        "update "
            + OracleRenderer.table(table.name())
            + " set "
            + set.stream()
                .map(c -> OracleRenderer.quote(c.name()) + " = " + writeParameter(c))
                .collect(Collectors.joining(", "))
            + " where "
            + keyColumns.stream()
                .map(c -> OracleRenderer.quote(c) + " = ?")
                .collect(Collectors.joining(" and "));
    try {
      // An unknown count adds nothing, since an update may match no row.
      return writeBatch(session, table, shapes, rows, sql, 0);
    } catch (SQLException e) {
      throw OracleErrors.of(e, "Updating " + table + " failed").withWriteGuidance();
    }
  }

  /**
   * Binds the rows to one statement and runs them in batches of {@link #ROWS_PER_BATCH}. A row
   * whose count the driver does not report adds {@code unknown}. A topology write rolls back to a
   * savepoint when it fails.
   */
  private static long writeBatch(
      Session session,
      TableShape table,
      List<ColumnShape> shapes,
      List<Object[]> rows,
      String sql,
      int unknown)
      throws SQLException {
    Connection c = session.connection();
    Savepoint guard = null;
    // Only topology writes get a savepoint, and they require autocommit to be off because a
    // savepoint needs an open transaction.
    if (shapes.stream().anyMatch(column -> column.type() == ValueType.TOPOLOGY)) {
      if (c.getAutoCommit()) {
        throw new ConnectorException(
            ErrorCode.INVALID_VALUE, "Native topology writes require a target transaction");
      }
      guard = c.setSavepoint();
    }
    try (PreparedStatement ps = c.prepareStatement(sql)) {
      // Native bindings are inspected once per call, before any row is bound.
      var nativeBindings = OracleNativeBindings.inspect(session, table, shapes, rows);
      session.running(ps);
      long n = 0;
      int pending = 0;
      for (Object[] r : rows) {
        int p = 1;
        for (int i = 0; i < shapes.size(); i++) {
          // bind returns the next free parameter index, so a column that uses two placeholders
          // moves p on by two.
          p = nativeBindings.bind(ps, p, shapes.get(i), r[i]);
        }
        ps.addBatch();
        if (++pending == ROWS_PER_BATCH) {
          n += rowsOf(ps.executeBatch(), unknown);
          nativeBindings.verifyBatch(c);
          pending = 0;
        }
      }
      if (pending > 0) {
        n += rowsOf(ps.executeBatch(), unknown);
        nativeBindings.verifyBatch(c);
      }
      return n;
    } catch (SQLException | RuntimeException failure) {
      if (guard != null) {
        try {
          c.rollback(guard);
        } catch (SQLException rollback) {
          failure.addSuppressed(rollback);
        }
      }
      throw failure;
    } finally {
      session.running(null);
    }
  }

  private static String writeParameter(ColumnShape column) {
    if (OracleLocators.file(column)) {
      return "bfilename(?, ?)";
    }
    return column.type() == ValueType.XML ? "xmlparse(document ?)" : "?";
  }

  /** Counts affected rows across the per row counts of a batch. */
  private static long rowsOf(int[] counts, int unknown) {
    long n = 0;
    for (int c : counts) {
      n += c >= 0 ? c : (c == Statement.SUCCESS_NO_INFO ? unknown : 0L);
    }
    return n;
  }

  @Override
  public void setSequence(Session session, SequenceRef ref, BigInteger next) {
    // The new value is appended as the decimal form of the BigInteger.
    if (ref.sequence() != null) {
      // A named sequence is restarted in place.
      execute(
          session,
          "alter sequence "
              + OracleRenderer.table(ref.sequence())
              + " restart start with "
              + next,
          "Setting sequence " + ref);
      return;
    }
    // An identity is restarted through its column, keeping its generation clause.
    String generation;
    try (PreparedStatement ps = session.connection().prepareStatement(Sql.of("identity"))) {
      ps.setString(1, ref.table().schema());
      ps.setString(2, ref.table().name());
      ps.setString(3, ref.column());
      try (ResultSet rs = ps.executeQuery()) {
        if (!rs.next()) {
          throw new ConnectorException(ErrorCode.OBJECT_NOT_FOUND, "Column " + ref + " is no identity");
        }
        // ALWAYS keeps "always"; otherwise the default_on_null flag chooses "by default on null"
        // or plain "by default", so the identity keeps its kind and only its start changes. For
        // ALWAYS and 500 the clause reads "generated always as identity (start with 500)".
        generation =
            "ALWAYS".equals(rs.getString("generation_type"))
                ? "always"
                : "YES".equals(rs.getString("default_on_null"))
                    ? "by default on null"
                    : "by default";
      }
    } catch (SQLException e) {
      throw OracleErrors.of(e, "Reading identity " + ref + " failed");
    }
    execute(
        session,
        "alter table "
            + OracleRenderer.table(ref.table())
            + " modify ("
            + OracleRenderer.quote(ref.column())
            + " generated "
            + generation
            + " as identity (start with "
            + next
            + "))",
        "Setting sequence " + ref);
  }

  @Override
  public TypeDialect dialect(Session session) {
    // The dialect is built once per session and cached; later calls do not query the server.
    Object known = session.attributes().get(DIALECT);
    if (known instanceof OracleDialect d) {
      return d;
    }
    Connection c = session.connection();
    try {
      int release = c.getMetaData().getDatabaseMajorVersion();
      int names = OracleDialect.SHORT_NAMES;
      // The name length stays at 30 bytes when it cannot be read.
      try (CallableStatement cs = c.prepareCall(Sql.of("name-length"))) {
        cs.registerOutParameter(1, java.sql.Types.INTEGER);
        cs.execute();
        // When the call fails for any other reason, the SHORT_NAMES value set above is kept.
        names = cs.getInt(1);
      } catch (SQLException e) {
        var code = OracleErrors.code(e);
        if (code == ErrorCode.CONNECTION_LOST || code == ErrorCode.QUERY_CANCELLED) {
          throw e; // Our own abort, not a missing parameter.
        }
      }
      // USERS stands in when the default tablespace is unknown.
      String tablespace = optional(c, Sql.of("default-tablespace"));
      String characterSet = optional(c, Sql.of("database-character-set"));
      // Spatial support counts as present when the query returns a non-null value.
      boolean spatial = optional(c, Sql.of("spatial-available")) != null;
      TypeDialect d =
          new OracleDialect(
              release,
              names,
              tablespace == null ? "USERS" : tablespace,
              characterSet,
              spatial);
      session.attributes().put(DIALECT, d);
      return d;
    } catch (SQLException e) {
      throw OracleErrors.of(e, "Reading the Oracle release failed");
    }
  }

  @Override
  public TypeDialect dialect(DialectFacts facts) {
    // Built from facts without a connection; a missing namespace falls back to USERS just as in
    // the session form.
    String tablespace = facts.defaultNamespace();
    return new OracleDialect(
        facts.majorVersion(),
        facts.maxNameBytes(),
        tablespace == null ? "USERS" : tablespace,
        facts.databaseCharacterSet(),
        false); // Spatial support is not known from the facts.
  }

  @Override
  public Set<String> existingSchemas(Session session, Collection<String> schemas) {
    var found = new HashSet<String>();
    // Copied to a list so it can be cut into index ranges; empty input runs no query and returns
    // an empty set.
    var names = List.copyOf(schemas);
    Connection c = session.connection();
    try {
      // Each batch stays within the bind value limit.
      for (int start = 0; start < names.size(); start += MAX_BIND_VALUES) {
        var batch = names.subList(start, Math.min(start + MAX_BIND_VALUES, names.size()));
        try (PreparedStatement ps = c.prepareStatement(Sql.of("existing-schemas"))) {
          // Each batch is bound as one SYS.ODCIVARCHAR2LIST array through the driver's Oracle
          // connection.
          ps.setArray(
              1,
              c.unwrap(OracleConnection.class)
                  .createOracleArray("SYS.ODCIVARCHAR2LIST", batch.toArray()));
          try (ResultSet rs = ps.executeQuery()) {
            while (rs.next()) {
              found.add(rs.getString(1));
            }
          }
        }
      }
    } catch (SQLException e) {
      throw OracleErrors.of(e, "Reading schemas failed");
    }
    return found;
  }

  @Override
  public Set<QualifiedName> existingSequences(
      Session session, Collection<QualifiedName> sequences) {
    var found = new HashSet<QualifiedName>();
    var names = List.copyOf(sequences);
    Connection c = session.connection();
    try {
      // Sequences go in batches of 32 names; 70 sequences need three queries of 32, 32 and 6.
      for (int start = 0; start < names.size(); start += 32) {
        var batch = names.subList(start, Math.min(start + 32, names.size()));
        try (PreparedStatement ps = c.prepareStatement(Sql.of("existing-sequences"))) {
          // The array of qualified names is built by OracleCatalog for each batch.
          ps.setArray(1, OracleCatalog.names(c, batch));
          try (ResultSet rs = ps.executeQuery()) {
            while (rs.next()) {
              found.add(QualifiedName.of(rs.getString(1), rs.getString(2)));
            }
          }
        }
      }
    } catch (SQLException e) {
      throw OracleErrors.of(e, "Reading sequences failed");
    }
    return found;
  }

  @Override
  public void define(Session session, String statement) {
    execute(session, statement, "Creating database objects");
    // The definition is committed at once.
    commit(session);
  }
}
