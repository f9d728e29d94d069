package com.torneren.tdp.shared.sql;

/**
 * Checks that SQL text is a single condition that can be put inside parentheses in a WHERE
 * clause of any supported engine: no statement separator, no comment, every quote closed, and
 * parentheses balanced without closing the ones around it. Quoted text is read the way every
 * engine reads it alike, so forms that one engine reads differently are refused: a backslash in a
 * quoted literal, PostgreSQL dollar quotes, Oracle {@code q'} quotes, and quotes inside
 * {@code `…`} or {@code […]} identifiers.
 */
public final class SqlPredicate {

    private SqlPredicate() {
    }

    /** False for null, blank or unsafe text. */
    public static boolean valid(String sql) {
        if (sql == null || sql.isBlank()) {
            return false;
        }
        int depth = 0;
        int n = sql.length();
        int i = 0;
        while (i < n) {
            char c = sql.charAt(i);
            char next = i + 1 < n ? sql.charAt(i + 1) : 0;
            switch (c) {
                case '\'', '"' -> {
                    if (startsQQuote(sql, i)) {
                        return false;
                    }
                    i = quoted(sql, i, c);
                    if (i < 0) {
                        return false;
                    }
                    continue;
                }
                case '`', '[' -> {
                    i = identifier(sql, i, c == '`' ? '`' : ']');
                    if (i < 0) {
                        return false;
                    }
                    continue;
                }
                case ';', '#', '\\', '\0' -> {
                    return false;
                }
                case '-' -> {
                    if (next == '-') {
                        return false;
                    }
                }
                case '/' -> {
                    if (next == '*') {
                        return false;
                    }
                }
                case '*' -> {
                    if (next == '/') {
                        return false;
                    }
                }
                case '$' -> {
                    if (dollarQuote(sql, i)) {
                        return false;
                    }
                }
                case '(' -> depth++;
                case ')' -> {
                    if (--depth < 0) {
                        return false;
                    }
                }
                default -> {
                }
            }
            i++;
        }
        return depth == 0;
    }

    /**
     * The index after a literal or quoted name that opens at {@code start}, with the quote doubled
     * inside it; -1 when it is not closed or holds a backslash.
     */
    private static int quoted(String sql, int start, char quote) {
        int i = start + 1;
        while (i < sql.length()) {
            char c = sql.charAt(i);
            if (c == '\\') {
                return -1;
            }
            if (c == quote) {
                if (i + 1 < sql.length() && sql.charAt(i + 1) == quote) {
                    i += 2;
                    continue;
                }
                return i + 1;
            }
            i++;
        }
        return -1;
    }

    /**
     * The index after a {@code `name`} or {@code [name]}; -1 when it is not closed or holds
     * characters another engine would read as quotes, comments or separators.
     */
    private static int identifier(String sql, int start, char close) {
        for (int i = start + 1; i < sql.length(); i++) {
            char c = sql.charAt(i);
            if (c == close) {
                return i + 1;
            }
            if ("'\"`[;#\\".indexOf(c) >= 0 || c == '-' && i + 1 < sql.length() && sql.charAt(i + 1) == '-'
                    || c == '/' && i + 1 < sql.length() && sql.charAt(i + 1) == '*') {
                return -1;
            }
        }
        return -1;
    }

    /** An Oracle {@code q'…'} or {@code nq'…'} literal: a q standing alone right before the quote. */
    private static boolean startsQQuote(String sql, int quote) {
        if (sql.charAt(quote) != '\'' || quote == 0 || Character.toLowerCase(sql.charAt(quote - 1)) != 'q') {
            return false;
        }
        int before = quote - 2;
        if (before >= 0 && Character.toLowerCase(sql.charAt(before)) == 'n') {
            before--;
        }
        return before < 0 || !identifierPart(sql.charAt(before));
    }

    /** A PostgreSQL {@code $$} or {@code $tag$} that does not continue a name. */
    private static boolean dollarQuote(String sql, int start) {
        if (start > 0 && identifierPart(sql.charAt(start - 1))) {
            return false;
        }
        int i = start + 1;
        if (i < sql.length() && (Character.isLetter(sql.charAt(i)) || sql.charAt(i) == '_')) {
            while (i < sql.length() && (Character.isLetterOrDigit(sql.charAt(i)) || sql.charAt(i) == '_')) {
                i++;
            }
        }
        return i < sql.length() && sql.charAt(i) == '$';
    }

    private static boolean identifierPart(char c) {
        return Character.isLetterOrDigit(c) || c == '_' || c == '$';
    }
}
