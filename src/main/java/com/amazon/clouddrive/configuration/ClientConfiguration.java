package com.amazon.clouddrive.configuration;

/**
 * How a client talks to the service: its user agent, how often it retries a failed request and
 * how long it waits for an answer.
 */
public class ClientConfiguration {

    private final String userAgent;
    private int maxErrorRetry = 0;
    private int readTimeOutMillis = 0;

    public ClientConfiguration(String userAgent) {
        this.userAgent = userAgent;
    }

    public String getUserAgent() {
        return userAgent;
    }

    public int getMaxErrorRetry() {
        return maxErrorRetry;
    }

    public void setMaxErrorRetry(int maxErrorRetry) {
        this.maxErrorRetry = maxErrorRetry;
    }

    public int getReadTimeOutMillis() {
        return readTimeOutMillis;
    }

    public void setReadTimeOutMillis(int readTimeOutMillis) {
        this.readTimeOutMillis = readTimeOutMillis;
    }
}
