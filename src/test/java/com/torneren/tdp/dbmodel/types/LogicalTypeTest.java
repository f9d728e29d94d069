/*
 * Checks LogicalType ranges, the holds comparison and value checks. holds(source) returns a Fit
 * whose level says whether the target keeps every source value (EXACT), may lose some (LOSSY), or
 * has no conversion at all (NONE). It is checked for numbers, text, structured, temporal and
 * catalog kinds. Further methods test single bit strings, durations, intervals and IP addresses
 * against a type's limits, and describe renders a type as text.
 */
package com.torneren.tdp.dbmodel.types;

import com.torneren.tdp.dbmodel.types.Fit.Level;
import com.torneren.tdp.dbmodel.types.LogicalType.Kind;
import org.junit.jupiter.api.Test;

import java.math.BigInteger;
import java.time.Duration;
import java.util.List;

import static org.assertj.core.api.Assertions.assertThat;

class LogicalTypeTest {

    /**
     * The target comes first and the source second; only the level of the Fit is compared.
     */
    private static Level level(LogicalType target, LogicalType source) {
        return target.holds(source).level();
    }

    @Test
    void integerRangesFollowBitsAndSign() {
        // A signed 16-bit range is -2^15 to 2^15 - 1. Unsigned 64-bit reaches 2^64 - 1 =
        // 18446744073709551615, which has 20 digits. Signed 32-bit has 10 digits, from 2147483647.
        // decimal(5, 2) keeps 5 - 2 = 3 integer digits, so its maximum whole value is 999.
        LogicalType int16 = LogicalType.integer(16, false, null);
        LogicalType uint64 = LogicalType.integer(64, true, null);
        assertThat(int16.minimum()).isEqualTo(BigInteger.valueOf(-32768));
        assertThat(int16.maximum()).isEqualTo(BigInteger.valueOf(32767));
        assertThat(uint64.maximum()).isEqualTo(new BigInteger("18446744073709551615"));
        assertThat(uint64.digits()).isEqualTo(20);
        assertThat(LogicalType.integer(32, false, null).digits()).isEqualTo(10);
        assertThat(LogicalType.decimal(5, 2, null).maximum()).isEqualTo(BigInteger.valueOf(999));
    }

    @Test
    void numbersHoldWhatTheirRangeAndScaleCover() {
        LogicalType int32 = LogicalType.integer(32, false, null);
        LogicalType int64 = LogicalType.integer(64, false, null);
        // Widening is exact and narrowing lossy. An unsigned 32-bit target still loses the
        // negative values of a signed 16-bit source.
        assertThat(level(int64, int32)).isEqualTo(Level.EXACT);
        assertThat(level(int32, int64)).isEqualTo(Level.LOSSY);
        assertThat(level(LogicalType.integer(32, true, null), LogicalType.integer(16, false, null)))
                .isEqualTo(Level.LOSSY);
        // decimal(10, 0) covers the 10 digits of int32 but decimal(9, 0) does not. decimal(12, 2)
        // has 10 integer digits against 8 in decimal(10, 2), while decimal(12, 1) loses a scale
        // digit. A decimal with no precision holds any decimal.
        assertThat(level(LogicalType.decimal(10, 0, null), int32)).isEqualTo(Level.EXACT);
        assertThat(level(LogicalType.decimal(9, 0, null), int32)).isEqualTo(Level.LOSSY);
        assertThat(level(LogicalType.decimal(12, 2, null), LogicalType.decimal(10, 2, null))).isEqualTo(Level.EXACT);
        assertThat(level(LogicalType.decimal(12, 1, null), LogicalType.decimal(10, 2, null))).isEqualTo(Level.LOSSY);
        assertThat(level(LogicalType.decimal(null, null, null), LogicalType.decimal(10, 2, null)))
                .isEqualTo(Level.EXACT);
        // 53 float bits hold every int32 exactly but 24 do not. A one-digit decimal holds a
        // boolean.
        assertThat(level(LogicalType.floating(53, null), int32)).isEqualTo(Level.EXACT);
        assertThat(level(LogicalType.floating(24, null), int32)).isEqualTo(Level.LOSSY);
        assertThat(level(LogicalType.decimal(1, 0, null), LogicalType.bool(null))).isEqualTo(Level.EXACT);
    }

