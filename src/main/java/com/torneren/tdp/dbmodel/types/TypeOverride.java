package com.torneren.tdp.dbmodel.types;

/**
 * A chosen target type: either a logical type, which each target engine maps itself, or a native
 * declaration of one target engine. A native declaration names its engine, so it cannot be reused
 * on another engine.
 */
public record TypeOverride(LogicalType logical, String engine, String nativeType) {

    /** The result of holding a source type in a chosen type. */
    public record Assessment(Fit fit, boolean narrowed) {
    }

    public TypeOverride {
        if ((logical == null) == (nativeType == null)) {
            throw new IllegalArgumentException("Choose either a logical type or a native type");
        }
        if (nativeType != null && (nativeType.isBlank() || engine == null || engine.isBlank())) {
            throw new IllegalArgumentException("A native type needs its declaration and its target engine");
        }
        if (logical != null && logical.kind() == LogicalType.Kind.UNSUPPORTED) {
            throw new IllegalArgumentException("An unsupported type cannot be chosen");
        }
    }

    /** A column override by logical type. */
    public static TypeOverride logical(LogicalType type) {
        return new TypeOverride(type, null, null);
    }

    /**
     * Chosen overrides may narrow the source type: the run then refuses the values beyond the
     * chosen limits and reports the column as narrowed.
     */
    public static boolean narrowingAllowed() {
        return true;
    }

    /**
     * How the chosen type holds the source type. A loss that comes only from a smaller limit of
     * the same family is a narrowing: with narrowing allowed it is lossy and marked narrowed,
     * otherwise the chosen type cannot be used.
     */
    public static Assessment assess(LogicalType source, LogicalType chosen, boolean narrowingAllowed) {
        TypeFits.Verdict verdict = TypeFits.assess(chosen, source);
        if (!verdict.narrowing()) {
            return new Assessment(verdict.fit(), false);
        }
        return narrowingAllowed ? new Assessment(verdict.fit(), true)
                : new Assessment(Fit.none(verdict.fit().reason() + " (narrowing is not allowed here)"), false);
    }

    /**
     * Whether a key and a column referring to it have the same type, so their values compare
     * alike: every attribute but the native spelling, labels and the exact flag's absence must
     * agree.
     */
    public static boolean sameKeyType(LogicalType a, LogicalType b) {
        if (a == null || b == null) {
            return a == b;
        }
        return TargetType.of(a).equals(TargetType.of(b))
                && (a.exact() == null || b.exact() == null || a.exact().equals(b.exact()));
    }
}
