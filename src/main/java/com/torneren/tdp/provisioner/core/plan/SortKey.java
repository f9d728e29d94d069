package com.torneren.tdp.provisioner.core.plan;

import java.util.UUID;

/** Selector ordering by one column. */
public record SortKey(UUID columnId, boolean descending) {}
