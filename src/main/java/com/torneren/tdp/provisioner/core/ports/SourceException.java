package com.torneren.tdp.provisioner.core.ports;

import java.util.Map;

/**
 * A source of plans or structure could not give what was asked: a stable code for callers to
 * branch on, a message without values or secrets, and optional details for the run log.
 */
public class SourceException extends RuntimeException {

    private final String code;
    private final Map<String, Object> details;

    public SourceException(String code, String message) {
        this(code, message, null);
    }

    /** Details may be null; the run log then shows none. */
    public SourceException(String code, String message, Map<String, Object> details) {
        super(message);
        this.code = code;
        this.details = details;
    }

    public String code() {
        return code;
    }

    /** The details for the run log, or null when there are none. */
    public Map<String, Object> details() {
        return details;
    }
}
