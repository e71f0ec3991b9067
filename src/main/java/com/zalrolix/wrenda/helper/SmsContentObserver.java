/*
 * On each change notification, queries the inbox sorted newest first and reads only the body of
 * the first row. When that body holds SMSHelper.SMS_PREFIX, it passes the code from
 * SMSHelper.getDynamicPassword to the listener. Nothing records which message was handled, so
 * another notification while the same message is newest delivers its code again.
 */
package com.zalrolix.wrenda.helper;

import android.content.Context;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.text.TextUtils;

import com.zalrolix.wrenda.tools.AppLogger;

/**
 * Reads the verification code from the newest message in the SMS inbox whenever the SMS store
 * changes (SMSHelper's "database" mode).
 */
public class SmsContentObserver extends ContentObserver {
    private static final String TAG = "SmsContentObserver";
    private static final Uri SMS_INBOX = Uri.parse("content://sms/inbox");

    private final Context context;
    private SMSHelper.ISMSListener listener = null;

    public SmsContentObserver(Handler handler, Context context) {
        super(handler);
        this.context = context;
    }

    public void setSMSListener(SMSHelper.ISMSListener listener) {
        this.listener = listener;
    }

    @Override
    public void onChange(boolean selfChange) {
        super.onChange(selfChange);
        Cursor cursor = null;
        try {
            // Fetches only the body column; reading the SMS store needs the SMS read permission,
            // and a refusal throws, which the catch below handles.
            cursor = context.getContentResolver().query(SMS_INBOX, new String[]{"body"}, null, null, "date desc");
            if (cursor != null && cursor.moveToFirst()) {
                String content = cursor.getString(cursor.getColumnIndex("body"));
                if (!TextUtils.isEmpty(content) && content.contains(SMSHelper.SMS_PREFIX)) {
                    String key = SMSHelper.getInstance().getDynamicPassword(content);
                    AppLogger.d(TAG, "verification code received");
                    if (listener != null) {
                        listener.onRecieve(key);
                    }
                }
            }
        } catch (Exception e) {
            // Any failure, such as a missing permission, is printed, and the listener is not
            // called.
            e.printStackTrace();
        } finally {
            // Closing in finally releases the cursor on every path.
            if (cursor != null) {
                cursor.close();
            }
        }
    }
}
