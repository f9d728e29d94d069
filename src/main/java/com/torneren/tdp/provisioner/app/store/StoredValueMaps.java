package com.torneren.tdp.provisioner.app.store;

import java.util.Map;

/** Projects stored map aggregates back to their domain values.*/
public final class StoredValueMaps {

    private StoredValueMaps() {
    }

    /**
     * Returns the domain value of one stored map aggregate.
     *
     * @return the domain map, or null when no map aggregate is present.
     */
    @SuppressWarnings("unchecked")
    public static <T> Map<String, T> map(final StoredValues.Value value) {
        if (value == null) {
            return null;
        }
        // Only the cast to Map is checked at runtime here. The entry types are not checked, so a
        // wrong T shows up as a ClassCastException where the entries are read.
        return (Map<String, T>) value.value();
    }
}
