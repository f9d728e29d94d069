/*
 * Builds driver properties for a JDBC URL and hands them to a connection opener. Every path ends
 * in the seven-argument open: the public entry points pass DriverManager as the Opener, open
 * passes fetchLongs as false, and openCatalog passes it as true with readOnly true. The URL prefix
 * picks one block of PostgreSQL, MariaDB/MySQL, Oracle or SQL Server settings for certificate
 * checks, timeouts and the application name. After the connection opens, a read-only request is
 * also applied through setReadOnly.
 */
package com.torneren.tdp.jdbc;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.Properties;

/** Opens JDBC connections with defaults that protect time, identity, and certificates. */
public final class JdbcConnection {

    private JdbcConnection() {
    }

    public static Connection open(String url, String user, String password, String application, boolean readOnly)
            throws SQLException {
        return open(url, user, password, application, readOnly, DriverManager::getConnection);
    }

    /**
     * Opens a read-only connection for catalog reads. On Oracle it also applies the fetch size to
     * LONG columns.
     */
    public static Connection openCatalog(String url, String user, String password, String application)
            throws SQLException {
        return open(url, user, password, application, true, true, DriverManager::getConnection);
    }

    /**
     * Takes the Opener as a parameter so the connecting step can be swapped, for example for a
     * lambda that returns a prepared Connection.
     */
    static Connection open(String url, String user, String password, String application, boolean readOnly,
                           Opener opener) throws SQLException {
        return open(url, user, password, application, readOnly, false, opener);
    }

    static Connection open(String url, String user, String password, String application, boolean readOnly,
                           boolean fetchLongs, Opener opener) throws SQLException {
        // Properties rejects null values, so user must not be null, and application must not be
        // null for the recognized URL prefixes. A null password is simply left out.
        Properties properties = new Properties();
        properties.setProperty("user", user);
        if (password != null) {
            properties.setProperty("password", password);
        }

        // A null or unrecognized URL skips every block below and gets only user and password.
        if (url != null && url.startsWith("jdbc:postgresql:")) {
            // verify-full checks both the certificate chain and the host name.
            properties.setProperty("sslmode", "verify-full");
            // pgjdbc counts these two in seconds, so this is 10 seconds to connect and 900 seconds
            // (15 minutes) per read, the same limits the other blocks give in milliseconds.
            properties.setProperty("connectTimeout", "10");
            properties.setProperty("socketTimeout", "900");
            properties.setProperty("tcpKeepAlive", "true");
            properties.setProperty("ApplicationName", application);
            properties.setProperty("readOnly", Boolean.toString(readOnly));
            if (readOnly) {
                // With always, the driver applies read-only mode even under auto-commit, not only
                // inside explicit transactions.
                properties.setProperty("readOnlyMode", "always");
            }
            // Uses the JVM's default trust store to validate the server certificate.
            properties.setProperty("sslfactory", "org.postgresql.ssl.DefaultJavaSSLFactory");
            properties.setProperty("gssEncMode", "disable");
            properties.setProperty("requireAuth", "password,md5,scram-sha-256,none");
        } else if (url != null && (url.startsWith("jdbc:mariadb:") || url.startsWith("jdbc:mysql:"))) {
            // Connector/J spells the host-checking mode VERIFY_IDENTITY and MariaDB spells it
            // verify-full.
            properties.setProperty("sslMode", url.startsWith("jdbc:mysql:") ? "VERIFY_IDENTITY" : "verify-full");
            // These drivers take milliseconds, so 10000 and 900000 are 10 seconds and 15 minutes.
            properties.setProperty("connectTimeout", "10000");
            properties.setProperty("socketTimeout", "900000");
            properties.setProperty("tcpKeepAlive", "true");
            // The attribute is written as key:value, so an application of "sync" gives
            // program_name:sync.
            properties.setProperty("connectionAttributes", "program_name:" + application);
            properties.setProperty("allowLocalInfile", "false");
            properties.setProperty("allowMultiQueries", "false");
            properties.setProperty("allowPublicKeyRetrieval", "false");
            properties.setProperty("deferCertificateValidation", "false");
            properties.setProperty("restrictedAuth", "mysql_native_password,caching_sha2_password,"
                    + "sha256_password,client_ed25519");
            // These three settings keep query text and server diagnostics out of exception
            // messages.
            properties.setProperty("dumpQueriesOnException", "false");
            properties.setProperty("includeInnodbStatusInDeadlockExceptions", "false");
            properties.setProperty("includeThreadDumpInDeadlockExceptions", "false");
        } else if (url != null && url.startsWith("jdbc:oracle:")) {
            properties.setProperty("oracle.net.CONNECT_TIMEOUT", "10000");
            properties.setProperty("oracle.jdbc.ReadTimeout", "900000");
            // Only openCatalog reaches here with fetchLongs true.
            if (fetchLongs) {
                properties.setProperty("oracle.jdbc.useFetchSizeWithLongColumn", "true");
            }
            properties.setProperty("v$session.program", application);
            properties.setProperty("oracle.net.ssl_server_dn_match", "true");
            properties.setProperty("oracle.net.authentication_services", "()");
        } else if (url != null && url.startsWith("jdbc:sqlserver:")) {
            // loginTimeout is in seconds and socketTimeout in milliseconds, which is again 10
            // seconds and 15 minutes.
            properties.setProperty("loginTimeout", "10");
            properties.setProperty("socketTimeout", "900000");
            properties.setProperty("applicationName", application);
            properties.setProperty("responseBuffering", "adaptive");
        }

        Connection connection = opener.connect(url, properties);
        // A writable request returns the connection as the driver made it, without calling
        // setReadOnly.
        if (!readOnly) {
            return connection;
        }
        try {
            // Applied for every vendor; for unrecognized URLs this call is the only read-only
            // setting.
            connection.setReadOnly(true);
            return connection;
        } catch (SQLException | RuntimeException failure) {
            try {
                // Closing here keeps the half-configured connection from leaking once the caller
                // gets the exception.
                connection.close();
            } catch (SQLException ignored) {
                // Preserve the original connection failure.
            }
            // The caller sees the setReadOnly failure, not a close failure.
            throw failure;
        }
    }

    @FunctionalInterface
    interface Opener {
        Connection connect(String url, Properties properties) throws SQLException;
    }
}
