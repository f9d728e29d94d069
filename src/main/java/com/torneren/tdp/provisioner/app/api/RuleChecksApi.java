/*
 * Declares the rule-check endpoint, a POST that takes a RuleChecksRequest and returns a RuleChecks
 * view. Spring MVC maps it, and the OpenAPI annotations document it, through the controller that
 * implements this interface.
 */
package com.torneren.tdp.provisioner.app.api;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.responses.ApiResponse;
import io.swagger.v3.oas.annotations.responses.ApiResponses;
import io.swagger.v3.oas.annotations.tags.Tag;

import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;

@Tag(name = "Rule checks", description = "Masking rules against the scanned structure; Viewer")
interface RuleChecksApi {

  /**
   * Invalid rules surface as findings inside the 200 body. The documented 400 and 409 answers
   * concern the request as a whole: malformed input, or a facts generation that is unavailable.
   */
  @Operation(
      summary = "Check masking rules as a run would",
      description = "Checks from 1 to 5000 rules in one call; one rule is a batch of one. "
          + "Each rule is bound to its column at the requested facts generation, or the "
          + "current structure when no generation is given, with the same code a run "
          + "compiles with: type, settings, consistency key, named columns, computed "
          + "columns and unknown algorithms. It opens no database, reads no values and "
          + "stores nothing. A rule a run would refuse comes back with findings; it does "
          + "not fail the call.")
  @ApiResponses({
      // Results are one per submitted rule, each carrying the rule's own id, so callers match
      // results by id.
      @ApiResponse(responseCode = "200", description = "One result per rule"),
      @ApiResponse(responseCode = "400", ref = "BadRequest"),
      @ApiResponse(responseCode = "409", ref = "Conflict", description =
          "The facts generation is unavailable"),
      @ApiResponse(responseCode = "503", ref = "Busy")})
  @PostMapping("/api/v1/rule-checks")
  Views.RuleChecks check(@RequestBody Views.RuleChecksRequest request);
}
