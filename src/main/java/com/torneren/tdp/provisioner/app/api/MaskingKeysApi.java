/*
 * Declares the HTTP contract for masking key references and the algorithm catalog. Spring mapping
 * annotations bind each method to its path, and OpenAPI annotations document it. The implementing
 * controller gets routing and request-body binding from these declarations.
 */
package com.torneren.tdp.provisioner.app.api;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.responses.ApiResponse;
import io.swagger.v3.oas.annotations.tags.Tag;

import java.util.List;
import java.util.UUID;

import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;

@Tag(name = "Masking", description = "Masking key references and the algorithm catalog")
interface MaskingKeysApi {

    /**
     * Returns references only, with each name and version shown. Secret material is not part of
     * the view type.
     */
    @Operation(summary = "List masking key references, newest version first per name")
    @ApiResponse(responseCode = "200", description = "Key references")
    @GetMapping("/api/v1/masking-keys")
    List<Views.MaskingKey> listMaskingKeys();

    /**
     * Reports only whether the default is available. A key derived this way shows up in the
     * listing only once a name has used it.
     */
    @Operation(
            summary = "Whether a default masking key is available",
            description = "When it is, a name that never had a key gets one on its first use, derived "
                    + "from a secret of the suite. Adding a key of that name replaces it.")
    @ApiResponse(responseCode = "200", description = "The default key setting")
    @GetMapping("/api/v1/masking-keys/default")
    Views.MaskingKeyDefault maskingKeyDefault();

    /**
     * Success answers 201 rather than 200, and a malformed or too-short secret maps to the shared
     * BadRequest response.
     */
    @Operation(
            summary = "Add the next version of a masking key",
            description = "The secret file must hold at least 32 random bytes in Base64. The new "
                    + "version becomes active and retires the one before; every replacement made with "
                    + "the name changes. Admin only; audited.")
    @ApiResponse(responseCode = "201", description = "The new key version")
    @ApiResponse(responseCode = "400", ref = "BadRequest")
    @PostMapping("/api/v1/masking-keys")
    ResponseEntity<Views.MaskingKey> createMaskingKey(
            @RequestBody Views.CreateMaskingKey request);

    /**
     * Retiring acts on a single version ID, so other versions of the same name keep their state.
     * An unknown ID maps to NotFound.
     */
    @Operation(
            summary = "Retire a masking key version",
            description = "Runs that need the name fail until a new version is added. "
                    + "Admin only; audited.")
    @ApiResponse(responseCode = "200", description = "The retired key version")
    @ApiResponse(responseCode = "404", ref = "NotFound")
    @PostMapping("/api/v1/masking-keys/{keyId}/retire")
    Views.MaskingKey retireMaskingKey(@PathVariable UUID keyId);

    /**
     * A read-only listing, open to viewers, unlike the admin-only key changes above.
     */
    @Operation(
            summary = "List the masking algorithms of this provisioner",
            description = "The designer reads this list to check the algorithm, version and "
                    + "parameters of its rules. A version always gives the same output for the same "
                    + "input, key and parameters. Synthetic generators declare their semantic output "
                    + "type, guarantees, limitations and supported countries. Other treatments have "
                    + "no generation descriptor. Viewer.")
    @ApiResponse(responseCode = "200", description = "Algorithms by code and version")
    @GetMapping("/api/v1/algorithms")
    List<Views.Algorithm> listAlgorithms();
}
