package com.torneren.tdp.provisioner.core.select;

import java.util.Arrays;

/// Open-addressed set of 128-bit identities stored in primitive longs.
///
/// Primitive arrays avoid wrapper allocation; growth rehashes everything into
/// a fresh table before crossing the load-factor threshold.
public final class LongPairSet {
private static final double LOAD = 0.6;
private long[] high;
private long[] low;
/**
 * Occupancy is tracked separately because (0, 0) is a valid identity, for example integer key 0.
 */
private boolean[] used;
private int size, mask;

public LongPairSet() { this(16); }

/// Preallocates enough slots for an expected identity count.
public LongPairSet(int expected) {
    // The result is the power of two at or above expected / 0.6. For 100, that gives 167, then
    // 256; for 0 it gives 16. The cap is 2^30.
    var capacity = Integer.highestOneBit(
            Math.max(16, (int) Math.min(1L << 30, (long) (expected / LOAD) + 1)) - 1) << 1;
    allocate(capacity);
}

/// Allocates power-of-two identity arrays and companion occupancy slots.
private void allocate(int capacity) {
    high = new long[capacity];
    low = new long[capacity];
    used = new boolean[capacity];
    mask = capacity - 1;
}

/// Visits every stored identity once in storage order.
public void forEach(Consumer consumer) {
    for (var i = 0; i < used.length; i++) {
        if (used[i]) {
            consumer.accept(high[i], low[i]);
        }
    }
}

/// Inserts an identity and reports whether it was absent.
public boolean add(long hi, long lo) {
    // Growth is checked before the duplicate probe, so adding an existing identity can still
    // resize.
    if (size + 1 > (mask + 1) * LOAD) {
        grow();
    }
    int i;
    for (i = slot(hi, lo); used[i]; i = (i + 1) & mask) {
        if (high[i] == hi && low[i] == lo) {
            return false;
        }
    }
    used[i] = true;
    high[i] = hi;
    low[i] = lo;
    size++;
    return true;
}

/// Tests membership without inserting.
public boolean contains(long hi, long lo) {
    for (var i = slot(hi, lo);; i = (i + 1) & mask) {
        if (!used[i]) {
            return false;
        }
        if (high[i] == hi && low[i] == lo) {
            return true;
        }
    }
}

/// Returns distinct stored identities.
public int size() {
    return size;
}

/// Estimates primitive tables and occupancy flags.
public long bytes() {
    // That is 8 + 8 bytes of words plus 1 occupancy byte per slot.
    return (mask + 1L) * 17;
}

/// Returns the low words of all stored identities, sorted.
public long[] sortedLows() {
    // High words are dropped, so identities that share a low word appear more than once.
    var out = new long[size];
    var n = 0;
    for (var i = 0; i < used.length; i++) {
        if (used[i]) {
            out[n++] = low[i];
        }
    }
    Arrays.sort(out);
    return out;
}

/// Clears contents and shrinks back to the minimum table.
public void clear() {
    allocate(16);
    size = 0;
}

/// Doubles capacity and rehashes all existing identities.
private void grow() {
    // At 2^30 slots and 0.6 load, about 644 million identities fit.
    if (mask + 1 >= 1 << 30) {
        throw new IllegalStateException("Selected-row set is full");
    }
    var h = high;
    var l = low;
    var u = used;
    allocate((mask + 1) << 1);
    size = 0;
    for (var i = 0; i < u.length; i++) {
        if (u[i]) {
            // This cannot recurse into grow, because the doubled table stays below the load limit.
            add(h[i], l[i]);
        }
    }
}

/// Maps an identity to its initial probe slot.
private int slot(long hi, long lo) {
    var x = hi * 0x9e3779b97f4a7c15L ^ lo;
    x ^= x >>> 33;
    x *= 0xff51afd7ed558ccdL;
    x ^= x >>> 33;
    return (int) x & mask;
}

@FunctionalInterface
public interface Consumer {
    void accept(long identityHigh, long identityLow);
}
}
