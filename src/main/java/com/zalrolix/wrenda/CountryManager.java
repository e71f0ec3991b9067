/*
 * Keeps the app's chosen country and language in preferences and reacts when they change, on top
 * of the shared CountryLanguageManager. sharedManager lazily builds one instance. Its constructor
 * initializes the base class and, when at most one country is listed and nothing is stored, saves
 * the current country at once. asyncGetCountryFromServer fills in a country from the server's
 * region code, but only while no country is stored. onLanguageReset wipes country-bound state,
 * refetches server data through callAPIUpdateFromServer and may broadcast languageUpdateAction.
 */
package com.zalrolix.wrenda;

import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

import com.alnoro.wrenda.commonlibrary.tools.CountryLanguageManager;
import com.zalrolix.wrenda.gcm.RegistrationHelper;
import com.zalrolix.wrenda.helper.PBABTestHelper;
import com.zalrolix.wrenda.helper.PushNotificationHelper;
import com.zalrolix.wrenda.helper.TrackerHelper;
import com.zalrolix.wrenda.info.Account;
import com.zalrolix.wrenda.mode.LayoutTemplateManager;
import com.zalrolix.wrenda.mode.PBCart;
import com.zalrolix.wrenda.mode.PhotoBookManager;
import com.zalrolix.wrenda.tools.PreferenceStore;
import com.zalrolix.wrenda.utilities.networking.FacebookAppUserIdManager;
import com.zalrolix.wrenda.utilities.networking.PhotoBookAPI;
import com.zalrolix.wrenda.utilities.networking.PromoOverlayController;

import java.util.Locale;

import org.json.JSONObject;

public class CountryManager extends CountryLanguageManager {
    private static final String TAG = "CountryManager";
    private static CountryManager instance = null;

    /**
     * Set to true once a region string is read from a successful server reply, even an empty one;
     * nothing in this class sets it back to false.
     */
    public boolean regionResolved = false;

    private CountryManager() {
        initialize(PurpleRainApp.getLastInstance(), "in_flaNormal");
        // With a single-country list and no saved value, the current country is persisted at once.
        // LoadCurrentCountry then returns non-empty, so a later asyncGetCountryFromServer returns
        // without asking the server.
        if (getCountryList().size() <= 1 && TextUtils.isEmpty(LoadCurrentCountry())) {
            saveCountryLanguageSettings(getCurrentCountry().getCountryName(), getCurrentCountry().getCurrentLanguage().getLanguage());
        }
    }

    public static CountryManager sharedManager() {
        if (instance == null) {
            instance = new CountryManager();
        }

        return instance;
    }

    @Override
    public void sendLocalCustomDimension() {
    }

    @Override
    public void setFireBaseCountryProperty(String country) {
        TrackerHelper.setFireBaseCountryProperty(country, RegionHelper.getLocaleString());
    }

    /**
     * Asks the server for the region and uses it as the default country
     * when no country has been saved yet.
     */
    public void asyncGetCountryFromServer() {

        // A saved country always wins; the server is asked only when the stored country is the
        // empty default.
        if (!TextUtils.isEmpty(CountryManager.sharedManager().LoadCurrentCountry())) {
            return;
        }
        PhotoBookAPI.getsInstance().getCountryFromServer(new PhotoBookAPI.APICallBack() {

            @Override
            public void onSuccess(JSONObject result) {
                // A reply without "result" falls back to the default country, while one with
                // "result" but no "region" changes nothing.
                if (result.has("result")) {
                    if (result.has("region")) {
                        try {
                            String region = result.getString("region");
                            regionResolved = true;
                            // An empty region keeps the current country. Known codes map to a
                            // fixed country and locale: "pbuk" matches PBUK through
                            // equalsIgnoreCase and selects COUNTRY_UK with Locale.UK. Unknown
                            // codes use the default country.
                            if (!TextUtils.isEmpty(region)) {
                                if (region.equalsIgnoreCase("BPUS")) {
                                    forceUpdateCountryLocaleByUser(Country.COUNTRY_US, Locale.US);
                                } else if (region.equalsIgnoreCase("PBUK")) {
                                    forceUpdateCountryLocaleByUser(Country.COUNTRY_UK, Locale.UK);
                                } else if (region.equalsIgnoreCase("PBIE")) {
                                    forceUpdateCountryLocaleByUser(Country.COUNTRY_IE, RegionHelper.defaultLocale);
                                } else if (region.equalsIgnoreCase("PBFR")) {
                                    forceUpdateCountryLocaleByUser(Country.COUNTRY_FR, Locale.FRANCE);
                                } else if (region.equalsIgnoreCase("PBIT")) {
                                    forceUpdateCountryLocaleByUser(Country.COUNTRY_IT, Locale.ITALY);
                                } else if (region.equalsIgnoreCase("PBNL")) {
                                    // The Netherlands and Belgium take their language from
                                    // systemLocale through getSupportedLanguageBySystem rather
                                    // than from a fixed locale.
                                    Locale supportedLocale = Country.COUNTRY_NL.getSupportedLanguageBySystem(systemLocale);
                                    forceUpdateCountryLocaleByUser(Country.COUNTRY_NL, supportedLocale);
                                } else if (region.equalsIgnoreCase("PBBE")) {
                                    Locale supportedLocale = Country.COUNTRY_BE.getSupportedLanguageBySystem(systemLocale);
                                    forceUpdateCountryLocaleByUser(Country.COUNTRY_BE, supportedLocale);
                                } else {
                                    _setDefaultCountry();
                                }
                            }
                        } catch (Exception e) {
                            // Any exception in this block is only printed. If getString throws,
                            // regionResolved stays unchanged and no country is applied.
                            e.printStackTrace();
                        }
                    }
                } else {
                    _setDefaultCountry();
                }


            }

            @Override
            public void onFailed(JSONObject error) {
                _setDefaultCountry();
            }
        });
    }

