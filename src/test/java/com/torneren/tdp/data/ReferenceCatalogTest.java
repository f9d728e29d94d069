/*
 * Checks the bundled reference catalogue: how CatalogKeys folds spellings into one key, that
 * lookup returns every entry under a key within one category only, and that select applies the
 * script, label-language and length filters of a CatalogQuery.
 */
package com.torneren.tdp.data;

import org.junit.jupiter.api.Test;

import java.util.Set;

import static org.assertj.core.api.Assertions.assertThat;

class ReferenceCatalogTest {

    private final ReferenceCatalog catalog = ReferenceCatalog.bundled();

    @Test
    void keysFoldCaseMarksAndSpaces() {
        // U+0308 is a combining diaeresis, so ZU followed by it spells the same as Zürich; case,
        // the mark and the outer spaces all fold away to zurich.
        assertThat(CatalogKeys.key(" ZU\u0308RICH ")).isEqualTo(CatalogKeys.key("Zürich")).isEqualTo("zurich");
        // ß folds to ss and the double space collapses to one.
        assertThat(CatalogKeys.key("Grosse  Strasse")).isEqualTo(CatalogKeys.key("Große Straße"));
        assertThat(CatalogKeys.key("Bern")).isNotEqualTo(CatalogKeys.key("Berne"));
    }

    @Test
    void lookupFindsEveryEntryWithTheKey() {
        assertThat(catalog.lookup(DataCategory.CITY, "ZURICH"))
                .extracting(ReferenceCatalog.Entry::labelLanguage).containsExactlyInAnyOrder("de", "fr");
        assertThat(catalog.lookup(DataCategory.STREET, "Zürich")).isEmpty();
    }

    @Test
    void queryFiltersAttributesAndLength() {
        // The fourth set filters by script and admits entries whose script is Cyrl although it is
        // given as cyrl; 5 caps the value length in characters.
        var cyrillic = new CatalogQuery(DataCategory.CITY, Set.of(), Set.of(), Set.of("cyrl"), Set.of(), 5);
        assertThat(catalog.select(DataCategory.CITY, cyrillic)).isNotEmpty().allSatisfy(e -> {
            assertThat(e.script()).isEqualTo("Cyrl");
            assertThat(e.value().length()).isLessThanOrEqualTo(5);
        });
        // Names carry no label language, so a label language filter admits none of them.
        var labelled = new CatalogQuery(DataCategory.FIRST_NAME, Set.of(), Set.of(), Set.of(), Set.of("de"), 99);
        assertThat(catalog.select(DataCategory.FIRST_NAME, labelled)).isEmpty();
    }
}
