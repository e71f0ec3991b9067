/*
 * Waits for one SMS retriever broadcast and unregisters the receiver as soon as it arrives. When
 * the reported status is success and the message holds SMSHelper.SMS_PREFIX, it passes the code
 * that SMSHelper.getDynamicPassword extracts to the listener given through setSMSListener. The
 * listener is read only when a message arrives, so it may be set before or after
 * startSMSRetriever. The receiver is registered on the application context, so it stays registered
 * after the calling screen closes, until a broadcast comes.
 */
package com.zalrolix.wrenda.helper;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.TextUtils;

import com.google.android.gms.common.api.Status;
import com.zalrolix.wrenda.tools.AppLogger;

/**
 * Receives the verification SMS through Google's SMS retriever (SMSHelper's "googleapi" mode):
 * the retriever hands a matching message to the app in its SMS_RETRIEVED broadcast, from which the
 * code is taken.
 */
public class GoogleSMSHelper {
    private static final String TAG = "GoogleSMSHelper";
    private static final String SMS_RETRIEVED_ACTION = "com.google.android.gms.auth.api.phone.SMS_RETRIEVED";
    private static final String EXTRA_STATUS = "com.google.android.gms.auth.api.phone.EXTRA_STATUS";
    private static final String EXTRA_SMS_MESSAGE = "com.google.android.gms.auth.api.phone.EXTRA_SMS_MESSAGE";
    /**
     * The success value of a retrieval status; statusCode starts at this value, so a broadcast
     * without a Status object also counts as success.
     */
    private static final int STATUS_SUCCESS = 0;

    /**
     * Read when the message arrives; while it is null, the extracted code is dropped.
     */
    private SMSHelper.ISMSListener listener = null;
    /**
     * Non-null only while a registration is waiting for its broadcast, which is what makes
     * startSMSRetriever register at most once at a time.
     */
    private BroadcastReceiver retrievedReceiver = null;

    public void setSMSListener(SMSHelper.ISMSListener listener) {
        this.listener = listener;
    }

    /**
     * Starts listening for the retrieved message (once; later calls keep the same receiver until a
     * retriever broadcast arrives, which releases it).
     */
    public void startSMSRetriever(Context context) {
        if (retrievedReceiver != null) {
            return;
        }
        retrievedReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (!SMS_RETRIEVED_ACTION.equals(intent.getAction())) {
                    return;
                }
                // Unregisters before any check, so a failed or empty broadcast also ends the wait,
                // and startSMSRetriever must be called again to catch another message.
                context.getApplicationContext().unregisterReceiver(this);
                if (retrievedReceiver == this) {
                    retrievedReceiver = null;
                }
                Bundle extras = intent.getExtras();
                if (extras == null) {
                    return;
                }
                Object status = extras.get(EXTRA_STATUS);
                // A missing status extra, or one that is not a Status, leaves this at success, so
                // the message is still read.
                int statusCode = STATUS_SUCCESS;
                if (status instanceof Status) {
                    statusCode = ((Status) status).getStatusCode();
                }
                if (statusCode != STATUS_SUCCESS) {
                    AppLogger.d(TAG, "SMS retriever ended with status " + statusCode);
                    return;
                }
                String content = extras.getString(EXTRA_SMS_MESSAGE);
                // A message without the prefix is ignored and the listener is not called.
                if (!TextUtils.isEmpty(content) && content.contains(SMSHelper.SMS_PREFIX)) {
                    String key = SMSHelper.getInstance().getDynamicPassword(content);
                    if (listener != null) {
                        listener.onRecieve(key);
                    }
                }
            }
        };
        context.getApplicationContext().registerReceiver(retrievedReceiver, new IntentFilter(SMS_RETRIEVED_ACTION));
    }
}
