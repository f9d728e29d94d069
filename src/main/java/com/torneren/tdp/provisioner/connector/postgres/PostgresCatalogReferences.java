/*
 * Converts PostgreSQL catalog reference values between a source oid and a by-name form, and
 * resolves that form to an oid in the target. projection wraps a source oid in SQL that yields a
 * text array of object type, name count, names and arguments, and read parses that array into an
 * Unresolved or Named reference. resolveRows later takes the distinct references of each reference
 * column and encodes them with filterKey in the same layout. It sends them through the lookup
 * query and swaps each value for a Bound oid. A reference with no exactly matching target object
 * makes the call fail.
 */
package com.torneren.tdp.provisioner.connector.postgres;

import com.torneren.tdp.dbmodel.types.CatalogReference;
import com.torneren.tdp.dbmodel.types.CatalogType;
import com.torneren.tdp.dbmodel.types.ValueType;
import com.torneren.tdp.provisioner.spi.ConnectorException;
import com.torneren.tdp.provisioner.spi.ErrorCode;
import com.torneren.tdp.provisioner.spi.Session;
import com.torneren.tdp.provisioner.spi.model.ColumnShape;

import java.sql.Array;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Savepoint;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.StringJoiner;

/**
 * PostgreSQL catalog references and their identity resolution in the target.
 */
final class PostgresCatalogReferences {

    /** Describes a catalog object, given its catalog and oid, as type, names and arguments. */
    private static final String ADDRESS = """
            pg_catalog.pg_identify_object_as_address(%s, %s, 0)""";

    /** Schema-qualified name built from the first two name parts. */
    private static final String QUALIFIED = """
            pg_catalog.format('%I.%I', names[1], names[2])""";

    /** Temporary schema names, which are never looked up in the target. */
    private static final String TEMPORARY = "^pg_(toast_)?temp(_[0-9]+)?([.]|$)";

    private PostgresCatalogReferences() {
    }

    /**
     * True only for CATALOG columns whose kind is a reference kind; PostgresCatalogValues.type
     * throws for a CATALOG column with no kind, so such a column fails here instead of being
     * skipped.
     */
    static boolean column(ColumnShape column) {
        return column.type() == ValueType.CATALOG
                && PostgresCatalogValues.type(column).reference();
    }

    /**
     * Example: the oid of table public.t yields {table,2,public,t}, and an oid with no object
     * behind it yields {'',oid}; a NULL oid stays NULL.
     */
    static String projection(CatalogType kind, String expression) {
        String oid = "(" + expression + ")::pg_catalog.oid";
        String address = ADDRESS.formatted(catalog(kind), oid);
        // An oid without a catalog object becomes ['', oid]; otherwise type, name count, names and arguments.
        return """
                (select case
                    when %1$s is null then null
                    when a.object_names is null then array['', %1$s::text]
                    else array[a.type, pg_catalog.cardinality(a.object_names)::text]
                         || a.object_names || a.object_args
                    end
                 from %2$s as a)
                """.formatted(oid, address).strip();
    }

    /**
     * Returns null for SQL NULL; the JDBC array is freed even when parsing throws.
     */
    static CatalogReference read(ResultSet rows, int position, CatalogType kind)
            throws SQLException {
        Array array = rows.getArray(position);
        if (array == null) {
            return null;
        }
        try {
            List<String> source = Arrays.asList((String[]) array.getArray());
            // Object type (empty when unresolved), name count, names, then arguments.
            if (source.getFirst().isEmpty()) {
                return new CatalogReference.Unresolved(kind,
                        Long.parseLong(source.get(1)));
            }
            // left is where the arguments begin: for {table,2,public,t} it is 4, so names are
            // elements 2 and 3 and the arguments are the empty tail.
            int left = 2 + Integer.parseInt(source.get(1));
            return new CatalogReference.Named(kind, source.getFirst(),
                    source.subList(2, left), source.subList(left, source.size()));
        } finally {
            array.free();
        }
    }

    /**
     * Uses the same layout that projection produces, as a text array literal, so the lookup query
     * can cast it back with ::text[]; an Unresolved oid 16384 becomes {"","16384"}.
     */
    static String filterKey(CatalogReference reference) {
        List<String> parts = new ArrayList<>();
        switch (reference) {
            case CatalogReference.Unresolved value -> {
                parts.add("");
                parts.add(Long.toString(value.oid()));
            }
            case CatalogReference.Named value -> {
                parts.add(value.objectKind());
                parts.add(Integer.toString(value.names().size()));
                parts.addAll(value.names());
                parts.addAll(value.arguments());
            }
        }
        return arrayLiteral(parts);
    }

