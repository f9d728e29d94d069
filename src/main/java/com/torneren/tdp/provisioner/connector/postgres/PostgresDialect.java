/*
 * Maps logical column types to PostgreSQL native type names and renders DDL text (schemas, tables,
 * added and widened columns, indexes, foreign keys and sequences) for one target server. The
 * server's major release, name byte limit and current schema are fixed at construction. Declared
 * native names are checked against limits that depend on the release, and logical types are mapped
 * down to native declarations, falling back to bytea or text where a type cannot be carried. The
 * NativeType results can carry a check kind, which createTable and addColumn later render as check
 * constraints. Record columns get a hashed composite type name, and the matching create type
 * statements are emitted ahead of the table DDL.
 */
package com.torneren.tdp.provisioner.connector.postgres;

import com.torneren.tdp.dbmodel.engine.EngineModels;
import com.torneren.tdp.dbmodel.engine.postgres.PostgresCompositeTypes;
import com.torneren.tdp.dbmodel.engine.postgres.PostgresNativeTypes;
import com.torneren.tdp.dbmodel.types.CatalogType;
import com.torneren.tdp.dbmodel.types.DefaultValue;
import com.torneren.tdp.dbmodel.types.Generation;
import com.torneren.tdp.dbmodel.types.GeometryValue;
import com.torneren.tdp.dbmodel.types.IntervalLimits;
import com.torneren.tdp.dbmodel.types.IpAddress;
import com.torneren.tdp.dbmodel.types.LogicalType;
import com.torneren.tdp.dbmodel.types.QualifiedName;
import com.torneren.tdp.dbmodel.types.RangeSpec;
import com.torneren.tdp.dbmodel.types.ValueType;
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
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * PostgreSQL native type mapping and DDL rules for one discovered release.
 */
final class PostgresDialect implements TypeDialect {

    /**
     * MAX_VARCHAR is the largest size text() still renders as char or varchar. MAX_PRECISION caps
     * numeric precision in decimal(). MAX_DIGITS caps fractional-second digits for time, timestamp
     * and interval types.
     */
    static final int MAX_VARCHAR = 10_485_760, MAX_PRECISION = 1000, MAX_DIGITS = 6;
    /**
     * Upper-case referential actions; deleteRule and addForeignKey compare against this set after
     * upper-casing their input.
     */
    private static final Set<String> RULES = Set.of("NO ACTION", "RESTRICT", "CASCADE", "SET NULL", "SET DEFAULT");

    /**
     * major gates release features: 8-byte mac types from 10, include columns from 11, multiranges
     * and decimal ranges from 14, nulls not distinct from 15, and the is json check from 16.
     * maxNameBytes is the UTF-8 byte budget that shorten enforces.
     */
    private final int major, maxNameBytes;
    /**
     * Used as the schema for record type names when a table name has no schema, and as context
     * when parsing default expressions.
     */
    private final String currentSchema;

    PostgresDialect(int major, int maxNameBytes, String currentSchema) {
        this.major = major;
        this.maxNameBytes = maxNameBytes;
        this.currentSchema = currentSchema;
    }

    @Override public String engine() { return "postgresql"; }
    @Override public int release() { return major; }

    @Override
    public Optional<NativeType> keepNative(String sourceEngine, int sourceRelease, String declared,
            LogicalType logical, boolean builtIn) {
        // Only built-in declarations reach the inherited keep logic; a declaration that is not
        // built in is never kept natively.
        return builtIn ? TypeDialect.super.keepNative(sourceEngine, sourceRelease, declared, logical, true)
                : Optional.empty();
    }

    @Override
    public LogicalType logical(ColumnShape column) {
        // A logical type already resolved on the column wins; otherwise it is derived from the
        // native name and size attributes. Domain is passed as false, and deterministic and labels
        // as null, when the column has no semantics.
        if (column.logical() != null) {
            return column.logical();
        }
        var semantics = column.semantics();
        return PostgresNativeTypes.logical(column.nativeType(), column.type(), column.length(),
                column.precision(), column.scale(), semantics != null && semantics.domain(),
                semantics == null ? null : semantics.deterministic(),
                semantics == null ? null : semantics.enumLabels());
    }

