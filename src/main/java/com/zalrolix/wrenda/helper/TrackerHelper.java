package com.zalrolix.wrenda.helper;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.zalrolix.wrenda.PurpleRainApp;
import com.zalrolix.wrenda.info.DeveloperPreferences;
import com.zalrolix.wrenda.tools.AppLogger;
import com.zalrolix.wrenda.workflow.pages.payment.sub.ProductCheckoutManager;
import com.zalrolix.wrenda.workflow.pages.shoppingcart.CartSummary;

import org.json.JSONObject;

/**
 * The app's one door to analytics: events, screen views, user properties, exceptions, install
 * attribution and ecommerce. Each call is shaped here into an event name and its parameters and
 * handed on to the analytics service, unless the server switched client analytics off
 * (DeveloperPreferences.isClientFirebaseDisable).
 */
public class TrackerHelper {
    private static final String TAG = "TrackerHelper";

    private static final String EVENT_SCREEN_VIEW = "screen_view";
    private static final String EVENT_TAPLYTICS_VIEW = "taplytics_view";
    private static final String EVENT_EXCEPTION = "app_exception";
    private static final String EVENT_PURCHASE = "ecommerce_purchase";
    private static final String EVENT_TUNE = "tune_event";

    private static final String PARAM_CATEGORY = "category";
    private static final String PARAM_ACTION = "action";
    private static final String PARAM_LABEL = "label";
    private static final String PARAM_VALUE = "value";
    private static final String PARAM_NON_INTERACTION = "non_interaction";
    private static final String PARAM_SCREEN_NAME = "screen_name";
    private static final String PARAM_USER_TYPE = "user_type";
    private static final String PARAM_DESCRIPTION = "description";
    private static final String PARAM_FATAL = "fatal";
    private static final String PARAM_TRANSACTION_ID = "transaction_id";
    private static final String PARAM_PRODUCT = "product";
    private static final String PARAM_REVENUE = "value";
    private static final String PARAM_SHIPPING = "shipping";
    private static final String PARAM_TAX = "tax";
    private static final String PARAM_COUPON = "coupon";
    private static final String PARAM_ITEM_COUNT = "quantity";
    private static final String PARAM_FIRST_ORDER = "first_order";

    private static final String USER_PROPERTY_COUNTRY = "country";
    private static final String USER_PROPERTY_LOCALE = "locale";

    // Firebase limits event names and parameter names to 40 characters, values to 100.
    private static final int MAX_NAME_LENGTH = 40;
    private static final int MAX_VALUE_LENGTH = 100;

    /**
     * The user-type dimension that screen views carry: the first launch after install, a new user
     * (no account yet) or a returning one.
     */
    public enum DimensionValue {
        FirstLaunch("First Launch"),
        New("New"),
        Returning("Returning");

        private final String value;

        DimensionValue(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }
    }

    private static DimensionValue appLaunchDimension = DimensionValue.Returning;
    private static boolean tuneDebugMode = false;

    public static void sendEvent(Context context, String category, String action, String label, Long value) {
        sendEvent(context, category, action, label, value, false);
    }

    /**
     * An event of the given category and action. The name that the service sees is the category;
     * action, label and value go along as parameters.
     */
    public static void sendEvent(Context context, String category, String action, String label, Long value, boolean nonInteraction) {
        Bundle params = new Bundle();
        params.putString(PARAM_CATEGORY, trimValue(category));
        params.putString(PARAM_ACTION, trimValue(action));
        params.putString(PARAM_LABEL, trimValue(label));
        params.putLong(PARAM_VALUE, value == null ? 0L : value);
        params.putBoolean(PARAM_NON_INTERACTION, nonInteraction);
        logEvent(context, toEventName(category), params);
    }

    public static void sendView(Context context, String screenName) {
        Bundle params = new Bundle();
        params.putString(PARAM_SCREEN_NAME, trimValue(screenName));
        logEvent(context, EVENT_SCREEN_VIEW, params);
    }

    /**
     * A screen view for the A/B experiments: counted by AorBTestHelper as a goal and sent to
     * analytics as its own event.
     */
    public static void sendTaplyticsView(Context context, String screenName) {
        AorBTestHelper.sharedInstance().trackEvent(screenName);
        Bundle params = new Bundle();
        params.putString(PARAM_SCREEN_NAME, trimValue(screenName));
        logEvent(context, EVENT_TAPLYTICS_VIEW, params);
    }

    /**
     * The user type that later screen views report: FirstLaunch on the first launch after
     * install, else Returning.
     */
    public static void doGADimensionByAppLaunch(boolean firstLaunch) {
        appLaunchDimension = firstLaunch ? DimensionValue.FirstLaunch : DimensionValue.Returning;
        setFireBaseUserProperty(PARAM_USER_TYPE, appLaunchDimension.getValue());
    }

    public static void doGADimensionByScreenView(DimensionValue dimension, String screenName) {
        Bundle params = new Bundle();
        params.putString(PARAM_SCREEN_NAME, trimValue(screenName));
        params.putString(PARAM_USER_TYPE, (dimension == null ? appLaunchDimension : dimension).getValue());
        logEvent(null, EVENT_SCREEN_VIEW, params);
    }

    public static void setFireBaseCountryProperty(String country, String locale) {
        setFireBaseUserProperty(USER_PROPERTY_COUNTRY, country);
        setFireBaseUserProperty(USER_PROPERTY_LOCALE, locale);
    }

