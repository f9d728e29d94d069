package com.torneren.tdp.dbmodel.engine;

import com.torneren.tdp.dbmodel.types.DefaultValue;
import com.torneren.tdp.dbmodel.types.LogicalType;
import com.torneren.tdp.dbmodel.types.QualifiedName;

/** How one engine writes column default expressions in its catalog. */
public interface DefaultRules {

    /**
     * Classifies a catalog default expression.
     *
     * @param expression the expression as the catalog stores it; null for no default
     * @param type       the column's logical type, null when unknown
     * @param schema     the schema unqualified sequence names resolve against, may be null
     * @return the classified default, null when there is none
     */
    DefaultValue parse(String expression, LogicalType type, String schema);

    /** Whether the text is a numeric literal that the engine reads as a number when written unquoted. */
    boolean numericLiteral(String text);

    /**
     * The sequence that a default expression draws its values from, or null when it draws from
     * none. An unqualified sequence name resolves against the schema.
     */
    QualifiedName nextvalSequence(String expression, String schema);
}
