package com.torneren.tdp.dbmodel.schema;

/**
 * A rewrite rule of a source table, such as a PostgreSQL rule ON INSERT; it is reported, never
 * recreated.
 *
 * @param name the rule name
 * @param kind the event the rule rewrites, such as INSERT
 */
public record WriteRuleModel(String name, String kind) {}
