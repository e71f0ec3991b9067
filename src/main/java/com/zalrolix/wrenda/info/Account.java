/*
 * Holds the signed-in account as one cached server JSON object and turns its fields into typed
 * answers for the rest of the app. Sign-up, password, token and session-key logins each store the
 * response in the static json field and persist it to the "AccountInfo" preferences. They also
 * rebuild the address book for the account's email and refresh the price table before calling the
 * caller back, and most of them also store the session key for auto-login. Getters read that
 * cached object and fall back to defaults when it is null or a field is absent, and hasLogin
 * reloads it from storage after a restart. Logout undoes these steps, and update refetches the
 * account and announces the result with a local broadcast.
 */
package com.zalrolix.wrenda.info;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.widget.Toast;

import com.alnoro.freeprints.CartManager;
import com.alnoro.wrenda.commonlibrary.view.ToastHelper;
import com.zalrolix.wrenda.FBYActivity;
import com.zalrolix.wrenda.PurpleRainApp;
import com.zalrolix.wrenda.RegionHelper;
import com.zalrolix.wrenda.SizeTypeManager;
import com.zalrolix.wrenda.helper.AorBTestHelper;
import com.zalrolix.wrenda.helper.HttpHelper;
import com.zalrolix.wrenda.helper.PremadeBooksHelper;
import com.zalrolix.wrenda.CountryManager;
import com.zalrolix.wrenda.mode.PBCart;
import com.zalrolix.wrenda.mode.PhotoBook;
import com.zalrolix.wrenda.tools.AppLogger;
import com.zalrolix.wrenda.tools.MarketCollectTracker;
import com.zalrolix.wrenda.tools.PhotobookLogger;
import com.zalrolix.wrenda.tools.PreferenceStore;
import com.zalrolix.wrenda.tools.GalleryLoginManager;
import com.zalrolix.wrenda.tools.WrendaCommonUtils;
import com.zalrolix.wrenda.utilities.networking.PhotoBookAPI;
import com.zalrolix.wrenda.utilities.networking.FacebookAppUserIdManager;
import com.zalrolix.wrenda.workflow.pages.account.GoogleLoginHelper;
import com.zalrolix.wrenda.workflow.pages.selectphoto.common.GoogleAPIProvider;
import com.zalrolix.wrenda.workflow.pages.selectphoto.common.Source;
import com.zalrolix.wrenda.workflow.pages.shippingaddress.ShippingAddress;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Every member is static, so the whole app shares one account state, and the API callbacks write
 * the same fields that the getters read.
 */
public class Account {

	/**
	 * Taken once, when the class loads, from the application instance. While it is null,
	 * saveAccountInfo stops after writing the unlock flag and loadAccountInfo returns null.
	 */
	private static Context context = PurpleRainApp.getLastInstance();
    /**
     * Built lazily for the cached email by loadAddressesByEmail. Logout clears it and sets it to
     * null, so the next account starts with a fresh book.
     */
    private static AddressBookHelper mAddressBookHelper;

    /**
     * In-memory copy of the last accepted account response. Null means signed out or not yet read
     * back from the "AccountInfo" preferences, which hasLogin and isNewToPT do on demand. Every
     * getter reads this object, so a value is whatever the server last sent, plus in-place edits
     * such as updateFreeCount.
     */
    private static JSONObject json;

    /**
     * Keys of the account response itself: updateAccountInfo decides success from result and shows
     * message in its toast.
     */
    private static String kResponseResult = "result";
    private static String kResponseMessage = "message";
    private static String kResponseTimestamp = "timeStamp";

    /**
     * Key of the nested default-shipping object, whose fields use the kAccountDef* keys and
     * kAccountRef.
     */
    public static String kResponseDefValues = "defaultValues";

    public static String kAccountEmail = "email";
    public static String kAccountFreeRemains = "freeNum";
    public static String kAccountBonusFreeCount = "bonusFreeNum";
    public static String kAccountDefFirstname = "defaultName";
    public static String kAccountDefLastname = "defaultLastName";
    public static String kAccountDefAddr1 = "defaultAddress1";
    public static String kAccountDefAddr2 = "defaultAddress2";
    public static String kAccountDefCity = "defaultCity";
    public static String kAccountDefCounty = "defaultCounty";
    public static String kAccountDefState = "defaultState";
    public static String kAccountDefZip = "defaultZip";
    public static String kAccountDefPhone = "defaultPhone";
    public static String kAccountRef = "defaultReferId";
    /**
     * Order-number keys. A non-empty value marks the account as returning for the matching order
     * kind; see isReturningUser and its variants.
     */
    public static String kLastOrderNo = "last_order_no";
    public static String kFPLastOrderNo = "fp_last_order_no";
    public static String kPBLastOrderNo = "pb_last_order_no";
    public static String kCombineLastOrderNo = "combine_last_order_no";
    public static String kIsRealEmail = "is_real_email";

    /**
     * Raised when update starts a fetch and lowered in broadcastResultOfUpdateAccountInfo, so
     * readers can tell that a refresh is in flight.
     */
    public static boolean isDoingUpdate = false;
	public static final String kFBYAccountInviteURL = "invite_url";
	public static final String kFBYAccountInviteCode = "invite_code";
    public static final String KAccountFirstName = "first_name";
    public static final String KAccountLastName = "last_name";
    public static final String KAccountPhone = "phone"; // phone number only for India
	public static final String kFBYAccountEarnedBonus = "share_earn_num";
    public static final String kEmailVerifyStatus = "email_verify_status";
    
    /**
     * Key of the A/B test object. Each test name below maps to a variant string, where "A" or an
     * absent entry counts as the baseline.
     */
    public static final String kABTest = "ab_test";
    public static final String kABTestReward = "reward";
    public static final String kABTestRewardPopup = "reward_popup";
    public static final String kABTestInviteEarn = "invite_earn";
    public static final String KABTestInviteUI = "invite_ui";
    public static final String kABTestSkipPaymentScreen = "skip_payment_screen";
    
    /**
     * Key of the ELV bank-details object. getELVInforamtions copies all of its fields, and the
     * constants below name them.
     */
    public static final String kELVinformaiton = "elv";
    public static final String kelvBankName = "bankName";
    public static final String kelvBankLocation = "bankLocation";
    public static final String kelvaccountNumber = "accountNumber";
    public static final String kelvaccountHolderName = "accountHolderName";
    public static final String kelvrechargeagreement_id = "recharge_agreement_id";
    public static final String kelvbankLocationId = "bankLocationId";
    public static final String kHasPTAccount = "is_customer_pt"; // 0: don't have PT&PT account, 1: has PT account
    /**
     * Set from the response's "ospo" field. Only a non-empty value replaces it, and saving a null
     * account clears it along with the displayed URL.
     */
    public static String SELECT_BOOK_PO_URL;
    public static String SELECT_BOOK_PO_URL_DISPLAYED;
    /**
     * Kept only in memory. It starts false on each process start, and logout does not touch it.
     */
    private static boolean isELVChargeBack = false;

    /**
     * Both are set to MODE_PRIVATE in the static block and are used for every pref_autologin
     * access, reads and writes alike.
     */
    private static final int SP_READ_MODE;
    private static final int SP_WRITE_MODE;

    /**
     * Key of the server session. inviteAndEarnWithEmail, updateDirectly and updateAccountInfo copy
     * the current value into a new response that lacks one, so a refresh never drops the session.
     */
    private static final String kKEY_SESSION_KEY = "sessionKey";

