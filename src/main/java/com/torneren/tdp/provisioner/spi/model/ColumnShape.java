package com.torneren.tdp.provisioner.spi.model;

import com.torneren.tdp.dbmodel.schema.ColumnModel;
import com.torneren.tdp.dbmodel.schema.Nullability;
import com.torneren.tdp.dbmodel.types.Generation;
import com.torneren.tdp.dbmodel.types.LogicalType;
import com.torneren.tdp.dbmodel.types.ValueConversion;
import com.torneren.tdp.dbmodel.types.ValueType;

import java.util.Objects;

/**
 * One column. Some facts are universal; the rest are optional.
 *
 * <p>{@code nullable} is a known nullability: {@link #fromCatalog} rejects a
 * catalog column whose nullability is unknown.
 *
 * <p>Two type words exist at once. {@code type} is the portable value vocabulary;
 * {@code logical} is the catalog's own type.
 */
public record ColumnShape(
        String name,
        ValueType type,
        String nativeType,
        boolean nullable,
        Generation generation,
        Integer length,       // VARCHAR(n) / BINARY(n)
        Integer precision,    // NUMBER(p,s)
        Integer scale,
        ColumnExpressions expressions,       // may be null
        ColumnSemantics semantics,           // may be null
        LogicalType logical,                 // may be null
        ColumnModel catalog) {

    /**
     * catalog is set only by fromCatalog; every other constructor leaves it null.
     */
    public ColumnShape(String name, ValueType type, String nativeType, boolean nullable,
                       Generation generation, Integer length, Integer precision, Integer scale,
                       ColumnExpressions expressions, ColumnSemantics semantics, LogicalType logical) {
        this(name, type, nativeType, nullable, generation, length, precision, scale,
                expressions, semantics, logical, null);
    }

    public ColumnShape(String name, ValueType type, String nativeType, boolean nullable,
                       Generation generation, Integer length, Integer precision, Integer scale,
                       ColumnExpressions expressions, ColumnSemantics semantics) {
        this(name, type, nativeType, nullable, generation, length, precision, scale,
                expressions, semantics, null);
    }

    public ColumnShape(String name, ValueType type, String nativeType, boolean nullable,
                       Generation generation, Integer length, Integer precision, Integer scale,
                       ColumnExpressions expressions) {
        this(name, type, nativeType, nullable, generation, length, precision, scale, expressions, null);
    }

    /**
     * This form gives an empty ColumnExpressions rather than null. fromCatalog uses null only when
     * the catalog did not read expression text.
     */
    public ColumnShape(String name, ValueType type, String nativeType, boolean nullable,
                       Generation generation, Integer length, Integer precision, Integer scale) {
        this(name, type, nativeType, nullable, generation, length, precision, scale,
                new ColumnExpressions(null, null));
    }

    /**
     * length, precision, scale, expressions, semantics, logical and catalog may all be null.
     */
    public ColumnShape {
        Objects.requireNonNull(name, "name");
        Objects.requireNonNull(type, "type");
        Objects.requireNonNull(nativeType, "nativeType");
        Objects.requireNonNull(generation, "generation");
    }

    /**
     * The shape of a live catalog column. Expressions are null where the catalog
     * did not read expression text.
     */
    public static ColumnShape fromCatalog(ColumnModel column, Integer length, Integer precision,
                                          Integer scale, ColumnSemantics semantics) {
        // A boolean cannot hold "unknown", so an unknown nullability is rejected here rather than
        // guessed.
        if (column.nullability() == Nullability.UNKNOWN) {
            throw new IllegalArgumentException("A live table shape needs known column nullability");
        }
        ColumnExpressions expressions = column.expressionsRead()
                ? new ColumnExpressions(column.defaultExpression(), column.generatedExpression())
                : null;
        // Only YES maps to nullable; any other known nullability becomes false.
        return new ColumnShape(column.name(), column.valueType(), column.nativeType(),
                column.nullability() == Nullability.YES, column.generation(),
                length, precision, scale, expressions, semantics, column.type(), column);
    }

    /**
     * Integers, and decimals with a known scale of zero.
     */
    public boolean wholeNumber() {
        // A DECIMAL with a null scale does not count, because the scale must be known:
        // NUMBER(10,0) counts, NUMBER(10,2) does not.
        return type == ValueType.INTEGER
                || (type == ValueType.DECIMAL && scale != null && scale == 0);
    }

    public static ColumnShape of(String name, ValueType type, String nativeType, boolean nullable) {
        return new ColumnShape(name, type, nativeType, nullable, Generation.NONE, null, null, null);
    }

    /**
     * This column as a conversion target: its name, value type, native type and
     * scale, plus the logical type for the value types listed below only.
     */
    public ValueConversion.Target conversionTarget() {
        // For value types outside this list the target gets a null logical type, even when this
        // shape has one.
        LogicalType limit = switch (type) {
            case TIME_TZ, DURATION, INTERVAL, FLOAT, VECTOR, RANGE, GEOMETRY,
                    CATALOG, ARRAY, COLLECTION -> logical;
            default -> null;
        };
        return new ValueConversion.Target(name, type, nativeType, scale, limit);
    }

    /**
     * The copy goes through the eleven-argument constructor, so its catalog is null even when this
     * shape came from fromCatalog.
     */
    public ColumnShape withGeneration(Generation g) {
        return new ColumnShape(name, type, nativeType, nullable, g, length, precision, scale, expressions, semantics, logical);
    }
}
