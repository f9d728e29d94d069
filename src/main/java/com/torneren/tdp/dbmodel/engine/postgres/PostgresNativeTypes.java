package com.torneren.tdp.dbmodel.engine.postgres;

import com.torneren.tdp.dbmodel.engine.NativeTypes;
import com.torneren.tdp.dbmodel.engine.RawColumn;
import com.torneren.tdp.dbmodel.engine.TypeFacts;
import com.torneren.tdp.dbmodel.types.ArrayElement;
import com.torneren.tdp.dbmodel.types.CatalogType;
import com.torneren.tdp.dbmodel.types.Generation;
import com.torneren.tdp.dbmodel.types.GeometrySpec;
import com.torneren.tdp.dbmodel.types.GeometryValue;
import com.torneren.tdp.dbmodel.types.IntervalLimits;
import com.torneren.tdp.dbmodel.types.IpAddress;
import com.torneren.tdp.dbmodel.types.LogicalType;
import com.torneren.tdp.dbmodel.types.RangeSpec;
import com.torneren.tdp.dbmodel.types.ValueType;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * PostgreSQL's built-in types. A declaration parses to the form format_type prints, such as
 * {@code character varying(20)}, {@code numeric(10,2)} or {@code timestamp(3) with time zone}; the
 * grammar's spellings ({@code int}, {@code varchar}, {@code decimal}, {@code float(10)}) are read
 * as well, while a name qualified with {@code pg_catalog} must be the type's own name
 * ({@code pg_catalog.int4}). The logical type of money names it {@code pg_catalog.money}; every
 * other logical type names the canonical declaration. The family is the type's pg_type name, with
 * a leading underscore for an array.
 */
public final class PostgresNativeTypes implements NativeTypes {

    public static final PostgresNativeTypes INSTANCE = new PostgresNativeTypes();

    /** A release newer than any, so that every type parses. */
    private static final int LATEST = Integer.MAX_VALUE;
    private static final int MAX_LENGTH = 10_485_760;
    private static final int MAX_BITS = 83_886_080;
    private static final int MAX_NUMERIC = 1000;
    private static final int MAX_DIGITS = 6;
    /** The default scale of money under the usual monetary locales. */
    private static final int MONEY_SCALE = 2;

    private static final Pattern QUALIFIER = Pattern.compile("^(?:pg_catalog|\"pg_catalog\")\\s*\\.\\s*",
            Pattern.CASE_INSENSITIVE);
    private static final Pattern ARRAY_SUFFIX = Pattern.compile(
            "(?:\\s*\\[\\s*\\d*\\s*])+$|\\s+array(?:\\s*\\[\\s*\\d*\\s*])?$", Pattern.CASE_INSENSITIVE);
    private static final Pattern DIMENSION = Pattern.compile("\\[|(?i:array)");
    private static final Pattern RANGE_NAME = Pattern.compile("(int4|int8|num|date|tstz|ts)(range|multirange)");
    private static final Pattern QUOTED_NAME = Pattern.compile("\"([a-z0-9_]+)\"");
    private static final Pattern DECLARATION = Pattern.compile(
            "([a-z_][a-z0-9_]*(?: [a-z_][a-z0-9_]*)*)(?:\\(([^()]*)\\))?((?: [a-z_][a-z0-9_]*)*)");

    /** Spellings of the SQL grammar and the pg_type names they stand for. */
    private static final Map<String, String> GRAMMAR = Map.ofEntries(
            Map.entry("boolean", "bool"), Map.entry("smallint", "int2"), Map.entry("integer", "int4"),
            Map.entry("int", "int4"), Map.entry("bigint", "int8"), Map.entry("decimal", "numeric"),
            Map.entry("dec", "numeric"), Map.entry("real", "float4"), Map.entry("double precision", "float8"),
            Map.entry("character varying", "varchar"), Map.entry("char varying", "varchar"),
            Map.entry("character", "bpchar"), Map.entry("char", "bpchar"), Map.entry("bit varying", "varbit"),
            Map.entry("time without time zone", "time"), Map.entry("time with time zone", "timetz"),
            Map.entry("timestamp without time zone", "timestamp"),
            Map.entry("timestamp with time zone", "timestamptz"));

