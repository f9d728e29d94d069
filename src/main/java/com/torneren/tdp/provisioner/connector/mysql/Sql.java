package com.torneren.tdp.provisioner.connector.mysql;

import com.torneren.tdp.provisioner.spi.SqlResources;

/** SQL text files of the MySQL connector. */
final class Sql {

    /**
     * Names passed to of() are looked up under /sql/mysql.
     */
    private static final SqlResources RESOURCES = new SqlResources(Sql.class, "/sql/mysql", false);

    private Sql() {
    }

    static String of(String name) {
        return RESOURCES.of(name);
    }
}
