/*
 * Loads MariaDB SQL statements by name from the /sql/mariadb classpath resources through one
 * shared SqlResources instance.
 */
package com.torneren.tdp.provisioner.connector.mariadb;

import com.torneren.tdp.provisioner.spi.SqlResources;

/**
 * Engine-owned statements loaded from classpath resources.
 */
final class Sql
{
    private static final SqlResources RESOURCES =
        new SqlResources(Sql.class, "/sql/mariadb", false);

    private Sql()
    {
    }

    static String of(String name)
    {
        return RESOURCES.of(name);
    }
}
