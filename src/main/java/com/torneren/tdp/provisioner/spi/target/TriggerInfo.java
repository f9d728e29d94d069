package com.torneren.tdp.provisioner.spi.target;

import com.torneren.tdp.dbmodel.types.QualifiedName;

/**
 * A trigger on a target table.
 *
 * <p>{@code constraint} marks a constraint trigger, which is never disabled for a load.
 */
public record TriggerInfo(String name, boolean enabled, boolean constraint, String mode, QualifiedName relation) {

    /** The form without {@code relation}. */
    public TriggerInfo(String name, boolean enabled, boolean constraint, String mode) {
        // Relation is left null.
        this(name, enabled, constraint, mode, null);
    }

    /** The form without {@code constraint}, {@code mode} and {@code relation}. */
    public TriggerInfo(String name, boolean enabled) {
        // Defaults to a non-constraint trigger with no mode or relation, so canDisableForLoad then
        // depends on enabled alone.
        this(name, enabled, false, null);
    }

    /**
     * True when the trigger may be disabled for the duration of a bulk load: it is
     * currently enabled and is not a constraint trigger.
     */
    public boolean canDisableForLoad() {
        return enabled && !constraint;
    }
}
