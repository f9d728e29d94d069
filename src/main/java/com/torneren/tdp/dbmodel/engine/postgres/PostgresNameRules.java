package com.torneren.tdp.dbmodel.engine.postgres;

import com.torneren.tdp.dbmodel.engine.NameRules;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Set;
import java.util.regex.Pattern;

/**
 * PostgreSQL's identifier grammar. Unquoted identifiers fold to lower case (ASCII letters only, as
 * the server folds them in multibyte encodings), quoted ones keep their spelling with an embedded
 * double quote doubled, and a name holds at most 63 bytes.
 */
public final class PostgresNameRules implements NameRules {

    /** NAMEDATALEN - 1: the longest identifier in bytes. */
    static final int MAX_BYTES = 63;

    private static final Pattern PLAIN = Pattern.compile("[a-z_][a-z0-9_$]*");
    private static final Pattern NUMBERED = Pattern.compile("\\d*");

    /**
     * The reserved key words and those that may name a type or function but not a table or
     * column; neither can be written unquoted as a name.
     */
    private static final Set<String> RESERVED = Set.of(
            "all", "analyse", "analyze", "and", "any", "array", "as", "asc", "asymmetric", "both", "case",
            "cast", "check", "collate", "column", "constraint", "create", "current_catalog", "current_date",
            "current_role", "current_time", "current_timestamp", "current_user", "default", "deferrable",
            "desc", "distinct", "do", "else", "end", "except", "false", "fetch", "for", "foreign", "from",
            "grant", "group", "having", "in", "initially", "intersect", "into", "lateral", "leading", "limit",
            "localtime", "localtimestamp", "not", "null", "offset", "on", "only", "or", "order", "placing",
            "primary", "references", "returning", "select", "session_user", "some", "symmetric",
            "system_user", "table", "then", "to", "trailing", "true", "union", "unique", "user", "using",
            "variadic", "when", "where", "window", "with",
            "authorization", "binary", "collation", "concurrently", "cross", "current_schema", "freeze",
            "full", "ilike", "inner", "is", "isnull", "join", "left", "like", "natural", "notnull", "outer",
            "overlaps", "right", "similar", "tablesample", "verbose");

    public PostgresNameRules() {
    }

    @Override
    public String quote(String identifier) {
        return "\"" + identifier.replace("\"", "\"\"") + "\"";
    }

    /** Lower-case letters, digits, underscores and dollars, not starting with a digit or dollar. */
    @Override
    public boolean plain(String identifier) {
        return identifier != null && PLAIN.matcher(identifier).matches() && !RESERVED.contains(identifier)
                && identifier.getBytes(StandardCharsets.UTF_8).length <= MAX_BYTES;
    }

    @Override
    public String plainCase(String identifier) {
        return fold(identifier);
    }

    /** Lower-cases ASCII letters only, leaving every other character as written. */
    static String fold(String identifier) {
        StringBuilder folded = new StringBuilder(identifier.length());
        for (int i = 0; i < identifier.length(); i++) {
            char c = identifier.charAt(i);
            folded.append(c >= 'A' && c <= 'Z' ? (char) (c + ('a' - 'A')) : c);
        }
        return folded.toString();
    }

    /** Stored names are case-sensitive, so a name matches only as folded. */
    @Override
    public boolean namesArePlain() {
        return false;
    }

    @Override
    public String unquotedReference(String identifier) {
        return plainCase(identifier);
    }

    /**
     * Whether the name is the one the server chooses for an unnamed object: the table name, the
     * column names joined by underscores and a label ({@code pkey}, {@code key}, {@code fkey},
     * {@code check}, {@code idx}), with the table and column part shortened to fit 63 bytes and a
     * number after the label when the first choice was taken. A check names its column only when
     * it uses exactly one. With no columns given, any column part is accepted.
     */
    @Override
    public boolean generatedName(ObjectKind kind, String table, String name, List<String> columns) {
        String label = switch (kind) {
            case PRIMARY_KEY -> "pkey";
            case UNIQUE -> "key";
            case FOREIGN_KEY -> "fkey";
            case CHECK -> "check";
            case INDEX -> "idx";
        };
        int at = name.lastIndexOf("_" + label);
        if (at <= 0 || !NUMBERED.matcher(name.substring(at + label.length() + 1)).matches()) {
            return false;
        }
        String numberedLabel = name.substring(at + 1);
        if (kind == ObjectKind.PRIMARY_KEY) {
            return name.equals(objectName(table, null, numberedLabel));
        }
        if (columns != null) {
            String joined = kind == ObjectKind.CHECK
                    ? (columns.size() == 1 ? columns.getFirst() : null)
                    : String.join("_", columns);
            return name.equals(objectName(table, joined, numberedLabel));
        }
        if (name.equals(objectName(table, null, numberedLabel))) {
            return true;
        }
        // The column part is unknown: the table part is the whole table name, or a prefix of it
        // when the name was shortened to the limit.
        String rest = name.substring(0, at);
        boolean full = name.getBytes(StandardCharsets.UTF_8).length == MAX_BYTES;
        for (int end = table.length(); end > 0; end--) {
            String prefix = table.substring(0, end) + "_";
            if (rest.startsWith(prefix) && rest.length() > prefix.length()) {
                return true;
            }
            if (!full) {
                return false;
            }
        }
        return false;
    }

    /**
     * The server's makeObjectName: name1, name2 and label joined by underscores, where the longer
     * of name1 and name2 loses characters first until the whole fits 63 bytes.
     */
    static String objectName(String name1, String name2, String label) {
        int overhead = (name2 == null ? 0 : 1) + label.length() + 1;
        int available = MAX_BYTES - overhead;
        int[] first = name1.codePoints().toArray();
        int[] second = name2 == null ? new int[0] : name2.codePoints().toArray();
        int firstLength = first.length;
        int secondLength = second.length;
        while (bytes(first, firstLength) + bytes(second, secondLength) > available) {
            if (bytes(first, firstLength) > bytes(second, secondLength)) {
                firstLength--;
            } else {
                secondLength--;
            }
        }
        StringBuilder out = new StringBuilder(new String(first, 0, firstLength));
        if (name2 != null) {
            out.append('_').append(new String(second, 0, secondLength));
        }
        return out.append('_').append(label).toString();
    }

    private static int bytes(int[] codePoints, int count) {
        return new String(codePoints, 0, count).getBytes(StandardCharsets.UTF_8).length;
    }
}
