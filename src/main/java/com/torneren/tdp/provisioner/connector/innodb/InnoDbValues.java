/*
 * Converts column values between JDBC result sets or prepared statements and the logical value
 * types used for InnoDB and MariaDB columns. `read` switches on the column's value type and hands
 * strings, bytes and decimals to parsers such as `date`, `time`, `duration`, `instant` and
 * `dateTime`, which report bad stored values through `invalid`. `bind` checks a value against the
 * type, binds SQL NULL with a type from `sqlType`, then range-checks and writes each kind.
 * `bindKey` sends offset timestamps as epoch seconds so that key comparisons match the form
 * `instant` reads. Widths and vector sizes come from the column's logical type when it is set, and
 * otherwise from its native type string.
 */
package com.torneren.tdp.provisioner.connector.innodb;

import com.torneren.tdp.dbmodel.engine.innodb.InnoDbNativeTypes;
import com.torneren.tdp.dbmodel.engine.innodb.InnoDbTime;
import com.torneren.tdp.dbmodel.types.BitString;
import com.torneren.tdp.dbmodel.types.GeometryValue;
import com.torneren.tdp.dbmodel.types.IpAddress;
import com.torneren.tdp.dbmodel.types.LogicalType;
import com.torneren.tdp.dbmodel.types.SetValue;
import com.torneren.tdp.dbmodel.types.SpatialValue;
import com.torneren.tdp.dbmodel.types.ValueType;
import com.torneren.tdp.dbmodel.types.VectorValue;
import com.torneren.tdp.provisioner.spi.ConnectorException;
import com.torneren.tdp.provisioner.spi.ErrorCode;
import com.torneren.tdp.provisioner.spi.model.ColumnShape;

import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.time.DateTimeException;
import java.time.Duration;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.Locale;
import java.util.UUID;

/**
 * Converts between row values and JDBC storage for InnoDB and MariaDB.
 *
 * <p><strong>Timestamps:</strong> values with an offset are written as UTC wall-clock readings and
 * read back from epoch seconds as UTC. {@code DATETIME} and {@code DATE} carry no timezone.
 *
 * <p><strong>Durations:</strong> {@code TIME} is read either as a time of day or as a signed
 * duration, depending on the column's value type.
 */
public final class InnoDbValues {

  /**
   * Always prints nine fraction digits, so a reading with no fraction still gets ".000000000".
   */
  private static final DateTimeFormatter DATE_TIME =
      DateTimeFormatter.ofPattern("uuuu-MM-dd HH:mm:ss.SSSSSSSSS");
  private static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("HH:mm:ss"
      + ".SSSSSSSSS");
  /**
   * Scales the fractional part of epoch seconds to nanoseconds in `instant`.
   */
  private static final BigDecimal NANOS = BigDecimal.valueOf(1_000_000_000L);

  private InnoDbValues() {}

  static Object read(ResultSet rs, int i, ColumnShape col, InnoDbGeometry geometry)
      throws SQLException {
    return switch (col.type()) {
      case BOOLEAN -> {
        // `getLong` returns 0 for SQL NULL, so `wasNull` must be checked before the 0/1 test or
        // NULL would read as false.
        long bit = rs.getLong(i);
        if (rs.wasNull()) {
          yield null;
        }
        // A stored 2, for example, is rejected rather than read as true.
        if (bit != 0 && bit != 1) {
          throw invalid(col, "holds a number other than 0 and 1");
        }
        yield bit == 1;
      }
      case INTEGER -> {
        long number = rs.getLong(i);
        yield rs.wasNull() ? null : number;
      }
      case DECIMAL -> rs.getBigDecimal(i);
      case FLOAT -> {
        double number = rs.getDouble(i);
        yield rs.wasNull() ? null : number;
      }
      case TEXT, JSON, XML -> rs.getString(i);
      case IP_ADDRESS -> {
        String raw = rs.getString(i);
        yield raw == null ? null : IpAddress.parse(raw);
      }
      case BINARY -> rs.getBytes(i);
      case GEOMETRY -> geometry.read(rs.getBytes(i), col);
      case VECTOR -> {
        byte[] raw = rs.getBytes(i);
        // The size comes from the column, and the raw bytes are kept unchanged as FLOAT32
        // elements.
        yield raw == null ? null : new VectorValue(VectorValue.Format.FLOAT32,
            vectorDimensions(col), null, raw);
      }
      case BIT_STRING -> {
        byte[] raw = rs.getBytes(i);
        // The width comes from `bitWidth`, which falls back to 1 when the column gives none.
        yield raw == null ? null : BitString.fromUnsignedBytes(raw, bitWidth(col));
      }
      case DATE -> date(rs.getString(i), col);
      case TIME -> time(rs.getString(i), col);
      // The value is fetched as a decimal and treated as fractional epoch seconds, the same form
      // `bindKey` writes for lookups.
      case TIMESTAMP_TZ -> instant(rs.getBigDecimal(i), col);
      case UUID -> {
        String raw = rs.getString(i);
        yield raw == null ? null : UUID.fromString(raw);
      }
      case DURATION -> duration(rs.getString(i), col);
      case TIMESTAMP -> dateTime(rs.getString(i), col);
      // Spatial and vector native types are fetched as bytes, and every other native type as text.
      case OTHER -> binaryOther(col.nativeType()) ? rs.getBytes(i) : rs.getString(i);
      case TIME_TZ -> throw invalid(col, "has no native time with offset");
      case SET -> InnoDbSets.read(col, rs.getString(i));
      case SEARCH_VECTOR, SEARCH_QUERY, JSON_PATH ->
          throw invalid(col, "uses text storage for this syntax");
      case INTERVAL -> throw invalid(col, "has no native calendar interval");
      case RANGE, CATALOG, ARRAY, COLLECTION, TOPOLOGY, RECORD, VARIANT, VARIANT_SET ->
          throw new IllegalArgumentException("InnoDB stores ranges as binary");
    };
  }

