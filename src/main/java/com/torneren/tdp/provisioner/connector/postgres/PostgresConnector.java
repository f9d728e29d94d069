/*
 * Adapts PostgreSQL to the provisioner's connector contract, both for reading source data and for
 * loading targets. Most methods run one catalog or data statement on the session's JDBC connection
 * and turn any SQLException into a ConnectorException through PostgresErrors. Reading starts with
 * openSnapshot on a coordinator, which exports a repeatable-read snapshot and stores its
 * identifier and proof in the session attributes. joinSnapshot then moves worker sessions onto
 * that snapshot, and query, count and extreme read inside those transactions. Target changes such
 * as disabling triggers or dropping foreign keys and indexes are first recorded with the session
 * as Restore records, and restore replays those records to undo them.
 */
package com.torneren.tdp.provisioner.connector.postgres;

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
import com.torneren.tdp.provisioner.spi.model.ColumnSemantics;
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

import java.math.BigInteger;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Savepoint;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collection;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.TreeSet;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

/**
 * PostgreSQL 13 and later as source and target.
 */
public final class PostgresConnector implements Connector {

    /**
     * Engine name returned by engine() and placed in the ServerFacts that probe() builds.
     */
    static final String ENGINE = "postgresql";
    /**
     * Session attribute key for the exported snapshot identifier. openSnapshot sets it on the
     * coordinator and joinSnapshot sets it on each worker it accepts; inSnapshot tests whether it
     * is present.
     */
    private static final String SNAPSHOT = "postgres.snapshot";
    /**
     * Session attribute key for the coordinator's pg_current_snapshot text. joinSnapshot compares
     * it with each worker's own reading to confirm that they share one snapshot.
     */
    private static final String PROOF = "postgres.snapshot.proof";
    /**
     * Accepted form of an exported snapshot identifier: hexadecimal digits and hyphens only. It is
     * checked before the identifier is stored and later spliced into SQL text by joinSnapshot.
     */
    private static final Pattern SNAPSHOT_ID = Pattern.compile("[0-9A-Fa-f-]+");

    private static final int MAX_PARAMETERS = 32_767;

    /**
     * One shared Limits value reported by every successful probe; its middle argument is
     * MAX_PARAMETERS.
     */
    private static final Limits LIMITS = new Limits(10_000, MAX_PARAMETERS, 10_000);

    @Override
    public String engine() {
        return ENGINE;
    }

    @Override
    public boolean supports(String productName, int majorVersion) {
        // Matches the product name case-insensitively and accepts major 13 and above, so
        // ("postgresql", 16) is accepted and ("PostgreSQL", 12) is not.
        return "PostgreSQL".equalsIgnoreCase(productName) && majorVersion >= 13;
    }

    @Override
    public ServerFacts probe(Session session) {
        Connection c = session.connection();
        try (Statement st = c.createStatement(); ResultSet rs = st.executeQuery(Sql.of("probe"))) {
            rs.next();
            String version = rs.getString("version");
            // Integer division keeps only the leading part of version_num, so a value of 130004
            // gives a major of 13.
            int major = rs.getInt("version_num") / 10_000;
            String user = rs.getString("user_name");
            String database = rs.getString("database_name");
            String oid = rs.getString("database_oid");

            List<String> warnings = new ArrayList<>();
            // The cluster identifier is read in its own query, so a permission refusal yields null
            // instead of failing the whole probe.
            String system = systemIdentifier(c);
            // Built from the cluster identifier (possibly null), the database OID and the database
            // name.
            DatabaseIdentity identity = DatabaseIdentity.postgresql(system, oid, database);
            if (!identity.exact()) {
                // Without the cluster identifier the identity is not exact; this stays visible.
                warnings.add("NO_SYSTEM_IDENTIFIER");
            }

            // Reports every Capability, together with the warnings collected above.
            return new ServerFacts(ENGINE, version, major, user, identity, LIMITS,
                    EnumSet.allOf(Capability.class), warnings);
        } catch (SQLException e) {
            throw PostgresErrors.of(e, "Probe failed");
        }
    }

    /**
     * Reads the cluster identifier. Inside a transaction a savepoint keeps a refused read from
     * aborting it.
     */
    private static String systemIdentifier(Connection c) throws SQLException {
        // In autocommit mode each statement is its own transaction, so no savepoint is needed and
        // sp stays null.
        boolean tx = !c.getAutoCommit();
        Savepoint sp = tx ? c.setSavepoint() : null;
        try (Statement st = c.createStatement();
                ResultSet rs = st.executeQuery(Sql.of("identity"))) {
            // Null also comes back when the query yields no row, not only when the privilege is
            // missing.
            return rs.next() ? rs.getString(1) : null;
        } catch (SQLException e) {
            if (sp != null) {
                // Rolling back to the savepoint clears the aborted state, so the caller's
                // transaction can go on whether this error is swallowed or rethrown.
                c.rollback(sp);
            }
            // 42501 is PostgreSQL's insufficient_privilege state; any other error propagates to
            // probe.
            if ("42501".equals(e.getSQLState())) {
                // Lacking the privilege is routine.
                return null;
            }
            throw e;
        } finally {
            // Runs on success and on failure alike; a savepoint still exists after a rollback to
            // it, so it is released here in both cases.
            if (sp != null) {
                try {
                    c.releaseSavepoint(sp);
                } catch (SQLException ignored) {
                    // The enclosing command handles the next database error.
                }
            }
        }
    }

    @Override
    public Privileges sourcePrivileges(Session session, List<QualifiedName> tables) {
        try {
            // Source and target privileges share one catalog routine; only the last flag differs,
            // false here and true in targetPrivileges.
            return PostgresCatalog.privileges(session.connection(), tables, false);
        } catch (SQLException e) {
            throw PostgresErrors.of(e, "Reading privileges failed");
        }
    }

    @Override
    public Privileges targetPrivileges(Session session, List<QualifiedName> tables) {
        try {
            return PostgresCatalog.privileges(session.connection(), tables, true);
        } catch (SQLException e) {
            throw PostgresErrors.of(e, "Reading privileges failed");
        }
    }

    @Override
    public Map<QualifiedName, TableDescription> describe(Session session,
            Collection<QualifiedName> tables) {
        try {
            return PostgresCatalog.describe(session.connection(), tables);
        } catch (SQLException e) {
            throw PostgresErrors.of(e, "Describing tables failed");
        }
    }

