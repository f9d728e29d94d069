/*
 * Maps logical column types to SQL Server declarations and back, and builds the DDL statements for
 * schemas, tables, added or altered columns, indexes, foreign keys, sequences and
 * extended-property comments. The only instance state is the server major version, which gates the
 * json type and is passed to the shared engine model when parsing declared types. Each concrete
 * type choice goes through known(), so the returned NativeType carries the model's normalized
 * declaration and logical type; text() and the ENUM branch then rewrap it with a check kind and an
 * exactness flag. createTable and addColumn share column() and check() so both render a column the
 * same way, and every comment statement is assembled from commentTarget, columnComment and
 * comment.
 */
package com.torneren.tdp.provisioner.connector.sqlserver;

import com.torneren.tdp.dbcatalog.sqlserver.SqlServerCatalog;
import com.torneren.tdp.dbmodel.engine.EngineModel;
import com.torneren.tdp.dbmodel.engine.EngineModels;
import com.torneren.tdp.dbmodel.engine.TypeFacts;
import com.torneren.tdp.dbmodel.types.DefaultValue;
import com.torneren.tdp.dbmodel.types.LogicalType;
import com.torneren.tdp.dbmodel.types.QualifiedName;
import com.torneren.tdp.provisioner.spi.model.ColumnShape;
import com.torneren.tdp.provisioner.spi.types.ColumnDefinition;
import com.torneren.tdp.provisioner.spi.types.DialectFacts;
import com.torneren.tdp.provisioner.spi.types.TableDefinition;
import com.torneren.tdp.provisioner.spi.types.TypeDialect;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

/** SQL Server type, naming, and DDL policy. */
final class SqlServerDialect implements TypeDialect {

    /**
     * Shared engine model used here for type parsing, identifier rules and default-expression
     * parsing.
     */
    private static final EngineModel MODEL = EngineModels.of("sqlserver");
    private static final int MAX_NAME_BYTES = 128;
    private static final int MAX_KEY_BYTES = 900;
    /**
     * Half of MAX_KEY_BYTES, used as the character cap for Unicode text in keys because nchar and
     * nvarchar lengths count two-byte units.
     */
    private static final int MAX_UNICODE_KEY = 450;
    /**
     * Accepted by deleteRule and updateRule; action() still emits RESTRICT as NO ACTION.
     */
    private static final Set<String> REFERENTIAL_ACTIONS =
            Set.of("NO ACTION", "RESTRICT", "CASCADE", "SET NULL", "SET DEFAULT");

    /**
     * Server major version; json is only chosen or accepted when this is at least 17.
     */
    private final int major;

    SqlServerDialect(DialectFacts facts) {
        this.major = facts.majorVersion();
    }

    @Override
    public String engine() {
        return "sqlserver";
    }

    @Override
    public int release() {
        return major;
    }

    @Override
    public LogicalType logical(ColumnShape column) {
        // Prefers the column's own logical type, otherwise parses its native type for this
        // version; an unparseable type becomes an unsupported logical type carrying the native
        // text, so the result is never null.
        return column.logical() != null
                ? column.logical()
                : MODEL.types()
                        .parse(column.nativeType(), major)
                        .map(TypeFacts::logical)
                        .orElseGet(() -> LogicalType.unsupported(column.nativeType()));
    }

