package com.torneren.tdp.dbmodel.engine;

import com.torneren.tdp.dbmodel.types.RangeSpec;

import java.util.List;

/**
 * One column type as an engine's catalog describes it, before the engine model classifies it.
 *
 * @param dataType         the base data type name
 * @param typeSchema       the schema or owner of the type, null for built-in types
 * @param nativeType       the declared type text (column_type on InnoDB, vector_info on Oracle,
 *                         the alias on SQL Server, format_type on PostgreSQL)
 * @param characterLength  the length in characters
 * @param byteLength       the length in bytes
 * @param charUsed         Oracle's char_used flag ({@code C} or {@code B})
 * @param precision        the numeric or fractional-second precision
 * @param scale            the numeric scale
 * @param collation        the collation name or signature
 * @param characterSet     the character set
 * @param labels           enum or set labels in declaration order
 * @param domain           whether the column is declared through a domain or alias type
 * @param deterministic    whether comparisons are deterministic; null when unknown
 * @param typeType         PostgreSQL pg_type.typtype of the base type
 * @param category         PostgreSQL pg_type.typcategory of the base type
 * @param dimensions       PostgreSQL array dimensions, 0 for a scalar
 * @param typeModifier     PostgreSQL atttypmod, -1 when none
 * @param range            PostgreSQL range shape, null for a non-range type
 */
public record RawColumn(
        String dataType,
        String typeSchema,
        String nativeType,
        Long characterLength,
        Long byteLength,
        String charUsed,
        Integer precision,
        Integer scale,
        String collation,
        String characterSet,
        List<String> labels,
        boolean domain,
        Boolean deterministic,
        String typeType,
        String category,
        int dimensions,
        int typeModifier,
        RangeSpec range) {

    /** A column of an engine without PostgreSQL's type catalog fields. */
    public RawColumn(String dataType, String typeSchema, String nativeType, Long characterLength, Long byteLength,
            String charUsed, Integer precision, Integer scale, String collation, String characterSet,
            List<String> labels, boolean domain, Boolean deterministic) {
        this(dataType, typeSchema, nativeType, characterLength, byteLength, charUsed, precision, scale, collation,
                characterSet, labels, domain, deterministic, null, null, 0, -1, null);
    }
}
