/*
 * Translates a CHECK condition string into target SQL in three stages. A tokenizer turns the text
 * into words, quoted names, strings, numbers and symbols, and drops N prefixes and character set
 * introducers. A recursive-descent Parser builds a tree of Node records in which OR binds looser
 * than AND, and AND looser than NOT. Each Node then renders itself through a Target that holds the
 * caller's three callbacks. A null at any stage propagates up, so translate returns null. The
 * Parser's position is the only mutable state, and a new Parser is made for each call.
 */
package com.torneren.tdp.dbmodel.types;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.function.BiFunction;
import java.util.function.Function;

/**
 * Moves a CHECK condition from one engine to another. Only a portable subset is translated:
 * comparisons, IS [NOT] NULL, [NOT] IN, [NOT] BETWEEN and [NOT] LIKE between columns and literals,
 * joined by AND, OR and NOT. The catalog spellings of the engines are understood: PostgreSQL's
 * casts ({@code (0)::numeric}, {@code (name)::text}), {@code = ANY (ARRAY[...])},
 * {@code <> ALL (ARRAY[...])} and {@code ~~}; MySQL's back quotes and character set introducers
 * ({@code _utf8mb4'a'}); SQL Server's brackets, {@code N'...'} and parenthesised literals.
 * Anything else (functions, arithmetic, sub-queries) is not translated.
 */
public final class CheckExpression {

    /** Casts that change neither a column's nor a literal's value in a check. */
    private static final Set<String> KEPT_CASTS = Set.of("text", "character varying", "varchar", "bpchar",
            "character", "char", "name", "numeric", "decimal", "integer", "int", "int2", "int4", "int8", "bigint",
            "smallint", "double precision", "real", "float4", "float8", "boolean", "bool", "text[]",
            "character varying[]", "varchar[]", "bpchar[]", "numeric[]", "integer[]", "bigint[]", "smallint[]");

    /**
     * Only static members are used; the class is never instantiated.
     */
    private CheckExpression() {
    }

    /** Classes of literal a check compares a column with. */
    public enum Kind {
        NULL, BOOLEAN, NUMBER, TEXT
    }

    /**
     * A literal by class and value: NUMBER text is the number as written (with its sign), TEXT the
     * unquoted string, BOOLEAN {@code true} or {@code false}, NULL has no text.
     */
    public record Literal(Kind kind, String text) {
    }

    /**
     * Translates a source condition. {@code resolve} maps a column reference (its text and
     * whether it was quoted) to a source column name, {@code render} gives the target SQL for a
     * source column, and {@code literal} the target SQL for a literal compared with a source
     * column. Any of them returning null, or a condition outside the portable subset, gives null:
     * the check cannot be recreated. {@code sqlServerSource} enables SQL Server's bracket quoting.
     */
    public static String translate(String expression, BiFunction<String, Boolean, String> resolve,
            Function<String, String> render, BiFunction<String, Literal, String> literal, boolean sqlServerSource) {
        if (expression == null || expression.isBlank()) {
            return null;
        }
        // Tokens are null for an unterminated string or quoted name, a number with two dots, or a
        // character that matches no known symbol.
        List<Token> tokens = tokens(expression, sqlServerSource);
        if (tokens == null) {
            return null;
        }
        Parser parser = new Parser(tokens);
        Node condition = parser.condition();
        // A valid prefix with tokens left over is rejected: for "a = 1 b" the parser stops after
        // "a = 1", and accepting that would silently drop the tail.
        if (condition == null || !parser.atEnd()) {
            return null;
        }
        // The top level renders with nested false, so "a > 0 AND b > 0" comes out without
        // enclosing parentheses.
        return condition.render(new Target(resolve, render, literal), false);
    }

    // ─── Tokens ────────────────────────────────────────────────────────

    private enum Type {
        /**
         * WORD is an unquoted identifier or keyword, QUOTED a delimited name without its quotes,
         * STRING an unquoted string value, NUMBER the digits as written.
         */
        WORD, QUOTED, STRING, NUMBER, SYMBOL
    }

