/*
 * Reports shopping funnel progress, cart id changes and live-chat entry screens to the server
 * through PhotoBookAPI, using PBCart and the preference store as shared state. trackScreen only
 * moves forward: it reports a screen only when it is declared later than the screen PBCart already
 * holds. Cart changes take two steps: saveCartChangedParams stores the old id and reason, then a
 * later trackCartIDChangedReason compares them with the current cart id, reports, and clears them.
 * Live-chat tracking maps a class name plus a stored livechat_track_param hint to a
 * LiveChatScreen, and suppresses reports within a session timeout of the last finish time.
 */
package com.zalrolix.wrenda.tools;

import android.text.TextUtils;

import com.alnoro.freeprints.workflow.pages.selectsize.SelectSizeActivity;
import com.zalrolix.wrenda.info.DeveloperPreferences;
import com.zalrolix.wrenda.info.PAProductManager.eFreeprints_ProductType;
import com.zalrolix.wrenda.mode.PBCart;
import com.zalrolix.wrenda.utilities.networking.PhotoBookAPI;
import com.zalrolix.wrenda.utilities.networking.PhotoBookAPI.APICallBack;
import com.zalrolix.wrenda.workflow.pages.account.CreateAccountFragment;
import com.zalrolix.wrenda.workflow.pages.account.SigninActivity;
import com.zalrolix.wrenda.workflow.pages.account.SigninFragment;
import com.zalrolix.wrenda.workflow.pages.changelayout.WDChangeLayoutActivity;
import com.zalrolix.wrenda.workflow.pages.changelayout.WDSelectCoverActivity;
import com.zalrolix.wrenda.workflow.pages.chooseyourphotobook.WDChooseYourPhotoBookAcitivity;
import com.zalrolix.wrenda.workflow.pages.designphotobook.WDDesignPhotoBookFragment;
import com.zalrolix.wrenda.workflow.pages.designphotobook.arrangepage.ArrangePageFragment;
import com.zalrolix.wrenda.workflow.pages.designphotobook.editpage.EditPageFragment;
import com.zalrolix.wrenda.workflow.pages.payment.PaymentActivity;
import com.zalrolix.wrenda.workflow.pages.replacephoto.WDReplacePhotoActivity;
import com.zalrolix.wrenda.workflow.pages.selectphoto.SelectPhotoMainFragment;
import com.zalrolix.wrenda.workflow.pages.shoppingbasket.WDShoppingBasketActivity;
import com.zalrolix.wrenda.workflow.pages.shoppingcart.ShoppingCartFragment;

import org.json.JSONObject;

public class MarketCollectTracker {

	private final static String LOG_TAG = "MarketCollectTracker";

	/**
	 * Declaration order matters because trackScreen compares ordinals: INDEX_INVALID must stay
	 * first and funnel steps must stay in progression order.
	 */
	public enum MarketCollectScreen {
		INDEX_INVALID("invalid"),

		INDEX_SHOPPINGCART("shoppingcart"),

		INDEX_CHECKOUT("checkout"),

		INDEX_PAYMENT("payment");

		private String value;

		MarketCollectScreen(String value) {
			this.value = value;
		}

		public String getValue() {
			return value;
		}

		/**
		 * Matches the string value case-insensitively, not the constant name; returns null for
		 * null or unknown text.
		 */
		public static MarketCollectScreen fromString(String text) {
			if (text != null) {
				for (MarketCollectScreen ms : MarketCollectScreen.values()) {
					if (text.equalsIgnoreCase(ms.value)) {
						return ms;
					}
				}
			}
			return null;
		}
	}

	/**
	 * These values are what saveCartChanged_Reason persists and fromString reads back, so changing
	 * one stops an already saved reason from resolving.
	 */
	public enum CartChangeReason {
		REASON_NEW_CART("New FPCart"),

		REASON_PURCHASED("Order Purchased"),

		REASON_SESSIONEXPIRED("Session Key expired"),

		REASON_DUPLICATED("Duplicated Order"),

		REASON_UPSELL_SPLITORDER("Upsell Split Order"),

		REASON_UPSELL_HOLIDAYGIFTING("Upsell Holiday Gifting"),

		REASON_DEEPLINK_JUMPFROM_ORDERSUMMARY("Deeplink Jump From Order Summary"),

