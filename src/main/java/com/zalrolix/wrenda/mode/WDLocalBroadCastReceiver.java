/*
 * Posts a local reminder notification when an alarm broadcast arrives, at most once per minimum
 * interval. onReceive reads the title and message from the intent extras and asks
 * needSendLocalNotification whether enough time has passed since the stored last-popup time. It
 * then builds and posts the notification and calls trackLastPopupTime, so the next alarm is
 * measured from now. The shared state is the static minIntervalMillis and the preference key
 * time_lastpopup.
 */
package com.zalrolix.wrenda.mode;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.widget.Toast;

import com.alnoro.freeprints.workflow.pages.home.BaseStartActivity;
import com.alnoro.wrenda.commonlibrary.view.ToastHelper;
import com.zalrolix.fpin.R;
import com.zalrolix.wrenda.PurpleRainApp;
import com.zalrolix.wrenda.info.PAProductManager;
import com.zalrolix.wrenda.info.Preference;
import com.zalrolix.wrenda.tools.AppLogger;
import com.zalrolix.wrenda.tools.PreferenceStore;

public class WDLocalBroadCastReceiver extends BroadcastReceiver {

    /**
     * The request code and notification id are fixed, so each new alarm replaces the previous
     * pending intent and notification rather than adding another.
     */
    static public int requestCode = 192838;
    static public int notificationId = 123456;
    /**
     * Default gap in milliseconds between notifications; needSendLocalNotification overwrites it
     * on stage servers.
     */
    static public long minIntervalMillis = 20160000;
    private NotificationManager notificationManager;

    @Override
    public void onReceive(Context context, Intent intent) {
        try {
            Bundle bundle = intent.getExtras();
            String contentText = bundle.getString("alarm_message");
            String contentTitle = bundle.getString("alarm_title");

            if (!needSendLocalNotification()) {
                AppLogger.debug("localNotification", "onReceive--->return, over 14 days!");
                return;
            }
            //Notification
            NotificationCompat.Builder builder = new NotificationCompat.Builder(context)
                    .setSmallIcon(PAProductManager.getInstance().isFP()  ? R.drawable.ic_notification_fp : R.drawable.ic_notification)
                    .setContentTitle(contentTitle)
                    .setContentText(contentText)
                    .setCategory("recommendation");
            builder.setColor(context.getResources().getColor(R.color.bg_notificaton));
            builder.setStyle(new NotificationCompat.BigTextStyle().bigText(contentText));
            // When canResume is false nothing is posted and the last-popup time is left unchanged,
            // so the next alarm is checked against the older time.
            if (PurpleRainApp.canResume) {
                Intent startIntent = new Intent(context, BaseStartActivity.getWorkingStartActivity());
                Bundle newBundle = new Bundle();
                newBundle.putBoolean("isLaunchedByNotification", true);
                newBundle.putString("push_uri", "wrendaapp://open?jump=my_books|inprogress");
                newBundle.putBoolean("check_myproject_tabstatus", true);
                startIntent.putExtras(newBundle);
                // NEW_TASK is required to start an activity from a receiver context; CLEAR_TASK
                // discards any existing task for it.
                startIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);

                PendingIntent pendingIntent = PendingIntent.getActivity(context, requestCode, startIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                builder.setContentIntent(pendingIntent);
                builder.setAutoCancel(true);

                notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                notificationManager.notify(notificationId, builder.build());
                AppLogger.debug("localNotification", "onReceive--->send!");
                trackLastPopupTime();
            }
        } catch (Exception e) {
            ToastHelper.makeText(context, "There was an error somewhere, but we still received an alarm", Toast.LENGTH_SHORT).show();
            e.printStackTrace();
        }
    }

    public static boolean needSendLocalNotification() {
        // Setting the static field here keeps the 180000 value for every later call in the
        // process.
        if (Preference.serverKind() == Preference.SERVER_KIND.STAGE) {
            minIntervalMillis = 180000;
        }
        long lastPopupTime = getLastPopupTime();
        // With nothing stored, the default 0 makes the elapsed time equal to the current epoch
        // time, so the first alarm passes; a negative stored time always fails.
        return (lastPopupTime>0 || lastPopupTime == 0) && (System.currentTimeMillis() - lastPopupTime) > minIntervalMillis;
    }

    public static void trackLastPopupTime() {
        PreferenceStore.instance().putLong("time_lastpopup", System.currentTimeMillis());
    }

    public static long getLastPopupTime() {
        return PreferenceStore.instance().getLong("time_lastpopup", 0);
    }
}
