package com.torneren.tdp.provisioner.spi;

import java.util.List;

/** The outcome of a privilege probe: the missing privileges, plus warnings. */
public record Privileges(List<String> missing, List<String> warnings) {
  public Privileges {
    // Immutable copies; a null list or a null entry throws NullPointerException.
    missing = List.copyOf(missing);
    warnings = List.copyOf(warnings);
  }

  /**
   * Warnings do not count: only missing privileges make the probe incomplete.
   */
  public boolean complete() {
    return missing.isEmpty();
  }
}
