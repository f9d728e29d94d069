/*
 * Exercises MySqlDialect and MySqlConnector without a database. It covers native type mapping for
 * integers, decimals, text, binary, time, geometry and UUIDs, literal and default rendering, and
 * the foreign key and comment rules. Each assertion pins one input to the exact SQL text or error
 * code it must produce. The connector checks pass a null session, which proves that each rejection
 * happens before any statement runs.
 */
package com.torneren.tdp.provisioner.connector.mysql;

import com.torneren.tdp.dbmodel.types.DefaultValue;
import com.torneren.tdp.dbmodel.types.Generation;
import com.torneren.tdp.dbmodel.types.GeometrySpec;
import com.torneren.tdp.dbmodel.types.GeometryValue;
import com.torneren.tdp.dbmodel.types.LogicalType;
import com.torneren.tdp.dbmodel.types.QualifiedName;
import com.torneren.tdp.provisioner.connector.innodb.InnoDbConnector;
import com.torneren.tdp.provisioner.spi.ConnectorException;
import com.torneren.tdp.provisioner.spi.ErrorCode;
import com.torneren.tdp.provisioner.spi.target.SequenceRef;
import com.torneren.tdp.provisioner.spi.types.ColumnDefinition;
import com.torneren.tdp.provisioner.spi.types.TableDefinition;

import java.math.BigInteger;
import java.util.List;

import org.junit.jupiter.api.Test;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

/** MySQL type mapping, DDL and counter rules, and the InnoDB rules they rest on, that need no server. */
class MySqlRulesTest {

    private static final MySqlDialect MYSQL = MySqlDialect.INSTANCE;
    private static final QualifiedName TABLE = QualifiedName.of("app", "t");

    /**
     * The boolean is the dialect's indexed flag, and setting it changes the result, for example
     * turning a geometry into varbinary(3072).
     */
    private static String sql(LogicalType type, boolean indexed) {
        return MYSQL.nativeType(type, indexed).sql();
    }

    /**
     * Passes only if the call throws a ConnectorException whose code equals the expected one, so
     * any other exception type fails.
     */
    private static void fails(Runnable call, ErrorCode code) {
        assertThatThrownBy(call::run)
                .isInstanceOfSatisfying(ConnectorException.class, e -> assertThat(e.code()).isEqualTo(code));
    }

    @Test
    void uuidsAreExactTextAndSequencesDoNotExist() {
        var uuid = MYSQL.nativeType(LogicalType.of(LogicalType.Kind.UUID, "uuid"), false);
        assertThat(uuid.sql()).isEqualTo("char(36)");
        assertThat(uuid.exact()).isTrue();
        assertThat(MYSQL.binaryCollation()).isEqualTo("utf8mb4_0900_bin");
        assertThat(MYSQL.sequences()).isFalse();
        // MySQL reports no sequence support, and a request to create a sequence is refused with
        // UNSUPPORTED instead of producing DDL.
        fails(() -> MYSQL.createSequence(new TableDefinition.Sequence(TABLE, BigInteger.ONE, 1)),
                ErrorCode.UNSUPPORTED);
    }

    @Test
    void geometriesKeepTheirSridOnlyFromTheMySqlRegistry() {
        var mysql = LogicalType.geometry(new GeometrySpec(GeometryValue.Shape.POINT,
                GeometryValue.Registry.MYSQL, 4326L), "point");
        // An SRID from the MySQL registry is kept in the column type, but an indexed column takes
        // varbinary(3072) instead.
        assertThat(sql(mysql, false)).isEqualTo("point SRID 4326");
        assertThat(sql(mysql, true)).isEqualTo("varbinary(3072)");
        var mariadb = LogicalType.geometry(new GeometrySpec(GeometryValue.Shape.POINT,
                GeometryValue.Registry.MARIADB, 4326L), "point");
        // A nonzero SRID from the MariaDB registry is not carried over, so the column becomes
        // longblob. SRID 0 is kept even from that registry, as the polygon case shows.
        assertThat(sql(mariadb, false)).isEqualTo("longblob");
        var planar = LogicalType.geometry(new GeometrySpec(GeometryValue.Shape.POLYGON,
                GeometryValue.Registry.MARIADB, 0L), "polygon");
        assertThat(sql(planar, false)).isEqualTo("polygon SRID 0");
    }

