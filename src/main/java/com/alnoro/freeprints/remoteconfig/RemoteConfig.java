/*
 * Holds app-wide settings fetched from the server, in static fields and in PreferenceStore, and
 * answers price questions from the parsed print price tables. updatePriceTable requests the tables
 * with any pending promo codes and, on success, replaces the per-size tier lists that
 * getSinglePrice, getFreeNumbers and getPrintPrice search; those getters return 0 until the first
 * table arrives. update takes a general config object, copies flags into preferences, refreshes
 * lists such as blocked zips and drawer items, and may show an in-app message dialog defined by
 * the server. Both entry points swallow exceptions, so a malformed section can leave later
 * settings unapplied while earlier ones are already stored.
 */
package com.alnoro.freeprints.remoteconfig;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;

import com.alnoro.freeprints.ShoppingCart;
import com.alnoro.freeprints.utilities.networking.FreePrintsApi;
import com.alnoro.freeprints.utilities.networking.FreePrintsApi.ApiCallback;
import com.alnoro.wrenda.commonlibrary.tools.DeviceUtils;
import com.zalrolix.wrenda.DeepLinkController;
import com.zalrolix.wrenda.FBYActivity;
import com.zalrolix.wrenda.PurpleRainApp;
import com.zalrolix.wrenda.RegionHelper;
import com.zalrolix.wrenda.SizeTypeManager;
import com.zalrolix.wrenda.helper.ResourceHelper;
import com.zalrolix.wrenda.helper.SmartyStreetsAPIHelper;
import com.zalrolix.wrenda.info.ClientVersionManager;
import com.zalrolix.wrenda.info.DeveloperPreferences;
import com.zalrolix.wrenda.info.IDeveloperPreferencesListener;
import com.zalrolix.wrenda.info.Price;
import com.zalrolix.wrenda.tools.PreferenceStore;
import com.zalrolix.wrenda.tools.WrendaCommonUtils;
import com.zalrolix.wrenda.utilities.networking.PromoOverlayController;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class RemoteConfig {

	public enum AddressField {
		FieldAddr1,
		FieldAddr2,
		FieldAddr3,
		FieldCity,
		FieldZip
	}
	
	/**
	 * Set by update(). cancelReasons becomes null when the config lacks list_cancel_reason, while
	 * the two password fields keep their old values when their keys are absent.
	 */
	private static JSONArray cancelReasons;
	private static JSONArray passwordRequirements;
	private static String passwordRequirementErrMsg;
	
	public static String constsKey = "consts";
	/**
	 * Each of these is replaced wholesale by update() only when its key is present; otherwise the
	 * previous contents stay.
	 */
	private static ArrayList<String> blockZips;
	private static ArrayList<JSONObject> blockAddresses;
	private static ArrayList<String> paymentMethods;

	private static JSONArray radialReferals;
    /**
     * Maps a size key, after SizeTypeManager conversion, to its tiers in response order. It stays
     * null until the first fp table parses, which is what isReady() tests.
     */
    private static HashMap<String, ArrayList<PriceTier>> priceTables;
	/**
	 * Replaced by an empty map when shippingEstimate is present but is not a non-empty object.
	 */
	private static HashMap<String, String> shippingEstimates;
	/**
	 * Values are parsed with Integer.decode, so "40" gives 40, "0x10" gives 16 and "010" gives 8.
	 * An empty addressLimits object keeps the previous map.
	 */
	private static HashMap<String, Integer> addressLimits;

	/**
	 * Field names in the config JSON. Several also serve as PreferenceStore keys, so a stored flag
	 * is read back under the same name the server uses.
	 */
	public static String hcNameKey 			= "hc_name";
	public static String hcDialogTitleKey 	= "hc_dialog_title";
	public static String hcDialogMessageKey = "hc_dialog_message";
	public static String preloadsKey 				= "preloads";
	public static String preloadKey 				= "preload";
	public static String productsKey 				= "products";
	public static String nonHolidayKey 				= "non_holiday";


	public static String showPblinkInDrawerKey = "show_pblink_in_drawer";
    public static String showPtlinkInDrawerKey = "show_ptlink_in_drawer";
    public static String pblinkKey = "pblink";

    public static String mugDrawerItemNameKey = "mug_drawer_item_name";
    public static String mugDrawerItemExpiredTimeKey = "mug_drawer_item_expired_time";

    public static String pillowDrawerItemNameKey = "pillow_drawer_item_name";
    public static String pillowDrawerItemExpiredTimeKey = "pillow_drawer_item_expired_time";

    public static String journalDrawerItemNameKey = "journal_drawer_item_name";
    public static String journalDrawerItemExpiredTimeKey = "journal_drawer_item_expired_time";


	public static String showRateDaysKey = "show_rate_days";
	public static String writeSmartystreetsLogKey = "write_smartystreets_log";
	public static String checkSmartystreetsApiKey = "check_smartystreets_api";
	public static String ccLuhnTestEnabledKey = "cc_luhn_test_enabled";
	public static String isFridaySaleMydealsBannerKey = "is_friday_sale_mydeals_banner";
	public static String fridaySaleMydealsBannerKey = "friday_sale_mydeals_banner";

    /**
     * Maps a drawer item id to its type, in drawer_list order. A repeated id keeps its first
     * position but takes the last type.
     */
    private static LinkedHashMap<String, Integer> drawerItemTypes = new LinkedHashMap<String, Integer>();

    private static String spaceColor = "#000000";
    public static String statesKey = "states";
	private static JSONObject statesJson = null;

    /**
     * Default until the config sends passwordRequirementMin; update() copies that value unchanged.
     */
    public static int passwordRequirementMin = 4;
	/**
	 * Set by update() to the preload array for the current device type, or to null if that
	 * device's entry is absent.
	 */
	public static JSONArray preloadList = null;

    /**
     * Key names in the price table response. lowNum, highNum and price are read per item, while
     * freeNum is read once per size.
     */
    private static String stdShippingPriceTableKey 	= "stdShippingPriceTable";
	private static String epdShippingPriceTableKey 	= "epdShippingPriceTable";
	private static String shippingEstimateKey  		= "shippingEstimate";
	private static String blockZipsKey  			= "blockZips";
	private static String blockAddressKey  			= "blockAddress";

	public static String priceTableKey              = "priceTable";
	public static String easelsKey              = "easels";
	private static String sizeTypeKey  				= "sizeType";
	private static String itemsKey  				= "items";
	private static String lowNumKey  				= "lowNum";
	private static String highNumKey 				= "highNum";
	private static String freeNumKey 				= "freeNum";
	private static String priceKey 					= "price";

    public static String versionKey                     = "version";
	public static String stdShippingKey                 = "stdShipping";
	public static String epdShippingKey                 = "epdShipping";
    public static String elvStdKey						= "elv_std";
    public static String elvExpKey						= "elv_exp";
	private static String addressLimitsKey				= "addressLimits";
	private static String zipKey						= "zip";
	private static String addr1Key						= "addr1";
	private static String addr2Key						= "addr2";
	private static String addr3Key						= "addr3";
	private static String cityKey						= "city";
	private static String minimalVersionIntKey 			= "MinimalVersionInt";
	private static String minimalVersionKey 			= "MinimalVersion";
	private static String radialReferalsKey				= "radialReferals";
	private static String inAppMsgKey					= "inAppMsg";
	private static String titleKey						= "title";
	private static String messageKey					= "message";
	private static String timestampKey					= "timestamp";
	private static String cancelButtonKey				= "cancelButton";
	private static String buttonsKey					= "buttons";
	private static String nameKey						= "name";
	private static String urlKey						= "url";
	private static String blockKey						= "block";
	private static String fpSpaceColorKey			    = "fp_space_color";
	private static String remindKey						= "remind";
	/**
	 * Reset on each update(); it is false unless the config's remind flag is true.
	 */
	private static boolean remindEnabled = false;
	private static String paymentMethodsKey						= "paymentMethods";
	
	private static float unitScale = 1.0f;

	private static boolean remind10PhotosDeeplink = false;
	public static void setRemind10PhotosDeeplink(boolean value) {
		remind10PhotosDeeplink = value;
	}

	/**
	 * Device-specific background URL from rewards_screen0; it is empty when the chosen key is
	 * missing.
	 */
	private static String rewardWelcomeUrl;

	// Precache the preload images
	public static void cachePreLoadList() {
		// Skips ResourceHelper when no preload array was selected or the array has no entries.
		if(preloadList != null && preloadList.length() > 0) {
			ResourceHelper.getInstance().initPicMap(preloadList);
		}
	}

	/**
	 * True once any fp price table has parsed. Failed or partial parses leave the earlier state in
	 * place.
	 */
	public static boolean isReady() {
		return priceTables != null;
	}

	// Unit price of the tier that covers a quantity of 10
	public static float getSinglePrice(String sizeKey) {
		// Returns the first matching tier's price: with tiers 1-49 at 0.29 and 50-99 at 0.25, the
		// result is 0.29. It returns 0 when the tables are unloaded, the size is unknown or no
		// tier spans 10.
		if(isReady()) {
			ArrayList<PriceTier> array = priceTables.get(sizeKey);
			if(array == null) {
				return 0;
			}
			for(PriceTier pt : array) {
				if(10 >= pt.lowNum && 10 <= pt.highNum) {
					return pt.price;
				}
			}
		}
		return 0;
	}

	/**
	 * Returns the free count of the first tier whose inclusive range holds num, or 0 when nothing
	 * matches. Because freeNum is copied from the size object, every tier of one size reports the
	 * same value.
	 */
	public static int getFreeNumbers(String sizeKey, int num) {
		if(isReady()) {
			ArrayList<PriceTier> array = priceTables.get(sizeKey);
			if(array == null) {
				return 0;
			}
			for(PriceTier pt : array) {
				if(num >= pt.lowNum && num <= pt.highNum) {
					return pt.freeNum;
				}
			}
		}
		return 0;
	}

	// return real print price (excluding free prints)
	public static float getPrintPrice(String sizeKey, int num) {
		if(isReady()) {
			ArrayList<PriceTier> array = priceTables.get(sizeKey);
			if(array != null) {
				for(PriceTier pt : array) {
					if(num >= pt.lowNum && num <= pt.highNum) {
						// Free prints are subtracted before multiplying: num 30 in a tier priced
						// 0.5 with freeNum 10 gives 0.5 * 20 = 10.0.
						return pt.price * (num - pt.freeNum);
					}
				}
			}
		}
		return 0;
	}

    /**
     * Sends the promo code from an active deep link and, when eligible, the current promo
     * overlay's code. The listener's dataReadyNow() runs after every response, success or failure,
     * even if parsing threw.
     */
    public static void updatePriceTable(final IDeveloperPreferencesListener preferencesListener) {

		String promoCode = null;
		if (DeepLinkController.sharedController().hasActivePromoCode()) {
			promoCode = DeepLinkController.sharedController().getPromoCode();
		}
		boolean hasLaunchedCurrentOverlay = DeepLinkController.sharedController().hasLaunchedOverlay();
		boolean isOverrideNewUser = DeepLinkController.sharedController().isOverrideNewUser();

		String promoOverlayCode = null;
		// The overlay code is sent only while the overlay can still be applied, it has not been
		// applied before or on this launch, the deep link controller reports no launched overlay,
		// and the new-user override is off.
		if (PromoOverlayController.getCurrentPromoOverlay().isActiveForApply() &&
			!PromoOverlayController.getCurrentPromoOverlay().hasAppliedCurrentPromoOverlay() &&
			!PromoOverlayController.getCurrentPromoOverlay().hasAppliedPromoOverlayOnCurrentLaunch() &&
			!hasLaunchedCurrentOverlay &&
			!isOverrideNewUser) {

			promoOverlayCode = PromoOverlayController.getCurrentPromoOverlay().getPromoCode();
		}

        FreePrintsApi.getsInstance().getPriceTable(promoOverlayCode, promoCode, new ApiCallback() {
            @Override
            public void onSuccess(JSONObject result) {
                try {
					if(result.optJSONObject("pb") != null) {
						// The pb section is applied only where RegionHelper.isIN() is true;
						// elsewhere it is ignored.
						if(RegionHelper.isIN()) {
							JSONObject pbObject = result.optJSONObject("pb");

							// Store the new JSON as the last price object
							Price.setLastPriceObj(pbObject);

							Price.tblBasicPrice = DeveloperPreferences.getPriceTable(Price.kPriceTable, pbObject);
							// When the free or no-free table key is absent, that field reuses the
							// basic table object.
							if (pbObject.opt(Price.kPriceTableFree) != null) {
								Price.tblBasicPriceFree = DeveloperPreferences.getPriceTable(Price.kPriceTableFree, pbObject);
							} else {
								Price.tblBasicPriceFree = Price.tblBasicPrice;
							}

							if (pbObject.opt(Price.kPriceTableNoFree) != null) {
								Price.tblBasicPriceNoFree = DeveloperPreferences.getPriceTable(Price.kPriceTableNoFree, pbObject);
							} else {
								Price.tblBasicPriceNoFree = Price.tblBasicPrice;
							}
						}
					}
					if(result.optJSONObject("fp") != null) {
						// Parse the fp price table
						JSONObject json = result.optJSONObject("fp");

						// Built in a local map and assigned to priceTables only after every size
						// parses. A single bad entry therefore discards the whole fp update and
						// keeps the old tables, though any pb changes above remain.
						HashMap<String, ArrayList<PriceTier>> retMap = new HashMap<String, ArrayList<PriceTier>>();
						JSONObject priceTable = json.optJSONObject(priceTableKey);
						JSONArray sizes = priceTable.names();
						for(int j = 0; j < sizes.length(); ++j) {
							String key = sizes.optString(j);
							// Tiers are stored under the converted key, which is the key callers
							// of the price getters must pass.
							String sizeKey = SizeTypeManager.convertFromResponseSizeKey(key);
							if(priceTable.has(key)) {
								JSONObject priceJson = priceTable.getJSONObject(key);

								ArrayList<PriceTier> array = new ArrayList<PriceTier>();
								JSONArray items = priceJson.getJSONArray(itemsKey);
								for(int i = 0; i < items.length(); ++i) {
									JSONObject item = items.getJSONObject(i);
									PriceTier tier = new PriceTier();
									tier.lowNum = item.getInt(lowNumKey);
									tier.highNum = item.getInt(highNumKey);
									// Read from the size object, not from the item.
									tier.freeNum = priceJson.getInt(freeNumKey);
									tier.price = (float) item.getDouble(priceKey);
									array.add(tier);
								}
								retMap.put(sizeKey, array);
							}
						}

						priceTables = retMap;
					}
                } catch(Exception ex) {
                    // Parse errors are only logged; control still reaches the listener call below.
                    ex.printStackTrace();
                }
                if (preferencesListener != null) {
                    preferencesListener.dataReadyNow();
                }
            }
            @Override
            public void onFailed(JSONObject result) {
                // A failed request keeps the previous tables but still signals readiness.
                if (preferencesListener != null) {
                    preferencesListener.dataReadyNow();
                }
            }
        });
    }

	/**
	 * Applies one config object and ignores null. Flags written with defaults fall back to those
	 * defaults when their key is absent, whereas fields guarded by has() keep their previous
	 * values.
	 */
	public static void update(JSONObject data) {
		if(data != null) {
			try {

				JSONObject json = data;

				cancelReasons = json.optJSONArray("list_cancel_reason");
				if (json.has("passwordRequirement"))
					passwordRequirements = json.optJSONArray("passwordRequirement");
				if (json.has("passwordRequirementErrMsg"))
					passwordRequirementErrMsg = json.optString("passwordRequirementErrMsg");
				if (json.has("passwordRequirementMin"))
					passwordRequirementMin = json.optInt("passwordRequirementMin");

				// Written on every call, so a key missing from this config resets the stored value
				// to the default shown: false, true for the two SmartyStreets flags, and 14 for
				// show_rate_days.
				PreferenceStore.instance().putBoolean(ccLuhnTestEnabledKey, WrendaCommonUtils.optBoolean(json, ccLuhnTestEnabledKey, false));
				PreferenceStore.instance().putBoolean(showPblinkInDrawerKey, WrendaCommonUtils.optBoolean(json, showPblinkInDrawerKey, false));
				PreferenceStore.instance().putBoolean(showPtlinkInDrawerKey, WrendaCommonUtils.optBoolean(json, showPtlinkInDrawerKey, false));
				PreferenceStore.instance().putInt(showRateDaysKey, json.optInt(showRateDaysKey, 14));
				PreferenceStore.instance().putBoolean(isFridaySaleMydealsBannerKey, WrendaCommonUtils.optBoolean(json, isFridaySaleMydealsBannerKey, false));

				PreferenceStore.instance().putBoolean(writeSmartystreetsLogKey, WrendaCommonUtils.optBoolean(json, writeSmartystreetsLogKey, true));
				PreferenceStore.instance().putBoolean(checkSmartystreetsApiKey, WrendaCommonUtils.optBoolean(json, checkSmartystreetsApiKey, true));

				// Face detection also resets to false when its key is absent, through the
				// FaceDetectionEnable preference.
				setFaceDetectionEnabled(WrendaCommonUtils.optBoolean(json, ShoppingCart.fpFaceDetectionOnKey, false));

                if (json.has(pblinkKey))
					PreferenceStore.instance().putString(pblinkKey, json.optString(pblinkKey));

				if (json.has(fridaySaleMydealsBannerKey))
					PreferenceStore.instance().putString(fridaySaleMydealsBannerKey, json.optString(fridaySaleMydealsBannerKey));

                HashMap<AddressField, String> retMap = new HashMap<AddressField, String>();
                if (json.has(minimalVersionKey))
                    ClientVersionManager.setSupportedMininumVersion(json.optString(minimalVersionKey));

				if (json.has(fpSpaceColorKey))
					spaceColor = json.optString(fpSpaceColorKey, "#000000");

				if(json.has("LocalUploadNum")){
					DeveloperPreferences.setLocalUploadNumber(json.optInt("LocalUploadNum"));
				}

				if(json.has("ServerUploadNum")){
					DeveloperPreferences.setServerUploadNumber(json.optInt("ServerUploadNum"));
				}

				if(json.has(shippingEstimateKey)) {
					JSONObject shipping = json.optJSONObject(shippingEstimateKey);
					shippingEstimates = new HashMap<String, String> ();
					if (shipping != null && shipping.length() > 0) {
						JSONArray names = shipping.names();
						for(int i = 0; i < names.length(); ++i) {
							String key = (String) names.get(i);
							String value = shipping.getString(key);
							shippingEstimates.put(key, value);
						}
					}
				}

				if (json.has(addressLimitsKey)) {
					// The inner try stops a non-object addressLimits value from aborting the rest
					// of update; each entry that fails to decode is skipped on its own.
					try {
						JSONObject addressLimitJson = json.getJSONObject(addressLimitsKey);
						if (addressLimitJson != null && addressLimitJson.length() > 0) {
							addressLimits = new HashMap<String, Integer>();
							JSONArray names = addressLimitJson.names();
							for (int i = 0; i < names.length(); i++) {
								try {
									String key = (String) names.get(i);
									Integer value = Integer.decode(addressLimitJson.getString(key));
									addressLimits.put(key, value);
								} catch (Exception ex) {
									ex.printStackTrace();
								}
							}
						}
					} catch (Exception ex) {
					}
				}

				if (json.has(blockZipsKey)) {
					// getJSONArray throws when blockZips is not an array, and the outer catch then
					// skips every later section.
					JSONArray zips = json.getJSONArray(blockZipsKey);
					blockZips = new ArrayList<String>();
					for (int i = 0; i < zips.length(); i++) {
						String zip = zips.getString(i);
						blockZips.add(zip);
					}
				}
				JSONArray addresses = json.optJSONArray(blockAddressKey);
				if (addresses != null) {
					blockAddresses = new ArrayList<JSONObject>();
					for (int i = 0; i < addresses.length(); i++) {
						JSONObject address = addresses.getJSONObject(i);
						blockAddresses.add(address);
					}
				}

				if (json.has(paymentMethodsKey)) {
					JSONArray methods = json.getJSONArray(paymentMethodsKey);
					paymentMethods = new ArrayList<String>();
					for (int i = 0; i < methods.length(); i++) {
						// Stored lowercased, so "Card" becomes "card".
						String method = methods.getString(i).toLowerCase();
						paymentMethods.add(method);
					}
				}

				JSONArray dlist = json.optJSONArray("drawer_list");
				// An empty or missing drawer_list leaves both the stored string and
				// drawerItemTypes untouched; otherwise the raw list is persisted and the map is
				// rebuilt from scratch.
				if(dlist != null && dlist.length() > 0) {
					PreferenceStore.instance().putString("drawer_list", dlist.toString());
    				drawerItemTypes.clear();
					for(int i = 0; i < dlist.length(); ++i) {
						// This per-entry catch skips an element that is not an object or lacks an
						// id without stopping the loop. A missing type becomes 0.
						try {
							String key = dlist.optJSONObject(i).getString("id");
							int type = dlist.optJSONObject(i).optInt("type");
							drawerItemTypes.put(key, type);
						} catch(Exception ex) {
							ex.printStackTrace();
						}
					}
				}

				remindEnabled = WrendaCommonUtils.optBoolean(json, remindKey, false);
				if (json.has("address_validation_action")) {
					SmartyStreetsAPIHelper.getsInstance().updateAddressValidationMap(json.optJSONObject("address_validation_action"));
				}

				if(json.has(radialReferalsKey)) {
					radialReferals = json.getJSONArray(radialReferalsKey);
					String referals = radialReferals.toString();
					// Persisted as text under radiaReferals, as well as kept in the static array.
					PreferenceStore.instance().putString("radiaReferals", referals);
				}

				//Check whether we need to show in app message
				if(json.has(inAppMsgKey)) {
					try {
						JSONObject inAppMsg = json.getJSONObject(inAppMsgKey);
						// Timestamps are compared as longs, with "0" as the stored default; a
						// non-numeric value throws and the message is skipped.
						String oldTime = PreferenceStore.instance().getString(timestampKey, "0");
						String newTime = inAppMsg.getString(timestampKey);
						boolean block = false;
						if(inAppMsg.has(blockKey) && inAppMsg.getBoolean(blockKey)) {
							block = true;
						}
						// Unless block is set, a message whose timestamp is not newer than the
						// saved one is rejected by throwing into the catch below. For example,
						// saved 100 and new 100 shows nothing, while a blocking message shows on
						// every update.
						if(Long.parseLong(newTime) <= Long.parseLong(oldTime) && ! block) {
							throw new IllegalArgumentException("In App message time stamp is not correct!");
						}

						//Save this timestamp
						PreferenceStore.instance().putString(timestampKey, newTime);

						//Check button numbers
						JSONArray buttons = inAppMsg.getJSONArray(buttonsKey);
						// One extra slot holds the cancel button's name, and its buttonUrls slot
						// stays null, so choosing it opens nothing. The timestamp is saved before
						// this point, so a later failure still keeps the same message from showing
						// again.
						String [] buttonNames = new String[buttons.length() + 1];
						final String [] buttonUrls = new String[buttons.length() + 1];
						for(int i = 0; i < buttons.length(); ++i) {
							buttonNames[i] = buttons.getJSONObject(i).getString(nameKey);
							buttonUrls[i] = buttons.getJSONObject(i).getString(urlKey);
						}
						buttonNames[buttons.length()] = inAppMsg.getString(cancelButtonKey);

						// Without a last activity no dialog is built, yet the timestamp has
						// already been saved.
						final Activity activity = FBYActivity.getLastPossibleActivity();
						if(activity != null) {
							final AlertDialog.Builder builder = new AlertDialog.Builder(activity);
							// Not cancelable, so back or outside taps don't dismiss it and the
							// user must choose a button.
							builder.setCancelable(false);
							// Up to two configured buttons plus cancel fit the standard dialog
							// slots: cancel goes to negative, the first button to positive and the
							// second to neutral. Three or more buttons switch to an item list
							// without a title.
							if(buttonNames.length <= 3) {
								//Create AlertDialog
								//1. Prepare title and message
								builder.setTitle(inAppMsg.getString(titleKey));
								builder.setMessage(inAppMsg.getString(messageKey));

								//2. Prepare buttons
								builder.setNegativeButton(buttonNames[buttonNames.length - 1], new UrlClickListener(block));
								if(buttonNames.length >= 2) {
									builder.setPositiveButton(buttonNames[0], new UrlClickListener(buttonUrls[0]));
								}
								if(buttonNames.length == 3) {
									builder.setNeutralButton(buttonNames[1], new UrlClickListener(buttonUrls[1]));
								}
							} else {
								//Create AlertDialog
								//1. Prepare message
								final boolean exitAfterClick = block;
								builder.setMessage(inAppMsg.getString(messageKey));

								//2. Prepare button lists
								builder.setItems(buttonNames, new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which) {
										try {
											if(buttonUrls[which] != null) {
												Intent intent = new Intent( android.content.Intent.ACTION_VIEW);
												intent.setData(Uri.parse(buttonUrls[which]));
												try {
													activity.startActivity(intent);
												} catch(Exception ex) {

												}
											}
											// The last item is the cancel entry, whose URL is
											// null; with block set, choosing it ends the process.
											if(which == buttonUrls.length - 1 && exitAfterClick) { //close the app
												System.exit(0);
											}
										} catch(Exception ex) {
											ex.printStackTrace();
										}
									}
								});
							}

							//Display this dialog
							PurpleRainApp.getLastInstance().postInMainQuery(new Runnable(){
								@Override
								public void run() {
									try {
										// Creation and display happen inside the Runnable posted
										// through postInMainQuery, and any failure to show is
										// ignored.
										builder.create().show();
									} catch (Exception e) {

									}
								}
							});
						}
					} catch(Exception ex) {
						ex.printStackTrace();
					}
				}

				if (json.has(statesKey)) {
					try {
						// A non-object states value is logged and the previous statesJson is kept.
						statesJson = json.getJSONObject(statesKey);
					} catch (Exception excep) {
						excep.printStackTrace();
					}
				}

				if (json.has(preloadKey)) {
					String screenType;
					DeviceUtils.DeviceType deviceType = DeviceUtils.checkDeviceType(PurpleRainApp.getLastInstance());
					// The device type picks which preload array is used: PAD_3x4 reads ipad,
					// PHONE_1x2 reads aspect_ratio_2, and any other type reads other.
					switch (deviceType) {

						case PAD_3x4:
							screenType = "ipad";
							break;
						case PHONE_1x2:
							screenType = "aspect_ratio_2";
							break;
						default:
							screenType = "other";
							break;
					}
					try {
						JSONObject jsonObject = json.optJSONObject(preloadKey);
						// preloadList becomes null when the chosen array is absent, which makes
						// cachePreLoadList do nothing.
						if (jsonObject != null)
							preloadList = jsonObject.optJSONArray(screenType);
					} catch (Exception excep) {
						excep.printStackTrace();
					}
				}

				if(json.has(constsKey)) {
					JSONObject constsJson = json.optJSONObject(constsKey);

				}

				// URL of reward welcome screen

				if (json.has("rewards_screen0")) {
					JSONObject rewardJson = json.getJSONObject("rewards_screen0");
					DeviceUtils.DeviceType deviceType = DeviceUtils.checkDeviceType(PurpleRainApp.getLastInstance());
					// Uses the same device mapping as the preload section, choosing
					// background_ipad, background_aspect_ratio_2 or background.
					switch (deviceType) {
						case PAD_3x4:
							rewardWelcomeUrl = rewardJson.optString("background_ipad");
							break;
						case PHONE_1x2:
							rewardWelcomeUrl = rewardJson.optString("background_aspect_ratio_2");
							break;
						default:
							rewardWelcomeUrl = rewardJson.optString("background");
							break;

					}

					// optString gives an empty string for a missing key. Only a non-empty URL is
					// persisted, though the field is set either way.
					if (!TextUtils.isEmpty(rewardWelcomeUrl)) {
						PreferenceStore.instance().putString("reward_welcome_url", rewardWelcomeUrl);
					}
				}

				// A/B Test
				JSONObject ab_test = json.optJSONObject("ab_test");
				if (ab_test != null) {
					// True only when ab_test.reward equals "reward", ignoring case; any other or
					// missing value stores false.
					PreferenceStore.instance().putBoolean("reward_invite_earn_message_tag", ab_test.optString("reward", "").toLowerCase().equals("reward"));
				}

			} catch(Exception ex) {
				// Any exception not caught inside a section lands here and stops the remaining
				// sections, while sections already applied stay applied.
				ex.printStackTrace();
			}
		}
    }

	/**
	 * Backed by the FaceDetectionEnable preference, which update() rewrites on each call; it reads
	 * false before any write.
	 */
	public static boolean isFaceDetectionEnabled() {
		return PreferenceStore.instance().getBoolean("FaceDetectionEnable", false);
	}

	private static void setFaceDetectionEnabled(boolean enabled) {
		PreferenceStore.instance().putBoolean("FaceDetectionEnable", enabled);
	}

	public static String getSpaceColor() {
		return spaceColor;
	}
}
