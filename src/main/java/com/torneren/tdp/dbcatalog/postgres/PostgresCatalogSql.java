/*
 * Shared helpers for the catalog readers. load reads a named SQL text from the classpath. read
 * binds a list of qualified table names as two parallel text arrays, runs the query and passes the
 * open result set to a callback. TABLE_NAMES has the shape of the filter that those arrays fill.
 */
package com.torneren.tdp.dbcatalog.postgres;

import com.torneren.tdp.dbmodel.types.QualifiedName;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.sql.Array;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;

final class PostgresCatalogSql {
    /**
     * unnest zips the two arrays position by position, so row i pairs schema i with name i. Each
     * use of this text takes two parameters.
     */
    static final String TABLE_NAMES = "(n.nspname, c.relname) in (select * from unnest(?::text[], ?::text[]))";

    private PostgresCatalogSql() {}

    @FunctionalInterface
    interface Rows<T> {
        T read(ResultSet rows) throws SQLException;
    }

    static <T> T read(
            Connection connection,
            String sql,
            List<QualifiedName> tables,
            int tablePairs,
            Rows<T> consumer
    ) throws SQLException {
        Array schemas = connection.createArrayOf(
                "text",
                tables.stream().map(QualifiedName::schema).toArray()
        );
        try {
            // Both arrays are built by streaming the same list in order, which keeps each schema
            // and name at matching indexes. The nested finally blocks free the arrays in reverse
            // order, and schemas is freed even if this call fails.
            Array objectNames = connection.createArrayOf(
                    "text",
                    tables.stream().map(QualifiedName::name).toArray()
            );
            try (PreparedStatement statement = connection.prepareStatement(sql)) {
                // Each table filter in the query takes a (schemas, names) pair of parameters.
                for (int index = 0; index < tablePairs; index++) {
                    // Pair 0 fills parameters 1 and 2, and pair 2 fills 5 and 6. tablePairs must
                    // equal the number of (schemas, names) filters in sql.
                    statement.setArray(2 * index + 1, schemas);
                    statement.setArray(2 * index + 2, objectNames);
                }
                try (ResultSet rows = statement.executeQuery()) {
                    // The callback must finish with rows inside this call, because the result set
                    // and the statement close when it returns.
                    return consumer.read(rows);
                }
            } finally {
                objectNames.free();
            }
        } finally {
            schemas.free();
        }
    }

    static String load(String name) {
        try (var input = PostgresCatalogSql.class.getResourceAsStream(
                "/sql/shared-postgres/" + name + ".sql"
        )) {
            // getResourceAsStream returns null for a resource that is not there, and that becomes
            // an IllegalStateException. Read failures are rethrown as unchecked exceptions.
            if (input == null) {
                throw new IllegalStateException("Missing PostgreSQL SQL: " + name);
            }
            return new String(input.readAllBytes(), StandardCharsets.UTF_8);
        } catch (IOException cause) {
            throw new UncheckedIOException(cause);
        }
    }
}
