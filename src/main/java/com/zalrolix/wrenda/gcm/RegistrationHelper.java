package com.zalrolix.wrenda.gcm;

import android.content.Context;
import android.text.TextUtils;

import com.zalrolix.wrenda.tools.AppLogger;
import com.zalrolix.wrenda.tools.PreferenceStore;
import com.zalrolix.wrenda.utilities.networking.PhotoBookAPI;

import org.json.JSONObject;

/**
 * Registers the device's push token (FCM, or ADM on Amazon devices) with the app's server and
 * keeps the token that the server last took.
 */
public class RegistrationHelper {
    private static final String TAG = "RegistrationHelper";
    private static final String KEY_REGISTER_ID = "push_register_id";
    private static final String KEY_REGISTERED_ONCE = "push_registered_once";

    public static String getRegisterID() {
        return PreferenceStore.instance().getString(KEY_REGISTER_ID, null);
    }

    /**
     * null forgets the token, so the next registration sends it again.
     */
    public static void setRegisterID(String registerId) {
        if (registerId == null) {
            PreferenceStore.instance().remove(KEY_REGISTER_ID);
        } else {
            PreferenceStore.instance().putString(KEY_REGISTER_ID, registerId);
        }
    }

    /**
     * Sends the token (may be empty) to the server; cleanupDeviceId names an earlier device entry
     * for the server to drop. The token is kept once the server took it.
     */
    public static void asyncRegister(Context context, final String token, String cleanupDeviceId, boolean isADM) {
        final boolean firstLaunch = !PreferenceStore.instance().getBoolean(KEY_REGISTERED_ONCE, false);
        PhotoBookAPI.getsInstance().registerPushToken(token == null ? "" : token, isADM ? "ADM" : "FCM", firstLaunch,
                cleanupDeviceId, new PhotoBookAPI.APICallBack() {
                    @Override
                    public void onSuccess(JSONObject result) {
                        PreferenceStore.instance().putBoolean(KEY_REGISTERED_ONCE, true);
                        if (!TextUtils.isEmpty(token)) {
                            setRegisterID(token);
                        }
                    }

                    @Override
                    public void onFailed(JSONObject result) {
                        AppLogger.error(TAG, "push token registration failed: " + result);
                    }
                });
    }
}