    /** Interval field phrases with the units they run from and to. */
    private static final Map<String, IntervalLimits> FIELDS = Map.ofEntries(
            Map.entry("year", limits(IntervalLimits.Unit.YEAR, IntervalLimits.Unit.YEAR)),
            Map.entry("month", limits(IntervalLimits.Unit.MONTH, IntervalLimits.Unit.MONTH)),
            Map.entry("day", limits(IntervalLimits.Unit.DAY, IntervalLimits.Unit.DAY)),
            Map.entry("hour", limits(IntervalLimits.Unit.HOUR, IntervalLimits.Unit.HOUR)),
            Map.entry("minute", limits(IntervalLimits.Unit.MINUTE, IntervalLimits.Unit.MINUTE)),
            Map.entry("second", limits(IntervalLimits.Unit.SECOND, IntervalLimits.Unit.SECOND)),
            Map.entry("year to month", limits(IntervalLimits.Unit.YEAR, IntervalLimits.Unit.MONTH)),
            Map.entry("day to hour", limits(IntervalLimits.Unit.DAY, IntervalLimits.Unit.HOUR)),
            Map.entry("day to minute", limits(IntervalLimits.Unit.DAY, IntervalLimits.Unit.MINUTE)),
            Map.entry("day to second", limits(IntervalLimits.Unit.DAY, IntervalLimits.Unit.SECOND)),
            Map.entry("hour to minute", limits(IntervalLimits.Unit.HOUR, IntervalLimits.Unit.MINUTE)),
            Map.entry("hour to second", limits(IntervalLimits.Unit.HOUR, IntervalLimits.Unit.SECOND)),
            Map.entry("minute to second", limits(IntervalLimits.Unit.MINUTE, IntervalLimits.Unit.SECOND)));

    private static final Map<String, GeometryValue.Shape> PLANAR = Map.of(
            "point", GeometryValue.Shape.PLANAR_POINT, "line", GeometryValue.Shape.LINE,
            "lseg", GeometryValue.Shape.LINE_SEGMENT, "box", GeometryValue.Shape.BOX,
            "path", GeometryValue.Shape.PATH, "polygon", GeometryValue.Shape.PLANAR_POLYGON,
            "circle", GeometryValue.Shape.CIRCLE);

    /** The element each built-in range's name starts with. */
    private static final Map<String, RangeSpec.Element> RANGES = Map.of(
            "int4", RangeSpec.Element.INT32, "int8", RangeSpec.Element.INT64, "num", RangeSpec.Element.DECIMAL,
            "date", RangeSpec.Element.DATE, "ts", RangeSpec.Element.TIMESTAMP, "tstz", RangeSpec.Element.TIMESTAMP_TZ);

    private static final Map<ArrayElement, String> ARRAYS = Map.of(
            ArrayElement.INT16, "int2", ArrayElement.INT32, "int4", ArrayElement.INT64, "int8",
            ArrayElement.TEXT, "text", ArrayElement.BOOLEAN, "bool", ArrayElement.UUID, "uuid");

    private PostgresNativeTypes() {
    }

    @Override
    public Optional<TypeFacts> parse(String declared) {
        return parse(declared, LATEST);
    }

    /**
     * Parses a declaration as the given major release reads it: macaddr8 needs 10, jsonpath 12,
     * xid8, pg_snapshot and regcollation 13, the multiranges 14, and a numeric scale that is
     * negative or above the precision 15.
     */
    @Override
    public Optional<TypeFacts> parse(String declared, int release) {
        if (declared == null || declared.isBlank()) {
            return Optional.empty();
        }
        String text = declared.strip();
        int dimensions = 0;
        Matcher suffix = ARRAY_SUFFIX.matcher(text);
        if (suffix.find()) {
            dimensions = (int) DIMENSION.matcher(suffix.group()).results().count();
            text = text.substring(0, suffix.start()).strip();
        }
        Matcher qualifier = QUALIFIER.matcher(text);
        boolean qualified = qualifier.find();
        if (qualified) {
            text = text.substring(qualifier.end());
        }
        TypeFacts scalar;
        if (text.equals("\"char\"")) {
            scalar = scalar("char", List.of(), release);
        } else {
            Matcher quoted = QUOTED_NAME.matcher(text);
            boolean typname = qualified || quoted.matches();
            String normal = quoted.matches() ? quoted.group(1) : normalize(text);
            scalar = declaration(normal, release, typname);
        }
        return Optional.ofNullable(scalar == null || dimensions == 0 ? scalar : array(scalar));
    }

