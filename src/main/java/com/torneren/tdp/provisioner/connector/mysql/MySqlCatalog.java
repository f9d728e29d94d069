/*
 * Supplies the MySQL 8 parts of the InnoDB catalog as a single shared instance. It builds a grant
 * query for the current user that names each enabled role in a USING clause, then hands that
 * statement to the inherited showGrants. It also gives fixed answers for partial revokes and for
 * the privileges that allow setting a DEFINER.
 */
package com.torneren.tdp.provisioner.connector.mysql;

import com.torneren.tdp.provisioner.connector.innodb.InnoDbCatalog;
import com.torneren.tdp.provisioner.connector.innodb.InnoDbRenderer;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

/**
 * MySQL 8 catalog. DEFINERs require {@code SET_ANY_DEFINER}, {@code SET_USER_ID} or {@code SUPER}.
 *
 * <p>The grants read include those of the roles enabled in the current session, listed from
 * {@code information_schema.enabled_roles}.
 */
final class MySqlCatalog extends InnoDbCatalog {

    static final MySqlCatalog INSTANCE = new MySqlCatalog();

    private MySqlCatalog() {
        super(true);
    }

    @Override
    protected List<String> grantLines(Connection connection) throws SQLException {
        List<String> roles = new ArrayList<>();
        try (Statement st = connection.createStatement();
             ResultSet rs = st.executeQuery("select role_name, role_host from information_schema.enabled_roles")) {
            while (rs.next()) {
                // Name and host are quoted separately and joined with @, which gives the user@host
                // account form that the USING clause takes.
                roles.add(InnoDbRenderer.quote(rs.getString(1)) + "@" + InnoDbRenderer.quote(rs.getString(2)));
            }
        }
        // With no enabled roles the USING clause is left out, so the statement stays plain show
        // grants for current_user().
        return showGrants(connection, "show grants for current_user()"
                + (roles.isEmpty() ? "" : " using " + String.join(", ", roles)));
    }

    @Override
    protected boolean partialRevokes() {
        return true;
    }

    @Override
    protected List<String> definerPrivileges() {
        return List.of("SET_ANY_DEFINER", "SET_USER_ID", "SUPER");
    }
}
