package com.torneren.tdp.dbmodel.schema;

import java.util.List;

/**
 * The source schema as read once, with the engine behaviours that decide how values move.
 *
 * @param tables           the tables
 * @param sequences        the sequences
 * @param engine           the canonical engine name
 * @param release          the server's major release
 * @param columnFacts      facts about single columns
 * @param emptyTextIsNull  whether the engine stores empty text as NULL
 * @param floatSpecials    whether floating-point columns may hold NaN and infinities
 * @param keepsNegativeZero whether floating-point columns keep a negative zero
 */
public record SchemaSnapshot(
        List<TableModel> tables,
        List<SequenceModel> sequences,
        String engine,
        int release,
        List<ColumnPlanFacts> columnFacts,
        boolean emptyTextIsNull,
        boolean floatSpecials,
        boolean keepsNegativeZero) {}
