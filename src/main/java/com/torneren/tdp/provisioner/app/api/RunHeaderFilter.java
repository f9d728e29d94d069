package com.torneren.tdp.provisioner.app.api;

import com.torneren.tdp.shared.metrics.Measure;
import com.torneren.tdp.shared.metrics.MetricRun;
import com.torneren.tdp.shared.metrics.MetricScope;
import com.torneren.tdp.shared.metrics.Metrics;
import com.torneren.tdp.shared.metrics.RunRef;
import com.torneren.tdp.shared.metrics.StepKey;
import com.torneren.tdp.shared.security.JwtIdentity;

import jakarta.servlet.FilterChain;
import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.time.Instant;
import java.util.Optional;
import java.util.Set;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.autoconfigure.condition.ConditionalOnWebApplication;
import org.springframework.boot.security.autoconfigure.web.servlet.SecurityFilterProperties;
import org.springframework.boot.web.servlet.FilterRegistrationBean;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Lazy;
import org.springframework.web.filter.OncePerRequestFilter;
import org.springframework.web.servlet.HandlerMapping;

/**
 * Reads the run header of requests from peer services only. Each such request
 * is recorded as a step of that run, keyed by method and route template,
 * never by paths with values in them.
 */
final class RunHeaderFilter extends OncePerRequestFilter {

  private final Metrics metrics;
  /**
   * Client names built by JwtIdentity.clients from the comma-separated property;
   * JwtIdentity.isService decides whether the principal is one of them.
   */
  private final Set<String> peerClients;

  RunHeaderFilter(Metrics metrics, Set<String> peerClients) {
    this.metrics = metrics;
    this.peerClients = peerClients;
  }

  @Override
  protected void doFilterInternal(HttpServletRequest request, HttpServletResponse response, FilterChain chain)
      throws ServletException, IOException {
    Optional<RunRef> root = RunRef.parse(request.getHeader("TDP-Run"));
    // A missing or unparsable header and a non-peer caller are treated alike: the request proceeds
    // unmeasured.
    if (root.isEmpty() || !JwtIdentity.isService(request.getUserPrincipal(), peerClients)) {
      chain.doFilter(request, response);
      return;
    }
    // orElseThrow cannot throw here, because the empty case returned above.
    MetricRun run = metrics.serve(root.orElseThrow());
    if (!run.recording()) {
      chain.doFilter(request, response);
      return;
    }
    Instant startedAt = Instant.now();
    long started = System.nanoTime();
    // Starts as true so that an exception from the chain, which skips the status check, is
    // recorded as a failure. A completed request counts as failed only at status 500 or above, so
    // 4xx answers are not failures.
    boolean failed = true;
    // try-with-resources closes the scope before the finally block runs, so recording happens
    // outside it.
    try (MetricScope.Scope ignored = MetricScope.enter(run)) {
      chain.doFilter(request, response);
      failed = response.getStatus() >= 500;
    } finally {
      // Spring MVC sets this attribute only when a handler mapping matched. Without it nothing is
      // recorded, so unmatched paths create no keys.
      Object pattern = request.getAttribute(HandlerMapping.BEST_MATCHING_PATTERN_ATTRIBUTE);
      if (pattern != null) {
        record(run, request.getMethod(), pattern.toString(), startedAt, System.nanoTime() - started, failed);
      }
    }
  }

  private static void record(MetricRun run, String method, String pattern, Instant at, long nanos, boolean failed) {
    // Checks the matched template itself, independent of the URL pattern the filter is registered
    // for.
    if (!pattern.startsWith("/api/v1/")) {
      return;
    }
    StepKey key;
    try {
      // For example, GET on a run's URL gives the part "GET /api/v1/runs/{runId}", so every run id
      // shares one key.
      key = StepKey.of("API", "REQUEST").part(method + " " + pattern);
    } catch (IllegalArgumentException invalidPattern) {
      // A pattern that breaks the key rules measures nothing.
      return;
    }
    run.record(key, new Measure(at, nanos, null, null, failed));
  }

  @Configuration(proxyBeanMethods = false)
  @ConditionalOnWebApplication(type = ConditionalOnWebApplication.Type.SERVLET)
  static class Registration {

    @Bean
    FilterRegistrationBean<RunHeaderFilter> runHeaderFilter(
        @Lazy Metrics metrics, SecurityFilterProperties security,
        @Value("${tdp.metrics.peer-clients:tdp-designer-jobs,tdp-provisioner-jobs}") String peerClients) {
      FilterRegistrationBean<RunHeaderFilter> bean =
          new FilterRegistrationBean<>(new RunHeaderFilter(metrics, JwtIdentity.clients(peerClients)));
      // Right after the security filter, so the principal read here is already set.
      bean.setOrder(security.getOrder() + 1);
      // Requests outside /api/v1/ never reach the filter.
      bean.addUrlPatterns("/api/v1/*");
      return bean;
    }
  }
}
