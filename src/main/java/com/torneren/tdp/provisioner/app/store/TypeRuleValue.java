/*
 * Flat embeddable form of a TypeRule: the source match fields plus the target override, with the
 * target logical type spread over one column per attribute and spec field. The constructor breaks
 * the override's logical type apart through TargetType.of, and rule() rebuilds a TargetType from
 * the columns and takes its logical() back. Spec columns stay null when the type has no such spec.
 * Boolean flags are stored as nullable Boolean values and read back with null counting as false.
 */
package com.torneren.tdp.provisioner.app.store;

import com.torneren.tdp.dbmodel.types.ArrayElement;
import com.torneren.tdp.dbmodel.types.CatalogType;
import com.torneren.tdp.dbmodel.types.CollectionSpec;
import com.torneren.tdp.dbmodel.types.GeometrySpec;
import com.torneren.tdp.dbmodel.types.GeometryValue;
import com.torneren.tdp.dbmodel.types.LogicalType;
import com.torneren.tdp.dbmodel.types.RangeSpec;
import com.torneren.tdp.dbmodel.types.TargetType;
import com.torneren.tdp.dbmodel.types.TypeOverride;
import com.torneren.tdp.dbmodel.types.TypeRule;
import com.torneren.tdp.dbmodel.types.VectorSpec;
import com.torneren.tdp.dbmodel.types.VectorValue;

import jakarta.persistence.Column;
import jakarta.persistence.Embeddable;
import jakarta.persistence.EnumType;
import jakarta.persistence.Enumerated;

@Embeddable
public class TypeRuleValue {

    @Column(name = "source_engine", length = 24)
    private String sourceEngine;

    @Column(name = "source_native_type", length = 1000)
    private String sourceNativeType;

    /**
     * Enums are stored by constant name, so renaming a constant stops stored rows from reading
     * back; each column's length caps the name it can hold.
     */
    @Enumerated(EnumType.STRING)
    @Column(name = "source_kind", length = 24)
    private LogicalType.Kind sourceKind;

    @Column(name = "source_max_size")
    private Integer sourceMaxSize;

    @Column(name = "target_engine", length = 24)
    private String targetEngine;

    @Column(name = "target_native_type", length = 1000)
    private String targetNativeType;

    @Enumerated(EnumType.STRING)
    @Column(name = "target_kind", length = 24)
    private LogicalType.Kind targetKind;

    @Column(name = "target_size")
    private Integer targetSize;

    @Column(name = "target_precision")
    private Integer targetPrecision;

    @Column(name = "target_scale")
    private Integer targetScale;

    @Column(name = "target_unsigned")
    private Boolean targetUnsigned;

    @Column(name = "target_fixed")
    private Boolean targetFixed;

    @Column(name = "target_large")
    private Boolean targetLarge;

    @Column(name = "target_bytes")
    private Boolean targetBytes;

    @Column(name = "target_offset")
    private Boolean targetOffset;

    @Column(name = "target_vector_dimensions")
    private Integer vectorDimensions;

    @Enumerated(EnumType.STRING)
    @Column(name = "target_vector_format", length = 12)
    private VectorValue.Format vectorFormat;

    @Column(name = "target_vector_sparse")
    private Boolean vectorSparse;

    @Enumerated(EnumType.STRING)
    @Column(name = "target_range_element", length = 12)
    private RangeSpec.Element rangeElement;

    @Column(name = "target_range_multiple")
    private Boolean rangeMultiple;

    @Enumerated(EnumType.STRING)
    @Column(name = "target_geometry_shape", length = 20)
    private GeometryValue.Shape geometryShape;

    @Enumerated(EnumType.STRING)
    @Column(name = "target_geometry_registry", length = 12)
    private GeometryValue.Registry geometryRegistry;

    @Column(name = "target_geometry_srid")
    private Long geometrySrid;

    @Enumerated(EnumType.STRING)
    @Column(name = "target_catalog_type", length = 24)
    private CatalogType catalogType;

    @Enumerated(EnumType.STRING)
    @Column(name = "target_array_element", length = 12)
    private ArrayElement arrayElement;

    @Enumerated(EnumType.STRING)
    @Column(name = "target_collection_form", length = 12)
    private CollectionSpec.Form collectionForm;

    @Enumerated(EnumType.STRING)
    @Column(name = "target_collection_element", length = 12)
    private CollectionSpec.Element collectionElement;

    @Column(name = "target_collection_limit")
    private Integer collectionMaxElements;

    @Column(name = "target_collection_precision")
    private Integer collectionPrecision;

