package com.torneren.tdp.dbmodel.engine.sqlserver;

import com.torneren.tdp.dbmodel.engine.NameRules;

import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * SQL Server identifiers: quoted in brackets, at most 128 characters, kept in the case written and
 * matched case-insensitively under the usual collations. A plain (regular) identifier starts with
 * a letter or {@code _}, continues with letters, digits, {@code _}, {@code @}, {@code $} and
 * {@code #}, and is not a reserved keyword.
 */
public final class SqlServerNameRules implements NameRules {

    static final int MAX_LENGTH = 128;

    /**
     * Names SQL Server gives unnamed constraints: a kind prefix, the table name (cut short), for
     * checks and foreign keys the column name (cut short), then a hexadecimal number.
     */
    private static final Pattern GENERATED = Pattern.compile(
            "(PK|UQ|FK|CK|DF)__(.+?)__(?:.+__)?[0-9A-F]{8}(?:[0-9A-F]{8})?");

    /** Transact-SQL reserved keywords, upper case. */
    private static final Set<String> RESERVED = Set.of(
            "ADD", "ALL", "ALTER", "AND", "ANY", "AS", "ASC", "AUTHORIZATION", "BACKUP", "BEGIN", "BETWEEN",
            "BREAK", "BROWSE", "BULK", "BY", "CASCADE", "CASE", "CHECK", "CHECKPOINT", "CLOSE", "CLUSTERED",
            "COALESCE", "COLLATE", "COLUMN", "COMMIT", "COMPUTE", "CONSTRAINT", "CONTAINS", "CONTAINSTABLE",
            "CONTINUE", "CONVERT", "CREATE", "CROSS", "CURRENT", "CURRENT_DATE", "CURRENT_TIME",
            "CURRENT_TIMESTAMP", "CURRENT_USER", "CURSOR", "DATABASE", "DBCC", "DEALLOCATE", "DECLARE",
            "DEFAULT", "DELETE", "DENY", "DESC", "DISK", "DISTINCT", "DISTRIBUTED", "DOUBLE", "DROP", "DUMP",
            "ELSE", "END", "ERRLVL", "ESCAPE", "EXCEPT", "EXEC", "EXECUTE", "EXISTS", "EXIT", "EXTERNAL",
            "FETCH", "FILE", "FILLFACTOR", "FOR", "FOREIGN", "FREETEXT", "FREETEXTTABLE", "FROM", "FULL",
            "FUNCTION", "GOTO", "GRANT", "GROUP", "HAVING", "HOLDLOCK", "IDENTITY", "IDENTITY_INSERT",
            "IDENTITYCOL", "IF", "IN", "INDEX", "INNER", "INSERT", "INTERSECT", "INTO", "IS", "JOIN", "KEY",
            "KILL", "LEFT", "LIKE", "LINENO", "LOAD", "MERGE", "NATIONAL", "NOCHECK", "NONCLUSTERED", "NOT",
            "NULL", "NULLIF", "OF", "OFF", "OFFSETS", "ON", "OPEN", "OPENDATASOURCE", "OPENQUERY", "OPENROWSET",
            "OPENXML", "OPTION", "OR", "ORDER", "OUTER", "OVER", "PERCENT", "PIVOT", "PLAN", "PRECISION",
            "PRIMARY", "PRINT", "PROC", "PROCEDURE", "PUBLIC", "RAISERROR", "READ", "READTEXT", "RECONFIGURE",
            "REFERENCES", "REPLICATION", "RESTORE", "RESTRICT", "RETURN", "REVERT", "REVOKE", "RIGHT",
            "ROLLBACK", "ROWCOUNT", "ROWGUIDCOL", "RULE", "SAVE", "SCHEMA", "SECURITYAUDIT", "SELECT",
            "SEMANTICKEYPHRASETABLE", "SEMANTICSIMILARITYDETAILSTABLE", "SEMANTICSIMILARITYTABLE",
            "SESSION_USER", "SET", "SETUSER", "SHUTDOWN", "SOME", "STATISTICS", "SYSTEM_USER", "TABLE",
            "TABLESAMPLE", "TEXTSIZE", "THEN", "TO", "TOP", "TRAN", "TRANSACTION", "TRIGGER", "TRUNCATE",
            "TRY_CONVERT", "TSEQUAL", "UNION", "UNIQUE", "UNPIVOT", "UPDATE", "UPDATETEXT", "USE", "USER",
            "VALUES", "VARYING", "VIEW", "WAITFOR", "WHEN", "WHERE", "WHILE", "WITH", "WITHIN", "WRITETEXT");

    /** Embedded closing brackets are doubled. */
    @Override
    public String quote(String identifier) {
        return "[" + identifier.replace("]", "]]") + "]";
    }

    @Override
    public boolean plain(String identifier) {
        if (identifier == null || identifier.isEmpty() || identifier.length() > MAX_LENGTH) return false;
        int first = identifier.codePointAt(0);
        if (!Character.isLetter(first) && first != '_') return false;
        boolean valid = identifier.codePoints().allMatch(c -> Character.isLetterOrDigit(c)
                || c == '_' || c == '@' || c == '$' || c == '#');
        return valid && !RESERVED.contains(identifier.toUpperCase(Locale.ROOT));
    }

    /** SQL Server keeps unquoted names in the case written. */
    @Override
    public String plainCase(String identifier) {
        return identifier;
    }

    /** Names match regardless of case, whether they were written quoted or not. */
    @Override
    public boolean namesArePlain() {
        return true;
    }

    @Override
    public String unquotedReference(String identifier) {
        return identifier;
    }

    /**
     * Whether the name has the form SQL Server generates for the kind, with a cut-short table name
     * that starts the given table's name (when one is given). Index names are generated only for
     * the primary and unique keys behind them.
     */
    @Override
    public boolean generatedName(ObjectKind kind, String table, String name, List<String> columns) {
        if (name == null) return false;
        Matcher matcher = GENERATED.matcher(name);
        if (!matcher.matches()) return false;
        boolean prefix = switch (kind) {
            case PRIMARY_KEY -> matcher.group(1).equals("PK");
            case UNIQUE -> matcher.group(1).equals("UQ");
            case FOREIGN_KEY -> matcher.group(1).equals("FK");
            case CHECK -> matcher.group(1).equals("CK");
            case INDEX -> matcher.group(1).equals("PK") || matcher.group(1).equals("UQ");
        };
        return prefix && (table == null || table.startsWith(matcher.group(2)));
    }
}
