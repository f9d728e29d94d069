/*
 * Turns SQL Server type declarations into TypeFacts: the logical type, the canonical declaration,
 * the family name and how values travel. The public parse normalises the name and splits off up to
 * two arguments. The facts switch then checks those arguments per type and fills in the defaults,
 * using the scalar, temporal, text and binary helpers. read rebuilds a declaration from a catalog
 * row's byte length, precision and scale and runs it through the same parse. Text types then have
 * their exactness set from the collation.
 */
package com.torneren.tdp.dbmodel.engine.sqlserver;

import com.torneren.tdp.dbmodel.engine.NativeTypes;
import com.torneren.tdp.dbmodel.engine.RawColumn;
import com.torneren.tdp.dbmodel.engine.TypeFacts;
import com.torneren.tdp.dbmodel.types.LogicalType;
import com.torneren.tdp.dbmodel.types.ValueType;
import com.torneren.tdp.dbmodel.types.VectorSpec;
import com.torneren.tdp.dbmodel.types.VectorValue;

import java.util.Locale;
import java.util.Optional;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * SQL Server's native types, declared as in DDL ({@code nvarchar(50)}, {@code decimal(10,2)},
 * {@code datetime2(3)}, {@code varbinary(max)} ...) or read from {@code sys.columns}.
 *
 * <p>Canonical declarations are lower case with every argument written out, as the catalog
 * reports them: {@code decimal} is {@code decimal(18,0)}, {@code datetime2} is {@code datetime2(7)},
 * {@code float(24)} is {@code real}, {@code timestamp} is {@code rowversion}. {@code char},
 * {@code varchar} and {@code text} lengths count bytes, the n-types count UTF-16 code units.
 * {@code json} and {@code vector} exist from major release 17 (SQL Server 2025); an earlier release
 * does not understand them. Alias types are read as their base type.
 */
public final class SqlServerNativeTypes implements NativeTypes {

    /**
     * The constructor is private, so this is the only instance; the class keeps no mutable state.
     */
    public static final SqlServerNativeTypes INSTANCE = new SqlServerNativeTypes();

    /** The first major release with the json and vector types. */
    static final int JSON_RELEASE = 17;

    private static final Pattern DECLARATION = Pattern.compile(
            "\\s*\\[?([A-Za-z_][A-Za-z0-9_ ]*?)\\]?\\s*(?:\\(\\s*(max|\\d+)\\s*(?:,\\s*(\\d+)\\s*)?\\))?\\s*");

    private SqlServerNativeTypes() {}

    @Override
    public Optional<TypeFacts> parse(String declared) {
        // Release 0 takes json and vector as valid, as if the newest release were asked.
        return parse(declared, 0);
    }

    /** A release of 0 means any release. */
    @Override
    public Optional<TypeFacts> parse(String declared, int release) {
        if (declared == null) return Optional.empty();
        Matcher matcher = DECLARATION.matcher(declared);
        if (!matcher.matches()) return Optional.empty();
        // Inner whitespace runs collapse to one space, so {@code char   varying} finds the {@code
        // char varying} case.
        String name = matcher.group(1).strip().toLowerCase(Locale.ROOT).replaceAll("\\s+", " ");
        // A release from 1 to 16 refuses json and vector; 0 and 17 or later accept them.
        if ((name.equals("json") || name.equals("vector")) && release > 0 && release < JSON_RELEASE) {
            return Optional.empty();
        }
        String first = matcher.group(2);
        boolean max = "max".equalsIgnoreCase(first);
        // With {@code max} a stays null and only the max flag is set, so the helpers can tell
        // {@code varchar(max)} apart from plain {@code varchar}.
        Integer a = first == null || max ? null : Integer.valueOf(first);
        Integer b = matcher.group(3) == null ? null : Integer.valueOf(matcher.group(3));
        // Null from facts becomes empty: an unknown name, or arguments a type rejects such as
        // {@code int(4)}.
        return Optional.ofNullable(facts(name, first != null, max, a, b));
    }