    private record Token(Type type, String text) {
        /**
         * Only WORD and SYMBOL tokens match, case-insensitively, so a quoted column named and or a
         * string 'NULL' is never taken for a keyword.
         */
        boolean is(String symbolOrWord) {
            return (type == Type.SYMBOL || type == Type.WORD) && text.equalsIgnoreCase(symbolOrWord);
        }
    }

    /**
     * Scans left to right; each branch moves i past exactly what it consumed, and any unreadable
     * input returns null for the whole text.
     */
    private static List<Token> tokens(String text, boolean sqlServer) {
        List<Token> tokens = new ArrayList<>();
        int i = 0;
        while (i < text.length()) {
            char c = text.charAt(i);
            if (Character.isWhitespace(c)) {
                i++;
            }
            else if (c == '\'' || (c == 'N' || c == 'n') && next(text, i) == '\'') {
                // N'...' is SQL Server's national string; a word never ends just before a quote.
                int start = c == '\'' ? i : i + 1;
                // The token keeps the text between the quotes with doubled quotes collapsed, so
                // 'it''s' becomes it's.
                int end = string(text, start);
                if (end < 0) {
                    return null;
                }
                tokens.add(new Token(Type.STRING, text.substring(start + 1, end - 1).replace("''", "'")));
                i = end;
            }
            else if (c == '_' && introducer(text, i) > 0) {
                // A MySQL character set introducer such as _utf8mb4 only labels the string after it.
                i = introducer(text, i);
            }
            else if (c == '"' || c == '`' || c == '[' && sqlServer) {
                // Brackets close with ], double quotes and back quotes with themselves; a doubled
                // closer inside stands for one, so "a""b" gives the name a"b.
                char close = c == '[' ? ']' : c;
                StringBuilder name = new StringBuilder();
                int j = i + 1;
                while (true) {
                    if (j >= text.length()) {
                        // An unterminated quoted name makes the whole text untranslatable.
                        return null;
                    }
                    if (text.charAt(j) == close) {
                        if (next(text, j) == close) {
                            name.append(close);
                            j += 2;
                            continue;
                        }
                        break;
                    }
                    name.append(text.charAt(j++));
                }
                tokens.add(new Token(Type.QUOTED, name.toString()));
                // Resumes after the closing quote character.
                i = j + 1;
            }
            else if (Character.isDigit(c) || c == '.' && Character.isDigit(next(text, i))) {
                // Digits and dots are taken together. An exponent is taken only when a digit
                // follows the e and its optional sign, so in "1e" the number is 1 and e becomes a
                // separate word.
                int j = i;
                while (j < text.length() && (Character.isDigit(text.charAt(j)) || text.charAt(j) == '.')) {
                    j++;
                }
                if (j < text.length() && (text.charAt(j) == 'e' || text.charAt(j) == 'E')) {
                    int k = j + 1;
                    if (k < text.length() && (text.charAt(k) == '+' || text.charAt(k) == '-')) {
                        k++;
                    }
                    if (k < text.length() && Character.isDigit(text.charAt(k))) {
                        j = k;
                        while (j < text.length() && Character.isDigit(text.charAt(j))) {
                            j++;
                        }
                    }
                }
                String number = text.substring(i, j);
                // A second dot, as in 1.2.3, is rejected rather than split.
                if (number.indexOf('.') != number.lastIndexOf('.')) {
                    return null;
                }
                tokens.add(new Token(Type.NUMBER, number));
                i = j;
            }
            else if (Character.isLetter(c) || c == '_') {
                // After a leading letter or underscore, words may contain letters, digits, _, $
                // and #.
                int j = i;
                while (j < text.length() && (Character.isLetterOrDigit(text.charAt(j)) || text.charAt(j) == '_'
                        || text.charAt(j) == '$' || text.charAt(j) == '#')) {
                    j++;
                }
                tokens.add(new Token(Type.WORD, text.substring(i, j)));
                i = j;
            }
            else {
                // Anything else must be one of the listed operator or punctuation symbols.
                String symbol = symbol(text, i);
                if (symbol == null) {
                    return null;
                }
                tokens.add(new Token(Type.SYMBOL, symbol));
                i += symbol.length();
            }
        }
        return tokens;
    }

