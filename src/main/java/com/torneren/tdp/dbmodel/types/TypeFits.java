/*
 * Decides whether a target logical type keeps every value of a source type, and checks single
 * values against a type. assess rejects unsupported kinds, sends equal kinds to sameKind and
 * unequal kinds to converters such as asText, asNumber and asTemporal; these in turn call
 * per-aspect helpers (length, padding, exactness, fraction digits, range, interval fields,
 * bounds). Each aspect gives a Verdict, and the aspects are folded with Verdict.and, so a single
 * result carries the combined loss and whether all of it is narrowing. record calls assess again
 * for each field pair. The holdsBits, holdsElapsed, holdsInterval and holdsIp checks and describe
 * stand apart and keep no state.
 */
package com.torneren.tdp.dbmodel.types;

import com.torneren.tdp.dbmodel.types.LogicalType.Kind;

import java.math.BigInteger;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.stream.Collectors;

/**
 * The rules behind {@link LogicalType#holds}, the value checks and the readable form.
 *
 * <p>A target holds a source EXACTLY when every source value is kept and reads back as the same
 * value; a value kept in a canonical text form (a UUID, an IP address, a bit string, a time with
 * offset, JSON or XML text, enumeration labels) counts as kept when the text always fits. A
 * narrowing is a loss caused only by a smaller limit within one family (length, range, digits,
 * fields): some values are refused or rounded, the others are kept.
 */
final class TypeFits {

    /** Fractional second digits assumed when a temporal type does not state them. */
    private static final int MAX_DIGITS = 9;

    /** Bytes one character can take in UTF-8. */
    private static final int MAX_CHAR_BYTES = 4;

    /** The longest IP address text with a prefix (an IPv4-mapped IPv6 address with /128). */
    private static final int IP_TEXT = 43;

    /**
     * Length of the canonical UUID text: 32 hex digits and four hyphens.
     */
    private static final int UUID_TEXT = 36;

    /**
     * Only static helpers are used, so no instance is ever made.
     */
    private TypeFits() {
    }

    /** A fit and whether its loss comes only from a smaller limit within the same family. */
    record Verdict(Fit fit, boolean narrowing) {
        /**
         * Shared result for a full fit; it is never flagged as narrowing.
         */
        static final Verdict EXACT = new Verdict(Fit.EXACT, false);

        /**
         * A lossy fit that and() keeps flagged as narrowing only while every other loss it meets
         * is also a narrowing.
         */
        static Verdict narrowed(String reason) {
            return new Verdict(Fit.lossy(reason), true);
        }

        /**
         * A lossy fit whose loss is not just a smaller limit, for example a change of
         * representation.
         */
        static Verdict lossy(String reason) {
            return new Verdict(Fit.lossy(reason), false);
        }

        /**
         * The target cannot hold the source at all.
         */
        static Verdict none(String reason) {
            return new Verdict(Fit.none(reason), false);
        }

        /** Both losses apply; narrowing stays only when every loss is a narrowing. */
        Verdict and(Verdict other) {
            // An exact side is neutral: the other verdict comes back unchanged, flag included, so
            // EXACT.and(narrowed(x)) is still narrowed(x).
            if (fit.level() == Fit.Level.EXACT) {
                return other;
            }
            if (other.fit.level() == Fit.Level.EXACT) {
                return this;
            }
            // Both sides lose something: the fits are merged by Fit.and, and a narrowed length
            // joined with a lossy padding gives narrowing false.
            return new Verdict(fit.and(other.fit), narrowing && other.narrowing);
        }
    }

    // ─── holds ─────────────────────────────────────────────────────────

    static Verdict assess(LogicalType target, LogicalType source) {
        // The source is checked first, so when both types are unsupported the message names the
        // source.
        if (source.kind() == Kind.UNSUPPORTED) {
            return Verdict.none("the source type " + name(source) + " is not supported");
        }
        if (target.kind() == Kind.UNSUPPORTED) {
            return Verdict.none("the target type " + name(target) + " is not supported");
        }
        // Equal kinds compare their attributes; different kinds fall to the conversion table
        // below, keyed on the target kind.
        if (target.kind() == source.kind()) {
            return sameKind(target, source);
        }
        return switch (target.kind()) {
            case TEXT -> asText(target, source);
            // Numbers, text, UUIDs, bit strings and the structured kinds can be kept only as
            // bytes, so the result is lossy, never exact; every other source has no fit.
            case BINARY -> source.kind() == Kind.UUID || source.kind() == Kind.TEXT
                    || source.kind() == Kind.BIT_STRING || source.kind() == Kind.INTEGER
                    || source.kind() == Kind.DECIMAL || source.kind() == Kind.FLOAT || structured(source.kind())
                    ? Verdict.lossy(source.kind() + " values are kept only as bytes")
                    : none(target, source);
            // Integer, decimal and float targets share asNumber, which sameKind also uses.
            case INTEGER, DECIMAL, FLOAT -> asNumber(target, source);
            // A boolean target keeps only some numbers or some text, so these sources are lossy;
            // others have no fit.
            case BOOLEAN -> source.kind() == Kind.INTEGER || source.kind() == Kind.DECIMAL
                    ? Verdict.lossy("only the numbers 0 and 1 are kept as booleans")
                    : source.kind() == Kind.TEXT ? Verdict.lossy("only boolean text is kept") : none(target, source);
            case DATE, TIME, TIME_TZ, TIMESTAMP, TIMESTAMP_TZ, DURATION, INTERVAL -> asTemporal(target, source);
            case ENUM, SET -> source.kind() == Kind.TEXT || source.kind() == Kind.ENUM || source.kind() == Kind.SET
                    ? Verdict.lossy("only text matching the labels " + target.labels() + " is kept")
                    : none(target, source);
            // These kinds accept only text from another kind, and only text that parses as the
            // target kind.
            case UUID, JSON, XML, IP_ADDRESS, BIT_STRING, JSON_PATH, SEARCH_VECTOR, SEARCH_QUERY ->
                    source.kind() == Kind.TEXT
                            ? Verdict.lossy("only text that is a valid " + target.kind() + " value is kept")
                            : none(target, source);
            // Targets such as VECTOR, RANGE or RECORD take no value of a different kind.
            default -> none(target, source);
        };
    }

    /**
     * Message naming both kinds, shared by every no-fit branch.
     */
    private static Verdict none(LogicalType target, LogicalType source) {
        return Verdict.none(source.kind() + " values cannot be stored as " + target.kind());
    }

