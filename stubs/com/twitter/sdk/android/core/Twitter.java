// Stand-in for the Twitter SDK's set-up: there is no Twitter service here, so it only takes the call.
package com.twitter.sdk.android.core;

import android.content.Context;

public final class Twitter {
    private Twitter() {
    }

    public static void initialize(Context context) {
    }

    public static void initialize(TwitterConfig config) {
    }
}
