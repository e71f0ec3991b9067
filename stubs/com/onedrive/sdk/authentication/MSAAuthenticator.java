// Stand-in for the OneDrive SDK's Microsoft account authenticator (the app supplies the client id and
// scopes). There is no Microsoft account service here: signing in, silently or not, always succeeds
// with a made-up token, and signing out always succeeds.
package com.onedrive.sdk.authentication;

import android.app.Activity;

import com.onedrive.sdk.logger.Logger;
import com.onedrive.sdk.concurrency.CallbackExecutor;
import com.onedrive.sdk.concurrency.ICallback;
import com.onedrive.sdk.core.LocalDriveFolder;

import java.util.UUID;
import java.util.concurrent.Callable;

public abstract class MSAAuthenticator {
    private CallbackExecutor executors;
    private Logger logger;

    public abstract String getClientId();

    public abstract String[] getScopes();

    public void init(CallbackExecutor executors, LocalDriveFolder httpProvider, Activity activity, Logger logger) {
        this.executors = executors;
        this.logger = logger;
        httpProvider.init(activity);
    }

    public void login(ICallback<IAccountInfo> callback) {
        loginSilent(callback);
    }

    public void loginSilent(ICallback<IAccountInfo> callback) {
        executors.execute(new Callable<IAccountInfo>() {
            @Override
            public IAccountInfo call() {
                logger.logDebug("Signed in " + getClientId());
                return new IAccountInfo(UUID.randomUUID().toString());
            }
        }, callback);
    }

    public void logout(ICallback<Void> callback) {
        executors.execute(new Callable<Void>() {
            @Override
            public Void call() {
                logger.logDebug("Signed out " + getClientId());
                return null;
            }
        }, callback);
    }
}
