package com.torneren.tdp.dbcatalog.oracle;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;

/**
 * Per-statement read plumbing shared by the catalog loaders.
 *
 * <p>A value of zero or less leaves the JDBC driver's own default untouched.
 *
 * @param timeoutSeconds {@code Statement.setQueryTimeout} value; {@code <= 0} leaves the JDBC
 *                       driver default untouched
 * @param fetchSize      {@code Statement.setFetchSize} value; {@code <= 0} leaves the JDBC
 *                       driver default untouched
 */
public record OracleReadOptions(
        int timeoutSeconds, int fetchSize, StatementListener listener) {

    /** Leaves both JDBC driver defaults untouched. */
    public static final OracleReadOptions DEFAULT = new OracleReadOptions(0, 0);

    public OracleReadOptions(int timeoutSeconds, int fetchSize) {
        // A no-op listener keeps listener non-null for callers that pass none.
        this(timeoutSeconds, fetchSize, (step, elapsedNanos, rows) -> {});
    }

    /** Applies the configured timeout and fetch size to a freshly prepared statement. */
    void apply(PreparedStatement statement) throws SQLException {
        if (timeoutSeconds > 0) statement.setQueryTimeout(timeoutSeconds);
        if (fetchSize > 0) statement.setFetchSize(fetchSize);
    }

    /**
     * Prepares, configures, binds, executes, consumes, then closes one read step.
     *
     * <p>The listener is told the step, its duration and its row count, also when the step fails.
     */
    public void query(Connection connection, String step, String sql, List<String> parameters,
                      RowHandler handler) throws SQLException {
        query(step, () -> {
            var statement = connection.prepareStatement(sql);
            // Until the statement is returned, the step's try-with-resources does not own it, so a
            // failed apply or bind closes it here. Any close failure is kept as suppressed.
            try {
                apply(statement);
                for (int i = 0; i < parameters.size(); i++) {
                    // Parameters bind as strings from position 1 in list order, and their count
                    // must match the placeholders.
                    statement.setString(i + 1, parameters.get(i));
                }
                return statement;
            } catch (SQLException e) {
                try {
                    statement.close();
                } catch (SQLException closeFailure) {
                    e.addSuppressed(closeFailure);
                }
                throw e;
            }
        }, handler);
    }

    void query(String step, StatementFactory statements, RowHandler handler) throws SQLException {
        // Timing covers preparing and executing as well as reading rows.
        long start = System.nanoTime();
        int rows = 0;
        try (var statement = statements.prepare();
             var resultSet = statement.executeQuery()) {
            while (resultSet.next()) {
                // The row is counted before the handler runs, so a row whose handler throws is
                // still reported.
                rows++;
                handler.read(resultSet);
            }
        } finally {
            // Reported in finally, so a failed step still reaches the listener with the rows read
            // so far.
            listener.complete(step, System.nanoTime() - start, rows);
        }
    }

    /** Receives each step's label, elapsed nanoseconds and row count. */
    @FunctionalInterface
    public interface StatementListener {
        void complete(String step, long elapsedNanos, int rows);
    }

    @FunctionalInterface
    public interface RowHandler {
        void read(ResultSet row) throws SQLException;
    }

    @FunctionalInterface
    interface StatementFactory {
        PreparedStatement prepare() throws SQLException;
    }
}
