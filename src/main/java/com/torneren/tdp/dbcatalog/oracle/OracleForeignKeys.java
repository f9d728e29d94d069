/*
 * Splices a direction filter into the foreign key query and folds its rows, one per key column,
 * into Key records. Rows are grouped on every header field, so child and parent column lists build
 * up in row order and the i-th child column pairs with the i-th parent column.
 */
package com.torneren.tdp.dbcatalog.oracle;

import com.torneren.tdp.dbmodel.types.QualifiedName;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

/** Oracle foreign key row shape and grouping. */
public final class OracleForeignKeys {
    private static final String QUERY = OracleCatalogSql.load("foreign-keys");

    private OracleForeignKeys() {
    }

    public record Key(String name, QualifiedName child, List<String> childColumns,
            QualifiedName parent, List<String> parentColumns, boolean deferrable,
            boolean initiallyDeferred, boolean enabled, boolean validated, String deleteRule) {
    }

    public static String query(String directionFilter) {
        // The filter text replaces the marker comment verbatim.
        return QUERY.replace("/* direction filter */", directionFilter);
    }

    public static List<Key> read(PreparedStatement query) throws SQLException {
        // As a record map key, two rows fall into the same group only when name, both tables, all
        // flags and the delete rule match.
        record Header(String name, QualifiedName child, QualifiedName parent, boolean deferrable,
                boolean initiallyDeferred, boolean enabled, boolean validated, String deleteRule) {
        }
        record Members(List<String> childColumns, List<String> parentColumns) {
            Members() {
                this(new ArrayList<>(), new ArrayList<>());
            }
        }

        // Keeps keys in the order their first row appears.
        LinkedHashMap<Header, Members> grouped = new LinkedHashMap<>();
        // Only the result set is closed here; the statement stays with the caller.
        try (ResultSet rows = query.executeQuery()) {
            while (rows.next()) {
                Header header = new Header(rows.getString("key_name"),
                        QualifiedName.of(rows.getString("child_schema"), rows.getString("child_table")),
                        QualifiedName.of(rows.getString("parent_schema"), rows.getString("parent_table")),
                        "DEFERRABLE".equals(rows.getString("deferrable")),
                        "DEFERRED".equals(rows.getString("deferred")),
                        "ENABLED".equals(rows.getString("status")),
                        "VALIDATED".equals(rows.getString("validated")),
                        rows.getString("delete_rule"));
                Members members = grouped.computeIfAbsent(header, ignored -> new Members());
                members.childColumns().add(rows.getString("child_column"));
                members.parentColumns().add(rows.getString("parent_column"));
            }
        }
        // Column lists are copied into immutable lists for each Key.
        return grouped.entrySet().stream()
                .map(entry -> new Key(entry.getKey().name(), entry.getKey().child(),
                        List.copyOf(entry.getValue().childColumns()), entry.getKey().parent(),
                        List.copyOf(entry.getValue().parentColumns()),
                        entry.getKey().deferrable(), entry.getKey().initiallyDeferred(),
                        entry.getKey().enabled(), entry.getKey().validated(),
                        entry.getKey().deleteRule()))
                .toList();
    }
}
