/*
 * Tests the shared Postgres native type catalogue through its two inputs. parse takes a type as
 * written, optionally with a release number. read takes a catalog row with its type modifier and
 * array dimensions. Both yield TypeFacts holding the catalog spelling, the logical type and the
 * value type. Static helpers cover interval, range, multirange, catalog, planar and MAC address
 * names, generation codes, and building a logical type from column facts.
 */
package com.torneren.tdp.dbmodel.engine.postgres;

import com.torneren.tdp.dbmodel.engine.RawColumn;
import com.torneren.tdp.dbmodel.engine.TypeFacts;
import com.torneren.tdp.dbmodel.types.ArrayElement;
import com.torneren.tdp.dbmodel.types.CatalogType;
import com.torneren.tdp.dbmodel.types.Generation;
import com.torneren.tdp.dbmodel.types.GeometryValue;
import com.torneren.tdp.dbmodel.types.IntervalLimits;
import com.torneren.tdp.dbmodel.types.LogicalType;
import com.torneren.tdp.dbmodel.types.RangeSpec;
import com.torneren.tdp.dbmodel.types.ValueType;
import org.junit.jupiter.api.Test;

import java.util.List;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

class PostgresNativeTypesTest {

    private static final PostgresNativeTypes TYPES = PostgresNativeTypes.INSTANCE;

    /**
     * For declarations expected to parse; orElseThrow fails the test when the result is empty.
     */
    private static TypeFacts parse(String declared) {
        return TYPES.parse(declared).orElseThrow();
    }

    /**
     * Builds a row in schema pg_catalog where only the base type name, the array dimensions and
     * the type modifier vary; every other argument is fixed.
     */
    private static TypeFacts read(String base, int typmod, int dimensions) {
        return TYPES.read(new RawColumn(base, "pg_catalog", null, null, null, null, null, null, null, null, null,
                false, true, "b", null, dimensions, typmod, null));
    }

    @Test
    void grammarSpellingsParseToTheCatalogForm() {
        // Grammar synonyms come back in catalog spelling, so varchar becomes character varying and
        // int becomes integer.
        assertThat(parse("varchar(20)").declared()).isEqualTo("character varying(20)");
        assertThat(parse("int").declared()).isEqualTo("integer");
        // Keywords are case-insensitive, spaces inside the parentheses are dropped, and decimal is
        // spelled numeric.
        assertThat(parse("DECIMAL (10, 2)").declared()).isEqualTo("numeric(10,2)");
        // A numeric with only a precision is spelled with scale 0.
        assertThat(parse("numeric(7)").declared()).isEqualTo("numeric(7,0)");
        // float precision up to 24 gives real, and 25 or more gives double precision.
        assertThat(parse("float(24)").declared()).isEqualTo("real");
        assertThat(parse("float(25)").declared()).isEqualTo("double precision");
        assertThat(parse("timestamptz(3)").declared()).isEqualTo("timestamp(3) with time zone");
        // Seconds precision above 6 is clamped to 6.
        assertThat(parse("TIMESTAMP (9) WITHOUT TIME ZONE").declared()).isEqualTo("timestamp(6) without time zone");
        assertThat(parse("time").declared()).isEqualTo("time without time zone");
        // Bare char and bit default to length 1, while bpchar without a length keeps its name.
        assertThat(parse("char").declared()).isEqualTo("character(1)");
        assertThat(parse("bit").declared()).isEqualTo("bit(1)");
        assertThat(parse("bpchar").declared()).isEqualTo("bpchar");
        // The quoted "char" is a different type from character and keeps its quotes.
        assertThat(parse("\"char\"").declared()).isEqualTo("\"char\"");
        // The pg_catalog prefix is accepted on an internal name such as int4.
        assertThat(parse("pg_catalog.int4").declared()).isEqualTo("integer");
    }

