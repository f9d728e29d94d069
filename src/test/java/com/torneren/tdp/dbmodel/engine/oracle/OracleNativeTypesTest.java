/*
 * Exercises the Oracle type parser. parse canonicalises declared text; read maps catalog rows and,
 * for user-defined types, a metadata result row; logical builds a type from separate length,
 * precision and scale. It also checks the helpers that splice record, collection and storage-index
 * metadata into catalog SQL at marker comments.
 */
package com.torneren.tdp.dbmodel.engine.oracle;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import com.torneren.tdp.dbmodel.engine.RawColumn;
import com.torneren.tdp.dbmodel.engine.TypeFacts;
import com.torneren.tdp.dbmodel.types.CatalogType;
import com.torneren.tdp.dbmodel.types.CollectionSpec;
import com.torneren.tdp.dbmodel.types.IntervalValue;
import com.torneren.tdp.dbmodel.types.LogicalType;
import com.torneren.tdp.dbmodel.types.LogicalType.Kind;
import com.torneren.tdp.dbmodel.types.ValueType;
import com.torneren.tdp.dbmodel.types.VectorSpec;
import com.torneren.tdp.dbmodel.types.VectorValue;

import java.lang.reflect.Proxy;
import java.math.BigDecimal;
import java.time.Duration;
import java.sql.ResultSet;
import java.util.Map;

import org.junit.jupiter.api.Test;

class OracleNativeTypesTest {

    private static TypeFacts parse(String declared) {
        return OracleNativeTypes.INSTANCE.parse(declared).orElseThrow();
    }

    @Test
    void numbersKeepPrecisionAndScaleInCanonicalForm() {
        assertThat(parse("number(10,2)").declared()).isEqualTo("NUMBER(10,2)");
        // A zero scale is dropped from the canonical form, while a negative scale is kept.
        assertThat(parse("NUMBER(10, 0)").declared()).isEqualTo("NUMBER(10)");
        assertThat(parse("NUMBER(5,-2)").logical().scale()).isEqualTo(-2);
        // An asterisk precision means 38 digits.
        LogicalType star = parse("NUMBER(*,0)").logical();
        assertThat(star.precision()).isEqualTo(38);
        assertThat(star.scale()).isZero();
        // A bare NUMBER has no scale, and INTEGER becomes NUMBER with any precision and scale 0.
        assertThat(parse("NUMBER").logical().scale()).isNull();
        assertThat(parse("INTEGER").declared()).isEqualTo("NUMBER(*,0)");
        // FLOAT precision is given in binary digits and reported in decimal ones, so 10 bits
        // become 4.
        assertThat(parse("FLOAT(10)").logical().precision()).isEqualTo(4);
        assertThat(parse("BINARY_DOUBLE").logical().size()).isEqualTo(53);
        assertThat(parse("NUMBER(10,2)").valueType()).isEqualTo(ValueType.DECIMAL);
    }

    @Test
    void textLengthsCountBytesUnlessCharactersAreNamed() {
        TypeFacts bytes = parse("varchar2(20)");
        // Without a unit the length counts bytes, and the canonical form names BYTE.
        assertThat(bytes.declared()).isEqualTo("VARCHAR2(20 BYTE)");
        assertThat(bytes.logical().bytes()).isTrue();
        assertThat(bytes.length()).isEqualTo(20);
        assertThat(parse("VARCHAR2(20 char)").logical().bytes()).isFalse();
        assertThat(parse("NVARCHAR2(10)").logical().bytes()).isFalse();
        // CHAR without a length is one byte and fixed width.
        LogicalType fixed = parse("CHAR").logical();
        assertThat(fixed.nativeType()).isEqualTo("CHAR(1 BYTE)");
        assertThat(fixed.fixed()).isTrue();
        assertThat(parse("NCLOB").logical().large()).isTrue();
        assertThat(parse("LONG RAW").logical().kind()).isEqualTo(Kind.BINARY);
    }

