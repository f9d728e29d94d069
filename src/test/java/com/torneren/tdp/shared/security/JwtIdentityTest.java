/*
 * Tests how JwtIdentity turns a bearer token's claims into an authentication, and how the related
 * helpers behave: peer-service detection, the role hierarchy in TdpRoles and per-identity UUID
 * grants in ResourceGrants. Each test builds tokens from the shared base builder and checks only
 * returned values or thrown exceptions.
 */
package com.torneren.tdp.shared.security;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import java.util.List;
import java.util.Set;
import java.util.UUID;

import org.junit.jupiter.api.Test;
import org.springframework.security.authentication.TestingAuthenticationToken;
import org.springframework.security.core.GrantedAuthority;
import org.springframework.security.oauth2.jwt.Jwt;
import org.springframework.security.oauth2.server.resource.InvalidBearerTokenException;
import org.springframework.security.oauth2.server.resource.authentication.JwtAuthenticationToken;

class JwtIdentityTest {

    /**
     * Arguments are the claim holding roles, the claim holding the user name, and the client ids
     * whose tokens count as services.
     */
    private final JwtIdentity identity = new JwtIdentity("groups", "preferred_username", Set.of("tdp-jobs"));

    private static Jwt.Builder token() {
        // Base token with a fixed subject; each test adds the claims it needs.
        return Jwt.withTokenValue("t").header("alg", "none").subject("s-1");
    }

    @Test
    void userTokenBecomesUserWithKnownRolesOnly() {
        // An azp of "web" is not a job client, so the name comes from preferred_username as
        // "user:ana".
        var auth = identity.authentication(token().claim("preferred_username", "ana")
                .claim("groups", List.of("Operator", "Viewer", "Superuser", "ROLE_Admin")).claim("azp", "web").build());
        assertThat(auth).isInstanceOf(JwtAuthenticationToken.class);
        assertThat(auth.getName()).isEqualTo("user:ana");
        // Only roles the code knows get the ROLE_ prefix: "Superuser" is unknown and the already
        // prefixed "ROLE_Admin" is dropped, leaving two.
        assertThat(auth.getAuthorities()).extracting(GrantedAuthority::getAuthority)
                .containsExactlyInAnyOrder("ROLE_Operator", "ROLE_Viewer");
        // A single string is also accepted: "Editor, SqlAuthor Viewer" splits on commas and spaces
        // into three roles.
        assertThat(identity.authentication(token().claim("preferred_username", "bo")
                .claim("groups", "Editor, SqlAuthor Viewer").build()).getAuthorities())
                .extracting(GrantedAuthority::getAuthority)
                .containsExactlyInAnyOrder("ROLE_Editor", "ROLE_SqlAuthor", "ROLE_Viewer");
    }

    @Test
    void jobClientTokenBecomesServiceAndOthersNeedTheUserClaim() {
        // Either client_id or azp naming a listed job client yields a service identity.
        assertThat(identity.identity(token().claim("client_id", "tdp-jobs").build())).isEqualTo("service:tdp-jobs");
        assertThat(identity.identity(token().claim("azp", "tdp-jobs").build())).isEqualTo("service:tdp-jobs");
        assertThat(identity.identity(token().claim("azp", "web").claim("preferred_username", "ana").build()))
                .isEqualTo("user:ana");
        // A non-job client without the user-name claim cannot be named, so it is rejected as an
        // invalid bearer token.
        assertThatThrownBy(() -> identity.identity(token().claim("azp", "other").build()))
                .isInstanceOf(InvalidBearerTokenException.class);
    }

    @Test
    void peerServiceIsAJwtOfAListedClient() {
        // Blank entries and surrounding spaces are dropped, so this input yields exactly two ids.
        Set<String> peers = JwtIdentity.clients(" tdp-designer-jobs, ,tdp-provisioner-jobs ");
        assertThat(peers).containsExactlyInAnyOrder("tdp-designer-jobs", "tdp-provisioner-jobs");
        var peer = new JwtAuthenticationToken(token().claim("azp", "tdp-designer-jobs").build(), List.of(), "x");
        var user = new JwtAuthenticationToken(token().claim("azp", "web").build(), List.of(), "x");
        assertThat(JwtIdentity.isService(peer, peers)).isTrue();
        assertThat(JwtIdentity.isService(user, peers)).isFalse();
        assertThat(JwtIdentity.isService(null, peers)).isFalse();
        // Not a JwtAuthenticationToken, so false even though its name matches a listed client.
        assertThat(JwtIdentity.isService(new TestingAuthenticationToken("tdp-designer-jobs", null), peers)).isFalse();
    }

    @Test
    void rolesFollowTheHierarchy() {
        var admin = new TestingAuthenticationToken("a", null, "ROLE_Admin");
        var operator = new TestingAuthenticationToken("o", null, "ROLE_Operator");
        // Admin includes ValueReader and Viewer but not Operator; Operator includes Viewer but not
        // ValueReader.
        assertThat(TdpRoles.has(admin, "ValueReader")).isTrue();
        assertThat(TdpRoles.has(admin, "Viewer")).isTrue();
        assertThat(TdpRoles.has(admin, "Operator")).isFalse();
        assertThat(TdpRoles.has(operator, "ValueReader")).isFalse();
        assertThat(TdpRoles.has(operator, "Viewer")).isTrue();
        assertThat(TdpRoles.has(null, "Viewer")).isFalse();
    }

    @Test
    void grantsAllowOnlyWhatTheyList() {
        UUID a = UUID.randomUUID();
        UUID b = UUID.randomUUID();
        // Entries are separated by semicolons, each an identity, "=", then comma-separated UUIDs.
        var grants = new ResourceGrants("user:ana=" + a + "," + b + "; user:bo=" + a);
        assertThat(grants.allows("user:ana", b)).isTrue();
        assertThat(grants.allows("user:bo", b)).isFalse();
        assertThat(grants.allows("user:cy", a)).isFalse();
        // An empty spec allows everyone; once entries exist, unlisted identities get nothing.
        assertThat(new ResourceGrants("").allows("user:cy", a)).isTrue();
        // A non-UUID value or an entry without "=" throws IllegalArgumentException.
        assertThatThrownBy(() -> new ResourceGrants("user:ana=nope")).isInstanceOf(IllegalArgumentException.class);
        assertThatThrownBy(() -> new ResourceGrants(a.toString())).isInstanceOf(IllegalArgumentException.class);
    }
}