    /** Kinds whose values dialects keep as their canonical bytes when nothing native fits. */
    private static boolean structured(Kind kind) {
        // Kinds that a BINARY target accepts as bytes when it is given a different kind.
        return switch (kind) {
            case RANGE, CATALOG, ARRAY, COLLECTION, RECORD, VARIANT, VARIANT_SET, TOPOLOGY, INTERVAL, GEOMETRY,
                 VECTOR, SET, DURATION, IP_ADDRESS, JSON, XML -> true;
            default -> false;
        };
    }

    /**
     * Called only with equal kinds; the first group has no attributes here that could lose a
     * value.
     */
    private static Verdict sameKind(LogicalType target, LogicalType source) {
        return switch (target.kind()) {
            case BOOLEAN, DATE, UUID, JSON, JSON_PATH, SEARCH_VECTOR, SEARCH_QUERY, VARIANT, VARIANT_SET,
                 TOPOLOGY -> Verdict.EXACT;
            case INTEGER, DECIMAL, FLOAT -> asNumber(target, source);
            case TEXT -> text(target, source);
            case BINARY -> binary(target, source);
            case BIT_STRING -> bitString(target, source);
            // Times and timestamps lose through fractional digits and, for TIMESTAMP_TZ sources, a
            // dropped offset; both checks are combined.
            case TIME, TIME_TZ, TIMESTAMP, TIMESTAMP_TZ -> digits(target, source).and(offset(target, source));
            case DURATION, INTERVAL -> interval(target, source);
            case ENUM, SET -> labels(target, source);
            case IP_ADDRESS -> ip(target, source);
            // A DOCUMENT-scoped target narrows any source not also DOCUMENT-scoped, a null scope
            // included.
            case XML -> target.xmlScope() == LogicalType.XmlScope.DOCUMENT
                    && source.xmlScope() != LogicalType.XmlScope.DOCUMENT
                    ? Verdict.narrowed("XML content that is not a single document is refused") : Verdict.EXACT;
            case VECTOR -> vector(target.vectorSpec(), source.vectorSpec());
            case RANGE -> range(target.rangeSpec(), source.rangeSpec());
            case GEOMETRY -> geometry(target.geometrySpec(), source.geometrySpec());
            // A target with no catalog type has no fit; otherwise the catalog type's accepts
            // decides.
            case CATALOG -> target.catalogType() != null && target.catalogType().accepts(source.catalogType())
                    ? Verdict.EXACT
                    : Verdict.none(source.catalogType() + " values cannot be stored as " + target.catalogType());
            case ARRAY -> array(target.arrayElement(), source.arrayElement());
            case COLLECTION -> collection(target.collectionSpec(), source.collectionSpec());
            case RECORD -> record(target, source);
            case UNSUPPORTED -> Verdict.none("the type is not supported");
        };
    }

    // ─── numbers ───────────────────────────────────────────────────────

    private static Verdict asNumber(LogicalType target, LogicalType source) {
        // Handles integer, decimal and float targets; any other source kind has no fit, apart from
        // booleans and text.
        Kind to = target.kind();
        Kind from = source.kind();
        // With no maximum (float, or decimal without precision) or a maximum of at least 1, the
        // value 1 fits; DECIMAL(2,2) has maximum 0, so it narrows.
        if (from == Kind.BOOLEAN) {
            // true and false travel as 1 and 0, which every number with an integer digit keeps.
            BigInteger max = maximum(target);
            return to == Kind.FLOAT || max == null || max.signum() > 0 ? Verdict.EXACT
                    : Verdict.narrowed("the number has no integer digit for 1");
        }
        // Text converts only when it parses as a number, so the verdict is lossy.
        if (from == Kind.TEXT) {
            return Verdict.lossy("only text that is a number is kept");
        }
        if (from != Kind.INTEGER && from != Kind.DECIMAL && from != Kind.FLOAT) {
            return none(target, source);
        }
        // Float into float compares bit widths; a wider or equal target still checks the sign.
        if (to == Kind.FLOAT) {
            if (from == Kind.FLOAT) {
                return bits(target) >= bits(source) ? sign(target, source)
                        : Verdict.narrowed("values are rounded to " + bits(target) + "-bit floating point");
            }
            // A float keeps every integer that fits its mantissa: 24 bits single, 53 bits double.
            BigInteger max = largestMagnitude(source);
            // Targets of 24 bits or fewer count as single precision, the rest as double.
            int mantissa = bits(target) <= 24 ? 24 : 53;
            // Only whole, bounded sources are exact: a signed 32-bit integer has largest magnitude
            // 2^31, bitLength 32, so it fits 53 bits but not 24.
            if (wholeNumber(source) && max != null && max.bitLength() <= mantissa) {
                return sign(target, source);
            }
            return Verdict.lossy("values are rounded to binary floating point");
        }
        // A float into an integer or decimal loses NaN, infinities and binary fractions.
        if (from == Kind.FLOAT) {
            return Verdict.lossy("NaN and infinity are refused and values are rounded to decimal digits");
        }
        // INTEGER and DECIMAL compare by range and fractional digits.
        Verdict fraction = Verdict.EXACT;
        // Both scales are clamped to at least 0, and anything but a DECIMAL counts as scale 0.
        int sourceScale = scale(source);
        int targetScale = scale(target);
        // A decimal with no scale can carry any number of fraction digits; only another unscaled
        // decimal keeps them, and then only the sign is checked, with no range test.
        if (source.kind() == Kind.DECIMAL && source.scale() == null) {
            if (to == Kind.DECIMAL && target.scale() == null) {
                return sign(target, source);
            }
            // An integer target refuses fractions outright (lossy); a scaled decimal rounds them
            // (narrowing).
            fraction = to == Kind.INTEGER ? Verdict.lossy("values with a fraction are refused")
                    : Verdict.narrowed("values are rounded to " + targetScale + " decimal places");
        }
        else if (sourceScale > targetScale && !(to == Kind.DECIMAL && target.scale() == null)) {
            // Fewer fraction digits on the target: DECIMAL(10,4) into DECIMAL(10,2) narrows with
            // rounding to 2 places, into INTEGER it is lossy.
            fraction = to == Kind.INTEGER ? Verdict.lossy("values with a fraction are refused")
                    : Verdict.narrowed("values are rounded to " + targetScale + " decimal places");
        }
        // The minimums are null exactly when the maximums are, so sourceMin is set whenever
        // sourceMax is.
        BigInteger targetMax = maximum(target);
        BigInteger targetMin = minimum(target);
        BigInteger sourceMax = maximum(source);
        BigInteger sourceMin = minimum(source);
        Verdict range = Verdict.EXACT;
        // A target with no maximum takes any range; an unbounded source into a bounded target
        // narrows. 64-bit into 32-bit narrows because 2^63-1 exceeds 2^31-1, and signed into
        // unsigned narrows because -2^31 is below 0.
        if (targetMax != null && (sourceMax == null || sourceMax.compareTo(targetMax) > 0
                || sourceMin.compareTo(targetMin) < 0)) {
            range = Verdict.narrowed("values outside " + targetMin + " to " + targetMax + " are refused");
        }
        // Fraction and range losses are combined; narrowing survives only if both are narrowings
        // or one is exact.
        return fraction.and(range);
    }

