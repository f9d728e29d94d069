package com.torneren.tdp.data.types;

/**
 * A semantic data type: its code (the recognised main type, such as "person_first_name") and the
 * kind of source its values come from, such as "LEXICON" for word lists or "FORMAT" for values
 * built by a format rule.
 */
public record DataType(String code, String kind) {
}
