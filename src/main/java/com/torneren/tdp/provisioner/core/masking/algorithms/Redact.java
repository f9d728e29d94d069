/*
 * Masks text character by character without a key: letters become x or X, digits become 0, and
 * everything else is copied. Two rule versions are chosen at construction. Version 2 also drops
 * combining marks that follow a masked letter or digit and maps titlecase letters to X, so its
 * output can be shorter than the input.
 */
package com.torneren.tdp.provisioner.core.masking.algorithms;

import com.torneren.tdp.data.generation.FormatFit;
import com.torneren.tdp.data.generation.SourceFit;
import com.torneren.tdp.dbmodel.types.ValueType;
import com.torneren.tdp.provisioner.core.masking.ColumnContext;
import com.torneren.tdp.provisioner.core.masking.Masker;
import com.torneren.tdp.provisioner.core.masking.MaskingKey;
import com.torneren.tdp.provisioner.core.masking.Parameter;
import com.torneren.tdp.provisioner.core.masking.Params;
import com.torneren.tdp.provisioner.core.masking.Protection;

import java.util.EnumSet;
import java.util.List;
import java.util.Map;
import java.util.PrimitiveIterator;
import java.util.Set;

/** Replaces letters and digits with fixed fillers; other characters stay. */
public final class Redact extends Base {
    public static final String CODE = "REDACT";

    /**
     * Shared by both versions; equal inputs always give equal redactions, which fits
     * Repeatable.YES.
     */
    private static final Protection REDACTED = new Protection(
            Protection.ProtectionClass.REMOVED,
            Protection.UsesOriginal.NO,
            Protection.Repeatable.YES,
            false,
            false);

    private final int version;

    /** The current rule. */
    public Redact() { this(2); }

    /**
     * Only 1 and 2 are accepted; the no-argument constructor picks 2.
     */
    public Redact(int version) {
        if (version != 1 && version != 2) throw new IllegalArgumentException("Unknown redact version");
        this.version = version;
    }

    @Override public String code() { return CODE; }
    @Override public int version() { return version; }
    @Override public String title() { return "Redact"; }
    @Override public String summary() {
        return "Turns letters into x and digits into 0. Spaces, punctuation, symbols "
                + "and emoji stay." + (version == 1
                ? " Combining marks stay."
                : " Combining marks on letters and digits are removed.");
    }
    @Override public String description() {
        return summary() + " A value without letters or digits may stay unchanged. NULL stays NULL.";
    }
    @Override public Set<ValueType> types() { return EnumSet.of(ValueType.TEXT); }
    @Override public boolean keyed() { return false; }
    @Override public boolean unique() { return false; }
    /**
     * Only version 1 preserves format, since version 2 can drop marks and shorten the value.
     */
    @Override public boolean formatPreserving() { return version == 1; }
    @Override public List<FormatFit> formats() {
        return List.of(FormatFit.anyType(SourceFit.none("The value is replaced by a redaction")));
    }

    @Override public Protection protection() { return REDACTED; }
    @Override public List<Parameter> parameters() { return List.of(); }

    @Override public Masker bind(ColumnContext column, Map<String, Object> parameters, MaskingKey key) {
        new Params(this, parameters); // validates the parameters
        // The String cast relies on types() allowing TEXT only.
        return (value, row) -> value == null ? null : redact((String) value);
    }

    private String redact(String s) {
        StringBuilder out = new StringBuilder(s.length());
        boolean maskedBase = false;
        // Iterates code points, so a letter outside the Basic Multilingual Plane becomes one x,
        // not two.
        PrimitiveIterator.OfInt characters = s.codePoints().iterator();
        while (characters.hasNext()) {
            int c = characters.nextInt();
            int type = Character.getType(c);
            boolean mark = type == Character.NON_SPACING_MARK
                    || type == Character.COMBINING_SPACING_MARK
                    || type == Character.ENCLOSING_MARK;
            // "Zoe" plus a combining diaeresis gives "Xxx" in version 2 and "Xxx" followed by the
            // mark in version 1. maskedBase is not updated on a skip, so a whole run of marks is
            // dropped.
            if (version == 2 && mark && maskedBase) continue;
            // isDigit also matches digits of other scripts, and these become 0 as well.
            if (Character.isDigit(c)) out.append('0');
            else if (Character.isUpperCase(c) || (version == 2 && Character.isTitleCase(c))) out.append('X');
            else if (Character.isLetter(c)) out.append('x');
            else out.appendCodePoint(c);
            // A mark after a space or punctuation finds maskedBase false and is copied even in
            // version 2.
            maskedBase = Character.isLetterOrDigit(c) || Character.isUpperCase(c);
        }
        return out.toString();
    }
}