    /** A signed source into an unsigned target loses the negative values. */
    private static Verdict sign(LogicalType target, LogicalType source) {
        // Only the signed-to-unsigned direction loses; unsigned into signed is left to the range
        // check.
        return target.unsigned() && !source.unsigned() ? Verdict.narrowed("negative values are refused")
                : Verdict.EXACT;
    }

    private static boolean wholeNumber(LogicalType type) {
        // && binds before ||: any INTEGER, or a DECIMAL with a scale of zero or below.
        return type.kind() == Kind.INTEGER || type.kind() == Kind.DECIMAL && type.scale() != null && type.scale() <= 0;
    }

    private static int bits(LogicalType type) {
        // An unstated float width counts as 53 bits, double precision.
        return type.size() == null ? 53 : type.size();
    }

    private static int scale(LogicalType type) {
        // A negative scale counts as 0 fraction digits here; maximum handles its extra integer
        // digits.
        return type.kind() == Kind.DECIMAL && type.scale() != null ? Math.max(type.scale(), 0) : 0;
    }

    private static BigInteger largestMagnitude(LogicalType type) {
        BigInteger max = maximum(type);
        BigInteger min = minimum(type);
        // The largest absolute value either way: a signed 8-bit integer gives max(127, 128) = 128.
        return max == null ? null : max.max(min.negate());
    }

    /**
     * Null when the type is unbounded; unsigned types start at 0.
     */
    static BigInteger minimum(LogicalType type) {
        BigInteger max = maximum(type);
        if (max == null) {
            return null;
        }
        if (type.unsigned()) {
            return BigInteger.ZERO;
        }
        // Integers follow two's complement, so one more negative value: 8 bits give -128; decimals
        // are symmetric around zero.
        return type.kind() == Kind.INTEGER ? max.add(BigInteger.ONE).negate() : max.negate();
    }

    /**
     * An unstated integer width counts as 64 bits; unsigned uses every bit, so 16 bits give 65535
     * unsigned and 32767 signed.
     */
    static BigInteger maximum(LogicalType type) {
        if (type.kind() == Kind.INTEGER) {
            int bits = type.size() == null ? 64 : type.size();
            return BigInteger.ONE.shiftLeft(type.unsigned() ? bits : bits - 1).subtract(BigInteger.ONE);
        }
        if (type.kind() == Kind.DECIMAL && type.precision() != null) {
            // An unstated scale counts as 0 integer-digit shift.
            int scale = type.scale() == null ? 0 : type.scale();
            // A negative scale adds integer digits: NUMBER(5,-2) holds up to 9,999,900.
            int whole = type.precision() - scale;
            // DECIMAL(2,2) has no integer digits, so its maximum is 0.
            if (whole <= 0) {
                return BigInteger.ZERO;
            }
            BigInteger max = BigInteger.TEN.pow(whole).subtract(BigInteger.ONE);
            // NUMBER(5,-2) gives 10^7 - 1 = 9,999,999, then subtracts its remainder mod 100 (99)
            // to reach 9,999,900.
            return scale < 0 ? max.subtract(max.mod(BigInteger.TEN.pow(-scale))) : max;
        }
        // Floats, decimals without precision and every other kind have no finite maximum.
        return null;
    }

    /**
     * Decimal digits in the largest magnitude: a signed 32-bit integer gives 2147483648, so 10;
     * null when unbounded.
     */
    static Integer digits(LogicalType type) {
        BigInteger max = largestMagnitude(type);
        return max == null ? null : max.toString().length();
    }

    // ─── text and bytes ────────────────────────────────────────────────

    private static Verdict text(LogicalType target, LogicalType source) {
        // The source's own unit is passed so length can scale characters to bytes.
        Verdict length = length(target, source.size(), source.bytes(), "text");
        // A fixed target pads shorter values, so a varying source reads back changed.
        Verdict padding = target.fixed() && !source.fixed()
                ? Verdict.lossy("shorter text is padded with spaces") : Verdict.EXACT;
        // Length, padding and comparison losses are all folded together.
        return length.and(padding).and(exactness(target, source));
    }

    /** Text compared exactly on the source may compare equal on a target that ignores case or accents. */
    private static Verdict exactness(LogicalType target, LogicalType source) {
        // Only a stated false on the target against a stated true on the source counts; a null on
        // either side leaves the fit exact.
        return Boolean.FALSE.equals(target.exact()) && Boolean.TRUE.equals(source.exact())
                ? Verdict.lossy("the target compares text without telling every value apart") : Verdict.EXACT;
    }

    /**
     * Whether a text target holds values of at most {@code size} characters (or bytes). A
     * character can take four bytes, so a byte length must be four times a character length.
     */
    private static Verdict length(LogicalType target, Integer size, boolean bytes, String what) {
        // A target with no limit holds text of any length.
        if (target.size() == null) {
            return Verdict.EXACT;
        }
        // A source of unknown length may exceed any limit.
        if (size == null) {
            return Verdict.narrowed(what + " longer than " + target.size() + unit(target) + " is refused");
        }
        // Characters into a byte limit need four bytes each, computed as long so large sizes
        // cannot overflow: 100 characters need 400 bytes, exact into 400 and narrowed into 399.
        long needed = target.bytes() && !bytes ? (long) size * MAX_CHAR_BYTES : size;
        return needed <= target.size() ? Verdict.EXACT
                : Verdict.narrowed(what + " longer than " + target.size() + unit(target) + " is refused");
    }

