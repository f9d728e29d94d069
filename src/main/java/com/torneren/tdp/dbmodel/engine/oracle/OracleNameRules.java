package com.torneren.tdp.dbmodel.engine.oracle;

import com.torneren.tdp.dbmodel.engine.NameRules;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.regex.Pattern;

/**
 * Oracle identifiers: unquoted names fold to upper case, quoted names are written in double
 * quotes, and a name takes at most 128 bytes. A plain name starts with a letter, continues with
 * letters, digits, {@code _}, {@code $} and {@code #}, is already upper case (so it reads back
 * unchanged) and is not a reserved word.
 */
public final class OracleNameRules implements NameRules {

    /** The longest identifier in bytes (Oracle 12.2 and later). */
    static final int MAX_BYTES = 128;

    private static final Pattern PLAIN = Pattern.compile("[A-Z][A-Z0-9_$#]*");
    /** Names Oracle gives constraints and their indexes when the DDL names none. */
    private static final Pattern GENERATED = Pattern.compile("SYS_C\\d+");

    /** Oracle's reserved words, which cannot be used unquoted. */
    private static final Set<String> RESERVED = Set.of(
            "ACCESS", "ADD", "ALL", "ALTER", "AND", "ANY", "AS", "ASC", "AUDIT", "BETWEEN", "BY", "CHAR",
            "CHECK", "CLUSTER", "COLUMN", "COMMENT", "COMPRESS", "CONNECT", "CREATE", "CURRENT", "DATE",
            "DECIMAL", "DEFAULT", "DELETE", "DESC", "DISTINCT", "DROP", "ELSE", "EXCLUSIVE", "EXISTS", "FILE",
            "FLOAT", "FOR", "FROM", "GRANT", "GROUP", "HAVING", "IDENTIFIED", "IMMEDIATE", "IN", "INCREMENT",
            "INDEX", "INITIAL", "INSERT", "INTEGER", "INTERSECT", "INTO", "IS", "LEVEL", "LIKE", "LOCK", "LONG",
            "MAXEXTENTS", "MINUS", "MLSLABEL", "MODE", "MODIFY", "NOAUDIT", "NOCOMPRESS", "NOT", "NOWAIT",
            "NULL", "NUMBER", "OF", "OFFLINE", "ON", "ONLINE", "OPTION", "OR", "ORDER", "PCTFREE", "PRIOR",
            "PUBLIC", "RAW", "RENAME", "RESOURCE", "REVOKE", "ROW", "ROWID", "ROWNUM", "ROWS", "SELECT",
            "SESSION", "SET", "SHARE", "SIZE", "SMALLINT", "START", "SUCCESSFUL", "SYNONYM", "SYSDATE",
            "TABLE", "THEN", "TO", "TRIGGER", "UID", "UNION", "UNIQUE", "UPDATE", "USER", "VALIDATE",
            "VALUES", "VARCHAR", "VARCHAR2", "VIEW", "WHENEVER", "WHERE", "WITH");

    /** Embedded double quotes are doubled. */
    @Override
    public String quote(String identifier) {
        return "\"" + identifier.replace("\"", "\"\"") + "\"";
    }

    @Override
    public boolean plain(String identifier) {
        return identifier != null && PLAIN.matcher(identifier).matches()
                && identifier.getBytes(StandardCharsets.UTF_8).length <= MAX_BYTES
                && !RESERVED.contains(identifier);
    }

    @Override
    public String plainCase(String identifier) {
        return identifier.toUpperCase(Locale.ROOT);
    }

    /** Unquoted names are folded to upper case and then matched exactly, not case-insensitively. */
    @Override
    public boolean namesArePlain() {
        return false;
    }

    @Override
    public String unquotedReference(String identifier) {
        return identifier.toUpperCase(Locale.ROOT);
    }

    /** Oracle names unnamed constraints, and the indexes behind them, SYS_C followed by digits. */
    @Override
    public boolean generatedName(ObjectKind kind, String table, String name, List<String> columns) {
        return name != null && GENERATED.matcher(name).matches();
    }
}