  /** Reads a {@code DATE}: an exact calendar date, rejecting zero dates. */
  public static LocalDate date(String raw, ColumnShape col) {
    if (raw == null) {
      return null;
    }
    try {
      // ISO parsing fails on a month or day of 00, so zero dates land in the catch below.
      return LocalDate.parse(raw);
    } catch (DateTimeParseException e) {
      throw invalid(col, "holds a zero date or a date with zero parts");
    }
  }

  /**
   * Reads a {@code TIME} as the time of day. A value outside one day is rejected rather than
   * truncated.
   */
  public static LocalTime time(String raw, ColumnShape col) {
    if (raw == null) {
      return null;
    }
    try {
      Duration elapsed = InnoDbTime.parse(raw);
      // `ofSecondOfDay` throws for seconds outside 0 to 86399. For example, "25:00:00" gives 90000
      // seconds and is rejected, and so is any negative duration.
      return LocalTime.ofSecondOfDay(elapsed.getSeconds()).withNano(elapsed.getNano());
    } catch (DateTimeException | IllegalArgumentException e) {
      throw invalid(col, "holds a time outside one day");
    }
  }

  /** Reads a signed {@code TIME} value as a duration. */
  private static Duration duration(String raw, ColumnShape col) {
    if (raw == null) {
      return null;
    }
    try {
      return InnoDbTime.parse(raw);
    } catch (IllegalArgumentException e) {
      throw invalid(col, "holds an invalid duration");
    }
  }

  /**
   * Reads a timestamp stored as fractional epoch seconds as a UTC moment, rejecting the zero
   * timestamp.
   */
  public static OffsetDateTime instant(BigDecimal seconds, ColumnShape col) {
    if (seconds == null) {
      return null;
    }
    // A value of exactly zero is taken as the zero timestamp and rejected.
    if (seconds.signum() == 0) {
      throw invalid(col, "holds a zero date");
    }
    // `toBigInteger` truncates toward zero. For example, -1.5 gives a whole part of -1 and nanos
    // of -500000000, and `ofEpochSecond` normalizes that to -1.5 s. Digits past the ninth fraction
    // digit are dropped, and a whole part outside the long range throws `ArithmeticException`.
    BigDecimal whole = new BigDecimal(seconds.toBigInteger());
    long nanos = seconds.subtract(whole).multiply(NANOS).longValue();
    return OffsetDateTime.ofInstant(Instant.ofEpochSecond(whole.longValueExact(), nanos),
        ZoneOffset.UTC);
  }

  /** Converts a timestamp to fixed-point epoch seconds. */
  public static BigDecimal epochSeconds(OffsetDateTime value) {
    Instant moment = value.toInstant();
    // The nanos are added at scale 9. For example, second -2 with nano 500000000 gives
    // -1.500000000, the inverse of `instant`.
    return BigDecimal.valueOf(moment.getEpochSecond()).add(BigDecimal.valueOf(moment.getNano(), 9));
  }

  /** Reads a {@code DATETIME}: a wall-clock reading with no timezone. */
  public static LocalDateTime dateTime(String raw, ColumnShape col) {
    if (raw == null) {
      return null;
    }
    try {
      // The space separator is swapped for 'T' so the ISO parser accepts "yyyy-MM-dd HH:mm:ss".
      // Zero dates fail as in `date`.
      return LocalDateTime.parse(raw.replace(' ', 'T'));
    } catch (DateTimeParseException e) {
      throw invalid(col, "holds a zero date or a date with zero parts");
    }
  }

