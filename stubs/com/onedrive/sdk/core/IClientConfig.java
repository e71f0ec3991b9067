// Stand-in for the OneDrive SDK's client configuration.
package com.onedrive.sdk.core;

import com.onedrive.sdk.authentication.MSAAuthenticator;
import com.onedrive.sdk.logger.Logger;
import com.onedrive.sdk.concurrency.CallbackExecutor;

public interface IClientConfig {
    MSAAuthenticator getAuthenticator();

    Logger getLogger();

    CallbackExecutor getExecutors();

    LocalDriveFolder getHttpProvider();
}