    @Test
    void temporalTypesKeepDigitsAndZoneHandling() {
        // DATE maps to a timestamp with zero fraction digits.
        assertThat(parse("DATE").logical()).extracting(LogicalType::kind, LogicalType::size)
                .containsExactly(Kind.TIMESTAMP, 0);
        LogicalType zoned = parse("timestamp with time zone").logical();
        // A zoned timestamp defaults to six fraction digits and keeps its offset. Local time zone
        // is still zoned, but stores no offset.
        assertThat(zoned.nativeType()).isEqualTo("TIMESTAMP(6) WITH TIME ZONE");
        assertThat(zoned.offset()).isTrue();
        LogicalType local = parse("TIMESTAMP(3) WITH LOCAL TIME ZONE").logical();
        assertThat(local.kind()).isEqualTo(Kind.TIMESTAMP_TZ);
        assertThat(local.offset()).isFalse();
        assertThat(local.size()).isEqualTo(3);
    }

    @Test
    void intervalsSplitIntoDurationsAndMonthIntervals() {
        // DAY(3) allows 999 days, so the bound is 1000 days less one second, and SECOND(2) sets
        // the size.
        LogicalType days = OracleNativeTypes.durationType("INTERVAL DAY(3) TO SECOND(2)");
        assertThat(days.size()).isEqualTo(2);
        assertThat(days.maxAbsSeconds()).isEqualTo(1_000L * 86_400 - 1);
        LogicalType months = OracleNativeTypes.monthIntervalType("interval year to month");
        // YEAR defaults to two digits in the canonical form.
        assertThat(months.nativeType()).isEqualTo("INTERVAL YEAR(2) TO MONTH");
        assertThat(months.intervalLimits().monthsOnly()).isTrue();
        // YEAR(2) holds 99 years and 11 months either way.
        assertThat(months.holdsInterval(new IntervalValue.Finite(-1199, 0, Duration.ZERO))).isTrue();
        // 1200 months is exactly 100 years, one month past the bound.
        assertThat(months.holdsInterval(new IntervalValue.Finite(1200, 0, Duration.ZERO))).isFalse();
        // durationType throws for a year-to-month interval.
        assertThatThrownBy(() -> OracleNativeTypes.durationType("INTERVAL YEAR(2) TO MONTH"))
                .isInstanceOf(IllegalArgumentException.class);
    }

    @Test
    void vectorsReadDimensionsFormatAndDensity() {
        LogicalType sparse = OracleNativeTypes.vectorType("VECTOR(3, FLOAT32, SPARSE)");
        assertThat(sparse.vectorSpec()).isEqualTo(new VectorSpec(3, VectorValue.Format.FLOAT32, true));
        // The canonical vector text drops the spaces after commas.
        assertThat(sparse.nativeType()).isEqualTo("VECTOR(3,FLOAT32,SPARSE)");
        // A bare VECTOR leaves dimensions and format open and is dense.
        assertThat(parse("VECTOR").declared()).isEqualTo("VECTOR(*,*,DENSE)");
        assertThat(OracleNativeTypes.INSTANCE.parse("VECTOR(3, FLOAT16)")).isEmpty();
    }

    @Test
    void objectTypesAreRecognisedWithOrWithoutOwner() {
        assertThat(parse("MDSYS.SDO_GEOMETRY").logical().kind()).isEqualTo(Kind.GEOMETRY);
        // Known object types are found with or without their owner, and are printed with it.
        assertThat(parse("sdo_geometry").declared()).isEqualTo("MDSYS.SDO_GEOMETRY");
        assertThat(parse("SYS.XMLTYPE").valueType()).isEqualTo(ValueType.XML);
        assertThat(parse("SYS.ANYDATASET").logical().kind()).isEqualTo(Kind.VARIANT_SET);
        assertThat(OracleNativeTypes.catalogType("SYS.DBURITYPE")).isEqualTo(CatalogType.ORACLE_DBURITYPE);
        // catalogType recognises REF to any type, and gives null for a plain VARCHAR2.
        assertThat(OracleNativeTypes.catalogType("REF app.addr_t")).isEqualTo(CatalogType.ORACLE_REF);
        assertThat(OracleNativeTypes.catalogType("VARCHAR2(1)")).isNull();
        assertThat(parse("UROWID").logical().size()).isEqualTo(4_000);
        assertThat(OracleNativeTypes.uriName(CatalogType.ORACLE_FTPURITYPE)).isEqualTo("SYS.FTPURITYPE");
        // uriName throws for ROWID, which has no URI type name.
        assertThatThrownBy(() -> OracleNativeTypes.uriName(CatalogType.ORACLE_ROWID))
                .isInstanceOf(IllegalArgumentException.class);
        // An owned user type keeps its quoted part's case and uppercases the rest, but parse alone
        // leaves it unsupported.
        TypeFacts owned = parse("app.\"Person\"");
        assertThat(owned.declared()).isEqualTo("APP.\"Person\"");
        assertThat(owned.logical().kind()).isEqualTo(Kind.UNSUPPORTED);
        assertThat(owned.valueType()).isEqualTo(ValueType.OTHER);
    }

