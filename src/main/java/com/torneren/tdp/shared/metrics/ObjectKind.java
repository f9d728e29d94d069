package com.torneren.tdp.shared.metrics;

/** The kind of catalog object a step sum is attributed to. */
public enum ObjectKind {
    TABLE,
    LINK
}