    @Override
    public List<ForeignKeyInfo> outgoingForeignKeys(Session session, Collection<QualifiedName> tables) {
        try {
            // The collection is copied into a List before it is handed to the catalog routine.
            return PostgresCatalog.outgoingForeignKeys(session.connection(), List.copyOf(tables));
        } catch (SQLException e) {
            throw PostgresErrors.of(e, "Reading foreign key state failed");
        }
    }

    @Override
    public Map<QualifiedName, TargetObjects> targetObjects(Session session,
            Collection<QualifiedName> tables, Set<QualifiedName> withDroppedIndexes) {
        try {
            return PostgresCatalog.targetObjects(session.connection(), tables, withDroppedIndexes);
        } catch (SQLException e) {
            throw PostgresErrors.of(e, "Reading target object state failed");
        }
    }

    @Override
    public Map<QualifiedName, TableShape> shapes(Session session, Collection<QualifiedName> tables) {
        try {
            return PostgresCatalog.shapes(session.connection(), tables);
        } catch (SQLException e) {
            throw PostgresErrors.of(e, "Reading table columns failed");
        }
    }

    @Override
    public Set<QualifiedName> existingTables(Session session, Collection<QualifiedName> tables) {
        try {
            return PostgresCatalog.existingTables(session.connection(), tables);
        } catch (SQLException e) {
            throw PostgresErrors.of(e, "Reading table names failed");
        }
    }

