/*
 * Builds a masker that swaps every non-NULL value for one fixed value, converted from the text
 * parameter "value" to the column's value type when the masker is bound. Conversion checks the
 * text against the type: floats must be finite, decimals must fit the column's scale and
 * precision, and text or JSON must fit the column capacity. Any failure becomes a parameter error.
 * The returned masker ignores the row and returns the same converted object for every non-NULL
 * input, so per-row work is a single null check.
 */
package com.torneren.tdp.provisioner.core.masking.algorithms;

import com.torneren.tdp.data.generation.FormatFit;
import com.torneren.tdp.data.generation.SourceFit;
import com.torneren.tdp.dbmodel.types.ValueType;
import com.torneren.tdp.provisioner.core.masking.ColumnContext;
import com.torneren.tdp.provisioner.core.masking.Masker;
import com.torneren.tdp.provisioner.core.masking.MaskingException;
import com.torneren.tdp.provisioner.core.masking.MaskingKey;
import com.torneren.tdp.provisioner.core.masking.Parameter;
import com.torneren.tdp.provisioner.core.masking.Params;
import com.torneren.tdp.provisioner.core.masking.Protection;

import java.math.BigDecimal;
import java.time.Duration;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.OffsetDateTime;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * Replaces every non-NULL value with one fixed value.
 *
 * <p>The value is a string parameter in the format of the type, converted to it
 * and checked once when the masker is bound.
 */
public final class Constant extends Base {

    /** The algorithm code. */
    public static final String CODE = "CONSTANT";

    @Override
    public String code() {
        return CODE;
    }

    @Override
    public int version() {
        return 1;
    }

    @Override
    public String title() {
        return "Fixed value";
    }

    @Override
    public String summary() {
        return "Replaces every non-NULL value with the same value. NULL stays NULL.";
    }

    @Override
    public String description() {
        return "Replaces every non-null value with the fixed value of the parameter value, written as text in"
                + " ISO format for dates and times. NULL stays NULL.";
    }

    @Override
    public Set<ValueType> types() {
        return EnumSet.of(ValueType.BOOLEAN, ValueType.INTEGER, ValueType.DECIMAL, ValueType.FLOAT,
                ValueType.TEXT, ValueType.DATE, ValueType.TIME, ValueType.DURATION, ValueType.TIMESTAMP,
                ValueType.TIMESTAMP_TZ, ValueType.UUID, ValueType.JSON);
    }

    @Override
    public boolean keyed() {
        return false;
    }

    @Override
    public boolean unique() {
        return false;
    }

    @Override
    public boolean formatPreserving() {
        return false;
    }

    @Override
    public List<FormatFit> formats() {
        return List.of(FormatFit.anyType(SourceFit.none(
                "Every non-NULL value gets the constant. It has the format"
                        + " only if the constant has it")));
    }

    @Override
    public Protection protection() {
        return Protection.REMOVED;
    }

    @Override
    public List<Parameter> parameters() {
        return List.of(Parameter.required("value", "STRING",
                "The replacement, as text"));
    }

    @Override
    public Masker bind(ColumnContext column, Map<String, Object> configured,
            MaskingKey key) {
        var params = new Params(this, configured);
        // "value" is declared required, so the null default is only a fallback; the switch below
        // compares and parses this text directly.
        var text = params.string("value", null);
        Object constant;
        try {
            constant = switch (column.type()) {
                case BOOLEAN -> switch (text) {
                    case "true" -> Boolean.TRUE;
                    case "false" -> Boolean.FALSE;
                    // Only the exact lowercase words are accepted; "TRUE", "1" or "yes" are
                    // rejected here.
                    default -> throw params.invalid("value must be true or false");
                };
                // "12.0" or "1e3" makes parseLong fail, and the catch below reports it as a type
                // mismatch.
                case INTEGER -> Long.parseLong(text);
                case DECIMAL -> decimal(text, column, params);
                case FLOAT -> {
                    var parsed = Double.parseDouble(text);
                    // parseDouble accepts "NaN" and "Infinity", so these are rejected here.
                    if (!Double.isFinite(parsed)) {
                        throw params.invalid("value must be a finite number");
                    }
                    yield parsed;
                }
                case DATE -> LocalDate.parse(text);
                case TIME -> LocalTime.parse(text);
                // Text with a colon is read as a time of day, for example "01:30" gives 5400 s,
                // which is PT1H30M. Without a colon it must be ISO-8601 such as "PT1H30M". The
                // colon form cannot express 24 hours or more.
                case DURATION -> text.contains(":")
                        ? Duration.ofNanos(LocalTime.parse(text).toNanoOfDay())
                        : Duration.parse(text);
                case TIMESTAMP -> LocalDateTime.parse(text);
                case TIMESTAMP_TZ -> OffsetDateTime.parse(text);
                case UUID -> java.util.UUID.fromString(text);
                case TEXT, JSON -> text;
                default -> throw params.invalid(
                        "type " + column.type() + " is not supported");
            };
        } catch (RuntimeException e) {
            // Errors already raised as MaskingException keep their own message. Any other runtime
            // failure, such as a NumberFormatException or a DateTimeParseException, becomes the
            // generic type error.
            if (e instanceof MaskingException maskingException) {
                throw maskingException;
            }
            throw params.invalid("value does not fit the type " + column.type());
        }
        // A text constant must fit the column.
        if (constant instanceof String stringValue
                && !column.capacity().fits(stringValue)) {
            // This covers both TEXT and JSON, since both yield the raw string.
            throw params.invalid("value is longer than " + column.name());
        }
        // The converted constant is shared by every row, and the row argument is unused.
        return (value, row) -> value == null ? null : constant;
    }

    /**
     * Checks the parsed decimal against the column's scale and precision on its canonical form,
     * with trailing zeros stripped. The value as written is still returned, so "1.50" keeps its
     * two decimals.
     */
    private BigDecimal decimal(String text, ColumnContext column, Params params) {
        var decimal = new BigDecimal(text);
        var canonical = decimal.stripTrailingZeros();
        // Zero always fits, so it skips the scale and precision checks.
        if (decimal.signum() == 0) {
            return decimal;
        }
        // With a column scale of 2, "1.250" strips to scale 2 and passes, while "1.255" has scale
        // 3 and would be rounded.
        if (column.scale() != null && canonical.scale() > column.scale()) {
            throw params.invalid("value would be rounded in " + column.name());
        }
        // Without a column scale, the value's own scale is used. It is floored at 0 because
        // stripping "1000" gives 1E+3, whose scale is -3.
        long scale = column.scale() == null
                ? Math.max(canonical.scale(), 0) : column.scale();
        // Compares integer digits: column precision 5 and scale 2 allow 3. "123.45" has 5 - 2 = 3
        // and passes; "1234.5" has 5 - 1 = 4 and fails. The long cast keeps a large negative scale
        // from overflowing int.
        if (column.precision() != null
                && (long) canonical.precision() - canonical.scale()
                > column.precision() - scale) {
            throw params.invalid("value exceeds the precision of " + column.name());
        }
        return decimal;
    }
}
