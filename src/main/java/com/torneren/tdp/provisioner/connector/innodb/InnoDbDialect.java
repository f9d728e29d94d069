package com.torneren.tdp.provisioner.connector.innodb;

import com.torneren.tdp.dbmodel.engine.EngineModels;
import com.torneren.tdp.dbmodel.engine.innodb.InnoDbNativeTypes;
import com.torneren.tdp.dbmodel.types.DefaultValue;
import com.torneren.tdp.dbmodel.types.Generation;
import com.torneren.tdp.dbmodel.types.GeometrySpec;
import com.torneren.tdp.dbmodel.types.GeometryValue;
import com.torneren.tdp.dbmodel.types.IpAddress;
import com.torneren.tdp.dbmodel.types.LogicalType;
import com.torneren.tdp.dbmodel.types.QualifiedName;
import com.torneren.tdp.dbmodel.types.TimeWithOffset;
import com.torneren.tdp.dbmodel.types.VectorSpec;
import com.torneren.tdp.dbmodel.types.VectorValue;
import com.torneren.tdp.provisioner.spi.ConnectorException;
import com.torneren.tdp.provisioner.spi.ErrorCode;
import com.torneren.tdp.provisioner.spi.model.ColumnSemantics;
import com.torneren.tdp.provisioner.spi.model.ColumnShape;
import com.torneren.tdp.provisioner.spi.types.ColumnDefinition;
import com.torneren.tdp.provisioner.spi.types.TableDefinition;
import com.torneren.tdp.provisioner.spi.types.TypeDialect;

import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.zip.CRC32;

/**
 * Type mapping and DDL shared by the {@code MySQL} and {@code MariaDB}
 * dialects. Subclasses supply the engine name, the binary collation, the
 * uuid type through {@link #uuid()} and the capability flags that differ.
 */
public abstract class InnoDbDialect implements TypeDialect {

  /** The largest row, in bytes, an {@code InnoDB} table accepts. */
  static final int MAX_ROW_BYTES = 65_535;

  /** The widest {@code varchar}, in characters. */
  static final int MAX_VARCHAR = 16_383;

  /** The longest text, in characters, a key column keeps whole. */
  static final int MAX_KEY_TEXT = 768;

  /** The longest binary value, in bytes, a key column keeps whole. */
  static final int MAX_KEY_BINARY = 3_072;

  /** The widest {@code char} or {@code binary}. */
  static final int MAX_FIXED = 255;

  /** The widest {@code varbinary}, in bytes. */
  static final int MAX_VARBINARY = 65_535;

  /**
   * The largest precision {@code DECIMAL} accepts. Wider columns are clamped
   * to it rather than refused.
   */
  static final int MAX_PRECISION = 65;

  /** The largest scale {@code DECIMAL} accepts. */
  static final int MAX_SCALE = 30;

  /** The fraction digits {@code time} and {@code datetime} keep. */
  static final int MAX_DIGITS = 6;

  /** What a column moved off the row is counted as in the row's bytes. */
  private static final int LOB_ROW_BYTES = 12;

  /** The foreign key rules this engine accepts. */
  private static final Set<String> RULES = Set.of("NO ACTION", "RESTRICT", "CASCADE", "SET NULL");

  private final String engine;
  private final String binaryCollation;
  private final InnoDbNativeTypes types;
  static final int MAX_NAME_BYTES = 64;

  protected InnoDbDialect(String engine, String binaryCollation) {
    this.engine = engine;
    this.binaryCollation = binaryCollation;
    // The engine's model must supply InnoDbNativeTypes; otherwise the cast fails when the dialect
    // is built.
    this.types = (InnoDbNativeTypes) EngineModels.of(engine).types();
  }

  public String engine() {
    return engine;
  }

  /** The binary collation given to text that has to compare exactly. */
  public String binaryCollation() {
    return binaryCollation;
  }

  /** Whether this engine has an {@code xmltype}; subclasses override. */
  protected boolean supportsXml() {
    return false;
  }

  /** Whether this engine has a {@code vector} type; subclasses override. */
  protected boolean supportsVectors() {
    return false;
  }

  /**
   * The column's logical type, read from its native type unless already
   * known. Enum and set labels come from the column's semantics when they
   * were read there, otherwise from the declaration.
   */
  public LogicalType logical(ColumnShape column) {
    if (column.logical() != null) {
      return column.logical();
    }
    var semantics = column.semantics();
    var labels = semantics == null ? null : semantics.enumLabels();
    // Labels read into the column's semantics take precedence over those parsed from the
    // declaration.
    if (labels == null) {
      labels = InnoDbNativeTypes.enumLabels(column.nativeType());
    }
    return types.logical(
        column.nativeType(),
        column.type(),
        column.length(),
        column.precision(),
        column.scale(),
        semantics == null ? null : semantics.collation(),
        labels);
  }