    /**
     * Unit for messages, from the target's counting mode.
     */
    private static String unit(LogicalType type) {
        return type.bytes() ? " bytes" : " characters";
    }

    /**
     * Lengths fit when the target is unbounded or the source is known and no longer.
     */
    private static Verdict binary(LogicalType target, LogicalType source) {
        Verdict length = target.size() == null || source.size() != null && source.size() <= target.size()
                ? Verdict.EXACT : Verdict.narrowed("values longer than " + target.size() + " bytes are refused");
        // Padding applies unless both are fixed at the same size, so a varying source into a fixed
        // target is lossy even when short enough.
        Verdict padding = target.fixed() && !(source.fixed() && target.size() != null
                && target.size().equals(source.size()))
                ? Verdict.lossy("shorter values are padded with zero bytes") : Verdict.EXACT;
        return length.and(padding);
    }

    private static Verdict bitString(LogicalType target, LogicalType source) {
        // Both sides must be fixed at the same width; anything else is narrowed.
        if (target.fixed()) {
            // The width must match exactly; a shorter bit string is refused, not padded.
            return source.fixed() && target.size() != null && target.size().equals(source.size()) ? Verdict.EXACT
                    : Verdict.narrowed("only bit strings of exactly " + target.size() + " bits are kept");
        }
        // A varying target behaves like a length limit in bits.
        return target.size() == null || source.size() != null && source.size() <= target.size() ? Verdict.EXACT
                : Verdict.narrowed("bit strings longer than " + target.size() + " bits are refused");
    }

    /** Values kept in their text form: exact when the longest text always fits. */
    private static Verdict asText(LogicalType target, LogicalType source) {
        // Each known source kind is given its longest text; these texts use ASCII only, so the
        // lengths are passed as byte counts and no four-byte scaling applies.
        Verdict fits = switch (source.kind()) {
            case UUID -> length(target, UUID_TEXT, true, "text");
            case IP_ADDRESS -> length(target, IP_TEXT, true, "address text");
            case BIT_STRING -> length(target, source.size(), true, "bit string text");
            // Six fractional digits give 8 + 7 + 9 = 24 characters.
            case TIME_TZ -> length(target, TimeWithOffset.textWidth(source.size()), true, "time text");
            // Enum labels are measured in the source's own unit.
            case ENUM -> length(target, source.longestLabel(), source.bytes(), "label text");
            // Set text is counted in characters, so a byte-limited target needs four bytes each.
            case SET -> length(target, setWidth(source), false, "label text");
            // These texts have no bound, so only a target with no length limit is exact.
            case JSON, XML, JSON_PATH, SEARCH_VECTOR, SEARCH_QUERY -> length(target, null, false, "text");
            // Other kinds have no canonical text here and end up lossy below.
            default -> null;
        };
        if (fits == null) {
            // Bytes need to decode as text, so some are refused.
            return source.kind() == Kind.BINARY
                    ? Verdict.lossy("bytes that are not valid text are refused")
                    : Verdict.lossy(source.kind() + " values are kept only as text");
        }
        // Labels may collide on a target that compares text loosely, so exactness also applies to
        // them.
        if (source.kind() == Kind.ENUM || source.kind() == Kind.SET) {
            fits = fits.and(exactness(target, source));
        }
        return fits;
    }

    /** The longest text of a set value: every label, separated by commas. */
    private static int setWidth(LogicalType type) {
        // Sums the labels' code points and adds one comma between each pair: labels a, bc and d
        // give 4 + 2 = 6 for "a,bc,d"; no labels give 0.
        return type.labels().stream().mapToInt(label -> label.codePointCount(0, label.length())).sum()
                + Math.max(type.labels().size() - 1, 0);
    }

    private static Verdict labels(LogicalType target, LogicalType source) {
        // Collects source labels the target lacks, in source order.
        List<String> missing = new ArrayList<>();
        for (String label : source.labels()) {
            if (!target.labels().contains(label)) {
                missing.add(label);
            }
        }
        // Missing labels are a narrowing: values using them are refused, the others kept.
        Verdict kept = missing.isEmpty() ? Verdict.EXACT
                : Verdict.narrowed("the labels " + missing + " are missing on the target");
        return kept.and(exactness(target, source));
    }

    // ─── time ──────────────────────────────────────────────────────────

    private static int digitsOf(LogicalType type) {
        // Unstated fractional digits count as nine, nanoseconds.
        return type.size() == null ? MAX_DIGITS : type.size();
    }

    private static Verdict digits(LogicalType target, LogicalType source) {
        // TIMESTAMP(3) from an unsized timestamp compares 3 with 9, so it narrows.
        return digitsOf(target) >= digitsOf(source) ? Verdict.EXACT
                : Verdict.narrowed("fractional seconds are rounded to " + digitsOf(target) + " digits");
    }

    private static Verdict offset(LogicalType target, LogicalType source) {
        // Only a TIMESTAMP_TZ source that keeps per-value offsets loses them, and only into a
        // target that does not.
        return source.kind() == Kind.TIMESTAMP_TZ && source.offset() && !target.offset()
                ? Verdict.lossy("each value's own time zone offset is not kept") : Verdict.EXACT;
    }

