package com.torneren.tdp.dbmodel.engine.sqlserver;

import com.torneren.tdp.dbmodel.engine.DefaultExpressions;
import com.torneren.tdp.dbmodel.engine.DefaultRules;
import com.torneren.tdp.dbmodel.types.DefaultValue;
import com.torneren.tdp.dbmodel.types.LogicalType;
import com.torneren.tdp.dbmodel.types.QualifiedName;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Column defaults as SQL Server reports them in {@code sys.default_constraints.definition}: wrapped
 * in parentheses, numbers twice ({@code ((0))}), text once ({@code (N'x')}, {@code ('x')}), functions
 * once ({@code (getdate())}), sequences as {@code (NEXT VALUE FOR [dbo].[s])}. The local clock
 * functions are CURRENT_TIMESTAMP and their conversion to {@code date} is CURRENT_DATE; the UTC
 * ones are OTHER, since other engines' current timestamp is local. On a {@code bit} column a number
 * is a BOOLEAN, true unless it is zero, as SQL Server converts it. A NULL default is no default.
 */
public final class SqlServerDefaultRules implements DefaultRules {

    private static final Pattern TEXT = Pattern.compile("(?s)[nN]?'((?:[^']|'')*)'");
    private static final Pattern CLOCK = Pattern.compile(
            "(?i)getdate\\(\\s*\\)|sysdatetime\\(\\s*\\)|sysdatetimeoffset\\(\\s*\\)|current_timestamp");
    private static final Pattern DATE = Pattern.compile(
            "(?i)(?:convert\\s*\\(\\s*\\[?date\\]?\\s*,\\s*(.+)\\)|cast\\s*\\(\\s*(.+)\\s+as\\s+\\[?date\\]?\\s*\\))");
    private static final Pattern NEXT_VALUE = Pattern.compile("(?is)next\\s+value\\s+for\\s+(.+)");
    private static final Pattern NAME_PART = Pattern.compile(
            "\\s*(?:\\[((?:[^\\]]|\\]\\])+)\\]|\"((?:[^\"]|\"\")+)\"|([\\p{L}_][\\p{L}\\p{Nd}_@$#]*))\\s*");

    @Override
    public DefaultValue parse(String expression, LogicalType type, String schema) {
        String text = DefaultExpressions.unwrap(expression, true);
        if (text == null || text.equalsIgnoreCase("NULL")) return null;
        if (numericLiteral(text)) {
            if (type != null && type.kind() == LogicalType.Kind.BOOLEAN) {
                return DefaultValue.of(DefaultValue.Kind.BOOLEAN,
                        new BigDecimal(text).signum() == 0 ? "false" : "true");
            }
            return DefaultValue.of(DefaultValue.Kind.NUMBER, text.startsWith("+") ? text.substring(1) : text);
        }
        Matcher literal = TEXT.matcher(text);
        if (literal.matches()) return DefaultValue.of(DefaultValue.Kind.TEXT, literal.group(1).replace("''", "'"));
        if (CLOCK.matcher(text).matches()) return DefaultValue.of(DefaultValue.Kind.CURRENT_TIMESTAMP, null);
        Matcher date = DATE.matcher(text);
        if (date.matches()) {
            String inner = DefaultExpressions.unwrap(date.group(1) != null ? date.group(1) : date.group(2), true);
            if (inner != null && CLOCK.matcher(inner).matches()) {
                return DefaultValue.of(DefaultValue.Kind.CURRENT_DATE, null);
            }
        }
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
        String text = DefaultExpressions.unwrap(expression, true);
        return text == null ? null : sequence(text, schema);
    }

    /**
     * The sequence of {@code NEXT VALUE FOR [schema].[name]}; a database prefix is ignored and an
     * unqualified name belongs to the schema.
     */
    private static QualifiedName sequence(String text, String schema) {
        Matcher next = NEXT_VALUE.matcher(text);
        if (!next.matches()) return null;
        String names = next.group(1).strip();
        List<String> parts = new ArrayList<>();
        Matcher part = NAME_PART.matcher(names);
        int at = 0;
        while (true) {
            if (!part.find(at) || part.start() != at) return null;
            parts.add(part.group(1) != null ? part.group(1).replace("]]", "]")
                    : part.group(2) != null ? part.group(2).replace("\"\"", "\"") : part.group(3));
            at = part.end();
            if (at == names.length()) break;
            if (names.charAt(at) != '.') return null;
            at++;
        }
        if (parts.size() > 3) return null;
        String name = parts.getLast();
        return QualifiedName.of(parts.size() == 1 ? schema : parts.get(parts.size() - 2), name);
    }
}
