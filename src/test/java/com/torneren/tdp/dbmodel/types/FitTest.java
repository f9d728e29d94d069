/*
 * Checks that Fit.and keeps the weaker of two fits, joining reasons when both are at the same
 * level, and that only a NONE fit is unusable.
 */
package com.torneren.tdp.dbmodel.types;

import org.junit.jupiter.api.Test;

import static org.assertj.core.api.Assertions.assertThat;

class FitTest {

    @Test
    void andKeepsTheWeakerFitAndJoinsReasonsOfEqualLevel() {
        assertThat(Fit.EXACT.and(Fit.lossy("a"))).isEqualTo(Fit.lossy("a"));
        assertThat(Fit.none("n").and(Fit.lossy("a"))).isEqualTo(Fit.none("n"));
        // Two lossy fits at the same level merge their reasons with "; " in call order.
        assertThat(Fit.lossy("a").and(Fit.lossy("b"))).isEqualTo(Fit.lossy("a; b"));
        assertThat(Fit.EXACT.and(Fit.EXACT)).isEqualTo(Fit.EXACT);
    }

    @Test
    void onlyNoneIsUnusable() {
        assertThat(Fit.EXACT.usable()).isTrue();
        assertThat(Fit.lossy("a").usable()).isTrue();
        assertThat(Fit.none("n").usable()).isFalse();
    }
}