    @Override
    public Optional<NativeType> nativeType(String declared, boolean key) {
        // Post-filters the inherited parse of a declared type; an empty result means the declared
        // type cannot be kept as is on this release.
        return TypeDialect.super.nativeType(declared, key).flatMap(native_ -> {
            if ("pg_catalog.money".equals(native_.logical().nativeType())) {
                return Optional.empty();
            }
            // An 8-byte mac address type needs release 10 or later, so for example macaddr8
            // declared for release 9 is refused.
            if (major < 10 && PostgresNativeTypes.macWidth(native_.logical().nativeType()) == 8) {
                return Optional.empty();
            }
            if (native_.logical().kind() == LogicalType.Kind.GEOMETRY) {
                // Geometry is refused in keys and otherwise re-expressed as the pg_catalog planar
                // type for its shape.
                return key ? Optional.empty()
                        : Optional.of(planar(native_.logical().geometrySpec().shape()));
            }
            if (native_.logical().kind() == LogicalType.Kind.CATALOG) {
                // Catalog types are refused as keys when catalogKey says no; otherwise they are
                // rebuilt with their pg_catalog-qualified name.
                return key && !catalogKey(native_.logical().catalogType()) ? Optional.empty()
                        : Optional.of(catalog(native_.logical().catalogType()));
            }
            if (native_.logical().kind() != LogicalType.Kind.RANGE) {
                return Optional.of(native_);
            }
            // Multiranges exist only from release 14, so they are refused before it; other ranges
            // are rebuilt through nativeRange.
            if (major < 14 && native_.logical().rangeSpec().multiple()) {
                return Optional.empty();
            }
            return Optional.of(nativeRange(native_.logical().rangeSpec()));
        });
    }

    private static NativeType catalog(CatalogType type) {
        var native_ = PostgresNativeTypes.catalogName(type);
        // The native declaration is pg_catalog-qualified, while the logical type keeps the bare
        // catalog name.
        return new NativeType("pg_catalog." + native_, LogicalType.catalog(type, native_));
    }

    private static boolean catalogKey(CatalogType type) {
        // The switch has no default, so a new CatalogType constant fails to compile until it is
        // placed in one of the two groups.
        return switch (type) {
            case OID, XID8, TID, PG_LSN, REGCLASS, REGCOLLATION, REGCONFIG, REGDICTIONARY,
                    REGNAMESPACE, REGOPER, REGOPERATOR, REGPROC, REGPROCEDURE, REGROLE, REGTYPE -> true;
            case XID, CID, PG_SNAPSHOT, TXID_SNAPSHOT, ORACLE_ROWID, ORACLE_UROWID, ORACLE_BFILE,
                    ORACLE_URITYPE, ORACLE_HTTPURITYPE, ORACLE_DBURITYPE, ORACLE_XDBURITYPE,
                    ORACLE_FTPURITYPE, ORACLE_REF -> false;
        };
    }

    private static NativeType planar(GeometryValue.Shape shape) {
        var native_ = PostgresNativeTypes.planarName(shape);
        return new NativeType("pg_catalog." + native_,
                LogicalType.geometry(PostgresNativeTypes.planarSpec(native_), native_));
    }

    private static NativeType nativeRange(RangeSpec spec) {
        var native_ = PostgresNativeTypes.rangeName(spec);
        return new NativeType("pg_catalog." + native_, LogicalType.range(spec, native_));
    }

