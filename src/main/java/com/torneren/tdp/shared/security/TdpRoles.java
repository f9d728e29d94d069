package com.torneren.tdp.shared.security;

import java.util.List;
import java.util.Set;

import org.springframework.security.access.hierarchicalroles.RoleHierarchy;
import org.springframework.security.access.hierarchicalroles.RoleHierarchyImpl;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.GrantedAuthority;

/**
 * The roles of the TDP services and how they include each other. Every role includes Viewer;
 * Admin also includes ValueReader, while Operator does not read source values.
 */
public final class TdpRoles {

    public static final String VIEWER = "Viewer";
    public static final String EDITOR = "Editor";
    public static final String SQL_AUTHOR = "SqlAuthor";
    public static final String OPERATOR = "Operator";
    public static final String APPROVER = "Approver";
    public static final String VALUE_READER = "ValueReader";
    public static final String ADMIN = "Admin";
    public static final String AUDITOR = "Auditor";

    /** Every role a token may carry; other names in the roles claim are ignored. */
    public static final Set<String> ALL =
            Set.of(VIEWER, EDITOR, SQL_AUTHOR, OPERATOR, APPROVER, VALUE_READER, ADMIN, AUDITOR);

    private static final RoleHierarchy HIERARCHY = RoleHierarchyImpl.withDefaultRolePrefix()
            .role(ADMIN).implies(VALUE_READER)
            .role(VALUE_READER).implies(VIEWER)
            .role(EDITOR).implies(VIEWER)
            .role(SQL_AUTHOR).implies(VIEWER)
            .role(OPERATOR).implies(VIEWER)
            .role(APPROVER).implies(VIEWER)
            .role(AUDITOR).implies(VIEWER)
            .build();

    private TdpRoles() {
    }

    public static RoleHierarchy hierarchy() {
        return HIERARCHY;
    }

    /** Whether the authentication holds the role, directly or through the hierarchy. */
    public static boolean has(Authentication authentication, String role) {
        if (authentication == null || !authentication.isAuthenticated()) {
            return false;
        }
        String wanted = "ROLE_" + role;
        return HIERARCHY.getReachableGrantedAuthorities(List.copyOf(authentication.getAuthorities())).stream()
                .map(GrantedAuthority::getAuthority)
                .anyMatch(wanted::equals);
    }
}