    @Test
    void textHoldsByLengthUnitPaddingAndExactness() {
        LogicalType chars10 = LogicalType.text(10, false, false, false, true, null);
        // A 40-byte target holds 10 characters exactly but 39 bytes does not, so each character is
        // counted as up to four bytes.
        assertThat(level(LogicalType.text(40, false, false, true, true, null), chars10)).isEqualTo(Level.EXACT);
        assertThat(level(LogicalType.text(39, false, false, true, true, null), chars10)).isEqualTo(Level.LOSSY);
        // An unbounded target holds the 10 characters, but the 10-character type cannot hold
        // unbounded text.
        assertThat(level(LogicalType.text(null, false, true, false, true, null), chars10)).isEqualTo(Level.EXACT);
        assertThat(level(chars10, LogicalType.text(null, false, true, false, true, null))).isEqualTo(Level.LOSSY);
        // Changing the first flag, which describe shows as "fixed", or the last flag makes the fit
        // lossy even at the same length.
        assertThat(level(LogicalType.text(10, true, false, false, true, null), chars10)).isEqualTo(Level.LOSSY);
        assertThat(level(LogicalType.text(10, false, false, false, false, null), chars10)).isEqualTo(Level.LOSSY);
        // 36 characters hold a UUID exactly. The label "bcde" is 4 characters, too long for a
        // length of 3. Unbounded text holds an int32 only lossily.
        assertThat(level(LogicalType.text(36, true, false, false, true, null), LogicalType.of(Kind.UUID, "uuid")))
                .isEqualTo(Level.EXACT);
        assertThat(level(LogicalType.text(3, false, false, false, true, null),
                LogicalType.enumeration(List.of("a", "bcde"), true, null))).isEqualTo(Level.LOSSY);
        assertThat(level(LogicalType.text(null, false, true, false, true, null), LogicalType.integer(32, false, null)))
                .isEqualTo(Level.LOSSY);
    }

    @Test
    void kindsWithoutAConversionDoNotFit() {
        // Geometry has no integer conversion, but unbounded binary takes it lossily, and an
        // unsupported source fits nothing.
        LogicalType geometry = LogicalType.geometry(new GeometrySpec(GeometryValue.Shape.POINT, null, null), null);
        assertThat(level(LogicalType.integer(64, false, null), geometry)).isEqualTo(Level.NONE);
        assertThat(level(LogicalType.binary(null, false, true, null), geometry)).isEqualTo(Level.LOSSY);
        assertThat(level(LogicalType.text(null, false, true, false, null, null), LogicalType.unsupported("x")))
                .isEqualTo(Level.NONE);
        // The URI supertype holds its HTTP subtype exactly; the other way round is NONE.
        assertThat(level(LogicalType.catalog(CatalogType.ORACLE_URITYPE, null),
                LogicalType.catalog(CatalogType.ORACLE_HTTPURITYPE, null))).isEqualTo(Level.EXACT);
        assertThat(level(LogicalType.catalog(CatalogType.ORACLE_HTTPURITYPE, null),
                LogicalType.catalog(CatalogType.ORACLE_URITYPE, null))).isEqualTo(Level.NONE);
    }

