package com.torneren.tdp.data.generation;

import java.util.List;
import java.util.Map;

/**
 * One setting of a generator. The default is kept as text in the setting's type; constraints are
 * optional.
 */
public record GeneratorParameter(String name, Type type, boolean required, String defaultValue,
                                 String description, Constraints constraints) {

    /** The value type of a setting. */
    public enum Type { INTEGER, NUMBER, STRING, BOOLEAN }

    /** One allowed value and the capacity, in characters, its output needs at least. */
    public record Choice(String value, int minimumLength) {
    }

    /**
     * Allowed values (empty permits free input), inclusive numeric bounds (null: none), whether a
     * numeric setting bounds the output length, whether choices match without letter case, the
     * offset added to a string setting's UTF-16 length to give the output capacity it needs, and
     * the default to use when the source semantic type differs from the generated type.
     */
    public record Constraints(List<Choice> choices, Integer minimum, Integer maximum, boolean outputLength,
                              boolean caseInsensitive, Integer valueLengthOffset, String differentSourceDefault) {

        public Constraints {
            choices = choices == null ? List.of() : List.copyOf(choices);
        }

        public Constraints(List<Choice> choices, Integer minimum, Integer maximum, boolean outputLength,
                           boolean caseInsensitive) {
            this(choices, minimum, maximum, outputLength, caseInsensitive, null, null);
        }
    }

    /** An optional boolean setting. */
    public static GeneratorParameter bool(String name, boolean defaultValue, String description) {
        return new GeneratorParameter(name, Type.BOOLEAN, false, Boolean.toString(defaultValue), description, null);
    }

    /** An optional text setting; the default may be null. */
    public static GeneratorParameter string(String name, String defaultValue, String description) {
        return new GeneratorParameter(name, Type.STRING, false, defaultValue, description, null);
    }

    /** An optional integer setting. */
    public static GeneratorParameter integer(String name, int defaultValue, String description) {
        return new GeneratorParameter(name, Type.INTEGER, false, Integer.toString(defaultValue), description, null);
    }

    /** The same setting with these constraints. */
    public GeneratorParameter constrained(Constraints constraints) {
        return new GeneratorParameter(name, type, required, defaultValue, description, constraints);
    }

    /** The setting's value in text form, or the default when it is absent or null. */
    public String setting(Map<String, Object> settings) {
        Object value = settings.get(name);
        return value == null ? defaultValue : value.toString().strip();
    }
}
