/*
 * Records the Oracle objects that depend on a set of tables and later recompiles them back to
 * VALID. inventory queries the dependents of the tables and keeps the deepest dependency level
 * found for each object. capture checks that the session may alter every such object, then stores
 * them, ordered by depth, as string pairs in a Restore. restore parses those pairs back and
 * recompiles invalid objects in repeated passes until a pass changes nothing.
 * staleMaterializedViews reuses the same inventory to pick out on-demand materialized views.
 */
package com.torneren.tdp.provisioner.connector.oracle;

import com.torneren.tdp.dbcatalog.oracle.OracleNameList;
import com.torneren.tdp.dbmodel.types.QualifiedName;
import com.torneren.tdp.provisioner.spi.ConnectorException;
import com.torneren.tdp.provisioner.spi.ErrorCode;
import com.torneren.tdp.provisioner.spi.Session;
import com.torneren.tdp.provisioner.spi.target.Restore;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

final class OracleDependents {
    /**
     * refreshOnDemand is set only by inventory and is not stored in the restore data, so objects
     * rebuilt in restore carry false.
     */
    private record ObjectName(
            String owner,
            String name,
            String type,
            boolean refreshOnDemand) {
        ObjectName(String owner, String name, String type) {
            this(owner, name, type, false);
        }
    }
    private OracleDependents() {}

    static Optional<Restore> capture(Session session, Collection<QualifiedName> tables) {
        try {
            Map<ObjectName, Integer> depths = inventory(session, tables);
            if (depths.isEmpty()) {
                return Optional.empty();
            }
            // Checking here makes a session that could not recompile an object fail at capture
            // time, before anything is recorded.
            checkPrivileges(session, depths.keySet());
            // Ascending depth fixes the compile order that restore follows. Owner, name and type
            // break ties, so the same inventory always yields the same list.
            List<ObjectName> ordered = depths.keySet().stream()
                    .sorted(Comparator
                            .comparingInt((ObjectName n) -> depths.get(n))
                            .thenComparing(ObjectName::owner)
                            .thenComparing(ObjectName::name)
                            .thenComparing(ObjectName::type))
                    .toList();
            // Insertion order is kept. For two objects the keys are count=2, then 0.owner, 0.name,
            // 0.type, 1.owner, 1.name, 1.type, which are exactly the keys restore reads.
            LinkedHashMap<String, String> data = new LinkedHashMap<>();
            data.put("count", Integer.toString(ordered.size()));
            for (int i = 0; i < ordered.size(); i++) {
                ObjectName n = ordered.get(i);
                data.put(i + ".owner", n.owner());
                data.put(i + ".name", n.name());
                data.put(i + ".type", n.type());
            }
            return Optional.of(new Restore(
                    "DEPENDENCIES",
                    "Originally valid Oracle dependencies",
                    data));
        } catch (SQLException e) {
            throw inventoryError(e, "Reading target dependencies failed");
        }
    }

    /**
     * An empty table list returns an empty list without running any query.
     */
    static List<QualifiedName> staleMaterializedViews(
            Session session,
            List<QualifiedName> tables) {
        try {
            return inventory(session, tables).keySet().stream()
                    .filter(ObjectName::refreshOnDemand)
                    .sorted(Comparator.comparing(ObjectName::owner)
                            .thenComparing(ObjectName::name))
                    .map(n -> QualifiedName.of(n.owner(), n.name()))
                    .toList();
        } catch (SQLException e) {
            throw inventoryError(e, "Reading materialized view dependencies failed");
        }
    }

