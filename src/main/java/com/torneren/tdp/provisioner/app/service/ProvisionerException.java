package com.torneren.tdp.provisioner.app.service;

/**
 * A failure with a stable code for clients to branch on. The API maps the code to an HTTP status
 * and returns the message verbatim, so a message holds no values or secrets.
 */
public class ProvisionerException extends RuntimeException {

    /** The code of a request that is not valid, for {@link #invalid(String)}. */
    static final String INVALID_REQUEST = "INVALID_REQUEST";

    /** The code of an unknown resource, for {@link #notFound(String)}. */
    static final String NOT_FOUND = "NOT_FOUND";

    /** The code carried in place of a missing one. */
    static final String INTERNAL_ERROR = "INTERNAL_ERROR";

    private final String code;

    public ProvisionerException(String code, String message) {
        super(message);
        // A failure passed on without a code still needs one, because the code selects the
        // response status and clients branch on it.
        this.code = code == null ? INTERNAL_ERROR : code;
    }

    /** A request that is not valid; the message says what to correct. */
    public static ProvisionerException invalid(String message) {
        return new ProvisionerException(INVALID_REQUEST, message);
    }

    /** An unknown resource, named by what, e.g. "Run" gives "Run not found". */
    public static ProvisionerException notFound(String what) {
        return new ProvisionerException(NOT_FOUND, what + " not found");
    }

    public String code() {
        return code;
    }
}
