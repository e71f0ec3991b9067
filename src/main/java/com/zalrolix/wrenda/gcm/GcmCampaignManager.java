package com.zalrolix.wrenda.gcm;

import android.text.TextUtils;

import com.zalrolix.wrenda.tools.PreferenceStore;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The campaign a push message brought the user from ("src" of a "campaign" push). It goes along
 * with the next order, under the campaign's name, and is dropped once an order is paid.
 */
public class GcmCampaignManager {
    private static final String KEY_SOURCE = "gcm_campaign_source";
    private static final String KEY_TYPE = "gcm_campaign_type";
    private static final String KEY_TIMESTAMP = "gcm_campaign_timestamp";
    private static final String CAMPAIGN_NAME = "gcm_campaign";

    private static GcmCampaignManager instance;

    public static synchronized GcmCampaignManager getInstance() {
        if (instance == null) {
            instance = new GcmCampaignManager();
        }
        return instance;
    }

    public void setGCMCampaignSourceByString(String source, String type) {
        if (TextUtils.isEmpty(source)) {
            return;
        }
        PreferenceStore.instance().putString(KEY_SOURCE, source);
        PreferenceStore.instance().putString(KEY_TYPE, type == null ? "" : type);
        PreferenceStore.instance().putLong(KEY_TIMESTAMP, System.currentTimeMillis() / 1000L);
    }

    public void removeGCMSourceInfo() {
        PreferenceStore.instance().remove(KEY_SOURCE);
        PreferenceStore.instance().remove(KEY_TYPE);
        PreferenceStore.instance().remove(KEY_TIMESTAMP);
    }

    /**
     * The stored campaign (source, type, time it arrived), or null when there is none.
     */
    public JSONObject gcmCampaignSource() {
        String source = PreferenceStore.instance().getString(KEY_SOURCE, null);
        if (TextUtils.isEmpty(source)) {
            return null;
        }
        JSONObject json = new JSONObject();
        try {
            json.put("src", source);
            json.put("type", PreferenceStore.instance().getString(KEY_TYPE, ""));
            json.put("ts", PreferenceStore.instance().getLong(KEY_TIMESTAMP, 0L));
        } catch (JSONException e) {
            return null;
        }
        return json;
    }

    /**
     * The key the campaign goes under in an order, or null when there is none.
     */
    public String campaignName() {
        return TextUtils.isEmpty(PreferenceStore.instance().getString(KEY_SOURCE, null)) ? null : CAMPAIGN_NAME;
    }
}
