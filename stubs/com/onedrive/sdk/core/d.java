// Stand-in for the OneDrive SDK's client configuration (the name is the one the app's code uses).
package com.onedrive.sdk.core;

import com.onedrive.sdk.authentication.e;
import com.onedrive.sdk.c.Logger;
import com.onedrive.sdk.concurrency.CallbackExecutor;

public interface d {
    e getAuthenticator();

    Logger getLogger();

    CallbackExecutor getExecutors();

    LocalDriveFolder getHttpProvider();
}
