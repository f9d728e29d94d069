package com.torneren.tdp.dbmodel.types;

/**
 * A column default classified before any target DDL is written. NUMBER, TEXT and BOOLEAN carry
 * the literal's value as text (TEXT unquoted), SEQUENCE names the sequence it draws from, and
 * OTHER keeps the source expression as text.
 */
public record DefaultValue(Kind kind, String text, QualifiedName sequence) {

    /** Default classes every dialect must render. */
    public enum Kind {
        NUMBER, TEXT, BOOLEAN, CURRENT_TIMESTAMP, CURRENT_DATE, SEQUENCE, OTHER
    }

    public DefaultValue {
        if (kind == null) {
            throw new IllegalArgumentException("A default needs a kind");
        }
        if ((kind == Kind.SEQUENCE) != (sequence != null)) {
            throw new IllegalArgumentException("Only a sequence default names a sequence");
        }
    }

    public static DefaultValue of(Kind kind, String text) {
        return new DefaultValue(kind, text, null);
    }

    /** The next value of a sequence. */
    public static DefaultValue next(QualifiedName sequence) {
        return new DefaultValue(Kind.SEQUENCE, null, sequence);
    }
}
