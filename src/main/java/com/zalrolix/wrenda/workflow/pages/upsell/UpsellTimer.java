/*
 * Counts down to one upsell deadline in a lazily created singleton. Once the deadline passes, it
 * broadcasts ACTION_TIMER_COMPLETED through LocalBroadcastManager and repeats every 30 seconds
 * until cancelled. Screens listen through registerTimerReceiver and stop with
 * unregisterTimerReceiver. The first startTimer call fixes the deadline and later calls keep it,
 * so a restart resumes the same countdown; only cancelTimer resets it.
 */
package com.zalrolix.wrenda.workflow.pages.upsell;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import com.alnoro.wrenda.commonlibrary.tools.AppLogger;
import com.zalrolix.wrenda.PurpleRainApp;
import com.zalrolix.wrenda.info.Preference;

import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

public class UpsellTimer {
    private static final String TAG = "UpsellTimer";
    private static UpsellTimer instance;
    private Timer timer = new Timer();
    /**
     * Zero means no deadline has been set yet.
     */
    private long dueTime = 0;
    private boolean timeArrived = false;

    public boolean isTimeIsArrived() {
        return timeArrived;
    }

    public static UpsellTimer getInstance() {
        if (instance == null) {
            instance = new UpsellTimer();
        }
        return instance;
    }

    private UpsellTimer() {

    }

    public void startTimer() {
        // The deadline is 4 minutes from now on the stage server and 18 minutes otherwise, e.g.
        // 1000*60*18 = 1,080,000 ms.
        if (dueTime == 0) {
            if (Preference.serverKind() == Preference.SERVER_KIND.STAGE) {
                dueTime = System.currentTimeMillis() + 1000 * 60 * 4;
            } else {
                dueTime = System.currentTimeMillis() + 1000 * 60 * 18;
            }
            timeArrived = false;
        }

        AppLogger.debug(TAG, "startTimer--->time = " + dueTime);

        // A cancelled Timer cannot take new tasks, so a fresh one is made on each start.
        if (timer != null) {
            timer.cancel();
            timer.purge();
            timer = null;
        }

        if (timer == null) {
            timer = new Timer();
        }

        // Runs on the timer thread and sets timeArrived there. If the deadline has already passed,
        // the first run comes 3 seconds from now.
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                AppLogger.debug(TAG, "onComplete");
                timeArrived = true;
                Intent intent = new Intent();
                intent.setAction("ACTION_TIMER_COMPLETED");
                LocalBroadcastManager.getInstance(PurpleRainApp.getLastInstance()).sendBroadcast(intent);
            }
        }, dueTime < System.currentTimeMillis() ? new Date(System.currentTimeMillis() + 3000):new Date(dueTime), 1000 * 30);

    }

    /**
     * Resets the deadline only when a timer exists, so the next startTimer then begins a new
     * countdown.
     */
    public void cancelTimer() {
        AppLogger.debug(TAG, "cancelTimer");
        if (timer != null) {
            timer.cancel();
            timer.purge();
            timer = null;
            timeArrived = false;
            dueTime = 0;
        }
    }

    public static void registerTimerReceiver(Context context, BroadcastReceiver receiver) {
        LocalBroadcastManager.getInstance(context).registerReceiver(receiver, new IntentFilter("ACTION_TIMER_COMPLETED"));
    }

    public static void unregisterTimerReceiver(Context context, BroadcastReceiver receiver) {
        LocalBroadcastManager.getInstance(context).unregisterReceiver(receiver);
    }

}
