/*
 * Runs SQL Server statements and parameterized queries over a Session's connection with a fixed
 * query timeout, and converts each SQLException into a ConnectorException. While a statement
 * executes, it is handed to the session through running() and cleared afterwards, even on failure.
 * catalog() builds a SqlServerCatalog on the same connection with the same timeout and running
 * hook. failure() and code() choose the ErrorCode from the SQLState first and then from the vendor
 * error number.
 */
package com.torneren.tdp.provisioner.connector.sqlserver;

import com.torneren.tdp.dbcatalog.sqlserver.SqlServerCatalog;
import com.torneren.tdp.provisioner.spi.ConnectorException;
import com.torneren.tdp.provisioner.spi.ErrorCode;
import com.torneren.tdp.provisioner.spi.Session;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.SQLTimeoutException;
import java.sql.Statement;
import java.util.List;

/** SQL Server JDBC helpers: catalog access, statement execution and error mapping. */
final class SqlServerJdbc {

    /**
     * Query timeout in seconds, as JDBC setQueryTimeout takes it; it is shared with the catalog.
     */
    static final int TIMEOUT = 900;

    private SqlServerJdbc() {}

    static SqlServerCatalog catalog(Session session) {
        return new SqlServerCatalog(session.connection(), TIMEOUT, 256, session::running);
    }

    static void execute(Session session, String sql, String action) {
        // The statement is registered with the session just before it runs. Try-with-resources
        // closes it before the finally block clears the registration.
        try (Statement statement = session.connection().createStatement()) {
            statement.setQueryTimeout(TIMEOUT);
            session.running(statement);
            statement.execute(sql);
        } catch (SQLException e) {
            throw failure(e, action);
        } finally {
            session.running(null);
        }
    }

    static <T> T query(
            Session session, String sql, List<?> parameters, String action, Result<T> mapper) {
        // Parameters are bound in list order to JDBC's 1-based positions. The mapper reads rows
        // while the result set is open, and the result set is closed as soon as it returns.
        try (PreparedStatement statement = session.connection().prepareStatement(sql)) {
            statement.setQueryTimeout(TIMEOUT);
            for (int i = 0; i < parameters.size(); i++)
                statement.setObject(i + 1, parameters.get(i));
            session.running(statement);
            try (ResultSet rows = statement.executeQuery()) {
                return mapper.read(rows);
            }
        } catch (SQLException e) {
            throw failure(e, action);
        } finally {
            session.running(null);
        }
    }

    static ConnectorException failure(SQLException error, String action) {
        ErrorCode code = code(error);
        // Only unique violations get an explanation appended to the action text; the original
        // exception is passed along with the code.
        String reason = code == ErrorCode.UNIQUE_VIOLATION
                ? action + ": a target key or unique index rejected a duplicate value"
                : action;
        return ConnectorException.of(code, reason, error);
    }

    static ErrorCode code(SQLException error) {
        // SQLState is checked first: class 08 gives CONNECTION_LOST, then the timeout states or an
        // SQLTimeoutException give QUERY_CANCELLED. Only after that does the vendor error number
        // decide.
        String state = error.getSQLState();
        if (state != null && state.startsWith("08"))
            return ErrorCode.CONNECTION_LOST;
        if ("HY008".equals(state)
                || "HYT00".equals(state)
                || "S1T00".equals(state)
                || error instanceof SQLTimeoutException) {
            return ErrorCode.QUERY_CANCELLED;
        }
        return switch (error.getErrorCode()) {
            case 515 -> ErrorCode.NOT_NULL_VIOLATION;
            // Error 547 is split by its message: text containing FOREIGN KEY or REFERENCE
            // constraint gives a foreign-key violation, and anything else, including a null
            // message, gives a check violation.
            case 547 ->
                    error.getMessage() != null
                                    && (error.getMessage().contains("FOREIGN KEY")
                                            || error.getMessage().contains("REFERENCE constraint"))
                            ? ErrorCode.FOREIGN_KEY_VIOLATION
                            : ErrorCode.CHECK_VIOLATION;
            case 2628, 8115, 8152, 13639, 13648, 1007 -> ErrorCode.VALUE_OUT_OF_RANGE;
            case 2627, 2601 -> ErrorCode.UNIQUE_VIOLATION;
            case 8114, 8169, 245, 241, 242, 13609 -> ErrorCode.INVALID_VALUE;
            case 102, 156, 207 -> ErrorCode.INVALID_CONDITION;
            case 208, 3701 -> ErrorCode.OBJECT_NOT_FOUND;
            case 229, 230, 297, 300, 916 -> ErrorCode.PERMISSION_DENIED;
            case 3952 -> ErrorCode.SNAPSHOT_FAILED;
            case 3961 -> ErrorCode.STRUCTURE_CHANGED;
            case 1205 -> ErrorCode.DEADLOCK;
            case 1222 -> ErrorCode.LOCK_TIMEOUT;
            default -> ErrorCode.UNKNOWN;
        };
    }

    /**
     * Row mapper that may throw SQLException, which query() turns into a ConnectorException
     * through failure().
     */
    @FunctionalInterface
    interface Result<T> {
        T read(ResultSet rows) throws SQLException;
    }
}
