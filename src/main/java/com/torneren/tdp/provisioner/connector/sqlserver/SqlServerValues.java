/*
 * Converts SQL Server column values between JDBC and Java objects and validates them against each
 * column's logical type before binding. read maps each column type to a JDBC getter and parses
 * temporal and UUID values from their string form. bind passes nulls with a JDBC type code and
 * otherwise runs check before calling the matching setter. check enforces integer ranges, decimal
 * scale and precision, text and binary lengths, and code-page encodability. It also enforces the
 * year, offset and fractional-second limits of the temporal types, raising INVALID_VALUE or
 * VALUE_OUT_OF_RANGE.
 */
package com.torneren.tdp.provisioner.connector.sqlserver;

import com.torneren.tdp.dbmodel.types.LogicalType;
import com.torneren.tdp.provisioner.spi.ConnectorException;
import com.torneren.tdp.provisioner.spi.ErrorCode;
import com.torneren.tdp.provisioner.spi.model.ColumnShape;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.math.RoundingMode;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.time.DateTimeException;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.UUID;
import java.util.function.Function;

/** SQL Server value reading, binding, and range checking. */
final class SqlServerValues {
  private SqlServerValues() {}

  /**
   * Primitive getters return false or zero for SQL NULL, so wasNull is checked after the read to
   * turn those results into null.
   */
  static Object read(ResultSet row, int index, ColumnShape column) throws SQLException {
    Object value =
        switch (column.type()) {
          case BOOLEAN -> row.getBoolean(index);
          case INTEGER -> row.getLong(index);
          case DECIMAL -> row.getBigDecimal(index);
          case FLOAT -> row.getDouble(index);
          case DATE -> parse(row.getString(index), LocalDate::parse);
          case TIME -> parse(row.getString(index), LocalTime::parse);
          case TIMESTAMP ->
              parse(row.getString(index), s -> LocalDateTime.parse(s.replace(' ', 'T')));
          case TIMESTAMP_TZ ->
              parse(
                  row.getString(index),
                  s -> OffsetDateTime.parse(s.replaceFirst(" ", "T").replace(" ", "")));
          case UUID -> parse(row.getString(index), UUID::fromString);
          case TEXT, JSON, XML -> row.getString(index);
          case BINARY -> row.getBytes(index);
          default ->
              throw new ConnectorException(
                  ErrorCode.UNSUPPORTED,
                  "Cannot read the SQL Server type of column " + column.name());
        };
    return row.wasNull() ? null : value;
  }

  /**
   * A null passes through unparsed. Text that fails to parse raises INVALID_VALUE instead of an
   * unchecked parse error.
   */
  private static Object parse(String value, Function<String, Object> parser) {
    try {
      return value == null ? null : parser.apply(value);
    } catch (IllegalArgumentException | DateTimeException e) {
      throw new ConnectorException(
          ErrorCode.INVALID_VALUE, "SQL Server returned a value outside its declared type");
    }
  }

  static void bind(
      PreparedStatement statement, int index, ColumnShape column, Object value)
      throws SQLException {
    // A null takes its JDBC type code from jdbcType and skips check entirely.
    if (value == null) {
      statement.setNull(index, jdbcType(column));
      return;
    }
    check(column, value);
    switch (column.type()) {
      case BOOLEAN -> statement.setBoolean(index, (Boolean) value);
      case INTEGER -> statement.setLong(index, (Long) value);
      case DECIMAL -> statement.setBigDecimal(index, (BigDecimal) value);
      case FLOAT -> statement.setDouble(index, (Double) value);
      // Temporal and UUID values are bound as ISO strings rather than as JDBC temporal objects,
      // matching the string parsing in read.
      case DATE -> statement.setString(index, value.toString());
      case TIME ->
          statement.setString(index, DateTimeFormatter.ISO_LOCAL_TIME.format((LocalTime) value));
      case TIMESTAMP ->
          statement.setString(
              index, DateTimeFormatter.ISO_LOCAL_DATE_TIME.format((LocalDateTime) value));
      case TIMESTAMP_TZ ->
          statement.setString(
              index, DateTimeFormatter.ISO_OFFSET_DATE_TIME.format((OffsetDateTime) value));
      case UUID -> statement.setString(index, value.toString());
      // setNString sends text as national character data, so characters outside a single-byte code
      // page are kept.
      case TEXT, JSON, XML -> statement.setNString(index, (String) value);
      case BINARY -> statement.setBytes(index, (byte[]) value);
      default ->
          throw new ConnectorException(
              ErrorCode.UNSUPPORTED,
              "Cannot write the SQL Server type of column " + column.name());
    }
  }

