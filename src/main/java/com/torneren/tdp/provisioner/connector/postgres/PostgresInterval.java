/*
 * Converts PostgreSQL interval values between their binary wire form and their text input form.
 * read decodes the binary layout into an IntervalValue. It maps the all-maximum and all-minimum
 * sentinels to the two infinities. checkedText first confirms that the column's type can hold the
 * value exactly, then hands off to text, which renders an infinity keyword or signed months, days
 * and a time of day.
 */
package com.torneren.tdp.provisioner.connector.postgres;

import com.torneren.tdp.dbmodel.engine.postgres.PostgresNativeTypes;
import com.torneren.tdp.dbmodel.types.IntervalValue;
import com.torneren.tdp.dbmodel.types.LogicalType;
import com.torneren.tdp.provisioner.spi.ConnectorException;
import com.torneren.tdp.provisioner.spi.ErrorCode;
import com.torneren.tdp.provisioner.spi.model.ColumnShape;

import java.nio.ByteBuffer;
import java.time.Duration;
import java.time.temporal.ChronoUnit;
import java.util.Locale;

/* Reads and renders exact PostgreSQL interval values. */
final class PostgresInterval {
    private PostgresInterval() {
    }

    /* Binary layout: microseconds, days, months; all-maximum and all-minimum fields mark the infinities. */
    static IntervalValue read(byte[] wire) {
        if (wire == null) {
            return null;
        }
        // ByteBuffer.wrap reads big-endian by default. A buffer shorter than 16 bytes throws
        // BufferUnderflowException instead of yielding a value.
        var buffer = ByteBuffer.wrap(wire);
        long microseconds = buffer.getLong();
        int days = buffer.getInt();
        int months = buffer.getInt();
        if (microseconds == Long.MAX_VALUE && days == Integer.MAX_VALUE && months == Integer.MAX_VALUE) {
            return IntervalValue.Infinity.POSITIVE;
        }
        if (microseconds == Long.MIN_VALUE && days == Integer.MIN_VALUE && months == Integer.MIN_VALUE) {
            return IntervalValue.Infinity.NEGATIVE;
        }
        // Months, days and microseconds stay separate rather than being folded into one duration,
        // since a month or a day has no fixed length in microseconds.
        return new IntervalValue.Finite(months, days, Duration.of(
                microseconds, ChronoUnit.MICROS));
    }

    static String checkedText(ColumnShape column, IntervalValue value) {
        // A column without a logical type falls back to an interval type derived from its native
        // type name.
        LogicalType type = column.logical() == null
                ? PostgresNativeTypes.intervalType(column.nativeType()) : column.logical();
        if (!type.holdsInterval(value)) {
            throw new ConnectorException(
                    ErrorCode.VALUE_OUT_OF_RANGE,
                    "Column " + column.name() + " cannot store this interval exactly");
        }
        return text(value);
    }

    static String text(IntervalValue value) {
        if (value == IntervalValue.Infinity.POSITIVE) {
            return "infinity";
        }
        if (value == IntervalValue.Infinity.NEGATIVE) {
            return "-infinity";
        }
        // Any value other than the two infinity singletons is cast to Finite, so another subtype
        // would throw ClassCastException here.
        var interval = (IntervalValue.Finite) value;
        Duration elapsed = interval.elapsed();
        Duration magnitude = elapsed.abs();
        long seconds = magnitude.getSeconds();
        // The sign comes from elapsed, while the hour, minute and second fields come from its
        // magnitude, and hours are not wrapped at 24. Example: months 1, days -2, elapsed -90061.5
        // s gives 90061 s, then 25 h, 1 min, 1 s and 500000 µs, rendered "+1 mons -2 days
        // -25:01:01.500000".
        return String.format(Locale.ROOT, "%+d mons %+d days %s%d:%02d:%02d.%06d", interval.months(),
                interval.days(), elapsed.isNegative() ? "-" : "+", seconds / 3_600, seconds / 60 % 60,
                seconds % 60, magnitude.getNano() / 1_000);
    }
}
