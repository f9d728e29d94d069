package com.torneren.tdp.data.generation;

import java.util.Optional;

/**
 * How many characters a target column holds. Characters are Unicode code points, as databases
 * count them in character columns, so a character outside the BMP counts once.
 */
public record Capacity(int maxCharacters) {

    /** No length limit. */
    public static final Capacity UNLIMITED = new Capacity(Integer.MAX_VALUE);

    public Capacity {
        if (maxCharacters < 0) throw new IllegalArgumentException("A capacity must not be negative");
    }

    /** A column of {@code count} characters. */
    public static Capacity characters(int count) {
        return new Capacity(count);
    }

    /** Whether a value of {@code characters} characters fits. */
    public boolean allows(long characters) {
        return characters <= maxCharacters;
    }

    public boolean fits(String value) {
        return allows(length(value));
    }

    /** Whether the prefix followed by {@code length} more characters fits. */
    public boolean fits(int length, String prefix) {
        return allows((long) length(prefix) + length);
    }

    /** Why the value does not fit; empty when it does. */
    public Optional<String> shortfall(String produced) {
        int length = length(produced);
        return allows(length) ? Optional.empty()
                : Optional.of(length + " characters, but the capacity is " + maxCharacters);
    }

    /** The length of a value in characters (code points). */
    public static int length(String value) {
        return value.codePointCount(0, value.length());
    }
}
