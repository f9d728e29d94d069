/*
 * Checks, without a server, the SQL text that the InnoDB catalog readers and the MariaDB and MySQL
 * connectors load. Each statement must exist and carry exactly as many ? markers as its caller
 * binds. The catalog scan statements are checked in both forms of their flag. Helpers that expand
 * a statement for a list of names are checked by comparing the marker count after expansion with
 * the size of the value list they return.
 */
package com.torneren.tdp.provisioner.connector.innodb;

import com.torneren.tdp.dbcatalog.innodb.InnoDbCatalogNames;
import com.torneren.tdp.dbcatalog.innodb.InnoDbChecks;
import com.torneren.tdp.dbcatalog.innodb.InnoDbColumns;
import com.torneren.tdp.dbcatalog.innodb.InnoDbConstraints;
import com.torneren.tdp.dbcatalog.innodb.InnoDbIndexes;
import com.torneren.tdp.dbcatalog.innodb.InnoDbRelations;
import com.torneren.tdp.dbcatalog.innodb.InnoDbTriggerCatalog;
import com.torneren.tdp.dbmodel.types.QualifiedName;
import com.torneren.tdp.provisioner.connector.mariadb.MariaDbConnector;
import com.torneren.tdp.provisioner.connector.mysql.MySqlConnector;
import org.junit.jupiter.api.Test;

import java.util.List;

import static org.assertj.core.api.Assertions.assertThat;

/** Every statement the InnoDB, MariaDB and MySQL code loads exists and takes the parameters its caller binds. */
class InnoDbSqlResourcesTest {

	/**
	 * Counts every ? character, including any inside a string literal or comment, so a literal
	 * question mark would also count as a bind.
	 */
	private static long placeholders(final String sql) {
		return sql.chars().filter(c -> c == '?').count();
	}

	/**
	 * The scan forms of the shared catalog statements (checks, mysql-checks, mysql-check-clauses,
	 * columns, constraints, constraint-rules, indexes, relations, views, triggers) bind one
	 * schema, and no marker is left unreplaced.
	 */
	@Test
	void catalogStatementsBindOneSchemaInTheirScanForm() {
		var statements = List.of(InnoDbChecks.scanSql(false), InnoDbChecks.scanSql(true),
				InnoDbChecks.mysqlClausesSql(), InnoDbColumns.scanSql(false), InnoDbColumns.scanSql(true),
				InnoDbConstraints.scanSql(), InnoDbConstraints.scanRulesSql(), InnoDbIndexes.scanSql(false),
				InnoDbIndexes.scanSql(true), InnoDbRelations.scanSql(false), InnoDbRelations.scanSql(true),
				InnoDbRelations.scanViewsSql(), InnoDbTriggerCatalog.scanSql());
		assertThat(statements).allSatisfy(sql -> {
			assertThat(placeholders(sql)).isEqualTo(1);
			// The scan form must have every tdp_ directive and every {schemas} and {tables} slot
			// replaced, because any that is left would reach the server as raw text.
			assertThat(sql).doesNotContain("tdp_", "{schemas}", "{tables}");
		});
	}

	/** foreign-key, on-update, schemas, probe, counter, sequence and sequences. */
	@Test
	void connectorStatementsTakeTheBoundValues() {
		assertThat(placeholders(InnoDbCatalog.SHARED_SQL.of("foreign-key"))).isEqualTo(3);
		assertThat(placeholders(InnoDbCatalog.SHARED_SQL.of("on-update"))).isEqualTo(2);
		var schemas = InnoDbCatalogNames.schemas(InnoDbCatalog.SHARED_SQL.of("schemas"), List.of("a", "b"));
		// For two schema names the expanded statement needs two markers, and its value list must
		// have the same length so that the binds line up one to one.
		assertThat(placeholders(schemas.sql())).isEqualTo(schemas.values().size()).isEqualTo(2);

		InnoDbConnector mariadb = new MariaDbConnector();
		InnoDbConnector mysql = new MySqlConnector();
		// The probe binds nothing, and the MariaDB and MySQL forms differ in the alias of the
		// server id column they select.
		assertThat(mariadb.sql("probe")).doesNotContain("?").contains("as server_uid");
		assertThat(mysql.sql("probe")).doesNotContain("?").contains("as server_uuid");
		assertThat(placeholders(mariadb.sql("counter"))).isEqualTo(3);
		assertThat(placeholders(mysql.sql("counter"))).isEqualTo(3);
		assertThat(placeholders(mariadb.sql("sequence"))).isEqualTo(2);
		var sequences = InnoDbCatalogNames.names(mariadb.sql("sequences"),
				List.of(QualifiedName.of("a", "s1"), QualifiedName.of("b", "s2")));
		// Two qualified names expand to six markers, and the returned values must match that count
		// exactly.
		assertThat(placeholders(sequences.sql())).isEqualTo(sequences.values().size()).isEqualTo(6);
	}
}