    /** Classifies a catalog row from its base type, type modifier and array dimensions. */
    @Override
    public TypeFacts read(RawColumn column) {
        String base = column.dataType();
        boolean catalog = column.typeSchema() == null || "pg_catalog".equals(column.typeSchema());
        if (catalog && column.dimensions() > 0 && base.startsWith("_")) {
            base = base.substring(1);
        }
        String native_ = column.nativeType() == null ? base : column.nativeType();
        String scalarNative = native_.replaceFirst("(\\[])+$", "");
        boolean exact = !Boolean.FALSE.equals(column.deterministic());
        TypeFacts scalar = null;
        if ("e".equals(column.typeType()) && column.labels() != null) {
            scalar = facts(LogicalType.enumeration(column.labels(), exact, scalarNative), scalarNative, base,
                    ValueType.TEXT, null, null, null);
        } else if (column.range() != null && column.range().custom()) {
            scalar = facts(LogicalType.range(column.range(), scalarNative), scalarNative, base, ValueType.RANGE,
                    null, null, null);
        } else if (catalog) {
            scalar = parse(formatType(base, column.typeModifier())).orElse(null);
            if (scalar != null && "money".equals(base) && column.scale() != null) {
                scalar = money(column.scale());
            }
        } else if ("citext".equals(base)) {
            scalar = scalar("citext", List.of(), LATEST);
        } else if ("S".equals(column.category())) {
            scalar = facts(LogicalType.text(null, false, true, false, exact, scalarNative), scalarNative, base,
                    ValueType.TEXT, null, null, null);
        }
        if (scalar == null) {
            scalar = facts(LogicalType.unsupported(scalarNative), scalarNative, base, ValueType.OTHER, null, null,
                    null);
        } else if (scalar.logical().kind() == LogicalType.Kind.TEXT && !exact) {
            scalar = new TypeFacts(scalar.logical().withExact(false), scalar.declared(), scalar.family(),
                    scalar.valueType(), scalar.length(), scalar.precision(), scalar.scale());
        }
        if (column.dimensions() == 0) {
            return scalar;
        }
        TypeFacts array = array(scalar);
        return catalog ? array : new TypeFacts(LogicalType.unsupported(native_), native_, array.family(),
                ValueType.OTHER, null, null, null);
    }

    /**
     * The logical type of a column from its native declaration, filling in a length, precision or
     * scale the declaration leaves open. Enum labels make an enumeration. A declaration that does
     * not parse (a domain's own name, an extension type) is derived from the value type when the
     * column is a domain or holds text, else unsupported.
     */
    public static LogicalType logical(String nativeType, ValueType valueType, Integer length, Integer precision,
            Integer scale, boolean domain, Boolean deterministic, List<String> enumLabels) {
        if (enumLabels != null) {
            return LogicalType.enumeration(enumLabels, !Boolean.FALSE.equals(deterministic), nativeType);
        }
        Boolean exact = deterministic == null ? Boolean.TRUE : deterministic;
        Optional<TypeFacts> parsed = INSTANCE.parse(nativeType);
        if (parsed.isEmpty()) {
            if (!domain && valueType != ValueType.TEXT) {
                return LogicalType.unsupported(nativeType);
            }
            return switch (valueType) {
                case TEXT -> LogicalType.text(length, false, length == null, false, exact, nativeType);
                case BINARY -> LogicalType.binary(length, false, length == null, nativeType);
                case DECIMAL -> LogicalType.decimal(precision, scale, nativeType);
                case null, default -> LogicalType.unsupported(nativeType);
            };
        }
        LogicalType type = parsed.get().logical();
        boolean sized = type.size() == null && length != null;
        return switch (type.kind()) {
            case TEXT -> LogicalType.text(sized ? length : type.size(), type.fixed(), type.large() && !sized,
                    type.bytes(), deterministic == null ? type.exact() : deterministic, type.nativeType());
            case BINARY -> sized ? LogicalType.binary(length, type.fixed(), false, type.nativeType()) : type;
            case BIT_STRING -> sized ? LogicalType.bits(length, type.fixed(), type.nativeType()) : type;
            case DECIMAL -> type.precision() != null || precision == null ? type
                    : LogicalType.decimal(precision, scale, type.nativeType());
            default -> type;
        };
    }

