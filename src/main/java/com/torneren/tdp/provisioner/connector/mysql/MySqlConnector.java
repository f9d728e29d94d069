/*
 * Adapts the InnoDB connector to MySQL 8 and later, where counters are table AUTO_INCREMENT values
 * rather than sequences. Sequence lookups answer empty. Both sequence and setSequence reject any
 * reference that names a sequence, so only table-and-column references reach the database. The
 * first time sequence runs in a session, it switches off the information_schema statistics cache
 * and records that in the session attributes; it then runs the counter query from the SQL
 * resources. setSequence checks the value, calls sequence to confirm the column has an
 * AUTO_INCREMENT, then issues ALTER TABLE.
 */
package com.torneren.tdp.provisioner.connector.mysql;

import com.torneren.tdp.dbmodel.types.QualifiedName;
import com.torneren.tdp.provisioner.connector.innodb.InnoDbConnector;
import com.torneren.tdp.provisioner.connector.innodb.InnoDbRenderer;
import com.torneren.tdp.provisioner.spi.ConnectorException;
import com.torneren.tdp.provisioner.spi.ErrorCode;
import com.torneren.tdp.provisioner.spi.Session;
import com.torneren.tdp.provisioner.spi.target.SequenceRef;
import com.torneren.tdp.provisioner.spi.target.SequenceState;
import com.torneren.tdp.provisioner.spi.types.DialectFacts;
import com.torneren.tdp.provisioner.spi.types.TypeDialect;

import java.math.BigInteger;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Collection;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

/**
 * MySQL 8+. MySQL has no sequences; counters are the AUTO_INCREMENT values of tables.
 */
public final class MySqlConnector extends InnoDbConnector {

    static final String ENGINE = "mysql";

    /** Session attribute: the information_schema stats cache was switched off for this session. */
    private static final String FRESH_STATS = "mysql.freshStats";

    public MySqlConnector() {
        super(true, MySqlCatalog.INSTANCE);
    }

    @Override
    public String engine() {
        return ENGINE;
    }

    @Override
    public boolean supports(String productName, int majorVersion) {
        // Product names compare case-insensitively, and any version below 8 is rejected; for
        // example, 5.7 reports major version 5.
        return "MySQL".equalsIgnoreCase(productName) && majorVersion >= 8;
    }

    @Override
    protected String sql(String name) {
        return Sql.of(name);
    }

    @Override
    public TypeDialect dialect(DialectFacts facts) {
        return MySqlDialect.INSTANCE;
    }

    // ---- specification --------------------------------------------------------------------------

    @Override
    public Set<QualifiedName> existingSequences(Session session, Collection<QualifiedName> names) {
        // No sequence can exist, so the answer is empty whatever names are asked about.
        return Set.of();
    }

    /** MySQL has no sequences, so no column takes its default from one. */
    @Override
    public Optional<Map<QualifiedName, Map<String, QualifiedName>>> defaultSequences(Session session,
                                                                                    Collection<QualifiedName> tables) {
        // A present Optional holding an empty map means the question was answered and no column
        // was found, not that the answer is unknown.
        return Optional.of(Map.of());
    }

    // ---- counter ------------------------------------------------------------------------------

    @Override
    public SequenceState sequence(Session session, SequenceRef ref) {
        if (ref.sequence() != null) {
            throw new ConnectorException(ErrorCode.UNSUPPORTED,
                    "MySQL has no sequences: " + ref);
        }
        Connection connection = session.connection();
        try {
            // The expiry is set only once per session. Without it, information_schema can return
            // cached AUTO_INCREMENT values, so a counter just changed by setSequence could read
            // back stale.
            if (!session.attributes().containsKey(FRESH_STATS)) {
                try (Statement st = connection.createStatement()) {
                    st.execute("set session information_schema_stats_expiry = 0");
                }
                session.attributes().put(FRESH_STATS, Boolean.TRUE);
            }
            try (PreparedStatement ps = connection.prepareStatement(Sql.of("counter"))) {
                ps.setString(1, ref.table().schema());
                ps.setString(2, ref.table().name());
                ps.setString(3, ref.column());
                try (ResultSet rs = ps.executeQuery()) {
                    // No row means the column is missing or hidden from the user. That case is
                    // reported apart from a column that exists but has no AUTO_INCREMENT.
                    if (!rs.next()) {
                        throw new ConnectorException(ErrorCode.OBJECT_NOT_FOUND,
                                "Counter metadata for " + ref + " is unavailable. Check that the"
                                        + " column exists and the connection user can see it.");
                    }
                    if (!rs.getBoolean("is_counter")) {
                        throw new ConnectorException(ErrorCode.OBJECT_NOT_FOUND,
                                "Column " + ref + " has no AUTO_INCREMENT");
                    }
                    // A null next value becomes 1. Otherwise the text is parsed as a BigInteger,
                    // so values beyond the long range are kept exactly.
                    String next = rs.getString("next_value");
                    return new SequenceState(
                            next == null ? java.math.BigInteger.ONE : new BigInteger(next),
                            new BigInteger(rs.getString("increment_by")));
                }
            }
        } catch (SQLException e) {
            throw errors.of(e, "Reading the counter of " + ref + " failed");
        }
    }

    @Override
    public void setSequence(Session session, SequenceRef ref, java.math.BigInteger next) {
        if (ref.sequence() != null) {
            throw new ConnectorException(ErrorCode.UNSUPPORTED,
                    "MySQL has no sequences: " + ref);
        }
        // Zero is accepted; only values below zero are refused.
        if (next.signum() < 0) {
            throw new ConnectorException(ErrorCode.VALUE_OUT_OF_RANGE,
                    "A counter cannot be negative: " + ref);
        }
        sequence(session, ref); // an AUTO_INCREMENT must exist
        // The value is appended as BigInteger's decimal digits; for example, next 1000 gives
        // auto_increment = 1000.
        execute(session, "alter table " + InnoDbRenderer.table(ref.table())
                + " auto_increment = " + next, "Setting the counter of " + ref);
    }
}