		REASON_REORDER("Reorder"),

		REASON_COPYORDER("Copyorder"),

		REASON_FP_STARTOVER("FP Start Over"),

		REASON_FP_LOGOUT("FP Logout"),

		REASON_FP_UPSELL_CLEAR_UNFINISHED_ORDER("FP Upsell Clear Unfinished Order"),

		REASON_FP_MUG_PURCHASED("FP Mug Purchased"),

		REASON_FP_MYDEAL_PURCHASED("FP My Deals Purchased"),

		REASON_FP_MYDEAL_NOTHANKS("FP My Deals NoThanks"),

		REASON_FP_ENABLE_FACEDETECTION("FP Enable Face Detection"),

		REASON_FP_SELFSERVICE_FORCE_TO_HOME("FP SelfService Force to Home"),

		REASON_FP_SELFSERVICE_DONE("FP SelfService Done"),

		REASON_FP_SELFSERVICE_REPRINT("FP SelfService Reprint"),

		REASON_FP_INVITEEARN_BACK_TO_HOME("FP InviteEarn Back to Home");

		private String value;

		CartChangeReason(String value) {
			this.value = value;
		}

		public String getValue() {
			return value;
		}

		/**
		 * Case-insensitive lookup by value; null text or no match gives null.
		 */
		public static CartChangeReason fromString(String text) {
			if (text != null) {
				for (CartChangeReason cr : CartChangeReason.values()) {
					if (text.equalsIgnoreCase(cr.value)) {
						return cr;
					}
				}
			}
			return null;
		}
	}

	/**
	 * Index_Invalid is what getLiveChatScreenIndex returns when no class name matches.
	 */
	public enum LiveChatScreen {
		Index_Invalid("invalid"),

		Index_SignUp("SignUp"),

		Index_LogIn("LogIn"),

		Index_SelectPhoto("SelectPhoto"),

		Index_ReplacePhoto("ReplacePhoto"),

		Index_DesignBook("DesignBook"),

		Index_SelectCover("SelectCover"),

		Index_EditPage("EditPage"),

		Index_ChangeLayout("ChangeLayout"),

		Index_ChooseBook("ChooseBook"),

		Index_ShoppingBasket("ShoppingBasket"),

		Index_ShoppingCart("ShoppingCart"),

		Index_Payment("Payment"),

		Index_SelectSize("SelectSize");

		private String value;

		LiveChatScreen(String value) {
			this.value = value;
		}

		public String getValue() {
			return value;
		}
	}

	private static MarketCollectTracker instance;

	private MarketCollectTracker() {

	}

	/**
	 * Created on first call; the instance has no fields, so all state lives in PBCart and the
	 * preference store.
	 */
	public static MarketCollectTracker getInstance() {
		if (instance == null) {
			instance = new MarketCollectTracker();
		}
		return instance;
	}

	public void trackScreen(MarketCollectScreen ms) {
		// Ordinals run INVALID 0, SHOPPINGCART 1, CHECKOUT 2, PAYMENT 3. E.g. with PAYMENT stored,
		// a CHECKOUT call (2 <= 3) returns early; with SHOPPINGCART stored, PAYMENT is recorded
		// and sent. INDEX_INVALID always returns early.
		if (PBCart.getInstance().getMarketCollectScreen().ordinal() >= ms.ordinal()) {
			// should only record once of each screen
			AppLogger.d("Market Collect Tracker", "trackScreen--->screen has already been recorded! savedIndex = " + PBCart.getInstance().getMarketCollectScreen() + ", currentIndex = " + ms);
			return;
		}

		AppLogger.d("Market Collect Tracker", "trackScreen--->Index = " + ms);

		// The cart is updated before the request, so after a failed request a later call for the
		// same screen still returns early.
		PBCart.getInstance().setMarketCollectScreen(ms);

		PhotoBookAPI.getsInstance().trackMarketCollectScreen(PBCart.getInstance().getGuid(), ms, new APICallBack() {

			@Override
			public void onSuccess(JSONObject response) {
				AppLogger.i("trackMarketCollectScreen-onSuccess", response == null ? "" : response.toString());
			}

			@Override
			public void onFailed(JSONObject error) {
				AppLogger.i("trackMarketCollectScreen-onFailed", error == null ? "" : error.toString());

			}
		});
	}