  /** Binds a value produced or validated against {@code col}'s logical type. */
  public static void bind(PreparedStatement ps, int i, ColumnShape col, Object value)
      throws SQLException {
    ValueType type = col.type();
    // The type check comes first, so each cast in the switch below matches the value's class.
    if (!type.accepts(value)) {
      throw new ConnectorException(ErrorCode.INVALID_VALUE, "Column " + col.name()
          + " got a " + value.getClass().getSimpleName() + " for " + type);
    }
    if (value == null) {
      // SQL NULL is bound with the JDBC type from `sqlType` for this value type.
      ps.setNull(i, sqlType(type));
      return;
    }
    switch (type) {
      case BOOLEAN -> ps.setBoolean(i, (Boolean) value);
      case INTEGER -> ps.setLong(i, (Long) value);
      case DECIMAL -> {
        // Any accepted value that is not a `BigDecimal` is reported as a non-finite decimal.
        if (value instanceof BigDecimal number) {
          ps.setBigDecimal(i, number);
        } else {
          throw new ConnectorException(ErrorCode.VALUE_OUT_OF_RANGE, "Column "
              + col.name() + " cannot store a non-finite decimal");
        }
      }
      case FLOAT -> {
        double number = (Double) value;
        if (!Double.isFinite(number)) {
          throw new ConnectorException(ErrorCode.VALUE_OUT_OF_RANGE, "Column "
              + col.name() + " cannot store NaN or infinity");
        }
        // Negatives are refused only when the native type parses as unsigned. For example, -1.0
        // into an unsigned DOUBLE column is refused.
        if (number < 0 && InnoDbNativeTypes.Native.parse(col.nativeType()).unsigned()) {
          throw new ConnectorException(ErrorCode.VALUE_OUT_OF_RANGE, "Column "
              + col.name() + " cannot store negative values");
        }
        ps.setDouble(i, number);
      }
      case TEXT, JSON, XML -> ps.setString(i, (String) value);
      case IP_ADDRESS -> {
        IpAddress ip = (IpAddress) value;
        // With no logical type on the column, one is parsed from the native type. `orElseThrow`
        // throws if the native type does not parse.
        LogicalType logical = col.logical() == null
            ? InnoDbNativeTypes.MARIADB.parse(col.nativeType()).orElseThrow().logical()
            : col.logical();
        if (!logical.holdsIp(ip)) {
          throw new ConnectorException(ErrorCode.VALUE_OUT_OF_RANGE, "Column " + col.name()
              + " cannot keep this IP address and prefix");
        }
        // Only the host text is written, so `holdsIp` must first confirm that the column can keep
        // the address and its prefix.
        ps.setString(i, ip.hostText());
      }
      case BINARY -> ps.setBytes(i, (byte[]) value);
      case GEOMETRY -> ps.setBytes(i, InnoDbGeometry.bind(col, (SpatialValue) value));
      case VECTOR -> {
        VectorValue vector = (VectorValue) value;
        // The dimensions must equal the column's size, and the vector must be dense FLOAT32 so
        // that its element bytes are the stored form.
        if (vector.dimensions() != vectorDimensions(col) || vector.sparse()
            || vector.format() != VectorValue.Format.FLOAT32) {
          throw new ConnectorException(ErrorCode.VALUE_OUT_OF_RANGE, "Column " + col.name()
              + " requires a dense FLOAT32 vector of fixed size");
        }
        ps.setBytes(i, vector.elements());
      }
      case BIT_STRING -> {
        BitString bits = (BitString) value;
        // The digit count must equal the width exactly. For example, a BIT(8) column needs exactly
        // 8 digits.
        if (bits.digits().length() != bitWidth(col)) {
          throw new ConnectorException(ErrorCode.VALUE_OUT_OF_RANGE, "Column " + col.name()
              + " cannot keep this bit string width");
        }
        ps.setBytes(i, bits.unsignedBytes());
      }
      case DATE -> ps.setString(i, value.toString());
      case TIME -> {
        // `LocalTime.MAX` (23:59:59.999999999) is treated as end of day and refused.
        if (LocalTime.MAX.equals(value)) {
          throw invalid(col, "cannot store the end-of-day time 24:00");
        }
        ps.setString(i, ((LocalTime) value).format(TIME));
      }
      // Written as a UTC wall-clock string, while `bindKey` writes epoch seconds for lookups.
      case TIMESTAMP_TZ -> ps.setString(i, utc((OffsetDateTime) value));
      case UUID -> ps.setString(i, value.toString());
      case DURATION -> {
        Duration elapsed = (Duration) value;
        LogicalType logical = col.logical() == null
            ? InnoDbNativeTypes.MARIADB.durationType(col.nativeType()) : col.logical();
        if (!logical.holdsElapsed(elapsed)) {
          throw new ConnectorException(ErrorCode.VALUE_OUT_OF_RANGE,
              "Column " + col.name() + " cannot store this duration exactly");
        }
        ps.setString(i, InnoDbTime.format(elapsed));
      }
      case INTERVAL -> throw invalid(col, "has no native calendar interval");
      case TIMESTAMP -> ps.setString(i, ((LocalDateTime) value).format(DATE_TIME));
      case OTHER -> {
        // Byte arrays go in as binary, and any other value is written as its `toString` text.
        if (value instanceof byte[] b) {
          ps.setBytes(i, b);
        } else {
          ps.setString(i, value.toString());
        }
      }
      case TIME_TZ -> throw invalid(col, "has no native time with offset");
      case SET -> ps.setString(i, InnoDbSets.parameter(col, (SetValue) value));
      case SEARCH_VECTOR, SEARCH_QUERY, JSON_PATH ->
          throw invalid(col, "uses text storage for this syntax");
      case RANGE, CATALOG, ARRAY, COLLECTION, TOPOLOGY, RECORD, VARIANT, VARIANT_SET ->
          throw new IllegalArgumentException("InnoDB stores ranges as binary");
    }
  }

