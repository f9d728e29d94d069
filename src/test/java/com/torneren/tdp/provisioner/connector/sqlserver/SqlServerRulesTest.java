/*
 * Exercises SQL Server logic that needs no server. It covers SqlServerDialect's mapping from
 * logical types to native type text, its literal, default, foreign key and sequence rendering,
 * SqlServerValues.check's per-column value validation, and SqlServerRenderer's select, count and
 * check statements with their bound parameters. The two dialects differ only in the first
 * DialectFacts value, 16 or 17, which is what switches JSON handling. Columns are built by parsing
 * a declared type with the shared sqlserver engine model, so the value checks see the same type
 * facts the catalog would produce. Rejections are asserted by ConnectorException error code, never
 * by message.
 */
package com.torneren.tdp.provisioner.connector.sqlserver;

import com.torneren.tdp.dbmodel.engine.EngineModels;
import com.torneren.tdp.dbmodel.engine.TypeFacts;
import com.torneren.tdp.dbmodel.types.DefaultValue;
import com.torneren.tdp.dbmodel.types.Generation;
import com.torneren.tdp.dbmodel.types.LogicalType;
import com.torneren.tdp.dbmodel.types.QualifiedName;
import com.torneren.tdp.provisioner.spi.ConnectorException;
import com.torneren.tdp.provisioner.spi.ErrorCode;
import com.torneren.tdp.provisioner.spi.model.ColumnSemantics;
import com.torneren.tdp.provisioner.spi.model.ColumnShape;
import com.torneren.tdp.provisioner.spi.model.TableShape;
import com.torneren.tdp.provisioner.spi.query.Filter;
import com.torneren.tdp.provisioner.spi.query.Order;
import com.torneren.tdp.provisioner.spi.query.PerParentLimit;
import com.torneren.tdp.provisioner.spi.query.Query;
import com.torneren.tdp.provisioner.spi.types.ColumnDefinition;
import com.torneren.tdp.provisioner.spi.types.DialectFacts;
import com.torneren.tdp.provisioner.spi.types.TableDefinition;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.util.List;

import org.junit.jupiter.api.Test;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

/** SQL Server type mapping, value checks and statement rendering that need no server. */
class SqlServerRulesTest {

    /**
     * The two dialects share 128 and "dbo" and differ only in the first DialectFacts value. The
     * JSON test shows that 17 enables the native json type and 16 does not.
     */
    private static final SqlServerDialect SQL_2022 = new SqlServerDialect(new DialectFacts(16, 128, "dbo"));
    private static final SqlServerDialect SQL_2025 = new SqlServerDialect(new DialectFacts(17, 128, "dbo"));
    private static final QualifiedName TABLE = QualifiedName.of("dbo", "t");

    /**
     * Returns the native type text on the 16 dialect. Passing key as true asks for the form usable
     * in an index key, which caps text and binary lengths.
     */
    private static String sql(LogicalType type, boolean key) {
        return SQL_2022.nativeType(type, key).sql();
    }

    /** A column as the catalog would read it from its declaration. */
    private static ColumnShape column(String name, String declared, String characterSet) {
        // Parses the declaration the way the catalog would. orElseThrow fails the test at once if
        // a declaration used here does not parse.
        TypeFacts facts = EngineModels.of("sqlserver").types().parse(declared).orElseThrow();
        // Every flag and optional part is fixed for all columns; only the character set varies.
        // The text tests show it decides how varchar lengths are counted in bytes.
        return new ColumnShape(name, facts.valueType(), facts.declared(), true, Generation.NONE,
                null, null, null, null,
                new ColumnSemantics(null, true, null, null, false, characterSet, true),
                facts.logical());
    }

    /**
     * Passes only if check throws a ConnectorException carrying exactly this code; any other
     * exception type fails the assertion.
     */
    private static void rejects(ColumnShape column, Object value, ErrorCode code) {
        assertThatThrownBy(() -> SqlServerValues.check(column, value))
                .isInstanceOfSatisfying(ConnectorException.class, e -> assertThat(e.code()).isEqualTo(code));
    }

