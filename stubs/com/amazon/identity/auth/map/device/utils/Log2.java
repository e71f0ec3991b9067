// Stand-in for Login with Amazon's log helper: writes to the Android log.
package com.amazon.identity.auth.map.device.utils;

import android.util.Log;

public final class Log2 {
    private Log2() {
    }

    public static void error(String tag, String message, Throwable throwable) {
        Log.e(tag, message, throwable);
    }
}