    @Test
    void numbersTakeTheNarrowestInnoDbType() {
        // 20 bits fit in mediumint, and a 32-bit integer with the flag set becomes int unsigned.
        assertThat(sql(LogicalType.integer(20, false, "x"), false)).isEqualTo("mediumint");
        assertThat(sql(LogicalType.integer(32, true, "x"), false)).isEqualTo("int unsigned");
        // Whole decimals that fit a bigint become integers; a negative scale adds whole digits.
        assertThat(sql(LogicalType.decimal(5, -2, "x"), false)).isEqualTo("int");
        // 19 digits can exceed the bigint range, so this value stays a decimal.
        assertThat(sql(LogicalType.decimal(19, 0, "x"), false)).isEqualTo("decimal(19,0)");
        // With precision capped at 65, the 60 whole digits of decimal(70,10) are kept and the
        // fraction shrinks from 10 to 5. Unsigned survives the cap, and a missing precision and
        // scale gives decimal(65,30).
        assertThat(sql(LogicalType.decimal(70, 10, "x"), false)).isEqualTo("decimal(65,5)");
        assertThat(sql(LogicalType.decimal(100, 0, true, "x"), false)).isEqualTo("decimal(65,0) unsigned");
        assertThat(sql(LogicalType.decimal(null, null, "x"), false)).isEqualTo("decimal(65,30)");
        assertThat(sql(LogicalType.floating(24, "x"), false)).isEqualTo("float");
        assertThat(sql(LogicalType.floating(53, "x"), false)).isEqualTo("double");
    }

    @Test
    void textBinaryAndTimeFitTheirLimits() {
        // An indexed text of unknown length becomes varchar(768), because 768 four-byte utf8mb4
        // characters are 3072 bytes. That is the same byte count the indexed binary case gets as
        // varbinary(3072).
        assertThat(sql(LogicalType.text(null, false, true, false, null, "x"), true)).isEqualTo("varchar(768)");
        assertThat(sql(LogicalType.text(20_000, false, false, false, null, "x"), false)).isEqualTo("longtext");
        // With the second flag set, length 10 stays char(10) while length 300 falls back to
        // varchar(300).
        assertThat(sql(LogicalType.text(300, true, false, false, null, "x"), false)).isEqualTo("varchar(300)");
        assertThat(sql(LogicalType.text(10, true, false, false, null, "x"), false)).isEqualTo("char(10)");
        assertThat(sql(LogicalType.binary(null, false, true, "x"), true)).isEqualTo("varbinary(3072)");
        assertThat(sql(LogicalType.binary(70_000, false, false, "x"), false)).isEqualTo("longblob");
        // Fractional seconds are clamped to 6 digits, so 9 becomes datetime(6), and a precision of
        // 0 drops the parentheses.
        assertThat(sql(LogicalType.temporal(LogicalType.Kind.TIMESTAMP, 9, "x"), false)).isEqualTo("datetime(6)");
        assertThat(sql(LogicalType.temporal(LogicalType.Kind.TIMESTAMP, 0, "x"), false)).isEqualTo("datetime");
        assertThat(sql(LogicalType.of(LogicalType.Kind.XML, "xml"), false)).isEqualTo("longtext");
    }

