package com.torneren.tdp.dbmodel.engine;

import com.torneren.tdp.dbmodel.types.LogicalType;
import com.torneren.tdp.dbmodel.types.ValueType;

/**
 * What an engine model knows about one column type.
 *
 * @param logical   the engine-neutral meaning of the type
 * @param declared  the canonical declaration, as the engine would print it
 * @param family    the engine's own name for the group of the type (the base type name with its
 *                  modifiers and array brackets removed, for example {@code varchar})
 * @param valueType how values of the type travel between engines
 * @param length    the declared length, null when the type has none
 * @param precision the declared precision, null when the type has none
 * @param scale     the declared scale, null when the type has none
 */
public record TypeFacts(
        LogicalType logical,
        String declared,
        String family,
        ValueType valueType,
        Integer length,
        Integer precision,
        Integer scale) {}
