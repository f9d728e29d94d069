/*
 * Tests the built-in masking catalog. Algorithms are found by code and version, then bound to a
 * column description, parameters and a masking key to give maskers, which transform one value at a
 * time and can read other columns of the source row. Checks cover a FAKE_ algorithm for each
 * generator format, deterministic masking of a whole row under one key, FF1_INTEGER acting as a
 * permutation within its range, HASH output depending on the key, and binding refusing an unknown
 * version, a missing key or parameters that do not fit the column.
 */
package com.torneren.tdp.provisioner.core.masking;

import com.torneren.tdp.dbmodel.types.ValueType;
import org.junit.jupiter.api.Test;

import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.time.temporal.ChronoUnit;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

class AlgorithmCatalogTest {

    private static final AlgorithmCatalog CATALOG = AlgorithmCatalog.builtIn();
    private static final MaskingKey KEY = key("first key material, 32 bytes ok");

    /**
     * The fourth ColumnContext value bounds text length. The refusal test below uses 10, which a
     * 3-character prefix plus an 8-character hash would exceed.
     */
    private static final ColumnContext ID = new ColumnContext("id", ValueType.INTEGER, false, null, 10, 0);
    private static final ColumnContext NAME = new ColumnContext("name", ValueType.TEXT, true, 40, null, null);
    private static final ColumnContext BORN = new ColumnContext("born", ValueType.DATE, true, null, null, null);
    private static final ColumnContext NOTE = new ColumnContext("note", ValueType.TEXT, true, null, null, null);

    private static MaskingKey key(String material) {
        return new MaskingKey(UUID.randomUUID(), "test", 1, material.getBytes(StandardCharsets.UTF_8));
    }

    private static Masker masker(String code, ColumnContext column, Map<String, Object> parameters, MaskingKey key) {
        // Looks up version 1 of the code and fails the test if it is absent, then binds it.
        // Binding itself can throw MaskingException.
        return CATALOG.find(code, 1).orElseThrow().bind(column, parameters, key);
    }

    /** Masks every column of the row with its masker, reading other columns from the source row. */
    private static Map<String, Object> mask(Map<String, Masker> maskers, Map<String, Object> row) {
        // LinkedHashMap keeps the source row's column order. row::get gives each masker the
        // unmasked source values, which DATE_SHIFT reads through keyColumn.
        Map<String, Object> out = new LinkedHashMap<>();
        // Every column in the row needs an entry in maskers, since the lookup result is called
        // directly.
        row.forEach((column, value) -> out.put(column, maskers.get(column).mask(value, row::get)));
        return out;
    }

    @Test
    void listsOneFakeAlgorithmPerGeneratorFormat() {
        var codes = CATALOG.all().stream().map(MaskingAlgorithm::code).toList();
        // Each generator format maps to an algorithm code by prefixing FAKE_ to its type code. The
        // format list must be non-empty and free of duplicates so that containsAll is a real
        // check.
        var formats = com.torneren.tdp.data.generation.BuiltInGenerators.formats().stream()
                .map(generator -> "FAKE_" + generator.definition().typeCode()).toList();
        assertThat(formats).isNotEmpty().doesNotHaveDuplicates();
        assertThat(codes).containsAll(formats).contains("KEEP", "FF1_INTEGER", "FAKE_FIRST_NAME", "DATA_CITY");
    }

