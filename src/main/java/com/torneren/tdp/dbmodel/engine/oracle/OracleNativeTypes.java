package com.torneren.tdp.dbmodel.engine.oracle;

import com.torneren.tdp.dbmodel.engine.NativeTypes;
import com.torneren.tdp.dbmodel.engine.RawColumn;
import com.torneren.tdp.dbmodel.engine.TypeFacts;
import com.torneren.tdp.dbmodel.types.CatalogType;
import com.torneren.tdp.dbmodel.types.CollectionSpec;
import com.torneren.tdp.dbmodel.types.GeometrySpec;
import com.torneren.tdp.dbmodel.types.GeometryValue;
import com.torneren.tdp.dbmodel.types.IntervalLimits;
import com.torneren.tdp.dbmodel.types.LogicalType;
import com.torneren.tdp.dbmodel.types.ValueType;
import com.torneren.tdp.dbmodel.types.VectorSpec;
import com.torneren.tdp.dbmodel.types.VectorValue;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Oracle's native types: declarations as DDL writes them ({@code NUMBER(10,2)},
 * {@code VARCHAR2(20 CHAR)}, {@code TIMESTAMP(3) WITH TIME ZONE}, {@code MDSYS.SDO_GEOMETRY} ...)
 * and rows of {@code all_tab_cols}.
 *
 * <p>Canonical declarations are upper case. Text without a length unit counts bytes, as under
 * Oracle's default {@code NLS_LENGTH_SEMANTICS}; {@code NVARCHAR2} and {@code NCHAR} count
 * characters. {@code DATE} holds a time of day and is a TIMESTAMP with no fractional digits.
 * Object and collection types owned by a schema are only known through the catalog: parsed alone
 * they are UNSUPPORTED, read with the row's type metadata they become RECORD or COLLECTION.
 */
public final class OracleNativeTypes implements NativeTypes {

    public static final OracleNativeTypes INSTANCE = new OracleNativeTypes();

    static final int MAX_PRECISION = 38;
    private static final int DEFAULT_FRACTION = 6, DEFAULT_LEADING = 2, DEFAULT_UROWID = 4_000;
    private static final long SECONDS_PER_DAY = 86_400;

    private static final OracleNameRules NAMES = new OracleNameRules();

    /** Owners of the built-in object types recognised by name. */
    private static final Set<String> BUILT_IN_OWNERS = Set.of("SYS", "MDSYS", "PUBLIC");

    private static final Map<String, CatalogType> URI_TYPES = Map.of(
            "URITYPE", CatalogType.ORACLE_URITYPE, "HTTPURITYPE", CatalogType.ORACLE_HTTPURITYPE,
            "DBURITYPE", CatalogType.ORACLE_DBURITYPE, "XDBURITYPE", CatalogType.ORACLE_XDBURITYPE,
            "FTPURITYPE", CatalogType.ORACLE_FTPURITYPE);

    /** The words that start a scalar built-in declaration. */
    private static final Set<String> BUILT_IN = Set.of("NUMBER", "DECIMAL", "DEC", "NUMERIC", "INTEGER", "INT",
            "SMALLINT", "FLOAT", "REAL", "DOUBLE", "BINARY_FLOAT", "BINARY_DOUBLE", "VARCHAR2", "VARCHAR", "CHAR",
            "CHARACTER", "NVARCHAR2", "NCHAR", "CLOB", "NCLOB", "LONG", "RAW", "BLOB", "BFILE", "ROWID", "UROWID",
            "DATE", "TIMESTAMP", "INTERVAL", "BOOLEAN", "JSON", "VECTOR", "MLSLABEL");

    private static final Pattern TOKEN = Pattern.compile(
            "\\s*(?:\"((?:[^\"]|\"\")*)\"|([A-Za-z][A-Za-z0-9_$#]*)|(\\d+)|([(),.*-]))");

    private OracleNativeTypes() {}

    @Override
    public Optional<TypeFacts> parse(String declared) {
        return Optional.ofNullable(declared).flatMap(OracleNativeTypes::declaration).map(OracleNativeTypes::facts);
    }

    @Override
    public TypeFacts read(RawColumn column) {
        return facts(classify(column, null));
    }

