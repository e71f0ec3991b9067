// Stand-in for the OneDrive SDK's logger: writes to the Android log at or above its level.
package com.onedrive.sdk.c;

import android.util.Log;

public final class Logger {
    private static final String TAG = "OneDrive";
    private c_2 loggingLevel = c_2.Error;

    public void setLoggingLevel(c_2 level) {
        loggingLevel = level;
    }

    public void logDebug(String message) {
        if (loggingLevel == c_2.Debug) {
            Log.d(TAG, message);
        }
    }
}
