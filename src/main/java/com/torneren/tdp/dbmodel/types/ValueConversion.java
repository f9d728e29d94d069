/*
 * Each call to convert settles the fractional digits for temporal rounding, then picks one private
 * converter by the target's value type. Each converter pattern-matches the Java class of the
 * source value, parses text where text is allowed, and then checks the result against the target's
 * logical type, if there is one. Record fields and range endpoints call convert again, so nested
 * values get the same checks. Converters report failures as ConversionException through invalid,
 * outOfRange and unsupported. Stray java.time and arithmetic exceptions are turned into
 * VALUE_OUT_OF_RANGE at the top. No state is shared between calls; the nested Json checker keeps
 * its read position only for one valid() call.
 */
package com.torneren.tdp.dbmodel.types;

import com.torneren.tdp.dbmodel.types.ConversionException.Code;

import java.io.StringReader;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.math.RoundingMode;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;
import java.time.DateTimeException;
import java.time.Duration;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.OffsetDateTime;
import java.time.OffsetTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParserFactory;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Converts a value of one value type into the class of another, as a cross-engine copy needs:
 * numbers are range-checked and rounded to the target's scale, text is parsed, temporal values
 * are rounded to the target's fractional digits, and a target's logical type (its limit) is
 * enforced. A value with no form in the target type fails with INVALID_VALUE; one whose form the
 * target's limits cannot keep fails with VALUE_OUT_OF_RANGE. Null converts to null.
 *
 * <p>Canonical text forms: numbers in plain decimal notation, timestamps as "yyyy-MM-dd HH:mm:ss"
 * with the fraction when there is one, offsets as "+hh:mm", durations in ISO 8601 ("PT1H30M"),
 * finite intervals as months, days and an ISO time ("P14M-2DT-25H-1M-1.5S"), and the two
 * infinite intervals as "infinity" and "-infinity".
 */
public final class ValueConversion {

    /**
     * Nanoseconds in 24 hours; time-of-day converters test against this after rounding, because a
     * carry can reach the end of the day.
     */
    private static final long NANOS_PER_DAY = 86_400_000_000_000L;
    /**
     * Nine fractional digits is nanosecond resolution, so a request for this many digits or more
     * never rounds anything.
     */
    private static final int MAX_DIGITS = 9;
    /**
     * An optional sign, then digits with an optional point or a leading point, then an optional
     * exponent: "1.", ".5" and "-2e3" match, while "1,000", "0x1F" and "NaN" do not. number()
     * tests text against this before building a BigDecimal, so text that is not a number fails as
     * INVALID_VALUE.
     */
    private static final Pattern NUMBER = Pattern.compile("[+-]?(\\d+\\.?\\d*|\\.\\d+)([eE][+-]?\\d+)?");
    /**
     * Requires the 8-4-4-4-12 hex grouping before UUID.fromString is tried; text of any other
     * shape takes the "is not a UUID" path.
     */
    private static final Pattern UUID_TEXT =
            Pattern.compile("\\p{XDigit}{8}-\\p{XDigit}{4}-\\p{XDigit}{4}-\\p{XDigit}{4}-\\p{XDigit}{12}");
    /**
     * Matches an offset of a sign and two hour digits at the very end, such as "+05". The callers
     * append ":00" so that java.time's offset parser gets "+05:00".
     */
    private static final Pattern SHORT_OFFSET = Pattern.compile("([+-]\\d{2})$");
    /**
     * An optional sign, any number of hour digits, two-digit minutes and seconds, and up to nine
     * fraction digits: "-25:01:01.5" gives the groups "-", "25", "01", "01" and ".5".
     */
    private static final Pattern CLOCK = Pattern.compile("([+-]?)(\\d+):(\\d{2}):(\\d{2})(\\.\\d{1,9})?");
    /**
     * The finite form that intervalText writes: months, days and an optional ISO time part that
     * starts with T. "P14M-2DT-25H" gives 14, -2 and "T-25H".
     */
    private static final Pattern INTERVAL = Pattern.compile("P(-?\\d+)M(-?\\d+)D(T.*)?");
    /**
     * The "uuuu" pattern is the proleptic year, so years before year one print with a sign. The
     * fraction is added by timestampText only when there are nanoseconds.
     */
    private static final DateTimeFormatter TIMESTAMP_TEXT = DateTimeFormatter.ofPattern("uuuu-MM-dd HH:mm:ss");

    /** Types whose values have a text form. */
    private static final Set<ValueType> TEXT_SOURCES = EnumSet.of(ValueType.BOOLEAN, ValueType.INTEGER,
            ValueType.DECIMAL, ValueType.FLOAT, ValueType.TEXT, ValueType.BINARY, ValueType.BIT_STRING, ValueType.DATE,
            ValueType.TIME, ValueType.TIME_TZ, ValueType.TIMESTAMP, ValueType.TIMESTAMP_TZ, ValueType.DURATION,
            ValueType.INTERVAL, ValueType.UUID, ValueType.JSON, ValueType.XML, ValueType.SET, ValueType.IP_ADDRESS,
            ValueType.JSON_PATH, ValueType.SEARCH_VECTOR, ValueType.SEARCH_QUERY);

    /** Types held as String. */
    private static final Set<ValueType> STRINGS = EnumSet.of(ValueType.TEXT, ValueType.JSON, ValueType.XML,
            ValueType.JSON_PATH, ValueType.SEARCH_VECTOR, ValueType.SEARCH_QUERY);

    /**
     * The types that number() can read: booleans as 0 or 1, the numeric types, and number text.
     */
    private static final Set<ValueType> NUMBERS = EnumSet.of(ValueType.BOOLEAN, ValueType.INTEGER,
            ValueType.DECIMAL, ValueType.FLOAT, ValueType.TEXT);

    /**
     * Only static members; there are no instances.
     */
    private ValueConversion() {
    }

    /**
     * A conversion target: a column (or an override) name for messages, its value type, native
     * type and scale, and, where given, the logical type whose limits the value must keep.
     */
    public record Target(String name, ValueType type, String nativeType, Integer scale, LogicalType limit) {

        /** The target of a type override: every limit of the chosen logical type applies. */
        public static Target override(String name, LogicalType type) {
            // Only a DECIMAL logical type passes its scale. For every other kind the scale stays
            // null, and decimal() then looks at the limit itself.
            return new Target(name, ValueType.of(type.kind()), type.nativeType(),
                    type.kind() == LogicalType.Kind.DECIMAL ? type.scale() : null, type);
        }
    }

    /**
     * With no explicit fractional digits, temporal rounding follows the size of the target's
     * limit, or does not happen when there is no limit.
     */
    public static Object convert(Object value, Target target) {
        return convert(value, target, null);
    }

