/*
 * Chooses Oracle column types for logical types and renders Oracle DDL for schemas, tables,
 * columns, checks, indexes, foreign keys and sequences. All type decisions read the fields set by
 * the constructor. nativeType(String, boolean) filters parsed declarations by the same release,
 * character-set, spatial and size limits that nativeType(LogicalType, boolean) applies when it
 * picks a type. column() builds each column clause, using defaultSql for defaults. check() turns
 * the Check requested by a NativeType into a CHECK constraint. checkName and shorten keep
 * generated constraint names within maxNameBytes. Every field is final, so an instance does not
 * change after construction.
 */
package com.torneren.tdp.provisioner.connector.oracle;

import com.torneren.tdp.dbmodel.engine.EngineModels;
import com.torneren.tdp.dbmodel.engine.oracle.OracleNativeTypes;
import com.torneren.tdp.dbmodel.types.CatalogType;
import com.torneren.tdp.dbmodel.types.DefaultValue;
import com.torneren.tdp.dbmodel.types.Generation;
import com.torneren.tdp.dbmodel.types.GeometryValue;
import com.torneren.tdp.dbmodel.types.LogicalType;
import com.torneren.tdp.dbmodel.types.QualifiedName;
import com.torneren.tdp.dbmodel.types.TimeWithOffset;
import com.torneren.tdp.dbmodel.types.VectorSpec;
import com.torneren.tdp.provisioner.spi.model.ColumnSemantics;
import com.torneren.tdp.provisioner.spi.model.ColumnShape;
import com.torneren.tdp.provisioner.spi.types.ColumnDefinition;
import com.torneren.tdp.provisioner.spi.types.TableDefinition;
import com.torneren.tdp.provisioner.spi.types.TypeDialect;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HexFormat;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.stream.Collectors;

/**
 * Oracle <strong>idiom</strong>: getting the types and SQL statements right for an Oracle target.
 *
 * <p>The {@linkplain #release release number} picks what the target offers: {@code BOOLEAN},
 * {@code JSON} and {@code VECTOR} are used only from release 23. The database character set
 * decides whether non-ASCII text, {@code BFILE} and URI types are used, and the spatial flag
 * whether {@code MDSYS.SDO_GEOMETRY} is.
 *
 * <p><strong>Empty text is {@code NULL}</strong> in Oracle, except in {@code CLOB} and
 * {@code NCLOB} columns.
 */
final class OracleDialect implements TypeDialect {

    /** {@code VARCHAR2}, {@code CHAR} and {@code RAW} limits in characters and bytes. */
    static final int VARCHAR_CHARS = 1_000, VARCHAR_BYTES = 4_000;
    /**
     * text() uses the CHAR and VARCHAR2 limits in bytes for byte-length text and in characters
     * otherwise; binary() uses RAW_BYTES as the largest RAW size and as the fallback size for a
     * binary key.
     */
    static final int CHAR_CHARS = 500, CHAR_BYTES = 2_000, RAW_BYTES = 2_000;
    /**
     * MAX_PRECISION caps NUMBER precision in decimal(), and MAX_FRACTION caps fractional-second
     * digits through fraction().
     */
    static final int MAX_PRECISION = 38, MAX_FRACTION = 9, SHORT_NAMES = 30;

    /**
     * Release 23 or later enables native BOOLEAN, JSON and VECTOR in both nativeType methods.
     */
    private final int release;
    /**
     * Budget in UTF-8 bytes that shorten() measures generated names against.
     */
    private final int maxNameBytes;
    /**
     * createSchema uses this tablespace both as the default tablespace and for the unlimited
     * quota.
     */
    private final String tablespace;
    /**
     * Always compared with AL32UTF8 ignoring case; any other value turns off Unicode text, BFILE
     * and URI types.
     */
    private final String databaseCharacterSet;
    /**
     * When false, spatial kinds are refused on parsing and fall back to binary storage on mapping.
     */
    private final boolean spatial;

    /** Assumes an AL32UTF8 database with spatial support. */
    OracleDialect(int release, int maxNameBytes, String tablespace) {
        // Delegates with AL32UTF8 as the character set.
        this(release, maxNameBytes, tablespace, "AL32UTF8");
    }

    OracleDialect(int release, int maxNameBytes, String tablespace, String databaseCharacterSet) {
        // Delegates with spatial support switched on.
        this(release, maxNameBytes, tablespace, databaseCharacterSet, true);
    }

    OracleDialect(int release, int maxNameBytes, String tablespace, String databaseCharacterSet, boolean spatial) {
        this.release = release;
        this.maxNameBytes = maxNameBytes;
        this.tablespace = tablespace;
        this.databaseCharacterSet = databaseCharacterSet;
        this.spatial = spatial;
    }

