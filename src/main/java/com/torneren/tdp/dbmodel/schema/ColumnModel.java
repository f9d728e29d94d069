package com.torneren.tdp.dbmodel.schema;

import com.torneren.tdp.dbmodel.types.ComputedExpression;
import com.torneren.tdp.dbmodel.types.DefaultValue;
import com.torneren.tdp.dbmodel.types.Generation;
import com.torneren.tdp.dbmodel.types.LogicalType;
import com.torneren.tdp.dbmodel.types.ValueType;

/**
 * A source column.
 *
 * @param name                the column name
 * @param type                the column's logical type
 * @param generation          how the engine fills the column
 * @param defaultValue        the classified default, null when none
 * @param computed            the classified generation expression, null when none
 * @param comment             the column comment
 * @param position            the 1-based position in the table
 * @param nativeType          the canonical native declaration
 * @param family              the engine's name for the type's group
 * @param valueType           how values travel
 * @param expressionsRead     whether the catalog read default and generation expression text
 * @param defaultExpression   the default expression text, null when none or not read
 * @param generatedExpression the generation expression text, null when none or not read
 * @param collation           the collation
 * @param characterSet        the character set
 * @param builtIn             whether the type is one of the engine's built-in types
 * @param nullability         whether the column accepts NULL
 * @param domain              whether the column is declared through a domain or alias type
 */
public record ColumnModel(
        String name,
        LogicalType type,
        Generation generation,
        DefaultValue defaultValue,
        ComputedExpression computed,
        String comment,
        int position,
        String nativeType,
        String family,
        ValueType valueType,
        boolean expressionsRead,
        String defaultExpression,
        String generatedExpression,
        String collation,
        String characterSet,
        boolean builtIn,
        Nullability nullability,
        boolean domain) {

    /**
     * A builder for a column; unset fields keep no default, no computed expression, no expression
     * text, generation NONE and UNKNOWN nullability.
     */
    public static Builder builder(String name, LogicalType type) {
        return new Builder(name, type);
    }

    /** Collects a column's fields while its catalog row is decoded. */
    public static final class Builder {
        private final String name;
        private final LogicalType type;
        private Generation generation = Generation.NONE;
        private DefaultValue defaultValue;
        private String comment;
        private int position;
        private String nativeType;
        private String family;
        private ValueType valueType;
        private boolean expressionsRead;
        private String defaultExpression;
        private String generatedExpression;
        private String collation;
        private String characterSet;
        private boolean builtIn;
        private Nullability nullability = Nullability.UNKNOWN;
        private boolean domain;

        private Builder(String name, LogicalType type) {
            this.name = name;
            this.type = type;
        }

        public Builder generation(Generation generation) {
            this.generation = generation;
            return this;
        }

        public Builder defaultValue(DefaultValue defaultValue) {
            this.defaultValue = defaultValue;
            return this;
        }

        public Builder comment(String comment) {
            this.comment = comment;
            return this;
        }

        public Builder position(int position) {
            this.position = position;
            return this;
        }

        public Builder nativeType(String nativeType) {
            this.nativeType = nativeType;
            return this;
        }

        public Builder family(String family) {
            this.family = family;
            return this;
        }

        public Builder valueType(ValueType valueType) {
            this.valueType = valueType;
            return this;
        }

        /** Sets both expression texts and records that the catalog read them. */
        public Builder expressions(String defaultExpression, String generatedExpression) {
            this.defaultExpression = defaultExpression;
            this.generatedExpression = generatedExpression;
            this.expressionsRead = true;
            return this;
        }

        public Builder collation(String collation) {
            this.collation = collation;
            return this;
        }

        public Builder characterSet(String characterSet) {
            this.characterSet = characterSet;
            return this;
        }

        public Builder builtIn(boolean builtIn) {
            this.builtIn = builtIn;
            return this;
        }

        public Builder nullability(Nullability nullability) {
            this.nullability = nullability;
            return this;
        }

        public Builder domain(boolean domain) {
            this.domain = domain;
            return this;
        }

        public ColumnModel build() {
            return new ColumnModel(name, type, generation, defaultValue, null, comment, position, nativeType,
                    family, valueType, expressionsRead, defaultExpression, generatedExpression, collation,
                    characterSet, builtIn, nullability, domain);
        }
    }
}
