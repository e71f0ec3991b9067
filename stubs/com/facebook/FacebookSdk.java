// Stand-in for the Facebook SDK's entry point (com.facebook.FacebookSdk); the Facebook service is not
// reachable here, so initializing only records the application context.
package com.facebook;

import android.content.Context;

public final class FacebookSdk {
    private static Context applicationContext;
    private static boolean debugEnabled;

    private FacebookSdk() {
    }

    public static synchronized void sdkInitialize(Context context) {
        applicationContext = context.getApplicationContext();
    }

    public static synchronized Context getApplicationContext() {
        return applicationContext;
    }

    public static synchronized boolean isInitialized() {
        return applicationContext != null;
    }

    public static void setIsDebugEnabled(boolean enabled) {
        debugEnabled = enabled;
    }

    /**
     * Nothing is sent anywhere, so there is nothing to log.
     */
    public static void addLoggingBehavior(LoggingBehavior behavior) {
    }
}