    @Override
    public NativeType nativeType(LogicalType type, boolean key) {
        // The switch covers every kind. For FLOAT a size of 24 or less gives real, while a larger
        // or missing size gives float(53): size 24 gives real, 25 gives float(53).
        return switch (type.kind()) {
            case BOOLEAN -> known("bit");
            case INTEGER -> integer(type);
            case DECIMAL -> decimal(type.precision(), type.scale());
            case FLOAT -> known(type.size() != null && type.size() <= 24 ? "real" : "float(53)");
            case TEXT -> text(type.size(), type.fixed(), key, type.exact());
            case BINARY -> binary(type.size(), type.fixed(), key);
            case DATE -> known("date");
            case TIME -> known("time(" + digits(type) + ")");
            case TIMESTAMP -> known("datetime2(" + digits(type) + ")");
            case TIMESTAMP_TZ -> known("datetimeoffset(" + digits(type) + ")");
            case UUID -> known("uniqueidentifier");
            // Outside keys on version 17 or later this is native json; otherwise it falls back to
            // unsupported(), which is nvarchar(max).
            case JSON -> !key && major >= 17 ? known("json") : unsupported(type);
            case XML -> key ? unsupported(type) : known("xml");
            case ENUM -> {
                // The width is the longest label and 1 when there are no labels, so labels "red"
                // and "green" give width 5 and nvarchar(5); the result is rewrapped with
                // Check.LABELS so check() emits an IN list.
                int width = type.labels().stream().mapToInt(String::length).max().orElse(1);
                var storage = text(width, false, key, type.exact());
                yield new NativeType(
                        storage.sql(), type, ColumnDefinition.Check.LABELS, storage.exact());
            }
            // These kinds are stored as text marked exact; a null size gives nvarchar(max) outside
            // keys and nvarchar(450) inside them.
            case TIME_TZ -> text(24, false, key, true);
            case IP_ADDRESS -> text(43, false, key, true);
            case BIT_STRING -> text(type.size(), false, key, true);
            case SEARCH_VECTOR, SEARCH_QUERY, JSON_PATH -> text(null, false, key, true);
            // Structured and composite kinds become varbinary(max) outside keys and are
            // unsupported as key columns.
            case VECTOR, RANGE, GEOMETRY, CATALOG, ARRAY, COLLECTION, RECORD, VARIANT,
                    VARIANT_SET, DURATION, INTERVAL, SET, TOPOLOGY ->
                    key ? unsupported(type) : binary(null, false, false);
            case UNSUPPORTED -> unsupported(type);
        };
    }

    @Override
    public Optional<NativeType> nativeType(String declared, boolean key) {
        // Narrows the inherited mapping. rowversion is always rejected, json only below version
        // 17, and key columns must fit the key limits: varchar(500) counts bytes, so its limit is
        // 900 and it passes, while nvarchar(500) has limit 450 and is rejected.
        return TypeDialect.super.nativeType(declared, key).filter(choice -> {
            LogicalType type = choice.logical();
            if (type.nativeType().equals("rowversion"))
                return false;
            if (type.nativeType().equals("json") && major < 17)
                return false;
            if (!key)
                return true;
            return switch (type.kind()) {
                case TEXT -> !type.large()
                        && type.size() <= (type.bytes() ? MAX_KEY_BYTES : MAX_UNICODE_KEY);
                case BINARY -> !type.large() && type.size() <= MAX_KEY_BYTES;
                case JSON, XML -> false;
                default -> true;
            };
        });
    }

    /**
     * Fallback for anything this dialect cannot store natively: an nvarchar(max) column whose
     * logical type records the original native type as unsupported.
     */
    private static NativeType unsupported(LogicalType type) {
        return new NativeType("nvarchar(max)", LogicalType.unsupported(type.nativeType()));
    }

    /**
     * Every literal passed here must parse in the engine model, since orElseThrow raises
     * NoSuchElementException otherwise.
     */
    private static NativeType known(String name) {
        TypeFacts facts = MODEL.types().parse(name).orElseThrow();
        return new NativeType(facts.declared(), facts.logical());
    }

    /**
     * Picks the smallest type whose range covers [minimum, maximum]; tinyint also needs a
     * non-negative minimum. So 0..300 gives smallint, -1..200 gives smallint, and anything beyond
     * the long range gives decimal(20,0).
     */
    private static NativeType integer(LogicalType type) {
        var min = type.minimum();
        var max = type.maximum();
        if (min.signum() >= 0 && max.compareTo(java.math.BigInteger.valueOf(255)) <= 0)
            return known("tinyint");
        if (min.compareTo(java.math.BigInteger.valueOf(-32768)) >= 0
                && max.compareTo(java.math.BigInteger.valueOf(32767)) <= 0)
            return known("smallint");
        if (min.compareTo(java.math.BigInteger.valueOf(Integer.MIN_VALUE)) >= 0
                && max.compareTo(java.math.BigInteger.valueOf(Integer.MAX_VALUE)) <= 0)
            return known("int");
        if (min.compareTo(java.math.BigInteger.valueOf(Long.MIN_VALUE)) >= 0
                && max.compareTo(java.math.BigInteger.valueOf(Long.MAX_VALUE)) <= 0)
            return known("bigint");
        return known("decimal(20,0)");
    }

