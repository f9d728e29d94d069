/*
 * Optional server features a probe reports, each tested through ServerFacts.has.
 */
package com.torneren.tdp.provisioner.spi;

public enum Capability {
  SHARED_SNAPSHOT, SAMPLE, PER_PARENT_LIMIT, ROW_ADDRESS,
  DEFERRABLE_CONSTRAINTS, SWITCH_OFF_FOREIGN_KEYS,
  SWITCH_OFF_TRIGGERS, IDENTITY_OVERRIDE, REBUILD_INDEXES
}
