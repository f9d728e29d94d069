/*
 * Checks how the SQL Server type catalog turns declared type text and catalog rows into TypeFacts.
 * It checks the canonical declared spelling, the logical type and value type, that bad arguments
 * give an empty Optional, that some types depend on the release number passed in, and how catalog
 * lengths and collations are read. Every test goes through the shared INSTANCE. The parse helper
 * is used only where a declaration must succeed.
 */
package com.torneren.tdp.dbmodel.engine.sqlserver;

import static org.assertj.core.api.Assertions.assertThat;

import com.torneren.tdp.dbmodel.engine.RawColumn;
import com.torneren.tdp.dbmodel.engine.TypeFacts;
import com.torneren.tdp.dbmodel.types.LogicalType;
import com.torneren.tdp.dbmodel.types.LogicalType.Kind;
import com.torneren.tdp.dbmodel.types.ValueType;

import org.junit.jupiter.api.Test;

class SqlServerNativeTypesTest {

    private static final SqlServerNativeTypes TYPES = SqlServerNativeTypes.INSTANCE;

    /**
     * Unwraps with orElseThrow, so a declaration that fails to parse ends the test with an
     * exception instead of a null further down.
     */
    private static TypeFacts parse(String declared) {
        return TYPES.parse(declared).orElseThrow();
    }

    @Test
    void declarationsTakeTheirCanonicalCatalogForm() {
        // A bare DECIMAL is written out with its default arguments, 18 and 0, in lower case.
        assertThat(parse("DECIMAL").declared()).isEqualTo("decimal(18,0)");
        assertThat(parse("numeric(10, 2)").logical()).extracting(LogicalType::precision, LogicalType::scale)
                .containsExactly(10, 2);
        // float(24) collapses to real, while an unqualified float keeps size 53.
        assertThat(parse("float(24)").declared()).isEqualTo("real");
        assertThat(parse("float").logical().size()).isEqualTo(53);
        assertThat(parse("datetime2").declared()).isEqualTo("datetime2(7)");
        // datetime reports size 3, whereas datetime2 with no argument is written with an explicit
        // 7.
        assertThat(parse("datetime").logical().size()).isEqualTo(3);
        assertThat(parse("datetimeoffset(3)").logical().offset()).isTrue();
        // The timestamp synonym is rewritten to rowversion, and sysname below to nvarchar(128).
        assertThat(parse("timestamp").declared()).isEqualTo("rowversion");
        assertThat(parse("tinyint").logical().unsigned()).isTrue();
        assertThat(parse("money").valueType()).isEqualTo(ValueType.DECIMAL);
        assertThat(parse("uniqueidentifier").valueType()).isEqualTo(ValueType.UUID);
        assertThat(parse("geography").logical().kind()).isEqualTo(Kind.UNSUPPORTED);
    }

    @Test
    void textAndBinaryLengthsFollowTheirUnits() {
        // Brackets around the type name are accepted. max makes the type large with a null size,
        // and nvarchar lengths are not counted in bytes, unlike varchar.
        LogicalType unicode = parse("[nvarchar](max)").logical();
        assertThat(unicode).extracting(LogicalType::large, LogicalType::bytes, LogicalType::size)
                .containsExactly(true, false, null);
        assertThat(parse("varchar(20)").logical().bytes()).isTrue();
        assertThat(parse("char").declared()).isEqualTo("char(1)");
        assertThat(parse("binary(16)").logical().fixed()).isTrue();
        assertThat(parse("varbinary(max)").logical().large()).isTrue();
        assertThat(parse("sysname").declared()).isEqualTo("nvarchar(128)");
    }

    @Test
    void invalidArgumentsDoNotParse() {
        // Each case is one step past what parses: a length above the accepted range, max on a
        // fixed type, precision 39, scale 6 above precision 5, datetime2 digits 8, an argument on
        // int, float 54, length 0, an unknown name, and an argument with no type name.
        for (String bad : new String[] {"varchar(8001)", "nvarchar(4001)", "nchar(max)", "decimal(39,0)",
                "decimal(5,6)", "datetime2(8)", "int(4)", "float(54)", "varchar(0)", "no such type", "(10)"}) {
            assertThat(TYPES.parse(bad)).as(bad).isEmpty();
        }
    }

    @Test
    void jsonAndVectorNeedRelease17() {
        // The second argument is a release number: json and vector(3) parse at 17 but give empty
        // at 16.
        assertThat(TYPES.parse("json", 16)).isEmpty();
        assertThat(TYPES.parse("json", 17).orElseThrow().valueType()).isEqualTo(ValueType.JSON);
        assertThat(TYPES.parse("vector(3)", 16)).isEmpty();
        assertThat(TYPES.parse("vector(3)", 17).orElseThrow().logical().vectorSpec().dimensions()).isEqualTo(3);
        // json read at release 17 has no declaration at 16, while DECIMAL from 15 to 16 comes back
        // in canonical form.
        assertThat(TYPES.sameEngineDeclaration("json", 17, 16)).isEmpty();
        assertThat(TYPES.sameEngineDeclaration("DECIMAL", 15, 16)).contains("decimal(18,0)");
    }

    @Test
    void catalogRowsUseByteLengthsAndBinaryCollations() {
        // The catalog length 100 is a byte count, halved to 50 characters for nvarchar. The binary
        // collation makes the text exact.
        TypeFacts unicode = TYPES.read(new RawColumn("nvarchar", "sys", null, null, 100L, null, 0, 0,
                "Latin1_General_100_BIN2", null, null, false, null));
        assertThat(unicode.declared()).isEqualTo("nvarchar(50)");
        assertThat(unicode.logical().exact()).isTrue();
        // A catalog length of -1 reads as max. A case-insensitive collation makes the type not
        // exact.
        TypeFacts insensitive = TYPES.read(new RawColumn("varchar", "sys", null, null, -1L, null, 0, 0,
                "SQL_Latin1_General_CP1_CI_AS", null, null, false, null));
        assertThat(insensitive.declared()).isEqualTo("varchar(max)");
        assertThat(insensitive.logical().exact()).isFalse();
        // decimal takes its arguments from the precision and scale fields, 12 and 3, not from the
        // length 9.
        assertThat(TYPES.read(new RawColumn("decimal", "sys", null, null, 9L, null, 12, 3, null, null, null,
                false, null)).declared()).isEqualTo("decimal(12,3)");
        // A float row with precision 24 reads as real, matching the float(24) declaration above.
        assertThat(TYPES.read(new RawColumn("float", "sys", null, null, 4L, null, 24, 0, null, null, null,
                false, null)).declared()).isEqualTo("real");
        // read returns facts directly, not an Optional: an unknown name still yields a column, of
        // kind UNSUPPORTED with value type OTHER.
        TypeFacts unknown = TYPES.read(new RawColumn("mystery", "sys", null, null, 8L, null, 0, 0, null, null,
                null, false, null));
        assertThat(unknown.logical().kind()).isEqualTo(Kind.UNSUPPORTED);
        assertThat(unknown.valueType()).isEqualTo(ValueType.OTHER);
    }
}
