/*
 * Sets up process-wide state when the application starts and exposes it through static fields and
 * the instance saved in lastInstance. onCreate restores country, cart and preference state, and it
 * spots a first launch or an upgrade by comparing the stored version code with the installed one.
 * It then starts the tracking and image-loading libraries and registers a local receiver that
 * signs the user out when a session-expired broadcast arrives. Activities move inFront through the
 * transition timer and call activityResumed, which refreshes the account, developer preferences
 * and promotions only once apiReady is set. It also offers screen-size helpers and handler queues
 * for running work on the main, background and urgent threads.
 */
package com.zalrolix.wrenda;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.HandlerThread;
import android.support.multidex.MultiDexApplication;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;

import com.nostra13.universalimageloader.cache.disc.impl.UnlimitedDiskCache;
import com.nostra13.universalimageloader.cache.memory.impl.WeakMemoryCache;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;
import com.nostra13.universalimageloader.core.decode.BaseImageDecoder;
import com.nostra13.universalimageloader.core.download.BaseImageDownloader;
import com.crashlytics.android.Crashlytics;
import com.facebook.FacebookSdk;
import com.facebook.LoggingBehavior;
import com.facebook.appevents.AppEventsLogger;
import com.google.firebase.perf.FirebasePerformance;
import com.google.firebase.perf.metrics.AddTrace;
import com.google.firebase.perf.metrics.Trace;
import com.alnoro.freeprints.CartManager;
import com.alnoro.freeprints.ShoppingCart;
import com.alnoro.freeprints.workflow.pages.home.BaseStartActivity;
import com.alnoro.wrenda.commonlibrary.tools.DeviceUtils;
import com.zalrolix.fpin.R;
import com.zalrolix.wrenda.helper.AorBTestHelper;
import com.zalrolix.wrenda.helper.HttpHelper;
import com.zalrolix.wrenda.helper.PremadeBooksHelper;
import com.zalrolix.wrenda.helper.TrackerHelper;
import com.zalrolix.wrenda.info.Account;
import com.zalrolix.wrenda.info.DeveloperPreferences;
import com.zalrolix.wrenda.info.FPABTest;
import com.zalrolix.wrenda.info.IDeveloperPreferencesListener;
import com.zalrolix.wrenda.info.Preference;
import com.zalrolix.wrenda.mode.PBCart;
import com.zalrolix.wrenda.mode.PhotoBookManager;
import com.zalrolix.wrenda.secure.SecurePreferences;
import com.zalrolix.wrenda.tools.AppLogger;
import com.zalrolix.wrenda.tools.MarketCollectTracker;
import com.zalrolix.wrenda.tools.PreferenceStore;
import com.zalrolix.wrenda.tools.SelfServiceOrderHelper;
import com.zalrolix.wrenda.tools.WrendaCommonUtils;
import com.zalrolix.wrenda.utilities.networking.PhotoBookAPI;
import com.zalrolix.wrenda.utilities.networking.PromoOverlayController;
import com.zalrolix.wrenda.workflow.pages.account.SigninActivity;
import com.zalrolix.wrenda.workflow.pages.upsell.UpsellManager2;
import com.tune.Tune;
import com.twitter.sdk.android.core.Twitter;

import io.branch.referral.Branch;

import java.io.File;
import java.lang.reflect.Method;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

import org.json.JSONObject;

public class PurpleRainApp extends MultiDexApplication {
    /**
     * Set in onCreate to true only when no app_version_code has been stored yet, that is, when the
     * stored value reads back as the default -1.
     */
    public boolean firstLaunch = false;
    /**
     * Starts from DeviceUtils.isLowMemory in onCreate and is forced to true by onLowMemory.
     * Nothing in this class sets it back to false afterwards.
     */
    public static boolean lowMemory;
    public static boolean poorDevice;
    /**
     * Generated once when the class loads, so each process start gets a new upper-case identifier.
     */
    public static final String uuid = UUID.randomUUID().toString().toUpperCase();
    /**
     * Captured in onCreate. The debug markers subtract it to log the elapsed milliseconds at each
     * startup step.
     */
    public static long startTime;
    public String versionName = "";
    /**
     * Shared foreground flag. stopActivityTransitionTimer clears it, and the task from
     * startActivityTransitionTimer sets it back to true after transitionDelay. activityResumed
     * does its refresh work only while it is true.
     */
    public static boolean inFront = true;
    public static boolean canResume = true;
    public static boolean appReady = false;
    public static boolean cartLoaded = false;
    /**
     * Set in onCreate to true only when no auto-login is pending. While it is false,
     * invokeAPIsOnAppResume does nothing.
     */
    public static boolean apiReady = false;
    private Timer transitionTimer;
    private TimerTask transitionTask;
    /**
     * Milliseconds, so 3000 means three seconds before the transition task sets inFront back to
     * true.
     */
    private final long transitionDelay = 3000;
    /**
     * Created lazily by postInBackground and postInUrgentQuery on their first use, then reused for
     * every later post.
     */
    private HandlerThread mBackgroundThread, mUrgentThread;
    private Handler mBackgroundHandler, mUrgentHandler;
    private SessionKeyExpiredReceiver sessionExpiredReceiver;
    private com.squareup.leakcanary.RefWatcher refWatcher;
    private boolean livechatAvailable = false;
    private String brainTreeToken = null;

