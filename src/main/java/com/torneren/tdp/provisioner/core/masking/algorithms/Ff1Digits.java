/*
 * Encrypts the ASCII digits of a text value with FF1 in radix 10 and writes them back into the
 * same positions, so separators, letters and the digit count stay. bind checks keepLeading,
 * checkDigit and keepCallingCode and returns a lambda. For each value that lambda collects digit
 * positions, leaves a leading run and an optional trailing check digit outside the cipher, and
 * encrypts the digits between. It then recomputes the check digit over the new digits. formats
 * lists the data formats this fits and the parameter values suited to each.
 */
package com.torneren.tdp.provisioner.core.masking.algorithms;

import com.torneren.tdp.data.formats.DigitLayouts;
import com.torneren.tdp.data.generation.FormatFit;
import com.torneren.tdp.data.generation.SourceFit;
import com.torneren.tdp.dbmodel.types.ValueType;
import com.torneren.tdp.provisioner.core.masking.ColumnContext;
import com.torneren.tdp.provisioner.core.masking.Ff1;
import com.torneren.tdp.provisioner.core.masking.KeyDerivation;
import com.torneren.tdp.provisioner.core.masking.Masker;
import com.torneren.tdp.provisioner.core.masking.MaskingKey;
import com.torneren.tdp.provisioner.core.masking.Parameter;
import com.torneren.tdp.provisioner.core.masking.Params;
import com.torneren.tdp.provisioner.core.masking.Protection;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * FF1_DIGITS: format-preserving encryption keeping the decimal digit count.
 *
 * <p>Characters other than the digits 0-9 (separators, letters, spaces, signs) keep their position.
 */
public final class Ff1Digits extends Base {

  public static final String CODE = "FF1_DIGITS";

  @Override
  public String code() {
    return CODE;
  }

  @Override
  public int version() {
    return 1;
  }

  @Override
  public String title() {
    return "Encrypt digits, keep format";
  }

  @Override
  public String summary() {
    return "Replaces the digits and keeps the other characters. Different values stay different.";
  }

  @Override
  public String description() {
    return "Unique, keyed replacement of the ASCII digits of a text with FF1 (NIST SP 800-38G)."
        + " Other characters and the first keepLeading digits stay. checkDigit LUHN or EAN13"
        + " recomputes the last digit from the others; an invalid check digit stays invalid by the"
        + " same amount, and a value of another length than EAN13 needs is masked without it."
        + " keepCallingCode keeps the country calling code after a leading + or 00 (ITU-T E.164)."
        + " A value with fewer than 2 digits to mask fails the run. NULL stays NULL.";
  }

  @Override
  public Set<ValueType> types() {
    return EnumSet.of(ValueType.TEXT);
  }

  @Override
  public boolean keyed() {
    return true;
  }

  @Override
  public boolean unique() {
    return true;
  }

  @Override
  public boolean formatPreserving() {
    return true;
  }

  @Override
  public List<FormatFit> formats() {
    // One exact fit per known digit layout with its prefix length and check digit scheme, then
    // phone numbers, IP addresses, national IDs and a fallback for any type; the result is an
    // unmodifiable copy.
    ArrayList<FormatFit> out = new ArrayList<>();
    for (DigitLayouts.Layout layout : DigitLayouts.all()) {
      out.add(
          new FormatFit(
              layout.mainType(),
              layout.subtype(),
              SourceFit.exact(
                  Map.of(
                      "keepLeading",
                      layout.keepLeading(),
                      "checkDigit",
                      layout.checkDigit().name()),
                  layout.note())));
    }
    out.add(
        FormatFit.mainType(
            "phone_number",
            SourceFit.exact(
                Map.of("keepCallingCode", true),
                "The country calling code stays; the rest of the number may not be assigned")));
    out.add(
        FormatFit.mainType(
            "ip_address", SourceFit.none("Octets can exceed 255; use Encrypt IPv4 address")));
    out.add(
        FormatFit.mainType(
            "national_id",
            SourceFit.nearest(Map.of(), "The shape stays; the check digit is no longer valid")));
    out.add(
        FormatFit.anyType(
            SourceFit.nearest(Map.of(), "The shape stays; prefixes and check digits are not kept")));
    return List.copyOf(out);
  }

  @Override
  public Protection protection() {
    return Protection.ENCRYPTED;
  }

