/*
 * Builds one Definition per catalog object of an owner. The object list is read first, and every
 * other query is a side query keyed by object name that is joined in memory. The table, view and
 * materialized-view comment queries run only when the object list holds that type; the comment,
 * external, trigger and policy queries always run. Tables flagged as storage by their table row,
 * and names returned by the materialized-view query, are dropped. The accessors at the end return
 * loaded SQL that is not run here.
 */
package com.torneren.tdp.dbcatalog.oracle;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

/**
 * Table, view, and materialized-view metadata of one owner.
 *
 * <p>Storage tables and materialized-view tables are left out of the table list.
 */
public final class OracleRelations {

    /**
     * Each text is loaded once when the class initialises, from a resource named by the string.
     */
    private static final String OBJECTS = OracleCatalogSql.load("relation-objects");
    private static final String TABLE_FACTS = OracleCatalogSql.load("relation-tables");
    private static final String VIEWS = OracleCatalogSql.load("relation-views");
    private static final String TABLE_COMMENTS = OracleCatalogSql.load("relation-comments");
    private static final String MVIEW_COMMENTS = OracleCatalogSql.load("relation-mview-comments");
    private static final String MVIEWS = OracleCatalogSql.load("relation-mviews");

    private static final String EXTERNAL = OracleCatalogSql.load("relation-external");
    private static final String TRIGGER_TABLES = OracleCatalogSql.load("relation-trigger-tables");
    private static final String POLICIES = OracleCatalogSql.load("relation-policies");

    /**
     * These four are never run in this class; they are only returned by the accessors below.
     */
    private static final String TABLES = OracleCatalogSql.load("existing-tables");
    private static final String OTHER_KINDS = OracleCatalogSql.load("non-table-kinds");
    private static final String COMMENTS = OracleCatalogSql.load("comments");
    private static final String STORAGE_TABLES = OracleCatalogSql.load("storage-tables");

    private OracleRelations() {}

    /**
     * Table facts are null for non-tables. `external` is "Y" only for a table in the external set,
     * otherwise "N". `textLength` and `text` are set only for views, and `textLength` is null when
     * the catalog value is null.
     */
    public record Definition(String nativeId, String name, String objectType,
            String temporary, String partitioned, String iotType, String external,
            String comment, Long textLength, String text, boolean hasTriggers,
            boolean rowSecurity) {}

    /**
     * Holds columns 1 to 3 of the object query, by position: id, name, type.
     */
    private record Relation(String id, String name, String type) {}
    private record Table(String temporary, String partitioned, String iotType) {}
    private record View(Long textLength, String text) {}

    public static List<Definition> schema(Connection c, String owner, OracleReadOptions limits)
            throws SQLException {
        List<String> owners = List.of(owner);
        var objects = new ArrayList<Relation>();
        limits.query(c, "relation-objects", OBJECTS, owners, row -> objects.add(new Relation(
                row.getString(1), row.getString(2), row.getString(3))));
        // With no objects, none of the side queries run.
        if (objects.isEmpty()) return List.of();

        var tables = new HashMap<String, Table>();
        var storage = new HashSet<String>();
        if (objects.stream().anyMatch(o -> "TABLE".equals(o.type()))) {
            limits.query(c, "relation-tables", TABLE_FACTS, owners, row -> {
                String name = row.getString(1);
                String iotType = row.getString(4);
                // A table counts as storage when column 5, 6 or 7 carries its flag or it is an IOT
                // overflow or mapping segment. Storage tables get no Table facts.
                if ("YES".equals(row.getString(5))
                        || "Y".equals(row.getString(6))
                        || "YES".equals(row.getString(7))
                        || "IOT_OVERFLOW".equals(iotType)
                        || "IOT_MAPPING".equals(iotType)) {
                    storage.add(name);
                } else {
                    tables.put(name, new Table(
                            row.getString(2), row.getString(3), iotType));
                }
            });
            // The names it returns join the storage set, so they are left out as tables. This
            // query runs only when at least one TABLE object exists.
            limits.query(c, "relation-mviews", MVIEWS, owners, row -> storage.add(row.getString(1)));
        }

        var views = new HashMap<String, View>();
        if (objects.stream().anyMatch(o -> "VIEW".equals(o.type()))) {
            limits.query(c, "relation-views", VIEWS, owners, row -> {
                // `getLong` returns 0 for SQL NULL, so `wasNull` is what tells a null length from
                // a real zero.
                long length = row.getLong(2);
                views.put(row.getString(1), new View(
                        row.wasNull() ? null : length, row.getString(3)));
            });
        }

        var mviewComments = new HashMap<String, String>();
        if (objects.stream().anyMatch(o -> "MATERIALIZED VIEW".equals(o.type()))) {
            limits.query(c, "relation-mview-comments", MVIEW_COMMENTS, owners,
                    row -> mviewComments.put(row.getString(1), row.getString(2)));
        }

        var comments = new HashMap<String, String>();
        // Keyed by name alone; materialized views take their comment from the separate map
        // instead.
        limits.query(c, "relation-comments", TABLE_COMMENTS, owners,
                row -> comments.put(row.getString(1), row.getString(2)));

        var external = new HashSet<String>();
        limits.query(c, "relation-external", EXTERNAL, owners, row -> external.add(row.getString(1)));
        var triggers = new HashSet<String>();
        limits.query(c, "relation-trigger-tables", TRIGGER_TABLES, owners,
                row -> triggers.add(row.getString(1)));
        var policies = new HashSet<String>();
        limits.query(c, "relation-policies", POLICIES, owners,
                row -> policies.add(row.getString(1)));

        var result = new ArrayList<Definition>();
        for (var object : objects) {
            String name = object.name();
            boolean table = "TABLE".equals(object.type());
            // Only TABLE objects are checked against the storage set, so a view or materialized
            // view with the same name is still listed.
            if (table && storage.contains(name)) continue;
            var facts = table ? tables.get(name) : null;
            var viewFacts = "VIEW".equals(object.type()) ? views.get(name) : null;
            // The comment map is chosen by type. For example, a materialized view named SALES
            // takes its comment from `mviewComments` even if `comments` also has SALES.
            result.add(new Definition(object.id(), name, object.type(),
                    facts == null ? null : facts.temporary(),
                    facts == null ? null : facts.partitioned(),
                    facts == null ? null : facts.iotType(),
                    table && external.contains(name) ? "Y" : "N",
                    ("MATERIALIZED VIEW".equals(object.type()) ? mviewComments : comments).get(name),
                    viewFacts == null ? null : viewFacts.textLength(),
                    viewFacts == null ? null : viewFacts.text(),
                    triggers.contains(name), policies.contains(name)));
        }
        return result;
    }

    public static String existingTablesSql() { return TABLES; }

    public static String nonTableKindsSql() { return OTHER_KINDS; }

    public static String commentsSql() { return COMMENTS; }

    public static String storageTablesSql() { return STORAGE_TABLES; }

}
