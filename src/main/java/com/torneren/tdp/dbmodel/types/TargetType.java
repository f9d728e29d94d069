package com.torneren.tdp.dbmodel.types;

/**
 * The stored and exchanged form of a chosen target logical type: the attributes a type rule or a
 * REST request can set. Labels, the exact flag, the native declaration, interval limits, IP
 * storage, XML scope and record fields are not part of it, so {@link #logical()} gives them their
 * defaults (none).
 */
public record TargetType(LogicalType.Kind kind, Integer size, Integer precision, Integer scale, boolean unsigned,
        boolean fixed, boolean large, boolean bytes, boolean offset, VectorSpec vectorSpec, RangeSpec rangeSpec,
        GeometrySpec geometrySpec, CatalogType catalogType, ArrayElement arrayElement,
        CollectionSpec collectionSpec) {

    /** The target form of a logical type; null gives null. */
    public static TargetType of(LogicalType type) {
        if (type == null) {
            return null;
        }
        return new TargetType(type.kind(), type.size(), type.precision(), type.scale(), type.unsigned(),
                type.fixed(), type.large(), type.bytes(), type.offset(), type.vectorSpec(), type.rangeSpec(),
                type.geometrySpec(), type.catalogType(), type.arrayElement(), type.collectionSpec());
    }

    /** The logical type this stands for, without a native declaration. */
    public LogicalType logical() {
        return new LogicalType(kind, size, precision, scale, unsigned, fixed, large, bytes, offset, null, null,
                null, vectorSpec, rangeSpec, geometrySpec, catalogType, arrayElement, collectionSpec, null, null,
                null, null, null);
    }
}
