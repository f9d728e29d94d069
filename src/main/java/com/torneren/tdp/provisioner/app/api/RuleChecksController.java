/*
 * Converts the request's rules into RuleChecks.Item values and hands them to RuleChecks.check
 * together with the source id and optional generation. It then maps the returned revision and each
 * result's findings into views, keeping the order of the service's results. Every rule is
 * converted before check is called, so one bad rule rejects the whole batch.
 */
package com.torneren.tdp.provisioner.app.api;

import com.torneren.tdp.provisioner.app.service.ProvisionerException;
import com.torneren.tdp.provisioner.app.service.RuleChecks;
import com.torneren.tdp.provisioner.core.plan.AlgorithmRef;

import java.util.List;
import java.util.Map;

import org.springframework.web.bind.annotation.RestController;

@RestController
class RuleChecksController implements RuleChecksApi {

  private final RuleChecks checks;

  RuleChecksController(RuleChecks checks) {
    this.checks = checks;
  }

  @Override
  public Views.RuleChecks check(Views.RuleChecksRequest request) {
    // A null rule list is passed on as an empty list; this method itself does not reject it.
    List<RuleChecks.Item> items = request.rules() == null ? List.of()
        : request.rules().stream().map(RuleChecksController::item).toList();
    RuleChecks.Checked checked = checks.check(request.sourceId(), items, request.generation());
    return new Views.RuleChecks(checked.revision(), checked.results().stream()
        .map(result -> new Views.RuleCheckResult(result.id(), result.findings().stream()
            .map(finding -> new Views.RuleFinding(finding.code(), finding.message())).toList()))
        .toList());
  }

  /**
   * Runs inside the stream's toList, so its exception stops the request before RuleChecks sees any
   * rule.
   */
  private static RuleChecks.Item item(Views.RuleCheckItem ruleItem) {
    Views.AlgorithmRef algorithm = ruleItem.rule();
    if (algorithm == null || algorithm.code() == null) {
      // An item whose rule is null is rejected here as well.
      throw ProvisionerException.invalid("Each rule needs an algorithm code");
    }
    // Null parameters become an empty map, while version and consistency key are passed through as
    // given, null included.
    return new RuleChecks.Item(ruleItem.id(), ruleItem.columnId(), new AlgorithmRef(algorithm.code(),
        algorithm.version(), algorithm.parameters() == null ? Map.of() : algorithm.parameters(),
        algorithm.consistencyKey()));
  }
}
