/*
 * Declares the single endpoint that previews how a plan version's tables would be created in a
 * target database. The request names the plan version and both connections. The response covers
 * column types, existing objects and the statements createTarget would run. SecurityConfiguration
 * limits the path to Operator.
 */
package com.torneren.tdp.provisioner.app.api;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.responses.ApiResponse;
import io.swagger.v3.oas.annotations.responses.ApiResponses;
import io.swagger.v3.oas.annotations.tags.Tag;

import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;

@Tag(name = "Target tables",
        description = "The subset's tables in the target's engine, before a run; Operator")
interface TargetTablesApi {

    @PostMapping("/api/v1/target-tables/preview")
    @Operation(
            summary = "Preview the target tables of a subset",
            description = "Compiles the plan version as a run does, reads the source table "
                    + "definitions and translates them into the target's engine: each column's "
                    + "native type and fit, the target schemas and tables that exist, what is "
                    + "not created, and the statements a run with createTarget would run for "
                    + "the missing objects. The source and target may run different engines. "
                    + "It reads definitions, never values, and changes nothing on any database. "
                    + "Access is the same as for a dry run on the target.")
    @ApiResponses({
            // Blocked findings come back inside a 200 response, so callers must read the preview
            // body rather than rely on the status code.
            @ApiResponse(responseCode = "200",
                    description = "The preview; blocked findings do not fail it"),
            @ApiResponse(responseCode = "400", ref = "BadRequest"),
            @ApiResponse(responseCode = "404", ref = "NotFound"),
            @ApiResponse(responseCode = "503", ref = "Busy") })
    Views.TargetTablesPreview previewTargetTables(
            @RequestBody Views.TargetTablesRequest request);
}
