/*
 * Turns failures raised in web requests into Error bodies, active only in a web application. A
 * ProvisionerException's code selects the HTTP status through status(), and the code and message
 * go into the body; parsing, validation and type-conversion failures all become one fixed
 * INVALID_REQUEST answer that hides the cause.
 */
package com.torneren.tdp.provisioner.app.api;

import com.torneren.tdp.provisioner.app.service.ProvisionerException;

import io.swagger.v3.oas.annotations.media.Schema;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.boot.autoconfigure.condition.ConditionalOnWebApplication;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.http.converter.HttpMessageNotReadableException;
import org.springframework.web.bind.MethodArgumentNotValidException;
import org.springframework.web.bind.annotation.ExceptionHandler;
import org.springframework.web.bind.annotation.RestControllerAdvice;
import org.springframework.web.method.annotation.MethodArgumentTypeMismatchException;

/** Error bodies with stable codes for {@link ProvisionerException}s and invalid requests. */
@RestControllerAdvice
@ConditionalOnWebApplication
class ApiErrors {

    /**
     * Logs only server-side failures, and only their code.
     */
    private static final Logger LOG = LoggerFactory.getLogger(ApiErrors.class);

    /** An error with a stable code. */
    @Schema(description = "An error with a stable code")
    record Error(@Schema(description = "Stable error code", example = "TARGET_BUSY",
            requiredMode = Schema.RequiredMode.REQUIRED) String code,
            @Schema(description = "Short text without values or secrets",
                    requiredMode = Schema.RequiredMode.REQUIRED) String message) {
    }

    /** Stable error code to HTTP status; an unknown code is a bad request. */
    static HttpStatus status(final String code) {
        // Example: "TARGET_BUSY" gives 409 and "PREVIEW_TIMEOUT" 503; a new or misspelled code
        // falls to default and becomes 400, so a code needing another status must be listed here.
        // A null code makes the string switch throw.
        return switch (code) {
            case "NOT_FOUND", "PLAN_VERSION_NOT_FOUND", "EVIDENCE_NOT_FOUND" ->
                    HttpStatus.NOT_FOUND;
            case "TARGET_ACCESS_DENIED", "SOURCE_VALUES_DENIED",
                 "PLAN_NOT_ALLOWED_ON_TARGET", "SQL_AUTHOR_REQUIRED" -> HttpStatus.FORBIDDEN;
            case "TARGET_BUSY", "APPROVAL_EXPIRED", "REQUEST_ID_CONFLICT",
                 "SCHEMA_CONFIRMATION_INVALID", "SCHEMA_MAP_CHANGED", "TYPE_RULES_CHANGED",
                 "DUPLICATE_TARGET", "DUPLICATE_CONNECTION", "DATABASE_IDENTITY_CHANGED",
                 "DUPLICATE_NAME", "RUN_FINISHED", "DATABASE_ROLE_CONFLICT", "CONNECTION_DISABLED",
                 "CONNECTION_IN_USE", "TABLE_NOT_IN_SOURCE", "COLUMN_NOT_IN_SOURCE",
                 "VALUES_DISABLED", "FACTS_PREPARING", "STRUCTURE_CHANGED",
                 "UNRESOLVED_FOREIGN_KEY" -> HttpStatus.CONFLICT;
            case "BUSY", "PREVIEW_TIMEOUT", "DESIGNER_UNAVAILABLE", "DESIGNER_NOT_CONFIGURED",
                 "SOURCE_UNAVAILABLE", "DATABASE_UNAVAILABLE", "INDEXER_CONTRACT",
                 "INDEXER_UNAVAILABLE", "INDEXER_NOT_CONFIGURED", "PASSWORD_KEY_MISSING" ->
                    HttpStatus.SERVICE_UNAVAILABLE;
            case "INTERNAL_ERROR" -> HttpStatus.INTERNAL_SERVER_ERROR;
            default -> HttpStatus.BAD_REQUEST;
        };
    }

    @ExceptionHandler(ProvisionerException.class)
    ResponseEntity<Error> provisioner(final ProvisionerException e) {
        final var status = status(e.code());
        // The line starts with event=api_error, which LogEventCustomizer turns into an event
        // action "api_error"; 4xx outcomes are not logged here.
        if (status.is5xxServerError()) {
            LOG.warn("event=api_error code={}", e.code());
        }
        // The exception message is passed to the caller as it is.
        return ResponseEntity.status(status).body(new Error(e.code(), e.getMessage()));
    }

    @ExceptionHandler({HttpMessageNotReadableException.class,
            MethodArgumentNotValidException.class, MethodArgumentTypeMismatchException.class})
    ResponseEntity<Error> invalid(final Exception e) {
        // The exception is ignored, so no detail of the invalid input reaches the response.
        return ResponseEntity.badRequest()
                .body(new Error("INVALID_REQUEST", "The request is not valid"));
    }
}
