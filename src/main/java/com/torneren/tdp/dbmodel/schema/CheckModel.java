package com.torneren.tdp.dbmodel.schema;

/**
 * A CHECK constraint of a source table.
 *
 * @param name       the constraint name
 * @param expression the condition in the source engine's SQL
 * @param complete   whether the catalog gave the whole condition text
 * @param enforced   whether the engine enforces the check; null when unknown
 * @param validated  whether existing rows were validated; null when unknown
 */
public record CheckModel(String name, String expression, boolean complete, Boolean enforced, Boolean validated) {}
