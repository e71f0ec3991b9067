/*
 * Keeps a print order as a list of photo items, each with per-size quantities, finishes and edit
 * metadata, in one of three lazily built carts that CartHolder keeps per CartType. Adding a photo
 * creates a CartItem, appends it under the items lock, gives it a free-print record while the
 * account's free count lasts, writes it to a JSON cache file under the cart GUID and inserts it
 * into the photo database. The cart GUID and several flags live in PreferenceStore;
 * refreshCartGUID starts a new cart and wipes address, totals and overlay state. copyOrder moves
 * the kept items to a fresh GUID, while reOrder rebuilds items from a past order's JSON under that
 * order's cart ID. At checkout toJSONFilePath writes cart, promo, upsell, address-validation and
 * test data into a gzipped temp file and returns its path.
 */
package com.alnoro.freeprints;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.PointF;
import android.graphics.RectF;
import android.os.Environment;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

import com.alnoro.freeprints.remoteconfig.RemoteConfig;
import com.alnoro.freeprints.workflow.pages.edit.FitFillPhotoEditHelper;
import com.alnoro.wrenda.commonlibrary.model.SizeF;
import com.alnoro.wrenda.commonlibrary.tools.DeviceUtils;
import com.zalrolix.wrenda.DeepLinkController;
import com.zalrolix.wrenda.PurpleRainApp;
import com.zalrolix.wrenda.RegionHelper;
import com.zalrolix.wrenda.SizeTypeManager;
import com.zalrolix.wrenda.facedetection.FaceDetectionManager;
import com.zalrolix.wrenda.facedetection.WDFaceResult;
import com.zalrolix.wrenda.gcm.GcmCampaignManager;
import com.zalrolix.wrenda.helper.AorBTestHelper;
import com.zalrolix.wrenda.helper.HttpHelper;
import com.zalrolix.wrenda.helper.PhotoEditHelperBase;
import com.zalrolix.wrenda.helper.PhotoEditHelperBase.BitmapObject;
import com.zalrolix.wrenda.helper.PhotoEditHelperBase.ImageMeta;
import com.zalrolix.wrenda.helper.TrackerHelper;
import com.zalrolix.wrenda.info.Account;
import com.zalrolix.wrenda.info.Preference;
import com.zalrolix.wrenda.mode.PhotoBookDb;
import com.zalrolix.wrenda.mode.WDFace;
import com.zalrolix.wrenda.tools.AppLogger;
import com.zalrolix.wrenda.tools.JsonFileHelper;
import com.zalrolix.wrenda.tools.MarketCollectTracker;
import com.zalrolix.wrenda.tools.PhotobookLogger;
import com.zalrolix.wrenda.tools.PreferenceStore;
import com.zalrolix.wrenda.tools.WrendaCommonUtils;
import com.zalrolix.wrenda.utilities.networking.PromoOverlayController;
import com.zalrolix.wrenda.utilities.networking.LogDispatcher;
import com.zalrolix.wrenda.workflow.pages.payment.sub.ProductCheckoutManager;
import com.zalrolix.wrenda.workflow.pages.selectphoto.common.BaseGalleryProvider;
import com.zalrolix.wrenda.workflow.pages.selectphoto.common.Photo;
import com.zalrolix.wrenda.workflow.pages.selectphoto.common.Source;
import com.zalrolix.wrenda.workflow.pages.upsell.UpsellManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.Serializable;
import java.io.Writer;
import java.lang.ref.SoftReference;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.Vector;
import java.util.zip.GZIPOutputStream;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

@SuppressLint("NewApi")
public class ShoppingCart extends BaseCart {
	
	// ************************************************************
	// static values
	public static String cartItemsDir = "/CartItems/";
	/**
	 * Key for a size's print quantity, used both in the upload payload and in the item cache JSON
	 * that applySizeJson reads back.
	 */
	static public String countKey = "count";
	static public String countAltKey = "count";
	static public String mcountKey = "mcount";
	public static String matteFinish = "MATTE";
	public static String glossyFinish = "GLOSSY";
	public static String squarePhotoHasPromptKey = "square_photo_has_prompt";
	public static String squareNeedUpgradeKey = "squre_need_upgrade";
	/**
	 * While true, CartItem.getFinish returns matte for every size; it is static, so
	 * refreshCartGUID on any cart type resets it for all of them.
	 */
	public static boolean forceMatte = false;
	/**
	 * Key under which toJSONFilePath uploads unusedAddressMap, which copyOrder fills with earlier
	 * cart GUIDs keyed R0, R1 and so on.
	 */
	public static String refCartIdsKey = "refCartIDs";
	/**
	 * Key for an item's cart index (an R-number set by copyOrder), sent only when the item has
	 * one.
	 */
	public static String cartIdxKey = "cartIdx";
	public static String forceFpPhotoFillKey = "force_fp_photo_fill";
	public static String fpFaceDetectionOnKey = "fp_facedetection_on";
	public static String copyOrderStoredKey = "CopyOrder_stored";
	public static String formatVersion = "4.0";
	/**
	 * Filled once by getSupportedSizes and kept for the life of the process; its first entry is
	 * the default size for newly added photos.
	 */
	public static List<String> supportedSizes;
	

    /**
     * Set by reOrder from the past order's reorder_id; uploaded only while isReorder is true and
     * this is non-empty, and cleared by clear().
     */
    private String reorderId;
    /**
     * Fetched lazily on the first ClearCartItems or LoadCartItem call and reused afterward.
     */
    private com.alnoro.freeprints.workflow.pages.home.CartManager homeController;

	/**
	 * Replaced in the constructor by HttpHelper.getVersionName and uploaded as clientVersion.
	 */
	private String clientVersion = "1.0";
	/**
	 * clearGiftBox only acts on this when it is non-null.
	 */
	private CartItem upsellItem=null;

	/**
	 * Cart contents in insertion order. Mutations synchronize on this Vector; code that iterates
	 * should use getItems, which copies the list under the same lock.
	 */
	private Vector<CartItem> items;
	/**
	 * Restored from the MarketCollect_ScreenIndex preference on construction and reset to
	 * INDEX_INVALID by refreshCartGUID through clearMarketCollectScreen.
	 */
	MarketCollectTracker.MarketCollectScreen marketScreen = MarketCollectTracker.MarketCollectScreen.INDEX_INVALID;

	/**
	 * Prefix of the preference key "<type>CartGUID", which gives each cart type its own stored
	 * GUID.
	 */
	private CartType cartType = CartType.NormalPrint;
	/**
	 * Set by reOrder (default true when the JSON lacks is_reorder) and cleared by clear();
	 * together with reorderId it decides whether reorder fields are uploaded.
	 */
	private boolean isReorder = false;
	/**
	 * Persisted under one preference key that is not type-prefixed, so all cart types share the
	 * stored value.
	 */
	private boolean selectPhotoOverlayShown = false;
	/**
	 * Persisted under one shared preference key; refreshCartGUID sets it back to 0.
	 */
	private int initialSelectPhotoCount = 0;
	private boolean newUpsellOrder = false;


    /**
     * Queries SizeTypeManager only while the cached list is null; every later call returns the
     * same list object.
     */
    public static List<String> getSupportedSizes(){
        if( supportedSizes == null ){
            supportedSizes = SizeTypeManager.sharedController().getSupportedSizeTypes();
        }
        return supportedSizes;
    }

