/*
 * Binds a pass-through masker that accepts every value type and no parameters and returns each
 * value, NULL included, as given.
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
import java.util.Set;

/** Copies the real value. */
public final class Keep extends Base {
    public static final String CODE = "KEEP";
    @Override public String code() { return CODE; }
    @Override public int version() { return 1; }
    @Override public String title() { return "Keep as it is"; }
    @Override public String summary() {
        return "Copies the real value. Use it only for data that is not sensitive.";
    }
    @Override public String description() { return "Keeps the value unchanged."; }
    @Override public Set<ValueType> types() { return EnumSet.allOf(ValueType.class); }
    @Override public boolean keyed() { return false; }
    /**
     * Uniqueness and format preservation both hold because the identity mapping keeps distinct
     * values distinct and changes no format.
     */
    @Override public boolean unique() { return true; }
    @Override public boolean formatPreserving() { return true; }
    @Override public List<FormatFit> formats() {
        return List.of(FormatFit.anyType(SourceFit.exact(Map.of(), "The real value stays")));
    }

    /**
     * KEPT reflects that the written value is the real one.
     */
    @Override public Protection protection() { return Protection.KEPT; }
    @Override public List<Parameter> parameters() { return List.of(); }

    @Override public Masker bind(ColumnContext column, Map<String, Object> parameters, MaskingKey key) {
        new Params(this, parameters); // validates the parameters
        // Column and key are ignored; no key is required, which matches keyed() returning false.
        return (value, row) -> value;
    }
}
