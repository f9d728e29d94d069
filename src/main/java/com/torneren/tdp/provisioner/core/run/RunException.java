package com.torneren.tdp.provisioner.core.run;

/**
 * A run step failed with a stable code. The code decides the run's status (CANCELLED and
 * SCHEMA_CONFIRMATION_REQUIRED have their own; every other code fails the run), and a
 * MASKING_ prefix marks a per-column masking failure. No cause is carried, so the message
 * is all that leaves the run.
 */
public class RunException extends RuntimeException {

    private final String code;

    public RunException(String code, String message) {
        super(message);
        this.code = code;
    }

    public String code() {
        return code;
    }
}
