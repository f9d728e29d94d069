package com.torneren.tdp.provisioner.spi.target;

import java.util.Map;

/**
 * A target artifact taken off for the duration of a run, with the engine-defined
 * data needed to restore it.
 */
public record Restore(String kind, String object, Map<String, String> data) {
    public Restore {
        // Map.copyOf makes data immutable and rejects a null map, key or value.
        data = Map.copyOf(data);
    }
}