    /**
     * Converts a value to the target's type and limits. Temporal values are rounded to the given
     * fractional second digits, or, when null, to those of the target's limit.
     */
    public static Object convert(Object value, Target target, Integer fractionalDigits) {
        // Null returns before any type check, so null converts to every target, OTHER included.
        if (value == null) {
            return null;
        }
        // Explicit digits win over the limit's size: with a limit size of 3 and fractionalDigits
        // 6, values round to six digits. When both are null, temporal values keep all their
        // nanoseconds. The size is read for any limit kind, but only the temporal converters use
        // it.
        Integer digits = fractionalDigits != null ? fractionalDigits
                : target.limit() != null ? target.limit().size() : null;
        // This is a switch expression over an enum with no default, so the compiler rejects it if
        // any ValueType constant lacks a case.
        try {
            return switch (target.type()) {
                case BOOLEAN -> bool(value, target);
                case INTEGER -> integer(value, target);
                case DECIMAL -> decimal(value, target);
                case FLOAT -> floating(value, target);
                case TEXT -> checkedText(text(value, target), target);
                case JSON, XML, JSON_PATH, SEARCH_VECTOR, SEARCH_QUERY -> syntax(value, target);
                case BINARY -> binary(value, target);
                case BIT_STRING -> bits(value, target);
                case DATE -> date(value, target);
                case TIME -> time(value, target, digits);
                case TIME_TZ -> timeWithOffset(value, target, digits);
                case TIMESTAMP -> timestamp(value, target, digits);
                case TIMESTAMP_TZ -> timestampTz(value, target, digits);
                case DURATION -> duration(value, target, digits);
                case INTERVAL -> interval(value, target, digits);
                case UUID -> uuid(value, target);
                case SET -> set(value, target);
                case IP_ADDRESS -> ip(value, target);
                case VECTOR -> vector(value, target);
                case RANGE -> range(value, target);
                case GEOMETRY -> geometry(value, target);
                case TOPOLOGY -> same(value, TopologyValue.class, target);
                case CATALOG -> catalog(value, target);
                case ARRAY -> array(value, target);
                case COLLECTION -> collection(value, target);
                case RECORD -> record(value, target);
                case VARIANT, VARIANT_SET -> variant(value, target);
                case OTHER -> value;
            };
        } catch (DateTimeException | ArithmeticException e) {
            throw new ConversionException(Code.VALUE_OUT_OF_RANGE,
                    "Column " + target.name() + " cannot keep the value: " + e.getMessage());
        }
    }

    /** Whether values of one type can be converted to another (some values may still fail). */
    public static boolean convertible(ValueType from, ValueType to) {
        // Identity is always allowed, including for structured types and OTHER; their converters
        // then check only limits.
        if (from == to) {
            return true;
        }
        // This answers by type alone. A true answer can still fail for a particular value; for
        // example, TEXT "abc" fails as an INTEGER.
        return switch (to) {
            case TEXT -> TEXT_SOURCES.contains(from);
            case JSON, XML, JSON_PATH, SEARCH_VECTOR, SEARCH_QUERY -> STRINGS.contains(from);
            // Any type but OTHER, because binary() hands every source it does not list to
            // ValueCodec.bytes.
            case BINARY -> from != ValueType.OTHER;
            case BOOLEAN -> from == ValueType.INTEGER || from == ValueType.DECIMAL || from == ValueType.TEXT;
            case INTEGER, DECIMAL, FLOAT -> NUMBERS.contains(from);
            case BIT_STRING, UUID, IP_ADDRESS, SET -> from == ValueType.TEXT;
            case DATE -> from == ValueType.TIMESTAMP || from == ValueType.TIMESTAMP_TZ || from == ValueType.TEXT;
            case TIME -> from == ValueType.TIME_TZ || from == ValueType.DURATION || from == ValueType.TEXT;
            case TIME_TZ -> from == ValueType.TIME || from == ValueType.TEXT;
            case TIMESTAMP -> from == ValueType.DATE || from == ValueType.TIMESTAMP_TZ || from == ValueType.TEXT;
            case TIMESTAMP_TZ -> from == ValueType.DATE || from == ValueType.TIMESTAMP || from == ValueType.TEXT;
            case DURATION -> from == ValueType.INTERVAL || from == ValueType.TIME || from == ValueType.TEXT;
            case INTERVAL -> from == ValueType.DURATION || from == ValueType.TIME || from == ValueType.TEXT;
            // Structured targets such as ARRAY, RANGE or RECORD, and OTHER, take only their own
            // type, which the identity test above already covers.
            default -> false;
        };
    }

    /**
     * The nanoseconds to add to round a fraction to the given digits, half up: 123_456_500 to six
     * digits gives +500, 123_456_499 gives -499. A carry can move the value into the next second,
     * minute or day.
     */
    public static long fractionalSecondAdjustment(int nanos, int digits) {
        // At nine digits or more, nanoseconds are kept as they are.
        if (digits >= MAX_DIGITS) {
            return 0;
        }
        // The nanoseconds in one step of the last kept digit: 3 digits give 1_000_000, and 0
        // digits give 1_000_000_000.
        long unit = unit(digits);
        // The part below that step. With 0 digits and nanos 999_999_999, rest is 999_999_999 and
        // twice that is at least unit, so the result is +1, which carries into the next second.
        long rest = nanos % unit;
        // Half up: a rest of exactly half a step rounds up. Callers pass non-negative nanos;
        // negative durations are rounded on their magnitude.
        return rest * 2 >= unit ? unit - rest : -rest;
    }

    private static long unit(int digits) {
        // Negative digits are clamped to 0 and so round to whole seconds. The power is at most
        // 10^9, so longValueExact cannot fail.
        return BigInteger.TEN.pow(MAX_DIGITS - Math.max(digits, 0)).longValueExact();
    }

    // ─── numbers ───────────────────────────────────────────────────────

    private static Boolean bool(Object value, Target target) {
        // A Boolean is returned as it is.
        if (value instanceof Boolean b) {
            return b;
        }
        if (value instanceof String text) {
            // Strips the text and lower-cases it in the root locale, so " YES " matches and the
            // default locale cannot change how letters map. Any other word fails as INVALID_VALUE.
            return switch (text.strip().toLowerCase(Locale.ROOT)) {
                case "true", "t", "1", "y", "yes", "on" -> Boolean.TRUE;
                case "false", "f", "0", "n", "no", "off" -> Boolean.FALSE;
                default -> throw invalid(target, "is not a boolean");
            };
        }
        // Other values go through number(). compareTo ignores scale, so 1.00 is TRUE and 0.0 is
        // FALSE, while 2 or 0.5 fail.
        BigDecimal number = number(value, target);
        if (number.compareTo(BigDecimal.ZERO) == 0) {
            return Boolean.FALSE;
        }
        if (number.compareTo(BigDecimal.ONE) == 0) {
            return Boolean.TRUE;
        }
        throw invalid(target, "only 0 and 1 are booleans");
    }

    /** The exact decimal of a number, a boolean (0 or 1) or number text. */
    private static BigDecimal number(Object value, Target target) {
        // Each guarded Double and Float case comes before its unguarded case, which would
        // otherwise match first and throw for every finite value.
        return switch (value) {
            case BigDecimal d -> d;
            case Long l -> BigDecimal.valueOf(l);
            case Integer i -> BigDecimal.valueOf(i);
            case Short s -> BigDecimal.valueOf(s);
            case Byte b -> BigDecimal.valueOf(b);
            case BigInteger i -> new BigDecimal(i);
            // Built from Double.toString, so 0.1 becomes exactly 0.1 and not the long binary
            // expansion that new BigDecimal(0.1) gives.
            case Double d when Double.isFinite(d) -> new BigDecimal(Double.toString(d));
            case Float f when Float.isFinite(f) -> new BigDecimal(Float.toString(f));
            // Only NaN and the infinities reach here. They have no exact decimal, so they are
            // reported as out of range. decimal() and floating() catch these values before they
            // call number().
            case Double d -> throw outOfRange(target, "cannot keep " + d);
            case Float f -> throw outOfRange(target, "cannot keep " + f);
            case Boolean b -> b ? BigDecimal.ONE : BigDecimal.ZERO;
            // The text is stripped first, so "  12.5 " is read, while "1e" fails the pattern.
            case String text -> {
                String t = text.strip();
                if (!NUMBER.matcher(t).matches()) {
                    throw invalid(target, "is not a number");
                }
                yield new BigDecimal(t);
            }
            // Anything else, such as a date, fails as INVALID_VALUE.
            default -> throw unsupported(value, target);
        };
    }

