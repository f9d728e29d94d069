package com.torneren.tdp.dbcatalog.oracle;

import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Builds and binds Oracle-side name lists from a finite shape set.
 *
 * <p>Lists are padded to 1, 8, 32 or 128 places; longer lists keep their own length.
 */
public final class OracleNameList {

    /** Largest padded list size. */
    public static final int MAX_NAMES = 128;

    /**
     * Padding to these sizes keeps each list to a few statement shapes. For example, 9 names take
     * 32 places, and 129 names take 129.
     */
    private static final int[] LENGTHS = {1, 8, 32, MAX_NAMES};

    private OracleNameList() {}

    /** Returns the placeholder count that can hold {@code names}. */
    public static int places(int names) {
        // An empty list has no name to pad with, so bind could not fill its places.
        if (names < 1) {
            throw new IllegalArgumentException("A name list needs at least one name");
        }
        for (int length : LENGTHS) {
            if (names <= length) return length;
        }
        return names;
    }

    /** Returns the comma-separated placeholders for {@code names}. */
    public static String placeholders(int names) {
        return String.join(", ", Collections.nCopies(places(names), "?"));
    }

    /**
     * Binds names longest first at {@code first}, padding with the shortest, and returns the
     * next unused position.
     */
    public static int bind(
            PreparedStatement statement, int first, List<String> names) throws SQLException {
        int places = places(names.size());
        List<String> longestFirst = names.stream()
                .sorted(Comparator.comparingInt(String::length).reversed())
                .toList();
        // Repeating the shortest given name fills the extra places without matching any name that
        // was not given.
        String shortest = longestFirst.get(longestFirst.size() - 1);
        for (int i = 0; i < places; i++) {
            statement.setString(first + i, i < longestFirst.size()
                    ? longestFirst.get(i) : shortest);
        }
        // For example, first 2 with 5 names fills positions 2 to 9 and returns 10.
        return first + places;
    }
}
