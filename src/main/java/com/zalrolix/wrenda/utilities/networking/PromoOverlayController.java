/*
 * Fetches promotion overlay data from the server on a background thread, stores it in
 * region-specific overlay holders, and shows the matching overlay dialog. requestPromoOverlayAsync
 * first logs the state of any stored overlay that was never applied. It then calls requestSync up
 * to 22 times with pauses in between. requestSync parses the response, saves the promo JSON into
 * the FP and PB holders in IN or into the standard holder elsewhere, and also handles a last push
 * and A/B test data. On success a local "action.get.promooverlay.success" broadcast reaches each
 * registered PromoOverlayReceiver, which calls showPromoOverlayDialog for its activity. The
 * singleton shares the attempt counter, the running thread and the first-launch flag across these
 * calls.
 */
package com.zalrolix.wrenda.utilities.networking;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

import com.alnoro.freeprints.workflow.pages.home.BaseStartActivity;
import com.alnoro.wrenda.commonlibrary.tools.DeviceUtils;
import com.zalrolix.wrenda.CountryManager;
import com.zalrolix.wrenda.DeepLinkController;
import com.zalrolix.wrenda.FBYActivity;
import com.zalrolix.wrenda.PurpleRainApp;
import com.zalrolix.wrenda.RegionHelper;
import com.zalrolix.wrenda.gcm.GCMIntentService;
import com.zalrolix.wrenda.gcm.GcmController;
import com.zalrolix.wrenda.gcm.PushMessage;
import com.zalrolix.wrenda.helper.HttpHelper;
import com.zalrolix.wrenda.helper.PBABTestHelper;
import com.zalrolix.wrenda.helper.TrackerHelper;
import com.zalrolix.wrenda.info.Account;
import com.zalrolix.wrenda.info.PAProductManager;
import com.zalrolix.wrenda.info.ServerResponseErrorCode;
import com.zalrolix.wrenda.tools.WrendaCommonUtils;
import com.zalrolix.wrenda.workflow.pages.shoppingcart.ShoppingCartActivity;

import org.json.JSONException;
import org.json.JSONObject;

public class PromoOverlayController {
    /**
     * Plain data holder for the texts, links and code of one promotion. All fields are public and
     * start as null.
     */
    public static class PromoContent {
        public String title;
        public String body;
        public String deepLink;
        public String imageUrl;
        public String expiry;
        public String buttonText;
        public String linkUrl;
        public String footerText;
        public String subtitle;
        public String code;
        public String hint;
        public String extraInfo;
    }

    /**
     * Events an overlay can report to its host. onDeepLink receives the URL to open when the
     * promotion is tapped.
     */
    public interface PromoOverlayCallback {
        public void onCloseClicked();
        /**
         * Callback of clicking overlay promotion
         */
        public void onDeepLink(String linkUrl);
        public void onShowInstagramLogin();
    }

    /**
     * Keeps a strong reference to the activity it was built for. It must be unregistered through
     * unregisterPromoOverlayReceiver with the same instance, or the local broadcast manager keeps
     * both the receiver and the activity alive.
     */
    public static class PromoOverlayReceiver extends BroadcastReceiver {
        private Activity activity;

        public PromoOverlayReceiver(Activity activity) {
            this.activity = activity;
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            // Other actions are ignored. On success the overlay is shown for the stored activity,
            // and a shopping cart page is also asked to recompute its price right after.
            if ("action.get.promooverlay.success".equals(intent.getAction())) {
                PromoOverlayController.getInstance().showPromoOverlayDialog(activity);
                if(activity instanceof ShoppingCartActivity) {
                    ((ShoppingCartActivity) activity).forceUpdatePrice();
                }
            }
        }
    }

    /**
     * Incremented once per requestSync call and used as the key under which LogDispatcher records
     * that attempt's outcome. It is never reset, so numbering continues for the life of the
     * singleton.
     */
    private int requestCount = 0;
    /**
     * Non-null while a request loop is running, so requestPromoOverlayAsync does not start a
     * second one. The loop sets it back to null in its finally block.
     */
    private Thread thread;
    /**
     * Passed to the server as the first argument of registerDeviceSync, so it must be set before
     * requestSync runs to affect that request.
     */
    private boolean isAppFirstLaunch = false;

