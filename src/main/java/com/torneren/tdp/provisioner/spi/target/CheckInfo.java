package com.torneren.tdp.provisioner.spi.target;

import java.util.Objects;

/**
 * A CHECK constraint.
 *
 * <p>The {@code expression} is the constraint definition, stripped of surrounding
 * whitespace. {@code complete} only holds when a non-empty expression is present.
 */
public record CheckInfo(String name, String expression, boolean enforced, boolean validated, boolean complete) {

    public CheckInfo {
        Objects.requireNonNull(name, "name");
        // Stripping first makes a whitespace-only expression count as empty below, so it can never
        // produce a complete check.
        expression = expression == null ? null : expression.strip();
        // Without an expression the check cannot be complete.
        complete = complete && expression != null && !expression.isEmpty();
    }
}
