/*
 * Turns a SQLException into one fixed sentence chosen from its SQL state and vendor code. The
 * checks run in this order: refused credentials, refused connection, missing database, unknown
 * Oracle service, unreachable host, then a generic refusal.
 */
package com.torneren.tdp.jdbc;

import java.sql.SQLException;

/** Converts JDBC failures into credential-free, actionable diagnoses. */
public final class JdbcFailures {

    private JdbcFailures() {
    }

    /**
     * Maps the SQL state and vendor code of a connection failure to an actionable message.
     */
    public static String explain(SQLException e) {
        // A null state becomes empty, so every state test below fails and only the vendor code can
        // match.
        String sqlState = e.getSQLState() == null ? "" : e.getSQLState();
        int vendorCode = e.getErrorCode();

        if (sqlState.startsWith("28") || vendorCode == 1045 || vendorCode == 1017) {
            return "The database refused the user or the password.";
        }
        // Tested before the broader 08 prefix below, which would otherwise turn 08004 into the
        // unreachable message.
        if (sqlState.equals("08004")) {
            return "The database refused the connection. Check the JDBC URL and database settings.";
        }
        if (sqlState.equals("3D000") || vendorCode == 1049) {
            return "The database in the URL does not exist.";
        }
        if (vendorCode == 12514 || vendorCode == 12505) {
            return "The Oracle listener does not know this service name.";
        }
        if (sqlState.startsWith("08") || vendorCode == 17002 || vendorCode == 12541) {
            return "The database cannot be reached. Check the host, the port and the network.";
        }
        // Only the state is added, never the driver's message. State 42000 with an unmatched code
        // gives "The database refused the connection (SQL state 42000)."
        return "The database refused the connection"
                + (sqlState.isEmpty() ? "." : " (SQL state " + sqlState + ").");
    }
}
