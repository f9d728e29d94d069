package com.torneren.tdp.dbmodel.engine.innodb;

import java.time.Duration;
import java.util.regex.Pattern;

/**
 * The text form of {@code TIME} values on MySQL and MariaDB: a signed elapsed time
 * {@code [-]h:mm:ss[.fraction]} whose hours may exceed 24, such as {@code -838:59:59} or
 * {@code 25:00:00.5}.
 */
public final class InnoDbTime {

    private static final Pattern TIME = Pattern.compile("(-)?(\\d+):([0-5]\\d):([0-5]\\d)(?:\\.(\\d{1,9}))?");

    private InnoDbTime() {}

    /**
     * The duration a TIME text stands for; {@code 25:00:00} is 90000 seconds.
     *
     * @throws IllegalArgumentException when the text is not a TIME value
     */
    public static Duration parse(String text) {
        var matcher = TIME.matcher(text.strip());
        if (!matcher.matches()) {
            throw new IllegalArgumentException("Not a TIME value: " + text);
        }
        try {
            long seconds = Math.addExact(Math.multiplyExact(Long.parseLong(matcher.group(2)), 3600L),
                    Long.parseLong(matcher.group(3)) * 60 + Long.parseLong(matcher.group(4)));
            String fraction = matcher.group(5) == null ? "" : matcher.group(5);
            // Right-padding to nine digits turns ".5" into 500000000 nanoseconds.
            long nanos = fraction.isEmpty() ? 0 : Long.parseLong((fraction + "00000000").substring(0, 9));
            Duration elapsed = Duration.ofSeconds(seconds, nanos);
            return matcher.group(1) == null ? elapsed : elapsed.negated();
        } catch (NumberFormatException | ArithmeticException e) {
            throw new IllegalArgumentException("Not a TIME value: " + text, e);
        }
    }

    /**
     * The TIME text of a duration, the inverse of {@link #parse}: at least two hour digits, and a
     * fraction only when there is one, without trailing zeros ({@code -00:00:01.5}).
     */
    public static String format(Duration elapsed) {
        Duration magnitude = elapsed.abs();
        long seconds = magnitude.getSeconds();
        var text = new StringBuilder(elapsed.isNegative() ? "-" : "")
                .append(String.format("%02d:%02d:%02d", seconds / 3600, seconds / 60 % 60, seconds % 60));
        if (magnitude.getNano() != 0) {
            text.append('.').append(String.format("%09d", magnitude.getNano()).replaceFirst("0+$", ""));
        }
        return text.toString();
    }
}
