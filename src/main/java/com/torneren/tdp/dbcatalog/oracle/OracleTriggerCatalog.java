package com.torneren.tdp.dbcatalog.oracle;

import com.torneren.tdp.dbmodel.types.QualifiedName;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * Trigger states and definitions from {@code ALL_TRIGGERS}.
 */
public final class OracleTriggerCatalog {

    private static final String TRIGGERS = OracleCatalogSql.load("triggers");

    // Extra columns selected when full definitions are read.
    private static final String DEFINITIONS = """
            , t.trigger_type, t.triggering_event, t.before_row, t.after_row, t.instead_of_row,
              t.action_type, t.referencing_names, t.trigger_body
            """;

    private OracleTriggerCatalog() {}

    /** A trigger on a table and whether it is enabled. */
    public record State(QualifiedName table, QualifiedName trigger, boolean enabled) {}

    /** One registered trigger, every field copied from its catalog row. */
    public record Definition(State state, String type, String event, boolean rowSection,
            String actionType, String referencing, String body) {}

    /**
     * Uses default options, so no timeout, fetch size or listener applies, and the statement and
     * result set close when the try block ends.
     */
    public static List<State> states(Connection c, OracleTableScope scope) throws SQLException {
        try (PreparedStatement query = OracleCatalogSql.scoped(c,
                TRIGGERS.replace("/* definition fields */", ""), "t", scope.owner(),
                scope.names(), OracleReadOptions.DEFAULT); var rs = query.executeQuery()) {
            var found = new ArrayList<State>();
            while (rs.next()) {
                String table = rs.getString(1);
                // Needed because a whole-owner scope binds no table names and returns every
                // trigger of the owner.
                if (!scope.includes(table)) continue;
                found.add(new State(QualifiedName.of(scope.owner(), table),
                        QualifiedName.of(rs.getString(2), rs.getString(3)),
                        "ENABLED".equals(rs.getString(4))));
            }
            return found;
        }
    }

    /** The owner's triggers with their definitions. */
    public static List<Definition> schema(Connection c, String owner, OracleReadOptions limits)
            throws SQLException {
        var found = new ArrayList<Definition>();
        limits.query(c, "triggers", TRIGGERS.replace("/* definition fields */", DEFINITIONS),
                List.of(owner), row -> {
                    // The table takes the given owner, while the trigger name takes its own owner
                    // from columns 2 and 3.
                    var state = new State(QualifiedName.of(owner, row.getString(1)),
                            QualifiedName.of(row.getString(2), row.getString(3)),
                            "ENABLED".equals(row.getString(4)));
                    String type = row.getString(5);
                    String event = row.getString(6);
                    boolean before = "YES".equals(row.getString(7));
                    boolean after = "YES".equals(row.getString(8));
                    boolean insteadOf = "YES".equals(row.getString(9));
                    // True when any of the three row-timing columns is "YES"; before "NO", after
                    // "YES", instead-of "NO" gives true.
                    boolean rowSection = before || after || insteadOf;
                    found.add(new Definition(state, type, event, rowSection, row.getString(10),
                            row.getString(11), row.getString(12)));
                });
        return found;
    }
}
