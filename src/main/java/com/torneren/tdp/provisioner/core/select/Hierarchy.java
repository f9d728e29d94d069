package com.torneren.tdp.provisioner.core.select;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/// Stores sampled parent references and returns provably complete parent-first levels when possible.
public final class Hierarchy {
private long[] children = new long[256];
private long[] parents = new long[256];
private int size;
private boolean oversized;

/// Records one sampled child-to-parent identity edge.
/// Overflow clears partial evidence because dependency completeness can no longer be proven.
public void add(long child, long parent) {
    if (oversized) {
        return;
    }
    if (size >= SelectionStorage.memoryIdentities()) {
        // clear() resets oversized, so the flag must be set after it. From then on every add is
        // ignored until the next clear.
        clear();
        oversized = true;
        return;
    }
    if (size == children.length) {
        children = Arrays.copyOf(children, Math.max(256, size * 2));
        parents = Arrays.copyOf(parents, Math.max(256, size * 2));
    }
    children[size] = child;
    parents[size++] = parent;
}

/// Returns the number of retained parent references.
public int references() {
    return size;
}

/// Reports memory used by retained parent references.
public long bytes() {
    return children.length * 8L * 2;
}

/// Groups the sorted keys into parent-first levels using only references between those keys.
/// Returns null when references overflowed, more than maxLevels levels are needed, or a cycle remains.
public long[][] levels(long[] keys, int maxLevels) {
    if (oversized) {
        return null;
    }
    var n = keys.length;
    int[] childOf = new int[size], parentOf = new int[size], waiting = new int[n];
    var edges = 0;
    for (var i = 0; i < size; i++) {
        var c = Arrays.binarySearch(keys, children[i]);
        var p = Arrays.binarySearch(keys, parents[i]);
        // Self-references and edges whose ends are not both in keys are ignored.
        if (c >= 0 && p >= 0 && c != p) {
            childOf[edges] = c;
            parentOf[edges] = p;
            waiting[c]++;
            edges++;
        }
    }
    // Bucket children by parent to avoid object-per-edge adjacency lists.
    var start = new int[n + 1];
    for (var e = 0; e < edges; e++) {
        start[parentOf[e] + 1]++;
    }
    for (var i = 0; i < n; i++) {
        start[i + 1] += start[i];
    }
    var fill = Arrays.copyOf(start, n);
    var kids = new int[edges];
    for (var e = 0; e < edges; e++) {
        kids[fill[parentOf[e]]++] = childOf[e];
    }
    var out = new ArrayList<long[]>();
    var current = new int[n];
    var count = 0;
    for (var i = 0; i < n; i++) {
        if (waiting[i] == 0) {
            current[count++] = i;
        }
    }
    var placed = 0;
    var next = new int[n];
    var nextCount = 0;
    while (count > 0) {
        // The check runs only while rows remain to place, so exactly maxLevels levels still
        // succeed.
        if (out.size() == maxLevels) {
            return null;
        }
        // Each emitted level is sorted.
        var level = new long[count];
        nextCount = 0;
        for (var j = 0; j < count; j++) {
            var row = current[j];
            level[j] = keys[row];
            for (var k = start[row]; k < start[row + 1]; k++) {
                if (--waiting[kids[k]] == 0) {
                    next[nextCount++] = kids[k];
                }
            }
        }
        Arrays.sort(level);
        out.add(level);
        placed += count;
        // Reuse the two index buffers alternately.
        int[] swap = current;
        current = next;
        next = swap;
        count = nextCount;
    }
    // Rows left unplaced all wait on a cycle.
    return placed == n ? out.toArray(new long[0][]) : null;
}

/// Removes all retained parent references.
public void clear() {
    oversized = false;
    Arrays.fill(children, 0, size, 0);
    Arrays.fill(parents, 0, size, 0);
    // Zero-length arrays release memory; the next add grows them back to 256.
    children = new long[0];
    parents = new long[0];
    size = 0;
}
}
