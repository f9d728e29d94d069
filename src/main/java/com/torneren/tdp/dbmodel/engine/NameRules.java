package com.torneren.tdp.dbmodel.engine;

import java.util.List;

/** One engine's identifier grammar. */
public interface NameRules {

    /** The kinds of named schema objects whose names an engine may generate. */
    enum ObjectKind {
        PRIMARY_KEY,
        UNIQUE,
        FOREIGN_KEY,
        CHECK,
        INDEX
    }

    /** The identifier quoted in the engine's grammar, with embedded quote characters escaped once. */
    String quote(String identifier);

    /** Whether the identifier is valid on this engine without quotes and reads back unchanged. */
    boolean plain(String identifier);

    /** A plain identifier converted to the engine's unquoted canonical case. */
    String plainCase(String identifier);

    /** Whether unquoted identifiers already fold the way the engine matches them. */
    boolean namesArePlain();

    /** The stored name that an unquoted identifier, as written in an expression, refers to. */
    String unquotedReference(String identifier);

    /**
     * Whether the engine would have generated this constraint or index name itself.
     *
     * @param kind    the object the name belongs to
     * @param table   the table's name
     * @param name    the object's name
     * @param columns the object's columns in order, or null when unknown
     */
    boolean generatedName(ObjectKind kind, String table, String name, List<String> columns);
}