    @Test
    void logicalTypesCarryTheDeclaredLimits() {
        LogicalType varchar = parse("varchar(20)").logical();
        assertThat(varchar.kind()).isEqualTo(LogicalType.Kind.TEXT);
        assertThat(varchar.size()).isEqualTo(20);
        assertThat(varchar.large()).isFalse();
        // text has no declared length and is marked large, unlike varchar(20).
        assertThat(parse("text").logical().large()).isTrue();
        assertThat(parse("character(3)").logical().fixed()).isTrue();
        LogicalType numeric = parse("numeric(10,2)").logical();
        assertThat(numeric.precision()).isEqualTo(10);
        assertThat(numeric.scale()).isEqualTo(2);
        // For integers the size is the bit width, 16 for smallint; for timestamp it is the seconds
        // precision, 6 when none is given.
        assertThat(parse("smallint").logical().size()).isEqualTo(16);
        assertThat(parse("timestamp").logical().size()).isEqualTo(6);
        assertThat(parse("timestamptz").logical().kind()).isEqualTo(LogicalType.Kind.TIMESTAMP_TZ);
        assertThat(parse("bit varying(5)").logical().fixed()).isFalse();
        // Network address and full-text types get value types of their own.
        assertThat(parse("cidr").valueType()).isEqualTo(ValueType.IP_ADDRESS);
        assertThat(parse("tsvector").valueType()).isEqualTo(ValueType.SEARCH_VECTOR);
    }

    @Test
    void moneyNamesItsQualifiedTypeAndMacAddressesAreFixedBinary() {
        // money is declared bare but keeps its schema in the native type name, and maps to
        // DECIMAL.
        TypeFacts money = parse("pg_catalog.money");
        assertThat(money.declared()).isEqualTo("money");
        assertThat(money.logical().nativeType()).isEqualTo("pg_catalog.money");
        assertThat(money.valueType()).isEqualTo(ValueType.DECIMAL);
        // macaddr8 is fixed binary of 8 bytes. macWidth gives 6 for macaddr with or without
        // schema, and 0 for other names or null.
        TypeFacts mac = parse("macaddr8");
        assertThat(mac.valueType()).isEqualTo(ValueType.BINARY);
        assertThat(mac.logical().size()).isEqualTo(8);
        assertThat(PostgresNativeTypes.macWidth("pg_catalog.macaddr")).isEqualTo(6);
        assertThat(PostgresNativeTypes.macWidth("macaddr8")).isEqualTo(8);
        assertThat(PostgresNativeTypes.macWidth("bytea")).isZero();
        assertThat(PostgresNativeTypes.macWidth(null)).isZero();
    }

    @Test
    void intervalsKeepTheirFieldsAndSecondsPrecision() {
        // day to second(3) keeps DAY to SECOND as its limits, and the seconds precision 3 as its
        // size.
        LogicalType dayToSecond = parse("interval day to second(3)").logical();
        assertThat(dayToSecond.intervalLimits()).isEqualTo(new IntervalLimits(IntervalLimits.Unit.DAY,
                IntervalLimits.Unit.SECOND));
        assertThat(dayToSecond.size()).isEqualTo(3);
        // A bare interval has no limits.
        assertThat(parse("interval").logical().intervalLimits()).isNull();
        assertThat(PostgresNativeTypes.intervalType("interval year to month").intervalLimits().smallestUnit())
                .isEqualTo(IntervalLimits.Unit.MONTH);
        // A precision on year and the field pair year to second are both rejected.
        assertThat(TYPES.parse("interval year(3)")).isEmpty();
        assertThat(TYPES.parse("interval year to second")).isEmpty();
        // intervalType throws when the name is not an interval.
        assertThatThrownBy(() -> PostgresNativeTypes.intervalType("date"))
                .isInstanceOf(IllegalArgumentException.class);
    }

