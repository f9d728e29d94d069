package com.torneren.tdp.data.generation;

import java.util.Map;
import java.util.Objects;

/**
 * How well a treatment keeps one source format, the settings that give this fit (strings,
 * integers or booleans) and a note on what stays and what changes.
 */
public record SourceFit(Level fit, Map<String, Object> settings, String note) {

    /** EXACT keeps values valid, NEAREST keeps their shape only, NONE does not keep the format. */
    public enum Level { EXACT, NEAREST, NONE }

    public SourceFit {
        Objects.requireNonNull(fit, "fit");
        settings = settings == null ? Map.of() : Map.copyOf(settings);
    }

    public static SourceFit exact(Map<String, Object> settings, String note) {
        return new SourceFit(Level.EXACT, settings, note);
    }

    public static SourceFit nearest(Map<String, Object> settings, String note) {
        return new SourceFit(Level.NEAREST, settings, note);
    }

    public static SourceFit none(String note) {
        return new SourceFit(Level.NONE, Map.of(), note);
    }

    /** The followSource setting every generator-backed treatment offers. */
    public static GeneratorParameter parameter() {
        return GeneratorParameter.bool("followSource", false,
                "Take the settings of the format fit of the recognised source format, where it lists any");
    }
}
