package com.torneren.tdp.data.generation;

/** A generator cannot produce a value for one source value. */
public final class GenerationException extends RuntimeException {

    public GenerationException(String message) {
        super(message);
    }
}