    private static Verdict asTemporal(LogicalType target, LogicalType source) {
        Kind to = target.kind();
        Kind from = source.kind();
        // Text converts only when it parses as the target kind.
        if (from == Kind.TEXT) {
            return Verdict.lossy("only text that is a valid " + to + " value is kept");
        }
        return switch (from) {
            // A date becomes midnight exactly in a plain timestamp; in a zoned one the date's
            // meaning shifts, so it is lossy.
            case DATE -> to == Kind.TIMESTAMP ? Verdict.EXACT
                    : to == Kind.TIMESTAMP_TZ ? Verdict.lossy("dates are stored as midnight in a time zone")
                    : none(target, source);
            // Dropping the time of day is treated as a narrowing; into TIMESTAMP_TZ the fractional
            // digits are compared as well.
            case TIMESTAMP -> to == Kind.DATE ? Verdict.narrowed("the time of day is dropped")
                    : to == Kind.TIMESTAMP_TZ ? Verdict.lossy("local times are stored in a time zone")
                    .and(digits(target, source)) : none(target, source);
            // The message depends on whether the source keeps per-value offsets; either way the
            // digits are also compared.
            case TIMESTAMP_TZ -> to == Kind.TIMESTAMP ? Verdict.lossy(source.offset()
                    ? "each value's own time zone offset is not kept" : "values are kept as UTC times without a zone")
                    .and(digits(target, source))
                    : to == Kind.DATE ? Verdict.lossy("the time of day and the time zone are dropped")
                    : none(target, source);
            case TIME -> switch (to) {
                // TIMESTAMP targets do not get a digits check here.
                case TIME_TZ -> Verdict.lossy("times are given a time zone offset").and(digits(target, source));
                case TIMESTAMP, TIMESTAMP_TZ -> Verdict.lossy("times are stored on a date");
                // A time of day never exceeds 24 hours (PostgreSQL allows 24:00:00 itself).
                case DURATION, INTERVAL -> elapsedBound(target, Duration.ofDays(1)).and(digits(target, source))
                        .and(secondsField(target));
                // A time has no conversion to a date.
                default -> none(target, source);
            };
            // The offset is dropped and the fractional digits are compared.
            case TIME_TZ -> to == Kind.TIME ? Verdict.lossy("the time zone offset is not kept")
                    .and(digits(target, source)) : none(target, source);
            // A duration into a time keeps only 0 to 24 hours, so it is lossy.
            case DURATION -> to == Kind.INTERVAL ? interval(target, source) : to == Kind.TIME
                    ? Verdict.lossy("only durations from 0 to 24 hours are kept") : none(target, source);
            // Intervals convert to durations through the same field and bound rules.
            case INTERVAL -> to == Kind.DURATION ? interval(target, source) : none(target, source);
            default -> none(target, source);
        };
    }

    /**
     * The longest source is given as a Duration: one day is 86,400 seconds, so a target bounded at
     * 3,599 seconds narrows.
     */
    private static Verdict elapsedBound(LogicalType target, Duration longest) {
        return target.maxAbsSeconds() == null || longest.getSeconds() <= target.maxAbsSeconds() ? Verdict.EXACT
                : Verdict.narrowed("durations beyond " + target.maxAbsSeconds() + " seconds are refused");
    }

    private static Verdict secondsField(LogicalType target) {
        // A time needs a target down to seconds; INTERVAL DAY TO MINUTE drops the seconds.
        return limits(target).smallest() == IntervalLimits.Unit.SECOND ? Verdict.EXACT
                : Verdict.narrowed("units below " + limits(target).smallest() + " are dropped");
    }

    /** The fields a DURATION or INTERVAL carries; unstated limits mean all of its fields. */
    private static IntervalLimits limits(LogicalType type) {
        // Stated limits win over the kind's defaults.
        if (type.intervalLimits() != null) {
            return type.intervalLimits();
        }
        // A DURATION defaults to DAY TO SECOND and an INTERVAL to YEAR TO SECOND.
        return type.kind() == Kind.DURATION
                ? new IntervalLimits(IntervalLimits.Unit.DAY, IntervalLimits.Unit.SECOND)
                : new IntervalLimits(IntervalLimits.Unit.YEAR, IntervalLimits.Unit.SECOND);
    }

    private static Verdict interval(LogicalType target, LogicalType source) {
        IntervalLimits to = limits(target);
        IntervalLimits from = limits(source);
        Verdict fields = Verdict.EXACT;
        // A source carries months unless its limits are days-only, and a day-time part unless
        // months-only.
        boolean sourceMonths = !from.daysOnly();
        boolean sourceDayTime = !from.monthsOnly();
        // Only the first failing field rule is reported, in this order.
        if (sourceMonths && to.daysOnly()) {
            fields = Verdict.narrowed("intervals with months or years are refused");
        }
        else if (sourceDayTime && to.monthsOnly()) {
            fields = Verdict.narrowed("intervals with days or a time are refused");
        }
        else if (from.smallest().compareTo(to.smallest()) > 0) {
            fields = Verdict.narrowed("units below " + to.smallest() + " are dropped");
        }
        // Fractional digits matter only when both sides reach seconds.
        Verdict digits = to.smallest() == IntervalLimits.Unit.SECOND && from.smallest() == IntervalLimits.Unit.SECOND
                ? digits(target, source) : Verdict.EXACT;
        // Exact when the target is unbounded, or when the source is bounded no higher.
        Verdict bound = target.maxAbsSeconds() == null
                || source.maxAbsSeconds() != null && source.maxAbsSeconds() <= target.maxAbsSeconds()
                ? Verdict.EXACT
                : Verdict.narrowed("durations beyond " + target.maxAbsSeconds() + " seconds are refused");
        // Field, digit and bound losses are combined.
        return fields.and(digits).and(bound);
    }

    // ─── other kinds ───────────────────────────────────────────────────

    private static Verdict ip(LogicalType target, LogicalType source) {
        // A null storage is treated as a plain address on both sides.
        IpAddress.Storage to = target.ipStorage() == null ? IpAddress.Storage.ADDRESS : target.ipStorage();
        IpAddress.Storage from = source.ipStorage() == null ? IpAddress.Storage.ADDRESS : source.ipStorage();
        // An ADDRESS target takes every storage form.
        if (to == from || to == IpAddress.Storage.ADDRESS) {
            return Verdict.EXACT;
        }
        return switch (to) {
            // A host address converts to a network, but an ADDRESS value may have bits after its
            // prefix; host storages convert exactly.
            case NETWORK -> from == IpAddress.Storage.ADDRESS
                    ? Verdict.narrowed("addresses with bits set beyond their prefix are refused") : Verdict.EXACT;
            case IPV4_HOST -> Verdict.narrowed("only IPv4 host addresses are kept");
            case IPV6_HOST -> Verdict.narrowed("only IPv6 host addresses are kept");
            // Required for the exhaustive switch; ADDRESS already returned above.
            case ADDRESS -> Verdict.EXACT;
        };
    }

    private static Verdict vector(VectorSpec target, VectorSpec source) {
        // A target without a spec takes any vector.
        if (target == null) {
            return Verdict.EXACT;
        }
        if (source == null) {
            return Verdict.narrowed("only vectors of the target's shape are kept");
        }
        // A dense/sparse change returns at once; dimensions and format are not checked then.
        if (target.sparse() != source.sparse()) {
            return Verdict.lossy(source.sparse() ? "sparse vectors are stored dense" : "dense vectors are stored sparse");
        }
        // A target with no dimension count takes any; otherwise the counts must be equal.
        Verdict dimensions = target.dimensions() == null || target.dimensions().equals(source.dimensions())
                ? Verdict.EXACT : Verdict.narrowed("only vectors of " + target.dimensions() + " dimensions are kept");
        // A different element format converts values, so it is lossy rather than narrowing.
        Verdict format = target.format() == null || target.format() == source.format() ? Verdict.EXACT
                : Verdict.lossy("vector elements are converted to " + target.format());
        return dimensions.and(format);
    }