    /**
     * Classifies one row of the column query. Columns of a schema-owned type also read the row's
     * type metadata, which {@link OracleRecordTypes}, {@link OracleCollectionTypes} and
     * {@link #customUriSubtypesSql()} add to the query: {@code data_type_mod},
     * {@code record_arity}, {@code uri_subtype} and the {@code coll_*} fields.
     */
    public TypeFacts read(RawColumn column, ResultSet row) throws SQLException {
        Typed typed = null;
        if (column.typeSchema() != null && !BUILT_IN_OWNERS.contains(column.typeSchema())) {
            typed = new Typed(row.getString("data_type_mod"), integer(row, "record_arity"),
                    integer(row, "uri_subtype"), row.getString("coll_form"), integer(row, "coll_limit"),
                    row.getString("coll_element"), integer(row, "coll_precision"), integer(row, "coll_scale"),
                    integer(row, "coll_length"), row.getString("coll_char_used"));
        }
        return facts(classify(column, typed));
    }

    // ─── Static helpers for the connector ─────────────────────────────

    /**
     * The logical type of a column known by its native type and shape. Arguments missing from a
     * bare declaration ({@code VARCHAR2}, {@code NUMBER}) come from length, precision and scale.
     * Text compares exactly when the column is deterministic, or else when its collation is binary.
     * A type that does not parse keeps its value type where that names a whole family (records,
     * collections, variants), and is otherwise UNSUPPORTED.
     */
    public static LogicalType logical(String nativeType, ValueType type, Integer length, Integer precision,
            Integer scale, String collation, Boolean deterministic) {
        LogicalType logical = nativeType == null ? null : declaration(withArguments(nativeType, length,
                precision, scale)).map(Parsed::logical).orElse(null);
        if (logical == null || logical.kind() == LogicalType.Kind.UNSUPPORTED) {
            return switch (type) {
                case RECORD, COLLECTION, VARIANT, VARIANT_SET, TOPOLOGY -> LogicalType.of(
                        LogicalType.Kind.valueOf(type.name()), nativeType);
                case null, default -> LogicalType.unsupported(nativeType);
            };
        }
        if (logical.kind() == LogicalType.Kind.TEXT) {
            if (deterministic != null) return logical.withExact(deterministic);
            if (collation != null) return logical.withExact(binary(collation));
        }
        return logical;
    }

    /** The catalog type of an Oracle type name, such as {@code SYS.HTTPURITYPE} or {@code ROWID}; null for others. */
    public static CatalogType catalogType(String sqlTypeName) {
        return sqlTypeName == null ? null
                : declaration(sqlTypeName).map(parsed -> parsed.logical().catalogType()).orElse(null);
    }

    /** The SQL type name of a URI type, as STRUCT binds and DDL write it. */
    public static String uriName(CatalogType type) {
        return URI_TYPES.entrySet().stream().filter(entry -> entry.getValue() == type)
                .map(entry -> "SYS." + entry.getKey()).findFirst()
                .orElseThrow(() -> new IllegalArgumentException(type + " is not an Oracle URI type"));
    }

    /** The DURATION of an {@code INTERVAL DAY TO SECOND} declaration. */
    public static LogicalType durationType(String nativeType) {
        return expect(nativeType, LogicalType.Kind.DURATION);
    }

    /** The months-only INTERVAL of an {@code INTERVAL YEAR TO MONTH} declaration. */
    public static LogicalType monthIntervalType(String nativeType) {
        return expect(nativeType, LogicalType.Kind.INTERVAL);
    }

    /** The VECTOR of a {@code VECTOR(dimensions, format, density)} declaration. */
    public static LogicalType vectorType(String nativeType) {
        return expect(nativeType, LogicalType.Kind.VECTOR);
    }

    /**
     * A column query expression, for {@code c} as {@code all_tab_cols}: 1 when the column's type is
     * a schema-owned subtype of {@code SYS.URITYPE}, else 0. Such a type is neither a record nor a
     * URI type the connector can bind.
     */
    public static String customUriSubtypesSql() {
        return """
                case when c.data_type_owner is null or c.data_type_owner in ('SYS', 'PUBLIC', 'MDSYS') then 0
                     else (select sign(count(*)) from all_types tdp_u
                           where tdp_u.owner = 'SYS' and tdp_u.type_name = 'URITYPE'
                           start with tdp_u.owner = c.data_type_owner and tdp_u.type_name = c.data_type
                           connect by tdp_u.owner = prior tdp_u.supertype_owner
                               and tdp_u.type_name = prior tdp_u.supertype_name) end""";
    }

    // ─── Classification ────────────────────────────────────────────────

