/*
 * Masks INTEGER and DECIMAL values by turning each into an unscaled BigInteger, permuting it with
 * radix-2 FF1 inside an IntegerDomain, and turning the result back with the same scale. bind
 * checks the parameters once, derives the FF1 key, and picks one of two mask functions. The RANGE
 * function uses the fixed lower part of [min, max] that range builds. The SHAPE function builds a
 * domain per value from shape and limit. keyRangeEnd reuses range to report where the RANGE domain
 * ends. Each tweak carries the key name and the domain bounds, so each domain gets its own
 * permutation.
 */
package com.torneren.tdp.provisioner.core.masking.algorithms;

import com.torneren.tdp.data.generation.FormatFit;
import com.torneren.tdp.data.generation.GeneratorParameter;
import com.torneren.tdp.data.generation.SourceFit;
import com.torneren.tdp.dbmodel.types.ValueType;
import com.torneren.tdp.provisioner.core.masking.ColumnContext;
import com.torneren.tdp.provisioner.core.masking.Ff1;
import com.torneren.tdp.provisioner.core.masking.KeyDerivation;
import com.torneren.tdp.provisioner.core.masking.Masker;
import com.torneren.tdp.provisioner.core.masking.MaskingKey;
import com.torneren.tdp.provisioner.core.masking.Parameter;
import com.torneren.tdp.provisioner.core.masking.Params;
import com.torneren.tdp.provisioner.core.masking.Protection;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.math.RoundingMode;
import java.nio.charset.StandardCharsets;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;

/**
 * Unique, keyed masking of integers and numeric values with FF1.
 *
 * Two modes. RANGE permutes the lower part of [min, max]. SHAPE permutes the exact
 * in-range or out-of-range part of the value space with the same digit count and
 * sign. Decimal columns mask their unscaled value and keep their scale.
 */
public final class Ff1Integer extends Base {

    public static final String CODE = "FF1_INTEGER";
    public static final String RANGE = "RANGE";
    public static final String SHAPE = "SHAPE";

    /**
     * Largest positive value for each column precision; limit uses it to cap SHAPE classes of
     * INTEGER columns, and a precision not listed here falls back to Long.MAX_VALUE there.
     */
    private static final Map<Integer, BigInteger> NATIVE_MAX = Map.of(
            2, BigInteger.valueOf(127),
            4, BigInteger.valueOf(32767),
            6, BigInteger.valueOf(8_388_607),
            7, BigInteger.valueOf(8_388_607),
            9, BigInteger.valueOf(2_147_483_647),
            18, BigInteger.valueOf(Long.MAX_VALUE),
            19, BigInteger.valueOf(Long.MAX_VALUE));

    @Override public String code() { return CODE; }

    @Override public int version() { return 1; }

    @Override public String title() { return "Encrypt number"; }

    @Override
    public String summary() {
        return "Replaces a number without merging different input values. Shape mode keeps the digit count and can swap zero with a one-digit positive value.";
    }

    @Override
    public String description() {
        return "Unique, keyed replacement of numbers with FF1 (NIST SP 800-38G). mode RANGE (default, for keys): masked values stay in "
                + "the lower lowerPercent of [min, max]; the target's sequence starts above. Default min: 1; default max: the largest "
                + "value with the column's precision. A value outside the masked range fails the run. mode SHAPE: each value keeps its "
                + "number of digits and stays negative or nonnegative. Zero and one-digit positive values can trade places. With min "
                + "or max, values inside [min, max] stay inside and values outside stay outside; no value fails. Decimals keep their "
                + "scale: their digits without the decimal point are masked. NULL stays NULL.";
    }

    @Override public Set<ValueType> types() { return EnumSet.of(ValueType.INTEGER, ValueType.DECIMAL); }
    @Override public boolean keyed() { return true; }
    @Override public boolean unique() { return true; }
    @Override public boolean formatPreserving() { return true; }

    @Override
    public List<FormatFit> formats() {
        return List.of(FormatFit.anyType(SourceFit.nearest(Map.of("mode", SHAPE),
                "Digit count and the negative or nonnegative class stay. Zero can become positive.")));
    }

    @Override public Protection protection() { return Protection.ENCRYPTED; }

