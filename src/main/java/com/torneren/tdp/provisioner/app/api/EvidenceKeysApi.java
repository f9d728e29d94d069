/*
 * Declares the public endpoint at /api/v1/evidence-keys, which lists the public keys used to sign
 * run evidence.
 */
package com.torneren.tdp.provisioner.app.api;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.responses.ApiResponse;
import io.swagger.v3.oas.annotations.security.SecurityRequirements;
import io.swagger.v3.oas.annotations.tags.Tag;

import java.util.List;

import org.springframework.web.bind.annotation.GetMapping;

@Tag(name = "Evidence", description = "The public keys that sign run evidence")
interface EvidenceKeysApi {

	@Operation(summary = "The public keys that sign run evidence", description = "Every key that signs or signed run evidence, oldest first, with its validity. "
			+ "Public keys only. Needs no token, so evidence can be checked without an account.")
	@SecurityRequirements
	@ApiResponse(responseCode = "200", description = "Public keys")
	@GetMapping("/api/v1/evidence-keys")
	List<Views.EvidenceKey> listEvidenceKeys();
}
