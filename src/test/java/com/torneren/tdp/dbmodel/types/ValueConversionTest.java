/*
 * Checks ValueConversion.convert, which turns a value into a target column's type and reports
 * failures as ConversionException with a code that the tests tell apart. The to helpers build
 * targets either from a logical type, whose limits then apply, or from a bare value type, and
 * fails asserts the failure code. The tests cover numeric rounding and bounds, canonical text,
 * JSON and XML syntax, fractional-second rounding with carry, temporal and interval text, sets,
 * structured values, and how the convertible predicate agrees with convert.
 */
package com.torneren.tdp.dbmodel.types;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import com.torneren.tdp.dbmodel.types.ConversionException.Code;
import com.torneren.tdp.dbmodel.types.LogicalType.Kind;
import java.math.BigDecimal;
import java.time.Duration;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.util.List;
import org.junit.jupiter.api.Test;

class ValueConversionTest {

    /**
     * Builds the target through Target.override, so length, precision, labels and specs come from
     * the logical type; the column name is always "c".
     */
    private static ValueConversion.Target to(LogicalType type) {
        return ValueConversion.Target.override("c", type);
    }

    /**
     * Builds a target from a bare value type with the last three arguments null, so only the rules
     * of the type itself apply.
     */
    private static ValueConversion.Target to(ValueType type) {
        return new ValueConversion.Target("c", type, null, null, null);
    }

    /**
     * Asserts that convert throws ConversionException with the given code, so a test can tell an
     * out-of-range value from an invalid one.
     */
    private static void fails(Object value, ValueConversion.Target target, Code code) {
        assertThatThrownBy(() -> ValueConversion.convert(value, target))
                .isInstanceOfSatisfying(ConversionException.class, e -> assertThat(e.code()).isEqualTo(code));
    }

    @Test
    void copiesAValueIntoAnotherTypeForReal() {
        // The text 12.345 is parsed and rounded half up to scale 2, giving 12.35.
        assertThat(ValueConversion.convert("12.345", to(LogicalType.decimal(5, 2, null))))
                .isEqualTo(new BigDecimal("12.35"));
    }

    @Test
    void integersAreRangeCheckedAndRefuseFractions() {
        LogicalType smallint = LogicalType.integer(16, false, "smallint");
        // A decimal whose fraction is zero is accepted and comes back as a Long; 32768 is one past
        // the 16-bit maximum of 32767.
        assertThat(ValueConversion.convert(new BigDecimal("32767.0"), to(smallint))).isEqualTo(32767L);
        fails(32768L, to(smallint), Code.VALUE_OUT_OF_RANGE);
        // With true as its second argument, the 8-bit type refuses -1.
        fails(-1L, to(LogicalType.integer(8, true, null)), Code.VALUE_OUT_OF_RANGE);
        // A nonzero fraction is INVALID_VALUE rather than truncated, and so is text that is not a
        // number.
        fails(1.5, to(smallint), Code.INVALID_VALUE);
        fails("x", to(smallint), Code.INVALID_VALUE);
        // 1e19 exceeds Long.MAX_VALUE, about 9.22e18, so even an unbounded INTEGER reports it out
        // of range; a boolean true becomes 1.
        fails(new BigDecimal("1e19"), to(ValueType.INTEGER), Code.VALUE_OUT_OF_RANGE);
        assertThat(ValueConversion.convert(true, to(ValueType.INTEGER))).isEqualTo(1L);
    }

    @Test
    void decimalsRoundToTheScaleAndKeepThePrecision() {
        LogicalType money = LogicalType.decimal(5, 2, null);
        // -0.125 rounds away from zero to -0.13, so ties round up in magnitude, and 999.994 rounds
        // down to 999.99.
        assertThat(ValueConversion.convert(-0.125, to(money))).isEqualTo(new BigDecimal("-0.13"));
        assertThat(ValueConversion.convert(new BigDecimal("999.994"), to(money))).isEqualTo(new BigDecimal("999.99"));
        // 999.995 rounds to 1000.00, which needs six digits against precision 5, so the overflow
        // is found after rounding.
        fails(new BigDecimal("999.995"), to(money), Code.VALUE_OUT_OF_RANGE);
        // The four-argument decimal with true refuses -1, as the flagged integer does.
        fails(-1L, to(LogicalType.decimal(5, 2, true, null)), Code.VALUE_OUT_OF_RANGE);
        // NaN does not fit a decimal with precision and scale, yet an unbounded DECIMAL keeps the
        // text "NaN" as a Double.
        fails(Double.NaN, to(money), Code.VALUE_OUT_OF_RANGE);
        assertThat(ValueConversion.convert("NaN", to(ValueType.DECIMAL))).isEqualTo(Double.NaN);
        var column = new ValueConversion.Target("c", ValueType.DECIMAL, "NUMBER(10,-2)", -2, null);
        // With -2 as the fourth target argument, 1250 is rounded half up to hundreds, giving 1300,
        // which is written 1.3E+3 because the BigDecimal has scale -2.
        assertThat(ValueConversion.convert(1250L, column)).isEqualTo(new BigDecimal("1.3E+3"));
    }