    @Override
    public List<Parameter> parameters() {
        return List.of(
                new Parameter("mode", "STRING", false, RANGE,
                        "RANGE keeps keys in [min, max] with a free upper part. SHAPE keeps the digit count and can swap zero with a one-digit positive value.",
                        new GeneratorParameter.Constraints(List.of(new GeneratorParameter.Choice(RANGE, 0),
                                new GeneratorParameter.Choice(SHAPE, 0)),
                                null, null, false, false)),
                Parameter.integer("min", null, "Lowest value of the range; RANGE default 1"),
                Parameter.integer("max", null, "Highest value of the range. Enter a maximum for RANGE when the column precision is unknown, or use SHAPE."),
                Parameter.integer("lowerPercent", 50, "RANGE: share of the range that masked values use, 1 to 100"));
    }

    /**
     * Returns the last unscaled value of the RANGE domain, and only for scale 0, because in a
     * decimal column that end is in unscaled units rather than column units. SHAPE gives empty. A
     * DECIMAL column with unknown scale makes range throw here, as it does in bind.
     */
    @Override
    public Optional<BigInteger> keyRangeEnd(ColumnContext column, Map<String, Object> parameters) {
        Params p = new Params(this, parameters);
        if (!mode(p).equals(RANGE)) return Optional.empty();
        int scale = scale(column, p);
        BigInteger end = range(column, p, scale)[1];
        return scale == 0 ? Optional.of(end) : Optional.empty();
    }

    /**
     * Rejects any mode other than the two constants, so a wrong value fails at bind instead of
     * falling back to RANGE.
     */
    private String mode(Params p) {
        String mode = p.string("mode", RANGE);
        if (!mode.equals(RANGE) && !mode.equals(SHAPE)) throw p.invalid("mode must be RANGE or SHAPE");
        return mode;
    }

    /**
     * Returns how many decimal places the unscaled value carries: 0 for INTEGER, the column scale
     * for DECIMAL, and -1 as a marker for an unknown scale, which range rejects and bind handles
     * by taking each value's own scale.
     */
    private static int scale(ColumnContext column, Params p) {
        if (column.type() == ValueType.INTEGER) return 0;
        if (column.scale() == null) return -1;
        if (column.scale() < 0) throw p.invalid(column.name() + " has a negative scale");
        return column.scale();
    }

    /**
     * Computes the unscaled RANGE domain [min, end]. Example: min 1, max 1000 and lowerPercent 50
     * give size 1000, 500 masked values and end 500, so 501 to 1000 stay free.
     */
    private BigInteger[] range(ColumnContext column, Params p, int scale) {
        if (scale < 0) throw p.invalid("the scale of " + column.name() + " is unknown; use mode SHAPE");
        // min and max are given in column units and scaled up here: with scale 2, min 1 becomes
        // the unscaled 100.
        BigInteger unit = BigInteger.TEN.pow(scale);
        BigInteger min = p.integer("min", BigInteger.ONE).multiply(unit);
        // The precision fallback needs no scaling because precision counts all digits: precision 5
        // gives 99999, which is 999.99 at scale 2.
        BigInteger fallbackMax = column.precision() == null ? null
                : BigInteger.TEN.pow(column.precision()).subtract(BigInteger.ONE);
        // INTEGER results are converted back to long, so a precision above 18 is capped at
        // Long.MAX_VALUE.
        if (column.type() == ValueType.INTEGER && fallbackMax != null)
            fallbackMax = fallbackMax.min(BigInteger.valueOf(Long.MAX_VALUE));
        BigInteger max = p.integer("max", null);
        max = max == null ? fallbackMax : max.multiply(unit);
        if (max == null) {
            throw p.invalid("max is needed because the precision of " + column.name() + " is unknown");
        }
        // A bitLength above 63 means the value does not fit a long; this also covers an explicit
        // min or max, which the cap above does not touch.
        if (column.type() == ValueType.INTEGER
                && (min.bitLength() > 63 || max.bitLength() > 63)) {
            throw p.invalid("min and max must fit into 64 bits");
        }
        int percent = p.integer("lowerPercent", 50);
        if (percent < 1 || percent > 100) throw p.invalid("lowerPercent must be between 1 and 100");
        BigInteger size = max.subtract(min).add(BigInteger.ONE);
        // Integer division rounds the masked count down; when max is below min, size is zero or
        // negative and the check below rejects it.
        BigInteger masked = size.multiply(BigInteger.valueOf(percent)).divide(BigInteger.valueOf(100));
        if (masked.compareTo(BigInteger.TWO) < 0)
            throw p.invalid("the masked range has fewer than 2 values");
        return new BigInteger[] {min, min.add(masked).subtract(BigInteger.ONE)};
    }