    /**
     * Past the end this returns '\0', which is never a quote, a digit or a closing delimiter, so
     * lookahead at the end simply fails.
     */
    private static char next(String text, int i) {
        return i + 1 < text.length() ? text.charAt(i + 1) : '\0';
    }

    /** The end (after the closing quote) of a string starting at a quote, or -1. */
    private static int string(String text, int start) {
        // A doubled quote inside the string is an escaped quote and is skipped as a pair.
        int j = start + 1;
        while (j < text.length()) {
            if (text.charAt(j) == '\'') {
                if (next(text, j) == '\'') {
                    j += 2;
                    continue;
                }
                return j + 1;
            }
            j++;
        }
        return -1;
    }

    /** Where the string after a character set introducer starts, or -1 if there is none. */
    private static int introducer(String text, int i) {
        // Needs at least one letter or digit after the underscore, followed directly by a quote.
        // For _utf8mb4'a' this returns 8, the quote's index, so the next pass reads the string.
        // Otherwise it returns -1 and the text is read as a word.
        int j = i + 1;
        while (j < text.length() && Character.isLetterOrDigit(text.charAt(j))) {
            j++;
        }
        return j > i + 1 && j < text.length() && text.charAt(j) == '\'' ? j : -1;
    }

    /**
     * Longer symbols come before their prefixes, such as <> and <= before <, and !~~ before ~~.
     * PostgreSQL's case-insensitive ~~* gets null. A lone !, ~, * or ; matches nothing and also
     * gives null.
     */
    private static String symbol(String text, int i) {
        for (String symbol : List.of("::", "<>", "!=", "<=", ">=", "!~~", "~~", "(", ")", "[", "]", ",", "=", "<", ">",
                "-", "+")) {
            if (text.startsWith(symbol, i)) {
                return symbol.equals("~~") && next(text, i + 1) == '*' ? null : symbol;
            }
        }
        return null;
    }

    // ─── Syntax tree ───────────────────────────────────────────────────

    /** The callbacks of one translation. */
    private record Target(BiFunction<String, Boolean, String> resolve, Function<String, String> render,
            BiFunction<String, Literal, String> literal) {

        /**
         * A null from resolve returns null without calling render.
         */
        String column(Column column) {
            String name = resolve.apply(column.name(), column.quoted());
            return name == null ? null : render.apply(name);
        }

        /**
         * Gives the source column name unrendered, for callers that pass it to the literal
         * callback.
         */
        String source(Column column) {
            return resolve.apply(column.name(), column.quoted());
        }
    }

    /**
     * An operand is either a column reference or a literal.
     */
    private sealed interface Operand permits Column, Value {
    }

    /**
     * quoted is true for a QUOTED token and is passed to resolve as its second argument.
     */
    private record Column(String name, boolean quoted) implements Operand {
    }

    private record Value(Literal literal) implements Operand {
    }

    private sealed interface Node permits Junction, Negation, Comparison, NullTest, Membership, Between {
        /** The target SQL, or null when a part cannot be translated. */
        String render(Target target, boolean nested);
    }

    /**
     * Holds two or more parts joined by AND or OR; the parser has already flattened same-operator
     * nesting.
     */
    private record Junction(String operator, List<Node> parts) implements Node {
        public String render(Target target, boolean nested) {
            List<String> rendered = new ArrayList<>();
            for (Node part : parts) {
                // Parts render as nested, so an AND inside an OR gets parentheses: with identity
                // callbacks, "a = 1 AND b = 2 OR c = 3" renders as "((a = 1 AND b = 2) OR c = 3)".
                String sql = part.render(target, true);
                if (sql == null) {
                    // One untranslatable part makes the whole junction untranslatable.
                    return null;
                }
                rendered.add(sql);
            }
            String sql = String.join(" " + operator + " ", rendered);
            // OR is always enclosed, so conditions ANDed around the result keep their meaning.
            return nested || operator.equals("OR") ? "(" + sql + ")" : sql;
        }
    }

