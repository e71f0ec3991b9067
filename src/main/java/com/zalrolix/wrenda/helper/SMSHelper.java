/*
 * Singleton that picks one of three ways to receive a verification SMS, according to mode: a
 * content observer on the SMS provider, a broadcast receiver, or GoogleSMSHelper. register and
 * unregister create or tear down the matching object and route the ISMSListener to it.
 * setSMSListener only forwards to an object that already exists, so register must run before a
 * listener takes effect. getDynamicPassword pulls the four-character code out of a message body.
 */
package com.zalrolix.wrenda.helper;

import android.content.Context;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Handler;
import android.text.TextUtils;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SMSHelper
{
    public static final String SMS_PREFIX = "Your Snapora one-time verification code is:";

    private static final String TAG = "SMSHelper";

    private static SMSHelper mInstance = null;
    private SmsContentObserver smsContentObserver = null;
    private SMSBroadcastReceiver smsBroadcastReceiver = null;
    private GoogleSMSHelper googleSMSHelper = null;
    /**
     * No method here changes mode, so every call takes the googleapi branch.
     */
    private eSMSReadMode mode = eSMSReadMode.googleapi;

    public interface ISMSListener
    {
        /**
         * digital is the extracted code and may be empty when none was found.
         */
        void onRecieve(String digital);
    }

    public enum eSMSReadMode {
        database,   //启动ContentObserver
        broadcast,  //启动BroadcastReceiver
        googleapi,  //启动谷歌提供的接口
    }

    public static SMSHelper getInstance()
    {
        if (mInstance == null)
        {
            mInstance = new SMSHelper();
        }
        return mInstance;
    }
    private SMSHelper()
    {
    }

    private void regSMSContentObserver(Context context)
    {
        if(smsContentObserver == null)
        {
            smsContentObserver = new SmsContentObserver(new Handler(), context);
            Uri uri = Uri.parse("content://sms/");
            context.getContentResolver().registerContentObserver(uri, true, smsContentObserver);
        }
    }

    private void unregSMSContentObserver(Context context)
    {
        if(smsContentObserver != null)
        {
            try
            {
                // Exceptions are swallowed and the field is still cleared, so a later register can
                // create a fresh observer.
                context.getContentResolver().unregisterContentObserver(smsContentObserver);
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
            smsContentObserver = null;
        }
    }

    private void regSMSBroadcastReceiver(Context context)
    {
        if(smsBroadcastReceiver == null)
        {
            smsBroadcastReceiver = new SMSBroadcastReceiver();
            IntentFilter filter = new IntentFilter(SMSBroadcastReceiver.SMS_RECEIVED_ACTION);
            // The highest priority asks to have this receiver run before lower-priority receivers
            // of the ordered SMS broadcast.
            filter.setPriority(Integer.MAX_VALUE);
            context.registerReceiver(smsBroadcastReceiver, filter);
        }
    }

    private void unregSMSBroadcastReceiver(Context context)
    {
        if(smsBroadcastReceiver != null)
        {
            try
            {
                context.unregisterReceiver(smsBroadcastReceiver);
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
            smsBroadcastReceiver = null;
        }
    }

    public void register(Context context, ISMSListener listener)
    {
        if(mode == eSMSReadMode.database)
        {
            regSMSContentObserver(context);
        }
        else if(mode == eSMSReadMode.broadcast)
        {
            regSMSBroadcastReceiver(context);
        }
        else
        {
            if(googleSMSHelper == null)
                googleSMSHelper = new GoogleSMSHelper();
        }
        // Must follow the creation step above, because setSMSListener ignores objects that do not
        // exist yet.
        setSMSListener(listener);
    }

    public void unregister(Context context)
    {
        // In googleapi mode nothing is torn down; only the listener is cleared, and the
        // GoogleSMSHelper instance is kept.
        if(mode == eSMSReadMode.database)
        {
            unregSMSContentObserver(context);
        }
        else if(mode == eSMSReadMode.broadcast)
        {
            unregSMSBroadcastReceiver(context);
        }
        setSMSListener(null);
    }

    public void setSMSListener(ISMSListener listener)
    {
        if(mode == eSMSReadMode.database)
        {
            if(smsContentObserver != null)
                smsContentObserver.setSMSListener(listener);
        }
        else if(mode == eSMSReadMode.broadcast)
        {
            if(smsBroadcastReceiver != null)
                smsBroadcastReceiver.setSMSListener(listener);
        }
        else
        {
            if(googleSMSHelper != null)
                googleSMSHelper.setSMSListener(listener);
        }
    }

    public String getDynamicPassword(String content)
    {
        // Null or empty input gives null. Otherwise the result is the last run of digits and dots
        // that is exactly four characters long, or "" when there is none. For example, "…code is:
        // 4821 (valid 10 min)" yields "4821", and "10" is skipped for its length.
        if (TextUtils.isEmpty(content))
            return null;

        //正则表达式， 匹配数字
        String regEx = "[0-9\\.]+";
        Pattern p = Pattern.compile(regEx);
        Matcher m = p.matcher(content);

        String dynamicPassword = "";
        while (m.find())
        {
            if (m.group().length() == 4)
            {
                System.out.print(m.group());
                dynamicPassword = m.group();
            }
        }
        return dynamicPassword;
    }

    /**
     * Creates GoogleSMSHelper on demand, so the retriever can be started with or without an
     * earlier register call.
     */
    public void startGoogleSMSRetriever(Context context)
    {
        if(googleSMSHelper == null)
        {
            googleSMSHelper = new GoogleSMSHelper();
        }
        googleSMSHelper.startSMSRetriever(context);
    }
}
