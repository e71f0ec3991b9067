package com.zalrolix.wrenda.mode;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.zalrolix.wrenda.tools.AppLogger;

/**
 * Closes a screen of the self-service order flow when the order hits an error that the contact
 * form takes over (SelfServiceOrderHelper sends ACTION_SELF_SERVICE_ERROR before it opens the
 * form). A screen registers one in onCreate and unregisters it in onDestroy.
 */
public class WDSelfServiceErrorBroadCastReceiver extends BroadcastReceiver {
    public static final String ACTION_SELF_SERVICE_ERROR = "com.zalrolix.wrenda.action.SELF_SERVICE_ERROR";
    private static final String TAG = "WDSelfServiceErrorBroadCastReceiver";

    private final Activity activity;

    public WDSelfServiceErrorBroadCastReceiver(Activity activity) {
        this.activity = activity;
    }

    /**
     * Registers a receiver that finishes the activity; keep it to unregister.
     */
    public static WDSelfServiceErrorBroadCastReceiver register(Activity activity) {
        WDSelfServiceErrorBroadCastReceiver receiver = new WDSelfServiceErrorBroadCastReceiver(activity);
        activity.registerReceiver(receiver, new IntentFilter(ACTION_SELF_SERVICE_ERROR));
        return receiver;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent != null && ACTION_SELF_SERVICE_ERROR.equals(intent.getAction()) && activity != null && !activity.isFinishing()) {
            AppLogger.d(TAG, "onReceive--->finish " + activity.getClass().getSimpleName());
            activity.finish();
        }
    }
}
