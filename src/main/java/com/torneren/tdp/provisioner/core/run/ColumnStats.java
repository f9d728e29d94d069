package com.torneren.tdp.provisioner.core.run;

import com.torneren.tdp.dbmodel.types.QualifiedName;
import com.torneren.tdp.provisioner.core.masking.Protection;

import java.util.UUID;

/**
 * Statistics for one column in one run: labels and counts, but no original
 * value, no masked value, no mapping, no sample.
 */
public record ColumnStats(
    UUID table,
    QualifiedName tableName,
    UUID column,
    String columnName,
    String algorithmCode,
    int algorithmVersion,
    String maskingKey,
    UUID maskingKeyId,
    Protection.ProtectionClass protectionClass,
    long valuesWritten,
    long nullValues,
    long emptyKept,
    long changedValues,
    long unchangedValues) {
}
