/*
 * Tests masked rows against a table's native constraints by writing them into a temporary clone
 * instead of the real table. open requires every non-computed column to be supplied and the TEMP
 * privilege to be present. It then creates the clone with generated columns, constraints and
 * indexes, and leaves the connection in a read-only transaction with immediate constraints. check
 * copies rows into the clone, where a violation surfaces as an SQLException. close rolls back,
 * restores autocommit and drops the clone, so callers open once, check as often as needed, then
 * close.
 */
package com.torneren.tdp.provisioner.connector.postgres;

import com.torneren.tdp.dbmodel.types.Generation;
import com.torneren.tdp.dbmodel.types.QualifiedName;
import com.torneren.tdp.provisioner.spi.Session;
import com.torneren.tdp.provisioner.spi.model.TableShape;
import com.torneren.tdp.provisioner.spi.target.NativeMaskCheck;
import com.torneren.tdp.provisioner.spi.target.TableDescription;

import java.sql.SQLException;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.UUID;

/* A masked sample is checked against native keys and constraints without mutating user tables. */
final class PostgresNativeMaskCheck implements NativeMaskCheck {
    private final Session session;
    private final TableShape source;
    private final TableShape scratch;
    private final List<String> columns;

    private PostgresNativeMaskCheck(
            Session session,
            TableShape source,
            List<String> columns) {
        this.session = session;
        this.source = source;
        this.columns = List.copyOf(columns);
        // The clone lives in pg_temp under a random hex name, so repeated checks in one session do
        // not collide. It reuses the source column list.
        scratch = new TableShape(
                QualifiedName.of(
                        "pg_temp",
                        "tdp_check_" + UUID.randomUUID().toString().replace("-", "")),
                source.columns());
    }

    static Optional<NativeMaskCheck> open(
            Session session,
            TableDescription table,
            List<String> columns) {
        // Duplicate names collapse in the set, and an empty list means no check is offered.
        var supplied = new HashSet<>(columns);
        /* Checks need every non-computed column of the table to be supplied. */
        if (supplied.isEmpty() || table.shape().columns().stream()
                .anyMatch(column -> column.generation() != Generation.COMPUTED
                        && !supplied.contains(column.name()))) {
            return Optional.empty();
        }
        var check = new PostgresNativeMaskCheck(session, table.shape(), columns);
        try (var statement = session.connection().createStatement()) {
            // The statement is recorded as the session's running statement until the finally block
            // clears it, including on the early return.
            session.running(statement);
            /* Without the TEMP privilege no scratch table can be created. */
            try (var result = statement.executeQuery(
                    "select has_database_privilege(current_database(), 'TEMP')")) {
                if (!result.next() || !result.getBoolean(1)) {
                    return Optional.empty();
                }
            }
            // The clone is created while autocommit is still on, so it is committed and survives
            // the rollback that close performs later.
            statement.execute("create temporary table " + PostgresRenderer.table(check.scratch.name())
                    + " (like " + PostgresRenderer.table(check.source.name())
                    + " including generated including constraints including indexes)");
            session.connection().setAutoCommit(false);
            // SET TRANSACTION must precede every other query in a transaction, so it runs right
            // after autocommit is switched off.
            statement.execute("set transaction read only");
            // Deferred constraints are made to fire during each copy, since the transaction is
            // only ever rolled back and never reaches a commit.
            statement.execute("set constraints all immediate");
            return Optional.of(check);
        } catch (SQLException exception) {
            throw PostgresErrors.of(
                    exception,
                    "Preparing isolated constraint checks for " + check.source.name() + " failed");
        } finally {
            session.running(null);
        }
    }

    @Override
    public List<String> columns() {
        return columns;
    }

    @Override
    public void check(List<Object[]> rows) {
        // Shapes follow the order of the supplied columns, which is the order of values inside
        // each row.
        var shapes = source.columns(columns);
        try {
            PostgresCopy.write(session, scratch, columns, shapes, rows);
        } catch (SQLException exception) {
            throw PostgresErrors.of(
                    exception,
                    "Native target constraints rejected masked rows of " + source.name());
        }
    }

    @Override
    public void close() {
        // The rollback discards every copied row before autocommit is restored. The drop is
        // skipped when the session has been cancelled.
        session.rollback();
        try {
            session.connection().setAutoCommit(true);
            if (!session.cancelled()) {
                try (var statement = session.connection().createStatement()) {
                    statement.execute("drop table " + PostgresRenderer.table(scratch.name()));
                }
            }
        } catch (SQLException exception) {
            throw PostgresErrors.of(exception, "Cleaning up isolated constraint checks failed");
        }
    }
}
