/*
 * Checks the connection properties JdbcConnection.open builds for each driver by passing a
 * connector lambda that captures the Properties and returns null instead of connecting. A second
 * test hands the MySQL properties to the real MySQL driver to show it does not reject them.
 */
package com.torneren.tdp.jdbc;

import org.junit.jupiter.api.Test;

import java.sql.SQLException;
import java.util.Properties;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

class JdbcConnectionTest {

    private static Properties opened(String url) throws SQLException {
        // A one-element array lets the lambda store the properties, since a lambda can only
        // capture effectively final locals.
        Properties[] seen = new Properties[1];
        JdbcConnection.open(url, "user", null, "test", false, (_, properties) -> {
            seen[0] = properties;
            return null;
        });
        return seen[0];
    }

    @Test
    void eachDriverGetsItsOwnCertificateCheck() throws SQLException {
        assertThat(opened("jdbc:postgresql://localhost/db").getProperty("sslmode")).isEqualTo("verify-full");
        assertThat(opened("jdbc:mariadb://localhost/db").getProperty("sslMode")).isEqualTo("verify-full");
        assertThat(opened("jdbc:mysql://localhost/db").getProperty("sslMode")).isEqualTo("VERIFY_IDENTITY");
        // A URL of an unknown driver gets only the user property: no certificate-check property is
        // added, and the null password adds none either.
        assertThat(opened("jdbc:other:x").stringPropertyNames()).containsExactly("user");
    }

    @Test
    void mysqlDriverAcceptsTheProperties() throws SQLException {
        Properties properties = opened("jdbc:mysql://127.0.0.1:1/db");
        // Nothing listens on port 1: a refused property would fail before the connection attempt.
        assertThatThrownBy(() -> new com.mysql.cj.jdbc.Driver().connect("jdbc:mysql://127.0.0.1:1/db", properties))
                .isInstanceOf(SQLException.class)
                .hasMessageContaining("Communications link failure");
    }
}
