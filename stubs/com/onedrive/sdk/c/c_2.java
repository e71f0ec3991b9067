// Stand-in for the OneDrive SDK's logging levels (the name is the one the app's code uses).
package com.onedrive.sdk.c;

public enum c_2 {
    Error,
    Debug
}
