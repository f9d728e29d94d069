/*
 * Checks how a qualified name prints and sorts: its text joins schema and name with a dot, a
 * missing schema leaves the name alone, and a missing name is refused.
 */
package com.torneren.tdp.dbmodel.types;

import org.junit.jupiter.api.Test;

import java.util.ArrayList;
import java.util.List;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

class QualifiedNameTest {

    @Test
    void textFormIsSchemaDotNameOrTheNameAlone() {
        assertThat(QualifiedName.of("shop", "order items")).hasToString("shop.order items");
        assertThat(QualifiedName.of(null, "T")).hasToString("T");
        assertThatThrownBy(() -> QualifiedName.of("s", null)).isInstanceOf(IllegalArgumentException.class);
    }

    @Test
    void sortsBySchemaWithNoSchemaFirstThenByName() {
        List<QualifiedName> names = new ArrayList<>(List.of(QualifiedName.of("b", "a"), QualifiedName.of("a", "z"),
                QualifiedName.of(null, "y"), QualifiedName.of("a", "b")));
        // Passing null to List.sort uses natural ordering, so QualifiedName must implement
        // Comparable; the expected order compares the schema first, with a null schema ahead of
        // "a", and then the name.
        names.sort(null);
        assertThat(names).containsExactly(QualifiedName.of(null, "y"), QualifiedName.of("a", "b"),
                QualifiedName.of("a", "z"), QualifiedName.of("b", "a"));
    }
}