  /**
   * Checks the value's class first, then the limits of the logical type. When the logical type is
   * null, only the class check applies.
   */
  static void check(ColumnShape column, Object value) {
    if (value == null) return;
    if (!column.type().accepts(value)) throw invalid(column, "has the wrong value type");
    LogicalType logical = column.logical();
    if (logical == null) return;
    switch (value) {
      case Long number -> {
        if (logical.kind() == LogicalType.Kind.INTEGER) {
          BigInteger n = BigInteger.valueOf(number);
          if (n.compareTo(logical.minimum()) < 0 || n.compareTo(logical.maximum()) > 0)
            throw outOfRange(column, "is outside its integer range");
        }
      }
      case BigDecimal number -> {
        // Rescaling with UNNECESSARY throws when digits beyond the scale would be dropped. With
        // scale 2 and precision 5, 123.4 becomes 123.40 (precision 5) and passes. 1234.5 becomes
        // 1234.50 (precision 6) and is out of range, and 1.234 cannot be rescaled, so it would
        // lose precision.
        if (logical.scale() != null && logical.precision() != null)
          try {
            if (number
                    .setScale(logical.scale(), RoundingMode.UNNECESSARY)
                    .precision()
                > logical.precision())
              throw outOfRange(column, "is outside its decimal range");
          } catch (ArithmeticException e) {
            throw outOfRange(column, "would lose decimal precision");
          }
      }
      case Double number -> {
        // Sizes up to 24 are single precision, so the value must also fit a float.
        if (!Double.isFinite(number)
            || (logical.size() != null
                && logical.size() <= 24
                && !Float.isFinite(number.floatValue())))
          throw outOfRange(column, "is outside its floating-point range");
      }
      // Strings are checked only for the TEXT logical kind; strings in JSON, XML or other kinds
      // skip the length and encoding checks.
      case String text when logical.kind() == LogicalType.Kind.TEXT ->
          checkText(column, text);
      case byte[] bytes -> {
        if (logical.size() != null && bytes.length > logical.size())
          throw outOfRange(column, "is longer than its binary storage limit");
      }
      case LocalDate date -> checkYear(column, date);
      case LocalTime time -> fractions(column, time);
      case LocalDateTime timestamp -> {
        checkYear(column, timestamp.toLocalDate());
        fractions(column, timestamp.toLocalTime());
      }
      // Both the local date and the same instant in UTC are year-checked, so a value near either
      // year limit fails if either side crosses it.
      case OffsetDateTime timestamp -> {
        checkYear(column, timestamp.toLocalDate());
        checkYear(column, timestamp.withOffsetSameInstant(ZoneOffset.UTC).toLocalDate());
        // Offsets must be whole minutes and at most 50400 seconds, which is 14 hours, in either
        // direction.
        if (timestamp.getOffset().getTotalSeconds() % 60 != 0
            || Math.abs(timestamp.getOffset().getTotalSeconds()) > 50400)
          throw invalid(column, "has an unsupported UTC offset");
        fractions(column, timestamp.toLocalTime());
      }
      default -> {}
    }
  }