    @Test
    void structuredKindsCompareTheirSpecs() {
        // A record holds another only with the same field count. A wider field type is exact and a
        // narrower one lossy.
        LogicalType a = LogicalType.recordWithFields(new RecordSpec(List.of(
                new RecordSpec.Field("id", LogicalType.integer(32, false, null)))), "t");
        LogicalType two = LogicalType.recordWithFields(new RecordSpec(List.of(
                new RecordSpec.Field("id", LogicalType.integer(64, false, null)),
                new RecordSpec.Field("x", LogicalType.bool(null)))), "t");
        LogicalType wide = LogicalType.recordWithFields(new RecordSpec(List.of(
                new RecordSpec.Field("id", LogicalType.integer(64, false, null)))), "t");
        assertThat(level(two, a)).isEqualTo(Level.NONE);
        assertThat(level(wide, a)).isEqualTo(Level.EXACT);
        assertThat(level(a, wide)).isEqualTo(Level.LOSSY);

        CollectionSpec small = new CollectionSpec(CollectionSpec.Form.VARRAY, CollectionSpec.Element.NUMBER, 5, 10, 0,
                null, null);
        CollectionSpec large = new CollectionSpec(CollectionSpec.Form.VARRAY, CollectionSpec.Element.NUMBER, 9, 10, 0,
                null, null);
        assertThat(level(collection(small), collection(small))).isEqualTo(Level.EXACT);
        // Collections must fit exactly; a widening fit is only lossy.
        assertThat(level(collection(large), collection(small))).isEqualTo(Level.LOSSY);

        // A multi-valued int64 range holds an int32 range exactly, the reverse is lossy, and a
        // date range has no conversion from an int32 range.
        LogicalType int32Range = LogicalType.range(new RangeSpec(RangeSpec.Element.INT32, false, false), null);
        LogicalType int64Multi = LogicalType.range(new RangeSpec(RangeSpec.Element.INT64, true, false), null);
        assertThat(level(int64Multi, int32Range)).isEqualTo(Level.EXACT);
        assertThat(level(int32Range, int64Multi)).isEqualTo(Level.LOSSY);
        assertThat(level(LogicalType.range(new RangeSpec(RangeSpec.Element.DATE, false, false), null), int32Range))
                .isEqualTo(Level.NONE);
    }

    /**
     * Uses the canonical constructor with only the kind and collection spec set, since no
     * collection factory is used here.
     */
    private static LogicalType collection(CollectionSpec spec) {
        return new LogicalType(Kind.COLLECTION, null, null, null, false, false, false, false, false, null, null, null,
                null, null, null, null, null, spec, null, null, null, null, null);
    }

    @Test
    void temporalKindsCompareDigitsOffsetsAndFields() {
        // Fewer fractional digits is lossy. A timestamp holds a date exactly. Timestamps differing
        // only in the timestampTz flag fit lossily.
        assertThat(level(LogicalType.temporal(Kind.TIMESTAMP, 3, null), LogicalType.temporal(Kind.TIMESTAMP, 6, null)))
                .isEqualTo(Level.LOSSY);
        assertThat(level(LogicalType.temporal(Kind.TIMESTAMP, 6, null), LogicalType.of(Kind.DATE, null)))
                .isEqualTo(Level.EXACT);
        assertThat(level(LogicalType.timestampTz(6, false, null), LogicalType.timestampTz(6, true, null)))
                .isEqualTo(Level.LOSSY);
        // 3_020_399 seconds is 838 h 59 min 59 s, the bound that the holdsElapsed checks below
        // test at 838 and 839 hours.
        LogicalType mysqlTime = LogicalType.interval(Kind.DURATION, 6, 3_020_399L, null, "time(6)");
        assertThat(level(mysqlTime, LogicalType.temporal(Kind.TIME, 6, null))).isEqualTo(Level.EXACT);
        // A YEAR to MONTH interval cannot keep the parts of an unlimited interval, but an
        // unlimited interval with 6 digits holds the duration type exactly.
        LogicalType yearMonth = LogicalType.interval(Kind.INTERVAL, null, null,
                new IntervalLimits(IntervalLimits.Unit.YEAR, IntervalLimits.Unit.MONTH), null);
        assertThat(level(yearMonth, LogicalType.interval(Kind.INTERVAL, 6, null, null, null))).isEqualTo(Level.LOSSY);
        assertThat(level(LogicalType.interval(Kind.INTERVAL, 6, null, null, null), mysqlTime)).isEqualTo(Level.EXACT);
    }

