/*
 * Checks defaults and derived views of the schema model: what a column builder records when no
 * expressions are given, and how tables and indexes list their keys and columns.
 */
package com.torneren.tdp.dbmodel.schema;

import com.torneren.tdp.dbmodel.types.Generation;
import com.torneren.tdp.dbmodel.types.LogicalType;
import com.torneren.tdp.dbmodel.types.QualifiedName;
import org.junit.jupiter.api.Test;

import java.util.List;

import static org.assertj.core.api.Assertions.assertThat;

class SchemaModelTest {

    @Test
    void builderRecordsWhetherExpressionsWereRead() {
        // A builder that never calls expressions reports them unread, with generation NONE and
        // nullability UNKNOWN. Calling expressions even with two nulls marks them read, so "read
        // and absent" is kept apart from "never read".
        ColumnModel unread = ColumnModel.builder("a", LogicalType.bool("boolean")).build();
        assertThat(unread.expressionsRead()).isFalse();
        assertThat(unread.generation()).isEqualTo(Generation.NONE);
        assertThat(unread.nullability()).isEqualTo(Nullability.UNKNOWN);
        ColumnModel read = ColumnModel.builder("a", LogicalType.bool("boolean")).expressions(null, null).build();
        assertThat(read.expressionsRead()).isTrue();
    }

    @Test
    void keysPutThePrimaryKeyFirst() {
        KeyModel primary = new KeyModel("pk", List.of("id"), true, null);
        KeyModel unique = new KeyModel("uk", List.of("code"), false, Boolean.TRUE);
        TableModel table = new TableModel(QualifiedName.of("s", "t"), List.of(), primary, List.of(unique),
                List.of(), List.of(), null, null, List.of(), List.of(), false);
        // keys() puts the primary key before the unique keys and leaves it out when it is null.
        assertThat(table.keys()).containsExactly(primary, unique);
        TableModel keyless = new TableModel(QualifiedName.of("s", "t"), List.of(), null, List.of(unique),
                List.of(), List.of(), null, null, List.of(), List.of(), false);
        assertThat(keyless.keys()).containsExactly(unique);
        // columns() gives each part's text in order, including the expression part "(b + 1)".
        IndexModel index = new IndexModel("ix", false, List.of(new IndexPart("a"), new IndexPart("(b + 1)", true, null)),
                false, false, true, null, "btree", List.of());
        assertThat(index.columns()).containsExactly("a", "(b + 1)");
    }
}