    /**
     * Picks a native declaration for a logical type. When a type has no usable native form on this
     * release, or cannot appear in a key, it falls back to bytea or text.
     */
    @Override
    public NativeType nativeType(LogicalType type, boolean key) {
        return switch (type.kind()) {
            case BOOLEAN -> new NativeType("boolean", LogicalType.bool("boolean"));
            // integer() picks the narrowest integer type that covers both bounds.
            case INTEGER -> integer(type.minimum(), type.maximum());
            case DECIMAL -> decimal(type.precision(), type.scale());
            // A size of 24 or less gives real; 25, or no size at all, gives double precision.
            case FLOAT -> type.size() != null && type.size() <= 24
                    ? new NativeType("real", LogicalType.floating(24, "real"))
                    : new NativeType("double precision", LogicalType.floating(53, "double precision"));
            case TEXT -> text(type.size(), type.fixed());
            case RECORD -> recordType(type);
            // These kinds have no native counterpart here and are stored as opaque bytea.
            case COLLECTION, VARIANT, VARIANT_SET, SET, TOPOLOGY -> new NativeType("bytea",
                    LogicalType.binary(null, false, true, "bytea"));
            case ARRAY -> {
                var native_ = PostgresNativeTypes.arrayName(type.arrayElement());
                yield new NativeType(native_, LogicalType.array(type.arrayElement(), native_));
            }
            case RANGE -> {
                var spec = type.rangeSpec();
                // && binds tighter than ||, so custom ranges always become bytea, while other
                // ranges become bytea only before release 14 when they are multiranges or have
                // decimal elements. For example, a numeric range on release 13 is bytea, and on
                // release 14 it is a native range.
                yield spec.custom() || major < 14 && (spec.multiple()
                        || spec.element() == RangeSpec.Element.DECIMAL)
                        ? new NativeType("bytea", LogicalType.binary(null, false, true, "bytea"))
                        : nativeRange(spec);
            }
            case GEOMETRY -> {
                var spec = type.geometrySpec();
                // Planar shapes outside keys map directly. A POINT outside a key whose srid is
                // exactly 0 becomes PLANAR_POINT; a null srid does not match 0. Every key
                // geometry, and everything else, becomes bytea.
                yield !key && spec.shape().planar() ? planar(spec.shape())
                        : !key
                                && spec.shape() == GeometryValue.Shape.POINT
                                && Long.valueOf(0).equals(spec.srid())
                        ? planar(GeometryValue.Shape.PLANAR_POINT)
                        : new NativeType("bytea", LogicalType.binary(null, false, true, "bytea"));
            }
            // Oracle locator types, ORACLE_REF, and key catalog types that catalogKey refuses are
            // mapped again through this method as a binary logical type with no native name.
            case CATALOG -> type.catalogType().oracleLocator()
                    || type.catalogType() == CatalogType.ORACLE_REF
                    || key
                            && !catalogKey(type.catalogType())
                    ? nativeType(LogicalType.binary(null, false, true, null), key)
                    : catalog(type.catalogType());
            case BINARY -> {
                // The native mac type is kept only when the type is fixed, its size equals the
                // width read from its native name, and that width is 6, or 8 on release 10 or
                // later. Anything else is bytea.
                int width = PostgresNativeTypes.macWidth(type.nativeType());
                yield type.fixed()
                        && Integer.valueOf(width).equals(type.size())
                        && (width == 6 || width == 8
                                && major >= 10)
                        ? new NativeType(type.nativeType(), type)
                        : new NativeType("bytea", LogicalType.binary(null, false, true, "bytea"));
            }
            case VECTOR -> new NativeType("bytea", LogicalType.binary(null, false, true, "bytea"));
            case BIT_STRING -> {
                Integer width = type.size();
                // Bit strings wider than 83886080 fall back to unbounded text.
                if (width != null
                        && width > 83886080) {
                    yield text(null, false);
                }
                String native_ = type.fixed() ? "bit" : "bit varying";
                // With no width the declaration is a bare bit or bit varying.
                if (width != null) {
                    native_ += "(" + width + ")";
                }
                yield new NativeType(native_, LogicalType.bits(width, type.fixed(), native_));
            }
            case DATE -> new NativeType("date", LogicalType.of(LogicalType.Kind.DATE, "date"));
            case TIME -> temporal(LogicalType.Kind.TIME, "time", type.size());
            case TIME_TZ -> temporal(LogicalType.Kind.TIME_TZ, "timetz", type.size());
            case DURATION, INTERVAL -> {
                // Fraction digits default to MAX_DIGITS and are capped by it; for example, size 9
                // gives interval(6).
                int digits = type.size() == null ? MAX_DIGITS : Math.min(type.size(), MAX_DIGITS);
                // The smallest unit picks the field restriction, and SECOND is assumed when there
                // are no limits. Only the SECOND form carries precision, and MONTH renders as year
                // to month.
                var field = type.intervalLimits() == null ? IntervalLimits.Unit.SECOND
                        : type.intervalLimits().smallestUnit();
                String native_ = switch (field) {
                    case YEAR -> "interval year";
                    case MONTH -> "interval year to month";
                    case DAY -> "interval day";
                    case HOUR -> "interval hour";
                    case MINUTE -> "interval minute";
                    case SECOND -> "interval(" + digits + ")";
                };
                yield new NativeType(native_, PostgresNativeTypes.intervalType(native_));
            }
            case TIMESTAMP -> temporal(LogicalType.Kind.TIMESTAMP, "timestamp", type.size());
            case TIMESTAMP_TZ -> temporal(LogicalType.Kind.TIMESTAMP_TZ, "timestamptz", type.size());
            case UUID -> new NativeType("uuid", LogicalType.of(LogicalType.Kind.UUID, "uuid"));
            case IP_ADDRESS -> type.ipStorage() == IpAddress.Storage.NETWORK
                    ? new NativeType("cidr", LogicalType.ip("cidr", IpAddress.Storage.NETWORK))
                    : new NativeType("inet", LogicalType.ip("inet", IpAddress.Storage.ADDRESS));
            case JSON -> new NativeType("jsonb", LogicalType.of(LogicalType.Kind.JSON, "jsonb"));
            case SEARCH_VECTOR, SEARCH_QUERY, JSON_PATH -> {
                String native_ = PostgresNativeTypes.syntaxName(ValueType.of(type.kind()));
                yield new NativeType(native_, LogicalType.of(type.kind(), native_));
            }
            // xml cannot serve as a key, so a key column of that type becomes unbounded text.
            case XML -> key ? text(null, false) : new NativeType("xml",
                    LogicalType.xml("xml", LogicalType.XmlScope.CONTENT));
            case ENUM -> {
                // Enums become varchar sized by longestLabel(), tagged with the LABELS check so
                // that check() later restricts values to the labels.
                int length = type.longestLabel();
                String native_ = "varchar(" + length + ")";
                yield new NativeType(native_, new LogicalType(LogicalType.Kind.TEXT, length, null, null,
                        false, false, false, false, false, true, type.labels(), native_),
                        ColumnDefinition.Check.LABELS, null);
            }
            // Unsupported types are carried as unbounded text.
            case UNSUPPORTED -> text(null, false);
        };
    }