    /** What a parse found; the canonical declaration is the logical type's native type. */
    private record Parsed(LogicalType logical, String family, Integer length, Integer precision, Integer scale) {}

    /** The type metadata of a column whose type a schema owns. */
    private record Typed(String modifier, Integer recordArity, Integer uriSubtype, String collectionForm,
            Integer limit, String element, Integer precision, Integer scale, Integer length, String charUsed) {}

    private static TypeFacts facts(Parsed parsed) {
        LogicalType logical = parsed.logical();
        return new TypeFacts(logical, logical.nativeType(), parsed.family(), valueType(logical.kind()),
                parsed.length(), parsed.precision(), parsed.scale());
    }

    private static ValueType valueType(LogicalType.Kind kind) {
        return switch (kind) {
            case UNSUPPORTED -> ValueType.OTHER;
            case ENUM -> ValueType.TEXT;
            default -> ValueType.valueOf(kind.name());
        };
    }

    private static Parsed classify(RawColumn column, Typed typed) {
        String declared = catalogDeclaration(column);
        Parsed parsed = declaration(declared).orElseGet(() -> unsupported(declared, column.dataType()));
        if (typed != null) {
            if ("REF".equals(typed.modifier())) {
                String ref = "REF " + declared;
                return new Parsed(LogicalType.catalog(CatalogType.ORACLE_REF, ref), "REF", null, null, null);
            }
            if (typed.uriSubtype() != null && typed.uriSubtype() > 0) return unsupported(declared, "OBJECT");
            if (typed.recordArity() != null) {
                return new Parsed(new LogicalType(LogicalType.Kind.RECORD, typed.recordArity(), null, null, false,
                        false, false, false, false, null, null, declared), "OBJECT", null, null, null);
            }
            if (typed.collectionForm() != null) return collection(declared, typed);
        }
        if (parsed.logical().kind() == LogicalType.Kind.TEXT && column.deterministic() != null) {
            return new Parsed(parsed.logical().withExact(column.deterministic()), parsed.family(), parsed.length(),
                    parsed.precision(), parsed.scale());
        }
        return parsed;
    }

    /** The declaration a catalog row stands for, with its length, precision and scale applied. */
    private static String catalogDeclaration(RawColumn column) {
        String type = column.dataType() == null ? "" : column.dataType().strip();
        String owner = column.typeSchema();
        if (owner != null) {
            return (BUILT_IN_OWNERS.contains(owner) ? owner : name(owner)) + "."
                    + (BUILT_IN_OWNERS.contains(owner) ? type : name(type));
        }
        Integer precision = column.precision(), scale = column.scale();
        return switch (type) {
            case "NUMBER" -> precision == null ? scale == null ? "NUMBER" : "NUMBER(*," + scale + ")"
                    : scale == null || scale == 0 ? "NUMBER(" + precision + ")"
                    : "NUMBER(" + precision + "," + scale + ")";
            case "FLOAT" -> precision == null ? "FLOAT" : "FLOAT(" + precision + ")";
            case "VARCHAR2", "CHAR" -> "C".equals(column.charUsed())
                    ? sized(type, column.characterLength(), " CHAR") : sized(type, column.byteLength(), " BYTE");
            case "NVARCHAR2", "NCHAR" -> sized(type, column.characterLength(), "");
            case "RAW", "UROWID" -> sized(type, column.byteLength(), "");
            case "VECTOR" -> column.nativeType() == null ? "VECTOR"
                    : column.nativeType().strip().toUpperCase(Locale.ROOT).startsWith("VECTOR")
                    ? column.nativeType() : "VECTOR(" + column.nativeType() + ")";
            default -> type;
        };
    }

    private static String sized(String type, Long length, String unit) {
        return length == null ? type : type + "(" + length + unit + ")";
    }

