package com.torneren.tdp.provisioner.contracts;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import tools.jackson.databind.JsonNode;

/**
 * Typed reads of JSON object fields for the exchanged formats. An absent field and a JSON null
 * are the same: both read as null, or fail where the field is required.
 */
final class JsonFields {

    /** Reads one JSON value into a model value. */
    @FunctionalInterface
    interface Reader<T> {
        T read(JsonNode node) throws ContentException;
    }

    private JsonFields() {}

    /** Fails on a field the format does not name, for formats whose unknown fields fail. */
    static void only(JsonNode object, Set<String> names) throws ContentException {
        for (String name : object.propertyNames()) {
            if (!names.contains(name)) {
                throw new ContentException("Unknown field " + name);
            }
        }
    }

    static JsonNode object(JsonNode node, String what) throws ContentException {
        if (node == null || !node.isObject()) {
            throw new ContentException(what + " is not a JSON object");
        }
        return node;
    }

    /** The field's value, or null when it is absent or null. */
    static JsonNode field(JsonNode object, String name) {
        JsonNode value = object.get(name);
        return value == null || value.isNull() ? null : value;
    }

    static JsonNode required(JsonNode object, String name) throws ContentException {
        JsonNode value = field(object, name);
        if (value == null) {
            throw new ContentException("The field " + name + " is missing");
        }
        return value;
    }

    static String text(JsonNode object, String name) throws ContentException {
        JsonNode value = field(object, name);
        if (value == null) {
            return null;
        }
        if (!value.isString()) {
            throw new ContentException("The field " + name + " is not a string");
        }
        return value.stringValue();
    }

    static String requiredText(JsonNode object, String name) throws ContentException {
        required(object, name);
        return text(object, name);
    }

    static UUID uuid(JsonNode object, String name) throws ContentException {
        return uuidValue(field(object, name), name);
    }

    static UUID requiredUuid(JsonNode object, String name) throws ContentException {
        return uuidValue(required(object, name), name);
    }

    /** A UUID array element or field value; null stays null. */
    static UUID uuidValue(JsonNode value, String name) throws ContentException {
        if (value == null || value.isNull()) {
            return null;
        }
        if (!value.isString()) {
            throw new ContentException("The field " + name + " is not a UUID");
        }
        return uuidText(value.stringValue(), name);
    }

    /** A UUID in its text form, such as an object member name. */
    static UUID uuidText(String text, String name) throws ContentException {
        try {
            return UUID.fromString(text);
        } catch (IllegalArgumentException e) {
            // The message leaves the value out.
            throw new ContentException("The field " + name + " is not a UUID");
        }
    }

    static Long optionalLong(JsonNode object, String name) throws ContentException {
        JsonNode value = field(object, name);
        if (value == null) {
            return null;
        }
        if (!value.isIntegralNumber() || !value.canConvertToLong()) {
            throw new ContentException("The field " + name + " is not a 64-bit integer");
        }
        return value.longValue();
    }

    static long requiredLong(JsonNode object, String name) throws ContentException {
        required(object, name);
        return optionalLong(object, name);
    }

    static Integer optionalInt(JsonNode object, String name) throws ContentException {
        JsonNode value = field(object, name);
        if (value == null) {
            return null;
        }
        if (!value.isIntegralNumber() || !value.canConvertToInt()) {
            throw new ContentException("The field " + name + " is not a 32-bit integer");
        }
        return value.intValue();
    }

    static int requiredInt(JsonNode object, String name) throws ContentException {
        required(object, name);
        return optionalInt(object, name);
    }

    static BigInteger optionalBigInteger(JsonNode object, String name) throws ContentException {
        JsonNode value = field(object, name);
        if (value == null) {
            return null;
        }
        if (!value.isIntegralNumber()) {
            throw new ContentException("The field " + name + " is not an integer");
        }
        return value.bigIntegerValue();
    }

    static Boolean optionalBool(JsonNode object, String name) throws ContentException {
        JsonNode value = field(object, name);
        if (value == null) {
            return null;
        }
        if (!value.isBoolean()) {
            throw new ContentException("The field " + name + " is not true or false");
        }
        return value.booleanValue();
    }

    static boolean bool(JsonNode object, String name, boolean fallback) throws ContentException {
        Boolean value = optionalBool(object, name);
        return value == null ? fallback : value;
    }

    /** An enum constant by its exact name; null when the field is absent. */
    static <E extends Enum<E>> E optionalEnum(JsonNode object, String name, Class<E> type)
            throws ContentException {
        String value = text(object, name);
        if (value == null) {
            return null;
        }
        for (E constant : type.getEnumConstants()) {
            if (constant.name().equals(value)) {
                return constant;
            }
        }
        throw new ContentException("The field " + name + " has an unknown value");
    }

    static <E extends Enum<E>> E requiredEnum(JsonNode object, String name, Class<E> type)
            throws ContentException {
        required(object, name);
        return optionalEnum(object, name, type);
    }

    /** The elements of an array field in order; null when the field is absent. */
    static <T> List<T> list(JsonNode object, String name, Reader<T> reader) throws ContentException {
        JsonNode value = field(object, name);
        if (value == null) {
            return null;
        }
        if (!value.isArray()) {
            throw new ContentException("The field " + name + " is not an array");
        }
        // ArrayList, not List.of, because element readers may give null for a JSON null.
        List<T> out = new ArrayList<>(value.size());
        for (JsonNode element : value) {
            out.add(reader.read(element));
        }
        return Collections.unmodifiableList(out);
    }

    static <T> List<T> requiredList(JsonNode object, String name, Reader<T> reader)
            throws ContentException {
        required(object, name);
        return list(object, name, reader);
    }

    static List<UUID> uuids(JsonNode object, String name) throws ContentException {
        return list(object, name, element -> {
            UUID id = uuidValue(element, name);
            if (id == null) {
                throw new ContentException("The field " + name + " holds a null");
            }
            return id;
        });
    }

    /** The members of an object field in order; null when the field is absent. */
    static <T> Map<String, T> map(JsonNode object, String name, Reader<T> reader) throws ContentException {
        JsonNode value = field(object, name);
        if (value == null) {
            return null;
        }
        if (!value.isObject()) {
            throw new ContentException("The field " + name + " is not a JSON object");
        }
        Map<String, T> out = new LinkedHashMap<>();
        for (Map.Entry<String, JsonNode> member : value.properties()) {
            out.put(member.getKey(), reader.read(member.getValue()));
        }
        return out;
    }
}
