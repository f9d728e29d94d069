/*
 * Loads a MariaDB table of many column types, copies it with one plan version into a MariaDB
 * target and a PostgreSQL target, and compares each row reduced to one text line. The MariaDB
 * check renders source and target with the same query, so the lines must match exactly and in id
 * order. The PostgreSQL check renders a narrower column list with each engine's own formatting
 * functions, chosen so both sides yield the same text.
 */
package com.torneren.tdp.provisioner.app;

import org.junit.jupiter.api.Test;

import java.nio.file.Files;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import static com.torneren.tdp.provisioner.app.Stack.cli;
import static org.assertj.core.api.Assertions.assertThat;

/**
 * Copies the MariaDB table of many column types (stubs/data/types-mariadb.sql, its structure
 * types-mariadb-r1.json and plan version types-mariadb-v1.json, every column KEEP) into MariaDB and
 * PostgreSQL and compares the values as text.
 */
class MariaDbWideTypesRunTest {
    /**
     * Plan version of the wide-types example, used for both runs.
     */
    static final String PLAN = "f1000000-0078-4000-8000-000000000001";
    static final String USER = System.getenv("TDP_TEST_DB_USER");

    /** Every column of tdp_types.wide as text; binary data as hex, long text as length and digest. */
    static final String MARIADB_VALUES = """
            select concat_ws('|', id, flag, flag2, i8, u8, i16, u16, i24, u24, i32, u32, i64, u64, dec_money,
              dec_wide, dec_u, f32, f64, bin(b1), bin(b12), bin(b64), concat('[', c_char, ']'), c_varchar,
              concat('[', c_bin, ']'), md5(c_tiny), md5(c_text), md5(c_medium), md5(c_long), hex(bn), hex(vb),
              hex(bl), d, t, t0, dt, ts, yr, en, st, js, u, ip4, ip6, st_astext(pt))
            from %s.wide order by id""";

    @Test
    void everyColumnTypeArrivesUnchangedInMariaDbAndPostgreSql() throws Exception {
        Stack.assumeStubs();
        Stack.assumeMariaDbServers();
        Stack.sql("TDP_TEST_MARIADB_SOURCE_URL", Files.readString(Stack.project("stubs/data/types-mariadb.sql")));
        var source = cli("connection", "add", "--name", "wide-" + UUID.randomUUID(), "--role", "SOURCE",
                "--source-id", "5a000000-0078-4000-8000-000000000001",
                "--url", System.getenv("TDP_TEST_MARIADB_SOURCE_URL"), "--user", USER,
                "--password-file", Stack.passwordFile().toString());
        assertThat(source.exit()).as(source.err()).isZero();
        String sourceName = source.json().get("name").asString();

        String target = Stack.mariaDbTarget("tdp_types=tdp_widemm");
        // Dropped before the run so --create-target builds the table anew.
        Stack.sql("TDP_TEST_MARIADB_TARGET_URL", "drop database if exists tdp_widemm");
        var run = cli("run", "--plan-version", PLAN, "--source", sourceName, "--target", target, "--create-target");
        assertThat(run.exit()).as(run.out() + run.err()).isZero();
        List<String> values = rows("TDP_TEST_MARIADB_SOURCE_URL", MARIADB_VALUES.formatted("tdp_types"));
        assertThat(values).hasSize(5);
        // The source itself must hold the edge values, the largest TIME, Long.MAX_VALUE and a
        // four-byte character, so the comparison covers them.
        assertThat(String.join("\n", values)).contains("838:59:59.999999", "9223372036854775807", "😀");
        // Same query on the target: identical lines in the same order.
        assertThat(rows("TDP_TEST_MARIADB_TARGET_URL", MARIADB_VALUES.formatted("tdp_widemm")))
                .containsExactlyElementsOf(values);

        String pgUrl = Stack.database("TDP_TEST_PG_TARGET_URL", "tdp_typesm_tgt", null);
        var pg = cli("connection", "add", "--name", "wide-pgt-" + UUID.randomUUID(), "--role", "TARGET",
                "--url", pgUrl, "--user", USER, "--password-file", Stack.passwordFile().toString(),
                "--schema-map", "tdp_types=types");
        assertThat(pg.exit()).as(pg.err()).isZero();
        var toPg = cli("run", "--plan-version", PLAN, "--source", sourceName,
                "--target", pg.json().get("name").asString(), "--create-target");
        assertThat(toPg.exit()).as(toPg.out() + toPg.err()).isZero();
        // MariaDB date pattern with microseconds, matching the PostgreSQL pattern used below digit
        // for digit.
        String digits = "%Y-%m-%d %H:%i:%s.%f";
        // Expected lines from the source, limited to columns PostgreSQL can render the same way;
        // lower(hex(...)) matches the lower-case output of encode(..., 'hex').
        List<String> expected = rows("TDP_TEST_MARIADB_SOURCE_URL", "select concat_ws('|', id, i8, u8, u16, u32, i64,"
                + " u64, dec_money, dec_wide, dec_u, c_varchar, md5(c_long), lower(hex(bl)), d, date_format(dt, '"
                + digits + "'), date_format(ts, '" + digits + "'), yr, en, u, ip4, ip6) from tdp_types.wide order by id");
        try (Connection c = Stack.open("TDP_TEST_PG_TARGET_URL", pgUrl)) {
            // to_char pattern giving the same text as the MariaDB pattern above.
            String pgDigits = "YYYY-MM-DD HH24:MI:SS.US";
            // ts is rendered at time zone UTC and the addresses through host(), which gives the
            // address without a netmask.
            assertThat(rows(c, "select concat_ws('|', id, i8, u8, u16, u32, i64, u64, dec_money, dec_wide, dec_u,"
                    + " c_varchar, md5(c_long), encode(bl, 'hex'), d, to_char(dt, '" + pgDigits + "'),"
                    + " to_char(ts at time zone 'UTC', '" + pgDigits + "'), yr, en, u, host(ip4), host(ip6))"
                    + " from types.wide order by id")).containsExactlyElementsOf(expected);
        }
    }

    /**
     * Stack.open skips the test when the variable is unset.
     */
    private static List<String> rows(String urlVariable, String query) throws Exception {
        try (Connection c = Stack.open(urlVariable)) {
            return rows(c, query);
        }
    }

    private static List<String> rows(Connection c, String query) throws Exception {
        List<String> out = new ArrayList<>();
        // Only the first column is read; a SQL NULL becomes a null element.
        try (Statement st = c.createStatement(); ResultSet rs = st.executeQuery(query)) {
            while (rs.next()) {
                out.add(rs.getString(1));
            }
        }
        return out;
    }
}