    @Test
    void singlePrecisionFloatsRoundAndOverflow() {
        LogicalType real = LogicalType.floating(24, "real");
        // A float of precision 24 holds single precision, so 0.1 comes back as 0.1f widened to
        // double, and 1e39 lies beyond the float maximum of about 3.4e38.
        assertThat(ValueConversion.convert(0.1, to(real))).isEqualTo((double) 0.1f);
        fails(1e39, to(real), Code.VALUE_OUT_OF_RANGE);
        assertThat(ValueConversion.convert("-Infinity", to(ValueType.FLOAT))).isEqualTo(Double.NEGATIVE_INFINITY);
        // Infinity spellings are accepted, but the trailing d that Double.parseDouble allows is
        // refused.
        fails("1d", to(ValueType.FLOAT), Code.INVALID_VALUE);
    }

    @Test
    void textHasCanonicalFormsAndKeepsLengthAndLabels() {
        // Values turn into plain text: 1e10 prints without an exponent, the fraction is trimmed to
        // .5, and UTC prints as +00:00 rather than Z.
        assertThat(ValueConversion.convert(1e10, to(ValueType.TEXT))).isEqualTo("10000000000");
        assertThat(ValueConversion.convert(LocalDateTime.of(2001, 2, 3, 4, 5, 6, 500_000_000), to(ValueType.TEXT)))
                .isEqualTo("2001-02-03 04:05:06.5");
        assertThat(ValueConversion.convert(OffsetDateTime.of(2001, 2, 3, 4, 5, 6, 0, ZoneOffset.UTC),
                to(ValueType.TEXT))).isEqualTo("2001-02-03 04:05:06+00:00");
        // A byte sequence that is not valid UTF-8 cannot become text.
        fails(new byte[] {(byte) 0xff}, to(ValueType.TEXT), Code.INVALID_VALUE);
        // With true as its fourth argument, the limit of 4 rejects "äbcd", which has four
        // characters but five UTF-8 bytes; the variant with false accepts it.
        LogicalType bytes = LogicalType.text(4, false, false, true, null, null);
        assertThat(ValueConversion.convert("abcd", to(bytes))).isEqualTo("abcd");
        fails("äbcd", to(bytes), Code.VALUE_OUT_OF_RANGE);
        assertThat(ValueConversion.convert("äbcd", to(LogicalType.text(4, false, false, false, null, null))))
                .isEqualTo("äbcd");
        // A value outside the enum labels is out of range.
        fails("c", to(LogicalType.enumeration(List.of("a", "b"), null, null)), Code.VALUE_OUT_OF_RANGE);
    }

    @Test
    void jsonAndXmlMustBeWellFormed() {
        // Surrounding spaces, exponents, literals and unicode escapes are accepted, but strict
        // JSON refuses the leading zero in 01 and a trailing comma.
        assertThat(ValueConversion.convert(" {\"a\": [1, -2.5e3, true, null, \"\\u00e9\"]} ", to(ValueType.JSON)))
                .isNotNull();
        fails("{\"a\": 01}", to(ValueType.JSON), Code.INVALID_VALUE);
        fails("[1,]", to(ValueType.JSON), Code.INVALID_VALUE);
        // Plain XML accepts a fragment with two roots, but DOCUMENT scope requires a single root
        // element.
        assertThat(ValueConversion.convert("<a/><b/>", to(ValueType.XML))).isEqualTo("<a/><b/>");
        fails("<a/><b/>", to(LogicalType.xml(null, LogicalType.XmlScope.DOCUMENT)), Code.INVALID_VALUE);
        // A document that declares an external entity is refused with INVALID_VALUE.
        fails("<!DOCTYPE a [<!ENTITY e SYSTEM \"file:///etc/passwd\">]><a>&e;</a>",
                to(LogicalType.xml(null, LogicalType.XmlScope.DOCUMENT)), Code.INVALID_VALUE);
    }