    /**
     * Ranked by getAccountType: Default whenever photobooks are locked, otherwise Purchaser, then
     * Registrant (entered the photobook workflow), then Lurker.
     */
    public enum eAccountType {
        Default,
        Lurker,
        Registrant,
        Purchaser
    }

    static {
        // private on every version: world-readable/writeable modes would let other apps read the
        // session key and client id, and are rejected from Android N on
        SP_READ_MODE = SP_WRITE_MODE = Context.MODE_PRIVATE;
    }

    /**
     * Result hook for the account calls here. In the login paths onSuccess runs only after the
     * price table update reports ready, and onFailed runs after the in-memory account has been
     * dropped.
     */
    public static interface  AccountAPICallback {
        public abstract void onSuccess(JSONObject response);
        public abstract void onFailed(JSONObject response);
    }

    /**
     * Creates an account on the server and, on success, makes it the current one. Unlike the login
     * paths, it does not load the response's addresses array; the book is rebuilt only from the
     * email. The remembered pay method is reset to -1 first, so no earlier payment choice carries
     * over to the new account.
     */
    public static void tryCreateAccount(String firstName,
                                        String lastName,
                                        String email,
                                        String pwd,
                                        String phone,
                                        String fbyrefer,
                                        String country,
                                        String language,
                                        final AccountAPICallback accountAPICallback) {
        PhotoBookAPI.getsInstance().accountCreate(email, pwd, firstName, lastName, phone, fbyrefer, country, language,
                new PhotoBookAPI.APICallBack() {
                    @Override
                    public void onSuccess(JSONObject response) {
                        // Assigned first because loadAddressesByEmail and getSessionKey both read
                        // the email and key from this field.
                        json = response;
                        // Clear payment remember pay method
                        PreferenceStore.instance().putInt("payment_remeber_pay_method", -1);
                        loadAddressesByEmail();
                        Account.saveAccountInfo(response);
                        AorBTestHelper.sharedInstance().setUserAttributes();
                        // Stores the key in pref_autologin together with the install id, country
                        // and language.
                        Account.setAutoLoginSessionKey(Account.getSessionKey());
                        // The caller hears of success only once DeveloperPreferences reports its
                        // data ready, so screens opened from the callback see the refreshed price
                        // table.
                        updatePriceTable(new IDeveloperPreferencesListener() {
                            @Override
                            public void dataReadyNow() {
                                if (accountAPICallback != null) {
                                    accountAPICallback.onSuccess(response);
                                }
                            }
                        });
                    }

                    @Override
                    public void onFailed(JSONObject response) {
                        updateFailMessage(response);
                        if (accountAPICallback != null) {
                            accountAPICallback.onFailed(response);
                        }
                    }
                });
    }

    /**
     * Ignores the response and only drops the in-memory account. The stored copy stays in
     * preferences, so hasLogin reads it back and a failed call does not sign the user out.
     */
    private static void updateFailMessage(JSONObject response){
        json = null;
    }
    
    /**
     * Signs in with email and password. On success the response replaces the cached account and is
     * persisted. The address book is rebuilt for the email, then overwritten with the response's
     * addresses array and saved, and the session key is stored for auto-login.
     */
    public static void tryLogin(String email,
                                String pwd,
                                String client_id,
                                final AccountAPICallback accountAPICallback) {
        PhotoBookAPI.getsInstance().accountVerify(email, pwd, client_id, new PhotoBookAPI.APICallBack() {
                    @Override
                    public void onSuccess(JSONObject response) {
                        json = response;
                        Account.saveAccountInfo(response);
                        loadAddressesByEmail();
                        // Reads json rather than response; here both refer to the same object.
                        Account.getAddressBook().loadByJSONArray(json.optJSONArray("addresses"));
                        Account.getAddressBook().save();
                        Account.setAutoLoginSessionKey(Account.getSessionKey());

                        // Checked after saveAccountInfo has written this response's is_pb_unlock,
                        // so premade books load only for accounts that have photobooks unlocked.
                        if (Account.isPhotoBookUnlocked()) {
                            PremadeBooksHelper.getInstance().loadCachedPremadeBooks();
                            PremadeBooksHelper.getInstance().queryPremadeBooksList(null, true);
                        }

                        updatePriceTable(new IDeveloperPreferencesListener() {
                            @Override
                            public void dataReadyNow() {
                                if (accountAPICallback != null) {
                                    accountAPICallback.onSuccess(response);
                                }
                            }
                        });
                        AorBTestHelper.sharedInstance().setUserAttributes();
                    }

                    @Override
                    public void onFailed(JSONObject response) {
                        updateFailMessage(response);

                        if (accountAPICallback != null) {
                            accountAPICallback.onFailed(response);
                        }
                    }
                });
    }

    /**
     * Exchanges a stored session key and install id for a fresh account response. It follows
     * tryLogin's success steps, except that it neither rewrites the auto-login preferences nor
     * loads premade books.
     */
    public static void tryAutoLogin(String sessionKey, String client_id, final AccountAPICallback accountAPICallback) {
        PhotoBookAPI.getsInstance().generateSessionKey(sessionKey, client_id, new PhotoBookAPI.APICallBack() {
            @Override
            public void onSuccess(JSONObject response) {
                json = response;
                Account.saveAccountInfo(response);
                loadAddressesByEmail();
                Account.getAddressBook().loadByJSONArray(json.optJSONArray("addresses"));
                Account.getAddressBook().save();

                updatePriceTable(new IDeveloperPreferencesListener() {
                    @Override
                    public void dataReadyNow() {
                        if (accountAPICallback != null) {
                            accountAPICallback.onSuccess(response);
                        }
                    }
                });

                AorBTestHelper.sharedInstance().setUserAttributes();
            }

            @Override
            public void onFailed(JSONObject response) {
                updateFailMessage(response);
                if (accountAPICallback != null) {
                    accountAPICallback.onFailed(response);
                }
            }
        });
    }

    /**
     * Signs in with a Google token and the given profile fields. On success it follows tryLogin's
     * steps, also checks the Facebook app user id, and loads premade books without the
     * photobook-unlock check.
     */
    public static void tryLoginUsingGoogleSignToken(String googleSignToken,
                                                    String email,
                                                    String first_name,
                                                    String last_name,
                                                    String phone,
                                                    String fbyrefer,
                                                    String country,
                                                    String language ,
                                                    final AccountAPICallback accountAPICallback) {
        // Java passes arguments by position, so this order must match loginUsingGoogleToken's
        // parameters, not this method's. Here the token comes third, after email and first name.
        PhotoBookAPI.getsInstance().loginUsingGoogleToken(email, first_name, googleSignToken, last_name, phone, fbyrefer, country, language,
                new PhotoBookAPI.APICallBack() {
                    @Override
                    public void onSuccess(JSONObject response) {
                        json = response;
                        Account.saveAccountInfo(response);
                        FacebookAppUserIdManager.shareInstance().checkFacebookAppUserID();
                        loadAddressesByEmail();
                        Account.getAddressBook().loadByJSONArray(json.optJSONArray("addresses"));
                        Account.getAddressBook().save();
                        Account.setAutoLoginSessionKey(Account.getSessionKey());

                        PremadeBooksHelper.getInstance().loadCachedPremadeBooks();
                        PremadeBooksHelper.getInstance().queryPremadeBooksList(null, true);
                        AorBTestHelper.sharedInstance().setUserAttributes();
                        updatePriceTable(new IDeveloperPreferencesListener() {
                            @Override
                            public void dataReadyNow() {
                                if (accountAPICallback != null) {
                                    accountAPICallback.onSuccess(response);
                                }
                            }
                        });
                    }

                    @Override
                    public void onFailed(JSONObject response) {
                        updateFailMessage(response);
                        if (accountAPICallback != null) {
                            accountAPICallback.onFailed(response);
                        }
                    }
                });
    }