    /**
     * Validates mode and scale and builds the cipher and mask function once; the returned Masker
     * only converts each value to its unscaled form, applies the mask and converts the result
     * back.
     */
    @Override
    public Masker bind(ColumnContext column, Map<String, Object> parameters, MaskingKey key) {
        Params p = new Params(this, parameters);
        requireKey(key);
        String mode = mode(p);
        int scale = scale(column, p);

                // A 32-byte key is derived from the masking key for this algorithm's purpose and
                // used with radix 2.
                Ff1 ff1 = new Ff1(KeyDerivation.derive(key, purpose(), 32), 2);
                boolean integer = column.type() == ValueType.INTEGER;

                Function<BigInteger, BigInteger> mask = mode.equals(RANGE)
                        ? rangeMask(column, p, scale, ff1, key)
                        : shapeMask(column, p, scale, ff1, key);

                return (value, row) -> {
                    if (value == null) {
                        return null;
                    }
                    BigDecimal number = switch (value) {
                        case Long l -> BigDecimal.valueOf(l);
                        case Integer i -> BigDecimal.valueOf(i);
                        case BigInteger b -> new BigDecimal(b);
                        case BigDecimal d -> d;
                        default -> throw notMaskable("unexpected value class " + value.getClass().getSimpleName());
                    };
                    // With an unknown scale each value keeps its own decimals: 12.50 strips to
                    // 12.5, so valueScale is 1 and the unscaled value is 125. The stripped form of
                    // 1000 is 1E+3, whose scale is negative, so 0 is used and the unscaled value
                    // is 1000.
                    int valueScale = scale >= 0 ? scale : Math.max(0, number.stripTrailingZeros().scale());
                    BigInteger unscaled;
                    try {
                        // UNNECESSARY throws instead of rounding, so 1.234 in a scale-2 column
                        // fails rather than masking a different number.
                        unscaled = number.setScale(valueScale, RoundingMode.UNNECESSARY).unscaledValue();
                    } catch (ArithmeticException e) {
                        throw notMaskable(scale == 0 ? "the value is not an integer"
                                : "the value has more decimals than the column");
                    }
                    BigInteger out = mask.apply(unscaled);
                    // longValueExact throws rather than wrapping if the result does not fit a
                    // long.
                    if (integer) {
                        return out.longValueExact();
                    }
                    // The result keeps the input's scale, so only the digits change and the
                    // decimal point stays in place.
                    return new BigDecimal(out, valueScale);
                };
            }

    /**
     * The domain and tweak are fixed per bind; because the tweak holds min and end, changing min,
     * max or lowerPercent changes the whole mapping.
     */
    private Function<BigInteger, BigInteger> rangeMask(ColumnContext column, Params p, int scale,
                Ff1 ff1, MaskingKey key) {
                BigInteger[] range = range(column, p, scale);
                BigInteger min = range[0];
                BigInteger end = range[1];
                IntegerDomain domain = IntegerDomain.of(min, end);
                byte[] tweak = (key.name() + "|" + min + "|" + end).getBytes(StandardCharsets.UTF_8);
        return v -> {
            // Values below min and values above end, including the free upper part, fail the run
            // instead of passing through unmasked.
            if (!domain.contains(v)) {
                throw notMaskable("a value is outside the masked range");
            }
            return domain.permute(ff1, tweak, v);
        };
    }