    private PromoOverlayController(){}
    private static PromoOverlayController instance;
    /**
     * Creates the single instance on first use. It is synchronized so two threads calling at once
     * cannot each create one.
     */
    public static synchronized PromoOverlayController getInstance() {
        if(instance == null){
            instance = new PromoOverlayController();
        }
        return instance;
    }

    /**
     * Returns the holder that would be shown now. Outside IN this is always the standard holder.
     * On the home page it applies the same FP/PB choice as showPromoOverlayDialog, but without
     * that method's ignoreWorkflow step. On other pages it follows the current product type.
     */
    public static AbstractPromoOverlay getCurrentPromoOverlay() {
        if(!RegionHelper.isIN()) {
            return StandardPromoOverlay.getInstance();
        }
        FpinPromoManager fpinPromo = FpinPromoManager.getInstance();
        PbinPromoOverlay pbinPromo = PbinPromoOverlay.getInstance();

        boolean forFpin = false;
        boolean forPbin = false;
        // The page is judged from the last tracked activity, not from a passed-in one, so the
        // answer depends on which screen was last recorded.
        if (FBYActivity.getLastPossibleActivity() instanceof BaseStartActivity) {
            // Home page
            if(!fpinPromo.isEmpty() && fpinPromo.isActiveForDisplay() && !fpinPromo.hasAppliedCurrentPromoOverlay()) {
                forFpin = true;
            }
            if(!pbinPromo.isEmpty() && pbinPromo.isActiveForDisplay() && !pbinPromo.hasAppliedCurrentPromoOverlay()) {
                forPbin = true;
            }

            // Example: if both holders are eligible, FP is not a new-user promo and PB is, the
            // result is PB. If FP is also a new-user promo, or PB is not one, the result is FP.
            if(forFpin && forPbin) {
                // Choose new user first
                if(!fpinPromo.isNewUserPromoOverlay() && pbinPromo.isNewUserPromoOverlay()) {
                    return pbinPromo;
                } else {
                    return fpinPromo;
                }
            } else if (!forFpin && forPbin) {
                return pbinPromo;
            } else if (forFpin && !forPbin) {
                return fpinPromo;
            } else { //If not forFpin and not forPbin
                // FP is the fallback even when neither holder is eligible.
                return fpinPromo;
            }
        } else {
            // Other pages
            if(PAProductManager.getInstance().isFP()) {
                // Off the home page, the product type alone decides, whatever either holder
                // contains or whether it is eligible.
                return fpinPromo;
            } else {
                return pbinPromo;
            }
        }
    }

