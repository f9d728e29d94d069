/*
 * Tests the Postgres composite type helpers. They turn the length-prefixed field text read from
 * the catalog into a RECORD type, and decide whether a record spec can be created as a composite
 * type. They also hash a spec's field text into a signature and wrap the column query with
 * metadata. The spec helper builds record specs through the native type parser, so a field whose
 * type does not parse becomes an unsupported logical type.
 */
package com.torneren.tdp.dbmodel.engine.postgres;

import com.torneren.tdp.dbmodel.engine.TypeFacts;
import com.torneren.tdp.dbmodel.types.LogicalType;
import com.torneren.tdp.dbmodel.types.RecordSpec;
import com.torneren.tdp.dbmodel.types.ValueType;
import org.junit.jupiter.api.Test;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.HexFormat;
import java.util.List;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

class PostgresCompositeTypesTest {

    /**
     * An unsupported composite named pair with value type OTHER; apply either returns this same
     * object or a RECORD type that keeps the native name pair.
     */
    private static final TypeFacts COMPOSITE = new TypeFacts(LogicalType.unsupported("pair"), "pair", "pair",
            ValueType.OTHER, null, null, null);

    private static RecordSpec spec(String... nameAndType) {
        var fields = new java.util.ArrayList<RecordSpec.Field>();
        // Arguments are read as alternating field name and declared type, so each step consumes
        // two entries.
        for (int i = 0; i < nameAndType.length; i += 2) {
            fields.add(new RecordSpec.Field(nameAndType[i],
                    PostgresNativeTypes.INSTANCE.parse(nameAndType[i + 1]).map(TypeFacts::logical)
                            .orElse(LogicalType.unsupported(nameAndType[i + 1]))));
        }
        return new RecordSpec(fields);
    }

    @Test
    void fieldTextBecomesARecord() {
        // Each entry is a length, a colon and that many characters: 1:a, 7:integer, 2:bé,
        // 21:character varying(10). The prefix for bé is 2, so lengths count characters and not
        // its three UTF-8 bytes.
        TypeFacts record = PostgresCompositeTypes.apply(COMPOSITE, "1:a7:integer2:bé21:character varying(10)");
        assertThat(record.valueType()).isEqualTo(ValueType.RECORD);
        assertThat(record.logical().nativeType()).isEqualTo("pair");
        List<RecordSpec.Field> fields = record.logical().recordSpec().fields();
        assertThat(fields).extracting(RecordSpec.Field::name).containsExactly("a", "bé");
        assertThat(fields.get(1).type().size()).isEqualTo(10);
        // Null text, or a field type that does not parse such as mood, returns the input object
        // itself.
        assertThat(PostgresCompositeTypes.apply(COMPOSITE, null)).isSameAs(COMPOSITE);
        assertThat(PostgresCompositeTypes.apply(COMPOSITE, "1:a4:mood")).isSameAs(COMPOSITE);
        // A length of 9 runs past the single character left, so the text is rejected with an
        // exception.
        assertThatThrownBy(() -> PostgresCompositeTypes.apply(COMPOSITE, "9:a"))
                .isInstanceOf(IllegalArgumentException.class);
    }

    @Test
    void onlyFieldsThatResolveInPgCatalogCanBeCreated() {
        assertThat(PostgresCompositeTypes.canCreate(spec("a", "integer", "b", "text", "c", "numeric(5,2)")))
                .isTrue();
        // Duplicate field names make the spec uncreatable even though both types resolve.
        assertThat(PostgresCompositeTypes.canCreate(spec("a", "integer", "a", "text"))).isFalse();
        // citext, money and date fields are all expected to make the spec uncreatable.
        assertThat(PostgresCompositeTypes.canCreate(spec("a", "citext"))).isFalse();
        assertThat(PostgresCompositeTypes.canCreate(spec("a", "money"))).isFalse();
        assertThat(PostgresCompositeTypes.canCreate(spec("a", "date"))).isFalse();
        // Logical types built directly with the spellings decimal(10,2) and bigint unsigned are
        // rejected, and so is a spec with no fields.
        assertThat(PostgresCompositeTypes.canCreate(new RecordSpec(List.of(new RecordSpec.Field("a",
                LogicalType.decimal(10, 2, "decimal(10,2)")))))).isFalse();
        assertThat(PostgresCompositeTypes.canCreate(new RecordSpec(List.of(new RecordSpec.Field("a",
                LogicalType.integer(64, true, "bigint unsigned")))))).isFalse();
        assertThat(PostgresCompositeTypes.canCreate(new RecordSpec(List.of()))).isFalse();
    }

    @Test
    void signatureIsTheDigestOfTheCatalogFieldText() throws Exception {
        // The unsigned 8-bit field is expected to appear as bigint in the field text, so this spec
        // and one declared with bigint hash to the same signature.
        RecordSpec spec = new RecordSpec(List.of(
                new RecordSpec.Field("a", LogicalType.integer(8, true, "tinyint unsigned")),
                new RecordSpec.Field("b", LogicalType.text(10, false, false, false, true, "varchar(10)"))));
        String text = "1:a6:bigint1:b21:character varying(10)";
        // The expected signature is the lowercase hex MD5 of the UTF-8 bytes of the field text.
        String expected = HexFormat.of().formatHex(MessageDigest.getInstance("MD5")
                .digest(text.getBytes(StandardCharsets.UTF_8)));
        assertThat(PostgresCompositeTypes.signature(spec)).isEqualTo(expected);
        assertThat(PostgresCompositeTypes.signature(spec("a", "bigint", "b", "character varying(10)")))
                .isEqualTo(expected);
        // attributes builds SQL that joins on whatever relation id expression it is given.
        assertThat(PostgresCompositeTypes.attributes("ct.typrelid")).contains("ra.attrelid = ct.typrelid");
    }

    @Test
    void metadataWrapsTheQueryAndKeepsItsMarkers() {
        // The query is wrapped as the subquery tdp_columns and gains a record_fields column. Its
        // semicolon is removed, and the closing parenthesis follows on the next line after
        // tdp_column_scope.
        String sql = PostgresCompositeTypes.withMetadata("select base_type, base_namespace from x where tdp_column_scope;\n");
        assertThat(sql).startsWith("select tdp_columns.*, ").contains("tdp_column_scope\n) tdp_columns")
                .contains("as record_fields").doesNotContain(";");
    }
}
