package com.torneren.tdp.provisioner.core.compile;

import com.torneren.tdp.dbmodel.types.Generation;
import com.torneren.tdp.dbmodel.types.LogicalType;
import com.torneren.tdp.dbmodel.types.ValueType;
import com.torneren.tdp.provisioner.core.plan.AlgorithmRef;

import java.math.BigInteger;
import java.util.UUID;

/**
 * One column of a planned table: its type, generation, whether it is written, its masking algorithm,
 * the end of its key range and, where known, the type the target stores it as.
 */
public record ColumnPlan(
        UUID id, String name, ValueType type, Generation generation, boolean write, AlgorithmRef algorithm,
        BigInteger keyRangeEnd, LogicalType targetType) {

    /**
     * Leaves targetType null; withTargetType can add it later.
     */
    public ColumnPlan(UUID id, String name, ValueType type, Generation generation, boolean write,
            AlgorithmRef algorithm, BigInteger keyRangeEnd) {
        this(id, name, type, generation, write, algorithm, keyRangeEnd, null);
    }

    /**
     * The parameter shadows the record's value type, hence this.type. A null argument returns this
     * same instance, so a known target type is never cleared.
     */
    public ColumnPlan withTargetType(LogicalType type) {
        return type == null ? this :
                new ColumnPlan(id, name, this.type, generation, write, algorithm, keyRangeEnd, type);
    }

    /** {@code true} when a masking algorithm decides this column's value. */
    public boolean masked() {
        // A null algorithm and an explicit KEEP both count as unmasked.
        return algorithm != null && !"KEEP".equals(algorithm.code());
    }
}