    private static Verdict range(RangeSpec target, RangeSpec source) {
        // Both null fits; only one null means different range types.
        if (target == null || source == null) {
            return target == source ? Verdict.EXACT : Verdict.none("the range types differ");
        }
        // Custom range types fit only an equal spec.
        if (target.custom() || source.custom()) {
            return target.equals(source) ? Verdict.EXACT : Verdict.none("a custom range type only holds itself");
        }
        // Element widening table: INT32 into INT64 or DECIMAL and INT64 into DECIMAL or DATE into
        // TIMESTAMP are exact, INT64 into INT32 narrows, and null means no conversion.
        Verdict element = target.element() == source.element() ? Verdict.EXACT
                : switch (source.element()) {
                    case INT32 -> target.element() == RangeSpec.Element.INT64
                            || target.element() == RangeSpec.Element.DECIMAL ? Verdict.EXACT : null;
                    case INT64 -> target.element() == RangeSpec.Element.DECIMAL ? Verdict.EXACT
                            : target.element() == RangeSpec.Element.INT32
                            ? Verdict.narrowed("bounds beyond 32-bit integers are refused") : null;
                    case DATE -> target.element() == RangeSpec.Element.TIMESTAMP ? Verdict.EXACT : null;
                    default -> null;
                };
        if (element == null) {
            return Verdict.none("ranges of " + source.element() + " cannot be stored as ranges of " + target.element());
        }
        // A multirange into a single range keeps only values with at most one span.
        Verdict multiple = source.multiple() && !target.multiple()
                ? Verdict.narrowed("multiranges with more than one range are refused") : Verdict.EXACT;
        return element.and(multiple);
    }

    private static Verdict geometry(GeometrySpec target, GeometrySpec source) {
        // Both null fits; one null means different geometry types.
        if (target == null || source == null) {
            return target == source ? Verdict.EXACT : Verdict.none("the geometry types differ");
        }
        // A WKB target named GEOMETRY takes any WKB source shape.
        boolean anyShape = target.shape() != null && target.shape().wkb()
                && "GEOMETRY".equals(target.shape().name()) && source.shape() != null && source.shape().wkb();
        if (target.shape() != source.shape() && !anyShape) {
            return Verdict.none(source.shape() + " values cannot be stored as " + target.shape());
        }
        // A target with a stated SRID keeps only values with that SRID.
        Verdict srid = target.srid() == null || target.srid().equals(source.srid()) ? Verdict.EXACT
                : Verdict.narrowed("only values with SRID " + target.srid() + " are kept");
        // The same registry fits, as does SRID 0 on both sides.
        Verdict registry = target.registry() == source.registry()
                || Long.valueOf(0).equals(source.srid()) && Long.valueOf(0).equals(target.srid())
                ? Verdict.EXACT : Verdict.lossy("spatial reference systems are read from another registry");
        return srid.and(registry);
    }

    private static Verdict array(ArrayElement target, ArrayElement source) {
        // Equal elements fit; both null also lands here.
        if (target == source) {
            return Verdict.EXACT;
        }
        // Only integer elements convert between each other; non-integer elements get width 0, so
        // no fit.
        int to = integerWidth(target);
        int from = integerWidth(source);
        if (to == 0 || from == 0) {
            return Verdict.none("arrays of " + source + " cannot be stored as arrays of " + target);
        }
        // Distinct integer elements never share a width, so INT16 into INT32 is exact and INT64
        // into INT32 narrows.
        return to > from ? Verdict.EXACT : Verdict.narrowed("arrays with elements beyond " + target + " are refused");
    }

    /**
     * Bit width of an integer element, or 0 for null and other elements.
     */
    private static int integerWidth(ArrayElement element) {
        if (element == null) {
            return 0;
        }
        return switch (element) {
            case INT16 -> 16;
            case INT32 -> 32;
            case INT64 -> 64;
            default -> 0;
        };
    }

    /**
     * A collection value carries its own collection type, so only the same spec keeps it as it is;
     * a wider limit converts it, and anything else cannot hold it.
     */
    private static Verdict collection(CollectionSpec target, CollectionSpec source) {
        // Both null fits; only one null means different collection types.
        if (target == null || source == null) {
            return target == source ? Verdict.EXACT : Verdict.none("the collection types differ");
        }
        if (target.equals(source)) {
            return Verdict.EXACT;
        }
        // Form, element and length unit must match before limits are compared.
        if (target.form() != source.form() || target.element() != source.element()
                || target.lengthUnit() != source.lengthUnit()) {
            return Verdict.none("collections of " + source.form() + " " + source.element()
                    + " cannot be stored as " + target.form() + " " + target.element());
        }
        // Every limit must be at least the source's; precision compares integer digits, so
        // NUMBER(10,2) against NUMBER(8,0) gives 8 ≥ 8.
        boolean wider = atLeast(target.maxElements(), source.maxElements())
                && atLeast(target.textLength(), source.textLength())
                && atLeast(target.scale(), source.scale())
                && (target.precision() == null || source.precision() != null
                && target.precision() - orZero(target.scale()) >= source.precision() - orZero(source.scale()));
        // Even a wider type converts the value into another collection type, so it is lossy, not
        // exact.
        return wider ? Verdict.lossy("the collection is converted to a wider collection type")
                : Verdict.narrowed("collection elements beyond the target's limits are refused");
    }

    /** Whether a limit (null: none) is at least another. */
    private static boolean atLeast(Integer limit, Integer other) {
        // A null limit is unlimited; a limited one against an unlimited other fails.
        return limit == null || other != null && limit >= other;
    }

    /**
     * Missing precision parts count as 0.
     */
    private static int orZero(Integer number) {
        return number == null ? 0 : number;
    }