  /**
   * A declared type, kept only when this engine can hold it; sets are
   * rebuilt from their logical type.
   */
  @Override
  public Optional<NativeType> nativeType(String declared, boolean indexed) {
    // Xml, vector and geometry declarations are never kept for an indexed column. A kept set is
    // rebuilt from its labels, so its declaration is rendered with this class's escaping.
    return TypeDialect.super.nativeType(declared, indexed).filter(candidate -> {
      var type = candidate.logical();
      if (type.kind() == LogicalType.Kind.XML) {
        return supportsXml() && !indexed;
      }
      if (type.kind() == LogicalType.Kind.VECTOR) {
        return supportsVectors() && !indexed;
      }
      if (type.kind() == LogicalType.Kind.GEOMETRY) {
        return !indexed;
      }
      if (!indexed) {
        return true;
      }
      // A key column cannot be a text, blob or json type, and has to fit the key.
      String base = InnoDbNativeTypes.Native.parse(candidate.sql()).base();
      // The suffix test also covers tinytext, mediumtext, longblob and the other sized variants.
      if (base.endsWith("text") || base.endsWith("blob") || type.kind() == LogicalType.Kind.JSON) {
        return false;
      }
      return switch (type.kind()) {
        // A text or binary of unknown size is refused for a key, since its length cannot be
        // checked against the limit.
        case TEXT -> type.size() != null && type.size() <= MAX_KEY_TEXT;
        case BINARY -> type.size() != null && type.size() <= MAX_KEY_BINARY;
        default -> true;
      };
    }).map(candidate -> candidate.logical().kind() == LogicalType.Kind.SET
        ? nativeType(candidate.logical(), indexed)
        : candidate);
  }

  /** A json column keeps its declared type only when it was declared {@code json}. */
  @Override
  public Optional<NativeType> keepNative(
      String sourceEngine,
      int sourceRelease,
      String declared,
      LogicalType logical,
      boolean builtIn) {
    // A json value declared as anything else, text for example, is not kept as declared.
    if (logical.kind() == LogicalType.Kind.JSON && !"json".equalsIgnoreCase(declared)) {
      return Optional.empty();
    }
    return TypeDialect.super.keepNative(sourceEngine, sourceRelease, declared, logical, builtIn);
  }

  @SuppressWarnings("checkstyle:MethodLength")
  public NativeType nativeType(LogicalType type, boolean indexed) {
    return switch (type.kind()) {
      case TEXT -> text(type.size(), type.fixed(), type.exact(), indexed);
      case BINARY -> binary(type.size(), type.fixed(), indexed);
      case BOOLEAN -> new NativeType("tinyint(1)", LogicalType.bool("tinyint(1)"));
      case INTEGER -> integer(type.size(), type.unsigned());
      case DECIMAL -> decimal(type);
      case FLOAT -> {
        // A size of up to 24 bits maps to float; anything larger, or no size, maps to double.
        boolean single = type.size() != null && type.size() <= 24;
        var sql = (single ? "float" : "double") + (type.unsigned() ? " unsigned" : "");
        yield new NativeType(
            sql, LogicalType.floating(single ? 24 : 53, type.unsigned(), sql));
      }
      case UNSUPPORTED -> text(null, false, null, indexed);
      // No native type here: keep the bytes.
      case RANGE, CATALOG,
      ARRAY, COLLECTION,
      RECORD, VARIANT, VARIANT_SET,
      TOPOLOGY,
      INTERVAL ->
          binary(null, false, indexed);
      case GEOMETRY -> {
        var spec = type.geometrySpec();
        // Any engine name but mysql takes the MariaDB registry.
        var registry =
            engine().equals("mysql")
                ? GeometryValue.Registry.MYSQL
                : GeometryValue.Registry.MARIADB;
        // A geometry from another registry is kept natively only when its SRID is zero.
        if (spec.shape().wkb()
            && !indexed
            && (spec.registry() == registry || Long.valueOf(0).equals(spec.srid()))) {
          // Only MySQL columns carry an SRID.
          var srid = registry == GeometryValue.Registry.MYSQL ? spec.srid() : null;
          var sql = spec.shape().name().toLowerCase(Locale.ROOT);
          if (srid != null) {
            sql += " SRID " + srid;
          }
          yield new NativeType(
              sql, LogicalType.geometry(new GeometrySpec(spec.shape(), registry, srid), sql));
        }
        // Another registry's geometry or an indexed one keeps only its bytes.
        yield binary(null, false, indexed);
      }
      case VECTOR -> {
        var spec = type.vectorSpec();
        // Dimensions are capped at MAX_VARCHAR, and only dense float32 vectors are kept natively.
        if (indexed
            || !supportsVectors()
            || spec.sparse()
            || spec.dimensions() == null
            || spec.dimensions() > MAX_VARCHAR
            || spec.format() != VectorValue.Format.FLOAT32) {
          yield binary(null, false, indexed);
        }
        var sql = "vector(" + spec.dimensions() + ")";
        yield new NativeType(sql, LogicalType.vector(spec, sql));
      }
      case BIT_STRING -> {
        if (type.fixed() && type.size() <= 64) {
          var sql = "bit(" + type.size() + ")";
          yield new NativeType(sql, LogicalType.bits(type.size(), true, sql));
        }
        // Longer or varying bit strings are kept as their digits.
        yield text(type.size(), false, true, indexed);
      }
      case DATE -> new NativeType("date", LogicalType.temporal(LogicalType.Kind.DATE, null, "date"));
      case TIME_TZ -> // The engine's own `TIME` drops the offset, so the value is kept as text.
      text(TimeWithOffset.textWidth(type.size()), false, true, indexed);
      case TIME, DURATION -> {
        int digits = fraction(type.size());
        var sql = digits == 0 ? "time" : "time(" + digits + ")";
        yield new NativeType(sql, types.durationType(sql));
      }
      case TIMESTAMP, TIMESTAMP_TZ -> {
        // `datetime`, not `timestamp`, whose range ends in 2038.
        int digits = fraction(type.size());
        var sql = digits == 0 ? "datetime" : "datetime(" + digits + ")";
        yield new NativeType(sql, LogicalType.temporal(LogicalType.Kind.TIMESTAMP, digits, sql));
      }
      case UUID -> uuid();
      case IP_ADDRESS -> {
        // MariaDB has a host type per family; everything else is kept as text.
        var storage = type.ipStorage();
        if (engine.equals("mariadb")) {
          if (storage == IpAddress.Storage.IPV4_HOST) {
            yield new NativeType("inet4", LogicalType.ip("inet4", storage));
          }
          if (storage == IpAddress.Storage.IPV6_HOST) {
            yield new NativeType("inet6", LogicalType.ip("inet6", storage));
          }
        }
        yield text(43, false, true, indexed);
      }
      case JSON ->
          new NativeType("json", LogicalType.of(LogicalType.Kind.JSON, "json"));
      case SEARCH_VECTOR,
      SEARCH_QUERY, JSON_PATH ->
          text(null, false, true, indexed);
      case XML ->
      supportsXml() && !indexed
          ? new NativeType("xmltype", LogicalType.xml("xmltype", LogicalType.XmlScope.DOCUMENT))
          : text(null, false, null, indexed);
      case ENUM, SET -> {
        // Labels compare exactly unless the source said otherwise.
        var exact = !Boolean.FALSE.equals(type.exact());
        boolean set = type.kind() == LogicalType.Kind.SET;
        // An empty set holds nothing, so it plans as bytes.
        if (set && type.labels().isEmpty()) {
          yield binary(null, false, indexed);
        }
        String sql =
            type.labels().stream()
                .map(InnoDbDialect::literal)
                .collect(Collectors.joining(",", set ? "set(" : "enum(", ")"));
        yield new NativeType(
            sql,
            set
                ? LogicalType.set(type.labels(), exact, sql)
                : LogicalType.enumeration(type.labels(), exact, sql),
            ColumnDefinition.Check.NONE,
            exact);
      }
    };
  }

