package com.torneren.tdp.data.generation;

import com.torneren.tdp.data.generation.reference.GeneratedValue;

import java.util.List;
import java.util.Map;

/**
 * A value generator for one semantic type, configured from its settings (typed as C) and
 * producing values of type T.
 */
public interface GeneratorAlgorithm<C, T extends GeneratedValue> {

    /** A source format the generator recognises. */
    record SupportedType(String mainType, String subType) {
    }

    GenerationDefinition definition();

    /** The generator version, a plain integer. */
    default String version() {
        return definition().version();
    }

    List<GeneratorParameter> parameters();

    /** The source main types this generator can replace; by default the code of its data type. */
    default List<String> sourceMainTypes() {
        return List.of(definition().dataType().code());
    }

    /** The subtypes of the source main types it tells apart; none by default. */
    default List<SupportedType> supportedTypes() {
        return List.of();
    }

    /** How well the generated values keep the given source format, and with which settings. */
    SourceFit follow(SourceFormat source);

    /**
     * The typed configuration of settings that have passed {@link GeneratorValidation}.
     *
     * @throws IllegalArgumentException when the settings cannot be combined
     */
    C config(Map<String, Object> settings, Capacity capacity);

    /**
     * The generator for this configuration and capacity.
     *
     * @throws IllegalArgumentException when no value could fit or the configuration is invalid
     */
    ConfiguredGenerator<T> configure(C config, Capacity capacity);

    /**
     * Validates the settings against {@link #parameters()} and the capacity, then configures.
     *
     * @throws IllegalArgumentException on an unknown, missing or invalid setting, or a capacity
     *     too small for the settings
     */
    default ConfiguredGenerator<T> configure(Map<String, Object> settings, Capacity capacity) {
        Map<String, Object> given = settings == null ? Map.of() : settings;
        GeneratorValidation.requireValid(parameters(), definition().minimumLength(), capacity, given);
        return configure(config(given, capacity), capacity);
    }
}
