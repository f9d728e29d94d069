/*
 * Converts between Oracle VECTOR column values and VectorValue in both directions through static
 * methods only. read chooses the sparse or dense form from the driver value, then switches on the
 * element format to copy indices and payload. bind validates the value against the column's vector
 * spec, then builds a dense VECTOR when the value has no indices, or a sparse one that carries the
 * dimension count and indices. Both directions support float32, float64, int8 and binary elements.
 */
package com.torneren.tdp.provisioner.connector.oracle;

import com.torneren.tdp.dbmodel.engine.oracle.OracleNativeTypes;
import com.torneren.tdp.dbmodel.types.LogicalType;
import com.torneren.tdp.dbmodel.types.VectorValue;
import com.torneren.tdp.provisioner.spi.ConnectorException;
import com.torneren.tdp.provisioner.spi.ErrorCode;
import com.torneren.tdp.provisioner.spi.model.ColumnShape;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import oracle.jdbc.OracleType;
import oracle.sql.VECTOR;

/** Conversions between engine-neutral vector values and Oracle VECTOR values. */
final class OracleVectors {

    /**
     * Static helpers only, so no instances.
     */
    private OracleVectors() { }

    /**
     * Returns null for SQL NULL.
     */
    static VectorValue read(ResultSet result, int column) throws SQLException {
        VECTOR value = result.getObject(column, VECTOR.class);
        if (value == null) return null;
        int dimensions = value.getVectorLength();
        OracleType format = value.getType();
        // Sparse values carry both indices and element values; the total dimension count comes
        // from getVectorLength in either form.
        return value.isSparse() ? switch (format) {
            case VECTOR_FLOAT32 -> {
                var sparse = value.toSparseFloatArray();
                yield VectorValue.floats(dimensions, sparse.indices(), sparse.values());
            }
            case VECTOR_FLOAT64 -> {
                var sparse = value.toSparseDoubleArray();
                yield VectorValue.doubles(dimensions, sparse.indices(), sparse.values());
            }
            case VECTOR_INT8 -> {
                var sparse = value.toSparseByteArray();
                yield new VectorValue(VectorValue.Format.INT8, dimensions,
                        sparse.indices(), sparse.values());
            }
            // Sparse binary vectors keep only the indices, paired with an empty element array.
            case VECTOR_BINARY -> new VectorValue(VectorValue.Format.BINARY, dimensions,
                    value.toSparseBooleanArray().indices(), new byte[0]);
            default -> throw new SQLException("Unexpected Oracle vector element format");
        } : switch (format) {
            case VECTOR_FLOAT32 -> VectorValue.floats(dimensions, null, value.toFloatArray());
            case VECTOR_FLOAT64 -> VectorValue.doubles(dimensions, null, value.toDoubleArray());
            case VECTOR_INT8 -> new VectorValue(VectorValue.Format.INT8, dimensions,
                    null, value.toByteArray());
            case VECTOR_BINARY -> new VectorValue(VectorValue.Format.BINARY, dimensions,
                    null, value.toByteArray());
            default -> throw new SQLException("Unexpected Oracle vector element format");
        };
    }

    static void bind(PreparedStatement statement, int index, ColumnShape column,
                     VectorValue value) throws SQLException {
        // Uses the column's logical type, or derives a vector type from the native type name when
        // none is set.
        LogicalType logical = column.logical() == null
                ? OracleNativeTypes.vectorType(column.nativeType()) : column.logical();
        // Rejects values the spec does not accept and any with more than 65,535 dimensions.
        if (!logical.vectorSpec().accepts(value) || value.dimensions() > 65_535) {
            throw new ConnectorException(ErrorCode.VALUE_OUT_OF_RANGE,
                    "Column " + column.name() + " cannot keep the vector shape and element format");
        }
        int dimensions = value.dimensions();
        int[] indices = value.indices();
        // Null indices select the dense form; otherwise a sparse array is built from the dimension
        // count, the indices and the payload.
        VECTOR vector = switch (value.format()) {
            case FLOAT32 -> {
                float[] payload = value.floats();
                yield VECTOR.ofFloat32Values(indices == null ? payload
                        : VECTOR.SparseFloatArray.of(dimensions, indices, payload));
            }
            case FLOAT64 -> {
                double[] payload = value.doubles();
                yield VECTOR.ofFloat64Values(indices == null ? payload
                        : VECTOR.SparseDoubleArray.of(dimensions, indices, payload));
            }
            case INT8 -> {
                byte[] payload = value.elements();
                yield VECTOR.ofInt8Values(indices == null ? payload
                        : VECTOR.SparseByteArray.of(dimensions, indices, payload));
            }
            // Sparse binary vectors are built from the indices alone, with no element payload.
            case BINARY -> VECTOR.ofBinaryValues(indices == null ? value.elements()
                    : VECTOR.SparseBooleanArray.of(dimensions, indices));
        };
        // Binds with OracleType.VECTOR given explicitly as the target type.
        statement.setObject(index, vector, OracleType.VECTOR);
    }
}
