/*
 * Decodes PostgreSQL range and multirange values from their binary form and renders them as text
 * literals. spec finds the column's range description. read walks the bytes span by span through
 * readSpan, field and readEndpoint, turning each endpoint into a Java value or an infinity or NaN
 * marker. checkedText confirms that the range matches the target column and that each endpoint
 * fits PostgreSQL's limits, then text builds the literal. Counts and lengths that disagree with
 * the bytes are rejected with IllegalArgumentException.
 */
package com.torneren.tdp.provisioner.connector.postgres;

import com.torneren.tdp.dbmodel.engine.postgres.PostgresNativeTypes;
import com.torneren.tdp.dbmodel.types.RangeSpec;
import com.torneren.tdp.dbmodel.types.RangeValue;
import com.torneren.tdp.provisioner.spi.ConnectorException;
import com.torneren.tdp.provisioner.spi.ErrorCode;
import com.torneren.tdp.provisioner.spi.model.ColumnShape;

import java.math.BigDecimal;
import java.nio.ByteBuffer;
import java.time.DateTimeException;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.postgresql.util.ByteConverter;

/* Range bytes preserve their declared finite, empty, infinite, and bound-inclusivity flags. */
final class PostgresRanges {
    /**
     * Binary dates and timestamps count days or microseconds from this date.
     */
    private static final LocalDate EPOCH = LocalDate.of(2000, 1, 1);
    /**
     * The numeric type's digit limits before and after the decimal point, used to reject endpoints
     * it cannot hold.
     */
    private static final int INTEGER_DIGITS = 131_072;
    private static final int FRACTIONAL_DIGITS = 16_383;
    /**
     * Bits of the range flag byte; when an unbounded bit is set, that endpoint's bytes are absent.
     */
    private static final int EMPTY = 0x01;
    private static final int LOWER_INCLUSIVE = 0x02;
    private static final int UPPER_INCLUSIVE = 0x04;
    private static final int LOWER_UNBOUNDED = 0x08;
    private static final int UPPER_UNBOUNDED = 0x10;

    private PostgresRanges() {
    }

    static RangeSpec spec(ColumnShape column) {
        if (column.logical() != null) {
            return column.logical().rangeSpec();
        }
        // Without a logical type the native type name is parsed, and an unrecognised name throws.
        return PostgresNativeTypes.INSTANCE.parse(column.nativeType())
                .map(facts -> facts.logical().rangeSpec())
                .orElseThrow(() -> new IllegalArgumentException(
                        "Range column needs endpoint metadata"));
    }

    static RangeValue read(byte[] bytes, RangeSpec spec) {
        if (bytes == null) {
            return null;
        }
        var buffer = ByteBuffer.wrap(bytes);
        // A plain range is a single readSpan over the whole buffer. An empty range becomes an
        // empty span list, which text renders as "empty".
        if (!spec.multiple()) {
            var span = readSpan(buffer, spec.element());
            return new RangeValue(spec, span == null ? List.of() : List.of(span));
        }
        int count = buffer.getInt();
        // Each member needs at least a 4-byte length and a 1-byte flag, so the count is capped at
        // remaining/5 before the list is sized. Example: 23 remaining bytes allow at most 4
        // members.
        if (count < 0 || count > buffer.remaining() / (Byte.BYTES + Integer.BYTES)) {
            throw new IllegalArgumentException("Invalid PostgreSQL multirange count");
        }
        var spans = new ArrayList<RangeValue.Span>(count);
        for (int i = 0; i < count; i++) {
            // Each member is read from its own slice, so the leftover-byte check in readSpan
            // covers that member alone.
            var span = readSpan(field(buffer), spec.element());
            if (span == null) {
                /* Multirange validity guarantees no empty member. */
                throw new IllegalArgumentException("Empty multirange member");
            }
            spans.add(span);
        }
        // Bytes left after the last member mean the count and the length disagree.
        if (buffer.hasRemaining()) {
            throw new IllegalArgumentException("Invalid PostgreSQL multirange length");
        }
        return new RangeValue(spec, spans);
    }

    /* Reads a length-prefixed field and advances the buffer past it. */
    private static ByteBuffer field(ByteBuffer buffer) {
        int length = buffer.getInt();
        // The absolute slice starts at position 0 and does not move the parent, so the parent is
        // advanced by hand. A negative or too-large length throws IndexOutOfBoundsException.
        var field = buffer.slice(buffer.position(), length);
        buffer.position(buffer.position() + length);
        return field;
    }

    private static RangeValue.Span readSpan(ByteBuffer buffer, RangeSpec.Element element) {
        // The byte is sign-extended, but only the low five bits are tested.
        int flags = buffer.get();
        // The lower endpoint's bytes precede the upper's, so the two field calls must run in this
        // order.
        var span = (flags & EMPTY) != 0 ? null
                : new RangeValue.Span(
                        (flags & LOWER_UNBOUNDED) != 0
                                ? null
                                : new RangeValue.Bound(
                                        readEndpoint(field(buffer), element),
                                        (flags & LOWER_INCLUSIVE) != 0),
                        (flags & UPPER_UNBOUNDED) != 0
                                ? null
                                : new RangeValue.Bound(
                                        readEndpoint(field(buffer), element),
                                        (flags & UPPER_INCLUSIVE) != 0));
        /* Each range must consume its bytes entirely. */
        if (buffer.hasRemaining()) {
            throw new IllegalArgumentException("Invalid PostgreSQL range length");
        }
        return span;
    }

    private static Object readEndpoint(ByteBuffer buffer, RangeSpec.Element element) {
        return switch (element) {
            case INT32 -> buffer.getInt();
            case INT64 -> buffer.getLong();
            case DECIMAL -> numeric(buffer);
            case DATE -> date(buffer.getInt());
            case TIMESTAMP -> timestamp(buffer.getLong(), false);
            case TIMESTAMP_TZ -> timestamp(buffer.getLong(), true);
        };
    }

