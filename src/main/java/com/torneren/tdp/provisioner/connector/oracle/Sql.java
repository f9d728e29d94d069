package com.torneren.tdp.provisioner.connector.oracle;

import com.torneren.tdp.provisioner.spi.SqlResources;

/// Loads the SQL templates under `/sql/oracle`.
final class Sql {

    /**
     * One shared loader for every template, resolved against this class's resources.
     */
    private static final SqlResources RESOURCES =
            new SqlResources(Sql.class, "/sql/oracle", true);

    private Sql() { }

    /// Loads one named template.
    ///
    /// @param name name of the template under the template directory
    /// @return the SQL text
    static String of(String name) {
        return RESOURCES.of(name);
    }
}
