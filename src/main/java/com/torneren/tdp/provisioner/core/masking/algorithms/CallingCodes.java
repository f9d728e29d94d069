package com.torneren.tdp.provisioner.core.masking.algorithms;

import com.google.i18n.phonenumbers.PhoneNumberUtil;

import java.util.Set;

/** The country calling codes known to google-libphonenumber. */
final class CallingCodes {

    /** Every calling code supported by google-libphonenumber. */
    private static final Set<Integer> CODES = PhoneNumberUtil.getInstance()
            .getSupportedCallingCodes();

    private CallingCodes() {
    }

    /**
     * The length of the country code at the start of the digit sequence: after a
     * leading '+', or after a leading '00'. Returns 0 when there is no known
     * country code.
     */
    static int length(String value, int[] digits, int count) {
        if (count == 0) {
            return 0;
        }
        int at = 0;
        while (at < digits[0]
                && (Character.isWhitespace(value.charAt(at))
                        || value.charAt(at) == '(')) {
            at++;
        }
        int skip;
        if (at < digits[0] && value.charAt(at) == '+') {
            skip = 0;
        } else if (at == digits[0]
                && count > 2
                && value.charAt(digits[0]) == '0'
                && value.charAt(digits[1]) == '0') {
            skip = 2;
        } else {
            return 0;
        }
        int code = 0;
        for (int width = 1; width <= 3 && skip + width <= count; width++) {
            code = code * 10 + (value.charAt(digits[skip + width - 1]) - '0');
            if (CODES.contains(code)) {
                return skip + width;
            }
        }
        return 0;
    }
}
