package com.torneren.tdp.provisioner.core.run;

import java.util.UUID;

/** Row counts and cycle handling of one parent-child link. */
public record LinkStats(
        UUID link, String name, long rowsToParents, long rowsToChildren,
        long missingParents, String cycleStrategy) {
}
