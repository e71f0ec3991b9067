// Stand-in for Firebase Analytics: takes the calls and sends nothing.
package com.google.firebase.analytics;

import android.content.Context;
import android.os.Bundle;

public final class FirebaseAnalytics {
    private static FirebaseAnalytics instance;

    private FirebaseAnalytics() {
    }

    public static synchronized FirebaseAnalytics getInstance(Context context) {
        if (instance == null) {
            instance = new FirebaseAnalytics();
        }
        return instance;
    }

    public void setAnalyticsCollectionEnabled(boolean enabled) {
    }

    /**
     * Firebase records the event for upload; this stub drops it.
     */
    public void logEvent(String name, Bundle parameters) {
    }

    public void setUserProperty(String name, String value) {
    }
}
