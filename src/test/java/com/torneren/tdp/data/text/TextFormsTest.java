/*
 * Checks that blank treats no-break, zero-width and byte-order-mark characters like ordinary
 * whitespace, as well as empty text.
 */
package com.torneren.tdp.data.text;

import org.junit.jupiter.api.Test;

import static org.assertj.core.api.Assertions.assertThat;

class TextFormsTest {

    @Test
    void blankCoversInvisibleSpace() {
        assertThat(TextForms.blank("")).isTrue();
        assertThat(TextForms.blank(" \t\u00a0\u200b\ufeff")).isTrue();
        assertThat(TextForms.blank(" x ")).isFalse();
    }
}