    /** The catalog type a declaration names, or null when it names none. */
    public static CatalogType catalogType(String nativeType) {
        return INSTANCE.parse(nativeType).map(facts -> facts.logical().catalogType()).orElse(null);
    }

    /** The pg_type name of a PostgreSQL catalog type, such as {@code regclass} or {@code pg_lsn}. */
    public static String catalogName(CatalogType type) {
        if (type.name().startsWith("ORACLE_")) {
            throw new IllegalArgumentException("No PostgreSQL type for " + type);
        }
        return type.name().toLowerCase(Locale.ROOT);
    }

    /** The declaration of a one-dimensional array of the element, such as {@code integer[]}. */
    public static String arrayName(ArrayElement element) {
        return INSTANCE.parse(ARRAYS.get(element)).orElseThrow().declared() + "[]";
    }

    /** The type name of a built-in planar shape. */
    public static String planarName(GeometryValue.Shape shape) {
        return PLANAR.entrySet().stream().filter(entry -> entry.getValue() == shape).map(Map.Entry::getKey)
                .findFirst().orElseThrow(() -> new IllegalArgumentException(shape + " is not a planar shape"));
    }

    /** The spec of a built-in planar type, or null when the declaration names none. */
    public static GeometrySpec planarSpec(String nativeName) {
        return INSTANCE.parse(nativeName).map(facts -> facts.logical().geometrySpec()).orElse(null);
    }

    /** The built-in range or multirange over the element, such as {@code int4range}. */
    public static String rangeName(RangeSpec spec) {
        String prefix = RANGES.entrySet().stream().filter(entry -> entry.getValue() == spec.element())
                .map(Map.Entry::getKey).findFirst().orElseThrow();
        return prefix + (spec.multiple() ? "multirange" : "range");
    }

    /**
     * The range shape from a range's subtype name; null for a column that is no range
     * (no subtype) and for a subtype whose values cannot be copied.
     */
    public static RangeSpec rangeSpec(String subtype, boolean multirange, boolean customRange) {
        LogicalType element = INSTANCE.parse(subtype).map(TypeFacts::logical).orElse(null);
        if (element == null) {
            return null;
        }
        RangeSpec.Element kind = switch (element.kind()) {
            case INTEGER -> element.size() == 32 ? RangeSpec.Element.INT32
                    : element.size() == 64 ? RangeSpec.Element.INT64 : null;
            case DECIMAL -> "numeric".equals(element.nativeType()) ? RangeSpec.Element.DECIMAL : null;
            case DATE -> RangeSpec.Element.DATE;
            case TIMESTAMP -> RangeSpec.Element.TIMESTAMP;
            case TIMESTAMP_TZ -> RangeSpec.Element.TIMESTAMP_TZ;
            default -> null;
        };
        return kind == null ? null : new RangeSpec(kind, multirange, customRange);
    }

    /** The interval type of a declaration such as {@code interval day to second(3)}. */
    public static LogicalType intervalType(String nativeType) {
        return INSTANCE.parse(nativeType).map(TypeFacts::logical)
                .filter(type -> type.kind() == LogicalType.Kind.INTERVAL)
                .orElseThrow(() -> new IllegalArgumentException("Not a PostgreSQL interval: " + nativeType));
    }

    /** The address width of macaddr (6) or macaddr8 (8); 0 for every other declaration. */
    public static int macWidth(String nativeType) {
        return INSTANCE.parse(nativeType).map(TypeFacts::family)
                .map(family -> family.equals("macaddr") ? 6 : family.equals("macaddr8") ? 8 : 0).orElse(0);
    }

