package com.torneren.tdp.data;

/** The kinds of values the reference catalog holds. Full names and street addresses are composed. */
public enum DataCategory {
    FIRST_NAME,
    LAST_NAME,
    CITY,
    STREET
}