    public static void setFireBaseUserProperty(String name, String value) {
        if (TextUtils.isEmpty(name) || DeveloperPreferences.isClientFirebaseDisable()) {
            return;
        }
        AppLogger.d(TAG, "user property " + name + " = " + value);
        handOnUserProperty(trimName(name), trimValue(value));
    }

    /**
     * A caught problem, reported as a non-fatal exception unless isFatal.
     */
    public static void sendExceptionToFirebase(String description, boolean isFatal) {
        if (description == null) {
            return;
        }
        Bundle params = new Bundle();
        params.putString(PARAM_DESCRIPTION, trimValue(description));
        params.putBoolean(PARAM_FATAL, isFatal);
        logEvent(null, EVENT_EXCEPTION, params);
    }

    /**
     * Install attribution events: "install", "update", "open", "registration".
     */
    public static void tuneMeasureEvent(String eventName) {
        if (TextUtils.isEmpty(eventName)) {
            return;
        }
        if (tuneDebugMode) {
            AppLogger.d(TAG, "tune event " + eventName);
        }
        Bundle params = new Bundle();
        params.putString(PARAM_ACTION, eventName);
        logEvent(null, EVENT_TUNE, params);
    }

    public static void tuneSetDebugMode(boolean debugMode) {
        tuneDebugMode = debugMode;
    }

    /**
     * Whether the order in a pay or order-info reply was paid with one of the server's test cards;
     * such orders are left out of the ecommerce numbers. The flag is the reply's "testCard", at its
     * top or inside its "orderInfo".
     */
    public static boolean isTestCard(JSONObject result) {
        if (result == null) {
            return false;
        }
        if (result.optBoolean("testCard", false)) {
            return true;
        }
        JSONObject orderInfo = result.optJSONObject("orderInfo");
        return orderInfo != null && orderInfo.optBoolean("testCard", false);
    }

    /**
     * The purchase of a placed order: revenue, shipping, tax, promotion code and item count of its
     * summary. Orders paid with a test card are not sent.
     */
    public static void sendoutEcommerceTracking(Context context, CartSummary orderInfo, String orderId,
                                                ProductCheckoutManager.PRODUCT product, boolean isTestCard, boolean isFirstOrder) {
        if (isTestCard || orderInfo == null || TextUtils.isEmpty(orderId)) {
            AppLogger.d(TAG, "ecommerce tracking skipped for order " + orderId + (isTestCard ? " (test card)" : ""));
            return;
        }
        int itemCount = 0;
        if (orderInfo.cartItemList != null) {
            itemCount += orderInfo.cartItemList.size();
        }
        if (orderInfo.books != null) {
            itemCount += orderInfo.books.size();
        }
        Bundle params = new Bundle();
        params.putString(PARAM_TRANSACTION_ID, orderId);
        params.putString(PARAM_PRODUCT, (product == null ? ProductCheckoutManager.PRODUCT.NORMAL_CART : product).name());
        params.putDouble(PARAM_REVENUE, orderInfo.total);
        params.putDouble(PARAM_SHIPPING, orderInfo.shippingAmount);
        params.putDouble(PARAM_TAX, orderInfo.taxAmount);
        if (!TextUtils.isEmpty(orderInfo.promoCode)) {
            params.putString(PARAM_COUPON, orderInfo.promoCode);
        }
        params.putInt(PARAM_ITEM_COUNT, itemCount);
        params.putBoolean(PARAM_FIRST_ORDER, isFirstOrder);
        logEvent(context, EVENT_PURCHASE, params);
    }

    private static void logEvent(Context context, String eventName, Bundle params) {
        if (DeveloperPreferences.isClientFirebaseDisable()) {
            return;
        }
        AppLogger.d(TAG, eventName + " " + params);
        handOnEvent(context, eventName, params);
    }

    /**
     * Hands one event on to the analytics service.
     */
    private static void handOnEvent(Context context, String eventName, Bundle params) {
        Context target = context != null ? context : PurpleRainApp.getLastInstance();
        if (target == null) {
            return;
        }
        FirebaseAnalytics.getInstance(target).logEvent(eventName, params);
    }

    /**
     * Hands one user property on to the analytics service.
     */
    private static void handOnUserProperty(String name, String value) {
        Context target = PurpleRainApp.getLastInstance();
        if (target == null) {
            return;
        }
        FirebaseAnalytics.getInstance(target).setUserProperty(name, value);
    }

    /**
     * An event name from free text: letters, digits and underscores, starting with a letter.
     */
    static String toEventName(String text) {
        if (TextUtils.isEmpty(text)) {
            return "event";
        }
        String name = text.trim().replaceAll("[^A-Za-z0-9_]+", "_");
        if (name.isEmpty() || !Character.isLetter(name.charAt(0))) {
            name = "event_" + name;
        }
        return trimName(name);
    }

    private static String trimName(String name) {
        return name.length() > MAX_NAME_LENGTH ? name.substring(0, MAX_NAME_LENGTH) : name;
    }

    private static String trimValue(String value) {
        if (value == null) {
            return "";
        }
        return value.length() > MAX_VALUE_LENGTH ? value.substring(0, MAX_VALUE_LENGTH) : value;
    }
}