    /**
     * A missing precision defaults to 38 and a missing scale to 12. A negative scale is folded
     * into the precision, so p=10, s=-3 becomes p=13, s=0. Precision is then clamped to 1..38 and
     * scale to 0..p, so p=5, s=8 gives decimal(5,5).
     */
    private static NativeType decimal(Integer precision, Integer scale) {
        int p = precision == null ? 38 : precision;
        int s = scale == null ? 12 : scale;
        if (s < 0) {
            p = Math.min(38, p - s);
            s = 0;
        }
        p = Math.clamp(p, 1, 38);
        s = Math.clamp(s, 0, p);
        return known("decimal(" + p + "," + s + ")");
    }

    /**
     * Outside keys, a null size or one over 4000 gives nvarchar(max), even when fixed. Otherwise
     * the size is clamped to 1..4000, or 1..450 in keys, and a null key size becomes 450. A key of
     * size 1000 gives nvarchar(450), and a non-key size 0 gives nvarchar(1). The check kind is
     * reset to NONE, so callers needing a check must rewrap the result.
     */
    private static NativeType text(Integer size, boolean fixed, boolean key, Boolean exact) {
        NativeType chosen = !key && (size == null || size > 4000)
                ? known("nvarchar(max)")
                : known(
                        (fixed ? "nchar(" : "nvarchar(")
                                + (size == null
                                        ? MAX_UNICODE_KEY
                                        : Math.clamp(size, 1, key ? MAX_UNICODE_KEY : 4000))
                                + ")");
        return new NativeType(chosen.sql(), chosen.logical(), ColumnDefinition.Check.NONE, exact);
    }

    /**
     * Same pattern with byte limits of 8000 outside keys and 900 in keys: a key with null size
     * gives varbinary(900), and a non-key size of 9000 gives varbinary(max).
     */
    private static NativeType binary(Integer size, boolean fixed, boolean key) {
        if (!key && (size == null || size > 8000))
            return known("varbinary(max)");
        int limit = key ? MAX_KEY_BYTES : 8000;
        return known(
                (fixed ? "binary(" : "varbinary(")
                        + (size == null ? limit : Math.clamp(size, 1, limit))
                        + ")");
    }

    /**
     * Fractional-second digits default to 7 and are clamped to 0..7, so a size of 9 gives time(7).
     */
    private static int digits(LogicalType type) {
        return type.size() == null ? 7 : Math.clamp(type.size(), 0, 7);
    }

    @Override
    public boolean floatSpecials() {
        return false;
    }

    @Override
    public boolean keepsNegativeZero() {
        return true;
    }

    @Override
    public boolean storesUnicode(ColumnShape column) {
        // A null column counts as Unicode. Otherwise any native type starting with "n", xml, json,
        // or a catalog collation ending in _UTF8 qualifies.
        if (column == null)
            return true;
        return column.nativeType().startsWith("n")
                || column.nativeType().equals("xml")
                || column.nativeType().equals("json")
                || column.catalog() != null
                        && column.catalog().collation() != null
                        && column.catalog().collation().endsWith("_UTF8");
    }

    @Override
    public boolean plain(String name) {
        return MODEL.names().plain(name);
    }

    @Override
    public String plainCase(String name) {
        return MODEL.names().plainCase(name);
    }

    @Override
    public int maxNameBytes() {
        return MAX_NAME_BYTES;
    }

    @Override
    public DefaultValue defaultValue(ColumnShape column) {
        // Returns null when the column has no expressions; otherwise parses the default expression
        // against the column's logical type, passing "dbo" as the schema argument.
        return column.expressions() == null
                ? null
                : MODEL.defaults()
                        .parse(column.expressions().defaultExpression(), logical(column), "dbo");
    }