    /**
     * Maps each dependent object to the largest depth reported for it across all rows and batches.
     */
    private static Map<ObjectName, Integer> inventory(
            Session session,
            Collection<QualifiedName> tables) throws SQLException {
        HashMap<ObjectName, Integer> depths = new HashMap<>();
        // Set.copyOf drops duplicate tables and throws on a null element. The set is also the
        // exact filter applied to result rows.
        Set<QualifiedName> wanted = Set.copyOf(tables);
        if (wanted.isEmpty()) {
            return depths;
        }
        // Schemas are bound in batches of 128. With more than 128 tables the
        // table-name predicate is dropped and rows are filtered by the exact set.
        List<String> owners = wanted.stream().map(QualifiedName::schema).distinct().toList();
        // Owners and names are bound as independent lists, so tables A.T and B.U also match A.U.
        // The wanted check on each row removes such cross pairs.
        List<String> names = wanted.size() > 128
                ? List.of()
                : wanted.stream().map(QualifiedName::name).distinct().toList();
        for (int start = 0; start < owners.size(); start += 128) {
            List<String> batch = owners.subList(start, Math.min(start + 128, owners.size()));
            // With 130 owners the loop runs twice, binding 128 and then 2 owner placeholders. Each
            // batch repeats the full name list.
            String scope = "referenced_owner in (" + OracleNameList.placeholders(batch.size()) + ")";
            if (!names.isEmpty()) {
                scope += " and referenced_name in (" + OracleNameList.placeholders(names.size()) + ")";
            }
            // Only placeholder text is spliced into the named query; the values themselves are
            // bound below.
            String sql = Sql.of("dependent-objects").replace("tdp_root_scope", scope);
            try (PreparedStatement statement = session.connection().prepareStatement(sql)) {
                // The session tracks the statement while it runs. The finally clears it whether
                // the query succeeds or throws.
                session.running(statement);
                // bind returns the next free parameter index, so the names continue right after
                // the owners.
                int next = OracleNameList.bind(statement, 1, batch);
                if (!names.isEmpty()) {
                    OracleNameList.bind(statement, next, names);
                }
                try (ResultSet rows = statement.executeQuery()) {
                    while (rows.next()) {
                        // Columns 6 and 7 hold the referenced owner and table.
                        if (!wanted.contains(QualifiedName.of(rows.getString(6), rows.getString(7)))) {
                            continue;
                        }
                        // Columns 1 to 3 identify the dependent object, and column 5 is DEMAND for
                        // on-demand refresh. If the same object appears at depths 1 and 3, merge
                        // keeps 3.
                        depths.merge(
                                new ObjectName(
                                        rows.getString(1), rows.getString(2), rows.getString(3),
                                        "DEMAND".equals(rows.getString(5))),
                                rows.getInt(4),
                                Math::max);
                    }
                }
            } finally {
                session.running(null);
            }
        }
        return depths;
    }

    /**
     * Objects owned by the current user need no extra privilege. Any other object needs the ALTER
     * ANY privilege for its type among the session's enabled privileges. A type outside the listed
     * ones is rejected.
     */
    private static void checkPrivileges(
            Session session, Set<ObjectName> names) throws SQLException {
        Set<String> privileges = new HashSet<>();
        String user;
        try (Statement statement = session.connection().createStatement();
                ResultSet rows = statement.executeQuery("select user from dual")) {
            rows.next();
            user = rows.getString(1);
        }
        try (Statement statement = session.connection().createStatement();
                ResultSet rows = statement.executeQuery("select privilege from session_privs")) {
            while (rows.next()) {
                privileges.add(rows.getString(1));
            }
        }
        for (ObjectName n : names) {
            String needed = switch (n.type()) {
                case "VIEW" -> "ALTER ANY TABLE";
                case "MATERIALIZED VIEW" -> "ALTER ANY MATERIALIZED VIEW";
                case "TRIGGER" -> "ALTER ANY TRIGGER";
                case "FUNCTION", "PROCEDURE", "PACKAGE", "PACKAGE BODY" -> "ALTER ANY PROCEDURE";
                case "TYPE", "TYPE BODY" -> "ALTER ANY TYPE";
                default -> throw new IllegalArgumentException("Unsupported dependent object type");
            };
            if (!n.owner().equals(user) && !privileges.contains(needed)) {
                throw new ConnectorException(
                        ErrorCode.PERMISSION_DENIED,
                        "Restoring target dependencies requires " + needed);
            }
        }
    }

