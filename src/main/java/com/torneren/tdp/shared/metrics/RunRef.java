package com.torneren.tdp.shared.metrics;

import java.util.Objects;
import java.util.Optional;
import java.util.UUID;

/**
 * The root work a metric run belongs to: the component that started it, its kind and the ID of
 * the measured work. Peers pass it in the TDP-Run header as {@code COMPONENT/KIND/id}, for example
 * {@code DESIGNER/PUBLISH/0b6c…}.
 */
public record RunRef(String component, String kind, UUID id) {

    public RunRef {
        StepKey.code(component, "component");
        StepKey.code(kind, "kind");
        Objects.requireNonNull(id, "id");
    }

    /** Empty for a missing or malformed header value, which is then ignored. */
    public static Optional<RunRef> parse(String header) {
        if (header == null) {
            return Optional.empty();
        }
        String[] parts = header.strip().split("/", -1);
        if (parts.length != 3) {
            return Optional.empty();
        }
        try {
            return Optional.of(new RunRef(parts[0], parts[1], UUID.fromString(parts[2])));
        } catch (IllegalArgumentException malformed) {
            return Optional.empty();
        }
    }

    /** The header text that {@link #parse} reads back. */
    public String header() {
        return component + "/" + kind + "/" + id;
    }
}