  /** Binds a lookup key; timestamps with an offset are compared as epoch seconds. */
  public static void bindKey(PreparedStatement ps, int i, ColumnShape col, Object value)
      throws SQLException {
    // Only an `OffsetDateTime` on a TIMESTAMP_TZ column is diverted. Every other value, null
    // included, goes through `bind` with its checks.
    if (col.type() == ValueType.TIMESTAMP_TZ && value instanceof OffsetDateTime instantValue) {
      ps.setBigDecimal(i, epochSeconds(instantValue));
    } else {
      bind(ps, i, col, value);
    }
  }

  /*
   * Shifts the value to offset zero and formats the resulting UTC wall-clock reading.
   */
  public static String utc(OffsetDateTime value) {
    // For example, 10:00 at +02:00 becomes 08:00:00.000000000 at UTC.
    return value.withOffsetSameInstant(ZoneOffset.UTC).toLocalDateTime().format(DATE_TIME);
  }

  /** Estimates the size of a value in bytes. */
  public static long size(Object value) {
    // A rough byte estimate for each kind of value. For example, "abc" gives 4*3+3 = 15, three
    // bytes give 2*3+10 = 16, a geometry gives twice its WKB size plus 18, any IP address gives
    // 53, and other objects give 40.
    return switch (value) {
      case null -> 4;
      case String text -> 4L * text.length() + 3L;
      case byte[] bytes -> 2L * bytes.length + 10L;
      case GeometryValue geometry -> 2L * geometry.wkbSize() + 8L + 10L;
      case IpAddress ignored -> 4L + 45L + 4L;
      case VectorValue vector -> vector.encodedSize() + 10L;
      default -> 40L;
    };
  }

  static boolean binaryOther(String nativeType) {
    String lower = nativeType.toLowerCase(Locale.ROOT);
    // The base name is the lowercased text before "(", or else before the first space. For
    // example, "VECTOR(3)" gives "vector" (true) and "int unsigned" gives "int" (false).
    String base = lower.contains("(") ? lower.substring(0, lower.indexOf('(')).strip()
        : lower.split(" ")[0];
    return switch (base) {
      case "geometry", "point", "linestring", "polygon", "multipoint", "multilinestring",
          "multipolygon", "geometrycollection", "geomcollection", "vector" -> true;
      default -> false;
    };
  }

  private static int sqlType(ValueType type) {
    return switch (type) {
      case BOOLEAN -> Types.BOOLEAN;
      case INTEGER -> Types.BIGINT;
      case DECIMAL -> Types.DECIMAL;
      case FLOAT -> Types.DOUBLE;
      case VECTOR, GEOMETRY, BINARY, BIT_STRING -> Types.VARBINARY;
      // All other types, text and temporal kinds included, bind NULL as VARCHAR because `bind`
      // writes them as strings.
      default -> Types.VARCHAR;
    };
  }

  private static int bitWidth(ColumnShape col) {
    // The logical type's size wins. Otherwise the first native argument is used, and a bare "bit"
    // with no argument counts as width 1.
    if (col.logical() != null) {
      return col.logical().size();
    }
    Integer width = InnoDbNativeTypes.Native.parse(col.nativeType()).arg(0);
    return width == null ? 1 : width;
  }

  private static int vectorDimensions(ColumnShape col) {
    // Taken from the logical type's vector spec when it is set, or else from the first argument of
    // the native type.
    return col.logical() == null ? InnoDbNativeTypes.Native.parse(col.nativeType()).arg(0)
        : col.logical().vectorSpec().dimensions();
  }

  private static ConnectorException invalid(ColumnShape col, String problem) {
    // Every stored-value failure gets INVALID_VALUE and a message naming the column.
    return new ConnectorException(ErrorCode.INVALID_VALUE,
        "Column " + col.name() + " " + problem + ", which has no canonical value");
  }
}
