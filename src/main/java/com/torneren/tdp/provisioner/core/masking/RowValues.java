package com.torneren.tdp.provisioner.core.masking;

/**
 * The current source row, by column name.
 */
@FunctionalInterface
public interface RowValues {

  /** Row access for maskers used without a row: any read fails. */
  RowValues NONE = column -> {
    // Every column name fails, including unknown ones, so a masker needing other columns cannot
    // run with NONE.
    throw new IllegalArgumentException("No row values");
  };

  Object get(String column);
}