    /**
     * Returns the input list itself when no column holds references; otherwise returns copied rows
     * with each reference replaced by a Bound. Null cells stay null, and a non-reference value, a
     * kind mismatch or an unmatched reference throws.
     */
    static List<Object[]> resolveRows(Session session, List<ColumnShape> columns,
            List<Object[]> original) throws SQLException {
        if (columns.stream().noneMatch(PostgresCatalogReferences::column)) {
            return original;
        }
        if (original.stream().anyMatch(values -> values.length != columns.size())) {
            throw new ConnectorException(ErrorCode.INVALID_VALUE, "Catalog row width differs");
        }
        // Shallow copies, so the replacements below never write into the caller's arrays.
        List<Object[]> rows = original.stream().map(Object[]::clone).toList();
        for (int position = 0; position < columns.size(); position++) {
            ColumnShape column = columns.get(position);
            if (!column(column)) {
                continue;
            }
            // Deduplicating keeps one lookup per distinct reference, and insertion order fixes the
            // list index that the query's ordinality maps back to.
            LinkedHashSet<CatalogReference> references = new LinkedHashSet<>();
            for (Object[] row : rows) {
                if (row[position] instanceof CatalogReference value) {
                    PostgresCatalogValues.checkKind(column, value);
                    references.add(value);
                } else if (row[position] != null) {
                    throw invalid(column);
                }
            }
            if (references.isEmpty()) {
                continue;
            }
            Map<CatalogReference, Bound> ids =
                    resolve(session, column, List.copyOf(references));
            for (Object[] row : rows) {
                if (row[position] == null) {
                    continue;
                }
                Bound id = ids.get(row[position]);
                if (id == null) {
                    throw invalid(column);
                }
                row[position] = id;
            }
        }
        return rows;
    }

    private static Map<CatalogReference, Bound> resolve(Session session, ColumnShape column,
            List<CatalogReference> references) throws SQLException {
        CatalogType kind = PostgresCatalogValues.type(column);
        String[] keys = references.stream()
                .map(PostgresCatalogReferences::filterKey).toArray(String[]::new);
        Connection connection = session.connection();
        Array values = connection.createArrayOf("text", keys);
        try (PreparedStatement stmt = connection.prepareStatement(lookup(kind))) {
            stmt.setArray(1, values);
            // PostgreSQL aborts the whole transaction after a failed statement; rolling back to
            // this savepoint undoes only the lookup and keeps the enclosing transaction usable.
            Savepoint savepoint = connection.setSavepoint();
            session.running(stmt);
            try (ResultSet rows = stmt.executeQuery()) {
                Map<CatalogReference, Bound> ids = new HashMap<>();
                while (rows.next()) {
                    // Positions come from unnest with ordinality and start at 1, so position 1
                    // maps to references.get(0).
                    int index = rows.getInt(1) - 1;
                    long oid = rows.getLong(2);
                    // A NULL oid means the target object was missing or differed from the source,
                    // or the name lay in a temporary schema.
                    if (rows.wasNull()) {
                        throw invalid(column);
                    }
                    ids.put(references.get(index), new Bound(kind, oid));
                }
                return ids;
            } catch (SQLException e) {
                connection.rollback(savepoint);
                String state = e.getSQLState();
                // Undefined object, invalid schema name and invalid text representation errors
                // come from casts that fail on a missing or malformed name, such as the regconfig
                // and regdictionary casts, and are reported as an unmatched identity; other errors
                // propagate after the rollback.
                if ("42704".equals(state) || "3F000".equals(state) || "22P02".equals(state)) {
                    throw invalid(column);
                }
                throw e;
            } finally {
                // The savepoint is still released after a rollback to it, and the running
                // statement is cleared even if the release fails.
                try {
                    connection.releaseSavepoint(savepoint);
                } finally {
                    session.running(null);
                }
            }
        } finally {
            values.free();
        }
    }