    private static Parsed collection(String declared, Typed typed) {
        CollectionSpec.Form form = typed.collectionForm().startsWith("VARYING") ? CollectionSpec.Form.VARRAY
                : "TABLE".equals(typed.collectionForm()) ? CollectionSpec.Form.TABLE : null;
        CollectionSpec.Element element = typed.element() == null ? null : switch (family(typed.element())) {
            case "NUMBER", "INTEGER" -> CollectionSpec.Element.NUMBER;
            case "BINARY_FLOAT" -> CollectionSpec.Element.FLOAT;
            case "BINARY_DOUBLE" -> CollectionSpec.Element.DOUBLE;
            case "VARCHAR2", "VARCHAR" -> CollectionSpec.Element.VARCHAR;
            case "NVARCHAR2" -> CollectionSpec.Element.NVARCHAR;
            case "CHAR" -> CollectionSpec.Element.CHAR;
            case "NCHAR" -> CollectionSpec.Element.NCHAR;
            case "RAW" -> CollectionSpec.Element.RAW;
            case "DATE" -> CollectionSpec.Element.DATE;
            case "TIMESTAMP" -> CollectionSpec.Element.TIMESTAMP;
            default -> null;
        };
        // Collections of objects, LOBs or zoned timestamps have no portable element.
        if (form == null || element == null || typed.element().contains("TIME ZONE")) {
            return unsupported(declared, "COLLECTION");
        }
        boolean text = switch (element) {
            case VARCHAR, NVARCHAR, CHAR, NCHAR, RAW -> true;
            default -> false;
        };
        CollectionSpec.LengthUnit unit = !text || element == CollectionSpec.Element.RAW ? null
                : element == CollectionSpec.Element.NVARCHAR || element == CollectionSpec.Element.NCHAR
                        || "C".equals(typed.charUsed()) ? CollectionSpec.LengthUnit.CHAR
                        : CollectionSpec.LengthUnit.BYTE;
        var spec = new CollectionSpec(form, element, form == CollectionSpec.Form.VARRAY ? typed.limit() : null,
                typed.precision(), typed.scale(), text ? typed.length() : null, unit);
        return new Parsed(new LogicalType(LogicalType.Kind.COLLECTION, null, null, null, false, false, false,
                false, false, null, null, declared, null, null, null, null, null, spec, null, null, null, null,
                null), form.name(), null, null, null);
    }

    /** The leading words of a declaration, without arguments: {@code TIMESTAMP(6)} gives TIMESTAMP. */
    private static String family(String declared) {
        int open = declared.indexOf('(');
        return (open < 0 ? declared : declared.substring(0, open)).strip().toUpperCase(Locale.ROOT);
    }

    private static Parsed unsupported(String declared, String family) {
        return new Parsed(LogicalType.unsupported(declared), family, null, null, null);
    }

    private static boolean binary(String collation) {
        return collation.equals("BINARY") || collation.equals("USING_NLS_COMP");
    }

    private static String name(String identifier) {
        return NAMES.plain(identifier) ? identifier : NAMES.quote(identifier);
    }

    private static Integer integer(ResultSet row, String field) throws SQLException {
        var value = row.getBigDecimal(field);
        return value == null ? null : value.intValueExact();
    }

    private static LogicalType expect(String nativeType, LogicalType.Kind kind) {
        return declaration(nativeType == null ? "" : nativeType).map(Parsed::logical)
                .filter(logical -> logical.kind() == kind)
                .orElseThrow(() -> new IllegalArgumentException(
                        "Not an Oracle " + kind + " declaration: " + nativeType));
    }

    /** A bare family gets the column's arguments, so that {@code VARCHAR2} with length 10 reads as VARCHAR2(10). */
    private static String withArguments(String nativeType, Integer length, Integer precision, Integer scale) {
        if (nativeType.indexOf('(') >= 0) return nativeType;
        return switch (nativeType.strip().toUpperCase(Locale.ROOT)) {
            case "VARCHAR2", "NVARCHAR2", "CHAR", "NCHAR", "RAW", "UROWID" ->
                    length == null ? nativeType : nativeType + "(" + length + ")";
            case "NUMBER" -> precision == null ? scale == null ? nativeType : nativeType + "(*," + scale + ")"
                    : nativeType + "(" + precision + (scale == null ? "" : "," + scale) + ")";
            case "TIMESTAMP" -> scale == null ? nativeType : nativeType + "(" + scale + ")";
            case "TIMESTAMP WITH TIME ZONE", "TIMESTAMP WITH LOCAL TIME ZONE" -> scale == null ? nativeType
                    : "TIMESTAMP(" + scale + ")" + nativeType.strip().substring("TIMESTAMP".length());
            case "FLOAT" -> precision == null ? nativeType : nativeType + "(" + precision + ")";
            default -> nativeType;
        };
    }

    // ─── Declaration parser ────────────────────────────────────────────

    private enum TokenKind { WORD, QUOTED, NUMBER, SYMBOL }

    /** One token; words are upper-cased, quoted names keep their case with doubled quotes undone. */
    private record Token(TokenKind kind, String text) {}

