package com.torneren.tdp.dbmodel.types;

import java.util.Locale;

/**
 * A target connection's rule: source columns that match get the rule's type. A rule matches by a
 * native declaration of a source engine, or by logical kind, optionally up to a largest size (the
 * precision of a DECIMAL); each criterion left null matches anything.
 */
public record TypeRule(String sourceEngine, String sourceNativeType, LogicalType.Kind kind, Integer maxSize,
        TypeOverride to) {

    public TypeRule {
        if (to == null) {
            throw new IllegalArgumentException("Choose a source and target type");
        }
        if (sourceNativeType != null && (sourceNativeType.isBlank() || sourceEngine == null)) {
            throw new IllegalArgumentException("A source native type needs its source engine");
        }
        if (sourceNativeType == null && kind == null) {
            throw new IllegalArgumentException("Choose a source native type or a logical kind");
        }
        if (kind == LogicalType.Kind.UNSUPPORTED) {
            throw new IllegalArgumentException("Unsupported source types have no values to convert");
        }
        if (maxSize != null && maxSize < 1) {
            throw new IllegalArgumentException("The largest size must be positive");
        }
    }

    /**
     * Whether a source column matches. Engines compare without case; native declarations compare
     * without case and with white space ignored around punctuation, so {@code NUMBER(10, 2)}
     * matches {@code number(10,2)}. A column without a size never matches a largest size.
     */
    public boolean matches(String engine, String nativeType, LogicalType type) {
        if (sourceEngine != null && !sourceEngine.equalsIgnoreCase(engine)) {
            return false;
        }
        if (sourceNativeType != null && (nativeType == null
                || !declaration(sourceNativeType).equals(declaration(nativeType)))) {
            return false;
        }
        if (kind != null && (type == null || type.kind() != kind)) {
            return false;
        }
        if (maxSize != null) {
            Integer size = type == null ? null : type.kind() == LogicalType.Kind.DECIMAL ? type.precision() : type.size();
            return size != null && size <= maxSize;
        }
        return true;
    }

    private static String declaration(String text) {
        return text.strip().toLowerCase(Locale.ROOT)
                .replaceAll("\\s+", " ")
                .replaceAll(" ?([(),]) ?", "$1");
    }
}