    private static Verdict record(LogicalType target, LogicalType source) {
        // Records with a different field count never match.
        if (target.size() != null && source.size() != null && !target.size().equals(source.size())) {
            // Differing stated field counts mean no fit.
            return Verdict.none("the records have " + source.size() + " and " + target.size() + " fields");
        }
        // Without field lists, an equal native type name (case-insensitive) fits; otherwise fields
        // are paired blindly.
        if (target.recordSpec() == null || source.recordSpec() == null) {
            return target.nativeType() != null && target.nativeType().equalsIgnoreCase(source.nativeType())
                    ? Verdict.EXACT : Verdict.lossy("record fields are matched by position");
        }
        // Iterates the source's fields and pairs each with the target field at the same index.
        Verdict all = Verdict.EXACT;
        List<RecordSpec.Field> to = target.recordSpec().fields();
        List<RecordSpec.Field> from = source.recordSpec().fields();
        for (int i = 0; i < from.size(); i++) {
            // Fields are paired by position, and the names must agree.
            if (!to.get(i).name().equals(from.get(i).name())) {
                // Field names compare case-sensitively; the first mismatch ends the check.
                return Verdict.none("record field " + (i + 1) + " is " + from.get(i).name() + " on the source and "
                        + to.get(i).name() + " on the target");
            }
            // Each field pair is assessed like two whole types, so nested records recurse.
            Verdict field = assess(to.get(i).type(), from.get(i).type());
            if (field.fit().level() != Fit.Level.EXACT) {
                // The reason is prefixed with the field name, keeping its level and narrowing
                // flag.
                field = new Verdict(new Fit(field.fit().level(), "field " + from.get(i).name() + ": "
                        + field.fit().reason()), field.narrowing());
            }
            // Fields fold together: the result narrows only if every lossy field narrows.
            all = all.and(field);
        }
        return all;
    }

    // ─── value checks ──────────────────────────────────────────────────

    static boolean holdsBits(LogicalType type, BitString value) {
        // The width is the number of bit digits.
        int width = value.digits().length();
        // A fixed bit string needs its exact width; other types use size as a maximum.
        if (type.kind() == Kind.BIT_STRING && type.fixed()) {
            return type.size() != null && width == type.size();
        }
        return type.size() == null || width <= type.size();
    }

    static boolean holdsElapsed(LogicalType type, Duration value) {
        // An INTERVAL target checks the duration as an interval with no months or days.
        if (type.kind() == Kind.INTERVAL) {
            return holdsInterval(type, new IntervalValue.Finite(0, 0, value));
        }
        // The sign does not matter for the bound or for the fraction.
        Duration magnitude = value.abs();
        if (type.maxAbsSeconds() != null && magnitude.getSeconds() > type.maxAbsSeconds()) {
            return false;
        }
        // The fraction must fit the type's digits, nine when unstated.
        return fractionFits(magnitude, digitsOf(type));
    }

    static boolean holdsInterval(LogicalType type, IntervalValue value) {
        // An infinite interval fits only an INTERVAL with neither a bound nor stated limits.
        if (!(value instanceof IntervalValue.Finite finite)) {
            // Only an unbounded INTERVAL has room for infinity.
            return type.kind() == Kind.INTERVAL && type.maxAbsSeconds() == null && type.intervalLimits() == null;
        }
        IntervalLimits limits = limits(type);
        // Months fail on days-only types; with YEAR as smallest unit only whole years pass, so 18
        // months leave 6 and fail.
        if (finite.months() != 0 && (limits.daysOnly()
                || limits.smallest() == IntervalLimits.Unit.YEAR && finite.months() % 12 != 0)) {
            return false;
        }
        Duration elapsed = finite.elapsed();
        // A months-only type refuses any days or time.
        if ((finite.days() != 0 || !elapsed.isZero()) && limits.monthsOnly()) {
            return false;
        }
        // A months-only interval with a precision holds that many digits of years (Oracle's
        // INTERVAL YEAR(p) TO MONTH): at most 10^p * 12 - 1 months either way.
        if (limits.monthsOnly() && type.precision() != null
                && Math.abs(finite.months()) > Math.pow(10, type.precision()) * 12 - 1) {
            // With precision 2 the limit is 1,199 months, so 1,200 months (100 years) is refused.
            return false;
        }
        // Days and time are summed before taking the magnitude, so 1 day and -1 hour count as 23
        // hours.
        Duration dayTime = elapsed.plusDays(finite.days()).abs();
        if (type.maxAbsSeconds() != null && dayTime.getSeconds() > type.maxAbsSeconds()) {
            return false;
        }
        // Only the time part, without days, decides the finest unit.
        Duration magnitude = elapsed.abs();
        return switch (limits.smallest()) {
            // A smallest unit of a day or more allows no time part.
            case YEAR, MONTH, DAY -> elapsed.isZero();
            case HOUR -> magnitude.toNanos() % Duration.ofHours(1).toNanos() == 0;
            case MINUTE -> magnitude.toNanos() % Duration.ofMinutes(1).toNanos() == 0;
            // Seconds allow a fraction up to the type's digits.
            case SECOND -> fractionFits(magnitude, digitsOf(type));
        };
    }

    /** Whether the nanoseconds of a non-negative duration need no more than the given digits. */
    private static boolean fractionFits(Duration magnitude, int digits) {
        // Nine or more digits hold every nanosecond.
        if (digits >= MAX_DIGITS) {
            return true;
        }
        // Negative digits count as 0; 3 digits give a unit of 10^6 nanoseconds.
        long unit = BigInteger.TEN.pow(MAX_DIGITS - Math.max(digits, 0)).longValueExact();
        // getNano is the part of a second, so 1.5 s passes at one digit (500,000,000 % 10^8 = 0)
        // and fails at zero digits.
        return magnitude.getNano() % unit == 0;
    }

    static boolean holdsIp(LogicalType type, IpAddress value) {
        // A non-IP target stores the literal as text, so only its length matters.
        String literal = value.literal();
        if (type.kind() != Kind.IP_ADDRESS) {
            return type.size() == null || literal.length() <= type.size();
        }
        IpAddress.Storage storage = type.ipStorage() == null ? IpAddress.Storage.ADDRESS : type.ipStorage();
        String host = value.hostText();
        // A colon in the host text marks IPv6.
        boolean v6 = host.indexOf(':') >= 0;
        int slash = literal.indexOf('/');
        int width = v6 ? 128 : 32;
        // Without a slash, the prefix is the full width, a host address.
        int prefix = slash < 0 ? width : Integer.parseInt(literal.substring(slash + 1));
        return switch (storage) {
            case ADDRESS -> true;
            case IPV4_HOST -> !v6 && prefix == width;
            case IPV6_HOST -> v6 && prefix == width;
            // A network needs every bit after its prefix to be zero.
            case NETWORK -> hostBitsClear(host, v6, prefix);
        };
    }