    @Test
    void malformedDeclarationsDoNotParse() {
        // Each declaration fails for its own reason: a missing length, a bad unit word, precision
        // 39, an unclosed parenthesis, ten fraction digits, a too-long CHAR, a zero RAW, a
        // mismatched interval, an unknown type, or a missing parenthesis.
        for (String bad : new String[] {"", "VARCHAR2", "VARCHAR2(10 BYTES)", "NUMBER(39)", "NUMBER(10",
                "TIMESTAMP(10)", "CHAR(2001)", "RAW(0)", "INTERVAL DAY TO MONTH", "DOUBLE", "NUMBER 10"}) {
            assertThat(OracleNativeTypes.INSTANCE.parse(bad)).as(bad).isEmpty();
        }
    }

    @Test
    void catalogRowsApplyLengthSemanticsAndDeterminism() {
        // The C flag makes the character length 10 count rather than the byte length 40, and the
        // BINARY_CI collation makes comparisons inexact.
        TypeFacts chars = OracleNativeTypes.INSTANCE.read(new RawColumn("VARCHAR2", null, null, 10L, 40L, "C",
                null, null, "BINARY_CI", null, null, false, false));
        assertThat(chars.declared()).isEqualTo("VARCHAR2(10 CHAR)");
        assertThat(chars.logical().exact()).isFalse();
        // A NUMBER with scale 0 and no precision becomes NUMBER(*,0).
        TypeFacts integer = OracleNativeTypes.INSTANCE.read(new RawColumn("NUMBER", null, null, null, 22L, null,
                null, 0, null, null, null, false, null));
        assertThat(integer.declared()).isEqualTo("NUMBER(*,0)");
        // For VECTOR, the column type field carries the dimension, format and density text.
        TypeFacts vector = OracleNativeTypes.INSTANCE.read(new RawColumn("VECTOR", null, "5, INT8, DENSE", null,
                null, null, null, null, null, null, null, false, null));
        assertThat(vector.logical().vectorSpec().dimensions()).isEqualTo(5);
    }

    @Test
    void typedRowsBecomeRecordsCollectionsAndReferences() throws Exception {
        // record_arity marks an object type, giving a record whose size is that arity and whose
        // name gains the owner.
        var record = read("PERSON_T", Map.of("record_arity", BigDecimal.valueOf(3)));
        assertThat(record.logical()).extracting(LogicalType::kind, LogicalType::size, LogicalType::nativeType)
                .containsExactly(Kind.RECORD, 3, "APP.PERSON_T");
        assertThat(record.valueType()).isEqualTo(ValueType.RECORD);

        // Collection metadata with a varchar element becomes a VARRAY spec with limit 10 and
        // length 20, counted in characters.
        var names = read("NAMES_T", Map.of("coll_form", "VARYING ARRAY", "coll_limit", BigDecimal.TEN,
                "coll_element", "VARCHAR2", "coll_length", BigDecimal.valueOf(20), "coll_char_used", "C"));
        assertThat(names.logical().collectionSpec()).isEqualTo(new CollectionSpec(CollectionSpec.Form.VARRAY,
                CollectionSpec.Element.VARCHAR, 10, null, null, 20, CollectionSpec.LengthUnit.CHAR));

        // A nested table of an object type is not supported.
        var objects = read("PEOPLE_T", Map.of("coll_form", "TABLE", "coll_element", "PERSON_T"));
        assertThat(objects.logical().kind()).isEqualTo(Kind.UNSUPPORTED);

        // The REF modifier wins over the record arity.
        var ref = read("ADDR_T", Map.of("data_type_mod", "REF", "record_arity", BigDecimal.TWO));
        assertThat(ref.declared()).isEqualTo("REF APP.ADDR_T");
        assertThat(ref.logical().catalogType()).isEqualTo(CatalogType.ORACLE_REF);

        // A URI subtype stays unsupported even with a record arity.
        var uri = read("MY_URI_T", Map.of("uri_subtype", BigDecimal.ONE, "record_arity", BigDecimal.ONE));
        assertThat(uri.logical().kind()).isEqualTo(Kind.UNSUPPORTED);
    }

