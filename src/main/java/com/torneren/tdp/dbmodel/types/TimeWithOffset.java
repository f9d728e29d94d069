package com.torneren.tdp.dbmodel.types;

import java.time.ZoneOffset;
import java.util.Objects;

/**
 * A time of day with its own UTC offset, as PostgreSQL's timetz keeps it. The time runs from
 * 00:00 up to and including 24:00. The text form is "HH:MM:SS", the fraction without trailing
 * zeros when there is one, then the offset as "+hh:mm" (with ":ss" when it has seconds): for
 * example "10:20:30.5+02:00" or "00:00:00+00:00".
 */
public record TimeWithOffset(long nanosOfDay, ZoneOffset offset) {

    private static final long NANOS_PER_DAY = 86_400_000_000_000L;

    public TimeWithOffset {
        Objects.requireNonNull(offset, "offset");
        if (nanosOfDay < 0 || nanosOfDay > NANOS_PER_DAY) {
            throw new IllegalArgumentException("A time of day runs from 00:00 to 24:00");
        }
    }

    /**
     * The longest text for a time with the given fractional digits (null: nine): eight clock
     * characters, the point and digits, and a nine-character offset with seconds.
     */
    public static int textWidth(Integer digits) {
        int fraction = digits == null ? 9 : Math.max(0, Math.min(digits, 9));
        return 8 + (fraction == 0 ? 0 : fraction + 1) + 9;
    }

    /** Whether the time needs no more than the given fractional digits. */
    public boolean holdsPrecision(int digits) {
        if (digits >= 9) {
            return true;
        }
        long unit = (long) Math.pow(10, 9 - Math.max(digits, 0));
        return nanosOfDay % unit == 0;
    }

    @Override
    public String toString() {
        long seconds = nanosOfDay / 1_000_000_000L;
        int nanos = (int) (nanosOfDay % 1_000_000_000L);
        StringBuilder out = new StringBuilder(24);
        two(out, seconds / 3_600).append(':');
        two(out, seconds / 60 % 60).append(':');
        two(out, seconds % 60);
        if (nanos != 0) {
            String fraction = String.format("%09d", nanos);
            int end = fraction.length();
            while (fraction.charAt(end - 1) == '0') {
                end--;
            }
            out.append('.').append(fraction, 0, end);
        }
        int total = offset.getTotalSeconds();
        int magnitude = Math.abs(total);
        out.append(total < 0 ? '-' : '+');
        two(out, magnitude / 3_600).append(':');
        two(out, magnitude / 60 % 60);
        if (magnitude % 60 != 0) {
            two(out.append(':'), magnitude % 60);
        }
        return out.toString();
    }

    private static StringBuilder two(StringBuilder out, long value) {
        return out.append(value < 10 ? "0" : "").append(value);
    }
}
