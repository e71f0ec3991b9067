// Stand-in for the OneDrive SDK's client and its builder. Building the client signs in through the
// configuration's authenticator, then answers the client on the main thread.
package com.onedrive.sdk.extensions;

import android.app.Activity;

import com.onedrive.sdk.authentication.IAccountInfo;
import com.onedrive.sdk.authentication.MSAAuthenticator;
import com.onedrive.sdk.concurrency.CallbackExecutor;
import com.onedrive.sdk.concurrency.ICallback;
import com.onedrive.sdk.core.ClientException;
import com.onedrive.sdk.core.LocalDriveFolder;
import com.onedrive.sdk.core.IClientConfig;

public class OneDriveClient implements IOneDriveClient {
    private final IClientConfig config;

    private OneDriveClient(IClientConfig config) {
        this.config = config;
    }

    @Override
    public MSAAuthenticator getAuthenticator() {
        return config.getAuthenticator();
    }

    @Override
    public DriveRequestBuilder getDrive() {
        return new DriveRequestBuilder(this);
    }

    CallbackExecutor getExecutors() {
        return config.getExecutors();
    }

    LocalDriveFolder getFolder() {
        return config.getHttpProvider();
    }

    public static class Builder {
        private IClientConfig config;

        public Builder fromConfig(IClientConfig config) {
            this.config = config;
            return this;
        }

        public void loginAndBuildClient(Activity activity, final ICallback<IOneDriveClient> callback) {
            final OneDriveClient client = new OneDriveClient(config);
            MSAAuthenticator authenticator = config.getAuthenticator();
            authenticator.init(config.getExecutors(), config.getHttpProvider(), activity, config.getLogger());
            authenticator.login(new ICallback<IAccountInfo>() {
                @Override
                public void success(IAccountInfo accountInfo) {
                    callback.success(client);
                }

                @Override
                public void failure(ClientException ex) {
                    callback.failure(ex);
                }
            });
        }
    }
}
