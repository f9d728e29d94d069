/*
 * Exercises the InnoDB type parser in its MySQL and MariaDB variants. parse canonicalises a
 * declaration into type facts, read does the same for a catalog row, and logical fills gaps from
 * separately known sizes and collation. Declarations that must be refused show up as an empty
 * result, and Native is the tokenizer underneath.
 */
package com.torneren.tdp.dbmodel.engine.innodb;

import com.torneren.tdp.dbmodel.engine.RawColumn;
import com.torneren.tdp.dbmodel.engine.TypeFacts;
import com.torneren.tdp.dbmodel.types.GeometryValue;
import com.torneren.tdp.dbmodel.types.LogicalType;
import com.torneren.tdp.dbmodel.types.LogicalType.Kind;
import com.torneren.tdp.dbmodel.types.ValueType;
import org.junit.jupiter.api.Test;

import java.util.List;

import static com.torneren.tdp.dbmodel.engine.innodb.InnoDbNativeTypes.MARIADB;
import static com.torneren.tdp.dbmodel.engine.innodb.InnoDbNativeTypes.MYSQL;
import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

class InnoDbNativeTypesTest {

    /**
     * Unwraps a parse that the test expects to succeed; a refused declaration throws here.
     */
    private static TypeFacts parse(InnoDbNativeTypes types, String declared) {
        return types.parse(declared).orElseThrow();
    }

    /**
     * Builds a catalog row with only the data type, column type, collation and labels set, and
     * every other field null or false.
     */
    private static TypeFacts read(InnoDbNativeTypes types, String dataType, String columnType, String collation,
            List<String> labels) {
        return types.read(new RawColumn(dataType, null, columnType, null, null, null, null, null, collation, null,
                labels, false, null));
    }

    @Test
    void integersKeepTheirDisplayWidthOnlyWhereTheEnginePrintsIt() {
        // MySQL drops the integer display width from the canonical form, while MariaDB keeps it.
        assertThat(parse(MYSQL, "INT(11) UNSIGNED").declared()).isEqualTo("int unsigned");
        assertThat(parse(MARIADB, "int(11) unsigned").declared()).isEqualTo("int(11) unsigned");
        assertThat(parse(MYSQL, "int(5) zerofill").declared()).isEqualTo("int(5) unsigned zerofill");
        var medium = parse(MYSQL, "mediumint unsigned").logical();
        // The size is the bit width, 24 for a medium integer.
        assertThat(medium.size()).isEqualTo(24);
        assertThat(medium.unsigned()).isTrue();
        assertThat(parse(MYSQL, "integer").declared()).isEqualTo("int");
        // Only a signed tinyint(1) is the engines' boolean.
        assertThat(parse(MARIADB, "tinyint(1)").logical().kind()).isEqualTo(Kind.BOOLEAN);
        assertThat(parse(MARIADB, "boolean").declared()).isEqualTo("tinyint(1)");
        // Adding unsigned turns the one-digit tinyint back into an ordinary integer.
        assertThat(parse(MARIADB, "tinyint(1) unsigned").logical().kind()).isEqualTo(Kind.INTEGER);
        // Trailing column constraints and a second integer argument make the declaration invalid
        // rather than being ignored.
        assertThat(MYSQL.parse("int not null")).isEmpty();
        assertThat(MYSQL.parse("int(11,2)")).isEmpty();
    }

    @Test
    void decimalsDefaultToTenDigitsAndLimitTheScalePerEngine() {
        var plain = parse(MYSQL, "numeric");
        // A bare numeric becomes decimal with precision 10 and scale 0.
        assertThat(plain.declared()).isEqualTo("decimal(10,0)");
        assertThat(plain.precision()).isEqualTo(10);
        var money = parse(MYSQL, "decimal(10, 2) unsigned");
        assertThat(money.declared()).isEqualTo("decimal(10,2) unsigned");
        assertThat(money.scale()).isEqualTo(2);
        assertThat(money.valueType()).isEqualTo(ValueType.DECIMAL);
        // MariaDB accepts a scale of 35 but MySQL does not. For MySQL, precision 66 or a scale
        // above the precision also fails.
        assertThat(MARIADB.parse("decimal(40,35)")).isPresent();
        assertThat(MYSQL.parse("decimal(40,35)")).isEmpty();
        assertThat(MYSQL.parse("decimal(66,0)")).isEmpty();
        assertThat(MYSQL.parse("decimal(5,6)")).isEmpty();
    }