  /** The uuid column type, which each engine chooses for itself. */
  protected abstract NativeType uuid();

  /** A uuid kept in its 36-character text form, compared exactly. */
  protected final NativeType uuidAsText() {
    return new NativeType(
        "char(36)",
        LogicalType.text(36, true, false, false, true, "char(36)"),
        ColumnDefinition.Check.NONE,
        true);
  }

  private static int fraction(Integer digits) {
    // Example: null gives 6, 9 gives 6, 3 gives 3.
    return digits == null ? MAX_DIGITS : Math.min(digits, MAX_DIGITS);
  }

  private static NativeType integer(Integer bits, boolean unsigned) {
    // An unknown width takes bigint. The logical size is rounded up to the chosen type: 20 bits
    // give mediumint with size 24.
    int width = bits == null ? 64 : bits;
    String base =
        width <= 8
            ? "tinyint"
            : width <= 16
                ? "smallint"
                : width <= 24 ? "mediumint" : width <= 32 ? "int" : "bigint";
    int size = width <= 8 ? 8 : width <= 16 ? 16 : width <= 24 ? 24 : width <= 32 ? 32 : 64;
    var sql = unsigned ? base + " unsigned" : base;
    return new NativeType(sql, LogicalType.integer(size, unsigned, sql));
  }

  /** The largest scale a {@code decimal} column keeps; engines may override. */
  protected int maximumDecimalScale() {
    return MAX_SCALE;
  }

  private NativeType decimal(LogicalType type) {
    var precision = type.precision();
    var scale = type.scale();
    boolean unsigned = type.unsigned();
    if (precision == null || scale == null) {
      // Without precision and scale: the widest decimal.
      return decimalType(MAX_PRECISION, MAX_SCALE, unsigned);
    }

    // A negative scale adds whole digits and keeps no fraction: precision 5 with scale -2 gives 7
    // whole digits and becomes int.
    var whole = Math.max(precision - scale, 0);
    var fraction = Math.max(scale, 0);

    // Signed whole numbers that fit a bigint become integers.
    if (fraction == 0 && whole <= 18 && !unsigned) {
      String base = whole <= 4 ? "smallint" : whole <= 9 ? "int" : "bigint";
      return new NativeType(
          base, LogicalType.integer(whole <= 4 ? 16 : whole <= 9 ? 32 : 64, false, base));
    }

    fraction = Math.min(fraction, maximumDecimalScale());
    // Within the maximum precision, whole digits take precedence over fraction digits.
    if (whole + fraction > MAX_PRECISION) {
      // Example: precision 70 and scale 10 give 60 whole digits, so the fraction drops to 5 and
      // the type is decimal(65,5).
      fraction = Math.max(0, MAX_PRECISION - whole);
    }
    // Whole digits beyond the maximum are clamped as well, so precision 100 with scale 0,
    // unsigned, becomes decimal(65,0) unsigned. The floor of one turns an unsigned column with no
    // digits into decimal(1,0) rather than decimal(0,0).
    return decimalType(
        Math.max(1, Math.min(MAX_PRECISION, whole + fraction)), fraction, unsigned);
  }

