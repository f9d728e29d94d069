package com.torneren.tdp.provisioner.core.masking;

/**
 * Converts one source value into its replacement, with access to the current row.
 */
@FunctionalInterface
public interface Masker {
  /**
   * row gives other columns of the same source row. With RowValues.NONE, any read fails.
   */
  Object mask(Object value, RowValues row);
}
