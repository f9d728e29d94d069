package com.torneren.tdp.dbmodel.schema;

import com.torneren.tdp.dbmodel.types.QualifiedName;

import java.math.BigInteger;

/**
 * Facts the planner needs about one column beyond its declaration.
 *
 * @param table          the column's table
 * @param column         the column's name
 * @param keyTable       the table whose key the column's values follow, null when none
 * @param keyColumn      the column of that key
 * @param counterMinimum the lowest value a counter of the column reached, null when unknown
 * @param counterMaximum the highest value a counter of the column reached, null when unknown
 */
public record ColumnPlanFacts(
        QualifiedName table,
        String column,
        QualifiedName keyTable,
        String keyColumn,
        BigInteger counterMinimum,
        BigInteger counterMaximum) {}