    /**
     * Builds a function that permutes each value within its class: the same digit count and sign
     * from shape, and the same side of the optional [min, max].
     */
    private Function<BigInteger, BigInteger> shapeMask(ColumnContext column, Params p, int scale,
                Ff1 ff1, MaskingKey key) {
        // Only an explicit value other than 50 is caught, since 50 equals the default.
        if (p.integer("lowerPercent", 50) != 50) {
            throw p.invalid("lowerPercent is only for mode RANGE");
        }
        BigInteger unit = BigInteger.TEN.pow(Math.max(scale, 0));
        BigInteger rawMin = p.integer("min", null);
        BigInteger rawMax = p.integer("max", null);
        // Without a known scale, bounds given in column units could not be converted to unscaled
        // values.
        if (scale < 0 && (rawMin != null || rawMax != null)) {
            throw p.invalid("min and max need a column with a known scale");
        }
        BigInteger min = rawMin == null ? null : rawMin.multiply(unit);
        BigInteger max = rawMax == null ? null : rawMax.multiply(unit);
        if (min != null && max != null && min.compareTo(max) > 0) {
            throw p.invalid("min must not be larger than max");
        }
        Integer precision = column.precision();
        BigInteger limit = limit(column);
        // An absent bound becomes empty text in the prefix, so the tweak still differs from one
        // with that bound set.
        String prefix = key.name() + "|SHAPE|" + (min == null ? "" : min) + "|" + (max == null ? "" : max);
        return v -> {
            BigInteger[] shape = shape(v, precision, limit);
            // An absent bound leaves that side open.
            boolean inside = (min == null || v.compareTo(min) >= 0)
                    && (max == null || v.compareTo(max) <= 0);
            IntegerDomain all = IntegerDomain.of(shape[0], shape[1]);
            // The class is narrowed to its part inside or outside [min, max], so a masked value
            // never crosses a bound.
            IntegerDomain target = inside ? all.inside(min, max) : all.outside(min, max);
            // The class bounds and the inside flag are part of the tweak, so each class and each
            // side uses its own permutation.
            byte[] tweak = (prefix + "|" + shape[0] + "|" + shape[1] + "|" + inside)
                    .getBytes(StandardCharsets.UTF_8);
            return target.permute(ff1, tweak, v);
        };
    }

    /**
     * Returns the [low, high] class of v. Example: 345 has 3 digits and gets [100, 999]. 7 and 0
     * share [0, 9], which is how zero can trade places with a one-digit positive value. -45 gets
     * [-99, -10].
     */
    private BigInteger[] shape(BigInteger v, Integer precision, BigInteger limit) {
        BigInteger magnitude = v.abs();
        int digits = magnitude.toString().length();
        final BigInteger low;
        BigInteger high;
        // Reached only when the value has more digits than the precision. An INTEGER column then
        // uses the tail of its type: with precision 2 and limit 127, the value 120 falls in [100,
        // 127]. A DECIMAL column has no limit and fails.
        if (precision != null && digits > precision) {
            if (limit == null) {
                throw notMaskable("a value has more digits than the column's precision");
            }
            low = BigInteger.TEN.pow(precision);
            high = limit;
        } else {
                        low = digits == 1 ? BigInteger.ZERO : BigInteger.TEN.pow(digits - 1);
                        high = BigInteger.TEN.pow(digits).subtract(BigInteger.ONE);
                        // Capping keeps the class within the integer type: with limit 127,
                        // three-digit values form [100, 127].
                        if (limit != null) {
                            high = high.min(limit);
                        }
                    }
                    if (v.signum() >= 0) {
                        // Can only happen when high was capped by limit.
                        if (magnitude.compareTo(high) > 0) {
                            throw notMaskable("a value is larger than the column's type allows");
                        }
                        return new BigInteger[] {low, high};
                    }
                    // A capped class gets one extra negative value, so with limit 127 the negative
                    // three-digit class is [-128, -100].
                    BigInteger negativeHigh = limit != null && high.equals(limit)
                            ? high.add(BigInteger.ONE) : high;
                    if (magnitude.compareTo(negativeHigh) > 0) {
                        throw notMaskable("a value is smaller than the column's type allows");
                    }
                    // A low of 0 becomes -1 so zero never falls in the negative class: one-digit
                    // negatives form [-9, -1].
                    return new BigInteger[] {negativeHigh.negate(),
                            low.signum() == 0 ? BigInteger.ONE.negate() : low.negate()};
    }

    /**
     * Returns null for DECIMAL columns, which are bounded only by their digits; INTEGER columns
     * get NATIVE_MAX for their precision, or Long.MAX_VALUE.
     */
    private static BigInteger limit(ColumnContext column) {
        if (column.type() != ValueType.INTEGER) {
                        return null;
                    }
                    BigInteger max = column.precision() == null ? null
                            : NATIVE_MAX.get(column.precision());
                    return max == null ? BigInteger.valueOf(Long.MAX_VALUE) : max;
    }
}
