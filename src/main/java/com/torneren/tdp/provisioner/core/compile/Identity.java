package com.torneren.tdp.provisioner.core.compile;

import java.util.List;
import java.util.UUID;

/**
 * How a table's rows are named so links can find them.
 *
 * @param columns   the identifying columns by name
 * @param columnIds the same columns by id
 * @param keyId     the key the identity names
 */
public record Identity(RowIdentity kind, UUID keyId, List<String> columns, List<UUID> columnIds,
                       Encoding encoding) {

    /**
     * Copies keep the record fixed if the caller's lists change; null elements are rejected.
     */
    public Identity {
        columns = List.copyOf(columns);
        columnIds = List.copyOf(columnIds);
    }
}
