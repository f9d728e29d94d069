/*
 * Loads named SQL text for the PostgreSQL connector from the /sql/postgres resources through one
 * shared SqlResources instance.
 */
package com.torneren.tdp.provisioner.connector.postgres;

import com.torneren.tdp.provisioner.spi.SqlResources;

final class Sql {
    private static final SqlResources RESOURCES = new SqlResources(Sql.class, "/sql/postgres", false);

    private Sql() {
    }

    static String of(String name) {
        return RESOURCES.of(name);
    }
}