    /**
     * Reads a {@code sys.columns} row: the base type name, {@code max_length} in bytes (-1 for
     * max), precision and scale. A type this model does not know is UNSUPPORTED under its name.
     */
    @Override
    public TypeFacts read(RawColumn column) {
        String base = column.dataType().toLowerCase(Locale.ROOT);
        Long bytes = column.byteLength();
        // A max_length of -1 becomes the literal {@code max}; any other length is used as a number
        // below.
        String size = bytes == null ? null : bytes == -1 ? "max" : null;
        String declared = switch (base) {
            case "char", "varchar", "binary", "varbinary" -> base + "(" + (size != null ? size : bytes) + ")";
            // n-types are stored two bytes per code unit, so a max_length of 100 becomes {@code
            // nvarchar(50)}.
            case "nchar", "nvarchar" -> base + "(" + (size != null ? size : bytes == null ? null : bytes / 2) + ")";
            case "decimal", "numeric" -> base + "(" + column.precision() + "," + column.scale() + ")";
            case "time", "datetime2", "datetimeoffset" -> base + "(" + column.scale() + ")";
            // A float precision of 24 or less is declared real, as the catalog shows float(1) to
            // float(24) as real.
            case "float" -> column.precision() != null && column.precision() <= 24 ? "real" : "float";
            // The dimension comes from the byte length: 4008 bytes give (4008 - 8) / 4 = 1000,
            // that is {@code vector(1000)}.
            case "vector" -> bytes == null ? base : base + "(" + (bytes - 8) / 4 + ")";
            default -> base;
        };
        // A name parse does not accept keeps the catalog's base name as an UNSUPPORTED type with
        // OTHER values and no length, precision or scale.
        TypeFacts facts = parse(declared).orElseGet(() -> new TypeFacts(LogicalType.unsupported(base), base, base,
                ValueType.OTHER, null, null, null));
        LogicalType logical = facts.logical();
        // Only text types have their exactness set from the collation; every other kind is
        // returned as parsed.
        if (logical.kind() == LogicalType.Kind.TEXT && column.collation() != null) {
            return new TypeFacts(logical.withExact(binary(column.collation())), facts.declared(), facts.family(),
                    facts.valueType(), facts.length(), facts.precision(), facts.scale());
        }
        return facts;
    }

    /** Only binary collations compare every character as stored. */
    private static boolean binary(String collation) {
        // Matches names ending in _BIN or _BIN2, with an optional _UTF8 after either: {@code
        // Latin1_General_BIN2} is binary, {@code Latin1_General_CI_AS} is not.
        return collation.toUpperCase(Locale.ROOT).matches(".*_BIN2?(?:_UTF8)?");
    }