    private static Long integer(Object value, Target target) {
        // Stripping trailing zeros lets 12.00 count as a whole number; 1.2E+3 ends with scale -3
        // and passes.
        BigDecimal number = number(value, target).stripTrailingZeros();
        // A positive scale after stripping means a non-zero fraction. 12.50 becomes 12.5 with
        // scale 1 and is refused; it is not rounded.
        if (number.scale() > 0) {
            throw invalid(target, "cannot keep a fraction");
        }
        // With scale at most 0 this exact conversion cannot fail.
        BigInteger whole = number.toBigIntegerExact();
        // The limit is checked before the 64-bit test, so a column with a limit reports its own
        // minimum-to-maximum range.
        checkRange(whole, target);
        // A bit length above 63 falls outside the range of long: 2^63 has bit length 64 and fails,
        // while -2^63 has 63 and fits.
        if (whole.bitLength() > 63) {
            throw outOfRange(target, "cannot keep " + whole);
        }
        return whole.longValue();
    }

    private static Object decimal(Object value, Target target) {
        LogicalType limit = target.limit();
        // Non-finite Doubles and Floats, and texts such as "NaN" or "-inf", are found before
        // number(), which would refuse them.
        Double special = switch (value) {
            case Double d when !Double.isFinite(d) -> d;
            case Float f when !Float.isFinite(f) -> (double) f;
            case String text when specialNumber(text.strip()) != null -> specialNumber(text.strip());
            default -> null;
        };
        // These values come back as a Double, not a BigDecimal, so a DECIMAL target can yield
        // either class.
        if (special != null) {
            // Only an unconstrained number has NaN and the infinities.
            if (limit != null && limit.precision() != null) {
                throw outOfRange(target, "cannot keep " + special);
            }
            return special;
        }
        BigDecimal number = number(value, target);
        // The target's own scale comes first; failing that, the scale of a DECIMAL limit is used.
        Integer scale = target.scale() != null ? target.scale()
                : limit != null && limit.kind() == LogicalType.Kind.DECIMAL ? limit.scale() : null;
        if (scale != null) {
            // Half-up rounding to the scale: at scale 2, 1.005 becomes 1.01; at scale -2, 1234
            // becomes 12E+2, that is 1200.
            number = number.setScale(scale, RoundingMode.HALF_UP);
        }
        if (limit != null && limit.kind() == LogicalType.Kind.DECIMAL && limit.precision() != null) {
            // After rounding to the scale, the digits left of the point must fit precision minus
            // scale: NUMBER(5,2) keeps 999.99, and NUMBER(5,-2) keeps 9,999,900.
            int allowed = limit.precision() - (scale == null ? 0 : scale);
            // Zero is skipped because its precision and scale can describe no real digits. 1000.00
            // has precision 6 and scale 2, leaving 4 integer digits, so NUMBER(5,2) refuses it.
            if (number.signum() != 0 && number.precision() - number.scale() > allowed) {
                throw outOfRange(target, "cannot keep " + number.toPlainString() + " in precision "
                        + limit.precision());
            }
        }
        // An INTEGER-kind limit on a decimal target is checked on the value truncated toward zero.
        // The returned number keeps its fraction.
        if (limit != null && limit.kind() == LogicalType.Kind.INTEGER) {
            checkRange(number.setScale(0, RoundingMode.DOWN).toBigInteger(), target);
        }
        // This check runs after rounding, so -0.004 at scale 2 becomes zero with signum 0 and is
        // accepted.
        if (limit != null && limit.unsigned() && number.signum() < 0) {
            throw outOfRange(target, "cannot keep a negative number");
        }
        return number;
    }

    /**
     * Null means the text is not one of these words, so callers use the result both as a test and
     * as the value.
     */
    private static Double specialNumber(String text) {
        return switch (text.toLowerCase(Locale.ROOT)) {
            case "nan" -> Double.NaN;
            case "infinity", "+infinity", "inf", "+inf" -> Double.POSITIVE_INFINITY;
            case "-infinity", "-inf" -> Double.NEGATIVE_INFINITY;
            default -> null;
        };
    }

    private static Double floating(Object value, Target target) {
        // Doubles and Floats pass through with their NaN and infinities; a Float is widened
        // exactly.
        double result = switch (value) {
            case Double d -> d;
            case Float f -> f;
            // Special words are tested before number(), because the NUMBER pattern rejects them.
            case String text when specialNumber(text.strip()) != null -> specialNumber(text.strip());
            default -> {
                // doubleValue of a very large decimal gives infinity; "1e400" is therefore
                // refused, not stored as infinity.
                double d = number(value, target).doubleValue();
                if (Double.isInfinite(d)) {
                    throw outOfRange(target, "cannot keep a number this large");
                }
                yield d;
            }
        };
        LogicalType limit = target.limit();
        if (limit != null && limit.kind() == LogicalType.Kind.FLOAT) {
            // A FLOAT limit with a size of 24 or less narrows the value to float: 0.1 becomes
            // 0.10000000149011612, and 1e39 overflows.
            if (limit.size() != null && limit.size() <= 24) {
                float single = (float) result;
                // Narrowing counts as overflow only when a finite input became infinite. An
                // infinite input stays infinite, and NaN stays NaN.
                if (Float.isInfinite(single) && !Double.isInfinite(result)) {
                    throw outOfRange(target, "cannot keep " + result + " in single precision");
                }
                result = single;
            }
            // NaN compares false with 0, so it passes the unsigned check.
            if (limit.unsigned() && result < 0) {
                throw outOfRange(target, "cannot keep a negative number");
            }
        }
        return result;
    }

    /**
     * Only INTEGER and DECIMAL limits carry bounds here; other kinds and a missing limit are
     * ignored.
     */
    private static void checkRange(BigInteger value, Target target) {
        LogicalType limit = target.limit();
        if (limit == null || limit.kind() != LogicalType.Kind.INTEGER && limit.kind() != LogicalType.Kind.DECIMAL) {
            return;
        }
        BigInteger max = limit.maximum();
        BigInteger min = limit.minimum();
        // The bounds apply only when the limit has a maximum, and the minimum is then read with
        // it, so such a limit must also supply a minimum.
        if (max != null && (value.compareTo(max) > 0 || value.compareTo(min) < 0)) {
            throw outOfRange(target, "cannot keep " + value + " outside " + min + " to " + max);
        }
    }

    // ─── text ──────────────────────────────────────────────────────────

    /** The canonical text of a value. */
    static String text(Object value, Target target) {
        // Produces the canonical forms that the parsers in this class read back. A String is
        // returned unchanged, without being stripped or checked.
        return switch (value) {
            case String s -> s;
            case Boolean b -> b.toString();
            case Long l -> l.toString();
            case Integer i -> i.toString();
            case Short s -> s.toString();
            case BigInteger i -> i.toString();
            // Plain notation, so 1E+3 is written as "1000".
            case BigDecimal d -> d.toPlainString();
            // A finite floating value goes through its shortest decimal and then plain(). NaN and
            // the infinities become words that specialNumber reads back.
            case Double d -> Double.isFinite(d) ? plain(new BigDecimal(Double.toString(d))) : special(d);
            case Float f -> Float.isFinite(f) ? plain(new BigDecimal(Float.toString(f))) : special(f);
            // Bytes count as text only if they decode as strict UTF-8.
            case byte[] bytes -> utf8(bytes, target);
            case BitString bits -> bits.digits();
            case IpAddress ip -> ip.literal();
            case UUID uuid -> uuid.toString();
            case LocalDate date -> date.toString();
            case LocalTime time -> time.format(DateTimeFormatter.ISO_LOCAL_TIME);
            case TimeWithOffset time -> time.toString();
            case LocalDateTime timestamp -> timestampText(timestamp);
            // The offset goes through offsetText, so UTC is written as "+00:00" and not "Z".
            case OffsetDateTime timestamp -> timestampText(timestamp.toLocalDateTime())
                    + offsetText(timestamp.getOffset());
            // ISO 8601, such as "PT1H30M".
            case Duration duration -> duration.toString();
            case IntervalValue interval -> intervalText(interval);
            // Labels are joined by commas; set() splits text on commas to get them back.
            case SetValue set -> String.join(",", set.labels());
            default -> throw unsupported(value, target);
        };
    }

