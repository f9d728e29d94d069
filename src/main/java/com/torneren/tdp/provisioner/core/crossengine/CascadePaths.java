/*
 * Keeps cascade links as a graph indexed both ways, and accepts a new link only if nothing
 * reachable from the new child is already reachable from an ancestor of the parent.
 */
package com.torneren.tdp.provisioner.core.crossengine;

import com.torneren.tdp.dbmodel.types.QualifiedName;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/** Detects cascade paths that would reach one table twice. */
final class CascadePaths {
    private final Map<QualifiedName, List<QualifiedName>> children = new HashMap<>();

    private final Map<QualifiedName, List<QualifiedName>> parents = new HashMap<>();

    /** Adds the link unless it would let a table receive two cascades; returns whether it was added. */
    boolean add(QualifiedName parent, QualifiedName child) {
        // Sets from reachable include their root, so with A→B present, add(A, B) finds B under A
        // and returns false; a link that closes a cycle fails the same way.
        var descendants = reachable(child, children);
        for (QualifiedName ancestor : reachable(parent, parents))
            for (QualifiedName descendant : reachable(ancestor, children))
                if (descendants.contains(descendant))
                    return false;
        // A rejected call never gets here, so it changes neither map.
        children.computeIfAbsent(parent, k -> new ArrayList<>()).add(child);
        parents.computeIfAbsent(child, k -> new ArrayList<>()).add(parent);
        return true;
    }

    /**
     * Breadth-first walk; result.add skips tables already seen, so cycles end.
     */
    private static Set<QualifiedName> reachable(QualifiedName root,
            Map<QualifiedName, List<QualifiedName>> links) {
        var result = new HashSet<QualifiedName>();
        var pending = new ArrayDeque<QualifiedName>();
        pending.add(root);
        while (!pending.isEmpty()) {
            var current = pending.removeFirst();
            if (result.add(current))
                pending.addAll(links.getOrDefault(current, List.of()));
        }
        return result;
    }
}
