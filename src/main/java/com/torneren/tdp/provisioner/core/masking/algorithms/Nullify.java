/*
 * Binds a masker that writes NULL for every row of any value type, ignoring the value and the row.
 * bind first checks the parameters and that the column accepts NULL.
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

/** Writes NULL. */
public final class Nullify extends Base {
    public static final String CODE = "NULL";
    @Override public String code() { return CODE; }
    @Override public int version() { return 1; }
    @Override public String title() { return "Set to NULL"; }
    @Override public String summary() {
        return "Removes the value. The column must accept NULL.";
    }
    @Override public String description() {
        return "Sets every value to NULL. The column must accept NULL.";
    }
    @Override public Set<ValueType> types() { return EnumSet.allOf(ValueType.class); }
    @Override public boolean keyed() { return false; }
    /**
     * Not unique, because every output is the same NULL, and not format preserving, because NULL
     * fits no format.
     */
    @Override public boolean unique() { return false; }
    @Override public boolean formatPreserving() { return false; }
    @Override public List<FormatFit> formats() {
        return List.of(FormatFit.anyType(SourceFit.none("NULL is no value of the format")));
    }

    @Override public Protection protection() { return Protection.REMOVED; }
    @Override public List<Parameter> parameters() { return List.of(); }

    @Override public Masker bind(ColumnContext column, Map<String, Object> parameters, MaskingKey key) {
        Params p = new Params(this, parameters);
        // Checked at bind time, so a NOT NULL column fails before any row is masked.
        if (!column.nullable()) throw p.invalid(column.name() + " does not accept NULL");
        // Non-null inputs become NULL as well, which is what REMOVED protection describes.
        return (value, row) -> null;
    }
}
