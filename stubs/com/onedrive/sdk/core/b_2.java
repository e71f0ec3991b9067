// Stand-in for the OneDrive SDK's default client configuration (the name is the one the app's code
// uses). Its "HTTP provider" is the folder on this machine that the stand-in drive serves.
package com.onedrive.sdk.core;

import com.onedrive.sdk.authentication.e;
import com.onedrive.sdk.c.Logger;
import com.onedrive.sdk.concurrency.CallbackExecutor;

public class b_2 implements d {
    private final e authenticator;
    private final Logger logger = new Logger();
    private final CallbackExecutor executors = new CallbackExecutor();
    private final LocalDriveFolder folder = new LocalDriveFolder();

    private b_2(e authenticator) {
        this.authenticator = authenticator;
    }

    public static b_2 createWithAuthenticator(e authenticator) {
        return new b_2(authenticator);
    }

    @Override
    public e getAuthenticator() {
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
        return folder;
    }
}
