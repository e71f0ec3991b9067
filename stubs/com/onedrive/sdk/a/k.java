// Stand-in for the OneDrive SDK's client interface (the name is the one the app's code uses).
package com.onedrive.sdk.a;

import com.onedrive.sdk.authentication.e;

public interface k {
    e getAuthenticator();

    DriveRequestBuilder getDrive();
}
