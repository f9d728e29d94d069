package com.torneren.tdp.dbmodel.engine;

/**
 * What tells one database apart from every other: the engine name and an engine-specific value.
 * The text form is {@code engine:value}, and only the first colon separates the two.
 *
 * @param engine the canonical engine name
 * @param value  the engine's identifying value
 * @param exact  whether the value is the database's real unique id rather than a fallback made
 *               of names, which another database may share
 */
public record DatabaseIdentity(String engine, String value, boolean exact) {

    /** An exact identity. */
    public DatabaseIdentity(String engine, String value) {
        this(engine, value, true);
    }

    /** A MySQL server by its server_uuid; null when the server reported none. */
    public static DatabaseIdentity mysql(String serverUuid) {
        return serverUuid == null || serverUuid.isBlank() ? null
                : new DatabaseIdentity("mysql", serverUuid.strip().toLowerCase(java.util.Locale.ROOT));
    }

    /** A MariaDB server by its server_uid; null when the server reported none. */
    public static DatabaseIdentity mariadb(String serverUid) {
        return serverUid == null || serverUid.isBlank() ? null
                : new DatabaseIdentity("mariadb", serverUid.strip());
    }

    /**
     * An Oracle database by its DBID and container DBID. Without the DBID the identity falls back
     * to the database name and is not exact.
     */
    public static DatabaseIdentity oracle(String databaseId, String name, String container) {
        String suffix = container == null || container.equals(databaseId) ? "" : "/" + container;
        return databaseId == null
                ? new DatabaseIdentity("oracle", name + suffix, false)
                : new DatabaseIdentity("oracle", databaseId + suffix);
    }

    /**
     * A PostgreSQL database by its cluster's system identifier and its oid. Without the system
     * identifier the identity falls back to the oid and database name and is not exact.
     */
    public static DatabaseIdentity postgresql(String systemIdentifier, String oid, String database) {
        return systemIdentifier == null
                ? new DatabaseIdentity("postgresql", oid + "/" + database, false)
                : new DatabaseIdentity("postgresql", systemIdentifier + "/" + oid);
    }

    @Override
    public String toString() {
        return engine + ":" + value;
    }
}