  private static NativeType decimalType(int p, int s, boolean unsigned) {
    var sql = "decimal(" + p + "," + s + ")" + (unsigned ? " unsigned" : "");
    return new NativeType(sql, LogicalType.decimal(p, s, unsigned, sql));
  }

  private NativeType text(Integer size, boolean fixed, Boolean sourceExact, boolean indexed) {
    // A null source flag counts as exact; only an explicit false leaves the exact flag off.
    var exact = !Boolean.FALSE.equals(sourceExact);
    var parsedExact = exact ? Boolean.TRUE : Boolean.FALSE;
    Integer length = size;
    // A key column is bounded to what a key keeps whole.
    if (indexed && (length == null || length > MAX_KEY_TEXT)) {
      length = MAX_KEY_TEXT;
    }
    if (length == null || length > MAX_VARCHAR) {
      // Longer than any varchar.
      String sql = "longtext";
      return new NativeType(sql, LogicalType.text(null, false, true, false, exact, sql),
          ColumnDefinition.Check.NONE, parsedExact);
    }
    // A fixed width above 255 falls through to a varchar of the same length.
    if (fixed && length <= MAX_FIXED) {
      String sql = "char(" + length + ")";
      return new NativeType(sql, LogicalType.text(length, true, false, false, exact, sql),
          ColumnDefinition.Check.NONE, parsedExact);
    }
    String sql = "varchar(" + length + ")";
    return new NativeType(sql, LogicalType.text(length, false, false, false, exact, sql),
        ColumnDefinition.Check.NONE, parsedExact);
  }

  private static NativeType binary(Integer size, boolean fixed, boolean indexed) {
    Integer length = size;
    // Example: an indexed binary of unknown size becomes varbinary(3072).
    if (indexed && (length == null || length > MAX_KEY_BINARY)) {
      length = MAX_KEY_BINARY;
    }
    if (length == null || length > MAX_VARBINARY) {
      String sql = "longblob";
      return new NativeType(sql, LogicalType.binary(null, false, true, sql));
    }
    if (fixed && length <= MAX_FIXED) {
      String sql = "binary(" + length + ")";
      return new NativeType(sql, LogicalType.binary(length, true, false, sql));
    }
    String sql = "varbinary(" + length + ")";
    return new NativeType(sql, LogicalType.binary(length, false, false, sql));
  }

  public boolean plain(String name) {
    return EngineModels.of(engine()).names().plain(name);
  }

  public String plainCase(String name) {
    return EngineModels.of(engine()).names().plainCase(name);
  }

  public boolean namesArePlain() {
    return EngineModels.of(engine()).names().namesArePlain();
  }

  /** The longest identifier, in bytes, the engine will store. */
  public int maxNameBytes() {
    return MAX_NAME_BYTES;
  }

  /**
   * Shortens {@code name} to fit {@link #maxNameBytes()}, or returns it whole.
   * Deterministic: the same name answers the same way on every run.
   */
  String fit(String name) {
    int limit = maxNameBytes();
    // A name within the limit comes back unchanged, with no suffix.
    if (name.getBytes(StandardCharsets.UTF_8).length <= limit) {
      return name;
    }

    // The checksum covers the whole name, so two long names that share their first bytes still get
    // different suffixes unless their CRC-32 values collide.
    var crc = new CRC32();
    crc.update(name.getBytes(StandardCharsets.UTF_8));

    // An underscore and the whole name's CRC-32 keep shortened names apart.
    String suffix = "_" + String.format("%08x", crc.getValue());
    var head = new StringBuilder();
    int used = 0;
    // Whole code points are copied, so a multi-byte character is never split; the head may end a
    // few bytes short of the limit.
    for (int i = 0; i < name.length(); ) {
      int cp = name.codePointAt(i);
      int bytes = new String(Character.toChars(cp)).getBytes(StandardCharsets.UTF_8).length;
      // The suffix is ASCII hex, so its char length equals its byte length. Example: a 70-byte
      // ASCII name and a limit of 64 keep 55 bytes of head plus the 9-byte suffix, 64 in all.
      if (used + bytes + suffix.length() > limit) {
        break;
      }
      head.appendCodePoint(cp);
      used += bytes;
      i += Character.charCount(cp);
    }
    return head + suffix;
  }

  public DefaultValue defaultValue(ColumnShape column) {
    if (column.generation() != Generation.NONE || column.expressions() == null) {
      return null;
    }
    return EngineModels.of(engine())
        .defaults()
        .parse(column.expressions().defaultExpression(), logical(column), null);
  }

  /** A {@code '}-quoted SQL literal, escaped for the engine's backslash rules. */
  static String literal(String text) {
    // Backslashes are doubled first; escaping NUL before them would have its added backslash
    // doubled again. Example: a'b becomes 'a''b' and a\b becomes 'a\\b'.
    return "'"
        + text.replace("\\", "\\\\").replace("'", "''").replace("\0", "\\0")
        + "'";
  }

  /** {@code text} as a quoted and escaped SQL literal. */
  public String literalText(String text) {
    return literal(text);
  }

  public String defaultSql(DefaultValue value, LogicalType type) {
    return defaultSql(value, type, nativeType(type, false).sql());
  }

