// Stand-in for Crashlytics (crash reporting): takes the calls and reports nothing.
package com.crashlytics.android;

public final class Crashlytics {
    private Crashlytics() {
    }

    public static void log(String message) {
    }

    public static void setUserIdentifier(String identifier) {
    }
}
