/*
 * Keeps one persisted promo overlay record per subclass and decides when it pops up as a web
 * dialog, when a banner shows, and when its promo still applies. The record is a JSON object in
 * PreferenceStore under keys ending in the subclass's getPersistDataKeySuffix. savePromoOverlay
 * replaces it from a server response and resets the shown, applied and timestamp values when the
 * promo code or reset code changes. showPromoOverlayDialog hands showIfEligible to
 * PurpleRainApp.postInMainQuery, and that method runs region, page, deeplink and notification
 * checks before opening the dialog and marking it shown. isActiveForDisplay gates the popup on the
 * start and end dates, while isActiveForApply can stretch that by valid_window hours counted from
 * the popup time.
 */
package com.zalrolix.wrenda.utilities.networking;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.os.Handler;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.alnoro.freeprints.remoteconfig.RemoteConfig;
import com.alnoro.freeprints.workflow.pages.home.BaseStartActivity;
import com.alnoro.freeprints.workflow.pages.home.PAStartActivity;
import com.alnoro.freeprints.workflow.pages.selectsize.SelectSizeActivity;
import com.zalrolix.fpin.R;
import com.zalrolix.wrenda.DeepLinkController;
import com.zalrolix.wrenda.FBYActivity;
import com.zalrolix.wrenda.FBYDrawerBaseActivity;
import com.zalrolix.wrenda.PurpleRainApp;
import com.zalrolix.wrenda.RegionHelper;
import com.zalrolix.wrenda.helper.AorBTestHelper;
import com.zalrolix.wrenda.helper.PremadeBooksHelper;
import com.zalrolix.wrenda.helper.ResourceHelper;
import com.zalrolix.wrenda.helper.TrackerHelper;
import com.zalrolix.wrenda.info.Account;
import com.zalrolix.wrenda.info.PAProductManager;
import com.zalrolix.wrenda.info.Preference;
import com.zalrolix.wrenda.tools.AppLogger;
import com.zalrolix.wrenda.tools.PreferenceStore;
import com.zalrolix.wrenda.tools.WrendaCommonUtils;
import com.zalrolix.wrenda.workflow.pages.account.SigninActivity;
import com.zalrolix.wrenda.workflow.pages.addressbook.EditAddressActivity;
import com.zalrolix.wrenda.workflow.pages.addressbook.ReviewAddressActivity;
import com.zalrolix.wrenda.workflow.pages.chooseyourphotobook.WDChooseYourPhotoBookAcitivity;
import com.zalrolix.wrenda.workflow.pages.home.HomeBaseFragment;
import com.zalrolix.wrenda.workflow.pages.home.PromoOverlayDialog;
import com.zalrolix.wrenda.workflow.pages.home.WDInstagramLoginActivity;
import com.zalrolix.wrenda.workflow.pages.myprojects.WDMyProjectsActivity;
import com.zalrolix.wrenda.workflow.pages.selectphoto.SelectPhotoActivity;
import com.zalrolix.wrenda.workflow.pages.shoppingcart.ShoppingCartActivity;
import com.alnoro.wrenda.commonlibrary.tools.DeviceUtils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class AbstractPromoOverlay {

    /**
     * Static, so a value set through any subclass instance is seen by every instance. It lives
     * only in memory, never in PreferenceStore, so it is false again whenever the class is loaded
     * anew. It is read through hasAppliedPromoOverlayOnCurrentLaunch, which ignores it in the IN
     * region.
     */
    private static boolean appliedOnCurrentLaunch;

    /**
     * Parsed promo record. It is null when the constructor could not parse a stored value, after
     * clearPromoOverlay, or after a save that had no promo code. Every getter checks for null and
     * falls back to a default.
     */
    private JSONObject promoJson;
    /**
     * Callback the web dialog forwards its actions to. It is read when a dialog action happens,
     * not when the dialog is built. showPromoOverlayDialog clears it and showIfEligible sets it
     * again only when no earlier check returned, so a dialog still on screen after a blocked
     * attempt forwards nothing.
     */
    private PromoOverlayController.PromoOverlayCallback overlayListener = null;
    /**
     * Last dialog opened by showWebDialog. A new one dismisses this one first. Dialogs from
     * createDeeplinkDialog are never stored here.
     */
    private PromoOverlayDialog promoDialog;

    /**
     * getPromoInfoKey calls the abstract getPersistDataKeySuffix from this constructor, which runs
     * before any subclass field initializers, so subclasses must return the suffix without relying
     * on their own fields. If reading or parsing the stored string throws, the trace is printed
     * and promoJson stays null.
     */
    AbstractPromoOverlay() {
        try {
            promoJson = new JSONObject(PreferenceStore.instance().getString(getPromoInfoKey(), null));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns the live object, not a copy. Changes a caller makes alter the in-memory record but
     * are not written back to PreferenceStore.
     */
    public JSONObject getOriginalJson() {
        return promoJson;
    }

    /**
     * subclass need implement this method and return its persist data key
     * suffix.
     */
    protected abstract String getPersistDataKeySuffix();

    /**
     * subclass should implement this method and return if current promo
     * overlay is valid for current user or not.
     */
    protected abstract boolean isPromoValidForCurrentUser();

    /**
     * Counts a record with no keys the same as no record at all.
     */
    public boolean isEmpty() {
        return promoJson == null || promoJson.length() == 0;
    }

    /**
     * True only when first_launch holds the integer 1. A missing key reads as 0.
     */
    public boolean isFirstLaunch() {
        return promoJson != null && promoJson.optInt("first_launch", 0) == 1;
    }

    /**
     * Window in hours; 0 when the key is missing. isActiveForApply treats 0 as no extension past
     * the end date.
     */
    public int getValidWindowInHours() {
        return promoJson != null ? promoJson.optInt("valid_window", 0) : 0;
    }

    /**
     * True only when new_customer holds 1. getPromoOverlyType ranks first_launch above this flag.
     */
    public boolean isNewCustomer() {
        return promoJson != null && promoJson.optInt("new_customer", 0) == 1;
    }

    /**
     * Returns null when there is no record or no promo key. isWithinPromoWindow and
     * savePromoOverlay treat null and an empty code alike.
     */
    public String getPromoCode() {
        return promoJson != null ? promoJson.optString("promo", null) : null;
    }

    /**
     * The isNull check makes a JSON null reset_code read as null rather than going through
     * optString.
     */
    private String getResetCode() {
        return promoJson != null && !promoJson.isNull("reset_code") ? promoJson.optString("reset_code", null) : null;
    }

    public boolean isNewUserPromoOverlay() {
        return isFirstLaunch() || isNewCustomer();
    }

    /**
     * Outside IN, any existing record passes. In IN, the record passes if ignore_workflow is set
     * or the last activity is a start page. Otherwise its project must match the current product
     * line: "fp" for FP and "pb" for PB, ignoring case. Any other product, or no record, gives
     * false. For example, in IN with the FP product and project "PB", this returns false unless
     * one of the earlier checks passed.
     */
    public boolean isPromoValidToDisplayForCurrentProject() {
        if (promoJson != null) {
            if (!RegionHelper.isIN()) {
                return true;
            } else {
                if (ignoreWorkflow()) {
                    return true;
                }
                if (FBYActivity.getLastPossibleActivity() instanceof BaseStartActivity) {
                    return true;
                }
                String project = promoJson.optString("project");
                if (PAProductManager.getInstance().isFP()) {
                    return "fp".equalsIgnoreCase(project);
                } else if (PAProductManager.getInstance().isPB()) {
                    return "pb".equalsIgnoreCase(project);
                }
            }
        }
        return false;
    }

    public String getPromoUrl() {
        return promoJson != null ? promoJson.optString("url", null) : null;
    }

    /**
     * Reads the upgrade_to field; null when absent.
     */
    public String getUpgate() {
        return promoJson != null ? promoJson.optString("upgrade_to", null) : null;
    }

    /**
     * Reads the price_table_key field; null when absent.
     */
    public String getPriceTableKey() {
        return promoJson != null ? promoJson.optString("price_table_key", null) : null;
    }

    /**
     * Parsed by parseDate, so a missing or unparsable start gives null. isWithinPromoWindow then
     * rejects the record.
     */
    public Date getStarDate() {
        String start = promoJson != null ? promoJson.optString("start", null) : null;
        return start != null ? parseDate(start) : null;
    }

    public Date getEndDate() {
        String end = promoJson != null ? promoJson.optString("end", null) : null;
        return end != null ? parseDate(end) : null;
    }

    /**
     * Value saved from the response's ts field when the current record was first stored; -1 if
     * never saved.
     */
    public long getRequestTimeStamp() {
        return PreferenceStore.instance().getLong(getRequestTimeStampKey(), -1);
    }

    public String getDeeplinkPromo() {
        return promoJson != null ? promoJson.optString("to_deeplink", null) : null;
    }

    /**
     * Replaces every "%@" in the banner URL with a suffix chosen by device type: "_ipad" for
     * PAD_3x4, "_aspect_ratio_2" for PHONE_1x2, and nothing otherwise. For example, "banner%@.png"
     * becomes "banner_aspect_ratio_2.png" on a PHONE_1x2 device and "banner.png" on any other type
     * outside these two. URLs without the placeholder are returned unchanged.
     */
    public String getPromoBannnerUrl() {
        String promoBannerUrl = promoJson != null ? promoJson.optString("banner_image_url", null) : null;
        if (!TextUtils.isEmpty(promoBannerUrl) && promoBannerUrl.contains("%@")) {
            String realPart = "";
            switch (DeviceUtils.checkDeviceType(PurpleRainApp.getLastInstance())) {
                case PAD_3x4:
                    realPart = "_ipad";
                    break;
                case PHONE_1x2:
                    realPart = "_aspect_ratio_2";
                    break;
                default:
                    break;
            }
            promoBannerUrl = promoBannerUrl.replace("%@", realPart);
        }
        return promoBannerUrl;
    }

    /**
     * offset the display time stamp to server time zone.
     */
    public long getDisplayTimeStampServerTimeZone() {
        // Shifts the local popup time by the gap between the server's request time and the local
        // request time. Example: server ts 1000, local request 900, popup 950 gives 1000 - 900 +
        // 950 = 1050. The local values are in seconds, so the result is in seconds only when ts is
        // too.
        long requestTimeStamp = getRequestTimeStamp();
        long localRequestTimeStamp = PreferenceStore.instance().getLong(getLocalTimeStampKey(), -1);

        // local time stamp
        long localDisplayTimeStamp = getTimestampOfPromoOverlayPopup();

        // time stamp may be -1, return right away.
        if (requestTimeStamp > 0 && localRequestTimeStamp > 0 && localDisplayTimeStamp > 0) {
            // requestTimeStamp is server time stamp.
            // localRequestTimeStamp is the local time of the request.
            // localDisplayTimeStamp is the time of po displayed.
            return requestTimeStamp - localRequestTimeStamp + localDisplayTimeStamp;
        } else if (localDisplayTimeStamp > 0) {
            // Without both request stamps, falls back to the unshifted local popup time in
            // seconds.
            return localDisplayTimeStamp;
        } else {
            // The overlay has no popup timestamp, either because it never popped up or because the
            // shown flag was reset.
            return -1;
        }
    }

    /**
     * Builds a new formatter on each call, so no formatter instance is shared between threads. The
     * text is read in the device's default time zone. A parse failure prints the trace and returns
     * null.
     */
    private Date parseDate(String dateStr) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
        Date date = null;
        try {
            date = format.parse(dateStr);
        } catch (ParseException e) {
            e.printStackTrace();
        }

        return date;
    }

    /**
     * Checks run in this order: project and region, invisible flag, the subclass's user check, and
     * then the date window with no grace period. An invisible record never passes here, but
     * isActiveForApply can still accept it.
     */
    public boolean isActiveForDisplay() {
        if (!isPromoValidToDisplayForCurrentProject()) {
            return false;
        }
        if (isInvisible()) {
            return false;
        }
        if (!isPromoValidForCurrentUser()) {
            return false;
        }
        if (!isWithinPromoWindow(0)) {
            return false;
        }
        return true;
    }

    /**
     * Requires a non-empty promo code and both dates. The grace period, in hours, is added to the
     * end date, and both bounds are exclusive. Example: with end at hour 10 and a grace of 24, the
     * current time must be after start and before hour 34. The arithmetic is done in long, so
     * large hour counts do not overflow int.
     */
    private boolean isWithinPromoWindow(long expiryGracePeriod) {
        String promoCode = getPromoCode();
        if (promoCode == null || promoCode.isEmpty()) {
            return false;
        }

        // check date
        Date currentTime = new Date();
        Date start = getStarDate();
        Date end = getEndDate();
        if (start != null && end != null) {
            end = new Date(end.getTime() + (expiryGracePeriod * 3600 * 1000));
            if (currentTime.after(start) && currentTime.before(end)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Unlike isActiveForDisplay, this skips the project and invisible checks. With a valid window
     * of 0 it simply defers to isActiveForDisplay. Otherwise the end date is stretched by the
     * window, and the popup must also have happened within the window. Example: with a 48-hour
     * window, a popup 30 hours ago passes (30 ≤ 48) and one 49 hours ago fails.
     */
    public boolean isActiveForApply() {
        if (!isPromoValidForCurrentUser()) {
            return false;
        }

        if (getValidWindowInHours() == 0) {
            return isActiveForDisplay();
        }

        if (!isWithinPromoWindow(getValidWindowInHours())) {
            return false;
        }

        long displayTimeStamp = getTimestampOfPromoOverlayPopup();
        // An invisible IN record never pops up itself, so it borrows the popup time of the sibling
        // FP or PB overlay when that sibling's record has ignore_workflow set.
        if (isInvisible() && RegionHelper.isIN()) {
            if (this instanceof PbinPromoOverlay && displayTimeStamp == -1
                    && FpinPromoManager.getInstance().ignoreWorkflow()) {
                displayTimeStamp = FpinPromoManager.getInstance().getTimestampOfPromoOverlayPopup();
            } else if (this instanceof FpinPromoManager && displayTimeStamp == -1
                    && PbinPromoOverlay.getInstance().ignoreWorkflow()) {
                displayTimeStamp = PbinPromoOverlay.getInstance().getTimestampOfPromoOverlayPopup();
            }
        }
        // No popup time, own or borrowed, means the window has not started, so the promo does not
        // apply.
        if (displayTimeStamp == -1) {
            return false;
        }
        // Current seconds minus popup seconds, divided by 3600, gives hours since the popup.
        double timePassedFromDisplay = ((new Date().getTime() / 1000L) - displayTimeStamp) / 3600.0f;
        if (timePassedFromDisplay > getValidWindowInHours()) {
            return false;
        }

        return true;
    }

    /**
     * The response must contain a promo_overlay_info object. If it does not, getJSONObject throws,
     * the catch prints the trace, and the stored record is left unchanged.
     */
    public void savePromoOverlay(JSONObject jsonObj) {
        try {
            JSONObject promoInfo = jsonObj.getJSONObject("promo_overlay_info");
            // Called for its side effect of starting image downloads; the returned content is
            // discarded.
            parseSelectBookBK(promoInfo);

            final String promoCode = promoInfo != null ? promoInfo.optString("promo") : null;
            // isFirstLaunch and isActiveForApply read the stored record, while the other checks
            // read the incoming one. A stored first-launch promo that still applies and has not
            // been applied is kept when the incoming record is new_customer, unless
            // force_clear_first_launch_po is set.
            if (promoInfo != null && isFirstLaunch() && isActiveForApply() && !hasAppliedCurrentPromoOverlay()
                    && promoInfo.optInt("new_customer", 0) == 1
                    && !WrendaCommonUtils.optBoolean(promoInfo, "force_clear_first_launch_po", false)) {
                return;
            }
            // A response without a promo code erases the stored record and its logging info. The
            // shown, applied and timestamp values are left as they are.
            if (promoCode == null || promoCode.isEmpty()) {
                PreferenceStore.instance().remove(getPromoInfoKey());
                promoJson = null;
                LogDispatcher.getInstance().removeLoggingInfo(getLogType());
            } else {
                // Old codes are read before promoJson is replaced, because both getters read
                // promoJson.
                String oldCode = getPromoCode();
                String oldResetCode = getResetCode();
                String newResetCode = promoInfo != null && !promoInfo.isNull("reset_code") ? promoInfo.optString(
                        "reset_code", null) : null;
                promoJson = promoInfo;
                // The record is always overwritten, even when the code is unchanged, so edited
                // fields take effect while the shown and applied flags survive.
                PreferenceStore.instance().putString(getPromoInfoKey(), promoInfo.toString());
                // Treated as a new promo when there was no old code, the code changed, or a
                // non-empty reset_code differs from the old one. Example: code stays "A" and
                // reset_code goes from "1" to "2", so the flags are reset. If the new reset_code
                // is empty, nothing is reset.
                if (oldCode == null || !oldCode.equals(promoCode)
                        || (!TextUtils.isEmpty(newResetCode) && !newResetCode.equals(oldResetCode))) {
                    // new promo overlay.
                    // reset preference
                    // promoCode changed need record new request time stamp
                    // and local time stamp.
                    if (!TextUtils.isEmpty(getDeeplinkPromo())) {
                        DeepLinkController.sharedController().addPluginDeeplinkPromo("to_deeplink_" + getDeeplinkPromo());
                    }
                    // set new time stamp.
                    PreferenceStore.instance().putLong(getRequestTimeStampKey(), jsonObj.optLong("ts", -1));
                    PreferenceStore.instance().putLong(getLocalTimeStampKey(), System.currentTimeMillis() / 1000L);
                    // Clearing the shown flag also removes the popup timestamp, so the apply
                    // window restarts from the next popup.
                    setHasShownCurrentPromoOverlay(false);
                    setHasAppliedCurrentPromoOverlay(false);

                    // user attribute only has first launch, new customer,
                    // returning customer.
                    LogDispatcher.CustomerType currentPoType = getPromoOverlyType();
                    AorBTestHelper.sharedInstance().setUserAttributes();
                    // Built after the resets, so the applied values go out as false. The shown
                    // value is false except for an invisible record, which always reads as shown.
                    LogDispatcher.getInstance().setLoggingInfo(getLogType(), false, getRequestTimeStamp(),
                            getDisplayTimeStampServerTimeZone(), getValidWindowInHours(), getPromoCode(), currentPoType,
                            null, promoJson, isActiveForDisplay(), hasShownCurrentPromoOverlay(),
                            hasAppliedCurrentPromoOverlay(), hasAppliedPromoOverlayOnCurrentLaunch());
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Maps each select_book_bk field onto PromoContent and starts a download for every non-empty
     * field except body, footerText and deepLink. Returns null when the object is absent.
     * promoInfo must not be null, because optJSONObject is called on it first.
     */
    private PromoOverlayController.PromoContent parseSelectBookBK(final JSONObject promoInfo) {
        JSONObject selectBookBK = promoInfo.optJSONObject("select_book_bk");
        PromoOverlayController.PromoContent selectBookBKContent = new PromoOverlayController.PromoContent();
        if (selectBookBK != null) {
            selectBookBKContent.imageUrl = selectBookBK.optString("bk_57_v");
            selectBookBKContent.title = selectBookBK.optString("bk_57_h");
            selectBookBKContent.linkUrl = selectBookBK.optString("bk_68_v");
            selectBookBKContent.subtitle = selectBookBK.optString("bk_68_h");
            selectBookBKContent.code = selectBookBK.optString("bk_811_v");
            selectBookBKContent.expiry = selectBookBK.optString("bk_811_h");
            selectBookBKContent.body = selectBookBK.optString("bk_57_color");
            selectBookBKContent.footerText = selectBookBK.optString("bk_68_color");
            selectBookBKContent.deepLink = selectBookBK.optString("bk_811_color");
            selectBookBKContent.buttonText = selectBookBK.optString("bk_57_burst");
            selectBookBKContent.hint = selectBookBK.optString("bk_68_burst");
            selectBookBKContent.extraInfo = selectBookBK.optString("bk_811_burst");
            if (!TextUtils.isEmpty(selectBookBKContent.imageUrl)) {
                ResourceHelper.getInstance().downloadAndCacheImage(selectBookBKContent.imageUrl);
            }
            if (!TextUtils.isEmpty(selectBookBKContent.title)) {
                ResourceHelper.getInstance().downloadAndCacheImage(selectBookBKContent.title);
            }
            if (!TextUtils.isEmpty(selectBookBKContent.linkUrl)) {
                ResourceHelper.getInstance().downloadAndCacheImage(selectBookBKContent.linkUrl);
            }
            if (!TextUtils.isEmpty(selectBookBKContent.subtitle)) {
                ResourceHelper.getInstance().downloadAndCacheImage(selectBookBKContent.subtitle);
            }
            if (!TextUtils.isEmpty(selectBookBKContent.code)) {
                ResourceHelper.getInstance().downloadAndCacheImage(selectBookBKContent.code);
            }
            if (!TextUtils.isEmpty(selectBookBKContent.expiry)) {
                ResourceHelper.getInstance().downloadAndCacheImage(selectBookBKContent.expiry);
            }
            if (!TextUtils.isEmpty(selectBookBKContent.buttonText)) {
                ResourceHelper.getInstance().downloadAndCacheImage(selectBookBKContent.buttonText);
            }
            if (!TextUtils.isEmpty(selectBookBKContent.hint)) {
                ResourceHelper.getInstance().downloadAndCacheImage(selectBookBKContent.hint);
            }
            if (!TextUtils.isEmpty(selectBookBKContent.extraInfo)) {
                ResourceHelper.getInstance().downloadAndCacheImage(selectBookBKContent.extraInfo);
            }
        } else {
            selectBookBKContent = null;
        }
        return selectBookBKContent;
    }

    /**
     * Parses the stored record again on every call, so each call starts the image downloads again.
     */
    public PromoOverlayController.PromoContent getSelectBookBK() {
        if (promoJson != null) {
            return parseSelectBookBK(promoJson);
        }
        return null;
    }

    /**
     * first_launch outranks new_customer, and anything else counts as a returning customer. Every
     * branch overwrites the initial value.
     */
    public LogDispatcher.CustomerType getPromoOverlyType() {
        LogDispatcher.CustomerType currentPoType = LogDispatcher.CustomerType.FIRST_LAUNCH;
        if (isFirstLaunch()) {
            currentPoType = LogDispatcher.CustomerType.FIRST_LAUNCH;
        } else if (isNewCustomer()) {
            currentPoType = LogDispatcher.CustomerType.NEW_CUSTOMER;
        } else {
            currentPoType = LogDispatcher.CustomerType.RETURN_CUSTOMER;
        }
        return currentPoType;
    }

    /**
     * Marks the promo applied both persistently and for this launch. This stops the popup, the
     * banner and isActiveForApply-based checks that also require the flag to be false.
     */
    public void revokePromoOverlay() {
        setHasAppliedCurrentPromoOverlay(true);
        setHasAppliedPromoOverlayOnCurrentLaunch(true);
    }

    /**
     * Removes the record and clears both applied flags. The shown flag, popup timestamp and
     * request stamps stay in PreferenceStore.
     */
    public void clearPromoOverlay() {
        PreferenceStore.instance().remove(getPromoInfoKey());
        promoJson = null;

        setHasAppliedCurrentPromoOverlay(false);
        setHasAppliedPromoOverlayOnCurrentLaunch(false);
    }

    public boolean hasAppliedCurrentPromoOverlay() {
        return PreferenceStore.instance().getBoolean(getAppliedKey(), false);
    }

    public void setHasAppliedCurrentPromoOverlay(boolean value) {
        PreferenceStore.instance().putBoolean(getAppliedKey(), value);
    }

    /**
     * Reads invisible through WrendaCommonUtils.optBoolean and defaults to false.
     */
    public boolean isInvisible() {
        if (promoJson != null) {
            return WrendaCommonUtils.optBoolean(promoJson, "invisible", false);
        }
        return false;
    }

    /**
     * An invisible record always counts as shown, so the popup check in showIfEligible never opens
     * a dialog for it.
     */
    public boolean hasShownCurrentPromoOverlay() {
        if (isInvisible()) {
            return true;
        }
        return PreferenceStore.instance().getBoolean(getShownKey(), false);
    }

    /**
     * true stamps the current time in milliseconds. false removes the stamp, so
     * getTimestampOfPromoOverlayPopup returns -1 afterwards.
     */
    public void setHasShownCurrentPromoOverlay(boolean value) {
        PreferenceStore.instance().putBoolean(getShownKey(), value);
        setTimestampOfPromoOverlayPopup(value ? new Date() : null);
    }

    /**
     * In IN this is always false, so the per-launch flag never blocks anything there.
     */
    public boolean hasAppliedPromoOverlayOnCurrentLaunch() {
        if (RegionHelper.isIN()) {
            return false;
        }
        return appliedOnCurrentLaunch;
    }

    public void setHasAppliedPromoOverlayOnCurrentLaunch(boolean value) {
        appliedOnCurrentLaunch = value;
    }

    /**
     * Stored as milliseconds and returned as whole seconds; for example, 5,000,123 ms becomes
     * 5,000. -1 means no stamp is stored.
     */
    public long getTimestampOfPromoOverlayPopup() {
        long timeStampTemp = PreferenceStore.instance().getLong(getPopupTimestampKey(), -1);
        if (timeStampTemp == -1) {
            return -1;
        } else {
            return timeStampTemp / 1000L;
        }
    }

    public void setTimestampOfPromoOverlayPopup(Date value) {
        if (value != null) {
            PreferenceStore.instance().putLong(getPopupTimestampKey(), value.getTime());
        } else {
            PreferenceStore.instance().remove(getPopupTimestampKey());
        }
    }

    /**
     * With no URL, no dialog opens, but the display is still reported with an empty URL and null
     * is returned. The caller still marks the promo as shown.
     */
    private PromoOverlayDialog showWebDialog(final Context c) {
        if (TextUtils.isEmpty(getPromoUrl())) {
            String url = "";
            trackDisplayed(getPromoCode(), url);
            return null;
        }

        // Any exception from dismissing the previous dialog is ignored; the field is overwritten
        // on the next line in either case.
        if (promoDialog != null) {
            try {
                promoDialog.dismiss();
                promoDialog = null;
            } catch (Exception e) {
            }
        }
        // Each dialog action reads overlayListener at the moment it fires, so replacing or
        // clearing the field changes where later clicks go.
        promoDialog = new PromoOverlayDialog(c, R.style.WebViewDialog) {
            @Override
            protected String getUrl() {
                // Device parameters are appended each time the dialog asks for its URL.
                return appendDeviceParams(AbstractPromoOverlay.this.getPromoUrl());
            }

            @Override
            protected void onDeepLink(String deepLink) {
                if (overlayListener != null) {
                    overlayListener.onDeepLink(deepLink);
                }
            }

            @Override
            protected void onShowInstagramLogin() {
                if (overlayListener != null) {
                    overlayListener.onShowInstagramLogin();
                }
            }

            @Override
            protected void onCloseClicked() {
                if (overlayListener != null) {
                    overlayListener.onCloseClicked();
                }
            }
        };
        // Not cancelable, so the back key and outside touches do not dismiss it; closing goes
        // through the dialog's own close action.
        promoDialog.setCancelable(false);
        promoDialog.show();

        // On a configuration change, the dialog is resized only while it is still showing.
        if (c instanceof FBYActivity) {
            ((FBYActivity) c).setActivityListener(new FBYActivity.ConfigurationChangeListener() {

                @Override
                public void onConfigureChange(Configuration newConfig) {
                    if (promoDialog != null && promoDialog.isShowing()) {
                        promoDialog.adjustLayoutSize();
                    }
                }
            });
        }

        if (c instanceof FBYDrawerBaseActivity) {
            FBYDrawerBaseActivity activity = (FBYDrawerBaseActivity) c;

            if (activity.getHomeViewFragment() != null) {
                final HomeBaseFragment fragment = activity.getHomeViewFragment();
                // The slideshow is paused only when the home fragment is visible, and it is
                // restarted when this dialog is dismissed.
                if (fragment.getUserVisibleHint()) {
                    // stop the slide animation while the promo overlay pop up is shown.
                    fragment.stopSlideImages();
                    promoDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

                        @Override
                        public void onDismiss(DialogInterface dialog) {
                            fragment.startSlideImages();
                        }
                    });
                }
            }
        }
        trackDisplayed(getPromoCode(), getPromoUrl());
        return promoDialog;
    }

    /**
     * Picks "&" when the URL already has a query and "?" otherwise, then adds the user agent and
     * install ID, plus the session key when it is non-empty. Example: "/p?a=1" becomes
     * "/p?a=1&<agent>&po_device=<id>", while "/p" becomes "/p?<agent>&po_device=<id>". A null URL
     * is returned as null.
     */
    private static String appendDeviceParams(String promoUrl) {
        if (promoUrl == null) {
            return promoUrl;
        }

        String url;

        if (promoUrl.contains("?")) {
            url = promoUrl + "&" + Preference.userAgent() + "&po_device=" + Preference.getInstallID();
            if (!TextUtils.isEmpty(Account.getSessionKey())) {
                url = url + "&po_session_key=" + Account.getSessionKey();
            }
        } else {
            url = promoUrl + "?" + Preference.userAgent() + "&po_device=" + Preference.getInstallID();
            if (!TextUtils.isEmpty(Account.getSessionKey())) {
                url = url + "&po_session_key=" + Account.getSessionKey();
            }
        }
        return url;
    }

    /**
     * Static, so it never touches promoDialog or overlayListener. Its actions go to a fresh
     * callback built from the context, and only when the context is an FBYActivity. The URL comes
     * from DeepLinkController, not from the stored record.
     */
    private static PromoOverlayDialog createDeeplinkDialog(final Context c) {
        final PromoOverlayController.PromoOverlayCallback callback = c instanceof FBYActivity
                ? createOverlayListener((FBYActivity) c) : null;
        final PromoOverlayDialog promoDialog = new PromoOverlayDialog(c, R.style.WebViewDialog) {
            @Override
            protected String getUrl() {

                return appendDeviceParams(DeepLinkController.sharedController()
                        .getPromoOverlayUrl());
            }

            @Override
            protected void onDeepLink(String deepLink) {
                if (callback != null) {
                    callback.onDeepLink(deepLink);
                }
            }

            @Override
            protected void onShowInstagramLogin() {
                if (callback != null) {
                    callback.onShowInstagramLogin();
                }
            }

            @Override
            protected void onCloseClicked() {
                if (callback != null) {
                    callback.onCloseClicked();
                }
            }
        };
        promoDialog.setCancelable(false);
        promoDialog.show();

        if (c instanceof FBYActivity) {
            ((FBYActivity) c).setActivityListener(new FBYActivity.ConfigurationChangeListener() {

                @Override
                public void onConfigureChange(Configuration newConfig) {
                    if (promoDialog != null && promoDialog.isShowing()) {
                        promoDialog.adjustLayoutSize();
                    }
                }
            });
        }

        if (c instanceof FBYDrawerBaseActivity) {
            FBYDrawerBaseActivity activity = (FBYDrawerBaseActivity) c;
            if (activity.getHomeViewFragment() != null) {
                final HomeBaseFragment fragment = activity.getHomeViewFragment();
                if (fragment.getUserVisibleHint()) {
                    // stop the slide animation while the promo overlay pop up is shown.
                    fragment.stopSlideImages();
                    promoDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

                        @Override
                        public void onDismiss(DialogInterface dialog) {
                            fragment.startSlideImages();
                        }
                    });
                }
            }
        }

        // Reports the display with the full tracking URL and the overlay URL; both results are
        // only logged.
        PhotoBookAPI.getsInstance().trackDeeplinkUrlDisplayed(
                DeepLinkController.sharedController().getFullUrlForTracking(),
                DeepLinkController.sharedController().getPromoOverlayUrl(), new PhotoBookAPI.APICallBack() {

                    @Override
                    public void onSuccess(JSONObject result) {
                        AppLogger.debug("trackDeeplinkUrlDisplayed", result == null ? "" : result.toString());
                    }

                    @Override
                    public void onFailed(JSONObject error) {
                        AppLogger.debug("trackDeeplinkUrlDisplayed", error == null ? "" : error.toString());
                    }
                });

        return promoDialog;
    }

    /**
     * Sends two separate display reports with the same code and URL. Either one failing is only
     * logged.
     */
    private static void trackDisplayed(String promoCode, final String promoUrl) {
        PhotoBookAPI.getsInstance().promoOverlayDisplayed(promoCode, promoUrl, new PhotoBookAPI.APICallBack() {

            @Override
            public void onSuccess(JSONObject result) {
                AppLogger.debug("postDisplayed", "SUCCESS");
            }

            @Override
            public void onFailed(JSONObject error) {
                AppLogger.debug("postDisplayed", "FAILED");
            }
        });
        PhotoBookAPI.getsInstance().trackNormalPoDisplayed(promoCode, promoUrl, new PhotoBookAPI.APICallBack() {

            @Override
            public void onSuccess(JSONObject result) {
                AppLogger.debug("trackNormalPoDisplayed", "SUCCESS");
            }

            @Override
            public void onFailed(JSONObject error) {
                AppLogger.debug("trackNormalPoDisplayed", "FAILED");
            }
        });
    }

    /**
     * Runs as a chain of early returns. Each block that can end the attempt is checked before
     * overlayListener is set and before the popup checks.
     */
    private void showIfEligible(final Activity activity, final boolean initial,
            final PromoOverlayController.PromoOverlayCallback callback) {
        // in IN, the PB workflow only shows the promo overlay on these pages.
        if (!((activity instanceof BaseStartActivity) || !RegionHelper.isIN() || PAProductManager.getInstance().isFP()
                || (activity instanceof SelectPhotoActivity) || (activity instanceof WDChooseYourPhotoBookAcitivity)
                || (activity instanceof EditAddressActivity) || (activity instanceof ReviewAddressActivity) || (activity instanceof ShoppingCartActivity))) {

            // Reached only in IN with a non-FP product on a page outside the list above. Nothing
            // further is logged or shown.
            AppLogger.error("test po", "po should show after WDChooseYourPhotoBookAcitivity in PB workflow for India");
            return;
        }

        // These diagnostic logs are written for every attempt that gets past the page check.
        LogDispatcher.getInstance().addLog("isBranchReady", String.valueOf(BaseStartActivity.deepLinkReady),
                LogDispatcher.LogType.BOTH);
        LogDispatcher.getInstance().addLog("sIsWelcomeScreenDisplaying", String.valueOf(PAStartActivity.welcomeShown),
                LogDispatcher.LogType.BOTH);

        // Initial attempts wait until deepLinkReady is set. A welcome screen blocks every attempt,
        // initial or not.
        if ((!BaseStartActivity.deepLinkReady && initial) || PAStartActivity.welcomeShown) {
            return;
        }

        // In IN, a start page that is jumping straight to photo selection shows nothing.
        if ((activity instanceof PAStartActivity) && RegionHelper.isIN()
                && ((PAStartActivity) activity).isJumpToSelectPhoto()) {
            AppLogger.debug("promo", "showPromoOverlayDialog: return because StartActivity jump to SelectPhoto directly");
            return;
        }
        final boolean overrideNewUser = DeepLinkController.sharedController().isOverrideNewUser();
        LogDispatcher.getInstance().addLog("shouldOverride", String.valueOf(overrideNewUser), LogDispatcher.LogType.BOTH);
        // While a deep link overrides new users, the first sighting of a given overlay URL sends
        // an event, opens the deeplink dialog and saves the URL, so later calls do not open it
        // again. While that URL has not expired, the regular overlay is blocked and the block is
        // reported.
        if (overrideNewUser) {
            final boolean hasOverlayUrlFromDeeplink = DeepLinkController.sharedController().hasLaunchedOverlay();
            final boolean hasOverlayUrlFromDeeplinkExist = DeepLinkController.sharedController()
                    .isLaunchedOverlayExisted(DeepLinkController.sharedController().getPromoOverlayUrl());
            // track the first display of each deeplink url.
            if (hasOverlayUrlFromDeeplink && !hasOverlayUrlFromDeeplinkExist) {
                try {
                    TrackerHelper
                    .sendEvent(
                            PurpleRainApp.getLastInstance(),
                        "Lunchmeat",
                        "Android-Deeplink display!",
                        "url=" + DeepLinkController.sharedController().getPromoOverlayUrl() + ", "
                                + Preference.getInstallID(), 1L);
                } catch (Exception e) {
                    e.printStackTrace();
                }

                // show the deeplink overlay.
                createDeeplinkDialog(activity);

                // save the new url
                DeepLinkController.sharedController().saveLaunchedOverlayUrl(
                        DeepLinkController.sharedController().getPromoOverlayUrl());
            }

            LogDispatcher.getInstance().addLog(
                    "isOverlayUrlExpired",
                    String.valueOf(DeepLinkController.sharedController().isOverlayUrlExpired()),
                    LogDispatcher.LogType.BOTH);
            LogDispatcher.getInstance().addLog("hasOverlayUrlFromDeeplink", String.valueOf(hasOverlayUrlFromDeeplink),
                    LogDispatcher.LogType.BOTH);
            if (!DeepLinkController.sharedController().isOverlayUrlExpired() && hasOverlayUrlFromDeeplink) {
                trackBlockedByDeeplink();
                return;
            }
        }

        LogDispatcher.getInstance().addLog("hasActiveDeepLinkPromoCode",
                String.valueOf(DeepLinkController.sharedController().hasActivePromoCode()), LogDispatcher.LogType.BOTH);
        LogDispatcher.getInstance().addLog("hasActiveNotificationPromoCode",
                String.valueOf(NotificationPromoController.sharedController().hasActivePromoCode()),
                LogDispatcher.LogType.BOTH);
        LogDispatcher.getInstance().addLog("isPromoCodeFromPushPO",
                String.valueOf(DeepLinkController.sharedController().isPromoCodeFromPushPO()),
                LogDispatcher.LogType.BOTH);

        // An active promo code from a deep link or a notification blocks the overlay, unless the
        // code came from a push overlay.
        if ((DeepLinkController.sharedController().hasActivePromoCode() || NotificationPromoController.sharedController()
                .hasActivePromoCode()) && !DeepLinkController.sharedController().isPromoCodeFromPushPO()) {
            trackBlockedByDeeplink();
            return;
        }

        // Set before the dialog is built, so the dialog's actions reach the callback from this
        // attempt.
        overlayListener = callback;
        AppLogger.debug(
                "PromoOverlay",
                "isActiveForDisplay: " + (isActiveForDisplay() ? "true" : "false") + " hasShownCurrentPromoOverlay: "
                        + (hasShownCurrentPromoOverlay() ? "true" : "false") + " hasAppliedCurrentPromoOverlay: "
                        + (hasAppliedCurrentPromoOverlay() ? "true" : "false")
                        + " hasAppliedPromoOverlayOnCurrentLaunch: "
                        + (hasAppliedPromoOverlayOnCurrentLaunch() ? "true" : "false"));

        // All four conditions must hold. The shown flag is set even when showWebDialog returns
        // null for an empty URL, so such a record is counted as shown once.
        if (isActiveForDisplay() && !hasShownCurrentPromoOverlay() && !hasAppliedCurrentPromoOverlay()
                && !hasAppliedPromoOverlayOnCurrentLaunch()) {
            try {
                promoDialog = showWebDialog(activity);

                // current promo overlay is displayed, we should update
                // the sharedPreference.
                setHasShownCurrentPromoOverlay(true);

                // update the price table in IN
                if (RegionHelper.isIN()) {
                    RemoteConfig.updatePriceTable(null);
                }

                LogDispatcher.CustomerType promoType = LogDispatcher.CustomerType.FIRST_LAUNCH;
                if (isFirstLaunch()) {
                    promoType = LogDispatcher.CustomerType.FIRST_LAUNCH;
                } else if (isNewCustomer()) {
                    promoType = LogDispatcher.CustomerType.NEW_CUSTOMER;
                } else {
                    promoType = LogDispatcher.CustomerType.RETURN_CUSTOMER;
                }
                // Any page not listed here is logged as HOME. The choose-book page also refreshes
                // its prices.
                LogDispatcher.FlowStep shownPlace = LogDispatcher.FlowStep.HOME;
                if (activity instanceof BaseStartActivity) {
                    shownPlace = LogDispatcher.FlowStep.HOME;
                } else if (activity instanceof SelectPhotoActivity) {
                    shownPlace = LogDispatcher.FlowStep.SELECT_PHOTO;
                } else if (activity instanceof SelectSizeActivity) {
                    shownPlace = LogDispatcher.FlowStep.SELECT_SIZE;
                } else if (activity instanceof EditAddressActivity) {
                    shownPlace = LogDispatcher.FlowStep.EDIT_ADDRESS;
                } else if (activity instanceof ReviewAddressActivity) {
                    shownPlace = LogDispatcher.FlowStep.REVIEW_ADDRESS;
                } else if (activity instanceof ShoppingCartActivity) {
                    shownPlace = LogDispatcher.FlowStep.SHOPPING_CART;
                } else if (activity instanceof WDChooseYourPhotoBookAcitivity) {
                    shownPlace = LogDispatcher.FlowStep.CHOOSE_BOOK;
                    ((WDChooseYourPhotoBookAcitivity) activity).refreshPrice();
                }

                LogDispatcher.getInstance().setLoggingInfo(getLogType(), true, getRequestTimeStamp(),
                        getDisplayTimeStampServerTimeZone(), getValidWindowInHours(), getPromoCode(), promoType,
                        shownPlace, promoJson, null, null, null, null);
            } catch (Exception e) {
                // The shown flag may already be set, depending on which step threw; the exception
                // message is only logged.
                LogDispatcher.getInstance().addLog("exception_show_po", e.getMessage(), LogDispatcher.LogType.BOTH);
            }
        }

        // share the shown logging info between the FP and PB overlays when the workflow is ignored.
        if (isInvisible() && RegionHelper.isIN()) {
            LogDispatcher.CustomerType promoType = LogDispatcher.CustomerType.FIRST_LAUNCH;
            if (isFirstLaunch()) {
                promoType = LogDispatcher.CustomerType.FIRST_LAUNCH;
            } else if (isNewCustomer()) {
                promoType = LogDispatcher.CustomerType.NEW_CUSTOMER;
            } else {
                promoType = LogDispatcher.CustomerType.RETURN_CUSTOMER;
            }

            // An invisible record never opens its own dialog, so its shown time and place are
            // copied from the sibling overlay's persistence whenever the sibling's record ignores
            // the workflow.
            if (this instanceof FpinPromoManager && PbinPromoOverlay.getInstance().ignoreWorkflow()) {
                LogDispatcher.getInstance().setLoggingInfo(getLogType(), true, getRequestTimeStamp(),
                        getDisplayTimeStampServerTimeZone(), getValidWindowInHours(), getPromoCode(), promoType,
                        LogDispatcher.FlowStep.HOME, promoJson, null, null, null, null);
                FpPromoManager.getInstance().addLog("shownTimeStamp",
                        PbPromoPersistence.getInstance().getLog("shownTimeStamp"));
                FpPromoManager.getInstance().addLog("shownPlace",
                        PbPromoPersistence.getInstance().getLog("shownPlace"));
            } else if (this instanceof PbinPromoOverlay && FpinPromoManager.getInstance().ignoreWorkflow()) {
                LogDispatcher.getInstance().setLoggingInfo(getLogType(), true, getRequestTimeStamp(),
                        getDisplayTimeStampServerTimeZone(), getValidWindowInHours(), getPromoCode(), promoType,
                        LogDispatcher.FlowStep.HOME, promoJson, null, null, null, null);
                PbPromoPersistence.getInstance().addLog("shownTimeStamp",
                        FpPromoManager.getInstance().getLog("shownTimeStamp"));
                PbPromoPersistence.getInstance().addLog("shownPlace",
                        FpPromoManager.getInstance().getLog("shownPlace"));
            }
        }
    }

    /**
     * Reports a block only when this overlay would otherwise have popped up, using the same four
     * conditions as the popup check.
     */
    private void trackBlockedByDeeplink() {
        if (isActiveForDisplay() && !hasShownCurrentPromoOverlay() && !hasAppliedCurrentPromoOverlay()
                && !hasAppliedPromoOverlayOnCurrentLaunch()) {
            PhotoBookAPI.getsInstance().trackPoBlockedByDeeplink(
                    DeepLinkController.sharedController().getFullUrlForTracking(),
                    getPromoUrl(), new PhotoBookAPI.APICallBack() {

                        @Override
                        public void onSuccess(JSONObject result) {
                            AppLogger.debug("POBlockedByDeeplink", result == null ? "" : result.toString());
                        }

                        @Override
                        public void onFailed(JSONObject error) {
                            AppLogger.debug("POBlockedByDeeplink", error == null ? "" : error.toString());
                        }
                    });
        }
    }

    /**
     * Only a notification promo code, unless it came from a push overlay, or an active new-user
     * override stops the banner early. A deep-link promo code alone does not. The rest needs a
     * banner URL, isActiveForApply and both applied flags false. The shown flag is not checked, so
     * the banner can stay up after the popup for the length of the valid window.
     */
    public boolean shouldShowPOBanner() {
        if (NotificationPromoController.sharedController().hasActivePromoCode()
                && !DeepLinkController.sharedController().isPromoCodeFromPushPO()) {
            return false;
        }

        if (DeepLinkController.sharedController().isOverrideNewUser()) {
            return false;
        }

        AppLogger.debug(
                "PromoOverlay",
                "isActiveForApply: " + (isActiveForApply() ? "true" : "false") + " hasShownCurrentPromoOverlay: "
                        + (hasShownCurrentPromoOverlay() ? "true" : "false") + " hasAppliedCurrentPromoOverlay: "
                        + (hasAppliedCurrentPromoOverlay() ? "true" : "false")
                        + " hasAppliedPromoOverlayOnCurrentLaunch: "
                        + (hasAppliedPromoOverlayOnCurrentLaunch() ? "true" : "false"));

        return !TextUtils.isEmpty(getPromoBannnerUrl()) && isActiveForApply() && !hasAppliedCurrentPromoOverlay()
                && !hasAppliedPromoOverlayOnCurrentLaunch();
    }

    /**
     * The view becomes visible before the image loads. If loading yields no bitmap, it stays
     * visible with its current size.
     */
    public void showPOBanner(final Activity activity, final ImageView bannerView, boolean ignorePOBanner) {
        if (shouldShowPOBanner() && !ignorePOBanner) {
            bannerView.setVisibility(View.VISIBLE);
            ResourceHelper.getInstance().loadImage(getPromoBannnerUrl(), bannerView, new ResourceHelper.OnImageLoadedListener() {

                @Override
                public void onLoadingCompleted(String imageUri, View view, Bitmap loadedImage) {
                    // Sized to the full screen width while keeping the image's aspect ratio, with
                    // integer division. Example: a 1080 px screen and a 750×150 image give a
                    // height of 1080 × 150 / 750 = 216. Any error while sizing or tracking is
                    // swallowed.
                    ViewGroup.LayoutParams lparams = bannerView.getLayoutParams();
                    if (loadedImage != null) {
                        try {
                            final DisplayMetrics metrics = new DisplayMetrics();
                            activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
                            lparams.width = metrics.widthPixels;
                            lparams.height = metrics.widthPixels * loadedImage.getHeight() / loadedImage.getWidth();
                            bannerView.setLayoutParams(lparams);
                            bannerView.setScaleType(ImageView.ScaleType.FIT_XY);
                            TrackerHelper.sendEvent(PurpleRainApp.getLastInstance(), "POBanner", "Show",
                                    Preference.getInstallID(), 1L);
                        } catch (Throwable e) {
                        }
                    }
                }
            });
        } else {
            bannerView.setVisibility(View.GONE);
        }
    }

    /**
     * Same as the two-argument form with initial set to true.
     */
    protected void showPromoOverlayDialog(final Activity activity) {
        if (overlayListener != null) {
            overlayListener = null;
        }
        scheduleShow(activity, true, createOverlayListener(activity));
    }

    /**
     * The listener is cleared at once, but the new one is only stored if showIfEligible gets past
     * its early returns.
     */
    protected void showPromoOverlayDialog(final Activity activity, boolean initial) {
        if (overlayListener != null) {
            overlayListener = null;
        }
        scheduleShow(activity, initial, createOverlayListener(activity));
    }

    /**
     * The eligibility check runs inside the runnable given to postInMainQuery, so the flags it
     * reads are those at the moment the runnable executes, not at this call.
     */
    private void scheduleShow(final Activity activity, final boolean initial, final PromoOverlayController.PromoOverlayCallback callback) {
        PurpleRainApp.getLastInstance().postInMainQuery(() -> {
            showOverlay(activity, initial, callback);
        });
    }

    private void showOverlay(Activity activity, boolean initial, final PromoOverlayController.PromoOverlayCallback callback) {
        showIfEligible(activity, initial, callback);
    }

    /**
     * A deep link from the dialog goes to DeepLinkController with source OTHERS. Navigation
     * happens only if that link then becomes the active one. A close click does nothing here.
     */
    private static PromoOverlayController.PromoOverlayCallback createOverlayListener(final Activity activity) {
        return new PromoOverlayController.PromoOverlayCallback() {

            @Override
            public void onDeepLink(String deepLink) {
                DeepLinkController dlc = DeepLinkController.sharedController();
                dlc.handleOpenIntentString(deepLink, DeepLinkController.DeepLinkSource.OTHERS);

                // check for a special deeplink target
                if (dlc.isActiveDeepLinkEqualTo(deepLink)) {
                    openDeeplinkTarget(activity, dlc);
                }
            }

            @Override
            public void onShowInstagramLogin() {
                try {
                    Intent intent = new Intent(activity, WDInstagramLoginActivity.class);
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    activity.startActivity(intent);
                    activity.overridePendingTransition(R.anim.slide_in_right, R.anim.no_animation);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onCloseClicked() {
                // do nothing
            }
        };
    }

    // check for deeplink target
    private static void openDeeplinkTarget(final Activity activity, DeepLinkController dlc) {
        // Only the TYPE_MY_BOOKS type is handled. The navigation is delayed 500 ms through a
        // Handler bound to the calling thread's looper. Logged-in users go to projects with the
        // first unapplied link's subJump, and others go to sign-in with ForwardPage set.
        if (dlc.getActiveDeepLinkType() == DeepLinkController.TYPE_MY_BOOKS) {

            // switch to My Projects screen
            new Handler().postDelayed(new Runnable() {

                @Override
                public void run() {
                    Intent intent;
                    if (Account.hasLogin()) {
                        intent = new Intent(activity, WDMyProjectsActivity.class);
                        DeepLinkController.DeepLinkItem dli = DeepLinkController.sharedController().getFirstUnAppliedDeepLink();
                        if (dli != null && dli.subJump != null && !dli.subJump.isEmpty()) {
                            intent.putExtra("subjump", dli.subJump);
                            WDMyProjectsActivity.prepareIntent(intent, null, dli.subJump);
                        }
                        intent.putExtra("show_premadebook_tab", PremadeBooksHelper.getInstance().hasPremadeBooks());
                    } else {
                        intent = new Intent(activity, SigninActivity.class);
                        intent.putExtra("ForwardPage", "WDMyProjectsActivity");
                    }
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    activity.startActivity(intent);
                    activity.overridePendingTransition(R.anim.slide_in_right, R.anim.no_animation);
                }
            }, 500);
        }
    }

    /**
     * Each key is a fixed base name plus the subclass suffix, so each subclass keeps its own
     * record, flags and timestamps.
     */
    private String getPromoInfoKey() {
        return "promo_overlay_info" + getPersistDataKeySuffix();
    }

    private String getRequestTimeStampKey() {
        return "request_time_stamp" + getPersistDataKeySuffix();
    }

    private String getLocalTimeStampKey() {
        return "request_time_stamp_local" + getPersistDataKeySuffix();

    }

    private String getAppliedKey() {
        return "hasApplicaedPromoOverlay" + getPersistDataKeySuffix();
    }

    private String getShownKey() {
        return "hasShowPromoOverlay" + getPersistDataKeySuffix();
    }

    private String getPopupTimestampKey() {
        return "timestampOfPromoOverlayPopup" + getPersistDataKeySuffix();
    }

    /**
     * When set in IN, this skips project matching and lets the FP and PB overlays share popup
     * timestamps and shown logs.
     */
    public boolean ignoreWorkflow() {
        if (promoJson != null) {
            return WrendaCommonUtils.optBoolean(promoJson, "ignore_workflow", false);
        }
        return false;
    }

    /**
     * Used as the log type in every LogDispatcher call for this overlay.
     */
    public abstract LogDispatcher.LogType getLogType();
}