    @Override
    public String defaultSql(DefaultValue value, LogicalType type) {
        // Returns null for kinds it cannot render (OTHER, or NUMBER text the model rejects as a
        // numeric literal), and column() then omits the default clause. Booleans become 1 or 0 for
        // bit, and timestamp-with-zone columns get sysdatetimeoffset().
        return switch (value.kind()) {
            case NUMBER -> MODEL.defaults().numericLiteral(value.text()) ? value.text() : null;
            case TEXT -> literalText(value.text());
            case BOOLEAN -> Boolean.parseBoolean(value.text()) ? "1" : "0";
            case CURRENT_TIMESTAMP ->
                    type.kind() == LogicalType.Kind.TIMESTAMP_TZ
                            ? "sysdatetimeoffset()"
                            : "sysdatetime()";
            case CURRENT_DATE -> "convert(date, sysdatetime())";
            case SEQUENCE -> "next value for " + SqlServerCatalog.quote(value.sequence());
            case OTHER -> null;
        };
    }

    @Override
    public String literalText(String text) {
        // Produces a Unicode literal with embedded quotes doubled, so O'Brien becomes N'O''Brien'.
        return "N'" + text.replace("'", "''") + "'";
    }

    @Override
    public boolean sequences() {
        return true;
    }

    @Override
    public boolean sequenceBound(java.math.BigInteger value) {
        // Counts decimal digits of the absolute value against 38, the digit limit of the
        // decimal(38,0) type createSequence falls back to; 10^38 has 39 digits and fails.
        return value.abs().toString().length() <= 38;
    }

    @Override
    public boolean manyIdentities() {
        return false;
    }

    @Override
    public boolean identityByDefault() {
        return false;
    }

    @Override
    public boolean deferrableKeys() {
        return false;
    }

    @Override
    public boolean deleteRule(String rule) {
        return REFERENTIAL_ACTIONS.contains(rule);
    }

    @Override
    public boolean updateRule(String rule) {
        return REFERENTIAL_ACTIONS.contains(rule);
    }

    @Override
    public boolean nullsNotDistinct() {
        return true;
    }

    @Override
    public boolean supportsIncludedIndexColumns() {
        return true;
    }

    @Override
    public boolean schemaWideIndexNames() {
        return false;
    }

    @Override
    public boolean acceptsComment(String comment, boolean table) {
        // Accepts descriptions of at most 3750 characters that contain no NUL character.
        return comment.length() <= 3750 && comment.indexOf('\0') < 0;
    }

    @Override
    public List<String> createSchema(String schema) {
        return List.of("create schema " + SqlServerCatalog.quote(schema));
    }

    @Override
    public List<String> createTable(TableDefinition table) {
        // Each column is followed by its own check as a table constraint, then come the primary
        // key, unique keys and table checks, all inside one create table. Comments follow as
        // separate statements because extended properties need the table to exist first.
        var parts = new ArrayList<String>();
        for (var column : table.columns()) {
            parts.add(column(column));
            String check = check(column);
            if (check != null)
                parts.add("check (" + check + ")");
        }
        if (table.primaryKey() != null)
            parts.add(key("primary key", table.primaryKey()));
        for (var unique : table.uniqueKeys())
            parts.add(key("unique", unique));
        for (var check : table.checks()) parts.add(checkConstraint(check));
        var statements = new ArrayList<String>();
        statements.add(
                "create table " + SqlServerCatalog.quote(table.name()) + " (" + String.join(", ", parts) + ")");
        statements.addAll(commentStatements(table, this::literalText));
        return statements;
    }

    @Override
    public List<String> addColumn(QualifiedName table, ColumnDefinition column) {
        // Add column, its check and its comment are separate alter or exec statements issued in
        // that order; the list returned is unmodifiable.
        String alter = "alter table " + SqlServerCatalog.quote(table) + " add ";
        var statements = new ArrayList<String>();
        statements.add(alter + column(column));
        String condition = check(column);
        if (condition != null)
            statements.add(alter + "check (" + condition + ")");
        if (column.comment() != null) {
            statements.add(columnComment(column, commentTarget(table, this::literalText), this::literalText));
        }
        return List.copyOf(statements);
    }

    @Override
    public String widenRefusal(ColumnShape existing) {
        // Refuses widening only for alias-typed (domain) columns and returns null otherwise.
        return existing.semantics() != null && existing.semantics().domain()
                ? "the column uses a SQL Server alias type"
                : null;
    }

    @Override
    public String widenColumn(QualifiedName table, ColumnShape existing, ColumnDefinition changed) {
        // The collation is restated only when the new type is TEXT.
        return alterColumn(
                table,
                existing,
                changed.nativeType(),
                changed.nullable(),
                changed.type().kind() == LogicalType.Kind.TEXT);
    }

