/*
 * Translates Oracle locator columns (BFILE, URI object types and row addresses) between JDBC and
 * CatalogLocator values. Both read and bind first resolve the column's CatalogType through type(),
 * which rejects any column that is not an Oracle locator. They then branch the same way: BFILE,
 * then the URI family, otherwise a row address. bind refuses BFILE outright, so a BFILE value is
 * written only through bindFile, which fills two consecutive string parameters. Every mismatch
 * between column and value surfaces as an INVALID_VALUE ConnectorException naming the column.
 */
package com.torneren.tdp.provisioner.connector.oracle;

import com.torneren.tdp.dbmodel.engine.oracle.OracleNativeTypes;
import com.torneren.tdp.dbmodel.types.CatalogLocator;
import com.torneren.tdp.dbmodel.types.CatalogType;
import com.torneren.tdp.provisioner.spi.ConnectorException;
import com.torneren.tdp.provisioner.spi.ErrorCode;
import com.torneren.tdp.provisioner.spi.model.ColumnShape;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Struct;
import java.sql.Types;

import oracle.jdbc.OracleResultSet;
import oracle.sql.ROWID;

/** Maps Oracle locator families to native metadata and bind semantics. */
final class OracleLocators {
    private OracleLocators() {}

    /**
     * True only for BFILE columns; OracleNativeBindings.bind uses it to route the value to
     * bindFile and to reserve two parameter slots instead of one.
     */
    static boolean file(ColumnShape column) {
        return OracleTypes.catalogType(column) == CatalogType.ORACLE_BFILE;
    }

    /**
     * Shared guard for read and bind: a null catalog type, or one that is not an Oracle locator,
     * is an invalid column, so later branches can assume a locator type.
     */
    private static CatalogType type(ColumnShape column) {
        CatalogType type = OracleTypes.catalogType(column);
        if (type == null || !type.oracleLocator()) {
            throw invalid(column);
        }
        return type;
    }

    static CatalogLocator read(ResultSet rows, int i, ColumnShape column) throws SQLException {
        var type = type(column);
        if (type == CatalogType.ORACLE_BFILE) {
            // BFILE is fetched through the Oracle driver's result set because java.sql.ResultSet
            // has no BFILE getter; only the directory alias and file name are kept.
            var file = rows.unwrap(OracleResultSet.class).getBFILE(i);
            return file == null ? null
                    : new CatalogLocator.ExternalFile(file.getDirAlias(), file.getName());
        }
        if (type.oracleUri()) {
            var raw = rows.getObject(i);
            if (raw == null) {
                return null;
            }
            // URI columns arrive as Struct objects; any other Java type means the column and the
            // data disagree.
            if (!(raw instanceof Struct value)) {
                throw invalid(column);
            }
            // The struct's actual SQL type name decides the subtype, which must be a known URI
            // subtype that the column's declared type accepts.
            var subtype = OracleNativeTypes.catalogType(value.getSQLTypeName());
            if (subtype == null || !subtype.oracleUriSubtype() || !type.accepts(subtype)) {
                throw invalid(column);
            }
            var fields = value.getAttributes();
            // Subtypes with a spare attribute carry two attributes (URL, then spare bytes), others
            // only the URL; any other count is rejected before the casts below.
            int expected = subtype.oracleUriHasSpare() ? 2 : 1;
            if (fields.length != expected) {
                throw invalid(column);
            }
            return new CatalogLocator.Uri(subtype, (String) fields[0],
                    expected == 1 ? null : (byte[]) fields[1]);
        }
        // All remaining locator types are row addresses, read in their string form and tagged with
        // the column's type.
        var address = rows.getString(i);
        return address == null ? null : new CatalogLocator.RowAddress(type, address);
    }

    static void bind(PreparedStatement ps, int i, ColumnShape column, Object value)
            throws SQLException {
        var type = type(column);
        if (type == CatalogType.ORACLE_BFILE) {
            // BFILE is rejected here, so BFILE values can only be bound through bindFile.
            throw new ConnectorException(ErrorCode.UNSUPPORTED,
                    "BFILE cannot be compared as a key");
        }
        if (type.oracleUri()) {
            if (value == null) {
                // A null URI still passes the object type name, so the null is typed as the
                // column's struct type.
                ps.setNull(i, Types.STRUCT, OracleNativeTypes.uriName(type));
                return;
            }
            // The value must be a Uri whose subtype the column accepts; the struct is then built
            // under the subtype's name, not the column's.
            if (!(value instanceof CatalogLocator.Uri uri) || !type.accepts(uri.type())) {
                throw invalid(column);
            }
            // Attribute order matches what read expects: URL first, spare second only when the
            // subtype has one.
            var fields = uri.type().oracleUriHasSpare() ? new Object[] {uri.url(), uri.spare()}
                    : new Object[] {uri.url()};
            ps.setObject(i, ps.getConnection().createStruct(
                    OracleNativeTypes.uriName(uri.type()), fields));
            return;
        }
        if (value == null) {
            ps.setNull(i, Types.ROWID);
            return;
        }
        // A row address must carry exactly the column's type; an address of any other locator type
        // is rejected.
        if (!(value instanceof CatalogLocator.RowAddress row) || row.type() != type) {
            throw invalid(column);
        }
        ps.setRowId(i, new ROWID(row.address()));
    }

    /**
     * Occupies parameters i and i + 1: directory first, then file name, and both are nulled
     * together for a null value.
     */
    static void bindFile(PreparedStatement ps, int i, ColumnShape column, Object value)
            throws SQLException {
        if (value == null) {
            ps.setNull(i, Types.VARCHAR);
            ps.setNull(i + 1, Types.VARCHAR);
            return;
        }
        if (!(value instanceof CatalogLocator.ExternalFile file)) {
            throw invalid(column);
        }
        ps.setString(i, file.directory());
        ps.setString(i + 1, file.name());
    }

    private static ConnectorException invalid(ColumnShape column) {
        return new ConnectorException(ErrorCode.INVALID_VALUE,
                "Column " + column.name() + " requires a matching Oracle locator");
    }
}