  /**
   * Resolves a default against the column that will actually be created, or
   * {@code null} when the column cannot take it.
   */
  String defaultSql(DefaultValue value, LogicalType type, String nativeSql) {
    if (value == null) {
      return null;
    }
    // The default follows the column actually created, not the logical type: a varchar moved to
    // longtext by fitRow takes its text default in parentheses.
    var parsed = InnoDbNativeTypes.Native.parse(nativeSql);
    // Text, blob and json columns take a default only as a parenthesised expression.
    var textual =
        switch (parsed.base()) {
          case "tinytext", "text", "mediumtext", "longtext",
               "tinyblob",
               "blob",
               "mediumblob",
               "longblob", "json" ->
              true;
          default -> false;
        };
    var kind = type.kind();
    boolean numeric =
        kind == LogicalType.Kind.INTEGER
            || kind == LogicalType.Kind.DECIMAL
            || kind == LogicalType.Kind.FLOAT;
    return switch (value.kind()) {
      // Text the engine's parser does not read as a numeric literal yields no default at all,
      // whatever the column.
      case NUMBER ->
          // A number goes into numeric and boolean columns as itself, and into
          // text and enum columns as its quoted literal.
          !EngineModels.of(engine()).defaults().numericLiteral(value.text())
              ? null
              : kind == LogicalType.Kind.BOOLEAN
                  ? bool(new BigDecimal(value.text()))
                  : numeric
                      ? value.text()
                      : kind == LogicalType.Kind.TEXT
                          || kind == LogicalType.Kind.ENUM
                      ? wrap(literal(value.text()), textual)
                      : null;
      case TEXT ->
          value.text() == null
              ? null
              : kind == LogicalType.Kind.BOOLEAN
                  ? bool(value.text())
                  : numeric
                      ? EngineModels.of(engine()).defaults().numericLiteral(value.text().strip())
                          ? value.text().strip()
                          : null
                      : wrap(literal(value.text()), textual);
      case BOOLEAN -> {
        // Anything other than true, in any case, counts as false.
        boolean b = "true".equalsIgnoreCase(value.text());
        yield kind == LogicalType.Kind.BOOLEAN || numeric
            ? (b ? "1" : "0")
            : kind == LogicalType.Kind.TEXT
                ? wrap(literal(b ? "true" : "false"), textual)
                : null;
      }
      case CURRENT_TIMESTAMP ->
          switch (parsed.base()) {
            // The same fraction digits as the column.
            case "datetime", "timestamp" ->
                InnoDbNativeTypes.digits(parsed) == 0
                    ? "CURRENT_TIMESTAMP"
                    : "CURRENT_TIMESTAMP(" + InnoDbNativeTypes.digits(parsed) + ")";
            case "date" -> "(curdate())";
            case "time" ->
                "(curtime(" + InnoDbNativeTypes.digits(parsed) + "))";
            default -> null;
          };
      case CURRENT_DATE ->
          switch (parsed.base()) {
            case "date", "datetime", "timestamp" -> "(curdate())";
            default -> null;
          };
      case SEQUENCE -> numeric ? sequenceDefault(value.sequence()) : null;
      case OTHER -> null;
    };
  }

  /** An expression default is parenthesised; a constant is not. */
  private static String wrap(String literal, boolean expression) {
    return expression ? "(" + literal + ")" : literal;
  }

  /** Zero or one as a tinyint literal, otherwise {@code null}. */
  private static String bool(BigDecimal n) {
    if (n.signum() == 0) {
      return "0";
    }
    // compareTo ignores scale, so 1.00 counts as one; any number other than zero or one gives no
    // boolean default.
    return n.compareTo(BigDecimal.ONE) == 0 ? "1" : null;
  }

  /** The common boolean spellings, case-insensitive. */
  private static String bool(String text) {
    return switch (text.strip().toLowerCase(Locale.ROOT)) {
      case "true", "t", "1", "yes", "y" -> "1";
      case "false", "f", "0", "no", "n" -> "0";
      default -> null;
    };
  }

  /**
   * The expression a sequence default becomes, or {@code null} when this
   * engine has nothing to put there.
   */
  protected String sequenceDefault(QualifiedName sequence) {
    return null;
  }

  // --- fidelity switches --------------------------------------------------

  public boolean identityNeedsKey() {
    return true;
  }

  public boolean manyIdentities() {
    return false;
  }

  public boolean identityAlways() {
    return false;
  }

  public boolean floatSpecials() {
    return false;
  }

  public boolean keepsNegativeZero() {
    return false;
  }

  public boolean storesUnicode(ColumnShape existing) {
    // With no existing column or no semantics the column counts as Unicode; otherwise only utf8mb4
    // or an unknown character set does.
    var semantics = existing == null ? null : existing.semantics();
    if (semantics == null) {
      return true;
    }
    var characterSet = semantics.characterSet();
    return characterSet == null || "utf8mb4".equalsIgnoreCase(characterSet);
  }

  public boolean deferrableKeys() {
    return false;
  }

  public boolean deleteRule(String rule) {
    // A null rule counts as the default and is accepted; case and surrounding blanks are ignored,
    // and anything outside RULES, such as set default, is refused.
    return rule == null || RULES.contains(rule.strip().toUpperCase(Locale.ROOT));
  }

  public boolean updateRule(String rule) {
    return deleteRule(rule);
  }

  // --- provisioning vocabulary --------------------------------------------

  public boolean schemaWideIndexNames() {
    return false;
  }

