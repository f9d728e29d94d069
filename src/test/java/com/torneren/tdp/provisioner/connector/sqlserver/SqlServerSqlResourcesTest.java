package com.torneren.tdp.provisioner.connector.sqlserver;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import org.junit.jupiter.api.Test;

import static org.assertj.core.api.Assertions.assertThat;

/**
 * Every statement SqlServerCatalog loads from {@code /sql/sqlserver} exists and takes as many
 * parameters as its caller binds. The connector itself loads no resource: its own SQL is inline.
 */
class SqlServerSqlResourcesTest {

    /** Binds from the SqlServerCatalog callers: none for schemas, the schema twice for foreign-keys. */
    private static final Map<String, Integer> CATALOG = Map.of(
            "schemas", 0, "relations", 1, "columns", 1, "indexes", 1, "foreign-keys", 2,
            "checks", 1, "sequences", 1, "triggers", 1);

    /** Counts {@code ?} outside string literals, bracketed names and comments. */
    static int placeholders(String sql) {
        int count = 0;
        for (int i = 0; i < sql.length(); i++) {
            char c = sql.charAt(i);
            int end = i;
            if (c == '\'') {
                end = sql.indexOf('\'', i + 1);
            } else if (c == '[') {
                end = sql.indexOf(']', i + 1);
            } else if (sql.startsWith("--", i)) {
                end = sql.indexOf('\n', i);
            } else if (sql.startsWith("/*", i)) {
                end = sql.indexOf("*/", i + 2) + 1;
            } else if (c == '?') {
                count++;
            }
            if (end < i) break;
            i = end;
        }
        return count;
    }

    private static String load(String name) throws IOException {
        try (InputStream in = SqlServerSqlResourcesTest.class
                .getResourceAsStream("/sql/sqlserver/" + name + ".sql")) {
            assertThat(in).as(name).isNotNull();
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    @Test
    void catalogStatementsExistAndTakeTheirCallersBinds() throws IOException {
        for (var entry : CATALOG.entrySet()) {
            assertThat(placeholders(load(entry.getKey()))).as(entry.getKey())
                    .isEqualTo(entry.getValue());
        }
    }
}
