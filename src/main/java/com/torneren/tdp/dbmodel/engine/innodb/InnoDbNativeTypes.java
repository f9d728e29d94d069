package com.torneren.tdp.dbmodel.engine.innodb;

import com.torneren.tdp.dbmodel.engine.NativeTypes;
import com.torneren.tdp.dbmodel.engine.RawColumn;
import com.torneren.tdp.dbmodel.engine.TypeFacts;
import com.torneren.tdp.dbmodel.types.GeometrySpec;
import com.torneren.tdp.dbmodel.types.GeometryValue;
import com.torneren.tdp.dbmodel.types.IpAddress;
import com.torneren.tdp.dbmodel.types.LogicalType;
import com.torneren.tdp.dbmodel.types.ValueType;
import com.torneren.tdp.dbmodel.types.VectorSpec;
import com.torneren.tdp.dbmodel.types.VectorValue;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.regex.Pattern;

/**
 * The column types of MySQL and MariaDB, read from declarations as {@code information_schema}
 * prints them ({@code column_type}) or as written in DDL.
 *
 * <p>The canonical declaration is lower case with the engine's own defaults: MySQL 8 prints an
 * integer's display width only for {@code tinyint(1)} and zerofill columns, MariaDB prints it
 * whenever it was given. {@code tinyint(1)} (signed) is the engines' boolean. A server release of
 * 0 means "not known" and accepts every type of the engine; otherwise a type that came with a
 * later release does not parse: {@code vector} from MySQL 9 and MariaDB 11 (11.7), {@code xmltype}
 * from MariaDB 12 (12.3). {@code uuid}, {@code inet4} and {@code inet6} are MariaDB types only.
 */
public final class InnoDbNativeTypes implements NativeTypes {

    public static final InnoDbNativeTypes MYSQL = new InnoDbNativeTypes(true);
    public static final InnoDbNativeTypes MARIADB = new InnoDbNativeTypes(false);

    /** 838:59:59, the largest magnitude a {@code time} column holds on both engines. */
    private static final long MAX_TIME_SECONDS = 838L * 3600 + 59 * 60 + 59;

    /** The largest fraction digits of {@code time}, {@code datetime} and {@code timestamp}. */
    private static final int MAX_DIGITS = 6;

    /** Names that spell another base type. */
    private static final Map<String, String> SYNONYMS = Map.ofEntries(
            Map.entry("integer", "int"), Map.entry("int1", "tinyint"), Map.entry("int2", "smallint"),
            Map.entry("int3", "mediumint"), Map.entry("middleint", "mediumint"), Map.entry("int4", "int"),
            Map.entry("int8", "bigint"), Map.entry("dec", "decimal"), Map.entry("numeric", "decimal"),
            Map.entry("fixed", "decimal"), Map.entry("real", "double"), Map.entry("double precision", "double"),
            Map.entry("float4", "float"), Map.entry("float8", "double"), Map.entry("character", "char"),
            Map.entry("nchar", "char"), Map.entry("national char", "char"),
            Map.entry("national character", "char"), Map.entry("character varying", "varchar"),
            Map.entry("char varying", "varchar"), Map.entry("nvarchar", "varchar"),
            Map.entry("national varchar", "varchar"), Map.entry("varcharacter", "varchar"),
            Map.entry("long", "mediumtext"), Map.entry("long varchar", "mediumtext"),
            Map.entry("long varbinary", "mediumblob"), Map.entry("geomcollection", "geometrycollection"),
            Map.entry("boolean", "bool"));

    private static final Map<String, Integer> INTEGER_BITS =
            Map.of("tinyint", 8, "smallint", 16, "mediumint", 24, "int", 32, "bigint", 64);

    /** The byte capacity of the text and blob types, smallest first; the long types have none. */
    private static final List<String> TEXTS = List.of("tinytext", "text", "mediumtext", "longtext");
    private static final List<String> BLOBS = List.of("tinyblob", "blob", "mediumblob", "longblob");
    private static final long[] CAPACITY = {255, 65_535, 16_777_215, 4_294_967_295L};