	/**
	 * Needs a current cart id plus a saved old id and reason. If any is missing, or the ids are
	 * equal ignoring case, it logs and returns without clearing the saved values, so they stay for
	 * a later call.
	 */
	public void trackCartIDChangedReason() {
		String cartID = PBCart.getInstance().getGuid();

		if (TextUtils.isEmpty(cartID)) {
			AppLogger.e("Market Collect Tracker", "trackCartIDChangedReason--->cartID is null!");
			return;
		}

		String cartID_old = PreferenceStore.instance().getString("old_cartid", null);
		String reason = PreferenceStore.instance().getString("change_cart_reason", null);

		if (TextUtils.isEmpty(cartID_old) || TextUtils.isEmpty(reason)) {
			AppLogger.e("Market Collect Tracker", "trackCartIDChangedReason--->cartID_old || reason is null!");
			return;
		}

		if (cartID_old.equalsIgnoreCase(cartID)) {
			AppLogger.e("Market Collect Tracker", "trackCartIDChangedReason--->cartID is same!");
			return;
		}

		// A stored literal "Null", in any case, is sent as an empty old id.
		if (cartID_old.equalsIgnoreCase("Null")) {
			cartID_old = "";
		}

		// Null when the saved text matches no reason value; the request is still sent with it.
		CartChangeReason reasonEnum = CartChangeReason.fromString(reason);

		AppLogger.d("Market Collect Tracker", "trackCartIDChangedReason--->Reason = " + reasonEnum + ", cartID = (" + cartID_old + ", " + cartID + ")");

		PhotoBookAPI.getsInstance().trackMarketCollectScreen(cartID_old, cartID, reasonEnum, new APICallBack() {

			@Override
			public void onSuccess(JSONObject response) {
				AppLogger.i("trackCartIDChangedReason-onSuccess", response == null ? "" : response.toString());
			}

			@Override
			public void onFailed(JSONObject error) {
				AppLogger.i("trackCartIDChangedReason-onFailed", error == null ? "" : error.toString());
			}
		});

		// Cleared as soon as the request is issued rather than in the callbacks, so the change is
		// reported once whatever the server answers.
		clearCartChangeParams();
	}

	public void saveCartChanged_OldCartID(String oldCartID) {
		PreferenceStore.instance().putString("old_cartid", oldCartID);
	}

	public void saveCartChanged_Reason(CartChangeReason reason) {
		PreferenceStore.instance().putString("change_cart_reason", reason.getValue());
	}

	/**
	 * Call before the cart id changes; the next trackCartIDChangedReason consumes the pair.
	 */
	public void saveCartChangedParams(String oldCartID, CartChangeReason reason) {
		saveCartChanged_OldCartID(oldCartID);
		saveCartChanged_Reason(reason);
	}

	private void clearCartChangeParams() {
		PreferenceStore.instance().remove("old_cartid");
		PreferenceStore.instance().remove("change_cart_reason");
	}