    private static Object numeric(ByteBuffer buffer) {
        // The slice shares the backing array, so arrayOffset marks where this field starts in it.
        var value = ByteConverter.numeric(
                buffer.array(), buffer.arrayOffset(), buffer.remaining());
        if (value instanceof BigDecimal decimal) {
            return decimal;
        }
        // A non-BigDecimal result is sorted by its double value: NaN first, then the sign chooses
        // the infinity.
        double special = value.doubleValue();
        if (Double.isNaN(special)) {
            return RangeValue.Special.NAN;
        }
        return special < 0
                ? RangeValue.Special.NEGATIVE_INFINITY
                : RangeValue.Special.POSITIVE_INFINITY;
    }

    private static Object date(int days) {
        // The int extremes stand for infinite dates; any other value is a day offset, e.g. 31
        // gives 2000-02-01.
        if (days == Integer.MIN_VALUE) {
            return RangeValue.Special.NEGATIVE_INFINITY;
        }
        if (days == Integer.MAX_VALUE) {
            return RangeValue.Special.POSITIVE_INFINITY;
        }
        return EPOCH.plusDays(days);
    }

    private static Object timestamp(long micros, boolean zoned) {
        if (micros == Long.MIN_VALUE) {
            return RangeValue.Special.NEGATIVE_INFINITY;
        }
        if (micros == Long.MAX_VALUE) {
            return RangeValue.Special.POSITIVE_INFINITY;
        }
        // Example: 86400000000 µs gives 2000-01-02T00:00. Zoned values are tagged UTC, as
        // timestamptz is sent as a UTC instant.
        var value = EPOCH.atStartOfDay().plus(micros, ChronoUnit.MICROS);
        return zoned ? value.atOffset(ZoneOffset.UTC) : value;
    }

    static String checkedText(RangeSpec target, RangeValue value) {
        // Spec equality is required, so a range of another element type, or a single range against
        // a multirange, is rejected.
        if (!value.spec().equals(target)) {
            throw new ConnectorException(
                    ErrorCode.INVALID_VALUE,
                    "The range does not match the PostgreSQL column");
        }
        for (var span : value.spans()) {
            checkEndpoint(span.lower());
            checkEndpoint(span.upper());
        }
        return text(value);
    }

    private static void checkEndpoint(RangeValue.Bound bound) {
        if (bound == null) {
            return;
        }
        // Rejects endpoints that PostgreSQL cannot store without loss.
        boolean invalid;
        try {
            invalid = switch (bound.value()) {
                // Example: 1.23456 has scale 5 and precision 6, leaving one integer digit. The
                // long cast keeps precision minus a very negative scale from overflowing int.
                case BigDecimal decimal -> decimal.scale() > FRACTIONAL_DIGITS
                        || (long) decimal.precision() - decimal.scale() > INTEGER_DIGITS;
                case LocalDate date -> PostgresValues.outsideFiniteDate(date);
                case LocalDateTime timestamp -> invalidTimestamp(timestamp);
                // Offset timestamps are checked as UTC instants. A conversion outside the
                // supported years throws DateTimeException, which counts as invalid.
                case OffsetDateTime timestamp -> invalidTimestamp(
                        timestamp.withOffsetSameInstant(ZoneOffset.UTC).toLocalDateTime());
                // Integers and the special markers pass without a check.
                default -> false;
            };
        } catch (DateTimeException outside) {
            invalid = true;
        }
        if (invalid) {
            throw new ConnectorException(
                    ErrorCode.VALUE_OUT_OF_RANGE,
                    "PostgreSQL cannot store this range endpoint exactly");
        }
    }

    private static boolean invalidTimestamp(LocalDateTime timestamp) {
        // PostgreSQL keeps microseconds, so any sub-microsecond remainder would be lost. Example:
        // nano 1500 fails, while 2000 passes.
        return timestamp.getNano() % 1_000 != 0 || PostgresValues.outsideFiniteTimestamp(timestamp);
    }

    static String text(RangeValue value) {
        if (value.spec().multiple()) {
            // Multirange spans are comma-joined inside braces, and no spans give "{}".
            return value.spans().stream().map(PostgresRanges::spanText)
                    .collect(Collectors.joining(",", "{", "}"));
        }
        return value.spans().isEmpty() ? "empty" : spanText(value.spans().getFirst());
    }

    private static String spanText(RangeValue.Span span) {
        var lower = span.lower();
        var upper = span.upper();
        // A missing bound renders as an empty endpoint with an exclusive bracket. Example: an
        // inclusive lower 1 with no upper gives ["1",).
        return (lower != null && lower.inclusive() ? "[" : "(")
                + boundText(lower) + "," + boundText(upper)
                + (upper != null && upper.inclusive() ? "]" : ")");
    }

    private static String boundText(RangeValue.Bound bound) {
        if (bound == null) {
            return "";
        }
        String text = switch (bound.value()) {
            case RangeValue.Special.NEGATIVE_INFINITY -> "-infinity";
            case RangeValue.Special.POSITIVE_INFINITY -> "infinity";
            case RangeValue.Special.NAN -> "NaN";
            /* Zoned endpoints are sent as UTC instants. */
            case OffsetDateTime timestamp -> PostgresValues.inputText(
                    timestamp.withOffsetSameInstant(ZoneOffset.UTC));
            default -> PostgresValues.inputText(bound.value());
        };
        // Double quotes keep endpoint text containing commas or spaces, such as a timestamp,
        // together as one endpoint.
        return "\"" + text + "\"";
    }
}
