/*
 * Checks that TargetType.of rebuilds a logical type without its native spelling or enum labels
 * while keeping limits such as precision, the time-zone flag and the vector spec.
 */
package com.torneren.tdp.dbmodel.types;

import com.torneren.tdp.dbmodel.types.LogicalType.Kind;
import org.junit.jupiter.api.Test;

import java.util.List;

import static org.assertj.core.api.Assertions.assertThat;

class TargetTypeTest {

    @Test
    void roundTripKeepsLimitsAndSpecsButNotSpellingOrLabels() {
        LogicalType vector = LogicalType.vector(new VectorSpec(3, VectorValue.Format.FLOAT32, false), "vector(3)");
        assertThat(TargetType.of(vector).logical()).isEqualTo(LogicalType.vector(vector.vectorSpec(), null));
        LogicalType tz = LogicalType.timestampTz(3, true, "TIMESTAMP(3) WITH TIME ZONE");
        assertThat(TargetType.of(tz).logical()).isEqualTo(LogicalType.timestampTz(3, true, null));
        LogicalType labels = LogicalType.enumeration(List.of("a"), true, "enum('a')");
        // Enum labels are dropped entirely, leaving a bare ENUM kind with no spelling.
        assertThat(TargetType.of(labels).logical()).isEqualTo(LogicalType.of(Kind.ENUM, null));
        // A null type maps to null rather than failing.
        assertThat(TargetType.of(null)).isNull();
    }
}