    private record Negation(Node part) implements Node {
        public String render(Target target, boolean nested) {
            // The part renders unnested because NOT ( ) already encloses it: NOT a = 1 gives "NOT
            // (a = 1)".
            String sql = part.render(target, false);
            return sql == null ? null : "NOT (" + sql + ")";
        }
    }

    private record Comparison(Operand left, String operator, Operand right) implements Node {
        public String render(Target target, boolean nested) {
            // Two columns are rendered directly with no literal callback; two literals fall
            // through to null.
            if (left instanceof Column a && right instanceof Column b) {
                String l = target.column(a);
                String r = target.column(b);
                return l == null || r == null ? null : l + " " + operator + " " + r;
            }
            if (left instanceof Column a && right instanceof Value v) {
                return compared(target, a, v.literal(), operator, false);
            }
            if (left instanceof Value v && right instanceof Column b) {
                // The literal stays on the left as written, so 0 < a renders as "0 < a" with the
                // operator unchanged.
                return compared(target, b, v.literal(), operator, true);
            }
            return null;
        }
    }

    /**
     * Comparing with a NULL literal is not translated. The literal callback receives the column's
     * source name along with the literal. A null from either callback gives null.
     */
    private static String compared(Target target, Column column, Literal value, String operator, boolean flipped) {
        String name = target.source(column);
        if (name == null || value.kind() == Kind.NULL) {
            return null;
        }
        String sql = target.render().apply(name);
        String literal = target.literal().apply(name, value);
        if (sql == null || literal == null) {
            return null;
        }
        return flipped ? literal + " " + operator + " " + sql : sql + " " + operator + " " + literal;
    }

    /**
     * Tests a column only; the parser never builds a null test on a literal.
     */
    private record NullTest(Column column, boolean negated) implements Node {
        public String render(Target target, boolean nested) {
            String sql = target.column(column);
            return sql == null ? null : sql + (negated ? " IS NOT NULL" : " IS NULL");
        }
    }

    /**
     * A NULL in the list is written as the keyword NULL without calling the literal callback.
     * Every other value goes through the callback with the column's source name, so a IN (1, NULL)
     * renders as the column, IN, the rendered 1, then NULL.
     */
    private record Membership(Column column, boolean negated, List<Literal> values) implements Node {
        public String render(Target target, boolean nested) {
            String name = target.source(column);
            if (name == null) {
                return null;
            }
            String sql = target.render().apply(name);
            List<String> rendered = new ArrayList<>();
            for (Literal value : values) {
                String literal = value.kind() == Kind.NULL ? "NULL" : target.literal().apply(name, value);
                if (literal == null) {
                    return null;
                }
                rendered.add(literal);
            }
            // The rendered column is checked only after all values are rendered; a null from
            // either gives null.
            return sql == null ? null
                    : sql + (negated ? " NOT IN (" : " IN (") + String.join(", ", rendered) + ")";
        }
    }

    /**
     * Both bounds must be non-NULL literals, and each is rendered through the literal callback for
     * the column.
     */
    private record Between(Column column, boolean negated, Literal low, Literal high) implements Node {
        public String render(Target target, boolean nested) {
            String name = target.source(column);
            if (name == null || low.kind() == Kind.NULL || high.kind() == Kind.NULL) {
                return null;
            }
            String sql = target.render().apply(name);
            String from = target.literal().apply(name, low);
            String to = target.literal().apply(name, high);
            if (sql == null || from == null || to == null) {
                return null;
            }
            String between = sql + (negated ? " NOT BETWEEN " : " BETWEEN ") + from + " AND " + to;
            // Inside a junction the predicate is parenthesised, as in "(a BETWEEN 1 AND 5) AND b =
            // 2"; under NOT it is not nested, giving "NOT (a BETWEEN 1 AND 5)".
            return nested ? "(" + between + ")" : between;
        }
    }