    /**
     * Tries 16, 32 and 64 bits in order and returns the first whose range holds both bounds.
     * Otherwise it falls back to numeric sized by the longer digit string. For example, a maximum
     * of 2^70 (22 digits) yields numeric(22).
     */
    private static NativeType integer(BigInteger minimum, BigInteger maximum) {
        for (int bits : new int[] { 16, 32, 64 }) {
            var limits = LogicalType.integer(bits, false, null);
            if (limits.minimum().compareTo(minimum) <= 0 && limits.maximum().compareTo(maximum) >= 0) {
                return integerType(bits);
            }
        }
        int digits = Math.max(maximum.toString().length(), minimum.abs().toString().length());
        return decimal(digits, 0);
    }

    private static NativeType integerType(int bits) {
        String native_ = bits == 16 ? "smallint" : bits == 32 ? "integer" : "bigint";
        return new NativeType(native_, LogicalType.integer(bits, false, native_));
    }

    private static NativeType decimal(Integer precision, Integer scale) {
        // Without both precision and scale, the type is unconstrained numeric.
        if (precision == null || scale == null) {
            return new NativeType("numeric", LogicalType.decimal(null, null, "numeric"));
        }
        int p = precision, s = scale;
        // A negative scale folds into the precision; for example, (5,-2) becomes p=7, s=0, which
        // maps to integer.
        if (s < 0) {
            p -= s;
            s = 0;
        }
        // With scale 0, up to 4 digits fits smallint, up to 9 fits integer and up to 18 fits
        // bigint.
        if (s == 0 && p <= 4) {
            return integerType(16);
        }
        if (s == 0 && p <= 9) {
            return integerType(32);
        }
        if (s == 0 && p <= 18) {
            return integerType(64);
        }
        // Precision is raised to at least the scale, so (2,5) becomes numeric(5,5).
        p = Math.max(p, s);
        // Precision beyond MAX_PRECISION cannot be declared, so the column falls back to
        // unconstrained numeric.
        if (p > MAX_PRECISION) {
            return new NativeType("numeric", LogicalType.decimal(null, null, "numeric"));
        }
        String native_ = s == 0 ? "numeric(" + p + ")" : "numeric(" + p + "," + s + ")";
        return new NativeType(native_, LogicalType.decimal(p, s, native_));
    }

