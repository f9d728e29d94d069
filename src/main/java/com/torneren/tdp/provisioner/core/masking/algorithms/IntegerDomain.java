/*
 * Holds a set of allowed integers as ordered disjoint intervals and permutes that set with FF1. of
 * builds one interval, and inside and outside narrow the set into new domains. permute maps a
 * value to its rank, encrypts the rank as a fixed-width bit array until the result falls below
 * size, then maps it back. rank and value are inverses that walk the intervals in list order, so
 * that order fixes the numbering.
 */
package com.torneren.tdp.provisioner.core.masking.algorithms;

import com.torneren.tdp.provisioner.core.masking.Ff1;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.List;

/**
 * A set of disjoint inclusive {@code BigInteger} intervals in ascending
 * order. Values are mapped to consecutive ranks, so FF1 with cycle walking
 * permutes exactly the allowed set.
 */
final class IntegerDomain {
    private final List<Interval> intervals;
    private final BigInteger size;

    record Interval(BigInteger low, BigInteger high) {
        /**
         * Both ends are inclusive: [3, 5] has size 3.
         */
        BigInteger size() { return high.subtract(low).add(BigInteger.ONE); }
        boolean contains(BigInteger v) { return v.compareTo(low) >= 0 && v.compareTo(high) <= 0; }
    }

    private IntegerDomain(List<Interval> intervals) {
        this.intervals = List.copyOf(intervals);
        BigInteger s = BigInteger.ZERO;
        for (Interval i : intervals) s = s.add(i.size());
        this.size = s;
    }

    static IntegerDomain of(BigInteger low, BigInteger high) {
        return low.compareTo(high) > 0
                ? new IntegerDomain(List.of())
                : new IntegerDomain(List.of(new Interval(low, high)));
    }

    BigInteger size() { return size; }

    boolean contains(BigInteger v) {
        return intervals.stream().anyMatch(i -> i.contains(v));
    }

    /**
     * A null bound leaves that side open, and empty results are dropped: [0, 100] inside (50,
     * null) is [50, 100].
     */
    IntegerDomain inside(BigInteger low, BigInteger high) {
        ArrayList<Interval> out = new ArrayList<>();
        for (Interval i : intervals) {
            BigInteger lo = low == null ? i.low() : i.low().max(low);
            BigInteger hi = high == null ? i.high() : i.high().min(high);
            if (lo.compareTo(hi) <= 0) out.add(new Interval(lo, hi));
        }
        return new IntegerDomain(out);
    }

    /**
     * Keeps the parts below low and above high: [0, 100] outside (10, 20) gives [0, 9] and [21,
     * 100].
     */
    IntegerDomain outside(BigInteger low, BigInteger high) {
        ArrayList<Interval> out = new ArrayList<>();
        for (Interval i : intervals) {
            if (low != null && i.low().compareTo(low) < 0) {
                out.add(new Interval(i.low(), i.high().min(low.subtract(BigInteger.ONE))));
            }
            if (high != null && i.high().compareTo(high) > 0) {
                out.add(new Interval(i.low().max(high.add(BigInteger.ONE)), i.high()));
            }
        }
        return new IntegerDomain(out);
    }

    private BigInteger rank(BigInteger v) {
        BigInteger before = BigInteger.ZERO;
        for (Interval i : intervals) {
            // With [1, 3] and [10, 12], rank(11) is 3 + 1 = 4. value(4) passes the first interval
            // (4 - 3 = 1) and gives 10 + 1 = 11.
            if (i.contains(v)) return before.add(v.subtract(i.low()));
            before = before.add(i.size());
        }
        throw new IllegalArgumentException("Not in the domain");
    }

    private BigInteger value(BigInteger position) {
        BigInteger rest = position;
        for (Interval i : intervals) {
            if (rest.compareTo(i.size()) < 0) return i.low().add(rest);
            rest = rest.subtract(i.size());
        }
        throw new IllegalArgumentException("Position out of range");
    }

    BigInteger permute(Ff1 ff1, byte[] tweak, BigInteger v) {
        // Size 0 or 1 returns the input unchanged without checking membership. Larger domains need
        // v inside the domain, or rank throws.
        if (size.compareTo(BigInteger.ONE) <= 0) return v;
        // The width covers ranks up to size - 1 but is never below FF1's minimum. With size 5 and
        // 3 bits, codes 5 to 7 are encrypted again.
        int bits = Math.max(ff1.minLength(), size.subtract(BigInteger.ONE).bitLength());
        BigInteger x = rank(v);
        do {
            x = fromBits(ff1.encrypt(toBits(x, bits), tweak));
        } while (x.compareTo(size) >= 0);
        return value(x);
    }

    private static int[] toBits(BigInteger x, int bits) {
        int[] out = new int[bits];
        // Most significant bit first, matching fromBits, so fromBits(toBits(x, n)) returns x for
        // any x below 2^n.
        for (int i = 0; i < bits; i++) out[bits - 1 - i] = x.testBit(i) ? 1 : 0;
        return out;
    }

    private static BigInteger fromBits(int[] b) {
        BigInteger x = BigInteger.ZERO;
        for (int bit : b) x = x.shiftLeft(1).or(BigInteger.valueOf(bit));
        return x;
    }
}
