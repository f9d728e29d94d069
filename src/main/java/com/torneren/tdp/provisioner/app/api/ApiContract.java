/*
 * Declares the service's OpenAPI metadata and bearer-JWT scheme, and registers three springdoc
 * customizers that edit the generated contract after the annotation scan. One adds the Error
 * schema and the named shared responses to the components, which the API interfaces reference
 * through the package-visible name constants, and attaches 401 and 403 references to each
 * operation. The other two rewrite one referenced property of one schema into an anyOf with null.
 * Because operations point at responses only by name, the constants here and the ref strings in
 * the interfaces must stay the same values.
 */
package com.torneren.tdp.provisioner.app.api;

import io.swagger.v3.core.converter.ModelConverters;
import io.swagger.v3.oas.annotations.OpenAPIDefinition;
import io.swagger.v3.oas.annotations.enums.SecuritySchemeType;
import io.swagger.v3.oas.annotations.info.Info;
import io.swagger.v3.oas.annotations.security.SecurityRequirement;
import io.swagger.v3.oas.annotations.security.SecurityScheme;
import io.swagger.v3.oas.annotations.servers.Server;
import io.swagger.v3.oas.models.Components;
import io.swagger.v3.oas.models.media.Content;
import io.swagger.v3.oas.models.media.MediaType;
import io.swagger.v3.oas.models.media.Schema;
import io.swagger.v3.oas.models.responses.ApiResponse;

import java.util.Set;

import org.springdoc.core.customizers.OpenApiCustomizer;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

/** The OpenAPI contract of the service and the responses its operations share. */
@Configuration(proxyBeanMethods = false)
@OpenAPIDefinition(
        info = @Info(title = "TorneRen provisioner", version = "0.42.0", description =
                "Runs approved plan versions: reads the source in one snapshot, selects"
                        + " the subset, masks the values, writes them to a target and checks"
                        + " the result. A run and a dry run start in the background: starting"
                        + " one returns 202 with a status URL; poll it until the status is"
                        + " SUCCEEDED, FAILED, CANCELLED or AWAITING_CONFIRMATION and read"
                        + " its log, tables, links and checks. A dry run selects rows and"
                        + " validates masking without changing a target; a dry run of a draft"
                        + " takes the draft content. Standard run responses hold names,"
                        + " counts and IDs. Only the ValueReader previews and column samples"
                        + " return transient source values; responses never return SQL text or"
                        + " secrets. Every call needs a signed JWT access token with roles:"
                        + " Viewer reads, ValueReader reads source values, Operator starts,"
                        + " cancels and restores runs, SqlAuthor runs filter checks and draft"
                        + " dry runs, Auditor reads the log of value reads, Admin manages"
                        + " connections and masking key references. A run that reached Load"
                        + " has signed evidence; the public keys need no token. The designer"
                        + " reads the algorithm catalog here."),
        servers = @Server(url = "http://localhost:8093"),
        security = @SecurityRequirement(name = "bearerAuth"))
@SecurityScheme(name = "bearerAuth", type = SecuritySchemeType.HTTP, scheme = "bearer",
        bearerFormat = "JWT",
        description = "Signed JWT access token from the OpenID Connect provider. Roles are in"
                + " the roles claim.")
class ApiContract {

    /** Shared component-response names for operations that declare the same HTTP failure. */
    static final String BAD_REQUEST = "BadRequest";
    // Used as ref values in @ApiResponse annotations, for example ApiContract.NOT_FOUND on the
    // preview operations, so a rename here moves both sides together.
    static final String NOT_FOUND = "NotFound";
    static final String CONFLICT = "Conflict";
    static final String BUSY = "Busy";

    /** Responses added to every documented operation. */
    private static final String UNAUTHORIZED = "Unauthorized";
    // Private because no interface refers to them; sharedResponses attaches them itself.
    private static final String FORBIDDEN = "Forbidden";

