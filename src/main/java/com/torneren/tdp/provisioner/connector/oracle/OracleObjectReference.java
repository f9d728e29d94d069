/*
 * Converts Oracle REF column values into catalog references made of an object type, a table and
 * that table's primary key values, and turns such references back into REFs in the target schema.
 * Reader resolves the REF's base type and finds the object tables of that type in the source
 * schema, caching them per type. It then queries each table, optionally as of an SCN, for the row
 * whose ref(o) equals the REF. Writer checks the declared REF type against the reference, loads
 * the target table's primary key (cached per table) and selects ref(o) for the single row that
 * matches the key values. Both give the caller's statement back to the session through
 * session.running once their own queries end.
 */
package com.torneren.tdp.provisioner.connector.oracle;

import com.torneren.tdp.dbmodel.types.CatalogObjectReference;
import com.torneren.tdp.dbmodel.types.CatalogType;
import com.torneren.tdp.dbmodel.types.QualifiedName;
import com.torneren.tdp.provisioner.spi.ConnectorException;
import com.torneren.tdp.provisioner.spi.ErrorCode;
import com.torneren.tdp.provisioner.spi.Session;
import com.torneren.tdp.provisioner.spi.model.ColumnShape;
import com.torneren.tdp.provisioner.spi.target.TableDescription;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.Ref;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import oracle.jdbc.OracleConnection;
import oracle.sql.SQLName;

/** Maps Oracle REF values to primary keys of object tables and back. */
final class OracleObjectReference {
    private OracleObjectReference() {
    }

    /**
     * True only when the column's catalog type, as OracleTypes reports it, is ORACLE_REF.
     */
    static boolean column(ColumnShape column) {
        return OracleTypes.catalogType(column) == CatalogType.ORACLE_REF;
    }

    /**
     * A candidate object table with its primary key columns in key order; that order fixes both
     * the select list and the key part order.
     */
    private record ObjectTable(QualifiedName name, List<ColumnShape> key) {
    }

    /** Reads REF values as primary keys, caching the candidate object tables per type. */
    static final class Reader {
        private final Session session;
        private final String namespace;
        /**
         * System change number for flashback reads; when null, readKey queries current data and
         * binds no SCN.
         */
        private final BigInteger scn;
        /**
         * Keyed by object type; an empty list is cached too, so a type with no usable table is not
         * queried again.
         */
        private final Map<QualifiedName, List<ObjectTable>> candidates = new HashMap<>();

        Reader(Session session, QualifiedName source, BigInteger scn) {
            this.session = session;
            this.namespace = source.schema();
            this.scn = scn;
        }

        /**
         * Resolves the REF's base type name to a schema and simple name, loads the candidate
         * tables once per type, and returns the first complete key. No candidates, or no match in
         * any of them, ends in UNSUPPORTED. The finally block hands the caller's statement back to
         * the session even when a lookup throws.
         */
        CatalogObjectReference read(PreparedStatement statement, String column, Ref ref) throws SQLException {
            QualifiedName type = typeName(session.connection(), ref.getBaseTypeName());
            try {
                List<ObjectTable> tables = candidates.get(type);
                if (tables == null) {
                    tables = tables(type);
                    candidates.put(type, tables);
                }
                // The first candidate table that yields a complete key for the REF wins.
                for (ObjectTable table : tables) {
                    List<CatalogObjectReference.KeyPart> key = readKey(table, ref);
                    if (key != null) {
                        return new CatalogObjectReference(type, table.name(), key);
                    }
                }
            } finally {
                session.running(statement);
            }
            throw new ConnectorException(ErrorCode.UNSUPPORTED,
                    "Column " + column + " refers to an Oracle row without a readable primary key in " + namespace);
        }

        /**
         * Binds the type owner, type name and reader namespace to the "object-reference-tables"
         * query and takes each returned name as a table in the namespace. It keeps only tables
         * that primaryKey accepts, so non-object tables and tables with unsupported keys drop out.
         */
        private List<ObjectTable> tables(QualifiedName type) throws SQLException {
            List<QualifiedName> names = new ArrayList<>();
            Connection connection = session.connection();
            try (PreparedStatement ps = connection.prepareStatement(Sql.of("object-reference-tables"))) {
                session.running(ps);
                ps.setString(1, type.schema());
                ps.setString(2, type.name());
                ps.setString(3, namespace);
                try (ResultSet rs = ps.executeQuery()) {
                    while (rs.next()) {
                        names.add(QualifiedName.of(namespace, rs.getString(1)));
                    }
                }
            }
            List<ObjectTable> tables = new ArrayList<>();
            for (TableDescription description : OracleCatalog.describe(connection, names).values()) {
                List<ColumnShape> key = primaryKey(description);
                if (!key.isEmpty()) {
                    tables.add(new ObjectTable(description.shape().name(), key));
                }
            }
            return tables;
        }

        /**
         * For key columns (ID, REGION) the query is "select o.ID, o.REGION from T as of scn ? o
         * where ref(o) = ?", with names quoted by OracleRenderer. Null is returned when no row
         * matches or any key value is null, and read then tries the next table.
         */
        private List<CatalogObjectReference.KeyPart> readKey(ObjectTable table, Ref ref) throws SQLException {
            String projection = table.key().stream()
                    .map(column -> "o." + OracleRenderer.quote(column.name()))
                    .collect(Collectors.joining(", "));
            String sql = "select " + projection + " from " + OracleRenderer.table(table.name())
                    + (scn == null ? " o" : " as of scn ? o") + " where ref(o) = ?";
            try (PreparedStatement ps = session.connection().prepareStatement(sql)) {
                session.running(ps);
                // With an SCN, the SCN takes parameter 1 and the REF takes 2; without one, the REF
                // takes 1.
                int bind = 1;
                if (scn != null) {
                    ps.setBigDecimal(bind++, new BigDecimal(scn));
                }
                ps.setRef(bind, ref);
                try (ResultSet rs = ps.executeQuery()) {
                    if (!rs.next()) {
                        return null;
                    }
                    List<CatalogObjectReference.KeyPart> values = new ArrayList<>(table.key().size());
                    // The result position follows table.key() order, which is the same order used
                    // to build the projection.
                    int column = 1;
                    for (ColumnShape key : table.key()) {
                        Object value = OracleValues.read(rs, column++, key);
                        if (value == null) {
                            // A null key value cannot identify the row.
                            return null;
                        }
                        values.add(new CatalogObjectReference.KeyPart(key.name(), key.type(), value));
                    }
                    return values;
                }
            }
        }
    }