    /** The type name that casts to the text-search and JSON path value types. */
    public static String syntaxName(ValueType type) {
        return switch (type) {
            case SEARCH_VECTOR -> "tsvector";
            case SEARCH_QUERY -> "tsquery";
            case JSON_PATH -> "jsonpath";
            default -> throw new IllegalArgumentException("No PostgreSQL syntax type for " + type);
        };
    }

    /**
     * The generation from pg_attribute: attidentity {@code a} is ALWAYS and {@code d} BY DEFAULT;
     * a non-empty attgenerated ({@code s} stored, {@code v} virtual) is COMPUTED.
     */
    public static Generation generation(String identity, String generated) {
        if (generated != null && !generated.isEmpty()) {
            return Generation.COMPUTED;
        }
        return "a".equals(identity) ? Generation.IDENTITY_ALWAYS
                : "d".equals(identity) ? Generation.IDENTITY_BY_DEFAULT : Generation.NONE;
    }

    // ─── Declarations ──────────────────────────────────────────────────

    /** Lower case, single spaces, no spaces around parentheses and commas. */
    private static String normalize(String text) {
        return text.toLowerCase(Locale.ROOT).replaceAll("\\s+", " ").replaceAll(" ?\\( ?", "(")
                .replaceAll(" ?\\)", ")").replaceAll(" ?, ?", ",").strip();
    }

    /**
     * The facts of a normalized scalar declaration. As a pg_type name (qualified or quoted) only
     * the type's own name counts; otherwise the grammar's spellings are read too.
     */
    private static TypeFacts declaration(String text, int release, boolean typname) {
        Matcher m = DECLARATION.matcher(text);
        if (!m.matches()) {
            return null;
        }
        String key = (m.group(1) + m.group(3)).strip();
        List<Integer> modifiers = new ArrayList<>();
        if (m.group(2) != null) {
            try {
                for (String part : m.group(2).split(",", -1)) {
                    modifiers.add(Integer.parseInt(part.strip()));
                }
            } catch (NumberFormatException e) {
                return null;
            }
        }
        if (key.startsWith("interval") && (key.equals("interval") || key.startsWith("interval "))) {
            return interval(key.substring("interval".length()).strip(), modifiers);
        }
        if (typname) {
            return key.equals("citext") ? null : scalar(key, modifiers, release);
        }
        if (key.equals("float")) {
            if (modifiers.size() > 1 || !modifiers.isEmpty() && (modifiers.getFirst() < 1 || modifiers.getFirst() > 53)) {
                return null;
            }
            return scalar(!modifiers.isEmpty() && modifiers.getFirst() <= 24 ? "float4" : "float8", List.of(), release);
        }
        // The grammar's char, character and bit mean a length of one.
        if (modifiers.isEmpty() && (key.equals("char") || key.equals("character") || key.equals("bit"))) {
            modifiers.add(1);
        }
        return scalar(GRAMMAR.getOrDefault(key, key), modifiers, release);
    }