    private static NativeType text(Integer size, boolean fixed) {
        // Unbounded or over-long sizes fall back to unbounded text.
        if (size == null || size > MAX_VARCHAR) {
            return new NativeType("text", LogicalType.text(null, false, true, false, true, "text"));
        }
        // Otherwise the size is written verbatim, as char(n) when fixed and varchar(n) when not.
        String native_ = (fixed ? "char(" : "varchar(") + size + ")";
        return new NativeType(native_, LogicalType.text(size, fixed, false, false, true, native_));
    }

    private static NativeType temporal(LogicalType.Kind kind, String name, Integer size) {
        // Digits default to MAX_DIGITS and are capped by it; for example, timestamptz with size 9
        // renders timestamptz(6). Only TIMESTAMP_TZ uses the timestampTz factory.
        int digits = size == null ? MAX_DIGITS : Math.min(size, MAX_DIGITS);
        String native_ = name + "(" + digits + ")";
        var logical = kind == LogicalType.Kind.TIMESTAMP_TZ
                ? LogicalType.timestampTz(digits, false, native_)
                : LogicalType.temporal(kind, digits, native_);
        return new NativeType(native_, logical);
    }

    @Override
    public boolean plain(String name) {
        // Naming rules come from the postgresql engine model, which is looked up on every call.
        return EngineModels.of("postgresql").names().plain(name);
    }

    @Override
    public String plainCase(String name) {
        return EngineModels.of("postgresql").names().plainCase(name);
    }

    @Override
    public int maxNameBytes() {
        return maxNameBytes;
    }

    @Override
    public DefaultValue defaultValue(ColumnShape column) {
        // Only columns that are not generated and that have expressions get a parsed default,
        // resolved against currentSchema; otherwise there is no default.
        return column.generation() == Generation.NONE && column.expressions() != null
                ? EngineModels.of(engine()).defaults().parse(
                        column.expressions().defaultExpression(), null, currentSchema)
                : null;
    }

    @Override
    public String defaultSql(DefaultValue value, LogicalType type) {
        if (value == null) {
            return null;
        }
        var kind = type.kind();
        return switch (value.kind()) {
            case NUMBER -> {
                var number = value.text();
                // Text that the engine model does not accept as a numeric literal yields no
                // default.
                if (!EngineModels.of(engine()).defaults().numericLiteral(number)) {
                    yield null;
                }
                if (kind == LogicalType.Kind.BOOLEAN) {
                    // Only 1 and 0 convert to a boolean default; any other number, such as 2,
                    // yields none.
                    yield number.equals("1") ? "true" : number.equals("0") ? "false" : null;
                }
                yield switch (kind) {
                    case INTEGER, DECIMAL, FLOAT -> number;
                    // Numbers become quoted literals for text and enum columns, so 42 becomes
                    // '42'.
                    case TEXT, ENUM -> literal(number);
                    default -> null;
                };
            }
            case TEXT -> value.text() == null ? null : literal(value.text());
            case BOOLEAN -> {
                // Any text other than a case-insensitive "true" counts as false.
                boolean on = "true".equalsIgnoreCase(value.text());
                yield switch (kind) {
                    case BOOLEAN -> on ? "true" : "false";
                    case INTEGER, DECIMAL -> on ? "1" : "0";
                    case TEXT -> literal(on ? "true" : "false");
                    default -> null;
                };
            }
            // The zone-less kinds get LOCALTIME or LOCALTIMESTAMP, which PostgreSQL evaluates
            // without a time zone.
            case CURRENT_TIMESTAMP -> switch (kind) {
                case DATE -> "CURRENT_DATE";
                case TIME -> "LOCALTIME";
                case TIMESTAMP -> "LOCALTIMESTAMP";
                case TIMESTAMP_TZ -> "CURRENT_TIMESTAMP";
                default -> null;
            };
            case CURRENT_DATE -> switch (kind) {
                case DATE, TIMESTAMP, TIMESTAMP_TZ -> "CURRENT_DATE";
                default -> null;
            };
            // The sequence's qualified name is rendered as a string literal and cast to regclass
            // for nextval.
            case SEQUENCE -> "nextval(" + literal(PostgresRenderer.table(value.sequence()))
                    + "::regclass)";
            case OTHER -> null;
        };
    }

