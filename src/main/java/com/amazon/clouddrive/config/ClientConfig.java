/*
 * Carries one EndpointsCache, set once at construction and handed back unchanged by the getter, so
 * every caller shares it.
 */
package com.amazon.clouddrive.config;

/**
 * Settings of a Cloud Drive client.
 */
public class ClientConfig {

    private final EndpointsCache endpointsCache;

    public ClientConfig(EndpointsCache endpointsCache) {
        this.endpointsCache = endpointsCache;
    }

    public EndpointsCache getEndpointsCache() {
        return endpointsCache;
    }
}