    @Test
    void floatPrecisionChoosesSingleOrDouble() {
        assertThat(parse(MYSQL, "float").logical().size()).isEqualTo(24);
        // Float precision above 24 switches to double with size 53, and precision above 53 fails.
        var wide = parse(MYSQL, "float(25)");
        assertThat(wide.declared()).isEqualTo("double");
        assertThat(wide.logical().size()).isEqualTo(53);
        assertThat(parse(MYSQL, "real").declared()).isEqualTo("double");
        assertThat(parse(MYSQL, "double precision unsigned").declared()).isEqualTo("double unsigned");
        assertThat(parse(MYSQL, "float(7,4)").declared()).isEqualTo("float(7,4)");
        assertThat(MYSQL.parse("float(54)")).isEmpty();
    }

    @Test
    void stringsTakeTheirLengthAndExactnessFromTheCollation() {
        var name = read(MYSQL, "varchar", "varchar(20)", "utf8mb4_0900_ai_ci", null);
        assertThat(name.length()).isEqualTo(20);
        // Exactness follows the collation: the ai_ci one is inexact, while the nopad and 0900
        // binary ones are exact.
        assertThat(name.logical().exact()).isFalse();
        assertThat(read(MARIADB, "varchar", "varchar(20)", "utf8mb4_nopad_bin", null).logical().exact()).isTrue();
        assertThat(read(MYSQL, "char", "char(3)", "utf8mb4_0900_bin", null).logical().exact()).isTrue();
        // A PAD SPACE binary collation ignores trailing spaces.
        assertThat(read(MYSQL, "char", "char(3)", "utf8mb4_bin", null).logical().exact()).isFalse();
        // A collate clause in the declaration sets exactness just as a catalog collation does.
        assertThat(parse(MYSQL, "varchar(5) collate utf8mb4_nopad_bin").logical().exact()).isTrue();
        assertThat(parse(MYSQL, "char").declared()).isEqualTo("char(1)");
        assertThat(parse(MYSQL, "character varying(9)").declared()).isEqualTo("varchar(9)");
        assertThat(parse(MYSQL, "varbinary(16)").logical().kind()).isEqualTo(Kind.BINARY);
        // varchar needs a length, char stops before 256, and binary strings take no unsigned
        // attribute.
        assertThat(MYSQL.parse("varchar")).isEmpty();
        assertThat(MYSQL.parse("char(256)")).isEmpty();
        assertThat(MYSQL.parse("varbinary(8) unsigned")).isEmpty();
    }

    @Test
    void textAndBlobTypesAreLargeWithTheirByteCapacity() {
        var text = parse(MARIADB, "text").logical();
        // Here size is the byte capacity, 65,535 for text, while the long variants report null.
        assertThat(text.size()).isEqualTo(65_535);
        assertThat(text.large()).isTrue();
        assertThat(text.bytes()).isTrue();
        assertThat(parse(MARIADB, "longtext").logical().size()).isNull();
        assertThat(parse(MARIADB, "longblob").logical().size()).isNull();
        // text(m) holds m four-byte characters.
        assertThat(parse(MARIADB, "text(60)").declared()).isEqualTo("tinytext");
        // 20000 × 4 = 80000 bytes exceeds text's 65,535, so the result is mediumtext. 60 × 4 = 240
        // bytes stays within tinytext.
        assertThat(parse(MARIADB, "text(20000)").declared()).isEqualTo("mediumtext");
        assertThat(parse(MARIADB, "blob(70000)").declared()).isEqualTo("mediumblob");
        assertThat(parse(MARIADB, "long varbinary").declared()).isEqualTo("mediumblob");
        assertThat(MARIADB.parse("longtext(5)")).isEmpty();
    }

