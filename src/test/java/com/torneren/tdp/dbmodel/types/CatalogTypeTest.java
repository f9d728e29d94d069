/*
 * Checks CatalogType relations: the Oracle URI supertype accepts its subtypes but not unrelated
 * types, subtypes do not accept siblings, and the subtype, locator and reference flags are set
 * only where asserted.
 */
package com.torneren.tdp.dbmodel.types;

import org.junit.jupiter.api.Test;

import static org.assertj.core.api.Assertions.assertThat;

class CatalogTypeTest {

    @Test
    void uriSupertypeAcceptsItsSubtypesOnly() {
        assertThat(CatalogType.ORACLE_URITYPE.accepts(CatalogType.ORACLE_DBURITYPE)).isTrue();
        assertThat(CatalogType.ORACLE_URITYPE.accepts(CatalogType.ORACLE_ROWID)).isFalse();
        assertThat(CatalogType.ORACLE_DBURITYPE.accepts(CatalogType.ORACLE_HTTPURITYPE)).isFalse();
        // The supertype is not itself flagged as a URI subtype. REGCLASS counts as a reference
        // while OID does not.
        assertThat(CatalogType.ORACLE_URITYPE.oracleUriSubtype()).isFalse();
        assertThat(CatalogType.ORACLE_REF.oracleLocator()).isFalse();
        assertThat(CatalogType.REGCLASS.reference()).isTrue();
        assertThat(CatalogType.OID.reference()).isFalse();
    }
}
