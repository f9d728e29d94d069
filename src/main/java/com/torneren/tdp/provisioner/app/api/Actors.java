/*
 * Turns the authentication held in Spring Security's thread-bound context into the Actor that
 * service operations record, so it must run on the request thread after JWT authentication has
 * completed.
 */
package com.torneren.tdp.provisioner.app.api;

import com.torneren.tdp.provisioner.app.store.Actor;

import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.security.oauth2.jwt.Jwt;
import org.springframework.security.oauth2.server.resource.authentication.JwtAuthenticationToken;

/** The request user behind each service operation, from the JWT: its name and issuer. */
final class Actors {

    private Actors() {
    }

    static Actor current() {
        if (SecurityContextHolder.getContext().getAuthentication()
                instanceof JwtAuthenticationToken token) {
            final Jwt jwt = token.getToken();
            // A token without an issuer claim gives an Actor with a null issuer.
            return new Actor(token.getName(),
                    jwt.getIssuer() == null ? null : jwt.getIssuer().toString());
        }
        // Absent or non-JWT authentication ends the call here.
        throw new IllegalStateException("The request has no signed-in user");
    }
}