    @Test
    void fractionalSecondsRoundHalfUpWithCarry() {
        // fractionalSecondAdjustment returns the nanoseconds to add when rounding to the given
        // digits: 123,456,500 at six digits gains 500 to reach 123,457,000, while 123,456,499
        // loses 499; at nine digits nothing changes.
        assertThat(ValueConversion.fractionalSecondAdjustment(123_456_500, 6)).isEqualTo(500);
        assertThat(ValueConversion.fractionalSecondAdjustment(123_456_499, 6)).isEqualTo(-499);
        assertThat(ValueConversion.fractionalSecondAdjustment(5, 9)).isZero();
        var timestamp = to(ValueType.TIMESTAMP);
        // Rounding 999,999,500 ns up at six digits carries through seconds, minutes, hours and
        // days into the next year.
        assertThat(ValueConversion.convert(LocalDateTime.of(2000, 12, 31, 23, 59, 59, 999_999_500), timestamp, 6))
                .isEqualTo(LocalDateTime.of(2001, 1, 1, 0, 0));
        // 23:59:59.6 at precision 0 would round to 24:00:00, which a LocalTime cannot hold, so it
        // is out of range.
        assertThatThrownBy(() -> ValueConversion.convert(LocalTime.of(23, 59, 59, 600_000_000), to(ValueType.TIME), 0))
                .isInstanceOfSatisfying(ConversionException.class,
                        e -> assertThat(e.code()).isEqualTo(Code.VALUE_OUT_OF_RANGE));
        // Durations round by magnitude: -1.5 microseconds becomes -2.
        assertThat(ValueConversion.convert(Duration.ofNanos(-1_500), to(ValueType.DURATION), 6))
                .isEqualTo(Duration.ofNanos(-2_000));
    }

    @Test
    void temporalTextAndCrossTypeRules() {
        // Offsets may be written with hours only, as in +01 and -03.
        assertThat(ValueConversion.convert("2001-02-03 10:20:00+01", to(ValueType.TIMESTAMP_TZ)))
                .isEqualTo(OffsetDateTime.of(2001, 2, 3, 10, 20, 0, 0, ZoneOffset.ofHours(1)));
        assertThat(ValueConversion.convert("10:20:30-03", to(ValueType.TIME_TZ)))
                .isEqualTo(new TimeWithOffset(37_230_000_000_000L, ZoneOffset.ofHours(-3)));
        // -25:01:01.5 is 90,061.5 seconds below zero; hours may exceed 24, and the fraction takes
        // the same sign.
        assertThat(ValueConversion.convert("-25:01:01.5", to(ValueType.DURATION)))
                .isEqualTo(Duration.ofSeconds(-90_061, -500_000_000));
        // An interval with a month cannot become a Duration, while days count as 24 hours: 2 days
        // plus 1 hour gives 49 hours.
        fails(new IntervalValue.Finite(1, 0, Duration.ZERO), to(ValueType.DURATION), Code.VALUE_OUT_OF_RANGE);
        assertThat(ValueConversion.convert(new IntervalValue.Finite(0, 2, Duration.ofHours(1)), to(ValueType.DURATION)))
                .isEqualTo(Duration.ofHours(49));
        // A duration longer than a day is not a time of day.
        fails(Duration.ofHours(25), to(ValueType.TIME), Code.VALUE_OUT_OF_RANGE);
        // LocalDateTime.MAX at precision 6 yields OffsetDateTime.MAX, whose nanoseconds are still
        // 999,999,999, so the top of the range is kept rather than rounded past it.
        assertThat(ValueConversion.convert(LocalDateTime.MAX, to(ValueType.TIMESTAMP_TZ), 6))
                .isEqualTo(OffsetDateTime.MAX);
    }

    @Test
    void intervalsSurviveTheirTextForm() {
        var interval = new IntervalValue.Finite(14, -2, Duration.ofSeconds(-90_061, -500_000_000));
        Object text = ValueConversion.convert(interval, to(ValueType.TEXT));
        // Months, days and each time part carry their own signs in the text, and parsing that text
        // gives back the same interval.
        assertThat(text).isEqualTo("P14M-2DT-25H-1M-1.5S");
        assertThat(ValueConversion.convert(text, to(ValueType.INTERVAL))).isEqualTo(interval);
        assertThat(ValueConversion.convert("-infinity", to(ValueType.INTERVAL))).isEqualTo(IntervalValue.Infinity.NEGATIVE);
    }