  /**
   * For byte-stored text, the size limits the encoded byte count. Otherwise it limits UTF-16 code
   * units as counted by length, so a character outside the Basic Multilingual Plane counts as two.
   */
  private static void checkText(ColumnShape column, String text) {
    LogicalType logical = column.logical();
    Integer capacity = logical.size();
    if (logical.bytes()) {
      String name = column.semantics() == null ? null : column.semantics().characterSet();
      // Without a known, supported character set only ASCII text is accepted.
      Charset charset =
          name != null && Charset.isSupported(name)
              ? Charset.forName(name)
              : StandardCharsets.US_ASCII;
      if (!charset.newEncoder().canEncode(text))
        throw invalid(column, "cannot be represented in its SQL Server code page");
      if (capacity != null && text.getBytes(charset).length > capacity)
        throw outOfRange(column, "is longer than its byte storage limit");
    } else {
      if (capacity != null && text.length() > capacity)
        throw outOfRange(column, "is longer than its UTF-16 storage limit");
      // The UTF-16LE encoder rejects unpaired surrogates, which cannot be stored as valid Unicode
      // text.
      if (!StandardCharsets.UTF_16LE.newEncoder().canEncode(text))
        throw invalid(column, "contains an invalid Unicode character sequence");
    }
  }

  private static void checkYear(ColumnShape column, LocalDate date) {
    if (date.getYear() < 1 || date.getYear() > 9999)
      throw invalid(column, "has a date outside years 1 through 9999");
    if (column.nativeType().equals("datetime") && date.isBefore(LocalDate.of(1753, 1, 1)))
      throw invalid(column, "is earlier than the SQL Server datetime range");
    if (column.nativeType().equals("smalldatetime")
        && (date.isBefore(LocalDate.of(1900, 1, 1))
            || date.isAfter(LocalDate.of(2079, 6, 6))))
      throw invalid(column, "is outside the SQL Server smalldatetime range");
  }

  /**
   * The logical size is the number of fractional-second digits kept. With 3 digits the divisor is
   * 10^6, so a nano value of 123_400_000 leaves a remainder of 400_000 and is rejected. A null
   * size skips this check.
   */
  private static void fractions(ColumnShape column, LocalTime time) {
    Integer digits = column.logical().size();
    if (digits != null && time.getNano() % (int) Math.pow(10, 9 - digits) != 0)
      throw invalid(column, "would lose fractional-second precision");
    if (column.nativeType().equals("smalldatetime") && time.getSecond() != 0)
      throw invalid(column, "would lose seconds in smalldatetime");
    // datetime keeps milliseconds whose last digit is 0, 3 or 7. For example, a millisecond value
    // ending in 5 would be rounded, so it is rejected.
    if (column.nativeType().equals("datetime")
        && time.getNano() / 1_000_000 % 10 != 0
        && time.getNano() / 1_000_000 % 10 != 3
        && time.getNano() / 1_000_000 % 10 != 7)
      throw invalid(column, "would round to a datetime tick");
  }

  /**
   * Temporal and UUID columns fall through to VARCHAR because bind sends them as strings.
   */
  private static int jdbcType(ColumnShape column) {
    return switch (column.type()) {
      case BOOLEAN -> java.sql.Types.BIT;
      case INTEGER -> java.sql.Types.BIGINT;
      case DECIMAL -> java.sql.Types.DECIMAL;
      case FLOAT -> java.sql.Types.DOUBLE;
      case TEXT, JSON, XML -> java.sql.Types.NVARCHAR;
      case BINARY -> java.sql.Types.VARBINARY;
      default -> java.sql.Types.VARCHAR;
    };
  }

  private static ConnectorException invalid(ColumnShape column, String reason) {
    return new ConnectorException(
        ErrorCode.INVALID_VALUE, "Column " + column.name() + " " + reason);
  }

  private static ConnectorException outOfRange(ColumnShape column, String reason) {
    return new ConnectorException(
        ErrorCode.VALUE_OUT_OF_RANGE, "Column " + column.name() + " " + reason);
  }
}
