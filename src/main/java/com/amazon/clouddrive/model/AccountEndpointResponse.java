/*
 * Mutable holder of the account's two base URLs, filled through setters and read back unchanged;
 * either stays null until set.
 */
package com.amazon.clouddrive.model;

/**
 * The base URLs of the account's metadata and content.
 */
public class AccountEndpointResponse {

    private String metadataUrl;
    private String contentUrl;

    public String getMetadataUrl() {
        return metadataUrl;
    }

    public void setMetadataUrl(String metadataUrl) {
        this.metadataUrl = metadataUrl;
    }

    public String getContentUrl() {
        return contentUrl;
    }

    public void setContentUrl(String contentUrl) {
        this.contentUrl = contentUrl;
    }
}
