package com.amazon.clouddrive.config;

/**
 * Where the service that names each account's endpoints is.
 */
public class EndpointConfig {

    private final String masterEndpoint;

    public EndpointConfig(String masterEndpoint) {
        this.masterEndpoint = masterEndpoint;
    }

    public String getMasterEndpoint() {
        return masterEndpoint;
    }
}
