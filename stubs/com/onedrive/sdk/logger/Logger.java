// Stand-in for the OneDrive SDK's logger: writes to the Android log at or above its level.
package com.onedrive.sdk.logger;

import android.util.Log;

public final class Logger {
    private static final String TAG = "OneDrive";
    private LoggerLevel loggingLevel = LoggerLevel.Error;

    public void setLoggingLevel(LoggerLevel level) {
        loggingLevel = level;
    }

    public void logDebug(String message) {
        if (loggingLevel == LoggerLevel.Debug) {
            Log.d(TAG, message);
        }
    }
}