    public String engine() {
        return "oracle";
    }

    public int release() {
        return release;
    }

    public boolean keepsNegativeZero() {
        // Oracle does not keep negative zero.
        return false;
    }

    /**
     * This is the column-free answer; the per-column overload exempts CLOB and NCLOB.
     */
    public boolean emptyTextIsNull() {
        return true;
    }

    public boolean emptyTextIsNull(ColumnShape column) {
        // CLOB and NCLOB keep '' apart from NULL.
        return !"CLOB".equals(column.nativeType()) && !"NCLOB".equals(column.nativeType());
    }

    /**
     * The column argument is not consulted, so acceptsComment can pass null.
     */
    public boolean storesUnicode(ColumnShape existing) {
        // Only an AL32UTF8 database character set is taken to store Unicode; otherwise
        // text stays ASCII-only.
        return "AL32UTF8".equalsIgnoreCase(databaseCharacterSet);
    }

    /**
     * An explicit logical type on the column wins. Otherwise it is derived from the native type,
     * length, precision and scale, and from the collation and determinism when semantics are
     * present. Missing semantics passes nulls for both.
     */
    public LogicalType logical(ColumnShape column) {
        if (column.logical() != null) return column.logical();
        ColumnSemantics semantics = column.semantics();
        return OracleNativeTypes.logical(column.nativeType(), column.type(), column.length(),
                column.precision(), column.scale(), semantics == null ? null : semantics.collation(),
                semantics == null ? null : semantics.deterministic());
    }

    @Override
    public Optional<TypeDialect.NativeType> nativeType(String declared, boolean key) {
        // Starts from the default parse and then rejects types this target cannot hold, so a
        // declaration this dialect would refuse reports empty. REF types are always refused.
        return TypeDialect.super.nativeType(declared, key).filter(native_ -> {
            LogicalType type = native_.logical();
            if (type.catalogType() == CatalogType.ORACLE_REF) return false;
            if ((type.kind() == LogicalType.Kind.GEOMETRY || type.kind() == LogicalType.Kind.TOPOLOGY) && !spatial) {
                return false;
            }
            // Before release 23, BOOLEAN, JSON and VECTOR declarations are refused, matching the
            // fallbacks chosen in nativeType(LogicalType, boolean).
            if (release < 23 && (type.kind() == LogicalType.Kind.BOOLEAN || type.kind() == LogicalType.Kind.JSON || type.kind() == LogicalType.Kind.VECTOR))
                return false;
            // Key columns need an indexable type, so large objects, JSON, vectors, spatial,
            // variant, BFILE and URI types are refused for keys.
            if (key && (type.large() || type.kind() == LogicalType.Kind.JSON || type.kind() == LogicalType.Kind.VECTOR
                    || type.kind() == LogicalType.Kind.GEOMETRY || type.kind() == LogicalType.Kind.TOPOLOGY
                    || type.kind() == LogicalType.Kind.VARIANT || type.kind() == LogicalType.Kind.VARIANT_SET
                    || type.catalogType() == CatalogType.ORACLE_BFILE
                    || type.catalogType() != null && type.catalogType().oracleUri())) {
                return false;
            }
            // Oversized RAW is refused; for example RAW(3000) exceeds RAW_BYTES.
            if (type.kind() == LogicalType.Kind.BINARY && type.size() != null && type.size() > RAW_BYTES) return false;
            // The text limit depends on fixedness: a fixed length of 2500 exceeds CHAR_BYTES and
            // is refused, while a varying length of 2500 is still within VARCHAR_BYTES.
            if (type.kind() == LogicalType.Kind.TEXT && type.size() != null
                    && type.size() > (type.fixed() ? CHAR_BYTES : VARCHAR_BYTES)) {
                return false;
            }
            return true;
        });
    }

