/*
 * Masks text columns either through UnicodeText or with FF1 over a fixed alphabet. In both cases
 * masking stops at the end that Kept computes from keepFrom and keepFromLast, and the tail from
 * there stays as it is. For LOWER_ALNUM and ALNUM, bind derives a key per alphabet size. The
 * masker then gathers the characters found in the alphabet, encrypts them together as one numeral
 * string, and writes the results back at the same positions, so characters outside the alphabet
 * keep their place.
 */
package com.torneren.tdp.provisioner.core.masking.algorithms;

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
import java.util.Arrays;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Unique, keyed masking of text that keeps the character classes, length, and
 * separators in place. alphabet is UNICODE (default, every letter, mark and digit
 * of every script, each masked within its own range), LOWER_ALNUM or ALNUM; with
 * UNICODE letter case survives; with either fixed alphabet a character outside it
 * stays, like the @ between local part and domain.
 */
public final class Ff1Text extends Base {

    public static final String CODE = "FF1_TEXT";

    /**
     * Each character's index is its FF1 numeral, so the alphabet length is the radix: 36 here, 62
     * for ALNUM.
     */
    private static final String LOWER_ALNUM = "0123456789abcdefghijklmnopqrstuvwxyz";

    private static final String ALNUM =
            "0123456789abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ";

    @Override public String code() { return CODE; }

    @Override public int version() { return 1; }

    @Override public String title() { return "Encrypt text, keep format"; }

    @Override
    public String summary() {
        return "Replaces letters and digits in all languages and keeps the layout. Different values stay different.";
    }

    @Override
    public String description() {
        return "Unique, keyed replacement of the letters and digits of a text with FF1 (NIST SP 800-38G). Other characters stay, and "
                + "so does everything from keepFrom on, for example @ for the domain of an email, and everything from the last "
                + "keepFromLast on, for example . for the extension of a file name. Numbers inside the text change on their own, not "
                + "together with other columns. alphabet LOWER_ALNUM masks digits and lower-case letters and never changes case; "
                + "ALNUM also masks upper-case letters. With these two, a value with fewer than 2 characters to mask fails the run. "
                + "UNICODE (default) masks every letter, mark and digit of every script: a letter stays a letter of its script and "
                + "case, a digit a digit. The text keeps its length in characters and in bytes, so it fits the column. With the same "
                + "key version and settings, text that differs only in case gets matching output apart from case. UNICODE never fails: "
                + "a value with nothing to mask stays, and any other value always changes. NULL stays NULL.";
            }

    @Override public Set<ValueType> types() { return EnumSet.of(ValueType.TEXT); }
    @Override public boolean keyed() { return true; }
    @Override public boolean unique() { return true; }

    @Override public boolean formatPreserving() { return true; }

    @Override
    public List<FormatFit> formats() {
        Map<String, Object> unicode = Map.of("alphabet", "UNICODE");
        String name = "Different values stay different, but the result is no longer a name";
        return List.of(
                FormatFit.mainType("email_address", SourceFit.nearest(
                        Map.of("alphabet", "UNICODE", "keepFrom", "@"),
                        "The domain stays; the part before @ is no longer readable")),
                FormatFit.mainType("person_first_name", SourceFit.nearest(unicode, name)),
                FormatFit.mainType("person_last_name", SourceFit.nearest(unicode, name)),
                FormatFit.mainType("person_full_name", SourceFit.nearest(unicode, name)),
                FormatFit.anyType(SourceFit.nearest(unicode,
                        "Length, spaces and punctuation stay; check digits and word lists are not kept")));
    }

    @Override public Protection protection() { return Protection.ENCRYPTED; }

    @Override
    public List<Parameter> parameters() {
        return List.of(
                Parameter.string("alphabet", "UNICODE", "UNICODE, LOWER_ALNUM or ALNUM"),
                Parameter.string("keepFrom", null, "Text from whose first occurrence on the value stays, such as @"),
                Parameter.string("keepFromLast", null,
                        "Text from whose last occurrence on the value stays, such as . for a file extension. It must not start the value."));
    }