    /** A cursor over the tokens of one declaration. */
    private static final class Tokens {
        private final List<Token> tokens;
        private int at;

        private Tokens(List<Token> tokens) {
            this.tokens = tokens;
        }

        static Optional<Tokens> of(String text) {
            List<Token> tokens = new ArrayList<>();
            Matcher matcher = TOKEN.matcher(text);
            int at = 0;
            while (at < text.length()) {
                if (text.substring(at).isBlank()) break;
                if (!matcher.find(at) || matcher.start() != at) return Optional.empty();
                if (matcher.group(1) != null) {
                    tokens.add(new Token(TokenKind.QUOTED, matcher.group(1).replace("\"\"", "\"")));
                } else if (matcher.group(2) != null) {
                    tokens.add(new Token(TokenKind.WORD, matcher.group(2).toUpperCase(Locale.ROOT)));
                } else if (matcher.group(3) != null) {
                    tokens.add(new Token(TokenKind.NUMBER, matcher.group(3)));
                } else {
                    tokens.add(new Token(TokenKind.SYMBOL, matcher.group(4)));
                }
                at = matcher.end();
            }
            return tokens.isEmpty() ? Optional.empty() : Optional.of(new Tokens(tokens));
        }

        boolean word(String word) {
            return take(TokenKind.WORD, word);
        }

        boolean symbol(String symbol) {
            return take(TokenKind.SYMBOL, symbol);
        }

        private boolean take(TokenKind kind, String text) {
            if (at < tokens.size() && tokens.get(at).kind() == kind && tokens.get(at).text().equals(text)) {
                at++;
                return true;
            }
            return false;
        }

        /** A word or quoted name, or null. */
        Token name() {
            if (at < tokens.size() && (tokens.get(at).kind() == TokenKind.WORD
                    || tokens.get(at).kind() == TokenKind.QUOTED)) {
                return tokens.get(at++);
            }
            return null;
        }

        /** An unsigned number, or null; numbers that overflow an int are refused as missing. */
        Integer number() {
            if (at < tokens.size() && tokens.get(at).kind() == TokenKind.NUMBER) {
                try {
                    return Integer.valueOf(tokens.get(at++).text());
                } catch (NumberFormatException tooLarge) {
                    return null;
                }
            }
            return null;
        }

        /** A number in parentheses, or the default when no parenthesis follows; null on bad syntax. */
        Integer optionalArgument(int otherwise) {
            if (!symbol("(")) return otherwise;
            Integer value = number();
            return value != null && symbol(")") ? value : null;
        }

        boolean done() {
            return at == tokens.size();
        }
    }

    private static Optional<Parsed> declaration(String text) {
        return Tokens.of(text).map(OracleNativeTypes::declaration).filter(parsed -> parsed != null);
    }

    /** The parsed declaration, or null when the tokens are not a whole Oracle type declaration. */
    private static Parsed declaration(Tokens t) {
        Token first = t.name();
        if (first == null) return null;
        if (first.kind() == TokenKind.WORD && first.text().equals("REF")) {
            String target = typeName(t);
            return target == null || !t.done() ? null
                    : new Parsed(LogicalType.catalog(CatalogType.ORACLE_REF, "REF " + target), "REF", null, null,
                    null);
        }
        if (t.symbol(".")) {
            Token second = t.name();
            if (second == null || !t.done()) return null;
            if (first.kind() == TokenKind.WORD && BUILT_IN_OWNERS.contains(first.text())
                    && second.kind() == TokenKind.WORD) {
                Parsed builtIn = objectType(second.text());
                if (builtIn != null) return builtIn;
            }
            return unsupported(name(first.text()) + "." + name(second.text()), "OBJECT");
        }
        if (first.kind() == TokenKind.QUOTED) return t.done() ? unsupported(name(first.text()), "OBJECT") : null;
        if (BUILT_IN.contains(first.text())) {
            Parsed parsed = builtIn(first.text(), t);
            return parsed != null && t.done() ? parsed : null;
        }
        Parsed object = objectType(first.text());
        if (object != null) return t.done() ? object : null;
        // Any other single name is a type of the current schema.
        return t.done() ? unsupported(first.text(), "OBJECT") : null;
    }

