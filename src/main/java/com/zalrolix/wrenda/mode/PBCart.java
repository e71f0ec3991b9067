/*
 * Keeps the app's cart as a lazily created singleton that maps each book id to a BookItem holding
 * the book's print type, quantity, reorder flag and upsell offer choices. After every change, the
 * whole map is written to a private SharedPreferences file as a set of JSON strings. On creation,
 * the cart restores its GUID, shipping address and market-collect screen from PreferenceStore,
 * then loads the items. If no stored set exists, it falls back to reading and deleting per-book
 * .bki files. toJSONFilePath turns the cart, its books and their photo items into one
 * gzip-compressed JSON order file. clear() resets everything and drops the singleton, so the next
 * getInstance builds a fresh cart.
 */
package com.zalrolix.wrenda.mode;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.alnoro.freeprints.BaseCart;
import com.alnoro.freeprints.workflow.pages.home.BaseStartActivity;
import com.alnoro.wrenda.commonlibrary.tools.DeviceUtils;
import com.zalrolix.wrenda.DeepLinkController;
import com.zalrolix.wrenda.PurpleRainApp;
import com.zalrolix.wrenda.RegionHelper;
import com.zalrolix.wrenda.helper.AorBTestHelper;
import com.zalrolix.wrenda.helper.TrackerHelper;
import com.zalrolix.wrenda.info.Preference;
import com.zalrolix.wrenda.mode.PhotoBook.PrintType;
import com.zalrolix.wrenda.tools.AppLogger;
import com.zalrolix.wrenda.tools.JsonFileHelper;
import com.zalrolix.wrenda.tools.PhotobookLogger;
import com.zalrolix.wrenda.tools.PreferenceStore;
import com.zalrolix.wrenda.utilities.networking.PromoOverlayController;
import com.zalrolix.wrenda.utilities.networking.LogDispatcher;
import com.zalrolix.wrenda.workflow.pages.payment.sub.ProductCheckoutManager.PRODUCT;
import com.zalrolix.wrenda.workflow.pages.selectphoto.common.Source;
import com.zalrolix.wrenda.workflow.pages.upsell.UpsellManager2;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.OutputStreamWriter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.TimeZone;
import java.util.UUID;
import java.util.zip.GZIPOutputStream;

import org.json.JSONException;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

@SuppressLint("NewApi")
public class PBCart extends BaseCart {
	/**
	 * Sent as "cartVersion" in every order file built by toJSONFilePath.
	 */
	public static String cartVersion = "4.0";
	/**
	 * PreferenceStore key read by getSavePromoCode, which returns "" when it is absent;
	 * restoreShippingMethodAndPromoCode writes "" here.
	 */
	public static String promoCodePreferenceKey = "orderpromocode";

	/**
	 * Directory segment placed between the item cache path and the cart GUID; it names the folder
	 * of .bki files that loadBookItemsFromCache migrates and clearPersistentBookItems deletes.
	 */
	public static String bookItemsPath = "/BookItems/";
	/**
	 * Key in the "book_item_info" preferences under which saveBookItems stores the current cart's
	 * items as a set of JSON strings.
	 */
	private static String bookItemPreferenceKey = "book_item";
	/**
	 * Key of the snapshot taken by saveLastBookItemsForNormalOrder; it is written and read in the
	 * same format as the current cart's key.
	 */
	private static String lastNormalBookItemKey = "last_normal_book_item";
	/**
	 * Key of the snapshot taken by saveLastBookItemsForHolidayGifting.
	 */
	private static String lastUpsellBookItemKey = "last_upsell_book_item";
	// Key under which the campaign (utm source) of the order is sent with the cart.
	private static String utmSourceKey = "utm_source";
	/**
	 * Created by getInstance and set back to null by clear(), so the cart after a clear is a new
	 * object.
	 */
	private static PBCart instance;
	/**
	 * Used only by prepareReorderPhotoItems to stamp upload times. It follows the device's default
	 * locale.
	 */
	private static SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMddHHmmss", Locale.getDefault());

	/**
	 * Keyed by book id. Insertion order fixes each book's "index" in the order file. After a
	 * reload from preferences, the order is whatever the stored set's iteration yields.
	 */
	private LinkedHashMap<String, BookItem> bookItems = new LinkedHashMap<>();
	/**
	 * Assigned at the end of the constructor; loadBookItems runs only afterwards, from
	 * createInstance, so it always finds this set.
	 */
	private SharedPreferences preferences;
	/**
	 * Set to false by copyOrder and read through isNormalCart; true for a new cart.
	 */
	private boolean normalCart = true;

	/**
	 * Kept in memory only; it is neither saved nor restored with the book items.
	 */
	private ArrayList<ArrayList<String>> bookRelationships = new ArrayList<>(); // groups of related book ids
	/**
	 * INDEX_INVALID means no screen is recorded; the value is mirrored in PreferenceStore under
	 * "MarketCollect_ScreenIndex".
	 */
	com.zalrolix.wrenda.tools.MarketCollectTracker.MarketCollectScreen marketCollectScreen = com.zalrolix.wrenda.tools.MarketCollectTracker.MarketCollectScreen.INDEX_INVALID;