    /**
     * Runs one server request and returns true once the response has result true and the unlock
     * flag has been stored. A later failure while saving overlays or handling last_push is logged
     * as unknown_error_3 but still returns true. The method is called repeatedly from the loop in
     * requestPromoOverlayAsync.
     */
    public boolean requestSync() {
        LogDispatcher promoLog = LogDispatcher.getInstance();
        // The attempt is recorded before any work, so every failure reason below is stored under
        // this same requestCount value.
        promoLog.setRequestedFlag(++requestCount, LogDispatcher.LogType.BOTH);
        try {
            CountryManager.sharedManager().initLanguage(PurpleRainApp.getLastInstance());
            // The response is null when registration produced no response. The branch below only
            // classifies the cause for the log and always returns false.
            JSONObject jsonObj = PhotoBookAPI.getsInstance().registerDeviceSync(isAppFirstLaunch, DeepLinkController.sharedController().getUserSource());
            if(jsonObj == null){
                // Logs a *_2 reason based on connectivity. If that logging throws, it falls back
                // to *_1 reasons and, when a network is available, also sends a tracker event with
                // the exception text. Any further exception is swallowed.
                try {
                    if (!DeviceUtils.isNetworkAvailable(PurpleRainApp.getLastInstance())) {
                        promoLog.setRequestedFailedReason(requestCount, "no_connection_2", LogDispatcher.LogType.BOTH);
                    } else {
                        promoLog.setRequestedFailedReason(requestCount, "unknown_error_2", LogDispatcher.LogType.BOTH);
                    }
                } catch (Exception e) {
                    try {
                        if (!DeviceUtils.isNetworkAvailable(PurpleRainApp.getLastInstance())) {
                            promoLog.setRequestedFailedReason(requestCount, "no_connection_1", LogDispatcher.LogType.BOTH);
                        } else {
                            promoLog.setRequestedFailedReason(requestCount, "unknown_error_1", LogDispatcher.LogType.BOTH);
                            TrackerHelper.sendEvent(PurpleRainApp.getLastInstance(), "Promo Overlay Logging", "request promo overlay failed!", e.toString(), 1L);
                        }
                    } catch (Exception ee) {}
                }
                return false;
            }
            try{
                // getBoolean throws JSONException when result is missing or not a boolean. That
                // lands in the catch below and returns false without logging a failure reason.
                if (!jsonObj.getBoolean("result")) {
                    // optInt returns 0 when error is absent, so a missing code never matches the
                    // session-key check.
                    int error = jsonObj.optInt("error");
                    // session key expired
                    if(error == ServerResponseErrorCode.ERROR_SESSIONKEY_INVALID) {
                        // An invalid session key is announced under HttpHelper's expiry action,
                        // with the server's email attached when it is present and not JSON null.
                        // The attempt is still logged as server_return_false.
                        Intent intent = new Intent(HttpHelper.kActionSessionKeyExpired);
                        if(!jsonObj.isNull("email")) {
                            intent.putExtra("email", jsonObj.optString("email"));
                        }
                        LocalBroadcastManager.getInstance(PurpleRainApp.getLastInstance()).sendBroadcast(intent);
                    }
                    promoLog.setRequestedFailedReason(requestCount, "server_return_false", LogDispatcher.LogType.BOTH);
                    TrackerHelper.sendEvent(PurpleRainApp.getLastInstance(), "Promo Overlay Logging", "request promo overlay failed!", jsonObj.toString(), 1L);
                    return false;
                }

                // After "get promo overlay request" has been successful, update 'Is PhotoBook Unlocked' flag
                Account.setPhotoBookUnlocked(WrendaCommonUtils.optBoolean(jsonObj, "is_pb_unlock", false));
                // The unlock flag defaults to false when is_pb_unlock is absent. The home refresh
                // broadcast is sent after the flag is stored, so listeners read the new value.
                LocalBroadcastManager.getInstance(PurpleRainApp.getLastInstance()).sendBroadcast(new Intent("refresh_home_action"));
            } catch (JSONException e){
                e.printStackTrace();
                return false;
            }

            try {
                // In IN the fp and pb sub-objects go to separate holders, and optJSONObject passes
                // null for a missing or non-object entry. Elsewhere the whole response is handed
                // to the standard holder.
                if(RegionHelper.isIN()) {
                    FpinPromoManager.getInstance().savePromoOverlay(jsonObj.optJSONObject("fp"));
                    PbinPromoOverlay.getInstance().savePromoOverlay(jsonObj.optJSONObject("pb"));
                } else {
                    StandardPromoOverlay.getInstance().savePromoOverlay(jsonObj);
                }

                // Success is recorded through the same reason setter, with the text "success",
                // only after the overlays are saved. The full response is logged next to it.
                promoLog.setRequestedFailedReason(requestCount, "success", LogDispatcher.LogType.BOTH);
                promoLog.setServerResponse(jsonObj, LogDispatcher.LogType.BOTH);

                // If there is a last push, process it here
                if(jsonObj.opt("last_push")!=null) {
                    // opt is non-null for any value, but optJSONObject returns null unless
                    // last_push is a JSON object, so other value types are ignored.
                    JSONObject pushJsonObj = jsonObj.optJSONObject("last_push");
                    if (pushJsonObj != null) {
                        // Any notification posted under id 999 is cancelled before the push is
                        // evaluated, even when the push is then skipped below.
                        NotificationManager notificationManager = (NotificationManager)PurpleRainApp.getLastInstance().getSystemService(Context.NOTIFICATION_SERVICE);
                        if(notificationManager!=null){
                            notificationManager.cancel(999);
                        }

                        PushMessage pushMsg = PushMessage.fromJsonString(pushJsonObj.toString());
                        // True only when the last tracked activity is the home page.
                        boolean activityExist = FBYActivity.getLastPossibleActivity() != null && FBYActivity.getLastPossibleActivity() instanceof BaseStartActivity;
                        boolean contentUri = pushMsg != null && !TextUtils.isEmpty(pushMsg.contentUri);
                        // A push with a content URI is handled only when the home page is the last
                        // activity. A push without one is always handled. Either kind is skipped
                        // if GcmController already holds the same item. Example: a content URI
                        // while the cart page is last means the push is skipped.
                        if (pushMsg != null && ((contentUri && activityExist) || !contentUri) && !GcmController.sharedController().isItemExist(pushMsg)) {
                            // Uses the last activity as the context when there is one, and the
                            // application instance otherwise.
                            GCMIntentService.processLastPushinPO(FBYActivity.getLastPossibleActivity() != null ? FBYActivity.getLastPossibleActivity() : PurpleRainApp.getLastInstance(), pushJsonObj, pushMsg.message);
                        }
                    }
                }

                // save a/b test json
                if(jsonObj.opt("ab_test")!=null) {
                    // Any failure storing the A/B test object is swallowed, so it cannot change
                    // the log or the return value.
                    try {
                        PBABTestHelper.setABTestJsonObject(jsonObj.getJSONObject("ab_test"));
                    } catch (Exception e) {
                    }
                }
            } catch (Exception e) {
                try {
                    // The attempt is logged as unknown_error_3, but execution continues to the
                    // final return true.
                    promoLog.setRequestedFailedReason(requestCount, "unknown_error_3", LogDispatcher.LogType.BOTH);
                } catch (Exception ee) {}
            }
        } catch (Exception e){
            try {
                // Covers failures before result parsing, such as registration throwing. It uses
                // the same unknown_error_3 reason as the inner catch, so the log cannot tell the
                // two apart, and it returns false.
                promoLog.setRequestedFailedReason(requestCount, "unknown_error_3", LogDispatcher.LogType.BOTH);
            } catch (Exception ee) {}
            return false;
        }
        return true;
    }

