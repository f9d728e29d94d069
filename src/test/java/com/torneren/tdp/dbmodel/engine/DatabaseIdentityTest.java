/*
 * Covers how a database identity is built and printed: the text form joins engine and value with a
 * colon, per-engine factories build the value from catalog ids, and engine lookup rejects unknown
 * names.
 */
package com.torneren.tdp.dbmodel.engine;

import org.junit.jupiter.api.Test;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

class DatabaseIdentityTest {

    @Test
    void textFormIsEngineColonValue() {
        DatabaseIdentity identity = new DatabaseIdentity("postgresql", "db1:x");
        assertThat(identity).hasToString("postgresql:db1:x");
        assertThat(identity.exact()).isTrue();
        String text = identity.toString();
        int colon = text.indexOf(':');
        // Splitting at the first colon recovers the engine even though the value itself contains a
        // colon, so the text form round-trips.
        assertThat(new DatabaseIdentity(text.substring(0, colon), text.substring(colon + 1))).isEqualTo(identity);
    }

    @Test
    void factoriesFallBackToInexactNames() {
        assertThat(DatabaseIdentity.postgresql("7123", "16384", "shop")).hasToString("postgresql:7123/16384");
        // With a null first argument, the value falls back to the second and third arguments
        // joined by a slash, and the identity is marked inexact.
        DatabaseIdentity noCluster = DatabaseIdentity.postgresql(null, "16384", "shop");
        assertThat(noCluster.exact()).isFalse();
        assertThat(noCluster.value()).isEqualTo("16384/shop");
        assertThat(DatabaseIdentity.oracle("42", "ORCL", "77")).hasToString("oracle:42/77");
        assertThat(DatabaseIdentity.oracle("42", "ORCL", "42")).hasToString("oracle:42");
        assertThat(DatabaseIdentity.oracle(null, "ORCL", null).exact()).isFalse();
        // The argument is lower-cased, and null or blank input yields null rather than an
        // identity.
        assertThat(DatabaseIdentity.mysql("3E11FA47-71CA-11E1-9E33-C80AA9429562"))
                .hasToString("mysql:3e11fa47-71ca-11e1-9e33-c80aa9429562");
        assertThat(DatabaseIdentity.mysql(null)).isNull();
        assertThat(DatabaseIdentity.mariadb(" ")).isNull();
    }

    @Test
    void unknownEnginesHaveNoModel() {
        assertThat(EngineModels.find("db2")).isEmpty();
        assertThat(EngineModels.find(null)).isEmpty();
        assertThatThrownBy(() -> EngineModels.of("db2")).isInstanceOf(IllegalArgumentException.class);
    }
}
