/*
 * Resolves selection settings by checking a system property first, then an environment variable,
 * then a default. The directory falls back through tdp.selection.temp-dir,
 * TDP_SELECTION_DIRECTORY, TDP_SWAP_DIRECTORY and java.io.tmpdir.
 */
package com.torneren.tdp.provisioner.core.select;

import java.nio.file.Path;

final class SelectionStorage {
  static Path directory() {
    String fallback = System.getenv()
        .getOrDefault("TDP_SWAP_DIRECTORY", System.getProperty("java.io.tmpdir"));
    return Path.of(
        System.getProperty(
            "tdp.selection.temp-dir",
            System.getenv().getOrDefault("TDP_SELECTION_DIRECTORY", fallback)));
  }

  static int memoryIdentities() {
    // parseInt throws NumberFormatException on a non-numeric setting, and the default is 100000.
    int value = Integer.parseInt(
        System.getProperty(
            "tdp.selection.memory-identities",
            System.getenv().getOrDefault("TDP_SELECTION_MEMORY_IDENTITIES", "100000")));
    if (value < 1 || value > 1_000_000) {
      throw new IllegalArgumentException(
          "Selection memory identities must be between 1 and 1000000");
    }
    return value;
  }

  private SelectionStorage() {}
}
