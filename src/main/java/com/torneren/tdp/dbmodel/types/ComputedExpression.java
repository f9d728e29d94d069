package com.torneren.tdp.dbmodel.types;

import java.util.List;
import java.util.function.Function;

/**
 * A generation expression kept as a sequence of parts: SQL text copied as it is, and column
 * references rendered with the target's quoting. Each part has either a column or text, never
 * both.
 */
public record ComputedExpression(List<Part> parts) {

    /** A column reference (by column name) or a piece of SQL text. */
    public record Part(String column, String text) {
        public Part {
            if ((column == null) == (text == null)) {
                throw new IllegalArgumentException("A part is either a column or text");
            }
        }
    }

    public ComputedExpression {
        parts = List.copyOf(parts);
    }

    /** The same expression with every column reference renamed. */
    public ComputedExpression renamed(Function<String, String> column) {
        return new ComputedExpression(parts.stream()
                .map(part -> part.column() == null ? part : new Part(column.apply(part.column()), null))
                .toList());
    }

    /** The expression's SQL with each column reference quoted by the given function. */
    public String sql(Function<String, String> quote) {
        StringBuilder sql = new StringBuilder();
        for (Part part : parts) {
            sql.append(part.column() == null ? part.text() : quote.apply(part.column()));
        }
        return sql.toString();
    }
}