    /** A possibly owner-qualified type name in its canonical text, or null. */
    private static String typeName(Tokens t) {
        Token first = t.name();
        if (first == null) return null;
        if (!t.symbol(".")) return name(first.text());
        Token second = t.name();
        return second == null ? null : name(first.text()) + "." + name(second.text());
    }

    /** Built-in object types, which may be written with or without their owner. */
    private static Parsed objectType(String name) {
        CatalogType uri = URI_TYPES.get(name);
        if (uri != null) return new Parsed(LogicalType.catalog(uri, "SYS." + name), name, null, null, null);
        return switch (name) {
            case "XMLTYPE" -> new Parsed(LogicalType.xml("XMLTYPE", LogicalType.XmlScope.DOCUMENT), name, null, null,
                    null);
            case "ANYDATA" -> new Parsed(LogicalType.of(LogicalType.Kind.VARIANT, "SYS.ANYDATA"), name, null, null,
                    null);
            case "ANYDATASET" -> new Parsed(LogicalType.of(LogicalType.Kind.VARIANT_SET, "SYS.ANYDATASET"), name,
                    null, null, null);
            case "SDO_GEOMETRY" -> new Parsed(LogicalType.geometry(
                    new GeometrySpec(GeometryValue.Shape.SDO_GEOMETRY, null, null), "MDSYS.SDO_GEOMETRY"),
                    name, null, null, null);
            case "SDO_TOPO_GEOMETRY" -> new Parsed(LogicalType.of(LogicalType.Kind.TOPOLOGY,
                    "MDSYS.SDO_TOPO_GEOMETRY"), name, null, null, null);
            case "ANYTYPE" -> unsupported("SYS.ANYTYPE", name);
            default -> null;
        };
    }

    /** Scalar built-in types; null when the name is none or its arguments are malformed. */
    private static Parsed builtIn(String word, Tokens t) {
        return switch (word) {
            case "NUMBER" -> number(t);
            case "DECIMAL", "DEC", "NUMERIC" -> {
                // ANSI decimals are stored as NUMBER, with a precision of 38 and a scale of 0 by default.
                Integer p = MAX_PRECISION, s = 0;
                if (t.symbol("(")) {
                    p = t.number();
                    if (t.symbol(",")) s = signed(t);
                    if (p == null || s == null || !t.symbol(")")) yield null;
                }
                yield numeric(p, s);
            }
            case "INTEGER", "INT", "SMALLINT" -> numeric(null, 0);
            case "FLOAT" -> {
                Integer bits = t.optionalArgument(126);
                yield bits == null ? null : floatNumber(bits);
            }
            case "REAL" -> floatNumber(63);
            case "DOUBLE" -> t.word("PRECISION") ? floatNumber(126) : null;
            case "BINARY_FLOAT" -> scalar(LogicalType.floating(24, word), word);
            case "BINARY_DOUBLE" -> scalar(LogicalType.floating(53, word), word);
            case "VARCHAR2", "VARCHAR" -> text(t, "VARCHAR2", false, false, null);
            case "CHAR", "CHARACTER" -> t.word("VARYING") ? text(t, "VARCHAR2", false, false, null)
                    : text(t, "CHAR", true, false, 1);
            case "NVARCHAR2" -> text(t, "NVARCHAR2", false, true, null);
            case "NCHAR" -> t.word("VARYING") ? text(t, "NVARCHAR2", false, true, null)
                    : text(t, "NCHAR", true, true, 1);
            case "CLOB" -> scalar(LogicalType.text(null, false, true, false, true, word), word);
            case "NCLOB" -> scalar(LogicalType.text(null, false, true, false, true, word), word);
            case "LONG" -> t.word("RAW") ? scalar(LogicalType.binary(null, false, true, "LONG RAW"), "LONG RAW")
                    : scalar(LogicalType.text(null, false, true, true, true, word), word);
            case "RAW" -> {
                Integer length = t.symbol("(") ? t.number() : null;
                if (length == null || length < 1 || length > 32_767 || !t.symbol(")")) yield null;
                String sql = "RAW(" + length + ")";
                yield new Parsed(LogicalType.binary(length, false, false, sql), word, length, null, null);
            }
            case "BLOB" -> scalar(LogicalType.binary(null, false, true, word), word);
            case "BFILE" -> scalar(LogicalType.catalog(CatalogType.ORACLE_BFILE, word), word);
            case "ROWID" -> scalar(LogicalType.catalog(CatalogType.ORACLE_ROWID, word), word);
            case "UROWID" -> {
                Integer size = t.optionalArgument(DEFAULT_UROWID);
                if (size == null || size < 1 || size > DEFAULT_UROWID) yield null;
                String sql = "UROWID(" + size + ")";
                yield new Parsed(new LogicalType(LogicalType.Kind.CATALOG, size, null, null, false, false, false,
                        true, false, null, null, sql, null, null, null, CatalogType.ORACLE_UROWID, null, null, null,
                        null, null, null, null), word, size, null, null);
            }
            case "DATE" -> scalar(LogicalType.temporal(LogicalType.Kind.TIMESTAMP, 0, word), word);
            case "TIMESTAMP" -> timestamp(t);
            case "INTERVAL" -> interval(t);
            case "BOOLEAN" -> scalar(LogicalType.bool(word), word);
            case "JSON" -> scalar(LogicalType.of(LogicalType.Kind.JSON, word), word);
            case "VECTOR" -> vector(t);
            case "MLSLABEL" -> unsupported(word, word);
            default -> null;
        };
    }

