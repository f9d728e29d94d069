package com.torneren.tdp.provisioner.spi.model;

import com.torneren.tdp.dbmodel.types.QualifiedName;

import java.util.List;

/**
 * Optional facts about how to read or write a column's cells.
 *
 * @param collation        explicit column collation, or {@code null}
 * @param deterministic    whether the column's ordering is deterministic
 * @param enumLabels       labels for an enum column, or null
 * @param generatedMode    generation mode for identity/auto columns, or {@code null}
 * @param domain           whether this column is declared through a domain type
 * @param characterSet     text character set, or null
 * @param builtIn          whether the native type is built in
 * @param comment          catalog comment, or null
 * @param defaultSequence  sequence consumed by an omitted default, if any
 * @param attributes       further source facts, never null
 */
public record ColumnSemantics(String collation,
                              boolean deterministic,
                              List<String> enumLabels,
                              String generatedMode,
                              boolean domain,
                              String characterSet,
                              boolean builtIn,
                              String comment,
                              QualifiedName defaultSequence,
                              List<String> attributes) {

    /**
     * Each shorter constructor fills the next omitted trailing field: attributes become empty,
     * defaultSequence and comment null, builtIn false.
     */
    public ColumnSemantics(String collation,
                           boolean deterministic,
                           List<String> enumLabels,
                           String generatedMode,
                           boolean domain,
                           String characterSet,
                           boolean builtIn,
                           String comment,
                           QualifiedName defaultSequence) {
        this(collation, deterministic, enumLabels, generatedMode, domain, characterSet,
                builtIn, comment, defaultSequence, List.of());
    }

    public ColumnSemantics(String collation, boolean deterministic, List<String> enumLabels,
                           String generatedMode, boolean domain, String characterSet,
                           boolean builtIn, String comment) {
        this(collation, deterministic, enumLabels, generatedMode, domain, characterSet,
                builtIn, comment, null);
    }

    public ColumnSemantics(String collation, boolean deterministic, List<String> enumLabels,
                           String generatedMode, boolean domain, String characterSet,
                           boolean builtIn) {
        this(collation, deterministic, enumLabels, generatedMode, domain, characterSet,
                builtIn, null);
    }

    public ColumnSemantics(String collation, boolean deterministic, List<String> enumLabels,
                           String generatedMode, boolean domain, String characterSet) {
        this(collation, deterministic, enumLabels, generatedMode, domain, characterSet,
                false);
    }

    /**
     * This form skips the five-argument one: it passes domain false and characterSet null.
     */
    public ColumnSemantics(String collation, boolean deterministic, List<String> enumLabels,
                           String generatedMode) {
        this(collation, deterministic, enumLabels, generatedMode, false, null);
    }

    /**
     * Same as the four-argument form, except that domain is given.
     */
    public ColumnSemantics(String collation, boolean deterministic, List<String> enumLabels,
                           String generatedMode, boolean domain) {
        this(collation, deterministic, enumLabels, generatedMode, domain, null);
    }

    /**
     * A null enumLabels stays null, while a null attributes becomes an empty list. Both are copied
     * with List.copyOf, so a null element throws and later changes to the caller's list do not
     * show here.
     */
    public ColumnSemantics {
        enumLabels = enumLabels == null ? null : List.copyOf(enumLabels);
        attributes = attributes == null ? List.of() : List.copyOf(attributes);
    }
}
