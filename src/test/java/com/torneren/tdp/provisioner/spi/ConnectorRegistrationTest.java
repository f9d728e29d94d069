package com.torneren.tdp.provisioner.spi;

import org.junit.jupiter.api.Test;

import java.util.ServiceLoader;

import static org.assertj.core.api.Assertions.assertThat;

class ConnectorRegistrationTest {

    /** Each concrete connector is registered, and each can be made as ServiceLoader makes it. */
    @Test
    void everyConcreteConnectorIsRegistered() {
        var engines = ServiceLoader.load(Connector.class).stream()
                .map(provider -> provider.get().engine()).toList();
        assertThat(engines).containsExactlyInAnyOrder("mariadb", "mysql", "oracle", "postgresql", "sqlserver");
    }
}
