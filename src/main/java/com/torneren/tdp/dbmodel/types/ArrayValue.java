package com.torneren.tdp.dbmodel.types;

import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.UUID;

/**
 * A PostgreSQL one-type array: its element type, its dimensions and its elements in row-major
 * order (null elements allowed). Integer elements are Long, text String, booleans Boolean and
 * UUIDs UUID. An array with no dimensions is PostgreSQL's empty array.
 */
public record ArrayValue(ArrayElement element, List<Dimension> dimensions, List<Object> elements) {

    public ArrayValue {
        Objects.requireNonNull(element, "element");
        dimensions = List.copyOf(dimensions);
        elements = Collections.unmodifiableList(new ArrayList<>(elements));
        if (elements.size() != count(dimensions)) {
            throw new IllegalArgumentException("The dimensions hold " + count(dimensions) + " elements, not "
                    + elements.size());
        }
        for (Object item : elements) {
            if (item != null && !type(element).isInstance(item)) {
                throw new IllegalArgumentException("A " + element + " array cannot hold a "
                        + item.getClass().getSimpleName());
            }
        }
    }

    /** One dimension: its first index and its element count. */
    public record Dimension(int lowerBound, int length) {
        public Dimension {
            if (length < 0) {
                throw new IllegalArgumentException("A dimension cannot have a negative length");
            }
            Math.addExact(lowerBound, length);
        }

        /** The last index: a dimension from 0 with three elements ends at 2. */
        public int upperBound() {
            return lowerBound + length - 1;
        }
    }

    /**
     * Reads the elements of a PostgreSQL binary array after its header and dimensions: each is a
     * 4-byte length (-1 for null) and the element's binary form. Every byte must be used.
     */
    public static ArrayValue readElements(ArrayElement element, List<Dimension> dimensions, ByteBuffer input) {
        long count = count(dimensions);
        // Each element takes at least its 4-byte length.
        if (count > input.remaining() / Integer.BYTES) {
            throw new IllegalArgumentException("The array elements exceed their bytes");
        }
        List<Object> elements = new ArrayList<>((int) count);
        for (long i = 0; i < count; i++) {
            int length = input.getInt();
            if (length == -1) {
                elements.add(null);
                continue;
            }
            if (length < 0 || length > input.remaining()) {
                throw new IllegalArgumentException("Invalid array element length " + length);
            }
            ByteBuffer field = input.slice(input.position(), length);
            input.position(input.position() + length);
            elements.add(read(element, field));
        }
        if (input.hasRemaining()) {
            throw new IllegalArgumentException("The array has trailing bytes");
        }
        return new ArrayValue(element, dimensions, elements);
    }

    private static Object read(ArrayElement element, ByteBuffer field) {
        int size = field.remaining();
        int expected = switch (element) {
            case INT16 -> Short.BYTES;
            case INT32 -> Integer.BYTES;
            case INT64 -> Long.BYTES;
            case BOOLEAN -> 1;
            case UUID -> 16;
            case TEXT -> size;
        };
        if (size != expected) {
            throw new IllegalArgumentException("A " + element + " element cannot take " + size + " bytes");
        }
        return switch (element) {
            case INT16 -> (long) field.getShort();
            case INT32 -> (long) field.getInt();
            case INT64 -> field.getLong();
            case BOOLEAN -> field.get() != 0;
            case UUID -> new UUID(field.getLong(), field.getLong());
            case TEXT -> {
                try {
                    yield StandardCharsets.UTF_8.newDecoder().onMalformedInput(CodingErrorAction.REPORT)
                            .onUnmappableCharacter(CodingErrorAction.REPORT).decode(field).toString();
                } catch (CharacterCodingException e) {
                    throw new IllegalArgumentException("An array text element is not UTF-8");
                }
            }
        };
    }

    private static Class<?> type(ArrayElement element) {
        return switch (element) {
            case INT16, INT32, INT64 -> Long.class;
            case TEXT -> String.class;
            case BOOLEAN -> Boolean.class;
            case UUID -> UUID.class;
        };
    }

    private static long count(List<Dimension> dimensions) {
        if (dimensions.isEmpty()) {
            return 0;
        }
        long count = 1;
        for (Dimension dimension : dimensions) {
            count = Math.multiplyExact(count, dimension.length());
        }
        if (count > Integer.MAX_VALUE) {
            throw new IllegalArgumentException("The array has too many elements");
        }
        return count;
    }

    /** Canonical bytes: equal values give identical bytes. */
    public byte[] bytes() {
        return ValueCodec.bytes(this);
    }
}
