/*
 * Holds app settings fetched from the server's developer-preferences response and hands them out
 * through static getters. update(listener) requests the response. The private update(JSONObject)
 * then parses it into static fields, PreferenceStore entries and the "DevelopPreference"
 * SharedPreferences file, and also starts image caching, builds price tables and may show an
 * in-app message dialog. Getters read either a static field, which stays null until a parse
 * reaches it, or a persisted value with a hard-coded default, so many of them work before any
 * update. isReady() tells callers whether the tables that pricing and shipping need are loaded for
 * the current region.
 */
package com.zalrolix.wrenda.info;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.support.v7.app.AlertDialog;
import android.text.InputFilter;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.alnoro.freeprints.remoteconfig.RemoteConfig;
import com.alnoro.wrenda.commonlibrary.tools.AesCrypto;
import com.alnoro.wrenda.commonlibrary.tools.DeviceUtils;
import com.zalrolix.fpin.R;
import com.zalrolix.wrenda.FBYActivity;
import com.zalrolix.wrenda.PurpleRainApp;
import com.zalrolix.wrenda.RegionHelper;
import com.zalrolix.wrenda.helper.DimensionHelper;
import com.zalrolix.wrenda.helper.ResourceHelper;
import com.zalrolix.wrenda.helper.SmartyStreetsAPIHelper;
import com.zalrolix.wrenda.helper.TrackerHelper;
import com.zalrolix.wrenda.mode.FontManager;
import com.zalrolix.wrenda.mode.PBCart;
import com.zalrolix.wrenda.mode.PhotoBook;
import com.zalrolix.wrenda.tools.AppLogger;
import com.zalrolix.wrenda.tools.PreferenceStore;
import com.zalrolix.wrenda.tools.WrendaCommonUtils;
import com.zalrolix.wrenda.utilities.networking.PhotoBookAPI;
import com.zalrolix.wrenda.workflow.pages.MenuBar.BackgroundSpec;
import com.zalrolix.wrenda.workflow.pages.MenuBar.ColorBackground;
import com.zalrolix.wrenda.workflow.pages.MenuBar.PatternBackground;
import com.zalrolix.wrenda.workflow.pages.MenuBar.Theme;
import com.zalrolix.wrenda.workflow.pages.upsell.UpsellManager;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.SortedMap;
import java.util.TreeMap;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