  public List<String> createSchema(String schema) {
    // IF NOT EXISTS lets a repeated run reuse the database without failing.
    return List.of(
        "CREATE DATABASE IF NOT EXISTS "
            + InnoDbRenderer.quote(schema)
            + " CHARACTER SET utf8mb4 COLLATE "
            + binaryCollation);
  }

  /**
   * Brings {@code table}'s row under the engine's byte limit by turning the
   * widest unkeyed {@code varchar} and {@code varbinary} columns into
   * {@code longtext} and {@code longblob}.
   *
   * <p>The primary key, every unique key, every index and every foreign key
   * pins the columns it covers, and a pinned column keeps its declared type.
   * The table is returned unchanged when it already fits.
   */
  @SuppressWarnings("checkstyle:MagicNumber")
  public TableDefinition fitRow(TableDefinition table) {
    long total = rowBytes(table.columns());
    // The same instance, not a copy, comes back when the row already fits.
    if (total <= MAX_ROW_BYTES) {
      return table;
    }

    // Columns are matched by name; a column named by any key or index is never moved.
    var keyed = new HashSet<String>();
    if (table.primaryKey() != null) {
      keyed.addAll(table.primaryKey().columns());
    }
    for (var k : table.uniqueKeys()) {
      keyed.addAll(k.columns());
    }
    for (var i : table.indexes()) {
      keyed.addAll(i.columns());
    }
    for (var f : table.foreignKeys()) {
      keyed.addAll(f.columns());
    }

    var columns = new ArrayList<>(table.columns());
    var movable = new ArrayList<Integer>();
    for (int i = 0; i < columns.size(); i++) {
      var c = columns.get(i);
      var base = InnoDbNativeTypes.Native.parse(c.nativeType()).base();
      if (!keyed.contains(c.name()) && (base.equals("varchar") || base.equals("varbinary"))) {
        movable.add(i);
      }
    }
    // The widest columns are moved off the row first, until the row fits.
    movable.sort(
        Comparator.comparingLong((Integer i) -> -columnBytes(columns.get(i).nativeType()))
            .thenComparing(i -> i));

    // When every movable column has been moved and the row still exceeds the limit, the table is
    // returned with those moves and no error.
    for (int i : movable) {
      if (total <= MAX_ROW_BYTES) {
        break;
      }
      var c = columns.get(i);
      boolean text = InnoDbNativeTypes.Native.parse(c.nativeType()).base().equals("varchar");
      var sql = text ? "longtext" : "longblob";
      var type =
          text
              ? LogicalType.text(null, false, true, false, c.type().exact(), sql)
              : LogicalType.binary(null, false, true, sql);
      // Each move swaps the column's worst-case cost for the off-row pointer. Example: a
      // varchar(5000) counts 20,002 bytes, so a 70,000-byte row drops to 50,010 and the loop stops
      // there.
      total += LOB_ROW_BYTES - columnBytes(c.nativeType());
      columns.set(
          i,
          new ColumnDefinition(
              c.name(),
              type,
              sql,
              c.nullable(),
              c.generation(),
              c.defaultValue(),
              c.check(),
              c.exact(),
              c.computed(),
              c.comment()));
    }
    return new TableDefinition(
        table.name(),
        columns,
        table.primaryKey(),
        table.uniqueKeys(),
        table.indexes(),
        table.foreignKeys(),
        table.comment(),
        table.checks());
  }

  /**
   * What a table's rows cost, worst case: the null bitmap, the length
   * prefixes of variable columns, and four bytes a character for the columns
   * that hold text.
   */
  @SuppressWarnings("checkstyle:MagicNumber")
  static long rowBytes(List<ColumnDefinition> columns) {
    // One null-bitmap bit per nullable column, rounded up to whole bytes: 9 nullable columns cost
    // 2 bytes. Columns that are not nullable add nothing here.
    long total = (columns.stream().filter(ColumnDefinition::nullable).count() + 7) / 8;
    for (var c : columns) {
      total += columnBytes(c.nativeType());
    }
    return total;
  }

  @SuppressWarnings("checkstyle:MagicNumber")
  static long columnBytes(String nativeType) {
    var parsed = InnoDbNativeTypes.Native.parse(nativeType);
    Integer arg = parsed.arg(0);
    return switch (parsed.base()) {
      // A character may take four bytes.
      case "char" -> 4L * (arg == null ? 1 : arg);
      // One length byte up to 255 bytes, two above.
      case "varchar" -> {
        long n = 4L * (arg == null ? 1 : arg);
        // Example: varchar(50) counts 200 bytes plus one length byte, 201; varchar(64) counts 256
        // plus two, 258.
        yield n + (n > 255 ? 2 : 1);
      }
      // varbinary pays the same length prefix as varchar.
      case "binary" -> arg == null ? 1 : arg;
      case "varbinary" -> {
        long n = arg == null ? 1 : arg;
        yield n + (n > 255 ? 2 : 1);
      }
      case "enum", "year" -> 2;
      case "set" -> 8;
      case "tinyint" -> 1;
      case "smallint" -> 2;
      case "mediumint", "date" -> 3;
      case "int", "integer", "float" -> 4;
      case "bigint", "double", "real", "datetime", "timestamp" -> 8;
      case "time" -> 6;
      case "uuid" -> 16;
      // Example: decimal(20,4) counts 20 / 2 + 1 = 11 bytes; without an argument, 10 digits give
      // 6.
      case "decimal", "numeric" -> (arg == null ? 10 : arg) / 2 + 1;
      // Everything else is counted as an off-row pointer.
      default -> LOB_ROW_BYTES;
    };
  }

