/*
 * Declares the Spring beans the provisioner service is built on and binds ProvisionerSettings and
 * MaskingCheckSettings from configuration. These beans are a task executor, a UTC clock, the
 * built-in algorithm catalog, the secret file reader, the JDBC databases, and sources for table
 * structure and plan versions. Beans marked ConditionalOnMissingBean step aside when the context
 * already holds a bean of that type. The structure and plan version sources are chosen once at
 * start-up, from the indexer and designer peer settings.
 */
package com.torneren.tdp.provisioner.app.service;

import com.torneren.tdp.jdbc.PasswordSeal;
import com.torneren.tdp.provisioner.contracts.Clients;
import com.torneren.tdp.provisioner.contracts.DesignerPlanVersionSource;
import com.torneren.tdp.provisioner.contracts.IndexerStructureSource;
import com.torneren.tdp.provisioner.core.masking.AlgorithmCatalog;
import com.torneren.tdp.provisioner.core.ports.PlanVersionSource;
import com.torneren.tdp.provisioner.core.ports.SourceException;
import com.torneren.tdp.provisioner.core.ports.StructureSource;

import jakarta.persistence.EntityManagerFactory;

import java.time.Clock;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.autoconfigure.condition.ConditionalOnMissingBean;
import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.boot.task.ThreadPoolTaskExecutorBuilder;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.scheduling.concurrent.ThreadPoolTaskExecutor;

/**
 * Application wiring: the executor, the clock, the algorithm catalog, secret files, databases and
 * the peer-backed structure and plan version sources.
 */
@Configuration
@EnableConfigurationProperties({ProvisionerSettings.class, MaskingCheckSettings.class})
public class AppConfiguration {
  @Bean
  ThreadPoolTaskExecutor applicationTaskExecutor(
      ThreadPoolTaskExecutorBuilder builder, EntityManagerFactory entityManagerFactory) {
    // The pool's sizes and naming come from whatever Spring Boot has configured on the injected
    // builder.
    return builder.build();
  }

  @Bean
  @ConditionalOnMissingBean
  Clock clock() {
    // Used unless another Clock bean is defined, so time-dependent code reads UTC instants by
    // default.
    return Clock.systemUTC();
  }

  @Bean
  AlgorithmCatalog algorithmCatalog() {
    return AlgorithmCatalog.builtIn();
  }

  @Bean
  SecretFiles secretFiles(
      @Value("${tdp.secrets.directory:}") String directory,
      @Value("${tdp.secrets.password-key:}") String passwordKey) {
    // A blank or unset tdp.secrets.password-key yields no PasswordSeal, and SecretFiles receives
    // null in its place.
    return new SecretFiles(directory, passwordKey.isBlank() ? null : new PasswordSeal(passwordKey));
  }

  @Bean
  @ConditionalOnMissingBean
  Databases databases(SecretFiles secrets) {
    return new JdbcDatabases(secrets);
  }

  /** Without the indexer, column choice fails clearly instead of breaking at start-up. */
  @Bean
  @ConditionalOnMissingBean
  StructureSource structureSource(ProvisionerSettings settings, PeerTokens tokens) {
    ProvisionerSettings.Peer peer = settings.indexer();
    // A configured indexer gets a client built from its URL, the shared PeerTokens and its own
    // timeout.
    if (peer.configured()) {
      return new IndexerStructureSource(Clients.indexer(peer.url(), tokens, peer.timeout()));
    }
    // The lambda implements the interface's abstract method by always throwing, so the failure
    // surfaces as a SourceException code when structure is requested.
    return (content) -> {
      throw new SourceException("INDEXER_NOT_CONFIGURED", "Set tdp.indexer.url to read the indexer structure");
    };
  }

  /** Without the designer, reading a plan version fails outright. */
  @Bean
  @ConditionalOnMissingBean
  PlanVersionSource planVersionSource(ProvisionerSettings settings, PeerTokens tokens) {
    ProvisionerSettings.Peer peer = settings.designer();
    // Built the same way as the indexer client, from the designer peer's URL, tokens and timeout.
    if (peer.configured()) {
      return new DesignerPlanVersionSource(
          DesignerPlanVersionSource.client(peer.url(), tokens, peer.timeout()));
    }
    return (id) -> {
      throw new SourceException("DESIGNER_NOT_CONFIGURED", "Set tdp.designer.url to read plan versions");
    };
  }
}