    /** The facts of a type name with its arguments; null when the name or the arguments are not valid. */
    private static TypeFacts facts(String name, boolean arguments, boolean max, Integer a, Integer b) {
        // Types without arguments return null as soon as any parentheses were written.
        boolean none = !arguments;
        return switch (name) {
            case "bit" -> none ? scalar(LogicalType.bool(name), ValueType.BOOLEAN) : null;
            case "tinyint" -> none ? scalar(LogicalType.integer(8, true, name), ValueType.INTEGER) : null;
            case "smallint" -> none ? scalar(LogicalType.integer(16, false, name), ValueType.INTEGER) : null;
            case "int" -> none ? scalar(LogicalType.integer(32, false, name), ValueType.INTEGER) : null;
            case "bigint" -> none ? scalar(LogicalType.integer(64, false, name), ValueType.INTEGER) : null;
            case "decimal", "numeric", "dec" -> {
                // A bare {@code decimal} becomes decimal(18,0) and {@code decimal(5)} becomes
                // decimal(5,0); {@code decimal(5,6)} fails because the scale is greater than the
                // precision.
                int p = a == null ? 18 : a, s = b == null ? 0 : b;
                if (max || p < 1 || p > 38 || s > p) yield null;
                // {@code dec} is declared and grouped as decimal; numeric keeps its own name.
                String family = name.equals("dec") ? "decimal" : name;
                String sql = family + "(" + p + "," + s + ")";
                yield new TypeFacts(LogicalType.decimal(p, s, sql), sql, family, ValueType.DECIMAL, null, p, s);
            }
            case "money" -> none ? new TypeFacts(LogicalType.decimal(19, 4, name), name, name, ValueType.DECIMAL,
                    null, 19, 4) : null;
            case "smallmoney" -> none ? new TypeFacts(LogicalType.decimal(10, 4, name), name, name,
                    ValueType.DECIMAL, null, 10, 4) : null;
            case "float" -> {
                // {@code float(10)} gives real and {@code float(25)} or a bare float gives
                // float(53); {@code float(54)} or a second argument is refused.
                int bits = a == null ? 53 : a;
                if (max || b != null || bits < 1 || bits > 53) yield null;
                yield bits <= 24 ? scalar(LogicalType.floating(24, "real"), ValueType.FLOAT)
                        : scalar(LogicalType.floating(53, "float"), ValueType.FLOAT);
            }
            case "real" -> none ? scalar(LogicalType.floating(24, name), ValueType.FLOAT) : null;
            case "date" -> none ? scalar(LogicalType.temporal(LogicalType.Kind.DATE, null, name), ValueType.DATE)
                    : null;
            case "time" -> temporal(name, LogicalType.Kind.TIME, ValueType.TIME, max, a, b);
            case "datetime2" -> temporal(name, LogicalType.Kind.TIMESTAMP, ValueType.TIMESTAMP, max, a, b);
            case "datetimeoffset" -> temporal(name, LogicalType.Kind.TIMESTAMP_TZ, ValueType.TIMESTAMP_TZ, max, a, b);
            // datetime rounds to 1/300 s, shown with 3 digits; smalldatetime keeps whole minutes.
            case "datetime" -> none ? new TypeFacts(LogicalType.temporal(LogicalType.Kind.TIMESTAMP, 3, name), name,
                    name, ValueType.TIMESTAMP, null, null, 3) : null;
            case "smalldatetime" -> none ? new TypeFacts(LogicalType.temporal(LogicalType.Kind.TIMESTAMP, 0, name),
                    name, name, ValueType.TIMESTAMP, null, null, 0) : null;
            // char and varchar allow up to 8000 byte units; the n-types below allow 4000 code
            // units, passed as the limit.
            case "char", "character" -> text("char", true, true, max, a, b, 8_000);
            case "varchar", "char varying", "character varying" -> text("varchar", false, true, max, a, b, 8_000);
            case "nchar", "national char", "national character" -> text("nchar", true, false, max, a, b, 4_000);
            case "nvarchar", "national char varying", "national character varying" ->
                    text("nvarchar", false, false, max, a, b, 4_000);
            case "text" -> none ? scalar(LogicalType.text(null, false, true, true, null, name), ValueType.TEXT)
                    : null;
            case "ntext" -> none ? scalar(LogicalType.text(null, false, true, false, null, name), ValueType.TEXT)
                    : null;
            // sysname is read as nvarchar of the name rules' 128-character maximum.
            case "sysname" -> none ? text("nvarchar", false, false, false, SqlServerNameRules.MAX_LENGTH, null, 4_000) : null;
            case "binary" -> binary(name, true, max, a, b);
            case "varbinary", "binary varying" -> binary("varbinary", false, max, a, b);
            case "image" -> none ? scalar(LogicalType.binary(null, false, true, name), ValueType.BINARY) : null;
            // timestamp is an alias, so both spellings give {@code rowversion}, fixed at 8 bytes.
            case "rowversion", "timestamp" -> none ? new TypeFacts(LogicalType.binary(8, true, false, "rowversion"),
                    "rowversion", "rowversion", ValueType.BINARY, 8, null, null) : null;
            case "uniqueidentifier" -> none ? scalar(LogicalType.of(LogicalType.Kind.UUID, name), ValueType.UUID)
                    : null;
            case "xml" -> none ? scalar(LogicalType.xml(name, LogicalType.XmlScope.CONTENT), ValueType.XML) : null;
            case "json" -> none ? scalar(LogicalType.of(LogicalType.Kind.JSON, name), ValueType.JSON) : null;
            case "vector" -> {
                // A vector needs its dimension, from 1 to 1998; a bare {@code vector} or {@code
                // vector(max)} is refused.
                if (max || a == null || b != null || a < 1 || a > 1_998) yield null;
                String sql = "vector(" + a + ")";
                yield new TypeFacts(LogicalType.vector(new VectorSpec(a, VectorValue.Format.FLOAT32, false), sql),
                        sql, name, ValueType.VECTOR, a, null, null);
            }
            // These types are recognised but have no logical counterpart, so they parse as
            // UNSUPPORTED under their own name rather than failing.
            case "sql_variant", "geography", "geometry", "hierarchyid" -> none
                    ? scalar(LogicalType.unsupported(name), ValueType.OTHER) : null;
            default -> null;
        };
    }