    /**
     * Returns the absolute path of a gzipped UTF-8 JSON file holding the checkout payload, or an
     * empty string when building or writing fails, each failure being sent to TrackerHelper. Only
     * NORMAL_CART adds promo codes, per-size item data, source counts, upsell and
     * address-validation blocks. For any other product every item's sizes object stays empty, so
     * each item is skipped and the items array is uploaded empty.
     */
    @Override
    protected String toJSONFilePath(ProductCheckoutManager.PRODUCT product) {
        String filePath = "";
        try{
            JSONObject json = new JSONObject();

            json.put("clientVersion", clientVersion);
            json.put("cartVersion", "1.3");
            json.put("session_id", PurpleRainApp.uuid);
            json.put("first_launch", PurpleRainApp.getLastInstance().firstLaunch);
            json.put("os", DeviceUtils.getOSInfo());
            json.put("fpSpaceColor", RemoteConfig.getSpaceColor());

            if (isReorder && !TextUtils.isEmpty(reorderId)) {
                json.put("is_reorder", isReorder);
                json.put("reorder_id", reorderId);
            }

            // Per-source tally of uploaded items, indexed by the source's ordinal offset from
            // Source.Local; filled in the item loop and emitted as countForEachSources.
            int allSrcCount[] = new int[Source.values().length];

            json.put("locale", RegionHelper.LocalIdentifier());

            // promo code
            if (product == ProductCheckoutManager.PRODUCT.NORMAL_CART) {
                // The promo fields follow a precedence: a user-entered code beats everything;
                // without one, overlay beats notification, which beats deep link, because each
                // later put replaces the earlier. Example: no user code, a deep-link code and an
                // overlay code give the overlay code with promoType overlay.
                if (getPromoCode().getCode().length() < 1 && !TextUtils.isEmpty(deepLinkPromoCode)) {
                    json.put("promoCode", deepLinkPromoCode);
                    json.put("promoType", "deeplink");
                }
                if (getPromoCode().getCode().length() < 1 && !TextUtils.isEmpty(notificationPromoCode)) {
                    json.put("promoCode", notificationPromoCode);
                    json.put("promoType", "notification_promocode");
                }
                if (getPromoCode().getCode().length() < 1 && !TextUtils.isEmpty(promoOverlayCode)) {
                    json.put("promoCode", promoOverlayCode);
                    json.put("promoType", "overlay");
                }
                if (getPromoCode().getCode().length() > 0) {
                    json.put("promoCode", getPromoCode().getCode());
                    json.put("promoType", "user");
                }

                // Any exception while fetching the current overlay's logging info is ignored so
                // the payload is still produced, just without promoOverlayLoggingInfo.
                try {
                    org.json.JSONObject promoOverlayLoggingInfo;
                    promoOverlayLoggingInfo = LogDispatcher.getInstance().getLoggingInfo(PromoOverlayController.getCurrentPromoOverlay().getLogType());
                    if (promoOverlayLoggingInfo != null) {
                        json.put("promoOverlayLoggingInfo", promoOverlayLoggingInfo);
                    }
                } catch (Exception e) {
                    // do nothing
                }
            }

            // GCM tracking
            try {
                // The campaign source is stored under the campaign's own name as key, and only
                // when both the source object and the name are non-null; a failure just prints the
                // stack trace.
                org.json.JSONObject json1 = GcmCampaignManager.getInstance().gcmCampaignSource();
                if (json1 != null) {
                    String campaignName = GcmCampaignManager.getInstance().campaignName();
                    if (campaignName != null)
                        json.put(campaignName, json1);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            // shipping method
            json.put("shippingMethod", shippingMethod);

            // shipping address
            json.put("ShippingAddress", new org.json.JSONObject(shippingAddress));
            json.put("cartID", getGuid());
            if(marketScreen != MarketCollectTracker.MarketCollectScreen.INDEX_INVALID){
                org.json.JSONObject marketCollect = new org.json.JSONObject();
                marketCollect.put("screen_index", marketScreen.ordinal());
                marketCollect.put("screen_name", marketScreen.getValue());

            }

            // Earlier cart GUIDs recorded by copyOrder are sent so the server can tie this order
            // to them.
            if(unusedAddressMap.size()>0) {
                json.put(refCartIdsKey, new org.json.JSONObject(unusedAddressMap));
            }
            // loop items
            JSONArray jsonItems = new JSONArray();
            json.put("items", jsonItems);
            // Iterates a snapshot from getItems, so another thread adding or removing items does
            // not disturb the loop.
            for (CartItem item : getItems()) {

                // don't upload items whose sizes are all empty
                if (product == ProductCheckoutManager.PRODUCT.NORMAL_CART) {
                    // Items whose quantities over all non-empty sizes sum to zero are left out; a
                    // photo with quantity 0 in every size is skipped, while one with 2 prints in
                    // any size goes on.
                    int sizeCount = 0;
                    for (String strSize : item.getSizeList()) {
                        if (strSize != null && !strSize.isEmpty()) {
                            sizeCount += item.getQuantity(strSize);
                        }
                    }
                    if (sizeCount == 0) {
                        continue;
                    }
                }


                JSONObject json1 = new JSONObject();
                if (product == ProductCheckoutManager.PRODUCT.NORMAL_CART) {
                    // size
                    for (String size : item.getSizeList()) {
                        JSONObject json2 = new JSONObject();

                        // Sizes with a zero or negative count are left out, so only ordered sizes
                        // reach the payload.
                        int count = item.getQuantity(size);
                        if(count <= 0)
                        {
                            continue;
                        }
                        json2.put(countKey, count);

                        // finish, only for non easel
                        if (!SizeTypeManager.sharedController().isEaselType(size)) {
                            json2.put("finish", item.getFinish(size));
                        }

                        // Editor info
                        PhotoEditHelperBase.ImageMeta ime = item.getEditInfo(size);
                        writeEditInfo(json2, ime);

                        // Size keys are sent with the multiplication sign (×) replaced by a plain
                        // x; addCartItemFromJsonReorder accepts either form when reading a past
                        // order back.
                        json1.put(size.replace('\u00d7', 'x'), json2);
                    }
                }
                // An item with no positive size is dropped here; this is also what removes every
                // item for products other than NORMAL_CART.
                if( json1.size() <= 0 ){

                    continue;
                }

                // one item
                JSONObject json2 = new JSONObject();
                // The item object joins the array before it is filled; the later puts still reach
                // the payload because the array holds the same object.
                jsonItems.add(json2);

                // sizes
                json2.put("sizes", json1);

                // item
                json2.put("itemID", item.getItemID());
                json2.put("itemUploadTime", item.selectedPhoto.uploadTime);
                // item created time
                SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
                String dstrDate = dateFormat.format(new Date(item.createdTime2));
                json2.put("photoCreateTime", dstrDate);

                // A negative orientation (the JSON constructor stores -1 when client_ori is
                // absent) omits the field. The 0 to 1 rewrite changes the item itself, not only
                // the payload.
                if (item.clientOrientation >= 0) {
                    //- change undefined (0) to rotate_0
                    if (item.clientOrientation == 0)
                        item.clientOrientation = 1;
                    json2.put("client_ori", item.clientOrientation);
                }

                // File size
                if (item.imageSize != null) {
                    json2.put("file_size", item.imageSize);
                }

                if (item.checkSum != null) {
                    json2.put("md5", item.checkSum);
                }

                if (!TextUtils.isEmpty(item.getCartIdx())) {
                    json2.put(cartIdxKey, item.getCartIdx());
                }

                Source itemSrc = item.getSelectedPhoto().photoSource;
                // Counts this item toward its source in allSrcCount; the same offset from
                // Source.Local is used when the counts are emitted.
                allSrcCount[itemSrc.ordinal() - Source.Local.ordinal()]++;

                // uploaded?
                json2.put("itemSource", itemSrc.name().toLowerCase());

            } // end for loop
            // total price
            if (getTotal() > -0.001f) {
                // resetTotalPrice uses -1.0 as unset, and the -0.001 threshold still admits a
                // total of exactly zero. Rounding goes through two-decimal formatting, e.g. 9.999
                // becomes "10.00" and then the float 10.0; if parsing fails, the string itself is
                // sent.
                String strTotal = String.format(Locale.US, "%.2f", getTotal());
                try {
                    json.put("priceTotal", Float.parseFloat(strTotal));
                } catch (Exception e) {
                    json.put("priceTotal", strTotal);
                }
            }
            if (product == ProductCheckoutManager.PRODUCT.NORMAL_CART) {
                // source count
                HashMap<String, Integer> subJson = new HashMap<String, Integer>();
                // Every source except Unknown is listed, including sources with zero items, keyed
                // by the lower-case enum name.
                for (Source src : Source.values()) {
                    if (src == Source.Unknown)
                        continue;
                    subJson.put(src.name().toLowerCase(), allSrcCount[src.ordinal() - Source.Local.ordinal()]);
                }
                json.put("countForEachSources", new org.json.JSONObject(subJson));

                // upsellings data
                if (upsellingData != null && upsellingData.size() > 0) {
                    // The upselling set is copied into a list before it is added to the payload.
                    ArrayList<String> upsellingArray = new ArrayList<String>(upsellingData);
                    json.put("upsellings", upsellingArray);
                }

                // upsellings results
                if (upsellingResult != null && upsellingResult.size() > 0) {
                    json.put("upselling_results", upsellingResult);
                }

                // upsellings final results
                if (finalUpsellingResult != null && finalUpsellingResult.size() > 0) {
                    json.put(upsellingFinalResultKey, finalUpsellingResult);
                }

                // address validation
                // original address + log + correction mode + correction address + error message
                org.json.JSONObject subjson = new org.json.JSONObject();
                // Each validation field is added only when present; an empty sub-object is still
                // sent as address_validation_result.
                if (originalAddress != null)
                    subjson.put("original_address", originalAddress);
                if (correctionsMode >= 0) {
                    subjson.put("corrections_mode", correctionsMode);
                }
                if (!TextUtils.isEmpty(devMatchMode)) {
                    subjson.put("dpv_match_code", devMatchMode);
                }
                if (correctedAddress != null)
                    subjson.put("corrected_address", correctedAddress);
                if (!TextUtils.isEmpty(footNotes))
                    subjson.put("footnotes", footNotes);
                if (!TextUtils.isEmpty(dpvFootNotes))
                    subjson.put("dpvfootnotes", dpvFootNotes);
                if (errorFields != null) {
                    subjson.put("error_fields", errorFields);
                }

                // corrections_accepted is added only when an earlier field exists; additional_logs
                // comes after this check, so logs alone never add it.
                if (subjson.length() > 0)
                    subjson.put("corrections_accepted", correctedAccepted ? 1 : 0);

                if (additionalLogs != null)
                    subjson.put("additional_logs", additionalLogs);
                json.put("address_validation_result", subjson);
            }
            // Upsell type and the RushService and DuplicatePrintsSCU test variations are sent for
            // every product.
            json.put("upsellType", AorBTestHelper.sharedInstance().getUpsellTypeJsonObject());

            JSONObject abType = new JSONObject();
            abType.put("RushService", AorBTestHelper.sharedInstance().getABTestVariations("RushService"));
            abType.put("DuplicatePrintsSCU", AorBTestHelper.sharedInstance().getABTestVariations("DuplicatePrintsSCU"));
            json.put("abTestType", abType);

            // The campaign value from the deep link controller is sent under utmKey when
            // non-empty.
            String strUtm = DeepLinkController.sharedController().getCampainValue();
            if (!TextUtils.isEmpty(strUtm))
                json.put(utmKey, strUtm);

            // save to temp file
            File tmpFile = null;
            // The temp file goes in the app's item cache directory when one is known, otherwise in
            // the system temp directory; this method never deletes it.
            String itemsCache = PurpleRainApp.getLastInstance().getItemCachePath();
            if (itemsCache != null) {
                tmpFile = File.createTempFile("purplerainSubmit", ".gz", new File(itemsCache));
            } else {
                tmpFile = File.createTempFile("purplerainSubmit", ".gz");
            }
            Writer writer = null;
            try
            {
                // The JSON is written UTF-8 encoded inside a GZIP stream. A write failure is
                // reported to the tracker and an empty path is returned.
                writer = new OutputStreamWriter(new GZIPOutputStream(new FileOutputStream(tmpFile)), "UTF-8");
                json.writeJSONString(writer);
                writer.flush();
            }
            catch (Exception e) {
                TrackerHelper.sendEvent(PurpleRainApp.getLastInstance(), "toJSONFilePath", "FPCart File Created Failed", (Preference.getInstallID() + e.getMessage()), 1L);
                return "";
            }
            finally {
                // Closing the writer also closes the GZIP stream, which writes the gzip trailer;
                // if close throws, the outer catch reports the failure and returns an empty
                // string.
                if (writer != null) {
                    writer.close();
                }
            }

            filePath = tmpFile.getAbsolutePath();
        }
        catch (Exception e)
        {
			TrackerHelper.sendEvent(PurpleRainApp.getLastInstance(), "toJSONFilePath", "FPCart Json failed", (Preference.getInstallID() + e.getMessage()), 1L);

			return "";
		}
		return filePath;
    }

	// write edit information into the size json
	private void writeEditInfo(JSONObject parent, ImageMeta ime)
	{
		// Without edit info the size entry carries only count and finish.
		if( ime == null ){
			return;
		}

		// Editor info
		try {
			parent.put("relativeZoom", ime.zoom);
			parent.put("rotate", ime.rotate);
			parent.put("relativeOffsetX", ime.offsetX);
			parent.put("relativeOffsetY", ime.offsetY);
			parent.put("flipped", ime.flippedHorizontal);
			// Unlike exportJSONObject, the upload form sends only a grayed boolean derived from
			// filterEffect rather than the raw filterEffect value. Any exception is swallowed,
			// leaving the keys already put in place.
			if (ime.filterEffect == ImageMeta.filterEffect_Gray)
				parent.put("grayed", true);
			else
				parent.put("grayed", false);
			
			parent.put("bdr", ime.frameW);
			
			AppLogger.i("Editor info", parent.toJSONString());
		} catch (Exception e) {
		}		
	}
	
	/**
	 * Private: carts are built only by CartHolder, one per CartType.
	 */
	private ShoppingCart(PurpleRainApp context, CartType type) {
		cartType = type;
		items = new Vector<CartItem>();
		shippingAddress = new HashMap<>();
		clientVersion = HttpHelper.getVersionName();

		// A missing stored GUID reads as the default "-1"; that case is logged to
		// MarketCollectTracker as a new cart before restoreCartGUID, which then generates and
		// stores a fresh GUID.
		String guidKey = type + "CartGUID";
		String guidStringOld = PreferenceStore.instance().getString(guidKey, "-1");

		// no stored cart id yet: record the new cart
		if(guidStringOld.equals("-1")){
			MarketCollectTracker.getInstance().saveCartChangedParams("Null", MarketCollectTracker.CartChangeReason.REASON_NEW_CART);
		}

		restoreCartGUID();
		restoreMarketCollectScreen();
	}
	
	/**
	 * Keeps one lazily built ShoppingCart per CartType plus the type getInstance returns. No code
	 * in CartHolder assigns currentCartType, so getCurrentCart and resetCart work on the normal
	 * print cart.
	 */
	public static class CartHolder {
		
		private static ShoppingCart normalCart = null;
		private static ShoppingCart pcuCart = null;
		private static ShoppingCart myDealCart = null;
		private static CartType currentCartType = CartType.NormalPrint;

		/**
		 * Compares the GUID with the normal, my-deal and PCU carts in that order, building any
		 * cart that does not exist yet as a side effect; returns null when none matches.
		 */
		public static BaseCart findCartByCardId(String cartId) {
			ShoppingCart normalShopCart = getCartOfType(CartType.NormalPrint);
			if (normalShopCart.getGuid().equals(cartId)) {
				return normalShopCart;
			}

			ShoppingCart myDealsShopCart = getCartOfType(CartType.MyDealFromDrawer);
			if (myDealsShopCart.getGuid().equals(cartId)) {
				return myDealsShopCart;
			}

			ShoppingCart pcuShopCart = getCartOfType(CartType.PCUFromDeekLink);
			if (pcuShopCart.getGuid().equals(cartId)) {
				return pcuShopCart;
			}

			return null;
		}
		
		static ShoppingCart getCurrentCart() {
			return getCartOfType(currentCartType);
		}

		private static ShoppingCart getCartOfType(CartType type) {
			// Locking on the class keeps two threads from building two carts of the same type.
			synchronized (ShoppingCart.class) {

				switch (type) {
				case PCUFromDeekLink:
					if (pcuCart == null) {
						pcuCart = new ShoppingCart(PurpleRainApp.getLastInstance(), CartType.PCUFromDeekLink);
					}
					return pcuCart;

				case MyDealFromDrawer:
					if (myDealCart == null) {
						myDealCart = new ShoppingCart(PurpleRainApp.getLastInstance(), CartType.MyDealFromDrawer);
					}
					return myDealCart;

				case NormalPrint:
				default:
					if (normalCart == null) {
						normalCart = new ShoppingCart(PurpleRainApp.getLastInstance(), CartType.NormalPrint);
					}
					return normalCart;
				}
			}
		}

		/**
		 * Only drops the holder's reference. The next lookup builds a new cart, whose constructor
		 * restores the stored GUID, so the GUID survives unless refreshCartGUID is also called.
		 */
		static void resetCart() {
			switch (currentCartType) {
			case PCUFromDeekLink:
				pcuCart = null;
				break;
			case MyDealFromDrawer:
				myDealCart = null;
				break;
			default:
				normalCart = null;
				break;
			}
		}
	}

	public enum CartType {
		NormalPrint,
		PCUFromDeekLink,
		MyDealFromDrawer
	}

	public static ShoppingCart getInstance() {
		return CartHolder.getCurrentCart();
	}

    /**
     * An absent or empty preference maps to INDEX_INVALID, which toJSONFilePath treats as no
     * market screen.
     */
    public void restoreMarketCollectScreen() {
		String strMarketScreen = PreferenceStore.instance().getString("MarketCollect_ScreenIndex", null);
		if(!TextUtils.isEmpty(strMarketScreen)){
			marketScreen = MarketCollectTracker.MarketCollectScreen.fromString(strMarketScreen);
		}else{
			marketScreen = MarketCollectTracker.MarketCollectScreen.INDEX_INVALID;
		}
	}

	public void restoreCartGUID() {
		String guidKey = cartType + "CartGUID";
		String guidString = PreferenceStore.instance().getString(guidKey, "-1");
		// A stored GUID of 10 or more characters is adopted along with the address, address logs,
		// overlay flag and initial photo count saved beside it; anything shorter, including the
		// default "-1", starts a new cart through refreshCartGUID.
		if (!TextUtils.isEmpty(guidString) && guidString.length() >= 10) {
			guid = guidString;
			restoreShippingAddress();
			restoreAddressLogs();
			restoreSelectPhotoOverlayShown();
			restoreInitialSelectPhotoCount();
		} else {
			refreshCartGUID();
		}
	}

	@Override
	public void refreshCartGUID() {
		// A new random UUID in upper case, stored under the cart type's key before the per-cart
		// state is reset.
		guid = UUID.randomUUID().toString().toUpperCase();

		String guidKey = cartType + "CartGUID";
		PreferenceStore.instance().putString(guidKey, guid);
		removeShippingAddress();
		removeAddressLogs();
		// forceMatte is static, so starting any cart type clears it for all of them.
		ShoppingCart.forceMatte = false;
		resetTotalPrice();
		this.setSelectPhotoOverlayShown(false);
		this.setInitialSelectPhotoCount(0);
		MarketCollectTracker.getInstance().trackCartIDChangedReason();
		clearMarketCollectScreen();
	}

	/**
	 * Adopts an external GUID without resetting anything. reOrder calls this right after
	 * refreshCartGUID, so the reset happens first and the past order's ID is what remains.
	 */
	public void setCartGUIDByJSON(String _guid)
	{
		guid = _guid;
		String guidKey = cartType + "CartGUID";
		PreferenceStore.instance().putString(guidKey, guid);
	}

	/**
	 * Drops the stored campaign value and its expiry.
	 */
	@Override
	public void clearUTM() {
		PreferenceStore.instance().remove("utm_expiry");
		PreferenceStore.instance().remove("utm");
	}

	public CartItem getItemByUri(String uri) {
		if (uri == null)
			return null;

		// Scans by index without the items lock; the try around get absorbs an index that no
		// longer exists because another thread removed an item during the scan.
		for (int i = 0; i < items.size(); i++) {
			CartItem item = null;
			try {
				item = items.get(i);
			} catch (Exception e) {
			}

			if (item != null && item.getUri() != null && item.getUri().equals(uri)) {
				return item;
			}
		}

		return null;
	}

	public CartItem getItemByPhotoId(String photoId) {
		for (int i = 0; i < items.size(); i++) {
			CartItem item = null;
			try {
				item = items.get(i);
			} catch (Exception e) {
			}

			// Same scan as getItemByUri but matching photo ID; a null photoId matches nothing
			// because equals(null) is false.
			if (item != null && item.getPhotoId() != null && item.getPhotoId().equals(photoId)) {
				return items.get(i);
			}
		}

		return null;
	}

	public CartItem getItemByItemID(String itemID) {
		for (int i = 0; i < items.size(); i++) {
			CartItem item = null;
			try {
				item = items.get(i);
			} catch (Exception e) {
			}

			// Returns the first item whose ID equals itemID, or null; addFreePrintsPhoto and
			// reOrder use it to find items by ID.
			if (item != null && item.getItemID() != null && item.getItemID().equals(itemID)) {
				return item;
			}
		}

		return null;
	}
	/**
	 * The snapshot is taken under the lock and is unmodifiable, but its CartItem objects are the
	 * cart's own, so changes made through them show in the cart.
	 */
	public List<CartItem> getItems() {
		synchronized (items) {
			return Collections.unmodifiableList(new ArrayList<ShoppingCart.CartItem>(items));
		}
	}

	/**
	 * Same snapshot as getItems, typed as the base CartItem class.
	 */
	@Override
	public List<com.zalrolix.wrenda.mode.CartItem> getAllPhotoItems() {
		synchronized (items) {
			return Collections.unmodifiableList(new ArrayList<com.zalrolix.wrenda.mode.CartItem>(items));
		}
	}
	
	/**
	 * Free prints left: the account's free count minus the sum of items' free-use records.
	 * Example: 5 free and three items recorded 1 each leave 2. The result goes negative when
	 * records exceed the count.
	 */
	public int getRemainFreeQuartity() {
		int sum = 0;
		for (CartItem item : getItems()) {
			sum += item.getUseQuantityRecord();
		}
		return Account.getFPFreeCount() - sum;
	}

	public int getCount() {
		if(items != null)
			return items.size();
		else
			return 0;
	}

	@Override
	public void clear() {
		// The holder forgets this cart first, so the next getInstance builds a fresh one from the
		// stored GUID; this instance's items are then emptied.
		CartHolder.resetCart();

		if (items != null) {
			items.clear();
		}
        BaseGalleryProvider.clearLatestSelectInfo();
        resetTotalPrice();

		isReorder = false;
		reorderId = null;

	}

	/**
	 * Drops the holder's reference and the totals but keeps this instance's items and the
	 * gallery's latest-select info.
	 */
	public void clearExceptLastSelected()
	{
		CartHolder.resetCart();
		resetTotalPrice();
	}

	/**
	 * -1 marks both prices as unset; toJSONFilePath then omits priceTotal.
	 */
	public void resetTotalPrice() {
		total = -1.0;
		subTotal = -1.0;
	}

	public CartItem addPhoto(String uri, String uri_fallBack, String preview, Photo photo) {
		return addPhoto(uri, uri_fallBack, preview, photo, true);
	}
	/**
	 * Dedupes by URI: an existing item with the same URI is returned unchanged, though face
	 * detection still receives the photo when notify is true.
	 */
	public CartItem addPhoto(String uri, String uri_fallBack, String preview, Photo photo, boolean notify) {
		CartItem item = getItemByUri(uri);
		if (item == null) {
			item = new CartItem();

			item.itemID = CartItem.getItemIDByPhoto(photo);
			item.uri = uri;
			item.uriFallBack = uri_fallBack;
			// Photos listed through DropboxListAll are stored as plain Dropbox, both on the item
			// and in its upload info.
			if (photo.from == Source.DropboxListAll) {
				item.source2 = Source.Dropbox;
			}
			else {
				item.source2 = photo.from;
			}

			item.setPreview(preview);
			item.selectedPhoto = new UploadInfo();
			if(photo.from == Source.DropboxListAll)
				item.selectedPhoto.photoSource = Source.Dropbox;
			else
				item.selectedPhoto.photoSource = photo.from;

			// Quantity 1 of the first supported size, without a file write; the cache is written
			// below once the free-use record is set.
			item.setQuantity(getSupportedSizes().get(0), 1, false);
			item.imageWidth = photo.width;
			item.imageHeight = photo.height;
			item.clientOrientation = photo.tag_orientation;


			item.createdTime2 = photo.timestamp;
			item.latestModifiedStamp2 = photo.latestmodifieditemstamp;
			item.imageSize = photo.size;
			item.checkSum = photo.checkSum;

			synchronized (items) {
				items.add(item);

				// assign useQuantityRecord
				if (getRemainFreeQuartity() > 0 && !item.isSquare()) {
					// The item is already in the list with a record of 0, so it does not count
					// against itself. Square photos never take a free print: with 1 left, a
					// 3000×2000 photo gets 1, a 1000×1050 photo (ratio 0.95) gets 0.
					item.setUseQuantityRecord(1);
				} else {
					item.setUseQuantityRecord(0);
				}
				// The database row is inserted only when the cache file was written.
				if (!CartItem2File(item)) {
					PhotobookLogger.error("can't create cart item cache file with carititem:" + item.getUri());
				} else {
					PhotoBookDb.getInstance().insertPhotoItem(getGuid(), item);
				}
			}
		}

		if (notify) {
			FaceDetectionManager.getsInstance().addPhoto(photo);
		}
		return item;
	}
	public CartItem addFreePrintsPhoto(String uri, String uri_fallBack, String preview, Photo photo) {
		return addFreePrintsPhoto(uri, uri_fallBack, preview,photo,true);
	}

	public CartItem addFreePrintsPhoto(String uri, String uri_fallBack, String preview, Photo photo, boolean notify) {
		// Dedupes by looking up photo.id as an item ID, unlike addPhoto, which matches by URI.
		CartItem item = getItemByItemID(photo.id);
		if (item == null) {
			item = new CartItem();

			item.itemID = CartItem.getItemIDByPhoto(photo);
			item.uri = uri;
			item.uriFallBack = uri_fallBack;
			item.source2 = Source.FreePrints;
			item.setPreview(preview);
			item.selectedPhoto = new UploadInfo();
			item.selectedPhoto.photoSource = Source.FreePrints;
			// The source is always FreePrints, the quantity is written to the cache right away,
			// and createdTime2 keeps its construction time instead of the photo's timestamp.
			item.setQuantity(getSupportedSizes().get(0), 1, true);
			item.imageWidth = photo.width;
			item.imageHeight = photo.height;
			item.clientOrientation = photo.tag_orientation;
			item.imageSize = photo.size;

			item.checkSum = photo.checkSum;

			synchronized (items) {
				items.add(item);
				// assign useQuantityRecord
				if (getRemainFreeQuartity() > 0 && !item.isSquare()) {
					item.setUseQuantityRecord(1);
				} else {
					item.setUseQuantityRecord(0);
				}

				if (!CartItem2File(item)) {
					PhotobookLogger.error("can't create cart item cache file with carititem:" + item.getUri());
				} else {
					PhotoBookDb.getInstance().insertPhotoItem(getGuid(), item);
				}
			}
		}

		if (notify) {
			FaceDetectionManager.getsInstance().addPhoto(photo);
		}
		return item;
	}
	/**
	 * Rejects an item already in the list by equals; unlike addPhoto it writes no cache file and
	 * no database row.
	 */
	public boolean addItem(CartItem item) {
		if (items.contains(item))
			return false;

		synchronized (items) {
			return items.add(item);
		}
	}

	/**
	 * Returns the upload info of the item with this ID, or null when no such item exists.
	 */
	public UploadInfo getPhotoByItemID(String itemID) {
		UploadInfo ret = null;

		CartItem item = getItemByItemID(itemID);
		if (item != null) {
			ret = item.getSelectedPhoto();
		}

		return ret;
	}
	/**
	 * Removes the item's cache file, then the item; no cart_date_updated broadcast is sent, unlike
	 * deleteItem.
	 */
	public boolean removePhoto(String uri) {
		boolean ret = false;

		CartItem target = getItemByUri(uri);
		if (target != null) {
			synchronized (items) {
				deleteCartFile(target.getItemID());
				ret = items.remove(target);
			}
		}

		return ret;
	}

	/**
	 * Same as removePhoto but finds the item by photo ID.
	 */
	public boolean removePhotoById(String photoId) {
		boolean ret = false;

		CartItem target = getItemByPhotoId(photoId);
		if (target != null) {
			synchronized (items) {
				deleteCartFile(target.getItemID());
				ret = items.remove(target);
			}
		}

		return ret;
	}

	/**
	 * Returns true even when the item was not in the cart; false only when something throws, such
	 * as a null item.
	 */
	public boolean deleteItem(CartItem item)
	{
		try {
			synchronized (items) {
				deleteCartFile(item.getItemID());
				items.remove(item);
				// send message to update middle layer related info
				Intent intent = new Intent();
				// Listeners of the local cart_date_updated broadcast are told after every
				// deletion, so they can refresh.
				intent.setAction("cart_date_updated");
				LocalBroadcastManager.getInstance(PurpleRainApp.getLastInstance().getApplicationContext()).sendBroadcast(intent);
			}
		}
		catch(Exception e)
		{
			return false;
		}
		return true;
	}
	public boolean deleteItem(int index)
	{
		try {
			// An index out of range throws here and yields false.
			CartItem item = items.get(index);
			if(item != null) {
				synchronized (items) {
					deleteCartFile(item.getItemID());
					items.remove(index);
					// send message to update middle layer related info
					Intent intent = new Intent();
					intent.setAction("cart_date_updated");
					LocalBroadcastManager.getInstance(PurpleRainApp.getLastInstance().getApplicationContext()).sendBroadcast(intent);
				}
			}
		}
		catch(Exception e)
		{
			return false;
		}
		return true;
	}

	/**
	 * Items with zero total prints are ignored, so an empty cart, or one whose items all have zero
	 * prints, counts as all square.
	 */
	public boolean isAllSquare()
	{
		List<CartItem> cartitems = getItems();
		
		for (int i = 0; i < cartitems.size(); i++) {
			CartItem cartItem = cartitems.get(i);
			int allqutiry = 0;
			for (String size : cartItem.getSizeList()) {
				if (size == null || size.isEmpty())
					continue;
				allqutiry += cartItem.getQuantity(size);
			}
			// Sizes that are null or empty are skipped before the sum, so only real sizes decide
			// whether the item counts.
			if (allqutiry == 0) {
				continue;
			} else if (!cartItem.isSquare()) {
                return false;
            }
		}
		
		return true;
	}

	@Override
	protected boolean isUploadAllDone() {
		int count = 0;
		boolean ret = false;
		try {
			// Counts leading completed items and stops at the first incomplete or missing one, so
			// the result is true only when every item is complete and the cart is non-empty.
			for (int i = 0; i < items.size(); i++) {
				UploadInfo finfo = items.get(i).selectedPhoto;
				if (finfo == null) {
					break;
				} else if (finfo != null) {
					if (finfo.isUploadCompleted(items.get(i))) {
						count++;
					} else {
						break;
					}
				}
			}

			// isUploadCompleted may reset an item's status as a side effect, so this check can
			// change upload state.
			if (count == items.size() && count > 0)
				ret = true;
		} catch (Exception ex) {
			PhotobookLogger.error(ex.toString());

			ret = false;
		}

		return ret;
	}

	/**
	 * Builds an item from a past order's upload JSON, the shape toJSONFilePath writes. Items made
	 * this way get no URI or preview and keep their construction time. A failed size parse is only
	 * logged, since re is overwritten by addItem.
	 */
	@SuppressLint("SimpleDateFormat")
	public boolean addCartItemFromJsonReorder(org.json.JSONObject itemObj)
	{
		boolean re = false;
		if (itemObj == null)
			return re;

		try {
			List<String>supportedSizes = getSupportedSizes();
			CartItem cartItem = new CartItem();
			cartItem.selectedPhoto = new UploadInfo();

			// sizes
			org.json.JSONObject sizeJson = itemObj.getJSONObject("sizes");

			for (String sizeString : supportedSizes) {
				// Looks up each supported size first as listed and, if absent, with the
				// multiplication sign replaced by x, matching how sizes were uploaded.
				String sizeKey = sizeJson.isNull(sizeString) ? sizeString.replace('\u00d7', 'x') : sizeString;
				if (sizeJson.isNull(sizeKey))
					continue;
				org.json.JSONObject sizeItem = sizeJson.getJSONObject(sizeKey);
				if (sizeItem != null) {
					re = applySizeJson(cartItem, sizeString, sizeItem);
					if (!re) {
						PhotobookLogger.error("Failed to parse size " + sizeString + "to json." );
					}
				}
			}
			if (!itemObj.isNull("useQuantityRecord")) {
				cartItem.setUseQuantityRecord(itemObj.getInt("useQuantityRecord"));
			}
			// item ID
			if (!itemObj.isNull("itemID")) {
				cartItem.setItemID(itemObj.getString("itemID"));
			}
			if (!itemObj.isNull("itemID")) {
				cartItem.setItemID(itemObj.getString("itemID"));
			}
			// upload time
			if (!itemObj.isNull("itemUploadTime")) {
				// Here an upload time alone marks the photo as uploaded, with no 14-day expiry
				// check.
				cartItem.selectedPhoto.uploadCompleted = true;
				cartItem.selectedPhoto.uploadTime = itemObj.getString("itemUploadTime");
			}
			// photo source
			if (!itemObj.isNull("itemSource")) {
				// Accepts either an ordinal number or an enum name in any case; uploads write the
				// lower-case name, so the name loop is the usual path. With no match photoSource
				// stays null.
				String strSrc = itemObj.getString("itemSource");
				try {
					cartItem.selectedPhoto.photoSource = Source.values()[Integer.parseInt(strSrc)];
				} catch (Exception e) {
					try {
						for (Source src : Source.values()) {
							if (src.name().compareToIgnoreCase(strSrc) == 0) {
								cartItem.selectedPhoto.photoSource = src;
								break;
							}
						}
					} catch (Exception e2) {
						cartItem.selectedPhoto.photoSource = Source.Local;
					}
				}
			}
			// The item's own source and upload fields mirror the upload info, possibly null.
			cartItem.source2 = cartItem.selectedPhoto.photoSource;

			cartItem.uploadCompleted = cartItem.selectedPhoto.uploadCompleted;
			cartItem.uploadTime = cartItem.selectedPhoto.uploadTime;

			re = addItem(cartItem);
		} catch (Exception e) {
			PhotobookLogger.sendExceptionToGA(e);
			re = false;
		}

		return re;
	}

	@SuppressLint("SimpleDateFormat")
	public boolean addCartItemFromJson(org.json.JSONObject json)
	{
		if (json == null)
			return false;

		boolean re = false;
		try {
			// Parsing from cache JSON is done entirely by the CartItem JSON constructor; only
			// addItem's result or an exception changes the answer.
			re = addItem(new CartItem(json));
		} catch (Exception e) {
			PhotobookLogger.sendExceptionToGA(e);
			re = false;
		}
		return re;
	}


	public static String getCartCachePath(Context ctx, String itemID)
	{
		// getFileStreamPath points into the app's private files directory; the fallbacks below run
		// only if that path is empty.
		String path = ctx.getFileStreamPath("CartItems").getPath();
		if (path == null || path.isEmpty()) {
            if (Environment.getExternalStorageState() == Environment.MEDIA_MOUNTED
                    || !DeviceUtils.isExternalStorageRemovable()) {
                path = WrendaCommonUtils.getExternalCacheDir(ctx).getPath();
            } else {
                path = ctx.getCacheDir().getPath();
            }
        }

        // The path nests the current cart's GUID from getInstance, giving
        // <dir>/<GUID>/<itemID>.psl, so files written before refreshCartGUID are not found
        // afterward; copyOrder rewrites each item for that reason.
        path = path + "/" + getInstance().getGuid() + "/" + itemID + ".psl";

		return path;
	}

	public static String getPhotoFramesCachePath(Context ctx)
	{
		String path = ctx.getFileStreamPath("CartItems").getPath();
		if (path == null || path.isEmpty()) {
            if (Environment.getExternalStorageState() == Environment.MEDIA_MOUNTED
                    || !DeviceUtils.isExternalStorageRemovable()) {
                path = WrendaCommonUtils.getExternalCacheDir(ctx).getPath();
            } else {
                path = ctx.getCacheDir().getPath();
            }
        }

        // One frames file per cart, under the same GUID directory as the item caches.
        path = path + "/" + getInstance().getGuid() + "/photoFrame/photoFrames.json";

		return path;
	}
	public boolean HasPrintCount()
	{
		boolean re = false;
		
		// Reads getInstance's items, not this object's, and sums every size key including empty
		// ones; true when the cart has items and the sum is non-zero.
		List<CartItem> cartItemlist = getInstance().getItems();
		int allItemPrintCount = 0;
		for (int i = 0; i < cartItemlist.size(); i++) {
			CartItem cartItem = cartItemlist.get(i);
			for (String size : cartItem.getSizeList()) {
				allItemPrintCount +=  cartItem.getQuantity(size);
			}
		}
		
		if( cartItemlist.size() !=0 && allItemPrintCount !=0 ) {
			re = true;
		}
		
		return  re;
	}

	private void deleteCartFile(String itemID)
	{
		try {
			// The path uses the current GUID, so a file left under an earlier GUID is not touched;
			// a missing file is simply skipped.
			File cacheFile = new File(getCartCachePath(PurpleRainApp.getLastInstance(), itemID));
			if (cacheFile.exists() && cacheFile.isFile()) {
				cacheFile.delete();
			}
		} catch (Exception e) {
			PhotobookLogger.error(e.toString());
		}
	}

    /**
     * Applies one size entry: quantity (0 when absent), finish (glossy for small sizes, matte
     * otherwise, when absent) and edit metadata. Returns false only when something throws, keeping
     * any fields already applied.
     */
    private static boolean applySizeJson(CartItem item, String sizeString,org.json.JSONObject sizeItem)
	{
		boolean re = false;
		if (sizeItem == null)
			return false;

		try {
			int count = 0;
			// count
			if (!sizeItem.isNull(ShoppingCart.countKey)) {
				count = sizeItem.getInt(ShoppingCart.countKey);
			}
			if (!sizeItem.isNull("finish")) {
				item.setFinish(sizeString, sizeItem.getString("finish"));
			} else {
                if (SizeTypeManager.sharedController().getSmallSizeTypes().contains(sizeString)) {
                    item.setFinish(sizeString, ShoppingCart.glossyFinish);
                } else {
                    item.setFinish(sizeString, ShoppingCart.matteFinish);
                }
			}
			item.putQuantityValue(sizeString, count);

			// Edit metadata is read only when relativeZoom is present; other edit keys without it
			// are ignored.
			if (!sizeItem.isNull("relativeZoom")) {
				ImageMeta ime = new ImageMeta();
				ime.zoom = (float) sizeItem.getDouble("relativeZoom");
				if (!sizeItem.isNull("rotate"))
					ime.rotate = (float) sizeItem.getDouble("rotate");
				// grayed comes from upload JSON and filterEffect from cache JSON; when both are
				// present, filterEffect is applied later and wins.
				if (!sizeItem.isNull("grayed")) {
					if (sizeItem.getBoolean("grayed"))
						ime.filterEffect = ImageMeta.filterEffect_Gray;
					else
						ime.filterEffect = ImageMeta.filterEffect_Color;
				}
				if (!sizeItem.isNull("relativeOffsetX"))
					ime.offsetX = (float) sizeItem.getDouble("relativeOffsetX");
				if (!sizeItem.isNull("relativeOffsetY"))
					ime.offsetY = (float) sizeItem.getDouble("relativeOffsetY");
				if (!sizeItem.isNull("flipped"))
					ime.flippedHorizontal = sizeItem.getBoolean("flipped");
				if (!sizeItem.isNull("filterEffect"))
					ime.filterEffect = sizeItem.getInt("filterEffect");
				if (!sizeItem.isNull("bdr"))
					ime.frameW = (float) sizeItem.getDouble("bdr");

				// Stored without a file write, since this runs while an item is being parsed.
				item.setEditInfoNoSave(sizeString, ime);
			}
			re = true;	
		} catch (Exception e) {
			PhotobookLogger.error(e.toString());
		}		

		return re;
	}

	public boolean CartItem2File(CartItem item)
	{
		boolean ret = false;
		
		try {
			// Writes the export under the current GUID's path; many CartItem setters call this, so
			// edits persist at once. Returns false on any exception.
			org.json.JSONObject json = item.exportJSONObject();
			ret = JsonFileHelper.saveJSONToFile(getCartCachePath(PurpleRainApp.getLastInstance(), item.getItemID()), json);
		} catch (Exception e) {
			ret = false;
			PhotobookLogger.sendExceptionToGA(e);
		}		
		
		return ret;
	}

    /**
     * return cache of items's photo frames of current order
     */
    public org.json.JSONObject getPhotoFramesInfo() {
        // Keys are the item ID, a full-width hyphen, then the size; easel sizes are skipped and a
        // size without edit info maps to 0. An exception leaves the object as far as it got.
        org.json.JSONObject re = null;
        try {
            re = new org.json.JSONObject();
            List<CartItem> listCartItem = getItems();
            for (CartItem item : listCartItem) {
                List<String> listSize = item.getSizeList();
                if (listSize == null) {
                    continue;
                }

                String itemId = item.getItemID();
                for (String size : listSize) {
                    if (!SizeTypeManager.isEaselType(size)) {
                        ImageMeta meta = item.getEditInfo(size);
                        // Example: item abc with size 4x6 and frame width 0.05 gives the key
                        // abc－4x6 with value 0.05.
                        re.put(String.format("%s\uff0d%s", itemId, size), meta != null ? meta.frameW : 0.0f);
                    }
                }
            }
        } catch (Exception e) {
            PhotobookLogger.sendExceptionToGA(e);
        }
        return re;
    }

	/**
	 * write cache of items's photo frames of current order
	 */
	public boolean savePhotoFramesInfo(org.json.JSONObject jsonpFrames) {
		// Null input returns false without writing anything.
		boolean re = false;
		if(jsonpFrames == null) {
			return re;
		}
		
		try {
			re = JsonFileHelper.saveJSONToFile(getPhotoFramesCachePath(PurpleRainApp.getLastInstance()), jsonpFrames);
		} catch (Exception e) {
			re = false;
			PhotobookLogger.sendExceptionToGA(e);
		}
		
		return re;
	}

	/**
	 * load items's photo frames of cart
	 * write to items' imageMeta cache
	 */
	public boolean loadPhotoFramesInfo(org.json.JSONObject jsonpFrames) {
		// Sets frameW from each matching key, creating an ImageMeta when none exists, without
		// saving the item cache. Any non-null input returns true, even when reading failed
		// partway.
		boolean re = false;
		if (jsonpFrames == null) {
			return re;
		}
		
		try {
            List<CartItem> listCartItem = getItems();
            for (CartItem item : listCartItem) {
                List<String> listSize = item.getSizeList();
                if (listSize == null) {
                    continue;
                }

                String itemId = item.getItemID();
                for (String size : listSize) {
                    if (!SizeTypeManager.isEaselType(size)) {
                        String key = String.format("%s\uff0d%s", itemId, size);
                        if (!jsonpFrames.isNull(key)) {
                            ImageMeta meta = item.getEditInfo(size);
                            if (meta == null) {
                                meta = new ImageMeta();
                            }
                            meta.frameW = (float) jsonpFrames.getDouble(key);
                            item.setEditInfoNoSave(size, meta);
                        }
                    }
                }
            }
		} catch (Exception e) {
			PhotobookLogger.sendExceptionToGA(e);
		}		
		
		return true;
	}

	public void loadPhotoFramesInfo() {
		try {
			// Reads the frames file at the current GUID's path; a null result is ignored by the
			// overload.
			org.json.JSONObject json = JsonFileHelper.getJSONFormFile(getPhotoFramesCachePath(PurpleRainApp.getLastInstance()));
			loadPhotoFramesInfo(json);
		} catch (Exception e) {
			PhotobookLogger.sendExceptionToGA(e);
		}		
	}

	public void clearGiftBox() {
		// getFrameUpsellList returns a copy of the keys, so deleting inside the loop does not
		// break the iteration.
		if(upsellItem != null){
			// remove the first gift box upsell only
			for (String key : upsellItem.getFrameUpsellList()) {
				if(UpsellManager.getInstance().isGiftBoxUpsellType(key)){
					upsellItem.deleteFrameUpsellQuantity(key);
					break;
				}
			}
		}
	}

	public void resetNewUpsellOrder() {
		newUpsellOrder = false;
	}

	/**
	 * Starts a new cart that keeps the current non-upsell items. The old GUID is recorded under
	 * the next R-key, untagged items get that key, upsell-only items and frame upsells go, promo
	 * codes are cleared, the GUID is refreshed and each kept item is rewritten under the new GUID.
	 */
	@Override
	protected boolean copyOrder() {
		boolean re = true;
        try {
			String currentCartID = getInstance().getGuid();
			if( unusedAddressMap == null ){
                unusedAddressMap = new HashMap<>();
            }
			// The key counts earlier copies: with two already stored, this copy is R2.
			String subItemIdx = String.format(Locale.getDefault(), "R%d", unusedAddressMap.size());
			unusedAddressMap.put(subItemIdx, currentCartID);

			// save copy order start info
			setCopyOrderStartInfo();

			// upsell, clear gift box
			clearGiftBox();

			// just for upsell items
			for (CartItem item : getInstance().getItems()) {
				// deleteItem also removes the cache file and sends the update broadcast.
				if (item.isJustForUpsell()) {
					getInstance().deleteItem(item);
				} else {
					// Items tagged by an earlier copy keep their first R-key; isUploadCompleted
					// relies on this tag to keep their upload status.
					if (TextUtils.isEmpty(item.getCartIdx()))
						item.setCartIdx(subItemIdx);

					//upsell info
					item.clearFrameUpsellList();
				}
			}

			// The snapshot is taken after the upsell deletions and reused after the GUID change,
			// because cache paths depend on the GUID; the change is logged with the old GUID
			// before refreshCartGUID replaces it.
			List<CartItem> cacheList = getInstance().getItems();
			// clear current order info
			getInstance().getPromoCode().setCode("");
			getInstance().promoOverlayCode = null;
			getInstance().deepLinkPromoCode = null;
			getInstance().notificationPromoCode = null;

			// cart logs
			MarketCollectTracker.getInstance().saveCartChangedParams(getInstance().getGuid(), MarketCollectTracker.CartChangeReason.REASON_COPYORDER);

			// Cart GUID
			getInstance().refreshCartGUID();

			//restore cache list
			for (CartItem item : cacheList) {
				// A database row is inserted only when the item's cache file was written under the
				// new GUID.
				if(CartItem2File(item)) {
					PhotoBookDb.getInstance().insertPhotoItem(getGuid(),item);
				}
			}

		} catch (Exception ex) {
			re = false;
			PhotobookLogger.error(ex.toString());
		}

		return re;
	}

	/**
	 * Flag stored until ClearCopyOrderInfo removes it; ExistCopyOrderInfo reads it with false as
	 * default.
	 */
	public void setCopyOrderStartInfo() {
		PreferenceStore.instance().putBoolean(ShoppingCart.copyOrderStoredKey, true);
	}

	public boolean ExistCopyOrderInfo() {
		boolean re = false;
		try {
			re = PreferenceStore.instance().getBoolean(ShoppingCart.copyOrderStoredKey, false);
		} catch (Exception ex) {
			PhotobookLogger.error(ex.toString());
		}
		return re;
	}

	public void ClearCopyOrderInfo() {
		try {
			if (PreferenceStore.instance().contains(ShoppingCart.copyOrderStoredKey))
				PreferenceStore.instance().remove(ShoppingCart.copyOrderStoredKey);
		} catch (Exception ex) {
			PhotobookLogger.error(ex.toString());
		}
	}

	/**
	 * Takes on a past order's identity: clears promo codes, stores reorder fields, refreshes then
	 * overrides the GUID with the past cartID, and adds each listed item. Items already in the
	 * cart stay. Any exception, such as a missing items array, returns false after the steps
	 * already done.
	 */
	public boolean reOrder(org.json.JSONObject cartInfo) {
		boolean re = false;
		try {
			// re-order info
			String cartID = cartInfo.optString("cartID");
			org.json.JSONArray jsonItems = cartInfo.optJSONArray("items");

			// save copy order start info
			getInstance().setCopyOrderStartInfo();

			// clear current order info
			getInstance().getPromoCode().setCode("");
			getInstance().promoOverlayCode = null;
			getInstance().deepLinkPromoCode = null;
			getInstance().notificationPromoCode = null;

			// A missing is_reorder counts as true, and a missing reorder_id becomes an empty
			// string, which toJSONFilePath then leaves out.
			getInstance().isReorder = WrendaCommonUtils.optBoolean(cartInfo, "is_reorder", true);
			getInstance().reorderId = cartInfo.optString("reorder_id");

			// cart logs
			MarketCollectTracker.getInstance().saveCartChangedParams(getInstance().getGuid(), MarketCollectTracker.CartChangeReason.REASON_REORDER);

			// clear current cart
			getInstance().refreshCartGUID();
			getInstance().setCartGUIDByJSON(cartID);

			// Each entry is added from the upload-format JSON, so sizes may appear with x in place
			// of ×.
			for (int i = 0; i < jsonItems.length(); ++i) {
				org.json.JSONObject itemJson = (org.json.JSONObject) jsonItems.get(i);
				addCartItemFromJsonReorder(itemJson);
				// Each added item is written to its cache file right away; if it was rejected and
				// no item has that ID, null is passed and CartItem2File reports false.
				CartItem2File(getItemByItemID(itemJson.optString("itemID")));
			}
			// clear white list after reorder
			getInstance().clearPhotoBoxCheckState();

			// upsellings data
			org.json.JSONArray upsellingData = cartInfo.optJSONArray("upsellings");
			// Upsell data entries are added back one by one through putUpsellingData.
			if (upsellingData != null) {
				for (int i = 0; i < upsellingData.length(); i++) {
					putUpsellingData(upsellingData.getString(i));
				}
			}

			// upsell results
			org.json.JSONObject upsellingResults = cartInfo.optJSONObject("upselling_results");
			if (upsellingResults != null) {
				// A missing or invalid value in upselling_results counts as true.
				Iterator<String> keys = upsellingResults.keys();
				String key = null;
				while (keys.hasNext()) {
					key = keys.next();
					updateUpsellingResult(key, WrendaCommonUtils.optBoolean(upsellingResults,key, true));
				}
			}

			// upsell final result
			org.json.JSONObject upsellingFinalResults = cartInfo.optJSONObject(upsellingFinalResultKey);
			if (upsellingFinalResults != null) {
				org.json.JSONObject finalResultsJSON = null;
				Iterator<String> keys = upsellingFinalResults.keys();
				String key = null;
				while (keys.hasNext()) {
					key = keys.next();
					finalResultsJSON = upsellingFinalResults.optJSONObject(key);
					if(finalResultsJSON != null){
						// The selectable, selected and disabled flags each default to true when
						// absent.
						updateUpsellingFinalResult(key,
								WrendaCommonUtils.optBoolean(finalResultsJSON,selectableKey, true),
								WrendaCommonUtils.optBoolean(finalResultsJSON,selectedKey, true),
								WrendaCommonUtils.optBoolean(finalResultsJSON,disabledKey, true));
					}
				}
			}
			re = true;
		} catch (Exception e) {
			e.printStackTrace();
			re = false;
			PhotobookLogger.error(e.toString());
		}

		return re;
	}

	public boolean JSONItem2File( String cartID ,  org.json.JSONObject ItemJson ){
		boolean re = false;

		try
		{
			// The cartID argument fills the item-ID position of the cache path under the current
			// GUID.
			re = JsonFileHelper.saveJSONToFile(getCartCachePath(PurpleRainApp.getLastInstance(), cartID), ItemJson);
		}catch (Exception e){
			re = false;
			e.printStackTrace();
			PhotobookLogger.sendExceptionToGA(e);
		}

		return re;
	}

	public void setSelectPhotoOverlayShown( boolean isShown ){
		selectPhotoOverlayShown = isShown;
		// The flag is written under one preference key that is not prefixed by cart type.
		PreferenceStore.instance().putBoolean("selectPhoto_OverlayShown", selectPhotoOverlayShown);
	}

	public void restoreSelectPhotoOverlayShown(){
		selectPhotoOverlayShown = PreferenceStore.instance().getBoolean("selectPhoto_OverlayShown", false);
	}

	public void setInitialSelectPhotoCount( int count ){
		initialSelectPhotoCount = count;
		PreferenceStore.instance().putInt("selectPhoto_InitialCount", initialSelectPhotoCount);
	}

	public void restoreInitialSelectPhotoCount(){
		initialSelectPhotoCount = PreferenceStore.instance().getInt("selectPhoto_InitialCount", 0);
	}

	// Market Collect
	public void clearMarketCollectScreen( ){
		// Resets both the in-memory screen and the stored preference.
		marketScreen = MarketCollectTracker.MarketCollectScreen.INDEX_INVALID;
		PreferenceStore.instance().remove("MarketCollect_ScreenIndex");
	}

	public void ClearCartItems() {
		if (homeController == null) {
			homeController = com.alnoro.freeprints.workflow.pages.home.CartManager.getInstance();
		}
		// Delegates to the home CartManager, fetched once and kept.
		homeController.ClearCartItems();
	}

	public boolean LoadCartItem() {
		if (homeController == null) {
			homeController = com.alnoro.freeprints.workflow.pages.home.CartManager.getInstance();
		}
		return homeController.startLoadCartItems();
	}

	/**
	 * Order matters: clear() drops the holder's cart, so the getInstance after it builds a fresh
	 * cart, and refreshCartGUID gives that cart a new GUID.
	 */
	public void ClearCartItems(ClearCartMode mode) {
		ClearCartItems();
		getInstance().ClearCopyOrderInfo();
		getInstance().clear();
		getInstance().refreshCartGUID();
		getInstance().getPromoCode().setCode("");
		com.alnoro.freeprints.workflow.pages.home.CartManager.setCheckoutClicked(false);
		PreferenceStore.instance().remove("DropboxSelectPhotoPosition");
		// Only BacktoHome and BacktoHome_ResetUpsell also clear the photo box check state and the
		// cached order info; other modes skip both.
		if (mode == ClearCartMode.BacktoHome || mode == ClearCartMode.BacktoHome_ResetUpsell) {
			getInstance().clearPhotoBoxCheckState();
			CartManager.getInstance().clearCachedOrderInfo();
		}
	}

	public enum ClearCartMode
	{
		Default,
		BacktoHome, // need remove upsell white photo list
		BacktoHome_ResetUpsell,
		BacktoHome_ResetUpsellOnly,
		MyDeals_NoThanks,
	}

	/**
	 * One photo in the cart: per-size maps of quantity, finish and edit metadata, frame upsell
	 * quantities and upload info. Many setters write the item back through
	 * ShoppingCart.getInstance().CartItem2File, which saves to the current cart's cache path.
	 */
	public static class CartItem extends com.zalrolix.wrenda.mode.CartItem{
		
		/**
		 * Width-to-height ratios from 0.9 to 1.1 inclusive count as square.
		 */
		private static float squareTolerance2 = 0.1f;
		public static final Parcelable.Creator<CartItem> CREATOR = new Parcelable.Creator<CartItem>() {
			@Override
			public CartItem createFromParcel(Parcel parcel) {
				return new CartItem(parcel);
			}

			@Override
			public CartItem[] newArray(int size) {
				return new CartItem[size];
			}
		};
		/**
		 * Upsell-only items are deleted by copyOrder instead of being carried to the next cart.
		 */
		private boolean justForUpsell = false;
		private int useQuantityRecord; // 0 not record, other record
		private long latestModifiedStamp2 = System.currentTimeMillis();
		/**
		 * Saved in JSON as force4x6Paid.
		 */
		private int forcePaid;
		private String lastSelectSize;
		private Source source2;
		private String cartIdx2 = "";
		/**
		 * Not created by the no-arg or Parcel constructors; addPhoto and the JSON constructors set
		 * it, and exportJSONObject needs it.
		 */
		private UploadInfo selectedPhoto;
		private long createdTime2;
		private String photoId2;
		private String itemName;
		private String finish;

		private String imageSize;
		private String checkSum;


		public CartItem(){
			super();

			itemID = "";
			uri = "";
			uriFallBack = "";
			preview = "";
			source2 = Source.Local;
			cartIdx2 = "";
			photoId2 = "";
			albumName = "";
			itemName = "";
			imageWidth = 0;
			imageHeight = 0;
			imageSize = null;
			checkSum = null;
			forcePaid = 0;
			// createdTime2 starts at construction time; latestModifiedStamp2 is set to 0 here,
			// overriding its field initializer.
			createdTime2 = System.currentTimeMillis();
			latestModifiedStamp2 = 0;
            totalFace = null;
            faces = null;
		}

		private CartItem(Parcel parcel)
		{
			// collects what was read so far, reported if parsing fails
			String info = "";
			// Fields are read in a fixed order that must mirror the order they were written; one
			// mismatch shifts every later read. On failure, fields read so far are kept and the
			// info trail is reported.
			try {
				itemID = parcel.readString();
				info = "itemID: " + itemID;
				uri = parcel.readString();
				info = info + " uri: " + uri;
				preview = parcel.readString();
				info = info + " preview: " + preview;
				finish = parcel.readString();
				info = info + " finish: " + finish;
				lastSelectSize = parcel.readString();
				info = info + " lastSelectSize: " + lastSelectSize;
				useQuantityRecord = parcel.readInt();
				info = info + " useQuartyRecord: " + useQuantityRecord;
				eyeCenterX = parcel.readDouble();
				info = info + " eyeCenterX: " + eyeCenterX;
				eyeCenterY = parcel.readDouble();
				info = info + " eyeCenterY: " + eyeCenterY;
				latestModifiedStamp2 = parcel.readLong();
				info = info + " itemstampPhotoLastestModified: " + latestModifiedStamp2;
				orientation = parcel.readInt();
				info = info + " orientation: " + orientation;
				totalFace = (WDFace) parcel.readParcelable(WDFace.class.getClassLoader());
				info = info + " totalFace: " + totalFace;
				faces = parcel.createTypedArrayList(WDFace.CREATOR);
				info = info + " faces: " + faces;
				String strSrc = parcel.readString();
				try {
					// Tries the exact enum name first, then a lower-case string match; with
					// neither, source2 stays null.
					source2 = Source.valueOf(strSrc);
				} catch (Exception e) {
					try {
						for (Source src : Source.values()) {
							if (src.toString().toLowerCase().equals(strSrc)) {
								source2 = src;
							}
						}
					} catch (Exception e2) {
						e2.printStackTrace();
					}
				}
				info = info + " source: " + source2;
				cartIdx2 = parcel.readString();
				info = info + " cartIdx: " + cartIdx2;
				photoId2 = parcel.readString();
				info = info + "photoid:" + photoId2;
				albumName = parcel.readString();
				info = info + "albumname:" + albumName;
				itemName = parcel.readString();
				info = info + "itemName:" + itemName;
				imageWidth = parcel.readInt();
				info = info + " imageWidth: " + imageWidth;
				imageHeight = parcel.readInt();
				info = info + " imageHeight: " + imageHeight;
				imageSize = parcel.readString();
				info = info + " imageSize: " + imageSize;
				checkSum = parcel.readString();
				info = info + " imageCheckSum: " + checkSum;
				forcePaid = parcel.readInt();
				info = info + " force4x6Paid: " + forcePaid;
				createdTime2 = parcel.readLong();
				info = info + "createdTime: " + createdTime2;

				// Each map comes as a count followed by that many key and value pairs.
				int quantityCount = parcel.readInt();
				info = info + " quantities: " + quantityCount;
				for (int i = 0; i < quantityCount; i++) {
					String key = parcel.readString();
					int value = parcel.readInt();
					putQuantityValue(key, value);
					info = info + " key: " + key + " value:" + value;
				}

				int editInfoCount = parcel.readInt();
				info = info + " editInfoMap: " + editInfoCount;
				for (int i = 0; i < editInfoCount; i++) {
					String key = parcel.readString();
					ImageMeta ime = (ImageMeta) parcel.readParcelable(ImageMeta.class.getClassLoader());
					editInfos.put(key, ime);
					info = info + " key: " + key + " value:" + ime.toString();
				}

				int frameUpsellCount = parcel.readInt();
				info = info + " frameUpsellQuantities: " + frameUpsellCount;
				for (int i = 0; i < frameUpsellCount; i++) {
					String key = parcel.readString();
					int value = parcel.readInt();
					setFrameUpsellQuantity(key, value);
					info = info + " key: " + key + " value:" + value;
				}

				uriFallBack = parcel.readString();
				info = info + " uriFallBack: " + uriFallBack;
				// The flag is stored as an int where 1 means true.
				justForUpsell = parcel.readInt() == 1;
				info = info + " isJustForUpsell: " + justForUpsell;
			} catch (Exception e) {
				PhotobookLogger.sendExceptionToGA(e, info);
			}
		}

		/**
		 * Rebuilds an item from cache JSON as exportJSONObject writes it. Size entries are looked
		 * up only by the exact size string, with no × or x fallback. Any exception stops parsing
		 * and leaves the rest at defaults.
		 */
		public CartItem(org.json.JSONObject json)
		{
			latestModifiedStamp2 = System.currentTimeMillis();
			try {
				List<String>supportedSizes = getSupportedSizes();
				selectedPhoto = new UploadInfo();
				for (String sizeString : supportedSizes) {
					if (json.isNull(sizeString))
						continue;
					org.json.JSONObject sizeItem = json.getJSONObject(sizeString);
					if (sizeItem != null) {
						boolean re = applySizeJson(this, sizeString, sizeItem);
						if (!re) {
							PhotobookLogger.error("Failed to parse size " + sizeString + "to json." );
						}
					}
				}
				if (!json.isNull("useQuantityRecord")) {
					setUseQuantityRecord(json.getInt("useQuantityRecord"));
				}
				// item ID
				if (!json.isNull("itemID")) {
					setItemID(json.getString("itemID"));
				}
				// item CartIdx
				if (!json.isNull("CartIdx")) {
					setCartIdx(json.getString("CartIdx"));
				}
				// upload cart ID
				if (!json.isNull("itemUploadCartID")) {
					selectedPhoto.uploadCartId = json.optString("itemUploadCartID");
				}
				// upload time
				if (!json.isNull("itemUploadTime")) {
					selectedPhoto.uploadTime = json.getString("itemUploadTime");
				}
				// select photo time
				if (!json.isNull("selectPhotoTime")) {
					selectedPhoto.selectPhotoTime = json.getString("selectPhotoTime");
				}
				// timestamp for download
				if (!json.isNull("timestampForDownload")) {
					// The download timestamp is stored as a string and parsed back to a long.
					selectedPhoto.downloadTimestamp = Long.valueOf(json.getString("timestampForDownload"));
				}
				// upload completed, expires after 14 days
				if (!json.isNull("uploadCompleted")) {
					// Whole days by integer division: an upload 15 days old counts as not
					// completed, while one 14 days and 23 hours old counts as 14 and keeps the
					// stored flag. uploadTime must match yyyyMMddHHmmss; a parse error stops the
					// rest of the constructor.
					SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMddHHmmss", Locale.getDefault());
					if( selectedPhoto.uploadTime == null ) {
						selectedPhoto.uploadCompleted = false;
					}else {
						Date uploadedDataTime = dateFormat.parse(selectedPhoto.uploadTime);
						long nowStamp = new Date().getTime();
						long days = (nowStamp - uploadedDataTime.getTime()) / (1000 * 60 * 60 * 24);

						if( days > 14 ){
							selectedPhoto.uploadCompleted = false;
						}else{
							selectedPhoto.uploadCompleted = Boolean.valueOf(json.getString("uploadCompleted"));
						}

					}
				}
				// photo source
				if (!json.isNull("kCartPhotoSource")) {
					// Accepts an ordinal number or an enum name in any case; exportJSONObject
					// writes the name. source2 follows only when the key exists.
					String strSrc = json.getString("kCartPhotoSource");
					try {
						selectedPhoto.photoSource = Source.values()[Integer.parseInt(strSrc)];
					} catch (Exception e) {
						try {
							for (Source src : Source.values()) {
								if (src.name().compareToIgnoreCase(strSrc) == 0) {
									selectedPhoto.photoSource = src;
									break;
								}
							}
						} catch (Exception e2) {
							selectedPhoto.photoSource = Source.Local;
						}
					}
					source2 = selectedPhoto.photoSource;
				}
				// Mirrors the upload info into the base class's fields.
				uploadCompleted = selectedPhoto.uploadCompleted;
				uploadTime = selectedPhoto.uploadTime;
				selectPhotoTime = selectedPhoto.selectPhotoTime;
				timestampForDownload = selectedPhoto.downloadTimestamp;

				if (!json.isNull("uri")) {
					uri = json.getString("uri");
				}
				if (!json.isNull("uriFallBack")) {
					uriFallBack = json.getString("uriFallBack");
				}
				if (!json.isNull("preview")) {
					setPreview(json.getString("preview"));
				}
				if (!json.isNull("photoid")) {
					photoId2 = json.getString("photoid");
				}
				// setWidthHeight also writes the cache file, at this point holding only the fields
				// parsed so far.
				if (!json.isNull("imageWidth") && !json.isNull("imageHeight")) {
					setWidthHeight(json.getInt("imageWidth"), json.getInt("imageHeight"));
				}

				if (!json.isNull("force4x6Paid")) {
					setForcePaid(json.getInt("force4x6Paid"));
				}
				if (!json.isNull("lastSelectSize")) {
					setLastSelectSize(json.getString("lastSelectSize"));
				}
				// isJustForUpsell
				if (!json.isNull("isJustForUpsell")) {
					// optBoolean with false as default reads a value that is not a boolean as
					// false.
					justForUpsell = json.optBoolean("isJustForUpsell", false);
				}
				// Item createTime
				if (!json.isNull("photoCreateTime")) {
					try {
						// Parsed in the default locale, matching the format exportJSONObject
						// writes; a failure keeps the construction time.
						SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
						String dStrCreateTime = json.optString("photoCreateTime");
						Date uploadedDataTime = dateFormat.parse(dStrCreateTime);
						if (uploadedDataTime != null) {
							createdTime2 = uploadedDataTime.getTime();
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				} // end create time
				// file size and checksum
				if (!json.isNull("file_size")) {
					imageSize = json.optString("file_size");
				}
				if (!json.isNull("md5")) {
					checkSum = json.optString("md5");
				}

				// Client rotate
				if (!json.isNull("client_ori")) {
					// -1 marks an unknown orientation; toJSONFilePath then omits client_ori.
					clientOrientation = json.getInt("client_ori");
				}else{
					clientOrientation = -1;
				}

				// Face data is loaded from the database by item ID; a result without an eye centre
				// sets both coordinates to -1.
				WDFaceResult model = FaceDetectionManager.getsInstance().getFaceFromDB(getItemID());
				if( model != null ){
					PointF eyePoint = model.getEyeCenter();
                    List<WDFace> faceList = model.getAllFaces();
                    WDFace totalFace = model.getTotalFace();
					if(eyePoint != null) {
					    setEyeCenterX(eyePoint.x);
						setEyeCenterY(eyePoint.y);
					}else{
                        setEyeCenterX(-1);
                        setEyeCenterY(-1);
                    }
					setFaces(faceList);
					setTotalFace(totalFace);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		
		/**
		 * Inverse of the JSON constructor: each size keyed by its raw string with count, finish
		 * for non-easel sizes and the raw filterEffect; timestamps and uploadCompleted go in as
		 * strings. An exception returns what was built so far.
		 */
		public org.json.JSONObject exportJSONObject()
		{
			org.json.JSONObject jsonObject = new org.json.JSONObject();
			
			try {
				// sizes
				for (String size : getSizeList()) {

					org.json.JSONObject sizeItem = new org.json.JSONObject();

					// qty
					sizeItem.put(ShoppingCart.countKey, getQuantity(size));

					// finish, only for non easel
					if (!SizeTypeManager.sharedController().isEaselType(size)) {
						// getFinish may store a default finish as a side effect of this export.
						sizeItem.put("finish", getFinish(size));
					}

					// editinfo
					ImageMeta ime = getEditInfo(size);
					// All edit fields are written together only when the size has edit info, which
					// is what applySizeJson expects.
					if( ime != null ) {
						sizeItem.put("relativeZoom", ime.zoom);
						sizeItem.put("rotate", ime.rotate);
						sizeItem.put("relativeOffsetX", ime.offsetX);
						sizeItem.put("relativeOffsetY", ime.offsetY);
						sizeItem.put("flipped", ime.flippedHorizontal);
						sizeItem.put("filterEffect", ime.filterEffect);
						sizeItem.put("bdr", ime.frameW);
					}

					jsonObject.put(size, sizeItem);
				}
				// photo item id
				jsonObject.put("itemID", getItemID());
				//- cart idx
				if (!TextUtils.isEmpty(getCartIdx()))
					jsonObject.put("CartIdx", getCartIdx());

				// item upload time
				jsonObject.put("itemUploadCartID", selectedPhoto.uploadCartId);
				jsonObject.put("itemUploadTime", selectedPhoto.uploadTime);
				jsonObject.put("selectPhotoTime", selectedPhoto.selectPhotoTime);
				jsonObject.put("timestampForUpload", String.valueOf(selectedPhoto.uploadTimestamp));
				jsonObject.put("timestampForDownload", String.valueOf(selectedPhoto.downloadTimestamp));
				jsonObject.put("uploadCompleted", String.valueOf(selectedPhoto.uploadCompleted));
				// item create time
				SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
				// Default locale and zone, matching the JSON constructor's parse.
				String dStrCreateTime = dateFormat.format(new Date(createdTime2));
				jsonObject.put("photoCreateTime", dStrCreateTime);
				// source
				if (selectedPhoto.photoSource != null) {
					// A null source is saved as Local.
					jsonObject.put("kCartPhotoSource", selectedPhoto.photoSource.name());
				}
				else {
					jsonObject.put("kCartPhotoSource", Source.Local.name());
				}
				// uri
				jsonObject.put("uri", getUri());
				jsonObject.put("uriFallBack", getUriFallBack());
				jsonObject.put("preview", getPreview());
				// imageWidth imageHeight
				jsonObject.put("imageWidth", getImageWidth());
				jsonObject.put("imageHeight", getImageHeight());
				// Paid mark
				jsonObject.put("force4x6Paid", getForcePaid());
				// last selected size for single select
				jsonObject.put("lastSelectSize", getLastSelectSize());
				//    photoid
				jsonObject.put("photoid", getPhotoId());
				// isJustForUpsell
				jsonObject.put("isJustForUpsell", isJustForUpsell());
				// useQuantityRecord
				jsonObject.put("useQuantityRecord", getUseQuantityRecord());
				//- Client rotate
				jsonObject.put("client_ori", clientOrientation);
			} catch (Exception e) {
				e.printStackTrace();
			}
			
			return jsonObject ;
		}

        public void resetAlertShownMap()
        {
            alertShownMap.clear();
        }

        public void resetStatus(){
			getSelectedPhoto().ResetStatus();
		}
		/**
		 * Answers false until setQuantity has marked the size, then the stored flag.
		 */
		public boolean isAlertShownWithSize( String size )
		{
			if(!alertShownMap.containsKey(size) ){
				return false;
			}else{
				return alertShownMap.get(size).booleanValue();
			}
		}

		/**
		 * First records the high-quantity alert, then stores the quantity, then resets the finish
		 * to the size's default, replacing any user choice; the cache file is written only when
		 * syncToFile is true.
		 */
		public void setQuantity(String size, int quantity, boolean syncToFile)
		{
			// Threshold is 40 for wallet sizes and 10 otherwise; e.g. setting 12 of a non-wallet
			// size marks it, and lowering it later does not unmark it.
			int maxAlertQty = SizeTypeManager.isWalletType(size) ? 40 : 10;
			if( !alertShownMap.containsKey(size)
					&& quantity >= maxAlertQty ){
				alertShownMap.put(size, true);
			}

			putQuantityValue(size, quantity);

			size.replace('x', '\u00d7');
			// Small sizes default to glossy and all others to matte.
			if (SizeTypeManager.sharedController().getSmallSizeTypes().contains(size)) {
				finishes.put(size, glossyFinish);
			}
			else {
				finishes.put(size, matteFinish);
			}

			if (syncToFile) {
				ShoppingCart.getInstance().CartItem2File(this);
			}
		}

		/**
		 * Stores the count only, with no alert, finish change or file write.
		 */
		public void putQuantityValue(String size, int quantity)
		{
			quantities.put(size, quantity);
		}

		public void setFrameUpsellQuantity(String upsellType, int quantity)
		{
			frameUpsellQuantities.put(upsellType, quantity);
		}

		public void deleteFrameUpsellQuantity(String upsellType)
		{
			frameUpsellQuantities.remove(upsellType);
		}

		/**
		 * Returns a copy of the keys, so callers may delete upsell entries while iterating.
		 */
		public List<String> getFrameUpsellList()
		{
			String [] keys = frameUpsellQuantities.keySet().toArray(new String[]{});
			List<String> result = new ArrayList<String>();
			Collections.addAll(result, keys);

			return result;
		}

		/**
		 * Clears frame upsell quantities and their edit info together.
		 */
		public void clearFrameUpsellList()
		{
			frameUpsellQuantities.clear();
			frameUpsellEditInfos.clear();
		}

		/**
		 * Maps keyed by size string; getSizeList returns the quantities map's keys in no set
		 * order.
		 */
		private HashMap<String, Integer> quantities = new HashMap<String, Integer>();
		private HashMap<String, String> finishes = new HashMap<String, String> ();
		private HashMap<String, ImageMeta> editInfos = new HashMap<String, ImageMeta>();


		/**
		 * Records sizes whose quantity once reached the alert threshold; resetAlertShownMap
		 * empties it.
		 */
		private HashMap<String,Boolean> alertShownMap = new HashMap<String, Boolean>();

		private HashMap<String, Integer> frameUpsellQuantities = new HashMap<String, Integer>();
		private HashMap<String, ImageMeta> frameUpsellEditInfos = new HashMap<String, ImageMeta>();



		public String getLastSelectSize() {
			return lastSelectSize;
		}
		public void setLastSelectSize(String lastSelectSize) {
			this.lastSelectSize = lastSelectSize;
		}

		public int getForcePaid() {
			return forcePaid;
		}
		public void setForcePaid(int forcePaid) {
			this.forcePaid = forcePaid;
		}



		/**
		 * Also writes the item to the current cart's cache file.
		 */
		@Override
		public void setWidthHeight(int _width, int _height) {
			this.imageWidth = _width;
			this.imageHeight = _height;

			ShoppingCart.getInstance().CartItem2File(this);
		}

		@Override
		public int getImageWidth() {
			return imageWidth;
		}
		
		@Override
		public int getImageHeight() {
			return imageHeight;
		}
		
		/**
		 * A zero height is never square. Example: 1050×1000 gives 1.05 and is square; 1200×1000
		 * gives 1.2 and is not.
		 */
		@Override
		public boolean isSquare() {
			boolean result = false;
			if (imageHeight != 0) {
				float wd_ht_rate = ((float) imageWidth) / imageHeight;
				if(wd_ht_rate >= (1.0f - squareTolerance2) && wd_ht_rate <= (1.0f + squareTolerance2)  ) {
					result = true;
				}
			}

			return result;
		}

		/**
		 * A size with no entry has quantity 0.
		 */
		public int getQuantity(String size)
		{
			Integer sze = quantities.get(size);
			if (sze == null) {
				return 0;
			}

			return sze.intValue();
		}

		public HashMap<String, String> getSizeFinishMap() {
			return finishes;
		}

		/**
		 * Any value equal to MATTE ignoring case is stored as matte; every other value is stored
		 * as glossy.
		 */
		public void setFinish(String size, String finish)
		{
			if (finish.equalsIgnoreCase(ShoppingCart.matteFinish)) {
				finishes.put(size, ShoppingCart.matteFinish);
			} else {
				finishes.put(size, ShoppingCart.glossyFinish);
			}
		} 

		/**
		 * With forceMatte set, always returns matte, storing it only for sizes not yet in the map.
		 * Otherwise small sizes always come back glossy and are stored so, overriding a stored
		 * matte; other sizes return the stored finish or store and return matte.
		 */
		public String getFinish(String size)
		{
			List<String> smallSizes = SizeTypeManager.sharedController().getSmallSizeTypes();
			if (finishes.containsKey(size)) {
				if (forceMatte) {
					return matteFinish;
				}
				else if (smallSizes.contains(size)) {
					finishes.put(size, glossyFinish);
				}

				return finishes.get(size);
			}
			else {
				if (smallSizes.contains(size)) {
					if (forceMatte) {
						finishes.put(size, matteFinish);
						return matteFinish;
					}
					else {
						finishes.put(size, glossyFinish);
						return glossyFinish;
					}
				}
				else {
					finishes.put(size, matteFinish);
					return matteFinish;
				}
			}

		}

		/**
		 * A fresh list of the quantity map's keys, so changes to it do not affect the item.
		 */
		public List<String> getSizeList() 
		{
			String [] keys = quantities.keySet().toArray(new String[]{});
			List<String> result = new ArrayList<String>();
			java.util.Collections.addAll(result, keys);
			
			return result; 
		}
		
		/**
		 * Sums quantities over all non-empty size keys.
		 */
		public int getAllSizePrintCount()
		{
			int allsizecount=0;
			for (String size : getSizeList()) {
				if( size == null || size.isEmpty() )
					continue;
				allsizecount += getQuantity(size);
			}
			return allsizecount;
		}

		/**
		 * True only for a size present with a positive quantity.
		 */
		public boolean hasSize(String size) {
			if (quantities != null) {
				return quantities.containsKey(size) && quantities.get(size) > 0;
			}
			else {
				return false;
			}
		}

		@Override
		public String getItemID() {
			return itemID;
		}

		public UploadInfo getSelectedPhoto() {
			return selectedPhoto;
		}

		/**
		 * Logs the meta, stores it and writes the item to the cache file.
		 */
		public void setEditInfo(String size, ImageMeta ime)
		{
			AppLogger.i("Exif", ime.toString());
			editInfos.put(size, ime);

			ShoppingCart.getInstance().CartItem2File(this);
		}

		public void setEditInfoNoSave(String size, ImageMeta ime)
		{
			editInfos.put(size, ime);
		}

		/**
		 * The cache file is written only when an entry was actually removed.
		 */
		public void clearEditInfo(String size)
		{	
			if(editInfos.containsKey(size)) {
				editInfos.remove(size);

				ShoppingCart.getInstance().CartItem2File(this);
			}
		}

		public ImageMeta getEditInfo(String size)
		{
			if (!editInfos.containsKey(size)) {
				return null;
			}
			
			return editInfos.get(size);
		}

		@Override
		public String getUri() {
			return this.uri;
		}
		@Override
		public String getUriFallBack() {
			return this.uriFallBack;
		}

		/**
		 * The file is written only when an item with the given itemID is already in the current
		 * cart, so setting the URI on an item not yet added saves nothing.
		 */
		@Override
		public void setUri(String _uri, String itemID) {
			this.uri = _uri;

			if (ShoppingCart.getInstance().getItemByItemID(itemID) != null) {
				ShoppingCart.getInstance().CartItem2File(this);
			}
		}
		/**
		 * Unlike setUri, this looks up the item's own ID before saving.
		 */
		@Override
		public void setUriFallBack(String _uri_fallback) {
			this.uriFallBack = _uri_fallback;

			if (ShoppingCart.getInstance().getItemByItemID(itemID) != null) {
				ShoppingCart.getInstance().CartItem2File(this);
			}
		}
		@Override
		public String getPreview() {
			return this.preview;
		}

		public void setPreview(String _preview) {
			this.preview = _preview;
		}
		@Override
		public Source getSource() {
			return this.source2;
		}
		
		@Override
		public String getCartIdx()
		{
			return cartIdx2;
		}
		
		@Override
		public void setCartIdx(String _cartIdx) {
			this.cartIdx2 = _cartIdx;
		}
		
		@Override
		public String getPhotoId() {
			return photoId2;
		}

		/**
		 * Writes the cache file only when saveToJson is true.
		 */
		public void setPhotoId( String _photoId, boolean saveToJson ) {

			this.photoId2 = _photoId;

			if( saveToJson ){
				// save to file
				ShoppingCart.getInstance().CartItem2File(this);
			}

		}

		@Override
		public void setAlbumName( String _albumName ) {
			this.albumName = _albumName;
		}

		public void setItemName(String name)
		{
			this.itemName = name;
		}
		
		public boolean isJustForUpsell() {
			return justForUpsell;
		}

		public int getUseQuantityRecord() {
			return useQuantityRecord;
		}

		public void setUseQuantityRecord(int useQuantityRecord) {
			this.useQuantityRecord = useQuantityRecord;
		}

		@Override
		public void setItemID(String _itemID)
		{
			itemID = _itemID;
		}

		@Override
		public double getEyeCenterX() {
			return eyeCenterX;
		}

		@Override
		public void setEyeCenterX(double x) {
			eyeCenterX = x;
		}

		@Override
		public double getEyeCenterY() {
			return eyeCenterY;
		}

		@Override
		public void setEyeCenterY(double y) {
			eyeCenterY = y;
		}

		@Override
		public int getOrientation() {
			return orientation;
		}

		@Override
		public void setOrientation(int orientation) {
			this.orientation = orientation;
		}

		@Override
		public WDFace getTotalFace() {
			return totalFace;
		}

		@Override
		public void setTotalFace(WDFace face) {
			totalFace = face;
		}

		public List<WDFace> getFaces() {
			return faces;
		}

		@Override
		public void setFaces(List<WDFace> faceList) {
			faces = faceList;
		}

		public static String getItemIDByPhoto(Photo photo) {
			return com.zalrolix.wrenda.mode.CartItem.getItemIDByPhoto(photo);
		}

		/**
		 * Eye position is judged by totalFace, not by the eye centre coordinates.
		 */
		@Override
		public boolean hasEyePosition() {
			return totalFace != null;
		}

	    /**
	     * Computes a default crop for one size. Existing non-default edit info is kept; otherwise
	     * the old info is cleared, a view box of at most 400 dp each way is sized to the frame,
	     * FitFillPhotoEditHelper places the bitmap using face data, and the result is saved. An
	     * empty size, null bitmap or zero dimension only logs.
	     */
	    public void initEditInfo(String size, BitmapObject bitmapObj, boolean scale) {
			if (!TextUtils.isEmpty(size) && bitmapObj != null && bitmapObj.getWidth() != 0 && bitmapObj.getHeight() != 0) {
                ImageMeta meta = this.getEditInfo(size);
                if (meta != null && !meta.isDefaultValue(scale)) {
					AppLogger.e("FPCart", "initEditInfo--->Do face detection! photo.getEditInfo()!=null && !photo.getEditInfo().isDefaultValue()");
					return;
				}
                this.clearEditInfo(size);

				AppLogger.d("FPCart", "initEditInfo--->Do face detection!");

                // The size description gives the frame's width and height, which the branches
                // below orient and scale.
                SizeTypeManager.SizeTypeDescription descTemp = SizeTypeManager.sharedController().findSizeTypeDescription(size);
                boolean exchange = false;
                float textureHeight2 = 0.0f;
                float textureWidth2 = 0.0f;
                float h_orig = descTemp.height;
                float w_orig = descTemp.width;
				int maxW = WrendaCommonUtils.dipToPixels(400);
				int maxH = WrendaCommonUtils.dipToPixels(400);

                //For almost square bitmap on a landscape frame
                if (!SizeTypeManager.isWalletType(descTemp.sizeType)
                        && FitFillPhotoEditHelper.isAlmostSquareBitmap(bitmapObj) && h_orig < w_orig) {
                    // An almost-square bitmap on a landscape non-wallet frame gets full width and
                    // height by the frame ratio; with a frame 6 wide, 4 high and maxW of 800
                    // pixels, the height is 533.3.
                    textureWidth2 = maxW;
                    textureHeight2 = textureWidth2 * h_orig / w_orig;
                } else {
                    // turn the frame to the bitmap's orientation
                    exchange = (bitmapObj.getWidth() > bitmapObj.getHeight() && h_orig < w_orig)
                            || (bitmapObj.getWidth() < bitmapObj.getHeight() && h_orig > w_orig);
                    // exchange is true when bitmap and frame already share an orientation, and
                    // only then is the swap skipped. A portrait bitmap on a frame 6 wide and 4
                    // high becomes a 4-wide, 6-high frame; a bitmap with equal sides always swaps.
                    if (!exchange) {
                        float temp = w_orig;
                        w_orig = h_orig;
                        h_orig = temp;
                    }

                    // fit the frame into maxW x maxH
                    textureHeight2 = maxH;
                    // Compares w times maxH with h times maxW to find the binding side. With both
                    // maxima at 400 pixels and a frame 4 wide, 6 high: 1600 is below 2400, so
                    // width becomes 1600/6 ≈ 266.7 and height stays 400, keeping 4:6.
                    float scaledWidth = w_orig * textureHeight2;
                    textureWidth2 = maxW;
                    float scaledHeight = h_orig * textureWidth2;
                    if (scaledWidth > scaledHeight) {
                        textureHeight2 = scaledHeight / w_orig;
                    } else {
                        textureWidth2 = scaledWidth / h_orig;
                    }
                }

				// No bleeding margin is applied on any side.
				RectF bleeding = new RectF(0.0f, 0.0f, 0.0f, 0.0f);
                FitFillPhotoEditHelper helper = new FitFillPhotoEditHelper();
                helper.setViewSize(new SizeF(textureWidth2, textureHeight2));
                helper.setBleeding(bleeding);
                helper.setFrameSize(new SizeF(w_orig, h_orig));
                helper.setSizeType(descTemp.sizeType);
                helper.setBitmap(bitmapObj);

                // Known face data is handed to the helper before detection runs.
                if (this.hasEyePosition()) {
                    helper.initFaceInfo(this);
                }

				helper.doFaceDetect(this.itemID);
				helper.applyNoBlankLimit();
				// setEditInfo also writes the item to the cache file.
				this.setEditInfo(size, helper.getRelativeMeta());
            } else {
				AppLogger.e("FPCart", "initEditInfo--->Do face detection! TextUtils.isEmpty(slotName) || bitmap==null || photo==null");
			}
		}
	}
	
	/**
	 * Upload state of one photo. uploadTimestamp and downloadTimestamp start equal to
	 * createdStamp, and selectPhotoTime is that same stamp as a string.
	 */
	public static class UploadInfo implements Serializable {
		private static final long serialVersionUID = 4590611596963273762L;
		public float uploadProgress = 0.0f;
		public boolean uploadCompleted = false;
		public int retryCount = 0;
		public boolean uploadStarted = false;
		public long createdStamp = System.currentTimeMillis();
		public Source photoSource;
		public String uploadCartId;
		private SoftReference<Bitmap> thumbnailRef = null;
		public String selectPhotoTime;
		public long uploadTimestamp = createdStamp;
		public long downloadTimestamp = createdStamp;
		public String uploadTime;


		public UploadInfo() {
			selectPhotoTime = String.valueOf(createdStamp);
			uploadCartId = "";
		}
		/**
		 * Clears progress, retries, time and owning cart but keeps the source, timestamps and
		 * select time.
		 */
		public void ResetStatus(){
			uploadProgress = 0.0f;
			uploadCompleted = false;
			retryCount = 0;
			uploadStarted = false;
			uploadTime = null;
			uploadCartId = "";
		}

		/**
		 * Completion needs both the flag and a non-empty upload time. An upload owned by another
		 * GUID is reset, unless the item carries a cart index: uploadCartId A, current GUID B and
		 * cartIdx R0 keep the status, while an empty cartIdx resets it and returns false.
		 */
		public boolean isUploadCompleted(CartItem item){

			if( !TextUtils.isEmpty(uploadCartId)
					&& !uploadCartId.equalsIgnoreCase(ShoppingCart.getInstance().getGuid())) {
				// uploaded for another cart and not copied from one
				if (TextUtils.isEmpty(item.getCartIdx())) {
					ResetStatus();
				}
			}

			return uploadCompleted && !TextUtils.isEmpty(uploadTime);
		}
	}
}