    /** The Oracle column type for a logical type; a key column gets a type Oracle can index. */
    public NativeType nativeType(LogicalType type, boolean key) {
        return switch (type.kind()) {
            // Before release 23 a boolean becomes NUMBER(1) carrying Check.BOOLEAN, so check()
            // adds IN (0, 1).
            case BOOLEAN -> release >= 23
                    ? new NativeType("BOOLEAN", LogicalType.bool("BOOLEAN"))
                    : new NativeType("NUMBER(1)", LogicalType.decimal(1, 0, "NUMBER(1)"),
                    ColumnDefinition.Check.BOOLEAN, null);
            // Integers go through decimal() with scale 0, so their digit count becomes NUMBER(p).
            case INTEGER -> decimal(type.digits(), 0);
            case DECIMAL -> decimal(type.precision(), type.scale());
            // Sizes up to 24 map to BINARY_FLOAT; for example a size of 53 gives BINARY_DOUBLE.
            case FLOAT -> type.size() <= 24
                    ? new NativeType("BINARY_FLOAT", LogicalType.floating(24, "BINARY_FLOAT"))
                    : new NativeType("BINARY_DOUBLE", LogicalType.floating(53, "BINARY_DOUBLE"));
            case TEXT -> text(type.size(), type.fixed(), type.bytes(), key);
            case BINARY -> binary(type.size(), key);
            // These kinds have no Oracle counterpart here. With a null length they become BLOB, or
            // RAW(2000) for a key.
            case RANGE, ARRAY, COLLECTION, RECORD, SET, TOPOLOGY -> binary(null, key);
            // ANYDATA cannot serve as a key, so a key falls back to RAW(2000).
            case VARIANT, VARIANT_SET -> {
                if (key) {
                    yield binary(null, true);
                }
                String sql = type.kind() == LogicalType.Kind.VARIANT ? "SYS.ANYDATA" : "SYS.ANYDATASET";
                yield new NativeType(sql, LogicalType.of(type.kind(), sql));
            }
            case CATALOG -> {
                String sql = switch (type.catalogType()) {
                    case ORACLE_ROWID -> "ROWID";
                    // A UROWID without a size gets 4000.
                    case ORACLE_UROWID -> "UROWID(" + (type.size() == null ? 4_000 : type.size()) + ")";
                    // BFILE and URI types are used only for non-key columns in an AL32UTF8
                    // database. A null name falls back to binary below.
                    case ORACLE_BFILE -> key || !"AL32UTF8".equalsIgnoreCase(databaseCharacterSet)
                            ? null
                            : "BFILE";
                    case ORACLE_URITYPE, ORACLE_HTTPURITYPE, ORACLE_DBURITYPE, ORACLE_XDBURITYPE, ORACLE_FTPURITYPE ->
                            key || !"AL32UTF8".equalsIgnoreCase(databaseCharacterSet)
                                    ? null : OracleNativeTypes.uriName(type.catalogType());
                    default -> null;
                };
                // The logical type is taken by re-parsing the chosen SQL, so it matches what the
                // parser reports for that name. orElseThrow expects the parser to know every name
                // produced above.
                yield sql == null ? binary(null, key)
                        : new NativeType(sql, OracleNativeTypes.INSTANCE.parse(sql).orElseThrow().logical());
            }
            // SDO_GEOMETRY is used only when spatial support is on, the column is not a key and
            // the shape is SDO_GEOMETRY; every other geometry is stored as binary.
            case GEOMETRY -> spatial && !key && type.geometrySpec().shape() == GeometryValue.Shape.SDO_GEOMETRY
                    ? new NativeType("MDSYS.SDO_GEOMETRY",
                    OracleNativeTypes.INSTANCE.parse("MDSYS.SDO_GEOMETRY").orElseThrow().logical())
                    : binary(null, key);
            case VECTOR -> {
                VectorSpec vector = type.vectorSpec();
                // Vectors before release 23, vector keys and vectors with more than 65535
                // dimensions fall back to binary.
                if (release < 23 || key || vector.dimensions() != null && vector.dimensions() > 65_535) {
                    yield binary(null, key);
                }
                // Null dimensions or format render as an asterisk; for example 768 dimensions, no
                // format and dense storage give VECTOR(768,*,DENSE).
                String sql = "VECTOR(" + (vector.dimensions() == null ? "*" : vector.dimensions()) + ","
                        + (vector.format() == null ? "*" : vector.format()) + ","
                        + (vector.sparse() ? "SPARSE" : "DENSE") + ")";
                yield new NativeType(sql, LogicalType.vector(vector, sql));
            }
            // Bit strings are byte-length text, and only fixed ones keep their size. A varying one
            // gets a null length, which becomes CLOB, or VARCHAR2(4000 CHAR) for a key.
            case BIT_STRING -> text(type.fixed() ? type.size() : null, false, true, key);
            // Stored as VARCHAR2(43 BYTE) text.
            case IP_ADDRESS -> text(43, false, true, key);
            // The width comes from TimeWithOffset.textWidth for the given precision.
            case TIME_TZ -> text(TimeWithOffset.textWidth(type.size()), false, true, key);
            // Oracle DATE includes a time of day, so its logical type is recorded as a TIMESTAMP
            // with no fractional digits.
            case DATE -> new NativeType("DATE", LogicalType.temporal(LogicalType.Kind.TIMESTAMP, 0, "DATE"));
            // TIME and TIMESTAMP both become TIMESTAMP(n); for example a size of 12 clamps to
            // TIMESTAMP(9), and a null size also gives 9.
            case TIME, TIMESTAMP -> {
                String sql = "TIMESTAMP(" + fraction(type.size()) + ")";
                yield new NativeType(sql, LogicalType.temporal(LogicalType.Kind.TIMESTAMP, fraction(type.size()), sql));
            }
            case DURATION, INTERVAL -> {
                // Month-only intervals use YEAR TO MONTH; with no interval limits, a null size
                // selects that form. Durations and all other intervals use DAY(9) TO SECOND(n).
                if (type.kind() == LogicalType.Kind.INTERVAL && (type.intervalLimits() == null
                        ? type.size() == null : type.intervalLimits().monthsOnly())) {
                    String sql = "INTERVAL YEAR(9) TO MONTH";
                    yield new NativeType(sql, OracleNativeTypes.monthIntervalType(sql));
                }
                String sql = "INTERVAL DAY(9) TO SECOND(" + fraction(type.size()) + ")";
                yield new NativeType(sql, OracleNativeTypes.durationType(sql));
            }
            case TIMESTAMP_TZ -> {
                String sql = "TIMESTAMP(" + fraction(type.size()) + ") WITH TIME ZONE";
                yield new NativeType(sql, LogicalType.timestampTz(fraction(type.size()), true, sql));
            }
            case UUID -> text(36, false, true, key);
            // From release 23, a non-key column gets native JSON, and a key gets indexable text
            // carrying Check.JSON. Older releases get plain text with no check.
            case JSON -> {
                if (release >= 23 && !key) {
                    yield new NativeType("JSON", LogicalType.of(LogicalType.Kind.JSON, "JSON"));
                }
                NativeType text = text(null, false, false, key);
                yield release >= 23
                        ? new NativeType(text.sql(), text.logical(), ColumnDefinition.Check.JSON, null) : text;
            }
            // These kinds become NCLOB unless they are keys, which need the indexable text form.
            case SEARCH_VECTOR, SEARCH_QUERY, JSON_PATH -> key
                    ? text(null, false, false, true)
                    : new NativeType("NCLOB", LogicalType.text(null, false, true, false, true, "NCLOB"));
            // XMLTYPE is used for non-key columns; keys fall back to indexable text.
            case XML -> key
                    ? text(null, false, false, true)
                    : new NativeType("XMLTYPE", LogicalType.xml("XMLTYPE", LogicalType.XmlScope.DOCUMENT));
            // Sized by the longest label and always mapped as if a key, so long labels give a
            // bounded VARCHAR2 rather than CLOB. The labels are copied into the logical type, and
            // Check.LABELS makes check() list them.
            case ENUM -> {
                NativeType text = text(type.longestLabel(), false, false, true);
                LogicalType logical = text.logical();
                yield new NativeType(text.sql(), new LogicalType(logical.kind(), logical.size(), null,
                        null, false, logical.fixed(), logical.large(), logical.bytes(), false,
                        logical.exact(), type.labels(), logical.nativeType()),
                        ColumnDefinition.Check.LABELS, null);
            }
            case UNSUPPORTED -> text(null, false, false, key);
        };
    }