    /**
     * 2.50 gives "2.5"; the Double 1.0E10 gives 1E+10 after stripping and is written as
     * "10000000000"; any zero gives "0".
     */
    private static String plain(BigDecimal d) {
        BigDecimal stripped = d.stripTrailingZeros();
        return stripped.signum() == 0 ? "0" : stripped.scale() < 0 ? stripped.setScale(0).toPlainString()
                : stripped.toPlainString();
    }

    private static String special(double d) {
        // Spelled the way Java prints these values, which specialNumber reads back.
        return Double.isNaN(d) ? "NaN" : d > 0 ? "Infinity" : "-Infinity";
    }

    /**
     * With REPORT, malformed input throws instead of being replaced by U+FFFD, as new
     * String(bytes, UTF_8) would do, so undecodable bytes fail instead of being altered.
     */
    private static String utf8(byte[] bytes, Target target) {
        try {
            return StandardCharsets.UTF_8.newDecoder().onMalformedInput(CodingErrorAction.REPORT)
                    .onUnmappableCharacter(CodingErrorAction.REPORT).decode(ByteBuffer.wrap(bytes)).toString();
        } catch (CharacterCodingException e) {
            throw invalid(target, "holds bytes that are not UTF-8 text");
        }
    }

    /**
     * For example, 10:15:30 with 500_000_000 nanoseconds ends in "10:15:30.5".
     */
    private static String timestampText(LocalDateTime timestamp) {
        String base = timestamp.format(TIMESTAMP_TEXT);
        int nanos = timestamp.getNano();
        return nanos == 0 ? base : base + fraction(nanos);
    }

    /**
     * Pads to nine digits and drops trailing zeros: 120_000 gives "000120000" and then ".00012".
     * The caller passes only non-zero nanos, since with zero the loop would run off the start of
     * the string.
     */
    private static String fraction(int nanos) {
        String digits = String.format("%09d", nanos);
        int end = digits.length();
        while (digits.charAt(end - 1) == '0') {
            end--;
        }
        return "." + digits.substring(0, end);
    }

    private static String offsetText(ZoneOffset offset) {
        // The id of ZoneOffset.UTC is "Z", so zero is written out explicitly. Other offsets use
        // their id, such as "+05:30".
        return offset.getTotalSeconds() == 0 ? "+00:00" : offset.getId();
    }

    /**
     * The elapsed part's leading "P" is dropped so that its "T..." follows the days: 14 months, -2
     * days and PT-25H give "P14M-2DT-25H". A zero elapsed part is left out entirely.
     */
    private static String intervalText(IntervalValue interval) {
        return switch (interval) {
            case IntervalValue.Infinity infinity -> infinity == IntervalValue.Infinity.POSITIVE ? "infinity" : "-infinity";
            case IntervalValue.Finite finite -> "P" + finite.months() + "M" + finite.days() + "D"
                    + (finite.elapsed().isZero() ? "" : finite.elapsed().toString().substring(1));
        };
    }

    /** Text within the limit's length (characters, or UTF-8 bytes) and, for an enumeration, its labels. */
    private static String checkedText(String text, Target target) {
        // Without a limit, any text is accepted.
        LogicalType limit = target.limit();
        if (limit == null) {
            return text;
        }
        // Enumeration labels are matched exactly: case counts and nothing is stripped.
        if (limit.kind() == LogicalType.Kind.ENUM && !limit.labels().contains(text)) {
            throw outOfRange(target, "has no label '" + text + "'");
        }
        if (limit.kind() == LogicalType.Kind.TEXT && limit.size() != null) {
            // Length is counted in UTF-8 bytes or in code points, so "é" is 2 bytes but 1
            // character, and a character outside the BMP counts once, not as two UTF-16 units.
            long length = limit.bytes() ? text.getBytes(StandardCharsets.UTF_8).length
                    : text.codePointCount(0, text.length());
            if (length > limit.size()) {
                throw outOfRange(target, "cannot keep text longer than " + limit.size()
                        + (limit.bytes() ? " bytes" : " characters"));
            }
        }
        return text;
    }

    /** JSON and XML text must be well-formed; the other syntaxes are left to the engine. */
    private static String syntax(Object value, Target target) {
        // Only a String is accepted; numbers and other values are not turned into text here.
        if (!(value instanceof String text)) {
            throw unsupported(value, target);
        }
        // Only JSON and XML are checked; JSON_PATH and the search types pass as any String.
        if (target.type() == ValueType.JSON && !Json.valid(text)) {
            throw invalid(target, "is not valid JSON");
        }
        if (target.type() == ValueType.XML) {
            // Unless the scope is DOCUMENT, the text is wrapped in a root element, so a fragment
            // such as "a<b/>c" or several sibling elements counts as well-formed. A DOCUMENT must
            // stand on its own with a single root.
            boolean document = target.limit() != null && target.limit().xmlScope() == LogicalType.XmlScope.DOCUMENT;
            if (!wellFormedXml(document ? text : "<fragment>" + text + "</fragment>")) {
                throw invalid(target, document ? "is not a well-formed XML document" : "is not well-formed XML");
            }
        }
        return text;
    }

    private static boolean wellFormedXml(String text) {
        try {
            // A new factory is made on each call; nothing is cached between calls.
            SAXParserFactory factory = SAXParserFactory.newInstance();
            factory.setNamespaceAware(true);
            // No document type is read, so no external entity is ever fetched.
            factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            // DefaultHandler ignores content and throws on fatal errors, so any malformed input,
            // or a DOCTYPE refused by the feature above, ends in the SAXException branch and gives
            // false.
            factory.newSAXParser().parse(new InputSource(new StringReader(text)), new DefaultHandler());
            return true;
        } catch (SAXException | java.io.IOException e) {
            return false;
        } catch (ParserConfigurationException e) {
            // A parser that cannot be configured is a fault of the runtime, not of the value, so
            // it is not reported as a conversion failure.
            throw new IllegalStateException(e);
        }
    }

    // ─── bytes and bits ────────────────────────────────────────────────

    private static byte[] binary(Object value, Target target) {
        // Text becomes its UTF-8 bytes. A UUID becomes 16 big-endian bytes, most significant half
        // first, which is the layout uuid() reads back.
        byte[] bytes = switch (value) {
            case byte[] b -> b;
            case String s -> s.getBytes(StandardCharsets.UTF_8);
            case UUID u -> ByteBuffer.allocate(16).putLong(u.getMostSignificantBits())
                    .putLong(u.getLeastSignificantBits()).array();
            case BitString bits -> bits.unsignedBytes();
            default -> {
                try {
                    // ValueCodec signals "no byte form" with IllegalArgumentException, which is
                    // turned into INVALID_VALUE here.
                    yield ValueCodec.bytes(value);
                } catch (IllegalArgumentException e) {
                    throw unsupported(value, target);
                }
            }
        };
        LogicalType limit = target.limit();
        // Only a BINARY limit with a size bounds the length.
        if (limit != null && limit.kind() == LogicalType.Kind.BINARY && limit.size() != null
                && bytes.length > limit.size()) {
            throw outOfRange(target, "cannot keep more than " + limit.size() + " bytes");
        }
        return bytes;
    }

    private static BitString bits(Object value, Target target) {
        BitString bits = switch (value) {
            case BitString b -> b;
            case String s -> {
                try {
                    // The stripped text goes to BitString, whose IllegalArgumentException marks
                    // text that is not a bit string.
                    yield new BitString(s.strip());
                } catch (IllegalArgumentException e) {
                    throw invalid(target, "is not a bit string");
                }
            }
            default -> throw unsupported(value, target);
        };
        // Whether the width fits is decided by the limit.
        if (target.limit() != null && !target.limit().holdsBits(bits)) {
            throw outOfRange(target, "cannot keep this bit string width");
        }
        return bits;
    }