    private static String literal(String text) {
        // Single quotes are doubled, so O'Neil becomes 'O''Neil'.
        return "'" + text.replace("'", "''") + "'";
    }

    @Override
    public String literalText(String text) {
        // Uses an escape string: backslashes are doubled before quoting, so a\b becomes E'a\\b'.
        return "E" + literal(text.replace("\\", "\\\\"));
    }

    @Override
    public boolean sequences() {
        return true;
    }

    @Override
    public boolean deleteRule(String rule) {
        // A null rule is accepted, meaning no clause; matching ignores case.
        return rule == null || RULES.contains(rule.toUpperCase(Locale.ROOT));
    }

    @Override
    public boolean updateRule(String rule) {
        return deleteRule(rule);
    }

    @Override
    public boolean nullsNotDistinct() {
        return major >= 15;
    }

    @Override
    public boolean supportsIncludedIndexColumns() {
        return major >= 11;
    }

    @Override
    public List<String> createSchema(String schema) {
        // if not exists lets repeated calls succeed when the schema already exists.
        return List.of("create schema if not exists " + PostgresRenderer.quote(schema));
    }

    @Override
    public List<String> createTable(TableDefinition table) {
        // Insertion order keeps the create type statements in the order their columns were first
        // seen.
        var records = new LinkedHashMap<QualifiedName, String>();
        var parts = new ArrayList<String>();
        for (var c : table.columns()) {
            String declaration = c.nativeType();
            var spec = c.type().recordSpec();
            if (spec != null) {
                // Record types live in the table's schema, or in currentSchema when the table has
                // none. computeIfAbsent emits a single create type when several columns share a
                // record type.
                String schema = table.name().schema() == null ? currentSchema : table.name().schema();
                QualifiedName name = QualifiedName.of(
                        schema, c.type().nativeType());
                records.computeIfAbsent(name, qualified -> PostgresRecords.createType(qualified, spec));
                // The column is declared with the qualified composite type name instead of its
                // native type.
                declaration = PostgresRenderer.table(name);
            }
            parts.add(column(c, declaration));
        }
        if (table.primaryKey() != null) {
            parts.add("constraint " + PostgresRenderer.quote(table.primaryKey().name()) + " primary key ("
                    + names(table.primaryKey().columns()) + ")");
        }
        for (var k : table.uniqueKeys()) {
            parts.add("constraint " + PostgresRenderer.quote(k.name())
                    + (k.nullsNotDistinct() ? " unique nulls not distinct (" : " unique (")
                    + names(k.columns()) + ")");
        }
        // Column checks come after the keys and are named table_column_check, shortened to fit the
        // name byte limit.
        for (var c : table.columns()) {
            var condition = check(c);
            if (condition != null) {
                parts.add("constraint " + PostgresRenderer.quote(
                        shorten(table.name().name() + "_" + c.name() + "_check")) + " check (" + condition + ")");
            }
        }
        table.checks().forEach(check -> parts.add(checkConstraint(check)));
        var create = "create table " + PostgresRenderer.table(table.name()) + " (\n  "
                + String.join(",\n  ", parts) + "\n)";
        var statements = new java.util.ArrayList<String>();
        // The create type statements and the create table are joined into one string separated by
        // semicolons, so the types exist before the table; comment statements follow as separate
        // entries.
        statements.add(records.isEmpty() ? create
                : String.join(";\n", records.values()) + ";\n" + create);
        statements.addAll(commentStatements(table, this::literalText));
        return statements;
    }

    @Override
    public List<String> addColumn(QualifiedName table, ColumnDefinition column) {
        String declaration = column.nativeType();
        var statements = new ArrayList<String>();
        var spec = column.type().recordSpec();
        if (spec != null) {
            String schema = table.schema() == null ? currentSchema : table.schema();
            var name = QualifiedName.of(
                    schema, column.type().nativeType());
            statements.add(PostgresRecords.createType(name, spec));
            declaration = PostgresRenderer.table(name);
        }
        var qualified = PostgresRenderer.table(table);
        statements.add("alter table " + qualified
                + " add column " + column(column, declaration));
        var condition = check(column);
        if (condition != null) {
            statements.add("alter table " + qualified + " add constraint "
                    + PostgresRenderer.quote(shorten(table.name() + "_" + column.name()
                    + "_check")) + " check (" + condition + ")");
        }
        if (column.comment() != null) {
            statements.add("comment on column " + qualified + "."
                    + PostgresRenderer.quote(column.name())
                    + " is " + literalText(column.comment()));
        }
        return List.copyOf(statements);
    }

