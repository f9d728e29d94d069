package com.torneren.tdp.dbmodel.schema;

import java.util.List;

/**
 * A primary or unique key of a source table.
 *
 * @param name             the constraint name
 * @param columns          the key columns in order
 * @param generatedName    whether the source engine generated the name
 * @param nullsNotDistinct whether NULLs compare equal in the key; null when the engine has no
 *                         such option
 */
public record KeyModel(String name, List<String> columns, boolean generatedName, Boolean nullsNotDistinct) {}
