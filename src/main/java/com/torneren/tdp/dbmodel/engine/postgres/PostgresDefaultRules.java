package com.torneren.tdp.dbmodel.engine.postgres;

import com.torneren.tdp.dbmodel.engine.DefaultExpressions;
import com.torneren.tdp.dbmodel.engine.DefaultRules;
import com.torneren.tdp.dbmodel.types.DefaultValue;
import com.torneren.tdp.dbmodel.types.LogicalType;
import com.torneren.tdp.dbmodel.types.QualifiedName;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads column defaults as pg_get_expr prints them: {@code nextval('s'::regclass)}, literals such
 * as {@code 42}, {@code 'x'::text} or {@code '-1'::integer}, {@code true}, and the current time
 * functions.
 */
public final class PostgresDefaultRules implements DefaultRules {

    /** A string literal with an optional chain of casts, as in {@code 'a'::character varying}. */
    private static final Pattern LITERAL = Pattern.compile(
            "'((?:[^']|'')*)'((?:\\s*::\\s*[a-z_\"][a-z0-9_ .\"]*(?:\\(\\s*\\d+\\s*(?:,\\s*-?\\d+\\s*)?\\))?(?:\\[\\])?)*)",
            Pattern.CASE_INSENSITIVE);
    /** nextval with a regclass literal, also in the old form nextval(('s'::text)::regclass). */
    private static final Pattern NEXTVAL = Pattern.compile(
            "nextval\\(\\s*\\(?\\s*'((?:[^']|'')*)'(?:\\s*::\\s*text\\s*\\))?(?:\\s*::\\s*regclass)?\\s*\\)",
            Pattern.CASE_INSENSITIVE);
    private static final Set<String> NOW = Set.of("now()", "current_timestamp", "transaction_timestamp()",
            "statement_timestamp()", "clock_timestamp()", "localtimestamp", "current_time", "localtime",
            "'now'::text::timestamp with time zone", "'now'::text::timestamp without time zone",
            "('now'::text)::timestamp with time zone", "('now'::text)::timestamp without time zone");
    private static final Set<String> TODAY = Set.of("current_date", "'now'::text::date", "('now'::text)::date");
    private static final Set<String> NUMERIC_CASTS = Set.of("smallint", "integer", "bigint", "numeric", "real",
            "double precision", "int2", "int4", "int8", "float4", "float8");
    private static final Set<String> TEXT_CASTS = Set.of("text", "character varying", "character", "bpchar",
            "varchar", "char", "name", "citext");

    public PostgresDefaultRules() {
    }

    /**
     * Classifies a default. NULL, with or without a cast, is no default. A string literal is TEXT
     * when cast to a character type, NUMBER when its text is a number cast to a numeric type and
     * BOOLEAN when cast to boolean; cast to another type it is TEXT only for an enum or text
     * column, else OTHER. The time functions, with or without a precision, are CURRENT_TIMESTAMP;
     * CURRENT_DATE is CURRENT_DATE. Everything else is OTHER with the expression as its text.
     */
    @Override
    public DefaultValue parse(String expression, LogicalType type, String schema) {
        if (expression == null || expression.isBlank()) {
            return null;
        }
        String text = unwrap(expression.strip());
        String lower = text.toLowerCase(Locale.ROOT).replaceAll("\\s+", " ");
        QualifiedName sequence = sequence(text, schema);
        if (sequence != null) {
            return DefaultValue.next(sequence);
        }
        if (lower.equals("null") || lower.startsWith("null::")) {
            return null;
        }
        if (lower.equals("true") || lower.equals("false")) {
            return DefaultValue.of(DefaultValue.Kind.BOOLEAN, lower);
        }
        if (numericLiteral(text)) {
            return DefaultValue.of(DefaultValue.Kind.NUMBER, text);
        }
        String withoutPrecision = lower.replaceFirst("^(current_timestamp|current_time|localtimestamp|localtime)"
                + "\\s*\\(\\s*\\d+\\s*\\)$", "$1");
        if (NOW.contains(withoutPrecision)) {
            return DefaultValue.of(DefaultValue.Kind.CURRENT_TIMESTAMP, null);
        }
        if (TODAY.contains(lower)) {
            return DefaultValue.of(DefaultValue.Kind.CURRENT_DATE, null);
        }
        Matcher literal = LITERAL.matcher(text);
        if (literal.matches()) {
            String value = literal.group(1).replace("''", "'");
            List<String> casts = casts(literal.group(2));
            String cast = casts.isEmpty() ? "text" : casts.getLast();
            if (TEXT_CASTS.contains(cast)) {
                return DefaultValue.of(DefaultValue.Kind.TEXT, value);
            }
            if (NUMERIC_CASTS.contains(cast) && numericLiteral(value)) {
                return DefaultValue.of(DefaultValue.Kind.NUMBER, value);
            }
            if (cast.equals("boolean") && Set.of("true", "false").contains(value.toLowerCase(Locale.ROOT))) {
                return DefaultValue.of(DefaultValue.Kind.BOOLEAN, value.toLowerCase(Locale.ROOT));
            }
            if (type != null && (type.kind() == LogicalType.Kind.ENUM || type.kind() == LogicalType.Kind.TEXT)
                    && !cast.contains("[]")) {
                return DefaultValue.of(DefaultValue.Kind.TEXT, value);
            }
        }
        return DefaultValue.of(DefaultValue.Kind.OTHER, expression.strip());
    }

