package com.torneren.tdp.provisioner.spi.types;

/**
 * What a connector read from a live server to pick its dialect: the release, the identifier
 * limit in bytes, the default schema for unqualified names and, where the engine reports it,
 * the database character set.
 *
 * @param majorVersion         the server's major release
 * @param maxNameBytes         the longest identifier the server accepts, in bytes
 * @param defaultNamespace     the schema unqualified names resolve to; null when none
 * @param databaseCharacterSet the database character set; null when not read
 * @param minorVersion         the server's minor release; 0 when not read
 */
public record DialectFacts(int majorVersion, int maxNameBytes, String defaultNamespace,
        String databaseCharacterSet, int minorVersion) {

    /** The facts without a character set and minor release. */
    public DialectFacts(int majorVersion, int maxNameBytes, String defaultNamespace) {
        this(majorVersion, maxNameBytes, defaultNamespace, null, 0);
    }
}