    private static final Set<String> SHAPES = Set.of("geometry", "point", "linestring", "polygon",
            "multipoint", "multilinestring", "multipolygon", "geometrycollection");

    private static final Pattern JSON_CHECK = Pattern.compile(
            "\\s*json_valid\\s*\\(\\s*(`(?:[^`]|``)+`|[0-9A-Za-z_$\\x{80}-\\x{FFFF}]+)\\s*\\)\\s*",
            Pattern.CASE_INSENSITIVE);

    private final boolean mysql;

    private InnoDbNativeTypes(boolean mysql) {
        this.mysql = mysql;
    }

    @Override
    public Optional<TypeFacts> parse(String declared) {
        return parse(declared, 0);
    }

    @Override
    public Optional<TypeFacts> parse(String declared, int release) {
        if (declared == null) {
            return Optional.empty();
        }
        try {
            return facts(Native.parse(declared), release, null, null, null, null, null);
        } catch (IllegalArgumentException e) {
            return Optional.empty();
        }
    }

    /**
     * Reads {@code column_type} with the column's collation and, for enums, the labels already
     * read. A MariaDB json column is a longtext whose data type the caller reports as "json". A
     * type this model does not know stays UNSUPPORTED with its text as declared.
     */
    @Override
    public TypeFacts read(RawColumn column) {
        String dataType = column.dataType() == null ? null : column.dataType().toLowerCase(Locale.ROOT);
        String declared = "json".equals(dataType) ? "json"
                : column.nativeType() != null ? column.nativeType() : dataType;
        Optional<TypeFacts> facts = Optional.empty();
        try {
            if (declared != null) {
                facts = facts(Native.parse(declared), 0, column.collation(), column.labels(),
                        intValue(column.characterLength()), column.precision(), column.scale());
            }
        } catch (IllegalArgumentException e) {
            facts = Optional.empty();
        }
        return facts.orElseGet(() -> new TypeFacts(LogicalType.unsupported(declared), declared, dataType,
                ValueType.OTHER, null, null, null));
    }

    /**
     * The logical type of a declaration. Length, precision and scale fill in what the declaration
     * leaves out, the collation decides whether text compares exactly, and given labels replace
     * the declared ones. A TIME value type reads {@code time} as a time of day, and a JSON value
     * type reads a text declaration (MariaDB's json storage) as json. An unknown declaration is
     * UNSUPPORTED.
     */
    public LogicalType logical(String nativeType, ValueType type, Integer length, Integer precision,
            Integer scale, String collation, List<String> labels) {
        Optional<TypeFacts> facts = Optional.empty();
        try {
            if (nativeType != null) {
                facts = facts(Native.parse(nativeType), 0, collation, labels, length, precision, scale);
            }
        } catch (IllegalArgumentException e) {
            facts = Optional.empty();
        }
        if (facts.isEmpty()) {
            return LogicalType.unsupported(nativeType);
        }
        LogicalType logical = facts.get().logical();
        if (type == ValueType.TIME && logical.kind() == LogicalType.Kind.DURATION) {
            return LogicalType.temporal(LogicalType.Kind.TIME, logical.size(), logical.nativeType());
        }
        if (type == ValueType.JSON && logical.kind() == LogicalType.Kind.TEXT) {
            return LogicalType.of(LogicalType.Kind.JSON, nativeType);
        }
        return logical;
    }

    /**
     * A {@code time} column as a signed duration: up to 838:59:59 either way, with the column's
     * fraction digits.
     *
     * @throws IllegalArgumentException when the declaration is not a {@code time}
     */
    public LogicalType durationType(String nativeType) {
        Native parsed = Native.parse(nativeType);
        if (!parsed.base().equals("time")) {
            throw new IllegalArgumentException("Not a time declaration: " + nativeType);
        }
        int digits = fraction(parsed);
        return LogicalType.interval(LogicalType.Kind.DURATION, digits, MAX_TIME_SECONDS, null,
                digits == 0 ? "time" : "time(" + digits + ")");
    }

