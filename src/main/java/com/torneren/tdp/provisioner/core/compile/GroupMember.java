package com.torneren.tdp.provisioner.core.compile;

import com.torneren.tdp.provisioner.core.masking.algorithms.Swap;

/** A column of a swap group with the settings the other columns of the group must match. */
record GroupMember(String column, String code, String key, Swap.Options options) {
}
