package com.torneren.tdp.dbmodel.types;

/**
 * A value cannot be converted to a target: it has no form in the target type (INVALID_VALUE), or
 * it has one that the target's limits cannot keep (VALUE_OUT_OF_RANGE).
 */
public final class ConversionException extends RuntimeException {

    /** Why a conversion failed. Run errors use these names. */
    public enum Code {
        VALUE_OUT_OF_RANGE, INVALID_VALUE
    }

    private final Code code;

    public ConversionException(Code code, String message) {
        super(message);
        this.code = code;
    }

    public Code code() {
        return code;
    }
}
