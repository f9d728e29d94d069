/*
 * Checks how Capacity measures values: in code points, with a prefix added to a given length, and
 * with UNLIMITED as the case without a limit.
 */
package com.torneren.tdp.data.generation;

import org.junit.jupiter.api.Test;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

class CapacityTest {

    @Test
    void countsCodePoints() {
        Capacity three = Capacity.characters(3);
        // The surrogate pair is two UTF-16 units but one code point, so these four chars count as
        // three.
        assertThat(three.fits("a\uD83D\uDE00b")).isTrue();
        assertThat(three.fits("abcd")).isFalse();
        assertThat(three.shortfall("abc")).isEmpty();
        assertThat(three.shortfall("abcd")).hasValueSatisfying(s -> assertThat(s).contains("4").contains("3"));
    }

    @Test
    void prefixCountsTowardsTheLength() {
        // 17 plus the three prefix characters is exactly 20; 18 is one too many.
        assertThat(Capacity.characters(20).fits(17, "ID-")).isTrue();
        assertThat(Capacity.characters(20).fits(18, "ID-")).isFalse();
        // Even without a limit, a length of Integer.MAX_VALUE plus a one-character prefix does not
        // fit.
        assertThat(Capacity.UNLIMITED.fits(Integer.MAX_VALUE, "x")).isFalse();
        assertThat(Capacity.UNLIMITED.fits("x".repeat(10_000))).isTrue();
    }

    @Test
    void negativeIsRejected() {
        assertThatThrownBy(() -> Capacity.characters(-1)).isInstanceOf(IllegalArgumentException.class);
    }
}