    private static TypeFacts scalar(LogicalType logical, ValueType valueType) {
        // The family is the native name up to any opening parenthesis; a name without one is its
        // own family.
        String name = logical.nativeType();
        int open = name.indexOf('(');
        return new TypeFacts(logical, name, open < 0 ? name : name.substring(0, open), valueType, null, null, null);
    }

    /** time, datetime2 and datetimeoffset take 0 to 7 fractional digits, 7 by default. */
    private static TypeFacts temporal(String name, LogicalType.Kind kind, ValueType valueType, boolean max, Integer a,
            Integer b) {
        // A bare {@code datetime2} becomes datetime2(7); {@code time(3)} keeps 3 digits and {@code
        // time(8)} is refused.
        int digits = a == null ? 7 : a;
        if (max || b != null || digits > 7) return null;
        String sql = name + "(" + digits + ")";
        // Only datetimeoffset carries an offset; time and datetime2 go through the plain temporal
        // constructor.
        LogicalType logical = kind == LogicalType.Kind.TIMESTAMP_TZ ? LogicalType.timestampTz(digits, true, sql)
                : LogicalType.temporal(kind, digits, sql);
        return new TypeFacts(logical, sql, name, valueType, null, null, digits);
    }

    /** Text of 1 to the limit, 1 by default, or max for the varying types. */
    private static TypeFacts text(String name, boolean fixed, boolean bytes, boolean max, Integer a, Integer b,
            int limit) {
        // A scale argument is never valid for text, and max is refused for the fixed char and
        // nchar.
        if (b != null || max && fixed) return null;
        if (max) {
            String sql = name + "(max)";
            return new TypeFacts(LogicalType.text(null, false, true, bytes, null, sql), sql, name, ValueType.TEXT,
                    null, null, null);
        }
        // A bare length defaults to 1, so {@code varchar} means varchar(1); 0 or anything above
        // the limit is refused.
        int length = a == null ? 1 : a;
        if (length < 1 || length > limit) return null;
        String sql = name + "(" + length + ")";
        return new TypeFacts(LogicalType.text(length, fixed, false, bytes, null, sql), sql, name, ValueType.TEXT,
                length, null, null);
    }

    /** Binary of 1 to 8000 bytes, 1 by default, or max for varbinary. */
    private static TypeFacts binary(String name, boolean fixed, boolean max, Integer a, Integer b) {
        // The same rules as text, with a fixed 8000-byte limit: {@code binary(max)} and a second
        // argument are refused.
        if (b != null || max && fixed) return null;
        if (max) {
            String sql = name + "(max)";
            return new TypeFacts(LogicalType.binary(null, false, true, sql), sql, name, ValueType.BINARY, null, null,
                    null);
        }
        int length = a == null ? 1 : a;
        // {@code varbinary(8001)} is refused here; only {@code max} allows more.
        if (length < 1 || length > 8_000) return null;
        String sql = name + "(" + length + ")";
        return new TypeFacts(LogicalType.binary(length, fixed, false, sql), sql, name, ValueType.BINARY, length,
                null, null);
    }
}
