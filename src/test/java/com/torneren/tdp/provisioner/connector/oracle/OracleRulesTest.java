/*
 * Exercises OracleDialect, OracleValues, OracleTypes and OracleRenderer without a database. Two
 * dialects that differ only in their first constructor argument, 19 against 23, show which
 * mappings depend on the release: boolean and JSON become native types only on 23. The other tests
 * pin decimal clamping, the fallbacks for keys and long text or binary values, float and timestamp
 * limits, the year range of masked DATE values, and identifier quoting.
 */
package com.torneren.tdp.provisioner.connector.oracle;

import com.torneren.tdp.dbmodel.types.Generation;
import com.torneren.tdp.dbmodel.types.LogicalType;
import com.torneren.tdp.dbmodel.types.QualifiedName;
import com.torneren.tdp.dbmodel.types.ValueType;
import com.torneren.tdp.provisioner.spi.ConnectorException;
import com.torneren.tdp.provisioner.spi.ErrorCode;
import com.torneren.tdp.provisioner.spi.model.ColumnShape;
import com.torneren.tdp.provisioner.spi.types.ColumnDefinition;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;

import org.junit.jupiter.api.Test;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

/** Oracle type mapping, value and naming rules that need no server. */
class OracleRulesTest {

    private static final OracleDialect ORACLE_19 = new OracleDialect(19, 128, "USERS", "AL32UTF8");
    private static final OracleDialect ORACLE_23 = new OracleDialect(23, 128, "USERS", "AL32UTF8");

    /**
     * The boolean is the key flag, and setting it turns long text and binary into VARCHAR2 and RAW
     * instead of CLOB and BLOB.
     */
    private static String sql(OracleDialect dialect, LogicalType type, boolean key) {
        return dialect.nativeType(type, key).sql();
    }

    @Test
    void decimalsKeepTheirIntegerDigitsWithinThirtyEight() {
        assertThat(sql(ORACLE_19, LogicalType.decimal(10, 2, "x"), false)).isEqualTo("NUMBER(10,2)");
        // A negative scale becomes integer digits.
        assertThat(sql(ORACLE_19, LogicalType.decimal(5, -2, "x"), false)).isEqualTo("NUMBER(7)");
        // 30 integer digits stay, the fraction shrinks to 8.
        assertThat(sql(ORACLE_19, LogicalType.decimal(40, 10, "x"), false)).isEqualTo("NUMBER(38,8)");
        // decimal(50,5) has 45 integer digits, more than 38, so the fraction is dropped and the
        // type becomes NUMBER(38). A missing precision renders as *, and a missing scale leaves a
        // bare NUMBER.
        assertThat(sql(ORACLE_19, LogicalType.decimal(50, 5, "x"), false)).isEqualTo("NUMBER(38)");
        assertThat(sql(ORACLE_19, LogicalType.decimal(null, 3, "x"), false)).isEqualTo("NUMBER(*,3)");
        assertThat(sql(ORACLE_19, LogicalType.decimal(12, null, "x"), false)).isEqualTo("NUMBER");
    }

    @Test
    void textFallsFromBytesToCharactersToClobButKeysStayVarchar() {
        // Length 100 with the fourth flag set is sized in bytes, and 800 without it is sized in
        // characters. Length 5000 becomes CLOB unless the column is a key, in which case it is
        // clamped to VARCHAR2(4000 CHAR).
        assertThat(sql(ORACLE_19, LogicalType.text(100, false, false, true, true, "x"), false))
                .isEqualTo("VARCHAR2(100 BYTE)");
        assertThat(sql(ORACLE_19, LogicalType.text(10, true, false, false, true, "x"), false))
                .isEqualTo("CHAR(10 CHAR)");
        assertThat(sql(ORACLE_19, LogicalType.text(800, false, false, false, true, "x"), false))
                .isEqualTo("VARCHAR2(800 CHAR)");
        assertThat(sql(ORACLE_19, LogicalType.text(5000, false, false, true, true, "x"), false))
                .isEqualTo("CLOB");
        assertThat(sql(ORACLE_19, LogicalType.text(5000, false, false, true, true, "x"), true))
                .isEqualTo("VARCHAR2(4000 CHAR)");
        // A binary key is clamped to RAW(2000), and the same length outside a key becomes BLOB.
        assertThat(sql(ORACLE_19, LogicalType.binary(5000, false, false, "x"), true)).isEqualTo("RAW(2000)");
        assertThat(sql(ORACLE_19, LogicalType.binary(5000, false, false, "x"), false)).isEqualTo("BLOB");
    }

