package com.torneren.tdp.dbmodel.engine.innodb;

import com.torneren.tdp.dbmodel.engine.NameRules;

import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.regex.Pattern;

/**
 * Identifiers on MySQL and MariaDB: quoted with backticks, at most 64 characters. Unquoted names
 * are not folded, and column names match regardless of case, so a name means the same quoted or
 * not; the canonical case of a plain name is lower case.
 */
public final class InnoDbNameRules implements NameRules {

    /** The longest identifier, in characters. */
    private static final int MAX_LENGTH = 64;

    /**
     * Letters, digits, {@code $}, {@code _} and the characters from U+0080 to U+FFFF. Names that
     * read as numbers (all digits, an exponent or a hex or bit literal) need quotes.
     */
    private static final Pattern UNQUOTED = Pattern.compile("[0-9A-Za-z$_\\x{80}-\\x{FFFF}]+");
    private static final Pattern NUMBER = Pattern.compile("\\d+([eE][+-]?\\d*)?|0x[0-9A-Fa-f]+|0b[01]+");

    /** Generated check names: MySQL's {@code <table>_chk_<n>} and MariaDB's {@code CONSTRAINT_<n>}. */
    private static final Pattern MARIADB_CHECK = Pattern.compile("CONSTRAINT_\\d+", Pattern.CASE_INSENSITIVE);

    /** Reserved words of MySQL 8 and MariaDB 11, which need quotes as names. */
    private static final Set<String> RESERVED = Set.of(
            "accessible", "add", "all", "alter", "analyze", "and", "as", "asc", "asensitive", "before",
            "between", "bigint", "binary", "blob", "both", "by", "call", "cascade", "case", "change", "char",
            "character", "check", "collate", "column", "condition", "constraint", "continue", "convert",
            "create", "cross", "cube", "cume_dist", "current_date", "current_role", "current_time",
            "current_timestamp", "current_user", "cursor", "database", "databases", "day_hour",
            "day_microsecond", "day_minute", "day_second", "dec", "decimal", "declare", "default", "delayed",
            "delete", "dense_rank", "desc", "describe", "deterministic", "distinct", "distinctrow", "div",
            "double", "drop", "dual", "each", "else", "elseif", "empty", "enclosed", "escaped", "except",
            "exists", "exit", "explain", "false", "fetch", "first_value", "float", "float4", "float8", "for",
            "force", "foreign", "from", "fulltext", "function", "generated", "get", "grant", "group",
            "grouping", "groups", "having", "high_priority", "hour_microsecond", "hour_minute",
            "hour_second", "if", "ignore", "in", "index", "infile", "inner", "inout", "insensitive", "insert",
            "int", "int1", "int2", "int3", "int4", "int8", "integer", "intersect", "interval", "into",
            "io_after_gtids", "io_before_gtids", "is", "iterate", "join", "json_table", "key", "keys",
            "kill", "lag", "last_value", "lateral", "lead", "leading", "leave", "left", "like", "limit",
            "linear", "lines", "load", "localtime", "localtimestamp", "lock", "long", "longblob", "longtext",
            "loop", "low_priority", "master_bind", "master_ssl_verify_server_cert", "match", "maxvalue",
            "mediumblob", "mediumint", "mediumtext", "middleint", "minute_microsecond", "minute_second",
            "mod", "modifies", "natural", "not", "no_write_to_binlog", "nth_value", "ntile", "null",
            "numeric", "of", "offset", "on", "optimize", "optimizer_costs", "option", "optionally", "or",
            "order", "out", "outer", "outfile", "over", "partition", "percent_rank", "precision", "primary",
            "procedure", "purge", "range", "rank", "read", "reads", "read_write", "real", "recursive",
            "references", "regexp", "release", "rename", "repeat", "replace", "require", "resignal",
            "restrict", "return", "returning", "revoke", "right", "rlike", "row", "rows", "row_number",
            "schema", "schemas", "second_microsecond", "select", "sensitive", "separator", "set", "show",
            "signal", "smallint", "spatial", "specific", "sql", "sqlexception", "sqlstate", "sqlwarning",
            "sql_big_result", "sql_calc_found_rows", "sql_small_result", "ssl", "starting", "stored",
            "straight_join", "system", "table", "terminated", "then", "tinyblob", "tinyint", "tinytext", "to",
            "trailing", "trigger", "true", "undo", "union", "unique", "unlock", "unsigned", "update", "usage",
            "use", "using", "utc_date", "utc_time", "utc_timestamp", "values", "varbinary", "varchar",
            "varcharacter", "varying", "virtual", "when", "where", "while", "window", "with", "write", "xor",
            "year_month", "zerofill");

    @Override
    public String quote(String identifier) {
        return "`" + identifier.replace("`", "``") + "`";
    }

    @Override
    public boolean plain(String identifier) {
        return identifier != null && !identifier.isEmpty()
                && identifier.codePointCount(0, identifier.length()) <= MAX_LENGTH
                && UNQUOTED.matcher(identifier).matches()
                && !NUMBER.matcher(identifier).matches()
                && !RESERVED.contains(identifier.toLowerCase(Locale.ROOT));
    }

    @Override
    public String plainCase(String identifier) {
        return identifier.toLowerCase(Locale.ROOT);
    }

    /** Quoting never changes how a name matches, so every name counts as plain. */
    @Override
    public boolean namesArePlain() {
        return true;
    }

    /** Unquoted names are not folded: the stored name is the name as written. */
    @Override
    public String unquotedReference(String identifier) {
        return identifier;
    }

    /**
     * The names the engines give unnamed objects: {@code PRIMARY} for every primary key,
     * {@code <table>_ibfk_<n>} for foreign keys, {@code <table>_chk_<n>} (MySQL) or
     * {@code CONSTRAINT_<n>} (MariaDB) for checks, and the first column's name, with
     * {@code _<n>} from 2 on when taken, for unique keys and indexes. MariaDB names a column check
     * after its column.
     */
    @Override
    public boolean generatedName(ObjectKind kind, String table, String name, List<String> columns) {
        if (name == null) {
            return false;
        }
        return switch (kind) {
            case PRIMARY_KEY -> name.equalsIgnoreCase("PRIMARY");
            case FOREIGN_KEY -> numbered(name, table + "_ibfk_");
            case CHECK -> numbered(name, table + "_chk_") || MARIADB_CHECK.matcher(name).matches()
                    || columns != null && columns.size() == 1 && columns.getFirst().equalsIgnoreCase(name);
            case UNIQUE, INDEX -> columns != null && !columns.isEmpty()
                    && (columns.getFirst().equalsIgnoreCase(name) || suffixed(name, columns.getFirst()));
        };
    }

    /** Whether the name is the prefix (in any case) followed by a positive number. */
    private static boolean numbered(String name, String prefix) {
        return name.length() > prefix.length() && name.regionMatches(true, 0, prefix, 0, prefix.length())
                && name.substring(prefix.length()).chars().allMatch(Character::isDigit)
                && name.charAt(prefix.length()) != '0';
    }

    /** Whether the name is the column followed by {@code _2}, {@code _3} and so on. */
    private static boolean suffixed(String name, String column) {
        if (!numbered(name, column + "_")) {
            return false;
        }
        String number = name.substring(column.length() + 1);
        return number.length() > 1 || number.charAt(0) >= '2';
    }
}
