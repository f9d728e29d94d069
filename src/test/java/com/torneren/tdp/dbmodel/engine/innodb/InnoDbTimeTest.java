/*
 * Checks the engine's time text codec, which maps signed hours, minutes and seconds with an
 * optional fraction to a Duration and back.
 */
package com.torneren.tdp.dbmodel.engine.innodb;

import org.junit.jupiter.api.Test;

import java.time.Duration;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

class InnoDbTimeTest {

    @Test
    void parsesSignedTimesBeyondOneDay() {
        assertThat(InnoDbTime.parse("25:00:00")).isEqualTo(Duration.ofHours(25));
        // The sign covers the whole value, so -00:00:01.5 is minus 1.5 seconds rather than minus
        // zero hours plus 1.5 seconds.
        assertThat(InnoDbTime.parse("-838:59:59")).isEqualTo(Duration.ofSeconds(-3_020_399));
        assertThat(InnoDbTime.parse("-00:00:01.5")).isEqualTo(Duration.ofMillis(-1_500));
        assertThat(InnoDbTime.parse("12:34:56.000123")).isEqualTo(Duration.parse("PT12H34M56.000123S"));
    }

    @Test
    void rejectsTextThatIsNoTime() {
        // Each case is refused: minutes past 59, missing seconds, ten fraction digits, non-numeric
        // text, and a trailing suffix.
        for (String text : new String[] {"12:60:00", "12:00", "1:00:00.1234567890", "x", "12:00:00 am"}) {
            assertThatThrownBy(() -> InnoDbTime.parse(text)).isInstanceOf(IllegalArgumentException.class);
        }
    }

    @Test
    void formatIsTheInverseOfParse() {
        assertThat(InnoDbTime.format(Duration.ofMillis(-1_500))).isEqualTo("-00:00:01.5");
        assertThat(InnoDbTime.format(Duration.ofSeconds(3_020_399))).isEqualTo("838:59:59");
        // Trailing fraction zeros are trimmed, so 120,000 nanoseconds print as .00012.
        assertThat(InnoDbTime.format(Duration.ofSeconds(3_723, 120_000))).isEqualTo("01:02:03.00012");
        var elapsed = Duration.ofSeconds(-90_061, 250_000_000);
        assertThat(InnoDbTime.parse(InnoDbTime.format(elapsed))).isEqualTo(elapsed);
    }
}