    @Test
    void enumsAndSetsUnescapeTheirLabels() {
        // Inside a label, a doubled quote and a doubled backslash each unescape to one character,
        // while the declared text keeps them escaped.
        var facts = parse(MYSQL, "enum('a''b','c\\\\d','')");
        assertThat(facts.logical().labels()).containsExactly("a'b", "c\\d", "");
        assertThat(facts.declared()).isEqualTo("enum('a''b','c\\\\d','')");
        assertThat(facts.valueType()).isEqualTo(ValueType.TEXT);
        // A comma inside quotes stays in the label, and enumLabels gives null for a set
        // declaration.
        assertThat(InnoDbNativeTypes.enumLabels("enum('x,y', 'z')")).containsExactly("x,y", "z");
        assertThat(InnoDbNativeTypes.enumLabels("set('x')")).isNull();
        assertThat(InnoDbNativeTypes.setLabels("set('r','w','x')")).containsExactly("r", "w", "x");
        assertThat(parse(MYSQL, "set('r','w')").valueType()).isEqualTo(ValueType.SET);
        // Labels read with the column replace the declared ones.
        var read = read(MARIADB, "enum", "enum('a')", "utf8mb4_nopad_bin", List.of("b"));
        assertThat(read.logical().labels()).containsExactly("b");
        assertThat(read.logical().exact()).isTrue();
        // Builds a set of 65 labels, '0' through '64', which parse refuses.
        var many = new StringBuilder("set('0'");
        for (int i = 1; i < 65; i++) {
            many.append(",'").append(i).append('\'');
        }
        assertThat(MYSQL.parse(many.append(')').toString())).isEmpty();
        assertThat(MYSQL.parse("enum()")).isEmpty();
        // Empty label lists and unquoted labels do not parse.
        assertThat(MYSQL.parse("enum(1,2)")).isEmpty();
    }

    @Test
    void temporalTypesKeepUpToSixFractionDigits() {
        var datetime = parse(MYSQL, "datetime(6)").logical();
        // datetime maps to a zoneless timestamp whose size carries the fraction digits, while
        // timestamp is zoned but stores no offset.
        assertThat(datetime.kind()).isEqualTo(Kind.TIMESTAMP);
        assertThat(datetime.size()).isEqualTo(6);
        var timestamp = parse(MYSQL, "timestamp").logical();
        assertThat(timestamp.kind()).isEqualTo(Kind.TIMESTAMP_TZ);
        assertThat(timestamp.offset()).isFalse();
        var time = parse(MARIADB, "time(3)");
        assertThat(time.logical().kind()).isEqualTo(Kind.DURATION);
        // The bound is 838:59:59, that is 838×3600 + 59×60 + 59 = 3,020,399 seconds.
        assertThat(time.logical().maxAbsSeconds()).isEqualTo(3_020_399L);
        assertThat(time.valueType()).isEqualTo(ValueType.DURATION);
        // Zero fraction digits drop out of the canonical form, and only MariaDB keeps a year
        // width.
        assertThat(parse(MARIADB, "datetime(0)").declared()).isEqualTo("datetime");
        assertThat(parse(MARIADB, "year(4)").declared()).isEqualTo("year(4)");
        assertThat(parse(MYSQL, "year(4)").declared()).isEqualTo("year");
        assertThat(MYSQL.parse("datetime(7)")).isEmpty();
        // date takes no fraction digits, and seven or more fail for the other temporal types.
        assertThat(MYSQL.parse("date(1)")).isEmpty();
        // digits reads the fraction count of a temporal declaration, and gives zero for
        // decimal(4,2) rather than its scale.
        assertThat(InnoDbNativeTypes.digits(InnoDbNativeTypes.Native.parse("timestamp(4)"))).isEqualTo(4);
        assertThat(InnoDbNativeTypes.digits(InnoDbNativeTypes.Native.parse("decimal(4,2)"))).isZero();
        assertThat(MARIADB.durationType("time").size()).isZero();
        // durationType refuses datetime with an exception.
        assertThatThrownBy(() -> MARIADB.durationType("datetime")).isInstanceOf(IllegalArgumentException.class);
    }

