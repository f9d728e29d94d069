package com.torneren.tdp.dbmodel.types;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * An Oracle SDO_GEOMETRY object with its attributes in type order (gtype, SRID, point, element
 * info, ordinates), plus the definition text of its coordinate system, when it has one. Any
 * attribute may be null, as in Oracle.
 */
public record SdoGeometry(BigDecimal gtype, BigDecimal srid, String referenceDefinition, Point point,
        List<BigDecimal> elementInfo, List<BigDecimal> ordinates) implements SpatialValue {

    public SdoGeometry {
        elementInfo = elementInfo == null ? null : Collections.unmodifiableList(new ArrayList<>(elementInfo));
        ordinates = ordinates == null ? null : Collections.unmodifiableList(new ArrayList<>(ordinates));
    }

    /** SDO_POINT_TYPE; z may be null. */
    public record Point(BigDecimal x, BigDecimal y, BigDecimal z) {
    }
}
