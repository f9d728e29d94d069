package com.torneren.tdp.data.generation;

import com.torneren.tdp.data.types.DataType;

/**
 * What a generator produces: its id and version, the semantic data type, the type code and name
 * shown to people, what the values satisfy, what they do not, and the least capacity in characters
 * any output needs (zero when the settings or the catalog fix it).
 */
public record GenerationDefinition(String id, String version, DataType dataType, String typeCode,
                                   String typeName, String guarantee, String limitations, int minimumLength) {
}