    /** Names shared HTTP outcomes once and adds 401 and 403 to every documented operation. */
    @Bean
    OpenApiCustomizer sharedResponses() {
        return openApi -> {
            // Reuses the existing components so the schemas generated from the models are kept,
            // and starts empty only when the scan produced none.
            final var components = openApi.getComponents() == null
                    ? new Components() : openApi.getComponents();
            // Resolves the Error record and any models it pulls in into schemas, so the Error
            // reference built by error() has a target; the true flag asks for OpenAPI 3.1 output.
            ModelConverters.getInstance(true).read(ApiErrors.Error.class)
                    .forEach(components::addSchemas);
            // The four error responses carry the Error body, while 401 and 403 have only a
            // description and declare no body.
            components.addResponses(BAD_REQUEST, error("Invalid request"));
            components.addResponses(UNAUTHORIZED, new ApiResponse()
                    .description("Missing or invalid bearer token"));
            components.addResponses(FORBIDDEN, new ApiResponse()
                    .description("The token lacks the required role"));
            components.addResponses(NOT_FOUND, error("Unknown ID"));
            components.addResponses(CONFLICT, error("The request conflicts with the current "
                    + "state, for example another run writes to the target, a name exists or"
                    + " the run has finished."));
            components.addResponses(BUSY, error("The run queue is full, or the designer"
                    + " cannot be reached. Retry later."));
            openApi.setComponents(components);
            // With no paths there is nothing to annotate, but the components set above are kept.
            if (openApi.getPaths() == null) {
                return;
            }
            for (var path : openApi.getPaths().values()) {
                // readOperations covers every HTTP method of the path, and addApiResponse replaces
                // any 401 or 403 an operation declared itself.
                for (var operation : path.readOperations()) {
                    // A bare component name as $ref is expanded by the swagger model to
                    // #/components/responses/Unauthorized.
                    operation.getResponses().addApiResponse("401", new ApiResponse()
                            .$ref(UNAUTHORIZED));
                    operation.getResponses().addApiResponse("403", new ApiResponse()
                            .$ref(FORBIDDEN));
                }
            }
        };
    }

    /** Makes the referenced logical field of TypeOverrideView nullable. */
    @Bean
    OpenApiCustomizer nullableLogicalType() {
        // Runs on the finished contract; a missing schema or a property that is not a reference
        // leaves the contract unchanged.
        return contract -> {
            final var type = contract.getComponents().getSchemas().get("TypeOverrideView");
            if (type == null) {
                return;
            }
            final Schema<?> logical = (Schema<?>) type.getProperties().get("logical");
            if (logical == null || logical.get$ref() == null) {
                return;
            }
            // A reference takes no sibling keys, so nullability is an anyOf of the reference
            // and null.
            final var reference = new Schema<>().$ref(logical.get$ref());
            // The reference was copied into a new schema first; clearing it before that would lose
            // it. Both type fields are cleared because the 3.1 model keeps a types set beside the
            // single type.
            logical.set$ref(null);
            logical.setTypes(null);
            logical.setType(null);
            // Example: {$ref: '#/components/schemas/X'} becomes {anyOf: [{$ref:
            // '#/components/schemas/X'}, {type: null}]}.
            logical.addAnyOfItem(reference);
            logical.addAnyOfItem(new Schema<>().type("null"));
        };
    }

    /** Makes the referenced slowestStep field of MetricRun nullable. */
    @Bean
    OpenApiCustomizer nullableMetricStep() {
        // Same transformation as nullableLogicalType, applied to MetricRun.slowestStep, with the
        // same early returns.
        return contract -> {
            final var run = contract.getComponents().getSchemas().get("MetricRun");
            if (run == null) {
                return;
            }
            final Schema<?> step = (Schema<?>) run.getProperties().get("slowestStep");
            if (step == null || step.get$ref() == null) {
                return;
            }
            final var reference = new Schema<>().$ref(step.get$ref());
            step.set$ref(null);
            step.setTypes(null);
            step.setType(null);
            step.addAnyOfItem(reference);
            // Here the null branch is given through the 3.1 types set.
            step.addAnyOfItem(new Schema<>().types(Set.of("null")));
        };
    }

    // Builds a response whose JSON body references the Error schema; $ref("Error") expands to
    // #/components/schemas/Error, the component registered from ApiErrors.Error, so the two names
    // must match.
    private static ApiResponse error(final String description) {
        final var schema = new Schema<>().$ref("Error");
        return new ApiResponse().description(description).content(new Content()
                .addMediaType("application/json", new MediaType().schema(schema)));
    }
}
