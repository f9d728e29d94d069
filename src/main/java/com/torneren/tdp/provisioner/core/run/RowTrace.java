package com.torneren.tdp.provisioner.core.run;

import java.util.UUID;

/**
 * One row's membership in the preserved set, with the link and row that caused it.
 */
public record RowTrace(UUID rowId, UUID tableId, long ordinal, String reason,
                       UUID linkId, UUID causeRowId) {
}