    // ─── time ──────────────────────────────────────────────────────────

    private static LocalDate date(Object value, Target target) {
        return switch (value) {
            case LocalDate d -> d;
            // A timestamp keeps only its date; an offset timestamp keeps its own local date, not
            // the date in UTC.
            case LocalDateTime t -> t.toLocalDate();
            case OffsetDateTime t -> t.toLocalDate();
            case String s -> {
                String t = s.strip();
                // Text longer than a bare date is read as a timestamp, with a space accepted
                // between date and time, and then cut down to the date.
                yield parse(target, () -> t.length() > 10 ? LocalDateTime.parse(iso(t)).toLocalDate()
                        : LocalDate.parse(t));
            }
            default -> throw unsupported(value, target);
        };
    }

    private static LocalTime time(Object value, Target target, Integer digits) {
        // LocalTime.MAX is the connectors' end of the day 24:00; the target's writer keeps or refuses it.
        if (LocalTime.MAX.equals(value)) {
            return LocalTime.MAX;
        }
        long nanos = switch (value) {
            case LocalTime t -> t.toNanoOfDay();
            // Only the clock reading is kept; the offset is dropped.
            case TimeWithOffset t -> t.nanosOfDay();
            case Duration d -> {
                // Only durations from zero up to, but not including, 24 hours map to a time of
                // day.
                if (d.isNegative() || d.compareTo(Duration.ofDays(1)) >= 0) {
                    throw outOfRange(target, "only durations from 0 to 24 hours are times of day");
                }
                yield d.toNanos();
            }
            case String s -> parse(target, () -> LocalTime.parse(s.strip())).toNanoOfDay();
            default -> throw unsupported(value, target);
        };
        // Rounding can carry into 24:00: 23:59:59.9999996 rounded to six digits gives exactly
        // NANOS_PER_DAY and is refused.
        nanos = rounded(nanos, digits);
        if (nanos >= NANOS_PER_DAY) {
            throw outOfRange(target, "cannot keep the end of the day 24:00");
        }
        return LocalTime.ofNanoOfDay(nanos);
    }

    private static TimeWithOffset timeWithOffset(Object value, Target target, Integer digits) {
        TimeWithOffset time = switch (value) {
            case TimeWithOffset t -> t;
            // A time without an offset is taken to be UTC.
            case LocalTime t -> new TimeWithOffset(t.toNanoOfDay(), ZoneOffset.UTC);
            case String s -> {
                String t = s.strip();
                Matcher shortOffset = SHORT_OFFSET.matcher(t);
                // "10:15:30+05" becomes "10:15:30+05:00"; text that does not end in a short offset
                // is parsed unchanged.
                String full = shortOffset.find() ? t + ":00" : t;
                OffsetTime parsed = parse(target, () -> OffsetTime.parse(full));
                yield new TimeWithOffset(parsed.toLocalTime().toNanoOfDay(), parsed.getOffset());
            }
            default -> throw unsupported(value, target);
        };
        long nanos = rounded(time.nanosOfDay(), digits);
        // Unlike time(), this test uses ">", so exactly 24:00 is accepted and only later times are
        // refused.
        if (nanos > NANOS_PER_DAY) {
            throw outOfRange(target, "cannot keep a time after 24:00");
        }
        // When rounding changed nothing, the original object is returned.
        return nanos == time.nanosOfDay() ? time : new TimeWithOffset(nanos, time.offset());
    }

    private static LocalDateTime timestamp(Object value, Target target, Integer digits) {
        LocalDateTime timestamp = switch (value) {
            case LocalDateTime t -> t;
            // A date becomes its midnight; an offset timestamp loses its offset.
            case LocalDate d -> d.atStartOfDay();
            case OffsetDateTime t -> t.toLocalDateTime();
            // iso() lets a space stand in for the "T" before LocalDateTime.parse.
            case String s -> parse(target, () -> LocalDateTime.parse(iso(s.strip())));
            default -> throw unsupported(value, target);
        };
        // MIN and MAX stand for the infinities and are kept as they are.
        if (digits == null || timestamp.equals(LocalDateTime.MIN) || timestamp.equals(LocalDateTime.MAX)) {
            return timestamp;
        }
        // A carry from rounding can move into the next second or day; going past the supported
        // range throws DateTimeException, which convert reports as out of range.
        return timestamp.plusNanos(fractionalSecondAdjustment(timestamp.getNano(), digits));
    }

    private static OffsetDateTime timestampTz(Object value, Target target, Integer digits) {
        OffsetDateTime timestamp = switch (value) {
            case OffsetDateTime t -> t;
            // A plain timestamp's infinities become the zoned ones.
            case LocalDateTime t -> t.equals(LocalDateTime.MIN) ? OffsetDateTime.MIN
                    : t.equals(LocalDateTime.MAX) ? OffsetDateTime.MAX : t.atOffset(ZoneOffset.UTC);
            // A date becomes midnight in UTC.
            case LocalDate d -> d.atStartOfDay().atOffset(ZoneOffset.UTC);
            case String s -> {
                String t = iso(s.strip());
                // A short offset such as "+05" is completed to "+05:00" before parsing.
                String full = SHORT_OFFSET.matcher(t).find() ? t + ":00" : t;
                yield parse(target, () -> OffsetDateTime.parse(full));
            }
            default -> throw unsupported(value, target);
        };
        // The same rounding rule as timestamp(), with the zoned extremes exempt.
        if (digits == null || timestamp.equals(OffsetDateTime.MIN) || timestamp.equals(OffsetDateTime.MAX)) {
            return timestamp;
        }
        return timestamp.plusNanos(fractionalSecondAdjustment(timestamp.getNano(), digits));
    }

    private static Duration duration(Object value, Target target, Integer digits) {
        Duration duration = switch (value) {
            case Duration d -> d;
            // Days are added as 24-hour days, so 0 months, 2 days and PT1H become PT49H. Months
            // have no fixed length and are refused.
            case IntervalValue.Finite i -> {
                if (i.months() != 0) {
                    throw outOfRange(target, "cannot keep an interval with months");
                }
                yield i.elapsed().plusDays(i.days());
            }
            case IntervalValue.Infinity i -> throw outOfRange(target, "cannot keep an infinite interval");
            // A time of day becomes the time elapsed since midnight.
            case LocalTime t -> Duration.ofNanos(t.toNanoOfDay());
            case String s -> parseDuration(s.strip(), target);
            default -> throw unsupported(value, target);
        };
        // The duration is rounded before the limit check, so the limit sees the stored value.
        duration = rounded(duration, digits);
        if (target.limit() != null && !target.limit().holdsElapsed(duration)) {
            throw outOfRange(target, "cannot keep this duration");
        }
        return duration;
    }

    private static IntervalValue interval(Object value, Target target, Integer digits) {
        IntervalValue interval = switch (value) {
            case IntervalValue i -> i;
            // A duration or a time of day becomes an interval with zero months and zero days.
            case Duration d -> new IntervalValue.Finite(0, 0, d);
            case LocalTime t -> new IntervalValue.Finite(0, 0, Duration.ofNanos(t.toNanoOfDay()));
            case String s -> parseInterval(s.strip(), target);
            default -> throw unsupported(value, target);
        };
        if (interval instanceof IntervalValue.Finite finite) {
            // Only the elapsed part is rounded; months, days and the infinities stay as they are.
            Duration elapsed = rounded(finite.elapsed(), digits);
            if (!elapsed.equals(finite.elapsed())) {
                interval = new IntervalValue.Finite(finite.months(), finite.days(), elapsed);
            }
        }
        if (target.limit() != null && !target.limit().holdsInterval(interval)) {
            throw outOfRange(target, "cannot keep this interval");
        }
        return interval;
    }