    /**
     * A null digit count gives 9, and others are clamped; for example -1 gives 0 and 12 gives 9.
     */
    private static int fraction(Integer digits) {
        return digits == null ? MAX_FRACTION : Math.clamp(digits, 0, MAX_FRACTION);
    }

    // ─── Types ─────────────────────────────────────────────────────────

    private static NativeType decimal(Integer precision, Integer scale) {
        // A null scale gives an unconstrained NUMBER, and a null precision with a scale gives
        // NUMBER(*,s) recorded with precision 38.
        if (scale == null) return new NativeType("NUMBER", LogicalType.decimal(null, null, "NUMBER"));
        if (precision == null) {
            String sql = "NUMBER(*," + scale + ")";
            return new NativeType(sql, LogicalType.decimal(MAX_PRECISION, scale, sql));
        }
        int p = precision;
        int s = scale;
        // A negative scale is folded into the precision; for example (5,-2) gives p 7, s 0 and
        // NUMBER(7).
        if (s < 0) {
            p -= s;
            s = 0;
        }
        // Over 38 digits, integer digits are kept and scale shrinks; for example (40,10) keeps 30
        // integer digits, giving NUMBER(38,8), while (45,2) has 43 integer digits and gives
        // NUMBER(38).
        if (p > MAX_PRECISION) {
            int integer = Math.max(p - s, 0);
            s = integer <= MAX_PRECISION ? MAX_PRECISION - integer : 0;
            p = MAX_PRECISION;
        }
        // A zero scale is left out of the SQL.
        String sql = s == 0 ? "NUMBER(" + p + ")" : "NUMBER(" + p + "," + s + ")";
        return new NativeType(sql, LogicalType.decimal(p, s, sql));
    }

