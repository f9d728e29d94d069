package com.torneren.tdp.shared.security;

import java.security.Principal;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Stream;

import org.springframework.security.authentication.AbstractAuthenticationToken;
import org.springframework.security.core.GrantedAuthority;
import org.springframework.security.core.authority.SimpleGrantedAuthority;
import org.springframework.security.oauth2.jwt.Jwt;
import org.springframework.security.oauth2.server.resource.InvalidBearerTokenException;
import org.springframework.security.oauth2.server.resource.authentication.JwtAuthenticationToken;

/**
 * Who a JWT speaks for. A token issued to one of the job clients (its {@code client_id}, else its
 * {@code azp} claim) is the service {@code service:<client>}; any other token is the user
 * {@code user:<user claim>}. The roles claim holds a list of role names or one string of names
 * separated by spaces or commas; only the roles of {@link TdpRoles} become {@code ROLE_}
 * authorities.
 */
public final class JwtIdentity {

    private final String rolesClaim;
    private final String userClaim;
    private final Set<String> jobClients;

    public JwtIdentity(String rolesClaim, String userClaim, Set<String> jobClients) {
        this.rolesClaim = rolesClaim;
        this.userClaim = userClaim;
        this.jobClients = Set.copyOf(jobClients);
    }

    /** The authentication of a token, named by its identity. */
    public AbstractAuthenticationToken authentication(Jwt jwt) {
        return new JwtAuthenticationToken(jwt, roles(jwt), identity(jwt));
    }

    /**
     * {@code service:<client>} or {@code user:<id>}.
     *
     * @throws InvalidBearerTokenException when a user token has no user claim
     */
    public String identity(Jwt jwt) {
        String client = client(jwt);
        if (client != null && jobClients.contains(client)) {
            return "service:" + client;
        }
        String user = jwt.getClaimAsString(userClaim);
        if (user == null || user.isBlank()) {
            throw new InvalidBearerTokenException("The token names no user");
        }
        return "user:" + user;
    }

    /** The client names of a comma-separated list; blanks are dropped. */
    public static Set<String> clients(String csv) {
        if (csv == null) {
            return Set.of();
        }
        return Set.copyOf(Arrays.stream(csv.split(",")).map(String::strip).filter(s -> !s.isEmpty()).toList());
    }

    /** Whether the principal is a JWT issued to one of these clients. */
    public static boolean isService(Principal principal, Set<String> clients) {
        if (!(principal instanceof JwtAuthenticationToken token)) {
            return false;
        }
        String client = client(token.getToken());
        return client != null && clients.contains(client);
    }

    private static String client(Jwt jwt) {
        String client = jwt.getClaimAsString("client_id");
        return client != null ? client : jwt.getClaimAsString("azp");
    }

    private List<GrantedAuthority> roles(Jwt jwt) {
        Object claim = jwt.getClaim(rolesClaim);
        Stream<String> names = switch (claim) {
            case null -> Stream.empty();
            case String s -> Arrays.stream(s.split("[\\s,]+"));
            case Collection<?> c -> c.stream().filter(String.class::isInstance).map(String.class::cast);
            default -> Stream.empty();
        };
        Set<String> roles = new LinkedHashSet<>();
        names.map(String::strip).filter(TdpRoles.ALL::contains).forEach(roles::add);
        return roles.stream().<GrantedAuthority>map(r -> new SimpleGrantedAuthority("ROLE_" + r)).toList();
    }
}
