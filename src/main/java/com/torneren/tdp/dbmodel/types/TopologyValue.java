package com.torneren.tdp.dbmodel.types;

import java.math.BigDecimal;
import java.util.List;
import java.util.Objects;

/**
 * An Oracle SDO_TOPO_GEOMETRY value: its reference attributes, and, when the layer it belongs to
 * is known, that layer and the feature the reference resolves to.
 */
public record TopologyValue(Reference reference, Layer layer, Feature feature) {

    public TopologyValue {
        Objects.requireNonNull(reference, "reference");
    }

    /** The SDO_TOPO_GEOMETRY attributes in type order: TG_TYPE, TG_ID, TG_LAYER_ID, TOPOLOGY_ID. */
    public record Reference(BigDecimal geometryType, BigDecimal id, BigDecimal layerId, BigDecimal topologyId) {
    }

    /** A topology layer: its topology, feature table and column, geometry type, level and tolerance. */
    public record Layer(QualifiedName topology, QualifiedName table, String column, String geometryType, int level,
            BigDecimal tolerance) {
    }

    /** The resolved feature: its geometry, its primitive elements and its child features. */
    public record Feature(SdoGeometry geometry, List<Element> elements, List<Child> children) {
        public Feature {
            elements = List.copyOf(elements);
            children = List.copyOf(children);
        }
    }

    /** A primitive element: its id and type (node, edge or face). */
    public record Element(BigDecimal id, BigDecimal type) {
    }

    /** A child feature of a hierarchical layer: its layer id and feature id. */
    public record Child(BigDecimal layerId, BigDecimal id) {
    }

    /** Canonical bytes: equal values give identical bytes. */
    public byte[] bytes() {
        return ValueCodec.bytes(this);
    }
}
