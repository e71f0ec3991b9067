/*
 * Turns incoming deep-link URLs into a persisted list of DeepLinkItem records and keeps referral,
 * invite, campaign (utm) and overlay-expiry values in PreferenceStore beside them. A link enters
 * through handleOpenIntent or handleOpenIntentString. urlGetParameters splits it into query
 * parameters, and getDeeplinkItem maps the recognised keys onto an item. handleDeeplinkUrl then
 * applies the attribution, click-timestamp and overlay-domain checks before it stores the item and
 * saves. Readers such as getPromoCode and getActiveDeepLinkType all look only at the first item
 * not yet marked applied. In-memory fields are filled by load() in the constructor and written
 * back by save(), so changes to the item list persist only once save runs.
 */
package com.zalrolix.wrenda;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;

import com.alnoro.freeprints.remoteconfig.RemoteConfig;
import com.alnoro.freeprints.workflow.pages.home.BaseStartActivity;
import com.zalrolix.fpin.R;
import com.zalrolix.wrenda.helper.PremadeBooksHelper;
import com.zalrolix.wrenda.helper.TrackerHelper;
import com.zalrolix.wrenda.info.Account;
import com.zalrolix.wrenda.info.Preference;
import com.zalrolix.wrenda.tools.AppLogger;
import com.zalrolix.wrenda.tools.PreferenceStore;
import com.zalrolix.wrenda.utilities.networking.PhotoBookAPI;
import com.zalrolix.wrenda.utilities.networking.PromoOverlayController;
import com.zalrolix.wrenda.workflow.pages.account.SigninActivity;
import com.zalrolix.wrenda.workflow.pages.home.HomeFragment;
import com.zalrolix.wrenda.workflow.pages.myprojects.WDMyProjectsActivity;
import com.zalrolix.wrenda.workflow.pages.selectphoto.common.Source;

import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Normally reached through sharedController. The public constructor can still create further
 * instances, and each one loads the same stored state.
 */
public class DeepLinkController {

    private static final String TAG = "DeepLinkController";

    /**
     * Created lazily under the class lock in sharedController.
     */
    private static DeepLinkController sharedInstance;
    private static boolean sharedInitialized;

    /**
     * Type codes kept in DeepLinkItem.type and persisted under PROMO_CODE_TYPE_KEY.
     * getDeeplinkItem sets only MY_BOOKS, SOCIAL_BOOK and CONTACT_US. An item parsed without a
     * jump parameter keeps the int default 0, not TYPE_NONE, and saving then reloading keeps that
     * 0.
     */
    public static int TYPE_NONE = 1;
    public static int TYPE_MY_BOOKS = 2;
    public static int TYPE_SOCIAL_BOOK = 3;
    public static int TYPE_CONTACT_US = 4;

    public static int TYPE_OVERLAY = 5;
    public static int TYPE_SIGNUP = 6;
    public static int TYPE_SIGNIN = 7;
    public static int TYPE_SHOPPING_CART = 8;
    public static int TYPE_INVITE_AND_EARN = 9;
    public static int TYPE_EARN_BONUS_PRINTS = 10;
    public static int TYPE_MY_DEALS = 11;
    public static int TYPE_ACCOUNT_SETTINGS = 12;
    public static int TYPE_SELECT_PHOTO = 13;

    /**
     * Preference key holding a JSON array with one object per item. Changing any of these key
     * strings orphans data that was saved earlier.
     */
    public static String PROMO_CODE_DATA_KEY = "kDeepLink_PromoCode_Data";

    /**
     * Field names inside each saved item object; save and load must use the same set.
     */
    public static String FULL_URL_KEY = "kDeepLink_Full_Url_String";
    public static String PROMO_CODE_TYPE_KEY = "kDeepLink_PromoCode_Type";
    public static String PROMO_CODE_BODY_KEY = "kDeepLink_PromoCode_Body";
    public static String PROMO_CODE_APPLIED_KEY = "kDeelLink_PromoCode_Applied";

    /**
     * Standalone preference keys, stored outside the item array.
     */
    public static String REFERRAL_KEY = "kDeepLink_Referral";
    public static String OVERLAY_URL_KEY = "kDeelLink_Overlay_Url";
    public static String OVERRIDE_NEW_USER_KEY = "kDeelLink_OverrideNewUser";
    public static String USER_SOURCE_KEY = "kDeelLink_User_Source";

    public static String PROMO_CODE_URL_KEY = "kDeepLink_PromoCode_Url";
    public static String INVITE_CODE_KEY = "kDeelLink_Invite_Code";
    public static String INVITE_URL_KEY = "kDeelLink_Invite_URL";

    /**
     * Restored by load, updated and saved immediately for BRANCH links in handleDeeplinkUrl, and
     * reset by removeCompainValue.
     */
    public String lastBranchPartner;
    public Long lastBranchClickTimestamp;
    /**
     * Read by setCurrentDeepLinkApplied to choose which items to mark. Nothing in this class
     * assigns it, so callers set it first.
     */
    public String currentPromoCode;
    public String deepLinkReferral;

    public String deepLinkSourceText = "";

    /**
     * The subclass is chosen once, from RegionHelper.isIN() at the first call, and that instance
     * is then returned for the rest of the process.
     */
    public static DeepLinkController sharedController() {
        if (sharedInstance == null) {
            synchronized (DeepLinkController.class) {
                if (sharedInstance == null) {
                    if (RegionHelper.isIN()) {
                        sharedInstance = new DeepLinkHandler();
                    } else
                        sharedInstance = new DeepLinkController();
                }
            }
        }
        return sharedInstance;
    }