    /**
     * Tries byte-length limits first, then character limits, then the key fallback, and finally
     * CLOB.
     */
    private static NativeType text(Integer length, boolean fixed, boolean bytes, boolean key) {
        // Fixed byte text above CHAR_BYTES but within VARCHAR_BYTES becomes varying VARCHAR2(n
        // BYTE). Longer byte text falls through to the character checks.
        if (length != null && bytes) {
            if (fixed && length <= CHAR_BYTES) {
                return text("CHAR(" + length + " BYTE)", length, true, true);
            }
            if (length <= VARCHAR_BYTES) return text("VARCHAR2(" + length + " BYTE)", length, false, true);
        }
        // Character lengths allow up to 500 fixed or 1000 varying; for example 800 varying
        // characters give VARCHAR2(800 CHAR).
        if (length != null && fixed && length <= CHAR_CHARS) {
            return text("CHAR(" + length + " CHAR)", length, true, false);
        }
        if (length != null && length <= VARCHAR_CHARS) {
            return text("VARCHAR2(" + length + " CHAR)", length, false, false);
        }
        // Keys cannot be CLOB, so they get VARCHAR2 of at most 4000 characters; for example a
        // length of 1500 gives VARCHAR2(1500 CHAR). The logical size is always recorded as
        // VARCHAR_BYTES.
        if (key) {
            int chars = length == null ? VARCHAR_BYTES : Math.min(length, VARCHAR_BYTES);
            return text("VARCHAR2(" + chars + " CHAR)", VARCHAR_BYTES, false, true);
        }
        // The CLOB logical type has no length and is marked large.
        return new NativeType("CLOB", LogicalType.text(null, false, true, false, true, "CLOB"));
    }

    /**
     * Builds a NativeType whose logical type repeats the length, fixedness and byte flag spelled
     * in the SQL.
     */
    private static NativeType text(String sql, int length, boolean fixed, boolean bytes) {
        return new NativeType(sql, LogicalType.text(length, fixed, false, bytes, true, sql));
    }

    /**
     * Lengths up to 2000 give RAW(n); otherwise a key gets RAW(2000) and any other column gets
     * BLOB, as for a length of 5000.
     */
    private static NativeType binary(Integer length, boolean key) {
        if (length != null && length <= RAW_BYTES) {
            String sql = "RAW(" + length + ")";
            return new NativeType(sql, LogicalType.binary(length, false, false, sql));
        }
        if (key) return new NativeType("RAW(" + RAW_BYTES + ")", LogicalType.binary(RAW_BYTES, false, false, "RAW(" + RAW_BYTES + ")"));
        return new NativeType("BLOB", LogicalType.binary(null, false, true, "BLOB"));
    }

    // ─── Policy hooks ──────────────────────────────────────────────────

    public boolean plain(String name) {
        // Naming rules come from the shared oracle engine model.
        return EngineModels.of("oracle").names().plain(name);
    }

    public String plainCase(String name) {
        return EngineModels.of("oracle").names().plainCase(name);
    }

    /**
     * The same limit bounds names produced by shorten().
     */
    public int maxNameBytes() {
        return maxNameBytes;
    }

    /**
     * Identity and computed columns, and columns without expressions, have no default, so the
     * result is null.
     */
    public DefaultValue defaultValue(ColumnShape column) {
        return column.generation() == Generation.NONE && column.expressions() != null
                ? EngineModels.of(engine()).defaults().parse(column.expressions().defaultExpression(), null, null) : null;
    }

    /**
     * A null result means the default cannot be expressed, and column() then writes no DEFAULT
     * clause.
     */
    public String defaultSql(DefaultValue value, LogicalType type) {
        if (value == null) return null;
        LogicalType.Kind kind = type.kind();
        return switch (value.kind()) {
            // Numeric literals pass through unchanged unless the column is BOOLEAN. There, a value
            // equal to 1 gives TRUE (for example "1.0") and a value equal to 0 gives FALSE. Any
            // other number gives null.
            case NUMBER -> !EngineModels.of(engine()).defaults().numericLiteral(value.text()) ? null
                    : kind != LogicalType.Kind.BOOLEAN ? value.text()
                    : Double.parseDouble(value.text()) == 1 ? "TRUE"
                    : Double.parseDouble(value.text()) == 0 ? "FALSE" : null;
            case TEXT -> value.text() == null ? null : literalText(value.text());
            // Accepts true, false, 1 and 0 ignoring case and surrounding space. It writes TRUE or
            // FALSE for a BOOLEAN column, and 1 or 0 otherwise, such as for NUMBER(1).
            case BOOLEAN -> {
                String text = value.text() == null ? "" : value.text().strip().toLowerCase(Locale.ROOT);
                boolean on = text.equals("true") || text.equals("1");
                if (!on && !text.equals("false") && !text.equals("0")) yield null;
                yield kind == LogicalType.Kind.BOOLEAN ? on ? "TRUE" : "FALSE" : on ? "1" : "0";
            }
            // Columns without a zone get LOCALTIMESTAMP, and TIMESTAMP_TZ gets SYSTIMESTAMP, which
            // carries the zone.
            case CURRENT_TIMESTAMP -> switch (kind) {
                case DATE, TIME, TIMESTAMP -> "LOCALTIMESTAMP";
                case TIMESTAMP_TZ -> "SYSTIMESTAMP";
                default -> null;
            };
            // TRUNC drops the time of day from CURRENT_DATE.
            case CURRENT_DATE -> switch (kind) {
                case DATE, TIMESTAMP, TIMESTAMP_TZ -> "TRUNC(CURRENT_DATE)";
                default -> null;
            };
            // The sequence name is rendered like a qualified table name.
            case SEQUENCE -> OracleRenderer.table(value.sequence()) + ".NEXTVAL";
            case OTHER -> null;
        };
    }
    public boolean sequences() {
        return true;
    }
    /**
     * At most one identity column per table is reported.
     */
    public boolean manyIdentities() {
        return false;
    }