    @Override
    public Masker bind(ColumnContext column, Map<String, Object> parameters, MaskingKey key) {
        Params p = new Params(this, parameters);
        requireKey(key);

        String keepFrom = p.string("keepFrom", null);

        // An empty keepFrom would be found at index 0 and keep the whole value.
        if (keepFrom != null && keepFrom.isEmpty()) {
            throw p.invalid("keepFrom must not be empty");
        }
        String keepFromLast = p.string("keepFromLast", null);
        if (keepFromLast != null && keepFromLast.isEmpty()) {
            throw p.invalid("keepFromLast must not be empty");
        }
        Kept kept = new Kept(keepFrom, keepFromLast);

                String name = p.string("alphabet", "UNICODE");
                if (name.equals("UNICODE")) {
                    // UNICODE uses its own derived purpose and leaves all masking up to the kept
                    // end to UnicodeText.
                    UnicodeText unicode = new UnicodeText(key, purpose() + "/unicode");
                    return (value, row) -> {
                        if (value == null) {
                            return null;
                        }
                        String s = (String) value;
                        return unicode.mask(s, kept.end(s));
                    };
                }
                final String alphabet = switch (name) {
                    case "LOWER_ALNUM" -> LOWER_ALNUM;
                    case "ALNUM" -> ALNUM;
                    default -> throw p.invalid("alphabet must be UNICODE, LOWER_ALNUM or ALNUM");
                };

                // The alphabet length is part of the key purpose, so LOWER_ALNUM and ALNUM use
                // different keys.
                Ff1 ff1 = new Ff1(KeyDerivation.derive(key, purpose() + "/" + alphabet.length(), 32),
                        alphabet.length());
                // The tweak is the same for every value; only the key name goes into it.
                byte[] tweak = key.name().getBytes(StandardCharsets.UTF_8);
                // The cipher's minimum length sets how many maskable characters a value needs
                // before the kept end; shorter values fail below with that number.
                int min = ff1.minLength();

                return (value, row) -> {
                    if (value == null) {
                        return null;
                    }
                    String s = (String) value;
                    int end = kept.end(s);
                    int[] positions = new int[end];
                    int[] numerals = new int[end];
                    int n = 0;
                    // Only characters before end count. With LOWER_ALNUM, "Ab-9" gives positions 1
                    // and 3 and numerals 11 and 9, while A and - stay.
                    for (int i = 0; i < end; i++) {
                        int d = alphabet.indexOf(s.charAt(i));
                        if (d >= 0) {
                            positions[n] = i;
                            numerals[n++] = d;
                        }
                    }
                    if (n < min) {
                        throw notMaskable("a value has fewer than " + min + " characters to mask");
                    }

                    // All found characters are encrypted as one string, so a change in any one of
                    // them can change every masked character.
                    int[] out = ff1.encrypt(Arrays.copyOf(numerals, n), tweak);
                                char[] chars = s.toCharArray();
                                for (int i = 0; i < n; i++) {
                                    // Output numerals index the same alphabet, so each masked
                                    // character stays in it and the length does not change.
                                    chars[positions[i]] = alphabet.charAt(out[i]);
                                }
                                return new String(chars);
                };
    }

    /**
     * Computes where the kept tail of a value begins; the mask covers only what comes before it.
     */
    private record Kept(String from, String fromLast) {

        int end(String s) {
            int end = s.length();
            if (from != null) {
                int i = s.indexOf(from);
                if (i >= 0) {
                    end = i;
                }
            }
            if (fromLast != null) {
                // When the cut is shorter than the marker, the start index is negative and
                // lastIndexOf finds nothing.
                int i = s.lastIndexOf(fromLast, end - fromLast.length());
                if (i > 0) {
                    end = i;
                }
            }
            return end;
        }
    }
}