    @Test
    void valueChecksHonourWidthBoundsFieldsAndDigits() {
        // With the flag set the width is fixed, so 3 bits are refused where 4 fit. Unset, up to 4
        // bits are accepted.
        assertThat(LogicalType.bits(4, true, null).holdsBits(new BitString("101"))).isFalse();
        assertThat(LogicalType.bits(4, true, null).holdsBits(new BitString("1010"))).isTrue();
        assertThat(LogicalType.bits(4, false, null).holdsBits(new BitString("101"))).isTrue();

        // With 0 fractional digits, -1.5 s is refused even though it is within the bounds.
        LogicalType time0 = LogicalType.interval(Kind.DURATION, 0, 3_020_399L, null, "time");
        assertThat(time0.holdsElapsed(Duration.ofHours(-838))).isTrue();
        assertThat(time0.holdsElapsed(Duration.ofHours(839))).isFalse();
        assertThat(time0.holdsElapsed(Duration.ofMillis(-1500))).isFalse();

        LogicalType yearMonth = LogicalType.interval(Kind.INTERVAL, null, null,
                new IntervalLimits(IntervalLimits.Unit.YEAR, IntervalLimits.Unit.MONTH), null);
        // 27 fits YEAR to MONTH, but a value with its second field set does not, and infinity is
        // refused by a limited interval.
        assertThat(yearMonth.holdsInterval(new IntervalValue.Finite(27, 0, Duration.ZERO))).isTrue();
        assertThat(yearMonth.holdsInterval(new IntervalValue.Finite(1, 1, Duration.ZERO))).isFalse();
        assertThat(yearMonth.holdsInterval(IntervalValue.Infinity.POSITIVE)).isFalse();
        LogicalType minutes = LogicalType.interval(Kind.INTERVAL, null, null,
                new IntervalLimits(IntervalLimits.Unit.DAY, IntervalLimits.Unit.MINUTE), null);
        // DAY to MINUTE allows a negative minute count, but 61 seconds leaves a seconds part.
        assertThat(minutes.holdsInterval(new IntervalValue.Finite(0, 2, Duration.ofMinutes(-3)))).isTrue();
        assertThat(minutes.holdsInterval(new IntervalValue.Finite(0, 0, Duration.ofSeconds(61)))).isFalse();
        // An unlimited interval accepts infinity. -1000 ns is a whole microsecond, but 1500 ns
        // needs a seventh digit.
        LogicalType micros = LogicalType.interval(Kind.INTERVAL, 6, null, null, null);
        assertThat(micros.holdsInterval(IntervalValue.Infinity.NEGATIVE)).isTrue();
        assertThat(micros.holdsInterval(new IntervalValue.Finite(0, 0, Duration.ofNanos(-1_000)))).isTrue();
        assertThat(micros.holdsInterval(new IntervalValue.Finite(0, 0, Duration.ofNanos(1_500)))).isFalse();
    }

    @Test
    void ipStorageDecidesWhichAddressesFit() {
        // NETWORK storage requires zero host bits after the prefix. IPV4_HOST refuses a prefix and
        // IPv6, and ADDRESS accepts a host with a prefix.
        LogicalType cidr = LogicalType.ip("cidr", IpAddress.Storage.NETWORK);
        assertThat(cidr.holdsIp(IpAddress.parse("10.1.0.0/16"))).isTrue();
        assertThat(cidr.holdsIp(IpAddress.parse("10.1.0.1/16"))).isFalse();
        assertThat(cidr.holdsIp(IpAddress.parse("2001:db8::/32"))).isTrue();
        assertThat(cidr.holdsIp(IpAddress.parse("2001:db8::1/32"))).isFalse();
        LogicalType inet4 = LogicalType.ip("inet4", IpAddress.Storage.IPV4_HOST);
        assertThat(inet4.holdsIp(IpAddress.parse("10.1.0.1"))).isTrue();
        assertThat(inet4.holdsIp(IpAddress.parse("10.1.0.0/16"))).isFalse();
        assertThat(inet4.holdsIp(IpAddress.parse("::1"))).isFalse();
        assertThat(LogicalType.ip("inet", IpAddress.Storage.ADDRESS).holdsIp(IpAddress.parse("10.1.0.1/16"))).isTrue();
    }

    @Test
    void describeNamesKindAndLimits() {
        // Limits print in parentheses. Enum labels are quoted with quotes doubled, while
        // longestLabel counts "it's" as 4 characters.
        assertThat(LogicalType.decimal(10, 2, null).describe()).isEqualTo("DECIMAL(10, 2)");
        assertThat(LogicalType.text(20, true, false, true, true, null).describe()).isEqualTo("TEXT(20 bytes, fixed)");
        assertThat(LogicalType.integer(64, true, null).describe()).isEqualTo("INTEGER(64 bits, unsigned)");
        assertThat(LogicalType.bool(null).describe()).isEqualTo("BOOLEAN");
        assertThat(LogicalType.enumeration(List.of("a", "it's"), true, null).describe())
                .isEqualTo("ENUM('a', 'it''s')");
        assertThat(LogicalType.enumeration(List.of("a", "it's"), true, null).longestLabel()).isEqualTo(4);
    }
}
