package com.torneren.tdp.dbmodel.types;

/**
 * A spatial value: WKB geometry with its spatial reference (MySQL, MariaDB), a built-in planar
 * shape (PostgreSQL) or an SDO_GEOMETRY object (Oracle).
 */
public sealed interface SpatialValue permits GeometryValue, PlanarGeometry, SdoGeometry {

    /** Canonical bytes: equal values give identical bytes. */
    default byte[] encode() {
        return ValueCodec.bytes(this);
    }
}