    @Test
    void bareNativeTypesTakeTheColumnShape() {
        // The BINARY collation makes the text exact, and precision and scale are written into the
        // native name.
        LogicalType text = OracleNativeTypes.logical("VARCHAR2", ValueType.TEXT, 12, null, null, "BINARY", null);
        assertThat(text).extracting(LogicalType::size, LogicalType::exact).containsExactly(12, true);
        assertThat(OracleNativeTypes.logical("NUMBER", ValueType.DECIMAL, null, 8, 2, null, null).nativeType())
                .isEqualTo("NUMBER(8,2)");
        assertThat(OracleNativeTypes.logical("APP.PERSON_T", ValueType.RECORD, null, null, null, null, null).kind())
                .isEqualTo(Kind.RECORD);
    }

    @Test
    void queryMetadataFillsDirectivesUnderTheUntypedLabels() {
        // The input SQL holds both collection marker comments and the scope placeholder that the
        // helpers look for.
        String sql = "select c.column_name,\n/* collection metadata */\nc.data_type from all_tab_cols c\n"
                + "/* collection join */\nwhere tdp_column_scope";
        // Record metadata is inserted first, and its columns must still precede the collection
        // ones after both rewrites.
        String typed = OracleCollectionTypes.withMetadata(OracleRecordTypes.withMetadata(sql));
        assertThat(typed).doesNotContain("/* collection").contains("as record_arity", "as coll_form",
                "as coll_charset", "as data_type_mod", "join all_coll_types", "tdp_column_scope");
        assertThat(typed.indexOf("record_arity")).isLessThan(typed.indexOf("coll_form"));
        assertThat(OracleNativeTypes.customUriSubtypesSql()).contains("URITYPE", "c.data_type_owner");
    }

    @Test
    void storageIndexExclusionFollowsTheQueryAlias() {
        // The exclusion joins on the alias of the queried view, i for indexes and c for
        // constraints, and leaves other markers and placeholders intact.
        String indexes = OracleStorageKeys.excludeFrom(
                "select i.index_name from all_indexes i where 1 = 1 /* exclude storage indexes */ /* mode fields */");
        assertThat(indexes).contains("tdp_sk.index_owner = i.owner", "/* mode fields */")
                .doesNotContain("/* exclude storage indexes */");
        String constraints = OracleStorageKeys.excludeFrom(
                "select c.constraint_name from all_constraints c where c.constraint_type in ({types})"
                        + " /* exclude storage indexes */");
        assertThat(constraints).contains("tdp_sk.index_name = c.index_name", "{types}");
        // SQL without the marker comment is refused.
        assertThatThrownBy(() -> OracleStorageKeys.excludeFrom("select 1 from dual"))
                .isInstanceOf(IllegalArgumentException.class);
    }

    /** A typed column owned by APP, read from a row holding only the given metadata fields. */
    private static TypeFacts read(String type, Map<String, Object> fields) throws Exception {
        // A dynamic proxy implements ResultSet, answering only the string and decimal getters from
        // the map, with null for absent keys, and failing on any other call.
        ResultSet row = (ResultSet) Proxy.newProxyInstance(ResultSet.class.getClassLoader(),
                new Class<?>[] {ResultSet.class}, (proxy, method, args) -> switch (method.getName()) {
                    case "getString", "getBigDecimal" -> fields.get(args[0]);
                    default -> throw new UnsupportedOperationException(method.getName());
                });
        // The owner is APP and the other column fields are empty, so the typed row decides the
        // result.
        return OracleNativeTypes.INSTANCE.read(new RawColumn(type, "APP", null, null, null, null, null, null, null,
                null, null, false, null), row);
    }
}
