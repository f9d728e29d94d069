package com.torneren.tdp.provisioner.core.compile;

import java.util.List;
import java.util.UUID;

/**
 * A dependency cycle: the tables in it and the links that form it.
 */
public record CyclePlan(List<UUID> tables, List<UUID> links) {

    /**
     * Copied so the record stays fixed; a null list or null element is rejected.
     */
    public CyclePlan {
        tables = List.copyOf(tables);
        links = List.copyOf(links);
    }
}
