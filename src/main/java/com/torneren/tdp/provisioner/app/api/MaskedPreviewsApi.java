/*
 * Declares the masked-preview endpoint, which takes a preview request in the body and returns a
 * bounded sample of original and masked values from one table.
 */
package com.torneren.tdp.provisioner.app.api;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.responses.ApiResponse;
import io.swagger.v3.oas.annotations.responses.ApiResponses;
import io.swagger.v3.oas.annotations.tags.Tag;

import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;

/**
 * The tag groups this endpoint in the OpenAPI document and names the ValueReader permission it
 * needs.
 */
@Tag(name = "Masked previews", description = "Transient source values; ValueReader")
interface MaskedPreviewsApi {

	/**
	 * Returns a ResponseEntity so the implementation can set the Cache-Control no-store header
	 * that the 200 response documents. The 503 entry refers to the shared Busy response, like the
	 * other shared error references.
	 */
	@Operation(summary = "Compare original and masked values from an approved plan", description = "Samples at most 20 rows from one table in a new read-only source snapshot. "
			+ "Applies the table's root filter and exclusions without following subset links. "
			+ "Uses current active keys and the sample as the swap donor population. "
			+ "Generated target columns are omitted and listed by name. It never opens a target or saves values. "
			+ "Text is limited to 500 characters; binary and unsupported values are withheld. "
			+ "Needs ValueReader; Admin includes it, Operator does not.")
	@ApiResponses({ @ApiResponse(responseCode = "200", description = "A bounded original/masked sample; Cache-Control: no-store"), @ApiResponse(responseCode = "400", ref = "BadRequest"), @ApiResponse(responseCode = "404", ref = "NotFound"), @ApiResponse(responseCode = "503", ref = "Busy") })
	@PostMapping("/api/v1/masked-previews")
	ResponseEntity<Views.MaskedSample> preview(@RequestBody Views.PreviewRequest request);
}
