/*
 * Adapts the shared InnoDB connector to MariaDB 11 and later. It chooses a type dialect by server
 * version and loads its statements from the mariadb SQL resources. It also reads and moves
 * counters, where a counter is either a sequence object or a table's auto-increment column.
 * counter() resolves a SequenceRef to one of the two, following a nextval default on a plain
 * column to its sequence. Both sequence() and setSequence() go through counter(), and
 * setSequence() then restarts a sequence with ALTER SEQUENCE or sets a table's AUTO_INCREMENT with
 * ALTER TABLE.
 */
package com.torneren.tdp.provisioner.connector.mariadb;

import com.torneren.tdp.dbcatalog.innodb.InnoDbCatalogNames;
import com.torneren.tdp.dbmodel.engine.EngineModels;
import com.torneren.tdp.dbmodel.types.QualifiedName;
import com.torneren.tdp.provisioner.connector.innodb.InnoDbConnector;
import com.torneren.tdp.provisioner.connector.innodb.InnoDbErrors;
import com.torneren.tdp.provisioner.connector.innodb.InnoDbRenderer;
import com.torneren.tdp.provisioner.spi.ConnectorException;
import com.torneren.tdp.provisioner.spi.ErrorCode;
import com.torneren.tdp.provisioner.spi.Session;
import com.torneren.tdp.provisioner.spi.target.SequenceRef;
import com.torneren.tdp.provisioner.spi.target.SequenceState;
import com.torneren.tdp.provisioner.spi.target.TableDescription;
import com.torneren.tdp.provisioner.spi.types.DialectFacts;
import com.torneren.tdp.provisioner.spi.types.TypeDialect;

import java.math.BigInteger;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

/**
 * Connector for MariaDB 11 and later.
 */
public final class MariaDbConnector extends InnoDbConnector
{
    static final String ENGINE = "mariadb";

    public MariaDbConnector()
    {
        super(false, MariaDbCatalog.INSTANCE);
    }

    @Override
    public String engine()
    {
        return ENGINE;
    }

    @Override
    public boolean supports(String productName, int majorVersion)
    {
        // The product name is compared ignoring case, and servers with a major version below 11
        // are not claimed.
        return "MariaDB".equalsIgnoreCase(productName) && majorVersion >= 11;
    }

    @Override
    protected String sql(String name)
    {
        return Sql.of(name);
    }

    @Override
    public TypeDialect dialect(DialectFacts facts)
    {
        int major = facts.majorVersion();
        int minor = facts.minorVersion();
        // Versions are checked newest first. 12.3 and later get XML and vectors, 11.7 through 12.2
        // get vectors only, and earlier 11.x gets neither. For example, 12.1 fails this test but
        // passes major > 11 below, which gives WITH_VECTORS.
        if (major > 12 || major == 12 && minor >= 3)
        {
            return MariaDbDialect.WITH_XML;
        }
        return major > 11 || major == 11 && minor >= 7
            ? MariaDbDialect.WITH_VECTORS
            : MariaDbDialect.INSTANCE;
    }

    @Override
    public Set<QualifiedName> existingSequences(Session session,
        Collection<QualifiedName> names)
    {
        if (names.isEmpty())
        {
            return Set.of();
        }
        // Duplicate names collapse in this set, and the query is built from the deduplicated list.
        // Rows are filtered again against it, so only requested names are returned, in the order
        // the rows arrive.
        var wanted = new HashSet<>(names);
        var out = new LinkedHashSet<QualifiedName>();
        try (PreparedStatement ps = InnoDbCatalogNames.names(
            Sql.of("sequences"), List.copyOf(wanted))
            .prepare(session.connection());
             ResultSet rs = ps.executeQuery())
        {
            while (rs.next())
            {
                QualifiedName n = QualifiedName.of(rs.getString("schema_name"),
                    rs.getString("table_name"));
                if (wanted.contains(n))
                {
                    out.add(n);
                }
            }
        }
        catch (SQLException e)
        {
            throw errors.of(e, "Reading sequences failed");
        }
        return out;
    }

    @Override
    public Optional<Map<QualifiedName, Map<String, QualifiedName>>> defaultSequences(
        Session session, Collection<QualifiedName> tables)
    {
        // Describes the requested tables first, then delegates to the three-argument overload.
        return defaultSequences(session, tables, describeSchema(session, tables));
    }

    @Override
    public Optional<Map<QualifiedName, Map<String, QualifiedName>>> defaultSequences(
        Session session, Collection<QualifiedName> tables,
        Map<QualifiedName, TableDescription> descriptions)
    {
        // Always returns a present Optional. It is filled from the descriptions using the MariaDB
        // engine model's default rules.
        return Optional.of(TableDescription.sequenceDefaults(tables, descriptions,
            EngineModels.of(ENGINE).defaults()));
    }

    /**
     * Result of resolving a SequenceRef. sequence is set when a sequence object backs the counter,
     * and table is set when an auto-increment column does; the other one is null.
     */
    private record Counter(QualifiedName sequence, QualifiedName table, SequenceState state)
    {}

    /** A RESTRICT rule renders no clause. */
    @Override
    protected String foreignKeyAction(String operation, String rule)
    {
        return "restrict".equals(rule)
            ? ""
            : super.foreignKeyAction(operation, rule);
    }

