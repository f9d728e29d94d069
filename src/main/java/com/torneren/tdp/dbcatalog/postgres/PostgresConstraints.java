/*
 * Reads PostgreSQL primary key, unique, check and foreign key constraints into Definition records.
 * query adapts one constraints query with a server-version switch for the enforced flag, a scope
 * and an order. scanSql returns that query for a schema scan whose rows go to decode. tables and
 * outgoing run it through readTables for listed tables. decode maps each row's catalog codes to
 * words.
 */
package com.torneren.tdp.dbcatalog.postgres;

import com.torneren.tdp.dbmodel.types.QualifiedName;

import java.sql.Array;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public final class PostgresConstraints {
    private static final String QUERY = PostgresCatalogSql.load("constraints");
    /**
     * CHILD matches the table that owns the constraint, and PARENT matches the table a foreign key
     * references. Each one takes one (schemas, names) pair.
     */
    private static final String CHILD = "(n.nspname, c.relname) in (select * from unnest(?::text[], ?::text[]))";
    private static final String PARENT = "(pn.nspname, pc.relname) in (select * from unnest(?::text[], ?::text[]))";

    public enum Kind {
        PRIMARY,
        UNIQUE,
        CHECK,
        FOREIGN
    }

    public record Definition(
            QualifiedName table,
            String name,
            Kind kind,
            List<String> columns,
            QualifiedName parent,
            List<String> parentColumns,
            boolean deferrable,
            boolean initiallyDeferred,
            boolean enforced,
            boolean enabled,
            boolean validated,
            boolean nullsNotDistinct,
            boolean period,
            String match,
            String onDelete,
            String onUpdate,
            String backingIndex,
            String expression,
            String nativeId,
            String comment
    ) {}

    private PostgresConstraints() {}

    /**
     * The scan form binds one schema parameter and leaves {{table_filter}} in place. It sorts by
     * table name, then by constraint name.
     */
    public static String scanSql(int majorVersion) {
        return query(
                majorVersion,
                "con.contype in ('p', 'u', 'c', 'f') and not c.relispartition and n.nspname = ? {{table_filter}}",
                "c.relname, con.conname"
        );
    }

    /**
     * The scope holds CHILD twice and PARENT once, so 3 parameter pairs are bound. Keep
     * that count in step with the scope text. Foreign keys match whether a listed table references
     * or is referenced. conparentid = 0 drops copies inherited from a parent constraint.
     */
    public static List<Definition> tables(Connection connection, List<QualifiedName> tables, boolean includeChecks)
            throws SQLException {
        // Check constraints are optional, but foreign keys are always included.
        String included = includeChecks ? "'p', 'u', 'c'" : "'p', 'u'";
        String scope = "(con.contype in (" + included + ") and " + CHILD + ") or "
                + "(con.contype = 'f' and con.conparentid = 0 and (" + CHILD + " or " + PARENT + "))";
        return readTables(connection, tables, scope, 3);
    }

    /**
     * Returns only foreign keys declared on the listed tables. References into them from other
     * tables are not matched, which is why only one pair is bound.
     */
    public static List<Definition> outgoing(Connection connection, List<QualifiedName> tables) throws SQLException {
        return readTables(
                connection,
                tables,
                "con.contype = 'f' and con.conparentid = 0 and " + CHILD,
                1
        );
    }

    private static List<Definition> readTables(
            Connection connection,
            List<QualifiedName> tables,
            String scope,
            int tableArraySets
    ) throws SQLException {
        // An empty list returns without a query or a metadata call.
        if (tables.isEmpty()) {
            return List.of();
        }
        // The server major version from JDBC metadata picks the enforced expression inside query.
        int version = connection.getMetaData().getDatabaseMajorVersion();
        return PostgresCatalogSql.read(connection, query(
                version,
                scope,
                "n.nspname, c.relname, con.contype, con.conname"
        ), tables, tableArraySets, rows -> {
            List<Definition> result = new ArrayList<>();
            while (rows.next()) {
                result.add(decode(rows));
            }
            return result;
        });
    }

    public static Definition decode(ResultSet row) throws SQLException {
        // Any code other than p, u, c or f fails the whole read with an SQLException.
        Kind kind = switch (row.getString("constraint_type")) {
            case "p" -> Kind.PRIMARY;
            case "u" -> Kind.UNIQUE;
            case "c" -> Kind.CHECK;
            case "f" -> Kind.FOREIGN;
            default -> throw new SQLException("Unexpected PostgreSQL constraint type");
        };
        // ref_table is null on rows that are not foreign keys, so parent stays null there. A null
        // ref_columns array becomes an empty list.
        String parentName = row.getString("ref_table");
        return new Definition(
                QualifiedName.of(row.getString("schema_name"), row.getString("table_name")),
                row.getString("constraint_name"),
                kind,
                strings(row.getArray("columns")),
                parentName == null ? null : QualifiedName.of(row.getString("ref_schema"), parentName),
                strings(row.getArray("ref_columns")),
                row.getBoolean("deferrable"),
                row.getBoolean("deferred"),
                row.getBoolean("enforced"),
                row.getBoolean("enabled"),
                row.getBoolean("validated"),
                row.getBoolean("nulls_not_distinct"),
                row.getBoolean("period"),
                switch (Objects.requireNonNullElse(row.getString("match_type"), "")) {
                    // A null match_type becomes "" and maps to SIMPLE, as does any code other than
                    // 'f' or 'p'.
                    case "f" -> "FULL";
                    case "p" -> "PARTIAL";
                    default -> "SIMPLE";
                },
                action(row.getString("on_delete")),
                action(row.getString("on_update")),
                row.getString("index_name"),
                row.getString("check_expr"),
                row.getString("native_id"),
                row.getString("constraint_comment")
        );
    }

    /**
     * A null array yields an empty list. Otherwise the elements are copied and the JDBC array is
     * freed.
     */
    private static List<String> strings(Array array) throws SQLException {
        if (array == null) {
            return List.of();
        }
        try {
            return List.of((String[]) array.getArray());
        } finally {
            array.free();
        }
    }

    private static String action(String value) {
        // The action codes r, c, n and d follow pg_constraint. Null or any other code, such as
        // 'a', gives NO ACTION.
        return switch (Objects.requireNonNullElse(value, "")) {
            case "r" -> "RESTRICT";
            case "c" -> "CASCADE";
            case "n" -> "SET NULL";
            case "d" -> "SET DEFAULT";
            default -> "NO ACTION";
        };
    }

    /**
     * Servers from major version 18 on read con.conenforced. On older servers, such as 17, the
     * literal true marks every constraint as enforced.
     */
    private static String query(int majorVersion, String scope, String order) {
        return QUERY
                .replace("tdp_enforced", majorVersion >= 18 ? "con.conenforced" : "true")
                .replace("tdp_constraint_scope", scope)
                .replace("tdp_constraint_order", order);
    }
}