    /** ISO 8601 ("PT1H") or a clock ("-25:01:01.5"). */
    private static Duration parseDuration(String text, Target target) {
        // The clock form is tried first. Its hours are not bounded, so "-25:01:01.5" is read.
        Matcher clock = CLOCK.matcher(text);
        if (clock.matches()) {
            Duration d = Duration.ofHours(Long.parseLong(clock.group(2)))
                    .plusMinutes(Long.parseLong(clock.group(3))).plusSeconds(Long.parseLong(clock.group(4)));
            // Minutes or seconds above 59 are refused: "1:75:00" is not a duration.
            if (Integer.parseInt(clock.group(3)) > 59 || Integer.parseInt(clock.group(4)) > 59) {
                throw invalid(target, "is not a duration");
            }
            if (clock.group(5) != null) {
                // The fraction is right-padded to nine digits: ".5" becomes "500000000", which is
                // 500_000_000 nanoseconds.
                String fraction = (clock.group(5).substring(1) + "000000000").substring(0, MAX_DIGITS);
                d = d.plusNanos(Long.parseLong(fraction));
            }
            // The sign applies to the whole value: "-25:01:01.5" gives minus 25 hours, 1 minute
            // and 1.5 seconds.
            return clock.group(1).equals("-") ? d.negated() : d;
        }
        // Otherwise the text is read as ISO 8601, such as "PT1H30M". Text that fails to parse
        // becomes INVALID_VALUE through parse().
        return parse(target, () -> Duration.parse(text));
    }

    private static IntervalValue parseInterval(String text, Target target) {
        // Only the infinity words are compared case-insensitively; the finite pattern below is
        // matched on the text as given.
        switch (text.toLowerCase(Locale.ROOT)) {
            case "infinity", "+infinity" -> {
                return IntervalValue.Infinity.POSITIVE;
            }
            case "-infinity" -> {
                return IntervalValue.Infinity.NEGATIVE;
            }
            default -> {
            }
        }
        Matcher matcher = INTERVAL.matcher(text);
        if (matcher.matches()) {
            Duration elapsed = matcher.group(3) == null ? Duration.ZERO
                    : parse(target, () -> Duration.parse("P" + matcher.group(3)));
            return new IntervalValue.Finite(Long.parseLong(matcher.group(1)), Integer.parseInt(matcher.group(2)),
                    elapsed);
        }
        // Any other text is read as a duration or a clock, with zero months and zero days.
        return new IntervalValue.Finite(0, 0, parseDuration(text, target));
    }

    /** Nanoseconds rounded half up to the given fractional digits (null: unchanged). */
    private static long rounded(long nanos, Integer digits) {
        // Only the part below one second decides the rounding: 1_000_000_500 at six digits has a
        // remainder of 500, so 500 is added, giving 1_000_001_000. That remainder is below 10^9,
        // so the int cast cannot overflow.
        return digits == null ? nanos : nanos + fractionalSecondAdjustment((int) (nanos % 1_000_000_000L), digits);
    }

    /** A duration rounded half away from zero to the given fractional digits. */
    private static Duration rounded(Duration duration, Integer digits) {
        if (digits == null || digits >= MAX_DIGITS) {
            return duration;
        }
        // The magnitude is rounded so that negatives round away from zero: -500 nanoseconds at six
        // digits becomes +1000 and then -1 microsecond. Duration.getNano of a negative value
        // counts up from the floor second, so the sign has to be removed first.
        Duration magnitude = duration.abs();
        Duration result = magnitude.plusNanos(fractionalSecondAdjustment(magnitude.getNano(), digits));
        return duration.isNegative() ? result.negated() : result;
    }

    private static String iso(String text) {
        // Only a space at position 10, right after a "yyyy-MM-dd" date, is changed to "T", which
        // the java.time ISO parsers require.
        return text.length() > 10 && text.charAt(10) == ' ' ? text.substring(0, 10) + "T" + text.substring(11) : text;
    }

    /**
     * A supplier for the parse lambdas, so that parse() can catch their exceptions in one place.
     */
    private interface Parser<T> {
        T parse();
    }

    /**
     * DateTimeException, IllegalArgumentException (which includes NumberFormatException) and
     * ArithmeticException thrown while reading text all become INVALID_VALUE naming the target
     * type. Because they are caught here, convert's out-of-range handler never sees them.
     */
    private static <T> T parse(Target target, Parser<T> parser) {
        try {
            return parser.parse();
        } catch (DateTimeException | IllegalArgumentException | ArithmeticException e) {
            throw invalid(target, "cannot be read as " + target.type());
        }
    }

    // ─── other scalars ─────────────────────────────────────────────────

    private static UUID uuid(Object value, Target target) {
        // Sixteen bytes are read big-endian, as binary() writes them. Byte arrays of any other
        // length fail as unsupported.
        return switch (value) {
            case UUID u -> u;
            // The guarded String case must precede the unguarded one, which turns all other text
            // into "is not a UUID".
            case String s when UUID_TEXT.matcher(s.strip()).matches() -> UUID.fromString(s.strip());
            case byte[] b when b.length == 16 -> {
                ByteBuffer buffer = ByteBuffer.wrap(b);
                yield new UUID(buffer.getLong(), buffer.getLong());
            }
            case String s -> throw invalid(target, "is not a UUID");
            default -> throw unsupported(value, target);
        };
    }

    /** Labels as a list; with a SET limit only its labels, in definition order and each once. */
    private static SetValue set(Object value, Target target) {
        List<String> labels = switch (value) {
            case SetValue s -> s.labels();
            // Empty text is the empty set. The split limit -1 keeps empty labels, so "a,,b" gives
            // a, "" and b, and "a," gives a and "".
            case String s -> s.isEmpty() ? List.of() : List.of(s.split(",", -1));
            default -> throw unsupported(value, target);
        };
        LogicalType limit = target.limit();
        if (limit == null || limit.kind() != LogicalType.Kind.SET) {
            // Without a SET limit, the labels keep the order and duplicates they were given.
            return value instanceof SetValue set ? set : new SetValue(labels);
        }
        // The LinkedHashSet drops duplicates. Every remaining label must be one that the limit
        // defines.
        Set<String> wanted = new LinkedHashSet<>(labels);
        for (String label : wanted) {
            if (!limit.labels().contains(label)) {
                throw outOfRange(target, "has no label '" + label + "'");
            }
        }
        // The result follows the definition order: with labels a, b and c, the input "c,a,c" gives
        // a, c.
        return new SetValue(limit.labels().stream().filter(wanted::contains).toList());
    }

    private static IpAddress ip(Object value, Target target) {
        IpAddress ip = switch (value) {
            case IpAddress i -> i;
            case String s -> {
                try {
                    yield IpAddress.parse(s.strip());
                } catch (IllegalArgumentException e) {
                    throw invalid(target, "is not an IP address");
                }
            }
            default -> throw unsupported(value, target);
        };
        // The limit decides whether the address and its prefix fit.
        if (target.limit() != null && !target.limit().holdsIp(ip)) {
            throw outOfRange(target, "cannot keep this IP address and prefix");
        }
        return ip;
    }

    // ─── structured values ─────────────────────────────────────────────

    private static <T> T same(Object value, Class<T> type, Target target) {
        // Only a type check and a cast; no value is converted between classes here.
        if (!type.isInstance(value)) {
            throw unsupported(value, target);
        }
        return type.cast(value);
    }

