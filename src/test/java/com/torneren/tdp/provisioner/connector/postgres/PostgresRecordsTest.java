package com.torneren.tdp.provisioner.connector.postgres;

import com.torneren.tdp.dbmodel.types.LogicalType;
import com.torneren.tdp.dbmodel.types.QualifiedName;
import com.torneren.tdp.dbmodel.types.RecordSpec;
import com.torneren.tdp.provisioner.app.Stack;
import org.junit.jupiter.api.Test;

import java.sql.Connection;
import java.sql.Statement;
import java.util.List;

/** Composite types on the PostgreSQL target server (scripts/databases.sh). */
class PostgresRecordsTest {

    /** A type that already exists with the same fields counts as created, as when a run creates it again. */
    @Test
    void aCompositeTypeIsCreatedOverItsEqualTwin() throws Exception {
        String create = PostgresRecords.createType(QualifiedName.of("tdp_records", "pair"), new RecordSpec(List.of(
                new RecordSpec.Field("a", LogicalType.integer(32, false, "integer")))));
        try (Connection c = Stack.open("TDP_TEST_PG_TARGET_URL"); Statement st = c.createStatement()) {
            st.execute("drop schema if exists tdp_records cascade");
            st.execute("create schema tdp_records");
            st.execute(create);
            st.execute(create);
        }
    }
}
