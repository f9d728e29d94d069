package com.torneren.tdp.dbcatalog.oracle;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * The tables a catalog read covers.
 *
 * <p>A {@link #listed} scope binds its table names into the statements; a {@link #wholeOwner}
 * scope reads the whole owner and filters rows against its tables.
 */
public record OracleTableScope(String owner, Set<String> tables, boolean wholeOwner) {

    public OracleTableScope {
        // The copy detaches the scope from the caller's collection and runs before the checks, so
        // duplicates collapse before counting.
        tables = Collections.unmodifiableSet(new LinkedHashSet<>(tables));
        if (tables.isEmpty()) {
            throw new IllegalArgumentException("A scope needs a table");
        }
        // A listed scope binds its names as one list, capped at the largest padded size.
        // Whole-owner scopes take any count.
        if (!wholeOwner && tables.size() > OracleNameList.MAX_NAMES) {
            throw new IllegalArgumentException(
                    "A listed scope takes at most " + OracleNameList.MAX_NAMES + " tables");
        }
    }

    /** A scope of the named tables, bound into each statement. */
    public static OracleTableScope listed(String owner, Collection<String> tables) {
        return new OracleTableScope(owner, Set.copyOf(tables), false);
    }

    /**
     * A scope reading the whole owner.
     *
     * @param tables the tables rows are filtered against; the scoped statements bind no names
     */
    public static OracleTableScope wholeOwner(String owner, Collection<String> tables) {
        return new OracleTableScope(owner, Set.copyOf(tables), true);
    }

    public boolean includes(String table) {
        return tables.contains(table);
    }

    List<String> names() {
        // Whole-owner statements bind nothing, and rows are filtered through includes instead.
        return wholeOwner ? List.of() : List.copyOf(tables);
    }
}
