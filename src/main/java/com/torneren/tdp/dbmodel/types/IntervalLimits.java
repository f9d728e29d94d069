package com.torneren.tdp.dbmodel.types;

/**
 * The fields an interval type is restricted to, from the largest to the smallest unit, such as
 * YEAR TO MONTH or DAY TO SECOND. A single-field interval has equal units.
 */
public record IntervalLimits(Unit largest, Unit smallest) {

    /** Interval fields from the largest to the smallest. */
    public enum Unit {
        YEAR, MONTH, DAY, HOUR, MINUTE, SECOND
    }

    public IntervalLimits {
        if (largest == null || smallest == null || largest.compareTo(smallest) > 0) {
            throw new IllegalArgumentException("Interval limits run from a larger to a smaller unit");
        }
    }

    /** Whether the interval holds only years and months. */
    public boolean monthsOnly() {
        return smallest.compareTo(Unit.MONTH) <= 0;
    }

    /** Whether the interval holds only days and smaller units. */
    boolean daysOnly() {
        return largest.compareTo(Unit.DAY) >= 0;
    }

    public Unit smallestUnit() {
        return smallest;
    }
}
