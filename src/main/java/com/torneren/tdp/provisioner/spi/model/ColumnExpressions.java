package com.torneren.tdp.provisioner.spi.model;

/**
 * A column's default and generation expressions. Blank text is stored as null,
 * other text is stripped.
 */
public record ColumnExpressions(String defaultExpression, String generatedExpression) {

    public ColumnExpressions {
        defaultExpression = clean(defaultExpression);
        generatedExpression = clean(generatedExpression);
    }

    /**
     * Null and whitespace-only text both become null, so callers test only for null; "  a "
     * becomes "a".
     */
    private static String clean(String expression) {
        return expression == null || expression.isBlank() ? null : expression.strip();
    }
}