    /** A vector in the column's format (FLOAT32, FLOAT64 and INT8 convert among each other) and shape. */
    private static VectorValue vector(Object value, Target target) {
        VectorValue vector = same(value, VectorValue.class, target);
        // Without a vector spec, any vector passes unchanged.
        VectorSpec spec = target.limit() == null ? null : target.limit().vectorSpec();
        if (spec == null) {
            return vector;
        }
        // The vector is reformatted only when the spec names a format that differs from the
        // vector's own.
        if (spec.format() != null && spec.format() != vector.format()) {
            vector = reformatted(vector, spec.format(), target);
        }
        // The shape is checked after reformatting, so the check sees the final element format.
        if (!spec.accepts(vector)) {
            throw outOfRange(target, "cannot keep the vector shape and element format");
        }
        return vector;
    }

    private static VectorValue reformatted(VectorValue vector, VectorValue.Format format, Target target) {
        // BINARY vectors cannot be converted in either direction.
        if (vector.format() == VectorValue.Format.BINARY || format == VectorValue.Format.BINARY) {
            throw outOfRange(target, "cannot convert a " + vector.format() + " vector to " + format);
        }
        // All elements are first widened to double. Widening float and byte values is exact.
        double[] values = switch (vector.format()) {
            case FLOAT32 -> {
                float[] floats = vector.floats();
                double[] out = new double[floats.length];
                for (int i = 0; i < floats.length; i++) {
                    out[i] = floats[i];
                }
                yield out;
            }
            case FLOAT64 -> vector.doubles();
            // The remaining format, INT8, is read as signed bytes.
            default -> {
                byte[] bytes = vector.elements();
                double[] out = new double[bytes.length];
                for (int i = 0; i < bytes.length; i++) {
                    out[i] = bytes[i];
                }
                yield out;
            }
        };
        // The dimensions and indices carry over unchanged; only the element values are changed.
        int[] indices = vector.indices();
        return switch (format) {
            case FLOAT64 -> VectorValue.doubles(vector.dimensions(), indices, values);
            case FLOAT32 -> {
                float[] floats = new float[values.length];
                for (int i = 0; i < values.length; i++) {
                    floats[i] = (float) values[i];
                    // As in floating(), only a finite element that overflows float is refused.
                    if (Float.isInfinite(floats[i]) && !Double.isInfinite(values[i])) {
                        throw outOfRange(target, "cannot keep a vector element in single precision");
                    }
                }
                yield VectorValue.floats(vector.dimensions(), indices, floats);
            }
            default -> {
                ByteBuffer bytes = ByteBuffer.allocate(values.length).order(ByteOrder.LITTLE_ENDIAN);
                for (double element : values) {
                    // INT8 takes whole numbers from -128 to 127 only: 1.5 or 200 are refused, not
                    // rounded or wrapped.
                    if (element != Math.rint(element) || element < Byte.MIN_VALUE || element > Byte.MAX_VALUE) {
                        throw outOfRange(target, "cannot keep a vector element as INT8");
                    }
                    bytes.put((byte) element);
                }
                yield new VectorValue(format, vector.dimensions(), indices, bytes.array());
            }
        };
    }

    /**
     * A range with the column's spec. Endpoints move between integer widths, dates and timestamps
     * as their scalar types do; a single range becomes a one-span multirange, and a multirange a
     * single range only when it has at most one span.
     */
    private static RangeValue range(Object value, Target target) {
        RangeValue range = same(value, RangeValue.class, target);
        RangeSpec spec = target.limit() == null ? null : target.limit().rangeSpec();
        // With no spec, or the same spec, the range is returned without its endpoints being
        // checked.
        if (spec == null || spec.equals(range.spec())) {
            return range;
        }
        // A multirange becomes a single range only if it has at most one span. A single range
        // becomes a multirange by keeping its spans as they are.
        if (!spec.multiple() && range.spans().size() > 1) {
            throw outOfRange(target, "cannot keep a multirange with several ranges as one range");
        }
        List<RangeValue.Span> spans = new ArrayList<>(range.spans().size());
        for (RangeValue.Span span : range.spans()) {
            spans.add(new RangeValue.Span(endpoint(span.lower(), spec.element(), target),
                    endpoint(span.upper(), spec.element(), target)));
        }
        return new RangeValue(spec, spans);
    }

    private static RangeValue.Bound endpoint(RangeValue.Bound bound, RangeSpec.Element element, Target target) {
        // A null bound is an open side and stays open.
        if (bound == null) {
            return null;
        }
        Object value = bound.value();
        // Special endpoints are kept as they are, but NaN only fits DECIMAL elements.
        if (value instanceof RangeValue.Special special) {
            if (special == RangeValue.Special.NAN && element != RangeSpec.Element.DECIMAL) {
                throw outOfRange(target, "cannot keep a NaN range endpoint");
            }
            return bound;
        }
        // The scalar target has no limit and no scale, so only the type conversion itself applies,
        // with no rounding.
        Target scalar = new Target(target.name(), switch (element) {
            case INT32, INT64 -> ValueType.INTEGER;
            case DECIMAL -> ValueType.DECIMAL;
            case DATE -> ValueType.DATE;
            case TIMESTAMP -> ValueType.TIMESTAMP;
            case TIMESTAMP_TZ -> ValueType.TIMESTAMP_TZ;
        }, null, null, null);
        // For INT32 and INT64 elements, integer() returns a Long, which the INT32 case below
        // narrows.
        Object converted = convert(value instanceof Integer i ? (long) i : value, scalar);
        if (element == RangeSpec.Element.INT32) {
            long number = (Long) converted;
            // INT32 endpoints must fit int: 3_000_000_000 converts as a Long but is refused here.
            if (number < Integer.MIN_VALUE || number > Integer.MAX_VALUE) {
                throw outOfRange(target, "cannot keep the range endpoint " + number);
            }
            converted = (int) number;
        }
        return new RangeValue.Bound(converted, bound.inclusive());
    }

    private static SpatialValue geometry(Object value, Target target) {
        SpatialValue spatial = same(value, SpatialValue.class, target);
        GeometrySpec spec = target.limit() == null ? null : target.limit().geometrySpec();
        if (spec != null && !spec.accepts(spatial)) {
            throw outOfRange(target, "cannot keep this spatial shape and reference");
        }
        return spatial;
    }

    private static Object catalog(Object value, Target target) {
        // A java.sql.Ref passes through unchanged, without a catalog type check.
        if (value instanceof java.sql.Ref) {
            return value;
        }
        CatalogValue catalog = same(value, CatalogValue.class, target);
        CatalogType type = target.limit() == null ? null : target.limit().catalogType();
        // The catalog type check is left to the limit, and a mismatch counts as an invalid value,
        // not as out of range.
        if (type != null && !type.accepts(catalog.type())) {
            throw invalid(target, "got a " + catalog.type() + " value for " + type);
        }
        return catalog;
    }

    /** An array with the column's element type: integers change width with a range check, anything becomes text. */
    private static ArrayValue array(Object value, Target target) {
        ArrayValue array = same(value, ArrayValue.class, target);
        ArrayElement element = target.limit() == null ? null : target.limit().arrayElement();
        // Without an element type in the limit, or with the same element type, the array is
        // returned unchanged.
        if (element == null || element == array.element()) {
            return array;
        }
        List<Object> elements = new ArrayList<>(array.elements().size());
        for (Object item : array.elements()) {
            // Null elements stay null whatever the element type.
            elements.add(item == null ? null : switch (element) {
                case INT16, INT32, INT64 -> {
                    // Only Long items can change integer width; a text "5", for example, is
                    // refused.
                    if (!(item instanceof Long number)) {
                        throw invalid(target, "cannot keep a " + array.element() + " element as " + element);
                    }
                    // Two's-complement bounds: the minimum is -max-1, so INT16 spans -32768 to
                    // 32767.
                    long max = element == ArrayElement.INT16 ? Short.MAX_VALUE
                            : element == ArrayElement.INT32 ? Integer.MAX_VALUE : Long.MAX_VALUE;
                    if (number > max || number < -max - 1) {
                        throw outOfRange(target, "cannot keep the array element " + number + " as " + element);
                    }
                    // The item stays a Long whatever the width.
                    yield number;
                }
                // Elements go through the scalar converters with the array's own target, so no
                // length or label limit is applied to them.
                case TEXT -> text(item, target);
                case BOOLEAN -> bool(item, target);
                case UUID -> uuid(item, target);
            });
        }
        return new ArrayValue(element, array.dimensions(), elements);
    }