    @Test
    void integersTakeTheNarrowestTypeThatHoldsTheirRange() {
        // The boolean selects the unsigned range: an unsigned 8-bit value runs from 0 to 255,
        // which is exactly tinyint.
        assertThat(sql(LogicalType.integer(8, true, "x"), false)).isEqualTo("tinyint");
        // tinyint holds no negatives, so a signed byte needs smallint.
        assertThat(sql(LogicalType.integer(8, false, "x"), false)).isEqualTo("smallint");
        // An unsigned 32-bit value reaches 4294967295, past int's maximum of 2147483647, so it
        // takes bigint.
        assertThat(sql(LogicalType.integer(32, true, "x"), false)).isEqualTo("bigint");
        // An unsigned 64-bit value reaches 18446744073709551615, which has 20 digits and exceeds
        // bigint, so it becomes decimal(20,0).
        assertThat(sql(LogicalType.integer(64, true, "x"), false)).isEqualTo("decimal(20,0)");
        // A scale of -2 rounds to hundreds. SQL Server has no negative scale, so the 5 digits plus
        // 2 implied zeros become decimal(7,0).
        assertThat(sql(LogicalType.decimal(5, -2, "x"), false)).isEqualTo("decimal(7,0)");
        // Precision and scale are both clamped to SQL Server's limit of 38.
        assertThat(sql(LogicalType.decimal(40, 50, "x"), false)).isEqualTo("decimal(38,38)");
        // A decimal with no declared precision or scale gets decimal(38,12).
        assertThat(sql(LogicalType.decimal(null, null, "x"), false)).isEqualTo("decimal(38,12)");
        // A float precision of up to 24 bits maps to real, and 25 or more maps to float, following
        // SQL Server's own split.
        assertThat(sql(LogicalType.floating(24, "x"), false)).isEqualTo("real");
        assertThat(sql(LogicalType.floating(25, "x"), false)).isEqualTo("float");
    }

    @Test
    void textAndBinaryFitTheKeyLimitOrGrowToMax() {
        // nvarchar(n) allows at most 4000 characters, so a length of 5000 outside a key becomes
        // max.
        assertThat(sql(LogicalType.text(5000, false, false, false, null, "x"), false)).isEqualTo("nvarchar(max)");
        // In a key, text is capped at 450 characters, which is 900 bytes in UTF-16. The cap
        // applies to a longer declared length and to no length alike.
        assertThat(sql(LogicalType.text(600, false, false, false, null, "x"), true)).isEqualTo("nvarchar(450)");
        assertThat(sql(LogicalType.text(null, false, true, false, null, "x"), true)).isEqualTo("nvarchar(450)");
        assertThat(sql(LogicalType.text(10, true, false, false, null, "x"), false)).isEqualTo("nchar(10)");
        // Binary keys cap at 900 bytes. Outside keys, a length above the 8000-byte limit becomes
        // max, and a fixed length keeps binary(n).
        assertThat(sql(LogicalType.binary(null, false, true, "x"), true)).isEqualTo("varbinary(900)");
        assertThat(sql(LogicalType.binary(9000, false, false, "x"), false)).isEqualTo("varbinary(max)");
        assertThat(sql(LogicalType.binary(16, true, false, "x"), false)).isEqualTo("binary(16)");
        // datetime2 keeps at most 7 fractional digits, so a precision of 9 is lowered to 7.
        assertThat(sql(LogicalType.temporal(LogicalType.Kind.TIMESTAMP, 9, "x"), false)).isEqualTo("datetime2(7)");
        assertThat(sql(LogicalType.timestampTz(3, true, "x"), false)).isEqualTo("datetimeoffset(3)");

        // An enumeration becomes nvarchar sized to its longest label ("off", 3 characters) and is
        // marked with the LABELS check kind.
        var labels = SQL_2022.nativeType(LogicalType.enumeration(List.of("on", "off"), true, "x"), false);
        assertThat(labels.sql()).isEqualTo("nvarchar(3)");
        assertThat(labels.check()).isEqualTo(ColumnDefinition.Check.LABELS);
    }