    private static Parsed scalar(LogicalType logical, String family) {
        return new Parsed(logical, family, null, null, null);
    }

    /** A number with an optional minus sign, or null. */
    private static Integer signed(Tokens t) {
        boolean negative = t.symbol("-");
        Integer value = t.number();
        return value == null ? null : negative ? -value : value;
    }

    /** {@code NUMBER}, {@code NUMBER(p)}, {@code NUMBER(p,s)} or {@code NUMBER(*,s)}. */
    private static Parsed number(Tokens t) {
        if (!t.symbol("(")) return numeric(null, null);
        boolean star = t.symbol("*");
        Integer p = star ? null : t.number();
        if (!star && p == null) return null;
        Integer s = null;
        if (t.symbol(",")) {
            s = signed(t);
            if (s == null) return null;
        }
        if (!t.symbol(")")) return null;
        if (star && s == null) return numeric(null, null);
        return numeric(p, s == null ? 0 : s);
    }

    /** A NUMBER; a null precision with a scale is NUMBER(*,s), with no scale an unconstrained NUMBER. */
    private static Parsed numeric(Integer precision, Integer scale) {
        if (precision != null && (precision < 1 || precision > MAX_PRECISION)) return null;
        if (scale != null && (scale < -84 || scale > 127)) return null;
        String sql = scale == null ? "NUMBER"
                : precision == null ? "NUMBER(*," + scale + ")"
                : scale == 0 ? "NUMBER(" + precision + ")" : "NUMBER(" + precision + "," + scale + ")";
        Integer logicalPrecision = scale != null && precision == null ? Integer.valueOf(MAX_PRECISION) : precision;
        return new Parsed(LogicalType.decimal(logicalPrecision, scale, sql), "NUMBER", null, precision, scale);
    }

    /** FLOAT(b) is a NUMBER with b binary digits of precision, about 0.30103 decimal digits each. */
    private static Parsed floatNumber(int bits) {
        if (bits < 1 || bits > 126) return null;
        int digits = (int) Math.ceil(bits * 0.30103);
        String sql = "FLOAT(" + bits + ")";
        return new Parsed(LogicalType.decimal(digits, null, sql), "FLOAT", null, bits, null);
    }

    /**
     * VARCHAR2(n [BYTE|CHAR]) and CHAR(n [BYTE|CHAR]), or the national NVARCHAR2(n) and NCHAR(n). A
     * length is required unless a default is given.
     */
    private static Parsed text(Tokens t, String family, boolean fixed, boolean national, Integer otherwise) {
        Integer length = otherwise;
        boolean characters = national;
        if (t.symbol("(")) {
            length = t.number();
            if (!national) {
                if (t.word("CHAR")) characters = true;
                else t.word("BYTE");
            }
            if (!t.symbol(")")) return null;
        }
        int limit = fixed ? 2_000 : 32_767;
        if (length == null || length < 1 || length > limit) return null;
        String sql = family + "(" + length + (national ? "" : characters ? " CHAR" : " BYTE") + ")";
        return new Parsed(LogicalType.text(length, fixed, false, !characters, true, sql), family, length, null,
                null);
    }