  /**
   * A table comment may have up to 2,048 characters and a column comment up
   * to 1,024.
   */
  @Override
  public boolean acceptsComment(String comment, boolean table) {
    // Code points are counted, so a character outside the basic plane counts once though it takes
    // two chars.
    return TypeDialect.super.acceptsComment(comment, table)
        && comment.codePointCount(0, comment.length()) <= (table ? 2_048 : 1_024);
  }

  /**
   * One {@code CREATE TABLE}: the columns, the primary key, the unique keys,
   * then the column checks and the table checks.
   */
  public List<String> createTable(TableDefinition table) {
    // Ordinary indexes and foreign keys are not emitted here; createIndex and addForeignKey
    // produce them.
    var lines = new ArrayList<String>();
    for (var c : table.columns()) {
      lines.add(column(c));
    }
    if (table.primaryKey() != null) {
      lines.add("PRIMARY KEY " + columns(table.primaryKey().columns()));
    }
    for (var k : table.uniqueKeys()) {
      lines.add("UNIQUE KEY " + InnoDbRenderer.quote(k.name()) + " " + columns(k.columns()));
    }
    for (var c : table.columns()) {
      var check = check(c);
      if (check != null) {
        // fit bounds the check name to maxNameBytes, the same way on every run, so long table and
        // column names still give a usable identifier.
        lines.add("CONSTRAINT " + InnoDbRenderer.quote(fit(table.name().name() + "_" + c.name() + "_ck"))
            + " CHECK (" + check + ")");
      }
    }
    table.checks().forEach(constraint -> lines.add(checkConstraint(constraint)));

    return List.of(
        "CREATE TABLE "
            + InnoDbRenderer.table(table.name())
            + " (\n  "
            + String.join(",\n  ", lines)
            + "\n) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4"
            + (table.comment() == null ? "" : " COMMENT=" + literal(table.comment())));
  }

  /** Adds the column, then its check constraint when it has one. */
  public List<String> addColumn(QualifiedName table, ColumnDefinition column) {
    String name = InnoDbRenderer.table(table);
    var statements = new ArrayList<String>();
    statements.add("ALTER TABLE " + name + " ADD COLUMN " + column(column));
    var check = check(column);
    if (check != null) {
      statements.add(
          "ALTER TABLE "
              + name
              + " ADD CONSTRAINT "
              + InnoDbRenderer.quote(fit(table.name() + "_" + column.name() + "_ck"))
              + " CHECK ("
              + check
              + ")");
    }
    return List.copyOf(statements);
  }

  public String widenColumn(
      QualifiedName table, ColumnShape existing, ColumnDefinition changed) {
    return "ALTER TABLE "
        + InnoDbRenderer.table(table)
        + " MODIFY COLUMN "
        + column(changed, existing);
  }

  /**
   * Why {@code existing} cannot be widened, or {@code null} when it can. An
   * attribute other than {@code INVISIBLE} refuses the widening.
   */
  public String widenRefusal(ColumnShape existing) {
    // Only the first attribute other than INVISIBLE is reported.
    for (var attribute : attributes(existing)) {
      if (attribute.equals("INVISIBLE")) {
        // The widened definition repeats INVISIBLE.
        continue;
      }
      return attribute.startsWith("ON UPDATE ")
          ? "the column has "
              + attribute
              + ", which must match the new precision; change it by hand"
          : "the column has the attribute " + attribute
              + ", which a widening cannot keep";
    }
    return null;
  }

  private static List<String> attributes(ColumnShape column) {
    return column == null || column.semantics() == null
        ? List.of()
        : column.semantics().attributes();
  }

  /** The same {@code MODIFY} as a widening, with the column made nullable. */
  public String allowNulls(
      QualifiedName table, ColumnShape existing, ColumnDefinition column) {
    // Everything else matches a widening, including the attributes and collation carried over from
    // the existing column.
    return widenColumn(table, existing, column.withNullable(true));
  }

  public String dropColumn(QualifiedName table, String column) {
    return "ALTER TABLE " + InnoDbRenderer.table(table) + " DROP COLUMN " + InnoDbRenderer.quote(column);
  }

  public String dropForeignKey(QualifiedName table, String name) {
    return "ALTER TABLE " + InnoDbRenderer.table(table) + " DROP FOREIGN KEY " + InnoDbRenderer.quote(name);
  }

  private String column(ColumnDefinition c) {
    return column(c, null);
  }

