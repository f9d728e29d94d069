/*
 * Embeddable copy of one TargetSchemas.Pair, the source and target schema names of up to 128
 * characters each. The constructor copies a pair in and pair() builds a new pair out.
 */
package com.torneren.tdp.provisioner.app.store;

import com.torneren.tdp.provisioner.core.run.TargetSchemas;

import jakarta.persistence.Column;
import jakarta.persistence.Embeddable;

import java.util.Objects;

/** One source-to-target schema pair.*/
@Embeddable
public class SchemaPairValue {

    @Column(name = "source_schema", length = 128, nullable = false)
    private String source;

    @Column(name = "target_schema", length = 128, nullable = false)
    private String target;

    protected SchemaPairValue() {
    }

    public SchemaPairValue(TargetSchemas.Pair pair) {
        this.source = pair.source();
        this.target = pair.target();
    }

    public TargetSchemas.Pair pair() {
        return new TargetSchemas.Pair(source, target);
    }

    /**
     * Value equality over both names, so two pairs with the same source and target count as equal,
     * for example when held in a set.
     */
    @Override
    public boolean equals(Object other) {
        return other instanceof SchemaPairValue value
                && Objects.equals(source, value.source)
                && Objects.equals(target, value.target);
    }

    @Override
    public int hashCode() {
        return Objects.hash(source, target);
    }
}
