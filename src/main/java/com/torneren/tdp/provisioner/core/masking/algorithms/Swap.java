/*
 * Describes the two swap treatments, one instance per Kind, and turns raw parameters into an
 * Options record. options validates group and singleton, plus the seed for RANDOM_SWAP only. bind
 * repeats that validation, adds column and key checks, and returns a masker that throws on every
 * call. Values are therefore never masked one by one through it.
 */
package com.torneren.tdp.provisioner.core.masking.algorithms;

import com.torneren.tdp.data.generation.FormatFit;
import com.torneren.tdp.data.generation.SourceFit;
import com.torneren.tdp.dbmodel.types.ValueType;
import com.torneren.tdp.provisioner.core.masking.ColumnContext;
import com.torneren.tdp.provisioner.core.masking.Masker;
import com.torneren.tdp.provisioner.core.masking.MaskingKey;
import com.torneren.tdp.provisioner.core.masking.Parameter;
import com.torneren.tdp.provisioner.core.masking.Params;
import com.torneren.tdp.provisioner.core.masking.Protection;

import java.math.BigInteger;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Moves real values of a column between rows. One instance per {@link Kind}.
 *
 * <p>Swapping is prepared for the whole population; the per-value {@link #bind}
 * only checks the settings and returns a masker that fails when used.
 */
public final class Swap extends Base {
    /** The pairing rule. */
    public enum Kind { HASH_CIRCLE, RANDOM_SWAP }

    /** What happens when only one row takes part. */
    public enum Singleton { FAIL, KEEP, NULL }

    /** The validated parameters of one treatment. */
    public record Options(String group, Singleton singleton, long seed) {}

    /**
     * Fixes the pairing rule and, through code(), the treatment code.
     */
    private final Kind kind;

    public Swap(Kind kind) { this.kind = kind; }

    public Kind kind() { return kind; }

    /**
     * The code is the enum name, so the two instances are HASH_CIRCLE and RANDOM_SWAP.
     */
    @Override public String code() { return kind.name(); }
    @Override public int version() { return 1; }
    @Override public boolean keyed() { return true; }
    @Override public boolean unique() { return false; }
    @Override public boolean formatPreserving() { return false; }
    @Override public List<FormatFit> formats() {
        return List.of(FormatFit.anyType(SourceFit.exact(Map.of(),
                "Values stay real values of the column, in other rows")));
    }
    @Override public Set<ValueType> types() {
        // Every value type except OTHER and XML can be swapped; bind checks the column type
        // against this set.
        return EnumSet.complementOf(EnumSet.of(ValueType.OTHER, ValueType.XML));
    }
    @Override public String title() {
        return kind == Kind.HASH_CIRCLE ? "Swap within column, stable" : "Swap within column, random";
    }
    @Override public String summary() {
        return (kind == Kind.HASH_CIRCLE
                ? "Moves real values between rows. A small data change moves few values."
                : "Moves real values between rows in a repeatable random order.")
                + " Swapping needs a non-null primary, unique or logical key.";
    }
    @Override public String description() {
        return (kind == Kind.HASH_CIRCLE
                ? "Takes the original value of the next row on a keyed hash circle. Adding or "
                  + "deleting one row changes one surviving donor assignment."
                : "Randomly swaps original values with a repeatable seed. Uses one random cycle, "
                  + "so no row takes its own value occurrence when at least two rows participate.")
                + " Preserves value counts, including NULL. Same group and settings move columns "
                + "together. Requires a non-null key. When only one row takes part, singleton FAIL "
                + "(default) stops the run, NULL writes NULL in a nullable column, and KEEP keeps "
                + "the real value.";
    }
    @Override public Protection protection() { return Protection.REARRANGED; }
    @Override public List<Parameter> parameters() {
        List<Parameter> common = List.of(
                Parameter.string("group", "",
                        "Columns in the same group move together within a table when their "
                        + "treatment, masking key and settings match."),
                Parameter.string("singleton", "FAIL",
                        "FAIL, NULL or KEEP when only one row takes part. KEEP keeps a real value; "
                        + "NULL needs a nullable column"));
        // Only RANDOM_SWAP adds a third parameter, seed; HASH_CIRCLE has group and singleton only.
        return kind == Kind.HASH_CIRCLE
                ? common
                : List.of(common.get(0), common.get(1),
                Parameter.integer("seed", 0, "Repeatable random seed, a signed 64-bit integer"));
    }

    /**
     * Defaults are an empty group, FAIL, and seed 0.
     */
    public Options options(Map<String, Object> parameters) {
        Params p = new Params(this, parameters);
        String group = p.string("group", "");
        // The empty default passes; " a" or a 201-character group is rejected.
        if (!group.equals(group.strip()) || group.length() > 200) {
            throw p.invalid("group must be at most 200 characters without edge spaces");
        }
        String singleton = p.string("singleton", "FAIL");
        Singleton one;
        try {
            // valueOf is case-sensitive, so "keep" is rejected while "KEEP" passes.
            one = Singleton.valueOf(singleton);
        } catch (IllegalArgumentException e) {
            throw p.invalid("singleton must be FAIL, NULL or KEEP");
        }
        long seed;
        try {
            // longValueExact throws beyond the signed 64-bit range, for example 2^63, and that
            // becomes an invalid-parameter error. HASH_CIRCLE never reads seed and stores 0.
            seed = kind == Kind.RANDOM_SWAP
                    ? p.integer("seed", BigInteger.ZERO).longValueExact() : 0L;
        } catch (ArithmeticException e) {
            throw p.invalid("seed must be a signed 64-bit integer");
        }
        return new Options(group, one, seed);
    }

    @Override public Masker bind(ColumnContext column, Map<String, Object> parameters, MaskingKey key) {
        // options runs first, so a bad group, singleton or seed fails before the nullable, key and
        // type checks, which then run in that order.
        if (options(parameters).singleton() == Singleton.NULL && !column.nullable()) {
            throw new Params(this, parameters).invalid(
                    "singleton NULL needs a nullable column; " + column.name() + " is NOT NULL");
        }
        requireKey(key);
        if (!types().contains(column.type())) throw notMaskable("unsupported column type");
        // The returned masker throws for every value, NULL included.
        return (value, row) -> { throw notMaskable("requires prepared population donors"); };
    }
}
