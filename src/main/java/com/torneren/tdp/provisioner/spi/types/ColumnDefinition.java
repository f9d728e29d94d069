package com.torneren.tdp.provisioner.spi.types;

import com.torneren.tdp.dbmodel.types.ComputedExpression;
import com.torneren.tdp.dbmodel.types.DefaultValue;
import com.torneren.tdp.dbmodel.types.Generation;
import com.torneren.tdp.dbmodel.types.LogicalType;

import java.util.List;

/**
 * A target column as a dialect renders it: name, logical and native type, nullability, how the
 * engine fills it, its default, the extra check its native type needs, and its comment.
 *
 * @param name         the target column name
 * @param type         the logical type the native type holds
 * @param nativeType   the native declaration
 * @param nullable     whether the column accepts NULL
 * @param generation   how the engine fills the column; an identity column gets no default
 * @param defaultValue the classified default, null when none
 * @param check        the check the native type needs to hold only the logical type's values
 * @param exact        whether the native type holds the logical type exactly; null when unknown
 * @param computed     the generation expression of a computed column, null otherwise
 * @param comment      the column comment, null when none
 */
public record ColumnDefinition(
        String name,
        LogicalType type,
        String nativeType,
        boolean nullable,
        Generation generation,
        DefaultValue defaultValue,
        Check check,
        Boolean exact,
        ComputedExpression computed,
        String comment) {

    /**
     * The extra check a native type needs: none, a 0/1 check for a numeric boolean, a JSON check
     * for JSON kept in text, or an IN check over the logical type's labels.
     */
    public enum Check { NONE, BOOLEAN, JSON, LABELS }

    /** A column that is not computed and has no comment. */
    public ColumnDefinition(String name, LogicalType type, String nativeType, boolean nullable,
            Generation generation, DefaultValue defaultValue, Check check, Boolean exact) {
        this(name, type, nativeType, nullable, generation, defaultValue, check, exact, null, null);
    }

    /** The labels a LABELS check allows; they travel in the logical type. */
    public List<String> labels() {
        return type == null ? List.of() : type.labels();
    }

    public ColumnDefinition withNullable(boolean nullable) {
        return new ColumnDefinition(name, type, nativeType, nullable, generation, defaultValue, check,
                exact, computed, comment);
    }
}