    /**
     * Accepts NO ACTION, RESTRICT, CASCADE and SET NULL, but not SET DEFAULT.
     */
    public boolean deleteRule(String rule) {
        // The rule is upper-cased first, so "cascade" is accepted.
        return switch (rule.toUpperCase(Locale.ROOT)) {
            case "NO ACTION", "RESTRICT", "CASCADE", "SET NULL" -> true;
            default -> false;
        };
    }

    // ─── Statements ────────────────────────────────────────────────────

    public List<String> createSchema(String schema) {
        // In Oracle a schema is a user, so the schema is created as a user with no authentication,
        // this tablespace as its default and an unlimited quota on it.
        String ts = OracleRenderer.quote(tablespace);
        return List.of("CREATE USER " + OracleRenderer.quote(schema)
                + " NO AUTHENTICATION DEFAULT TABLESPACE " + ts + " QUOTA UNLIMITED ON " + ts);
    }

    @Override
    public boolean acceptsComment(String comment, boolean table) {
        // Beyond the default checks, a comment must fit in 4000 UTF-8 bytes. A database without
        // Unicode storage accepts only characters below 128.
        return TypeDialect.super.acceptsComment(comment, table)
                && comment.getBytes(StandardCharsets.UTF_8).length <= 4_000
                && (storesUnicode(null) || comment.chars().allMatch(c -> c < 128));
    }

    public List<String> createTable(TableDefinition table) {
        // Clauses are collected in this order: columns, primary key, unique keys, per-column
        // checks, then table checks. They are joined by commas inside a single CREATE TABLE.
        List<String> parts = new ArrayList<>();
        for (ColumnDefinition column : table.columns()) parts.add(column(column));
        if (table.primaryKey() != null) {
            parts.add(constraint(table.primaryKey().name()) + "PRIMARY KEY " + columns(table.primaryKey().columns()));
        }
        for (TableDefinition.Key key : table.uniqueKeys()) {
            parts.add(constraint(key.name()) + "UNIQUE " + columns(key.columns()));
        }
        for (ColumnDefinition column : table.columns()) {
            String check = check(column);
            if (check != null) {
                // Each column check is named from the table and column through checkName.
                parts.add(constraint(checkName(table.name().name(), column.name())) + "CHECK (" + check + ")");
            }
        }
        table.checks().forEach(check -> parts.add(checkConstraint(check)));
        List<String> statements = new ArrayList<>();
        statements.add("CREATE TABLE " + OracleRenderer.table(table.name())
                + " (\n  " + String.join(",\n  ", parts) + "\n)");
        // Comments follow as separate statements after the table exists, with text rendered by
        // literalText.
        statements.addAll(commentStatements(table, this::literalText));
        return statements;
    }

    public List<String> addColumn(QualifiedName table, ColumnDefinition column) {
        String qualified = OracleRenderer.table(table);
        List<String> statements = new ArrayList<>();
        // The column is added first because the check constraint and the comment that follow refer
        // to it.
        statements.add("ALTER TABLE " + qualified + " ADD (" + column(column) + ")");
        String check = check(column);
        if (check != null) {
            statements.add("ALTER TABLE " + qualified + " ADD " + constraint(checkName(table.name(), column.name()))
                    + "CHECK (" + check + ")");
        }
        if (column.comment() != null) {
            statements.add("COMMENT ON COLUMN " + qualified + "." + OracleRenderer.quote(column.name())
                    + " IS " + literalText(column.comment()));
        }
        // The returned list is an unmodifiable copy.
        return List.copyOf(statements);
    }

