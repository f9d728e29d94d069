/*
 * Supplies MariaDB grant metadata to the shared InnoDB catalog. It gathers the current user's SHOW
 * GRANTS lines and adds the grants of every role listed in information_schema.enabled_roles.
 * Partial revokes are reported as off, and SET USER and SUPER are listed as the definer
 * privileges.
 */
package com.torneren.tdp.provisioner.connector.mariadb;

import com.torneren.tdp.provisioner.connector.innodb.InnoDbCatalog;
import com.torneren.tdp.provisioner.connector.innodb.InnoDbRenderer;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

/**
 * MariaDB grant and privilege metadata.
 */
final class MariaDbCatalog extends InnoDbCatalog
{
    static final MariaDbCatalog INSTANCE = new MariaDbCatalog();

    private MariaDbCatalog()
    {
        super(false);
    }

    @Override
    protected List<String> grantLines(Connection c) throws SQLException
    {
        var lines = new ArrayList<>(showGrants(c, "show grants"));
        try (Statement st = c.createStatement();
             ResultSet rs = st.executeQuery(
                 "select role_name from information_schema.enabled_roles"))
        {
            // Role names are collected before any SHOW GRANTS FOR runs, so the enabled_roles
            // result is read to its end first. Rows with a null role name are skipped.
            var roles = new ArrayList<String>();
            while (rs.next())
            {
                if (rs.getString(1) != null)
                {
                    roles.add(rs.getString(1));
                }
            }
            for (String role : roles)
            {
                lines.addAll(showGrants(c, "show grants for "
                    + InnoDbRenderer.quote(role)));
            }
        }
        return lines;
    }

    @Override
    protected boolean partialRevokes()
    {
        return false;
    }

    @Override
    protected List<String> definerPrivileges()
    {
        return List.of("SET USER", "SUPER");
    }
}
