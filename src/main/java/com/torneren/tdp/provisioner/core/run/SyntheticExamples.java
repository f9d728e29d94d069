/*
 * Builds up to three sample values for a column as typed Java objects. Candidates are fixed
 * made-up strings, chosen by the column's value type and, for text, by a semantic type name and
 * the column's masking treatments. Each candidate must pass the column's own constraints and parse
 * through StoredText.read, so only values that fit and parse come back. Decimals are instead built
 * directly at the column's scale and filtered by precision.
 */
package com.torneren.tdp.provisioner.core.run;

import com.torneren.tdp.dbmodel.types.ValueType;
import com.torneren.tdp.provisioner.core.model.Column;
import com.torneren.tdp.provisioner.core.plan.AlgorithmRef;

import java.math.BigDecimal;
import java.util.List;
import java.util.Objects;

final class SyntheticExamples {
    private static final int LIMIT = 3;
    private static final List<String> IP = List.of("192.0.2.10", "198.51.100.24", "203.0.113.87");
    private static final List<String> UUIDS = List.of(
            "00000000-0000-4000-8000-000000000001",
            "00000000-0000-4000-8000-000000000002");

    private SyntheticExamples() {
    }

    static List<Object> forColumn(Column column, String type, List<AlgorithmRef> treatments) {
        // Enumerated columns return an empty list before their type is looked at.
        if (column.enumerated()) return List.of();
        // Decimals skip the text path and its limit; decimals returns at most three values anyway.
        if (column.type() == ValueType.DECIMAL) return decimals(column);
        var candidates = switch (column.type()) {
            case TEXT -> text(type, treatments);
            case BOOLEAN -> List.of("true", "false");
            case INTEGER -> List.of("2", "41", "763");
            case FLOAT -> List.of("2.25", "41.5", "763.75");
            case DATE -> List.of("2001-02-03", "2004-05-06");
            case TIME -> List.of("10:20:00", "14:30:00");
            case TIME_TZ -> List.of("10:20:00+01:00", "14:30:00+02:00");
            case TIMESTAMP -> List.of("2001-02-03T10:20:00", "2004-05-06T14:30:00");
            case TIMESTAMP_TZ -> List.of("2001-02-03T10:20:00Z", "2004-05-06T14:30:00Z");
            case UUID -> UUIDS;
            case IP_ADDRESS -> IP;
            case JSON -> List.of("{\"sample\":1}", "{\"sample\":2}");
            case XML -> List.of("<sample>1</sample>", "<sample>2</sample>");
            // Types without candidates give an empty list, so the column gets no examples.
            default -> List.<String>of();
        };
        return candidates.stream()
                .filter(text -> column.type() != ValueType.TEXT || column.capacity().fits(text))
                .filter(text -> column.type() != ValueType.INTEGER || column.precision() == null
                        || text.length() <= column.precision())
                .map(text -> StoredText.read(column.type(), text))
                .filter(Objects::nonNull)
                .limit(LIMIT)
                .toList();
    }

    private static List<Object> decimals(Column column) {
        // Without a declared scale, two fraction digits are used.
        final var scale = column.scale() == null ? 2 : column.scale();
        // Scales outside ±1000 yield no examples.
        if (scale < -1_000 || scale > 1_000) return List.of();
        // Each number is an unscaled value. At scale 2 they become 0.02, 0.41 and 7.63, with
        // precisions 1, 2 and 3, so precision 2 drops 7.63. At scale -1, 763 becomes 7.63E+3 with
        // precision 3.
        return List.of(2L, 41L, 763L).stream()
                .map(number -> BigDecimal.valueOf(number, scale))
                .filter(number -> column.precision() == null || number.precision() <= column.precision())
                .map(Object.class::cast)
                .toList();
    }

    private static List<String> text(String type, List<AlgorithmRef> treatments) {
        // A null semantic type falls through to the default branch.
        return switch (type == null ? "" : type) {
            case "PERSON_FULL_NAME" -> List.of("Alex Example", "Sam Sample", "Jo Demo");
            case "PERSON_FIRST_NAME" -> List.of("Alex", "Sam", "Jo");
            case "PERSON_LAST_NAME" -> List.of("Example", "Sample", "Demo");
            case "EMAIL" -> List.of("alex@example.test", "sam@example.test", "a@example.test");
            case "PHONE_NUMBER" -> List.of("+1 202 555 0102", "+12025550102", "2025550102");
            case "STREET_ADDRESS" -> List.of("12 Example Street", "4 Sample Lane");
            case "CITY" -> List.of("Sampleton", "Example City");
            case "POSTAL_CODE" -> List.of("00000", "0000");
            case "COUNTRY_CODE" -> List.of("ZZ", "XX");
            case "GENDER" -> List.of("X");
            case "IP_ADDRESS" -> IP;
            case "URL" -> List.of("https://example.test", "https://example.test/sample");
            case "UUID" -> UUIDS;
            case "BIRTH_DATE", "DATE_TEXT" -> List.of("2001-02-03", "2004-05-06");
            case "TIMESTAMP_TEXT" -> List.of("2001-02-03 10:20:00", "2004-05-06 14:30:00");
            case "PAYMENT_CARD_NUMBER" -> List.of("4242424242424242", "4000000000000002");
            case "IBAN" -> List.of("GB05TEST00000000000000");
            case "BIC" -> List.of("XATSUS00", "XATSGG00XXX");
            case "MONETARY_AMOUNT" -> List.of("12.50", "2.00");
            case "NATIONAL_ID" -> List.of("000000000", "000000010");
            case "VAT_NUMBER" -> List.of("ZZ000000000");
            case "COLOUR" -> List.of("blue", "red", "gold");
            case "ORGANIZATION_NAME" -> List.of("Example Company", "Sample Team");
            case "USERNAME" -> List.of("example-user", "sample", "demo", "x");
            case "SECRET" -> List.of("example-secret", "sample-token", "demo", "x");
            case "GEO_COORDINATE" -> List.of("0.0000", "12.5000");
            // For unrecognised types, columns treated with FF1_DIGITS get digit-only strings of
            // several lengths; other columns get short mixed text.
            default -> treatments.stream().anyMatch(rule -> "FF1_DIGITS".equals(rule.code()))
                    ? List.of("000001234567", "123456", "4567", "42", "2")
                    : List.of("Sample A-12", "Sample B-34", "Example", "Demo", "AB", "A", "B");
        };
    }
}