    /** The facts of a pg_type name with its modifiers; null when they do not form a valid type. */
    private static TypeFacts scalar(String typname, List<Integer> mods, int release) {
        Integer first = mods.isEmpty() ? null : mods.getFirst();
        if (mods.size() > (typname.equals("numeric") ? 2 : 1)) {
            return null;
        }
        boolean bare = mods.isEmpty();
        return switch (typname) {
            case "bool" -> bare ? simple(LogicalType.bool("boolean"), typname, ValueType.BOOLEAN) : null;
            case "int2" -> bare ? simple(LogicalType.integer(16, false, "smallint"), typname, ValueType.INTEGER) : null;
            case "int4" -> bare ? simple(LogicalType.integer(32, false, "integer"), typname, ValueType.INTEGER) : null;
            case "int8" -> bare ? simple(LogicalType.integer(64, false, "bigint"), typname, ValueType.INTEGER) : null;
            case "float4" -> bare ? simple(LogicalType.floating(24, "real"), typname, ValueType.FLOAT) : null;
            case "float8" -> bare ? simple(LogicalType.floating(53, "double precision"), typname, ValueType.FLOAT)
                    : null;
            case "numeric" -> numeric(mods, release);
            case "money" -> bare ? money(MONEY_SCALE) : null;
            case "varchar" -> text(first, false, "character varying", typname);
            case "bpchar" -> text(first, true, bare ? "bpchar" : "character", typname);
            case "text" -> bare ? text(null, false, "text", typname) : null;
            case "name" -> bare ? facts(LogicalType.text(PostgresNameRules.MAX_BYTES, false, false, true, true, "name"), "name",
                    typname, ValueType.TEXT, PostgresNameRules.MAX_BYTES, null, null) : null;
            case "char" -> bare ? facts(LogicalType.text(1, true, false, true, true, "\"char\""), "\"char\"", typname,
                    ValueType.TEXT, 1, null, null) : null;
            case "citext" -> bare ? facts(LogicalType.text(null, false, true, false, false, "citext"), "citext",
                    typname, ValueType.TEXT, null, null, null) : null;
            case "bytea" -> bare ? simple(LogicalType.binary(null, false, true, "bytea"), typname, ValueType.BINARY)
                    : null;
            case "bit", "varbit" -> {
                if (first != null && (first < 1 || first > MAX_BITS)) {
                    yield null;
                }
                String declared = (typname.equals("bit") ? "bit" : "bit varying") + (bare ? "" : "(" + first + ")");
                yield facts(LogicalType.bits(first, typname.equals("bit"), declared), declared, typname,
                        ValueType.BIT_STRING, first, null, null);
            }
            case "date" -> bare ? simple(LogicalType.temporal(LogicalType.Kind.DATE, null, "date"), typname,
                    ValueType.DATE) : null;
            case "time", "timetz", "timestamp", "timestamptz" -> temporal(typname, first);
            case "uuid" -> bare ? simple(LogicalType.of(LogicalType.Kind.UUID, "uuid"), typname, ValueType.UUID) : null;
            case "json", "jsonb" -> bare ? simple(LogicalType.of(LogicalType.Kind.JSON, typname), typname,
                    ValueType.JSON) : null;
            case "xml" -> bare ? simple(LogicalType.xml("xml", LogicalType.XmlScope.CONTENT), typname, ValueType.XML)
                    : null;
            case "inet" -> bare ? simple(LogicalType.ip("inet", IpAddress.Storage.ADDRESS), typname,
                    ValueType.IP_ADDRESS) : null;
            case "cidr" -> bare ? simple(LogicalType.ip("cidr", IpAddress.Storage.NETWORK), typname,
                    ValueType.IP_ADDRESS) : null;
            case "macaddr" -> bare ? facts(LogicalType.binary(6, true, false, typname), typname, typname,
                    ValueType.BINARY, 6, null, null) : null;
            case "macaddr8" -> bare && release >= 10 ? facts(LogicalType.binary(8, true, false, typname), typname,
                    typname, ValueType.BINARY, 8, null, null) : null;
            case "tsvector" -> bare ? simple(LogicalType.of(LogicalType.Kind.SEARCH_VECTOR, typname), typname,
                    ValueType.SEARCH_VECTOR) : null;
            case "tsquery" -> bare ? simple(LogicalType.of(LogicalType.Kind.SEARCH_QUERY, typname), typname,
                    ValueType.SEARCH_QUERY) : null;
            case "jsonpath" -> bare && release >= 12 ? simple(LogicalType.of(LogicalType.Kind.JSON_PATH, typname),
                    typname, ValueType.JSON_PATH) : null;
            default -> bare ? other(typname, release) : null;
        };
    }

    /** Planar shapes, ranges and catalog types, which take no modifiers. */
    private static TypeFacts other(String typname, int release) {
        GeometryValue.Shape shape = PLANAR.get(typname);
        if (shape != null) {
            return simple(LogicalType.geometry(new GeometrySpec(shape, null, null), typname), typname,
                    ValueType.GEOMETRY);
        }
        Matcher range = RANGE_NAME.matcher(typname);
        if (range.matches()) {
            boolean multiple = range.group(2).equals("multirange");
            if (multiple && release < 14) {
                return null;
            }
            return simple(LogicalType.range(new RangeSpec(RANGES.get(range.group(1)), multiple, false), typname),
                    typname, ValueType.RANGE);
        }
        for (CatalogType type : CatalogType.values()) {
            if (!type.name().startsWith("ORACLE_") && catalogName(type).equals(typname)) {
                boolean since13 = type == CatalogType.XID8 || type == CatalogType.PG_SNAPSHOT
                        || type == CatalogType.REGCOLLATION;
                return since13 && release < 13 ? null
                        : simple(LogicalType.catalog(type, typname), typname, ValueType.CATALOG);
            }
        }
        return null;
    }