    /** Resolves object references to REFs in target object tables, caching primary keys per table. */
    static final class Writer {
        private final Session session;
        private final String namespace;
        /**
         * Keyed by target table; an empty list is cached for a missing or non-object table, and
         * matches rejects every value against it.
         */
        private final Map<QualifiedName, List<ColumnShape>> keys = new HashMap<>();

        Writer(Session session, QualifiedName target) {
            this.session = session;
            this.namespace = target.schema();
        }

        /**
         * Validates the declared REF type and the key shape before querying, then returns the REF
         * of the one target row whose key equals the reference's key values. Zero or several
         * matches give FOREIGN_KEY_VIOLATION.
         */
        Ref resolve(PreparedStatement write, String column, String declaredType, CatalogObjectReference value)
                throws SQLException {
            Connection connection = session.connection();
            QualifiedName type = typeName(connection, declaredType);
            // A type owned by the table's own schema moves with it to the target namespace.
            String typeOwner = value.objectType().schema().equals(value.table().schema())
                    ? namespace : value.objectType().schema();
            // Example: for namespace TGT, a reference of type SRC.ADDR_T on table SRC.ADDR expects
            // TGT.ADDR_T, while type SHARED.ADDR_T on SRC.ADDR expects SHARED.ADDR_T unchanged.
            if (!type.equals(QualifiedName.of(typeOwner, value.objectType().name()))) {
                throw new ConnectorException(ErrorCode.INVALID_VALUE,
                        "Column " + column + " has a different target Oracle REF type");
            }
            // Keeps the source table's simple name and places it in the writer's namespace.
            QualifiedName table = QualifiedName.of(namespace, value.table().name());
            try {
                List<ColumnShape> columns = keys.get(table);
                if (columns == null) {
                    // describe may have no entry for the table; primaryKey turns that null into an
                    // empty key, which matches then rejects.
                    columns = primaryKey(OracleCatalog.describe(connection, List.of(table)).get(table));
                    keys.put(table, columns);
                }
                if (!matches(columns, value.key())) {
                    throw new ConnectorException(ErrorCode.INVALID_VALUE,
                            "Column " + column + " needs a matching primary key on " + table);
                }
                String predicate = columns.stream()
                        .map(key -> "o." + OracleRenderer.quote(key.name()) + " = ?")
                        .collect(Collectors.joining(" and "));
                String sql = "select ref(o) from " + OracleRenderer.table(table) + " o where " + predicate;
                try (PreparedStatement ps = connection.prepareStatement(sql)) {
                    session.running(ps);
                    // Positional binding is sound because matches has already checked that the
                    // names and types agree index by index.
                    for (int index = 0; index < columns.size(); index++) {
                        OracleValues.bind(ps, index + 1, columns.get(index), value.key().get(index).value());
                    }
                    try (ResultSet rs = ps.executeQuery()) {
                        // A second row means the key is not unique, so only a single-row result
                        // returns; a second row or no row falls through to the exception.
                        if (rs.next()) {
                            Ref ref = rs.getRef(1);
                            if (!rs.next()) {
                                return ref;
                            }
                        }
                    }
                }
            } finally {
                session.running(write);
            }
            throw new ConnectorException(ErrorCode.FOREIGN_KEY_VIOLATION,
                    "Column " + column + " needs exactly one matching object in " + table);
        }

        /**
         * An empty column list never matches. Otherwise names must be equal and types identical at
         * every position, so the same columns in another order fail.
         */
        private static boolean matches(List<ColumnShape> columns, List<CatalogObjectReference.KeyPart> key) {
            if (columns.isEmpty() || columns.size() != key.size()) {
                return false;
            }
            for (int index = 0; index < columns.size(); index++) {
                if (!columns.get(index).name().equals(key.get(index).column())
                        || columns.get(index).type() != key.get(index).type()) {
                    return false;
                }
            }
            return true;
        }
    }

    /**
     * Returns an empty list when the table is null, has no OBJECT_TABLE write rule, has no primary
     * key, or has any key column whose type KeyPart does not support.
     */
    private static List<ColumnShape> primaryKey(TableDescription table) {
        if (table == null || table.writeRules().stream()
                .noneMatch(rule -> rule.kind().equals("OBJECT_TABLE"))) {
            return List.of();
        }
        return table.primaryKey()
                .map(key -> table.shape().columns(key.columns()))
                .filter(columns -> columns.stream()
                        .allMatch(column -> CatalogObjectReference.KeyPart.supported(column.type())))
                .orElse(List.of());
    }

    /**
     * Splits a possibly qualified Oracle type name into schema and simple name using the driver's
     * SQLName on the unwrapped OracleConnection.
     */
    private static QualifiedName typeName(Connection connection, String name) throws SQLException {
        SQLName sql = new SQLName(name, connection.unwrap(OracleConnection.class));
        return QualifiedName.of(sql.getSchema(), sql.getSimpleName());
    }
}
