package com.torneren.tdp.data.formats;

import java.util.List;

/**
 * Digit layouts of recognised formats: how many leading digits identify the issuer or range and
 * which check digit closes the number. Digit-only masking keeps a layout valid by keeping the
 * leading digits and recomputing the check digit.
 */
public final class DigitLayouts {

    /** The check digit that closes a number, computed over all digits before it. */
    public enum CheckDigit {
        /** No check digit. */
        NONE(0),
        /** Luhn mod 10 (ISO/IEC 7812), for numbers of any length. */
        LUHN(0),
        /** GS1 mod 10 with weights 3 and 1, for numbers of exactly 13 digits. */
        EAN13(13);

        private final int length;

        CheckDigit(int length) {
            this.length = length;
        }

        /** The digit count a number must have for this check digit, or 0 for any count. */
        public int length() {
            return length;
        }

        /**
         * The check digit for the given payload digits. Counting from the payload's last digit,
         * LUHN doubles every first, third ... digit, and EAN13 weighs them 3, 1, 3 ...
         */
        public int digit(String payload) {
            if (this == NONE) throw new IllegalStateException("NONE has no check digit");
            int sum = 0;
            for (int i = 0; i < payload.length(); i++) {
                int d = payload.charAt(payload.length() - 1 - i) - '0';
                if (d < 0 || d > 9) throw new IllegalArgumentException("payload must be digits only");
                boolean weighted = i % 2 == 0;
                if (this == LUHN) sum += weighted ? (d * 2 > 9 ? d * 2 - 9 : d * 2) : d;
                else sum += weighted ? d * 3 : d;
            }
            return (10 - sum % 10) % 10;
        }
    }

    /** One recognised format, its leading digits that stay and its check digit. */
    public record Layout(String mainType, String subtype, int keepLeading, CheckDigit checkDigit, String note) {
    }

    private static final List<Layout> LAYOUTS = List.of(
            new Layout("payment_card_number", null, 6, CheckDigit.LUHN,
                    "The 6-digit issuer number stays and the Luhn check digit stays valid"),
            new Layout("national_id", "CH_AHV", 3, CheckDigit.EAN13,
                    "The country prefix 756 stays and the EAN-13 check digit stays valid"),
            new Layout("product_code", "EAN13", 3, CheckDigit.EAN13,
                    "The GS1 prefix stays and the check digit stays valid"),
            new Layout("device_id", "IMEI", 8, CheckDigit.LUHN,
                    "The type allocation code stays and the Luhn check digit stays valid"));

    private DigitLayouts() {
    }

    /** Every layout, in a fixed order. */
    public static List<Layout> all() {
        return LAYOUTS;
    }
}