    @Test
    void arraysOfTheSixElementsAreArraysAndOthersUnsupported() {
        // An integer array has element INT32, value type ARRAY, and family _int4, its catalog
        // array name.
        TypeFacts integers = parse("integer[]");
        assertThat(integers.logical().arrayElement()).isEqualTo(ArrayElement.INT32);
        assertThat(integers.valueType()).isEqualTo(ValueType.ARRAY);
        assertThat(integers.family()).isEqualTo("_int4");
        assertThat(parse("text ARRAY").logical().arrayElement()).isEqualTo(ArrayElement.TEXT);
        // Extra dimensions collapse to a single pair of brackets in the catalog form.
        assertThat(parse("int[][]").declared()).isEqualTo("integer[]");
        // A numeric array keeps its declared form, but its logical type is unsupported and its
        // value type OTHER.
        TypeFacts numerics = parse("numeric(10,2)[]");
        assertThat(numerics.declared()).isEqualTo("numeric(10,2)[]");
        assertThat(numerics.logical().kind()).isEqualTo(LogicalType.Kind.UNSUPPORTED);
        assertThat(numerics.valueType()).isEqualTo(ValueType.OTHER);
        assertThat(PostgresNativeTypes.arrayName(ArrayElement.BOOLEAN)).isEqualTo("boolean[]");
        assertThat(PostgresNativeTypes.arrayName(ArrayElement.INT64)).isEqualTo("bigint[]");
    }

    @Test
    void invalidOrUnknownDeclarationsDoNotParse() {
        // Schema-qualified SQL spellings such as integer and decimal fail, though pg_catalog.int4
        // parses. A zero length, precision 1001, a length on integer, float(54), unknown names and
        // blank input fail too.
        assertThat(TYPES.parse("pg_catalog.integer")).isEmpty();
        assertThat(TYPES.parse("pg_catalog.decimal(10,2)")).isEmpty();
        assertThat(TYPES.parse("varchar(0)")).isEmpty();
        assertThat(TYPES.parse("numeric(1001)")).isEmpty();
        assertThat(TYPES.parse("integer(4)")).isEmpty();
        assertThat(TYPES.parse("float(54)")).isEmpty();
        assertThat(TYPES.parse("mood")).isEmpty();
        assertThat(TYPES.parse(" ")).isEmpty();
    }

    @Test
    void newerTypesNeedTheirRelease() {
        // With a release number, int4multirange needs 14 and a negative numeric scale needs 15. A
        // scale above the precision is refused at 14, xid8 at 12 and jsonpath at 11.
        assertThat(TYPES.parse("int4multirange", 13)).isEmpty();
        assertThat(TYPES.parse("int4multirange", 14)).isPresent();
        assertThat(TYPES.parse("numeric(5,-2)", 14)).isEmpty();
        assertThat(TYPES.parse("numeric(5,-2)", 15)).isPresent();
        assertThat(TYPES.parse("numeric(2,5)", 14)).isEmpty();
        assertThat(TYPES.parse("xid8", 12)).isEmpty();
        assertThat(TYPES.parse("jsonpath", 11)).isEmpty();
        // With 16 then 13, the multirange yields nothing, while varchar(5) with 13 then 16 comes
        // back in catalog spelling.
        assertThat(TYPES.sameEngineDeclaration("int4multirange", 16, 13)).isEmpty();
        assertThat(TYPES.sameEngineDeclaration("varchar(5)", 13, 16)).contains("character varying(5)");
    }

