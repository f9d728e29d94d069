package com.torneren.tdp.data.generation;

import com.torneren.tdp.data.generation.reference.GeneratedValue;

import java.util.function.Function;

/**
 * A generator with its settings and capacity applied. The same digest and source give the same
 * value.
 */
public interface ConfiguredGenerator<T extends GeneratedValue> {

    /**
     * A value chosen by the digest, at least 16 bytes of keyed material. The source is the value
     * being replaced; generators that keep its profile, country or language look it up.
     *
     * @throws GenerationException when no value can be produced for this source
     */
    T generate(byte[] digest, String source);

    /** What the digest is taken of: the source, or a normalised form of it for equivalent spellings. */
    default Object identity(String source) {
        return source;
    }

    /**
     * Digests the identity of the source with the given keyed function and generates from it.
     *
     * @throws IllegalArgumentException when no value can be produced for this source
     */
    default T generateKeyed(Function<Object, byte[]> digest, String source) {
        try {
            return generate(digest.apply(identity(source)), source);
        } catch (GenerationException e) {
            throw new IllegalArgumentException(e.getMessage(), e);
        }
    }
}