    @Override
    public String allowNulls(QualifiedName table, ColumnShape existing, ColumnDefinition column) {
        // Restates the existing type with null allowed and always keeps the collation, because an
        // alter column that omits collate takes the database default collation.
        return alterColumn(table, existing, existing.nativeType(), true, true);
    }

    private String alterColumn(
            QualifiedName table, ColumnShape existing, String declaration, boolean nullable,
            boolean keepCollation) {
        // Alter column must restate the full type, so the declaration, the optional collate clause
        // and the nullability are always emitted together.
        return "alter table " + SqlServerCatalog.quote(table)
                + " alter column " + SqlServerCatalog.quote(existing.name())
                + " " + declaration
                + (keepCollation ? collationClause(existing) : "")
                + (nullable ? " null" : " not null");
    }

    /** The source column's collation as a DDL clause. The name is allowlisted because it
     *  cannot be bound into a DDL statement. */
    static String collationClause(ColumnShape column) {
        var semantics = column.semantics();
        // Domain columns and columns without semantics get no collate clause.
        String collation =
                semantics == null || semantics.domain() ? null : semantics.collation();
        if (collation == null) {
            return "";
        }
        // A name such as Latin1_General_100_CI_AS passes, while any name with spaces, quotes or
        // semicolons throws instead of reaching the DDL.
        if (!collation.matches("[A-Za-z0-9_]+")) {
            throw new IllegalArgumentException("Invalid SQL Server collation name");
        }
        return " collate " + collation;
    }

    private String column(ColumnDefinition column) {
        String name = SqlServerCatalog.quote(column.name());
        // Computed columns are emitted as persisted expressions and carry no type, collation,
        // identity or default.
        if (column.computed() != null) {
            return name
                    + " as ("
                    + column.computed().sql(SqlServerCatalog::quote)
                    + ") persisted"
                    + (column.nullable() ? "" : " not null");
        }
        String sql = name + " " + column.nativeType();
        // Exact text gets a binary collation: the BIN2 collation for nchar and nvarchar, and the
        // BIN2_UTF8 variant otherwise.
        if (Boolean.TRUE.equals(column.exact())
                && column.type().kind() == LogicalType.Kind.TEXT) {
            sql += column.nativeType().startsWith("n")
                    ? " collate Latin1_General_100_BIN2"
                    : " collate Latin1_General_100_BIN2_UTF8";
        }
        // Identity columns return early as not null, ignoring the nullable flag and any default.
        if (column.generation().identity())
            return sql + " identity(1,1) not null";
        String fallback =
                column.defaultValue() == null ? null : defaultSql(column.defaultValue(), column.type());
        return sql
                + (column.nullable() ? " null" : " not null")
                + (fallback == null ? "" : " default " + fallback);
    }

    private String check(ColumnDefinition column) {
        String name = SqlServerCatalog.quote(column.name());
        // Returns null when no constraint is needed, including a LABELS column with an empty label
        // list; labels are rendered through literalText.
        return switch (column.check()) {
            case NONE -> null;
            case BOOLEAN -> name + " in (0,1)";
            case LABELS ->
                    column.labels().isEmpty()
                            ? null
                            : name
                                    + " in ("
                                    + column.labels().stream()
                                            .map(this::literalText)
                                            .collect(Collectors.joining(", "))
                                    + ")";
            case JSON -> "isjson(" + name + ", VALUE) = 1";
        };
    }

    /** Builds statements storing every non-null description as extended properties on the table and its columns. */
    @Override
    public List<String> commentStatements(TableDefinition table, Function<String, String> literal) {
        var statements = new ArrayList<String>();
        // Built once and shared by the table and column statements.
        String target = commentTarget(table.name(), literal);
        if (table.comment() != null)
            statements.add(comment(table.comment(), target, literal));
        for (var column : table.columns()) {
            if (column.comment() != null)
                statements.add(columnComment(column, target, literal));
        }
        return statements;
    }

    private static String commentTarget(QualifiedName table, Function<String, String> literal) {
        // Schema and table names are passed through the caller's literal function, so they are
        // quoted the same way as the description.
        return ", @level0type=N'SCHEMA', @level0name="
                + literal.apply(table.schema())
                + ", @level1type=N'TABLE', @level1name="
                + literal.apply(table.name());
    }