    // ─── Parser ────────────────────────────────────────────────────────

    /** Recursive descent over the tokens; every method returns null for anything unsupported. */
    private static final class Parser {
        private final List<Token> tokens;
        /**
         * Index of the next unread token; predicate sets it back to backtrack.
         */
        private int at;

        Parser(List<Token> tokens) {
            this.tokens = tokens;
        }

        boolean atEnd() {
            return at == tokens.size();
        }

        /**
         * Returns null past the end; every caller checks for it.
         */
        private Token peek(int ahead) {
            return at + ahead < tokens.size() ? tokens.get(at + ahead) : null;
        }

        /**
         * Consumes the next token only when it matches; otherwise the position is unchanged.
         */
        private boolean accept(String text) {
            Token token = peek(0);
            if (token != null && token.is(text)) {
                at++;
                return true;
            }
            return false;
        }

        /**
         * OR has the lowest precedence, so a condition starts as an OR junction.
         */
        Node condition() {
            return junction("OR");
        }

        /**
         * For OR each part is an AND junction, and for AND each part is a negation. Parts are read
         * while the operator keeps following.
         */
        private Node junction(String operator) {
            List<Node> parts = new ArrayList<>();
            do {
                Node part = operator.equals("OR") ? junction("AND") : negation();
                if (part == null) {
                    return null;
                }
                // A nested junction of the same operator is flattened: (a AND b) AND c.
                if (part instanceof Junction inner && inner.operator().equals(operator)) {
                    // "(a = 1 OR b = 2) OR c = 3" thus becomes one OR with three parts, because
                    // the parenthesised OR reaches this level as a single part.
                    parts.addAll(inner.parts());
                }
                else {
                    parts.add(part);
                }
            } while (accept(operator));
            // A single part is returned unwrapped; several become an immutable list.
            return parts.size() == 1 ? parts.getFirst() : new Junction(operator, List.copyOf(parts));
        }

        private Node negation() {
            // NOT binds tighter than AND, and a repeated NOT nests: NOT NOT a = 1 gives two
            // Negations.
            if (accept("NOT")) {
                Node part = negation();
                return part == null ? null : new Negation(part);
            }
            return predicate();
        }