    /**
     * Shows the overlay dialog or dialogs for the given activity, and can show two. On the home
     * page both FP and PB appear when both ignore the workflow and are eligible. On other pages
     * the product's own holder is shown, plus the other holder whenever it ignores the workflow;
     * this method does not check either holder's eligibility there.
     */
    public void showPromoOverlayDialog(Activity activity) {
        if(RegionHelper.isIN()) {
            FpinPromoManager fpinPromo = FpinPromoManager.getInstance();
            PbinPromoOverlay pbinPromo = PbinPromoOverlay.getInstance();

            if (activity instanceof BaseStartActivity) {
                // Home page
                // Promos that ignore the workflow are shown first. Otherwise a new-user PB promo is
                // preferred over an FP promo that is not for new users; in all other cases FP is shown,
                // unless only the PB promo is available.
                boolean forFpin = false;
                boolean forPbin = false;
                if(!fpinPromo.isEmpty() && fpinPromo.isActiveForDisplay() && !fpinPromo.hasAppliedCurrentPromoOverlay()) {
                    forFpin = true;
                }
                if(!pbinPromo.isEmpty() && pbinPromo.isActiveForDisplay() && !pbinPromo.hasAppliedCurrentPromoOverlay()) {
                    forPbin = true;
                }

                // Only the ignoreWorkflow shows set this. Once either shows, the normal
                // single-choice selection below is skipped.
                boolean displayed = false;
                if(fpinPromo.ignoreWorkflow() && forFpin) {
                    fpinPromo.showPromoOverlayDialog(activity);
                    displayed = true;
                }
                if(pbinPromo.ignoreWorkflow() && forPbin) {
                    pbinPromo.showPromoOverlayDialog(activity);
                    displayed = true;
                }

                if(!displayed) {
                    // Same choice as getCurrentPromoOverlay: a new-user PB promo beats a
                    // non-new-user FP promo, and FP wins every other tie.
                    if(forFpin && forPbin) {
                        // Choose new user first
                        if(!fpinPromo.isNewUserPromoOverlay() && pbinPromo.isNewUserPromoOverlay()) {
                            pbinPromo.showPromoOverlayDialog(activity);
                        } else {
                            fpinPromo.showPromoOverlayDialog(activity);
                        }
                    } else if (!forFpin && forPbin) {
                        pbinPromo.showPromoOverlayDialog(activity);
                    } else if (forFpin && !forPbin) {
                        fpinPromo.showPromoOverlayDialog(activity);
                    } else { //If not forFpin and not forPbin
                        // The FP holder's dialog is still requested even when neither holder is
                        // eligible.
                        fpinPromo.showPromoOverlayDialog(activity);
                    }
                }
            } else {
                // Other pages
                if(PAProductManager.getInstance().isFP()) {
                    // With the FP product current, FP is always requested, and PB is added when it
                    // ignores the workflow.
                    fpinPromo.showPromoOverlayDialog(activity);
                    if(pbinPromo.ignoreWorkflow()) {
                        pbinPromo.showPromoOverlayDialog(activity);
                    }
                } else {
                    // With any other product, PB is requested first, and FP is added when it
                    // ignores the workflow.
                    pbinPromo.showPromoOverlayDialog(activity);
                    if(fpinPromo.ignoreWorkflow()) {
                        fpinPromo.showPromoOverlayDialog(activity);
                    }
                }
            }
        } else {
            // Outside IN only the standard holder is used, with no page or product check.
            StandardPromoOverlay.getInstance().showPromoOverlayDialog(activity);
        }
    }

