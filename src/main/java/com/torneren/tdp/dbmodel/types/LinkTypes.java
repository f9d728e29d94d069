package com.torneren.tdp.dbmodel.types;

import java.util.EnumSet;
import java.util.Set;

/**
 * Which column value types a manual link may pair. A link compares child values with parent keys,
 * so both sides need values that compare equal in one form: the same type, whole numbers with
 * decimals, or text with numbers and UUIDs, whose keys connectors compare as text or as whole
 * numbers.
 */
public final class LinkTypes {

    private static final Set<ValueType> NUMBERS = EnumSet.of(ValueType.INTEGER, ValueType.DECIMAL);

    private static final Set<ValueType> AS_TEXT = EnumSet.of(ValueType.INTEGER, ValueType.DECIMAL,
            ValueType.UUID);

    /** Types whose values have no usable equality for key matching. */
    private static final Set<ValueType> UNCOMPARABLE = EnumSet.of(ValueType.JSON, ValueType.XML,
            ValueType.VECTOR, ValueType.GEOMETRY, ValueType.TOPOLOGY, ValueType.COLLECTION, ValueType.RECORD,
            ValueType.VARIANT, ValueType.VARIANT_SET, ValueType.SEARCH_VECTOR, ValueType.SEARCH_QUERY,
            ValueType.OTHER);

    private LinkTypes() {
    }

    public static boolean compatible(ValueType child, ValueType parent) {
        if (child == null || parent == null || UNCOMPARABLE.contains(child) || UNCOMPARABLE.contains(parent)) {
            return false;
        }
        if (child == parent) {
            return true;
        }
        if (NUMBERS.contains(child) && NUMBERS.contains(parent)) {
            return true;
        }
        return child == ValueType.TEXT && AS_TEXT.contains(parent) || parent == ValueType.TEXT && AS_TEXT.contains(child);
    }
}
