/*
 * Turns Firebase push messages into system notifications, and routes a parsed push payload to an
 * in-app screen, dialog, deep link or promo feedback call. A received message goes from
 * onMessageReceived to generateNotification, which posts either a text notification through
 * notifyText or a picture one from the image loader callbacks; tapping it opens the working start
 * activity. processLastPushinPO fills a PushMessage, stores it in GcmController and writes
 * PreferenceStore keys, then builds an intent for processNotification. processNotification finds
 * that record by reading "notification_msgid" back from preferences, so that key must be written
 * before the call. The "hasShownNotificationDialog" preference and the record's handled flag, set
 * through markNotificationHandled, keep one message from being shown or routed twice.
 */
package com.zalrolix.wrenda.gcm;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;
import android.view.View;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.alnoro.freeprints.workflow.pages.home.BaseStartActivity;
import com.zalrolix.fpin.R;
import com.zalrolix.wrenda.DeepLinkController;
import com.zalrolix.wrenda.FBYActivity;
import com.zalrolix.wrenda.NavigationUtils;
import com.zalrolix.wrenda.PurpleRainApp;
import com.zalrolix.wrenda.helper.PremadeBooksHelper;
import com.zalrolix.wrenda.helper.PushNotificationHelper;
import com.zalrolix.wrenda.info.Account;
import com.zalrolix.wrenda.info.PAProductManager;
import com.zalrolix.wrenda.tools.AppLogger;
import com.zalrolix.wrenda.tools.PreferenceStore;
import com.zalrolix.wrenda.tools.WrendaCommonUtils;
import com.zalrolix.wrenda.utilities.networking.NotificationPromoController;
import com.zalrolix.wrenda.utilities.networking.PhotoBookAPI;
import com.zalrolix.wrenda.workflow.pages.account.OrderSummaryActivity;
import com.zalrolix.wrenda.workflow.pages.account.SigninActivity;
import com.zalrolix.wrenda.workflow.pages.home.NotificationAlert;
import com.zalrolix.wrenda.workflow.pages.shippingaddress.WDShippingAddressEditingOnWebActivity;

import java.io.IOException;
import java.util.Map;

import org.json.JSONObject;

// Handle GCM push notifications received in the app.
public class GCMIntentService extends FirebaseMessagingService {
    @Override
    public void onMessageReceived(RemoteMessage message) {
        // The message's key/value payload drives everything below; a null map ends processing
        // without a notification.
        Map<String, String> data = message.getData();
        if (data == null)
            return;
        // The "message" value becomes the notification body; when the key is absent the content is
        // null and is still passed on.
        String display_message = data.get("message");

        generateNotification(GCMIntentService.this, data, display_message);
    }

    @Override
    public void onDeletedMessages() {
        // A deleted-messages callback shows a toast and posts a notification with null data, so
        // the title falls back to the app name and no picture is loaded.
        AppLogger.info("GCMIntentService", "Received deleted messages notification");
        String message = "server deleted pending messages!";
        ToastMessenger.displayMessage(this, message);

        generateNotification(GCMIntentService.this, null, message);
    }

    @Override
    public void onSendError(String messageId, Exception ex) {
        // A send error is only logged and toasted; no notification is posted for it.
        AppLogger.info("GCMIntentService", "Received error: " + ex.getMessage());
        String message = "error:" + ex.getMessage();
        ToastMessenger.displayMessage(this, message);
    }

    @Override
    public void onNewToken(String refreshedToken) {
        // The token is fetched on a background runnable because the two-argument getToken call
        // blocks and can throw IOException.
        PurpleRainApp.getLastInstance().postInBackground(new Runnable() {
            @Override
            public void run() {
                String token = null;
                try {
                    token = FirebaseInstanceId.getInstance().getToken("YOUR_FCM_SENDER_ID", "FCM");
                } catch (IOException e) {
                    e.printStackTrace();
                }

                // A failed fetch leaves the token null, which counts as empty here and leads to
                // registration with an empty token instead of the FCM registry call.
                if(TextUtils.isEmpty(token)){
                    RegistrationHelper.asyncRegister(GCMIntentService.this, "", null, false);
                }else {
                    PushNotificationHelper.startRegistryFCM(GCMIntentService.this, token);
                }
            }
        });
    }