    /**
     * Uses the same selection as the one-argument overload and passes displayImageAfterShow to
     * each chosen holder. Any change to the rules must be made in both methods to keep them in
     * step.
     */
    public void showPromoOverlayDialog(Activity activity, boolean displayImageAfterShow) {
        if(RegionHelper.isIN()) {
            FpinPromoManager fpinPromo = FpinPromoManager.getInstance();
            PbinPromoOverlay pbinPromo = PbinPromoOverlay.getInstance();

            if (activity instanceof BaseStartActivity) {
                // Home page
                // Promos that ignore the workflow are shown first. Otherwise a new-user PB promo is
                // preferred over an FP promo that is not for new users; in all other cases FP is shown,
                // unless only the PB promo is available.
                boolean forFpin = false;
                boolean forPbin = false;
                if(!fpinPromo.isEmpty() && fpinPromo.isActiveForDisplay() && !fpinPromo.hasAppliedCurrentPromoOverlay()) {
                    forFpin = true;
                }
                if(!pbinPromo.isEmpty() && pbinPromo.isActiveForDisplay() && !pbinPromo.hasAppliedCurrentPromoOverlay()) {
                    forPbin = true;
                }

                boolean displayed = false;
                // Both ignoreWorkflow checks run, so on the home page FP and then PB can both be
                // shown in this order.
                if(fpinPromo.ignoreWorkflow() && forFpin) {
                    fpinPromo.showPromoOverlayDialog(activity, displayImageAfterShow);
                    displayed = true;
                }
                if(pbinPromo.ignoreWorkflow() && forPbin) {
                    pbinPromo.showPromoOverlayDialog(activity, displayImageAfterShow);
                    displayed = true;
                }

                // Without an ignoreWorkflow show, exactly one holder is chosen, using the new-user
                // rule.
                if(!displayed) {
                    if(forFpin && forPbin) {
                        // Choose new user first
                        if(!fpinPromo.isNewUserPromoOverlay() && pbinPromo.isNewUserPromoOverlay()) {
                            pbinPromo.showPromoOverlayDialog(activity, displayImageAfterShow);
                        } else {
                            fpinPromo.showPromoOverlayDialog(activity, displayImageAfterShow);
                        }
                    } else if (!forFpin && forPbin) {
                        pbinPromo.showPromoOverlayDialog(activity, displayImageAfterShow);
                    } else if (forFpin && !forPbin) {
                        fpinPromo.showPromoOverlayDialog(activity, displayImageAfterShow);
                    } else { //If not forFpin and not forPbin
                        fpinPromo.showPromoOverlayDialog(activity, displayImageAfterShow);
                    }
                }
            } else {
                // Other pages
                if(PAProductManager.getInstance().isFP()) {
                    // Other pages follow the product type, as in the one-argument overload.
                    fpinPromo.showPromoOverlayDialog(activity, displayImageAfterShow);
                    if(pbinPromo.ignoreWorkflow()) {
                        pbinPromo.showPromoOverlayDialog(activity, displayImageAfterShow);
                    }
                } else {
                    pbinPromo.showPromoOverlayDialog(activity, displayImageAfterShow);
                    if(fpinPromo.ignoreWorkflow()) {
                        fpinPromo.showPromoOverlayDialog(activity, displayImageAfterShow);
                    }
                }
            }
        } else {
            // Outside IN the flag is passed straight to the standard holder.
            StandardPromoOverlay.getInstance().showPromoOverlayDialog(activity, displayImageAfterShow);
        }
    }

    /**
     * Only affects requests made after it is set, because requestSync reads the field at call
     * time.
     */
    public void setIsAPPFirstLaunch(boolean flag){
        this.isAppFirstLaunch = flag;
    }

