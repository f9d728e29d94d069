package com.torneren.tdp.dbmodel.engine;

/**
 * What the project knows about one database engine: its identifier grammar, how it writes column
 * defaults and its native types.
 */
public record EngineModel(NameRules names, DefaultRules defaults, NativeTypes types) {}