    @Test
    void jsonIsNativeFromReleaseSeventeenOutsideKeys() {
        var json = LogicalType.of(LogicalType.Kind.JSON, "json");
        // Before version 17, JSON has no native type: it is stored as nvarchar(max), and its
        // logical kind is reported as UNSUPPORTED.
        assertThat(SQL_2022.nativeType(json, false).sql()).isEqualTo("nvarchar(max)");
        assertThat(SQL_2022.nativeType(json, false).logical().kind()).isEqualTo(LogicalType.Kind.UNSUPPORTED);
        assertThat(SQL_2025.nativeType(json, false).sql()).isEqualTo("json");
        // Even on version 17, a key column falls back to nvarchar(max) rather than json.
        assertThat(SQL_2025.nativeType(json, true).sql()).isEqualTo("nvarchar(max)");

        // The string overload tests whether a declared native type can be used, returning empty
        // when it cannot. Here that means json before 17, rowversion, and key types over 450
        // Unicode characters, over 900 bytes or of max length.
        assertThat(SQL_2022.nativeType("json", false)).isEmpty();
        assertThat(SQL_2025.nativeType("json", false)).isPresent();
        assertThat(SQL_2022.nativeType("rowversion", false)).isEmpty();
        assertThat(SQL_2022.nativeType("nvarchar(450)", true)).isPresent();
        assertThat(SQL_2022.nativeType("nvarchar(451)", true)).isEmpty();
        assertThat(SQL_2022.nativeType("varchar(900)", true)).isPresent();
        assertThat(SQL_2022.nativeType("varbinary(max)", true)).isEmpty();
    }

    @Test
    void defaultsLiteralsAndConstraintsRender() {
        // Text literals are N'' Unicode literals with embedded single quotes doubled.
        assertThat(SQL_2022.literalText("it's")).isEqualTo("N'it''s'");
        var timestamp = LogicalType.temporal(LogicalType.Kind.TIMESTAMP, 7, "datetime2(7)");
        // CURRENT_TIMESTAMP follows the column type: sysdatetimeoffset() for a zoned timestamp and
        // sysdatetime() otherwise. A boolean TRUE default renders as 1.
        assertThat(SQL_2022.defaultSql(DefaultValue.of(DefaultValue.Kind.CURRENT_TIMESTAMP, null),
                LogicalType.timestampTz(7, true, "x"))).isEqualTo("sysdatetimeoffset()");
        assertThat(SQL_2022.defaultSql(DefaultValue.of(DefaultValue.Kind.CURRENT_TIMESTAMP, null), timestamp))
                .isEqualTo("sysdatetime()");
        assertThat(SQL_2022.defaultSql(DefaultValue.of(DefaultValue.Kind.BOOLEAN, "TRUE"), timestamp)).isEqualTo("1");
        // A closing bracket inside a name is doubled, so s]q is quoted as [s]]q].
        assertThat(SQL_2022.defaultSql(DefaultValue.next(QualifiedName.of("dbo", "s]q")), timestamp))
                .isEqualTo("next value for [dbo].[s]]q]");

        // RESTRICT and unknown rules become NO ACTION.
        assertThat(SQL_2022.addForeignKey(TABLE, new TableDefinition.ForeignKey("fk", List.of("a"),
                QualifiedName.of("dbo", "p"), List.of("id"), "RESTRICT", "DROP", false, false)))
                .isEqualTo("alter table [dbo].[t] with check add constraint [fk] foreign key ([a])"
                        + " references [dbo].[p] ([id]) on delete NO ACTION on update NO ACTION");

        var seq = QualifiedName.of("dbo", "s");
        // The maxvalue 2^63-1 equals bigint's maximum, so the type stays bigint. Cycle true
        // renders cycle, and a cache of 1 renders as no cache.
        assertThat(SQL_2022.createSequence(new TableDefinition.Sequence(seq, BigInteger.ONE, BigInteger.ONE,
                null, BigInteger.TWO.pow(63).subtract(BigInteger.ONE), true, 1L)))
                .isEqualTo("create sequence [dbo].[s] as bigint start with 1 increment by 1"
                        + " maxvalue 9223372036854775807 cycle no cache");
        // A start of 2^63 is one past bigint's maximum, so the sequence widens to decimal(38,0). A
        // null cycle renders as no cycle, and a cache of 50 is kept.
        assertThat(SQL_2022.createSequence(new TableDefinition.Sequence(seq, BigInteger.TWO.pow(63),
                BigInteger.ONE, null, null, null, 50L)))
                .isEqualTo("create sequence [dbo].[s] as decimal(38,0) start with 9223372036854775808"
                        + " increment by 1 no cycle cache 50");
        // 10^38-1 is the largest 38-digit value and is accepted; -10^38 needs 39 digits and is
        // refused.
        assertThat(SQL_2022.sequenceBound(BigInteger.TEN.pow(38).subtract(BigInteger.ONE))).isTrue();
        assertThat(SQL_2022.sequenceBound(BigInteger.TEN.pow(38).negate())).isFalse();

        // The collation text carries more than a name, so collationClause must throw
        // IllegalArgumentException rather than emit it.
        var collated = new ColumnShape("c", column("c", "varchar(10)", null).type(), "varchar(10)", true,
                Generation.NONE, null, null, null, null,
                new ColumnSemantics("Latin1_General_100_CI_AS; drop", true, null, null, false, null, true));
        assertThatThrownBy(() -> SqlServerDialect.collationClause(collated))
                .isInstanceOf(IllegalArgumentException.class);
    }

