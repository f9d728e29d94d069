package com.torneren.tdp.provisioner.core.select;

import com.torneren.tdp.provisioner.core.run.RunException;

import java.io.IOException;
import java.nio.channels.FileChannel;
import java.nio.file.Files;
import java.nio.file.Path;

/// File-backed mutable identity to selected-count map, mapped in power-of-two slot windows.
///
/// Linear probing without deletions; resizing is a complete rebuild into a new file.
final class DiskIdentities implements AutoCloseable {
/**
 * Each slot is 24 bytes: high word at 0, low word at 8, int count at 16, and four unused bytes. A
 * zero count marks an empty slot.
 */
private static final int SLOT = 24;
private final Path directory;
private Path path;
private FileChannel file;
private java.lang.foreign.Arena arena;
private java.lang.foreign.MemorySegment[] windows;
private final int windowShift;
private final long windowSlots;
private long capacity = 1024;
private long size;
private final Runnable checkpoint;

DiskIdentities(Runnable checkpoint) {
    this(checkpoint, 25);
}

/// Creates identity storage with mappings sized by the supplied power-of-two slot exponent.
DiskIdentities(Runnable checkpoint, int windowShift) {
    this.checkpoint = checkpoint;
    // At 25 bits a window spans 2^25 * 24 = 805,306,368 bytes, so offsets within a window still
    // fit in an int.
    if (windowShift < 1 || windowShift > 25) {
        throw new IllegalArgumentException("Identity mapping window must be between 1 and 25 bits");
    }
    this.windowShift = windowShift;
    windowSlots = 1L << windowShift;
    try {
        directory = Files.createTempDirectory(SelectionStorage.directory(), "tdp-identities-");
    } catch (IOException exception) {
        throw failure(exception);
    }
    try {
        open();
    } catch (IOException exception) {
        try {
            Files.deleteIfExists(directory);
        } catch (IOException ignored) {
            // The original failure is reported below.
        }
        throw failure(exception);
    }
}

/// Creates a fixed-capacity index file and maps it window by window.
private void open() throws IOException {
    // Always a new file, so a resize never maps over the table it is copying from.
    var candidate = Files.createTempFile(directory, "index-", ".bin");
    FileChannel opened = null;
    var mappings = java.lang.foreign.Arena.ofShared();
    try {
        opened = FileChannel.open(candidate,
                java.nio.file.StandardOpenOption.READ,
                java.nio.file.StandardOpenOption.WRITE);
        // Writing one byte at the last offset sizes the file to capacity * 24 bytes before
        // mapping. For 1024 slots that is 24,576 bytes. The gap reads as zeros, so every slot
        // starts empty.
        opened.write(java.nio.ByteBuffer.wrap(new byte[1]),
                Math.multiplyExact(capacity, (long) SLOT) - 1);
        // Each window covers at most windowSlots slots; the last one may be shorter.
        var mapped = new java.lang.foreign.MemorySegment[
                Math.toIntExact((capacity + windowSlots - 1) / windowSlots)];
        // For example, 1024 slots with windowShift 8 gives four 256-slot windows. With the default
        // shift of 25, one window covers all 1024.
        for (var i = 0; i < mapped.length; i++) {
            var start = i * windowSlots;
            mapped[i] = opened.map(FileChannel.MapMode.READ_WRITE,
                    Math.multiplyExact(start, (long) SLOT),
                    Math.multiplyExact(Math.min(windowSlots, capacity - start), (long) SLOT),
                    mappings);
        }
        // Fields are assigned only after every mapping succeeds, so a failure leaves the previous
        // table fully usable; grow relies on this.
        path = candidate;
        file = opened;
        windows = mapped;
        arena = mappings;
    } catch (IOException | RuntimeException exception) {
        // The arena is closed before the channel, then the partial file is removed.
        mappings.close();
        if (opened != null) {
            opened.close();
        }
        Files.deleteIfExists(candidate);
        throw exception;
    }
}

/// Maps an identity to its initial probe slot.
private long slot(long high, long low) {
    var x = high * 0x9e3779b97f4a7c15L ^ low;
    x ^= x >>> 33;
    x *= 0xff51afd7ed558ccdL;
    x ^= x >>> 33;
    // Masking works because capacity is always a power of two: it starts at 1024 and only doubles.
    return x & (capacity - 1);
}

/// Returns the byte offset of the slot within its window.
private int offset(long at) {
    return Math.toIntExact((at & (windowSlots - 1)) * SLOT);
}

/// Returns the recorded copy count for an identity, or zero when absent.
synchronized int get(long high, long low) {
    // Probing stops at the first empty slot. The 0.6 load limit in put keeps at least one empty
    // slot, so the loop ends.
    for (var at = slot(high, low);; at = (at + 1) & (capacity - 1)) {
        var window = windows[Math.toIntExact(at >>> windowShift)];
        var offset = offset(at);
        var h = window.get(java.lang.foreign.ValueLayout.JAVA_LONG, offset);
        var l = window.get(java.lang.foreign.ValueLayout.JAVA_LONG, offset + 8);
        var count = window.get(java.lang.foreign.ValueLayout.JAVA_INT, offset + 16);
        if (count == 0) {
            return 0;
        }
        if (h == high && l == low) {
            return count;
        }
    }
}

/// Stores or replaces one cumulative identity count.
synchronized void put(long high, long low, int count) {
    // Runs before any change, so if it throws, the table is untouched.
    checkpoint.run();
    try {
        // The check runs before it is known whether the identity already exists, so replacing an
        // entry can also trigger a resize. With 1024 slots, the call made at size 614 grows the
        // table, because 615 > 614.4.
        if (size + 1 > capacity * 0.6) {
            grow();
        }
        insert(high, low, count);
    } catch (IOException exception) {
        throw failure(exception);
    }
}

/// Writes or replaces an identity in the current table without growing it.
private void insert(long high, long low, int count) throws IOException {
    for (var at = slot(high, low);; at = (at + 1) & (capacity - 1)) {
        var window = windows[Math.toIntExact(at >>> windowShift)];
        var offset = offset(at);
        var h = window.get(java.lang.foreign.ValueLayout.JAVA_LONG, offset);
        var l = window.get(java.lang.foreign.ValueLayout.JAVA_LONG, offset + 8);
        var old = window.get(java.lang.foreign.ValueLayout.JAVA_INT, offset + 16);
        // Stops at the first empty slot or at the matching identity; size grows only when an empty
        // slot is taken.
        if (old != 0 && (h != high || l != low)) {
            continue;
        }
        window.set(java.lang.foreign.ValueLayout.JAVA_LONG, offset, high);
        window.set(java.lang.foreign.ValueLayout.JAVA_LONG, offset + 8, low);
        window.set(java.lang.foreign.ValueLayout.JAVA_INT, offset + 16, count);
        if (old == 0) {
            size++;
        }
        return;
    }
}

/// Doubles capacity and rebuilds the index before crossing the load-factor threshold.
private void grow() throws IOException {
    var old = file;
    var oldWindows = windows;
    var oldArena = arena;
    var oldPath = path;
    var oldCapacity = capacity;
    var oldSize = size;
    // open() replaces file, windows, arena and path, so each insert below writes into the new
    // table.
    capacity = Math.multiplyExact(capacity, 2L);
    size = 0;
    try {
        open();
        for (long i = 0; i < oldCapacity; i++) {
            // Checkpoints and interrupts are honoured during long copies. Either one aborts and
            // restores the old table.
            if (i % 1024 == 0) {
                checkpoint.run();
            }
            if (Thread.currentThread().isInterrupted()) {
                throw new IOException("Identity resize interrupted");
            }
            var window = oldWindows[Math.toIntExact(i >>> windowShift)];
            var offset = offset(i);
            var h = window.get(java.lang.foreign.ValueLayout.JAVA_LONG, offset);
            var l = window.get(java.lang.foreign.ValueLayout.JAVA_LONG, offset + 8);
            var count = window.get(java.lang.foreign.ValueLayout.JAVA_INT, offset + 16);
            if (count != 0) {
                insert(h, l, count);
            }
        }
    } catch (IOException | RuntimeException exception) {
        // If open() failed, file is still the old channel and there is nothing new to release.
        if (file != old) {
            arena.close();
            file.close();
            Files.deleteIfExists(path);
        }
        file = old;
        arena = oldArena;
        windows = oldWindows;
        path = oldPath;
        capacity = oldCapacity;
        size = oldSize;
        throw exception;
    }
    // The old mapping is released only after every entry has been copied.
    oldArena.close();
    old.close();
    Files.deleteIfExists(oldPath);
}

/// Reports the mapped file size.
long bytes() {
    return capacity * (long) SLOT;
}

/// Unmaps storage and deletes the index file and its directory.
@Override
public synchronized void close() {
    // A null windows array marks the store as closed, so repeated close calls do nothing.
    if (windows == null) {
        return;
    }
    try {
        arena.close();
        file.close();
        windows = null;
        Files.deleteIfExists(path);
        Files.deleteIfExists(directory);
    } catch (IOException exception) {
        throw failure(exception);
    }
}

/// Converts storage failure into a secret-free user-facing run failure.
private static RunException failure(IOException exception) {
    // The cause is dropped, so the message carries no path or exception detail.
    return new RunException("SELECTION_STORAGE_FAILED",
            "Temporary identity storage failed; check the temporary directory and available disk space");
}
}
