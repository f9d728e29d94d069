package com.torneren.tdp.dbmodel.types;

import java.util.List;
import java.util.Objects;

/**
 * An Oracle REF resolved to the row it points at: the object type, the object table and the
 * row's primary key, in key column order.
 */
public record CatalogObjectReference(QualifiedName objectType, QualifiedName table, List<KeyPart> key)
        implements CatalogValue {

    public CatalogObjectReference {
        Objects.requireNonNull(objectType, "objectType");
        Objects.requireNonNull(table, "table");
        key = List.copyOf(key);
    }

    @Override
    public CatalogType type() {
        return CatalogType.ORACLE_REF;
    }

    /** One primary key column: its name, value type and non-null value of that type. */
    public record KeyPart(String column, ValueType type, Object value) {
        public KeyPart {
            Objects.requireNonNull(column, "column");
            if (!supported(type)) {
                throw new IllegalArgumentException(type + " key columns are not supported");
            }
            if (value == null || !type.accepts(value)) {
                throw new IllegalArgumentException("Key column " + column + " needs a " + type + " value");
            }
        }

        /** Scalar value types with value equality, which a key lookup can bind and compare. */
        public static boolean supported(ValueType type) {
            return type != null && switch (type) {
                case BOOLEAN, INTEGER, DECIMAL, FLOAT, TEXT, BINARY, DATE, TIMESTAMP, TIMESTAMP_TZ, DURATION,
                     INTERVAL, UUID -> true;
                default -> false;
            };
        }
    }
}
