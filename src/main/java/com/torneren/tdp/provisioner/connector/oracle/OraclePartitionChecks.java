/*
 * Stops writes that alter partition key columns of Oracle tables where a new key value could fall
 * outside every partition. check first asks whether the table uses single-level LIST partitioning
 * without automatic list partitions, or RANGE partitioning without intervals; any other table
 * passes. For such a table it reads the partition key columns in position order and collects those
 * that are changed or computed. If any are collected and no DEFAULT (LIST) or all-MAXVALUE (RANGE)
 * partition exists, it throws UNSUPPORTED. SQL errors become connector errors through
 * OracleErrors.
 */
package com.torneren.tdp.provisioner.connector.oracle;

import com.torneren.tdp.dbmodel.types.Generation;
import com.torneren.tdp.provisioner.spi.ConnectorException;
import com.torneren.tdp.provisioner.spi.ErrorCode;
import com.torneren.tdp.provisioner.spi.Session;
import com.torneren.tdp.provisioner.spi.model.TableShape;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/** Rejects changed partition keys on Oracle LIST or RANGE tables without a catch-all partition. */
final class OraclePartitionChecks {
    private OraclePartitionChecks() {
    }

    /**
     * changed holds the names of the columns the write alters; they are compared with
     * ALL_PART_KEY_COLUMNS names by exact string equality.
     */
    static void check(Session session, TableShape table, Set<String> changed) {
        if (!table.partitioned() || changed.isEmpty()) {
            return;
        }
        try {
            String method = constrainedMethod(session, table);
            if (method == null) {
                return;
            }
            List<String> masked = new ArrayList<>();
            // Collect partition key columns that are changed or computed.
            try (PreparedStatement ps = session.connection().prepareStatement("""
                    select column_name from all_part_key_columns
                    where owner = ? and name = ? and object_type = 'TABLE'
                    order by column_position
                    """)) {
                ps.setString(1, table.name().schema());
                ps.setString(2, table.name().name());
                try (ResultSet rs = ps.executeQuery()) {
                    while (rs.next()) {
                        String key = rs.getString(1);
                        // Computed key columns count even when unchanged; table.has guards against
                        // key columns that are absent from the shape.
                        if (changed.contains(key) || (table.has(key)
                                && table.column(key).generation() == Generation.COMPUTED)) {
                            masked.add(key);
                        }
                    }
                }
            }
            if (masked.isEmpty() || hasCatchAll(session, table, method)) {
                return;
            }
            // The message names the kind of catch-all partition the method would accept.
            String catchAll = method.equals("LIST") ? "DEFAULT" : "MAXVALUE";
            throw new ConnectorException(ErrorCode.UNSUPPORTED,
                    "Cannot verify masked " + method + " partition keys "
                            + String.join(", ", masked) + " on Oracle table " + table.name()
                            + ". Keep the partition key inputs or add a " + catchAll + " partition.");
        } catch (SQLException e) {
            throw OracleErrors.of(e, "Reading partition routing for " + table.name() + " failed");
        }
    }

    /**
     * Returns "LIST" or "RANGE" for the constrained kinds, and null for composite, automatic list,
     * interval or non-partitioned tables, which check then lets through.
     */
    private static String constrainedMethod(Session session, TableShape table) throws SQLException {
        try (PreparedStatement ps = session.connection().prepareStatement("""
                select partitioning_type
                from all_part_tables
                where owner = ? and table_name = ?
                    and subpartitioning_type = 'NONE'
                    and ((partitioning_type = 'LIST' and autolist = 'NO')
                         or (partitioning_type = 'RANGE' and interval is null))
                """)) {
            ps.setString(1, table.name().schema());
            ps.setString(2, table.name().name());
            try (ResultSet rs = ps.executeQuery()) {
                return rs.next() ? rs.getString(1) : null;
            }
        }
    }

    /**
     * For LIST, a partition whose bound, stripped of surrounding spaces, is DEFAULT counts. For
     * RANGE, the bound must be MAXVALUE in every column, so "MAXVALUE, MAXVALUE" counts and
     * "MAXVALUE, 100" does not. Null bounds are skipped.
     */
    private static boolean hasCatchAll(Session session, TableShape table, String method) throws SQLException {
        try (PreparedStatement ps = session.connection().prepareStatement("""
                select high_value from all_tab_partitions
                where table_owner = ? and table_name = ?
                """)) {
            ps.setString(1, table.name().schema());
            ps.setString(2, table.name().name());
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    String bound = rs.getString(1);
                    if (bound == null) {
                        continue;
                    }
                    boolean catchAll = method.equals("LIST")
                            ? bound.strip().equals("DEFAULT")
                            : bound.matches("\\s*MAXVALUE(?:\\s*,\\s*MAXVALUE)*\\s*");
                    if (catchAll) {
                        return true;
                    }
                }
            }
        }
        return false;
    }
}