    private static CollectionValue collection(Object value, Target target) {
        CollectionValue collection = same(value, CollectionValue.class, target);
        CollectionSpec spec = target.limit() == null ? null : target.limit().collectionSpec();
        if (spec != null && !spec.accepts(collection)) {
            throw outOfRange(target, "cannot keep this collection");
        }
        return collection;
    }

    /** A record whose fields, matched by position and name, are each converted to the field's type. */
    private static RecordValue record(Object value, Target target) {
        RecordValue record = same(value, RecordValue.class, target);
        RecordSpec spec = target.limit() == null ? null : target.limit().recordSpec();
        if (spec == null) {
            return record;
        }
        // The field counts must match exactly before any field is compared.
        if (spec.fields().size() != record.fields().size()) {
            throw invalid(target, "has " + record.fields().size() + " fields, not " + spec.fields().size());
        }
        List<RecordValue.Field> fields = new ArrayList<>(spec.fields().size());
        for (int i = 0; i < spec.fields().size(); i++) {
            RecordSpec.Field expected = spec.fields().get(i);
            RecordValue.Field actual = record.fields().get(i);
            // Fields are matched by position and must carry the expected name, with case counting;
            // reordered fields are refused.
            if (!expected.name().equals(actual.name())) {
                throw invalid(target, "has field " + actual.name() + " where " + expected.name() + " belongs");
            }
            // Each field is converted with its own logical type as an override, so its limits and
            // fractional digits apply, and messages name it as "column.field".
            Target field = Target.override(target.name() + "." + expected.name(), expected.type());
            fields.add(new RecordValue.Field(expected.name(), field.type(), convert(actual.value(), field)));
        }
        return new RecordValue(fields);
    }

    private static VariantValue variant(Object value, Target target) {
        VariantValue variant = same(value, VariantValue.class, target);
        // A dataset variant fits only VARIANT_SET, and any other variant fits only VARIANT.
        if (variant.dataset() != (target.type() == ValueType.VARIANT_SET)) {
            throw invalid(target, variant.dataset() ? "cannot keep a data set" : "needs a data set");
        }
        return variant;
    }

    // ─── errors ────────────────────────────────────────────────────────

    private static ConversionException invalid(Target target, String problem) {
        // Used when a value has no form in the target type.
        return new ConversionException(Code.INVALID_VALUE, "The value for column " + target.name() + " " + problem);
    }

    /**
     * Used when the value's form exists but the target's limits cannot keep it.
     */
    private static ConversionException outOfRange(Target target, String problem) {
        return new ConversionException(Code.VALUE_OUT_OF_RANGE, "Column " + target.name() + " " + problem);
    }

    /**
     * Names the source's simple class name and the target type, for example "Column c cannot take
     * a LocalDate as INTEGER".
     */
    private static ConversionException unsupported(Object value, Target target) {
        return new ConversionException(Code.INVALID_VALUE, "Column " + target.name() + " cannot take a "
                + value.getClass().getSimpleName() + " as " + target.type());
    }

    /** A strict JSON syntax check (RFC 8259): one value, surrounded only by whitespace. */
    private static final class Json {
        /**
         * The checked text and the read position; each valid() call makes its own instance.
         */
        private final String text;
        private int at;

        private Json(String text) {
            this.text = text;
        }

        /**
         * Reading past the end throws StringIndexOutOfBoundsException, which counts as invalid, so
         * an empty text or a cut-off one such as "[1," is refused.
         */
        static boolean valid(String text) {
            Json json = new Json(text);
            try {
                json.space();
                json.value(0);
                json.space();
                // Content after the first value, as in "1 2", leaves the position short of the end
                // and is refused.
                return json.at == text.length();
            } catch (IllegalStateException | StringIndexOutOfBoundsException e) {
                return false;
            }
        }

        private void value(int depth) {
            // Nesting deeper than 1,000 levels is refused so that the recursion cannot overflow
            // the stack.
            if (depth > 1_000) {
                throw new IllegalStateException("too deep");
            }
            char c = text.charAt(at);
            switch (c) {
                case '{' -> {
                    at++;
                    space();
                    // The empty-object case is handled first; otherwise the loop below would
                    // expect a key.
                    if (text.charAt(at) == '}') {
                        at++;
                        return;
                    }
                    while (true) {
                        // Each member is a string key, a colon and a value. After a comma another
                        // key is required, so a trailing comma as in {"a":1,} fails in string().
                        space();
                        string();
                        space();
                        expect(':');
                        space();
                        value(depth + 1);
                        space();
                        if (text.charAt(at) == ',') {
                            at++;
                            continue;
                        }
                        expect('}');
                        return;
                    }
                }
                case '[' -> {
                    at++;
                    space();
                    // The empty-array case is handled first, as for objects.
                    if (text.charAt(at) == ']') {
                        at++;
                        return;
                    }
                    while (true) {
                        space();
                        value(depth + 1);
                        space();
                        if (text.charAt(at) == ',') {
                            at++;
                            continue;
                        }
                        expect(']');
                        return;
                    }
                }
                case '"' -> string();
                case 't' -> word("true");
                case 'f' -> word("false");
                case 'n' -> word("null");
                // Any other start character is read as a number, so stray characters fail in
                // number().
                default -> number();
            }
        }

        private void string() {
            expect('"');
            while (true) {
                // The position moves past each character as it is read. An unclosed string runs
                // off the end and is refused.
                char c = text.charAt(at++);
                if (c == '"') {
                    return;
                }
                // Raw characters below 0x20 are not allowed inside a string; they must be escaped.
                if (c < 0x20) {
                    throw new IllegalStateException("control character");
                }
                if (c == '\\') {
                    char escape = text.charAt(at++);
                    if (escape == 'u') {
                        for (int i = 0; i < 4; i++) {
                            if (Character.digit(text.charAt(at++), 16) < 0) {
                                throw new IllegalStateException("bad escape");
                            }
                        }
                    } else if ("\"\\/bfnrt".indexOf(escape) < 0) {
                        throw new IllegalStateException("bad escape");
                    }
                }
            }
        }

        /**
         * JSON number grammar: no leading zeros, no leading "+", and digits on both sides of a
         * point. "01", "+1", "1." and ".5" fail.
         */
        private static final Pattern JSON_NUMBER = Pattern.compile("-?(0|[1-9]\\d*)(\\.\\d+)?([eE][+-]?\\d+)?");

        private void number() {
            int start = at;
            // Takes the longest run of number characters and checks the whole run, so "1-2" fails
            // as one token, and an empty run, as at "x", fails too.
            while (at < text.length() && "+-0123456789.eE".indexOf(text.charAt(at)) >= 0) {
                at++;
            }
            if (!JSON_NUMBER.matcher(text.substring(start, at)).matches()) {
                throw new IllegalStateException("bad number");
            }
        }

        private void word(String word) {
            // Literals must match exactly. "tru" fails here, and "truex" passes here but is
            // refused later by the end or separator checks.
            if (!text.startsWith(word, at)) {
                throw new IllegalStateException("bad literal");
            }
            at += word.length();
        }

        private void expect(char c) {
            // The position moves on even when the character does not match, but the throw ends the
            // check anyway.
            if (text.charAt(at++) != c) {
                throw new IllegalStateException("expected " + c);
            }
        }

        private void space() {
            // Only space, tab, carriage return and line feed count as JSON whitespace.
            while (at < text.length() && " \t\r\n".indexOf(text.charAt(at)) >= 0) {
                at++;
            }
        }
    }
}
