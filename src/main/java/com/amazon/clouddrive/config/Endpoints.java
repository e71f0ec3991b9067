/*
 * An immutable pair of base URLs, metadata first and content second in the constructor; both are
 * stored as given, null included.
 */
package com.amazon.clouddrive.config;

/**
 * The account's metadata and content base URLs.
 */
public class Endpoints {

    private final String metaDataEndpoint;
    private final String contentEndpoint;

    public Endpoints(String metaDataEndpoint, String contentEndpoint) {
        this.metaDataEndpoint = metaDataEndpoint;
        this.contentEndpoint = contentEndpoint;
    }

    public String getMetaDataEndpoint() {
        return metaDataEndpoint;
    }

    public String getContentEndpoint() {
        return contentEndpoint;
    }
}
