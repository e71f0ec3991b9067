package com.amazon.clouddrive.configuration;

import com.amazon.clouddrive.auth.AuthenticatedURLConnectionFactory;

/**
 * Whose Cloud Drive a client reads: the factory signs each request in as that account.
 */
public class AccountConfiguration {

    private final AuthenticatedURLConnectionFactory connectionFactory;

    public AccountConfiguration(AuthenticatedURLConnectionFactory connectionFactory) {
        this.connectionFactory = connectionFactory;
    }

    public AuthenticatedURLConnectionFactory getAuthenticatedURLConnectionFactory() {
        return connectionFactory;
    }
}