    @Test
    void numbersMustFitTheirColumn() {
        // tinyint accepts 0 to 255, so 255 passes while 256 and -1 are out of range. A String is
        // the wrong Java type, which makes it INVALID_VALUE rather than out of range.
        SqlServerValues.check(column("b", "tinyint", null), 255L);
        rejects(column("b", "tinyint", null), 256L, ErrorCode.VALUE_OUT_OF_RANGE);
        rejects(column("b", "tinyint", null), -1L, ErrorCode.VALUE_OUT_OF_RANGE);
        rejects(column("b", "tinyint", null), "1", ErrorCode.INVALID_VALUE);

        // decimal(5,2) leaves 3 integer digits and 2 fraction digits. 123.45 fits, 1234.5 has 4
        // integer digits, and 1.234 has 3 fraction digits, so excess scale is refused rather than
        // rounded.
        var decimal = column("d", "decimal(5,2)", null);
        SqlServerValues.check(decimal, new BigDecimal("123.45"));
        rejects(decimal, new BigDecimal("1234.5"), ErrorCode.VALUE_OUT_OF_RANGE);
        rejects(decimal, new BigDecimal("1.234"), ErrorCode.VALUE_OUT_OF_RANGE);

        // 1e300 is within double range, which is float, but far beyond real's maximum of about
        // 3.4e38. NaN is refused even for float.
        SqlServerValues.check(column("f", "float", null), 1e300);
        rejects(column("f", "real", null), 1e300, ErrorCode.VALUE_OUT_OF_RANGE);
        rejects(column("f", "float", null), Double.NaN, ErrorCode.VALUE_OUT_OF_RANGE);
    }

