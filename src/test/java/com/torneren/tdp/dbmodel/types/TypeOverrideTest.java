/*
 * Checks how a type override is judged against a column's type and how it is validated. assess
 * returns a Fit level plus a narrowed flag, the constructor takes either a logical type or an
 * engine and native-type pair, and sameKeyType compares two types for key use.
 */
package com.torneren.tdp.dbmodel.types;

import com.torneren.tdp.dbmodel.types.Fit.Level;
import org.junit.jupiter.api.Test;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

class TypeOverrideTest {

    private static final LogicalType TEXT_100 = LogicalType.text(100, false, false, false, true, "varchar(100)");
    private static final LogicalType TEXT_50 = LogicalType.text(50, false, false, false, true, "varchar(50)");

    @Test
    void narrowingIsLossyAndMarkedOnlyWhereAllowed() {
        // Shrinking the length from 100 to 50 is LOSSY and marked as narrowed when the third
        // argument allows it; when it does not, the fit drops to NONE and narrowed stays false.
        var allowed = TypeOverride.assess(TEXT_100, TEXT_50, true);
        assertThat(allowed.fit().level()).isEqualTo(Level.LOSSY);
        assertThat(allowed.narrowed()).isTrue();
        var refused = TypeOverride.assess(TEXT_100, TEXT_50, false);
        assertThat(refused.fit().level()).isEqualTo(Level.NONE);
        assertThat(refused.narrowed()).isFalse();
        // A loss that is not a narrowing is never marked narrowed.
        var asText = TypeOverride.assess(LogicalType.integer(32, false, null), TEXT_100, false);
        assertThat(asText.fit().level()).isEqualTo(Level.LOSSY);
        assertThat(asText.narrowed()).isFalse();
        // Widening from 50 to 100 loses nothing, so the fit is Fit.EXACT.
        assertThat(TypeOverride.assess(TEXT_50, TEXT_100, false).fit()).isEqualTo(Fit.EXACT);
    }

    @Test
    void acceptsEitherALogicalTypeOrANativeTypeOfAnEngine() {
        // Exactly one form must be given: a native type needs its engine name, and a logical type
        // given together with a native one, or nothing at all, is refused.
        assertThat(new TypeOverride(null, "oracle", "NUMBER(5)").nativeType()).isEqualTo("NUMBER(5)");
        assertThatThrownBy(() -> new TypeOverride(null, null, null)).isInstanceOf(IllegalArgumentException.class);
        assertThatThrownBy(() -> new TypeOverride(TEXT_50, "oracle", "NUMBER(5)"))
                .isInstanceOf(IllegalArgumentException.class);
        assertThatThrownBy(() -> new TypeOverride(null, null, "NUMBER(5)")).isInstanceOf(IllegalArgumentException.class);
        // An unsupported logical type cannot serve as an override.
        assertThatThrownBy(() -> TypeOverride.logical(LogicalType.unsupported("x")))
                .isInstanceOf(IllegalArgumentException.class);
    }

    @Test
    void keyTypesIgnoreSpellingButNotLimits() {
        // Different spellings of a 32-bit integer count as the same key type, but a different bit
        // width, or a changed exact flag, does not.
        assertThat(TypeOverride.sameKeyType(LogicalType.integer(32, false, "int"),
                LogicalType.integer(32, false, "INTEGER"))).isTrue();
        assertThat(TypeOverride.sameKeyType(LogicalType.integer(32, false, null),
                LogicalType.integer(64, false, null))).isFalse();
        assertThat(TypeOverride.sameKeyType(TEXT_50, TEXT_50.withExact(false))).isFalse();
    }
}