  /** One column definition, keeping what {@code existing} already has. */
  @SuppressWarnings("checkstyle:CyclomaticComplexity")
  private String column(ColumnDefinition c, ColumnShape existing) {
    var sb =
        new StringBuilder(InnoDbRenderer.quote(c.name()))
            .append(' ')
            .append(c.nativeType());
    // An existing column keeps its character set and collation.
    var semantics = existing == null ? null : existing.semantics();
    // The existing collation wins over the exact flag; the character set is named only when it is
    // known.
    if (semantics != null && semantics.collation() != null && collated(c.nativeType())) {
      if (semantics.characterSet() != null) {
        sb.append(" CHARACTER SET ").append(semantics.characterSet());
      }
      sb.append(" COLLATE ").append(semantics.collation());
    } else if (Boolean.TRUE.equals(c.exact()) && collated(c.nativeType())) {
      // Text that must compare exactly gets the binary collation.
      sb.append(" CHARACTER SET utf8mb4 COLLATE ").append(binaryCollation);
    }
    // A generated column gets no default below.
    if (c.computed() != null) {
      sb.append(" AS (").append(c.computed().sql(InnoDbRenderer::quote)).append(") STORED");
    }
    if (!c.nullable()) {
      sb.append(" NOT NULL");
    }
    // An identity column takes AUTO_INCREMENT and never a default.
    if (c.generation().identity()) {
      sb.append(" AUTO_INCREMENT");
    } else if (c.defaultValue() != null && c.computed() == null) {
      var d = defaultSql(c.defaultValue(), c.type(), c.nativeType());
      if (d != null) {
        sb.append(" DEFAULT ").append(d);
      }
    }
    // INVISIBLE and ON UPDATE are carried over from the existing column.
    for (var a : attributes(existing)) {
      if (a.equals("INVISIBLE") || a.startsWith("ON UPDATE ")) {
        sb.append(' ').append(a);
      }
    }
    if (c.comment() != null) {
      sb.append(" COMMENT ").append(literal(c.comment()));
    }
    return sb.toString();
  }

  /** Whether a column of this native type takes a character set and collation. */
  private static boolean collated(String nativeType) {
    return switch (InnoDbNativeTypes.Native.parse(nativeType).base()) {
      case "char", "varchar", "tinytext", "text", "mediumtext", "longtext",
           "enum", "set" ->
          true;
      default -> false;
    };
  }

  /** The check constraint expression for a column, or {@code null} when it has none. */
  private static String check(ColumnDefinition c) {
    String col = InnoDbRenderer.quote(c.name());
    return switch (c.check()) {
      case NONE -> null;
      case BOOLEAN -> col + " IN (0, 1)";
      case LABELS ->
          col
              + " IN ("
              + c.labels().stream().map(InnoDbDialect::literal).collect(Collectors.joining(", "))
              + ")";
      case JSON -> "json_valid(" + col + ")";
    };
  }

  private static String columns(List<String> names) {
    return names.stream().map(InnoDbRenderer::quote).collect(Collectors.joining(", ", "(", ")"));
  }

  // --- Planner capabilities: indexes / FKs / sequences -------------------

  public boolean supportsIndexPrefixes() {
    return true;
  }

  /**
   * {@code CREATE [UNIQUE] INDEX <name> ON <table> (<parts>...)}, each part
   * with its prefix length and {@code DESC} when it has them.
   */
  public String createIndex(
      QualifiedName table, TableDefinition.Index index) {
    return "CREATE "
        + (index.unique() ? "UNIQUE " : "")
        + "INDEX "
        + InnoDbRenderer.quote(index.name())
        + " ON "
        + InnoDbRenderer.table(table)
        + " "
        + index.parts().stream()
            .map(
                p ->
                    InnoDbRenderer.quote(p.column())
                        + (p.prefixLength() == null ? "" : "(" + p.prefixLength() + ")")
                        + (p.descending() ? " DESC" : ""))
            .collect(Collectors.joining(", ", "(", ")"));
  }

  /**
   * {@code ALTER TABLE … ADD CONSTRAINT … FOREIGN KEY …}. A rule this engine
   * does not have is refused rather than dropped; {@code NO ACTION} is the
   * default and is left out.
   */
  public String addForeignKey(
      QualifiedName table, TableDefinition.ForeignKey foreignKey) {
    String action =
        foreignKey.onDelete() == null
            ? "NO ACTION"
            : foreignKey.onDelete().strip().toUpperCase(Locale.ROOT);
    // The delete rule is checked against RULES directly, while the update rule goes through
    // updateRule, which a subclass may override. A null rule counts as NO ACTION, and the message
    // quotes the rule as given.
    if (!RULES.contains(action)) {
      throw new ConnectorException(
          ErrorCode.UNSUPPORTED,
          engine + " has no foreign key delete rule " + foreignKey.onDelete());
    }
    String onUpdate =
        foreignKey.onUpdate() == null
            ? "NO ACTION"
            : foreignKey.onUpdate().strip().toUpperCase(Locale.ROOT);
    if (!updateRule(onUpdate)) {
      throw new ConnectorException(
          ErrorCode.UNSUPPORTED,
          engine + " has no foreign key update rule " + foreignKey.onUpdate());
    }
    return "ALTER TABLE "
        + InnoDbRenderer.table(table)
        + " ADD CONSTRAINT "
        + InnoDbRenderer.quote(foreignKey.name())
        + " FOREIGN KEY "
        + columns(foreignKey.columns())
        + " REFERENCES "
        + InnoDbRenderer.table(foreignKey.parent())
        + " "
        + columns(foreignKey.parentColumns())
        + (action.equals("NO ACTION") ? "" : " ON DELETE " + action)
        + (onUpdate.equals("NO ACTION") ? "" : " ON UPDATE " + onUpdate);
  }

  /** This engine has no sequences; always throws. */
  public String createSequence(TableDefinition.Sequence sequence) {
    throw new ConnectorException(
        ErrorCode.UNSUPPORTED, engine + " has no sequences");
  }
}
