// Stand-in for the OneDrive SDK's logging levels.
package com.onedrive.sdk.logger;

public enum LoggerLevel {
    Error,
    Debug
}
