// Stand-in for the OneDrive SDK's client (the names x and a_2, its builder, are the ones the app's code
// uses). Building the client signs in through the configuration's authenticator, then answers the
// client on the main thread.
package com.onedrive.sdk.a;

import android.app.Activity;

import com.onedrive.sdk.authentication.b_2;
import com.onedrive.sdk.authentication.e;
import com.onedrive.sdk.concurrency.CallbackExecutor;
import com.onedrive.sdk.concurrency.ICallback;
import com.onedrive.sdk.core.ClientException;
import com.onedrive.sdk.core.LocalDriveFolder;
import com.onedrive.sdk.core.d;

public class x implements k {
    private final d config;

    private x(d config) {
        this.config = config;
    }

    @Override
    public e getAuthenticator() {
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

    public static class a_2 {
        private d config;

        public a_2 fromConfig(d config) {
            this.config = config;
            return this;
        }

        public void loginAndBuildClient(Activity activity, final ICallback<k> callback) {
            final x client = new x(config);
            e authenticator = config.getAuthenticator();
            authenticator.init(config.getExecutors(), config.getHttpProvider(), activity, config.getLogger());
            authenticator.login(new ICallback<b_2>() {
                @Override
                public void success(b_2 accountInfo) {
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
