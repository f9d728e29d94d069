/*
 * Loads every index's member columns for an owner, along with the owner's nested-table and
 * object-table lists, then answers storage() from memory with no further queries.
 * OracleConstraints uses storage() during its schema read to drop unique constraints whose index
 * it reports as a storage index.
 */
package com.torneren.tdp.dbcatalog.oracle;

import com.torneren.tdp.dbmodel.types.QualifiedName;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/** Batch reader for ordered index members. */
public final class OracleIndexColumns {
    static final String COLUMNS = OracleCatalogSql.load("index-columns");
    /**
     * Adds table_name to each index-column row so every member records which table it belongs to.
     */
    private static final String SCHEMA_COLUMNS = COLUMNS.replace("/* schema fields */", ", ic.table_name");
    private static final String NESTED = OracleCatalogSql.load("schema-nested-tables");
    private static final String OBJECTS = OracleCatalogSql.load("schema-object-tables");

    record Member(String table, String column, int position, boolean descending) {}

    private final Map<QualifiedName, List<Member>> indexes;
    private final Set<QualifiedName> nested;
    private final Set<String> objects;

    private OracleIndexColumns(Map<QualifiedName, List<Member>> indexes,
                               Set<QualifiedName> nested, Set<String> objects) {
        this.indexes = indexes; this.nested = nested; this.objects = objects;
    }

    public static OracleIndexColumns schema(Connection c, String owner,
                                             OracleReadOptions limits)
            throws SQLException {
        Map<QualifiedName, List<Member>> indexes = new HashMap<>();
        Set<QualifiedName> nested = new HashSet<>();
        Set<String> objects = new HashSet<>();
        // Members are grouped by index owner and name and appended in row order; position is
        // stored but not used for sorting.
        limits.query(c, "index-columns", SCHEMA_COLUMNS, List.of(owner), row ->
                indexes.computeIfAbsent(QualifiedName.of(row.getString("index_owner"),
                        row.getString("index_name")), ignored -> new ArrayList<>())
                        .add(new Member(row.getString("table_name"),
                                row.getString("column_name"),
                                row.getInt("column_position"),
                                "DESC".equals(row.getString("descend")))));
        limits.query(c, "schema-nested-tables", NESTED, List.of(owner),
                row -> nested.add(QualifiedName.of(row.getString(1), row.getString(2))));
        limits.query(c, "schema-object-tables", OBJECTS, List.of(owner),
                row -> objects.add(row.getString(1)));
        return new OracleIndexColumns(indexes, nested, objects);
    }

    /**
     * Returns the internal map itself, not a copy.
     */
    Map<QualifiedName, List<Member>> indexes() {
        return indexes;
    }

    boolean storage(String table, QualifiedName index, boolean systemGenerated) {
        // Early exit: a table that is not an object table can match only through nested entries,
        // and only for a system-generated name.
        if (!objects.contains(table) && !(systemGenerated && !nested.isEmpty())) return false;
        // True when some member on this table is SYS_NC_OID$ of an object table, or, for a
        // system-generated name, a column paired with the table in the nested set. Example: object
        // table T whose index has member column SYS_NC_OID$ gives true whatever systemGenerated
        // is.
        return indexes.getOrDefault(index, List.of()).stream().anyMatch(member ->
                member.table().equals(table) && ((objects.contains(table)
                        && "SYS_NC_OID$".equals(member.column()))
                        || (systemGenerated && nested.contains(
                        QualifiedName.of(table, member.column())))));
    }
}
