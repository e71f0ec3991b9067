package com.amazon.clouddrive.config;

/**
 * Keeps the account's endpoints for a while, so that they are not asked for on every request.
 */
public class EndpointsCache {

    private final long maxAgeMillis;
    private Endpoints endpoints;
    private long setAt;

    public EndpointsCache(long maxAgeMillis) {
        this.maxAgeMillis = maxAgeMillis;
    }

    public synchronized Endpoints getEndpoints() {
        return endpoints;
    }

    public synchronized void setEndpoints(Endpoints endpoints) {
        this.endpoints = endpoints;
        this.setAt = System.currentTimeMillis();
    }

    public synchronized boolean cacheHasExpired() {
        return System.currentTimeMillis() - setAt > maxAgeMillis;
    }
}
