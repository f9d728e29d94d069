package com.torneren.tdp.shared.text;

import java.time.Duration;
import java.util.regex.Pattern;

/**
 * Regular expression matching that stops at a deadline. The text is read through a view that
 * checks the clock, so even a catastrophically backtracking pattern ends with {@link Timeout}.
 * Deadlines are {@link System#nanoTime} values and compared by difference.
 */
public final class BoundedRegex {

    /** Characters a pattern is tried on in long runs; runs of them defeat backtracking patterns. */
    private static final String PROBE_CHARACTERS = "a0 A_-.@/x";
    private static final int PROBE_LENGTH = 2_000;
    /** Reads between two looks at the clock. */
    private static final int READS_PER_CHECK = 256;

    private BoundedRegex() {
    }

    /** Matching took longer than its time. */
    public static final class Timeout extends RuntimeException {
        public Timeout() {
            super("The regular expression ran out of time", null, false, false);
        }
    }

    /** The deadline this long from now. */
    public static long deadline(Duration budget) {
        return System.nanoTime() + budget.toNanos();
    }

    /**
     * Whether the whole text matches the pattern.
     *
     * @throws Timeout when the deadline passes first
     */
    public static boolean matches(Pattern pattern, String text, long deadline) {
        if (System.nanoTime() - deadline > 0) {
            throw new Timeout();
        }
        return pattern.matcher(new Bounded(text, deadline)).matches();
    }

    /**
     * Tries the pattern, within the budget, on long runs of each probe character and of each
     * literal character of the pattern, every run ended by a character that breaks it.
     *
     * @throws Timeout when the pattern needs more time on them than the budget, or overflows the stack
     */
    public static void checkSpeed(Pattern pattern, Duration budget) {
        long deadline = deadline(budget);
        StringBuilder characters = new StringBuilder(PROBE_CHARACTERS);
        pattern.pattern().chars()
                .filter(c -> c >= 0x20 && characters.indexOf(String.valueOf((char) c)) < 0)
                .forEach(c -> characters.append((char) c));
        for (int i = 0; i < characters.length(); i++) {
            String run = String.valueOf(characters.charAt(i)).repeat(PROBE_LENGTH);
            for (String end : new String[] {"\u0000", "!"}) {
                try {
                    pattern.matcher(new Bounded(run + end, deadline)).matches();
                } catch (StackOverflowError tooDeep) {
                    // A pattern that recurses once per character cannot take long text at all.
                    throw new Timeout();
                }
            }
        }
    }

    /** A text whose characters can be read only until the deadline; a matcher reads it from one thread. */
    private static final class Bounded implements CharSequence {

        private final String text;
        private final long deadline;
        private int reads;

        Bounded(String text, long deadline) {
            this.text = text;
            this.deadline = deadline;
        }

        @Override
        public char charAt(int index) {
            if (++reads % READS_PER_CHECK == 0 && System.nanoTime() - deadline > 0) {
                throw new Timeout();
            }
            return text.charAt(index);
        }

        @Override
        public int length() {
            return text.length();
        }

        @Override
        public CharSequence subSequence(int start, int end) {
            return new Bounded(text.substring(start, end), deadline);
        }

        @Override
        public String toString() {
            return text;
        }
    }
}