    /**
     * Records each constructed instance so that static code can reach the Application through
     * getLastInstance. The most recent construction wins.
     */
    public PurpleRainApp() {
        lastInstance = this;
    }

    private static PurpleRainApp lastInstance;

    /**
     * Returns null until the Application object has been constructed.
     */
    public static PurpleRainApp getLastInstance() {
        return lastInstance;
    }

    @AddTrace(name = "onAPPCreateTrace", enabled = true)
    @Override
    public void onCreate() {
        // Stopped as the last step of onCreate, so its timing covers every setup step below.
        final Trace trace = FirebasePerformance.startTrace("onAPPCreateTrace");
        super.onCreate();
        // When the loaded country code is null or empty, the language retention and the auto-login
        // and analytics country setup are skipped. The install ID just below is set either way.
        String mCCode = CountryManager.sharedManager().LoadCurrentCountry();
        Account.setAutoLoginInstallId(Preference.getInstallID());
        if (!TextUtils.isEmpty(mCCode)) {
            CountryManager.sharedManager().RetainCurrentAppLanguage();
            Account.setAutoLoginCountry(RegionHelper.getCountry(), CountryManager.sharedManager().getCurrentLanguageName());
            TrackerHelper.setFireBaseCountryProperty(RegionHelper.getCountry(), RegionHelper.getLocaleString());
        }
        startTime = System.currentTimeMillis();
        // The numbered markers log the elapsed milliseconds since startTime at each stage. The
        // numbers only order the markers.
        AppLogger.debug("===========", "======================1:" + startTime);
        try {
            // Called only to create the shared instance early. Any exception is swallowed so that
            // startup continues.
            SizeTypeManager.sharedController();
        } catch (Exception e) {

        }

        // When the forceFpPhotoFill flag is stored as true, the cart-change reason is saved with
        // the cart's GUID and then the cart items are cleared, on every start while the flag stays
        // set.
        if (PreferenceStore.instance().getBoolean(ShoppingCart.forceFpPhotoFillKey, false)) {
            MarketCollectTracker.getInstance().saveCartChangedParams(
                    ShoppingCart.getInstance().getGuid(),
                    MarketCollectTracker.CartChangeReason.REASON_FP_ENABLE_FACEDETECTION);
            ShoppingCart.getInstance().ClearCartItems();
        }
        // -1 is the default when the key has never been written, and it marks the first launch.
        // The stored value is rewritten only further down, once the installed version is known.
        savedVersionCode = PreferenceStore.instance().getInt("app_version_code", -1);

        if (savedVersionCode == -1) {
            PromoOverlayController.getInstance().setIsAPPFirstLaunch(true);
            firstLaunch = true;
        } else {
            // Upgrades from a stored code of 9448 or lower clear the photo-book templates when
            // RegionHelper.isIN() holds. For example, a stored 9400 with isIN true clears them,
            // and a stored 9500 does not.
            if (savedVersionCode <= 9448 && RegionHelper.isIN()) {
                PhotoBookManager.clearTemplates();
            }
            PromoOverlayController.getInstance().setIsAPPFirstLaunch(false);
            firstLaunch = false;
        }

        TrackerHelper.doGADimensionByAppLaunch(firstLaunch);

        // If the package lookup throws, versionCode stays 0 and versionName keeps its empty
        // default.
        int versionCode = 0;
        try {
            String packageName = getPackageName();
            PackageInfo info = getPackageManager().getPackageInfo(packageName, PackageManager.GET_CONFIGURATIONS);
            versionCode = info.versionCode;
            // Stored as versionName, a dot, then versionCode. For example, name 3.2 and code 9450
            // give 3.2.9450.
            Preference.setVersionCode(info.versionName + "." + info.versionCode);
            versionName = info.versionName;
        } catch (Exception e) {
        }
        AppLogger.debug("===========", "======================2:"
                + (System.currentTimeMillis() - startTime));
        FacebookSdk.sdkInitialize(getApplicationContext());
        AppLogger.debug("===========", "======================3:"
                + (System.currentTimeMillis() - startTime));

        // Turns on the extra request and access-token logging only for builds that carry the
        // debuggable flag, as checked by isDebug.
        if (isDebug()) {
            FacebookSdk.setIsDebugEnabled(true);
            FacebookSdk.addLoggingBehavior(LoggingBehavior.REQUESTS);
            FacebookSdk.addLoggingBehavior(LoggingBehavior.INCLUDE_ACCESS_TOKENS);
        }

        AppEventsLogger.activateApp(this);
        AppLogger.debug("===========", "======================4:"
                + (System.currentTimeMillis() - startTime));

        Tune.init(getApplicationContext(), "TUNE_ADVERTISER_ID", getString(R.string.mobile_app_track_key));
        Crashlytics.setUserIdentifier(Preference.getInstallID());
        AppLogger.debug("===========", "======================4.1:"
                + (System.currentTimeMillis() - startTime));
        // LeakCanary installs once per process; an Application created again in the same process
        // (as a test host does) keeps the watcher already installed.
        refWatcher = com.squareup.leakcanary.LeakCanary.installedRefWatcher() != com.squareup.leakcanary.RefWatcher.DISABLED
                ? com.squareup.leakcanary.LeakCanary.installedRefWatcher() : com.squareup.leakcanary.LeakCanary.install(this);
        AppLogger.debug("===========", "======================4.2:"
                + (System.currentTimeMillis() - startTime));
        AorBTestHelper.sharedInstance().startOnAppLaunch(this);
        AppLogger.debug("===========", "======================5:"
                + (System.currentTimeMillis() - startTime));

        AppLogger.debug("===========", "======================6:"
                + (System.currentTimeMillis() - startTime));

        // The Branch session is set up unless developer preferences disable it.
        if (!DeveloperPreferences.isClientBranchDisable()) {
            Branch.getAutoInstance(this);
        }
        AppLogger.debug("===========", "======================6.0:"
                + (System.currentTimeMillis() - startTime));
        // Both flags are static, so image and UI code can read them without holding the instance.
        lowMemory = DeviceUtils.isLowMemory(getApplicationContext());
        poorDevice = DeviceUtils.isPoorDevice(this);

        Preference.restoreServerKind();
        Preference.restoreTemplateKind();
        Preference.setVersionName(DeviceUtils.getVersionName(getApplicationContext()));

        AppLogger.debug("===========", "======================6.1:"
                + (System.currentTimeMillis() - startTime));
        // Copies the saved shipping method and the saved photo-book promo code back into the live
        // cart objects.
        CartManager.getInstance().setShippingMethod(CartManager.getInstance().getSaveShippingMethod());
        PBCart.getInstance().getPromoCode().setCode(PBCart.getInstance().getSavePromoCode());

        AppLogger.debug("===========", "======================6.2:"
                + (System.currentTimeMillis() - startTime));
        // Must run before any ImageLoader use. It also fills the static display options returned
        // by getThumbnailDisplayOptions, which are null until then.
        initImageLoader(getApplicationContext());
        AppLogger.debug("===========", "======================7:"
                + (System.currentTimeMillis() - startTime));

        // On a first launch or any version change, the template library version is reset to "0"
        // and the installed code is saved, so the next start sees matching codes. For example,
        // stored 9440 with installed 9450 resets both keys, while stored 9450 with installed 9450
        // leaves them alone.
        if (savedVersionCode != versionCode) {
            PreferenceStore.instance().putString("template_lib_version", "0");
            PreferenceStore.instance().putInt("app_version_code", versionCode);
        }
        AppLogger.debug("===========", "======================7.1:"
                + (System.currentTimeMillis() - startTime));
        SelfServiceOrderHelper.getInstance().deleteInProgressSelfServiceBook();

        // True only when app_version_updated reads false, which autoLoginDone writes. On a fresh
        // install the default of true keeps apiReady false.
        apiReady = !needAutoLogin();
        cartLoaded = true;
        ShoppingCart.getInstance().LoadCartItem();
        // Kept in a field so that onTerminate can unregister the same receiver object.
        sessionExpiredReceiver = new SessionKeyExpiredReceiver();
        registerSessionReceiver(this, sessionExpiredReceiver);
        Twitter.initialize(this);

        AppLogger.debug("===========", "======================8:"
                + (System.currentTimeMillis() - startTime));
        trace.stop();
    }