    /**
     * Ordered newest first; every "active link" query scans from index 0 for the first unapplied
     * entry.
     */
    protected List<DeepLinkItem> deepLinkItems;
    public String deepLinkInviteCode;
    public String deepLinkUrl;

    /**
     * Defaults are set before load() because load returns early when no item JSON is stored. In
     * that case the invite fields stay empty, but their getters re-read the preferences anyway.
     */
    public DeepLinkController() {
        deepLinkReferral = "";
        deepLinkItems = new ArrayList();
        lastBranchClickTimestamp = Long.valueOf(0L);
        deepLinkInviteCode = "";
        deepLinkUrl = "";
        load();
    }

    /**
     * Reads from the preferences on every call, so a value written or removed by another instance
     * or by removeDeepLinkInviteCode is seen. Returns "" when the key is absent.
     */
    public String getDeepLinkInviteCode() {
        if (PreferenceStore.instance().contains(INVITE_CODE_KEY)) {
            deepLinkInviteCode = PreferenceStore.instance().getString(INVITE_CODE_KEY, "");
        } else deepLinkInviteCode = "";
        return deepLinkInviteCode;
    }

    /**
     * A null or empty argument is ignored, so this setter cannot clear the code;
     * removeDeepLinkInviteCode does that.
     */
    public void setDeepLinkInviteCode(String deepLinkInviteCode) {
        if (!TextUtils.isEmpty(deepLinkInviteCode)) {
            this.deepLinkInviteCode = deepLinkInviteCode;
            if (!TextUtils.isEmpty(this.deepLinkInviteCode))
                PreferenceStore.instance().putString(INVITE_CODE_KEY, this.deepLinkInviteCode);
        }
    }

    /**
     * Clears the code and the URL together, both in memory and in the preferences.
     */
    public void removeDeepLinkInviteCode() {
        deepLinkInviteCode = "";
        deepLinkUrl = "";
        PreferenceStore.instance().remove(INVITE_CODE_KEY);
        PreferenceStore.instance().remove(INVITE_URL_KEY);
    }

    /**
     * Same preference-first read as getDeepLinkInviteCode, for the URL stored next to the invite
     * code.
     */
    public String getDeepLinkUrl() {
        if (PreferenceStore.instance().contains(INVITE_URL_KEY)) {
            deepLinkUrl = PreferenceStore.instance().getString(INVITE_URL_KEY, "");
        } else deepLinkUrl = "";
        return deepLinkUrl;
    }

    /**
     * Ignores empty input, as setDeepLinkInviteCode does.
     */
    public void setDeepLinkUrl(String deepLinkUrl) {
        if (!TextUtils.isEmpty(deepLinkUrl)) {
            this.deepLinkUrl = deepLinkUrl;
            if (!TextUtils.isEmpty(this.deepLinkUrl))
                PreferenceStore.instance().putString(INVITE_URL_KEY, this.deepLinkUrl);
        }
    }

    /**
     * Returns "" when there is no unapplied item. It can return null when the active item was just
     * parsed without a promo parameter; after a save and load the same field reads back as "",
     * because optString fills absent keys with "".
     */
    public String getPromoCode() {
        String promoCode = "";
        DeepLinkItem item = getFirstUnAppliedDeepLink();
        if (item != null) {
            promoCode = item.promoCode;
        }
        return promoCode;
    }

    public String getPromoOverlayUrl() {
        String promoOverlayUrl = "";
        DeepLinkItem item = getFirstUnAppliedDeepLink();
        if (item != null) {
            promoOverlayUrl = item.overlayUrl;
        }
        return promoOverlayUrl;
    }

    /**
     * False when no unapplied item exists.
     */
    public boolean getOverrideNewUser() {
        boolean overrideNewUser = false;
        DeepLinkItem item = getFirstUnAppliedDeepLink();
        if (item != null) {
            overrideNewUser = item.overrideNewUser;
        }
        return overrideNewUser;
    }

    /**
     * Unlike the sibling getters, this defaults to null rather than "".
     */
    public String getUserSource() {
        String userSource = null;
        DeepLinkItem item = getFirstUnAppliedDeepLink();
        if (item != null) {
            userSource = item.userSource;
        }
        return userSource;
    }

    /**
     * True only when the active promo code starts with the literal prefix "to_deeplink_".
     */
    public boolean isPromoCodeFromPushPO() {
        String promoCode = getPromoCode();
        return !TextUtils.isEmpty(promoCode) && promoCode.startsWith("to_deeplink_");
    }

    public String getDeepLinkReferral() {
        return deepLinkReferral;
    }

    /**
     * True only when the active item has a non-empty promo code. A link carrying only an overlay,
     * jump or user source does not count here.
     */
    public boolean hasActiveDeepLink() {
        return hasPromoCodeForType(0);
    }

    /**
     * Case-insensitive comparison of the whole URL; false when there is no active item or either
     * URL is null.
     */
    public boolean isActiveDeepLinkEqualTo(String url) {
        boolean result = false;
        DeepLinkItem item = getFirstUnAppliedDeepLink();
        if (item != null) {
            String anotherUrl = item.url;
            if (url != null && anotherUrl != null) {

                if (url.compareToIgnoreCase(anotherUrl) == 0) {
                    result = true;
                }
            }
        }

        return result;
    }

    /**
     * TYPE_NONE is returned only when every item is applied or the list is empty.
     */
    public int getActiveDeepLinkType() {
        int deepLinkType = TYPE_NONE;
        DeepLinkItem item = getFirstUnAppliedDeepLink();
        if (item != null) {
            deepLinkType = item.type;
        }
        return deepLinkType;
    }

