package com.torneren.tdp.dbmodel.types;

import java.math.BigInteger;
import java.time.Duration;
import java.util.List;

/**
 * A column's portable type: the kind of value it holds and the limits it puts on those values,
 * independent of any engine's spelling. {@code nativeType} is the declaration it was derived from
 * (may be null).
 *
 * <p>Meaning of the common attributes by kind: {@code size} is the bit count of INTEGER and FLOAT,
 * the length of TEXT and BINARY (bytes when {@code bytes} is set, otherwise characters), the width
 * of BIT_STRING, the fractional second digits of TIME, TIME_TZ, TIMESTAMP, TIMESTAMP_TZ, DURATION
 * and INTERVAL, and the field count of RECORD. {@code precision} and {@code scale} belong to
 * DECIMAL (a null scale means an unconstrained number). {@code fixed} marks blank-padded text and
 * fixed-length binary or bit strings, {@code large} LOB storage, {@code offset} a TIMESTAMP_TZ that
 * keeps each value's own offset. {@code exact} tells whether text compares every character exactly
 * (null: not known). {@code maxAbsSeconds} bounds the whole seconds of a DURATION or INTERVAL, the
 * fraction coming on top, so 838:59:59.999999 fits MariaDB's time(6) (null: no bound).
 */
public record LogicalType(Kind kind, Integer size, Integer precision, Integer scale, boolean unsigned,
        boolean fixed, boolean large, boolean bytes, boolean offset, Boolean exact, List<String> labels,
        String nativeType, VectorSpec vectorSpec, RangeSpec rangeSpec, GeometrySpec geometrySpec,
        CatalogType catalogType, ArrayElement arrayElement, CollectionSpec collectionSpec, RecordSpec recordSpec,
        IntervalLimits intervalLimits, Long maxAbsSeconds, IpAddress.Storage ipStorage, XmlScope xmlScope) {

    /** Portable value kinds. Dialects switch over all of them without a default. */
    public enum Kind {
        BOOLEAN, INTEGER, DECIMAL, FLOAT, TEXT, BINARY, BIT_STRING, DATE, TIME, TIME_TZ, TIMESTAMP,
        TIMESTAMP_TZ, DURATION, INTERVAL, UUID, JSON, XML, ENUM, SET, IP_ADDRESS, VECTOR, RANGE, GEOMETRY,
        TOPOLOGY, CATALOG, ARRAY, COLLECTION, RECORD, VARIANT, VARIANT_SET, SEARCH_VECTOR, SEARCH_QUERY,
        JSON_PATH, UNSUPPORTED
    }

    /** Whether an XML column holds only well-formed documents or also content fragments. */
    public enum XmlScope {
        DOCUMENT, CONTENT
    }

    public LogicalType {
        if (kind == null) {
            throw new IllegalArgumentException("A logical type needs a kind");
        }
        labels = labels == null ? List.of() : List.copyOf(labels);
    }

    /** A type without specs, as dialects build for text and enumeration columns. */
    public LogicalType(Kind kind, Integer size, Integer precision, Integer scale, boolean unsigned, boolean fixed,
            boolean large, boolean bytes, boolean offset, Boolean exact, List<String> labels, String nativeType) {
        this(kind, size, precision, scale, unsigned, fixed, large, bytes, offset, exact, labels, nativeType,
                null, null, null, null, null, null, null, null, null, null, null);
    }

    // ─── Factories ─────────────────────────────────────────────────────

    public static LogicalType of(Kind kind, String nativeType) {
        return new LogicalType(kind, null, null, null, false, false, false, false, false, null, null, nativeType);
    }

    public static LogicalType bool(String nativeType) {
        return of(Kind.BOOLEAN, nativeType);
    }

    /** A two's complement integer of the given bit count. */
    public static LogicalType integer(int bits, boolean unsigned, String nativeType) {
        if (bits < 1) {
            throw new IllegalArgumentException("An integer needs at least one bit");
        }
        return new LogicalType(Kind.INTEGER, bits, null, null, unsigned, false, false, false, false, null, null,
                nativeType);
    }

    /** A decimal number; a null scale means any number the engine can store. */
    public static LogicalType decimal(Integer precision, Integer scale, String nativeType) {
        return decimal(precision, scale, false, nativeType);
    }

    public static LogicalType decimal(Integer precision, Integer scale, boolean unsigned, String nativeType) {
        if (precision != null && precision < 1) {
            throw new IllegalArgumentException("A decimal precision must be positive");
        }
        return new LogicalType(Kind.DECIMAL, null, precision, scale, unsigned, false, false, false, false, null,
                null, nativeType);
    }

    /** A binary floating point number; 24 bits or fewer is single precision. */
    public static LogicalType floating(int bits, String nativeType) {
        return floating(bits, false, nativeType);
    }

    public static LogicalType floating(int bits, boolean unsigned, String nativeType) {
        return new LogicalType(Kind.FLOAT, bits, null, null, unsigned, false, false, false, false, null, null,
                nativeType);
    }

    public static LogicalType text(Integer length, boolean fixed, boolean large, boolean bytes, Boolean exact,
            String nativeType) {
        return new LogicalType(Kind.TEXT, length, null, null, false, fixed, large, bytes, false, exact, null,
                nativeType);
    }

    public static LogicalType binary(Integer length, boolean fixed, boolean large, String nativeType) {
        return new LogicalType(Kind.BINARY, length, null, null, false, fixed, large, true, false, null, null,
                nativeType);
    }

    public static LogicalType bits(Integer width, boolean fixed, String nativeType) {
        return new LogicalType(Kind.BIT_STRING, width, null, null, false, fixed, false, false, false, null, null,
                nativeType);
    }

    /** DATE, TIME, TIME_TZ, TIMESTAMP or TIMESTAMP_TZ with the given fractional second digits. */
    public static LogicalType temporal(Kind kind, Integer digits, String nativeType) {
        return new LogicalType(kind, digits, null, null, false, false, false, false, false, null, null, nativeType);
    }

    /** A timestamp with a time zone; {@code offset} tells whether each value keeps its own offset. */
    public static LogicalType timestampTz(int digits, boolean offset, String nativeType) {
        return new LogicalType(Kind.TIMESTAMP_TZ, digits, null, null, false, false, false, false, offset, null,
                null, nativeType);
    }

    /** A DURATION or INTERVAL with fractional digits, a bound on its absolute length and its fields. */
    public static LogicalType interval(Kind kind, Integer digits, Long maxAbsSeconds, IntervalLimits limits,
            String nativeType) {
        if (kind != Kind.DURATION && kind != Kind.INTERVAL) {
            throw new IllegalArgumentException("Only DURATION and INTERVAL have interval limits");
        }
        return new LogicalType(kind, digits, null, null, false, false, false, false, false, null, null, nativeType,
                null, null, null, null, null, null, null, limits, maxAbsSeconds, null, null);
    }

    public static LogicalType enumeration(List<String> labels, Boolean exact, String nativeType) {
        return new LogicalType(Kind.ENUM, null, null, null, false, false, false, false, false, exact, labels,
                nativeType);
    }

    public static LogicalType set(List<String> labels, Boolean exact, String nativeType) {
        return new LogicalType(Kind.SET, null, null, null, false, false, false, false, false, exact, labels,
                nativeType);
    }

    public static LogicalType ip(String nativeType, IpAddress.Storage storage) {
        return new LogicalType(Kind.IP_ADDRESS, null, null, null, false, false, false, false, false, null, null,
                nativeType, null, null, null, null, null, null, null, null, null, storage, null);
    }

    public static LogicalType xml(String nativeType, XmlScope scope) {
        return new LogicalType(Kind.XML, null, null, null, false, false, false, false, false, null, null,
                nativeType, null, null, null, null, null, null, null, null, null, null, scope);
    }

    public static LogicalType vector(VectorSpec spec, String nativeType) {
        return new LogicalType(Kind.VECTOR, null, null, null, false, false, false, false, false, null, null,
                nativeType, spec, null, null, null, null, null, null, null, null, null, null);
    }

    public static LogicalType geometry(GeometrySpec spec, String nativeType) {
        return new LogicalType(Kind.GEOMETRY, null, null, null, false, false, false, false, false, null, null,
                nativeType, null, null, spec, null, null, null, null, null, null, null, null);
    }

    public static LogicalType range(RangeSpec spec, String nativeType) {
        return new LogicalType(Kind.RANGE, null, null, null, false, false, false, false, false, null, null,
                nativeType, null, spec, null, null, null, null, null, null, null, null, null);
    }

    public static LogicalType array(ArrayElement element, String nativeType) {
        return new LogicalType(Kind.ARRAY, null, null, null, false, false, false, false, false, null, null,
                nativeType, null, null, null, null, element, null, null, null, null, null, null);
    }

    public static LogicalType catalog(CatalogType type, String nativeType) {
        return new LogicalType(Kind.CATALOG, null, null, null, false, false, false, false, false, null, null,
                nativeType, null, null, null, type, null, null, null, null, null, null, null);
    }

    /** A record whose size is its field count. */
    public static LogicalType recordWithFields(RecordSpec spec, String nativeType) {
        return new LogicalType(Kind.RECORD, spec.fields().size(), null, null, false, false, false, false, false,
                null, null, nativeType, null, null, null, null, null, null, spec, null, null, null, null);
    }

    public static LogicalType unsupported(String nativeType) {
        return of(Kind.UNSUPPORTED, nativeType);
    }

    public LogicalType withExact(Boolean exact) {
        return new LogicalType(kind, size, precision, scale, unsigned, fixed, large, bytes, offset, exact, labels,
                nativeType, vectorSpec, rangeSpec, geometrySpec, catalogType, arrayElement, collectionSpec, recordSpec,
                intervalLimits, maxAbsSeconds, ipStorage, xmlScope);
    }

    // ─── Derived facts ─────────────────────────────────────────────────

    /**
     * The smallest value of an INTEGER (from its bits and sign) or of a DECIMAL with a precision
     * (from its integer digits); null for every other type.
     */
    public BigInteger minimum() {
        return TypeFits.minimum(this);
    }

    /** The largest value of an INTEGER or of a DECIMAL with a precision; null otherwise. */
    public BigInteger maximum() {
        return TypeFits.maximum(this);
    }

    /** The decimal digits needed for every value of an INTEGER, such as 5 for a 16-bit integer. */
    public Integer digits() {
        return TypeFits.digits(this);
    }

    /** The length of the longest enumeration or set label in characters; 0 without labels. */
    public int longestLabel() {
        return labels.stream().mapToInt(label -> label.codePointCount(0, label.length())).max().orElse(0);
    }

    /**
     * How well this type, as a target, holds every value of the source type: EXACT keeps them all
     * unchanged, LOSSY keeps them with the named loss, NONE cannot hold them.
     */
    public Fit holds(LogicalType source) {
        return TypeFits.assess(this, source).fit();
    }

    /** Whether a bit string fits the width: exactly for fixed widths, at most for varying ones. */
    public boolean holdsBits(BitString value) {
        return TypeFits.holdsBits(this, value);
    }

    /** Whether an elapsed time is within the bound and fractional digits of this DURATION or INTERVAL. */
    public boolean holdsElapsed(Duration value) {
        return TypeFits.holdsElapsed(this, value);
    }

    /** Whether an interval value is within the fields, digits and bound of this type. */
    public boolean holdsInterval(IntervalValue value) {
        return TypeFits.holdsInterval(this, value);
    }

    /** Whether an IP address (with its prefix) can be stored as it is in this type. */
    public boolean holdsIp(IpAddress value) {
        return TypeFits.holdsIp(this, value);
    }

    /** A short readable form such as {@code TEXT(20)}, {@code DECIMAL(10,2)} or {@code INTEGER(32 bits)}. */
    public String describe() {
        return TypeFits.describe(this);
    }
}
