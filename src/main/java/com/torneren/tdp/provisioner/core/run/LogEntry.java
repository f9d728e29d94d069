/*
 * Records one operation-log line: its time, level, phase, step and event, plus an optional object,
 * row count, duration, details and error code.
 */
package com.torneren.tdp.provisioner.core.run;

import java.time.Instant;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

/** One line of the operation log. */
public record LogEntry(
        Instant at, Level level, Phase phase, String step, Event event,
        UUID objectId, String objectName, Long rows, Long durationMs, String message,
        Map<String, Object> details, String errorCode) {

    public enum Level {ERROR, WARN, INFO, DEBUG}

    public enum Event {STARTED, PROGRESS, FINISHED, FAILED, FINDING, NOTE}

    public LogEntry {
        Objects.requireNonNull(at, "at");
        Objects.requireNonNull(level, "level");
        Objects.requireNonNull(phase, "phase");
        Objects.requireNonNull(step, "step");
        Objects.requireNonNull(event, "event");
        Objects.requireNonNull(message, "message");
        // Null details become an empty map and any other map becomes an unmodifiable copy.
        // Map.copyOf throws on null keys or values.
        details = details == null ? Map.of() : Map.copyOf(details);
    }
}