    @Test
    void literalsDefaultsAndForeignKeyRules() {
        // Inside the single quotes the quote is doubled, the backslash is doubled and the NUL
        // character is written as \0.
        assertThat(MYSQL.literalText("a'b\\c\0")).isEqualTo("'a''b\\\\c\\0'");
        var text = LogicalType.text(10, false, false, false, null, "varchar(10)");
        // The logical type is varchar(10) but the native type is longtext, and the native type is
        // what forces the expression default below.
        var column = new ColumnDefinition("c", text, "longtext", true, Generation.NONE,
                DefaultValue.of(DefaultValue.Kind.TEXT, "x"), ColumnDefinition.Check.NONE, null);
        // A text default on a longtext column must be an expression.
        assertThat(MYSQL.addColumn(TABLE, column))
                .containsExactly("ALTER TABLE `app`.`t` ADD COLUMN `c` longtext DEFAULT ('x')");
        // For a boolean column the text default yes renders as 1, while the number default 2 has
        // no rendering and yields null.
        assertThat(MYSQL.defaultSql(DefaultValue.of(DefaultValue.Kind.TEXT, "yes"), LogicalType.bool("tinyint(1)")))
                .isEqualTo("1");
        assertThat(MYSQL.defaultSql(DefaultValue.of(DefaultValue.Kind.NUMBER, "2"), LogicalType.bool("tinyint(1)")))
                .isNull();

        // Delete rules are matched after trimming and without regard to case. SET DEFAULT is not
        // accepted, and a key that uses it is refused with UNSUPPORTED.
        assertThat(MYSQL.deleteRule(" set null ")).isTrue();
        assertThat(MYSQL.deleteRule("SET DEFAULT")).isFalse();
        var key = new TableDefinition.ForeignKey("fk", List.of("p"), QualifiedName.of("app", "p"),
                List.of("id"), "cascade", null, false, false);
        // The lowercase rule comes out in upper case, and the null update rule adds no ON UPDATE
        // clause.
        assertThat(MYSQL.addForeignKey(TABLE, key)).isEqualTo(
                "ALTER TABLE `app`.`t` ADD CONSTRAINT `fk` FOREIGN KEY (`p`) REFERENCES `app`.`p` (`id`) ON DELETE CASCADE");
        fails(() -> MYSQL.addForeignKey(TABLE, new TableDefinition.ForeignKey("fk", List.of("p"),
                QualifiedName.of("app", "p"), List.of("id"), "SET DEFAULT", null, false, false)), ErrorCode.UNSUPPORTED);
        // The comment limit counts code points. 1,025 ASCII characters fail, yet 1,024 emoji pass,
        // although they are 2,048 UTF-16 chars and 4,096 UTF-8 bytes.
        assertThat(MYSQL.acceptsComment("x".repeat(1_025), false)).isFalse();
        assertThat(MYSQL.acceptsComment("😀".repeat(1_024), false)).isTrue();
    }

    @Test
    void versionsAndCountersAreCheckedBeforeAnyQuery() {
        var connector = new MySqlConnector();
        // MySQL 8 is accepted, while MySQL 5 and MariaDB 11 are not.
        assertThat(connector.supports("MySQL", 8)).isTrue();
        assertThat(connector.supports("MySQL", 5)).isFalse();
        assertThat(connector.supports("MariaDB", 11)).isFalse();
        // The major version is read from the start of the string: 8.4.2-commercial gives 8, and v8
        // gives 0 because it starts with a letter.
        assertThat(InnoDbConnector.major("8.4.2-commercial")).isEqualTo(8);
        assertThat(InnoDbConnector.major("v8")).isZero();

        // The session is null, so both failures must come from checks made before any query: a
        // named sequence is UNSUPPORTED, and a negative counter value is VALUE_OUT_OF_RANGE.
        fails(() -> connector.sequence(null, SequenceRef.sequence(QualifiedName.of("app", "s"))),
                ErrorCode.UNSUPPORTED);
        fails(() -> connector.setSequence(null, SequenceRef.column(TABLE, "id"), BigInteger.valueOf(-1)),
                ErrorCode.VALUE_OUT_OF_RANGE);
    }
}