    /**
     * parts splits each key into kind, name count (or the raw oid when the kind is empty), names
     * and arguments. candidates looks up an oid by name, computed once per key, and gives NULL for
     * temporary schemas such as pg_temp_3 but not pg_temporary. The final select describes each
     * candidate again and keeps the oid only when type, names and arguments match byte for byte
     * under the C collation; an unresolved key keeps its raw oid only if no target object uses it.
     */
    private static String lookup(CatalogType kind) {
        String address = ADDRESS.formatted(catalog(kind), "c.oid");
        return """
                with parts as (
                    select position, address[1] as kind, address[2] as field,
                        case when address[1] <> ''
                             then address[3:2 + address[2]::integer] end as names,
                        case when address[1] <> ''
                             then address[3 + address[2]::integer:] end as args
                    from (
                        select position, encoded::text[] as address
                        from pg_catalog.unnest(?::text[]) with ordinality as u(encoded, position)
                    ) input
                ), candidates as materialized (
                    select *, case when kind = '' then field::pg_catalog.oid
                                   when names[1] ~ '%2$s' or exists (
                                       select 1 from pg_catalog.unnest(args) as t(arg)
                                       where t.arg ~ '%2$s'
                                   ) then null
                                   else (%1$s)::pg_catalog.oid end as oid
                    from parts
                )
                select c.position,
                    case when c.kind = '' and a.object_names is null then c.oid
                         when a.type collate pg_catalog."C" = c.kind
                              and a.object_names collate pg_catalog."C" = c.names
                              and a.object_args collate pg_catalog."C" = c.args
                         then c.oid end
                from candidates c left join lateral %3$s as a on true
                """.formatted(target(kind), TEMPORARY, address);
    }

    private static String target(CatalogType kind) {
        return switch (kind) {
            case REGCLASS -> "pg_catalog.to_regclass(" + QUALIFIED + ")";
            case REGNAMESPACE -> "pg_catalog.to_regnamespace(pg_catalog.quote_ident(names[1]))";
            case REGPROC, REGPROCEDURE -> """
                    pg_catalog.to_regprocedure(pg_catalog.format(
                        '%I.%I(%s)', names[1], names[2], pg_catalog.array_to_string(args, ',')
                    ))
                    """;
            // With one argument the left side becomes NONE, so names {pg_catalog,-} and args
            // {integer} give pg_catalog.-(NONE,integer).
            case REGOPER, REGOPERATOR -> """
                    pg_catalog.to_regoperator(pg_catalog.format(
                        '%I.%s(%s,%s)', names[1], names[2],
                        case when pg_catalog.cardinality(args) = 1 then 'NONE' else args[1] end,
                        args[pg_catalog.cardinality(args)]
                    ))
                    """;
            case REGTYPE -> "pg_catalog.to_regtype(names[1])";
            case REGROLE -> "pg_catalog.to_regrole(pg_catalog.quote_ident(names[1]))";
            case REGCOLLATION -> "pg_catalog.to_regcollation(" + QUALIFIED + ")";
            case REGCONFIG -> "(" + QUALIFIED + ")::pg_catalog.regconfig";
            case REGDICTIONARY -> "(" + QUALIFIED + ")::pg_catalog.regdictionary";
            default -> throw new IllegalArgumentException("Expected a catalog reference");
        };
    }

    /** The system catalog holding objects of the given reference kind, as a regclass literal. */
    private static String catalog(CatalogType kind) {
        String table = switch (kind) {
            case REGCLASS -> "pg_class";
            case REGPROC, REGPROCEDURE -> "pg_proc";
            case REGOPER, REGOPERATOR -> "pg_operator";
            case REGTYPE -> "pg_type";
            case REGROLE -> "pg_authid";
            case REGNAMESPACE -> "pg_namespace";
            case REGCOLLATION -> "pg_collation";
            case REGCONFIG -> "pg_ts_config";
            case REGDICTIONARY -> "pg_ts_dict";
            default -> throw new IllegalArgumentException("Expected a catalog reference");
        };
        return "'pg_catalog." + table + "'::pg_catalog.regclass";
    }

    /** Builds a PostgreSQL text array literal with every element quoted and escaped. */
    private static String arrayLiteral(List<String> values) {
        // Backslashes are doubled before quotes are escaped, so a"b\ becomes "a\"b\\"; quoting
        // every element keeps an empty string or the word NULL as text instead of an empty or null
        // element.
        StringJoiner joiner = new StringJoiner(",", "{", "}");
        for (String value : values) {
            joiner.add("\"" + value.replace("\\", "\\\\")
                    .replace("\"", "\\\"") + "\"");
        }
        return joiner.toString();
    }

    private static ConnectorException invalid(ColumnShape column) {
        return new ConnectorException(ErrorCode.INVALID_VALUE,
                "Column " + column.name() + " has no matching target catalog identity");
    }

    /** A reference resolved to a target oid, with its catalog kind. */
    record Bound(CatalogType type, long oid) {
    }
}
