/*
 * Gets a per-user ID from the Facebook Graph API's third-party ID request, registers it with the
 * PhotoBookAPI backend, and saves it under the "FB_AppUserID" preference only after the backend
 * reports success. checkFacebookAppUserID is the entry point. When a non-empty ID is already
 * stored, it is registered again without contacting Graph. Otherwise a background thread runs the
 * Graph request, and its callback registers the ID it receives. The preference store is the only
 * state shared between calls, so a failed registration leaves nothing saved and the next check
 * repeats the Graph request.
 */
package com.zalrolix.wrenda.utilities.networking;

import android.os.Bundle;

import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.zalrolix.wrenda.PurpleRainApp;
import com.zalrolix.wrenda.helper.HttpHelper;
import com.zalrolix.wrenda.tools.AppLogger;
import com.zalrolix.wrenda.tools.PhotobookLogger;
import com.zalrolix.wrenda.tools.PreferenceStore;

import org.json.JSONObject;

public class FacebookAppUserIdManager {

    /**
     * Created lazily by shareInstance; the object carries no state of its own.
     */
    private static FacebookAppUserIdManager instance = null;

    private FacebookAppUserIdManager() {

    }

    public static FacebookAppUserIdManager shareInstance() {
        if (instance == null) {
            instance = new FacebookAppUserIdManager();
        }

        return instance;
    }

    /**
     * Any exception thrown while starting the flow is logged and swallowed, so callers never see a
     * failure here.
     */
    public void checkFacebookAppUserID() {
        try {
            fetchAndRegisterAppUserId();
        } catch (Exception e) {
            PhotobookLogger.error(e.toString());
        }
    }

    private void fetchAndRegisterAppUserId() {
        // With a stored ID, only the backend registration is repeated.
        if (hasGotAppUserID()) {
            registerAppUserId(getAppUserID());
        } else {
            // The request runs on its own thread because executeAndWait blocks until the Graph
            // response arrives and the callback has run.
            Thread t = new Thread(new Runnable() {

                @Override
                public void run() {

                    try {
                        GraphRequest request = GraphRequest.newCustomAudienceThirdPartyIdRequest(null, PurpleRainApp.getLastInstance().getApplicationContext(),
                                new GraphRequest.Callback() {
                                    @Override
                                    public void onCompleted(GraphResponse response) {
                                        // Stays null when the response is null, when the field is
                                        // absent, or when reading the JSON throws, because the
                                        // catch below is empty.
                                        String appUserID = null;
                                        if (response != null) {
                                            try {
                                                JSONObject responseJO = response.getJSONObject();

                                                if (responseJO.has("custom_audience_third_party_id")) {
                                                    appUserID = responseJO.optString("custom_audience_third_party_id");
                                                }
                                            } catch (Exception e) {
                                            }
                                        }

                                        // Registers only when an ID arrived and nothing valid is
                                        // stored or the stored ID differs. An ID saved by another
                                        // call in the meantime is therefore not registered twice.
                                        if (appUserID != null && (!hasGotAppUserID() || !getAppUserID().equals(appUserID))) {
                                            registerAppUserId(appUserID);
                                        }

                                        AppLogger.info("MyApp", "FacebookAppUserID: " + appUserID);
                                    }
                                });

                        Bundle parameters = new Bundle();
                        // Asks Graph for that single field, the one the callback reads.
                        parameters.putString("fields", "custom_audience_third_party_id");
                        request.setParameters(parameters);
                        request.executeAndWait();

                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
            t.start();
        }
    }

    /**
     * setAppUserID runs only in onSuccess, so the preference holds just IDs the backend has
     * accepted.
     */
    private void registerAppUserId(final String appUserId) {
        AppLogger.appendScreenLog("Action", "FB User ID");
        try {
            PhotoBookAPI.getsInstance().registerFacebookId(appUserId, new PhotoBookAPI.APICallBack() {
                @Override
                public void onSuccess(JSONObject jsonObject) {
                    setAppUserID(appUserId);
                }

                @Override
                public void onFailed(JSONObject jsonObject) {
                    PhotobookLogger.error(jsonObject.optString(HttpHelper.kResponseMessage));
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * An empty stored string counts as no ID, the same as a missing key or a null value.
     */
    public boolean hasGotAppUserID() {
        if (PreferenceStore.instance().contains("FB_AppUserID")) {
            String fbAppUserID = PreferenceStore.instance().getString("FB_AppUserID", null);
            return fbAppUserID != null && !fbAppUserID.isEmpty();
        }

        return false;
    }

    public void setAppUserID(String userID) {
        PreferenceStore.instance().putString("FB_AppUserID", userID);
    }

    public String getAppUserID() {
        return PreferenceStore.instance().getString("FB_AppUserID", null);
    }
}