    /**
     * Same flow as the Google sign-in, but with a Facebook token.
     */
    public static void tryLoginUsingFacebookToken(String facebookToken,
                                                  String first_name,
                                                  String last_name,
                                                  String email,
                                                  String phone,
                                                  String fbyrefer,
                                                  String country,
                                                  String language,
                                                  final AccountAPICallback accountAPICallback) {
        // Last name comes first and the token fourth. As with the Google call, keep this order in
        // step with loginUsingFacebookToken's parameters.
        PhotoBookAPI.getsInstance().loginUsingFacebookToken(last_name, email, first_name, facebookToken, phone, fbyrefer, country, language,
                new PhotoBookAPI.APICallBack() {
                    @Override
                    public void onSuccess(JSONObject response) {
                        json = response;
                        Account.saveAccountInfo(response);
                        FacebookAppUserIdManager.shareInstance().checkFacebookAppUserID();
                        loadAddressesByEmail();
                        Account.getAddressBook().loadByJSONArray(json.optJSONArray("addresses"));
                        Account.getAddressBook().save();
                        Account.setAutoLoginSessionKey(Account.getSessionKey());

                        PremadeBooksHelper.getInstance().loadCachedPremadeBooks();
                        PremadeBooksHelper.getInstance().queryPremadeBooksList(null, true);
                        AorBTestHelper.sharedInstance().setUserAttributes();
                        updatePriceTable(new IDeveloperPreferencesListener() {
                            @Override
                            public void dataReadyNow() {
                                if (accountAPICallback != null) {
                                    accountAPICallback.onSuccess(response);
                                }
                            }
                        });
                    }

                    @Override
                    public void onFailed(JSONObject response) {
                        updateFailMessage(response);
                        if (accountAPICallback != null) {
                            accountAPICallback.onFailed(response);
                        }
                    }
                });
    }