	/**
	 * Returns null for an empty cart, "" when any step fails, and otherwise the absolute path of
	 * the gzip file. pr_type picks the book list and the upsell flags added to each book.
	 */
	@Override
	protected String toJSONFilePath(PRODUCT pr_type) {
		if (bookItems.size() == 0)
			return null;

		JSONObject obj = new JSONObject();
		try {
			obj.put("clientVersion", version);
			obj.put("cartVersion", cartVersion);
			obj.put("session_id", PurpleRainApp.uuid);
			obj.put("first_launch", PurpleRainApp.getLastInstance().firstLaunch);
			obj.put("os", DeviceUtils.getOSInfo());
			// One counter per Source value, filled while photo items are added and reported at the
			// end as countForEachSources.
			int[] sourceCounts = new int[Source.values().length];
			{
				obj.put("locale", RegionHelper.LocalIdentifier());
				// The four promo blocks run in sequence, and each later hit overwrites promoCode
				// and promoType. With no user code, an overlay code beats a notification code,
				// which beats a deep-link code; a user code always wins. Example: user code "",
				// deep-link "A", overlay "B" gives promoCode "B" with promoType "overlay".
				if (TextUtils.isEmpty(getPromoCode().getCode())) {
					if (!TextUtils.isEmpty(deepLinkPromoCode)) {
						obj.put("promoCode", deepLinkPromoCode);
						obj.put("promoType", "deeplink");
					}
				}
				if (getPromoCode().getCode().length() < 1) {
					if (!TextUtils.isEmpty(notificationPromoCode)) {
						obj.put("promoCode", notificationPromoCode);
						obj.put("promoType", "notification_promocode");
					}
				}
				if (TextUtils.isEmpty(getPromoCode().getCode())) {
					if (!TextUtils.isEmpty(promoOverlayCode)) {
						obj.put("promoCode", promoOverlayCode);
						obj.put("promoType", "overlay");
					}
				}
				if (!TextUtils.isEmpty(getPromoCode().getCode())) {
					obj.put("promoCode", getPromoCode().getCode());
					obj.put("promoType", "user");
				}
			}

			// add promo overlay logging data to order pickle
			try {
				// Any exception here, including a missing current overlay, is swallowed so the
				// order can still be built without this field.
				org.json.JSONObject promoOverlayLogging = LogDispatcher.getInstance().getLoggingInfo(PromoOverlayController.getCurrentPromoOverlay().getLogType());
				if (promoOverlayLogging != null) {
					obj.put("promoOverlayLoggingInfo", promoOverlayLogging);
				}
			} catch (Exception localException) {

			}

			// add GCM campaign source info to order pickle
			try {
				// Campaign data is stored under a key named by the campaign itself, and only when
				// both the data and the name are non-null; failures are swallowed.
				org.json.JSONObject gcmCampaignLogging = com.zalrolix.wrenda.gcm.GcmCampaignManager.getInstance().gcmCampaignSource();
				if (gcmCampaignLogging != null) {
					String campaign = com.zalrolix.wrenda.gcm.GcmCampaignManager.getInstance().campaignName();
					if (campaign != null) {
						obj.put(campaign, gcmCampaignLogging);
					}
				}
			} catch (Exception localException) {

			}

			// An empty shipping method is replaced by stdShipKey through setShippingMethod, so the
			// cart keeps the default after this call.
			if (TextUtils.isEmpty(shippingMethod)) {
				setShippingMethod(stdShipKey);
			}

			obj.put("shippingMethod", shippingMethod);
			obj.put("ShippingAddress", new org.json.JSONObject(shippingAddress));
			// Two values come from the A/B helper by test name; "elv_payment" is always the fixed
			// string shown.
			JSONObject abTestType = new JSONObject();
			{
				abTestType.put("shippingPrice",
						AorBTestHelper.sharedInstance().getABTestVariations("ShippingPrice A/B test"));
				abTestType.put("giftboxSCUPrice",
						AorBTestHelper.sharedInstance().getABTestVariations("GiftBoxSCUPrice"));
				abTestType.put("elv_payment", "ELVPaymentShown");
			}
			obj.put("abTestType", abTestType);
			// add cart id
			obj.put("cartID", getGuid());
			if (marketCollectScreen != com.zalrolix.wrenda.tools.MarketCollectTracker.MarketCollectScreen.INDEX_INVALID) {
				org.json.JSONObject o = new org.json.JSONObject();
				o.put("screen_index", marketCollectScreen.ordinal());
				o.put("screen_name", marketCollectScreen.getValue());
			}
			// add book items
			JSONObject photoBooks = new JSONObject();
			JSONArray photoBookIDs = new JSONArray();
			JSONArray photoItems = new JSONArray();
			// For UPSELL_MORE_BOOKS, the books come from UpsellManager2 instead of this cart.
			// Their ids must still resolve in PhotoBookManager.
			List<BookItem> bookList = getBookItemList();
			if(pr_type == PRODUCT.UPSELL_MORE_BOOKS){
				bookList = UpsellManager2.getInstance().getBookItemList();
			}
			for (int i = 0; i < bookList.size(); i++) {
				BookItem bookItem = bookList.get(i);
				photoBookIDs.add(bookItem.getBookId());
				// If a book id has no photobook, pb is null and the next line throws; the outer
				// catch then returns "". checkPhotoBookIsNull prunes such items beforehand.
				PhotoBook pb = PhotoBookManager.getInstance().getPhotoBook(bookItem.getBookId());
				org.json.JSONObject photoBook = pb.exportJSONObject(true);
				org.json.JSONObject printInfo = new org.json.JSONObject();
				// The print object has a single entry, the print type's value mapped to the
				// quantity: quantity 2 gives {"<type value>": 2}.
				printInfo.put(bookItem.getPrintType().getValue(), bookItem.getQuantity());
				photoBook.put("print", printInfo);
				// The "upgrade" entry is written only for the two hard-cover upgrade products, and
				// only when a pre-upgrade type with a non-empty value was recorded.
				if(pr_type == PRODUCT.UPSELL_SMALLHARD_UPGRADE || pr_type == PRODUCT.UPSELL_LARGEHARD_UPGRADE){
					if (bookItem.getPrintType_beforeUpgrade() != null && !TextUtils.isEmpty(bookItem.getPrintType_beforeUpgrade().getValue())){
						org.json.JSONObject printInfo_beforeUpgrade = new org.json.JSONObject();
						printInfo_beforeUpgrade.put(bookItem.getPrintType_beforeUpgrade().getValue(), bookItem.getQuantity_beforeUpgrade());
						photoBook.put("upgrade", printInfo_beforeUpgrade);
					}
				}
				// save upselling data
				if (bookItem.getUpsellingData() != null && bookItem.getUpsellingData().size() > 0) {
					org.json.JSONArray upsellingJsonArray = new org.json.JSONArray();
					for (int j = 0; j < bookItem.getUpsellingData().size(); j++) {
						upsellingJsonArray.put(bookItem.getUpsellingData().get(j));
					}
					photoBook.put("upsellings", upsellingJsonArray);
				}

				// upselling results
				if (bookItem.upsellingResults != null && bookItem.upsellingResults.size() > 0) {
					Set<String> rKeys = bookItem.upsellingResults.keySet();
					org.json.JSONObject result = new org.json.JSONObject();
					for (String rKey : rKeys) {
						boolean rValue = bookItem.upsellingResults.get(rKey);
						result.put(rKey, rValue);
					}
					photoBook.put("upselling_results", result);
				}

				// upselling final result
				if (bookItem.upsellingFinalResults != null && bookItem.upsellingFinalResults.size() > 0) {
					Set<String> rKeys = bookItem.upsellingFinalResults.keySet();
					Iterator<String> iterator = rKeys.iterator();
					org.json.JSONObject result = new org.json.JSONObject();
					while (iterator.hasNext()) {
						String key = iterator.next();
						HashMap<String, Boolean> rValue = bookItem.upsellingFinalResults.get(key);
						Set<String> rValueKeys = rValue.keySet();
						Iterator<String> innerIterator = rValueKeys.iterator();
						org.json.JSONObject finalResult = new org.json.JSONObject();
						while (innerIterator.hasNext()) {
							String innerKey = innerIterator.next();
							finalResult.put(innerKey, rValue.get(innerKey).booleanValue());
						}
						result.put(key, finalResult);
					}
					photoBook.put("upselling_final_result", result);
				}

				// The book's zero-based position in bookList, which for the normal cart follows
				// the map's order.
				photoBook.put("index", i);
				// Every product other than NORMAL_CART is marked post-upsell; the two upgrade
				// products also get is_post_upsell_upgrade.
				if (pr_type != PRODUCT.NORMAL_CART) {
					photoBook.put("is_post_upsell", "1");
					if(pr_type == PRODUCT.UPSELL_SMALLHARD_UPGRADE || pr_type == PRODUCT.UPSELL_LARGEHARD_UPGRADE){
						photoBook.put("is_post_upsell_upgrade", "1");
					}
				}

				// save address validation result
				if (originalAddress != null && correctedAddress != null) {
					org.json.JSONObject validationResult = new org.json.JSONObject();
					if (originalAddress != null) {
						validationResult.put("original_address", originalAddress);
					}
					if (correctionsMode >= 0) {
						validationResult.put("corrections_mode", correctionsMode);
					}
					if (!TextUtils.isEmpty(devMatchMode)) {
						validationResult.put("dpv_match_code", devMatchMode);
					}
					if (correctedAddress != null) {
						validationResult.put("corrected_address", correctedAddress);
					}
					if (!TextUtils.isEmpty(footNotes)) {
						validationResult.put("footnotes", footNotes);
					}
					if (!TextUtils.isEmpty(dpvFootNotes)) {
						validationResult.put("dpvfootnotes", dpvFootNotes);
					}
					if (errorFields != null) {
						validationResult.put("error_fields", errorFields);
					}
					if (validationResult.length() > 0) {
						validationResult.put("corrections_accepted", (correctedAccepted ? 1 : 0));
					}
					obj.put("address_validation_result", validationResult);
				}

				//add photo books info
				photoBooks.put(bookList.get(i).getBookId(), photoBook);
				//add this book's photo items
				if (bookItem.getType() == BookItem.TYPE_REORDER) {
					prepareReorderPhotoItems(photoItems, bookItem.getBookId());
					continue;
				}
				List<CartItem> items = pb.getAllUsedPhotoItems();
				// Each used photo item becomes one entry, tagged with its book's UUID so the items
				// array can hold photos of several books.
				for (CartItem cartItem : items) {
					JSONObject item = new JSONObject();
					photoItems.add(item);
					item.put("book_id", pb.getUUID());
					item.put("itemID", cartItem.getItemID());
					item.put("itemUploadTime", cartItem.uploadTime);
					try {
						// Creation time is written in UTC with a fixed US pattern:
						// timestampCreated 0 gives "1970-01-01 00:00:00". A failure here is only
						// printed, and the item keeps the fields already put.
						SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
						sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
						item.put("kPhotoCreateDate", sdf.format(new Date(cartItem.timestampCreated)));
						item.put("eyeCenterX", cartItem.eyeCenterX);
						item.put("eyeCenterY", cartItem.eyeCenterY);
						if (cartItem.totalFace != null) {
							item.put("totalFace", cartItem.totalFace.toString());
						}
					}
					catch (Exception e){
						e.printStackTrace();
					}
					// A negative orientation is left out. A zero is changed to 1 on the cart item
					// itself, so the change persists and 0 is never sent.
					if (cartItem.clientOrientation >= 0) {
						if (cartItem.clientOrientation == 0) {
							cartItem.clientOrientation = 1;
						}
						item.put("client_ori", cartItem.clientOrientation);
					}
					if (cartItem.fileSize != null) {
						item.put("file_size", cartItem.fileSize);
					}
					if (cartItem.md5 != null) {
						item.put("md5", cartItem.md5);
					}
					if (cartItem.likesCount >= 0) {
						item.put("kFBYPhotolikeCount", cartItem.likesCount);
					}
					if (!TextUtils.isEmpty(cartItem.comment)) {
						item.put("kFBYPhotoCaption", cartItem.comment);
					}
					if (!TextUtils.isEmpty(cartItem.location)) {
						item.put("kFBYPhotolocation", cartItem.location);
					}
					// Width and height are sent together, and only when a positive width is known.
					if (cartItem.getImageWidth() > 0) {
						item.put("w", cartItem.getImageWidth());
						item.put("h", cartItem.getImageHeight());
					}
					Source s = cartItem.getSource();
					// Counts the photo for its source; the name is sent in lower case, so Local
					// becomes "local".
					sourceCounts[s.ordinal() - Source.Local.ordinal()]++;
					item.put("itemSource", s.name().toLowerCase());
				}
			}
			obj.put("photobooks", photoBooks);
			obj.put("photobookIDs", photoBookIDs);
			obj.put("items", photoItems);
			// Checks photobooks, then ids, then items, and reports only the first empty one as a
			// tracker event; the file is still written. Example: one non-reorder book with no used
			// photos reports "items size=0!".
			String error = "";
			if (photoBooks.size() <= 0) {
				error = "photobooks size=0!";
			} else if (photoBookIDs.size() <= 0) {
				error = "photobookIDs size=0!";
			} else if (photoItems.size() <= 0) {
				error = "items size=0!";
			}
			if (!TextUtils.isEmpty(error)) {
				try {
					TrackerHelper.sendEvent(PurpleRainApp.getLastInstance(), "FPCart Error", error, "cartID=" + getGuid()
							+ ", " + Preference.getInstallID(), 1L);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			// Rounds to two decimals with a US locale so the separator is a dot, then parses back
			// to a float: 19.999 gives "20.00", which gives 20.0. If parsing fails, the string is
			// sent instead.
			String total = String.format(Locale.US, "%.2f", getTotal());
			try {
				obj.put("priceTotal", Float.parseFloat(total));
			} catch (Exception e) {
				obj.put("priceTotal", total);
			}

			// Lists every source except Unknown by its lower-case name, including sources with a
			// count of 0.
			HashMap<String, Object> countForEachSources = new HashMap<>();
			for (Source s : Source.values()) {
				if (s != Source.Unknown) {
					countForEachSources.put(s.name().toLowerCase(), sourceCounts[s.ordinal() - Source.Local.ordinal()]);
				}
			}
			obj.put("countForEachSources", new org.json.JSONObject(countForEachSources));

			// Cart-level upsell data from the base cart, copied into a list.
			if (upsellingData != null && upsellingData.size() > 0) {
				obj.put("upsellings", new ArrayList<>(upsellingData));
			}
			if (upsellingResult != null && upsellingResult.size() > 0) {
				obj.put("upselling_results", upsellingResult);
			}
			if (finalUpsellingResult != null && finalUpsellingResult.size() > 0) {
				obj.put("upselling_final_result", finalUpsellingResult);
			}

			// The deep-link campaign value is written under "utm_source" only when it is
			// non-empty.
			String utmSource = DeepLinkController.sharedController().getCampainValue();
			if (!TextUtils.isEmpty(utmSource)) {
				obj.put(utmSourceKey, utmSource);
			}

			// Fixed labels for each upsell variant; nothing here depends on the cart.
			JSONObject upsellType = new JSONObject();
			{
				upsellType.put("more_books_pcu", "AddMoreSizeA");
				upsellType.put("skip_pcu", "skip_pcu");
				upsellType.put("hard_cover_pcu", "UpgradeHardCoverA");
				upsellType.put("large_hard_upgrade_pcu", "LargeHardUpgradePriceA");
				upsellType.put("holiday_gifting_pcu", "HolidayGiftingA");
				upsellType.put("phototiles_pca", "DefaultPhotoTilesPCUA");
			}
			obj.put("upsellType", upsellType);

			// The temp file goes into the item cache folder when there is one, otherwise into the
			// default temp directory; it is not deleted here, so the caller owns it.
			String cacheFolder = PurpleRainApp.getLastInstance().getItemCachePath();
			File jsonFile;
			if (cacheFolder != null) {
				jsonFile = File.createTempFile("purplerainSubmit", ".gz", new File(cacheFolder));
			} else {
				jsonFile = File.createTempFile("purplerainSubmit", ".gz");
			}

			OutputStreamWriter writer = null;
			try {
				// A write failure is reported and an empty string is returned. An exception
				// from close() in the finally block reaches the outer catch, which returns an
				// empty string.
				writer = new OutputStreamWriter(new GZIPOutputStream(
						new FileOutputStream(jsonFile)), "UTF-8");
				// The JSON is streamed through UTF-8 and gzip. Closing the writer in finally also
				// finishes the gzip stream, which completes the file.
				obj.writeJSONString(writer);
				writer.flush();
			} catch (Exception e) {
				TrackerHelper.sendEvent(PurpleRainApp.getLastInstance(), "FPCart Save Error", "save",
						"cart = " + guid + " account = " + Preference.getInstallID() + "  error msg = "
								+ e.getMessage(), 1L);
				return "";
			} finally {
				if (writer != null)
					writer.close();
			}
			// Reached only after the writer is closed, so the path points to a complete gzip file.
			return jsonFile.getAbsolutePath();
		} catch (Exception e) {
			PhotobookLogger.sendExceptionToGA(e);
			e.printStackTrace();
			TrackerHelper.sendEvent(PurpleRainApp.getLastInstance(), "FPCart Save Error", "save", "cart = " + guid
					+ " account = " + Preference.getInstallID() + "  error msg = " + e.getMessage(), 1L);
			return "";
		}
	}

	/**
	 * Order matters here. A missing CartGUID reads as "-1", so the new-cart reason is recorded
	 * before restoreCartGUID makes a GUID. Book items are loaded later by createInstance.
	 */
	private PBCart() {
		restoreShippingAddress();
		version = DeviceUtils.getAppFullVersion(PurpleRainApp.getLastInstance());
		if (PreferenceStore.instance().getString("CartGUID", "-1").equals("-1")) {
			com.zalrolix.wrenda.tools.MarketCollectTracker.getInstance().saveCartChangedParams("Null", com.zalrolix.wrenda.tools.MarketCollectTracker.CartChangeReason.REASON_NEW_CART);
		}
		restoreCartGUID();
		restoreMarketCollectScreen();
		preferences = PurpleRainApp.getLastInstance().getSharedPreferences("book_item_info", Context.MODE_PRIVATE);
	}

	/**
	 * The finally block runs even if resetting the promo code or pruning photobooks throws. Items
	 * are cleared under the current GUID's folder before refreshCartGUID replaces the GUID.
	 * Nulling instance last makes the next getInstance build a new cart. Throwables in the finally
	 * block are swallowed.
	 */
	@Override
	public void clear() {
		try {
			BaseCart.PromoCode.getInstance().setCode("");
			PhotoBookManager.getInstance().deleteAllUselessPhotoBooks();
		} finally {
			try {
				clearBookItems();
				getInstance().refreshCartGUID();
				com.alnoro.freeprints.workflow.pages.home.CartManager.setCheckoutClicked(false);
				instance = null;
			} catch (Throwable localThrowable) {
			}
		}
	}

	/**
	 * A missing or empty stored value gives INDEX_INVALID; otherwise the string saved by
	 * setMarketCollectScreen is parsed back.
	 */
	public void restoreMarketCollectScreen() {
		String screenJson = PreferenceStore.instance().getString("MarketCollect_ScreenIndex", null);
		if (!TextUtils.isEmpty(screenJson)) {
			marketCollectScreen = com.zalrolix.wrenda.tools.MarketCollectTracker.MarketCollectScreen.fromString(screenJson);
		}else {
			marketCollectScreen = com.zalrolix.wrenda.tools.MarketCollectTracker.MarketCollectScreen.INDEX_INVALID;
		}
	}

	/**
	 * A stored GUID of at least 10 characters is reused along with its saved address and address
	 * logs. The "-1" default has length 2, so a fresh install gets a new GUID.
	 */
	public void restoreCartGUID() {
		String temp = PreferenceStore.instance().getString("CartGUID", "-1");
		if (!TextUtils.isEmpty(temp) && temp.length() >= 10) {
			guid = temp;
			restoreShippingAddress();
			restoreAddressLogs();
		} else {
			refreshCartGUID();
		}
	}

	/**
	 * A new upper-case UUID has 36 characters, so restoreCartGUID keeps it on the next start. The
	 * saved address, address logs and market-collect screen belong to the old GUID and are
	 * removed.
	 */
	@Override
	public void refreshCartGUID() {
		guid = UUID.randomUUID().toString().toUpperCase();
		PreferenceStore.instance().putString("CartGUID", guid);
		removePersistentShippingAddress();
		removeAddressLogs();
		com.zalrolix.wrenda.tools.MarketCollectTracker.getInstance().trackCartIDChangedReason();
		clearMarketCollectScreen();
	}

	/**
	 * Removes only the stored value; guid in memory is unchanged until the next restoreCartGUID
	 * makes a new one.
	 */
	public void clearPersistCartGUID() {
		PreferenceStore.instance().remove("CartGUID");
	}

	/**
	 * Returns a new list in map order, so callers may change the list without touching the cart;
	 * the BookItem objects are shared.
	 */
	public List<BookItem> getBookItemList() {
		ArrayList<BookItem> items = new ArrayList<BookItem>();
		items.addAll(bookItems.values());
		return items;
	}

	public int getBookCount() {
		return bookItems.size();
	}

	public BookItem getBookItem(String bookId) {
		return bookItems.get(bookId);
	}

	/**
	 * Looked up in PhotoBookManager, so the result can be null even for an id that is in the cart.
	 */
	public PhotoBook getPhotoBook(String bookID) {
		return PhotoBookManager.getInstance().getPhotoBook(bookID);
	}

	public List<String> getBookIds() {
		ArrayList<String> bookIds = new ArrayList<String>();
		bookIds.addAll(bookItems.keySet());
		return bookIds;
	}

	/**
	 * Iterates over a copy of the ids so that deletePhotoBook can change the map mid-loop. Returns
	 * how many items remain after dropping those whose photobook is gone.
	 */
	public int checkPhotoBookIsNull() {
		List<String> bookIds = getBookIds();
		for (int i = 0; i < bookIds.size(); i++) {
			if (getPhotoBook(bookIds.get(i)) == null) {
				deletePhotoBook(bookIds.get(i));
			}
		}
		return getBookCount();
	}

	/**
	 * Returns the photobook of the first item in map order, skipping reorder items when asked;
	 * null when no item qualifies or the photobook is missing.
	 */
	public PhotoBook getFirstPhotoBook(boolean skipReorderItem) {
		List<BookItem> items = getBookItemList();
		for (int i = 0; i < items.size(); i++) {
			if (skipReorderItem && items.get(i).getType() == BookItem.TYPE_REORDER)
				continue;
			return getPhotoBook(items.get(i).getBookId());
		}
		return null;
	}

	/**
	 * A new item has only its id, type TYPE_DEFAULT and quantity 0; it is added to the map but not
	 * saved here.
	 */
	private BookItem getOrCreateBookItem(String bookId) {
		if (bookItems.containsKey(bookId)) return bookItems.get(bookId);
		BookItem bookItem = new BookItem();
		bookItem.setBookId(bookId);
		bookItems.put(bookId, bookItem);
		return bookItem;
	}

	/**
	 * Creates the item if needed, sets the pre-upgrade type and quantity, then saves all items.
	 * These two fields are not part of the JSON saveBookItems writes, so only the in-memory item
	 * and parcels carry them.
	 */
	public void setPhotoBookSizeAndCount_BeforeUpgrade(String bookId, PrintType printType_BeforeUpgrade, int quantity_BeforeUpgrade) {
		BookItem bookItem = null;
		if (bookItems.containsKey(bookId)) {
			bookItem = bookItems.get(bookId);
		} else {
			bookItem = getOrCreateBookItem(bookId);
		}
		bookItem.setPrintType_beforeUpgrade(printType_BeforeUpgrade);
		bookItem.setQuantity_beforeUpgrade(quantity_BeforeUpgrade);
		saveBookItems();
	}

	/**
	 * An item whose photobook is a reorder becomes TYPE_REORDER and copies the preview URL. Other
	 * items keep whatever type they had. The whole map is saved afterwards.
	 */
	public void setPhotoBookSizeAndCount(String bookId, PrintType printType, int quantity) {
		BookItem bookItem = null;
		if (bookItems.containsKey(bookId)) {
			bookItem = bookItems.get(bookId);
		} else {
			bookItem = getOrCreateBookItem(bookId);
		}
		bookItem.setPrintType(printType);
		bookItem.setQuantity(quantity);

		// a reorder photobook marks its item as reorder and keeps its preview url
		PhotoBook bookMatched = PhotoBookManager.getInstance().getPhotoBook(bookId);
		if (bookMatched != null && bookMatched.isReorder()) {
			bookItem.type = BookItem.TYPE_REORDER;
			bookItem.previewUrl = bookMatched.getPreviewUrl();
		}

		saveBookItems();
	}

	/**
	 * The four methods below require the book to be in the cart; an unknown id throws
	 * NullPointerException before anything changes.
	 */
	public void addPhotoBookUpsellingData(String bookId, String offerId) {
		if (!bookItems.containsKey(bookId))
			throw new NullPointerException();
		bookItems.get(bookId).putUpsellingData(offerId);
		saveBookItems();
	}

	public void removePhotoBookUpsellingData(String bookId, String offerId) {
		if (!bookItems.containsKey(bookId))
			throw new NullPointerException();
		bookItems.get(bookId).removeUpsellingData(offerId);
		saveBookItems();
	}

	/**
	 * Besides the plain result, this also marks the offer's final result as modified with the same
	 * selection.
	 */
	public void setPhotoBookUpsellingResult(String bookId, String offerId, boolean selected) {
		if (!bookItems.containsKey(bookId))
			throw new NullPointerException();
		bookItems.get(bookId).putUpsellingResult(offerId, selected);
		saveBookItems();
	}

	public void setPhotoBookUpsellingFinalResult(String bookId, String offerId, boolean selected, boolean selectable,
			boolean disabled, boolean modified) {
		if (!bookItems.containsKey(bookId))
			throw new NullPointerException();
		bookItems.get(bookId).putUpsellingFinalResult(offerId, selected, selectable, disabled, modified);
		saveBookItems();
	}

	/**
	 * An unknown id is ignored here rather than throwing.
	 */
	public void clearPhotoBookUpsellingFinalResult(String bookId) {
		if (bookItems.containsKey(bookId)) {
			bookItems.get(bookId).clearUpsellingFinalResult();
			saveBookItems();
		}
	}

	/**
	 * Adds the missing id to every group that already holds either id; if no group matches, a new
	 * group is added. Example: with [[A,B]], adding (C,B) gives [[A,B,C]], while adding (D,E)
	 * appends [D,E]. Two null ids append an empty group.
	 */
	public void addBookRelationShip(String black_soft_bookId, String hard_bookId) {
		boolean added = false;
		for (ArrayList<String> books : bookRelationships) {
			if (books != null && hard_bookId != null && books.contains(hard_bookId)) {
				if (black_soft_bookId != null && !books.contains(black_soft_bookId)) {
					books.add(black_soft_bookId);
				}
				added = true;
			} else if (books != null && black_soft_bookId != null && books.contains(black_soft_bookId)) {
				if (hard_bookId != null && !books.contains(hard_bookId)) {
					books.add(hard_bookId);
				}
				added = true;
			}
		}
		if (!added) {
			ArrayList<String> books = new ArrayList<>();
			if (black_soft_bookId != null && !books.contains(black_soft_bookId)) {
				books.add(black_soft_bookId);
			}
			if (hard_bookId != null && !books.contains(hard_bookId)) {
				books.add(hard_bookId);
			}
			bookRelationships.add(books);
		}
	}

	/**
	 * Removes the id from every group; groups left empty stay in the list.
	 */
	public void removeBookRelationship(String bookId) {
		if (bookRelationships == null || bookRelationships.isEmpty())
			return;
		for (ArrayList<String> refs : bookRelationships) {
			if (refs == null || refs.isEmpty())
				continue;
			if (refs.contains(bookId))
				refs.remove(bookId);
		}
	}

	/**
	 * Searches each group that holds bookId and returns the first member whose cart item has the
	 * given print type, which may be bookId itself. Example: with [[A,B]], A soft and B hard,
	 * asking (A, hard) returns B.
	 */
	public String findExistRelatedBook(String bookId, PrintType type) {
		for (ArrayList<String> refs : bookRelationships) {
			if (refs.contains(bookId)) {
				for (String ref : refs) {
					BookItem bookItem = getBookItem(ref);
					if (bookItem != null && bookItem.getPrintType() == type) {
						return ref;
					}
				}
			}
		}
		return null;
	}

	/**
	 * Removes only the cart item and saves; the photobook and any relationship groups are left as
	 * they are.
	 */
	public void deletePhotoBook(String bookId) {
		if (bookItems.containsKey(bookId)) {
			bookItems.remove(bookId);
			saveBookItems();
		}
	}

	public boolean hasPhotoBook(String bookID) {
		return bookItems.containsKey(bookID);
	}

	/**
	 * Collects used photo items in cart order, skipping books whose photobook no longer exists.
	 */
	@Override
	public List<CartItem> getAllPhotoItems() {
		List<CartItem> items = new ArrayList<CartItem>();
		Set<String> bookIds = bookItems.keySet();
		for (String bookId : bookIds) {
			PhotoBook pb = getPhotoBook(bookId);
			if (pb != null) {
				items.addAll(pb.getAllUsedPhotoItems());
			}
		}
		return items;
	}

	@Override
	protected boolean isUploadAllDone() {
		synchronized (this) {
			try {
				Iterator<String> iter = bookItems.keySet().iterator();
				// an empty cart is never done
				if (!iter.hasNext()) {
					return false;
				}
				for (; iter.hasNext();) {
					PhotoBook pb = getPhotoBook(iter.next());
					if (pb != null) {
						if (!pb.isUploadAllDone()) {
							return false;
						}
						List<CartItem> items = pb.getAllUsedPhotoItems();
						if (items != null) {
							items.size();
						}
					}
				}
				return true;
			} catch (Exception e) {
				PhotobookLogger.error(e.toString());
			}
		}
		return false;
	}

	/**
	 * Only stores the flag in PreferenceStore.
	 */
	public void putGiftBoxSCUShown(boolean shown) {
		PreferenceStore.instance().putBoolean("GiftBoxSCUView", shown);
	}

	/**
	 * Copies each photobook and moves its item to the new UUID. Remove-then-put sends each item to
	 * the end, so [A,B] goes to [B,A'] and then [A',B'], keeping the order. The GUID and promo
	 * sources reset only after the save succeeds. If a copy throws, items already moved stay moved
	 * and unsaved, and false is returned.
	 */
	@Override
	protected boolean copyOrder() {
		boolean success = false;
		setNormalCart(false);
		try {
			List<BookItem> books = getBookItemList();
			for (int i = 0; i < books.size(); i++) {
				BookItem book = books.get(i);
				String oldBookId = book.getBookId();
				PhotoBook pb = PhotoBookManager.getInstance().copyPhotoBookFromOrder(oldBookId, true);
				// replace bookId in book item
				bookItems.remove(oldBookId);
				book.bookId = pb.getUUID();
				bookItems.put(pb.getUUID(), book);
			}
			success = saveBookItems();
			if (success) {
				getInstance().refreshCartGUID();
				getInstance().getPromoCode().setCode("");
				getInstance().promoOverlayCode = null;
				getInstance().deepLinkPromoCode = null;
				getInstance().notificationPromoCode = null;
			}
		} catch (Exception e) {
			success = false;
			PhotobookLogger.error(e.toString());
		}
		return success;
	}

	public void setNormalCart(boolean isNormal){
		this.normalCart = isNormal;
	}

	public boolean isNormalCart(){
		return normalCart;
	}

	/**
	 * Starts a new order id and clears every promo source without touching the book items; returns
	 * false only if one of these steps throws.
	 */
	public boolean newUpsellOrder(){
		boolean success = true;
		try {
			refreshCartGUID();
			getPromoCode().setCode("");
			promoOverlayCode = null;
			deepLinkPromoCode = null;
			notificationPromoCode = null;
		} catch (Exception e) {
			success = false;
			PhotobookLogger.error(e.toString());
		}
		return success;
	}

	@Override
	public void clearUTM() {
		PreferenceStore.instance().remove("utm_expiry");
		PreferenceStore.instance().remove("utm");
	}

	/**
	 * Despite the name, this only resets the saved promo code to "".
	 */
	public void restoreShippingMethodAndPromoCode() {
		setSavePromoCode("");
	}

	public void setSavePromoCode(String promoCode) {
		PreferenceStore.instance().putString(promoCodePreferenceKey, promoCode);
	}

	public String getSavePromoCode() {
		return PreferenceStore.instance().getString(promoCodePreferenceKey, "");
	}

	/**
	 * Synchronized so that only one cart is created. createInstance assigns instance before
	 * loading items, so nested getInstance calls made during loading return this cart.
	 */
	public static synchronized PBCart getInstance() {
		if (instance == null) {
			createInstance();
		}
		return instance;
	}

	private static void createInstance() {
		if (instance == null) {
			instance = new PBCart();
			// Runs after instance is assigned, because loadBookItemsFromCache reaches the map
			// through getInstance().
			instance.loadBookItems();
		}
	}

	/**
	 * One cart entry. It survives restarts through toJsonObject/parseJson and crosses components
	 * through Parcel. The type is one of 0 (default), 1 (reorder) or 2 (upsell).
	 */
	public static class BookItem implements Parcelable {
		public static int TYPE_DEFAULT = 0;
		public static int TYPE_REORDER = 1;
		public static int TYPE_UPSELL = 2;
		private String bookId;
		private PrintType printType;
		private int quantity;
		private PrintType printTypeBeforeUpgrade;
		private int quantityBeforeUpgrade;
		private int type;
		private String previewUrl;
		/**
		 * Maps each offer id (trimmed) to whether it was selected.
		 */
		private HashMap<String, Boolean> upsellingResults = new HashMap<String, Boolean>();
		/**
		 * Maps each offer id (trimmed) to named flags: selected, selectable, disabled, modified.
		 */
		private HashMap<String, HashMap<String, Boolean>> upsellingFinalResults = new HashMap<String, HashMap<String, Boolean>>();
		/**
		 * Trimmed offer ids with no duplicates when added through putUpsellingData or parseJson.
		 */
		private ArrayList<String> upsellingData = new ArrayList<String>();

		public static final Creator<BookItem> CREATOR = new Creator<BookItem>() {
			@Override
			public BookItem createFromParcel(Parcel source) {
				return new BookItem(source);
			}

			@Override
			public BookItem[] newArray(int size) {
				return new BookItem[size];
			}
		};

		public BookItem() {

		}

		/**
		 * Reads fields in exactly the order writeToParcel writes them. Print types travel as enum
		 * ordinals with -1 for null, so both sides need the same PrintType order.
		 */
		protected BookItem(Parcel in) {
			bookId = in.readString();
			int tmpPrintType = in.readInt();
			printType = tmpPrintType == -1 ? null : PrintType.values()[tmpPrintType];
			quantity = in.readInt();
			previewUrl = in.readString();
			type = in.readInt();
			upsellingData = (ArrayList<String>) in.readSerializable();
			int printTypeBeforeUpgradeIndex = in.readInt();
			printTypeBeforeUpgrade = printTypeBeforeUpgradeIndex == -1 ? null
					: PrintType.values()[printTypeBeforeUpgradeIndex];
			quantityBeforeUpgrade = in.readInt();
			upsellingResults = (HashMap<String, Boolean>) in.readSerializable();
			upsellingFinalResults = (HashMap<String, HashMap<String, Boolean>>) in.readSerializable();
		}

		/**
		 * Leaves out a null print type or preview URL and the pre-upgrade fields. On JSONException
		 * it returns null, and the caller's toString then throws, which saveBookItems reports as a
		 * failed save.
		 */
		private org.json.JSONObject toJsonObject() {
			org.json.JSONObject obj = new org.json.JSONObject();
			try {
				obj.put("bookId", bookId);
				if (printType != null)
					obj.put("printType", printType.getValue());
				obj.put("quantity", quantity);
				if (previewUrl != null)
					obj.put("previewUrl", previewUrl);
				obj.put("type", type);

				//add upsellings
				if (upsellingData != null && upsellingData.size() > 0) {
					org.json.JSONArray upsells = new org.json.JSONArray();
					for (int i = 0; i < upsellingData.size(); i++) {
						upsells.put(upsellingData.get(i));
					}
					obj.put("upsellings", upsells);
				}

				// upselling results
				if (upsellingResults != null && upsellingResults.size() > 0) {
					Set<String> rKeys = upsellingResults.keySet();
					org.json.JSONObject result = new org.json.JSONObject();
					for (String rKey : rKeys) {
						boolean rValue = upsellingResults.get(rKey);
						result.put(rKey, rValue);
					}
					obj.put("upselling_results", result);
				}

				// upselling final result
				if (upsellingFinalResults != null && upsellingFinalResults.size() > 0) {
					Set<String> rKeys = upsellingFinalResults.keySet();
					Iterator<String> iterator = rKeys.iterator();
					org.json.JSONObject result = new org.json.JSONObject();
					while (iterator.hasNext()) {
						String key = iterator.next();
						HashMap<String, Boolean> rValue = upsellingFinalResults.get(key);
						Set<String> rValueKeys = rValue.keySet();
						Iterator<String> innerIterator = rValueKeys.iterator();
						org.json.JSONObject finalResult = new org.json.JSONObject();
						while (innerIterator.hasNext()) {
							String innerKey = innerIterator.next();
							finalResult.put(innerKey, rValue.get(innerKey).booleanValue());
						}
						result.put(key, finalResult);
					}
					obj.put("upselling_final_result", result);
				}
			} catch (JSONException e) {
				e.printStackTrace();
				return null;
			}
			return obj;
		}

		/**
		 * A missing previewUrl comes back as "" rather than null. Plain results are rebuilt before
		 * final results are cleared, because putUpsellingResult also writes final entries;
		 * clearing afterwards lets the saved final results win.
		 */
		private BookItem parseJson(org.json.JSONObject obj) {
			bookId = obj.optString("bookId", null);
			String prntype = obj.optString("printType");
			printType = PrintType.fromString(prntype);
			quantity = obj.optInt("quantity");
			previewUrl = obj.optString("previewUrl");
			type = obj.optInt("type");
			upsellingData.clear();
			org.json.JSONArray upsells = obj.optJSONArray("upsellings");
			if (upsells != null) {
				for (int j = 0; j < upsells.length(); j++) {
					// Offer ids are trimmed; empty ones and duplicates are dropped.
					String s = upsells.optString(j).trim();
					if (!TextUtils.isEmpty(s) && !upsellingData.contains(s)) {
						upsellingData.add(s);
					}
				}
			}

			//upselling result
			clearUpsellingResult();
			org.json.JSONObject rJson = obj.optJSONObject("upselling_results");
			if (rJson != null) {
				Iterator<String> keys = rJson.keys();
				while (keys.hasNext()) {
					String key = keys.next();
					putUpsellingResult(key, rJson.optBoolean(key));
				}
			}

			//upselling final result
			clearUpsellingFinalResult();
			org.json.JSONObject fJson = obj.optJSONObject("upselling_final_result");
			if (fJson != null) {
				Iterator<String> keys = fJson.keys();
				while (keys.hasNext()) {
					String key = keys.next();
					org.json.JSONObject object = fJson.optJSONObject(key);
					boolean selected = object.optBoolean("selected");
					boolean selectable = object.optBoolean("selectable");
					boolean disabled = object.optBoolean("disabled");
					boolean modified = object.optBoolean("modified");
					putUpsellingFinalResult(key, selected, selectable, disabled, modified);
				}
			}
			return this;
		}

		public PrintType getPrintType() {
			return printType;
		}

		public void setPrintType(PrintType printType) {
			this.printType = printType;
		}

		public String getBookId() {
			return bookId;
		}

		public void setBookId(String bookId) {
			this.bookId = bookId;
		}

		public int getQuantity() {
			return quantity;
		}

		public void setQuantity(int count) {
			this.quantity = count;
		}

		public PrintType getPrintType_beforeUpgrade() {
			return printTypeBeforeUpgrade;
		}

		public void setPrintType_beforeUpgrade(PrintType printType_BeforeUpgrade) {
			this.printTypeBeforeUpgrade = printType_BeforeUpgrade;
		}

		public int getQuantity_beforeUpgrade() {
			return quantityBeforeUpgrade;
		}

		public void setQuantity_beforeUpgrade(int count_BeforeUpgrade) {
			this.quantityBeforeUpgrade = count_BeforeUpgrade;
		}

		public String getPreviewUrl() {
			return previewUrl;
		}

		public void setPreviewUrl(String previewUrl) {
			this.previewUrl = previewUrl;
		}

		public int getType() {
			return type;
		}

		public void setType(int type) {
			this.type = type;
		}

		/**
		 * Trims the id and ignores a duplicate; a null id throws.
		 */
		public void putUpsellingData(String offerId) {
			if (upsellingData == null) {
				upsellingData = new ArrayList<>();
			}
			String s = offerId.trim();
			if (!upsellingData.contains(s)) {
				upsellingData.add(s);
			}
		}

		/**
		 * Matches the id exactly as given, without the trim that putUpsellingData applies.
		 */
		public void removeUpsellingData(String offerId) {
			if (upsellingData != null)
				upsellingData.remove(offerId);
		}

		public ArrayList<String> getUpsellingData() {
			return upsellingData;
		}

		/**
		 * Also updates the final result for the same trimmed id: an existing entry gets
		 * modified=true and the new selection. A new entry holds only those two flags, so
		 * selectable and disabled are absent.
		 */
		public void putUpsellingResult(String offerId, boolean isSelected) {
			String s = offerId.trim();
			upsellingResults.put(s, isSelected);
			if (upsellingFinalResults != null) {
				HashMap<String, Boolean> result = upsellingFinalResults.get(s);
				if (result != null) {
					result.put("modified", true);
					result.put("selected", isSelected);
				} else {
					result = new HashMap<>();
					result.put("modified", true);
					result.put("selected", isSelected);
					upsellingFinalResults.put(s, result);
				}
			}
		}

		public void clearUpsellingResult() {
			if (upsellingResults != null) {
				upsellingResults.clear();
			}
		}

		/**
		 * Replaces any existing entry for the trimmed id with all four flags.
		 */
		public void putUpsellingFinalResult(String offerId, boolean isSelected, boolean isSelectable, boolean isDisabled,
				boolean isModified) {
			String s = offerId.trim();
			HashMap<String, Boolean> result = new HashMap<>();
			result.put("selected", isSelected);
			result.put("selectable", isSelectable);
			result.put("disabled", isDisabled);
			result.put("modified", isModified);
			upsellingFinalResults.put(s, result);
		}

		public void clearUpsellingFinalResult() {
			if (upsellingFinalResults != null) {
				upsellingFinalResults.clear();
			}
		}

		@Override
		public int describeContents() {
			return 0;
		}

		@Override
		public void writeToParcel(Parcel dest, int flags) {
			dest.writeString(bookId);
			dest.writeInt(printType == null ? -1 : printType.ordinal());
			dest.writeInt(quantity);
			dest.writeString(previewUrl);
			dest.writeInt(type);
			dest.writeSerializable(upsellingData);
			dest.writeInt(printTypeBeforeUpgrade == null ? -1 : printTypeBeforeUpgrade.ordinal());
			dest.writeInt(quantityBeforeUpgrade);
			dest.writeSerializable(upsellingResults);
			dest.writeSerializable(upsellingFinalResults);
		}
	}

	public void hideAllOrderedBooks() {
		List<String> bookIDs = getBookIds();
		for (int i = 0; i < bookIDs.size(); i++) {
			String bookId = bookIDs.get(i);
			boolean success = false;
			// The loop test retry-- > 0 sees 3, 2, 1 and then 0, so a book that keeps failing is
			// tried four times; an exception counts as a failure and is swallowed.
			int retry = 3;
			// one attempt plus up to three retries
			do {
				try {
					success = PhotoBookManager.getInstance().hidePhotoBook(bookId);
				} catch (Exception e) {
				}
			} while (!success && retry-- > 0);
		}
	}

	/**
	 * Rewrites the whole map as one set of JSON strings and commits it synchronously; an empty map
	 * removes the key. It returns true once commit has run and false if building or writing
	 * throws.
	 */
	private boolean saveBookItems() {
		boolean flag = false;
		try {
			Set<String> bookItemsJson = new HashSet<String>();
			for (BookItem item : bookItems.values()) {
				bookItemsJson.add(item.toJsonObject().toString());
			}

			SharedPreferences.Editor editor = preferences.edit();
			if (bookItemsJson.size() > 0) {
				editor.putStringSet(bookItemPreferenceKey, bookItemsJson);
			} else {
				editor.remove(bookItemPreferenceKey);
			}
			editor.commit();
			flag = true;
		} catch (Exception e) {
			PhotobookLogger.sendExceptionToGA(e);
			flag = false;
		}
		return flag;
	}

	/**
	 * When the key exists, each stored string is parsed and keyed by its bookId. Empty or
	 * malformed strings are skipped, and a non-set value is ignored, leaving the map empty. Only
	 * when the key is absent are the legacy .bki files tried. Returns true even if nothing loaded.
	 */
	private boolean loadBookItems() {
		try {
			if (preferences.contains(bookItemPreferenceKey)) {
				try {
					Set<String> bookSets = preferences.getStringSet(bookItemPreferenceKey, null);
					if (bookSets != null && bookSets.size() > 0) {
						Iterator<String> iterator = bookSets.iterator();
						while (iterator.hasNext()) {
							String string = iterator.next();
							if (TextUtils.isEmpty(string)) {
								continue;
							}
							try {
								org.json.JSONObject book = new org.json.JSONObject(string);
								BookItem item = new BookItem().parseJson(book);
								bookItems.put(item.bookId, item);
							} catch (JSONException e) {
							}
						}
					}
				} catch (ClassCastException e) {
				}
			} else {
				loadBookItemsFromCache();
			}
			return true;
		} catch (Exception e) {
			PhotobookLogger.error(e.toString());
			return false;
		}
	}

	/**
	 * Looks in cache path + "/BookItems/" + GUID and replaces the map with one item per .bki file,
	 * keyed by the file name: "X.bki" gives key "X". Each file is deleted whether or not it
	 * parsed. Then the map is saved to preferences, so the next start reads preferences instead. A
	 * missing folder leaves the map empty and returns false.
	 */
	private static boolean loadBookItemsFromCache() {
		boolean success = false;
		try {
			String bookItemsDirPath = PurpleRainApp.getLastInstance().getItemCachePath() + bookItemsPath
					+ getInstance().getGuid();
			final File bookItemsDir = new File(bookItemsDirPath);
			getInstance().bookItems.clear();
			if (!bookItemsDir.exists() || !bookItemsDir.isDirectory()) { return success; }
			FilenameFilter binaryFilter = new FilenameFilter() {
				@Override
				public boolean accept(File dir, String name) {
					return name.endsWith(".bki");
				}
			};
			String fileNames[] = bookItemsDir.list(binaryFilter);
			if (fileNames.length > 0) {
				for (String fileName : fileNames) {
					try {
						org.json.JSONObject json = JsonFileHelper.getJSONFormFile(bookItemsDir + "/" + fileName);
						getInstance().bookItems.put(fileName.replace(".bki", ""), new BookItem().parseJson(json));
					} catch (Exception e) {
						PhotobookLogger.sendExceptionToGA(e);
					} finally {
						File f = new File(bookItemsDir + "/" + fileName);
						if (f.exists()) {
							f.delete();
						}
					}
				}
			}
			getInstance().saveBookItems();
			success = true;
		} catch (Exception e) {
			PhotobookLogger.error(e.toString());
		}
		return success;
	}

	/**
	 * Empties the map in memory, then removes the stored set and the current GUID's .bki files.
	 */
	public void clearBookItems() {
		bookItems.clear();
		clearPersistentBookItems();
	}

	/**
	 * Uses the current GUID to find the legacy folder, so it must run before the GUID changes;
	 * each failed file delete is logged and the loop continues.
	 */
	public void clearPersistentBookItems() {
		SharedPreferences.Editor editor = preferences.edit();
		editor.remove(bookItemPreferenceKey);
		editor.commit();

		String bookItemsDirPath = PurpleRainApp.getLastInstance().getItemCachePath() + bookItemsPath + getInstance().getGuid();
		final File bookItemsDir = new File(bookItemsDirPath);
		if (!bookItemsDir.exists() || !bookItemsDir.isDirectory()) { return; }
		FilenameFilter binaryFilter = new FilenameFilter() {
			@Override
			public boolean accept(File dir, String name) {
				return name.endsWith(".bki");
			}
		};
		String fileNames[] = bookItemsDir.list(binaryFilter);
		for (String fileName : fileNames) {
			try {
				boolean result = new File(bookItemsDir + "/" + fileName).delete();
				if (!result) {
					PhotobookLogger.error("Item delete failed by : " + fileName);
				}
			} catch (Exception e) {
				PhotobookLogger.error("Item delete failed by : " + fileName);
			}
		}
	}

	/**
	 * Photos are deduplicated by itemID, ignoring case, against every item already in the array,
	 * including those of earlier books. The pattern uses HH, a 24-hour field, so 15:05:09 gives
	 * "150509" in the time part.
	 */
	public void prepareReorderPhotoItems(JSONArray photoItems, String bookId) {
		// A book with no photobook adds no items.
		PhotoBook photoBook = PhotoBookManager.getInstance().getPhotoBook(bookId);
		if (photoBook == null) {
			AppLogger.e("FPCart", "prepareReorderPhotoItems--->photoBook==null!");
			return;
		}
		List<WDPage> pages = photoBook.getAllPages();
		for (WDPage page : pages) {
			List<WDPhoto> photos = page.getAllPhotos();
			for (WDPhoto photo : photos) {
				boolean repeated = false;
				// Linear scan of the items already added, so the cost grows with the number of
				// photos in the order.
				for (int i = 0; i < photoItems.size(); i++) {
					String photoId = (String) ((JSONObject) photoItems.get(i)).get("itemID");
					if (!TextUtils.isEmpty(photoId) && !TextUtils.isEmpty(photo.getItemID())
							&& photoId.equalsIgnoreCase(photo.getItemID())) {
						repeated = true;
						break;
					}
				}
				if (!repeated) {
					JSONObject photoItem = new JSONObject();
					// Stamps the time of building the order, not the photo's original upload time.
					String uploadTime = dateFormat.format(new Date());
					photoItem.put("book_id", photoBook.getUUID());
					photoItem.put("itemID", photo.getItemID());
					photoItem.put("itemUploadTime", uploadTime);
					photoItem.put("itemSource", "freeprints");
					photoItems.add(photoItem);
				}
			}
		}
	}

	public boolean saveLastBookItemsForNormalOrder(){
		return saveBookItemsForKey(lastNormalBookItemKey);
	}

	public boolean saveLastBookItemsForHolidayGifting(){
		return saveBookItemsForKey(lastUpsellBookItemKey);
	}

	/**
	 * Same format as saveBookItems but under the given key, so loadBookItemsForKey can parse the
	 * result.
	 */
	private boolean saveBookItemsForKey(String key) {
		boolean flag = false;
		try {
			Set<String> bookItemsJson = new HashSet<String>();
			for (BookItem item : bookItems.values()) {
				bookItemsJson.add(item.toJsonObject().toString());
			}

			SharedPreferences.Editor editor = preferences.edit();
			if (bookItemsJson.size() > 0) {
				editor.putStringSet(key, bookItemsJson);
			} else {
				editor.remove(key);
			}
			editor.commit();
			flag = true;
		} catch (Exception e) {
			PhotobookLogger.sendExceptionToGA(e);
			flag = false;
		}
		return flag;
	}

	public boolean loadLastBookItemsForNormalOrder() {
		return loadBookItemsForKey(lastNormalBookItemKey);
	}

	public boolean loadLastBookItemsForHolidayGifting() {
		return loadBookItemsForKey(lastUpsellBookItemKey);
	}

	/**
	 * Replaces the cart's items only when the stored set is non-empty; an absent key or empty set
	 * leaves the cart as it is and returns true. The loaded items are not written back to the
	 * current cart's key until the next save.
	 */
	private boolean loadBookItemsForKey(String key) {
		try {
			if (preferences.contains(key)) {
				try {
					Set<String> bookSets = preferences.getStringSet(key, null);
					if (bookSets != null && bookSets.size() > 0) {
						bookItems.clear();
						Iterator<String> iterator = bookSets.iterator();
						while (iterator.hasNext()) {
							String string = iterator.next();
							if (TextUtils.isEmpty(string)) {
								continue;
							}
							try {
								org.json.JSONObject book = new org.json.JSONObject(string);
								BookItem item = new BookItem().parseJson(book);
								bookItems.put(item.bookId, item);
							} catch (JSONException e) {
							}
						}
					}
				} catch (ClassCastException e) {
				}
			} else {
				return true;
			}
			return true;
		} catch (Exception e) {
			PhotobookLogger.error(e.toString());
			return false;
		}
	}

	public void removeLastBookItemsForNormalOrder(){
		removeBookItemsForKey(lastNormalBookItemKey);
	}

	public void removeLastBookItemsForHolidayGifting(){
		removeBookItemsForKey(lastUpsellBookItemKey);
	}

	/**
	 * Removes the key only if present; errors are logged.
	 */
	private void removeBookItemsForKey(String key){
		try {
			if (preferences.contains(key)) {
				SharedPreferences.Editor editor = preferences.edit();
				editor.remove(key);
				editor.commit();
			}
		} catch (Exception e) {
			PhotobookLogger.error(e.toString());
		}
	}

	/**
	 * Selects how much the two-step clear(ClearReason) resets.
	 */
	public enum ClearReason{
		Default,
		OrderConfirm_Done,
		SelfService_OrderConfirm_Done
	}

	/**
	 * Both order-confirm reasons clear the cart, drop cached order info, leave upsell mode, remove
	 * a stored photo position and request a return home; only OrderConfirm_Done also drops both
	 * snapshots. Default only clears the cart. Each call acts on the current singleton, not
	 * necessarily this object.
	 */
	public void clear(ClearReason type){
		if (type == ClearReason.OrderConfirm_Done || type == ClearReason.SelfService_OrderConfirm_Done){
			if (type == ClearReason.OrderConfirm_Done){
				getInstance().removeLastBookItemsForNormalOrder();
				getInstance().removeLastBookItemsForHolidayGifting();
			}
			getInstance().clear();
			com.alnoro.freeprints.CartManager.getInstance().clearCachedOrderInfo();
			UpsellManager2.getInstance().leaveUpsellMode();
			PreferenceStore.instance().remove("DropboxSelectPhotoPosition");
			BaseStartActivity.pendingHomeReturn = true;
		}
		else{
			getInstance().clear();
		}
	}

	/**
	 * Stores the screen's string value, which restoreMarketCollectScreen turns back into the
	 * screen through fromString; a null screen throws.
	 */
	public void setMarketCollectScreen(com.zalrolix.wrenda.tools.MarketCollectTracker.MarketCollectScreen screen){
		marketCollectScreen = screen;
		PreferenceStore.instance().putString("MarketCollect_ScreenIndex", screen.getValue());
	}

	public com.zalrolix.wrenda.tools.MarketCollectTracker.MarketCollectScreen getMarketCollectScreen(){
		return marketCollectScreen;
	}

	/**
	 * Resets to INDEX_INVALID and removes the stored value, so a restart also starts with no
	 * screen.
	 */
	public void clearMarketCollectScreen(){
		marketCollectScreen = com.zalrolix.wrenda.tools.MarketCollectTracker.MarketCollectScreen.INDEX_INVALID;
		PreferenceStore.instance().remove("MarketCollect_ScreenIndex");
	}
}