    /**
     * Matching uses String.equals, so a null currentPromoCode marks nothing. The change is not
     * persisted until save() is called.
     */
    public void setCurrentDeepLinkApplied() {

        String promoCode = this.currentPromoCode;
        for (int index = 0; index < deepLinkItems.size(); index++) {
            DeepLinkItem item = deepLinkItems.get(index);
            if (item.promoCode != null && item.promoCode.equals(promoCode)) {
                item.applied = true;
            }
        }

    }

    /**
     * getDeeplinkItem calls this as soon as it sees a referral parameter, so the referral changes
     * even when handleDeeplinkUrl later rejects the link. It is not written to the preferences
     * until save().
     */
    public void setDeepLinkReferral(String url) {

        AppLogger.d("DeepLinkController", "setDeepLinkReferral--->referral = " + url);
        deepLinkReferral = url;
    }

    /**
     * Also wipes the stored campaign and branch records through removeCompainValue. The applied
     * flags themselves still need save() to persist.
     */
    public void setAllDeepLinkApplied() {

        for (int index = 0; index < deepLinkItems.size(); index++) {
            DeepLinkItem item = deepLinkItems.get(index);
            item.applied = true;
        }
        removeCompainValue();
    }

    /**
     * Serialises every item in list order. org.json's put with a null value drops the key, so null
     * strings reload as "".
     */
    public void save() {
        try {

            JSONArray all = new JSONArray();

            for (int index = 0; index < deepLinkItems.size(); index++) {
                DeepLinkItem item = deepLinkItems.get(index);
                JSONObject data = new JSONObject();
                data.put(FULL_URL_KEY, item.url);
                data.put(PROMO_CODE_TYPE_KEY, item.type);
                data.put(PROMO_CODE_BODY_KEY, item.promoCode);
                data.put(PROMO_CODE_APPLIED_KEY, item.applied);
                data.put(OVERLAY_URL_KEY, item.overlayUrl);
                data.put(OVERRIDE_NEW_USER_KEY, item.overrideNewUser);
                data.put(USER_SOURCE_KEY, item.userSource);

                all.put(data);
            }

            String result = all.toString();
            PreferenceStore.instance().putString(PROMO_CODE_DATA_KEY, result);

            // The referral, invite code and URL are written only when non-empty, so clearing them
            // in memory does not erase stored copies. remove() and removeDeepLinkInviteCode do
            // that.
            if (deepLinkReferral != null && !deepLinkReferral.isEmpty()) {
                PreferenceStore.instance().putString(REFERRAL_KEY, deepLinkReferral);
            }

            if (!TextUtils.isEmpty(deepLinkInviteCode))
                PreferenceStore.instance().putString(INVITE_CODE_KEY, deepLinkInviteCode);

            if (!TextUtils.isEmpty(deepLinkUrl))
                PreferenceStore.instance().putString(INVITE_URL_KEY, deepLinkUrl);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The branch and referral values are restored first, so they survive even when no item array
     * is stored.
     */
    protected void load() {
        try {
            lastBranchClickTimestamp = PreferenceStore.instance().getLong("last_branch_click_timestamp", 0L);
            lastBranchPartner = PreferenceStore.instance().getString("last_branch_partner", "");
            deepLinkReferral = PreferenceStore.instance().getString(REFERRAL_KEY, "");
            String result = PreferenceStore.instance().getString(PROMO_CODE_DATA_KEY, null);

            if (result == null || result.isEmpty()) {
                return;
            }

            // Items are parsed into a fresh list and swapped in only after the whole array
            // succeeds. A malformed or non-object entry throws, the exception is caught, and the
            // existing list stays as it was.
            List<DeepLinkItem> newDeepLinkItems = new ArrayList<DeepLinkItem>();
            JSONArray all = new JSONArray(result);

            for (int index = 0; index < all.length(); index++) {

                DeepLinkItem item = new DeepLinkItem();
                JSONObject data = (JSONObject) all.get(index);

                item.url = data.optString(FULL_URL_KEY);
                // A missing type falls back to TYPE_NONE; a stored 0 stays 0.
                item.type = data.optInt(PROMO_CODE_TYPE_KEY, DeepLinkController.TYPE_NONE);
                item.promoCode = data.optString(PROMO_CODE_BODY_KEY);
                item.applied = data.optBoolean(PROMO_CODE_APPLIED_KEY);
                item.overlayUrl = data.optString(OVERLAY_URL_KEY);
                item.overrideNewUser = data.optBoolean(OVERRIDE_NEW_USER_KEY);
                item.userSource = data.optString(USER_SOURCE_KEY);

                newDeepLinkItems.add(item);
            }

            // Reached only when an item array was stored.
            deepLinkInviteCode = PreferenceStore.instance().getString(INVITE_CODE_KEY, "");
            deepLinkUrl = PreferenceStore.instance().getString(INVITE_URL_KEY, "");

            deepLinkItems = newDeepLinkItems;

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Clears the items, the referral and the launched-overlay history. It leaves the invite code
     * and URL, the campaign values and overlay_expiry alone.
     */
    public void remove() {
        if (deepLinkItems != null) {
            deepLinkItems.clear();
        }

        PreferenceStore.instance().remove(PROMO_CODE_DATA_KEY);
        PreferenceStore.instance().remove(REFERRAL_KEY);
        PreferenceStore.instance().remove("lauchedoverlayurl_history");
    }


    /**
     * Refused while an unapplied item already carries a non-empty promo code. The refusal is only
     * tracked, and the method returns false. An accepted item has no url or type, so its type
     * reads as 0.
     */
    public boolean addPluginDeeplinkPromo(String pluginDeeplink) {
        if (hasActivePromoCode()) {
            //----add tracker here----
            TrackerHelper.sendEvent(PurpleRainApp.getLastInstance(),"PO_DEEPLINK", "Unapplied", Preference.getInstallID()+": exist deeplink "+getPromoCode()+"; PO deeplink "+pluginDeeplink,1L);
            return false;
        }

        DeepLinkItem item = new DeepLinkItem();
        item.promoCode = pluginDeeplink;
        item.applied = false;

        List<DeepLinkItem> newDeepLinkItems = new ArrayList<DeepLinkItem>();

        for (int index = 0; index < newDeepLinkItems.size(); index++) {
            DeepLinkItem _item = newDeepLinkItems.get(index);

            if (_item.promoCode.compareTo(pluginDeeplink) == 0) {
                continue;
            }

            newDeepLinkItems.add(_item);
        }
        // Index 0 makes the new entry the active item for every getter.
        newDeepLinkItems.add(0, item);
        deepLinkItems = newDeepLinkItems;

        save();

        //----add tracker here----
        TrackerHelper.sendEvent(PurpleRainApp.getLastInstance(),"PO_DEEPLINK", "Applied", Preference.getInstallID()+": PO deeplink "+pluginDeeplink,1L);
        return true;
    }

    /**
     * Merges the JSON fields into the query string and always treats the result as a BRANCH link.
     * The combined URL is returned whether or not the link was accepted.
     */
    public String handleOpenIntentString(String deeplinkUrl, JSONObject jsonObject) {
        deeplinkUrl = getCombineUrl(deeplinkUrl, jsonObject);

        handleDeeplinkUrl(deeplinkUrl, urlGetParameters(deeplinkUrl), DeepLinkSource.BRANCH);
        return deeplinkUrl;
    }

    public static String getCombineUrl(String deeplinkUrl, JSONObject jsonObject) {
        StringBuffer buffer = new StringBuffer();
        if (!TextUtils.isEmpty(deeplinkUrl)) {
            buffer.append(deeplinkUrl);
        }
        if (jsonObject != null && jsonObject.length() > 0) {
            Iterator<String> iterator = jsonObject.keys();
            while (iterator.hasNext()) {
                String key = iterator.next();
                String value = jsonObject.optString(key);
                if (!TextUtils.isEmpty(value)) {
                    String encodedValue;
                    try {
                        encodedValue = URLEncoder.encode(value, "UTF-8");
                    } catch (Exception e) {
                        e.printStackTrace();
                        encodedValue = value;
                    }
                    if (!key.equals("kDeepLinkUrl")) {
                        // use "&" once the combined url already has a query part
                        if (buffer.indexOf("?") >= 0) {
                            buffer.append(String.format("&%1$s=%2$s", key, encodedValue));
                        } else {
                            buffer.append(String.format("?%1$s=%2$s", key, encodedValue));
                        }
                    }
                    try {
                        URLDecoder.decode(value, "UTF-8");
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }
        return buffer.toString();
    }

    /**
     * Null or empty input is rejected before any parsing.
     */
    public boolean handleOpenIntentString(String deeplinkUrl, DeepLinkSource source) {

        if (deeplinkUrl == null || deeplinkUrl.isEmpty()) {
            return false;
        }

        return handleDeeplinkUrl(deeplinkUrl, urlGetParameters(deeplinkUrl), source);
    }

    /**
     * The checks run in this order: non-empty parameters, a recognised item, attribution, the
     * BRANCH click timestamp, then the overlay domain. Any failure returns false. Side effects of
     * earlier steps, such as the referral, invite values and branch partner, are kept.
     */
    protected boolean handleDeeplinkUrl(String url, HashMap<String, String> parameters, DeepLinkSource source) {
        if (parameters == null || parameters.size() == 0) {
            return false;
        }

        String partnerName = parameters.get("~advertising_partner_name");

        List<DeepLinkItem> newDeepLinkItems = new ArrayList<DeepLinkItem>();

        // Returns null when no recognised key is present. Its referral and invite writes have
        // already happened by the time it returns.
        DeepLinkItem item = getDeeplinkItem(url, parameters);

        if (item == null) {
            return false;
        }

        if (!isAttributionAllowed(partnerName, source)) {
            return false;
        }

        // The timestamp rule is skipped when the current or the last partner is "Facebook", or
        // when +click_timestamp is absent. Example: stored 1000, link 900 is rejected; link 1200
        // is accepted and 1200 is stored. Equal values pass. An unparsable timestamp counts as 0,
        // so it passes only while the stored value is also 0.
        if (DeepLinkSource.BRANCH == source) {
            // Facebook should take precedence.
            if ((TextUtils.isEmpty(partnerName) || !partnerName.equalsIgnoreCase("Facebook"))
                    && (TextUtils.isEmpty(lastBranchPartner) || !lastBranchPartner.equalsIgnoreCase("Facebook"))
                    && parameters.containsKey("+click_timestamp")) {
                // Always take promo code with newest click_timestamp
                long timestamp = 0L;
                try {
                    timestamp = Long.parseLong(parameters.get("+click_timestamp"));
                } catch (NumberFormatException nfe) {

                }
                if (timestamp < lastBranchClickTimestamp) {
                    return false;
                } else {
                    lastBranchClickTimestamp = timestamp;
                    // save immediately
                    PreferenceStore.instance().putLong("last_branch_click_timestamp", lastBranchClickTimestamp);
                }
            }
            // Stored even when null or empty, and before the overlay check, so a link rejected
            // there still updates the partner.
            lastBranchPartner = partnerName;
            PreferenceStore.instance().putString("last_branch_partner", lastBranchPartner); // save immediately
        }

        // A disallowed overlay domain rejects the whole link, not just the overlay.
        if (!TextUtils.isEmpty(item.overlayUrl)) {

            if (!RegionHelper.isOverlayUrlValidDomain(item.overlayUrl)) {
                try {
                    TrackerHelper.sendEvent(PurpleRainApp.getLastInstance(), "Lunchmeat", "Android-Deeplink not support!", "url=" + item.overlayUrl + ", " + Preference.getInstallID(), 1L);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                return false;
            }

            // save expiry date of overlay url
            recordOverlayUrlExpiryValue(parameters);

            try {
                TrackerHelper.sendEvent(PurpleRainApp.getLastInstance(), "Lunchmeat", "Android-Deeplink is coming!", "url=" + item.overlayUrl + ", " + Preference.getInstallID(), 1L);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }


        // item.url holds the incoming URL, so isEmpty is false whenever that URL is non-empty, and
        // accepted links normally reach this branch.
        if (!item.isEmpty()) {
            // The list is replaced by a one-element list. Earlier items, including unapplied ones,
            // are dropped.
            newDeepLinkItems.add(0, item);
            deepLinkItems = newDeepLinkItems;

            //track the deepLink detected
            PhotoBookAPI.getsInstance().trackDeeplinkDetected(url, source.name().toLowerCase(), new PhotoBookAPI.APICallBack() {
                @Override
                public void onSuccess(JSONObject object) {
                    AppLogger.d("trackDeeplinkDetected", object == null ? "" : object.toString());
                }

                @Override
                public void onFailed(JSONObject object) {
                    AppLogger.d("trackDeeplinkDetected", object == null ? "" : object.toString());
                }
            });

            if (!TextUtils.isEmpty(url)) {
                String trackingUrl = url;
                if (!url.contains("promo=") && !TextUtils.isEmpty(item.promoCode)) {
                    if (url.contains("?")) {
                        trackingUrl = url + "&promo=" + item.promoCode;
                    } else {
                        trackingUrl = url + "?promo=" + item.promoCode;
                    }
                }
                if (Account.hasLogin()) {
                    PhotoBookAPI.getsInstance().trackingDeeplinkOpentime(trackingUrl, new PhotoBookAPI.APICallBack() {
                        @Override
                        public void onSuccess(JSONObject object) {
                            AppLogger.d("trackingDeeplinkOpentime-onSuccess", object != null ? object.toString() : "");
                        }

                        @Override
                        public void onFailed(JSONObject object) {
                            AppLogger.d("trackingDeeplinkOpentime-onFailed", object != null ? object.toString() : "");
                        }
                    });
                }
            }

            // Saved before the campaign is recorded. recordCampainValue repeats the attribution
            // check against the stored campaign values.
            save();
            recordCampainValue(url, source, partnerName);
            if (!TextUtils.isEmpty(getPromoCode()) && RegionHelper.isIN()) {
                RemoteConfig.updatePriceTable(null);
            }
            // A non-empty user source triggers PurpleRainApp.deviceRegisterAndGetPromo.
            if (!TextUtils.isEmpty(getUserSource())) {
                PurpleRainApp.deviceRegisterAndGetPromo();
            }
        }
        return !item.isEmpty();
    }

    /**
     * Keys are matched case-insensitively. Each recognised key sets hasData, and unknown keys are
     * ignored. HashMap order is unspecified, so when two keys differ only in case, which one wins
     * is not defined.
     */
    protected DeepLinkItem getDeeplinkItem(String url, HashMap<String, String> parameters) {
        DeepLinkItem item = new DeepLinkItem();
        item.url = url;
        item.hasData = false;

        for (String key : parameters.keySet()) {
            if (key.compareToIgnoreCase("promo") == 0) {
                item.promoCode = parameters.get(key);
                item.applied = false;
                item.hasData = true;
            } else if (key.compareToIgnoreCase("referral") == 0) {
                setDeepLinkReferral(parameters.get(key));
                item.hasData = true;
            } else if (key.compareToIgnoreCase("overlay_url") == 0) {
                item.overlayUrl = parameters.get(key);
                item.hasData = true;
            } else if (key.compareToIgnoreCase("override_newuser") == 0) {
                // Only the exact value "1" turns the override on.
                item.overrideNewUser = parameters.get(key).equals("1") ? true : false;
                item.hasData = true;
            } else if (key.compareToIgnoreCase("user_source") == 0) {
                item.userSource = parameters.get(key);
                item.hasData = true;
            } else if (key.compareToIgnoreCase("jump") == 0 && parameters.get(key).contains("my_books")) {
                item.type = TYPE_MY_BOOKS;
                // Splits on a literal "|" and keeps only the second segment. Example:
                // "social_book|instagram" gives subJump "instagram".
                String[] tmp = parameters.get(key).split("\\|");
                if (tmp.length > 1) {
                    item.subJump = tmp[1];
                }
                item.hasData = true;
            } else if (key.compareToIgnoreCase("jump") == 0 && parameters.get(key).contains("social_book")) {
                item.type = TYPE_SOCIAL_BOOK;
                String[] tmp = parameters.get(key).split("\\|");
                if (tmp.length > 1) {
                    item.subJump = tmp[1];
                }
                item.hasData = true;
            } else if (key.compareToIgnoreCase("jump") == 0 && parameters.get(key).contains("contact_us")) {
                item.type = TYPE_CONTACT_US;
                String[] tmp = parameters.get(key).split("\\|");
                if (tmp.length > 1) {
                    item.subJump = tmp[1];
                }
                item.hasData = true;
            } else if (key.equalsIgnoreCase("friend")) {
                String code = parameters.get(key);
                if (!TextUtils.isEmpty(code)) {
                    setDeepLinkInviteCode(code);
                    setDeepLinkUrl(url);
                }
                item.hasData = true;
            } else if (key.equalsIgnoreCase("~advertising_partner_name") || key.contains("utm")) {
                item.hasData = true;
            } else {
                continue;
            }
        }
        if (item.hasData == false) {
            item = null;
        }
        return item;
    }

    /**
     * A null data string makes handleOpenIntentString return false.
     */
    public boolean handleOpenIntent(Intent intent) {
        return handleOpenIntentString(intent.getDataString(), DeepLinkSource.OTHERS);
    }


    /**
     * Returns null when the list is empty or every item is applied.
     */
    public DeepLinkItem getFirstUnAppliedDeepLink() {

        DeepLinkItem result = null;
        for (int index = 0; index < deepLinkItems.size(); index++) {
            DeepLinkItem item = deepLinkItems.get(index);
            if (!item.applied) {
                result = item;
                break;
            }
        }
        return result;
    }

    /**
     * True when the active item has a non-empty promo code.
     */
    private boolean hasPromoCodeForType(int type) {
        String promoCode = getPromoCode();
        return !TextUtils.isEmpty(promoCode);
    }


    protected HashMap<String, String> urlGetParameters(String url) {
        HashMap<String, String> parameters = new HashMap<String, String>();
        if (TextUtils.isEmpty(url)) {
            return parameters;
        }
        String[] uris = url.split("\\?");
        String all = uris[uris.length - 1];
        String[] tokens = all.split("&");
        for (int index = 0; index < tokens.length; index++) {
            String[] keyValues = tokens[index].split("=");
            if (keyValues.length == 2) {
                String key = keyValues[0];
                String value = keyValues[1];
                try {
                    value = URLDecoder.decode(value, "UTF-8");
                } catch (Exception e) {
                    e.printStackTrace();
                }
                parameters.put(key, value);
            }
        }
        return parameters;
    }

    /**
     * A non-static inner class, so each instance holds a reference to its controller. save() does
     * not write subJump or hasData, so after a reload they are null and false.
     */
    public class DeepLinkItem {
        public String url;
        public int type;
        public String promoCode;
        public boolean applied;
        public String overlayUrl;
        public boolean overrideNewUser;
        public String userSource;
        public String subJump;
        public boolean hasData;

        /**
         * type and overrideNewUser are not considered.
         */
        public boolean isEmpty() {
            return TextUtils.isEmpty(url) && TextUtils.isEmpty(promoCode)
                    && TextUtils.isEmpty(subJump) && TextUtils.isEmpty(overlayUrl) &&
                    TextUtils.isEmpty(userSource);
        }

    }

    /**
     * Clears the campaign and branch records both in the preferences and in the two in-memory
     * fields; the item list is untouched.
     */
    public void removeCompainValue() {
        PreferenceStore.instance().remove("utm");
        PreferenceStore.instance().remove("utm_expiry");
        PreferenceStore.instance().remove("utm_from");
        PreferenceStore.instance().remove("branch_partner");
        PreferenceStore.instance().remove("last_branch_click_timestamp");
        PreferenceStore.instance().remove("last_branch_partner");

        lastBranchClickTimestamp = 0L;
        lastBranchPartner = null;
    }

    /**
     * Runs only when attribution allows it and the URL contains "utm" anywhere. The expiry is
     * stored as absolute epoch millis. utm_expiry gives hours, and an unparsable value gives 3
     * days. Without it, a "Facebook" partner gets 7 days, another partner 3 days and no partner 2
     * days. Example: utm_expiry=48 gives now plus 48 hours.
     */
    public void recordCampainValue(String utmValue, DeepLinkSource source, String branchPartner) {
        AppLogger.i("campaign", "Receive: " + utmValue);

        if (!isAttributionAllowed(branchPartner, source)) {
            return;
        }
        if (!TextUtils.isEmpty(utmValue) && utmValue.contains("utm")) {
            HashMap<String, String> parameters = urlGetParameters(utmValue);
            if (parameters != null && !parameters.isEmpty()) {
                Calendar calendar = Calendar.getInstance();
                try {
                    if (parameters.containsKey("utm_expiry")) {
                        try {
                            int hours = Integer.parseInt(parameters.get("utm_expiry"));
                            calendar.add(Calendar.HOUR, hours);
                        } catch (Exception e) {
                            e.printStackTrace();
                            calendar.add(Calendar.DAY_OF_MONTH, 3);
                        }
                    } else {
                        if (!TextUtils.isEmpty(branchPartner)) {
                            if (branchPartner.equalsIgnoreCase("Facebook")) {
                                calendar.add(Calendar.DAY_OF_MONTH, 7);
                            } else {
                                calendar.add(Calendar.DAY_OF_MONTH, 3);
                            }
                        } else {
                            calendar.add(Calendar.DAY_OF_MONTH, 2);
                        }
                    }
                    Date date = calendar.getTime();
                    PreferenceStore.instance().putLong("utm_expiry", date.getTime());
                    PreferenceStore.instance().putString("utm", utmValue);
                    if (source != null) {
                        PreferenceStore.instance().putString("utm_from", source.name());
                    }
                    if (!TextUtils.isEmpty(branchPartner)) {
                        PreferenceStore.instance().putString("branch_partner", branchPartner);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * A FACEBOOK source is always allowed. While an unexpired campaign came from FACEBOOK, every
     * other source is refused. While an unexpired one came from BRANCH with a stored partner, a
     * stored "Facebook" partner admits only partnerName exactly "Facebook" (case-sensitive here).
     * Any other stored partner refuses links that carry no partner. All other cases pass.
     */
    private boolean isAttributionAllowed(String partnerName, DeepLinkSource targetSource) {
        String lastSource = PreferenceStore.instance().getString("utm_from", "");
        String lastBranchPartner = PreferenceStore.instance().getString("branch_partner", "");

        String currentValue = getCampainValue();

        if (targetSource == DeepLinkSource.FACEBOOK) {    // Facebook is won't be overwrite by other wide source
            return true;
        } else if (DeepLinkSource.FACEBOOK.name().equals(lastSource) && !TextUtils.isEmpty(currentValue) && targetSource != DeepLinkSource.FACEBOOK) {
            return false;

        } else if (DeepLinkSource.BRANCH.name().equals(lastSource) && !TextUtils.isEmpty(currentValue) && !TextUtils.isEmpty(lastBranchPartner)) {    // Branch is won't be overwrite by other wide partner

            if (lastBranchPartner.equalsIgnoreCase("Facebook")) {
                if (TextUtils.isEmpty(partnerName) || !partnerName.equals("Facebook")) {
                    return false;
                }
            } else {
                if (TextUtils.isEmpty(partnerName)) {
                    return false;
                }
            }
        }

        return true;
    }

    /**
     * Returns null when the value or its expiry is missing, with -1 meaning missing, or when now
     * is past the expiry.
     */
    public String getCampainValue() {
        long expiryValue = PreferenceStore.instance().getLong("utm_expiry", -1);
        String utmValue = PreferenceStore.instance().getString("utm", null);

        if (expiryValue == -1 || TextUtils.isEmpty(utmValue)) {
            return null;
        }

        Calendar calendar = Calendar.getInstance();
        Date now = calendar.getTime();
        calendar.setTimeInMillis(expiryValue);
        if (now.after(calendar.getTime())) {
            return null;
        }

        return utmValue;
    }

    /**
     * name() values are stored under "utm_from" and compared later, so renaming a constant breaks
     * matching against saved data.
     */
    public enum DeepLinkSource {
        BRANCH,
        FACEBOOK,
        OTHERS,
        PUSH,
    }

    /**
     * Same test as hasActiveDeepLink.
     */
    public boolean hasActivePromoCode() {
        return hasPromoCodeForType(0);
    }

    /**
     * overlay_expiry is read as hours; when it is absent or unparsable, the overlay expires after
     * 2 days.
     */
    public void recordOverlayUrlExpiryValue(HashMap<String, String> parameters) {
        Calendar calendar = Calendar.getInstance();
        try {
            if (parameters.containsKey("overlay_expiry")) {
                try {
                    int hours = Integer.parseInt(parameters.get("overlay_expiry"));
                    calendar.add(Calendar.HOUR, hours);
                } catch (Exception e) {
                    e.printStackTrace();
                    calendar.add(Calendar.DAY_OF_MONTH, 2);
                }
            } else {
                calendar.add(Calendar.DAY_OF_MONTH, 2);
            }
            Date date = calendar.getTime();
            PreferenceStore.instance().putLong("overlay_expiry", date.getTime());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * An overlay whose expiry was never recorded counts as expired.
     */
    public boolean isOverlayUrlExpired() {
        boolean result = false;
        long expiryValue = PreferenceStore.instance().getLong("overlay_expiry", -1);
        if (expiryValue == -1) {
            result = true;
        } else {
            Calendar calendar = Calendar.getInstance();
            Date now = calendar.getTime();
            calendar.setTimeInMillis(expiryValue);
            if (now.after(calendar.getTime())) {
                result = true;
            }
        }
        return result;
    }

    /**
     * Has side effects: when the expiry has passed and an overlay URL is active, it deletes the
     * expiry and calls remove(), dropping all items, the referral and the launch history, then
     * returns false. Otherwise it returns whether the active item has an overlay URL.
     */
    public boolean hasLaunchedOverlay() {
        boolean isExpired = isOverlayUrlExpired();
        String overlayUrl = getPromoOverlayUrl();
        if (isExpired && !TextUtils.isEmpty(overlayUrl)) {
            PreferenceStore.instance().remove("overlay_expiry");
            remove();
            return false;
        }
        return !TextUtils.isEmpty(overlayUrl);
    }

    public boolean isOverrideNewUser() {
        boolean result = false;
        // Short-circuit evaluation means hasLaunchedOverlay, and its possible clean-up, runs only
        // when there is no active promo code. The promo-overlay checks are reached only when the
        // item's override flag is set.
        if ((hasActivePromoCode() || hasLaunchedOverlay()) &&
                (!getOverrideNewUser() ||
                        (PromoOverlayController.getCurrentPromoOverlay().isFirstLaunch() && PromoOverlayController.getCurrentPromoOverlay().isNewCustomer()))) {
            result = true;
        }
        return result;
    }

    /**
     * Appends without checking for duplicates. Unparsable stored history throws, the exception is
     * caught and nothing is saved. remove() clears the history.
     */
    public void saveLaunchedOverlayUrl(String url) {
        if (TextUtils.isEmpty(url)) {
            AppLogger.e(TAG, "saveLaunchedOverlayUrl--->url==null!");
            return;
        }
        try {

            JSONArray all = null;
            String result = PreferenceStore.instance().getString("lauchedoverlayurl_history", null);
            if (result == null || result.isEmpty()) {
                all = new JSONArray();
            } else {
                all = new JSONArray(result);
            }

            JSONObject obj = new JSONObject();
            obj.put("url", url);
            all.put(obj);
            PreferenceStore.instance().putString("lauchedoverlayurl_history", all.toString());

        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Case-insensitive match against each entry's "url". A tracker event is sent when a match is
     * found.
     */
    public boolean isLaunchedOverlayExisted(String url) {
        boolean isExisted = false;
        if (TextUtils.isEmpty(url)) {
            AppLogger.e(TAG, "isLaunchedOverlayExisted--->url==null!");
            return isExisted;
        }
        try {

            String result = PreferenceStore.instance().getString("lauchedoverlayurl_history", null);
            if (result == null || result.isEmpty()) {
                return isExisted;
            }

            JSONArray all = new JSONArray(result);
            for (int index = 0; index < all.length(); index++) {
                JSONObject obj = (JSONObject) all.opt(index);
                if (obj != null) {
                    String _url = obj.optString("url");
                    if (!TextUtils.isEmpty(_url) && _url.equalsIgnoreCase(url)) {
                        isExisted = true;
                        break;
                    }
                }
            }

            if (isExisted) {
                try {
                    TrackerHelper.sendEvent(PurpleRainApp.getLastInstance(), "Lunchmeat", "Android-Deeplink existed!", "url=" + url + ", " + Preference.getInstallID(), 1L);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return isExisted;
    }

    /**
     * The type is checked now, but the action runs 500 ms later on the main queue, only if the
     * last activity is a BaseStartActivity; otherwise nothing happens. The item is re-read at run
     * time and is not marked applied.
     */
    public void processDeepLinkJump(final Activity rootActivity, String url) {

        if (getActiveDeepLinkType() == TYPE_MY_BOOKS) {
            PurpleRainApp.getLastInstance().postInMainQueryDelay(new Runnable() {

                @Override
                public void run() {
                    Activity lastActivity = FBYActivity.getLastPossibleActivity();
                    if (lastActivity != null && lastActivity instanceof BaseStartActivity) {

                        Intent intent = null;
                        // Logged-in users go straight to the projects screen with the optional
                        // subjump. Others go to sign-in with ForwardPage naming the projects
                        // screen.
                        if (Account.hasLogin()) {
                            intent = new Intent(NavigationUtils.getCurrentContext(), WDMyProjectsActivity.class);
                            DeepLinkItem item = DeepLinkController.sharedController().getFirstUnAppliedDeepLink();
                            if (item != null && item.subJump != null && !item.subJump.isEmpty()) {
                                intent.putExtra("subjump", item.subJump);
                            }

                            intent.putExtra("show_premadebook_tab", PremadeBooksHelper.getInstance().hasPremadeBooks());
                        } else {
                            intent = new Intent(NavigationUtils.getCurrentContext(), SigninActivity.class);
                            intent.putExtra("ForwardPage", "WDMyProjectsActivity");
                        }
                        intent.addCategory(Intent.CATEGORY_DEFAULT);
                        lastActivity.startActivity(intent);
                        lastActivity.overridePendingTransition(R.anim.slide_in_right, R.anim.no_animation);
                    }
                }
            }, 500);
        } else if (getActiveDeepLinkType() == TYPE_SOCIAL_BOOK) {
            PurpleRainApp.getLastInstance().postInMainQueryDelay(new Runnable() {

                @Override
                public void run() {
                    Activity lastActivity = FBYActivity.getLastPossibleActivity();
                    if (lastActivity != null && lastActivity instanceof BaseStartActivity) {
                        DeepLinkItem item = DeepLinkController.sharedController().getFirstUnAppliedDeepLink();
                        if (item != null && !TextUtils.isEmpty(item.subJump)) {
                            // A subJump of "instagram", in any case, selects Instagram; any other
                            // subJump, or none, falls back to Facebook.
                            if (item.subJump.equalsIgnoreCase("instagram")) {
                                HomeFragment.startSelectPhotoForSocialBook((FragmentActivity) FBYActivity.getLastPossibleActivity(), Source.Instagram);
                            } else {
                                HomeFragment.startSelectPhotoForSocialBook((FragmentActivity) FBYActivity.getLastPossibleActivity(), Source.Facebook);
                            }
                        } else {
                            HomeFragment.startSelectPhotoForSocialBook((FragmentActivity) FBYActivity.getLastPossibleActivity(), Source.Facebook);
                        }
                    }
                }
            }, 500);
        } else if (getActiveDeepLinkType() == TYPE_CONTACT_US) {
            PurpleRainApp.getLastInstance().postInMainQueryDelay(new Runnable() {

                @Override
                public void run() {
                    Activity lastActivity = FBYActivity.getLastPossibleActivity();
                    if (lastActivity != null && lastActivity instanceof BaseStartActivity) {
                        ((BaseStartActivity) FBYActivity.getLastPossibleActivity()).showFeedBackFragment();
                    }
                }
            }, 500);
        }
    }

    /**
     * Returns "" when there is no active item. An item created by addPluginDeeplinkPromo has no
     * url, so it yields null.
     */
    public String getFullUrlForTracking() {
        DeepLinkItem item = getFirstUnAppliedDeepLink();
        String url = "";
        if (item != null) {
            url = item.url;
        }
        return url;
    }
}
