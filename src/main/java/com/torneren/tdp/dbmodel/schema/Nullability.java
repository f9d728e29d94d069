package com.torneren.tdp.dbmodel.schema;

/** Whether a column accepts NULL; UNKNOWN where the catalog cannot tell, as for view columns. */
public enum Nullability {
    YES,
    NO,
    UNKNOWN
}
