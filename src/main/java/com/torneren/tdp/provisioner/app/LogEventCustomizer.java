package com.torneren.tdp.provisioner.app;

import ch.qos.logback.classic.spi.ILoggingEvent;

import org.springframework.boot.json.JsonWriter;
import org.springframework.boot.logging.structured.StructuredLoggingJsonMembersCustomizer;

/**
 * Adds an {@code event} object with an {@code action} key to structured logs when a log line
 * starts with {@code event=name}.
 */
public final class LogEventCustomizer
        implements StructuredLoggingJsonMembersCustomizer<ILoggingEvent> {

    @Override
    public void customize(final JsonWriter.Members<ILoggingEvent> members) {
        // Because of whenNotNull, a line without the prefix gets no event member at all.
        members.add("event", LogEventCustomizer::action)
               .whenNotNull()
               .usingMembers(event -> event.add("action", value -> value));
    }

    static String action(final ILoggingEvent event) {
        final var message = event.getFormattedMessage();
        if (message == null || !message.startsWith("event=")) {
            return null;
        }
        // "event=api_error code=X" gives "api_error", and "event=run_started" gives "run_started".
        // A bare "event=" gives an empty action, not null.
        return message.substring("event=".length()).split(" ", 2)[0];
    }
}