    @Override
    public String widenColumn(QualifiedName table, ColumnShape existing, ColumnDefinition changed) {
        return "alter table " + PostgresRenderer.table(table) + " alter column "
                + PostgresRenderer.quote(existing.name()) + " type " + changed.nativeType();
    }

    private static NativeType recordType(LogicalType type) {
        // A record that PostgresCompositeTypes cannot create is stored as bytea. Otherwise the
        // name is tdp_record_ plus 32 hex characters of SHA-256 over the native name and the field
        // signature, so identical shapes share one type. Only the native declaration is quoted.
        var spec = type.recordSpec();
        if (!PostgresCompositeTypes.canCreate(spec)) {
            return new NativeType("bytea", LogicalType.binary(null, false, true, "bytea"));
        }
        String name = "tdp_record_" + hash(type.nativeType() + "\n"
                + PostgresCompositeTypes.signature(spec), 16);
        return new NativeType(PostgresRenderer.quote(name),
                LogicalType.recordWithFields(spec, name));
    }

    /**
     * Only one switch branch runs, so identity, a computed expression and a default are mutually
     * exclusive. A computed column with no expression gets no generation clause. Identity columns
     * are always declared not null.
     */
    private String column(ColumnDefinition c, String declaration) {
        var b = new StringBuilder(PostgresRenderer.quote(c.name())).append(' ').append(declaration);
        switch (c.generation()) {
            case IDENTITY_ALWAYS -> b.append(" generated always as identity");
            case IDENTITY_BY_DEFAULT, IDENTITY_BY_DEFAULT_ON_NULL -> b.append(" generated by default as identity");
            case COMPUTED -> {
                if (c.computed() != null) {
                    b.append(" generated always as (").append(c.computed().sql(PostgresRenderer::quote))
                            .append(") stored");
                }
            }
            default -> {
                var d = c.defaultValue() == null ? null : defaultSql(c.defaultValue(), c.type());
                if (d != null) {
                    b.append(" default ").append(d);
                }
            }
        }
        if (!c.nullable() || c.generation().identity()) {
            b.append(" not null");
        }
        return b.toString();
    }

    /**
     * BOOLEAN limits the column to 0 and 1, and an empty label list yields no constraint. The JSON
     * check uses is json from release 16; earlier, the cast to jsonb fails for text that is not
     * valid JSON.
     */
    private String check(ColumnDefinition c) {
        var name = PostgresRenderer.quote(c.name());
        return switch (c.check()) {
            case NONE -> null;
            case BOOLEAN -> name + " in (0, 1)";
            case LABELS -> c.labels().isEmpty() ? null
                    : name + " in (" + c.labels().stream().map(PostgresDialect::literal)
                            .collect(Collectors.joining(", ")) + ")";
            case JSON -> major >= 16 ? name + " is json"
                    : "(" + name + "::jsonb) is not null or " + name + " is null";
        };
    }

    String shorten(String name) {
        // Names within the byte budget are returned unchanged.
        if (name.getBytes(StandardCharsets.UTF_8).length <= maxNameBytes) {
            return name;
        }
        // For example, with maxNameBytes 63 and a 70-byte name, the suffix is "_" plus 8 hex
        // characters (9 ASCII bytes), leaving room for 54 bytes. Whole code points are copied
        // until the next one would exceed that room, so a multibyte character is never split and
        // the result stays within 63 bytes.
        var suffix = "_" + hash(name, 4);
        int room = maxNameBytes - suffix.length();
        var b = new StringBuilder();
        int bytes = 0, cp;
        for (int i = 0; i < name.length(); i += Character.charCount(cp)) {
            cp = name.codePointAt(i);
            int n = new String(Character.toChars(cp)).getBytes(StandardCharsets.UTF_8).length;
            if (bytes + n > room) {
                break;
            }
            b.appendCodePoint(cp);
            bytes += n;
        }
        return b + suffix;
    }

