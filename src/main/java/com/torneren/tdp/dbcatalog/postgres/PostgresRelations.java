/*
 * Reads PostgreSQL relation rows, either as full Definition records for a schema scan or as a
 * check of which listed tables exist. Both go through query, which fills the scope, field-list and
 * join markers in the relations SQL. Both also use name, which reads the schema_name and
 * table_name columns.
 */
package com.torneren.tdp.dbcatalog.postgres;

import com.torneren.tdp.dbmodel.types.QualifiedName;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public final class PostgresRelations {
    private static final String QUERY = PostgresCatalogSql.load("relations");
    /**
     * has_triggers counts only triggers whose tgisinternal is false. view_definition is filled
     * only for views and materialized views ('v', 'm') and is null for every other kind.
     */
    private static final String SCAN_FIELDS = """
            c.oid::text as native_id,
            c.relkind::text as relkind,
            c.relpersistence::text as persistence,
            c.relrowsecurity as row_security,
            c.relforcerowsecurity as force_row_security,
            exists
            (select 1
            from pg_trigger t
            where t.tgrelid = c.oid
            and not t.tgisinternal) as has_triggers,
            obj_description(c.oid, 'pg_class') as table_comment,
            case
            when c.relkind in ('v',
            'm') then pg_get_viewdef(c.oid)
            end as view_definition,
            am.amname as access_method,
            pg_get_userbyid(c.relowner) as owner
            """;

    private PostgresRelations() {}

    public record Definition(
            QualifiedName table,
            String kind,
            String persistence,
            String nativeId,
            boolean rowSecurity,
            boolean forceRowSecurity,
            boolean hasTriggers,
            String comment,
            String viewDefinition,
            String accessMethod,
            String owner
    ) {}

    /**
     * Binds one schema parameter and leaves out partitions. The pg_am join is a left join, so
     * relations without an access method keep their row with a null access_method.
     */
    public static String scanSql() {
        return query(
                "n.nspname = ? and c.relkind in ('r','p','v','m','f') and not c.relispartition",
                SCAN_FIELDS,
                "left join pg_am am on am.oid = c.relam"
        );
    }

    /**
     * Reads the columns that SCAN_FIELDS adds, so only rows from scanSql's query fit here.
     */
    public static Definition scanRelation(ResultSet rows) throws SQLException {
        return new Definition(
                name(rows),
                rows.getString("relkind"),
                rows.getString("persistence"),
                rows.getString("native_id"),
                rows.getBoolean("row_security"),
                rows.getBoolean("force_row_security"),
                rows.getBoolean("has_triggers"),
                rows.getString("table_comment"),
                rows.getString("view_definition"),
                rows.getString("access_method"),
                rows.getString("owner")
        );
    }

    /**
     * Only ordinary and partitioned tables count. Requested names that are not found are simply
     * absent from the result, and the set follows row order. c.relkind only fills the field marker
     * and is never read.
     */
    public static Set<QualifiedName> existingTables(Connection connection, List<QualifiedName> tables) throws SQLException {
        if (tables.isEmpty()) {
            return Set.of();
        }
        String sql = query(
                "(n.nspname, c.relname) in (select * from unnest(?::text[], ?::text[])) and c.relkind in ('r','p')",
                "c.relkind",
                ""
        );
        return PostgresCatalogSql.read(connection, sql, tables, 1, rows -> {
            Set<QualifiedName> result = new LinkedHashSet<>();
            while (rows.next()) {
                result.add(name(rows));
            }
            return result;
        });
    }

    private static QualifiedName name(ResultSet rows) throws SQLException {
        return QualifiedName.of(rows.getString("schema_name"), rows.getString("table_name"));
    }

    /**
     * Every occurrence of each marker is replaced. The join is wrapped in newlines, so an empty
     * join leaves just blank lines.
     */
    private static String query(String scope, String fields, String join) {
        return QUERY
                .replace("tdp_relation_scope", scope)
                .replace("tdp_relation_fields", fields)
                .replace("/* relation scan join */", "\n" + join + "\n");
    }
}