    @Test
    void setsKeepOnlyColumnLabelsInDefinitionOrder() {
        LogicalType set = LogicalType.set(List.of("a", "b", "c"), null, null);
        // Duplicates collapse and labels follow the definition order a, b, c; an unknown label is
        // out of range.
        assertThat(ValueConversion.convert("c,a,c", to(set))).isEqualTo(new SetValue(List.of("a", "c")));
        fails("a,x", to(set), Code.VALUE_OUT_OF_RANGE);
    }

    @Test
    void structuredValuesFollowTheTargetSpec() {
        var vector = VectorValue.doubles(2, null, new double[] {1.5, -2});
        var float32 = LogicalType.vector(new VectorSpec(2, VectorValue.Format.FLOAT32, false), null);
        // Converting the double vector to FLOAT32 narrows each element, while the same values do
        // not fit INT8.
        assertThat(((VectorValue) ValueConversion.convert(vector, to(float32))).floats()).containsExactly(1.5f, -2f);
        var int8 = LogicalType.vector(new VectorSpec(2, VectorValue.Format.INT8, false), null);
        fails(vector, to(int8), Code.VALUE_OUT_OF_RANGE);

        var int64 = new RangeSpec(RangeSpec.Element.INT64, false, false);
        var int32 = LogicalType.range(new RangeSpec(RangeSpec.Element.INT32, false, false), null);
        var range = new RangeValue(int64, List.of(new RangeValue.Span(new RangeValue.Bound(1L, true), null)));
        // Range bounds are converted element by element: 1L becomes the int 1 under INT32, but
        // 2^40 does not fit in 32 bits.
        assertThat(((RangeValue) ValueConversion.convert(range, to(int32))).spans().getFirst().lower().value())
                .isEqualTo(1);
        fails(new RangeValue(int64, List.of(new RangeValue.Span(new RangeValue.Bound(1L << 40, true), null))),
                to(int32), Code.VALUE_OUT_OF_RANGE);

        var spec = new RecordSpec(List.of(new RecordSpec.Field("n", LogicalType.integer(32, false, null))));
        var record = new RecordValue(List.of(new RecordValue.Field("n", ValueType.TEXT, "7")));
        // Record fields are matched by name and converted to the field type in the spec, so the
        // text "7" becomes INTEGER 7L; a field named m, which the spec lacks, is INVALID_VALUE.
        assertThat(ValueConversion.convert(record, to(LogicalType.recordWithFields(spec, null))))
                .isEqualTo(new RecordValue(List.of(new RecordValue.Field("n", ValueType.INTEGER, 7L))));
        fails(new RecordValue(List.of(new RecordValue.Field("m", ValueType.TEXT, "7"))),
                to(LogicalType.recordWithFields(spec, null)), Code.INVALID_VALUE);
        // A scalar variant does not become a variant set.
        fails(VariantValue.scalar(VariantValue.Type.TEXT, "x"), to(ValueType.VARIANT_SET), Code.INVALID_VALUE);
    }

    @Test
    void convertibleMatchesWhatConvertDoes() {
        // convertible answers for each pair of value types: text parses to UUID and geometry
        // yields binary, but geometry cannot become text, a date cannot become a time, and an
        // integer cannot become JSON.
        assertThat(ValueConversion.convertible(ValueType.TEXT, ValueType.UUID)).isTrue();
        assertThat(ValueConversion.convertible(ValueType.GEOMETRY, ValueType.BINARY)).isTrue();
        assertThat(ValueConversion.convertible(ValueType.GEOMETRY, ValueType.TEXT)).isFalse();
        assertThat(ValueConversion.convertible(ValueType.DATE, ValueType.TIME)).isFalse();
        assertThat(ValueConversion.convertible(ValueType.INTEGER, ValueType.JSON)).isFalse();
        // A time cannot become a date.
        fails(LocalTime.NOON, to(ValueType.DATE), Code.INVALID_VALUE);
        // The bits 101 are packed into one byte as the number 5.
        assertThat(ValueConversion.convert(new BitString("101"), to(ValueType.BINARY))).isEqualTo(new byte[] {5});
    }
}