    /**
     * numeric(p,s) with p from 1 to 1000; the scale is from 0 to p, or, from release 15, from
     * -1000 to 1000. A lone precision means scale 0. Printed as format_type does: numeric(p,s).
     */
    private static TypeFacts numeric(List<Integer> mods, int release) {
        if (mods.isEmpty()) {
            return facts(LogicalType.decimal(null, null, "numeric"), "numeric", "numeric", ValueType.DECIMAL,
                    null, null, null);
        }
        int precision = mods.getFirst();
        int scale = mods.size() > 1 ? mods.get(1) : 0;
        boolean valid = precision >= 1 && precision <= MAX_NUMERIC
                && (release >= 15 ? scale >= -MAX_NUMERIC && scale <= MAX_NUMERIC : scale >= 0 && scale <= precision);
        if (!valid) {
            return null;
        }
        String declared = "numeric(" + precision + "," + scale + ")";
        return facts(LogicalType.decimal(precision, scale, declared), declared, "numeric", ValueType.DECIMAL,
                null, precision, scale);
    }

    /** money holds a 64-bit count of minor units: up to 19 digits, such as -92233720368547758.08. */
    private static TypeFacts money(int scale) {
        return facts(LogicalType.decimal(19, scale, "pg_catalog.money"), "money", "money", ValueType.DECIMAL, null,
                19, scale);
    }

    private static TypeFacts text(Integer length, boolean fixed, String name, String typname) {
        if (length != null && (length < 1 || length > MAX_LENGTH)) {
            return null;
        }
        String declared = length == null ? name : name + "(" + length + ")";
        return facts(LogicalType.text(length, fixed, length == null, false, true, declared), declared, typname,
                ValueType.TEXT, length, null, null);
    }

    /** A precision above 6 is reduced to 6, as the server does; no precision means 6. */
    private static TypeFacts temporal(String typname, Integer precision) {
        if (precision != null && precision < 0) {
            return null;
        }
        Integer digits = precision == null ? null : Math.min(precision, MAX_DIGITS);
        boolean zone = typname.endsWith("tz");
        String base = typname.startsWith("timestamp") ? "timestamp" : "time";
        String declared = base + (digits == null ? "" : "(" + digits + ")")
                + (zone ? " with time zone" : " without time zone");
        int size = digits == null ? MAX_DIGITS : digits;
        LogicalType logical = switch (typname) {
            case "time" -> LogicalType.temporal(LogicalType.Kind.TIME, size, declared);
            case "timetz" -> LogicalType.temporal(LogicalType.Kind.TIME_TZ, size, declared);
            case "timestamp" -> LogicalType.temporal(LogicalType.Kind.TIMESTAMP, size, declared);
            default -> LogicalType.timestampTz(size, false, declared);
        };
        return facts(logical, declared, typname, ValueType.valueOf(logical.kind().name()), null, size, null);
    }

    /**
     * interval with optional fields and a precision that only a field list ending in SECOND (or
     * no fields) may carry. Without fields the interval is unrestricted; without seconds it keeps
     * no fractional digits.
     */
    private static TypeFacts interval(String fields, List<Integer> mods) {
        IntervalLimits limits = fields.isEmpty() ? null : FIELDS.get(fields);
        if (!fields.isEmpty() && limits == null || mods.size() > 1) {
            return null;
        }
        boolean seconds = limits == null || limits.smallestUnit() == IntervalLimits.Unit.SECOND;
        Integer precision = mods.isEmpty() ? null : mods.getFirst();
        if (precision != null && (!seconds || precision < 0)) {
            return null;
        }
        Integer digits = precision == null ? null : Math.min(precision, MAX_DIGITS);
        String declared = "interval" + (fields.isEmpty() ? "" : " " + fields) + (digits == null ? "" : "(" + digits + ")");
        int size = !seconds ? 0 : digits == null ? MAX_DIGITS : digits;
        return facts(LogicalType.interval(LogicalType.Kind.INTERVAL, size, null, limits, declared), declared,
                "interval", ValueType.INTERVAL, null, size, null);
    }

