package com.torneren.tdp.shared.evidence;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.RecordComponent;
import java.math.BigInteger;
import java.time.Instant;
import java.util.Collection;
import java.util.Map;
import java.util.UUID;

import tools.jackson.databind.JsonNode;
import tools.jackson.databind.node.ArrayNode;
import tools.jackson.databind.node.JsonNodeFactory;
import tools.jackson.databind.node.ObjectNode;

/**
 * Turns evidence records into a JSON tree: a record becomes an object named by its components, a
 * collection an array in its own order, a map with string keys an object. Strings, booleans,
 * integers, UUIDs and enum names are values; an instant is its ISO-8601 text in UTC; null stays
 * null. Anything else, fractional numbers included, is refused, so evidence holds only what has
 * one canonical form.
 */
public final class EvidenceTree {

    private static final JsonNodeFactory NODES = JsonNodeFactory.instance;

    private EvidenceTree() {
    }

    /** @throws IllegalArgumentException for a value of an unsupported type */
    public static JsonNode of(Object value) {
        return switch (value) {
            case null -> NODES.nullNode();
            case String s -> NODES.stringNode(s);
            case Boolean b -> NODES.booleanNode(b);
            case Integer i -> NODES.numberNode(i.longValue());
            case Long l -> NODES.numberNode(l.longValue());
            case Short s -> NODES.numberNode(s.longValue());
            case Byte b -> NODES.numberNode(b.longValue());
            case BigInteger i -> NODES.numberNode(i);
            case UUID id -> NODES.stringNode(id.toString());
            case Instant at -> NODES.stringNode(at.toString());
            case Enum<?> e -> NODES.stringNode(e.name());
            case Record r -> record(r);
            case Collection<?> c -> {
                ArrayNode array = NODES.arrayNode(c.size());
                c.forEach(element -> array.add(of(element)));
                yield array;
            }
            case Map<?, ?> m -> {
                ObjectNode object = NODES.objectNode();
                m.forEach((k, v) -> {
                    if (!(k instanceof String name)) {
                        throw new IllegalArgumentException("Evidence map keys must be strings");
                    }
                    object.set(name, of(v));
                });
                yield object;
            }
            default -> throw new IllegalArgumentException(
                    "No evidence form for " + value.getClass().getName());
        };
    }

    private static ObjectNode record(Record value) {
        ObjectNode object = NODES.objectNode();
        for (RecordComponent component : value.getClass().getRecordComponents()) {
            try {
                var accessor = component.getAccessor();
                accessor.setAccessible(true);
                object.set(component.getName(), of(accessor.invoke(value)));
            } catch (IllegalAccessException | InvocationTargetException failed) {
                throw new IllegalStateException("Cannot read " + component.getName(), failed);
            }
        }
        return object;
    }
}
