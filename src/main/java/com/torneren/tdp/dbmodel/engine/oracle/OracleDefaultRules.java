package com.torneren.tdp.dbmodel.engine.oracle;

import com.torneren.tdp.dbmodel.engine.DefaultExpressions;
import com.torneren.tdp.dbmodel.engine.DefaultRules;
import com.torneren.tdp.dbmodel.types.DefaultValue;
import com.torneren.tdp.dbmodel.types.LogicalType;
import com.torneren.tdp.dbmodel.types.QualifiedName;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Column defaults as Oracle keeps them in {@code data_default}: the text as written, often with
 * trailing blanks or a line break. Numbers, quoted text ({@code 'x'} or {@code N'x'}),
 * {@code TRUE}/{@code FALSE}, the clock functions and {@code sequence.NEXTVAL} are classified;
 * anything else is OTHER. {@code SYSDATE}, {@code CURRENT_DATE} and the timestamp functions
 * include the time of day and are CURRENT_TIMESTAMP; only a truncated one ({@code TRUNC(SYSDATE)})
 * is CURRENT_DATE. A NULL default is no default.
 */
public final class OracleDefaultRules implements DefaultRules {

    private static final Pattern TEXT = Pattern.compile("(?s)[nN]?'((?:[^']|'')*)'");
    private static final Pattern TIMESTAMP = Pattern.compile(
            "(?i)SYSDATE|CURRENT_DATE|SYSTIMESTAMP|(?:CURRENT_TIMESTAMP|LOCALTIMESTAMP)(?:\\s*\\(\\s*\\d\\s*\\))?");
    private static final Pattern TRUNCATED = Pattern.compile("(?i)TRUNC\\s*\\(\\s*(?:SYSDATE|CURRENT_DATE)\\s*\\)");
    private static final Pattern NAME_PART = Pattern.compile("\\s*(?:\"([^\"]+)\"|([A-Za-z][A-Za-z0-9_$#]*))\\s*");

    @Override
    public DefaultValue parse(String expression, LogicalType type, String schema) {
        String text = DefaultExpressions.unwrap(expression, false);
        if (text == null || text.equalsIgnoreCase("NULL")) return null;
        if (numericLiteral(text)) {
            return DefaultValue.of(DefaultValue.Kind.NUMBER, text.startsWith("+") ? text.substring(1) : text);
        }
        Matcher literal = TEXT.matcher(text);
        if (literal.matches()) return DefaultValue.of(DefaultValue.Kind.TEXT, literal.group(1).replace("''", "'"));
        if (text.equalsIgnoreCase("TRUE") || text.equalsIgnoreCase("FALSE")) {
            return DefaultValue.of(DefaultValue.Kind.BOOLEAN, text.toLowerCase(Locale.ROOT));
        }
        if (TIMESTAMP.matcher(text).matches()) return DefaultValue.of(DefaultValue.Kind.CURRENT_TIMESTAMP, null);
        if (TRUNCATED.matcher(text).matches()) return DefaultValue.of(DefaultValue.Kind.CURRENT_DATE, null);
        QualifiedName sequence = sequence(text, schema);
        return sequence != null ? DefaultValue.next(sequence) : DefaultValue.of(DefaultValue.Kind.OTHER, text);
    }

    /** Digits with an optional sign, fraction and exponent, such as {@code -12}, {@code 1.0} or {@code 2E10}. */
    @Override
    public boolean numericLiteral(String text) {
        return DefaultExpressions.numericLiteral(text);
    }

    @Override
    public QualifiedName nextvalSequence(String expression, String schema) {
        String text = DefaultExpressions.unwrap(expression, false);
        return text == null ? null : sequence(text, schema);
    }

    /**
     * {@code [owner.]sequence.NEXTVAL}, with quoted or unquoted parts: unquoted parts fold to upper
     * case, and a sequence without owner belongs to the schema.
     */
    private static QualifiedName sequence(String text, String schema) {
        List<String> parts = new ArrayList<>();
        Matcher part = NAME_PART.matcher(text);
        int at = 0;
        while (true) {
            if (!part.find(at) || part.start() != at) return null;
            parts.add(part.group(1) != null ? part.group(1) : part.group(2).toUpperCase(Locale.ROOT));
            at = part.end();
            if (at == text.length()) break;
            if (text.charAt(at) != '.') return null;
            at++;
        }
        if (parts.size() < 2 || parts.size() > 3 || !parts.getLast().equals("NEXTVAL")) return null;
        return parts.size() == 3 ? QualifiedName.of(parts.get(0), parts.get(1))
                : QualifiedName.of(schema, parts.get(0));
    }
}
