package com.torneren.tdp.provisioner.core.run;

/**
 * A deterministic schema observation that may affect correctness.
 *
 * @param code stable warning code
 * @param object affected TDP-qualified object
 * @param message explanation rendered to operators
 */
public record SchemaWarning(String code,
                            String object,
                            String message) {
}
