package org.jalrenor.mc.stubs;

import jakarta.ws.rs.container.ContainerRequestContext;
import jakarta.ws.rs.container.ContainerRequestFilter;
import jakarta.ws.rs.container.ContainerResponseContext;
import jakarta.ws.rs.container.ContainerResponseFilter;
import jakarta.ws.rs.core.HttpHeaders;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

import org.springframework.security.authentication.AuthenticationManager;
import org.springframework.security.authentication.ProviderManager;
import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;
import org.springframework.security.authentication.dao.DaoAuthenticationProvider;
import org.springframework.security.core.AuthenticationException;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.security.core.userdetails.User;
import org.springframework.security.provisioning.InMemoryUserDetailsManager;

/**
 * Stand-in for the sign-in service, which is not rebuilt here. It checks HTTP Basic credentials
 * against the users of the setting signin.users (name:password:role, comma-separated) and puts the
 * caller's Authentication into SecurityContextHolder for the request. No or wrong credentials
 * leave the caller without an Authentication.
 */
public class SignInStub implements ContainerRequestFilter, ContainerResponseFilter {
    private final AuthenticationManager authenticationManager;

    public SignInStub(String users) {
        InMemoryUserDetailsManager userStore = new InMemoryUserDetailsManager();
        for (String user : users.split(",")) {
            String[] fields = user.trim().split(":");
            userStore.createUser(User.withUsername(fields[0]).password("{noop}" + fields[1]).roles(fields[2]).build());
        }
        authenticationManager = new ProviderManager(new DaoAuthenticationProvider(userStore));
    }

    @Override
    public void filter(ContainerRequestContext request) {
        SecurityContextHolder.clearContext();
        String header = request.getHeaderString(HttpHeaders.AUTHORIZATION);
        if (header == null || !header.startsWith("Basic ")) {
            return;
        }
        try {
            String[] credentials = new String(Base64.getDecoder().decode(header.substring(6)), StandardCharsets.UTF_8).split(":", 2);
            SecurityContextHolder.getContext().setAuthentication(authenticationManager.authenticate(
                    UsernamePasswordAuthenticationToken.unauthenticated(credentials[0], credentials.length > 1 ? credentials[1] : "")));
        } catch (AuthenticationException | IllegalArgumentException e) {
            // Wrong or unreadable credentials: the caller stays without an Authentication.
        }
    }

    @Override
    public void filter(ContainerRequestContext request, ContainerResponseContext response) {
        SecurityContextHolder.clearContext();
    }
}
