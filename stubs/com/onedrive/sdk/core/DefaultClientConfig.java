// Stand-in for the OneDrive SDK's default client configuration. Its "HTTP provider" is the folder on this machine that the stand-in drive serves.
package com.onedrive.sdk.core;

import com.onedrive.sdk.authentication.MSAAuthenticator;
import com.onedrive.sdk.logger.Logger;
import com.onedrive.sdk.concurrency.CallbackExecutor;

public class DefaultClientConfig implements IClientConfig {
    private final MSAAuthenticator authenticator;
    private final Logger logger = new Logger();
    private final CallbackExecutor executors = new CallbackExecutor();
    private final LocalDriveFolder folder = new LocalDriveFolder();

    private DefaultClientConfig(MSAAuthenticator authenticator) {
        this.authenticator = authenticator;
    }

    public static DefaultClientConfig createWithAuthenticator(MSAAuthenticator authenticator) {
        return new DefaultClientConfig(authenticator);
    }

    @Override
    public MSAAuthenticator getAuthenticator() {
        return authenticator;
    }

    @Override
    public Logger getLogger() {
        return logger;
    }

    @Override
    public CallbackExecutor getExecutors() {
        return executors;
    }

    @Override
    public LocalDriveFolder getHttpProvider() {
        // The SDK returns an IHttpProvider that sends requests over HTTP here; this stub returns
        // the local folder that answers them.
        return folder;
    }
}
