/*
 * Maps the PostgreSQL driver's SQLExceptions onto the connector's ErrorCode set and wraps them in
 * ConnectorExceptions. code reads the SQLSTATE and underlies of, writing and ofCondition. writing
 * adds the constraint, column or data type from the server's error fields, and falls back to
 * parsing the COPY error context when no column is named.
 */
package com.torneren.tdp.provisioner.connector.postgres;

import com.torneren.tdp.provisioner.spi.ConnectorException;
import com.torneren.tdp.provisioner.spi.ErrorCode;
import com.torneren.tdp.provisioner.spi.model.ColumnShape;
import com.torneren.tdp.provisioner.spi.model.TableShape;

import java.sql.SQLException;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.postgresql.util.PSQLException;
import org.postgresql.util.ServerErrorMessage;

/** Translates PostgreSQL SQLSTATE codes into {@link ErrorCode}, and help text worth printing. */
final class PostgresErrors {
    private static final Pattern COPY_LINE = Pattern.compile("[0-9]+, column ");

    private PostgresErrors() {}

    static ErrorCode code(SQLException e) {
        String state = e.getSQLState();
        // An exception with no SQLSTATE is treated as a lost connection.
        if (state == null) {
            return ErrorCode.CONNECTION_LOST;
        }
        return switch (state) {
            case "23505" -> ErrorCode.UNIQUE_VIOLATION;
            case "23503" -> ErrorCode.FOREIGN_KEY_VIOLATION;
            case "23502" -> ErrorCode.NOT_NULL_VIOLATION;
            // Exclusion constraint violations count as check violations.
            case "23514", "23P01" -> ErrorCode.CHECK_VIOLATION;
            // Class 22 data exceptions split between out-of-range (string too long, numeric
            // overflow, datetime field overflow) and malformed or unconvertible input below.
            case "22001", "22003", "22008" -> ErrorCode.VALUE_OUT_OF_RANGE;
            case "22P02", "22007", "22023", "22021", "22P05", "2200M", "2200N" ->
                    ErrorCode.INVALID_VALUE;
            case "42501" -> ErrorCode.PERMISSION_DENIED;
            case "42P01", "3F000", "42704" -> ErrorCode.OBJECT_NOT_FOUND;
            case "57014" -> ErrorCode.QUERY_CANCELLED;
            case "40P01" -> ErrorCode.DEADLOCK;
            case "55P03" -> ErrorCode.LOCK_TIMEOUT;
            case "72000" -> ErrorCode.SNAPSHOT_TOO_OLD;
            // Any other class 08 state is a connection exception; every remaining state is
            // UNKNOWN.
            default -> state.startsWith("08")
                    ? ErrorCode.CONNECTION_LOST
                    : ErrorCode.UNKNOWN;
        };
    }

    static ConnectorException of(SQLException e, String message) {
        return ConnectorException.of(code(e), message, e);
    }

    /** Builds a write failure naming the constraint or column the server reported. */
    static ConnectorException writing(
            SQLException e, TableShape table, List<ColumnShape> written) {
        ErrorCode code = code(e);
        // Only PSQLException carries the server's detail fields; for any other SQLException fields
        // stays null and the message is just the table line.
        ServerErrorMessage fields = e instanceof PSQLException pg ? pg.getServerErrorMessage() : null;
        String message = "Writing " + table + " failed.";
        if (code == ErrorCode.CHECK_VIOLATION || code == ErrorCode.UNIQUE_VIOLATION) {
            // The server may omit the constraint name.
            if (fields != null && fields.getConstraint() != null) {
                message += " Target constraint or index " + fields.getConstraint() + " rejected the rows.";
            }
        } else if (code == ErrorCode.INVALID_VALUE) {
            // The server's column field is matched by exact name among the written columns.
            // orElseGet runs the COPY-context fallback only when that finds nothing, and fields is
            // non-null whenever it runs.
            ColumnShape column = fields == null ? null : written.stream()
                    .filter(c -> c.name().equals(fields.getColumn())).findFirst()
                    // Without a column field, recover the column from the COPY error context.
                    .orElseGet(() -> copyColumn(fields.getWhere(), table, written));
            if (column != null) {
                message += " Column " + column.name() + " rejected a value for " + column.nativeType() + ".";
            } else if (fields != null && fields.getDatatype() != null) {
                message += " Target type is " + fields.getDatatype() + ".";
            }
        }
        return ConnectorException.of(code, message, e).withWriteGuidance();
    }

    private static ColumnShape copyColumn(
            String context, TableShape table, List<ColumnShape> written) {
        // COPY FROM STDIN contexts do not quote table or column names.
        String prefix = "COPY " + table.name().name() + ", line ";
        if (context == null || !context.startsWith(prefix)) {
            return null;
        }
        // region with lookingAt anchors the pattern at the end of the prefix; line.end() is then
        // an absolute index into context where the column name starts.
        Matcher line = COPY_LINE.matcher(context).region(prefix.length(), context.length());
        if (!line.lookingAt()) {
            return null;
        }
        List<ColumnShape> matching = written.stream().filter(
                c -> context.startsWith(c.name() + ": \"", line.end())).limit(2).toList();
        return matching.size() == 1 ? matching.getFirst() : null;
    }

    /**
     * Reclassifies class 42 states other than 42501, and all class 22 states, as
     * INVALID_CONDITION. For example, 42703 becomes INVALID_CONDITION, while 42501 still reaches
     * PERMISSION_DENIED through of.
     */
    static ConnectorException ofCondition(SQLException e, String message) {
        String state = e.getSQLState();
        if (state != null && ((state.startsWith("42") && !"42501".equals(state))
                || state.startsWith("22"))) {
            return ConnectorException.of(ErrorCode.INVALID_CONDITION, message, e);
        }
        return of(e, message);
    }
}
