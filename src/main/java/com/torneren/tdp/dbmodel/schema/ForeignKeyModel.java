package com.torneren.tdp.dbmodel.schema;

import com.torneren.tdp.dbmodel.types.QualifiedName;

import java.util.List;

/**
 * A foreign key of a source table.
 *
 * @param name              the constraint name
 * @param columns           the referencing columns in key order
 * @param parent            the referenced table
 * @param parentColumns     the referenced columns, in the order of columns
 * @param onDelete          the delete rule; null means NO ACTION
 * @param deferrable        whether checking may be deferred
 * @param generatedName     whether the source engine generated the name
 * @param onUpdate          the update rule; null means NO ACTION
 * @param match             the match type; null or SIMPLE is the neutral value
 * @param initiallyDeferred whether checking starts deferred
 * @param enabled           whether the engine enforces the key
 * @param validated         whether existing rows were validated
 */
public record ForeignKeyModel(
        String name,
        List<String> columns,
        QualifiedName parent,
        List<String> parentColumns,
        String onDelete,
        boolean deferrable,
        boolean generatedName,
        String onUpdate,
        String match,
        boolean initiallyDeferred,
        boolean enabled,
        boolean validated) {}