    /** Arrays of the six copyable elements are ARRAY; any other array is unsupported. */
    private static TypeFacts array(TypeFacts element) {
        String declared = element.declared() + "[]";
        ArrayElement copyable = ARRAYS.entrySet().stream()
                .filter(entry -> entry.getValue().equals(element.family())).map(Map.Entry::getKey)
                .findFirst().orElse(null);
        return copyable == null
                ? facts(LogicalType.unsupported(declared), declared, "_" + element.family(), ValueType.OTHER, null,
                        null, null)
                : facts(LogicalType.array(copyable, declared), declared, "_" + element.family(), ValueType.ARRAY,
                        null, null, null);
    }

    /**
     * The declaration format_type prints for a pg_type name and attribute type modifier, which
     * carries lengths plus 4 (varchar, bpchar), precision and scale as (p &lt;&lt; 16 | s) + 4
     * with an 11-bit signed scale (numeric), the bit count (bit, varbit), the fractional digits
     * (time types) or a field mask and precision (interval).
     */
    static String formatType(String typname, int typmod) {
        return switch (typname) {
            case "varchar" -> typmod >= 4 ? "character varying(" + (typmod - 4) + ")" : "character varying";
            case "bpchar" -> typmod >= 4 ? "character(" + (typmod - 4) + ")" : "bpchar";
            case "numeric" -> {
                if (typmod < 4) {
                    yield "numeric";
                }
                int value = typmod - 4;
                int scale = ((value & 0x7ff) ^ 1024) - 1024;
                yield "numeric(" + ((value >> 16) & 0xffff) + "," + scale + ")";
            }
            case "bit" -> typmod > 0 ? "bit(" + typmod + ")" : "bit";
            case "varbit" -> typmod > 0 ? "bit varying(" + typmod + ")" : "bit varying";
            case "time", "timetz", "timestamp", "timestamptz" -> (typname.startsWith("timestamp") ? "timestamp" : "time")
                    + (typmod >= 0 ? "(" + typmod + ")" : "")
                    + (typname.endsWith("tz") ? " with time zone" : " without time zone");
            case "interval" -> interval(typmod);
            case "char" -> "\"char\"";
            default -> typname;
        };
    }

    private static String interval(int typmod) {
        if (typmod < 0) {
            return "interval";
        }
        int range = (typmod >> 16) & 0x7fff;
        int precision = typmod & 0xffff;
        // The field bits of the server's INTERVAL_MASK: month 1, year 2, day 3, hour 10, minute 11,
        // second 12; all bits set means no fields.
        String fields = switch (range) {
            case 0x7fff -> "";
            case 1 << 2 -> " year";
            case 1 << 1 -> " month";
            case 1 << 3 -> " day";
            case 1 << 10 -> " hour";
            case 1 << 11 -> " minute";
            case 1 << 12 -> " second";
            case 1 << 2 | 1 << 1 -> " year to month";
            case 1 << 3 | 1 << 10 -> " day to hour";
            case 1 << 3 | 1 << 10 | 1 << 11 -> " day to minute";
            case 1 << 3 | 1 << 10 | 1 << 11 | 1 << 12 -> " day to second";
            case 1 << 10 | 1 << 11 -> " hour to minute";
            case 1 << 10 | 1 << 11 | 1 << 12 -> " hour to second";
            case 1 << 11 | 1 << 12 -> " minute to second";
            default -> " unknown";
        };
        return "interval" + fields + (precision == 0xffff ? "" : "(" + precision + ")");
    }

    private static IntervalLimits limits(IntervalLimits.Unit largest, IntervalLimits.Unit smallest) {
        return new IntervalLimits(largest, smallest);
    }

    private static TypeFacts simple(LogicalType logical, String typname, ValueType valueType) {
        return facts(logical, logical.nativeType(), typname, valueType, null, null, null);
    }

    private static TypeFacts facts(LogicalType logical, String declared, String family, ValueType valueType,
            Integer length, Integer precision, Integer scale) {
        return new TypeFacts(logical, declared, family, valueType, length, precision, scale);
    }
}