    /** TIMESTAMP[(n)] [WITH [LOCAL] TIME ZONE]; a local time zone normalises values, so no offset is kept. */
    private static Parsed timestamp(Tokens t) {
        Integer digits = t.optionalArgument(DEFAULT_FRACTION);
        if (digits == null || digits > 9) return null;
        String sql = "TIMESTAMP(" + digits + ")";
        if (!t.word("WITH")) {
            return new Parsed(LogicalType.temporal(LogicalType.Kind.TIMESTAMP, digits, sql), "TIMESTAMP", null,
                    null, digits);
        }
        boolean local = t.word("LOCAL");
        if (!t.word("TIME") || !t.word("ZONE")) return null;
        String zone = local ? " WITH LOCAL TIME ZONE" : " WITH TIME ZONE";
        return new Parsed(LogicalType.timestampTz(digits, !local, sql + zone), "TIMESTAMP" + zone, null, null,
                digits);
    }

    /**
     * INTERVAL YEAR[(p)] TO MONTH, a months-only INTERVAL, and INTERVAL DAY[(p)] TO SECOND[(s)], a
     * DURATION. The leading precision p (default 2) is kept as the logical precision; a day-to-second
     * interval is bounded by 10^p days less the smallest step.
     */
    private static Parsed interval(Tokens t) {
        if (t.word("YEAR")) {
            Integer years = t.optionalArgument(DEFAULT_LEADING);
            if (years == null || years > 9 || !t.word("TO") || !t.word("MONTH")) return null;
            String sql = "INTERVAL YEAR(" + years + ") TO MONTH";
            LogicalType logical = LogicalType.interval(LogicalType.Kind.INTERVAL, 0, null,
                    new IntervalLimits(IntervalLimits.Unit.YEAR, IntervalLimits.Unit.MONTH), sql);
            return new Parsed(withPrecision(logical, years), "INTERVAL YEAR TO MONTH", null, years, 0);
        }
        if (!t.word("DAY")) return null;
        Integer days = t.optionalArgument(DEFAULT_LEADING);
        if (days == null || days > 9 || !t.word("TO") || !t.word("SECOND")) return null;
        Integer digits = t.optionalArgument(DEFAULT_FRACTION);
        if (digits == null || digits > 9) return null;
        String sql = "INTERVAL DAY(" + days + ") TO SECOND(" + digits + ")";
        long bound = (long) Math.pow(10, days) * SECONDS_PER_DAY - 1;
        LogicalType logical = LogicalType.interval(LogicalType.Kind.DURATION, digits, bound,
                new IntervalLimits(IntervalLimits.Unit.DAY, IntervalLimits.Unit.SECOND), sql);
        return new Parsed(withPrecision(logical, days), "INTERVAL DAY TO SECOND", null, days, digits);
    }

    private static LogicalType withPrecision(LogicalType l, int precision) {
        return new LogicalType(l.kind(), l.size(), precision, l.scale(), l.unsigned(), l.fixed(), l.large(),
                l.bytes(), l.offset(), l.exact(), l.labels(), l.nativeType(), l.vectorSpec(), l.rangeSpec(),
                l.geometrySpec(), l.catalogType(), l.arrayElement(), l.collectionSpec(), l.recordSpec(),
                l.intervalLimits(), l.maxAbsSeconds(), l.ipStorage(), l.xmlScope());
    }

    /** VECTOR[(dimensions|*[, format|*[, DENSE|SPARSE]])]; "*" leaves dimensions or format open. */
    private static Parsed vector(Tokens t) {
        Integer dimensions = null;
        VectorValue.Format format = null;
        boolean sparse = false;
        if (t.symbol("(")) {
            if (!t.symbol("*")) {
                dimensions = t.number();
                if (dimensions == null || dimensions < 1) return null;
            }
            if (t.symbol(",")) {
                if (!t.symbol("*")) {
                    Token name = t.name();
                    if (name == null) return null;
                    format = switch (name.text()) {
                        case "INT8", "FLOAT32", "FLOAT64", "BINARY" -> VectorValue.Format.valueOf(name.text());
                        default -> null;
                    };
                    if (format == null) return null;
                }
                if (t.symbol(",")) {
                    if (t.word("SPARSE")) sparse = true;
                    else if (!t.word("DENSE")) return null;
                }
            }
            if (!t.symbol(")")) return null;
        }
        String sql = "VECTOR(" + (dimensions == null ? "*" : dimensions) + "," + (format == null ? "*" : format)
                + "," + (sparse ? "SPARSE" : "DENSE") + ")";
        return new Parsed(LogicalType.vector(new VectorSpec(dimensions, format, sparse), sql), "VECTOR", dimensions,
                null, null);
    }
}
