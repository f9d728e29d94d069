package com.torneren.tdp.provisioner.spi.target;

import java.util.List;

/**
 * A primary or unique key of a table.
 *
 * <p>{@code nullsNotDistinct} reflects {@code UNIQUE NULLS NOT DISTINCT}; null means unknown.
 */
public record KeyInfo(String name, boolean primary, List<String> columns, Boolean nullsNotDistinct) {

    /** The form without {@code nullsNotDistinct}. */
    public KeyInfo(String name, boolean primary, List<String> columns) {
        this(name, primary, columns, null);
    }

    public KeyInfo {
        // Only columns is copied; a null nullsNotDistinct stays null, meaning unknown, and is not
        // turned into false.
        columns = List.copyOf(columns);
    }
}
