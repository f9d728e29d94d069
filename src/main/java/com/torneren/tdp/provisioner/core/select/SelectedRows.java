/*
 * Tracks a set of 128-bit row identities, each given as a high/low long pair, optionally with a
 * copy count per identity. Entries are held in memory (a LongPairSet plus nested count maps) until
 * the identity count reaches the memory limit. Then write spills every entry to a DiskIdentities
 * store, keyed by an HMAC-SHA256 of the pair under a random per-instance key. After that, count
 * and write go only to disk. The public lookups and mutators are synchronized and funnel through
 * count and write, while the identities and copyTotal counters back rows().
 */
package com.torneren.tdp.provisioner.core.select;

import java.nio.ByteBuffer;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public final class SelectedRows implements AutoCloseable {
  private LongPairSet set = new LongPairSet();
  /**
   * Maps high to low to copy count; it exists only while countCopies is set and the data is still
   * in memory.
   */
  private Map<Long, Map<Long, Integer>> copies;
  private final boolean countCopies;
  private final int memoryLimit;
  private final Runnable checkpoint;
  private DiskIdentities disk;
  /**
   * The random 32-byte key is zeroed after init, so disk hashes can be reproduced only through
   * this object.
   */
  private final Mac mac;
  private long identities;
  private long copyTotal;

  public SelectedRows(boolean countCopies) {
    this(countCopies, SelectionStorage.memoryIdentities());
  }

  public SelectedRows(boolean countCopies, Runnable checkpoint) {
    this(countCopies, SelectionStorage.memoryIdentities(), checkpoint);
  }

  public SelectedRows(boolean countCopies, int memoryLimit) {
    this(countCopies, memoryLimit, () -> {});
  }

  public SelectedRows(boolean countCopies, int memoryLimit, Runnable checkpoint) {
    this.checkpoint = Objects.requireNonNull(checkpoint);
    if (memoryLimit < 1) {
      throw new IllegalArgumentException("Memory identity limit must be positive");
    }
    this.countCopies = countCopies;
    this.memoryLimit = memoryLimit;
    copies = countCopies ? new HashMap<>() : null;
    try {
      byte[] key = new byte[32];
      new SecureRandom().nextBytes(key);
      mac = Mac.getInstance("HmacSHA256");
      mac.init(new SecretKeySpec(key, "HmacSHA256"));
      Arrays.fill(key, (byte) 0);
    } catch (GeneralSecurityException e) {
      throw new IllegalStateException(e);
    }
  }

  /**
   * Disk entries are indexed by the first 16 bytes of the 32-byte MAC, read as two longs, rather
   * than by the raw pair.
   */
  private long[] hash(long high, long low) {
    byte[] value = mac.doFinal(ByteBuffer.allocate(16).putLong(high).putLong(low).array());
    ByteBuffer b = ByteBuffer.wrap(value);
    return new long[] {b.getLong(), b.getLong()};
  }

  private int count(long high, long low) {
    if (disk != null) {
      long[] h = hash(high, low);
      return disk.get(h[0], h[1]);
    }
    if (!set.contains(high, low)) return 0;
    // Without copy counting, membership in the set stands for a count of 1.
    return copies == null ? 1 : copies.get(high).get(low);
  }

  synchronized boolean add(long high, long low) {
    // Only absent identities are inserted, with count 1, and copyTotal is left unchanged.
    if (count(high, low) != 0) return false;
    write(high, low, 1);
    identities++;
    return true;
  }

  public synchronized boolean contains(long high, long low) {
    return count(high, low) > 0;
  }

  public synchronized int increment(long high, long low) {
    int old = count(high, low);
    // addExact throws ArithmeticException at Integer.MAX_VALUE instead of wrapping to a negative
    // count.
    int next = Math.addExact(old, 1);
    write(high, low, next);
    if (old == 0) identities++;
    copyTotal++;
    return next;
  }

  synchronized int raiseCopies(long high, long low, int seen) {
    int old = count(high, low);
    // Counts only rise: with old 2 and seen 5, it writes 5 and adds 3 to copyTotal, while seen 2
    // returns 0 without writing.
    if (seen <= old) return 0;
    write(high, low, seen);
    if (old == 0) identities++;
    copyTotal += seen - old;
    return seen - old;
  }

  private void write(long high, long low, int value) {
    // The check runs before the caller bumps identities, so with limit 3 the fourth new identity's
    // write spills first; updates to existing identities also spill once the limit is reached.
    if (disk == null && identities >= memoryLimit) {
      spill();
    }
    if (disk != null) {
      long[] h = hash(high, low);
      disk.put(h[0], h[1], value);
      return;
    }
    set.add(high, low);
    if (copies != null)
      copies
          .computeIfAbsent(high, k -> new HashMap<>())
          .put(low, value);
  }

  private void spill() {
    disk = new DiskIdentities(checkpoint);
    set.forEach(
        (high, low) -> {
          long[] h = hash(high, low);
          disk.put(h[0], h[1], copies == null ? 1 : copies.get(high).get(low));
        });
    set.clear();
    // Set and copies become null here, so any later memory use depends on clear rebuilding them.
    set = null;
    if (copies != null) copies.clear();
    copies = null;
  }

  public synchronized int copies(long high, long low) {
    return count(high, low);
  }

  public long rows() {
    // With countCopies, rows is the sum of copies; otherwise it is the number of distinct
    // identities.
    return countCopies ? copyTotal : identities;
  }

  public long identities() {
    return identities;
  }

  public long bytes() {
    return disk == null ? set.bytes() : disk.bytes();
  }

  public boolean onDisk() {
    return disk != null;
  }

  public long[] sortedKeys() {
    if (disk != null) {
      throw new IllegalStateException("Disk identities are scanned in bounded batches");
    }
    return set.sortedLows();
  }

  /**
   * Closes any disk store and returns to an empty in-memory state, so the object can be reused.
   */
  void clear() {
    if (disk != null) {
      disk.close();
      disk = null;
    }
    if (set != null) set.clear();
    else set = new LongPairSet();
    if (copies != null) copies.clear();
    else if (countCopies) copies = new HashMap<>();
    identities = 0L;
    copyTotal = 0L;
  }

  @Override
  public void close() {
    clear();
  }
}
