package com.torneren.tdp.dbmodel.engine.innodb;

import com.torneren.tdp.dbmodel.engine.DefaultExpressions;
import com.torneren.tdp.dbmodel.engine.DefaultRules;
import com.torneren.tdp.dbmodel.types.DefaultValue;
import com.torneren.tdp.dbmodel.types.LogicalType;
import com.torneren.tdp.dbmodel.types.QualifiedName;

import java.math.BigDecimal;
import java.util.regex.Pattern;

/**
 * Column defaults on MySQL and MariaDB, in the form both catalogs are normalized to: literals
 * quoted as MariaDB reports them ({@code 'abc'}, possibly with a character set introducer),
 * numbers and functions unquoted, and a null expression for no default. The engines differ only
 * in sequences, which MySQL does not have.
 */
public abstract class InnoDbDefaultRules implements DefaultRules {

    /** The current moment, with or without parentheses and fraction digits. */
    private static final Pattern NOW = Pattern.compile(
            "(current_timestamp|now|localtime|localtimestamp)\\s*(\\(\\s*\\d*\\s*\\))?", Pattern.CASE_INSENSITIVE);

    private static final Pattern TODAY = Pattern.compile(
            "(current_date|curdate)\\s*(\\(\\s*\\))?", Pattern.CASE_INSENSITIVE);

    /** A string literal with an optional introducer such as {@code _utf8mb4} or {@code N}. */
    private static final Pattern STRING = Pattern.compile("(?:_[0-9A-Za-z]+\\s*|[nN])?'(.*)'", Pattern.DOTALL);

    protected InnoDbDefaultRules() {}

    /**
     * Quoted text is TEXT, a number is NUMBER (BOOLEAN when it is 0 or 1 on a boolean column),
     * TRUE and FALSE are BOOLEAN, the current moment and date functions their kinds, a
     * {@code nextval} the SEQUENCE it names, and anything else OTHER. NULL is no default.
     */
    @Override
    public DefaultValue parse(String expression, LogicalType type, String schema) {
        if (expression == null) {
            return null;
        }
        String text = expression.strip();
        if (text.equalsIgnoreCase("null")) {
            return null;
        }
        String literal = literal(text);
        if (literal != null) {
            return DefaultValue.of(DefaultValue.Kind.TEXT, literal);
        }
        if (text.equalsIgnoreCase("true") || text.equalsIgnoreCase("false")) {
            return DefaultValue.of(DefaultValue.Kind.BOOLEAN, text.toLowerCase(java.util.Locale.ROOT));
        }
        if (numericLiteral(text)) {
            var number = new BigDecimal(text);
            boolean bit = number.signum() == 0 || number.compareTo(BigDecimal.ONE) == 0;
            return type != null && type.kind() == LogicalType.Kind.BOOLEAN && bit
                    ? DefaultValue.of(DefaultValue.Kind.BOOLEAN, number.signum() == 0 ? "false" : "true")
                    : DefaultValue.of(DefaultValue.Kind.NUMBER, text);
        }
        if (NOW.matcher(text).matches()) {
            return DefaultValue.of(DefaultValue.Kind.CURRENT_TIMESTAMP, null);
        }
        if (TODAY.matcher(text).matches()) {
            return DefaultValue.of(DefaultValue.Kind.CURRENT_DATE, null);
        }
        QualifiedName sequence = nextvalSequence(text, schema);
        return sequence != null ? DefaultValue.next(sequence) : DefaultValue.of(DefaultValue.Kind.OTHER, text);
    }

    @Override
    public boolean numericLiteral(String text) {
        return DefaultExpressions.numericLiteral(text);
    }

    /**
     * The value of a single quoted literal, or null when the text is anything else. A doubled
     * quote and the backslash escapes of MySQL strings are undone.
     */
    static String literal(String text) {
        var matcher = STRING.matcher(text);
        if (!matcher.matches()) {
            return null;
        }
        String body = matcher.group(1);
        var out = new StringBuilder(body.length());
        for (int i = 0; i < body.length(); i++) {
            char c = body.charAt(i);
            if (c == '\'') {
                // A lone quote ends the literal early, as in 'a' || 'b': not one literal.
                if (i + 1 >= body.length() || body.charAt(i + 1) != '\'') {
                    return null;
                }
                out.append('\'');
                i++;
            } else if (c == '\\') {
                if (i + 1 >= body.length()) {
                    return null;
                }
                i++;
                out.append(unescaped(body.charAt(i)));
            } else {
                out.append(c);
            }
        }
        return out.toString();
    }

    /**
     * What the character after a backslash in a MySQL string stands for: {@code 0}, {@code n},
     * {@code r}, {@code t}, {@code b} and {@code Z} their control characters, {@code %} and
     * {@code _} themselves with the backslash (as in MySQL), any other character itself.
     */
    static String unescaped(char escaped) {
        return switch (escaped) {
            case '0' -> "\0";
            case 'n' -> "\n";
            case 'r' -> "\r";
            case 't' -> "\t";
            case 'b' -> "\b";
            case 'Z' -> "\032";
            case '%', '_' -> "\\" + escaped;
            default -> String.valueOf(escaped);
        };
    }

    /** The text as a quoted literal that {@link #literal} reads back unchanged. */
    protected static String quoted(String text) {
        return "'" + text.replace("\\", "\\\\").replace("'", "''") + "'";
    }
}
