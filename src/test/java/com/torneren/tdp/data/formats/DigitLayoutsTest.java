/*
 * Checks the check-digit rules of DigitLayouts against known payloads, and that no two layouts
 * share a main type and subtype.
 */
package com.torneren.tdp.data.formats;

import com.torneren.tdp.data.formats.DigitLayouts.CheckDigit;
import org.junit.jupiter.api.Test;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

class DigitLayoutsTest {

    @Test
    void luhnCheckDigits() {
        assertThat(CheckDigit.LUHN.digit("7992739871")).isEqualTo(3);
        // Doubling every second digit from the right turns the eight 4s into 8s: 64 plus the seven
        // 2s is 78, so the check digit is 2.
        assertThat(CheckDigit.LUHN.digit("424242424242424")).isEqualTo(2);
        assertThat(CheckDigit.LUHN.digit("0")).isEqualTo(0);
        assertThat(CheckDigit.LUHN.length()).isZero();
    }

    @Test
    void ean13CheckDigits() {
        // Weights 1 and 3 alternate from the left: 20 plus 3 times 23 is 89, so the check digit is
        // 1.
        assertThat(CheckDigit.EAN13.digit("400638133393")).isEqualTo(1);
        // A Swiss AHV number 756.9217.0769.85 is an EAN-13.
        assertThat(CheckDigit.EAN13.digit("756921707698")).isEqualTo(5);
        assertThat(CheckDigit.EAN13.length()).isEqualTo(13);
    }

    @Test
    void noneAndNonDigitsAreRejected() {
        assertThatThrownBy(() -> CheckDigit.NONE.digit("123")).isInstanceOf(IllegalStateException.class);
        assertThatThrownBy(() -> CheckDigit.LUHN.digit("12a")).isInstanceOf(IllegalArgumentException.class);
    }

    @Test
    void layoutsAreUniquePerFormat() {
        assertThat(DigitLayouts.all()).extracting(l -> l.mainType() + "/" + l.subtype()).doesNotHaveDuplicates();
    }
}