    @Test
    void masksARowThroughTheCatalogsAlgorithms() {
        Map<String, Masker> maskers = Map.of(
                "id", masker("FF1_INTEGER", ID, Map.of("min", 1, "max", 1000), KEY),
                "name", masker("HASH", NAME, Map.of("length", 16, "prefix", "h-"), KEY),
                "born", masker("DATE_SHIFT", BORN, Map.of("maxDays", 10, "keyColumn", "id"), KEY),
                "note", masker("NULL", NOTE, Map.of(), KEY),
                "group", masker("KEEP", NOTE, Map.of(), KEY));
        Map<String, Object> row = new LinkedHashMap<>();
        row.put("id", 7L);
        row.put("name", "Anna Muster");
        row.put("born", LocalDate.of(1980, 5, 17));
        row.put("note", "private");
        row.put("group", "A");

        Map<String, Object> masked = mask(maskers, row);

        // With a range of 1 to 1000, values up to 500 form the lower half, and the range test
        // below shows lower-half inputs stay in the lower half, so 7 maps into 1..500.
        assertThat((Long) masked.get("id")).isBetween(1L, 500L);
        // HASH with length 16 emits 16 lowercase hex characters after the prefix.
        assertThat((String) masked.get("name")).matches("h-[0-9a-f]{16}");
        long shift = ChronoUnit.DAYS.between((LocalDate) row.get("born"), (LocalDate) masked.get("born"));
        // The shift is between 1 and 10 days in either direction and is never zero.
        assertThat(Math.abs(shift)).isBetween(1L, 10L);
        assertThat(masked.get("note")).isNull();
        assertThat(masked.get("group")).isEqualTo("A");
        // The same row and key mask to the same values.
        assertThat(mask(maskers, row)).isEqualTo(masked);
        // Another date under the same key column shifts by the same days.
        row.put("born", LocalDate.of(2001, 1, 1));
        // The shift is driven by the id read through keyColumn rather than by the date, so a
        // different date with id 7 moves by the same number of days.
        assertThat(ChronoUnit.DAYS.between(LocalDate.of(2001, 1, 1), (LocalDate) mask(maskers, row).get("born")))
                .isEqualTo(shift);
    }

    @Test
    void keyedAlgorithmsAreUniqueWhereTheyPromiseAndDependOnTheKey() {
        // Range 1 to 200, so inputs 1 to 100 are its lower half and must map within it.
        Masker range = masker("FF1_INTEGER", ID, Map.of("min", 1, "max", 200), KEY);
        Set<Object> outputs = new HashSet<>();
        for (long v = 1; v <= 100; v++) {
            // RowValues.NONE provides no other columns, which FF1_INTEGER does not need.
            Object out = range.mask(v, RowValues.NONE);
            assertThat((Long) out).isBetween(1L, 100L);
            outputs.add(out);
        }
        // A permutation of the lower half: no two inputs merge.
        assertThat(outputs).hasSize(100);
        // 150 lies within min and max but above the lower half, and the masker refuses it rather
        // than mapping it.
        assertThatThrownBy(() -> range.mask(150L, RowValues.NONE))
                .isInstanceOfSatisfying(MaskingException.class,
                        e -> assertThat(e.reason()).isEqualTo(MaskingException.Reason.VALUE_NOT_MASKABLE));

        // The same algorithm and parameters with different key material must give different output
        // for the same input.
        Masker first = masker("HASH", NOTE, Map.of(), KEY);
        Masker second = masker("HASH", NOTE, Map.of(), key("another key material, 32 bytes!"));
        assertThat(first.mask("x", RowValues.NONE)).isNotEqualTo(second.mask("x", RowValues.NONE));
    }

    @Test
    void refusesWhatItCannotBind() {
        // An unknown version gives an empty result rather than an exception.
        assertThat(CATALOG.find("HASH", 99)).isEmpty();
        // HASH requires a key, so binding with null fails with KEY_MISSING at bind time, before
        // any value is seen.
        assertThatThrownBy(() -> masker("HASH", NOTE, Map.of(), null))
                .isInstanceOfSatisfying(MaskingException.class,
                        e -> assertThat(e.reason()).isEqualTo(MaskingException.Reason.KEY_MISSING));
        // A prefix and hash that do not fit the column fail before any value is read.
        assertThatThrownBy(() -> masker("HASH", new ColumnContext("code", ValueType.TEXT, true, 10, null, null),
                Map.of("length", 8, "prefix", "abc"), KEY))
                .isInstanceOfSatisfying(MaskingException.class,
                        e -> assertThat(e.reason()).isEqualTo(MaskingException.Reason.INVALID_PARAMETER));
    }
}
