/*
 * Tests BoundedRegex, which matches a whole text against a pattern and gives up with
 * BoundedRegex.Timeout once a deadline passes. The deadline is a System.nanoTime value built by
 * deadline(Duration). The tests also cover checkSpeed, which refuses patterns that backtrack too
 * long.
 */
package com.torneren.tdp.shared.text;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatCode;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import java.time.Duration;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;

class BoundedRegexTest {

    @Test
    void matchesTheWholeTextWithinTheDeadline() {
        long deadline = BoundedRegex.deadline(Duration.ofSeconds(5));
        Pattern digits = Pattern.compile("\\d{3}-\\d{4}");
        assertThat(BoundedRegex.matches(digits, "555-1234", deadline)).isTrue();
        // Only a whole-text match counts, so the leading x fails even though the rest matches.
        assertThat(BoundedRegex.matches(digits, "x555-1234", deadline)).isFalse();
        // A deadline one nanosecond in the past raises Timeout even for text that would match.
        assertThatThrownBy(() -> BoundedRegex.matches(digits, "555-1234", System.nanoTime() - 1))
                .isInstanceOf(BoundedRegex.Timeout.class);
    }

    @Test
    void backtrackingIsStoppedAtTheDeadline() {
        // The repeated a* groups backtrack heavily, and the trailing "!" guarantees no match, so
        // the search runs until stopped.
        Pattern slow = Pattern.compile("a*a*a*b");
        long started = System.nanoTime();
        assertThatThrownBy(() -> BoundedRegex.matches(slow, "a".repeat(2_000) + "!",
                BoundedRegex.deadline(Duration.ofMillis(50)))).isInstanceOf(BoundedRegex.Timeout.class);
        // The two-second bound shows the search was cut off near its 50 ms deadline rather than
        // run to the end.
        assertThat(Duration.ofNanos(System.nanoTime() - started)).isLessThan(Duration.ofSeconds(2));
    }

    @Test
    void speedCheckRefusesSlowPatternsOnly() {
        assertThatCode(() -> BoundedRegex.checkSpeed(Pattern.compile("[A-Z]{2}\\d{6}"), Duration.ofMillis(100)))
                .doesNotThrowAnyException();
        assertThatCode(() -> BoundedRegex.checkSpeed(Pattern.compile("^[\\w.+-]+@[\\w-]+\\.[\\w.]+$"),
                Duration.ofMillis(100))).doesNotThrowAnyException();
        assertThatThrownBy(() -> BoundedRegex.checkSpeed(Pattern.compile("x*x*x*y"), Duration.ofMillis(100)))
                .isInstanceOf(BoundedRegex.Timeout.class);
        // Overlapping alternatives that can split a run of digits in many ways are caught as slow,
        // like x*x*x*y above.
        assertThatThrownBy(() -> BoundedRegex.checkSpeed(Pattern.compile("(\\d|\\d\\d)+z"), Duration.ofMillis(100)))
                .isInstanceOf(BoundedRegex.Timeout.class);
    }
}