    @Test
    void catalogRowsDecodeTheTypeModifier() {
        // For varchar and bpchar the modifier is the length plus 4, so 24 gives 20 and 9 gives 5.
        assertThat(read("varchar", 24, 0).declared()).isEqualTo("character varying(20)");
        assertThat(read("bpchar", 9, 0).declared()).isEqualTo("character(5)");
        // numeric packs the precision above bit 16 and the scale below, plus 4, so ((10 << 16) |
        // 2) + 4 decodes to 10,2.
        assertThat(read("numeric", ((10 << 16) | 2) + 4, 0).declared()).isEqualTo("numeric(10,2)");
        // A negative scale is stored in 11 bits, so -2 & 0x7ff decodes back to -2.
        assertThat(read("numeric", ((5 << 16) | (-2 & 0x7ff)) + 4, 0).declared()).isEqualTo("numeric(5,-2)");
        // A modifier of -1 means none, so the bare name is returned.
        assertThat(read("numeric", -1, 0).declared()).isEqualTo("numeric");
        // timestamptz and bit take the modifier directly as precision and length.
        assertThat(read("timestamptz", 3, 0).declared()).isEqualTo("timestamp(3) with time zone");
        assertThat(read("bit", 8, 0).declared()).isEqualTo("bit(8)");
        // The interval modifier holds a field mask in the upper 16 bits and the precision in the
        // lower 16; this mask is expected to read as day to second.
        int dayToSecond = (1 << 3) | (1 << 10) | (1 << 11) | (1 << 12);
        assertThat(read("interval", (dayToSecond << 16) | 3, 0).declared()).isEqualTo("interval day to second(3)");
        // A mask of 0x7fff with precision 0xffff gives a plain interval with no fields and no
        // precision.
        assertThat(read("interval", (0x7fff << 16) | 0xffff, 0).declared()).isEqualTo("interval");
        // The catalog name char maps back to the quoted "char" type.
        assertThat(read("char", -1, 0).declared()).isEqualTo("\"char\"");
        // An array row uses the underscore name, and two dimensions still give one INT32 element.
        assertThat(read("_int4", -1, 2).logical().arrayElement()).isEqualTo(ArrayElement.INT32);
        // In an array row the element modifier still applies, so 14 - 4 = 10, and the brackets are
        // appended.
        assertThat(read("varchar", 14, 1).declared()).isEqualTo("character varying(10)[]");
    }

    @Test
    void catalogRowsOfUserTypes() {
        // An enum row keeps its labels in row order and has value type TEXT.
        TypeFacts mood = TYPES.read(new RawColumn("mood", "public", "mood", null, null, null, null, null, null, null,
                List.of("sad", "happy"), false, true, "e", "E", 0, -1, null));
        assertThat(mood.logical().kind()).isEqualTo(LogicalType.Kind.ENUM);
        assertThat(mood.logical().labels()).containsExactly("sad", "happy");
        assertThat(mood.valueType()).isEqualTo(ValueType.TEXT);
        // citext maps to TEXT with exact false.
        TypeFacts citext = TYPES.read(new RawColumn("citext", "public", "citext", null, null, null, null, null, null,
                null, null, false, false, "b", "S", 0, -1, null));
        assertThat(citext.logical().kind()).isEqualTo(LogicalType.Kind.TEXT);
        assertThat(citext.logical().exact()).isFalse();
        // An unknown extension type keeps the full declared form from the row and becomes
        // unsupported with value type OTHER.
        TypeFacts geometry = TYPES.read(new RawColumn("geometry", "public", "geometry(Point,4326)", null, null, null,
                null, null, null, null, null, false, true, "b", "U", 0, 100, null));
        assertThat(geometry.logical().kind()).isEqualTo(LogicalType.Kind.UNSUPPORTED);
        assertThat(geometry.declared()).isEqualTo("geometry(Point,4326)");
        assertThat(geometry.valueType()).isEqualTo(ValueType.OTHER);
        // A scale given in the row is carried into money's logical type.
        TypeFacts money = TYPES.read(new RawColumn("money", "pg_catalog", "money", null, null, null, null, 3, null,
                null, null, false, true, "b", "N", 0, -1, null));
        assertThat(money.logical().scale()).isEqualTo(3);
        // A range row takes its element and both flags from the RangeSpec passed in the row.
        RangeSpec custom = PostgresNativeTypes.rangeSpec("int8", false, true);
        TypeFacts range = TYPES.read(new RawColumn("myrange", "public", "myrange", null, null, null, null, null, null,
                null, null, false, true, "r", "R", 0, -1, custom));
        assertThat(range.logical().rangeSpec()).isEqualTo(new RangeSpec(RangeSpec.Element.INT64, false, true));
        TypeFacts collated = TYPES.read(new RawColumn("text", "pg_catalog", "text", null, null, null, null, null,
                "x", null, null, false, false, "b", "S", 0, -1, null));
        assertThat(collated.logical().exact()).isFalse();
    }

