/*
 * Keeps the A/B test JSON in a static field, loading it lazily from PreferenceStore under
 * "ab_test" while the field is null. The first setABTestJsonObject call ends the launch wait and
 * broadcasts kExperimentLoaded. getVariationBaseLine reads welcome_onboarding.ab_result and
 * returns "Timeout" whenever that path is absent.
 */
package com.zalrolix.wrenda.helper;

import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

import com.zalrolix.wrenda.PurpleRainApp;
import com.zalrolix.wrenda.tools.PreferenceStore;

import org.json.JSONException;
import org.json.JSONObject;

public class PBABTestHelper {
    private static JSONObject abTestJsonObject = null;
    public static String kExperimentLoaded = "action.abexperiment.loaded";
    /**
     * Starts true and flips once, so needWaitingLaunch reports false after the first set in this
     * process and the broadcast is not sent again.
     */
    private static boolean isWaitingLaunching = true;
    public static final String AB_TEST = "ab_test";
    private static String AB_RESULT = "ab_result";
    private static String WELCOME_ONBOARDING = "welcome_onboarding";

    public static void setABTestJsonObject (JSONObject abTestJsonObject) {
        PBABTestHelper.abTestJsonObject = abTestJsonObject;
        if (isWaitingLaunching) {
            isWaitingLaunching = false;
            Intent intent = new Intent(kExperimentLoaded);
            LocalBroadcastManager.getInstance(PurpleRainApp.getLastInstance()).sendBroadcast(intent);
        }
    }

    public static boolean needWaitingLaunch () {
        return isWaitingLaunching;
    }

    public static String getVariationBaseLine (String businessScene) {
        if (getAbTestJsonObject() == null) {
            return "Timeout";
        } else if (getAbTestJsonObject() != null && getAbTestJsonObject().opt(WELCOME_ONBOARDING) != null) {
            try {
                JSONObject abTestJsonObject = getAbTestJsonObject();
                JSONObject welcomeABTest = abTestJsonObject.optJSONObject(WELCOME_ONBOARDING);
                if (welcomeABTest != null) {
                    if (welcomeABTest.opt(AB_RESULT) != null) {
                        return welcomeABTest.getString(AB_RESULT);
                    } else {
                        return "Timeout";
                    }
                } else {
                    return "Timeout";
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return "Timeout";
    }

    private static String EXPERIMENT = "experiment_";
    private static String EXPERIMENT_NAME = "experiment_name";
    private static String IS_ACTIVE = "is_active";
    private static String CAMPAIGN_ID = "campaign_id";
    public static JSONObject getAbTestJsonObject () {
        getABJsonString();
        return abTestJsonObject;
    }

    /**
     * Reloads only while the cached object is null. An empty or unparsable stored string leaves it
     * null, so each later call reads the preference again.
     */
    private static void getABJsonString () {
        if (abTestJsonObject == null) {
            String abJsonString = PreferenceStore.instance().getString(AB_TEST, "");
            if (!TextUtils.isEmpty(abJsonString)) {
                try {
                    abTestJsonObject = new JSONObject(abJsonString);
                } catch (Exception e) {
                    abTestJsonObject = null;
                    e.printStackTrace();
                }
            }
        }
    }

    private static final String kABTest = "promo_overlay_ab_test";

    /**
     * Clears the cached object and removes the preference under kABTest. The next
     * getAbTestJsonObject call reloads from the AB_TEST key if that preference is still set.
     */
    public static void clearABValues () {
        PBABTestHelper.abTestJsonObject = null;
        PreferenceStore.instance().remove(kABTest);
    }
}
