/*
 * Converts between JDBC arrays and the model's collection values for Oracle columns. read unwraps
 * a fetched array into a CollectionValue shaped by the column's collection spec. bind first
 * refuses any value the column could not hold exactly, then hands it to the driver as a typed
 * Oracle array named by the column's native type.
 */
package com.torneren.tdp.provisioner.connector.oracle;

import com.torneren.tdp.dbmodel.types.CollectionSpec;
import com.torneren.tdp.dbmodel.types.CollectionValue;
import com.torneren.tdp.provisioner.spi.ConnectorException;
import com.torneren.tdp.provisioner.spi.ErrorCode;
import com.torneren.tdp.provisioner.spi.model.ColumnShape;

import java.math.BigDecimal;
import java.sql.Array;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.Arrays;

import oracle.jdbc.OracleConnection;
import oracle.sql.NUMBER;

final class OracleCollections {
    private OracleCollections() {}

    static CollectionValue read(ResultSet rows, int index, ColumnShape column)
            throws SQLException {
        Array array = rows.getArray(index);
        // A SQL NULL column yields a null collection, not an empty one.
        if (array == null) {
            return null;
        }
        try {
            CollectionSpec spec = column.logical().collectionSpec();
            return new CollectionValue(
                    spec.form(),
                    spec.element(),
                    Arrays.asList((Object[]) array.getArray()));
        } finally {
            // The array is released even when the spec lookup throws; by this point getArray has
            // already fetched the elements into a Java array.
            array.free();
        }
    }

    static void bind(
            PreparedStatement ps,
            int index,
            ColumnShape column,
            CollectionValue value) throws SQLException {
        if (value == null) {
            // Oracle needs the collection's type name even to bind NULL.
            ps.setNull(index, Types.ARRAY, column.nativeType());
            return;
        }
        if (!column.logical().collectionSpec().accepts(value)) {
            throw invalid(column);
        }
        for (Object element : value.elements()) {
            // Oracle stores an empty string as NULL, so such an element would not come back
            // unchanged.
            if (element instanceof String text && text.isEmpty()) {
                throw invalid(column);
            }
            if (element instanceof BigDecimal number) {
                try {
                    // compareTo ignores scale, so 1.50 and 1.5 count as equal, but a value with
                    // more significant digits than NUMBER keeps compares unequal and is refused.
                    if (new NUMBER(number).bigDecimalValue().compareTo(number) != 0) {
                        throw invalid(column);
                    }
                } catch (SQLException outsideNumber) {
                    throw invalid(column);
                }
            }
        }
        // createOracleArray exists only on the driver's own connection interface, so a wrapped
        // connection is unwrapped first.
        OracleConnection connection = ps.getConnection().unwrap(OracleConnection.class);
        ps.setArray(
                index,
                connection.createOracleArray(column.nativeType(), value.elements().toArray()));
    }

    private static ConnectorException invalid(
            ColumnShape column) {
        return new ConnectorException(
                ErrorCode.VALUE_OUT_OF_RANGE,
                "Column " + column.name() + " cannot store this collection exactly");
    }
}