    /**
     * Only the new type is written, so the column's nullability and default are not restated.
     */
    public String widenColumn(QualifiedName table, ColumnShape existing, ColumnDefinition changed) {
        return "ALTER TABLE " + OracleRenderer.table(table)
                + " MODIFY (" + OracleRenderer.quote(existing.name()) + " " + changed.nativeType() + ")";
    }

    /**
     * MODIFY with NULL removes a NOT NULL constraint.
     */
    public String allowNulls(QualifiedName table, ColumnShape existing, ColumnDefinition column) {
        return "ALTER TABLE " + OracleRenderer.table(table)
                + " MODIFY (" + OracleRenderer.quote(existing.name()) + " NULL)";
    }

    public String dropColumn(QualifiedName table, String column) {
        return "ALTER TABLE " + OracleRenderer.table(table) + " DROP COLUMN " + OracleRenderer.quote(column);
    }

    public String dropForeignKey(QualifiedName table, String name) {
        return "ALTER TABLE " + OracleRenderer.table(table) + " DROP CONSTRAINT " + OracleRenderer.quote(name);
    }

    /** One column clause: its type, then its generation or its default, with NOT NULL last. */
    private String column(ColumnDefinition column) {
        // The quoted name is followed by the type text exactly as the definition holds it.
        StringBuilder sql = new StringBuilder(OracleRenderer.quote(column.name())).append(' ').append(column.nativeType());
        switch (column.generation()) {
            case IDENTITY_ALWAYS -> sql.append(" GENERATED ALWAYS AS IDENTITY");
            case IDENTITY_BY_DEFAULT -> sql.append(" GENERATED BY DEFAULT AS IDENTITY");
            case IDENTITY_BY_DEFAULT_ON_NULL -> sql.append(" GENERATED BY DEFAULT ON NULL AS IDENTITY");
            // A computed column whose expression is null gets no generation clause and no default.
            case COMPUTED -> {
                if (column.computed() != null) {
                    sql.append(" GENERATED ALWAYS AS (")
                            .append(column.computed().sql(OracleRenderer::quote))
                            .append(") VIRTUAL");
                }
            }
            // NONE and any other generation fall through to the default value.
            default -> {
                String default_ = defaultSql(column.defaultValue(), column.type());
                if (default_ != null) sql.append(" DEFAULT ").append(default_);
            }
        }
        if (!column.nullable()) sql.append(" NOT NULL");
        return sql.toString();
    }

    /**
     * Returns the CHECK body for the column's Check, or null when no constraint is needed.
     */
    private static String check(ColumnDefinition column) {
        String name = OracleRenderer.quote(column.name());
        return switch (column.check()) {
            case NONE -> null;
            case BOOLEAN -> name + " IN (0, 1)";
            case JSON -> name + " IS JSON";
            // Labels are quoted with single quotes doubled; for example O'Hara becomes 'O''Hara'.
            // An empty label list adds no check.
            case LABELS -> column.labels().isEmpty() ? null
                    : name + " IN (" + column.labels().stream()
                    .map(label -> "'" + label.replace("'", "''") + "'")
                    .collect(Collectors.joining(", ")) + ")";
        };
    }

    /** Name of a column's generated check constraint, shortened to fit the name limit. */
    String checkName(String table, String column) {
        // For example table ORDERS and column STATUS give ORDERS_STATUS_CK, which is hashed only
        // if it exceeds the byte limit.
        return shorten(table + "_" + column + "_CK");
    }

    /** Byte-bounded, deterministic shortening for generated identifiers. */
    String shorten(String name) {
        // A name within the limit is returned unchanged.
        if (name.getBytes(StandardCharsets.UTF_8).length <= maxNameBytes) return name;
        // The suffix is an underscore plus 8 hex digits, so it takes 9 bytes; with a limit of 30
        // the prefix gets 21 bytes. The prefix grows by whole code points, so a multi-byte
        // character is never split.
        String suffix = "_" + hash(name);
        int room = maxNameBytes - suffix.length();
        StringBuilder prefix = new StringBuilder();
        for (int i = 0; i < name.length(); ) {
            int cp = name.codePointAt(i);
            String next = new String(Character.toChars(cp));
            if (prefix.toString().getBytes(StandardCharsets.UTF_8).length
                    + next.getBytes(StandardCharsets.UTF_8).length > room) break;
            prefix.append(next);
            i += Character.charCount(cp);
        }
        return prefix + suffix;
    }