	/**
	 * classname is compared case-insensitively with simple class names, and livechat_track_param
	 * refines the result. E.g. SigninActivity with a stored CreateAccountFragment gives
	 * Index_SignUp, while SigninActivity with no stored hint stays Index_Invalid.
	 */
	public LiveChatScreen getLiveChatScreenIndex(String classname) {
		String screenName = classname;
		LiveChatScreen screenIndex = LiveChatScreen.Index_Invalid;

		String classname_set = PreferenceStore.instance().getString("livechat_track_param", null);

		AppLogger.d("trackLiveChatScreen", "getLiveChatScreenIndex--->in = " + screenName + ", " + classname_set);

		if (screenName.equalsIgnoreCase(SigninActivity.class.getSimpleName())) {
			if (!TextUtils.isEmpty(classname_set)) {
				if (classname_set.equalsIgnoreCase(CreateAccountFragment.class.getSimpleName())) {
					screenIndex = LiveChatScreen.Index_SignUp;
				} else if (classname_set.equalsIgnoreCase(SigninFragment.class.getSimpleName())) {
					screenIndex = LiveChatScreen.Index_LogIn;
				}
			}
		} else if (screenName.equalsIgnoreCase(SelectPhotoMainFragment.class.getSimpleName())) {
			screenIndex = LiveChatScreen.Index_SelectPhoto;

			if (!TextUtils.isEmpty(classname_set)) {
				if (classname_set.equalsIgnoreCase(WDChangeLayoutActivity.class.getSimpleName())) {
					screenIndex = LiveChatScreen.Index_ChangeLayout;
				} else if (classname_set.equalsIgnoreCase(WDReplacePhotoActivity.class.getSimpleName())) {
					screenIndex = LiveChatScreen.Index_ReplacePhoto;
				}
			}

		} else if (screenName.equalsIgnoreCase(ArrangePageFragment.class.getSimpleName()) || screenName.equalsIgnoreCase(WDDesignPhotoBookFragment.class.getSimpleName())) {
			screenIndex = LiveChatScreen.Index_DesignBook;

			if (!TextUtils.isEmpty(classname_set)) {
				if (classname_set.equalsIgnoreCase(EditPageFragment.class.getSimpleName())) {
					screenIndex = LiveChatScreen.Index_EditPage;
				}
			}
		} else if (screenName.equalsIgnoreCase(WDSelectCoverActivity.class.getSimpleName())) {
			screenIndex = LiveChatScreen.Index_SelectCover;

		} else if (screenName.equalsIgnoreCase(EditPageFragment.class.getSimpleName())) {
			screenIndex = LiveChatScreen.Index_EditPage;
		} else if (screenName.equalsIgnoreCase(WDChooseYourPhotoBookAcitivity.class.getSimpleName())) {
			screenIndex = LiveChatScreen.Index_ChooseBook;
		} else if (screenName.equalsIgnoreCase(WDShoppingBasketActivity.class.getSimpleName())) {
			screenIndex = LiveChatScreen.Index_ShoppingBasket;
		} else if (screenName.equalsIgnoreCase(ShoppingCartFragment.class.getSimpleName())) {
			screenIndex = LiveChatScreen.Index_ShoppingCart;
		}else if (screenName.contains(PaymentActivity.class.getSimpleName())) {
			screenIndex = LiveChatScreen.Index_Payment;
		}else if (screenName.contains(SelectSizeActivity.class.getSimpleName())) {
			screenIndex = LiveChatScreen.Index_SelectSize;
		}

		AppLogger.d("trackLiveChatScreen", "getLiveChatScreenIndex--->name = " + screenIndex);

		return screenIndex;
	}

	public void trackLiveChatScreen(LiveChatScreen screen, eFreeprints_ProductType productType) {
		// Milliseconds since the epoch; the default 0 skips the timeout check.
		long lastClickBackTime = PreferenceStore.instance().getLong("livechat_last_finish_time", 0L);
		// live_chat_session_timeout is in seconds; e.g. 600 gives a 600000 ms window, so a call
		// 300 s after the last finish returns without reporting.
		if (lastClickBackTime > 0 && System.currentTimeMillis() - lastClickBackTime < (DeveloperPreferences.live_chat_session_timeout * 1000)) {
			AppLogger.d("trackLiveChatScreen", "trackLiveChatScreen--->return, timediff = " + ((System.currentTimeMillis() - lastClickBackTime) / 1000));
			// Inside the window the canset flag is turned off; outside it, after reporting, the
			// flag is turned on.
			PreferenceStore.instance().putBoolean("livechat_last_finish_time_canset", false);
			return;
		}

		AppLogger.d("trackLiveChatScreen", "trackLiveChatScreen--->Index = " + screen);

		PhotoBookAPI.getsInstance().trackLiveChatScreen(screen, productType, new APICallBack() {

			@Override
			public void onSuccess(JSONObject response) {
				AppLogger.i("trackLiveChatScreen-onSuccess", response == null ? "" : response.toString());
			}

			@Override
			public void onFailed(JSONObject error) {
				AppLogger.i("trackLiveChatScreen-onFailed", error == null ? "" : error.toString());
			}
		});

		// The hint is removed only when a report is sent, so it survives suppressed calls.
		PreferenceStore.instance().remove("livechat_track_param");
		PreferenceStore.instance().putBoolean("livechat_last_finish_time_canset", true);
	}

}