    @Override
    public Map<QualifiedName, String> nonTableKinds(Session session,
            Collection<QualifiedName> names) {
        LinkedHashMap<QualifiedName, String> kinds = new LinkedHashMap<>();
        Connection c = session.connection();
        // All names are bound through one call starting at parameter 1. Only relations the query
        // returns appear in the map, keyed by schema and name and holding the third column as the
        // kind, so names without a row are absent.
        try (PreparedStatement ps = c.prepareStatement(Sql.of("non-table-kinds"))) {
            PostgresCatalog.bindNames(c, ps, 1, List.copyOf(names));
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    kinds.put(QualifiedName.of(rs.getString(1), rs.getString(2)), rs.getString(3));
                }
            }
        } catch (SQLException e) {
            throw PostgresErrors.of(e, "Reading relation kinds failed");
        }
        return kinds;
    }

    @Override
    public Map<QualifiedName, TableDescription> describeSchema(
            Session session, Collection<QualifiedName> tables) {
        try {
            // Same catalog routine as describe, called with the extra flag set to true.
            return PostgresCatalog.describe(session.connection(), tables, true);
        } catch (SQLException e) {
            throw PostgresErrors.of(e, "Describing tables failed");
        }
    }

    @Override
    public Optional<Map<QualifiedName, Map<String, QualifiedName>>> defaultSequences(
            Session session, Collection<QualifiedName> tables) {
        Map<QualifiedName, Map<String, QualifiedName>> out = new LinkedHashMap<>();
        // An empty request returns an empty map without querying.
        if (tables.isEmpty()) {
            return Optional.of(out);
        }
        Connection c = session.connection();
        try (PreparedStatement ps = c.prepareStatement(Sql.of("default-sequences"))) {
            PostgresCatalog.bindNames(c, ps, 1, List.copyOf(tables));
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    // Groups rows by owning table, then maps each column to the sequence its
                    // default draws from; LinkedHashMap keeps the rows in query order.
                    out.computeIfAbsent(QualifiedName.of(rs.getString("schema_name"),
                            rs.getString("table_name")), k -> new LinkedHashMap<>())
                            .put(rs.getString("column_name"), QualifiedName.of(
                                    rs.getString("sequence_schema"), rs.getString("sequence_name")));
                }
            }
            // Every successful path returns a present Optional; a failure throws instead.
            return Optional.of(out);
        } catch (SQLException e) {
            throw PostgresErrors.of(e, "Reading default sequences failed");
        }
    }

    @Override
    public Optional<Map<QualifiedName, Map<String, QualifiedName>>> defaultSequences(
            Session session, Collection<QualifiedName> tables,
            Map<QualifiedName, TableDescription> descriptions) {
        // Works only from descriptions already read, without touching the database. Tables missing
        // from descriptions are skipped, and a table with no column that carries a default
        // sequence gets no entry.
        Map<QualifiedName, Map<String, QualifiedName>> out = new LinkedHashMap<>();
        for (QualifiedName table : tables) {
            TableDescription description = descriptions.get(table);
            if (description == null) {
                continue;
            }
            for (ColumnShape column : description.shape().columns()) {
                ColumnSemantics semantics = column.semantics();
                if (semantics != null && semantics.defaultSequence() != null) {
                    out.computeIfAbsent(table, key -> new LinkedHashMap<>())
                            .put(column.name(), semantics.defaultSequence());
                }
            }
        }
        return Optional.of(out);
    }

    @Override
    public Snapshot openSnapshot(Session coordinator, List<Session> workers) {
        try {
            Connection c = coordinator.connection();
            // Clears earlier snapshot keys first, so if anything below fails the coordinator holds
            // no stale snapshot for joinSnapshot to hand out.
            coordinator.attributes().remove(SNAPSHOT);
            coordinator.attributes().remove(PROOF);
            // The export runs in a new repeatable-read, read-only transaction, so the exported
            // view stays fixed for as long as that transaction lives.
            startReadOnly(c);
            String id;
            String proof;
            // pg_export_snapshot returns the identifier that other sessions import.
            // pg_current_snapshot, a function that exists from PostgreSQL 13 as supports()
            // requires, gives text that workers must reproduce as proof.
            try (Statement st = c.createStatement();
                    ResultSet rs = st.executeQuery("select pg_export_snapshot(), pg_current_snapshot()::text")) {
                rs.next();
                id = rs.getString(1);
                proof = rs.getString(2);
            }
            // Anything other than hex digits and hyphens is rejected before it is stored and later
            // embedded in SQL.
            if (!SNAPSHOT_ID.matcher(id).matches()) {
                throw new ConnectorException(ErrorCode.SNAPSHOT_FAILED, "Unexpected snapshot identifier");
            }
            coordinator.attributes().put(SNAPSHOT, id);
            coordinator.attributes().put(PROOF, proof);
            // The count includes the coordinator: with three workers of which two join, the
            // Snapshot reports 3.
            return new Snapshot(id, "EXPORTED_SNAPSHOT", 1 + joinSnapshot(coordinator, workers));
        } catch (SQLException e) {
            throw ConnectorException.of(ErrorCode.SNAPSHOT_FAILED, "Opening the snapshot failed", e);
        }
    }

    @Override
    public boolean workersJoinLater() {
        // joinSnapshot takes everything it needs from the coordinator's attributes, so workers can
        // be added after openSnapshot returns.
        return true;
    }

    @Override
    public int joinSnapshot(Session coordinator, List<Session> workers) {
        // Reads the identifier and proof stored by openSnapshot; a coordinator that never opened a
        // snapshot, or whose open failed, has neither.
        String id = (String) coordinator.attributes().get(SNAPSHOT);
        String proof = (String) coordinator.attributes().get(PROOF);
        if (id == null || proof == null) {
            throw new ConnectorException(ErrorCode.SNAPSHOT_FAILED, "The coordinator has no snapshot");
        }
        int joined = 0;
        // Each worker is handled on its own: a failure is absorbed and the loop moves on, so the
        // returned count can be smaller than workers.size().
        for (Session w : workers) {
            Connection wc = w.connection();
            try {
                // SET TRANSACTION SNAPSHOT must come first in a repeatable-read or serializable
                // transaction, and startReadOnly ends any open transaction and sets that
                // isolation.
                startReadOnly(wc);
                try (Statement st = wc.createStatement()) {
                    st.execute("set transaction snapshot '" + id + "'");
                    try (ResultSet rs = st.executeQuery("select pg_current_snapshot()::text")) {
                        rs.next();
                        // Matching the snapshot text confirms the import took effect; a mismatch
                        // is treated like any other join failure.
                        if (!proof.equals(rs.getString(1))) {
                            throw new ConnectorException(ErrorCode.SNAPSHOT_FAILED,
                                    "A worker reads another snapshot");
                        }
                    }
                }
                w.attributes().put(SNAPSHOT, id);
                joined++;
            } catch (SQLException | ConnectorException e) {
                // Dropping the key makes inSnapshot report false for this worker before its
                // transaction is rolled back. If even the rollback fails, the session is closed.
                w.attributes().remove(SNAPSHOT);
                try {
                    wc.rollback();
                } catch (SQLException rollbackFailure) {
                    w.close();
                }
            }
        }
        return joined;
    }

    private static void startReadOnly(Connection c) throws SQLException {
        // Ends any open transaction, so the isolation and read-only settings below take effect for
        // the next one.
        if (!c.getAutoCommit()) {
            c.rollback();
        }
        c.setAutoCommit(false);
        c.setTransactionIsolation(Connection.TRANSACTION_REPEATABLE_READ);
        c.setReadOnly(true);
    }

    @Override
    public void commit(Session session) {
        // The session's own commit runs the work and uses this translator for failures.
        session.commit(e -> PostgresErrors.of(e, "Commit failed"));
    }

    @Override
    public boolean inSnapshot(Session session) {
        // True for the coordinator after openSnapshot and for each worker joinSnapshot accepted; a
        // rejected worker has its key removed.
        return session.attributes().containsKey(SNAPSHOT);
    }

    @Override
    public RowStream query(Session session, Query query, int fetchSize) {
        PostgresRenderer.Statement s = PostgresRenderer.select(query);
        PreparedStatement ps;
        try {
            ps = s.prepare(session.connection());
            // With the PostgreSQL JDBC driver, a fetch size streams rows in batches only while
            // autocommit is off.
            ps.setFetchSize(fetchSize);
            // The session holds the running statement until close() or a failure clears it.
            session.running(ps);
            ResultSet rs;
            try {
                rs = ps.executeQuery();
            } catch (SQLException e) {
                // No RowStream exists yet that could close the statement, so it is closed and
                // unregistered here before the error propagates.
                ps.close();
                session.running(null);
                throw e;
            }

            // Column shapes in query order decide how PostgresValues converts each value. When a
            // row address is requested, the select has one extra trailing column.
            List<ColumnShape> columns = query.table().columns(query.columns());
            boolean address = query.withRowAddress();
            return new RowStream() {
                private boolean done;

                @Override
                public List<Object[]> next(int max) {
                    // The initial capacity is capped at 1024, so a large max does not allocate a
                    // huge empty list up front.
                    List<Object[]> out = new ArrayList<>(Math.min(max, 1024));
                    // Once a short batch has been returned the cursor is not read again, and later
                    // calls yield an empty list.
                    if (done) {
                        return out;
                    }
                    try {
                        while (out.size() < max && rs.next()) {
                            // Row width is the column count plus one slot for the address. With 4
                            // columns and an address, slots 0 to 3 hold values and slot 4 holds
                            // the address text.
                            Object[] row = new Object[columns.size() + (address ? 1 : 0)];
                            for (int i = 0; i < columns.size(); i++) {
                                ColumnShape column = columns.get(i);
                                try {
                                    // JDBC columns are 1-based, so array slot i reads result
                                    // column i + 1.
                                    row[i] = PostgresValues.read(rs, i + 1, column);
                                } catch (SQLException e) {
                                    // 22003 is numeric_value_out_of_range; for a DECIMAL column it
                                    // is reported with a message naming the table and the column.
                                    if (column.type() == ValueType.DECIMAL && "22003".equals(e.getSQLState())) {
                                        throw PostgresErrors.of(e, "Column " + query.table() + "." + column.name()
                                                + " contains a number outside the supported decimal range, such as NaN or infinity.");
                                    }
                                    throw e;
                                }
                            }
                            if (address) {
                                // The address is read as text from the column after the last
                                // requested one.
                                row[columns.size()] = rs.getString(columns.size() + 1);
                            }
                            out.add(row);
                        }
                        // A batch shorter than max means the cursor ran dry. A batch of exactly
                        // max rows leaves done false, so the next call returns an empty list and
                        // sets done then.
                        if (out.size() < max) {
                            done = true;
                        }
                        return out;
                    } catch (SQLException e) {
                        throw PostgresErrors.of(e, "Reading " + query.table() + " failed");
                    }
                }

                @Override
                public void close() {
                    // Unregisters the statement first, so the session no longer holds one that is
                    // being closed.
                    session.running(null);
                    try {
                        rs.close();
                        ps.close();
                    } catch (SQLException ignored) {
                        // The command has already finished or failed; cleanup adds no new truth.
                    }
                }
            };
        } catch (SQLException e) {
            // Covers failures in preparing, setting the fetch size and executing, and reports them
            // as a condition error on the table.
            throw PostgresErrors.ofCondition(e, "Querying " + query.table() + " failed");
        }
    }

    @Override
    public long count(Session session, TableShape table, Filter where) {
        PostgresRenderer.Statement s = PostgresRenderer.count(table, where);
        try (PreparedStatement ps = s.prepare(session.connection())) {
            // Registered while the count runs; the finally block clears it whether counting
            // succeeds or fails.
            session.running(ps);
            try (ResultSet rs = ps.executeQuery()) {
                rs.next();
                return rs.getLong(1);
            }
        } catch (SQLException e) {
            throw PostgresErrors.ofCondition(e, "Counting " + table + " failed");
        } finally {
            session.running(null);
        }
    }

    @Override
    public Object extreme(Session session, TableShape table, String column, boolean highest) {
        PostgresRenderer.Statement s = PostgresRenderer.extreme(table, column, highest);
        try (PreparedStatement ps = s.prepare(session.connection()); ResultSet rs = ps.executeQuery()) {
            rs.next();
            // Only the first row is read, and its value is converted with the named column's
            // shape.
            return PostgresValues.read(rs, 1, table.column(column));
        } catch (SQLException e) {
            throw PostgresErrors.of(e, "Reading the extreme of " + table + " failed");
        }
    }

    @Override
    public Optional<Set<String>> generatedColumnInputs(Session session, QualifiedName table,
            String column) {
        // pg_attrdef holds the generation expression of the output column, and pg_depend records
        // each table column that expression refers to (refobjsubid is that column's number). The
        // output column itself is excluded, and a column that is not generated matches no rows, so
        // the result is an empty set.
        try (PreparedStatement ps = session.connection().prepareStatement("""
                select source.attname
                from pg_catalog.pg_attrdef ad
                join pg_catalog.pg_attribute output
                    on output.attrelid = ad.adrelid and output.attnum = ad.adnum
                join pg_catalog.pg_depend d
                    on d.classid = 'pg_attrdef'::regclass and d.objid = ad.oid
                    and d.refclassid = 'pg_class'::regclass and d.refobjid = ad.adrelid
                join pg_catalog.pg_attribute source
                    on source.attrelid = d.refobjid and source.attnum = d.refobjsubid
                where ad.adrelid = ?::regclass and output.attname = ?
                    and output.attgenerated <> '' and source.attnum <> ad.adnum
                """)) {
            // The rendered table name is cast with regclass, so a missing table raises an error
            // instead of returning no rows.
            ps.setString(1, PostgresRenderer.table(table));
            ps.setString(2, column);
            LinkedHashSet<String> inputs = new LinkedHashSet<>();
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    inputs.add(rs.getString(1));
                }
            }
            // Set.copyOf gives an unmodifiable set whose iteration order is unspecified, so the
            // LinkedHashSet's row order is not kept.
            return Optional.of(Set.copyOf(inputs));
        } catch (SQLException e) {
            throw PostgresErrors.of(e, "Reading generated-column inputs for " + table + "." + column
                    + " failed");
        }
    }

    @Override
    public void checkMaskedValue(ColumnShape column, Object value) {
        PostgresValues.checkMaskedValue(column, value);
    }

    @Override
    public Optional<PartitionCheck> partitionCheck(Session session, TableShape table,
            Set<String> changedColumns) {
        return PostgresPartitionCheck.of(session, table, changedColumns);
    }

    @Override
    public void checkFilter(Session session, TableShape table, Filter where) {
        PostgresRenderer.Statement s = PostgresRenderer.check(table, where);
        Connection c = session.connection();
        Savepoint sp = null;
        try {
            // A failing probe aborts the transaction; the savepoint undoes only the probe.
            if (!c.getAutoCommit()) {
                sp = c.setSavepoint();
            }
            try (PreparedStatement ps = s.prepare(c)) {
                session.running(ps);
                try (ResultSet rs = ps.executeQuery()) {
                    // Only whether the statement runs matters; the row it returns is not used.
                    rs.next();
                }
            }
            if (sp != null) {
                // Releasing on success keeps savepoints from piling up in a long transaction.
                c.releaseSavepoint(sp);
            }
        } catch (SQLException e) {
            try {
                if (sp != null) {
                    c.rollback(sp);
                }
            } catch (SQLException ignored) {
                // Reporting the original problem matters more than an undo failure.
            }
            // Any underlying SQL error is reported as an invalid condition on this table.
            throw PostgresErrors.ofCondition(e, "A condition on " + table + " is invalid");
        } finally {
            session.running(null);
        }
    }

    @Override
    public SequenceState sequence(Session session, SequenceRef ref) {
        Connection c = session.connection();
        String seq = null;
        try {
            // The sequence name is resolved first. If that fails, seq stays null and the error
            // message names the reference instead.
            seq = sequenceName(c, ref);
            BigInteger increment;
            BigInteger minimum;
            BigInteger maximum;
            boolean cycles;
            long cacheSize;
            // Settings are read as text and parsed into BigInteger, so negative increments and
            // bounds at the 64-bit limits are held exactly.
            try (PreparedStatement ps = c.prepareStatement(Sql.of("sequence"))) {
                ps.setString(1, seq);
                try (ResultSet rs = ps.executeQuery()) {
                    // When no row comes back for the resolved name, the result is
                    // OBJECT_NOT_FOUND.
                    if (!rs.next()) {
                        throw new ConnectorException(ErrorCode.OBJECT_NOT_FOUND, "No sequence " + ref);
                    }
                    increment = new BigInteger(rs.getString("increment_by"));
                    minimum = new BigInteger(rs.getString("min_value"));
                    maximum = new BigInteger(rs.getString("max_value"));
                    cycles = rs.getBoolean("cycles");
                    cacheSize = rs.getLong("cache_size");
                }
            }
            // Until the first draw is_called is false and last_value is what the next draw
            // returns; afterwards the next draw adds the increment, wrapping when it cycles.
            try (Statement st = c.createStatement();
                    ResultSet rs = st.executeQuery("select last_value::text, is_called from " + seq)) {
                rs.next();
                BigInteger last = new BigInteger(rs.getString(1));
                // Example: last_value 41 with is_called true and increment 1 gives 42; with
                // is_called false it gives 41.
                BigInteger next = rs.getBoolean(2) ? last.add(increment) : last;
                // Example of cycling: a descending sequence with increment -1, minimum 1 and
                // maximum 10 whose value 1 was drawn gives 0, which wraps to 10. An ascending one
                // past its maximum wraps to the minimum. Without cycling, the value is left beyond
                // the bound.
                if (cycles && next.compareTo(minimum) < 0) {
                    next = maximum;
                }
                if (cycles && next.compareTo(maximum) > 0) {
                    next = minimum;
                }
                return new SequenceState(next, increment, minimum, maximum, cycles, cacheSize);
            }
        } catch (SQLException e) {
            String sequence = seq == null ? ref.toString() : seq;
            // 42501 means the connection user may not read the sequence, so the message names the
            // grant that is needed.
            if ("42501".equals(e.getSQLState())) {
                throw PostgresErrors.of(e, "Cannot read sequence " + sequence
                        + ". Grant SELECT on this sequence to the connection user.");
            }
            throw PostgresErrors.of(e, "Reading sequence " + sequence + " failed");
        }
    }

    /** The sequence behind a counter, whether named directly or bound to a column. */
    private static String sequenceName(Connection c, SequenceRef ref) throws SQLException {
        // An explicit sequence is rendered directly; otherwise the server looks up the sequence
        // tied to the table column.
        if (ref.sequence() != null) {
            return PostgresRenderer.table(ref.sequence());
        }
        // pg_get_serial_sequence returns the quoted, qualified name of the sequence used by a
        // serial or identity column, or null when the column has none.
        try (PreparedStatement ps = c.prepareStatement("select pg_get_serial_sequence(?, ?)")) {
            ps.setString(1, PostgresRenderer.table(ref.table()));
            ps.setString(2, ref.column());
            try (ResultSet rs = ps.executeQuery()) {
                String name = rs.next() ? rs.getString(1) : null;
                // Either no row or a null name becomes OBJECT_NOT_FOUND naming the column
                // reference.
                if (name == null) {
                    throw new ConnectorException(ErrorCode.OBJECT_NOT_FOUND, "Column " + ref + " has no sequence");
                }
                return name;
            }
        }
    }

    @Override
    public void prepareTarget(Session session) {
        try {
            // With autocommit off, every later change in this target session stays in one open
            // transaction until commit.
            session.connection().setAutoCommit(false);
        } catch (SQLException e) {
            throw PostgresErrors.of(e, "Preparing the target session failed");
        }
    }

    @Override
    public boolean transactionalReplacement() {
        return true;
    }

    @Override
    public void checkDeferredConstraints(Session session) {
        // Switching all constraints to immediate makes PostgreSQL check every pending deferred
        // constraint now, so a violation fails here instead of at commit.
        execute(session, "set constraints all immediate", "Checking deferred constraints");
    }

    @Override
    public void checkTargetWrites(Session session, List<QualifiedName> tables) {
        // Any relation returned by the row-security query blocks the load; only the first one is
        // named in the error.
        List<QualifiedName> protectedTables = targetRelations(session, tables, "row-security");
        if (!protectedTables.isEmpty()) {
            throw new ConnectorException(ErrorCode.UNSUPPORTED,
                    "The target loader has active row-level security on " + protectedTables.getFirst()
                            + ". PostgreSQL COPY cannot write this table.");
        }
    }

    @Override
    public Optional<NativeMaskCheck> nativeMaskCheck(Session session, TableDescription table,
            List<String> columns) {
        return PostgresNativeMaskCheck.open(session, table, columns);
    }

    @Override
    public List<QualifiedName> staleMaterializedViews(Session session,
            List<QualifiedName> tables) {
        // Returns the relations that the materialized-dependents query finds for these tables; an
        // empty list means there are none.
        return targetRelations(session, tables, "materialized-dependents");
    }

    private static List<QualifiedName> targetRelations(Session session,
            List<QualifiedName> tables, String query) {
        // Shared by checkTargetWrites and staleMaterializedViews. It binds the table names from
        // parameter 1 and collects the schema and name from the first two columns in query order.
        Connection c = session.connection();
        ArrayList<QualifiedName> result = new ArrayList<>();
        try (PreparedStatement ps = c.prepareStatement(Sql.of(query))) {
            PostgresCatalog.bindNames(c, ps, 1, tables);
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    result.add(QualifiedName.of(rs.getString(1), rs.getString(2)));
                }
            }
            return result;
        } catch (SQLException e) {
            throw PostgresErrors.of(e, "Reading target relation metadata failed");
        }
    }

    @Override
    public List<String> outsideSequenceConsumers(Session session, SequenceRef sequence,
            List<QualifiedName> replacementTables) {
        Connection c = session.connection();
        ArrayList<String> result = new ArrayList<>();
        try (PreparedStatement ps = c.prepareStatement(Sql.of("outside-sequence-consumers"))) {
            // Parameter 1 is the resolved sequence; the replacement tables are bound from
            // parameter 2 on.
            ps.setString(1, sequenceName(c, sequence));
            PostgresCatalog.bindNames(c, ps, 2, replacementTables);
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    // Each consumer is reported as the qualified table, a dot and the column name.
                    result.add(QualifiedName.of(rs.getString(1), rs.getString(2)) + "."
                            + rs.getString(3));
                }
            }
            return result;
        } catch (SQLException e) {
            throw PostgresErrors.of(e, "Reading consumers of counter " + sequence + " failed");
        }
    }

    @Override
    public void checkSequenceReset(Session session, SequenceRef sequence) {
        Connection c = session.connection();
        // pg_has_role with USAGE is true when the current user owns the sequence or belongs to the
        // owning role with its privileges usable. The regclass cast raises an error for a missing
        // sequence.
        try (PreparedStatement ps = c.prepareStatement(
                "select pg_has_role(relowner, 'USAGE') from pg_class where oid = ?::regclass")) {
            ps.setString(1, sequenceName(c, sequence));
            try (ResultSet rs = ps.executeQuery()) {
                // No row or a false result becomes PERMISSION_DENIED, because restarting a
                // sequence requires ownership.
                if (!rs.next() || !rs.getBoolean(1)) {
                    throw new ConnectorException(ErrorCode.PERMISSION_DENIED,
                            "Restarting target counter " + sequence + " requires its owner or an"
                                    + " enabled membership in the owner's role.");
                }
            }
        } catch (SQLException e) {
            throw PostgresErrors.of(e, "Checking ownership of target counter " + sequence + " failed");
        }
    }

    /** One statement on the target, with every failure translated the same way. */
    private static void execute(Session s, String sql, String what) {
        try (Statement st = s.connection().createStatement()) {
            // Every statement issued through this helper is registered with the session while it
            // runs and cleared in the finally block.
            s.running(st);
            st.execute(sql);
        } catch (SQLException e) {
            throw PostgresErrors.of(e, what + " failed");
        } finally {
            s.running(null);
        }
    }

    @Override
    public Restore disableTriggers(Session session, QualifiedName table, List<String> triggers) {
        // The lock keeps concurrent writes out of the table while its triggers are off.
        String name = PostgresRenderer.table(table);
        // SHARE ROW EXCLUSIVE conflicts with ordinary row writes. ONLY takes the lock on this
        // table without its partitions or inheritance children.
        execute(session, "lock table only " + name + " in share row exclusive mode", "Locking " + table);
        LinkedHashMap<String, String> data = new LinkedHashMap<>();
        data.put("table", name);
        // Modes are changed and restored on this table only, leaving those of descendants alone.
        data.put("only", "true");
        // Reads the current enable mode of each requested trigger. Internal triggers and
        // constraint-backed triggers are excluded, so foreign key triggers are never switched
        // here.
        try (PreparedStatement ps = session.connection().prepareStatement(
                "select tgname, tgenabled::text from pg_trigger"
                        + " where tgrelid = ?::regclass and tgname = any (?) and not tgisinternal"
                        + " and tgconstraint = 0")) {
            ps.setString(1, name);
            ps.setArray(2, session.connection().createArrayOf("text", triggers.toArray()));
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    // Stored as "trigger:<name>" mapped to the tgenabled letter, for example
                    // "trigger:audit" mapped to "O", so restore can put back the exact earlier
                    // mode.
                    data.put("trigger:" + rs.getString(1), rs.getString(2));
                }
            }
        } catch (SQLException e) {
            throw PostgresErrors.of(e, "Reading triggers of " + table + " failed");
        }
        Restore restore = new Restore("TRIGGERS", table.toString(), data);
        // The record reaches the session before any trigger is disabled, so a failure partway
        // still leaves what is needed to undo the changes already made.
        session.beforeChange(restore);
        for (String t : triggers) {
            // Requested names the query did not return are skipped rather than failing.
            if (data.containsKey("trigger:" + t)) {
                setTriggerMode(session, name, t, "D", true);
            }
        }
        return restore;
    }

    private static void setTriggerMode(Session session, String table, String name, String mode,
            boolean only) {
        // Maps a tgenabled letter to the ALTER TABLE clause: O is the ordinary enabled state, A
        // fires always, R fires only in replica mode and D is disabled.
        String operation = switch (mode) {
            case "D" -> "disable";
            case "O" -> "enable";
            case "A" -> "enable always";
            case "R" -> "enable replica";
            default -> throw new IllegalArgumentException("Unknown PostgreSQL trigger mode");
        };
        // With only set the change applies to this table alone; without it the change reaches the
        // table's descendants too.
        execute(session, "alter table " + (only ? "only " : "") + table + " " + operation
                        + " trigger " + PostgresRenderer.quote(name),
                "Setting mode of trigger " + name + " on " + table);
    }

    @Override
    public Restore switchOffForeignKey(Session session, ForeignKeyInfo fk) {
        String table = PostgresRenderer.table(fk.child());
        String definition;
        try (PreparedStatement ps = session.connection().prepareStatement(
                "select pg_get_constraintdef(k.oid)"
                        + " from pg_constraint k"
                        + " where k.conrelid = ?::regclass and k.conname = ?")) {
            ps.setString(1, table);
            ps.setString(2, fk.name());
            try (ResultSet rs = ps.executeQuery()) {
                if (!rs.next()) {
                    throw new ConnectorException(ErrorCode.OBJECT_NOT_FOUND, "No foreign key " + fk.name());
                }
                // A trailing NOT VALID is stripped, so "FOREIGN KEY (a) REFERENCES p(id) NOT
                // VALID" becomes "FOREIGN KEY (a) REFERENCES p(id)", because restore appends "not
                // valid" itself.
                definition = rs.getString(1).replaceAll("\\s+NOT VALID\\s*$", "");
            }
        } catch (SQLException e) {
            throw PostgresErrors.of(e, "Reading foreign key " + fk.name() + " failed");
        }
        Restore restore = new Restore("FOREIGN_KEY", fk.name(),
                Map.of("table", table, "name", fk.name(), "definition", definition));
        // The record, with the saved definition, is handed over before the drop, so the key can be
        // rebuilt however far the change gets.
        session.beforeChange(restore);
        execute(session, "alter table " + table + " drop constraint " + PostgresRenderer.quote(fk.name()),
                "Switching off foreign key " + fk.name());
        return restore;
    }

    @Override
    public void deferForeignKeys(Session session, List<ForeignKeyInfo> foreignKeys) {
        if (foreignKeys.isEmpty()) {
            return;
        }
        // Each key is qualified by its child table's schema, since SET CONSTRAINTS looks
        // constraints up by schema-qualified name.
        String names = foreignKeys.stream()
                .map(fk -> PostgresRenderer.quote(fk.child().schema()) + "." + PostgresRenderer.quote(fk.name()))
                .collect(Collectors.joining(", "));
        // The setting lasts only for the current transaction, and naming a key declared not
        // deferrable makes the statement fail.
        execute(session, "set constraints " + names + " deferred", "Deferring foreign keys");
    }

    @Override
    public Restore dropIndex(Session session, QualifiedName table, IndexInfo index) {
        // Indexes live in their table's schema, so the index name is qualified with that schema.
        String name = PostgresRenderer.quote(table.schema()) + "." + PostgresRenderer.quote(index.name());
        String definition;
        try (PreparedStatement ps = session.connection().prepareStatement("select pg_get_indexdef(?::regclass)")) {
            ps.setString(1, name);
            try (ResultSet rs = ps.executeQuery()) {
                rs.next();
                // pg_get_indexdef yields a complete CREATE INDEX statement, which restore later
                // runs unchanged.
                definition = rs.getString(1);
            }
        } catch (SQLException e) {
            throw PostgresErrors.of(e, "Reading index " + index.name() + " failed");
        }
        Restore restore = new Restore("INDEX", index.name(), Map.of("definition", definition, "name", name));
        session.beforeChange(restore);
        // The index is dropped only after its definition has been saved and recorded with the
        // session.
        execute(session, "drop index " + name, "Removing index " + index.name());
        return restore;
    }

    @Override
    public Restore overrideIdentity(Session session, QualifiedName table, ColumnShape column) {
        // No target-side change is made; the record only marks the override.
        Restore restore = new Restore("IDENTITY", table + "." + column.name(), Map.of());
        // Recorded like the other changes, so restore meets an IDENTITY entry and does nothing for
        // it.
        session.beforeChange(restore);
        return restore;
    }

    @Override
    public void restore(Session session, Restore restore) {
        // A standalone restore commits a re-added foreign key before validating it.
        restore(session, restore, true);
    }

    @Override
    public void restoreInReplacement(Session session, Restore restore) {
        // Inside a replacement nothing is committed midway, so the whole restore stays within the
        // replacement transaction.
        restore(session, restore, false);
    }

    private void restore(Session session, Restore restore, boolean commitRestoredKey) {
        Map<String, String> d = restore.data();
        // Dispatches on the record kind. The foreign key and index branches first check whether
        // the object already exists, and the trigger branch just sets modes, so replaying a partly
        // restored record completes it.
        switch (restore.kind()) {
            case "TRIGGERS" -> {
                if (d.containsKey("triggers")) {
                    // Records holding only trigger names: each is enabled again as an ordinary
                    // trigger on the table and its descendants.
                    for (String t : d.get("triggers").split("\n")) {
                        setTriggerMode(session, d.get("table"), t, "O", false);
                    }
                } else {
                    for (Map.Entry<String, String> entry : d.entrySet()) {
                        if (entry.getKey().startsWith("trigger:")) {
                            // substring(8) strips the 8-character "trigger:" prefix, so
                            // "trigger:audit" restores trigger audit to its saved letter. Whether
                            // the only key is present, not its value, decides whether ONLY is
                            // used.
                            setTriggerMode(session, d.get("table"), entry.getKey().substring(8),
                                    entry.getValue(), d.containsKey("only"));
                        }
                    }
                }
            }
            case "FOREIGN_KEY" -> {
                // The key may already be back if an earlier restore stopped before validating it.
                if (!exists(session, "select 1 from pg_constraint where conrelid = ?::regclass and conname = ?",
                        d.get("table"), d.get("name"))) {
                    execute(session, "alter table " + d.get("table") + " add constraint "
                            + PostgresRenderer.quote(d.get("name")) + " " + d.get("definition") + " not valid",
                            "Adding foreign key " + d.get("name"));
                    // Committing here keeps the re-added key even if the validation below fails
                    // and its transaction is rolled back.
                    if (commitRestoredKey) {
                        commit(session);
                    }
                }
                // The key is added as NOT VALID first and checked against existing rows here.
                execute(session, "alter table " + d.get("table") + " validate constraint "
                                + PostgresRenderer.quote(d.get("name")),
                        "Validating foreign key " + d.get("name"));
            }
            case "INDEX" -> {
                // to_regclass returns null instead of raising an error for a missing relation, so
                // the index is built only when it is absent.
                if (!exists(session, "select 1 where to_regclass(?) is not null", d.get("name"))) {
                    execute(session, d.get("definition"), "Building index " + restore.object());
                }
            }
            // Nothing to undo on the target.
            case "IDENTITY" -> { }
            default -> throw new IllegalArgumentException("Unknown restore " + restore.kind());
        }
    }

    private static boolean exists(Session session, String sql, String... parameters) {
        // Binds each parameter as a string and reports whether the query returns at least one row.
        try (PreparedStatement ps = session.connection().prepareStatement(sql)) {
            for (int i = 0; i < parameters.length; i++) {
                ps.setString(i + 1, parameters[i]);
            }
            try (ResultSet rs = ps.executeQuery()) {
                return rs.next();
            }
        } catch (SQLException e) {
            throw PostgresErrors.of(e, "Reading the target catalog failed");
        }
    }

    @Override
    public void empty(Session session, List<QualifiedName> tables) {
        // With nothing to empty, no catalog query runs.
        if (tables.isEmpty()) {
            return;
        }
        Connection c = session.connection();

        HashSet<QualifiedName> partitioned = new HashSet<>();
        // Collects which of the tables the partitioned query reports, so each relation is rendered
        // with that flag.
        try (PreparedStatement ps = c.prepareStatement(Sql.of("partitioned"))) {
            PostgresCatalog.bindNames(c, ps, 1, tables);
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    partitioned.add(QualifiedName.of(rs.getString(1), rs.getString(2)));
                }
            }
        } catch (SQLException e) {
            throw PostgresErrors.of(e, "Reading partitions failed");
        }

        long outside;
        // The same names are bound twice, starting at parameters 1 and 3. The single result row
        // holds a count of references from outside the selection.
        try (PreparedStatement ps = c.prepareStatement(Sql.of("outside-references"))) {
            PostgresCatalog.bindNames(c, ps, 1, tables);
            PostgresCatalog.bindNames(c, ps, 3, tables);
            try (ResultSet rs = ps.executeQuery()) {
                rs.next();
                outside = rs.getLong(1);
            }
        } catch (SQLException e) {
            throw PostgresErrors.of(e, "Reading references failed");
        }
        // With no outside references, one TRUNCATE covers all tables together, so references among
        // the selected tables do not block it.
        if (outside == 0) {
            execute(session, "truncate table " + tables.stream()
                            .map(t -> PostgresRenderer.relation(t, partitioned.contains(t)))
                            .collect(Collectors.joining(", ")),
                    "Emptying " + tables.size() + " tables");
            return;
        }
        // Referenced from outside the selection, TRUNCATE would fail, so rows are deleted instead.
        for (QualifiedName t : tables) {
            // Each table is emptied by its own DELETE, in the order given.
            execute(session, "delete from " + PostgresRenderer.relation(t,
                            partitioned.contains(t)),
                    "Emptying " + t);
        }
    }

    @Override
    public long write(Session session, TableShape table, List<String> columns, List<Object[]> rows) {
        // An empty batch returns 0 without touching the database.
        if (rows.isEmpty()) {
            return 0;
        }
        List<ColumnShape> shapes = table.columns(columns);
        for (ColumnShape c : shapes) {
            // Every target column is checked before any row is written, so one computed column
            // rejects the whole batch.
            if (c.generation() == Generation.COMPUTED) {
                throw new ConnectorException(ErrorCode.UNSUPPORTED, "Computed column " + table
                        + "." + c.name() + " cannot be written");
            }
        }
        try {
            // resolveRows processes the rows against the column shapes first, and the count
            // PostgresCopy returns is passed through.
            return PostgresCopy.write(session, table, columns, shapes,
                    PostgresCatalogReferences.resolveRows(session, shapes, rows));
        } catch (SQLException e) {
            // Write failures are translated with the table and column shapes added for context.
            throw PostgresErrors.writing(e, table, shapes);
        }
    }

    @Override
    public long update(Session session, TableShape table, List<String> keyColumns,
            List<String> setColumns, List<Object[]> rows) {
        if (rows.isEmpty()) {
            return 0;
        }
        List<ColumnShape> set = table.columns(setColumns);
        List<ColumnShape> keys = table.columns(keyColumns);
        // Parameters come in the order SET columns then key columns, so each row must hold its
        // values in that same order.
        ArrayList<ColumnShape> shapes = new ArrayList<>(set);
        shapes.addAll(keys);
        // For setColumns [name] and keyColumns [id], this builds update <table> set "name" = <p>
        // where "id" = <p>, with each placeholder from PostgresValues.parameter, and each row is
        // [newName, id].
        String sql = "update " + PostgresRenderer.relation(table) + " set "
                + set.stream().map(c -> PostgresRenderer.quote(c.name()) + " = " + PostgresValues.parameter(c))
                .collect(Collectors.joining(", "))
                + " where " + keys.stream().map(c -> PostgresRenderer.quote(c.name()) + " = "
                        + PostgresValues.parameter(c)).collect(Collectors.joining(" and "));
        try (PreparedStatement ps = session.connection().prepareStatement(sql)) {
            // Looked up once for all columns and reused for every row bound below.
            Integer moneyScale = PostgresMoney.scale(session.connection(), shapes);
            for (Object[] r : PostgresCatalogReferences.resolveRows(session, shapes, rows)) {
                for (int i = 0; i < shapes.size(); i++) {
                    PostgresValues.bind(ps, i + 1, shapes.get(i), r[i], moneyScale);
                }
                ps.addBatch();
            }
            session.running(ps);
            long n = 0;
            // Negative counts such as Statement.SUCCESS_NO_INFO (-2) add nothing, so the total
            // counts only rows the driver reported.
            for (int c : ps.executeBatch()) {
                n += Math.max(c, 0);
            }
            return n;
        } catch (SQLException e) {
            throw PostgresErrors.of(e, "Updating " + table + " failed");
        } finally {
            session.running(null);
        }
    }

    @Override
    public void setSequence(Session session, SequenceRef ref, BigInteger next) {
        Connection c = session.connection();
        try {
            String seq = sequenceName(c, ref);
            // RESTART WITH sets the value the next draw returns, so passing 100 makes the next
            // nextval yield 100.
            execute(session, "alter sequence " + seq + " restart with " + next,
                    "Setting sequence " + ref);
        } catch (SQLException e) {
            throw PostgresErrors.of(e, "Setting sequence " + ref + " failed");
        }
    }

    @Override
    public TypeDialect dialect(Session session) {
        try (Statement st = session.connection().createStatement();
                ResultSet rs = st.executeQuery(Sql.of("dialect"))) {
            rs.next();
            // Reads the server facts and passes them to the DialectFacts overload, so both paths
            // build the dialect the same way.
            return dialect(new DialectFacts(rs.getInt("major"), rs.getInt("max_identifier_length"),
                    rs.getString("current_schema")));
        } catch (SQLException e) {
            throw PostgresErrors.of(e, "Reading the server release failed");
        }
    }

    @Override
    public TypeDialect dialect(DialectFacts facts) {
        return new PostgresDialect(facts.majorVersion(), facts.maxNameBytes(),
                facts.defaultNamespace());
    }

    @Override
    public Set<String> existingSchemas(Session session, Collection<String> schemas) {
        // A TreeSet returns the names found in sorted order; an empty request returns an empty set
        // without a query.
        Set<String> out = new TreeSet<>();
        if (schemas.isEmpty()) {
            return out;
        }
        Connection c = session.connection();
        try (PreparedStatement ps = c.prepareStatement(Sql.of("existing-schemas"))) {
            // All schema names are bound as a single text array parameter.
            ps.setArray(1, c.createArrayOf("text", schemas.toArray()));
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    out.add(rs.getString("schema_name"));
                }
            }
            return out;
        } catch (SQLException e) {
            throw PostgresErrors.of(e, "Reading schemas failed");
        }
    }

    @Override
    public Set<QualifiedName> existingSequences(Session session, Collection<QualifiedName> names) {
        // Results come back in QualifiedName's natural ordering.
        Set<QualifiedName> out = new TreeSet<>();
        if (names.isEmpty()) {
            return out;
        }
        Connection c = session.connection();
        // One lookup covers all requested sequences.
        try (PreparedStatement ps = c.prepareStatement(Sql.of("existing-sequences"))) {
            PostgresCatalog.bindNames(c, ps, 1, List.copyOf(names));
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    out.add(QualifiedName.of(rs.getString("schema_name"),
                            rs.getString("sequence_name")));
                }
            }
            return out;
        } catch (SQLException e) {
            throw PostgresErrors.of(e, "Reading sequences failed");
        }
    }

    @Override
    public void define(Session session, String statement) {
        try {
            // Each definition runs through execute and is committed on its own, so definitions
            // that succeeded stay in place when a later one fails.
            execute(session, statement, "Creating a database object");
        } catch (ConnectorException e) {
            // Undo the failed statement's transaction before reporting it.
            session.rollback();
            throw e;
        }
        commit(session);
    }
}