    @Override
    public String LoadCurrentCountry() {
        return PreferenceStore.instance().getString("APP_CURRENT_COUNTRY", "");
    }

    @Override
    public String LoadCurrentLanguage() {
        return PreferenceStore.instance().getString("APP_CURRENT_LANGUAGE", "");
    }

    @Override
    public void saveCountryLanguageSettings(String country, String language) {
        // Stores the name and language of currentCountry under the keys that LoadCurrentCountry
        // and LoadCurrentLanguage read back, where an empty string means unset.
        PreferenceStore.instance().putString("APP_CURRENT_COUNTRY", currentCountry.getCountryName());
        PreferenceStore.instance().putString("APP_CURRENT_LANGUAGE", currentCountry.getCurrentLanguage().getLanguage());
    }

    @Override
    public void onLanguageReset(boolean broadcastUpdate, boolean userInitiated, boolean keepSession) {
        // Only a user-initiated change without keepSession logs the user out and drops upload
        // status, the promo overlay and pending deep links; the steps after this block run on
        // every reset.
        if (userInitiated && !keepSession) {
            Account.logoutByUser();
            PhotoBookManager.clearPhotoItemUploadStatus();
            PromoOverlayController.getCurrentPromoOverlay().clearPromoOverlay();
            DeepLinkController.sharedController().remove();
        }
        PBCart.getInstance().clear();
        PhotoBookManager.getInstance().deleteAllPhotoBooks();
        PhotoBookManager.clearTemplates();
        // Auto-login and the Firebase country property take the country from RegionHelper, not
        // from currentCountry.
        Account.setAutoLoginCountry(RegionHelper.getCountry(), getCurrentLanguageName());
        TrackerHelper.setFireBaseCountryProperty(RegionHelper.getCountry(), RegionHelper.getLocaleString());

        PBABTestHelper.clearABValues();
        // Both IDs are cleared before callAPIUpdateFromServer, which starts push registration and
        // runs checkFacebookAppUserID whenever hasGotAppUserID is false.
        RegistrationHelper.setRegisterID(null);
        FacebookAppUserIdManager.shareInstance().setAppUserID(null);

        // Any exception from the refresh is swallowed, so the broadcast below still goes out.
        try {
            callAPIUpdateFromServer();
        } catch (Exception e) {
            // failures here are ignored
        }

        // Receivers registered with LocalBroadcastManager for languageUpdateAction get this
        // in-process broadcast, which carries no extras.
        if (broadcastUpdate) {
            Intent i = new Intent();
            i.setAction(languageUpdateAction);
            LocalBroadcastManager.getInstance(PurpleRainApp.getLastInstance().getApplicationContext()).sendBroadcast(i);
        }
    }

    /**
     * Refetches server-driven data: the app-resume API calls, FCM registration, the Facebook app
     * user ID when it is not yet known, and the layout templates.
     */
    public void callAPIUpdateFromServer() {
        PurpleRainApp.invokeAPIsOnAppResume();
        PushNotificationHelper.startRegistryFCM(PurpleRainApp.getLastInstance().getApplicationContext());
        if (!FacebookAppUserIdManager.shareInstance().hasGotAppUserID()) {
            FacebookAppUserIdManager.shareInstance().checkFacebookAppUserID();
        }
        LayoutTemplateManager.getInstance().updateFromServer();
    }
}