    /**
     * Issues a notification to inform the user that server has sent a message.
     */
    private void generateNotification(Context context, Map<String, String> data, String content) {
        AppLogger.info("GCMIntentService", "generateNotification: " + content);

        // The title defaults to the app name and the image URL to empty, so without an "mc" entry
        // the plain text path below is taken.
        String imageUrl = "";
        String imageTitle = context.getString(R.string.app_name);
        String mcTitle = null;
        String messageID = null;
        if (data != null) try {
            if (data.containsKey("msg_id"))
                messageID = data.get("msg_id");
            if (data.containsKey("mc")) {
                // "mc" holds a JSON string. For {"img_url":"u","title":"Sale"} the picture comes
                // from "u" and the title is "Sale". optString runs before getString, so a missing
                // "title" throws only after imageUrl is set and the picture is still used under
                // the app-name title.
                JSONObject json = new JSONObject(data.get("mc"));
                imageUrl = json.optString("img_url");
                mcTitle = json.getString("title");
                if (!TextUtils.isEmpty(mcTitle)) {
                    imageTitle = mcTitle;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        AppLogger.error("isBackgroundForNotification", "service    " + PurpleRainApp.canResume + "\n\n\n");

        // When the app cannot resume, parsing above has happened but nothing is posted.
        if (!PurpleRainApp.canResume) {
            return;
        }

        // NEW_TASK with CLEAR_TASK restarts the app at the start activity on tap; the message id
        // rides along as an extra so the start screen can match it.
        Intent clickIntent = new Intent(context, BaseStartActivity.getWorkingStartActivity());
        clickIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        if (!TextUtils.isEmpty(messageID))
            clickIntent.putExtra("msgid_from_notification", messageID);

        // Request code 0 with FLAG_UPDATE_CURRENT means every notification shares one
        // PendingIntent whose extras are replaced by the latest message's.
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, clickIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        // The time is captured before the asynchronous image load, so a picture notification shows
        // when the push arrived, not when the image finished loading.
        long when = System.currentTimeMillis();
        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        if (TextUtils.isEmpty(imageUrl)) {
            notifyText(nm, imageTitle, content, when, pendingIntent);
        } else {
            // Copies for the anonymous listener; bigTitle stays null when "mc" had no usable
            // title, and then only appTitle is shown.
            final String bigTitle = mcTitle;
            final String appTitle = imageTitle;

            // On this path the notification is posted from the loading callbacks. A failed or
            // cancelled load posts a plain text one instead.
            ImageLoader.getInstance().loadImage(imageUrl, new com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener() {
                @Override
                public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                    NotificationCompat.BigPictureStyle bigPictureStyle = new NotificationCompat.BigPictureStyle();

                    // The expanded title and summary are set only when non-empty, so the style
                    // falls back to the collapsed title and text.
                    if (!TextUtils.isEmpty(bigTitle)) {
                        bigPictureStyle.setBigContentTitle(bigTitle);
                    }
                    if (!TextUtils.isEmpty(content)) {
                        bigPictureStyle.setSummaryText(content);
                    }

                    bigPictureStyle.bigPicture(loadedImage);

                    NotificationCompat.Builder nb = new NotificationCompat.Builder(GCMIntentService.this);
                    // The FP product uses its own icon and no tint; other builds get the standard
                    // icon plus an accent color on API 21 and above.
                    if (PAProductManager.getInstance().isFP()) {
                        nb.setSmallIcon(R.drawable.ic_notification_fp);
                    } else {
                        nb.setSmallIcon(R.drawable.ic_notification);
                        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
                            nb.setColor(getResources().getColor(R.color.bg_notificaton));
                        }
                    }

                    nb.setTicker(content);
                    nb.setWhen(when);
                    nb.setContentTitle(appTitle);
                    nb.setContentText(content);
                    nb.setStyle(bigPictureStyle);
                    nb.setContentIntent(pendingIntent);
                    // Since API 26 a notification must name a channel to be shown, so both posting
                    // paths take the same channel from GcmController.
                    nb.setChannelId(GcmController.sharedController().getPushMessageChannel());
                    nb.setBadgeIconType(NotificationCompat.BADGE_ICON_LARGE);

                    Notification notification = nb.getNotification();

                    // Auto-cancel removes the notification from the tray once it is tapped.
                    notification.flags |= Notification.FLAG_AUTO_CANCEL;
                    // The fixed id 999 is shared with notifyText, so each new push replaces the
                    // previous notification instead of stacking.
                    nm.notify(999, notification);
                }

                @Override
                public void onLoadingFailed(String imageUri, View view, com.nostra13.universalimageloader.core.assist.FailReason failReason) {
                    // A failed load is routed through the cancel handler, so both outcomes fall
                    // back to the same text notification with the same title, body and tap action.
                    onLoadingCancelled(imageUri, view);
                }

                @Override
                public void onLoadingCancelled(String imageUri, View view) {
                    notifyText(nm, appTitle, content, when, pendingIntent);
                }
            });
        }
    }

    /** Posts the plain text notification: the path without a picture, and a picture that failed to load. */
    private void notifyText(NotificationManager nm, String title, String content, long when, PendingIntent pendingIntent) {
        // Builds the same icon, color, channel and tap setup as the picture path, so the two kinds
        // of notification look alike apart from the style.
        NotificationCompat.Builder nb = new NotificationCompat.Builder(this);
        if (PAProductManager.getInstance().isFP()) {
            nb.setSmallIcon(R.drawable.ic_notification_fp);
        } else {
            nb.setSmallIcon(R.drawable.ic_notification);
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
                nb.setColor(getResources().getColor(R.color.bg_notificaton));
            }
        }

        nb.setTicker(content);
        nb.setWhen(when);
        nb.setContentTitle(title);
        nb.setContentText(content);
        // BigTextStyle lets a long body expand in the tray instead of being cut to one line.
        nb.setStyle(new NotificationCompat.BigTextStyle().bigText(content));
        nb.setContentIntent(pendingIntent);
        nb.setChannelId(GcmController.sharedController().getPushMessageChannel());
        nb.setBadgeIconType(NotificationCompat.BADGE_ICON_LARGE);

        Notification notification = nb.getNotification();

        notification.flags |= Notification.FLAG_AUTO_CANCEL;
        nm.notify(999, notification);
    }

