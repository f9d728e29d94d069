/*
 * Converts a value's database text form into the Java value for its ValueType. It returns null for
 * null text, for types it does not handle and for text that fails to parse. Date and time text is
 * normalised first so the java.time parsers accept common database spellings.
 */
package com.torneren.tdp.provisioner.core.run;

import com.torneren.tdp.dbmodel.types.IpAddress;
import com.torneren.tdp.dbmodel.types.ValueType;

import java.time.DateTimeException;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.OffsetDateTime;
import java.util.Locale;
import java.util.regex.Pattern;

/**
 * The database text form read as a strongly typed value.
 */
final class StoredText {
    /**
     * Matches a date followed by a midnight time, with optional seconds and an all-zero fraction,
     * so DATE text carrying a zero time parses to just the date.
     */
    private static final Pattern MIDNIGHT =
            Pattern.compile("^(\\d{4}-\\d{2}-\\d{2})[ T]00:00(:00(\\.0+)?)?$");
    /**
     * An offset with hours only, such as +02, which OffsetDateTime.parse needs written as +02:00.
     */
    private static final Pattern SHORT_OFFSET = Pattern.compile("[+-]\\d{2}$");

    private StoredText() {
    }

    static Object read(ValueType type, String text) {
        if (text == null) return null;
        try {
            return switch (type) {
                case TEXT, JSON, XML, SEARCH_VECTOR, SEARCH_QUERY, JSON_PATH -> text;
                case INTEGER, DECIMAL, UUID, TIME_TZ -> type.fit(text);
                case FLOAT -> Double.valueOf(text.strip());
                case BOOLEAN -> bool(text.strip().toLowerCase(Locale.ROOT));
                case DATE -> {
                    var matcher = MIDNIGHT.matcher(text.strip());
                    yield LocalDate.parse(matcher.matches() ? matcher.group(1) : text.strip());
                }
                case TIME -> LocalTime.parse(text.strip());
                case TIMESTAMP -> LocalDateTime.parse(iso(text));
                case TIMESTAMP_TZ -> {
                    var iso = iso(text);
                    yield OffsetDateTime.parse(SHORT_OFFSET.matcher(iso).find() ? iso + ":00" : iso);
                }
                case IP_ADDRESS -> IpAddress.parse(text.strip());
                default -> null;
            };
        } catch (final DateTimeException | IllegalArgumentException | ArithmeticException ignored) {
            return null;
        }
    }

    /**
     * Receives lowercased text, so the listed spellings match in any case; anything else yields
     * null.
     */
    private static Boolean bool(String text) {
        return switch (text) {
            case "true", "t", "1", "y", "yes" -> Boolean.TRUE;
            case "false", "f", "0", "n", "no" -> Boolean.FALSE;
            default -> null;
        };
    }

    private static String iso(String text) {
        final var t = text.strip();
        // Replaces a space at index 10, right after a ten-character date, with the ISO T
        // separator; other text is returned only stripped.
        return t.length() > 10 && t.charAt(10) == ' ' ? t.substring(0, 10) + "T" + t.substring(11) : t;
    }
}
