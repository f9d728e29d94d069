/*
 * Runs the MariaDB connector's target privilege preflight against a live server. An admin
 * connection first builds a schema whose table has a trigger defined by another account. The
 * preflight then runs once as the admin and once as the ordinary test user, and the test compares
 * the privileges each run reports as missing.
 */
package com.torneren.tdp.provisioner.connector.innodb;

import com.torneren.tdp.dbmodel.types.QualifiedName;
import com.torneren.tdp.provisioner.connector.mariadb.MariaDbConnector;
import com.torneren.tdp.provisioner.spi.Session;
import org.junit.jupiter.api.Test;

import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.List;
import java.util.Properties;

import static org.assertj.core.api.Assertions.assertThat;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

/** Target preflight on the MariaDB target server (scripts/databases.sh) over a trigger of another definer. */
class InnoDbTargetPrivilegesTest {
	/**
	 * When this variable is unset, assumeTrue skips the test instead of failing it.
	 */
	static final String URL = System.getenv("TDP_TEST_MARIADB_TARGET_URL");

	private static Connection open(final String user) throws Exception {
		var properties = new Properties();
		properties.setProperty("user", user);
		// Both accounts read one password from the file named by TDP_TEST_DB_PASSWORD_FILE, and
		// strip drops a trailing newline the file may end with.
		properties.setProperty("password", Files.readString(Path.of(System.getenv("TDP_TEST_DB_PASSWORD_FILE"))).strip());
		properties.setProperty("sslMode", "verify-full");
		return DriverManager.getConnection(URL, properties);
	}

	/** Global ALL PRIVILEGES holds the definer privileges; a user with schema grants only lacks SET USER. */
	@Test
	void globalAllPrivilegesCoverTheDefinerPrivileges() throws Exception {
		assumeTrue(URL != null, "needs the MariaDB target server");
		try (Connection admin = open("tdp_test_admin"); Statement st = admin.createStatement()) {
			// Dropping the schema first lets the test run again on a server that still holds it
			// from an earlier run.
			st.execute("drop database if exists tdp_definer");
			st.execute("create database tdp_definer");
			st.execute("create table tdp_definer.t (id int primary key)");
			// The definer is root@localhost, which is neither of the connecting users, so the
			// trigger belongs to another definer.
			st.execute("create definer = 'root'@'localhost' trigger tdp_definer.t_bi before insert on tdp_definer.t"
					+ " for each row set new.id = new.id");
		}
		var tables = List.of(QualifiedName.of("tdp_definer", "t"));
		var connector = new MariaDbConnector();
		try (var session = new Session(open("tdp_test_admin"))) {
			assertThat(connector.targetPrivileges(session, tables).missing()).isEmpty();
		}
		try (var session = new Session(open(System.getenv("TDP_TEST_DB_USER")))) {
			// The user with only schema grants must lack SET USER and nothing else.
			assertThat(connector.targetPrivileges(session, tables).missing()).containsExactly("SET USER");
		}
	}
}
