package com.torneren.tdp.provisioner.core.run;

import com.torneren.tdp.dbmodel.types.QualifiedName;
import com.torneren.tdp.provisioner.core.compile.Identity;

import java.util.UUID;

/**
 * What one table contributed.
 */
public record TableStats(UUID table, QualifiedName name, Identity identity,
                         long selectedRows, Long writtenRows) {
}