    /**
     * Defaults to true when the key is absent, so an install that has never reached autoLoginDone
     * still needs auto-login.
     */
    public boolean needAutoLogin() {
        return PreferenceStore.instance().getBoolean("app_version_updated", true);
    }

    public void autoLoginDone() {
        PreferenceStore.instance().putBoolean("app_version_updated", false);

    }

    @Override
    public void onLowMemory() {
        // Static, so code that reads PurpleRainApp.lowMemory sees the change at once.
        lowMemory = true;
        super.onLowMemory();
    }

    @Override
    public void onTerminate() {
        unregisterSessionReceiver(this, sessionExpiredReceiver);
        super.onTerminate();
    }

    /**
     * Sends a failure event only when the Facebook SDK reports that it is not initialised, and
     * otherwise does nothing. It locks on the Application instance.
     */
    public synchronized void InitTracker() {
        if (!FacebookSdk.isInitialized()) {
            TrackerHelper.sendEvent(this, "facebook", "initialize", "failed", 1L);
        }
    }

    /**
     * Get the screen size of the device
     *
     * @return double - the real screen size
     */
    public double getTabletScreenSize() {
        double screenInches = 0.0d;
        try {
            final Context context = getApplicationContext();
            final DisplayMetrics dm = context.getResources().getDisplayMetrics();

            // Get the width and height measurements of the screen.
            final float widthInches = dm.widthPixels / dm.xdpi;
            // For example, 1080x1920 pixels at 400 dpi on both axes give 2.7 by 4.8 inches and a
            // diagonal of about 5.51. This uses the app's display metrics, whereas
            // getRealScreenSize reads the physical display size.
            final float heightInches = dm.heightPixels / dm.ydpi;

            // calculate the actual diagonal screen size.
            screenInches = Math.sqrt(Math.pow(widthInches, 2)
                    + Math.pow(heightInches, 2));
        } catch (final Throwable t) {
            // The attempt to get the screen density has failed for some reason.
            // Just return 0.
        }
        return screenInches;
    }

