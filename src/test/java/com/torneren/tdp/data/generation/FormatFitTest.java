/*
 * Checks FormatFit.lookup, which picks the fit for a source format from entries keyed by main type
 * and subtype, with main-type and any-type entries as wider fallbacks.
 */
package com.torneren.tdp.data.generation;

import org.junit.jupiter.api.Test;

import java.util.List;
import java.util.Map;

import static org.assertj.core.api.Assertions.assertThat;

class FormatFitTest {

    private final SourceFit exact = SourceFit.exact(Map.of("keepLeading", 3), "exact");
    private final SourceFit main = SourceFit.nearest(Map.of(), "main");
    private final SourceFit any = SourceFit.none("any");

    @Test
    void exactFormatWinsOverMainTypeOverAnyType() {
        // The order of the entries does not matter.
        var fits = List.of(FormatFit.anyType(any), FormatFit.mainType("national_id", main),
                new FormatFit("national_id", "CH_AHV", exact));
        assertThat(FormatFit.lookup(fits, new SourceFormat("national_id", "CH_AHV"))).isSameAs(exact);
        // No entry has subtype US_SSN, so the main-type entry answers, and a null subtype falls to
        // it as well.
        assertThat(FormatFit.lookup(fits, new SourceFormat("national_id", "US_SSN"))).isSameAs(main);
        assertThat(FormatFit.lookup(fits, new SourceFormat("national_id", null))).isSameAs(main);
        assertThat(FormatFit.lookup(fits, new SourceFormat("iban", "CH_AHV"))).isSameAs(any);
    }

    @Test
    void formatWithoutEntryIsNotKept() {
        var fits = List.of(new FormatFit("national_id", "CH_AHV", exact));
        // With only an exact entry, a null subtype does not match it and no wider entry exists, so
        // the result is a fit of level NONE rather than an absence; an empty list gives the same.
        assertThat(FormatFit.lookup(fits, new SourceFormat("national_id", null)).fit()).isEqualTo(SourceFit.Level.NONE);
        assertThat(FormatFit.lookup(List.of(), new SourceFormat("x", "y")).fit()).isEqualTo(SourceFit.Level.NONE);
    }
}
