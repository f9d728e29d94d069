package com.torneren.tdp.dbmodel.schema;

import com.torneren.tdp.dbmodel.types.QualifiedName;

import java.math.BigInteger;

/**
 * A sequence of the source schema. Options the catalog could not give are null.
 *
 * @param name      the sequence name
 * @param increment the increment
 * @param minimum   the lowest value
 * @param maximum   the highest value
 * @param cycle     whether the sequence wraps around
 * @param cacheSize the number of values cached
 */
public record SequenceModel(
        QualifiedName name,
        BigInteger increment,
        BigInteger minimum,
        BigInteger maximum,
        Boolean cycle,
        Long cacheSize) {}
