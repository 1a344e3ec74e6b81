package org.jalrenor.mc.serversecurity.service;

import jakarta.ws.rs.ForbiddenException;

import org.springframework.security.core.Authentication;

/**
 * Decides what a signed-in caller may do.
 */
public class AuthorizationService {
    /**
     * Compared exactly, including the ROLE_ prefix.
     */
    private static final String ADMIN_AUTHORITY = "ROLE_ADMIN";

    /**
     * Lets only an authenticated caller with the admin role pass; anyone else gets 403.
     */
    public void assertAdmin(Authentication authentication) {
        // A null or unauthenticated caller also gets 403, not 401.
        boolean admin = authentication != null && authentication.isAuthenticated()
                && authentication.getAuthorities().stream().anyMatch(authority -> ADMIN_AUTHORITY.equals(authority.getAuthority()));
        if (!admin) {
            throw new ForbiddenException();
        }
    }
}