    @Test
    void rangesCatalogAndPlanarNames() {
        // rangeSpec maps subtype names, whether internal like int4 or SQL like timestamp with time
        // zone, to elements; text and null give null.
        assertThat(PostgresNativeTypes.rangeSpec("int4", true, false))
                .isEqualTo(new RangeSpec(RangeSpec.Element.INT32, true, false));
        assertThat(PostgresNativeTypes.rangeSpec("timestamp with time zone", false, false).element())
                .isEqualTo(RangeSpec.Element.TIMESTAMP_TZ);
        assertThat(PostgresNativeTypes.rangeSpec("text", false, true)).isNull();
        assertThat(PostgresNativeTypes.rangeSpec(null, false, false)).isNull();
        // This decimal spec, with its first flag set, names nummultirange.
        assertThat(PostgresNativeTypes.rangeName(new RangeSpec(RangeSpec.Element.DECIMAL, true, false)))
                .isEqualTo("nummultirange");
        assertThat(parse("tstzrange").logical().rangeSpec().element()).isEqualTo(RangeSpec.Element.TIMESTAMP_TZ);
        // catalogType accepts schema-qualified names and gives null for ordinary types, and
        // catalogName throws for a catalog type with no Postgres name.
        assertThat(PostgresNativeTypes.catalogType("pg_catalog.regclass")).isEqualTo(CatalogType.REGCLASS);
        assertThat(PostgresNativeTypes.catalogType("text")).isNull();
        assertThat(PostgresNativeTypes.catalogName(CatalogType.PG_LSN)).isEqualTo("pg_lsn");
        assertThatThrownBy(() -> PostgresNativeTypes.catalogName(CatalogType.ORACLE_ROWID))
                .isInstanceOf(IllegalArgumentException.class);
        assertThat(PostgresNativeTypes.planarName(GeometryValue.Shape.LINE_SEGMENT)).isEqualTo("lseg");
        assertThat(PostgresNativeTypes.planarSpec("polygon").shape()).isEqualTo(GeometryValue.Shape.PLANAR_POLYGON);
        assertThat(PostgresNativeTypes.planarSpec("bytea")).isNull();
    }

    @Test
    void generationFollowsIdentityAndGeneratedCodes() {
        // An identity code a or d wins whether the generated code is empty or null; s with no
        // identity means computed, and both empty means none.
        assertThat(PostgresNativeTypes.generation("a", "")).isEqualTo(Generation.IDENTITY_ALWAYS);
        assertThat(PostgresNativeTypes.generation("d", null)).isEqualTo(Generation.IDENTITY_BY_DEFAULT);
        assertThat(PostgresNativeTypes.generation("", "s")).isEqualTo(Generation.COMPUTED);
        assertThat(PostgresNativeTypes.generation("", "")).isEqualTo(Generation.NONE);
    }

    @Test
    void logicalFromAColumnFillsOpenLimits() {
        // A size of 12 fills the open length of bit varying.
        LogicalType bits = PostgresNativeTypes.logical("bit varying", ValueType.BIT_STRING, 12, null, null, false,
                null, null);
        assertThat(bits.size()).isEqualTo(12);
        // A list of labels makes the type an enum.
        LogicalType labels = PostgresNativeTypes.logical("mood", ValueType.TEXT, null, null, null, false, true,
                List.of("a", "b"));
        assertThat(labels.kind()).isEqualTo(LogicalType.Kind.ENUM);
        // A domain with precision 8 and scale 2 over a decimal value type stays DECIMAL and keeps
        // those limits.
        LogicalType domain = PostgresNativeTypes.logical("public.price", ValueType.DECIMAL, null, 8, 2, true, null,
                null);
        assertThat(domain.kind()).isEqualTo(LogicalType.Kind.DECIMAL);
        assertThat(domain.precision()).isEqualTo(8);
        // An extension type with value type OTHER is unsupported.
        assertThat(PostgresNativeTypes.logical("public.box3d", ValueType.OTHER, null, null, null, false, null, null)
                .kind()).isEqualTo(LogicalType.Kind.UNSUPPORTED);
        // With false in the argument that was true for the enum call, text comes back with exact
        // false.
        assertThat(PostgresNativeTypes.logical("text", ValueType.TEXT, null, null, null, false, false, null)
                .exact()).isFalse();
    }
}
