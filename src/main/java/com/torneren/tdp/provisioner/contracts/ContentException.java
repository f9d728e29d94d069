package com.torneren.tdp.provisioner.contracts;

/**
 * JSON that does not follow an exchanged format: a missing or mistyped field, an unknown value
 * or, where the format is strict, an unknown field. The message names the field, never a value.
 */
public class ContentException extends Exception {

    public ContentException(String message) {
        super(message);
    }
}
