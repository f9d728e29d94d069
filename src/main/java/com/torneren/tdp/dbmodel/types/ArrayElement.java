package com.torneren.tdp.dbmodel.types;

/** Element types of PostgreSQL one-type arrays that values can be copied with. */
public enum ArrayElement {
    INT16, INT32, INT64, TEXT, BOOLEAN, UUID
}
