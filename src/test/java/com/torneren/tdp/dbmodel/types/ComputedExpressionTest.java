/*
 * Checks that ComputedExpression renames and quotes only its column parts and copies text parts
 * unchanged.
 */
package com.torneren.tdp.dbmodel.types;

import org.junit.jupiter.api.Test;

import java.util.List;

import static org.assertj.core.api.Assertions.assertThat;

class ComputedExpressionTest {

    @Test
    void renamesAndQuotesOnlyColumnReferences() {
        // A part with a column name is renamed and quoted. A part with only text is copied, so qty
        // inside the text stays lower case and unquoted.
        var expression = new ComputedExpression(List.of(new ComputedExpression.Part("price", null),
                new ComputedExpression.Part(null, " * qty + "), new ComputedExpression.Part("tax", null)));
        assertThat(expression.renamed(String::toUpperCase).sql(name -> "[" + name + "]"))
                .isEqualTo("[PRICE] * qty + [TAX]");
    }
}
