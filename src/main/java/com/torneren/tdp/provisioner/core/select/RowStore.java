package com.torneren.tdp.provisioner.core.select;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/// Budget-bounded collection of selected tables and copy counters.
///
/// Stores created with sharingLimit share one row budget and checkpoint.
public final class RowStore implements AutoCloseable {
private final Budget budget;
private final Map<UUID, SelectedRows> tables = new HashMap<>();
/**
 * This store's own charges, so close returns exactly what this store took from the shared budget.
 */
private long entries;

public RowStore(long limit) {
    this(limit, () -> {});
}

public RowStore(long limit, Runnable checkpoint) {
    this(new Budget(limit, checkpoint));
}

/// Creates one collection using an existing row budget.
private RowStore(Budget budget) {
    this.budget = budget;
}

/// Creates another table collection governed by the same row budget.
public RowStore sharingLimit() {
    return new RowStore(budget);
}

/// Shared row limit, counter and checkpoint; not synchronized.
private static final class Budget {
    private final long limit;
    private long entries;
    private final Runnable checkpoint;

    /**
     * Stores sharing a budget must be used from one thread at a time.
     */
    private Budget(long limit, Runnable checkpoint) {
        if (limit < 1) {
            throw new IllegalArgumentException("Store limit must be positive");
        }
        this.limit = limit;
        this.checkpoint = checkpoint;
    }
}

/// Creates or returns storage for one table.
public SelectedRows open(UUID table, boolean countCopies) {
    // countCopies applies only on first open; later calls return the existing store unchanged.
    return tables.computeIfAbsent(table, t -> new SelectedRows(countCopies, budget.checkpoint));
}

/// Returns opened storage for a table.
public SelectedRows table(UUID table) {
    var rows = tables.get(table);
    if (rows == null) {
        throw new IllegalArgumentException("No store for table " + table);
    }
    return rows;
}

/// Reports whether storage was opened for a table.
public boolean has(UUID table) {
    return tables.containsKey(table);
}

/// Adds an identity and charges the shared budget when it is new.
public boolean add(UUID table, long hi, long lo) {
    var rows = table(table);
    if (!rows.add(hi, lo)) {
        return false;
    }
    count();
    return true;
}

/// Raises a copy counter, charging the shared budget when the identity is new.
public int raiseCopies(UUID table, long hi, long lo, int seen) {
    var rows = table(table);
    // Presence is read before raising, since raising may insert the identity.
    var known = rows.contains(hi, lo);
    var added = rows.raiseCopies(hi, lo, seen);
    if (!known) {
        count();
    }
    return added;
}

/// Charges one new identity, failing once the shared limit is exceeded.
private void count() {
    entries++;
    // The identity is already stored and counted when the limit trips, so the overflow row stays
    // charged until close.
    if (++budget.entries > budget.limit) {
        throw new StoreFullException(budget.limit);
    }
}

/// Returns distinct selected identities across tables.
public long entries() {
    return entries;
}

/// Sums estimated storage across tables.
public long bytes() {
    var n = 0L;
    for (var r : tables.values()) {
        n += r.bytes();
    }
    return n;
}

/// Releases every table store and returns its entries to the shared budget.
@Override
public void close() {
    for (var r : tables.values()) {
        r.clear();
    }
    tables.clear();
    budget.entries -= entries;
    entries = 0;
}

/// The configured store cannot hold the next row.
public static final class StoreFullException extends RuntimeException {
    public StoreFullException(long limit) {
        super("The selected-row store reached its limit of " + limit + " rows", null, false, false);
    }
}
}
