package com.torneren.tdp.dbmodel.engine.innodb.mysql;

import com.torneren.tdp.dbmodel.engine.innodb.InnoDbDefaultRules;
import com.torneren.tdp.dbmodel.types.QualifiedName;

import java.util.Locale;
import java.util.Set;
import java.util.regex.Pattern;

/**
 * Column defaults as MySQL reports them in {@code information_schema.columns}: a literal as its
 * raw value without quotes, and an expression default (marked {@code DEFAULT_GENERATED} in
 * {@code extra}) as escaped expression text. MySQL has no sequences.
 */
public final class MySqlDefaultRules extends InnoDbDefaultRules {

    /** Data types whose literal defaults MySQL prints as numbers. */
    private static final Set<String> NUMERIC = Set.of("tinyint", "smallint", "mediumint", "int", "integer",
            "bigint", "decimal", "numeric", "float", "double", "real", "year");

    /** CURRENT_TIMESTAMP as the default of a datetime or timestamp, before it was marked generated. */
    private static final Pattern NOW = Pattern.compile("current_timestamp(\\(\\d*\\))?", Pattern.CASE_INSENSITIVE);

    public MySqlDefaultRules() {}

    /**
     * The catalog's default in the normalized form: a literal of a text, temporal, enum or set
     * column gets quoted, numbers, bit ({@code b'101'}) and hex literals stay as they are, and an
     * expression default is unescaped.
     */
    public static String defaultExpression(String rawDefault, String extra, String dataType) {
        if (rawDefault == null) {
            return null;
        }
        if (extra != null && extra.toLowerCase(Locale.ROOT).contains("default_generated")) {
            return unescape(rawDefault);
        }
        String type = dataType == null ? "" : dataType.toLowerCase(Locale.ROOT);
        boolean moment = type.equals("datetime") || type.equals("timestamp");
        if (NUMERIC.contains(type) || moment && NOW.matcher(rawDefault).matches()
                || type.equals("bit") && rawDefault.startsWith("b'")
                || rawDefault.startsWith("0x") && (type.contains("binary") || type.contains("blob"))) {
            return rawDefault;
        }
        return quoted(rawDefault);
    }

    /**
     * Expression text as MySQL stores it, with the backslash escaping of {@code information_schema}
     * undone: {@code \'} is a quote, {@code \\} a backslash, {@code \n}, {@code \r}, {@code \0} and
     * {@code \Z} their control characters. Null stays null.
     */
    public static String unescape(String text) {
        if (text == null || text.indexOf('\\') < 0) {
            return text;
        }
        var out = new StringBuilder(text.length());
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (c != '\\' || i + 1 == text.length()) {
                out.append(c);
                continue;
            }
            i++;
            out.append(switch (text.charAt(i)) {
                case '0' -> '\0';
                case 'n' -> '\n';
                case 'r' -> '\r';
                case 'Z' -> '\032';
                default -> text.charAt(i);
            });
        }
        return out.toString();
    }

    /** MySQL has no sequences, so no default draws from one. */
    @Override
    public QualifiedName nextvalSequence(String expression, String schema) {
        return null;
    }
}
