package com.torneren.tdp.data.text;

/** Rules on the written form of text values. */
public final class TextForms {

    private TextForms() {
    }

    /**
     * True for the empty string and for text made only of white space, space separators (such as
     * the no-break space) and invisible format characters (such as the zero-width space).
     */
    public static boolean blank(String text) {
        return text.codePoints().allMatch(c -> Character.isWhitespace(c) || Character.isSpaceChar(c)
                || Character.getType(c) == Character.FORMAT);
    }
}
