package com.torneren.tdp.dbmodel.types;

import java.math.BigDecimal;
import java.time.Duration;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.OffsetDateTime;
import java.util.List;
import java.util.UUID;

/**
 * The portable value vocabulary: the Java class every connector reads a column's values as and
 * binds them from. Each constant names the one class (or sealed family) its values have; null is a
 * value of every type.
 */
public enum ValueType {
    /** Boolean. */
    BOOLEAN,
    /** Long. */
    INTEGER,
    /** BigDecimal, or a NaN or infinite Double where the engine's numeric has them. */
    DECIMAL,
    /** Double. */
    FLOAT,
    /** String. */
    TEXT,
    /** byte[]. */
    BINARY,
    /** BitString. */
    BIT_STRING,
    /** LocalDate. */
    DATE,
    /** LocalTime. */
    TIME,
    /** TimeWithOffset. */
    TIME_TZ,
    /** LocalDateTime. */
    TIMESTAMP,
    /** OffsetDateTime. */
    TIMESTAMP_TZ,
    /** Duration. */
    DURATION,
    /** IntervalValue. */
    INTERVAL,
    /** UUID. */
    UUID,
    /** String holding JSON text. */
    JSON,
    /** String holding XML text. */
    XML,
    /** SetValue. */
    SET,
    /** IpAddress. */
    IP_ADDRESS,
    /** VectorValue. */
    VECTOR,
    /** RangeValue. */
    RANGE,
    /** SpatialValue. */
    GEOMETRY,
    /** TopologyValue. */
    TOPOLOGY,
    /** CatalogValue, or the driver's java.sql.Ref for an Oracle REF read as it is. */
    CATALOG,
    /** ArrayValue. */
    ARRAY,
    /** CollectionValue. */
    COLLECTION,
    /** RecordValue. */
    RECORD,
    /** VariantValue. */
    VARIANT,
    /** VariantValue with a data set. */
    VARIANT_SET,
    /** String holding a full-text document. */
    SEARCH_VECTOR,
    /** String holding a full-text query. */
    SEARCH_QUERY,
    /** String holding a JSON path. */
    JSON_PATH,
    /** Whatever the driver returns for a type without a portable form. */
    OTHER;

    /** The value type of a logical kind. Enumerations travel as their label text; unsupported types as OTHER. */
    public static ValueType of(LogicalType.Kind kind) {
        return switch (kind) {
            case ENUM -> TEXT;
            case UNSUPPORTED -> OTHER;
            default -> valueOf(kind.name());
        };
    }

    /** Whether a value, null included, already has this type's class. */
    public boolean accepts(Object value) {
        if (value == null) {
            return true;
        }
        return switch (this) {
            case BOOLEAN -> value instanceof Boolean;
            case INTEGER -> value instanceof Long;
            case DECIMAL -> value instanceof BigDecimal || value instanceof Double d && !Double.isFinite(d);
            case FLOAT -> value instanceof Double;
            case TEXT, JSON, XML, SEARCH_VECTOR, SEARCH_QUERY, JSON_PATH -> value instanceof String;
            case BINARY -> value instanceof byte[];
            case BIT_STRING -> value instanceof BitString;
            case DATE -> value instanceof LocalDate;
            case TIME -> value instanceof LocalTime;
            case TIME_TZ -> value instanceof TimeWithOffset;
            case TIMESTAMP -> value instanceof LocalDateTime;
            case TIMESTAMP_TZ -> value instanceof OffsetDateTime;
            case DURATION -> value instanceof Duration;
            case INTERVAL -> value instanceof IntervalValue;
            case UUID -> value instanceof UUID;
            case SET -> value instanceof SetValue;
            case IP_ADDRESS -> value instanceof IpAddress;
            case VECTOR -> value instanceof VectorValue;
            case RANGE -> value instanceof RangeValue;
            case GEOMETRY -> value instanceof SpatialValue;
            case TOPOLOGY -> value instanceof TopologyValue;
            case CATALOG -> value instanceof CatalogValue || value instanceof java.sql.Ref;
            case ARRAY -> value instanceof ArrayValue;
            case COLLECTION -> value instanceof CollectionValue;
            case RECORD -> value instanceof RecordValue;
            case VARIANT -> value instanceof VariantValue;
            case VARIANT_SET -> value instanceof VariantValue;
            case OTHER -> true;
        };
    }

    /**
     * The value converted to this type, as ValueConversion converts it without column limits, or
     * null when it has no form in this type. Text is parsed, so "042" fits INTEGER as 42.
     */
    public Object fit(Object value) {
        if (accepts(value)) {
            return value;
        }
        try {
            return ValueConversion.convert(value, new ValueConversion.Target(name(), this, null, null, null));
        } catch (ConversionException e) {
            return null;
        }
    }

    /**
     * Whether the keys at one position of a key set are compared as whole numbers against a TEXT
     * column: the column is TEXT and at least one key is a Long (a number key from an integer
     * parent). The decision is made once for all tuples; callers then require Long or null keys.
     */
    public static boolean textAsNumber(ValueType type, List<Object[]> tuples, int position) {
        if (type != TEXT) {
            return false;
        }
        for (Object[] tuple : tuples) {
            if (tuple[position] instanceof Long) {
                return true;
            }
        }
        return false;
    }
}