        private Node predicate() {
            // Saved so that a failed parenthesised condition can be re-read as a parenthesised
            // operand.
            int start = at;
            if (accept("(")) {
                // Either a parenthesised condition or a parenthesised operand starting a predicate.
                Node inner = condition();
                if (inner != null && accept(")")) {
                    return inner;
                }
                // For "(a) = 1", condition reads a and then finds ) where an operator must be, so
                // it returns null. Backing up lets operand read (a).
                at = start;
            }
            Operand left = operand();
            if (left == null) {
                return null;
            }
            // Only IS NULL and IS NOT NULL on a column are supported; IS TRUE and similar give
            // null.
            if (accept("IS")) {
                boolean negated = accept("NOT");
                return left instanceof Column column && accept("NULL") ? new NullTest(column, negated) : null;
            }
            // This NOT belongs to NOT IN, NOT BETWEEN or NOT LIKE.
            boolean negated = accept("NOT");
            if (accept("IN")) {
                List<Literal> values = list();
                return left instanceof Column column && values != null ? new Membership(column, negated, values) : null;
            }
            if (accept("BETWEEN")) {
                // Bounds must be literals. This AND is consumed here, so in "a BETWEEN 1 AND 5 AND
                // b = 2" only the second AND reaches the junction.
                Literal low = literal(operand());
                if (low == null || !accept("AND")) {
                    return null;
                }
                Literal high = literal(operand());
                return left instanceof Column column && high != null ? new Between(column, negated, low, high) : null;
            }
            if (accept("LIKE")) {
                return like(left, negated);
            }
            // A NOT followed by anything else, as in "a NOT = 1", is rejected.
            if (negated) {
                return null;
            }
            // PostgreSQL's ~~ and !~~ are its LIKE and NOT LIKE; a NOT before them was already
            // rejected.
            if (accept("~~")) {
                return like(left, false);
            }
            if (accept("!~~")) {
                return like(left, true);
            }
            Token operator = peek(0);
            if (operator == null || operator.type() != Type.SYMBOL
                    || !Set.of("=", "<>", "!=", "<", "<=", ">", ">=").contains(operator.text())) {
                return null;
            }
            at++;
            // != is normalised to <>, so both spellings render the same.
            String op = operator.text().equals("!=") ? "<>" : operator.text();
            // PostgreSQL writes IN as = ANY (ARRAY[...]) and NOT IN as <> ALL (ARRAY[...]).
            if (peek(0) != null && (peek(0).is("ANY") || peek(0).is("ALL"))) {
                boolean any = peek(0).is("ANY");
                at++;
                // Only = ANY and <> ALL map to IN and NOT IN; <> ANY or = ALL, or a literal on the
                // left, give null.
                if (!(any ? op.equals("=") : op.equals("<>")) || !(left instanceof Column column)) {
                    return null;
                }
                List<Literal> values = array();
                return values == null ? null : new Membership(column, !any, values);
            }
            // A plain comparison takes any operand on the right; literal-to-literal is refused
            // only when rendering.
            Operand right = operand();
            return right == null ? null : new Comparison(left, op, right);
        }

        /**
         * The left side must be a column and the pattern a TEXT literal. The result is a
         * Comparison with operator LIKE or NOT LIKE, so it renders through the same literal
         * callback as other comparisons.
         */
        private Node like(Operand left, boolean negated) {
            Literal pattern = literal(operand());
            if (!(left instanceof Column column) || pattern == null || pattern.kind() != Kind.TEXT) {
                return null;
            }
            return new Comparison(column, negated ? "NOT LIKE" : "LIKE", new Value(pattern));
        }

        /** {@code (literal, ...)} */
        private List<Literal> list() {
            if (!accept("(")) {
                return null;
            }
            List<Literal> values = literals();
            return values != null && accept(")") ? values : null;
        }

        /** {@code literal, ...}; null when an operand is no literal. */
        private List<Literal> literals() {
            // At least one literal is required: in "IN ()" the ) token is read as a sign and gives
            // null.
            List<Literal> values = new ArrayList<>();
            do {
                Literal value = literal(operand());
                if (value == null) {
                    return null;
                }
                values.add(value);
            } while (accept(","));
            return values;
        }

        /**
         * {@code (ARRAY[literal, ...])} as PostgreSQL prints the operand of ANY and ALL, with any
         * parentheses and value-preserving casts around the array.
         */
        private List<Literal> array() {
            // Recurses on extra parentheses. For "((ARRAY['a'::character varying])::text[])", the
            // inner call reads the array and its cast-free close, and the outer one consumes
            // ::text[] and the final ).
            if (!accept("(")) {
                return null;
            }
            List<Literal> values;
            if (accept("ARRAY")) {
                if (!accept("[")) {
                    return null;
                }
                values = literals();
                if (values == null || !accept("]")) {
                    return null;
                }
            }
            else {
                values = array();
                if (values == null) {
                    return null;
                }
            }
            // Each cast after the array must be value-preserving, or the membership is not
            // translated.
            while (accept("::")) {
                if (!cast()) {
                    return null;
                }
            }
            return accept(")") ? values : null;
        }