    @Test
    void releaseTwentyThreeHasNativeBooleanAndJson() {
        var bool = ORACLE_19.nativeType(LogicalType.bool("boolean"), false);
        // On release 19 a boolean is NUMBER(1) with a BOOLEAN check attached, while release 23
        // uses the native BOOLEAN type.
        assertThat(bool.sql()).isEqualTo("NUMBER(1)");
        assertThat(bool.check()).isEqualTo(ColumnDefinition.Check.BOOLEAN);
        assertThat(sql(ORACLE_23, LogicalType.bool("boolean"), false)).isEqualTo("BOOLEAN");

        var json = LogicalType.of(LogicalType.Kind.JSON, "json");
        assertThat(ORACLE_19.nativeType(json, false).sql()).isEqualTo("CLOB");
        assertThat(ORACLE_19.nativeType(json, false).check()).isEqualTo(ColumnDefinition.Check.NONE);
        assertThat(ORACLE_23.nativeType(json, false).sql()).isEqualTo("JSON");
        // On 23 a JSON key does not use the JSON type: it becomes VARCHAR2(4000 CHAR) with a JSON
        // check. On 19, JSON is a CLOB with no check.
        var key = ORACLE_23.nativeType(json, true);
        assertThat(key.sql()).isEqualTo("VARCHAR2(4000 CHAR)");
        assertThat(key.check()).isEqualTo(ColumnDefinition.Check.JSON);
    }

    @Test
    void floatsSplitAtTwentyFourBitsAndFractionsClampAtNine() {
        // 24 bits maps to BINARY_FLOAT and 25 already needs BINARY_DOUBLE, while a timestamp
        // precision of 12 is clamped to 9.
        assertThat(sql(ORACLE_19, LogicalType.floating(24, "x"), false)).isEqualTo("BINARY_FLOAT");
        assertThat(sql(ORACLE_19, LogicalType.floating(25, "x"), false)).isEqualTo("BINARY_DOUBLE");
        assertThat(sql(ORACLE_19, LogicalType.temporal(LogicalType.Kind.TIMESTAMP, 12, "x"), false))
                .isEqualTo("TIMESTAMP(9)");
        assertThat(sql(ORACLE_19, LogicalType.timestampTz(3, true, "x"), false))
                .isEqualTo("TIMESTAMP(3) WITH TIME ZONE");
    }

    @Test
    void maskedDatesMustStayWithinOracleYears() {
        var column = new ColumnShape("D", ValueType.TIMESTAMP, "DATE", true, Generation.NONE,
                null, null, null);
        // Java numbers years with 0 as 1 BC, so -4711 is 4712 BC. The accepted range runs from
        // -4711-01-01 to 9999-12-31, and the two rejected values lie one day past either end.
        OracleValues.checkMaskedValue(column, LocalDate.of(9999, 12, 31));
        OracleValues.checkMaskedValue(column, LocalDate.of(-4711, 1, 1));
        // A LocalTime carries no year, and it passes the check.
        OracleValues.checkMaskedValue(column, LocalTime.NOON);
        assertThatThrownBy(() -> OracleValues.checkMaskedValue(column,
                LocalDateTime.of(10_000, 1, 1, 0, 0)))
                .isInstanceOfSatisfying(ConnectorException.class,
                        e -> assertThat(e.code()).isEqualTo(ErrorCode.VALUE_OUT_OF_RANGE));
        assertThatThrownBy(() -> OracleValues.checkMaskedValue(column, LocalDate.of(-4712, 12, 31)))
                .isInstanceOf(ConnectorException.class);
    }

    @Test
    void typeNamesAndIdentifiers() {
        // NVARCHAR2 counts as national and VARCHAR2 does not. The XML test accepts the
        // schema-qualified, mixed-case sys.XmlType but rejects XMLTYPE2.
        assertThat(OracleTypes.national("NVARCHAR2(20)")).isTrue();
        assertThat(OracleTypes.national("VARCHAR2(20)")).isFalse();
        assertThat(OracleTypes.xml("sys.XmlType")).isTrue();
        assertThat(OracleTypes.xml("XMLTYPE2")).isFalse();
        // Both parts of the name are quoted, and the double quote embedded in the table name is
        // doubled.
        assertThat(OracleRenderer.table(QualifiedName.of("HR", "my\"table")))
                .isEqualTo("\"HR\".\"my\"\"table\"");
        // The rendered conversion applies both a regexp_like test and to_number to the trimmed
        // expression.
        assertThat(OracleRenderer.toInteger("x")).contains("regexp_like(trim(x)", "to_number(trim(x))");
    }
}