    @Test
    void textCountsBytesInItsCodePageAndUnitsInUnicode() {
        // In CP1252, é and € take one byte each, so "é€a" is 3 bytes and fits varchar(3), while
        // "abcd" is 4 bytes. 中 has no CP1252 byte at all, which is INVALID_VALUE rather than too
        // long.
        var ansi = column("v", "varchar(3)", "CP1252");
        SqlServerValues.check(ansi, "é€a");
        rejects(ansi, "abcd", ErrorCode.VALUE_OUT_OF_RANGE);
        rejects(ansi, "中", ErrorCode.INVALID_VALUE);
        // Without a known character set only ASCII is accepted.
        rejects(column("v", "varchar(3)", null), "é", ErrorCode.INVALID_VALUE);
        var utf8 = column("v", "varchar(3)", "UTF-8");
        // Under UTF-8 each é takes 2 bytes, so "éé" needs 4 and exceeds varchar(3).
        rejects(utf8, "éé", ErrorCode.VALUE_OUT_OF_RANGE);

        // nvarchar counts UTF-16 units. The emoji is a surrogate pair of 2 units and exactly fills
        // nvarchar(2); "a" plus the emoji needs 3. A lone high surrogate is not valid text.
        var unicode = column("n", "nvarchar(2)", null);
        SqlServerValues.check(unicode, "😀");
        rejects(unicode, "a😀", ErrorCode.VALUE_OUT_OF_RANGE);
        rejects(unicode, "\uD800", ErrorCode.INVALID_VALUE);
        // varbinary(2) takes at most 2 bytes, so a 3-byte array is too long.
        rejects(column("b", "varbinary(2)", null), new byte[3], ErrorCode.VALUE_OUT_OF_RANGE);
    }

    @Test
    void temporalValuesKeepEachTypesRangeAndTicks() {
        // datetime milliseconds only end in 0, 3 or 7, so .123 passes and .125 does not. The type
        // also starts at 1753-01-01, which rules out 1752-12-31.
        var datetime = column("d", "datetime", null);
        SqlServerValues.check(datetime, LocalDateTime.of(2024, 1, 1, 0, 0, 0, 123_000_000));
        rejects(datetime, LocalDateTime.of(2024, 1, 1, 0, 0, 0, 125_000_000), ErrorCode.INVALID_VALUE);
        rejects(datetime, LocalDateTime.of(1752, 12, 31, 0, 0), ErrorCode.INVALID_VALUE);
        // smalldatetime keeps whole minutes and ends on 2079-06-06, so both one extra second and
        // 2079-06-07 are refused.
        var small = column("s", "smalldatetime", null);
        rejects(small, LocalDateTime.of(2024, 1, 1, 0, 0, 1), ErrorCode.INVALID_VALUE);
        rejects(small, LocalDateTime.of(2079, 6, 7, 0, 0), ErrorCode.INVALID_VALUE);
        // datetime2(3) keeps milliseconds, and 1.5 ms has a finer fraction, which is refused
        // rather than truncated.
        rejects(column("d2", "datetime2(3)", null), LocalDateTime.of(2024, 1, 1, 0, 0, 0, 1_500_000),
                ErrorCode.INVALID_VALUE);
        // date begins at year 1, so year 0 is refused.
        rejects(column("d", "date", null), LocalDate.of(0, 1, 1), ErrorCode.INVALID_VALUE);

        // Offsets may reach ±14:00 in whole minutes, so +14:00 passes and an offset with 30
        // seconds does not.
        var offset = column("o", "datetimeoffset(7)", null);
        SqlServerValues.check(offset, OffsetDateTime.of(2024, 1, 1, 0, 0, 0, 0, ZoneOffset.ofHours(14)));
        rejects(offset, OffsetDateTime.of(2024, 1, 1, 0, 0, 0, 0, ZoneOffset.ofHoursMinutesSeconds(1, 0, 30)),
                ErrorCode.INVALID_VALUE);
        // Valid locally, but the UTC instant falls in year 10000.
        rejects(offset, OffsetDateTime.of(9999, 12, 31, 23, 0, 0, 0, ZoneOffset.ofHours(-2)),
                ErrorCode.INVALID_VALUE);
    }