    /** A network address has no bits set after its prefix. */
    private static boolean hostBitsClear(String host, boolean v6, int prefix) {
        byte[] address;
        try {
            // A literal address is parsed without any name lookup.
            address = InetAddress.getByName(host).getAddress();
        }
        catch (UnknownHostException e) {
            // A host that does not parse is not a valid network.
            return false;
        }
        // Restoring the sixteen bytes keeps the prefix counted against 128 bits.
        if (v6 && address.length == 4) {
            // Java turns IPv4-mapped IPv6 text into an IPv4 address; put the ::ffff: prefix back.
            byte[] mapped = new byte[16];
            mapped[10] = (byte) 0xff;
            mapped[11] = (byte) 0xff;
            System.arraycopy(address, 0, mapped, 12, 4);
            address = mapped;
        }
        // Sign 1 reads the bytes as an unsigned number.
        BigInteger bits = new BigInteger(1, address);
        int width = address.length * 8;
        return prefix >= width || bits.getLowestSetBit() < 0 || bits.getLowestSetBit() >= width - prefix;
    }

    // ─── describe ──────────────────────────────────────────────────────

    static String describe(LogicalType type) {
        // Details are collected per kind and joined at the end.
        List<String> details = new ArrayList<>();
        switch (type.kind()) {
            case INTEGER -> {
                // An unstated integer width is shown as 64 bits, matching maximum.
                details.add((type.size() == null ? 64 : type.size()) + " bits");
                if (type.unsigned()) {
                    details.add("unsigned");
                }
            }
            case DECIMAL -> {
                if (type.precision() != null || type.scale() != null) {
                    // A missing half is shown as "*", so a decimal with only a scale of 2 reads
                    // "*, 2".
                    details.add(type.precision() == null ? "*" : type.precision().toString());
                    details.add(type.scale() == null ? "*" : type.scale().toString());
                }
                if (type.unsigned()) {
                    details.add("unsigned");
                }
            }
            case FLOAT -> {
                details.add((type.size() == null ? 53 : type.size()) + " bits");
                if (type.unsigned()) {
                    details.add("unsigned");
                }
            }
            case TEXT, BINARY, BIT_STRING -> {
                if (type.size() != null) {
                    // Text shows "bytes" only when counted in bytes; binary sizes have no unit.
                    details.add(type.size() + (type.kind() == Kind.TEXT && type.bytes() ? " bytes"
                            : type.kind() == Kind.BIT_STRING ? " bits" : ""));
                }
                if (type.fixed()) {
                    details.add("fixed");
                }
                if (type.large()) {
                    details.add("large");
                }
                if (Boolean.FALSE.equals(type.exact())) {
                    details.add("inexact");
                }
            }
            case TIME, TIME_TZ, TIMESTAMP, TIMESTAMP_TZ -> {
                if (type.size() != null) {
                    details.add(type.size().toString());
                }
                if (type.offset()) {
                    details.add("offset");
                }
            }
            case DURATION, INTERVAL -> {
                if (type.intervalLimits() != null) {
                    IntervalLimits limits = type.intervalLimits();
                    // A single unit prints once, otherwise "DAY TO SECOND".
                    details.add(limits.largest() == limits.smallest() ? limits.largest().name()
                            : limits.largest() + " TO " + limits.smallest());
                }
                if (type.size() != null) {
                    details.add(type.size().toString());
                }
            }
            // Labels are quoted, with embedded quotes doubled: it's becomes 'it''s'.
            case ENUM, SET -> details.add(type.labels().stream()
                    .map(label -> "'" + label.replace("'", "''") + "'").collect(Collectors.joining(", ")));
            case IP_ADDRESS -> {
                if (type.ipStorage() != null) {
                    details.add(type.ipStorage().name());
                }
            }
            case XML -> {
                if (type.xmlScope() != null) {
                    details.add(type.xmlScope().name());
                }
            }
            case VECTOR -> {
                VectorSpec spec = type.vectorSpec();
                if (spec != null) {
                    details.add(spec.dimensions() == null ? "*" : spec.dimensions().toString());
                    details.add(spec.format() == null ? "*" : spec.format().toString());
                    if (spec.sparse()) {
                        details.add("sparse");
                    }
                }
            }
            case RANGE -> {
                RangeSpec spec = type.rangeSpec();
                if (spec != null) {
                    details.add(String.valueOf(spec.element()));
                    if (spec.multiple()) {
                        details.add("multiple");
                    }
                }
            }
            case GEOMETRY -> {
                GeometrySpec spec = type.geometrySpec();
                if (spec != null) {
                    details.add(String.valueOf(spec.shape()));
                    if (spec.srid() != null) {
                        details.add("SRID " + spec.srid());
                    }
                }
            }
            case CATALOG -> details.add(String.valueOf(type.catalogType()));
            case ARRAY -> details.add(String.valueOf(type.arrayElement()));
            case COLLECTION -> {
                CollectionSpec spec = type.collectionSpec();
                if (spec != null) {
                    details.add(spec.form() + " of " + spec.element());
                    if (spec.maxElements() != null) {
                        details.add(spec.maxElements() + " elements");
                    }
                }
            }
            case RECORD -> {
                if (type.recordSpec() != null) {
                    details.add(type.recordSpec().fields().stream().map(RecordSpec.Field::name)
                            .collect(Collectors.joining(", ")));
                }
                else if (type.size() != null) {
                    details.add(type.size() + " fields");
                }
            }
            case UNSUPPORTED -> {
                if (type.nativeType() != null) {
                    details.add(type.nativeType());
                }
            }
            default -> {
            }
        }
        // A 32-bit unsigned integer reads "INTEGER(32 bits, unsigned)"; a kind with no details is
        // its bare name.
        return details.isEmpty() ? type.kind().name() : type.kind() + "(" + String.join(", ", details) + ")";
    }

    private static String name(LogicalType type) {
        // Messages prefer the native type; otherwise the kind in lower case.
        return type.nativeType() == null ? type.kind().name().toLowerCase(Locale.ROOT) : type.nativeType();
    }
}
