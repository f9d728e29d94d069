package com.torneren.tdp.dbmodel.engine;

import java.util.Optional;

/**
 * One engine's native type system: it reads type declarations as written in DDL and rows of the
 * engine's catalog into {@link TypeFacts}.
 */
public interface NativeTypes {

    /**
     * Parses a declaration such as {@code numeric(10,2)}. Empty when the declaration is not
     * understood; a declaration that is understood but has no logical meaning parses to an
     * UNSUPPORTED logical type.
     */
    Optional<TypeFacts> parse(String declared);

    /**
     * Parses a declaration as the given server major release reads it. Engines whose type syntax
     * does not depend on the release ignore it.
     */
    default Optional<TypeFacts> parse(String declared, int release) {
        return parse(declared);
    }

    /** Classifies one raw catalog row. */
    TypeFacts read(RawColumn column);

    /**
     * The declaration to reuse when source and target are this same engine: present only when
     * the declaration parses and both releases understand its canonical form, which is then
     * returned.
     */
    default Optional<String> sameEngineDeclaration(String declared, int sourceRelease, int targetRelease) {
        return parse(declared, sourceRelease)
                .filter(source -> parse(source.declared(), targetRelease)
                        .map(TypeFacts::declared)
                        .filter(source.declared()::equals)
                        .isPresent())
                .map(TypeFacts::declared);
    }
}
