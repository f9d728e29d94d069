package com.torneren.tdp.dbmodel.schema;

/**
 * A trigger of a source table; it is reported, never recreated.
 *
 * @param name    the trigger name
 * @param enabled whether the trigger fires
 */
public record TriggerModel(String name, boolean enabled) {}