    public boolean getIsAPPFirstLaunch(){
        return isAppFirstLaunch;
    }

    /**
     * Starts the background fetch loop unless one is already running. A call made while the thread
     * field is set does nothing.
     */
    public void requestPromoOverlayAsync() {
        if(thread == null) {
            thread = new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        // Log the overlay operations before it's overwritten
                        try {
                            if(RegionHelper.isIN()) {
                                // Before new data can overwrite the FP holder, its state is
                                // logged, but only when FpPromoManager is empty and the FP overlay
                                // exists and has not been applied, either overall or on this
                                // launch.
                                if (FpPromoManager.getInstance().isEmpty() && !FpinPromoManager.getInstance().isEmpty() && !FpinPromoManager.getInstance().hasAppliedCurrentPromoOverlay() && !FpinPromoManager.getInstance().hasAppliedPromoOverlayOnCurrentLaunch()) {
                                    LogDispatcher.CustomerType promoType = LogDispatcher.CustomerType.FIRST_LAUNCH;
                                    // The FIRST_LAUNCH initial value is replaced right away. The
                                    // chain picks first launch, then new customer, and otherwise
                                    // return customer.
                                    promoType = FpinPromoManager.getInstance().isFirstLaunch() ? LogDispatcher.CustomerType.FIRST_LAUNCH : FpinPromoManager.getInstance().isNewCustomer() ? LogDispatcher.CustomerType.NEW_CUSTOMER : LogDispatcher.CustomerType.RETURN_CUSTOMER;
                                    LogDispatcher.getInstance().setLoggingInfo(FpinPromoManager.getInstance().getLogType(),
                                            FpinPromoManager.getInstance().hasShownCurrentPromoOverlay(),
                                            FpinPromoManager.getInstance().getRequestTimeStamp(),
                                            FpinPromoManager.getInstance().getDisplayTimeStampServerTimeZone(),
                                            FpinPromoManager.getInstance().getValidWindowInHours(),
                                            FpinPromoManager.getInstance().getPromoCode(),
                                            promoType,
                                            null,
                                            FpinPromoManager.getInstance().getOriginalJson(),
                                            FpinPromoManager.getInstance().isActiveForDisplay(),
                                            FpinPromoManager.getInstance().hasShownCurrentPromoOverlay(),
                                            FpinPromoManager.getInstance().hasAppliedCurrentPromoOverlay(),
                                            FpinPromoManager.getInstance().hasAppliedPromoOverlayOnCurrentLaunch());
                                } else if (PbPromoPersistence.getInstance().isEmpty() && !PbinPromoOverlay.getInstance().isEmpty() && !PbinPromoOverlay.getInstance().hasAppliedCurrentPromoOverlay() && !PbinPromoOverlay.getInstance().hasAppliedPromoOverlayOnCurrentLaunch()) {
                                    // The PB branch runs only when the FP condition failed, so at
                                    // most one overlay is logged per run.
                                    LogDispatcher.CustomerType promoType = LogDispatcher.CustomerType.FIRST_LAUNCH;
                                    promoType = PbinPromoOverlay.getInstance().isFirstLaunch() ? LogDispatcher.CustomerType.FIRST_LAUNCH : PbinPromoOverlay.getInstance().isNewCustomer() ? LogDispatcher.CustomerType.NEW_CUSTOMER : LogDispatcher.CustomerType.RETURN_CUSTOMER;
                                    LogDispatcher.getInstance().setLoggingInfo(PbinPromoOverlay.getInstance().getLogType(),
                                            PbinPromoOverlay.getInstance().hasShownCurrentPromoOverlay(),
                                            PbinPromoOverlay.getInstance().getRequestTimeStamp(),
                                            PbinPromoOverlay.getInstance().getDisplayTimeStampServerTimeZone(),
                                            PbinPromoOverlay.getInstance().getValidWindowInHours(),
                                            PbinPromoOverlay.getInstance().getPromoCode(),
                                            promoType,
                                            null,
                                            PbinPromoOverlay.getInstance().getOriginalJson(),
                                            PbinPromoOverlay.getInstance().isActiveForDisplay(),
                                            PbinPromoOverlay.getInstance().hasShownCurrentPromoOverlay(),
                                            PbinPromoOverlay.getInstance().hasAppliedCurrentPromoOverlay(),
                                            PbinPromoOverlay.getInstance().hasAppliedPromoOverlayOnCurrentLaunch());
                                }
                            } else {
                                // Outside IN the same check and logging are applied to the
                                // standard holder, paired with DefaultPromoPersistence.
                                if (DefaultPromoPersistence.getInstance().isEmpty() && !StandardPromoOverlay.getInstance().isEmpty() && !StandardPromoOverlay.getInstance().hasAppliedCurrentPromoOverlay() && !StandardPromoOverlay.getInstance().hasAppliedPromoOverlayOnCurrentLaunch()) {
                                    LogDispatcher.CustomerType promoType = LogDispatcher.CustomerType.FIRST_LAUNCH;
                                    promoType = StandardPromoOverlay.getInstance().isFirstLaunch() ? LogDispatcher.CustomerType.FIRST_LAUNCH : StandardPromoOverlay.getInstance().isNewCustomer() ? LogDispatcher.CustomerType.NEW_CUSTOMER : LogDispatcher.CustomerType.RETURN_CUSTOMER;
                                    LogDispatcher.getInstance().setLoggingInfo(StandardPromoOverlay.getInstance().getLogType(),
                                            StandardPromoOverlay.getInstance().hasShownCurrentPromoOverlay(),
                                            StandardPromoOverlay.getInstance().getRequestTimeStamp(),
                                            StandardPromoOverlay.getInstance().getDisplayTimeStampServerTimeZone(),
                                            StandardPromoOverlay.getInstance().getValidWindowInHours(),
                                            StandardPromoOverlay.getInstance().getPromoCode(),
                                            promoType,
                                            null,
                                            StandardPromoOverlay.getInstance().getOriginalJson(),
                                            StandardPromoOverlay.getInstance().isActiveForDisplay(),
                                            StandardPromoOverlay.getInstance().hasShownCurrentPromoOverlay(),
                                            StandardPromoOverlay.getInstance().hasAppliedCurrentPromoOverlay(),
                                            StandardPromoOverlay.getInstance().hasAppliedPromoOverlayOnCurrentLaunch());
                                }
                            }
                        } catch (Exception e) {
                        }

                        // Any failure in the logging above is swallowed, so the requests still
                        // run. count++ < 22 allows at most 22 attempts, with count equal to 1
                        // during the first.
                        int count = 0;
                        boolean success = false;
                        while (count++ < 22) {
                            try {
                                // If requestSync throws, success keeps its earlier value, which is
                                // false here because the loop returns as soon as it is true.
                                success = requestSync();
                            } catch (Exception e) {
                            }
                            if (success) {
                                Intent intent = new Intent();
                                // Received by every PromoOverlayReceiver registered through
                                // registerPromoOverlayReceiver, which then shows the dialog.
                                intent.setAction("action.get.promooverlay.success");
                                LocalBroadcastManager.getInstance(
                                        PurpleRainApp.getLastInstance()).sendBroadcast(
                                        intent);
                                return;
                            } else {
                                try {
                                    // The wait is 2 s after the first failure and 30 s after each
                                    // later one. Twenty-two failures add up to 2 + 21 × 30 = 632 s
                                    // of sleeping.
                                    int seconds = count == 1 ? 2 : 30;
                                    Thread.sleep(1000 * seconds);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }

                                // After each failed wait the loop stops as soon as
                                // PurpleRainApp.inFront is true, so retries continue only while
                                // that flag is false.
                                if (PurpleRainApp.inFront) {
                                    return;
                                }
                            }
                        }
                    } finally {
                        // Clearing the field however the loop ends, by success, giving up or an
                        // exception, lets a later call start a new loop.
                        thread = null;
                    }
                }
            });
            // Priority 6 is one step above Thread.NORM_PRIORITY, which is 5.
            thread.setPriority(6);
            thread.start();
        }
    }

    /**
     * Listens only for the success action sent by the request loop. Each registration must be
     * paired with unregisterPromoOverlayReceiver.
     */
    public static void registerPromoOverlayReceiver(Context context, PromoOverlayReceiver receiver) {
        LocalBroadcastManager.getInstance(context).registerReceiver(receiver,
                new IntentFilter("action.get.promooverlay.success"));
    }

    public static void unregisterPromoOverlayReceiver(Context context, PromoOverlayReceiver receiver) {
        // Removes the receiver from every filter it was registered with in the local broadcast
        // manager.
        LocalBroadcastManager.getInstance(context).unregisterReceiver(receiver);
    }

}
