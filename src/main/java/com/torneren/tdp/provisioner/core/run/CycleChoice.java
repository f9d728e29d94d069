/*
 * Holds one cycle of tables, the strategy chosen for each link that breaks it, and foreign-key
 * info by id, all copied into unmodifiable collections.
 */
package com.torneren.tdp.provisioner.core.run;

import com.torneren.tdp.provisioner.spi.target.ForeignKeyInfo;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/** One relationship cycle: its tables and how each of its links is broken. */
public record CycleChoice(List<UUID> tables, Map<UUID, Strategy> broken,
                          Map<UUID, ForeignKeyInfo> foreignKeys) {

    public enum Strategy {HIERARCHY_ORDER, NULL_THEN_UPDATE, DEFERRED, SWITCH_OFF}

    public CycleChoice {
        tables = List.copyOf(tables);
        broken = Map.copyOf(broken);
        foreignKeys = Map.copyOf(foreignKeys);
    }

    public boolean deferred() {
        return broken.containsValue(Strategy.DEFERRED);
    }

    /**
     * Returns a new choice in which each given link already in broken switches to HIERARCHY_ORDER.
     * Ids not in broken are ignored, and this instance is left unchanged.
     */
    public CycleChoice inHierarchyOrder(List<UUID> links) {
        var changed = new LinkedHashMap<UUID, Strategy>(broken);
        for (UUID l : links) if (changed.containsKey(l))
            changed.put(l, Strategy.HIERARCHY_ORDER);
        return new CycleChoice(tables, changed, foreignKeys);
    }
}