  @Override
  public List<Parameter> parameters() {
    return List.of(
        Parameter.integer("keepLeading", 0, "Leading digits that stay, for example a prefix"),
        Parameter.string(
            "checkDigit",
            DigitLayouts.CheckDigit.NONE.name(),
            "LUHN and EAN13 recompute the last digit. EAN13 applies only to values with exactly 13"
                + " digits. Invalid check digits stay invalid by the same amount. NONE treats all"
                + " digits alike."),
        new Parameter(
            "keepCallingCode", "BOOLEAN", false, false,
            "Keep the country calling code after a leading + or 00"));
  }

  @Override
  public Masker bind(ColumnContext column, Map<String, Object> parameters, MaskingKey key) {
    Params p = new Params(this, parameters);
    requireKey(key);
    int keep = p.integer("keepLeading", 0);
    // Only negatives are rejected here; whether enough digits remain after the prefix depends on
    // each value and is checked per value.
    if (keep < 0) {
      throw p.invalid("keepLeading must not be negative");
    }
    DigitLayouts.CheckDigit check;
    try {
      // valueOf needs the exact constant name, so lowercase or unknown text becomes a parameter
      // error.
      check =
          DigitLayouts.CheckDigit.valueOf(
              p.string("checkDigit", DigitLayouts.CheckDigit.NONE.name()));
    } catch (IllegalArgumentException e) {
      throw p.invalid("checkDigit must be NONE, LUHN or EAN13");
    }
    boolean callingCode = p.bool("keepCallingCode", false);
    // The tweak is the key's name.
    Ff1 ff1 = new Ff1(KeyDerivation.derive(key, purpose(), 32), 10);
    byte[] tweak = key.name().getBytes(StandardCharsets.UTF_8);
    // FF1's smallest input length; values with fewer maskable digits are rejected below.
    int minDigits = ff1.minLength();
    return (value, row) -> {
      if (value == null) {
        return null;
      }
      String text = (String) value;
      // Positions of the ASCII digits.
      int[] positions = new int[text.length()];
      int count = 0;
      for (int i = 0; i < text.length(); i++) {
        char c = text.charAt(i);
        if (c >= '0' && c <= '9') {
          positions[count++] = i;
        }
      }
      // A check digit is handled only when a scheme is set and either the scheme takes any length
      // (length 0) or the digit count matches, such as 13 for EAN13; otherwise every digit is
      // treated alike.
      boolean checked =
          check != DigitLayouts.CheckDigit.NONE
              && (check.length() == 0 || count == check.length());
      int trailing = checked ? 1 : 0;
      // Digits left in place at the front: the fixed prefix plus, with keepCallingCode, the
      // calling code length found by CallingCodes.
      int kept = keep + (callingCode ? CallingCodes.length(text, positions, count) : 0);
      int masked = count - kept - trailing;
      // The encrypted run spans digit indexes kept to count-trailing-1; 16 digits with keepLeading
      // 6 and LUHN leave 9 digits for FF1.
      if (masked < minDigits) {
        throw notMaskable("a value has fewer than " + minDigits + " digits to mask");
      }
      int[] digits = new int[masked];
      for (int i = 0; i < masked; i++) {
        digits[i] = text.charAt(positions[kept + i]) - '0';
      }
      // Under a fixed key and tweak, FF1 is a permutation of digit strings of one length, so
      // distinct runs give distinct outputs.
      int[] out = ff1.encrypt(digits, tweak);
      // A copy of the characters, so every non-digit, kept digit and the old check digit stay
      // where they were until overwritten.
      char[] chars = text.toCharArray();
      // Distance of the original check digit from the valid one; the new check digit keeps it.
      int offset =
          trailing == 0
              ? 0
              : text.charAt(positions[count - 1]) - '0' - check.digit(payload(text, positions, count));
      for (int i = 0; i < masked; i++) {
        chars[positions[kept + i]] = (char) ('0' + out[i]);
      }
      // Adds the original offset back. If 7 stood where 4 was valid (offset 3) and the new valid
      // digit is 8, the result is floorMod(11, 10) = 1, and a valid original gives a valid result.
      // floorMod keeps negative offsets within 0 to 9.
      if (trailing == 1) {
        int digit =
            Math.floorMod(
                check.digit(payload(new String(chars), positions, count)) + offset, 10);
        chars[positions[count - 1]] = (char) ('0' + digit);
      }
      return new String(chars);
    };
  }

  /** The digits a check digit is computed over: all digits but the last one. */
  private static String payload(String text, int[] positions, int count) {
    // Concatenates the digits at digit indexes 0 to count-2 in order, skipping non-digits; kept
    // prefix digits are included, so the check digit covers the whole number.
    StringBuilder builder = new StringBuilder(count - 1);
    for (int i = 0; i < count - 1; i++) {
      builder.append(text.charAt(positions[i]));
    }
    return builder.toString();
  }
}