    /** A number as PostgreSQL reads it unquoted, with an optional sign: {@code 42}, {@code -1.5}, {@code 1e3}. */
    @Override
    public boolean numericLiteral(String text) {
        return DefaultExpressions.numericLiteral(text);
    }

    @Override
    public QualifiedName nextvalSequence(String expression, String schema) {
        return expression == null ? null : sequence(unwrap(expression.strip()), schema);
    }

    private static QualifiedName sequence(String expression, String schema) {
        Matcher nextval = NEXTVAL.matcher(expression);
        if (!nextval.matches()) {
            return null;
        }
        List<String> parts = identifiers(nextval.group(1).replace("''", "'"));
        if (parts == null || parts.isEmpty() || parts.size() > 3) {
            return null;
        }
        return parts.size() == 1 ? QualifiedName.of(schema, parts.getFirst())
                : QualifiedName.of(parts.get(parts.size() - 2), parts.getLast());
    }

    /**
     * Splits a dotted name as regclass input reads it: quoted parts keep their spelling with
     * doubled quotes undone, unquoted parts fold to lower case. Null when the text is not a name.
     */
    private static List<String> identifiers(String text) {
        List<String> parts = new ArrayList<>();
        int i = 0;
        while (true) {
            StringBuilder part = new StringBuilder();
            if (i < text.length() && text.charAt(i) == '"') {
                i++;
                while (true) {
                    if (i >= text.length()) {
                        return null;
                    }
                    char c = text.charAt(i++);
                    if (c == '"') {
                        if (i < text.length() && text.charAt(i) == '"') {
                            part.append('"');
                            i++;
                        } else {
                            break;
                        }
                    } else {
                        part.append(c);
                    }
                }
            } else {
                while (i < text.length() && text.charAt(i) != '.' && text.charAt(i) != '"') {
                    part.append(text.charAt(i++));
                }
                String folded = PostgresNameRules.fold(part.toString().strip());
                part.setLength(0);
                part.append(folded);
            }
            if (part.isEmpty()) {
                return null;
            }
            parts.add(part.toString());
            if (i == text.length()) {
                return parts;
            }
            if (text.charAt(i) != '.') {
                return null;
            }
            i++;
        }
    }

    /** The cast type names of a {@code ::type::type} chain, lower-case, modifiers removed. */
    private static List<String> casts(String chain) {
        List<String> names = new ArrayList<>();
        for (String cast : chain.split("::")) {
            String name = cast.strip().toLowerCase(Locale.ROOT).replaceAll("\\s+", " ")
                    .replaceAll("\\s*\\(.*\\)", "");
            if (!name.isEmpty()) {
                names.add(name);
            }
        }
        return names;
    }

    /** Removes parentheses that enclose the whole expression, as in {@code (-1)}. */
    private static String unwrap(String expression) {
        String text = expression;
        while (text.length() > 1 && text.charAt(0) == '(' && closing(text) == text.length() - 1) {
            text = text.substring(1, text.length() - 1).strip();
        }
        return text;
    }

    /** The index of the parenthesis that closes the one at index 0, skipping string literals. */
    private static int closing(String text) {
        int depth = 0;
        boolean quoted = false;
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (c == '\'') {
                quoted = !quoted;
            } else if (!quoted && c == '(') {
                depth++;
            } else if (!quoted && c == ')' && --depth == 0) {
                return i;
            }
        }
        return -1;
    }
}
