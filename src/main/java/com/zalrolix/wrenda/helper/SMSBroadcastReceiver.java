/*
 * Handles SMS_RECEIVED broadcasts by decoding each PDU in the "pdus" extra and skipping empty
 * bodies. For any body containing SMSHelper.SMS_PREFIX, it extracts the code with
 * SMSHelper.getDynamicPassword and hands it to the listener set through setSMSListener. SMSHelper
 * creates and registers this receiver in its broadcast mode.
 */
package com.zalrolix.wrenda.helper;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.telephony.SmsMessage;
import android.text.TextUtils;

import com.zalrolix.wrenda.tools.AppLogger;

public class SMSBroadcastReceiver extends BroadcastReceiver
{
    private static final String TAG = "SMSBroadcastReceiver";
    public static final String SMS_RECEIVED_ACTION = "android.provider.Telephony.SMS_RECEIVED";
    private Context context = null;
    private SMSHelper.ISMSListener listener = null;

    @Override
    public void onReceive(Context context, Intent intent)
    {
        String action = intent.getAction();
        if(action.equals(SMS_RECEIVED_ACTION))
        {
            Object[] pdus = (Object[]) intent.getExtras().get("pdus");
            // Each PDU is decoded and checked on its own, so the prefix must appear within a
            // single part's body.
            for (Object pdu : pdus)
            {
                byte[] data = (byte[]) pdu;
                SmsMessage message = SmsMessage.createFromPdu(data);
                String sender = message.getDisplayOriginatingAddress();
                String content = message.getDisplayMessageBody();
                if(TextUtils.isEmpty(content))
                    continue;
                if(content.contains(SMSHelper.SMS_PREFIX))
                {
                    // The key may be an empty string when the body has no four-character numeric
                    // group.
                    String key = SMSHelper.getInstance().getDynamicPassword(content);
                    AppLogger.d(TAG, sender + ", verification code received");
                    // With no listener set, the extracted code is only logged by sender and then
                    // dropped.
                    if(listener != null)
                        listener.onRecieve(key);
                }
            }
        }
    }

    public void setSMSListener(SMSHelper.ISMSListener listener)
    {
        this.listener = listener;
    }
}
