package com.zalrolix.wrenda.adm;

import android.content.Context;

import com.zalrolix.wrenda.tools.AppLogger;

/**
 * Amazon Device Messaging, the push service of Amazon devices. The device's ADM library is
 * reached by name, so the app runs on devices without it.
 */
public class AdmHelper {
    private static final String TAG = "AdmHelper";
    private static final String ADM_CLASS = "com.amazon.device.messaging.ADM";

    public static boolean isADMAvailalbe(Context context) {
        try {
            Class.forName(ADM_CLASS);
            return true;
        } catch (ClassNotFoundException e) {
            return false;
        }
    }

    /**
     * Asks ADM for a registration id; ADM hands it to the app's ADM message handler.
     */
    public static void register(Context context) {
        try {
            Object adm = Class.forName(ADM_CLASS).getConstructor(Context.class).newInstance(context);
            Object registrationId = adm.getClass().getMethod("getRegistrationId").invoke(adm);
            if (registrationId == null) {
                adm.getClass().getMethod("startRegister").invoke(adm);
            }
        } catch (Exception e) {
            AppLogger.error(TAG, "ADM registration failed: " + e);
        }
    }
}
