/*
 * Binds a keyed hash for TEXT columns. bind reads the prefix and length, checks them against the
 * column, derives an HMAC from the masking key, and returns a masker. The masker writes the prefix
 * plus the first length lowercase hex characters of the value's digest. Truncation lets distinct
 * inputs share a code, so unique() is false.
 */
package com.torneren.tdp.provisioner.core.masking.algorithms;

import com.torneren.tdp.data.generation.FormatFit;
import com.torneren.tdp.data.generation.SourceFit;
import com.torneren.tdp.dbmodel.types.ValueType;
import com.torneren.tdp.provisioner.core.masking.ColumnContext;
import com.torneren.tdp.provisioner.core.masking.KeyDerivation;
import com.torneren.tdp.provisioner.core.masking.Masker;
import com.torneren.tdp.provisioner.core.masking.MaskingKey;
import com.torneren.tdp.provisioner.core.masking.Parameter;
import com.torneren.tdp.provisioner.core.masking.Params;
import com.torneren.tdp.provisioner.core.masking.Protection;

import java.util.EnumSet;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.Set;

/** Replaces the text with lowercase hex HMAC-SHA-256 characters. */
public final class HashText extends Base {
    public static final String CODE = "HASH";
    @Override public String code() { return CODE; }
    @Override public int version() { return 1; }
    @Override public String title() { return "Hash"; }
    @Override public String summary() {
        return "Replaces the text with a repeatable code. Equal values get equal codes.";
    }
    @Override public String description() {
        return "Replaces text with prefix and length hexadecimal characters of a keyed "
                + "HMAC-SHA-256 of the value. Default length: 32, or the column length if "
                + "shorter; at least 8. NULL stays NULL.";
    }
    @Override public Set<ValueType> types() { return EnumSet.of(ValueType.TEXT); }
    @Override public boolean keyed() { return true; }
    @Override public boolean unique() { return false; }
    @Override public boolean formatPreserving() { return false; }
    @Override public List<FormatFit> formats() {
        return List.of(FormatFit.anyType(SourceFit.none("A hash has no format of the source")));
    }

    @Override public Protection protection() { return Protection.HASHED; }
    @Override public List<Parameter> parameters() {
        return List.of(Parameter.integer("length", null, "Hex characters, 8 to 64"),
                Parameter.string("prefix", "", "Text before the hash"));
    }

    @Override public Masker bind(ColumnContext column, Map<String, Object> parameters, MaskingKey key) {
        final Params p = new Params(this, parameters);
        requireKey(key);
        String prefix = p.string("prefix", "");
        // A column of length 20 with prefix "ID-" gives min(32, 17) = 17, and no column length
        // gives 32. A default below 8, such as length 10 with a 4-character prefix, fails the
        // range check below.
        int fallback = column.length() == null ? 32 : Math.min(32, column.length() - prefix.length());
        final int length = p.integer("length", fallback);
        // 64 is the full hex length of a 32-byte SHA-256 digest, so substring(0, length) stays in
        // range.
        if (length < 8 || length > 64) throw p.invalid("length must be between 8 and 64");
        // Capacity is checked once at bind time, so an oversized prefix fails before any row is
        // masked.
        if (!column.capacity().fits(length, prefix)) {
            throw p.invalid("prefix and hash are longer than " + column.name());
        }
        // The MAC is derived once per bind and reused for every value.
        Keyed k = new Keyed(KeyDerivation.hmac(key, purpose()));
        // NULL passes through; other values are canonically encoded and digested by Keyed before
        // hex formatting.
        return (value, row) -> value == null ? null
                : prefix + HexFormat.of().formatHex(k.digest(value)).substring(0, length);
    }
}