    /** The labels of an {@code enum(...)} declaration in order, or null for any other type. */
    public static List<String> enumLabels(String columnType) {
        return labels(columnType, "enum");
    }

    /** The labels of a {@code set(...)} declaration in bit order, or null for any other type. */
    public static List<String> setLabels(String columnType) {
        return labels(columnType, "set");
    }

    /**
     * The column a MariaDB column check guards when it is exactly {@code json_valid(column)}, as
     * MariaDB writes for json columns; null for any other check.
     */
    public static String jsonCheckColumn(String checkClause) {
        if (checkClause == null) {
            return null;
        }
        var matcher = JSON_CHECK.matcher(checkClause);
        if (!matcher.matches()) {
            return null;
        }
        String name = matcher.group(1);
        return name.startsWith("`") ? name.substring(1, name.length() - 1).replace("``", "`") : name;
    }

    /** The fraction digits of a {@code datetime}, {@code timestamp} or {@code time}; 0 otherwise. */
    public static int digits(Native parsed) {
        return switch (parsed.base()) {
            case "datetime", "timestamp", "time" -> {
                Integer digits = parsed.arg(0);
                yield digits == null ? 0 : digits;
            }
            default -> 0;
        };
    }

    private static List<String> labels(String columnType, String base) {
        if (columnType == null) {
            return null;
        }
        try {
            Native parsed = Native.parse(columnType);
            return parsed.base().equals(base) ? parsed.labels() : null;
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    // ─── Classification ────────────────────────────────────────────────

    /** The attributes that may follow a type: sign, zero fill, SRID, character set and collation. */
    private record Attributes(boolean unsigned, boolean zerofill, Long srid, String collation,
            boolean charset) {

        static Attributes of(List<String> words) {
            boolean unsigned = false;
            boolean zerofill = false;
            Long srid = null;
            String collation = null;
            boolean charset = false;
            for (int i = 0; i < words.size(); i++) {
                String word = words.get(i);
                String next = i + 1 < words.size() ? words.get(i + 1) : null;
                switch (word) {
                    case "unsigned" -> unsigned = true;
                    case "signed" -> { }
                    case "zerofill" -> zerofill = true;
                    case "srid" -> {
                        srid = Long.valueOf(require(next));
                        i++;
                    }
                    case "collate" -> {
                        collation = require(next);
                        i++;
                    }
                    case "charset" -> {
                        require(next);
                        charset = true;
                        i++;
                    }
                    case "character" -> {
                        if (!"set".equals(next) || i + 2 >= words.size()) {
                            throw new IllegalArgumentException("Expected a character set");
                        }
                        charset = true;
                        i += 2;
                    }
                    default -> throw new IllegalArgumentException("Unknown type attribute " + word);
                }
            }
            // ZEROFILL makes a column unsigned on both engines.
            return new Attributes(unsigned || zerofill, zerofill, srid, collation, charset);
        }

        private static String require(String next) {
            if (next == null) {
                throw new IllegalArgumentException("A type attribute is missing its value");
            }
            return next;
        }

        boolean numeric() {
            return srid == null && collation == null && !charset;
        }

        boolean textual() {
            return !unsigned && srid == null;
        }

        boolean plain() {
            return !unsigned && srid == null && collation == null && !charset;
        }
    }

    @SuppressWarnings("checkstyle:CyclomaticComplexity")
    private Optional<TypeFacts> facts(Native parsed, int release, String collation, List<String> labels,
            Integer length, Integer precision, Integer scale) {
        String family = SYNONYMS.getOrDefault(parsed.base(), parsed.base());
        Attributes attributes = Attributes.of(parsed.attributes());
        // A declared collation wins over the one the caller knows.
        Boolean exact = exact(attributes.collation() != null ? attributes.collation() : collation);
        List<String> args = parsed.arguments();
        if (INTEGER_BITS.containsKey(family)) {
            return attributes.numeric() && args.size() <= 1 ? integer(family, parsed, attributes) : Optional.empty();
        }
        if (TEXTS.contains(family) || BLOBS.contains(family)) {
            boolean text = TEXTS.contains(family);
            return (text ? attributes.textual() : attributes.plain()) && args.size() <= 1
                    ? large(family, parsed.arg(0), args.isEmpty(), text, exact) : Optional.empty();
        }
        if (SHAPES.contains(family)) {
            return args.isEmpty() && attributes.collation() == null && !attributes.charset() && !attributes.unsigned()
                    && (mysql || attributes.srid() == null) ? geometry(family, attributes.srid()) : Optional.empty();
        }
        return switch (family) {
            case "bool" -> attributes.plain() && args.isEmpty()
                    ? facts(LogicalType.bool("tinyint(1)"), "tinyint", null, null, null) : Optional.empty();
            case "serial" -> attributes.plain() && args.isEmpty()
                    ? facts(LogicalType.integer(64, true, "bigint unsigned"), "bigint", null, null, null)
                    : Optional.empty();
            case "decimal" -> attributes.numeric() ? decimal(parsed, attributes, precision, scale) : Optional.empty();
            case "float", "double" -> attributes.numeric() ? floating(family, parsed, attributes) : Optional.empty();
            case "bit" -> attributes.plain() && args.size() <= 1 ? bits(parsed) : Optional.empty();
            case "char", "varchar", "binary", "varbinary" -> (family.endsWith("binary") ? attributes.plain()
                    : attributes.textual()) && args.size() <= 1
                    ? string(family, parsed.arg(0), args.isEmpty(), length, exact) : Optional.empty();
            case "enum", "set" -> attributes.textual() ? labelled(family, parsed, labels, exact) : Optional.empty();
            case "date", "datetime", "timestamp", "time" -> attributes.plain() && args.size() <= 1
                    && !(family.equals("date") && !args.isEmpty()) ? temporal(family, parsed) : Optional.empty();
            case "year" -> attributes.plain() && args.size() <= 1 ? year(parsed) : Optional.empty();
            case "json" -> simple(attributes, args, true, LogicalType.of(LogicalType.Kind.JSON, "json"));
            case "uuid" -> simple(attributes, args, !mysql, LogicalType.of(LogicalType.Kind.UUID, "uuid"));
            case "inet4" -> simple(attributes, args, !mysql, LogicalType.ip("inet4", IpAddress.Storage.IPV4_HOST));
            case "inet6" -> simple(attributes, args, !mysql, LogicalType.ip("inet6", IpAddress.Storage.IPV6_HOST));
            case "xmltype" -> simple(attributes, args, !mysql && since(release, 12),
                    LogicalType.xml("xmltype", LogicalType.XmlScope.DOCUMENT));
            case "vector" -> attributes.plain() && args.size() <= 1 && since(release, mysql ? 9 : 11)
                    ? vector(parsed) : Optional.empty();
            default -> Optional.empty();
        };
    }

    /** Whether a type that came with the given major release is there; release 0 is unknown. */
    private static boolean since(int release, int major) {
        return release == 0 || release >= major;
    }

    /**
     * Binary collations and the NO PAD binary ones compare exactly; every other collation
     * ignores trailing spaces, case or accents. {@code utf8mb4_0900_bin} is NO PAD on MySQL and
     * an alias of {@code utf8mb4_nopad_bin} on MariaDB.
     */
    private static Boolean exact(String collation) {
        if (collation == null) {
            return null;
        }
        String name = collation.toLowerCase(Locale.ROOT);
        return name.equals("binary") || name.endsWith("_nopad_bin") || name.endsWith("_0900_bin");
    }

    private Optional<TypeFacts> integer(String family, Native parsed, Attributes attributes) {
        Integer width = parsed.arg(0);
        if (!parsed.arguments().isEmpty() && (width == null || width < 1 || width > 255)) {
            return Optional.empty();
        }
        if (family.equals("tinyint") && Integer.valueOf(1).equals(width) && !attributes.unsigned()) {
            return facts(LogicalType.bool("tinyint(1)"), "tinyint", null, null, null);
        }
        // MySQL 8 keeps the display width only where zero fill uses it.
        boolean shown = width != null && (!mysql || attributes.zerofill());
        String declared = family + (shown ? "(" + width + ")" : "")
                + (attributes.unsigned() ? " unsigned" : "") + (attributes.zerofill() ? " zerofill" : "");
        return facts(LogicalType.integer(INTEGER_BITS.get(family), attributes.unsigned(), declared), family,
                null, null, null);
    }

    private Optional<TypeFacts> decimal(Native parsed, Attributes attributes, Integer precision, Integer scale) {
        List<String> args = parsed.arguments();
        if (args.size() > 2) {
            return Optional.empty();
        }
        // Without a declared precision the caller's applies, else MySQL's default of (10,0).
        Integer p = args.isEmpty() ? (precision == null ? Integer.valueOf(10) : precision) : parsed.arg(0);
        Integer s = args.size() == 2 ? parsed.arg(1) : args.isEmpty() && scale != null ? scale : Integer.valueOf(0);
        // MariaDB keeps up to 38 fraction digits, MySQL 30.
        if (p == null || s == null || p < 1 || p > 65 || s > p || s > (mysql ? 30 : 38)) {
            return Optional.empty();
        }
        String declared = "decimal(" + p + "," + s + ")" + (attributes.unsigned() ? " unsigned" : "")
                + (attributes.zerofill() ? " zerofill" : "");
        return facts(LogicalType.decimal(p, s, attributes.unsigned(), declared), "decimal", null, p, s);
    }

    /**
     * {@code float(p)} is single precision up to 24 bits and double up to 53; {@code float(m,d)}
     * and {@code double(m,d)} keep their digits, which round stored values.
     */
    private Optional<TypeFacts> floating(String family, Native parsed, Attributes attributes) {
        List<String> args = parsed.arguments();
        boolean single = family.equals("float");
        String base = family;
        if (args.size() == 1 && single) {
            Integer bits = parsed.arg(0);
            if (bits == null || bits > 53) {
                return Optional.empty();
            }
            single = bits <= 24;
            base = single ? "float" : "double";
        } else if (args.size() == 2) {
            Integer m = parsed.arg(0);
            Integer d = parsed.arg(1);
            if (m == null || d == null || m < 1 || m > 255 || d > 30 || d > m) {
                return Optional.empty();
            }
            base = family + "(" + m + "," + d + ")";
        } else if (!args.isEmpty()) {
            return Optional.empty();
        }
        String declared = base + (attributes.unsigned() ? " unsigned" : "") + (attributes.zerofill() ? " zerofill" : "");
        return facts(LogicalType.floating(single ? 24 : 53, attributes.unsigned(), declared),
                single ? "float" : "double", null, null, null);
    }

    private Optional<TypeFacts> bits(Native parsed) {
        // A bit type without a width is one bit wide.
        Integer width = parsed.arguments().isEmpty() ? Integer.valueOf(1) : parsed.arg(0);
        if (width == null || width < 1 || width > 64) {
            return Optional.empty();
        }
        String declared = "bit(" + width + ")";
        return facts(LogicalType.bits(width, true, declared), "bit", null, null, null);
    }

    /** char and binary default to one; varchar and varbinary need a length, declared or given. */
    private Optional<TypeFacts> string(String family, Integer declared, boolean none, Integer length,
            Boolean exact) {
        boolean fixed = !family.startsWith("var");
        Integer size = none ? (fixed ? Integer.valueOf(1) : length) : declared;
        if (size == null || size < 0 || size > (fixed ? 255 : 65_535)) {
            return Optional.empty();
        }
        String text = family + "(" + size + ")";
        var logical = family.endsWith("binary")
                ? LogicalType.binary(size, fixed, false, text)
                : LogicalType.text(size, fixed, false, false, exact, text);
        return facts(logical, family, size, null, null);
    }

    /**
     * The text and blob types with their byte capacity; longtext and longblob count as unbounded.
     * {@code text(m)} and {@code blob(m)} take the smallest type that holds m characters (four
     * bytes each, utf8mb4) or m bytes.
     */
    private Optional<TypeFacts> large(String family, Integer declared, boolean none, boolean text, Boolean exact) {
        List<String> names = text ? TEXTS : BLOBS;
        int index = names.indexOf(family);
        if (!none) {
            if (declared == null || index != 1) {
                return Optional.empty();
            }
            long bytes = text ? 4L * declared : declared;
            index = 0;
            while (index < 3 && CAPACITY[index] < bytes) {
                index++;
            }
        }
        String name = names.get(index);
        Integer size = index == 3 ? null : (int) CAPACITY[index];
        var logical = text
                ? LogicalType.text(size, false, true, size != null, exact, name)
                : LogicalType.binary(size, false, true, name);
        return facts(logical, name, size, null, null);
    }

    /** Labels given by the caller replace the declared ones; a set has at most 64. */
    private Optional<TypeFacts> labelled(String family, Native parsed, List<String> labels, Boolean exact) {
        List<String> chosen = labels != null && !labels.isEmpty() ? labels : parsed.labels();
        boolean set = family.equals("set");
        if (chosen.isEmpty() || set && chosen.size() > 64) {
            return Optional.empty();
        }
        var declared = new StringBuilder(family).append('(');
        for (int i = 0; i < chosen.size(); i++) {
            declared.append(i == 0 ? "" : ",").append(quote(chosen.get(i)));
        }
        String text = declared.append(')').toString();
        var logical = set ? LogicalType.set(chosen, exact, text) : LogicalType.enumeration(chosen, exact, text);
        return facts(logical, family, null, null, null);
    }

    /** datetime is a wall clock reading; timestamp is a moment stored in UTC, without the offset. */
    private Optional<TypeFacts> temporal(String family, Native parsed) {
        Integer digits = parsed.arguments().isEmpty() ? Integer.valueOf(0) : parsed.arg(0);
        if (digits == null || digits > MAX_DIGITS) {
            return Optional.empty();
        }
        String declared = digits == 0 ? family : family + "(" + digits + ")";
        var logical = switch (family) {
            case "date" -> LogicalType.temporal(LogicalType.Kind.DATE, null, declared);
            case "datetime" -> LogicalType.temporal(LogicalType.Kind.TIMESTAMP, digits, declared);
            case "timestamp" -> LogicalType.timestampTz(digits, false, declared);
            default -> durationType(declared);
        };
        return facts(logical, family, null, null, null);
    }

    /** A four-digit year, 1901 to 2155 or zero; MariaDB prints its width, MySQL 8 does not. */
    private Optional<TypeFacts> year(Native parsed) {
        Integer width = parsed.arg(0);
        if (!parsed.arguments().isEmpty() && !Integer.valueOf(4).equals(width)) {
            return Optional.empty();
        }
        String declared = width != null && !mysql ? "year(4)" : "year";
        return facts(LogicalType.integer(16, false, declared), "year", null, null, null);
    }

    /** A dense float32 vector; MySQL defaults to 2048 dimensions and allows 16383, MariaDB 65532. */
    private Optional<TypeFacts> vector(Native parsed) {
        Integer dimensions = parsed.arguments().isEmpty() && mysql ? Integer.valueOf(2048) : parsed.arg(0);
        if (dimensions == null || dimensions < 1 || dimensions > (mysql ? 16_383 : 65_532)) {
            return Optional.empty();
        }
        String declared = "vector(" + dimensions + ")";
        return facts(LogicalType.vector(new VectorSpec(dimensions, VectorValue.Format.FLOAT32, false), declared),
                "vector", null, null, null);
    }

    /** A spatial column of the engine's registry; only MySQL columns restrict the SRID. */
    private Optional<TypeFacts> geometry(String family, Long srid) {
        String declared = srid == null ? family : family + " SRID " + srid;
        var spec = new GeometrySpec(GeometryValue.Shape.valueOf(family.toUpperCase(Locale.ROOT)),
                mysql ? GeometryValue.Registry.MYSQL : GeometryValue.Registry.MARIADB, srid);
        return facts(LogicalType.geometry(spec, declared), family, null, null, null);
    }

    private static Optional<TypeFacts> simple(Attributes attributes, List<String> args, boolean available,
            LogicalType logical) {
        return available && attributes.plain() && args.isEmpty()
                ? facts(logical, logical.nativeType(), null, null, null) : Optional.empty();
    }

    private static Optional<TypeFacts> facts(LogicalType logical, String family, Integer length, Integer precision,
            Integer scale) {
        return Optional.of(new TypeFacts(logical, logical.nativeType(), family, ValueType.of(logical.kind()), length,
                precision, scale));
    }

    private static int fraction(Native parsed) {
        Integer digits = parsed.arguments().isEmpty() ? Integer.valueOf(0) : parsed.arg(0);
        if (digits == null || digits > MAX_DIGITS || parsed.arguments().size() > 1) {
            throw new IllegalArgumentException("A time keeps 0 to 6 fraction digits");
        }
        return digits;
    }

    private static Integer intValue(Long value) {
        return value == null || value > Integer.MAX_VALUE ? null : value.intValue();
    }

    /** A label as a quoted literal, escaped the way the engines print them. */
    private static String quote(String label) {
        return "'" + label.replace("\\", "\\\\").replace("'", "''").replace("\0", "\\0") + "'";
    }

    // ─── Declarations ──────────────────────────────────────────────────

    /**
     * One declaration split into its lower case base name (for example {@code int},
     * {@code double precision}), its arguments as written and the lower case words after them.
     * Quoted arguments keep their quotes; {@link #labels()} reads them.
     */
    public record Native(String base, List<String> arguments, List<String> attributes) {

        /** Base names that take a second word. */
        private static final Map<String, Set<String>> COMPOUNDS = Map.of(
                "double", Set.of("precision"),
                "character", Set.of("varying"),
                "char", Set.of("varying"),
                "national", Set.of("char", "character", "varchar"),
                "long", Set.of("varchar", "varbinary"));

        public Native {
            arguments = List.copyOf(arguments);
            attributes = List.copyOf(attributes);
        }

        /**
         * Splits a declaration such as {@code int(11) unsigned zerofill}, {@code enum('a','b')} or
         * {@code geometry SRID 4326}.
         *
         * @throws IllegalArgumentException when the text has no type name or an unclosed list
         */
        public static Native parse(String declared) {
            String text = declared.strip();
            int at = word(text, 0);
            if (at == 0) {
                throw new IllegalArgumentException("Not a column type: " + declared);
            }
            String base = text.substring(0, at).toLowerCase(Locale.ROOT);
            int next = skip(text, at);
            int end = word(text, next);
            if (end > next && COMPOUNDS.getOrDefault(base, Set.of())
                    .contains(text.substring(next, end).toLowerCase(Locale.ROOT))) {
                base = base + " " + text.substring(next, end).toLowerCase(Locale.ROOT);
                next = skip(text, end);
            }
            var arguments = new ArrayList<String>();
            if (next < text.length() && text.charAt(next) == '(') {
                next = arguments(text, next + 1, arguments);
            }
            String rest = text.substring(next).strip();
            List<String> attributes = rest.isEmpty() ? List.of()
                    : List.of(rest.toLowerCase(Locale.ROOT).split("\\s+"));
            return new Native(base, arguments, attributes);
        }

        /** The i-th argument as a whole number, or null when it is missing or not a number. */
        public Integer arg(int i) {
            if (i < 0 || i >= arguments.size()) {
                return null;
            }
            String argument = arguments.get(i);
            if (argument.isEmpty() || argument.length() > 9 || !argument.chars().allMatch(Character::isDigit)) {
                return null;
            }
            return Integer.valueOf(argument);
        }

        /** Whether the type is unsigned; zero fill implies it. */
        public boolean unsigned() {
            return attributes.contains("unsigned") || attributes.contains("zerofill");
        }

        /**
         * The quoted arguments unescaped, as enum and set labels: a doubled quote and the
         * backslash escapes of MySQL string literals.
         *
         * @throws IllegalArgumentException when an argument is not a quoted literal
         */
        public List<String> labels() {
            var labels = new ArrayList<String>();
            for (String argument : arguments) {
                char quote = argument.isEmpty() ? 0 : argument.charAt(0);
                if ((quote != '\'' && quote != '"') || argument.length() < 2
                        || argument.charAt(argument.length() - 1) != quote) {
                    throw new IllegalArgumentException("Not a quoted label: " + argument);
                }
                labels.add(unescape(argument.substring(1, argument.length() - 1), quote));
            }
            return List.copyOf(labels);
        }

        private static int word(String text, int from) {
            int i = from;
            while (i < text.length() && (Character.isLetterOrDigit(text.charAt(i)) || text.charAt(i) == '_')) {
                i++;
            }
            return i;
        }

        private static int skip(String text, int from) {
            int i = from;
            while (i < text.length() && Character.isWhitespace(text.charAt(i))) {
                i++;
            }
            return i;
        }

        /** Reads the comma separated arguments up to the closing parenthesis; returns the index after it. */
        private static int arguments(String text, int from, List<String> out) {
            var current = new StringBuilder();
            int i = from;
            while (i < text.length()) {
                char c = text.charAt(i);
                if (c == '\'' || c == '"') {
                    int end = closing(text, i);
                    current.append(text, i, end + 1);
                    i = end + 1;
                    continue;
                }
                if (c == ',' || c == ')') {
                    out.add(current.toString().strip());
                    current.setLength(0);
                    if (c == ')') {
                        return i + 1;
                    }
                } else {
                    current.append(c);
                }
                i++;
            }
            throw new IllegalArgumentException("Unclosed argument list: " + text);
        }

        /** The index of the quote that closes the literal opened at {@code open}. */
        private static int closing(String text, int open) {
            char quote = text.charAt(open);
            int i = open + 1;
            while (i < text.length()) {
                char c = text.charAt(i);
                if (c == '\\') {
                    i += 2;
                } else if (c == quote && i + 1 < text.length() && text.charAt(i + 1) == quote) {
                    i += 2;
                } else if (c == quote) {
                    return i;
                } else {
                    i++;
                }
            }
            throw new IllegalArgumentException("Unclosed literal: " + text);
        }

        private static String unescape(String body, char quote) {
            var out = new StringBuilder(body.length());
            for (int i = 0; i < body.length(); i++) {
                char c = body.charAt(i);
                if (c == quote && i + 1 < body.length() && body.charAt(i + 1) == quote) {
                    out.append(quote);
                    i++;
                } else if (c == '\\' && i + 1 < body.length()) {
                    i++;
                    out.append(InnoDbDefaultRules.unescaped(body.charAt(i)));
                } else {
                    out.append(c);
                }
            }
            return out.toString();
        }
    }
}