    @Test
    void typesOfLaterReleasesAndOtherEnginesDoNotParse() {
        // The second argument is a release number: vector needs MySQL 9 and xmltype needs MariaDB
        // 12, and a bare MySQL vector defaults to 2048 dimensions.
        assertThat(MYSQL.parse("vector(3)", 8)).isEmpty();
        assertThat(MYSQL.parse("vector(3)", 9).orElseThrow().logical().vectorSpec().dimensions()).isEqualTo(3);
        assertThat(parse(MYSQL, "vector").declared()).isEqualTo("vector(2048)");
        assertThat(MARIADB.parse("vector")).isEmpty();
        assertThat(MARIADB.parse("vector(3)", 10)).isEmpty();
        assertThat(MARIADB.parse("xmltype", 11)).isEmpty();
        assertThat(MARIADB.parse("xmltype", 12).orElseThrow().logical().kind()).isEqualTo(Kind.XML);
        assertThat(MYSQL.parse("uuid")).isEmpty();
        assertThat(parse(MARIADB, "uuid").logical().kind()).isEqualTo(Kind.UUID);
        assertThat(MYSQL.parse("inet6")).isEmpty();
        assertThat(parse(MARIADB, "inet4").logical().ipStorage().name()).isEqualTo("IPV4_HOST");
        // Moving from release 9 to 8 loses vector entirely, while INT(11) survives in canonical
        // form.
        assertThat(MYSQL.sameEngineDeclaration("vector(3)", 9, 8)).isEmpty();
        assertThat(MYSQL.sameEngineDeclaration("INT(11)", 8, 9)).contains("int");
    }

    @Test
    void geometryColumnsCarryTheirRegistryAndOnlyMySqlAnSrid() {
        // MySQL keeps the SRID clause both in the declared text and in the geometry spec.
        var point = parse(MYSQL, "point SRID 4326");
        assertThat(point.declared()).isEqualTo("point SRID 4326");
        var spec = point.logical().geometrySpec();
        assertThat(spec.shape()).isEqualTo(GeometryValue.Shape.POINT);
        assertThat(spec.registry()).isEqualTo(GeometryValue.Registry.MYSQL);
        assertThat(spec.srid()).isEqualTo(4326L);
        var collection = parse(MARIADB, "geomcollection").logical().geometrySpec();
        assertThat(collection.registry()).isEqualTo(GeometryValue.Registry.MARIADB);
        // MariaDB geometry carries its own registry and no SRID, and an SRID clause fails to
        // parse.
        assertThat(collection.srid()).isNull();
        assertThat(collection.shape().name()).isEqualTo("GEOMETRYCOLLECTION");
        assertThat(MARIADB.parse("point srid 4326")).isEmpty();
    }

    @Test
    void bitsAreOneToSixtyFourWide() {
        // bit defaults to width 1 and is a fixed bit string; widths above 64 fail.
        assertThat(parse(MYSQL, "bit").declared()).isEqualTo("bit(1)");
        var bits = parse(MYSQL, "bit(8)");
        assertThat(bits.logical().kind()).isEqualTo(Kind.BIT_STRING);
        assertThat(bits.logical().fixed()).isTrue();
        assertThat(MYSQL.parse("bit(65)")).isEmpty();
    }

