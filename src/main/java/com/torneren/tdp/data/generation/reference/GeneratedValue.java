package com.torneren.tdp.data.generation.reference;

/** A generated value in its text form. */
public interface GeneratedValue {

    String value();

    static GeneratedValue of(String value) {
        return new Text(value);
    }

    /** A value that is only text. */
    record Text(String value) implements GeneratedValue {
    }
}
