/*
 * Embeds a FactValue as two nullable columns, a number and a code, converting in the
 * package-private constructor and back in value().
 */
package com.torneren.tdp.provisioner.app.store;

import com.torneren.tdp.shared.metrics.FactValue;

import jakarta.persistence.Column;
import jakarta.persistence.Embeddable;

@Embeddable
public class MetricFactValue {

  @Column(name = "number_value") Long numberValue;
  @Column(name = "code_value", length = 200) String codeValue;

  protected MetricFactValue() {
  }

  MetricFactValue(FactValue value) {
    numberValue = value.number();
    codeValue = value.code();
  }

  FactValue value() {
    return new FactValue(numberValue, codeValue);
  }
}