    private static String columnComment(
            ColumnDefinition column, String target, Function<String, String> literal) {
        // Appends the level2 column arguments after the table target, matching the level0, level1,
        // level2 order the procedure expects.
        return comment(column.comment(), target, literal)
                + ", @level2type=N'COLUMN', @level2name="
                + literal.apply(column.name());
    }

    private static String comment(String description, String target, Function<String, String> literal) {
        // Every description is stored under the MS_Description property name.
        return "exec sys.sp_addextendedproperty @name=N'MS_Description', @value="
                + literal.apply(description)
                + target;
    }

    private static String key(String kind, TableDefinition.Key key) {
        return "constraint "
                + SqlServerCatalog.quote(key.name())
                + " "
                + kind
                + " ("
                + names(key.columns())
                + ")";
    }

    @Override
    public String createIndex(QualifiedName table, TableDefinition.Index index) {
        // Each index part is a quoted column, with desc appended for descending parts.
        String parts = index.parts().stream()
                .map(p -> SqlServerCatalog.quote(p.column()) + (p.descending() ? " desc" : ""))
                .collect(Collectors.joining(", "));
        return "create "
                + (index.unique() ? "unique " : "")
                + "index "
                + SqlServerCatalog.quote(index.name())
                + " on "
                + SqlServerCatalog.quote(table)
                + " ("
                + parts
                + ")"
                + (index.includedColumns().isEmpty()
                        ? ""
                        : " include (" + names(index.includedColumns()) + ")");
    }

    @Override
    public String addForeignKey(QualifiedName table, TableDefinition.ForeignKey key) {
        // "with check" makes the server validate existing rows when the constraint is added; both
        // actions pass through action().
        return "alter table "
                + SqlServerCatalog.quote(table)
                + " with check add constraint "
                + SqlServerCatalog.quote(key.name())
                + " foreign key ("
                + names(key.columns())
                + ") references "
                + SqlServerCatalog.quote(key.parent())
                + " ("
                + names(key.parentColumns())
                + ") on delete "
                + action(key.onDelete())
                + " on update "
                + action(key.onUpdate());
    }

    private static String action(String rule) {
        // A null rule, an unknown rule or RESTRICT becomes NO ACTION; for example SET NULL passes
        // through unchanged.
        return rule == null || !REFERENTIAL_ACTIONS.contains(rule) || rule.equals("RESTRICT")
                ? "NO ACTION"
                : rule;
    }

    @Override
    public String createSequence(TableDefinition.Sequence sequence) {
        // Uses bigint when all four bounds fit a signed 64-bit value, with null bounds counting as
        // fitting, and decimal(38,0) otherwise.
        String type =
                fitsLong(sequence.start())
                                && fitsLong(sequence.increment())
                                && fitsLong(sequence.minimum())
                                && fitsLong(sequence.maximum())
                        ? "bigint"
                        : "decimal(38,0)";
        String sql = "create sequence "
                + SqlServerCatalog.quote(sequence.name())
                + " as "
                + type
                + " start with "
                + sequence.start()
                + " increment by "
                + sequence.increment();
        if (sequence.minimum() != null)
            sql += " minvalue " + sequence.minimum();
        if (sequence.maximum() != null)
            sql += " maxvalue " + sequence.maximum();
        // Cycles only when cycle is explicitly TRUE; null means no cycle.
        sql += Boolean.TRUE.equals(sequence.cycle()) ? " cycle" : " no cycle";
        // A null cache size emits no cache clause. A size of 1 or less gives "no cache", so 1
        // gives no cache and 50 gives cache 50.
        if (sequence.cacheSize() == null)
            return sql;
        return sql
                + (sequence.cacheSize().longValue() <= 1L ? " no cache" : " cache " + sequence.cacheSize());
    }

    private static boolean fitsLong(java.math.BigInteger value) {
        // bitLength below 64 means the value fits a long: 2^63 has bitLength 64 and fails, while
        // -2^63 has bitLength 63 and passes.
        return value == null || value.bitLength() < 64;
    }

    private static String names(List<String> names) {
        return names.stream().map(SqlServerCatalog::quote).collect(Collectors.joining(", "));
    }
}
