/*
 * Holds one push message, from the server's payload or from the app's own stored list.
 * fromJsonString reads the server's keys. toStoredJson and fromStoredJson write and read back
 * every field under the field names, so that GcmController can keep its message list in
 * PreferenceStore and reload it. Strings coming out of either parse are never null. Each missing
 * key becomes an empty string.
 */
package com.zalrolix.wrenda.gcm;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One push message as the app keeps it: what the server sent (ids, type data, texts, image) and
 * what the app did with it (launched from the push, handled, feedback sent).
 */
public class PushMessage {
    /**
     * GcmController finds, replaces and marks messages by this id. An empty id (the default, and
     * what a payload without "msg_id" gives) is never matched, so such a message cannot be found
     * again through getItem.
     */
    public String msgId = "";
    public String taskId = "";
    public String customerId = "";
    public String timestamp = "";
    public String expireTime = "";
    public String message = "";
    public String notificationInfo = "";
    public String promoCode = "";
    public String pushUri = "";
    public String contentUri = "";
    public String updateAddressUrl = "";
    public String orderId = "";
    public String campaignSource = "";
    public String mcJson = "";
    public String imageUrl = "";
    public String imageTitle = "";
    public String forwardPageName = "";
    /**
     * showDialog and payloadProtection start true and the other flags start false. fromStoredJson
     * falls back to the same values.
     */
    public boolean showDialog = true;
    public boolean payloadProtection = true;
    public boolean launchedFromPush = false;
    public boolean handled = false;
    public boolean feedbackSent = false;

    /**
     * A message from the server's JSON (the keys of a push payload), or null when the text is not
     * JSON.
     */
    public static PushMessage fromJsonString(String jsonString) {
        // A null text gets the same answer as non-JSON text: null.
        if (jsonString == null) {
            return null;
        }
        try {
            JSONObject json = new JSONObject(jsonString);
            PushMessage pushMessage = new PushMessage();
            // optString gives "" for a missing key. For example, the payload {"msg_id":"7"} yields
            // msgId "7" and taskId "".
            pushMessage.msgId = json.optString("msg_id");
            pushMessage.taskId = json.optString("task_id");
            pushMessage.customerId = json.optString("customer_id");
            pushMessage.timestamp = json.optString("ts");
            pushMessage.expireTime = json.optString("expire_time");
            pushMessage.message = json.optString("message");
            // The shown notification text and the content link start as copies of "message" and
            // "push_uri". The image fields, forwardPageName and every flag except showDialog are
            // not read from the payload, so they keep their defaults.
            pushMessage.notificationInfo = pushMessage.message;
            pushMessage.promoCode = json.optString("promo_code");
            pushMessage.pushUri = json.optString("push_uri");
            pushMessage.contentUri = pushMessage.pushUri;
            pushMessage.updateAddressUrl = json.optString("update_address_url");
            pushMessage.orderId = json.optString("order_id");
            pushMessage.campaignSource = json.optString("src");
            pushMessage.mcJson = json.optString("mc");
            // A payload without "dlg" still asks for the dialog.
            pushMessage.showDialog = json.optBoolean("dlg", true);
            return pushMessage;
        } catch (JSONException e) {
            return null;
        }
    }

    /**
     * The message as the app stores it (see fromStoredJson).
     */
    JSONObject toStoredJson() throws JSONException {
        // The keys are the field names, not the server's payload keys, so only fromStoredJson
        // reads this form back. It includes the state flags, so handled and feedbackSent survive
        // GcmController's save and Load.
        JSONObject json = new JSONObject();
        json.put("msgId", msgId);
        json.put("taskId", taskId);
        json.put("customerId", customerId);
        json.put("timestamp", timestamp);
        json.put("expireTime", expireTime);
        json.put("message", message);
        json.put("notificationInfo", notificationInfo);
        json.put("promoCode", promoCode);
        json.put("pushUri", pushUri);
        json.put("contentUri", contentUri);
        json.put("updateAddressUrl", updateAddressUrl);
        json.put("orderId", orderId);
        json.put("campaignSource", campaignSource);
        json.put("mcJson", mcJson);
        json.put("imageUrl", imageUrl);
        json.put("imageTitle", imageTitle);
        json.put("forwardPageName", forwardPageName);
        json.put("showDialog", showDialog);
        json.put("payloadProtection", payloadProtection);
        json.put("launchedFromPush", launchedFromPush);
        json.put("handled", handled);
        json.put("feedbackSent", feedbackSent);
        return json;
    }

    static PushMessage fromStoredJson(JSONObject json) {
        PushMessage pushMessage = new PushMessage();
        pushMessage.msgId = json.optString("msgId");
        pushMessage.taskId = json.optString("taskId");
        pushMessage.customerId = json.optString("customerId");
        pushMessage.timestamp = json.optString("timestamp");
        pushMessage.expireTime = json.optString("expireTime");
        pushMessage.message = json.optString("message");
        pushMessage.notificationInfo = json.optString("notificationInfo");
        pushMessage.promoCode = json.optString("promoCode");
        pushMessage.pushUri = json.optString("pushUri");
        pushMessage.contentUri = json.optString("contentUri");
        pushMessage.updateAddressUrl = json.optString("updateAddressUrl");
        pushMessage.orderId = json.optString("orderId");
        pushMessage.campaignSource = json.optString("campaignSource");
        pushMessage.mcJson = json.optString("mcJson");
        pushMessage.imageUrl = json.optString("imageUrl");
        pushMessage.imageTitle = json.optString("imageTitle");
        pushMessage.forwardPageName = json.optString("forwardPageName");
        // Missing booleans fall back to the field initializers. An entry stored without a flag
        // therefore reads back as a freshly made message would.
        pushMessage.showDialog = json.optBoolean("showDialog", true);
        pushMessage.payloadProtection = json.optBoolean("payloadProtection", true);
        pushMessage.launchedFromPush = json.optBoolean("launchedFromPush", false);
        pushMessage.handled = json.optBoolean("handled", false);
        pushMessage.feedbackSent = json.optBoolean("feedbackSent", false);
        return pushMessage;
    }
}
