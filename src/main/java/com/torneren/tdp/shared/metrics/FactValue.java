package com.torneren.tdp.shared.metrics;

/** The value of a fact: a number or a code, the other part null. */
public record FactValue(Long number, String code) {
}