    /**
     * Sends an invite for the given email under the session key, and on success the response
     * becomes the cached account. No address or price refresh follows, and the caller's onSuccess
     * is skipped if adding the key throws JSONException.
     */
    public static void inviteAndEarnWithEmail(String email, String sessionKey, final AccountAPICallback accountAPICallback) {
        PhotoBookAPI.getsInstance().inviteAndEarn(email, sessionKey, new PhotoBookAPI.APICallBack() {
            @Override
            public void onSuccess(JSONObject response) {
                try {
                    String sessionInRes = null;
                    if(response != null){
                        sessionInRes = response.optString(kKEY_SESSION_KEY);
                    }

                    // The current session key is copied in when the response lacks one, because
                    // getSessionKey reads only the cached object.
                    if(TextUtils.isEmpty(sessionInRes) && !TextUtils.isEmpty(Account.getSessionKey())){
                        response.put(kKEY_SESSION_KEY, Account.getSessionKey());
                    }
                    json = response;
                    Account.saveAccountInfo(response);
                    if (accountAPICallback != null) {
                        accountAPICallback.onSuccess(response);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailed(JSONObject response) {
                updateFailMessage(response);
                if (accountAPICallback != null) {
                    accountAPICallback.onFailed(response);
                }
            }
        });
    }

    /**
     * Saves the outgoing session key under expired_sessionkey before logout erases it. It also
     * logs the cart change with the session-expired reason.
     */
    public static void logoutBySessionExpired() {
        if(!TextUtils.isEmpty(getSessionKey())){
            PreferenceStore.instance().putString("expired_sessionkey", getSessionKey());
        }
        MarketCollectTracker.getInstance().saveCartChangedParams(PBCart.getInstance().getGuid(),
                MarketCollectTracker.CartChangeReason.REASON_SESSIONEXPIRED);
        logout();
    }

    /**
     * Same as logoutBySessionExpired, but records the change with REASON_FP_LOGOUT.
     */
    public static void logoutByUser() {
        if(!TextUtils.isEmpty(getSessionKey())){
            PreferenceStore.instance().putString("expired_sessionkey", getSessionKey());
        }
        MarketCollectTracker.getInstance().saveCartChangedParams(PBCart.getInstance().getGuid(),
                MarketCollectTracker.CartChangeReason.REASON_FP_LOGOUT);
        logout();
    }

    /**
     * Clears the account everywhere. sendLogoutToServer runs first because it needs the session
     * key in json, which the next lines erase. The photobook-workflow flag is reset, but
     * is_pb_unlock keeps its last value because saveAccountInfo(null) skips it. Each external
     * sign-out sits in its own try, so one failure does not stop the rest of the cleanup.
     */
    private static void logout() {
        sendLogoutToServer();
        json = null;
        Account.saveAccountInfo(null);
        Account.clearLocalInstanceInfo();
        Account.removeAutoLoginSessionKey();
        Account.enterPBWorkflow(false);     // Also clear this state value
        if(!GoogleAPIProvider.getSignStatus()){
            GoogleLoginHelper.logoutByUser(FBYActivity.getLastPossibleActivity());
        }
        try {
            PurpleRainApp.getLastInstance().googleServiceLogout();
        }
        catch (Exception e){
            e.printStackTrace();
        }
        try {
            if (mAddressBookHelper != null) {
                mAddressBookHelper.clear();
            }
            // Set to null so getAddressBook builds a fresh book for whoever signs in next.
            mAddressBookHelper = null;
        }
        catch (Exception e){
            e.printStackTrace();
        }
        try {
            GalleryLoginManager.getInstance().signOutAllSource();
        }
        catch (Exception e){
            e.printStackTrace();
        }
        PremadeBooksHelper.getInstance().clearAllDatas();
        PBCart.getInstance().removeShippingAddress();
        PBCart.getInstance().clearMarketCollectScreen();
    }

    /**
     * Blanks the shipping-address and payment fields kept in PreferenceStore. Strings become
     * empty, while the address reference and the remembered pay method become -1, the same value
     * tryCreateAccount writes to clear the pay method.
     */
    public static void clearLocalInstanceInfo(){
        PreferenceStore.instance().putString("shippingaddress_first_name", "");
        PreferenceStore.instance().putString("shippingaddress_last_name", "");
        PreferenceStore.instance().putString("shippingaddress_address_line1", "");
        PreferenceStore.instance().putString("shippingaddress_address_line2", "");
        PreferenceStore.instance().putString("shippingaddress_address_line3", "");
        PreferenceStore.instance().putString("shippingaddress_address_line4", "");
        PreferenceStore.instance().putString("shippingaddress_city", "");
        PreferenceStore.instance().putString("shippingaddress_county", "");
        PreferenceStore.instance().putString("shippingaddress_state", "");
        PreferenceStore.instance().putInt("shippingaddress_reference", -1);
        PreferenceStore.instance().putString("shippingaddress_zipcode", "");
        PreferenceStore.instance().putString("shippingaddress_phone", "");
        PreferenceStore.instance().putInt("payment_remeber_pay_method", -1);
        PreferenceStore.instance().putString("payment_credit_number", "");
        PreferenceStore.instance().putString("payment_credit_expiration_date", "");
        PreferenceStore.instance().putString("referralOther", "");
        // This key is removed rather than blanked, so a later read gets its default value instead
        // of an empty string.
        if(RegionHelper.isIE()){
            PreferenceStore.instance().remove("shippingaddress_language_id"); // Ireland only
        }
    }

    /**
     * Persists an account response, or erases it when given null. The photobook-unlock flag is
     * written before the context check, so it updates even without a context, and a null response
     * leaves it as it was. The JSON text goes to the "AccountInfo" preferences under "json" with a
     * synchronous commit. The cached sign-in page fields and the upgrade-shipping flag are removed
     * on every call, save or erase.
     */
    public static void saveAccountInfo(JSONObject response) {
        if (response != null) {
            boolean ioPhotoBookUnlocked = WrendaCommonUtils.optBoolean(response, "is_pb_unlock", false);
            Account.setPhotoBookUnlocked(ioPhotoBookUnlocked);
        }

        if (context == null) {
            return;
        }
        if (response != null && !TextUtils.isEmpty(response.optString("ospo"))) {
            SELECT_BOOK_PO_URL = response.optString("ospo");
        }
        // Mode 0 is MODE_PRIVATE.
        SharedPreferences settings = context.getSharedPreferences("AccountInfo", 0);
        SharedPreferences.Editor editor = settings.edit();

        if (response == null) {
            editor.remove("json");
            SELECT_BOOK_PO_URL_DISPLAYED = null;
            SELECT_BOOK_PO_URL = null;
        } else {
            editor.putString("json", response.toString());
        }

        editor.commit();
        PreferenceStore.instance().remove("Sign_page_name");
        PreferenceStore.instance().remove("Sign_page_password");
        PreferenceStore.instance().remove("pament_upgrade_shipping");
    }

    /**
     * Reads back what saveAccountInfo stored. It returns null when there is no context, nothing is
     * saved, the text is empty or the text fails to parse; a parse failure is also reported.
     */
    public static JSONObject loadAccountInfo() {
        if (context == null) {
            return null;
        }
        SharedPreferences settings = context.getSharedPreferences("AccountInfo", 0);
        try {
            String s = settings.getString("json", null);
            if (!TextUtils.isEmpty(s)) {
                return new JSONObject(s);
            } else {
                return null;
            }
        } catch (Exception e) {
            PhotobookLogger.sendExceptionToGA(e);
            return null;
        }

    }
 
    /**
     * Replaces the defaultValues object in memory only, so the change is lost on restart unless
     * saveAccountInfo runs later. hasLogin may first load the account from storage, and with no
     * account nothing happens.
     */
    public static void updateShippingAddress(final JSONObject addressObject) {
        if (hasLogin()) {
            try {
                json.put(kResponseDefValues, addressObject);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

    }

    /**
     * Changes only the cached object, as updateShippingAddress does, and ignores a null account.
     */
    public static void updateFreeCount(int pbFreeCount) {
        if (json == null)
            return;
        try {
            json.put(kAccountFreeRemains, pbFreeCount);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Same rule for the bonus count.
     */
    public static void updateBonusFreeCount(int bonusFreeCount) {
        if (json == null)
            return;
        try {
            json.put(kAccountBonusFreeCount, bonusFreeCount);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Examples: unlocked with is_pb_purchased true gives Purchaser even if the workflow flag is
     * false. Unlocked, not purchased and with the flag set gives Registrant. Locked gives Default
     * whatever the other values are.
     */
    public static eAccountType getAccountType() {
        if (Account.isPhotoBookUnlocked()) {
            if (Account.isPhotoBookPurchaser()) {
                return eAccountType.Purchaser;
            } else if (Account.haveEnterPBWorkflow()) {
                return eAccountType.Registrant;
            } else {
                return eAccountType.Lurker;
            }
        } else {
            return eAccountType.Default;
        }
    }

    /**
     * Signed in means an account object exists in memory or in storage. On the first call after a
     * restart it loads the stored response and rebuilds the address book from its email, so later
     * calls only check the field.
     */
    public static boolean hasLogin() {
        if (json == null) {
            json = loadAccountInfo();
            loadAddressesByEmail();
        }
        return (json != null);
    }

    /**
     * Read from the cached response only; false when signed out or when the field is absent.
     */
    public static boolean isPhotoBookPurchaser() {
        if (json != null) {
            return WrendaCommonUtils.optBoolean(json, "is_pb_purchased", false);
        }else{
            return false;
        }
    }

    /**
     * Regardless entry of PB flow or not
     * it's related with account info in API.
     */
    public static boolean isPhotoBookUnlocked() {
        return PreferenceStore.instance().getBoolean("is_pb_unlock", false);
    }

    /**
     * A store failure is printed and ignored, so saveAccountInfo goes on to persist the response.
     */
    public static void setPhotoBookUnlocked(boolean isPhotoBookUnlocked) {
        try {
            PreferenceStore.instance().putBoolean("is_pb_unlock", isPhotoBookUnlocked);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Written through enterPBWorkflow and cleared on logout. getAccountType uses it to tell
     * Registrant from Lurker.
     */
    public static boolean haveEnterPBWorkflow() {
        return PreferenceStore.instance().getBoolean("haveEnterPBWorkflow", false);
    }

    public static void enterPBWorkflow(boolean isEnter) {
        PreferenceStore.instance().putBoolean("haveEnterPBWorkflow", isEnter);
    }

    /**
     * Fills the address book from the cached addresses array only when the book is empty, so
     * existing entries are not replaced. Unlike the login paths, it does not save the book.
     */
    public static void loadAddressesFromAccountJson(){
        if (json != null && !hasAddress()) {
            getAddressBook().loadByJSONArray(json.optJSONArray("addresses"));
        }
    }

    /**
     * India always gets 0. Elsewhere the count starts at SizeTypeManager's default and is replaced
     * by freeNum when present. getInt throws on a missing or non-numeric value, which keeps the
     * default. For example, freeNum 3 gives 3, and no freeNum gives the default.
     */
    public static int getPBFreeCount() {
        if(RegionHelper.isIN()){
            return 0;
        }
        int count = SizeTypeManager.sharedController().getDefaultFreeNum();
        if (json != null) {
            try {
                count = json.getInt(kAccountFreeRemains);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return count;
    }

    /**
     * Same as getPBFreeCount without the India rule, reading the same freeNum field.
     */
    public static int getFPFreeCount() {
        int count = SizeTypeManager.sharedController().getDefaultFreeNum();
        if (json != null) {
            try {
                count = json.getInt(kAccountFreeRemains);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return count;
    }

    /**
     * Returns 0 when signed out or when bonusFreeNum is missing.
     */
    public static int getBounsFreeCount(){
        if (json != null) {
            try {
                return json.getInt(kAccountBonusFreeCount);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return 0;
    }

    /**
     * Builds month-to-value data from social_usage, nested first by source title in lower case and
     * then by size code. Each key of the size object is parsed as year-month, and keys that do not
     * parse are skipped. The map key is the epoch milliseconds of local midnight on that month's
     * first day, and the value is the raw string. An empty map comes back when any level is
     * missing.
     */
    public static Map<Long, String> getPrintedMonthsData(Source source, String sizeCode){
        Map<Long, String> hashMap = new HashMap();
        if (json == null) {
            return hashMap;
        }

        JSONObject socialUsage = json.optJSONObject("social_usage");
        if (socialUsage == null) {
            return hashMap;
        }

        // A fixed locale keeps the parse independent of the device language.
        SimpleDateFormat simpleDateFormat=new SimpleDateFormat("yyyy-MM", Locale.ENGLISH);
        JSONObject sourceJsonObject = socialUsage.optJSONObject(source.getTitle().toLowerCase());
        if (sourceJsonObject != null) {
            JSONObject sizeJsonObject = sourceJsonObject.optJSONObject(sizeCode);
            if (sizeJsonObject != null) {
                Iterator iterator = sizeJsonObject.keys();
                while (iterator.hasNext()) {
                    String key = (String) iterator.next();
                    String value = sizeJsonObject.optString(key);
                    try {
                        Date date = simpleDateFormat.parse(key);
                        Calendar cal = Calendar.getInstance();
                        cal.setTime(date);
                        // key the month by its first day
                        cal.set(Calendar.DAY_OF_MONTH, 1);
                        hashMap.put(cal.getTime().getTime(), value);
                    } catch (ParseException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
        return hashMap;
    }

    /**
     * Earned invite bonus from share_earn_num; 0 when signed out or absent.
     */
    public static int getEarnedFreedCount(){
        if(json != null){
            try {
				return json.getInt(kFBYAccountEarnedBonus);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return 0;
    }

    /**
     * True when any product code in last_order_info maps to SmallHard, that is, when it contains
     * "5x7" but not "5x7soft". A missing info object or products array throws and yields false,
     * and so does an empty list.
     */
    public static boolean isLastOrder6x8() {
        try {
            if (json != null) {
                JSONObject lastorderJson = json.getJSONObject("last_order_info");
                if (lastorderJson != null) {
                    JSONArray products = lastorderJson.getJSONArray("products");
                    if (products != null && products.length() > 0) {
                        for (int i = 0; i < products.length(); i++) {
                            String sizeCode = products.getString(i);
                            if (getPrintSizeBySizeCode(sizeCode) == PhotoBook.PrintType.SmallHard) {
                                return true;
                            }
                        }
                    }
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Order matters: "5x7soft" is tested before "5x7" because every soft code also contains "5x7".
     * Examples: "5x7soft" gives SmallSoft, "5x7" gives SmallHard, "8x11" gives LargeHard, and any
     * other code falls back to SmallSoft.
     */
    private static PhotoBook.PrintType getPrintSizeBySizeCode(String sizeCode) {
        PhotoBook.PrintType type = PhotoBook.PrintType.SmallSoft;
        if (sizeCode.contains("5x7soft")) {
            type = PhotoBook.PrintType.SmallSoft;
        } else if (sizeCode.contains("5x7")) {
            type = PhotoBook.PrintType.SmallHard;
        } else if (sizeCode.contains("8x11")) {
            type = PhotoBook.PrintType.LargeHard;
        }

        return type;
    }

    /**
     * Copies the non-null default-shipping fields into a map keyed by the same JSON names. Signed
     * out gives an empty map, while a missing defaultValues object or a failed read gives null, so
     * callers must handle both.
     */
    public static HashMap<String,String> getLastShippingAddress(){
        try {
            HashMap<String, String> map = new HashMap<String, String>();
            if (json != null) {
                JSONObject lastShippingAddress = json.getJSONObject(kResponseDefValues);
                if (lastShippingAddress != null) {
                    if (!lastShippingAddress.isNull(kAccountDefFirstname)) {
                        map.put(kAccountDefFirstname, lastShippingAddress.getString(kAccountDefFirstname));
                    }
                    if (!lastShippingAddress.isNull(kAccountDefLastname)) {
                        map.put(kAccountDefLastname, lastShippingAddress.getString(kAccountDefLastname));
                    }
                    if (!lastShippingAddress.isNull(kAccountDefAddr1)) {
                        map.put(kAccountDefAddr1, lastShippingAddress.getString(kAccountDefAddr1));
                    }
                    if (!lastShippingAddress.isNull(kAccountDefAddr2)) {
                        map.put(kAccountDefAddr2, lastShippingAddress.getString(kAccountDefAddr2));
                    }
                    if (!lastShippingAddress.isNull(kAccountDefCity)) {
                        map.put(kAccountDefCity, lastShippingAddress.getString(kAccountDefCity));
                    }
                    if (!lastShippingAddress.isNull(kAccountDefCounty)) {
                        map.put(kAccountDefCounty, lastShippingAddress.getString(kAccountDefCounty));
                    }
                    if (!lastShippingAddress.isNull(kAccountDefState)) {
                        map.put(kAccountDefState, lastShippingAddress.getString(kAccountDefState));
                    }
                    if (!lastShippingAddress.isNull(kAccountDefZip)) {
                        map.put(kAccountDefZip, lastShippingAddress.getString(kAccountDefZip));
                    }
                    if (!lastShippingAddress.isNull(kAccountDefPhone)) {
                        map.put(kAccountDefPhone, lastShippingAddress.getString(kAccountDefPhone));
                    }
                    if (!lastShippingAddress.isNull(kAccountRef)) {
                        map.put(kAccountRef, lastShippingAddress.getString(kAccountRef));
                    }
                }
            }
            return map;
        }
        catch (Exception e){
            PhotobookLogger.sendExceptionToGA(e);
            return null;
        }
    }

    /**
     * Returns null when signed out, or when email is absent or JSON null.
     */
    public static String getEmail() {
        if(json != null && !json.isNull(kAccountEmail)) {
            try {
                return json.getString(kAccountEmail);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        return null;
    }

    /**
     * Blanks last_order_no in memory when it holds a value, which makes isReturningUser false
     * until the next account response. A missing or null field is left alone.
     */
    public static void setLastOrderNo() {
        if(json != null && !json.isNull(kLastOrderNo)) {
            try {
                json.put(kLastOrderNo, "");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    public static String getLastOrderNo() {
        if(json != null && !json.isNull(kLastOrderNo)) {
            try {
                return json.getString(kLastOrderNo);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        return null;
    }

    /**
     * optString with a null fallback returns null when the key is absent, so signed out and absent
     * give the same answer.
     */
    public static String getLastFPOrderNo() {
        if(json != null){
            try {
                return json.optString(kFPLastOrderNo, null);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return null;
    }

    public static String getLastPBOrderNo() {
        if(json != null){
            try {
                return json.optString(kPBLastOrderNo, null);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return null;
    }

    public static String getLastCombineOrderNo() {
        if(json != null){
            try {
                return json.optString(kCombineLastOrderNo, null);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return null;
    }

    /**
     * Defaults to true when signed out, or when the field is absent or null.
     */
    public static boolean isRealEmail() {
        if(json != null && !json.isNull(kIsRealEmail)) {
            return WrendaCommonUtils.optBoolean(json, kIsRealEmail, true);
        }

        return true;    // default is true
    }
    
    /**
     * Returning means a non-empty last_order_no. The two IN variants below test pb_last_order_no
     * and fp_last_order_no instead.
     */
    public static boolean isReturningUser() {
        return !TextUtils.isEmpty(getLastOrderNo());
    }

    public static boolean isPBINReturningUser() {
        return !TextUtils.isEmpty(getLastPBOrderNo());
    }

    public static boolean isFPINReturningUser() {
        return !TextUtils.isEmpty(getLastFPOrderNo());
    }
    /**
     * Loads the stored account when none is cached, without rebuilding the address book as
     * hasLogin does. An is_customer_pt of 0, a missing or null field, or a read error all count as
     * new; any other number counts as an existing account.
     */
    public static boolean isNewToPT() {
        if (json == null) {
            json = loadAccountInfo();
        }
        int hasPTAccount = 0;
        if (json != null && !json.isNull(kHasPTAccount)) {
            try {
                hasPTAccount = json.getInt(kHasPTAccount);
            } catch (Exception e) {
                PhotobookLogger.sendExceptionToGA(e);
            }
        }
        return hasPTAccount == 0;
    }

    /**
     * Raw stored value from the cached response; null when signed out or when the key is missing.
     */
    public static String getCCNumber() {
        if(json != null) {
            try {
                return json.getString("cc_num");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        return null;
    }

    /**
     * Same pattern as getCCNumber, for card_type.
     */
    public static String getCardType() {
        if(json != null) {
            try {
                return json.getString("card_type");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        return null;
    }

    /**
     * True only when both recharge_agreement_id and cc_num are present and non-empty. A missing
     * key throws, is reported and yields false.
     */
    public static boolean getRememberForUser() {
        boolean result = false;
        if (json != null) {
            try {
                String agreement_id=json.getString(Account.kelvrechargeagreement_id);
                String cc_num=json.getString("cc_num");
                if(!agreement_id.isEmpty() && !cc_num.isEmpty()){
                    result = true;
                }
            } catch (Exception e) {
                PhotobookLogger.sendExceptionToGA(e);
            }
        }
        return result;
    }

    /**
     * Server-sent remembered_for_user flag, false by default.
     */
    public static boolean getRememberSwitchValue() {
        if(json != null){
            return WrendaCommonUtils.optBoolean( json, "remembered_for_user", false);
        }
        return false;
    }

    /**
     * Returns an empty string, not null, when signed out or when the id is missing.
     */
    public static String getRechargeAgreementId() {
        String agreement_id ="";
        if (json != null && !json.isNull(Account.kelvrechargeagreement_id)) {
            try {
                agreement_id=json.getString(Account.kelvrechargeagreement_id);
            } catch (Exception e) {
                PhotobookLogger.sendExceptionToGA(e);
            }
        }
        return agreement_id;
    }


    /**
     * Each getShippingAccount* getter reads one field of defaultValues and returns null when that
     * object or field is missing; read errors are reported.
     */
    public static String getShippingAccountRef() {
        if (json != null && !json.isNull(kResponseDefValues)) {
            try {
                JSONObject defaultValues = json.getJSONObject(kResponseDefValues);
                return defaultValues.getString(kAccountRef);
            } catch (Exception e) {
                PhotobookLogger.sendExceptionToGA(e);
            }
        }
        return null;
    }

    public static String getShippingAccountPhone() {
        if (json != null && !json.isNull(kResponseDefValues)) {
            try {
                JSONObject defaultValues = json.getJSONObject(kResponseDefValues);
                return defaultValues.getString(kAccountDefPhone);
            } catch (Exception e) {
                PhotobookLogger.sendExceptionToGA(e);
            }
        }
        return null;
    }

    public static String getShippingAccountZip() {
        if (json != null && !json.isNull(kResponseDefValues)) {
            try {
                JSONObject defaultValues = json.getJSONObject(kResponseDefValues);
                return defaultValues.getString(kAccountDefZip);
            } catch (Exception e) {
                PhotobookLogger.sendExceptionToGA(e);
            }
        }
        return null;
    }

    public static String getShippingAccountState() {
        if (json != null && !json.isNull(kResponseDefValues)) {
            try {
                JSONObject defaultValues = json.getJSONObject(kResponseDefValues);
                return defaultValues.getString(kAccountDefState);
            } catch (Exception e) {
                PhotobookLogger.sendExceptionToGA(e);
            }
        }
        return null;
    }

    public static String getShippingAccountCity() {
        if (json != null && !json.isNull(kResponseDefValues)) {
            try {
                JSONObject defaultValues = json.getJSONObject(kResponseDefValues);
                return defaultValues.getString(kAccountDefCity);
            } catch (Exception e) {
                PhotobookLogger.sendExceptionToGA(e);
            }
        }
        return null;
    }

    public static String getShippingAccountAddr2() {
        if (json != null && !json.isNull(kResponseDefValues)) {
            try {
                JSONObject defaultValues = json.getJSONObject(kResponseDefValues);
                return defaultValues.getString(kAccountDefAddr2);
            } catch (Exception e) {
                PhotobookLogger.sendExceptionToGA(e);
            }
        }
        return null;
    }

    public static String getShippingAccountAddr1() {
        if (json != null && !json.isNull(kResponseDefValues)) {
            try {
                JSONObject defaultValues = json.getJSONObject(kResponseDefValues);
                return defaultValues.getString(kAccountDefAddr1);
            } catch (Exception e) {
                PhotobookLogger.sendExceptionToGA(e);
            }
        }
        return null;
    }

    public static String getShippingAccountLastName() {
        String lastName = null;
        if (json != null) {
            try {
                JSONObject defaultValues = json.getJSONObject(kResponseDefValues);
                lastName = defaultValues.getString(kAccountDefLastname);
            } catch (Exception e) {
                PhotobookLogger.sendExceptionToGA(e);
            }
        }
        return lastName;
    }

    /**
     * Account-level name from the sign-in profile, kept apart from the default shipping name.
     */
    public static String getAccountLastName() {
        String lastName = null;
        if (json != null && !json.isNull(KAccountLastName)) {
            try {
                lastName = json.getString(KAccountLastName);
            } catch (Exception e) {
                PhotobookLogger.sendExceptionToGA(e);
            }
        }
        return lastName;
    }


    public static String getShippingAccountFirstName() {
        String firstName = null;
        if (json != null && !json.isNull(kResponseDefValues)) {
            try {
                JSONObject defaultValues = json.getJSONObject(kResponseDefValues);
                firstName =  defaultValues.getString(kAccountDefFirstname);
            } catch (Exception e) {
                PhotobookLogger.sendExceptionToGA(e);
            }
        }
        return firstName;
    }

    public static String getAccountFirstName() {
        if (json != null && !json.isNull(KAccountFirstName)) {
            try {
                return json.getString(KAccountFirstName);
            } catch (Exception e) {
                PhotobookLogger.sendExceptionToGA(e);
            }
        }
        return null;
    }

    /***
     * India users get the phone given at sign in; others the default shipping phone.
     */
    public static String getAccountPhoneNumber(){
        // Both branches return null when their field is missing or signed out.
        if(RegionHelper.isIN()){
            if (json != null && !json.isNull(KAccountPhone)) {
                try {
                    return json.getString(KAccountPhone);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }else{
            if (json != null && !json.isNull(kResponseDefValues)) {
                try {
                    JSONObject defaultValues = json.getJSONObject(kResponseDefValues);
                    return  defaultValues.getString(kAccountDefPhone);
                } catch (Exception e) {
                    PhotobookLogger.sendExceptionToGA(e);
                }
            }
        }
        return null;
    }


    /**
     * Returns null when signed out or when invite_code is missing; the read error is only printed.
     */
    public static String getInviteCode() {
        if (json != null) {
            try {
                return json.getString(kFBYAccountInviteCode);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    /**
     * Returns null when signed out or when invite_url is missing or JSON null.
     */
    public static String getInviteUrl() {
        if (json != null && !json.isNull(kFBYAccountInviteURL)) {
            try {
                return json.getString(kFBYAccountInviteURL);
            } catch (Exception e) {
                PhotobookLogger.sendExceptionToGA(e);
            }
        }
        return null;
    }
    
    /**
     * Maps email_verify_status to a code: "email_verify_needed" gives 1, "email_verify_sent" gives
     * 2, and anything else, including a missing value, gives 0.
     */
    public static int getEmailStatus(){
        if (json != null && !json.isNull(kEmailVerifyStatus)) {
            String emailStatusStr = json.optString(kEmailVerifyStatus);
            if (!TextUtils.isEmpty(emailStatusStr)) {
                if ("email_verify_needed".equals(emailStatusStr)) {
                    return 1;
                } else if ("email_verify_sent".equals(emailStatusStr)) {
                    return 2;
                }
            }
        }
        
        return 0;
    }

    /**
     * Refresh with no callback; listeners learn the result only through the broadcast.
     */
    public static void update() {
        update(null);
    }

    /**
     * Refetches the account from the server when one is cached. With none cached, the callback
     * fails at once with null and nothing is broadcast. isDoingUpdate is raised before the request
     * and lowered by broadcastResultOfUpdateAccountInfo on the failure paths and on
     * updateAccountInfo's paths that broadcast.
     */
    public static void update(final PhotoBookAPI.APICallBack callBack) {
        if (json == null) {
            if (callBack != null) {
                callBack.onFailed(null);
            }
            return;
        }
        try{
            AppLogger.d("remaincount", "Account.update()");
            Account.isDoingUpdate = true;
            PhotoBookAPI.getsInstance().getAccountInfo(new PhotoBookAPI.APICallBack() {
                @Override
                public void onSuccess(JSONObject object) {
                    // updateAccountInfo decides acceptance from the result field itself, so the
                    // caller's onSuccess runs even when that method rejects the response.
                    Account.updateAccountInfo(object);
                    if (callBack != null) {
                        callBack.onSuccess(object);
                    }
                }

                @Override
                public void onFailed(JSONObject response) {
                    // A server failure broadcasts false first, then shows the server message as a
                    // toast.
                    Account.broadcastResultOfUpdateAccountInfo(false);
                    if (response != null) {
                        ToastHelper.makeText(context, response.optString(HttpHelper.kResponseMessage), Toast.LENGTH_SHORT).show();
                    }

                    if (callBack != null) {
                        callBack.onFailed(response);
                    }
                }
            });
        }
        catch (Exception e){
            Account.broadcastResultOfUpdateAccountInfo(false);
            e.printStackTrace();
            PhotobookLogger.error(e.toString());
            if (callBack != null) {
                callBack.onFailed(null);
            }
        }
    }

    /**
     * Applies an account object obtained elsewhere, but only when its email matches the cached
     * one, ignoring case. It merges the session key, reloads and saves the address book, then
     * persists the account. Unlike updateAccountInfo, it sends no broadcast and leaves
     * isDoingUpdate alone.
     */
    public static void updateDirectly(JSONObject object){
        if(json == null || object == null){
            return;
        }
        try{
            if (getEmail().equalsIgnoreCase(object.getString(kAccountEmail))){
                String sessionInRes = null;
                if(object != null){
                    sessionInRes = object.optString(kKEY_SESSION_KEY);
                }

                if(TextUtils.isEmpty(sessionInRes) && !TextUtils.isEmpty(Account.getSessionKey())){
                    object.put(kKEY_SESSION_KEY, Account.getSessionKey());
                }
                json = object;
                getAddressBook().loadByJSONArray(json.optJSONArray("addresses"));
                getAddressBook().save();
                getAllAddresses();
                Account.saveAccountInfo(json);
                AppLogger.e("Account", "account info updated");
                AorBTestHelper.sharedInstance().setUserAttributes();
            }
        }
        catch (Exception e){
            PhotobookLogger.error(e.toString());
        }
    }

    /**
     * Asks the server to reset the password for the email. Success leaves the cached account
     * untouched, while failure drops the in-memory copy through updateFailMessage.
     */
    public static void tryResetPassword(String email, final AccountAPICallback accountAPICallback){
        PhotoBookAPI.getsInstance().forgetPasword(email, new PhotoBookAPI.APICallBack() {
            @Override
            public void onSuccess(JSONObject response) {
                if (accountAPICallback != null) {
                    accountAPICallback.onSuccess(response);
                }
            }

            @Override
            public void onFailed(JSONObject response) {
                updateFailMessage(response);
                if (accountAPICallback != null) {
                    accountAPICallback.onFailed(response);
                }
            }
        });
    }

    /**
     * Points the address book at the cached email: the first use constructs it, and later calls
     * clear and reload it. Errors are swallowed so a login can finish without addresses. Call this
     * only after json is set, since the email comes from it.
     */
    private static void loadAddressesByEmail() {
        try {
            if (mAddressBookHelper == null) {
                mAddressBookHelper = new AddressBookHelper(getEmail());
            } else {
                mAddressBookHelper.clear();
                mAddressBookHelper.loadByEmail(getEmail());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Asks the existing book to reload its full list; it does nothing before a book exists.
     */
    private static void getAllAddresses() {
        try {
            if (mAddressBookHelper != null) {
                mAddressBookHelper.getAllAddresses();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Fetches remote addresses through the existing book; it does nothing before a book exists.
     */
    public static void refreshAddresses() {
        try{
            if(mAddressBookHelper != null){
                mAddressBookHelper.getRemoteAddresses();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Asynchronous variant of refreshAddresses, with the same no-book rule.
     */
    public static void asyncRefreshAddresses() {
        try{
            if(mAddressBookHelper != null){
                mAddressBookHelper.asyncGetAddresses();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds the book on first use. It stays null if construction threw, a case that hasAddress
     * and setPreSelectedAddress absorb in their catch blocks.
     */
    public static AddressBookHelper getAddressBook() {
        if (mAddressBookHelper == null) {
            loadAddressesByEmail();
        }
        return mAddressBookHelper;
    }

    /**
     * Returns false when the book is missing or its check throws.
     */
    public static boolean hasAddress() {
        try {
            return getAddressBook().hasAddress();
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }
    /**
     * Copies every field of the elv object as strings. It returns null when there is no elv
     * object, no account is cached, or any read fails.
     */
    public static HashMap<String,String> getELVInforamtions() {
        try {
            if(json.has(kELVinformaiton)) {
                JSONObject elvObject = json.getJSONObject(kELVinformaiton);
                HashMap<String, String> elvInformations = new HashMap<String, String>();
                JSONArray elvInfoObjectsArray = elvObject.names();
                for (int i = 0; i < elvInfoObjectsArray.length(); i++) {
                    String key = (String) elvInfoObjectsArray.get(i);
                    String value = elvObject.getString(key);
                    elvInformations.put(key,value);

                }
                return elvInformations;

            } else {
                return null;
            }
        }
        catch (Exception e) {

            return null;
        }
    }

    public static boolean getIsELVChargeback() {
        return isELVChargeBack;
    }

    public static void setIsELVChargeback(boolean value) {
        isELVChargeBack = value;
    }

    /**
     * Reads only the cached object, so the key is null until hasLogin or a login has filled json.
     */
    public static String getSessionKey() {
        try {
            if(json != null && json.has(kKEY_SESSION_KEY)) {
                return json.getString(kKEY_SESSION_KEY);
            } else {
                return null;
            }
        }
        catch (Exception e) {

            return null;
        }
    }

    /**
     * Skips the request when there is no session key. The request is not awaited: logout goes on
     * at once, and a server failure only shows a toast.
     */
    public static void sendLogoutToServer() {
        if(TextUtils.isEmpty(getSessionKey())){
            return;
        }

        try{
            PhotoBookAPI.getsInstance().logout(new PhotoBookAPI.APICallBack() {
                @Override
                public void onSuccess(JSONObject response) {
                    AppLogger.d("Logout", response.toString());
                }

                @Override
                public void onFailed(JSONObject response) {
                    ToastHelper.makeText(context, response.optString(HttpHelper.kResponseMessage), Toast.LENGTH_SHORT).show();
                }
            });
        } catch (Exception e){
            e.printStackTrace();
            PhotobookLogger.error(e.toString());
        }
    }

    /**
     * Accepts a fetched account when its result field is true. It then merges the session key,
     * swaps the cache, reloads and saves the address book, persists the account and broadcasts
     * success.
     */
    public static void updateAccountInfo(JSONObject response){
        try {
            if (response != null && response.getBoolean(kResponseResult)) {
                String sessionInRes = null;
                if(response != null){
                    sessionInRes = response.optString(kKEY_SESSION_KEY);
                }

                if(TextUtils.isEmpty(sessionInRes) && !TextUtils.isEmpty(Account.getSessionKey())){
                    response.put(kKEY_SESSION_KEY, Account.getSessionKey());
                }
                json = response;
                getAddressBook().loadByJSONArray(json.optJSONArray("addresses"));
                getAddressBook().save();
                getAllAddresses();
                Account.saveAccountInfo(json);
                AppLogger.e("Account", "account info updated");
                broadcastResultOfUpdateAccountInfo(true);
                AorBTestHelper.sharedInstance().setUserAttributes();
            } else {
                // A false result with error 3 only shows the server message and sends no
                // broadcast. A null response, a missing result field or any other error ends in
                // the catch, which broadcasts false.
                if(response == null || response.getBoolean(kResponseResult)){
                    throw new Exception("Exception-getAccountInfo");
                }
                if(response.optInt("error") != 3){
                    throw new Exception("Exception-getAccountInfo");
                }
                if (response.optString(kResponseMessage) != null) {
                    ToastHelper.makeText(context, response.optString(kResponseMessage), Toast.LENGTH_SHORT).show();
                }

            }

        } catch (Exception e) {
            broadcastResultOfUpdateAccountInfo(false);
            e.printStackTrace();
            PhotobookLogger.error(e.toString());
        }
    }


    /**
     * Sends a local broadcast with action refresh_remain_count and the boolean extra
     * isGetAccountInfoSuccessfully. Lowering isDoingUpdate here ties the flag to the moment a
     * result is announced.
     */
    public static void broadcastResultOfUpdateAccountInfo(boolean success) {
        Account.isDoingUpdate = false;
        Intent intent = new Intent();
        intent.setAction("refresh_remain_count");
        intent.putExtra("isGetAccountInfoSuccessfully", success);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }


    /**
     * Delegates to DeveloperPreferences; the login paths rely on its listener to release their
     * caller's onSuccess.
     */
    public static void updatePriceTable(final IDeveloperPreferencesListener listener){
        DeveloperPreferences.update(listener);
    }

    /**
     * Baseline when signed out, when ab_test is absent, when the test is not listed, or when its
     * value is "A". For example, ab_test {"reward":"B"} makes isVariationBaseline(kABTestReward)
     * false, while any other test name stays true.
     */
    public static boolean isVariationBaseline(String test) {
        if(json != null){
            JSONObject abtest = json.optJSONObject(Account.kABTest);
            if (abtest != null) {
                return abtest.optString(test, "A").equals("A");
            }
        }
        return true;
    }

    /**
     * Copies the book's selected address into the cart; errors from a missing book or address are
     * reported.
     */
    public static void setPreSelectedAddress() {
        try {
            ShippingAddress shippingAddress = getAddressBook().getSelected();
            CartManager.getInstance().putShippingAddress(shippingAddress);
        } catch (Exception e) {
            PhotobookLogger.sendExceptionToGA(e);
        }
    }

    /**
     * Same rule as isVariationBaseline, applied to the given test name.
     */
    public static boolean isPopUpVariationBaseline(String test) {
        if (json != null) {
            JSONObject abtest = json.optJSONObject(Account.kABTest);
            if (abtest != null) {
                return abtest.optString(test, "A").equals("A");
            }
        }
        return true;
    }

    /**
     * Writes only when the id differs from the stored one, which saves a commit on repeat calls.
     */
    public static void setAutoLoginInstallId(String clientId){
        SharedPreferences settings = PurpleRainApp.getLastInstance().getSharedPreferences("pref_autologin", SP_READ_MODE);
        if(!clientId.equals(settings.getString("client_id", ""))){
            SharedPreferences.Editor editor = settings.edit();
            editor.putString("client_id", clientId);
            editor.commit();
        }
    }
    /**
     * Empty keys are ignored, so a response without a session cannot clear auto-login. The install
     * id, country and current language are saved with the key; the language is written only when
     * non-empty, so otherwise the older value stays.
     */
    public static void setAutoLoginSessionKey(String sessionKey){
        if(!TextUtils.isEmpty(sessionKey)){

            SharedPreferences.Editor editor = PurpleRainApp.getLastInstance().getSharedPreferences("pref_autologin", SP_READ_MODE).edit();
            editor.putString("autologin_sessionkey", sessionKey);
            editor.putString("client_id", Preference.getInstallID());
            editor.putString("country", RegionHelper.getCountry());
            if(!TextUtils.isEmpty(CountryManager.sharedManager().getCurrentLanguageName())) {
                editor.putString("launguage", CountryManager.sharedManager().getCurrentLanguageName());
            }
            editor.commit();
        }
    }

    /**
     * Each changed value is committed on its own. An empty language leaves the stored one in
     * place.
     */
    public static void setAutoLoginCountry(String country, String language) {
        SharedPreferences settings = PurpleRainApp.getLastInstance().getSharedPreferences("pref_autologin", SP_READ_MODE);
        if (!country.equals(settings.getString("country", ""))) {
            SharedPreferences.Editor editor = settings.edit();
            editor.putString("country", country);
            editor.commit();
        }

        if(!TextUtils.isEmpty(language)){
            if (!language.equals(settings.getString("launguage", ""))) {
                SharedPreferences.Editor editor = settings.edit();
                editor.putString("launguage", language);
                editor.commit();
            }
        }
    }

    /**
     * Removes only the session key; the install id, country and language stay for the next
     * sign-in.
     */
    public static void removeAutoLoginSessionKey(){
        SharedPreferences.Editor editor = PurpleRainApp.getLastInstance().getSharedPreferences("pref_autologin", SP_READ_MODE).edit();
        editor.remove("autologin_sessionkey");
        editor.commit();
    }
    
    public static boolean isValidPassword(String pwd){
        return true;
    }

}
