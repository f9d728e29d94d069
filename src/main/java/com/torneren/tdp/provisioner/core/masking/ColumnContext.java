package com.torneren.tdp.provisioner.core.masking;

import com.torneren.tdp.data.generation.Capacity;
import com.torneren.tdp.dbmodel.types.ValueType;

/**
 * What a masker needs to know about its column. Without an explicit capacity, the length (if any)
 * is taken as a capacity in characters.
 */
public record ColumnContext(
    String name, ValueType type, boolean nullable, Integer length, Integer precision, Integer scale, Capacity capacity) {

  /**
   * Only length sets the capacity: length 20 gives Capacity.characters(20), and a null length
   * gives Capacity.UNLIMITED. Precision and scale play no part.
   */
  public ColumnContext(String name, ValueType type, boolean nullable, Integer length, Integer precision, Integer scale) {
    this(name, type, nullable, length, precision, scale,
        length == null ? Capacity.UNLIMITED : Capacity.characters(length));
  }
}
