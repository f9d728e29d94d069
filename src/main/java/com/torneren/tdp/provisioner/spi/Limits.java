package com.torneren.tdp.provisioner.spi;

/** The server's ceilings for keys per query, bind values and rows per write, each at least one. */
public record Limits(int maxKeysPerQuery, int maxBindValues, int maxRowsPerWrite) {
  public Limits {
    // Zero or negative ceilings are refused, so each ceiling admits at least one item.
    if (maxKeysPerQuery < 1 || maxBindValues < 1 || maxRowsPerWrite < 1) {
      throw new IllegalArgumentException("Limits must be positive");
    }
  }
}
