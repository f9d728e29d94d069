/*
 * Supplies the bearer token for calls to peer services. A request running with a JWT
 * authentication forwards that raw token. Any other call gets a client-credentials token from an
 * authorized-client manager built at construction from the optional OAuth2 client beans. If those
 * beans are absent, the manager stays null and background calls fail with a SourceException
 * instead of calling out.
 */
package com.torneren.tdp.provisioner.app.service;

import com.torneren.tdp.oauth2client.PrivateKeyJwt;
import com.torneren.tdp.provisioner.core.ports.SourceException;

import java.util.function.Supplier;

import org.springframework.beans.factory.ObjectProvider;
import org.springframework.core.env.Environment;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.security.oauth2.client.AuthorizedClientServiceOAuth2AuthorizedClientManager;
import org.springframework.security.oauth2.client.OAuth2AuthorizeRequest;
import org.springframework.security.oauth2.client.OAuth2AuthorizedClientProviderBuilder;
import org.springframework.security.oauth2.client.OAuth2AuthorizedClientService;
import org.springframework.security.oauth2.client.endpoint.RestClientClientCredentialsTokenResponseClient;
import org.springframework.security.oauth2.client.registration.ClientRegistrationRepository;
import org.springframework.security.oauth2.server.resource.authentication.JwtAuthenticationToken;
import org.springframework.stereotype.Component;

/**
 * User calls forward the caller's JWT; background calls use a client-credentials
 * token of the tdp-jobs client registration.
 */
@Component
public class PeerTokens implements Supplier<String> {

    /**
     * Registration id used for background authorization; a client registration with this id must
     * exist for background calls to succeed.
     */
    static final String JOB_CLIENT = "tdp-jobs";

    /**
     * Null when OAuth2 client support is not configured; get checks this before any background
     * call.
     */
    private final AuthorizedClientServiceOAuth2AuthorizedClientManager jobs;

    PeerTokens(ObjectProvider<ClientRegistrationRepository> registrations,
               ObjectProvider<OAuth2AuthorizedClientService> clients,
               Environment environment) {
        var repository = registrations.getIfAvailable();
        var service = clients.getIfAvailable();
        // Both beans are needed; getIfAvailable returns null for an undefined bean, so missing
        // client configuration does not stop startup.
        jobs = repository == null || service == null
                ? null
                : new AuthorizedClientServiceOAuth2AuthorizedClientManager(repository, service);
        if (jobs != null) {
            var tokens = new RestClientClientCredentialsTokenResponseClient();
            // Private-key JWT client authentication when a job key is configured.
            if (environment.containsProperty("tdp.jobs.private-key")) {
                tokens.addParametersConverter(PrivateKeyJwt.jobConverter(environment));
            }
            // Limits the manager to the client-credentials grant, using the token client set up
            // above, including the optional private-key JWT parameters.
            jobs.setAuthorizedClientProvider(OAuth2AuthorizedClientProviderBuilder.builder()
                    .clientCredentials(client -> client.accessTokenResponseClient(tokens))
                    .build());
        }
    }

    @Override
    public String get() {
        // User-initiated requests reuse the caller's token as it is; no exchange or refresh
        // happens here.
        if (SecurityContextHolder.getContext().getAuthentication()
                instanceof JwtAuthenticationToken caller) {
            return caller.getToken().getTokenValue();
        }
        if (jobs == null) {
            throw new SourceException("JOB_CLIENT_NOT_CONFIGURED",
                    "Configure the tdp-jobs client registration for background calls");
        }
        try {
            // The fixed principal name means every background call maps to the same stored
            // authorized client, which the manager can reuse until it needs a new token.
            var client = jobs.authorize(OAuth2AuthorizeRequest
                    .withClientRegistrationId(JOB_CLIENT)
                    .principal("tdp-provisioner")
                    .build());
            if (client == null) {
                throw new IllegalStateException("No job client token");
            }
            return client.getAccessToken().getTokenValue();
        } catch (RuntimeException e) {
            throw new SourceException(
                    "JOB_TOKEN_UNAVAILABLE", "The job client could not get an access token");
        }
    }
}
