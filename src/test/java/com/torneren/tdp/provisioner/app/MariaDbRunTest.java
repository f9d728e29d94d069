/*
 * Runs the provisioner from MariaDB to MariaDB and across MariaDB and PostgreSQL, then reads the
 * targets over plain JDBC to check rows, masking, column types, alignment and the run mark.
 * mariaDbSource reloads the example script into the source server and adds a fresh SOURCE
 * connection on each call; freshTarget re-points the shared mariadb-target connection at a schema
 * and drops that schema, so each run with --create-target starts from nothing. The rows helpers
 * collect the first column of each result row as text, which the assertions compare in order.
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
 * Runs with MariaDB sources and targets: the example of stubs/data in MariaDB (shop-mariadb.sql, its
 * structure shop-mariadb-r1.json and plan version shop-mariadb-v1.json) and the PostgreSQL example.
 */
class MariaDbRunTest {
    /**
     * Names of environment variables holding the server URLs, passed to System.getenv and
     * Stack.open.
     */
    static final String SOURCE = "TDP_TEST_MARIADB_SOURCE_URL";
    static final String TARGET = "TDP_TEST_MARIADB_TARGET_URL";
    static final String PLAN = "f1000000-0013-4000-8000-000000000001";
    static final String SOURCE_ID = "5a000000-0013-4000-8000-000000000001";
    /**
     * Read once when the class loads; null when the variable is unset.
     */
    static final String USER = System.getenv("TDP_TEST_DB_USER");

    @Test
    void sourceAndTargetAreAddedAndProbedAndTheTargetServerIsNoSource() {
        String source = mariaDbSource();
        // The schema map only matters for runs; here the shared target connection is merely
        // probed.
        String target = Stack.mariaDbTarget("tdp_shop=tdp_mdb_probe");
        for (String name : List.of(source, target)) {
            var probe = cli("connection", "probe", "--name", name);
            assertThat(probe.exit()).as(probe.err()).isZero();
            assertThat(probe.json().get("engine").asString()).isEqualTo("mariadb");
            // The servers are expected to report a MariaDB 11 version.
            assertThat(probe.json().get("version").asString()).startsWith("11.");
        }
        // The target server already carries the TARGET connection added by mariaDbTarget, so
        // adding its URL as a SOURCE is refused with DATABASE_ROLE_CONFLICT.
        var mixed = add("SOURCE", System.getenv(TARGET), SOURCE_ID);
        assertThat(mixed.exit()).isEqualTo(1);
        assertThat(mixed.err()).contains("DATABASE_ROLE_CONFLICT");
    }

    @Test
    void mariaDbRunSubsetsAndMasks() throws Exception {
        String source = mariaDbSource();
        String target = freshTarget("tdp_mdb_mm", "tdp_shop");
        // The schema was just dropped, so --create-target must build every table.
        var run = cli("run", "--plan-version", PLAN, "--source", source, "--target", target, "--create-target");
        assertThat(run.exit()).as(run.out() + run.err()).isZero();

        // Only the plan's subset of seven customers arrives; order by 1 fixes the order
        // containsExactly needs.
        assertThat(rows(TARGET, "select customer_id from tdp_mdb_mm.customers order by 1"))
                .containsExactly("1", "2", "4", "5", "8", "9", "12");
        assertThat(rows(TARGET, "select count(*) from tdp_mdb_mm.order_items")).containsExactly("18");
        // A count of zero shows phone was emptied for every copied customer.
        assertThat(rows(TARGET, "select count(*) from tdp_mdb_mm.customers where phone is not null"))
                .containsExactly("0");
        List<String> emails = rows(TARGET, "select email from tdp_mdb_mm.customers");
        // No target email equals any source email and none repeat, so masking changed each value
        // and kept them distinct.
        assertThat(emails).doesNotContainAnyElementsOf(rows(SOURCE, "select email from tdp_shop.customers"))
                .doesNotHaveDuplicates();
    }

    @Test
    void runsAcrossEnginesCreateTheTargetTablesInTheTargetsTypes() throws Exception {
        // PostgreSQL to MariaDB, with the PostgreSQL example.
        String pg = "mdb-pg-" + UUID.randomUUID();
        // A PostgreSQL source database loaded with the PostgreSQL example script.
        String url = Stack.database("TDP_TEST_PG_SOURCE_URL", "tdp_mdb_pg", Stack.project("stubs/data/shop.sql"));
        assertThat(cli("connection", "add", "--name", pg, "--role", "SOURCE", "--source-id",
                "5a000000-0000-4000-8000-000000000001", "--url", url, "--user", USER,
                "--password-file", Stack.passwordFile().toString()).exit()).isZero();
        String mariaDb = freshTarget("tdp_mdb_pm", "shop");
        var toMariaDb = cli("run", "--plan-version", "f1000000-0000-4000-8000-000000000001", "--source", pg,
                "--target", mariaDb, "--create-target");
        assertThat(toMariaDb.exit()).as(toMariaDb.out() + toMariaDb.err()).isZero();
        // The PostgreSQL columns of orders arrive as MariaDB types, listed in column order.
        assertThat(rows(TARGET, "select column_type from information_schema.columns where table_schema = 'tdp_mdb_pm'"
                + " and table_name = 'orders' order by ordinal_position"))
                .containsExactly("int(11)", "int(11)", "datetime(6)", "varchar(20)", "decimal(10,2)");
        assertThat(rows(TARGET, "select count(*) from tdp_mdb_pm.order_items")).containsExactly("18");

        // MariaDB to PostgreSQL.
        String pgTarget = "mdb-pgt-" + UUID.randomUUID();
        String targetUrl = Stack.database("TDP_TEST_PG_TARGET_URL", "tdp_mdb_pgt", null);
        // The map tdp_shop=shop writes the MariaDB schema tdp_shop into the PostgreSQL schema
        // shop.
        assertThat(cli("connection", "add", "--name", pgTarget, "--role", "TARGET", "--url", targetUrl,
                "--user", USER, "--password-file", Stack.passwordFile().toString(),
                "--schema-map", "tdp_shop=shop").exit()).isZero();
        var toPg = cli("run", "--plan-version", PLAN, "--source", mariaDbSource(), "--target", pgTarget,
                "--create-target");
        assertThat(toPg.exit()).as(toPg.out() + toPg.err()).isZero();
        // Opens the new database's URL rather than the one in the environment variable.
        try (Connection c = Stack.open("TDP_TEST_PG_TARGET_URL", targetUrl)) {
            assertThat(rows(c, "select data_type from information_schema.columns where table_schema = 'shop'"
                    + " and table_name = 'orders' order by ordinal_position"))
                    .containsExactly("integer", "integer", "timestamp without time zone", "character varying", "numeric");
            // Seven customers, the same subset as in the MariaDB-to-MariaDB run.
            assertThat(rows(c, "select count(*) from shop.customers")).containsExactly("7");
        }
    }

