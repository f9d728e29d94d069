package com.torneren.tdp.dbmodel.types;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.nio.charset.StandardCharsets;

/**
 * The shape of an Oracle collection column (VARRAY or nested table) with a scalar element: the
 * element type, the VARRAY limit (null for a nested table), the precision and scale of NUMBER
 * elements, and the length of text and RAW elements with its unit.
 */
public record CollectionSpec(Form form, Element element, Integer maxElements, Integer precision, Integer scale,
        Integer textLength, LengthUnit lengthUnit) {

    /** VARRAY with a maximum element count, or nested TABLE. */
    public enum Form {
        VARRAY, TABLE
    }

    /**
     * Scalar element types collections are copied with: Oracle NUMBER, BINARY_FLOAT, BINARY_DOUBLE,
     * VARCHAR2, NVARCHAR2, CHAR, NCHAR, RAW, DATE and TIMESTAMP.
     */
    public enum Element {
        NUMBER, FLOAT, DOUBLE, VARCHAR, NVARCHAR, CHAR, NCHAR, RAW, DATE, TIMESTAMP
    }

    /** Whether a text element length counts bytes or characters. */
    public enum LengthUnit {
        BYTE, CHAR
    }

    /**
     * Whether a value has the column's form and element type, stays within the VARRAY limit, and
     * every non-null element has the element's Java type and fits its length, precision and scale.
     */
    public boolean accepts(CollectionValue value) {
        if (value.form() != form || value.element() != element) {
            return false;
        }
        if (maxElements != null && value.elements().size() > maxElements) {
            return false;
        }
        for (Object item : value.elements()) {
            if (item != null && !fits(item)) {
                return false;
            }
        }
        return true;
    }

    private boolean fits(Object item) {
        return switch (element) {
            case NUMBER -> item instanceof BigDecimal number && fitsNumber(number);
            case FLOAT -> item instanceof Float;
            case DOUBLE -> item instanceof Double;
            case VARCHAR, NVARCHAR, CHAR, NCHAR -> item instanceof String text && fitsText(text);
            case RAW -> item instanceof byte[] bytes && (textLength == null || bytes.length <= textLength);
            case DATE, TIMESTAMP -> item instanceof java.util.Date || item instanceof java.time.temporal.Temporal;
        };
    }

    /** Blank-padded elements must already have their full length, so they read back the same. */
    private boolean fitsText(String text) {
        if (textLength == null) {
            return true;
        }
        int length = lengthUnit == LengthUnit.BYTE ? text.getBytes(StandardCharsets.UTF_8).length
                : text.codePointCount(0, text.length());
        boolean padded = element == Element.CHAR || element == Element.NCHAR;
        return padded ? length == textLength : length <= textLength;
    }

    private boolean fitsNumber(BigDecimal number) {
        if (precision == null || scale == null) {
            return true;
        }
        try {
            BigDecimal scaled = number.setScale(scale, RoundingMode.UNNECESSARY);
            return scaled.signum() == 0 || scaled.precision() - scaled.scale() <= precision - scale;
        }
        catch (ArithmeticException fractionLost) {
            return false;
        }
    }
}
