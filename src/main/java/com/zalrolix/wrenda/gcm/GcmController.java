package com.zalrolix.wrenda.gcm;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;

import com.zalrolix.fpin.R;
import com.zalrolix.wrenda.FBYActivity;
import com.zalrolix.wrenda.PurpleRainApp;
import com.zalrolix.wrenda.tools.PreferenceStore;
import com.zalrolix.wrenda.workflow.pages.home.NotificationAlert;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Keeps the push messages the app received (the latest MAX_ITEMS, stored in PreferenceStore), so
 * that each is handled once and its payload-protection feedback is sent once.
 */
public class GcmController {
    private static final String KEY_PUSH_MESSAGES = "gcm_push_messages";
    private static final String PUSH_MESSAGE_CHANNEL = "push_message";
    private static final int MAX_ITEMS = 50;

    /**
     * True when the last handled message was opened from its notification, so the server is still
     * to be told (payload protection).
     */
    public static boolean pendingFeedback = false;

    private static GcmController controller;

    private final List<PushMessage> items = new ArrayList<PushMessage>();
    private boolean loaded = false;
    private boolean channelCreated = false;

    public static synchronized GcmController sharedController() {
        if (controller == null) {
            controller = new GcmController();
        }
        return controller;
    }

    /**
     * Reads the stored messages.
     */
    public synchronized void Load() {
        items.clear();
        String stored = PreferenceStore.instance().getString(KEY_PUSH_MESSAGES, null);
        if (!TextUtils.isEmpty(stored)) {
            try {
                JSONArray array = new JSONArray(stored);
                for (int i = 0; i < array.length(); i++) {
                    JSONObject json = array.optJSONObject(i);
                    if (json != null) {
                        items.add(PushMessage.fromStoredJson(json));
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        loaded = true;
    }

    private void ensureLoaded() {
        if (!loaded) {
            Load();
        }
    }

    private void save() {
        JSONArray array = new JSONArray();
        for (PushMessage item : items) {
            try {
                array.put(item.toStoredJson());
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        PreferenceStore.instance().putString(KEY_PUSH_MESSAGES, array.toString());
    }

    /**
     * Adds the message, replacing a stored one with the same id; the oldest go beyond MAX_ITEMS.
     */
    public synchronized void addItem(PushMessage pushMessage) {
        if (pushMessage == null) {
            return;
        }
        ensureLoaded();
        if (!TextUtils.isEmpty(pushMessage.msgId)) {
            for (int i = items.size() - 1; i >= 0; i--) {
                if (pushMessage.msgId.equals(items.get(i).msgId)) {
                    items.remove(i);
                }
            }
        }
        items.add(pushMessage);
        while (items.size() > MAX_ITEMS) {
            items.remove(0);
        }
        save();
    }

    public synchronized PushMessage getItem(String msgId) {
        if (TextUtils.isEmpty(msgId)) {
            return null;
        }
        ensureLoaded();
        for (PushMessage item : items) {
            if (msgId.equals(item.msgId)) {
                return item;
            }
        }
        return null;
    }

    public synchronized boolean isItemExist(PushMessage pushMessage) {
        return pushMessage != null && getItem(pushMessage.msgId) != null;
    }

    /**
     * Marks the message handled.
     */
    public synchronized void UpdateItem(String msgId) {
        PushMessage item = getItem(msgId);
        if (item != null) {
            item.handled = true;
            save();
        }
    }

    /**
     * The server took the payload-protection feedback for the message.
     */
    public synchronized void feedbackToServerSucceed(String msgId) {
        PushMessage item = getItem(msgId);
        if (item != null) {
            item.feedbackSent = true;
            save();
        }
        pendingFeedback = false;
    }

    /**
     * The notification channel that push notifications are posted to; made on first use (Android
     * 8 and later drop notifications without a channel).
     */
    public String getPushMessageChannel() {
        if (!channelCreated && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            Context context = PurpleRainApp.getLastInstance();
            NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            if (manager != null) {
                NotificationChannel channel = new NotificationChannel(PUSH_MESSAGE_CHANNEL,
                        context.getString(R.string.app_name), NotificationManager.IMPORTANCE_DEFAULT);
                manager.createNotificationChannel(channel);
                channelCreated = true;
            }
        }
        return PUSH_MESSAGE_CHANNEL;
    }

    /**
     * Shows the stored, not yet handled message in the notification alert over the activity, when
     * it asks for a dialog and has text; the message then counts as handled.
     */
    public static void willShownNotificationDialog(FBYActivity activity, String msgId) {
        PushMessage pushMessage = sharedController().getItem(msgId);
        if (activity == null || pushMessage == null || pushMessage.handled || !pushMessage.showDialog
                || TextUtils.isEmpty(pushMessage.notificationInfo)) {
            return;
        }
        PreferenceStore.instance().putBoolean("hasShownNotificationDialog", true);
        sharedController().UpdateItem(msgId);
        pendingFeedback = !pushMessage.payloadProtection;

        Intent alertIntent = new Intent(activity, NotificationAlert.class);
        Bundle bundle = new Bundle();
        bundle.putString("notification_info", pushMessage.notificationInfo);
        String title = PreferenceStore.instance().getString("NOTIFICATION_ALERT_TITLE", "");
        if (!TextUtils.isEmpty(title)) {
            bundle.putString("NOTIFICATION_ALERT_TITLE", title);
        }
        alertIntent.putExtras(bundle);
        alertIntent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        activity.startActivity(alertIntent);
    }
}