    @Column(name = "target_collection_scale")
    private Integer collectionScale;

    @Column(name = "target_collection_length")
    private Integer collectionTextLength;

    @Enumerated(EnumType.STRING)
    @Column(name = "target_collection_unit", length = 16)
    private CollectionSpec.LengthUnit collectionLengthUnit;

    protected TypeRuleValue() {
    }

    TypeRuleValue(TypeRule rule) {
        sourceEngine = rule.sourceEngine();
        sourceNativeType = rule.sourceNativeType();
        sourceKind = rule.kind();
        sourceMaxSize = rule.maxSize();
        // Engine and native type are copied even when the override has no logical type.
        TypeOverride to = rule.to();
        targetEngine = to.engine();
        targetNativeType = to.nativeType();
        // Without a logical type every target logical column stays null; rule() then sees a null
        // targetKind and rebuilds the override with a null logical type.
        if (to.logical() == null) {
            return;
        }
        TargetType type = TargetType.of(to.logical());
        targetKind = type.kind();
        targetSize = type.size();
        targetPrecision = type.precision();
        targetScale = type.scale();
        targetUnsigned = type.unsigned();
        targetFixed = type.fixed();
        targetLarge = type.large();
        targetBytes = type.bytes();
        targetOffset = type.offset();
        // Each spec's columns are written only when the type has that spec, so they remain null
        // otherwise.
        if (type.vectorSpec() != null) {
            vectorDimensions = type.vectorSpec().dimensions();
            vectorFormat = type.vectorSpec().format();
            vectorSparse = type.vectorSpec().sparse();
        }
        if (type.rangeSpec() != null) {
            rangeElement = type.rangeSpec().element();
            rangeMultiple = type.rangeSpec().multiple();
        }
        // Catalog type and array element are copied whatever the kind is.
        catalogType = type.catalogType();
        arrayElement = type.arrayElement();
        CollectionSpec collection = type.collectionSpec();
        // The collection columns are filled only for a type with a collection spec; rule() later
        // uses a non-null collectionForm as the sign that a spec was stored.
        if (collection != null) {
            collectionForm = collection.form();
            collectionElement = collection.element();
            collectionMaxElements = collection.maxElements();
            collectionPrecision = collection.precision();
            collectionScale = collection.scale();
            collectionTextLength = collection.textLength();
            collectionLengthUnit = collection.lengthUnit();
        }
        if (type.geometrySpec() != null) {
            geometryShape = type.geometrySpec().shape();
            geometryRegistry = type.geometrySpec().registry();
            geometrySrid = type.geometrySpec().srid();
        }
    }

    TypeRule rule() {
        // A null targetKind means no logical type was stored, so the override is rebuilt with a
        // null logical type. Otherwise each stored null flag reads as false; for example, a stored
        // targetUnsigned of null becomes false. Vector, range and geometry specs are rebuilt only
        // when the kind matches, so their columns are ignored for any other kind. A matching kind
        // with empty columns gives a spec with null fields. RangeSpec's third argument is always
        // false because no column holds it. The collection spec depends on collectionForm alone,
        // not on the kind.
        LogicalType logical = targetKind == null ? null : new TargetType(
                targetKind,
                targetSize,
                targetPrecision,
                targetScale,
                Boolean.TRUE.equals(targetUnsigned),
                Boolean.TRUE.equals(targetFixed),
                Boolean.TRUE.equals(targetLarge),
                Boolean.TRUE.equals(targetBytes),
                Boolean.TRUE.equals(targetOffset),
                targetKind == LogicalType.Kind.VECTOR
                        ? new VectorSpec(vectorDimensions, vectorFormat, Boolean.TRUE.equals(vectorSparse)) : null,
                targetKind == LogicalType.Kind.RANGE
                        ? new RangeSpec(rangeElement, Boolean.TRUE.equals(rangeMultiple), false) : null,
                targetKind == LogicalType.Kind.GEOMETRY
                        ? new GeometrySpec(geometryShape, geometryRegistry, geometrySrid) : null,
                catalogType,
                arrayElement,
                collectionForm == null ? null : new CollectionSpec(
                        collectionForm,
                        collectionElement,
                        collectionMaxElements,
                        collectionPrecision,
                        collectionScale,
                        collectionTextLength,
                        collectionLengthUnit
                )
        ).logical();
        // The stored sourceKind goes back in the position the constructor read it from,
        // rule.kind().
        return new TypeRule(
                sourceEngine,
                sourceNativeType,
                sourceKind,
                sourceMaxSize,
                new TypeOverride(logical, targetEngine, targetNativeType)
        );
    }
}
