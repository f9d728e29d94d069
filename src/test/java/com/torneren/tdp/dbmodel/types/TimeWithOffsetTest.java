/*
 * Checks the text form of a time with a fixed offset, and the width and precision helpers sized
 * from that text.
 */
package com.torneren.tdp.dbmodel.types;

import static org.assertj.core.api.Assertions.assertThat;

import java.time.ZoneOffset;
import org.junit.jupiter.api.Test;

class TimeWithOffsetTest {

    @Test
    void textHasTheFractionOnlyWhenNeededAndAlwaysANumericOffset() {
        // 37,230.5 seconds is 10:20:30.5, and the fraction shows only the digits it needs; a value
        // of exactly one day prints as 24:00:00, and an offset with seconds keeps them.
        assertThat(new TimeWithOffset(37_230_500_000_000L, ZoneOffset.ofHours(2)))
                .hasToString("10:20:30.5+02:00");
        assertThat(new TimeWithOffset(0, ZoneOffset.UTC)).hasToString("00:00:00+00:00");
        assertThat(new TimeWithOffset(86_400_000_000_000L, ZoneOffset.ofHoursMinutesSeconds(-5, -30, -15)))
                .hasToString("24:00:00-05:30:15");
    }

    @Test
    void widthFitsTheLongestTextAndPrecisionCountsDigits() {
        // 86,399.123456 seconds is 23:59:59.123456; with an offset that has seconds, the text is
        // 24 characters, the widest possible at precision 6.
        TimeWithOffset longest = new TimeWithOffset(86_399_123_456_000L, ZoneOffset.ofHoursMinutesSeconds(-5, -30, -15));
        assertThat(longest.toString()).hasSize(TimeWithOffset.textWidth(6));
        // The six nonzero fraction digits fit precision 6 but not precision 5.
        assertThat(longest.holdsPrecision(6)).isTrue();
        assertThat(longest.holdsPrecision(5)).isFalse();
        // Seventeen is the same widest text without its seven-character fraction.
        assertThat(TimeWithOffset.textWidth(0)).isEqualTo(17);
    }
}