    /**
     * Get the real screen size, using reflection on older API levels
     *
     * @return the size of the screen in inches
     */
    public double getRealScreenSize() {
        // The pixel counts come from the display itself, but the dpi comes from the app's
        // DisplayMetrics. The inch and diagonal maths match getTabletScreenSize.
        final WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        final Display display = wm.getDefaultDisplay();
        final Context context = getApplicationContext();
        final DisplayMetrics dm = context.getResources().getDisplayMetrics();
        // Filled with pixel counts by whichever branch below runs.
        float dpiWidth = 0;
        float dpiHeight = 0;

        // Get REAL screen size if possible
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            // include the system UI when getting pixel dimensions
            final DisplayMetrics realMetrics = new DisplayMetrics();
            display.getRealMetrics(realMetrics);
            dpiWidth = realMetrics.widthPixels;
            dpiHeight = realMetrics.heightPixels;
        } else {
            try {
                // get the actual screen measurements using reflection
                final Method mGetRawH = Display.class.getMethod("getRawHeight");
                final Method mGetRawW = Display.class.getMethod("getRawWidth");

                dpiWidth = (Integer) mGetRawW.invoke(display);
                dpiHeight = (Integer) mGetRawH.invoke(display);
            } catch (final Exception e) {
                // We tried to get the real screen size, but the Java reflection
                // failed. Default to the non-true-size screen size.
                dpiWidth = display.getWidth();
                dpiHeight = display.getHeight();
                AppLogger.error("Display Info", "Couldn't use reflection to get the real display metrics.");
            }
        }

        // get the actual screen size, dpi = dots per inch.
        final double widthInInches = dpiWidth / dm.xdpi;
        final double heightInInches = dpiHeight / dm.ydpi;