    public static void processLastPushinPO(Context context, JSONObject jsonBundle, String notification_info) {
        String type = "", orderId = "";
        String promoCode = "";
        String push_uri = "";
        String notification_alert_title = "";

        /**
         * 1. `msgId`: to make sure duplicate push message is not processed.
         * 2. `payloadProtection`: whether a payload protection feedback is needed.
         *    - it is cleared when the message was opened from the notification.
         */
        PushMessage pushMessage = new PushMessage();
        // A null info becomes "" so the preferences and bundles written below never receive null
        // from this argument.
        if (notification_info == null) {
            notification_info = "";
        }
        pushMessage.notificationInfo = notification_info;
        // Protection starts on and is cleared only when the payload's msg_id matches the stored
        // "msgid_from_notification". With both "42" the promo feedback reports NOTIFICATION_CENTER
        // instead of PAYLOAD_PROTECTION, and markNotificationHandled later sets pendingFeedback.
        pushMessage.payloadProtection = true;
        String update_address_url = null;

        try {
            if (jsonBundle.opt("ts") != null) {
                pushMessage.timestamp = jsonBundle.optString("ts");
            }
            // A missing "dlg" means a dialog is wanted; a present one is parsed with true as the
            // fallback.
            if (jsonBundle.opt("dlg") != null) {
                pushMessage.showDialog = WrendaCommonUtils.optBoolean(jsonBundle, "dlg", true);
            } else {
                pushMessage.showDialog = true;
            }

            pushMessage.taskId = jsonBundle.optString("task_id", "");

            if (jsonBundle.optString("msg_id") != null) {
                pushMessage.msgId = jsonBundle.optString("msg_id");

                String msgid_from_notification = PreferenceStore.instance().getString("msgid_from_notification", "");
                if (!TextUtils.isEmpty(msgid_from_notification)
                        && msgid_from_notification.equals(pushMessage.msgId)) {
                    pushMessage.payloadProtection = false;
                }
            }
            if (jsonBundle.optString("customer_id") != null) {
                pushMessage.customerId = jsonBundle.optString("customer_id");
            }
            if (jsonBundle.optString("expire_time") != null) {
                pushMessage.expireTime = jsonBundle.optString("expire_time");
            }
            //Save notification info when a dialog should be shown for it.
            if (pushMessage.showDialog) {
                PreferenceStore.instance().putString("notification_info", notification_info);
                if (!TextUtils.isEmpty(null)) {
                    PreferenceStore.instance().putString("notification_ts", null);
                }
                PreferenceStore.instance().putBoolean("hasShownNotificationDialog", false);
            }
            PreferenceStore.instance().putString("notification_type", "");
            // processNotification looks the record up through this key, so it has to be written
            // before any call to processNotification below.
            PreferenceStore.instance().putString("notification_msgid", pushMessage.msgId);

        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            // A missing "type" throws here and skips promo code, push URI, address URL and alert
            // title handling; type stays "" and routing falls through to the last branch.
            type = jsonBundle.getString("type");
            if (jsonBundle.opt("promo_code") != null) {
                promoCode = "";
                try {
                    promoCode = jsonBundle.getString("promo_code");
                } catch (Exception e) {
                }
                pushMessage.promoCode = promoCode;
            }
            if (jsonBundle.opt("push_uri") != null) {
                push_uri = "";
                try {
                    push_uri = jsonBundle.getString("push_uri");
                } catch (Exception e) {
                }
                pushMessage.pushUri = push_uri;
            }
            if (jsonBundle.opt("extra_type") != null) {
                try {
                    jsonBundle.getString("extra_type");
                } catch (Exception e) {
                    push_uri = "";
                }
                pushMessage.pushUri = push_uri;
            }

            // The address URL is kept only for "update_address" messages that carry it.
            if (!TextUtils.isEmpty(type) && type.equals("update_address")
                    && jsonBundle.opt("update_address_url") != null) {
                update_address_url = jsonBundle.getString("update_address_url");
                pushMessage.updateAddressUrl = update_address_url;
            }

            // Only "email_change" sets an alert title; every other type clears any title left over
            // from an earlier push.
            if (!TextUtils.isEmpty(type) && type.equals("email_change")) {
                notification_alert_title = PurpleRainApp.getLastInstance().getString(R.string.TXT_TITLE_EMAIL_VERIFICATION);
                PreferenceStore.instance().putString("NOTIFICATION_ALERT_TITLE", notification_alert_title);
            } else {
                PreferenceStore.instance().remove("NOTIFICATION_ALERT_TITLE");
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            // A missing order id throws, leaving orderId "" and the record's orderId unset.
            orderId = jsonBundle.getString("order_id");
            pushMessage.orderId = orderId;
        } catch (Exception e) {
            e.printStackTrace();
        }

        String imageUrl = "";
        String imageTitle = context.getString(R.string.app_name);
        // The values only replace the defaults when non-empty. A missing "title" throws before
        // anything is copied to the record, so the record then keeps no picture data at all.
        if (jsonBundle.opt("mc") != null) {
            try {
                JSONObject json = new JSONObject(jsonBundle.getString("mc"));
                String google_imgurl = json.optString("img_url");
                String google_title = json.getString("title");
                if (!TextUtils.isEmpty(google_imgurl)) {
                    imageUrl = google_imgurl;
                }
                if (!TextUtils.isEmpty(google_title)) {
                    imageTitle = google_title;
                }

                pushMessage.mcJson = jsonBundle.getString("mc");
                pushMessage.imageUrl = imageUrl;
                pushMessage.imageTitle = imageTitle;
            } catch (Exception e) {
            }
        }

        // The record is registered before routing so that processNotification and
        // markNotificationHandled can find it by msgId.
        GcmController.sharedController().addItem(pushMessage);

        AppLogger.error("isBackgroundForNotification", "service    " + PurpleRainApp.canResume + "\n\n\n");

        // The branches are tried in order and the first match wins: a payload with both a promo
        // code and a push URI takes the promo branch and never opens its deep link.
        if (type.equals("ShipConfirmation")) {
            Intent intent = new Intent(context, BaseStartActivity.getWorkingStartActivity());
            Bundle bundle = new Bundle();
            pushMessage.launchedFromPush = true;
            pushMessage.forwardPageName = OrderSummaryActivity.class.getSimpleName();
            bundle.putString("notification_info", notification_info);
            bundle.putString("NOTIFICATION_ALERT_TITLE", notification_alert_title);
            bundle.putString("orderId", orderId);
            // A signed-out user gets ForwardPage and SelectPage extras so the order summary can
            // follow sign-in.
            if (!Account.hasLogin()) {
                bundle.putString("ForwardPage", OrderSummaryActivity.class.getName().replace("com.alnoro.freeprints.", ""));
                bundle.putInt("SelectPage", 1);
            }
            intent.putExtras(bundle);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            processNotification(context, intent);

        } else if ("update_address".equals(type) && !TextUtils.isEmpty(update_address_url)) {
            Intent intent = new Intent(context, BaseStartActivity.getWorkingStartActivity());
            Bundle bundle = new Bundle();
            pushMessage.launchedFromPush = true;
            bundle.putString("notification_info", notification_info);
            bundle.putString("NOTIFICATION_ALERT_TITLE", notification_alert_title);
            bundle.putString("update_address_url", update_address_url);
            intent.putExtras(bundle);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            processNotification(context, intent);

        } else if (!promoCode.isEmpty()) {
            // The promo branch starts no screen; it stores the code and reports the feedback type,
            // and only a response with "result" true marks feedback for this message as succeeded.
            NotificationPromoController.sharedController().setPromoCode(promoCode);
            final String msgId = pushMessage.msgId;

            PhotoBookAPI.getsInstance().feedbackPayloadProtection(pushMessage.payloadProtection ? "PAYLOAD_PROTECTION" : "NOTIFICATION_CENTER", pushMessage.taskId, new PhotoBookAPI.APICallBack() {
                @Override
                public void onSuccess(JSONObject response) {
                    if (response.optBoolean("result")) {
                        GcmController.sharedController().feedbackToServerSucceed(msgId);
                        AppLogger.debug("payload_protection_feedback", "SUCCESS");
                    } else if (response.optInt("error") > 0) {
                        AppLogger.debug("payload_protection_feedback", "failed");
                    }
                }

                @Override
                public void onFailed(JSONObject response) {
                    AppLogger.debug("payload_protection_feedback", "failed");
                }
            });

        } else if (!TextUtils.isEmpty(push_uri)) {
            Intent intent = new Intent(context, BaseStartActivity.getWorkingStartActivity());
            Bundle bundle = new Bundle();
            pushMessage.launchedFromPush = true;
            bundle.putString("notification_info", notification_info);
            bundle.putString("NOTIFICATION_ALERT_TITLE", notification_alert_title);
            bundle.putString("push_uri", pushMessage.pushUri);
            intent.putExtras(bundle);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            processNotification(context, intent);

        } else {
            // Campaign messages record a non-empty "src", and "premade_created" refreshes the
            // premade books list before the generic alert intent is built.
            if (type.equalsIgnoreCase("campaign")) {
                String campaignSource = jsonBundle.optString("src");
                if (campaignSource.length() > 0) {
                    GcmCampaignManager.getInstance().setGCMCampaignSourceByString(jsonBundle.optString("src"), type);
                }
                pushMessage.campaignSource = campaignSource;
            }
            if (type.equalsIgnoreCase("premade_created")) {
                PremadeBooksHelper.getInstance().proNotificationQueryPremadeBooksList();
            }
            Intent intent = new Intent(context, BaseStartActivity.getWorkingStartActivity());
            Bundle bundle = new Bundle();
            pushMessage.launchedFromPush = true;
            bundle.putString("notification_info", notification_info);
            bundle.putString("NOTIFICATION_ALERT_TITLE", notification_alert_title);
            intent.putExtras(bundle);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            processNotification(context, intent);
        }
    }

    public static void processNotification(Context context, Intent receivedIntent) {
        PreferenceStore prefs = PreferenceStore.instance();
        // The record comes from the id stored by processLastPushinPO; it may be null when the id
        // is missing or unknown, and later steps allow for that.
        String msgId = prefs.getString("notification_msgid", null);
        PushMessage pushMessage = GcmController.sharedController().getItem(msgId);

        /**
         * check if the push message is handled, if handled then don't handle it again
         */
        if (pushMessage != null && pushMessage.handled) {
            //already handled.
            return;
        }

        // Screens are started below only when the last activity is a start activity; otherwise
        // most branches fall back to an alert or do nothing.
        boolean hasVisibleStartActivity = false;
        Activity currentActivity = FBYActivity.getLastPossibleActivity();
        if (currentActivity != null && FBYActivity.getLastPossibleActivity() instanceof BaseStartActivity) {
            hasVisibleStartActivity = true;
        }

        Bundle bundle = receivedIntent.getExtras();

        // A null bundle hands the message to GcmController's dialog handling, casting the last
        // activity to FBYActivity.
        if (bundle != null) {
            AppLogger.debug(
                    BaseStartActivity.getWorkingStartActivity().getSimpleName(),
                    "processNotification--->bundle : not null"
            );

            String notificationInfo = null;
            String notification_alert_title = null;

            /**
             * Check last processed notification
             */
            if (bundle.containsKey("notification_info")) {
                notificationInfo = bundle.getString("notification_info");
                notification_alert_title = bundle.getString("NOTIFICATION_ALERT_TITLE", "");
                AppLogger.info(
                        BaseStartActivity.getWorkingStartActivity().getSimpleName(),
                        "processNotification: " + notificationInfo
                );

                // check if it is PreMadeBooks push message
                if (bundle.containsKey("is_premade_created") && bundle.getBoolean("is_premade_created")) {
                    if (null == pushMessage && !TextUtils.isEmpty(notificationInfo)) {
                        PreferenceStore.instance().putBoolean("hasShownNotificationDialog", true);
                        try {
                            android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(FBYActivity.getLastPossibleActivity());
                            builder.setTitle(R.string.DLG_TITLE_REMOTE_NOTIFICATION).setMessage(notificationInfo).setPositiveButton(R.string.TXT_OK, null);
                            builder.show();
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    } else if (null != pushMessage && pushMessage.showDialog) {
                        PreferenceStore.instance().putBoolean("hasShownNotificationDialog", true);
                        try {
                            android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(FBYActivity.getLastPossibleActivity());
                            builder.setTitle(R.string.DLG_TITLE_REMOTE_NOTIFICATION).setMessage(notificationInfo).setPositiveButton(R.string.TXT_OK, null);
                            builder.show();
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    }

                    GCMIntentService.markNotificationHandled(msgId);
                    return;
                }

                // check if it is update_address push message from server
                if (bundle.containsKey("update_address_url")
                        && !TextUtils.isEmpty(bundle.getString("update_address_url"))) {
                    Intent updateAddressIntent = new Intent(NavigationUtils.getCurrentContext(),
                            WDShippingAddressEditingOnWebActivity.class);
                    updateAddressIntent.putExtra("update_address_url", bundle.getString("update_address_url"));
                    if (hasVisibleStartActivity) {
                        context.startActivity(updateAddressIntent);
                    }

                    GCMIntentService.markNotificationHandled(msgId);
                }

                // Alerts are shown only once per message. "contact_us" and "account_settings" URIs
                // get the alert after 1000 ms, "jump" URIs get none here because the deep link
                // below handles them, and any other URI alerts at once. Without a URI, no order id
                // or a launcher start alerts and returns.
                if (!PreferenceStore.instance().getBoolean("hasShownNotificationDialog", false)) {
                    boolean hasPushUri = bundle.containsKey("push_uri");
                    boolean hasOrderId = bundle.containsKey("orderId");
                    boolean isLaunchedByLauncher = false;
                    if (bundle.containsKey("isLaunchedByNotification")
                            && !bundle.getBoolean("isLaunchedByNotification")) {
                        isLaunchedByLauncher = true;
                    }
                    if (hasPushUri) {
                        String pushUri = bundle.getString("push_uri");
                        boolean isJump = !TextUtils.isEmpty(pushUri) && pushUri.contains("jump");
                        boolean isContactUs = !TextUtils.isEmpty(pushUri) && pushUri.contains("contact_us");
                        boolean isAccountSettings = !TextUtils.isEmpty(pushUri) && pushUri.contains("account_settings");

                        if (isContactUs || isAccountSettings) {
                            final String final_notification_alert_title = notification_alert_title;
                            final String final_notification_info = notificationInfo;
                            PurpleRainApp.getLastInstance().postInMainQueryDelay(new Runnable() {
                                @Override
                                public void run() {
                                    showAlertDelayed(context, msgId,
                                            final_notification_alert_title, final_notification_info);
                                }
                            }, 1000);
                        } else if (!isJump) {
                            showAlertActivity(context, msgId, notification_alert_title, notificationInfo);
                        }
                    } else if (!hasOrderId || isLaunchedByLauncher) { //Good ol' simple message in dialog.
                        showAlertActivity(context, msgId, notification_alert_title, notificationInfo);
                        return;
                    }
                }
            }

            /**
             * Check if the notification was about a valid to view order.
             */
            if (bundle.containsKey("orderId")) {
                String orderId = bundle.getString("orderId");

                if (!TextUtils.isEmpty(orderId)) {
                    if (Account.hasLogin()) {
                        Intent detailIntent = new Intent(NavigationUtils.getCurrentContext(), OrderSummaryActivity.class);
                        if (notificationInfo != null) {
                            detailIntent.putExtra("notification_info", notificationInfo);
                        }
                        detailIntent.putExtra("orderId", orderId);
                        if (hasVisibleStartActivity) {
                            context.startActivity(detailIntent);
                        } else if (!TextUtils.isEmpty(notificationInfo)) {
                            showAlertActivity(context, msgId, notification_alert_title, notificationInfo);
                        }
                    } else {
                        Intent detailIntent = new Intent(NavigationUtils.getCurrentContext(), SigninActivity.class);

                        Bundle mBundle = new Bundle();
                        mBundle.putString("notification_info", notificationInfo);
                        mBundle.putString("orderId", orderId);
                        mBundle.putString("ForwardPage", OrderSummaryActivity.class.getName().replace("com.zalrolix.wrenda.", ""));
                        mBundle.putInt("SelectPage", 1);

                        detailIntent.putExtras(mBundle);
                        detailIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        if (hasVisibleStartActivity) {
                            context.startActivity(detailIntent);
                        } else if (!TextUtils.isEmpty(notificationInfo)) {
                            showAlertActivity(context, msgId, notification_alert_title, notificationInfo);
                        }
                    }
                }

                GCMIntentService.markNotificationHandled(msgId);
            }

            // Without a visible start activity the deep link is neither followed nor marked
            // handled, so a later call for the same message can still process it.
            if (bundle.containsKey("push_uri")) {
                if (hasVisibleStartActivity) {
                    final String push_uri = bundle.getString("push_uri");

                    DeepLinkController deepLinkController = DeepLinkController.sharedController();
                    deepLinkController.handleOpenIntentString(push_uri, DeepLinkController.DeepLinkSource.OTHERS);

                    // The jump runs only if the controller accepted the URI as its active deep
                    // link.
                    if (deepLinkController.isActiveDeepLinkEqualTo(push_uri)) {
                        deepLinkController.processDeepLinkJump(FBYActivity.getLastPossibleActivity(), push_uri);
                    }

                    GCMIntentService.markNotificationHandled(msgId);
                }
            }
        } else {
            AppLogger.debug(
                    BaseStartActivity.getWorkingStartActivity().getSimpleName(),
                    "processNotification--->bundle : null"
            );

            GcmController.willShownNotificationDialog((FBYActivity) FBYActivity.getLastPossibleActivity(), msgId);
        }
    }

    private static void showAlertDelayed(Context context, String msgId, String notification_alert_title, String notificationInfo) {
        showAlertActivity(context, msgId, notification_alert_title, notificationInfo);
    }

    /**
     * Marks the dialog as shown and the message as handled before the empty check, so a message
     * with no text is consumed without an alert.
     */
    private static void showAlertActivity(Context context, String msgId,
                                          String notification_alert_title, String notificationInfo) {
        PreferenceStore.instance().putBoolean("hasShownNotificationDialog", true);
        GCMIntentService.markNotificationHandled(msgId);

        if (TextUtils.isEmpty(notificationInfo)) {
            return;
        }

        if (!TextUtils.isEmpty(notificationInfo)) {
            Intent alertIntent = new Intent(NavigationUtils.getCurrentContext(), NotificationAlert.class);
            Bundle processMessage_bundle = new Bundle();
            processMessage_bundle.putString("notification_info", notificationInfo);
            if (!TextUtils.isEmpty(notification_alert_title)) {
                processMessage_bundle.putString("NOTIFICATION_ALERT_TITLE", notification_alert_title);
            }
            alertIntent.putExtras(processMessage_bundle);
            // NO_ANIMATION makes the alert activity appear without a transition; the title extra
            // is added only when non-empty.
            alertIntent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
            context.startActivity(alertIntent);
        }
    }


    /**
     * An empty id is ignored. The record is read before UpdateItem, and pendingFeedback is
     * overwritten on each call: true only when a record exists and its protection was cleared
     * because it was opened from the notification.
     */
    private static void markNotificationHandled(String msgId) {
        if (!TextUtils.isEmpty(msgId)) {
            PushMessage pushMessage = GcmController.sharedController().getItem(msgId);
            GcmController.sharedController().UpdateItem(msgId);

            GcmController.pendingFeedback = pushMessage != null && !pushMessage.payloadProtection;
        }
    }
}
