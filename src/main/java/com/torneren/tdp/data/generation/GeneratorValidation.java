package com.torneren.tdp.data.generation;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.List;
import java.util.Map;

/** Checks generator settings against their definitions and the output capacity. */
public final class GeneratorValidation {

    private GeneratorValidation() {
    }

    /**
     * Fails on a setting no definition names, a required setting that is missing or null, a value
     * of the wrong type, a value outside the choices or the numeric bounds, and settings whose
     * output cannot fit the capacity.
     *
     * <p>The output needs the largest of: minimumLength, the minimumLength of each selected
     * choice, each string setting's UTF-16 length plus its valueLengthOffset, and each numeric
     * setting marked outputLength. Defaults count like given values, except an outputLength
     * default, which the generator caps to the capacity. A null capacity skips the capacity check.
     *
     * @throws IllegalArgumentException naming the first failing setting
     */
    public static void requireValid(List<GeneratorParameter> definitions, int minimumLength,
                                    Capacity capacity, Map<String, Object> settings) {
        Map<String, Object> given = settings == null ? Map.of() : settings;
        for (String name : given.keySet()) {
            if (definitions.stream().noneMatch(d -> d.name().equals(name))) {
                throw new IllegalArgumentException("unknown setting " + name);
            }
        }
        long needed = minimumLength;
        for (GeneratorParameter d : definitions) {
            Object value = given.get(d.name());
            boolean explicit = value != null;
            if (!explicit && d.required()) throw new IllegalArgumentException(d.name() + " is required");
            if (!explicit) value = d.defaultValue();
            if (value == null) continue;
            BigDecimal number = checkType(d, value);
            String text = value.toString().strip();
            var c = d.constraints();
            if (c == null) continue;
            if (!c.choices().isEmpty()) {
                var choice = c.choices().stream()
                        .filter(ch -> c.caseInsensitive() ? ch.value().equalsIgnoreCase(text) : ch.value().equals(text))
                        .findFirst()
                        .orElseThrow(() -> new IllegalArgumentException(d.name() + " must be one of "
                                + c.choices().stream().map(GeneratorParameter.Choice::value).toList()));
                needed = Math.max(needed, choice.minimumLength());
            }
            if (number != null) {
                if (c.minimum() != null && number.compareTo(BigDecimal.valueOf(c.minimum())) < 0
                        || c.maximum() != null && number.compareTo(BigDecimal.valueOf(c.maximum())) > 0) {
                    throw new IllegalArgumentException(d.name() + " must be between "
                            + (c.minimum() == null ? "any" : c.minimum()) + " and "
                            + (c.maximum() == null ? "any" : c.maximum()));
                }
                if (c.outputLength() && explicit) needed = Math.max(needed, number.longValue());
            }
            if (d.type() == GeneratorParameter.Type.STRING && c.valueLengthOffset() != null) {
                needed = Math.max(needed, (long) text.length() + c.valueLengthOffset());
            }
        }
        if (capacity != null && !capacity.allows(needed)) {
            throw new IllegalArgumentException("the settings need " + needed
                    + " characters, but the capacity is " + capacity.maxCharacters());
        }
    }

    /** The numeric value of INTEGER and NUMBER settings, null for the others. */
    private static BigDecimal checkType(GeneratorParameter d, Object value) {
        try {
            return switch (d.type()) {
                case BOOLEAN -> {
                    if (!(value instanceof Boolean) && !"true".equals(value) && !"false".equals(value)) {
                        throw new IllegalArgumentException(d.name() + " must be true or false");
                    }
                    yield null;
                }
                case STRING -> {
                    if (!(value instanceof String)) throw new IllegalArgumentException(d.name() + " must be text");
                    yield null;
                }
                case INTEGER -> switch (value) {
                    case Integer i -> BigDecimal.valueOf(i);
                    case Long l -> BigDecimal.valueOf(l);
                    case BigInteger b -> new BigDecimal(b);
                    case BigDecimal b -> new BigDecimal(b.toBigIntegerExact());
                    case String s -> new BigDecimal(new BigInteger(s.strip()));
                    default -> throw new NumberFormatException();
                };
                case NUMBER -> switch (value) {
                    case BigDecimal b -> b;
                    case Number n -> new BigDecimal(n.toString());
                    case String s -> new BigDecimal(s.strip());
                    default -> throw new NumberFormatException();
                };
            };
        } catch (NumberFormatException | ArithmeticException e) {
            throw new IllegalArgumentException(d.name() + " must be " + (d.type() == GeneratorParameter.Type.INTEGER
                    ? "an integer" : "a number"));
        }
    }
}