    @Test
    void readsCatalogRowsIncludingMariaDbJsonAndUnknownTypes() {
        // MariaDB reports json as longtext in the column type, so the data type decides, and the
        // declared text becomes json.
        var json = read(MARIADB, "json", "longtext", "utf8mb4_bin", null);
        assertThat(json.logical().kind()).isEqualTo(Kind.JSON);
        assertThat(json.declared()).isEqualTo("json");
        assertThat(json.valueType()).isEqualTo(ValueType.JSON);
        // A type unknown to this engine variant is kept by name as unsupported rather than
        // rejected.
        var unknown = read(MYSQL, "uuid", "uuid", null, null);
        assertThat(unknown.logical().kind()).isEqualTo(Kind.UNSUPPORTED);
        assertThat(unknown.valueType()).isEqualTo(ValueType.OTHER);
        assertThat(unknown.declared()).isEqualTo("uuid");
        // MySQL's srs_id is appended to column_type by the catalog reader.
        assertThat(read(MYSQL, "geometry", "geometry SRID 0", null, null).logical().geometrySpec().srid()).isZero();
    }

    @Test
    void logicalFillsWhatTheDeclarationLeavesOut() {
        // logical takes the native text together with separately known length, precision, scale
        // and collation, and the value type guides the kind.
        var text = MYSQL.logical("varchar", ValueType.TEXT, 30, null, null, "utf8mb4_0900_bin", null);
        assertThat(text.size()).isEqualTo(30);
        assertThat(text.exact()).isTrue();
        // With value type TIME the kind is TIME, unlike the DURATION that parse gives for MariaDB
        // time(3).
        assertThat(MYSQL.logical("time(2)", ValueType.TIME, null, null, null, null, null).kind()).isEqualTo(Kind.TIME);
        // The JSON value type turns a longtext into the JSON kind.
        assertThat(MARIADB.logical("longtext", ValueType.JSON, null, null, null, null, null).kind())
                .isEqualTo(Kind.JSON);
        // An unknown native text yields an unsupported type that keeps the text verbatim.
        LogicalType odd = MYSQL.logical("money(4)", ValueType.OTHER, null, null, null, null, null);
        assertThat(odd.kind()).isEqualTo(Kind.UNSUPPORTED);
        assertThat(odd.nativeType()).isEqualTo("money(4)");
    }

    @Test
    void nativeSplitsBaseArgumentsAndAttributes() {
        // Leading spaces, upper case and spaces around arguments are normalised, and zerofill sets
        // unsigned.
        var parsed = InnoDbNativeTypes.Native.parse("  DECIMAL( 12 , 3 ) ZEROFILL");
        assertThat(parsed.base()).isEqualTo("decimal");
        // Arguments are zero-indexed and an absent index gives null; quoted enum labels are not
        // numeric arguments.
        assertThat(parsed.arg(1)).isEqualTo(3);
        assertThat(parsed.arg(2)).isNull();
        assertThat(parsed.unsigned()).isTrue();
        assertThat(InnoDbNativeTypes.Native.parse("enum('a')").arg(0)).isNull();
        assertThat(InnoDbNativeTypes.Native.parse("longtext").base()).isEqualTo("longtext");
        // An unclosed parenthesis or a missing base name throws instead of returning a partial
        // parse.
        assertThatThrownBy(() -> InnoDbNativeTypes.Native.parse("enum('a'"))
                .isInstanceOf(IllegalArgumentException.class);
        assertThatThrownBy(() -> InnoDbNativeTypes.Native.parse("(1)")).isInstanceOf(IllegalArgumentException.class);
    }

    @Test
    void jsonCheckColumnNamesOnlyAPlainJsonValidCheck() {
        // Only a lone json_valid call yields its column, with backticks removed and doubled ones
        // undone. Anything more, or null, gives null.
        assertThat(InnoDbNativeTypes.jsonCheckColumn("json_valid(`doc`)")).isEqualTo("doc");
        assertThat(InnoDbNativeTypes.jsonCheckColumn("JSON_VALID( `a``b` )")).isEqualTo("a`b");
        assertThat(InnoDbNativeTypes.jsonCheckColumn("json_valid(doc)")).isEqualTo("doc");
        assertThat(InnoDbNativeTypes.jsonCheckColumn("json_valid(`doc`) and `n` > 0")).isNull();
        assertThat(InnoDbNativeTypes.jsonCheckColumn(null)).isNull();
    }
}
