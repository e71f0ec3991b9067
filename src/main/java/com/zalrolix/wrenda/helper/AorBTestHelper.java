package com.zalrolix.wrenda.helper;

import android.content.Context;
import android.text.TextUtils;

import com.zalrolix.wrenda.PurpleRainApp;
import com.zalrolix.wrenda.RegionHelper;
import com.zalrolix.wrenda.info.Account;
import com.zalrolix.wrenda.info.FPABTest;
import com.zalrolix.wrenda.info.Preference;
import com.zalrolix.wrenda.tools.AppLogger;

import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The running A/B experiments of the app and their goals. The experiments and the variation this
 * user is in come from the server's "ab_test" data (FPABTest); goals and the user's attributes go
 * to analytics through TrackerHelper, under the "ABTest" category, labelled with the variations.
 */
public class AorBTestHelper {
    private static final String TAG = "AorBTestHelper";
    private static final String CATEGORY = "ABTest";
    private static final String UPSELL = "upsell";

    /**
     * Set while the experiments could not be had in time; the pre-checkout then skips the upsell.
     */
    public static boolean isExperimentTimeout = false;

    private static AorBTestHelper instance;

    private Context context;

    public static synchronized AorBTestHelper sharedInstance() {
        if (instance == null) {
            instance = new AorBTestHelper();
        }
        return instance;
    }

    public static void setIsExperimentTimeout(boolean timeout) {
        isExperimentTimeout = timeout;
    }

    public void startOnAppLaunch(Context context) {
        this.context = context.getApplicationContext();
        checkRunningExperiments();
        setUserAttributes();
    }

    /**
     * Loads the experiments this user is in (stored with the server's last "ab_test" data) and
     * logs their variations.
     */
    public void checkRunningExperiments() {
        JSONObject experiments = FPABTest.getAbTestJsonObject();
        AppLogger.d(TAG, "running experiments: " + describeVariations(experiments));
    }

    /**
     * The account's attributes that experiments segment on.
     */
    public void setUserAttributes() {
        TrackerHelper.setFireBaseUserProperty("install_id", Preference.getInstallID());
        TrackerHelper.setFireBaseUserProperty("signed_in", String.valueOf(Account.hasLogin()));
        TrackerHelper.setFireBaseUserProperty("returning_user", String.valueOf(Account.isReturningUser()));
        TrackerHelper.setFireBaseUserProperty("region", RegionHelper.getCountry());
    }

    /**
     * Unknown experiments count as baseline.
     */
    public boolean isVariationBaseline(String experimentName) {
        return FPABTest.isVariationBaseline(experimentName);
    }

    /**
     * The variation of this user in the experiment ("A" when it is unknown).
     */
    public String getABTestVariations(String experimentName) {
        return FPABTest.getVariationValue(experimentName);
    }

    /**
     * The variations of the running upsell experiments, by experiment name.
     */
    public JSONObject getUpsellTypeJsonObject() {
        JSONObject upsellTypes = new JSONObject();
        JSONObject experiments = FPABTest.getAbTestJsonObject();
        if (experiments == null) {
            return upsellTypes;
        }
        Iterator<String> names = experiments.keys();
        while (names.hasNext()) {
            String name = names.next();
            if (name.toLowerCase().contains(UPSELL)) {
                try {
                    upsellTypes.put(name, getABTestVariations(name));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
        return upsellTypes;
    }

    /**
     * A goal of the experiments, labelled with the variations this user is in.
     */
    public void trackEvent(String eventName) {
        if (TextUtils.isEmpty(eventName)) {
            return;
        }
        String variations = describeVariations(FPABTest.getAbTestJsonObject());
        TrackerHelper.sendEvent(getContext(), CATEGORY, eventName, variations, 1L, true);
    }

    /**
     * "name=variation" of each experiment, comma separated.
     */
    private String describeVariations(JSONObject experiments) {
        if (experiments == null) {
            return "";
        }
        StringBuilder label = new StringBuilder();
        Iterator<String> names = experiments.keys();
        while (names.hasNext()) {
            String name = names.next();
            if (label.length() > 0) {
                label.append(", ");
            }
            label.append(name).append("=").append(getABTestVariations(name));
        }
        return label.toString();
    }

    private Context getContext() {
        return context != null ? context : PurpleRainApp.getLastInstance();
    }

    public static void trackSignPageDisplayed() {
        sharedInstance().trackEvent("Sign Page Displayed");
    }

    public static void trackAccountCreated() {
        sharedInstance().trackEvent("Account Created");
    }

    public static void trackUserRegisteredFromAll() {
        sharedInstance().trackEvent("User Registered From All");
    }

    public static void trackUserRegisteredBySignUp() {
        sharedInstance().trackEvent("User Registered By Sign Up");
    }

    public static void trackUserRegisteredByGoogle() {
        sharedInstance().trackEvent("User Registered By Google");
    }

    public static void trackUserRegisteredByFacebook() {
        sharedInstance().trackEvent("User Registered By Facebook");
    }

    public static void trackGoogleSignUps() {
        sharedInstance().trackEvent("Google Sign Ups");
    }

    public static void trackFacebookSignUps() {
        sharedInstance().trackEvent("Facebook Sign Ups");
    }
}