    /**
     * Returns the first given number of SHA-256 bytes as lowercase hex, two characters per byte.
     * Every Java platform must provide SHA-256, so the checked exception is rethrown unchecked.
     */
    private static String hash(String name, int bytes) {
        try {
            var digest = MessageDigest.getInstance("SHA-256")
                    .digest(name.getBytes(StandardCharsets.UTF_8));
            return HexFormat.of().formatHex(digest, 0, bytes);
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String names(List<String> columns) {
        // Quotes each column name and joins the names with commas.
        return columns.stream().map(PostgresRenderer::quote).collect(Collectors.joining(", "));
    }

    @Override
    public String createIndex(QualifiedName table, TableDefinition.Index index) {
        return "create " + (index.unique() ? "unique " : "") + "index "
                + PostgresRenderer.quote(index.name()) + " on " + PostgresRenderer.table(table) + " ("
                + index.parts().stream().map(p -> PostgresRenderer.quote(p.column())
                        + (p.descending() ? " desc" : "")).collect(Collectors.joining(", ")) + ")"
                + (index.includedColumns().isEmpty() ? "" : " include (" + names(index.includedColumns()) + ")");
    }

    @Override
    public String addForeignKey(QualifiedName table, TableDefinition.ForeignKey fk) {
        var b = new StringBuilder("alter table ").append(PostgresRenderer.table(table))
                .append(" add constraint ").append(PostgresRenderer.quote(fk.name()))
                .append(" foreign key (").append(names(fk.columns())).append(") references ")
                .append(PostgresRenderer.table(fk.parent())).append(" (")
                .append(names(fk.parentColumns())).append(')');
        // A null delete rule is treated as NO ACTION, an unknown rule throws, and NO ACTION is
        // omitted because it is PostgreSQL's default.
        String rule = fk.onDelete() == null ? "NO ACTION" : fk.onDelete().toUpperCase(Locale.ROOT);
        if (!RULES.contains(rule)) {
            throw new IllegalArgumentException("Unknown delete rule " + fk.onDelete());
        }
        if (!rule.equals("NO ACTION")) {
            b.append(" on delete ").append(rule.toLowerCase(Locale.ROOT));
        }
        // The update rule is validated through updateRule, then rendered lower-case unless it is
        // null or NO ACTION.
        if (!updateRule(fk.onUpdate())) {
            throw new IllegalArgumentException("Unknown update rule " + fk.onUpdate());
        }
        if (fk.onUpdate() != null && !"NO ACTION".equalsIgnoreCase(fk.onUpdate())) {
            b.append(" on update ").append(fk.onUpdate().toLowerCase(Locale.ROOT));
        }
        // Deferrable keys state their initial mode explicitly; keys that are not deferrable get no
        // clause.
        if (fk.deferrable()) {
            b.append(fk.initiallyDeferred() ? " deferrable initially deferred"
                    : " deferrable initially immediate");
        }
        return b.toString();
    }

    @Override
    public String createSequence(TableDefinition.Sequence sequence) {
        var b = new StringBuilder("create sequence ")
                .append(PostgresRenderer.table(sequence.name()))
                .append(" increment by ").append(sequence.increment());
        // Without an explicit minimum, an ascending sequence gets minvalue min(start, 1), so start
        // 5 gives 1 and start -10 gives -10, keeping start within range.
        if (sequence.minimum() != null) {
            b.append(" minvalue ").append(sequence.minimum());
        } else if (!sequence.descending()) {
            b.append(" minvalue ").append(sequence.start().min(BigInteger.ONE));
        }
        if (sequence.maximum() != null) {
            b.append(" maxvalue ").append(sequence.maximum());
        } else if (sequence.descending()) {
            b.append(" maxvalue ").append(sequence.start().max(BigInteger.ONE.negate()));
        }
        if (sequence.cycle() != null) {
            b.append(sequence.cycle() ? " cycle" : " no cycle");
        }
        if (sequence.cacheSize() != null) {
            // The cache size is raised to at least 1.
            b.append(" cache ").append(Math.max(1L, sequence.cacheSize()));
        }
        return b.append(" start with ").append(sequence.start()).toString();
    }
}