    @Test
    void selectsQuoteNamesAndPlaceTopOrderingAndRanks() {
        // One column already has the name tdp_rank_0, and the per-parent query below is expected
        // to use tdp_rank_1 as its rank alias instead.
        var table = new TableShape(QualifiedName.of("dbo", "t"), List.of(
                column("id", "bigint", null), column("na]me", "nvarchar(20)", null),
                column("tdp_rank_0", "int", null)));
        // A limit becomes top (n), and names are bracketed with ] doubled. Each ordering first
        // sorts on a case that gives null the value 1, so nulls sort as larger than any value:
        // first under desc and last under asc.
        assertThat(SqlServerRenderer.select(new Query(table, List.of("id", "na]me"), Filter.all(), null,
                List.of(Order.desc("id")), 5L, false)).sql())
                .isEqualTo("select top (5) t0.[id], t0.[na]]me] from [dbo].[t] t0 order by"
                        + " case when t0.[id] is null then 1 else 0 end desc, t0.[id] desc");

        // A per-parent limit numbers rows within each partition using row_number in a derived
        // table and keeps ranks up to 3. The outer query reads through alias t1.
        var perParent = SqlServerRenderer.select(new Query(table, List.of("id"), Filter.all(),
                new PerParentLimit(List.of("na]me"), List.of(Order.asc("id")), 3), List.of(), null, false)).sql();
        assertThat(perParent).isEqualTo("select t1.[id] from (select t0.*, row_number() over (partition by"
                + " t0.[na]]me] order by case when t0.[id] is null then 1 else 0 end, t0.[id]) as [tdp_rank_1]"
                + " from [dbo].[t] t0) t1 where t1.[tdp_rank_1] <= 3");

        // With the last Query flag set to true, this renderer refuses the query with UNSUPPORTED.
        assertThatThrownBy(() -> SqlServerRenderer.select(new Query(table, List.of("id"), Filter.all(),
                null, List.of(), null, true)))
                .isInstanceOfSatisfying(ConnectorException.class,
                        e -> assertThat(e.code()).isEqualTo(ErrorCode.UNSUPPORTED));
    }

    @Test
    void filtersBindTheirValuesInPlaceholderOrder() {
        var table = new TableShape(TABLE, List.of(column("id", "bigint", null), column("code", "varchar(10)", null)));
        // A key range is half-open, with the lower bound inclusive and the upper exclusive. Its
        // two values bind in placeholder order, 10 then 20. With both bounds null it only excludes
        // nulls.
        var range = SqlServerRenderer.count(table, new Filter.KeyRange("id", 10L, 20L));
        assertThat(range.sql()).isEqualTo("select count_big(*) from [dbo].[t] t0 where (t0.[id] >= ? and t0.[id] < ?)");
        assertThat(range.parameters()).extracting(SqlServerRenderer.Parameter::value).containsExactly(10L, 20L);
        assertThat(SqlServerRenderer.count(table, new Filter.KeyRange("id", null, null)).sql())
                .endsWith("where t0.[id] is not null");

        // Numeric keys against a text column compare as bigint and bind untyped.
        var keys = SqlServerRenderer.check(table, new Filter.ValueIn(List.of("code", "id"),
                List.of(new Object[] {7L, 1L}, new Object[] {"8", 2L})));
        // Multi-column membership becomes an exists over a values list, one row per key tuple,
        // bound row by row, so the parameters run 7, 1, "8", 2. The text column is trimmed, blanks
        // become null, and try_convert yields null where conversion fails, so non-numeric codes
        // never match.
        assertThat(keys.sql()).isEqualTo("select top (0) 1 from [dbo].[t] t0 where exists (select 1 from"
                + " (values (?, ?), (?, ?)) keys(k0, k1) where try_convert(bigint, nullif(trim(t0.[code]), N''))"
                + " = keys.k0 and t0.[id] = keys.k1)");
        assertThat(keys.parameters()).extracting(SqlServerRenderer.Parameter::value)
                .containsExactly(7L, 1L, "8", 2L);
        // The first key, compared as bigint against the converted text column, binds without a
        // column shape; the second binds with the id column's shape.
        assertThat(keys.parameters().get(0).shape()).isNull();
        assertThat(keys.parameters().get(1).shape()).isNotNull();
        // An empty key list renders as the always-false 1 = 0 rather than an empty values list.
        assertThat(SqlServerRenderer.count(table, new Filter.ValueIn(List.of("id"), List.of())).sql())
                .endsWith("where 1 = 0");
    }
}