    @Test
    void alignTargetAppliesOnlyThePreviewedChangesAndMarkTargetWritesTheRun() throws Exception {
        String source = mariaDbSource();
        String target = freshTarget("tdp_mdb_al", "tdp_shop");
        assertThat(cli("run", "--plan-version", PLAN, "--source", source, "--target", target, "--create-target")
                .exit()).isZero();
        // After the first run the target loses city and first_name is narrowed, so the preview has
        // a column to add back and one to widen.
        Stack.sql(TARGET, "alter table tdp_mdb_al.customers drop column city, modify first_name varchar(20) not null");

        // target-tables previews the alignment without changing the target.
        var preview = cli("target-tables", "--plan-version", PLAN, "--source", source, "--target", target);
        assertThat(preview.exit()).as(preview.err()).isZero();
        var alignment = preview.json().get("alignment");
        assertThat(alignment.get("automatic").findValuesAsString("kind")).containsExactly("ADD_COLUMN", "WIDEN_COLUMN");
        // The fingerprint names the previewed set of changes; the aligned run must present it.
        String fingerprint = alignment.get("fingerprint").asString();

        // A fingerprint other than the previewed one makes the run fail with TARGET_ALIGN_CHANGED,
        // and the check that follows shows nothing was applied: city is still missing.
        var other = cli("run", "--plan-version", PLAN, "--source", source, "--target", target,
                "--align-target", "--align-fingerprint", "0".repeat(64), "--mark-target");
        assertThat(other.exit()).isEqualTo(1);
        assertThat(other.json().get("errorCode").asString()).isEqualTo("TARGET_ALIGN_CHANGED");
        assertThat(rows(TARGET, "select count(*) from information_schema.columns where table_schema = 'tdp_mdb_al'"
                + " and table_name = 'customers' and column_name = 'city'")).containsExactly("0");

        var run = cli("run", "--plan-version", PLAN, "--source", source, "--target", target,
                "--align-target", "--align-fingerprint", fingerprint, "--mark-target");
        assertThat(run.exit()).as(run.out() + run.err()).isZero();
        // city is back and filled from the source for customer 1.
        assertThat(rows(TARGET, "select city from tdp_mdb_al.customers where customer_id = 1")).containsExactly("Lisboa");
        // Reads contentSha256 of the plan version from the API on port 8096 with a Viewer token.
        String hash = Stack.JSON.readTree(Stack.api(8096, "GET", "/api/v1/plan-versions/" + PLAN,
                Stack.userToken("alice", "Viewer"), null).body()).get("contentSha256").asString();
        // The mark table holds exactly one row: this run's id and the plan version's hash.
        assertThat(rows(TARGET, "select concat(run_id, ' ', content_sha256) from tdp_mdb_al.tdp_evidence_mark"))
                .containsExactly(run.json().get("id").asString() + " " + hash);
    }

    /** A new SOURCE connection to the MariaDB example, loaded afresh. */
    private static String mariaDbSource() {
        Stack.assumeStubs();
        Stack.assumeMariaDbServers();
        try {
            // Reloading the script makes each call start from the same source data.
            Stack.sql(SOURCE, Files.readString(Stack.project("stubs/data/shop-mariadb.sql")));
        } catch (Exception e) {
            // Wrapped unchecked so the helper needs no throws clause.
            throw new IllegalStateException(e);
        }
        var added = add("SOURCE", System.getenv(SOURCE), SOURCE_ID);
        assertThat(added.exit()).as(added.err()).isZero();
        return added.json().get("name").asString();
    }

    private static Stack.Result add(String role, String url, String sourceId) {
        // A random name makes each call add a new connection rather than meet an existing one.
        return cli("connection", "add", "--name", "mdb-" + UUID.randomUUID(), "--role", role,
                "--source-id", sourceId, "--url", url, "--user", USER,
                "--password-file", Stack.passwordFile().toString());
    }

    /** The MariaDB target connection, writing the source schema into this schema, which is dropped first. */
    private static String freshTarget(String schema, String sourceSchema) throws Exception {
        // Re-points the shared target connection before dropping, so the run writes into the
        // schema just emptied.
        String name = Stack.mariaDbTarget(sourceSchema + "=" + schema);
        Stack.sql(TARGET, "drop database if exists " + schema);
        return name;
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
