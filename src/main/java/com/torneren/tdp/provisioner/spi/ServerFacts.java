/*
 * Holds what one server probe gathers; has tests membership in the copied, unmodifiable capability
 * set.
 */
package com.torneren.tdp.provisioner.spi;

import com.torneren.tdp.dbmodel.engine.DatabaseIdentity;

import java.util.List;
import java.util.Set;

/** The server facts one probe gathers. */
public record ServerFacts(
    String engine,
    String version,
    int majorVersion,
    String user,
    DatabaseIdentity identity,
    Limits limits,
    Set<Capability> capabilities,
    List<String> warnings) {
  public ServerFacts {
    // Set.copyOf and List.copyOf reject null collections or elements, so a probe passes empty ones
    // instead.
    capabilities = Set.copyOf(capabilities);
    warnings = List.copyOf(warnings);
  }

  public boolean has(Capability capability) {
    return capabilities.contains(capability);
  }
}
