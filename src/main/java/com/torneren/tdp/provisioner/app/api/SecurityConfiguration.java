/*
 * Configures stateless JWT bearer authentication and the role each API path needs. JwtIdentity
 * turns each token's claims into an authentication; converter builds it from three properties. The
 * role hierarchy from TdpRoles is published as a bean, so role checks follow it. The static
 * helpers expose the same JwtIdentity operations as plain methods.
 */
package com.torneren.tdp.provisioner.app.api;

import com.torneren.tdp.shared.security.JwtIdentity;
import com.torneren.tdp.shared.security.TdpRoles;

import jakarta.servlet.DispatcherType;

import java.util.Set;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.autoconfigure.condition.ConditionalOnWebApplication;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.core.convert.converter.Converter;
import org.springframework.http.HttpMethod;
import org.springframework.security.access.hierarchicalroles.RoleHierarchy;
import org.springframework.security.authentication.AbstractAuthenticationToken;
import org.springframework.security.config.annotation.web.builders.HttpSecurity;
import org.springframework.security.config.http.SessionCreationPolicy;
import org.springframework.security.oauth2.jwt.Jwt;
import org.springframework.security.web.SecurityFilterChain;

/**
 * OAuth2 resource server with JWT bearer tokens. Authorities are read from
 * the configured roles claim. Every endpoint is listed in the matrix below;
 * anything not listed is denied.
 */
@Configuration(proxyBeanMethods = false)
@ConditionalOnWebApplication
class SecurityConfiguration {

    /**
     * Static, so the container can create it without first instantiating this configuration class.
     * hasRole checks then follow the inheritance TdpRoles.hierarchy defines.
     */
    @Bean
    static RoleHierarchy roleHierarchy() {
        return TdpRoles.hierarchy();
    }

    /**
     * Builds one JwtIdentity for the configured claims and job clients and returns its
     * authentication method as the converter, so every token is converted with the same settings.
     */
    static Converter<Jwt, AbstractAuthenticationToken> converter(
            String rolesClaim, String userClaim, Set<String> jobClients) {
        var identity = new JwtIdentity(rolesClaim, userClaim, jobClients);
        return identity::authentication;
    }

    /**
     * Resolves the caller's identity string from a token, using the given user claim and job
     * client set.
     */
    static String identity(Jwt jwt, String userClaim, Set<String> jobClients) {
        return new JwtIdentity("roles", userClaim, jobClients).identity(jwt);
    }

    /**
     * Turns the comma-separated job-clients property into a set; the property defaults to an empty
     * string.
     */
    static Set<String> clients(String csv) {
        return JwtIdentity.clients(csv);
    }

    /**
     * Defaults: roles come from the roles claim, the user from sub, and there are no job clients.
     */
    @Bean
    SecurityFilterChain api(HttpSecurity http,
                            @Value("${tdp.security.roles-claim:roles}") String rolesClaim,
                            @Value("${tdp.security.user-claim:sub}") String userClaim,
                            @Value("${tdp.security.job-clients:}") String jobClients) throws Exception {
        return http
                .csrf(c -> c.disable()) // Bearer tokens, not cookies
                .sessionManagement(s -> s.sessionCreationPolicy(SessionCreationPolicy.STATELESS))
                .authorizeHttpRequests(a -> a
                        .dispatcherTypeMatchers(DispatcherType.ERROR).permitAll() // error forward re-enters authorization
                        .requestMatchers("/openapi.yaml", "/actuator/health",
                                "/actuator/health/**").permitAll()
                        // Public: the keys that verify run evidence signatures.
                        .requestMatchers(HttpMethod.GET, "/api/v1/evidence-keys").permitAll()
                        // ValueReader: reads values from source rows.
                        .requestMatchers(HttpMethod.POST, "/api/v1/masked-previews",
                                "/api/v1/treatment-previews", "/api/v1/stored-treatment-previews",
                                "/api/v1/column-samples")
                        .hasRole("ValueReader")
                        // SqlAuthor: the caller's SQL runs against the source.
                        .requestMatchers(HttpMethod.POST, "/api/v1/subset-filter-checks")
                        .hasRole("SqlAuthor")
                        .requestMatchers(HttpMethod.POST, "/api/v1/draft-dry-runs")
                        .hasAnyRole("Editor", "SqlAuthor")
                        // An Approver may start only a run that matches a test request (RunsController).
                        .requestMatchers(HttpMethod.POST, "/api/v1/runs").hasAnyRole("Operator", "Approver")
                        .requestMatchers(HttpMethod.POST, "/api/v1/runs/*/cancel",
                                // Changes nothing, but reads source and target definitions.
                                "/api/v1/target-tables/preview",
                                "/api/v1/runs/*/schema-confirmation",
                                "/api/v1/connections/*/restores/apply")
                        .hasRole("Operator")
                        // The value-read log.
                        .requestMatchers(HttpMethod.GET, "/api/v1/value-reads")
                        .hasAnyRole("Admin", "Auditor")
                        .requestMatchers(HttpMethod.POST, "/api/v1/connections",
                                "/api/v1/connections/probe", "/api/v1/connections/*/probe",
                                "/api/v1/connections/*/restores/discard",
                                "/api/v1/masking-keys",
                                "/api/v1/masking-keys/*/retire")
                        .hasRole("Admin")
                        .requestMatchers(HttpMethod.PATCH, "/api/v1/connections/*")
                        .hasRole("Admin")
                        .requestMatchers(HttpMethod.DELETE, "/api/v1/connections/*")
                        .hasRole("Admin")
                        .requestMatchers(HttpMethod.POST, "/api/v1/rule-checks",
                                "/api/v1/synthetic-treatment-previews")
                        .hasRole("Viewer")
                        .requestMatchers(HttpMethod.GET, "/api/v1/**").hasRole("Viewer")
                        .requestMatchers("/actuator/**").hasRole("Admin")
                        .anyRequest().denyAll())
                .oauth2ResourceServer(o -> o.jwt(j -> j.jwtAuthenticationConverter(
                        converter(rolesClaim, userClaim, clients(jobClients)))))
                .build();
    }
}