import io.branch.referral.Branch;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DeveloperPreferences {

	/**
	 * In-memory copy of the "country_list" object from the last parse that had it; getCountryList
	 * prefers the persisted string and falls back to this field.
	 */
	private static JSONObject counrtyList = null;

    /**
     * Set true only when a parse of the response reaches its last step without throwing; isReady()
     * reads it only for the India region.
     */
    private static boolean isReady = false;
	/**
	 * Base upload URLs from "upload_local_url" and "upload_remote_url"; each keeps its previous
	 * value when a later response lacks the key.
	 */
	private static String localPhotoUploadLink;
	private static String remotePhotoUploadLink;

	private static final String TAG = "DeveloperPreferences";
	public static boolean SWITCH_ENABLE_LIVE_CHAT;
	public static boolean FP_SWITCH_ENABLE_LIVE_CHAT;
	public static boolean PB_SWITCH_ENABLE_LIVE_CHAT;
	public static boolean SWITCH_ENABLE_PRODUCT_INFO;
	/**
	 * Both lists are reassigned on every parse through optJSONArray, so they become null when a
	 * later response omits the key, unlike the password fields, which keep their old value.
	 */
	private static JSONArray cancelReasons = null, indiaPBCancelReasons = null;
	private static String passwordRequirementErrMsg = null;
	/**
	 * Filled from "foilburstpng"; null before the first parse and "" after a parse whose response
	 * lacks the key.
	 */
	private static String sFoilBurstPng = null;
	/**
	 * Both upgrade icon values come from the "hardcover_upgrade_icon" object and change only when
	 * that key is present.
	 */
	private static String sHardCoverUpgrade_Only10 = null;
	private static String sHardCoverUpgrade_10Off = null;

	public static String getFoilBurstPng() {
		return sFoilBurstPng;
	}

	public static String getHardCoverUpgrade_Only10() {
		return sHardCoverUpgrade_Only10;
	}

	public static String getHardCoverUpgrade_10Off() {
		return sHardCoverUpgrade_10Off;
	}

	public static JSONArray getCancelReasons() {
		return cancelReasons;
	}

	public static JSONArray getIndiaPBCancelReasons() { return indiaPBCancelReasons; }
	
	public static String getPasswordRequirementErrMsg() {
		return passwordRequirementErrMsg;
	}

	public static String kAccountStates = "states";
	private static JSONObject states = null;

	/**
	 * Each constant selects one server key in getAddressFieldLimit: FieldAddr1 maps to "addr1",
	 * FieldCity to "city", FieldZip to "zip", and so on.
	 */
	public enum FBYAddressFieldType {
		FieldAddr1, FieldAddr2, FieldAddr3, FieldAddr4, FieldCity, FieldZip,
	};

	/**
	 * Each constant selects one end of a "min-max" range string in getShippingDay, or the single
	 * extra-day value for FBYShippingDayElvExtraDay.
	 */
	public enum FBYShippingDayType {
		FBYShippingDayStdMin, FBYShippingDayStdMax, FBYShippingDayExpMin, FBYShippingDayExpMax, FBYShippingDayElvStdMin, FBYShippingDayElvStdMax, FBYShippingDayElvExpMin, FBYShippingDayElvExpMax,
		FBYShippingDayElvExtraDay, FBYShippingDayOvnMin, FBYShippingDayOvnMax, FBYShippingDayElvOvnMin, FBYShippingDayElvOvnMax,
	};

	public static JSONObject getStates() {
		return states;
	}

	public static JSONArray getPasswordRequirement() {
		return passwordRequirement;
	}

	/**
	 * A stored base value B yields "B/api/". A base that is empty or was never set yields "", so
	 * callers can test for emptiness instead of getting "/api/" on its own.
	 */
	public static String getLocalPhotoUploadLink(){
		if(TextUtils.isEmpty(localPhotoUploadLink)){
			return "";
		}
		return localPhotoUploadLink + "/api/";
	}

	public static String getRemotePhotoUploadLink(){
		if(TextUtils.isEmpty(remotePhotoUploadLink)){
			return "";
		}
		return remotePhotoUploadLink + "/api/";
	}

	// preload the images listed in preLoadList
	public static void cachePreLoadList() {
		// Skips the preload when siteGetProducts has not yet supplied a list for this device's
		// aspect key, or when the list is empty.
		if (preLoadList != null && preLoadList.length() > 0 ) {
			ResourceHelper.getInstance().initPicMap(preLoadList);
		}
	}

	/**
	 * Builds a PriceTableEntry from the object named tablename inside mdic, holding one set of
	 * entries per product code from PhotoBook.PRODUCT_CODES that the table contains. It returns
	 * null when mdic is null. Any missing required field (the table itself, extraPagePrice,
	 * caption, the items array or an item's min, max or price) throws, the exception is caught and
	 * pte stays null, so callers get either a complete entry or null, never a partial one.
	 */
	public static PriceTableEntry getPriceTable(String tablename, JSONObject mdic) {

		if (mdic != null) {

			PriceTableEntry pte = null;

			try {



				HashMap<String, Float> epp = new HashMap<String, Float>();
				HashMap<String, String> captionMap = new HashMap<String, String>();
				HashMap<String, ArrayList<PrintPriceEntry>> ppt = new HashMap<String, ArrayList<PrintPriceEntry>>();
				HashMap<String, Boolean> advertiseMap = new HashMap<String, Boolean>();
				HashMap<String, String> advertiseIconMap = new HashMap<String, String>();
				HashMap<String, String> advertiseUrl = new HashMap<String, String>();


				JSONObject pricetableJsonObject = mdic
						.getJSONObject(tablename);

				// Iterates the known product codes rather than the JSON keys, so entries for
				// unknown products in the table are ignored and absent products are simply
				// skipped.
				for (String key : PhotoBook.PRODUCT_CODES) {
					if (pricetableJsonObject.has(key)) {

						JSONObject priceTableBookEntry = pricetableJsonObject
								.getJSONObject(key);

						epp.put(key, (float) priceTableBookEntry.getDouble("extraPagePrice"));
						captionMap.put(key, priceTableBookEntry.getString("caption"));
						// The three advertise fields are optional: a missing one gives false or ""
						// instead of failing the whole table.
						advertiseMap.put(key, priceTableBookEntry.optBoolean("advertise"));
						advertiseIconMap.put(key, priceTableBookEntry.optString("advertise_icon"));
						advertiseUrl.put(key, priceTableBookEntry.optString("advertise_url"));

						ArrayList<PrintPriceEntry> ppea = new ArrayList<PrintPriceEntry>();
						JSONArray items = priceTableBookEntry.getJSONArray(Price.kItems);
						// Each item becomes one PrintPriceEntry, in JSON order; a product with two
						// items gets a two-element list.
						for (int j = 0; j < items.length(); j++) {

							JSONObject mdiPPO = items.getJSONObject(j);
							PrintPriceEntry ppe = new PrintPriceEntry();
							ppea.add(ppe);

							ppe.min = mdiPPO.getInt(Price.kEntryMin);
							ppe.max = mdiPPO.getInt(Price.kEntryMax);
							// The free value is read from the product entry, not from the item, so
							// every tier of one product carries the same free count.
							ppe.free = priceTableBookEntry.getInt(Price.kEntryFree);
							ppe.price = (float) (mdiPPO.getDouble(Price.kEntryPrice));
						}
						ppt.put(key, ppea);
					}
				}

				// Reached only after every product has parsed; an exception above skips this and
				// the method returns null.
				pte = new PriceTableEntry();
				pte.extraPagePrice = epp;
				pte.captionMap = captionMap;
				pte.priceTable = ppt;
				pte.advertiseTable = advertiseMap;
				pte.advertiseIconTable = advertiseIconMap;
				pte.advertiseUrlTable = advertiseUrl;

			} catch (Exception e) {
			    e.printStackTrace();
			}
			return pte;
		}
		return null;
	}

	/**
	 * Defaults to 2 until a response carries "LocalUploadNum"; the server value is persisted by
	 * setLocalUploadNumber during a parse.
	 */
	public static int getLocalUploadNumber() {
		return PreferenceStore.instance().getInt(kPreKeyLocalUploadNum, 2);
	}

	public static String getOrderNotificationMessage() {
		return PurpleRainApp.getLastInstance().getString(
				R.string.LOCAL_NOTIFICATION_24HOURS_MESSAGE);
	}

	public static String getOrderNotificationTitle() {
		return PurpleRainApp.getLastInstance().getString(
				R.string.LOCAL_NOTIFICATION_24HOURS_TITLE);
	}

	/**
	 * Defaults to 10 until a response carries "ServerUploadNum".
	 */
	public static int getServerUploadNumber() {
		return PreferenceStore.instance().getInt(kPreKeyServerUploadNum, 10);
	}

	public static void setLocalUploadNumber(int number) {
		PreferenceStore.instance().putInt(kPreKeyLocalUploadNum, number);
	}

	public static void setServerUploadNumber(int number) {
		PreferenceStore.instance().putInt(kPreKeyServerUploadNum, number);
	}

	public static boolean getTogglePromoCode() {
		return PreferenceStore.instance().getBoolean(kTogglePromoCode, false);
	}

	/**
	 * The server sends an int and only exactly 1 enables the flag; for example 0 or 2 both store
	 * false.
	 */
	public static void setTogglePromoCode(int enabled) {
		PreferenceStore.instance().putBoolean(kTogglePromoCode, enabled == 1);
	}

	public static boolean getToggleSsBusinessAddress() {
		return PreferenceStore.instance().getBoolean(kToggleSSBusinessAddress, false);
	}

	public static void setToggleSsBusinessAddress(boolean enabled) {
		PreferenceStore.instance().putBoolean(kToggleSSBusinessAddress, enabled);
	}

	public static String passwordDebug;
	private static JSONArray passwordRequirement = null;
	/**
	 * Minimum password length, 4 until a response with "passwordRequirementMin" replaces it; a
	 * non-numeric value there becomes 0 through optInt.
	 */
	public static int passwordRequirementMin = 4;


    public static int live_chat_session_timeout = 300;
	/**
	 * Filled by the siteGetProducts callback at the end of a parse, with the array matching this
	 * device's aspect key; read by cachePreLoadList.
	 */
	public static JSONArray preLoadList = null;

	private static JSONObject inviteAndEarnRule = null;

	/**
	 * Returns the server limit for the field, or -1 when no address limits were ever parsed or the
	 * field's key is missing. A missing key makes the map return null, unboxing it throws, and the
	 * catch turns that into -1. Example: addressLimits {"addr1":"35"} gives 35 for FieldAddr1 and
	 * -1 for FieldCity.
	 */
	public static int getAddressFieldLimit(FBYAddressFieldType fieldType) {
		if (tblAddressFieldLimits == null)
			return -1;

		try {
			switch (fieldType) {
			case FieldAddr1:
				return tblAddressFieldLimits.get(vAddr1);
			case FieldAddr2:
				return tblAddressFieldLimits.get(vAddr2);
			case FieldAddr3:
				return tblAddressFieldLimits.get(vAddr3);
			case FieldAddr4:
				return tblAddressFieldLimits.get(vAddr4);
			case FieldCity:
				return tblAddressFieldLimits.get(vCity);
			case FieldZip:
				return tblAddressFieldLimits.get(vZip);
			}

		} catch (Exception e) {
			return -1;
		}
		return -1;
	}

	/**
	 * setFilters replaces every filter already on the field with the single length filter; when
	 * the limit is -1 the existing filters are left untouched.
	 */
	public static void setAddressFieldLimit(EditText et, FBYAddressFieldType fieldType) {

		if (et == null)
			return;

		try {
			InputFilter[] filterArray = null;
			int i = getAddressFieldLimit(fieldType);
			// A limit of 0 passes this check and installs a filter that accepts no characters.
			if (i >= 0) {
				filterArray = new InputFilter[1];
				filterArray[0] = new InputFilter.LengthFilter(i);
			}
			if (filterArray != null) {
				et.setFilters(filterArray);
			}
		} catch (Exception e) {
		}
	}

	static HashSet<IDeveloperPreferencesListener> listeners=null;

	/**
	 * Requests the preferences and, on success, parses them first. In the India region the same
	 * response is also fed to RemoteConfig, and the listener is handed to
	 * RemoteConfig.updatePriceTable instead of being called here; in other regions it is called at
	 * once. On failure the listener is still called, so dataReadyNow only means the request
	 * finished; callers should check isReady() to know whether data actually loaded.
	 */
	public static void update(final IDeveloperPreferencesListener the_listener) {
	    PhotoBookAPI.getsInstance().developerPreferences(new PhotoBookAPI.APICallBack() {
			@Override
			public void onSuccess(JSONObject jsonObject) {
				update(jsonObject);

				if (RegionHelper.isIN()) {
					RemoteConfig.update(jsonObject);

					RemoteConfig.updatePriceTable(the_listener);
				} else {
					if (the_listener != null) {
						the_listener.dataReadyNow();
					}
				}
			}

			@Override
			public void onFailed(JSONObject errorObj) {
				if (the_listener != null) {
					the_listener.dataReadyNow();
				}
			}
		});
	}

	/**
	 * Returns the "invite_earn" value when isInvite is true and the "reward" value otherwise, both
	 * read from the "invite_link_rule" object of the last parse. A missing object, a missing key
	 * or a JSON error all fall back to the region's default link.
	 */
	public static String getInviteAndEarnRule(boolean isInvite) {
		if (inviteAndEarnRule == null) {
			return getDefaultShareLink();
		}

		if (isInvite && inviteAndEarnRule.has("invite_earn")) {
			try {
				return inviteAndEarnRule.getString("invite_earn");
			} catch (JSONException e) {
				e.printStackTrace();
				return getDefaultShareLink();
			}
		} else if (!isInvite && inviteAndEarnRule.has("reward")) {
			try {
				return inviteAndEarnRule.getString("reward");
			} catch (JSONException e) {
				e.printStackTrace();
				return getDefaultShareLink();
			}
		} else {
			return getDefaultShareLink();
		}
	}

	/**
	 * The first matching region wins. For BE the app language picks the variant, with the plain BE
	 * link when the language is neither NL nor FR; any region not listed returns "".
	 */
	private static String getDefaultShareLink() {
		if (RegionHelper.isIN()) {
			return "http://invite-in.example/share";
		} else if (RegionHelper.isDE()){
			return "http://invite-de.example/share";
		} else if (RegionHelper.isES()){
			return "http://invite-es.example/share";
		} else if (RegionHelper.isFR()){
			return "http://invite-fr.example/share";
		} else if (RegionHelper.isIE()){
			return "http://invite-ie.example/share";
		} else if (RegionHelper.isIT()) {
			return "http://invite-it.example/share";
		} else if (RegionHelper.isNL()) {
			return "http://invite-nl.example/share";
		} else if (RegionHelper.isBE()) {
			if (RegionHelper.isLaunguageNL()) {
				return "https://invite-nl.example/share";
			} else if (RegionHelper.isLaunguageFR()) {
				return "https://invite-nl.example/share_fr";
			}
			return "http://invite-be.example/share";
		} else if (RegionHelper.isUK()) {
			return "http://invite-uk.example/share";
		} else if (RegionHelper.isUS()) {
			return "http://invite-us.example/share";
		}
		return "";
	}

	/**
	 * Parses one preferences response into static state and persisted settings, in order. Required
	 * keys (MinimalVersion, shippingEstimate, blockZips and the price table) are read with getters
	 * that throw; a throw jumps to the root catch, so every later step is skipped and isReady
	 * stays unchanged. Optional sections use has() or opt*() and keep the previous value when
	 * absent, except where a step below notes that it resets.
	 */
	private static void update(JSONObject resultObj) {
		if(resultObj!=null) {
			// Saved before any parsing so the price tables built later from lastRequestJsonObject,
			// and getLastRequestJsonObject callers, see this response even if a later step throws.
			lastRequestJsonObject = resultObj;
			// only the keys are logged, the values hold credentials
			AppLogger.info("DeveloperPreference", String.valueOf(resultObj.names()));
			try {
                // These four switches reset to false on every parse when their key is missing.
                SWITCH_ENABLE_LIVE_CHAT = WrendaCommonUtils.optBoolean(resultObj, kSwitchEnableLivechat, false);
                FP_SWITCH_ENABLE_LIVE_CHAT = WrendaCommonUtils.optBoolean(resultObj, kFPSwitchEnableLiveChat, false);
                PB_SWITCH_ENABLE_LIVE_CHAT = WrendaCommonUtils.optBoolean(resultObj, kPBSwitchEnableLiveChat, false);
				SWITCH_ENABLE_PRODUCT_INFO = WrendaCommonUtils.optBoolean(resultObj, kSwitchEnableProductInfo, false);

                cancelReasons = resultObj.optJSONArray("list_cancel_reason");
                indiaPBCancelReasons = resultObj.optJSONArray("list_cancel_reason_pb");

                // The three password fields keep their previous value when a response omits the
                // key.
                if (resultObj.has("passwordRequirement")) {
                    passwordRequirement = resultObj.optJSONArray("passwordRequirement");
                }

                if (resultObj.has("passwordRequirementErrMsg")) {
                    passwordRequirementErrMsg = resultObj.optString("passwordRequirementErrMsg");
                }

				if (resultObj.has("passwordRequirementMin")) {
					passwordRequirementMin = resultObj.optInt("passwordRequirementMin");
				}

				// When twapi, twsec and twkey are all present, twapi and twsec are each decrypted
				// with twkey through AesCrypto. Each failing decryption is reported to Firebase by
				// exception name and leaves its value null. An empty or null result then falls
				// back to the plain "_txt" field of the response. Only non-empty results are
				// persisted, so an earlier stored value survives a response where both sources are
				// empty. getTwitterAappKey and getTwitterAppSecret read the stored values.
				String twApp = null, twSec = null, twKey = null, strKey = null, strDesKey = null;
				if (resultObj.has(kTwapi) && resultObj.has(kTwsec) && resultObj.has(kTwkey)) {
					strKey = resultObj.optString(kTwapi);
					strDesKey = resultObj.optString(kTwsec);
					twKey = resultObj.optString(kTwkey);

					try {
						twApp = AesCrypto.AESDecrypt(strKey, twKey);
					} catch (InvalidKeyException e) {
						TrackerHelper.sendExceptionToFirebase("InvalidKeyException", true);
						e.printStackTrace();
					} catch (IllegalBlockSizeException e) {
						TrackerHelper.sendExceptionToFirebase("IllegalBlockSizeException", true);
						e.printStackTrace();
					} catch (BadPaddingException e) {
						TrackerHelper.sendExceptionToFirebase("BadPaddingException", true);
						e.printStackTrace();
					} catch (InvalidAlgorithmParameterException e) {
						TrackerHelper.sendExceptionToFirebase("InvalidAlgorithmParameterException", true);
						e.printStackTrace();
					} catch (NoSuchPaddingException e) {
						TrackerHelper.sendExceptionToFirebase("NoSuchPaddingException", true);
						e.printStackTrace();
					} catch (NoSuchAlgorithmException e) {
						TrackerHelper.sendExceptionToFirebase("NoSuchAlgorithmException", true);
						e.printStackTrace();
					}
					// This decryption is independent of the first one, so one value can succeed
					// while the other falls back to its plain field.
					try {
						twSec = AesCrypto.AESDecrypt(strDesKey, twKey);
					} catch (InvalidKeyException e) {
						TrackerHelper.sendExceptionToFirebase("InvalidKeyException", true);
						e.printStackTrace();
					} catch (IllegalBlockSizeException e) {
						TrackerHelper.sendExceptionToFirebase("IllegalBlockSizeException", true);
						e.printStackTrace();
					} catch (BadPaddingException e) {
						TrackerHelper.sendExceptionToFirebase("BadPaddingException", true);
						e.printStackTrace();
					} catch (InvalidAlgorithmParameterException e) {
						TrackerHelper.sendExceptionToFirebase("InvalidAlgorithmParameterException", true);
						e.printStackTrace();
					} catch (NoSuchPaddingException e) {
						TrackerHelper.sendExceptionToFirebase("NoSuchPaddingException", true);
						e.printStackTrace();
					} catch (NoSuchAlgorithmException e) {
						TrackerHelper.sendExceptionToFirebase("NoSuchAlgorithmException", true);
						e.printStackTrace();
					}

					if (TextUtils.isEmpty(twApp)) {
						twApp = resultObj.optString(kTwapiTxt);
					}

					if (TextUtils.isEmpty(twSec)) {
						twSec = resultObj.optString(kTwsecTxt);
					}

					if (!TextUtils.isEmpty(twApp)) {
						PreferenceStore.instance().putString(kTwapiTxt, twApp);
					}

					if (!TextUtils.isEmpty(twSec)) {
						PreferenceStore.instance().putString(kTwsecTxt, twSec);
					}
				}

                // Each client disable flag is reset to false when its key is absent, so the server
                // must send true in every response to keep the feature off.
                if (resultObj.has(kClientFirebaseDisable)) {
                    setClientFirebaseDisable(WrendaCommonUtils.optBoolean(resultObj,
                            kClientFirebaseDisable, false));
                } else {
                    setClientFirebaseDisable(false);
                }

				if (resultObj.has(kClientBranchDisable)) {
					setClientBranchDisable(WrendaCommonUtils.optBoolean(resultObj, kClientBranchDisable, false));
				} else {
					setClientBranchDisable(false);
				}

				if (resultObj.has(kClientTuneDisable)) {
					setClientTuneDisable(WrendaCommonUtils.optBoolean(resultObj, kClientTuneDisable, false));
				} else {
					setClientTuneDisable(false);
				}

				// Always written, so a missing key turns the business address toggle off.
				setToggleSsBusinessAddress(WrendaCommonUtils.optBoolean(resultObj, kToggleSSBusinessAddress, false));


                // The email check switch follows the same rule: absent means false.
                if (resultObj.has(kEmailCheckSwitch)) {
					setToggleEmailCheck(WrendaCommonUtils.optBoolean(resultObj, kEmailCheckSwitch, false));
                } else {
					setToggleEmailCheck(false);
				}

				// Keeps the previous timeout, 300 by default, when the response has no value.
				if (resultObj.has("live_chat_session_timeout")) {
					live_chat_session_timeout = resultObj.optInt("live_chat_session_timeout");
				}

				// Assigned to the class field near the end of the parse, and only if no step in
				// between throws.
				HashMap<String, SortedMap<Integer, Float>> tblShipping = new HashMap<String, SortedMap<Integer, Float>>();
				// Required: getString throws when MinimalVersion is missing, and every step after
				// this one is skipped.
				ClientVersionManager.setSupportedMininumVersion(resultObj.getString(kMinimalVersion));

				// Written on every parse, so a missing key turns the drawer link off; the link
				// itself is stored only when present.
				PreferenceStore.instance().putBoolean(kShowPtlinkInDrawer, WrendaCommonUtils.optBoolean(resultObj, kShowPtlinkInDrawer, false));

				if (resultObj.has(kPtlink)) {
					PreferenceStore.instance().putString(kPtlink, resultObj.optString(kPtlink));
				}
				if (resultObj.has(kPreKeyLocalUploadNum)) {
					setLocalUploadNumber(resultObj.getInt(kPreKeyLocalUploadNum));
				}
				if (resultObj.has(kPreKeyServerUploadNum)) {
					setServerUploadNumber(resultObj.getInt(kPreKeyServerUploadNum));
				}
				if (resultObj.has(kTogglePromoCode)) {
					// optInt yields 0 for a non-numeric value, which setTogglePromoCode stores as
					// false.
					setTogglePromoCode(resultObj.optInt(kTogglePromoCode, 0));
				}

				if (resultObj.has(kWrendaSpecific)) {
					JSONObject wrendaSpecificObject = resultObj.getJSONObject(kWrendaSpecific);

					// When background_info is present, each of the four objects is reassigned even
					// if absent, so a missing one becomes null and its getter later reloads the
					// copy persisted by an earlier parse.
					if (wrendaSpecificObject.optJSONObject(kBackGroundInfo) != null) {
						JSONObject backgroundInfo = wrendaSpecificObject.optJSONObject(kBackGroundInfo);
						bookColors = backgroundInfo.optJSONObject("colors");
						bookPatterns = backgroundInfo.optJSONObject("patterns");
						bookThemes = backgroundInfo.optJSONObject("themes");
						menuList = backgroundInfo.optJSONObject("menu_list");

						if (bookColors != null) {
							saveToSP(kSPBookColors, bookColors.toString());
						}

						if (bookPatterns != null) {
							saveToSP(kSPBookPatterns, bookPatterns.toString());
							// Starts a download and cache for up to four images per pattern (icon,
							// pattern file, cover file and back file), skipping empty URLs and
							// entries that are not objects.
							Iterator<String> iter = bookPatterns.keys();
							while (iter.hasNext()) {
								String key = iter.next();
								JSONObject value = bookPatterns.optJSONObject(key);
								if (value != null) {
									if (!TextUtils.isEmpty(value.optString(kCP_icon))) {
										ResourceHelper.getInstance().downloadAndCacheImageWithUIL(value.optString(kCP_icon));
									}
									if (!TextUtils.isEmpty(value.optString(kCP_patternFile))) {
										ResourceHelper.getInstance().downloadAndCacheImageWithUIL(value.optString(kCP_patternFile));
									}
									if (!TextUtils.isEmpty(value.optString("patternCoverFile"))) {
										ResourceHelper.getInstance().downloadAndCacheImageWithUIL(value.optString("patternCoverFile"));
									}
									if (!TextUtils.isEmpty(value.optString("patternBackFile"))) {
										ResourceHelper.getInstance().downloadAndCacheImageWithUIL(value.optString("patternBackFile"));
									}
								}
							}
						}

						if (bookThemes != null) {
							saveToSP(kSPBookThemes, bookThemes.toString());
							// Themes only pre-cache their icon image.
							Iterator<String> iter = bookThemes.keys();
							while (iter.hasNext()) {
								String key = iter.next();
								JSONObject value = bookThemes.optJSONObject(key);
								if (value != null && !TextUtils.isEmpty(value.optString(kCP_icon))) {
									ResourceHelper.getInstance().downloadAndCacheImageWithUIL(value.optString(kCP_icon));
								}
							}
						}

						if (menuList != null) {
							saveToSP(kSPMenuList, menuList.toString());
						}
					}

					if (wrendaSpecificObject.has(kHideExpressShipping)) {
						setExpressShippingOption(wrendaSpecificObject.optBoolean(kHideExpressShipping));
					}
					if (wrendaSpecificObject.has(kBookCoverColors)) {
						setCaptionColorsForNoPngCover(wrendaSpecificObject.getJSONArray(kBookCoverColors));
					}

					// set min/max pages
					if (wrendaSpecificObject.has(kBookMaxPages)) {
						// getInt throws on a non-integer value, sending the parse to the root
						// catch and skipping the rest of the response.
						int value = wrendaSpecificObject.getInt(kBookMaxPages);
						PreferenceStore.instance().putInt(kBookMaxPages, value);
					}
					if (wrendaSpecificObject.has(kBookMinPages)) {
						int value = wrendaSpecificObject.getInt(kBookMinPages);
						PreferenceStore.instance().putInt(kBookMinPages, value);
					}
					if (wrendaSpecificObject.has(kBookMaxPhotos)) {
						int value = wrendaSpecificObject.getInt(kBookMaxPhotos);
						PreferenceStore.instance().putInt(kBookMaxPhotos, value);
					}
					if (wrendaSpecificObject.has(kBookPPILocal)) {
						int value = wrendaSpecificObject.getInt(kBookPPILocal);
						PreferenceStore.instance().putInt(kBookPPILocal, value);
					}
					if (wrendaSpecificObject.has(kBookPPIOnline)) {
						int value = wrendaSpecificObject.getInt(kBookPPIOnline);
						PreferenceStore.instance().putInt(kBookPPIOnline, value);
					}
					// Loads dimensions from the response when present; otherwise
					// DimensionHelper.getLatestDimension is called.
					if (wrendaSpecificObject.has(kBookDimensions)) {
						JSONObject jobjDimensions = wrendaSpecificObject.optJSONObject(kBookDimensions);
						DimensionHelper.getInstance().load(jobjDimensions);
					} else {
						DimensionHelper.getInstance().getLatestDimension();
					}
				}

				// Required object. A fresh map replaces the old one and each value is stored as a
				// string; for example {"std":"3-5"} stores "std" mapped to "3-5", which
				// getShippingDay later splits.
				JSONObject shippingJsonData = resultObj.getJSONObject(kFBYShippingEstimate);
				tblShippingEstimate = new HashMap<String, String>();
				JSONArray shippingEstimateJsonArray = shippingJsonData.names();
				for (int i = 0; i < shippingEstimateJsonArray.length(); i++) {
					String key = (String) shippingEstimateJsonArray.get(i);
					String value = shippingJsonData.getString(key);
					tblShippingEstimate.put(key, value);
				}


				// Values go through Integer.decode, so "35" and "0x23" both store 35. A bad value
				// is reported with code "1" and skipped while the other keys are kept. The table
				// is replaced only when the object is non-empty; otherwise the previous limits
				// remain in force.
				if (resultObj.has(kAddressLimit)) {
					try {
						JSONObject addressLimitObj = resultObj.getJSONObject(kAddressLimit);
						if (addressLimitObj != null && addressLimitObj.length() > 0) {
							tblAddressFieldLimits = new HashMap<String, Integer>();
							JSONArray addressLimitKeys = addressLimitObj.names();

							for (int i = 0; i < addressLimitKeys.length(); i++) {
								try {
									String key = (String) addressLimitKeys.get(i);
									Integer value = Integer.decode(addressLimitObj
											.getString(key));
									tblAddressFieldLimits.put(key, value);
								} catch (Exception e) {
									e.printStackTrace();
									sendExceptionToGA(e, "1");
								}
							}
						}
					} catch (Exception e) {
						e.printStackTrace();
						sendExceptionToGA(e, "2");
					}
				}

				// Required array; a missing key throws and skips the remaining steps.
				JSONArray zipJsonArray = resultObj.getJSONArray(kFBYWebBlockZips);
				tblBlockZips = new ArrayList<String>();
				for (int i = 0; i < zipJsonArray.length(); i++) {
					String value = zipJsonArray.getString(i);
					tblBlockZips.add(value);
				}

				// COUNTRY_LIST equals "country_list", so the check and the read use the same key.
				// A value that is not an object gives null, toString throws, the silent catch
				// swallows it, and the persisted list stays unchanged while the field becomes
				// null.
				if (resultObj.has(COUNTRY_LIST)) {
					try {
						counrtyList = resultObj.optJSONObject("country_list");
						PreferenceStore.instance().putString(COUNTRY_LIST, counrtyList.toString());
					} catch (Exception e) {

					}
				}

				// Optional; the previous list is kept when the key is absent.
				JSONArray addressJsonArray = resultObj.optJSONArray(kFBYWebBlockAddresses);
				if (addressJsonArray != null) {
					tblBlockAddresses = new ArrayList<JSONObject>();
					for (int i = 0; i < addressJsonArray.length(); i++) {
						JSONObject value = addressJsonArray.getJSONObject(i);
						tblBlockAddresses.add(value);
					}
				}

				// get payment methods
				if (resultObj.has(KFBYPaymentMethods)) {
					// Methods are stored lowercased. A key that is present but not an array yields
					// an empty list instead of keeping the old one.
					JSONArray payArray = resultObj.optJSONArray(KFBYPaymentMethods);
					tblPaymentMethods = new ArrayList<String>();
					for (int i = 0; payArray != null && i < payArray.length(); i++) {
						String value = payArray.getString(i);
						value = value.toLowerCase();
						tblPaymentMethods.add(value);
					}
				}

				// The SKU map is updated from this response here and updated again from the
				// siteGetProducts reply below.
				if (resultObj.has(kAccountProducts)) {
					try {
						JSONObject productsOjb = resultObj.getJSONObject(kAccountProducts);
						UpsellManager.getInstance().updateSKUMap(productsOjb);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
                if (resultObj.has("pb_autocomplete_on")) {
                    resultObj.optInt("pb_autocomplete_on");
                }

                // get cc luhn enabled flag
                if (resultObj.has(kCcLuhnTestEnabled)) {
                    // Written only when present, so an earlier persisted value survives responses
                    // that omit the key.
                    PreferenceStore.instance().putBoolean(kCcLuhnTestEnabled, WrendaCommonUtils.optBoolean(resultObj, kCcLuhnTestEnabled, false));
                }

				if (resultObj.has(kShowRateDays)) {
					// A non-numeric value falls back to 14 days.
					int days = resultObj.optInt(kShowRateDays, 14);
					PreferenceStore.instance().putInt(kShowRateDays, days);
				}

				if (resultObj.has("address_validation_action")) {
					SmartyStreetsAPIHelper.getsInstance().updateAddressValidationMap(resultObj.optJSONObject("address_validation_action"));
				}

				// Both SmartyStreets flags are written on every parse and default to true when
				// their key is missing.
				PreferenceStore.instance().putBoolean(kWriteSmartystreetsLog,
						WrendaCommonUtils.optBoolean(resultObj, kWriteSmartystreetsLog, true));
				PreferenceStore.instance().putBoolean(kEnableSmartystreets,
						WrendaCommonUtils.optBoolean(resultObj, kEnableSmartystreets, true));

				HashMap<String, String> captionMap = new HashMap<String, String>();
				String[] products = PhotoBook.PRODUCT_CODES;
				// Required: a response without the price table object throws here and skips the
				// rest of the parse.
				JSONObject pricetableJsonObject = resultObj.getJSONObject(Price.kPriceTable);
				for (int i = 0; i < products.length; i++) {
					String key = products[i];
					if (pricetableJsonObject.has(key)) {
						JSONObject priceTableBookEntry = pricetableJsonObject.getJSONObject(key);
						if (priceTableBookEntry.opt(Price.kEntryCaption) != null) {
							String caption = priceTableBookEntry.getString(Price.kEntryCaption);
							captionMap.put(key, caption);
						}
					}
				}
				if (resultObj.has("address_validation_dpv")) {
					SmartyStreetsAPIHelper.getsInstance().updateAddressValidationDpvMap(resultObj.optJSONObject("address_validation_dpv"));
				}

				if (resultObj.has(kHardCoverUpgradeIconUrls)) {
					try {
						JSONObject upgradeIconUrlsJsonObject = resultObj.getJSONObject(kHardCoverUpgradeIconUrls);
						sHardCoverUpgrade_Only10 = upgradeIconUrlsJsonObject.optString("ONLY10");
						sHardCoverUpgrade_10Off = upgradeIconUrlsJsonObject.optString("10OFF");
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				// optString returns "" for a missing key, so the preload below is skipped for that
				// case.
				sFoilBurstPng = resultObj.optString(kFoilBurst);
				if (!TextUtils.isEmpty(sFoilBurstPng)) {
					preLoadBurst(sFoilBurstPng);
				}

				//get upload path
                if (resultObj.has("upload_local_url")) {
                    localPhotoUploadLink = resultObj.optString("upload_local_url");
                }
                if (resultObj.has("upload_remote_url")) {
                    remotePhotoUploadLink = resultObj.optString("upload_remote_url");
                }

				// save the shipping table to class scope
				DeveloperPreferences.tblShipping = tblShipping;

				// Outside India the three price tables are rebuilt from the saved response; in
				// India prices come through RemoteConfig instead. Any table that fails to parse
				// becomes null, which keeps isReady() false.
				if (!RegionHelper.isIN()) {
					Price.tblBasicPrice = getPriceTable( Price.kPriceTable,lastRequestJsonObject );
					Price.tblBasicPriceFree = getPriceTable( Price.kPriceTableFree,lastRequestJsonObject);
					Price.tblBasicPriceNoFree = getPriceTable( Price.kPriceTableNoFree, lastRequestJsonObject );
				}

				if (resultObj.has(kAccountRadiaReferals)) {
					// Persisted as a string so getRadiaReferals can rebuild it after a restart.
					radiaReferals = resultObj.getJSONArray(kAccountRadiaReferals);
					String jsonString = radiaReferals.toString();
					PreferenceStore.instance().putString(DATA_RADIAREFERALS, jsonString);
				}

				// Shows the message when its timestamp is greater than the stored one, or when
				// block is true. Example: stored 5 and incoming 7 shows the message and stores 7;
				// a later 7 is skipped unless block is set. The timestamp is stored before the
				// dialog is built, so a message that then fails to build is not retried.
				if (resultObj.has(kFBYInAppMsg)) {
					try {
						JSONObject inAppMsgObj = resultObj.getJSONObject(kFBYInAppMsg);
						String lastMsgTS = PreferenceStore.instance().getString(kFBYInAppMsgTS, "0");
						String currentMsgTS = inAppMsgObj.getString(kFBYInAppMsgTS);
						boolean needBlock = false;
						if (inAppMsgObj.has(kFBYInAppMsgBlock)) {
							needBlock = inAppMsgObj.getBoolean(kFBYInAppMsgBlock);
						}

						if (Long.parseLong(currentMsgTS) > Long.parseLong(lastMsgTS)|| needBlock) {
							PreferenceStore.instance().putString(kFBYInAppMsgTS, currentMsgTS);

							JSONArray btnArr = inAppMsgObj.getJSONArray(kFBYInAppMsgBtns);
							// Each array has one extra slot: the last name is the cancel button,
							// and its URL slot stays null.
							final String[] btnNames = new String[btnArr.length() + 1];
							final String[] btnURLs = new String[btnArr.length() + 1];
							for (int i = 0; i < btnArr.length(); i++) {
								btnNames[i] = btnArr.getJSONObject(i).getString(kFBYInAppMsgBtnName);
								btnURLs[i] = btnArr.getJSONObject(i).getString(kFBYInAppMsgBtnURL);
							}
							btnNames[btnArr.length()] = inAppMsgObj.getString(kFBYInAppMsgBtnCancel);

							final boolean isBlockMsg = needBlock;
							final AlertDialog.Builder builder = new AlertDialog.Builder(FBYActivity.getContext());
							// Not cancelable, so the dialog closes only through one of its
							// buttons.
							builder.setCancelable(false);
							// Up to three names fit the alert's own buttons: cancel is negative,
							// the first server button is positive and the second is neutral. Four
							// or more names switch to a list of items, with the message shown as
							// the title.
							if (btnNames.length <= 3) {
								builder.setTitle(inAppMsgObj.getString(kFBYInAppMsgTitle));
								builder.setMessage(inAppMsgObj.getString(kFBYInAppMsgContent));
								// The cancel button gets the block flag rather than a URL.
								builder.setNegativeButton(btnNames[btnNames.length-1], new InAppMsgDialogInterface(isBlockMsg));

								if (btnNames.length >= 2){
									builder.setPositiveButton(btnNames[0], new InAppMsgDialogInterface(btnURLs[0]));
								}

								if (btnNames.length == 3) {
									builder.setNeutralButton(btnNames[1], new InAppMsgDialogInterface(btnURLs[1]));
								}
							} else {
								builder.setTitle(inAppMsgObj.getString(kFBYInAppMsgContent));
								builder.setItems(btnNames, new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which) {
										// which indexes btnNames and btnURLs alike; the cancel row
										// has a null URL, so nothing is opened for it.
										try{
											if (btnURLs[which] != null) {
												Intent intent = new Intent(Intent.ACTION_VIEW);
												intent.setData(Uri.parse(btnURLs[which]));
												try{
													FBYActivity.getContext().startActivity(intent);
												} catch (Exception e) {
													e.printStackTrace();
													sendExceptionToGA(e, "3");
												}
											}

											// The last row is the cancel row; for a blocking
											// message choosing it ends the process.
											if(which == btnURLs.length - 1 && isBlockMsg) {
												System.exit(0);
											}
										} catch (Exception e) {
											e.printStackTrace();
											sendExceptionToGA(e, "4");
										}
									}
								});
							}
							// show() is posted to the app's main queue so the dialog is created
							// there rather than on the thread running this parse.
							PurpleRainApp.getLastInstance().postInMainQuery(new Runnable() {
								@Override
								public void run() {
									builder.create().show();
								}
							});
						}
					} catch (Exception e) {
						e.printStackTrace();
						sendExceptionToGA(e, "5");
					}
				}

				if (resultObj.has(kAccountStates)) {
					try {
						// A states value that is not an object is reported with code "6" and
						// leaves the previous states in place.
						states = resultObj.getJSONObject(kAccountStates);
					} catch (Exception e) {
						e.printStackTrace();
						sendExceptionToGA(e, "6");
					}
				}

				if (resultObj.has(kFontList)) {
					FontManager.getInstance().addFontList(resultObj.optJSONArray(kFontList));
				}

				// Starts a second request at the end of each parse. Its reply is ignored unless
				// "result" is true, then it updates the SKU map and picks the preload list for
				// this device: PAD_3x4 uses "ipad", PHONE_1x2 uses "aspect_ratio_2", anything else
				// uses "other". A failed request changes nothing.
				PhotoBookAPI.getsInstance().siteGetProducts(new PhotoBookAPI.APICallBack() {
					@Override
					public void onSuccess(JSONObject jsonObject) {
						if (!jsonObject.optBoolean("result")) {
							return;
						}
						if (jsonObject.has(kAccountProducts)) {
							try {
								JSONObject productsOjb = jsonObject.getJSONObject(kAccountProducts);
								UpsellManager.getInstance().updateSKUMap(productsOjb);
							} catch (Exception e) {
								e.printStackTrace();
							}
						}

						if (jsonObject.has(kAccountPreLoadAssetsUrls)) {
							DeviceUtils.DeviceType deviceType = DeviceUtils.checkDeviceType(PurpleRainApp.getLastInstance());
							String aspectKey = "other";
							switch (deviceType) {
								case PAD_3x4:
									aspectKey = "ipad";
									break;
								case PHONE_1x2:
									aspectKey = "aspect_ratio_2";
									break;
								default:
									break;
							}

							try {
								JSONObject preList = jsonObject.optJSONObject(kAccountPreLoadAssetsUrls);
								if (preList != null) {
									preLoadList = preList.optJSONArray(aspectKey);
								}
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
					}

					@Override
					public void onFailed(JSONObject jsonObject) {

					}
				});

				// Becomes null when the response has no rule, which makes getInviteAndEarnRule use
				// the region default.
				inviteAndEarnRule = resultObj.optJSONObject("invite_link_rule");
				// Reached only when every step above succeeded.
				isReady = true;
			}
			catch (Exception e) {
				e.printStackTrace();
				sendExceptionToGA(e, "root");
			}
		}
	}

	private static JSONObject lastRequestJsonObject = null;
	public static JSONObject getLastRequestJsonObject() {
		return lastRequestJsonObject;
	}

	/**
	 * Sends a tracker event with category "get preferences" and action "update " plus the code,
	 * which names the catch block that failed. The label holds the top stack frame's file, method
	 * and line and the exception message, joined by " | ".
	 */
	private static void sendExceptionToGA(Exception e, String value) {
		if (e == null)
			return;
		StackTraceElement stack = e.getStackTrace()[0];
		String v = "";
		if (stack != null)
			v = String.format("%s | %s | %s | %s", stack.getFileName(), stack.getMethodName(), stack.getLineNumber(), e.getMessage());
		TrackerHelper.sendEvent(PurpleRainApp.getLastInstance(), "get preferences", "update " + value, v, 1L);
	}

	/**
	 * Prefers the persisted string, so the value survives a restart; an empty or unparsable string
	 * falls back to the in-memory array from this process.
	 */
	public static JSONArray getRadiaReferals() {
		try {
			String referals = PreferenceStore.instance().getString(DATA_RADIAREFERALS, null);
			if (referals != null && !referals.isEmpty()) {
				return new JSONArray(referals);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return radiaReferals;
	}

	/**
	 * Same order as getRadiaReferals: persisted list first, then the in-memory field.
	 */
	public static JSONObject getCountryList() {
		try {
			String lists = PreferenceStore.instance().getString(COUNTRY_LIST, null);
			if (lists != null && !lists.isEmpty()) {
				return new JSONObject(lists);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return counrtyList;
	}


	public static String kVersion = "version";
	private static float version = 1.0f;
	public static float getVersion() {
		return version;
	}

	/**
	 * In India readiness needs this class's own parse and RemoteConfig both ready. Elsewhere it
	 * needs the three price tables and the shipping table, each of which is non-null only after a
	 * parse has set it.
	 */
	public static boolean isReady() {
		if (RegionHelper.isIN()) {
			if (!isReady || !RemoteConfig.isReady()) {
				return false;
			}
			return true;
		} else {
			if (Price.tblBasicPrice == null
					|| tblShipping == null
					|| Price.tblBasicPriceFree == null
					|| Price.tblBasicPriceNoFree == null) {
				return false;
			}
			return true;
		}
	}
	// areas related to block list
	private static String kFBYWebBlockZips = "blockZips";
	/**
	 * Null until the first parse reaches the blockZips step.
	 */
	private static ArrayList<String> tblBlockZips;

	public static ArrayList<String> getBlockZips() {
		return tblBlockZips;
	}

	private static String kFBYWebBlockAddresses = "blockAddress";
	private static ArrayList<JSONObject> tblBlockAddresses;
	public static ArrayList<JSONObject> getBlockAddresses() {
		return tblBlockAddresses;
	}

	// areas related to shipping cost
	// the keys are used to retrive the shipping price of standard and
	// expedite shipping from the cache HashMap
	public static String vExpeditedShipping = "epdShipping";
	public static String vStandardShipping = "stdShipping";
	public static String vExpeditedELVShipping = "elv_exp";
	public static String vStaqndardELVShipping = "elv_std";

	/**
	 * Keyed by the shipping-type names above; each value maps a page-count threshold to a fee.
	 */
	static HashMap<String, SortedMap<Integer, Float>> tblShipping = null;

	// return the cost of shipping based on the ship type and the total
	// number of pages in the order.
	public static float getShippingFee(String shipType, int pageNumber) {
		// Stays 0 when no threshold in the table covers the page count.
		float shippingFee = 0;
		if (!isReady())
			return -1;

		TreeMap<Integer, Float> shippingTable = null;
		// Ship types are matched case-insensitively against the PBCart keys; any other type leaves
		// the table null and takes the early return below.
		if (shipType.compareToIgnoreCase(PBCart.stdShipKey) == 0) {
			shippingTable = (TreeMap<Integer, Float>) tblShipping.get(vStandardShipping);
		} else if (shipType.compareToIgnoreCase(PBCart.expShipKey) == 0) {
			shippingTable = (TreeMap<Integer, Float>) tblShipping.get(vExpeditedShipping);
		}

		if (shippingTable == null)
			return 1;
		int bestKey = Integer.MAX_VALUE;

		if (shippingTable.size() > 0) {
			shippingTable.get(0);

			// pick the smallest page key that covers the page number
			for (int key : shippingTable.keySet()) {
				// Example: thresholds {20: 5.0, 60: 8.0, 100: 12.0} with 45 pages select 60 and
				// return 8.0; 120 pages match no threshold and return 0.
				if (key >= pageNumber && key < bestKey) {
					shippingFee = shippingTable.get(key);
					bestKey = key;
				}
			}
		}

		return shippingFee;
	}

	/**
	 * Background colors used by getPhotoBookBgColors when no menu list with colors is available.
	 */
	static String[] defaultBgColors = {"#ffffff", "#000000", "#0c2f59", "#a30234", "#faf6db",
			"#c4b69d", "a8c1c1", "7a7a7a" };
	/**
	 * Rows of caption colors; getDefaultCaptionColors reads only row 0.
	 */
	static String[][] defaultCapColors = {
			{"#000000", "#7a7a7a",	"#c4b69d", "#a8c1c1", "#0c2f59", "#a30234"},
			{"#ffffff", "#faf6db",	"#7a7a7a", "#c4b69d", "#a8c1c1", "#a30234"},
			{"#ffffff", "#faf6db",	"#7a7a7a", "#c4b69d", "#a8c1c1"},
			{"#ffffff", "#faf6db",	"#c4b69d", "#a8c1c1",	"#000000"},
			{"#000000", "#7a7a7a", "#a8c1c1", "#0c2f59", "#a30234"},
			{"#ffffff", "#faf6db", "#000000",	"#7a7a7a", "#0c2f59", "#a30234"},
			{"#ffffff", "#faf6db", "#000000", "#0c2f59", "#a30234"},
			{"#ffffff", "#faf6db", "#000000", "#c4b69d", "#0c2f59", "#a30234"},
	};

	// areas related to shipping days
	// keys of hashmap which has shipping days
	private static String kFBYShippingEstimate = "shippingEstimate";
	static HashMap<String, String> tblShippingEstimate;
	/**
	 * Splits each "min-max" string on "-"; for example "std":"3-5" gives 3 for StdMin and 5 for
	 * StdMax. The ELV ranges default to 5-10 and 7-12, the extra days to 7 and the ELV overnight
	 * range to 2-5. Standard, express and overnight have no defaults, so a missing or non-numeric
	 * value throws inside the switch and -1 is returned.
	 */
	public static int getShippingDay(DeveloperPreferences.FBYShippingDayType dayType) {
		if (tblShippingEstimate == null)
			return -1;
		try {
			String std = tblShippingEstimate.get("std");
			String[] stdArray = null;
			if (!TextUtils.isEmpty(std))
				stdArray = std.split("-");
			String exp = tblShippingEstimate.get("exp");
			String[] expArray = null;
			if (!TextUtils.isEmpty(exp))
				expArray = exp.split("-");

            String elvStd = tblShippingEstimate.get("elv_std");
            String[] elvStdArray = null;
            if (elvStd != null && !elvStd.isEmpty()) {
                elvStdArray = elvStd.split("-");
            } else {
                elvStdArray = new String[]{"5", "10"};
            }

            String elvExp = tblShippingEstimate.get("elv_exp");
            String[] elvExpArray = null;
            if (elvExp != null && !elvExp.isEmpty()) {
                elvExpArray = elvExp.split("-");
            } else {
                elvExpArray = new String[]{"7", "12"};
            }

			String elvExtraDays = "7";
            if (tblShippingEstimate.containsKey("elv_extra_days")) {
                elvExtraDays = tblShippingEstimate.get("elv_extra_days");
            }

			String[] standardOvn = null;
			if (tblShippingEstimate.containsKey("ovn")) {
				standardOvn = tblShippingEstimate.get("ovn").split("-");
			}


			String[] elvShippingOvn = null;
			if (tblShippingEstimate.containsKey("elv_ovn")) {
				elvShippingOvn = tblShippingEstimate.get("elv_ovn").split("-");
			}

			if (elvShippingOvn == null) {
				elvShippingOvn = new String[]{"2","5"};
			}

			int result = -1;
			switch (dayType) {
				case FBYShippingDayStdMin:
					result = Integer.parseInt(stdArray[0]);
					break;
				case FBYShippingDayStdMax:
					result = Integer.parseInt(stdArray[1]);
					break;
				case FBYShippingDayExpMin:
					result = Integer.parseInt(expArray[0]);
					break;
				case FBYShippingDayExpMax:
					result = Integer.parseInt(expArray[1]);
					break;
				case FBYShippingDayElvStdMin:
					result = Integer.parseInt(elvStdArray[0]);
					break;
				case FBYShippingDayElvStdMax:
					result = Integer.parseInt(elvStdArray[1]);
					break;
				case FBYShippingDayElvExpMin:
					result = Integer.parseInt(elvExpArray[0]);
					break;
				case FBYShippingDayElvExpMax:
					result = Integer.parseInt(elvExpArray[1]);
					break;
				case FBYShippingDayElvExtraDay:
					result = Integer.parseInt(elvExtraDays);
					break;
				case FBYShippingDayOvnMin:
					result = Integer.valueOf(standardOvn[0]);
					break;
				case FBYShippingDayOvnMax:
					result = Integer.valueOf(standardOvn[1]);
					break;
				case FBYShippingDayElvOvnMin:
					result = Integer.valueOf(elvShippingOvn[0]);
					break;
				case FBYShippingDayElvOvnMax:
					result = Integer.valueOf(elvShippingOvn[1]);
					break;
			}
			return result;
		} catch (Exception e) {
			e.printStackTrace();
			return -1;
		}
	}

	// areas related to pages num in photobook
	private static final String kBookMaxPages = "maxPages";
	private static final String kBookMinPages = "minPages";
	private static final String kBookMaxPhotos = "maxPhotos";
	private static final String kBookPPILocal = "ppiLocal";
	private static final String kBookPPIOnline = "ppiOnline";
	private static final String kBookDimensions = "bookDimensions";
	private static final String kBookCoverColors = "coverTextColors";

	/**
	 * The maximum defaults to 160 and the minimum to 20 until a response stores maxPages or
	 * minPages.
	 */
	public static int pageMaxNum() {
		return PreferenceStore.instance().getInt(kBookMaxPages, 160);
	}

	public static int pageMaxNumWithCover() {
		// One more than pageMaxNum; with the default of 160 this returns 161.
		return pageMaxNum() + 1;
	}

	public static int pageMinNum() {
		return PreferenceStore.instance().getInt(kBookMinPages, 20);
	}
	//end

	// areas related to payment gateway
	private static String KFBYPaymentMethods = "paymentMethods";
	private static ArrayList<String> tblPaymentMethods;

	public static ArrayList<String> getPaymentMethods() {
		return tblPaymentMethods;
	}

	private static final String kBookBackgroundColors = "bookColors";
	private static final String kBookBackgroundColor = "background";
	private static final String kBookCaptionColors = "caption";
	private static final String kFoilBurst = "foilburstpng";
	private static final String kHardCoverUpgradeIconUrls = "hardcover_upgrade_icon";

	/**
	 * Keys in the "DevelopPreference" file for the JSON strings that the lazy getters reload when
	 * their static field is null.
	 */
	private static final String kSPBookColors = "photoBookBgColors";
	private static final String kSPBookPatterns = "photoBookBgPatterns";
	private static final String kSPBookThemes = "photoBookBgThemes";
	private static final String kSPMenuList = "photoBookBgMenuList";

	private static final String kCP_Type = "type";
	private static final String kCP_background = "background";
	private static final String kCP_caption = "caption";
	private static final String kCP_icon = "icon";
	private static final String kCP_ipsPattern = "ipsPattern";
	private static final String kCP_name = "name";
	private static final String kCP_patternFile = "patternFile";

	private static JSONObject bookPatterns = null;
	private static JSONObject bookColors = null;
	private static JSONObject bookThemes = null;
	private static JSONObject menuList = null;

	/**
	 * Set once per process by preLoadBurst so the foil burst image is requested only once.
	 */
	private static boolean sIsFoilBurstPreloaded = false;

	/**
	 * Reloads the menu list from the saved string when the field is null; if the string is missing
	 * or not valid JSON, the exception is caught and the field stays null, so the next call tries
	 * again.
	 */
	public static int[] getPhotoBookBgColors() {
		if (menuList == null) {
			try {
				menuList = new JSONObject(getFromSP(kSPMenuList));
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		// With no usable color list the fixed defaults are returned instead.
		if (menuList == null || menuList.length() <= 0 ||
				menuList.optJSONArray("colors") == null) {
			int[] defaultColorArray = new int[defaultBgColors.length];
			for (int i = 0; i < defaultBgColors.length; i++) {
				defaultColorArray[i] = DeviceUtils.colorWithHexString(defaultBgColors[i]);
			}
			return defaultColorArray;
		}

		JSONArray colorsNameArray = menuList.optJSONArray("colors");
		int[] bgColorArray = new int[colorsNameArray.length()];
		for (int i = 0; i < colorsNameArray.length(); i++) {
			String colorName = colorsNameArray.optString(i);
			if (!TextUtils.isEmpty(colorName)) {
				ColorBackground colorBackground = getColorByName(colorName);
				// A name with no matching color leaves 0 at its index, so positions stay aligned
				// with the menu's color names.
				if (colorBackground != null) {
					bgColorArray[i] = colorBackground.getColorInt();
				}
			}
		}

		return bgColorArray;
	}

	/**
	 * Color names are lowercased before lookup, while pattern and theme names are looked up
	 * exactly as given.
	 */
	public static ColorBackground getColorByName(String name) {
		if (!TextUtils.isEmpty(name)) {
			name = name.toLowerCase();
		}

		if (bookColors == null) {
			try {
				bookColors = new JSONObject(getFromSP(kSPBookColors));
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		if (bookColors != null && bookColors.optJSONObject(name) != null) {
			return new ColorBackground(bookColors.optJSONObject(name));
		} else {
			return null;
		}
	}

	/**
	 * Empty names return null before any load. Otherwise the saved patterns are reloaded the same
	 * way as the colors and null is returned for an unknown name.
	 */
	public static PatternBackground getPatternByName(String name) {
		if (TextUtils.isEmpty(name)) {
			return null;
		}

		if (bookPatterns == null) {
			try {
				bookPatterns = new JSONObject(getFromSP(kSPBookPatterns));
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		if (bookPatterns != null && bookPatterns.optJSONObject(name) != null) {
			return new PatternBackground(bookPatterns.optJSONObject(name));
		} else {
			return null;
		}
	}

	public static Theme getThemeByName(String name) {
		if (bookThemes == null) {
			try {
				bookThemes = new JSONObject(getFromSP(kSPBookThemes));
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		if (bookThemes != null && bookThemes.optJSONObject(name) != null) {
			JSONObject themeObject = bookThemes.optJSONObject(name);
			return new Theme(themeObject);
		} else {
			return null;
		}
	}

	/**
	 * Builds the menu in a fixed order: colors, then patterns, then themes, each in menu-list
	 * order. Names that resolve to nothing are dropped, so the array can be shorter than the name
	 * lists. It returns null only when no menu list can be loaded at all.
	 */
	public static BackgroundSpec[] getMenuList() {
		if (menuList == null) {
			try {
				menuList = new JSONObject(getFromSP(kSPMenuList));
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		if (menuList == null) {
			return null;
		}


		JSONArray colorsNameArray = menuList.optJSONArray("colors");
		List<BackgroundSpec> tempBackground = new ArrayList<BackgroundSpec>();
		if (colorsNameArray != null && colorsNameArray.length() > 0) {
			for (int i = 0; i < colorsNameArray.length(); i++) {
				String colorName = colorsNameArray.optString(i);
				if (!TextUtils.isEmpty(colorName)) {
					ColorBackground colorBackground = getColorByName(colorName);
					if (colorBackground != null) {
						tempBackground.add(colorBackground);
					}
				}
			}
		}

		JSONArray patternNameArray = menuList.optJSONArray("patterns");
		if (patternNameArray != null && patternNameArray.length() > 0) {
			for (int i = 0; i < patternNameArray.length(); i++) {
				String patternName = patternNameArray.optString(i);
				if (!TextUtils.isEmpty(patternName)) {
					PatternBackground patternBackground = getPatternByName(patternName);
					if (patternBackground != null) {
						tempBackground.add(patternBackground);
					}
				}
			}
		}

		JSONArray themesNameArray = menuList.optJSONArray("themes");
		if (themesNameArray != null && themesNameArray.length() > 0) {
			for (int i = 0; i < themesNameArray.length(); i++) {
				String themeName = themesNameArray.optString(i);
				if (!TextUtils.isEmpty(themeName)) {
					Theme theme = getThemeByName(themeName);
					if (theme != null) {
						tempBackground.add(theme);
					}
				}
			}
		}

		BackgroundSpec[] backgroundSpecs = new BackgroundSpec[tempBackground.size()];
		tempBackground.toArray(backgroundSpecs);
		return backgroundSpecs;
	}

	/**
	 * Writes with apply(), which persists in the background; the cover caption colors use commit()
	 * instead, which writes synchronously. Both use the same "DevelopPreference" file that
	 * getFromSP reads.
	 */
	private static void saveToSP(String key, String value) {
		Context context = PurpleRainApp.getLastInstance();
		SharedPreferences sp = context.getSharedPreferences("DevelopPreference", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sp.edit();
		editor.putString(key, value);
		editor.apply();
	}

	private static String getFromSP(String key) {
		Context context = PurpleRainApp.getLastInstance();
		SharedPreferences sharedPreferences = context.getSharedPreferences("DevelopPreference", Context.MODE_PRIVATE);
		return sharedPreferences.getString(key, null);
	}

	private static final String kBookCoverColorsPref = "pref_coverTextColors";
	/**
	 * Parses the stored cover text colors into color ints. Nothing stored, or any parse error,
	 * returns row 0 of the defaults instead.
	 */
	public static int[] getCaptionColorsForNoPngCover() {
		Context context = PurpleRainApp.getLastInstance();
		SharedPreferences sp = context.getSharedPreferences("DevelopPreference", Context.MODE_PRIVATE);
		String jsonString = sp.getString(kBookCoverColorsPref, null);
		int[] colorArray = null;
		if (!TextUtils.isEmpty(jsonString)) {
			try {
				JSONArray jsonArray = new JSONArray(jsonString);
				colorArray = new int[jsonArray.length()];
				for (int i = 0; i < jsonArray.length(); i++) {
					colorArray[i] = DeviceUtils.colorWithHexString(jsonArray.getString(i));
				}
				return colorArray;
			} catch (Exception e) {

			}
		}
		colorArray = getDefaultCaptionColors();
		return colorArray;
	}

	public static int[] getDefaultCaptionColors() {
		int[] colorArray;
		int index = 0;
		// The index is fixed at 0, so this always returns the first row of defaultCapColors.
		colorArray = new int[defaultCapColors[index].length];
		for (int i = 0; i < defaultCapColors[index].length; i++) {
			colorArray[i] = DeviceUtils.colorWithHexString(defaultCapColors[index][i]);
		}
		return colorArray;
	}

	private static void setCaptionColorsForNoPngCover(JSONArray jsonArray) {
		// A null array leaves the previously stored colors unchanged.
		if (jsonArray == null)
			return;
		Context context = PurpleRainApp.getLastInstance();
		SharedPreferences sp = context.getSharedPreferences("DevelopPreference", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sp.edit();
		editor.putString(kBookCoverColorsPref, jsonArray.toString());
		editor.commit();
	}

	private static final String kHideExpressShipping = "hideExpressShipping";
	/**
	 * Stores the server's hideExpressShipping value; getExpressShippingOption defaults to false
	 * when none has been stored.
	 */
	private static void setExpressShippingOption(boolean isHide) {
		PreferenceStore.instance().putBoolean(kHideExpressShipping, isHide);
	}

	public static boolean getExpressShippingOption() {
		return PreferenceStore.instance().getBoolean(kHideExpressShipping, false);
	}
	//end

	public static String kCcLuhnTestEnabled = "cc_luhn_test_enabled";
	private static String kMinimalVersion = "MinimalVersion";
	private static String kMinimalVersionInt = "MinimalVersionInt";

	public static boolean enableCreditCardLuhnCheck() {
		// A local DisableCCLuhnTest flag overrides the server flag and turns the check off.
		if (PreferenceStore.instance().getBoolean("DisableCCLuhnTest", false))
			return false;

		// enabled from server
		return PreferenceStore.instance().getBoolean(kCcLuhnTestEnabled, false);
	}

	public static int[] getCatptionColors(String colorName) {
		// Returns the caption colors of the named background color, or null when the name is
		// unknown.
		ColorBackground colorBackground = getColorByName(colorName);
		if (colorBackground != null) {
			return colorBackground.getCaptionColors();
		};
		return null;
	}

	private static void setCatptionColors(String colorName, String jsonString) {
		Context context = PurpleRainApp.getLastInstance();
		SharedPreferences sp = context.getSharedPreferences("DevelopPreference", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sp.edit();
		editor.putString(DeviceUtils.formatColorString(colorName), jsonString);
		editor.commit();
	}

	/**
	 * Returns the pattern's caption colors, or null when the name is empty or unknown.
	 */
	public static int[] getPatternCatptionColors(String patternName) {
		PatternBackground pb = getPatternByName(patternName);
		if (pb != null) {
			return pb.getCaptionColors();
		}
		return null;
	}

	public static String getRasterColorForBgColor(String colorName) {
		ColorBackground colorBackground = getColorByName(colorName);
		if (colorBackground != null) {
			return colorBackground.getRasterColor();
		}
		return null;
	}

	public static String getRasterColorForBgPattern(String patternName) {
		PatternBackground pb = getPatternByName(patternName);
		if (pb != null) {
			return pb.getRasterColor();
		}
		return null;
	}

	private static void setPatternCaptionColors(String patternName, String jsonString) {
		Context context = PurpleRainApp.getLastInstance();
		SharedPreferences sp = context.getSharedPreferences("DevelopPreference", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sp.edit();
		String key = String.format("%s_%s", patternName, "caption_color");
		editor.putString(key, jsonString);
		editor.apply();
	}

	/**
	 * Both PPI values are stored as ints and returned as floats, with defaults of 300 for local
	 * photos and 180 for online ones.
	 */
	public static float narmailPhotoPPI() {
		return PreferenceStore.instance().getInt(kBookPPILocal, 300);
	}


    public static float onlinePhotoPPI() {
        return PreferenceStore.instance().getInt(kBookPPIOnline, 180);
    }

	private static String kShowPtlinkInDrawer = "show_ptlink_in_drawer";
	public static String kPtlink = "ptlink";
	public static String kEnableSmartystreets = "check_smartystreets_api";
    public static String kShowRateDays = "show_rate_days";

    public final static String kPreKeyLocalUploadNum = "LocalUploadNum";
    public final static String kPreKeyServerUploadNum = "ServerUploadNum";

    private static final String kTogglePromoCode = "toggle_promo_code";
	private static final String kToggleSSBusinessAddress = "ss_business_address";

    /**
     * Defaults to 14 until a response stores show_rate_days.
     */
    public static int showRatingDays() {
        return PreferenceStore.instance().getInt(kShowRateDays, 14);
    }

	public static boolean showPTLinkInDrawer() {
		return PreferenceStore.instance().getBoolean(kShowPtlinkInDrawer, false);
	}

	/**
	 * Uses the link stored from the server when it is non-empty; otherwise a fixed link is chosen
	 * by region, with the last branch covering every region not listed.
	 */
	public static String getPTLink() {
		String url = PreferenceStore.instance().getString(kPtlink, "");
		if (TextUtils.isEmpty(url)) {
		    if (RegionHelper.isUK()) {
		        url = "https://drawer-link.example/uk";
		    } else if (RegionHelper.isFR()) {
                url = "https://drawer-link.example/fr";
            } else if (RegionHelper.isIE()) {
                url = "https://drawer-link.example/ie";
            } else {
		        url = "https://drawer-link.example/us";
            }
        }
		return url;
	}

    public static String kWriteSmartystreetsLog = "write_smartystreets_log";

    public static boolean shouldWriteSmartystreetsLog() {
        return PreferenceStore.instance().getBoolean(kWriteSmartystreetsLog, true);
    }

	public static boolean enableSmartystreets() {
		return PreferenceStore.instance().getBoolean(kEnableSmartystreets, true);
	}

	public static String kSmartystreetsFreeformEnable = "smartystreets_freeform_enable";

	/**
	 * Only reads the flag; no step in this class writes it, so it returns false unless another
	 * part of the app stores it.
	 */
	public static boolean smartystreetsFreeformEnable() {
		return PreferenceStore.instance().getBoolean(kSmartystreetsFreeformEnable, false);
	}

	private static void preLoadBurst(final String imageUrl) {
		// The flag is set before the load starts, so even a failed load is not retried in this
		// process.
		if (TextUtils.isEmpty(imageUrl) || sIsFoilBurstPreloaded)
			return;
		sIsFoilBurstPreloaded = true;
		// The load is posted to a background task, and the listener's overrides only pass through
		// to the default handling.
		PurpleRainApp.getLastInstance().postInBackground(new Runnable() {
			@Override
			public void run() {
				ImageLoader.getInstance().loadImage(imageUrl, PurpleRainApp.getThumbnailDisplayOptions(false), new SimpleImageLoadingListener() {
					@Override
					public void onLoadingStarted(String s, View view) {
						super.onLoadingStarted(s, view);
					}

					@Override
					public void onLoadingFailed(String s, View view, FailReason failReason) {
						super.onLoadingFailed(s, view, failReason);
					}

					@Override
					public void onLoadingComplete(String s, View view, Bitmap bitmap) {
						super.onLoadingComplete(s, view, bitmap);
					}
				});
			}
		});
	}

	private static final String kClientFirebaseDisable = "client_firebase_disable";
	public static boolean isClientFirebaseDisable() {
		return PreferenceStore.instance().getBoolean(kClientFirebaseDisable, false);
	}

	/**
	 * Analytics collection is turned off only on the change from enabled to disabled, but it is
	 * turned back on every time disable is false. The flag is persisted afterwards, so the check
	 * above compares against the previous call's value.
	 */
	public static void setClientFirebaseDisable(boolean disable) {
		if (!isClientFirebaseDisable() && disable) {
			FirebaseAnalytics.getInstance(PurpleRainApp.getLastInstance()).setAnalyticsCollectionEnabled(false);
		}
		if (!disable) {
			FirebaseAnalytics.getInstance(PurpleRainApp.getLastInstance()).setAnalyticsCollectionEnabled(true);
		}

		PreferenceStore.instance().putBoolean(kClientFirebaseDisable, disable);
	}

	private static final String kClientBranchDisable = "client_branch_disable";
	public static boolean isClientBranchDisable() {
		return PreferenceStore.instance().getBoolean(kClientBranchDisable, false);
	}

	/**
	 * Branch tracking is disabled only on the change from enabled to disabled; passing false
	 * stores the flag but does not re-enable tracking here.
	 */
	public static void setClientBranchDisable(boolean disable) {
		if (!isClientBranchDisable() && disable) {
			Branch branch = Branch.getInstance();
			if (branch != null) {
				branch.disableTracking(true);
			}
		}
		PreferenceStore.instance().putBoolean(kClientBranchDisable, disable);
	}

	private static final String kClientTuneDisable = "client_tune_disable";
	public static boolean isClientTuneDisable() {
		return PreferenceStore.instance().getBoolean(kClientTuneDisable, false);
	}

	public static void setClientTuneDisable(boolean disable) {
		// Only the persisted flag changes; nothing else reacts to it in this method.
		isClientTuneDisable();
		PreferenceStore.instance().putBoolean(kClientTuneDisable, disable);
	}


    private static String kAccountRadiaReferals = "radialReferals";
	private static JSONArray radiaReferals;



	/**
	 * Response keys for the four public switches that update(JSONObject) resets on every parse.
	 */
	private static final String kSwitchEnableLivechat = "switch_enable_livechat";
	private static final String kFPSwitchEnableLiveChat = "switch_enable_livechat_cbin_fp";
	private static final String kPBSwitchEnableLiveChat = "switch_enable_livechat_cbin_pb";
	private static final String kSwitchEnableProductInfo = "switch_enable_product_info";

	private static final String kEmailCheckSwitch = "email_check_switch";

	public static void setToggleEmailCheck(boolean enable) {
	    PreferenceStore.instance().putBoolean(kEmailCheckSwitch, enable);
    }

	public static boolean getToggleEmailCheck() {
		return PreferenceStore.instance().getBoolean(kEmailCheckSwitch, false);
	}

	public static final String COUNTRY_LIST = "country_list";
	public static final String DATA_RADIAREFERALS = "radiaReferals";

	private static String kAddressLimit = "addressLimits";

	/**
	 * Maps the server keys "addr1" through "zip" to maximum lengths; it is null until a response
	 * carries a non-empty addressLimits object.
	 */
	static HashMap<String, Integer> tblAddressFieldLimits;
	private static String vAddr1 = "addr1";
	private static String vAddr2 = "addr2";
	private static String vAddr3 = "addr3";
	private static String vAddr4 = "addr4";
	private static String vCity = "city";
	private static String vZip = "zip";

	public static String kFontList = "font_list";

	private static final String kWrendaSpecific = "wrendaSpecific";
	private static final String kBackGroundInfo = "background_info";
	private static final String kColorsPatterns = "colors_patterns";

	public static String kAccountProducts = "products";
	public static String kAccountPreLoadAssetsUrls = "preload";
	public static String kAccountConsts = "consts";
	public static String kAccountConstsBannerUrls = "preloads";

	/**
	 * The first two keys hold encrypted values and the third holds the key used to decrypt them;
	 * the "_txt" keys hold plain fallbacks and also name the stored results.
	 */
	private static final String kTwapi = "twapi";
	private static final String kTwsec = "twsec";
	private static final String kTwkey = "twkey";
	private static final String kTwapiTxt = "twapi_txt";
	private static final String kTwsecTxt = "twsec_txt";



	/**
	 * Returns the stored result of the last successful credential step, or null if none was ever
	 * stored.
	 */
	public static String getTwitterAappKey() {
		return PreferenceStore.instance().getString(kTwapiTxt, null);
	}

	public static String getTwitterAppSecret() {
		return PreferenceStore.instance().getString(kTwsecTxt, null);
	}

	/**
	 * Response keys for the in-app message: its timestamp, block flag, title, body, button list
	 * with name and url, and the cancel button name.
	 */
	private static String kFBYInAppMsg = "inAppMsg";
	private static String kFBYInAppMsgTS = "timestamp";
	private static String kFBYInAppMsgBlock = "block";
	private static String kFBYInAppMsgTitle = "title";
	private static String kFBYInAppMsgContent = "message";
	private static String kFBYInAppMsgBtns = "buttons";
	private static String kFBYInAppMsgBtnURL = "url";
	private static String kFBYInAppMsgBtnName = "name";
	private static String kFBYInAppMsgBtnCancel = "cancelButton";

}