    /**
     * A missing or non-numeric count in the data makes parseInt throw before anything is compiled.
     */
    static void restore(Session session, Restore restore) {
        Map<String, String> data = restore.data();
        List<ObjectName> names = new ArrayList<>();
        for (int i = 0; i < Integer.parseInt(data.get("count")); i++) {
            names.add(new ObjectName(
                    data.get(i + ".owner"), data.get(i + ".name"), data.get(i + ".type")));
        }
        try {
            // At most names.size() + 1 passes run; three objects allow four passes. Compiling one
            // object can change the status of others, so the status check repeats until a pass
            // compiles nothing.
            for (int pass = 0; pass <= names.size(); pass++) {
                boolean changed = false;
                for (ObjectName n : names) {
                    // Status is read fresh for each object, because an earlier compile in the same
                    // pass may already have validated it.
                    if (valid(session, n)) {
                        continue;
                    }
                    try (Statement statement = session.connection().createStatement()) {
                        session.running(statement);
                        statement.execute(compile(n));
                    } finally {
                        session.running(null);
                    }
                    // This is set after any compile attempt, whether or not the object became
                    // VALID. An object that stays invalid therefore keeps passes running until the
                    // limit and ends in UNKNOWN.
                    changed = true;
                }
                if (!changed) {
                    return;
                }
            }
            throw new ConnectorException(ErrorCode.UNKNOWN,
                    "Target dependencies could not be restored to VALID");
        } catch (SQLException e) {
            throw OracleErrors.of(e, "Restoring target dependencies failed");
        }
    }

    /**
     * A preserved object that no longer exists raises OBJECT_NOT_FOUND instead of being compiled.
     * SQL failures here are mapped through inventoryError, so restore's catch never receives them.
     */
    private static boolean valid(Session session, ObjectName n) throws SQLException {
        try (PreparedStatement statement = session.connection().prepareStatement(
                "select status from sys.dba_objects where owner = ? "
                        + "and object_name = ? and object_type = ?")) {
            statement.setString(1, n.owner());
            statement.setString(2, n.name());
            statement.setString(3, n.type());
            try (ResultSet rows = statement.executeQuery()) {
                if (!rows.next()) {
                    throw new ConnectorException(
                            ErrorCode.OBJECT_NOT_FOUND,
                            "A preserved target dependency is missing");
                }
                return rows.getString(1).equals("VALID");
            }
        } catch (SQLException error) {
            throw inventoryError(error, "Reading a preserved dependency failed");
        }
    }

    private static ConnectorException inventoryError(SQLException error, String context) {
        // These two driver codes are reported as missing read access to the listed dictionary
        // views. Every other code goes through the general mapping.
        if (error.getErrorCode() == 942 || error.getErrorCode() == 1031) {
            return ConnectorException.of(
                    ErrorCode.PERMISSION_DENIED,
                    "Complete target dependency inventory requires SELECT on SYS.DBA_DEPENDENCIES, "
                            + "SYS.DBA_MVIEW_DETAIL_RELATIONS, SYS.DBA_MVIEWS and SYS.DBA_OBJECTS",
                    error);
        }
        return OracleErrors.of(error, context);
    }

    /**
     * Bodies are compiled through their package or type with the BODY clause. Packages and types
     * compile only their specification. REUSE SETTINGS keeps each object's stored compiler
     * settings.
     */
    private static String compile(ObjectName n) {
        String qualified = OracleRenderer.table(QualifiedName.of(n.owner(), n.name()));
        return switch (n.type()) {
            case "VIEW", "MATERIALIZED VIEW" -> "alter "
                    + n.type() + " " + qualified + " compile";
            case "TRIGGER", "FUNCTION", "PROCEDURE" -> "alter "
                    + n.type() + " " + qualified + " compile reuse settings";
            case "PACKAGE", "TYPE" -> "alter "
                    + n.type() + " " + qualified + " compile specification reuse settings";
            case "PACKAGE BODY" -> "alter package " + qualified + " compile body reuse settings";
            case "TYPE BODY" -> "alter type " + qualified + " compile body reuse settings";
            default -> throw new IllegalArgumentException("Unsupported dependent object type");
        };
    }
}
