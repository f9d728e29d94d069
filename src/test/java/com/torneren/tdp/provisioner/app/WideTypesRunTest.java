/*
 * Runs one plan version from a PostgreSQL source with many column types into a PostgreSQL target
 * and a MariaDB target, both created by the run, then compares values column by column. For
 * PostgreSQL, every column except c_varchar is compared as text, with nulls shown as '-'. For
 * MariaDB, a second copy of the source first loses the values MariaDB cannot hold. A fixed list of
 * columns is then compared through cast to char, plus exact checks on money and time. add
 * registers connections through the CLI, and rows reads the first column of a query into a list.
 */
package com.torneren.tdp.provisioner.app;

import org.junit.jupiter.api.Test;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import static com.torneren.tdp.provisioner.app.Stack.cli;
import static org.assertj.core.api.Assertions.assertThat;

/**
 * Runs the PostgreSQL source of many column types (stubs/data/types-pg.sql, structure
 * types-pg-r1.json, plan version types-pg-v1.json) into PostgreSQL and MariaDB targets that the
 * run creates, and compares the values that arrive with the source's.
 */
class WideTypesRunTest {
    static final String PG_SOURCE = "TDP_TEST_PG_SOURCE_URL";
    static final String PLAN = "f1000000-0077-4000-8000-000000000001";
    /**
     * Database user for every connection, read from the environment when the class loads; it is
     * null if the variable is unset.
     */
    static final String USER = System.getenv("TDP_TEST_DB_USER");

    @Test
    void everyPostgresTypeArrivesUnchangedInPostgresAndItsValuesInMariaDb() throws Exception {
        Stack.assumeStubs();
        String sourceUrl = Stack.database(PG_SOURCE, "tdp_types_src", Stack.project("stubs/data/types-pg.sql"));
        String targetUrl = Stack.database("TDP_TEST_PG_TARGET_URL", "tdp_types_tgt", null);
        String target = add("TARGET", targetUrl);
        var run = cli("run", "--plan-version", PLAN, "--source", add("SOURCE", sourceUrl), "--target", target,
                "--create-target");
        assertThat(run.exit()).as(run.out() + run.err()).isZero();
        try (Connection source = Stack.open(PG_SOURCE, sourceUrl);
                Connection copy = Stack.open("TDP_TEST_PG_TARGET_URL", targetUrl)) {
            // Lists the table's columns from pg_attribute in declaration order, leaving out system
            // columns (attnum 0 or less), dropped columns and c_varchar.
            for (String column : rows(source, "select attname from pg_attribute where attnum > 0 and not attisdropped"
                    + " and attrelid = 'types.samples'::regclass and attname <> 'c_varchar' order by attnum")) {
                // Casting to text and replacing null with '-' makes every type comparable as
                // strings; ordering by sample_id lines up the rows of both databases.
                String query = "select coalesce(" + column + "::text, '-') from types.samples order by sample_id";
                assertThat(rows(copy, query)).as(column).isEqualTo(rows(source, query));
            }
        }

        // MariaDB has no NaN, infinities or years before 1000: rows 5 and 6 hold them.
        String mariaDbSource = Stack.database(PG_SOURCE, "tdp_types_srcm", Stack.project("stubs/data/types-pg.sql"));
        // Edits a separate copy of the source, so the PostgreSQL comparison above keeps every row:
        // row 5 is deleted and the listed columns of row 6 are set to null.
        try (Connection c = Stack.open(PG_SOURCE, mariaDbSource); Statement st = c.createStatement()) {
            st.execute("delete from types.samples where sample_id = 5; update types.samples set c_numeric_any = null,"
                    + " c_double = null, c_date = null, c_timestamp3 = null, c_timestamp = null, c_timestamptz = null"
                    + " where sample_id = 6");
        }
        String mariaDb = Stack.mariaDbTarget("types=tdp_typespm");
        // Drops the MariaDB database first, so --create-target starts without anything an earlier
        // run left behind.
        Stack.sql("TDP_TEST_MARIADB_TARGET_URL", "drop database if exists tdp_typespm");
        var toMariaDb = cli("run", "--plan-version", PLAN, "--source", add("SOURCE", mariaDbSource),
                "--target", mariaDb, "--create-target");
        assertThat(toMariaDb.exit()).as(toMariaDb.out() + toMariaDb.err()).isZero();
        try (Connection source = Stack.open(PG_SOURCE, mariaDbSource);
                Connection copy = Stack.open("TDP_TEST_MARIADB_TARGET_URL")) {
            // Only these columns are compared through their text forms; money and time are checked
            // separately below.
            for (String column : List.of("c_smallint", "c_integer", "c_bigint", "c_numeric", "c_text", "c_date",
                    "c_uuid", "c_json", "c_jsonb", "c_cidr", "c_varbit", "c_mood", "c_xml")) {
                assertThat(rows(copy, "select coalesce(cast(" + column + " as char), '-')"
                        + " from tdp_typespm.samples order by sample_id")).as(column)
                        .isEqualTo(rows(source, "select coalesce(" + column + "::text, '-')"
                                + " from types.samples order by sample_id"));
            }
            // Money must arrive as plain decimal text, including the lowest and highest values
            // PostgreSQL money can hold.
            assertThat(rows(copy, "select c_money from tdp_typespm.samples"
                    + " where c_money is not null order by sample_id"))
                    .containsExactly("1234.56", "-92233720368547758.08", "92233720368547758.07");
            // Row 6 keeps its c_time value, which must read back in MariaDB as 24:00:00 with six
            // fractional digits.
            assertThat(rows(copy, "select c_time from tdp_typespm.samples where sample_id = 6"))
                    .containsExactly("24:00:00.000000");
        }
    }

    /**
     * Registers a connection under a random name and returns that name for the run command; only a
     * SOURCE gets the source id.
     */
    private static String add(String role, String url) {
        var added = role.equals("SOURCE")
                ? cli("connection", "add", "--name", "types-" + UUID.randomUUID(), "--role", role, "--source-id",
                        "5a000000-0077-4000-8000-000000000001", "--url", url, "--user", USER,
                        "--password-file", Stack.passwordFile().toString())
                : cli("connection", "add", "--name", "types-" + UUID.randomUUID(), "--role", role, "--url", url,
                        "--user", USER, "--password-file", Stack.passwordFile().toString());
        assertThat(added.exit()).as(added.err()).isZero();
        return added.json().get("name").asString();
    }

    /**
     * Reads column 1 of each result row as a string, in query order; an empty result gives an
     * empty list.
     */
    private static List<String> rows(Connection c, String query) throws Exception {
        List<String> out = new ArrayList<>();
        try (Statement st = c.createStatement(); ResultSet rs = st.executeQuery(query)) {
            while (rs.next()) {
                out.add(rs.getString(1));
            }
        }
        return out;
    }
}