    @Override
    public SequenceState sequence(Session session, SequenceRef ref)
    {
        try
        {
            // Only the state is returned; which kind of object backs the counter is dropped here.
            return counter(session.connection(), ref).state();
        }
        catch (SQLException e)
        {
            throw errors.of(e, "Reading the counter of " + ref + " failed");
        }
    }

    private static Counter counter(Connection c, SequenceRef ref) throws SQLException
    {
        // A sequence named in the reference takes precedence over its table and column.
        if (ref.sequence() != null)
        {
            return sequenceRow(c, ref.sequence());
        }

        // The counter statement takes schema, table and column as its three parameters, in that
        // order.
        try (PreparedStatement ps = c.prepareStatement(Sql.of("counter")))
        {
            ps.setString(1, ref.table().schema());
            ps.setString(2, ref.table().name());
            ps.setString(3, ref.column());
            try (ResultSet rs = ps.executeQuery())
            {
                if (!rs.next())
                {
                    throw new ConnectorException(ErrorCode.OBJECT_NOT_FOUND,
                        "Counter metadata for " + ref + " is unavailable. Check that the column exists and the connection user can see it.");
                }
                // A column that is not an auto-increment counter can still draw from a sequence
                // through its default. The sequence name is parsed from column_default, with the
                // table's schema passed along. Without such a name the column has no counter.
                if (!rs.getBoolean("is_counter"))
                {
                    QualifiedName seq = EngineModels.of(ENGINE).defaults()
                        .nextvalSequence(rs.getString("column_default"),
                            ref.table().schema());
                    if (seq == null)
                    {
                        throw new ConnectorException(ErrorCode.OBJECT_NOT_FOUND,
                            "Column " + ref + " has no counter");
                    }
                    return sequenceRow(c, seq);
                }
                // A null next_value is read as 1.
                String next = rs.getString("next_value");
                return new Counter(null, ref.table(), new SequenceState(
                    next == null ? BigInteger.ONE : new BigInteger(next),
                    new BigInteger(rs.getString("increment_by"))));
            }
        }
    }

    private static Counter sequenceRow(Connection c, QualifiedName sequence) throws SQLException
    {
        try (PreparedStatement ps = c.prepareStatement(Sql.of("sequence")))
        {
            ps.setString(1, sequence.schema());
            ps.setString(2, sequence.name());
            try (ResultSet rs = ps.executeQuery())
            {
                // The metadata check fails with OBJECT_NOT_FOUND when the name is absent or does
                // not refer to a sequence. This happens before the sequence table itself is
                // queried.
                if (!rs.next() || !rs.getBoolean("is_sequence"))
                {
                    throw new ConnectorException(ErrorCode.OBJECT_NOT_FOUND,
                        "Sequence " + sequence + " is missing or not visible. Check that it exists and the connection user can read it.");
                }
            }
        }
        // Reads the sequence table directly. The session's auto_increment_increment is fetched in
        // the same row to serve as a fallback step.
        try (Statement st = c.createStatement();
             ResultSet rs = st.executeQuery("select next_not_cached_value, "
                 + "increment, @@session.auto_increment_increment, "
                 + "minimum_value, maximum_value, cycle_option, cache_size from "
                 + InnoDbRenderer.table(sequence)))
        {
            // A MariaDB sequence table holds a single row.
            rs.next();
            BigInteger increment = new BigInteger(rs.getString(2));
            // In MariaDB, an increment of 0 means the step follows auto_increment_increment. For
            // example, increment 0 with @@session.auto_increment_increment = 2 yields a step of 2.
            if (increment.signum() == 0)
            {
                increment = new BigInteger(rs.getString(3));
            }
            return new Counter(sequence, null, new SequenceState(
                new BigInteger(rs.getString(1)), increment,
                new BigInteger(rs.getString(4)), new BigInteger(rs.getString(5)),
                rs.getBoolean(6), rs.getLong(7)));
        }
        catch (SQLException e)
        {
            // Only permission errors are rewritten with a grant hint. Any other SQLException is
            // rethrown unchanged and wrapped by the public caller.
            if (InnoDbErrors.MARIADB.code(e) == ErrorCode.PERMISSION_DENIED)
            {
                throw InnoDbErrors.MARIADB.of(e,
                    "Cannot read sequence " + sequence
                    + ". Grant SELECT on this sequence to the connection user.");
            }
            throw e;
        }
    }

    @Override
    public void setSequence(Session session, SequenceRef ref, BigInteger next)
    {
        Counter c;
        try
        {
            // Resolving first decides which statement moves the counter, and it fails early when
            // the sequence or column cannot be found.
            c = counter(session.connection(), ref);
        }
        catch (SQLException e)
        {
            throw errors.of(e, "Reading the counter of " + ref + " failed");
        }

        if (c.sequence() != null)
        {
            // Sequences are restarted at the given value with no sign check. Only the
            // auto-increment path below rejects negatives.
            execute(session, "alter sequence "
                + InnoDbRenderer.table(c.sequence()) + " restart with " + next,
                "Setting sequence " + ref);
            return;
        }
        // Auto-increment counters are moved with ALTER TABLE and must not be negative.
        if (next.signum() < 0)
        {
            throw new ConnectorException(ErrorCode.VALUE_OUT_OF_RANGE,
                "A counter cannot be negative: " + ref);
        }
        // The table comes from the reference. For an auto-increment counter this is the same table
        // the resolved Counter holds.
        execute(session, "alter table " + InnoDbRenderer.table(ref.table())
            + " auto_increment = " + next,
            "Setting the counter of " + ref);
    }
}
