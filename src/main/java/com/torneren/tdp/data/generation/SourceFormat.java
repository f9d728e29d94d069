package com.torneren.tdp.data.generation;

/** A recognised source format: a main type such as "national_id" and, optionally, a subtype such as "CH_AHV". */
public record SourceFormat(String mainType, String subType) {
}