    private static String hash(String name) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(name.getBytes(StandardCharsets.UTF_8));
            // The first 4 digest bytes give 8 uppercase hex digits, so the same name always
            // shortens the same way.
            return HexFormat.of().withUpperCase().formatHex(digest, 0, 4);
        } catch (NoSuchAlgorithmException error) {
            // Every Java platform must provide SHA-256, so this checked exception is only wrapped.
            throw new IllegalStateException(error);
        }
    }

    /** {@code CONSTRAINT "name" } — the trailing space lets the constraint body follow directly. */
    private static String constraint(String name) {
        return "CONSTRAINT " + OracleRenderer.quote(name) + " ";
    }

    private static String columns(List<String> names) {
        // The names are quoted, separated by commas and wrapped in parentheses.
        return names.stream().map(OracleRenderer::quote).collect(Collectors.joining(", ", "(", ")"));
    }

    public String createIndex(QualifiedName table, TableDefinition.Index index) {
        // The index name is qualified with the table's schema, and each part may add DESC.
        return "CREATE " + (index.unique() ? "UNIQUE " : "") + "INDEX "
                + OracleRenderer.table(QualifiedName.of(table.schema(), index.name())) + " ON "
                + OracleRenderer.table(table) + " " + index.parts().stream()
                .map(part -> OracleRenderer.quote(part.column()) + (part.descending() ? " DESC" : ""))
                .collect(Collectors.joining(", ", "(", ")"));
    }

    public String addForeignKey(QualifiedName table, TableDefinition.ForeignKey foreignKey) {
        // A missing delete rule means NO ACTION. The rule is upper-cased before both the check and
        // the switch below.
        String delete = foreignKey.onDelete() == null ? "NO ACTION" : foreignKey.onDelete().toUpperCase(Locale.ROOT);
        if (!deleteRule(delete)) {
            throw new IllegalArgumentException("Oracle has no delete rule " + foreignKey.onDelete());
        }
        // Update rules are checked through the dialect's updateRule, and rejected ones throw.
        if (!updateRule(foreignKey.onUpdate())) {
            throw new IllegalArgumentException("Oracle has no update rule " + foreignKey.onUpdate());
        }
        // NO ACTION and RESTRICT add no clause, leaving Oracle's default behaviour.
        String action = switch (delete) {
            case "CASCADE" -> " ON DELETE CASCADE";
            case "SET NULL" -> " ON DELETE SET NULL";
            default -> "";
        };
        // Non-deferrable keys get no timing clause.
        String timing = foreignKey.deferrable()
                ? foreignKey.initiallyDeferred() ? " DEFERRABLE INITIALLY DEFERRED" : " DEFERRABLE INITIALLY IMMEDIATE"
                : "";
        return "ALTER TABLE " + OracleRenderer.table(table)
                + " ADD " + constraint(foreignKey.name()) + "FOREIGN KEY " + columns(foreignKey.columns())
                + " REFERENCES " + OracleRenderer.table(foreignKey.parent())
                + " " + columns(foreignKey.parentColumns()) + action + timing;
    }

    /** Fewer than 27 digits for a negative value, fewer than 28 otherwise. */
    public boolean sequenceBound(BigInteger value) {
        // For example -10^27 fails, and 10^28 - 1 passes.
        int digits = value.signum() < 0 ? 27 : 28;
        return value.abs().compareTo(BigInteger.TEN.pow(digits)) < 0;
    }

    public String createSequence(TableDefinition.Sequence sequence) {
        StringBuilder ddl = new StringBuilder("CREATE SEQUENCE ").append(OracleRenderer.table(sequence.name()))
                .append(" START WITH ").append(sequence.start()).append(" INCREMENT BY ").append(sequence.increment());
        // An explicit minimum wins. Otherwise an ascending sequence starting below 1 gets MINVALUE
        // equal to its start, as start 0 gives MINVALUE 0, because Oracle's default minimum of 1
        // would reject that start.
        if (sequence.minimum() != null) {
            ddl.append(" MINVALUE ").append(sequence.minimum());
        } else if (!sequence.descending() && sequence.start().compareTo(BigInteger.ONE) < 0) {
            ddl.append(" MINVALUE ").append(sequence.start());
        }
        if (sequence.maximum() != null) {
            ddl.append(" MAXVALUE ").append(sequence.maximum());
        } else if (sequence.descending() && sequence.start().compareTo(BigInteger.ONE.negate()) > 0) {
            ddl.append(" MAXVALUE ").append(sequence.start());
        }
        // A null cycle or cache setting leaves Oracle's default.
        if (sequence.cycle() != null) ddl.append(sequence.cycle() ? " CYCLE" : " NOCYCLE");
        if (sequence.cacheSize() != null) {
            // A cache size of 1 or less writes NOCACHE; for example 20 writes CACHE 20.
            ddl.append(sequence.cacheSize() <= 1 ? " NOCACHE" : " CACHE " + sequence.cacheSize());
        }
        return ddl.toString();
    }

}
