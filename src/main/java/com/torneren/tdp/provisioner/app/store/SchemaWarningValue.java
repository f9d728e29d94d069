/*
 * Embeddable copy of a SchemaWarning's code, object name and message. The constructor copies them
 * in and warning() builds a new SchemaWarning.
 */
package com.torneren.tdp.provisioner.app.store;

import com.torneren.tdp.provisioner.core.run.SchemaWarning;

import jakarta.persistence.Column;
import jakarta.persistence.Embeddable;

/** A stored schema warning.*/
@Embeddable
public class SchemaWarningValue {

    @Column(name = "warning_code", length = 100, nullable = false)
    private String code;

    /**
     * The code is capped at 100 characters, while object names and messages have no practical
     * length cap.
     */
    @Column(name = "object_name", length = Integer.MAX_VALUE, nullable = false)
    private String object;

    @Column(name = "warning_message", length = Integer.MAX_VALUE, nullable = false)
    private String message;

    protected SchemaWarningValue() {
    }

    public SchemaWarningValue(SchemaWarning warning) {
        this.code = warning.code();
        this.object = warning.object();
        this.message = warning.message();
    }

    public SchemaWarning warning() {
        return new SchemaWarning(code, object, message);
    }
}