        // calculate the actual diagonal size
        return Math.sqrt(Math.pow(widthInInches, 2) + Math.pow(heightInInches, 2));
    }

    /**
     * The scale factor against a 160 dpi baseline, for example 2.0 on a 320 dpi screen.
     */
    public double getDeviceDensity() {
        return getApplicationContext().getResources().getDisplayMetrics().density;
    }

    /**
     * Attempt to detect if this is likely a Tablet device
     *
     * @return true or false is likely a tablet device
     */
    public boolean isPossibleTabletDevice() {
        boolean isTablet = false;
        try {
            // Devices without telephony are likely tablets
            final TelephonyManager manager = (TelephonyManager) getApplicationContext().getSystemService(Context.TELEPHONY_SERVICE);
            final int phoneType = manager.getPhoneType();

            // The checks run in order and stop at the first match. The screenLayout tests mask out
            // the size bits, so a LARGE or XLARGE size bucket counts even on a device that has
            // telephony.
            if (phoneType == TelephonyManager.PHONE_TYPE_NONE) {
                isTablet = true;
            }
            else if ((getApplicationContext().getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) ==
                    Configuration.SCREENLAYOUT_SIZE_XLARGE) {
                isTablet = true;
            } else if ((getApplicationContext().getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) ==
                    Configuration.SCREENLAYOUT_SIZE_LARGE) {
                isTablet = true;
            }
        } catch (final Throwable t) {
            // Any exception, such as one from a missing telephony service, reports that the device
            // is not a tablet.
            return false;
        }
        return isTablet;
    }

    /**
     * Does nothing until apiReady is true. For a logged-in user it resets the start screen's
     * account-info retry count before refreshing the account. Developer preferences are refreshed
     * only while upsell is disabled, and their callback sets live chat availability and then
     * broadcasts the account-info result. The promo overlay and premade book list requests run in
     * either case.
     */
    public static void invokeAPIsOnAppResume() {
        if (apiReady) {
            if (Account.hasLogin()) {
                BaseStartActivity.accountInfoRetryCount = 0;
                Account.update();
            }
            if (!UpsellManager2.upsellEnabled) {
                DeveloperPreferences.update(new IDeveloperPreferencesListener() {
                    @Override
                    public void dataReadyNow() {
                        // When the live chat switch is off, availability is set to false without
                        // any network call.
                        if (DeveloperPreferences.SWITCH_ENABLE_LIVE_CHAT) {
                            PhotoBookAPI.getsInstance().isLiveChatAvailable(RegionHelper.getString(R.string.live_chat_group_id), new PhotoBookAPI.APICallBack() {

                                @Override
                                public void onSuccess(JSONObject jo) {
                                    AppLogger.debug("livechat", " livechat availablibity result = " + jo);
                                    // A missing or false accept value counts as unavailable.
                                    if (WrendaCommonUtils.optBoolean(jo, "accept", false)) {
                                        PurpleRainApp.getLastInstance().setLivechatAvailable(true);
                                    } else {
                                        PurpleRainApp.getLastInstance().setLivechatAvailable(false);
                                    }
                                    // Redraws the options menu of the current activity so that
                                    // items depending on live chat can update. This is skipped
                                    // when no activity is known.
                                    Activity activity = FBYActivity.getLastPossibleActivity();
                                    if (activity != null)
                                        activity.invalidateOptionsMenu();
                                }

                                @Override
                                public void onFailed(JSONObject jo) {
                                    AppLogger.debug("livechat", " livechat availablibity result = " + jo);
                                    PurpleRainApp.getLastInstance().setLivechatAvailable(false);
                                    Activity activity = FBYActivity.getLastPossibleActivity();
                                    if (activity != null)
                                        activity.invalidateOptionsMenu();
                                }
                            });
                        } else {
                            PurpleRainApp.getLastInstance().setLivechatAvailable(false);
                        }
                        AppLogger.debug("PTLink", "DeveloperPreferences.update--->broadcastResultOfUpdateAccountInfo");
                        // Runs right after the live chat request is started, not from its
                        // callbacks, and always reports true.
                        Account.broadcastResultOfUpdateAccountInfo(true);
                    }
                });
            }
            deviceRegisterAndGetPromo();
            PremadeBooksHelper.getInstance().queryPremadeBooksList(null, true);
        }
    }

    public static void onUserLeaveHint() {

    }

    /**
     * The A/B experiment check, the API refresh and the open event all run only while inFront is
     * true. A failure in the open event is ignored.
     */
    public static void activityResumed() {

        if (inFront) {
            AorBTestHelper.sharedInstance().checkRunningExperiments();
            invokeAPIsOnAppResume();
            try {
                TrackerHelper.tuneMeasureEvent("open");
            } catch (Exception e) {

            }
        }
        AppLogger.debug("isInFront", "" + inFront);
    }

    public static void activityPaused() {
        AppLogger.debug("isInFront", "" + inFront);
    }

    /**
     * Each call creates a new Timer and task and stores them in the fields that
     * stopActivityTransitionTimer cancels. After 3000 ms the task sets inFront to true from the
     * timer's thread.
     */
    public void startActivityTransitionTimer() {
        try {
            this.transitionTimer = new Timer();
            this.transitionTask = new TimerTask() {
                @Override
                public void run() {
                    inFront = true;
                    AppLogger.error("isInFront", "" + inFront);
                }
            };

            this.transitionTimer.schedule(transitionTask,
                    this.transitionDelay);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Cancels any pending task and timer so that inFront is not set back to true later, then
     * clears inFront at once. Both fields are null-checked, so this works even if the timer was
     * never started.
     */
    public void stopActivityTransitionTimer() {
        try {
            if (this.transitionTask != null) {
                this.transitionTask.cancel();
            }

            if (this.transitionTimer != null) {
                this.transitionTimer.cancel();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        inFront = false;
        AppLogger.error("isInFront", "" + inFront);
    }

    /**
     * Assigned in initImageLoader and null until that method has run.
     */
    static DisplayImageOptions thumbnailDisplayOptions, displayOptions;

    /**
     * Passing true picks the thumbnail options, which skip the disk cache. Passing false picks the
     * full options, which also cache on disk.
     */
    public static DisplayImageOptions getThumbnailDisplayOptions(boolean thumbnail) {
        return thumbnail ? thumbnailDisplayOptions : displayOptions;
    }

    /**
     * Prefers the internal cache directory. Only when its path is null or empty does it fall back,
     * either to the external cache when the media is mounted or the storage is not removable, or
     * else to getCacheDir again.
     */
    public String getItemCachePath() {

        File cacheDir = this.getApplicationContext().getCacheDir();
        String cachePath = cacheDir != null ? cacheDir.getPath() : null;
        if (cachePath == null || cachePath.isEmpty()) {
            // Identify accessibility of external storage devices
            String state = Environment.getExternalStorageState();
            // Handle the case where external storage devices are not correctly mounted
            if (state.equalsIgnoreCase(Environment.MEDIA_MOUNTED) || !DeviceUtils.isExternalStorageRemovable()) {
                // Get the absolute path under which external memory devices can be owned by applications, and delete files after uninstallation
                cachePath = WrendaCommonUtils.getExternalCacheDir(getApplicationContext()).getPath();
            } else {
                cachePath = this.getApplicationContext().getCacheDir().getPath();
            }
        }
        return cachePath;
    }

    @SuppressLint("NewApi")
    public void initImageLoader(Context context) {
        ActivityManager actManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        int memClass = actManager.getMemoryClass();
        memClass /= 8;

        // The disk cache folder sits under the item cache path, in UniversalImageLoader/thumbnail.
        String cachePath = getItemCachePath() + "/UniversalImageLoader/thumbnail";
        File cacheDir = new File(cachePath);

        // Memory-cached images are limited to 240x240 and disk-cached ones to 480x480. Eight
        // normal-priority threads work through requests in LIFO order, so the newest request
        // starts first. The weak memory cache lets the VM reclaim bitmaps under pressure, and disk
        // files are named by an MD5 hash of the image URI with no size cap.
        ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(context)
                .memoryCacheExtraOptions(240, 240)
                .diskCacheExtraOptions(480, 480, null)
                .threadPoolSize(8)
                .threadPriority(Thread.NORM_PRIORITY)

                .memoryCache(new WeakMemoryCache())
                .diskCacheFileNameGenerator(new com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator())
                .tasksProcessingOrder(QueueProcessingType.LIFO)
                .diskCache(new UnlimitedDiskCache(cacheDir))
                .imageDownloader(new BaseImageDownloader(context))
                .imageDecoder(new BaseImageDecoder(false))
                .build();

        // Configures the shared ImageLoader singleton, which must happen before any display call.
        ImageLoader.getInstance().init(config);

        // The full options cache in memory and on disk and honour EXIF orientation. They
        // downsample by powers of two and decode as RGB_565, which uses two bytes per pixel and
        // has no alpha.
        displayOptions = new DisplayImageOptions.Builder()
                .showImageForEmptyUri(R.drawable.ic_empty)
                .showImageOnFail(R.drawable.ic_error)
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .considerExifParams(true)
                .imageScaleType(ImageScaleType.IN_SAMPLE_POWER_OF_2)
                .bitmapConfig(Bitmap.Config.RGB_565)
                .build();

        // These match displayOptions except that thumbnails are never written to disk.
        thumbnailDisplayOptions = new DisplayImageOptions.Builder()
                .showImageForEmptyUri(R.drawable.ic_empty)
                .showImageOnFail(R.drawable.ic_error)
                .cacheInMemory(true)
                .cacheOnDisk(false)
                .considerExifParams(true)
                .imageScaleType(ImageScaleType.IN_SAMPLE_POWER_OF_2)
                .bitmapConfig(Bitmap.Config.RGB_565)
                .build();

    }

    public void googleServiceLogout() {
        try {
            // Clears the stored wallet account name by writing null. Any exception from the store
            // is ignored.
            PreferenceStore.instance().putString("googlewallet_accountname", null);
        } catch (Exception e) {

        }
    }

    /**
     * Created when the Application is constructed, which happens on the main thread, so posts run
     * on the UI looper.
     */
    private Handler mainHandler = new Handler();

    /**
     * Queues rb on the main looper with no delay. An exception from post is only printed.
     */
    public void postInMainQuery(final Runnable rb) {
        try {
            if (mainHandler != null) {
                mainHandler.post(rb);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * A null runnable is ignored. The delay is in milliseconds.
     */
    public void postInMainQueryDelay(final Runnable rb, long delay) {
        if (mainHandler != null && rb != null) {
            mainHandler.postDelayed(rb, delay);
        }
    }

    /**
     * Starts the FP-background HandlerThread with priority value 1 on first use, and reuses it
     * afterwards. If setup throws, the handler stays null, and the post that follows throws into
     * the catch, which prints the error.
     */
    public void postInBackground(final Runnable rb) {
        if (mBackgroundHandler == null) {
            try {
                mBackgroundThread = new HandlerThread("FP-background", 1);
                mBackgroundThread.start();
                mBackgroundHandler = new Handler(mBackgroundThread.getLooper());
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        try {
            mBackgroundHandler.post(rb);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * A separate thread at THREAD_PRIORITY_FOREGROUND, created lazily, so that urgent work does
     * not wait behind tasks queued by postInBackground.
     */
    public void postInUrgentQuery(final Runnable rb) {
        if (mUrgentHandler == null) {
            try {
                mUrgentThread = new HandlerThread("FP-background_Urgent", android.os.Process.THREAD_PRIORITY_FOREGROUND);
                mUrgentThread.start();
                mUrgentHandler = new Handler(mUrgentThread.getLooper());
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        try {
            mUrgentHandler.post(rb);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Only starts the asynchronous promo overlay request. It runs on each resume through
     * invokeAPIsOnAppResume.
     */
    public static void deviceRegisterAndGetPromo() {
        PromoOverlayController.getInstance().requestPromoOverlayAsync();
    }

    /**
     * Sends the first-launch flag and the deep-link user source. On success it stores the ab_test
     * object, which is null when that key is absent. A failure leaves the stored A/B data
     * untouched.
     */
    public static void getABTest() {
        PhotoBookAPI.getsInstance().getAB(PromoOverlayController.getInstance().getIsAPPFirstLaunch(), DeepLinkController.sharedController().getUserSource(), new PhotoBookAPI.APICallBack() {
            @Override
            public void onSuccess(JSONObject jo) {
                FPABTest.setABTestJsonObject(jo.optJSONObject("ab_test"));
            }

            @Override
            public void onFailed(JSONObject jo) {
            }
        });
    }

    /**
     * Reads the debuggable manifest flag from the last instance. It returns false if no instance
     * exists yet or if the lookup throws.
     */
    public static boolean isDebug() {
        try {
            if (0 != (PurpleRainApp.getLastInstance().getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE)) {
                return true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * On a session-expired broadcast, logs the user out and clears the cart. It then opens
     * SigninActivity in a new task unless the current context already is that screen.
     */
    public static class SessionKeyExpiredReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Any other action is ignored.
            if (intent.getAction().equals(HttpHelper.kActionSessionKeyExpired)) {
                Account.logoutBySessionExpired();
                ShoppingCart.getInstance().ClearCartItems(ShoppingCart.ClearCartMode.Default);

                // Nothing to do if the sign-in page is already showing
                if (FBYActivity.getContext() != null && FBYActivity.getContext() instanceof SigninActivity) {
                    return;
                }
                Bundle bundle = new Bundle();
                // SelectPage 1, and DefaultEmail when the broadcast carried a non-empty email, are
                // passed to the sign-in screen. ForwardPage carries the working start activity's
                // class name.
                bundle.putInt("SelectPage", 1);
                String dEmail = intent.getStringExtra("email");
                if (dEmail != null && dEmail.length() > 0) {
                    bundle.putString("DefaultEmail", dEmail);
                }
                // Strips the package prefix from the class name, so "com.zalrolix.wrenda.a.B"
                // becomes "a.B".
                bundle.putString("ForwardPage", BaseStartActivity.getWorkingStartActivity().getName().replace("com.zalrolix.wrenda.", ""));
                Intent toSigninPage = new Intent(PurpleRainApp.getLastInstance(), SigninActivity.class);
                // FLAG_ACTIVITY_NEW_TASK is needed because the activity is started from the
                // Application context rather than from an Activity.
                toSigninPage.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                toSigninPage.putExtras(bundle);
                toSigninPage.addCategory(Intent.CATEGORY_DEFAULT);
                PurpleRainApp.getLastInstance().startActivity(toSigninPage);
            }
        }
    }

    /**
     * Registers through the in-process LocalBroadcastManager, so only session-expired intents sent
     * through it inside the app reach the receiver.
     */
    private static void registerSessionReceiver(Context context, SessionKeyExpiredReceiver receiver) {
        android.support.v4.content.LocalBroadcastManager.getInstance(context)
                .registerReceiver(receiver, new IntentFilter(HttpHelper.kActionSessionKeyExpired));
    }

    private static void unregisterSessionReceiver(Context context, SessionKeyExpiredReceiver receiver) {
        android.support.v4.content.LocalBroadcastManager.getInstance(context).unregisterReceiver(receiver);
    }

    /**
     * Each call builds a new SecurePreferences for the named file, keyed by DeviceUtils.getSecKey
     * for this device.
     */
    public SecurePreferences getSecureSharedPreferences(String sharedPreferenceName) {
        String paraKey = DeviceUtils.getSecKey(getLastInstance());
        return new SecurePreferences(this, sharedPreferenceName, paraKey, true);
    }

    /**
     * Returns the watcher that onCreate stored on the last instance. It is null before onCreate
     * has run.
     */
    public static com.squareup.leakcanary.RefWatcher getRefWatcher() {
        return getLastInstance().refWatcher;
    }

    public String getBrainTreeToken() {
        return this.brainTreeToken;
    }

    public void setBrainTreeToken(String brainTreeToken) {
        this.brainTreeToken = brainTreeToken;
    }

    //Status bar height
    private static float statusBarHeight;

    public static float getHeightStatusBar() {
        return statusBarHeight;
    }

    public static void setHeightStatusBar(float heightStatusBar) {
        statusBarHeight = heightStatusBar;
    }

    /**
     * Written from the live chat callbacks and the switch-off branch in invokeAPIsOnAppResume.
     */
    public void setLivechatAvailable(boolean isAvailable) {
        this.livechatAvailable = isAvailable;
    }

    /**
     * Returns the path of the CartItems file in app-private storage. Only if that path is null or
     * empty does it fall back to a cache directory, chosen the same way as in getItemCachePath but
     * checking removability through WrendaCommonUtils.
     */
    public String getItemFilePath() {

        File cartItemsFile = this.getApplicationContext().getFileStreamPath("CartItems");
        String cachePath = cartItemsFile != null ? cartItemsFile.getPath() : null;
        if (cachePath == null || cachePath.isEmpty()) {
            // Identify accessibility of external storage devices
            String state = Environment.getExternalStorageState();
            // Handle the case where external storage devices are not correctly mounted
            if (state.equalsIgnoreCase(Environment.MEDIA_MOUNTED) || !WrendaCommonUtils.isExternalStorageRemovable()) {
                // Get the absolute path under which external memory devices can be owned by applications, and delete files after uninstallation
                cachePath = WrendaCommonUtils.getExternalCacheDir(getApplicationContext()).getPath();
            } else {
                cachePath = this.getApplicationContext().getCacheDir().getPath();
            }
        }
        return cachePath;
    }

    /**
     * Filled in onCreate from app_version_code. A value of -1 means no version had been stored,
     * which marks a first launch.
     */
    private int savedVersionCode = -1;

    public int getSavedVersionCode() {
        return savedVersionCode;
    }
}