        /** A column or literal, with enclosing parentheses, a sign and value-preserving casts. */
        private Operand operand() {
            Operand operand;
            // Handles parenthesised literals such as SQL Server's (0) or ((0)) and PostgreSQL's
            // (name).
            if (accept("(")) {
                operand = operand();
                if (operand == null || !accept(")")) {
                    return null;
                }
            }
            else {
                Token token = peek(0);
                if (token == null) {
                    return null;
                }
                at++;
                operand = switch (token.type()) {
                    case QUOTED -> new Column(token.text(), true);
                    case STRING -> new Value(new Literal(Kind.TEXT, token.text()));
                    case NUMBER -> new Value(new Literal(Kind.NUMBER, token.text()));
                    // A symbol can start an operand only as a + or - sign directly before a
                    // number.
                    case SYMBOL -> signed(token.text());
                    case WORD -> word(token.text());
                };
                if (operand == null) {
                    return null;
                }
            }
            // Kept casts are dropped from the tree, so (name)::text is the column name and
            // 'a'::character varying is the TEXT literal a.
            while (accept("::")) {
                if (!cast()) {
                    return null;
                }
            }
            return operand;
        }

        private Operand signed(String sign) {
            Token number = peek(0);
            // The number must be the very next token, so -(1) is rejected; "- 5" works because
            // whitespace produces no token.
            if (!(sign.equals("-") || sign.equals("+")) || number == null || number.type() != Type.NUMBER) {
                return null;
            }
            at++;
            // A minus is prefixed to the text, so - 5 becomes -5; a plus is dropped, so +5 becomes
            // 5.
            return new Value(new Literal(Kind.NUMBER, sign.equals("-") ? "-" + number.text() : number.text()));
        }

        private Operand word(String word) {
            // Keywords compare in upper case under the root locale, independent of the default
            // locale.
            String upper = word.toUpperCase(Locale.ROOT);
            return switch (upper) {
                // TRUE and FALSE become lower-case BOOLEAN literals. Reserved keywords give null,
                // so "a = AND" fails. Every other word becomes an unquoted column.
                case "NULL" -> new Value(new Literal(Kind.NULL, null));
                case "TRUE", "FALSE" -> new Value(new Literal(Kind.BOOLEAN, upper.toLowerCase(Locale.ROOT)));
                case "AND", "OR", "NOT", "IS", "IN", "BETWEEN", "LIKE", "ANY", "ALL", "ARRAY", "CASE", "SELECT",
                     "EXISTS" -> null;
                default -> {
                    // A word followed by a parenthesis is a function call.
                    Token after = peek(0);
                    yield after != null && after.is("(") ? null : new Column(word, false);
                }
            };
        }

        /** Consumes a cast's type name; only casts that keep the value are accepted. */
        private boolean cast() {
            // Collects type words in lower case, joined by single spaces, and stops at a condition
            // keyword. For "x::character varying IS NULL" it gathers character varying and leaves
            // IS for the predicate.
            StringBuilder type = new StringBuilder();
            while (peek(0) != null && peek(0).type() == Type.WORD && !Set.of("IS", "NOT", "IN", "BETWEEN", "LIKE",
                    "AND", "OR").contains(peek(0).text().toUpperCase(Locale.ROOT))) {
                if (!type.isEmpty()) {
                    type.append(' ');
                }
                type.append(peek(0).text().toLowerCase(Locale.ROOT));
                at++;
            }
            // A trailing [] marks an array type, as in text[].
            if (accept("[")) {
                if (!accept("]")) {
                    return false;
                }
                type.append("[]");
            }
            // A length such as character varying(20) does not change a literal compared with it.
            if (accept("(")) {
                // Skips numbers and commas in any order, so numeric(10,2) is checked as numeric.
                while (peek(0) != null && peek(0).type() == Type.NUMBER || accept(",")) {
                    if (peek(0) != null && peek(0).type() == Type.NUMBER) {
                        at++;
                    }
                }
                if (!accept(")")) {
                    return false;
                }
            }
            // Any type outside the kept set, such as date, returns false, and the whole condition
            // becomes untranslatable.
            return KEPT_CASTS.contains(type.toString());
        }

        private static Literal literal(Operand operand) {
            // A column operand yields null, which callers treat as not a literal.
            return operand instanceof Value value ? value.literal() : null;
        }
    }
}
