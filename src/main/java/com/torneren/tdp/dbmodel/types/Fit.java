package com.torneren.tdp.dbmodel.types;

/**
 * How well a target type holds the values of a source type. EXACT keeps every value unchanged,
 * LOSSY keeps the column usable but may change or refuse some values, and NONE cannot be used.
 * The reason is null for an exact fit.
 */
public record Fit(Level level, String reason) {

    /** A fit that keeps every value. */
    public static final Fit EXACT = new Fit(Level.EXACT, null);

    /** Fit levels from best to worst. */
    public enum Level {
        EXACT, LOSSY, NONE
    }

    public Fit {
        if (level == null) {
            throw new IllegalArgumentException("A fit needs a level");
        }
    }

    public static Fit lossy(String reason) {
        return new Fit(Level.LOSSY, reason);
    }

    public static Fit none(String reason) {
        return new Fit(Level.NONE, reason);
    }

    /** Everything but NONE can be used. */
    public boolean usable() {
        return level != Level.NONE;
    }

    /**
     * The fit of two steps taken one after the other: the weaker level wins. On equal levels the
     * reasons are joined with "; " so neither step's reason is lost.
     */
    public Fit and(Fit other) {
        if (other.level.ordinal() > level.ordinal()) {
            return other;
        }
        if (other.level.ordinal() < level.ordinal() || level == Level.EXACT) {
            return this;
        }
        if (other.reason == null || other.reason.equals(reason)) {
            return this;
        }
        return new Fit(level, reason == null ? other.reason : reason + "; " + other.reason);
    }
}
