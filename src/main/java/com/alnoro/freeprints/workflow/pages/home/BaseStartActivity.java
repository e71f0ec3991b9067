/*
 * Base launch screen: on creation it counts launches, imports a login saved by another matched
 * package, registers for push and resolves deep links from three sources before showing home.
 * Startup is gated by flags shared by every instance. checkAutoLogin sets PurpleRainApp.apiReady
 * on each of its paths, and requestPO only posts the promo request once apiReady is true: at once
 * if deep-link handling has finished, or after four seconds if not. The welcome runnable and the
 * started and resumed flags decide whether the return to home happens at once or waits for
 * onResume through pendingHomeReturn. Subclasses override needWelcome to show a welcome screen
 * first.
 */
package com.alnoro.freeprints.workflow.pages.home;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.facebook.applinks.AppLinkData;
import com.zalrolix.fpin.R;
import com.zalrolix.wrenda.CountryManager;
import com.zalrolix.wrenda.DeepLinkController;
import com.zalrolix.wrenda.FBYActivity;
import com.zalrolix.wrenda.FBYDrawerBaseActivity;
import com.zalrolix.wrenda.LocalImageManager;
import com.zalrolix.wrenda.PurpleRainApp;
import com.zalrolix.wrenda.RegionHelper;
import com.zalrolix.wrenda.config.AppFlavor;
import com.zalrolix.wrenda.helper.AorBTestHelper;
import com.zalrolix.wrenda.helper.HttpHelper;
import com.zalrolix.wrenda.helper.PremadeBooksHelper;
import com.zalrolix.wrenda.helper.PushNotificationHelper;
import com.zalrolix.wrenda.helper.TrackerHelper;
import com.zalrolix.wrenda.gcm.GcmController;
import com.zalrolix.wrenda.info.Account;
import com.zalrolix.wrenda.info.ClientVersionManager;
import com.zalrolix.wrenda.info.DeveloperPreferences;
import com.zalrolix.wrenda.info.Preference;
import com.zalrolix.wrenda.mode.PBCart;
import com.zalrolix.wrenda.mode.LayoutTemplateManager;
import com.zalrolix.wrenda.tools.AppLogger;
import com.zalrolix.wrenda.tools.InstallIdUtils;
import com.zalrolix.wrenda.tools.PhotobookLogger;
import com.zalrolix.wrenda.tools.PreferenceStore;
import com.zalrolix.wrenda.tools.WrendaCommonUtils;
import com.zalrolix.wrenda.utilities.networking.FacebookAppUserIdManager;
import com.zalrolix.wrenda.utilities.networking.PromoOverlayController;
import com.zalrolix.wrenda.workflow.pages.account.AccountSettingsFragment;
import com.zalrolix.wrenda.workflow.pages.home.HomeFragment;
import com.zalrolix.wrenda.workflow.pages.home.LaunchFragment;
import com.zalrolix.wrenda.workflow.pages.home.StartActivity;
import com.zalrolix.wrenda.workflow.pages.selectphoto.facebook.FacebookGalleryProvider;
import com.zalrolix.wrenda.workflow.pages.selectphoto.instagram.InstagramGalleryProvider;
import com.alnoro.wrenda.commonlibrary.config.PackageMatcher;
import com.alnoro.wrenda.commonlibrary.config.UserInfoLoader;

import org.json.JSONObject;

import io.branch.referral.Branch;
import io.branch.referral.BranchError;

public abstract class BaseStartActivity extends FBYDrawerBaseActivity{


    /**
     * These flags are static, so a home or settings return requested while no instance is started
     * lasts until the next onResume of any BaseStartActivity, which acts on both flags and clears
     * them.
     */
    public static boolean pendingHomeReturn = false;
    public static boolean pendingSettingsReturn = false;
    /**
     * deepLinkReady stays false while a Branch session is starting, and requestPO waits up to four
     * seconds for it. deepLinkOwner is the instance that last opened an inbound-intent deep link.
     */
    public static boolean deepLinkReady = false;
    public static Object deepLinkOwner = null;
    public static boolean welcomeShown = false;

    protected Handler handler = new Handler();
    /**
     * started is true from onStart until onPause or onStop, and resumed from the end of onResume
     * until onPause. welcomeRunnable and the Branch callback read them to choose between acting
     * now and deferring.
     */
    protected boolean started = false;
    protected boolean resumed = false;
    protected boolean launchPending = false;
    protected boolean deepLinkActive = false;

    protected LaunchFragment launchFragment;
    private ProgressDialog progressDialog2;

    private final Runnable welcomeRunnable = new Runnable()
    {
        // Once done is set, later runs do nothing, so reposts from launchReceiver have no effect.
        private boolean done = false;

        @Override
        public void run()
        {
            if(!done) {
                // When a welcome screen is needed, it is started for result first, and the
                // toolbar, welcome refresh and home return follow 500 ms later. Otherwise the home
                // views are tracked and the same steps run at once.
                if (needWelcome()) {
                    welcomeShown = true;
                    Intent intent = new Intent(BaseStartActivity.this, WelcomeViewController.class);
                    Bundle bundle = new Bundle();
                    bundle.putBoolean("displaywelcome", false);
                    intent.putExtras(bundle);
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    startActivityForResult(intent, 101);

                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {

                            getmToolbar().setVisibility(View.VISIBLE);
                            if (getHomeViewFragment() != null) {
                                getHomeViewFragment().refreshWelcomeABC();

                            }

                            // Outside the started window the return is not performed here; it is
                            // recorded in pendingHomeReturn and carried out by the next onResume.
                            if (started) {
                                backToHome();
                            } else {
                                pendingHomeReturn = true;
                            }
                            done = true;
                        }
                    }, 500);
                } else {
                    TrackerHelper.sendView(BaseStartActivity.this, "sc_home");
                    TrackerHelper.sendView(BaseStartActivity.this, "and_home");
                    TrackerHelper.sendView(BaseStartActivity.this, "com_home");
                    getmToolbar().setVisibility(View.VISIBLE);
                    if (getHomeViewFragment() != null) {
                        getHomeViewFragment().refreshWelcomeABC();

                    }

                    if (started) {
                        backToHome();
                    } else {
                        pendingHomeReturn = true;
                    }
                    done = true;
                }
            }
        }

    };

    private final BroadcastReceiver launchReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {

            // Removing before posting leaves at most one pending copy of welcomeRunnable queued
            // from this receiver.
            handler.removeCallbacks(welcomeRunnable);
            handler.post(welcomeRunnable);
        }
    };

    private final Runnable promoRunnable = new Runnable() {

        @Override
        public void run()
        {
            // This runs either right away or after requestPO's four-second delay. Setting
            // deepLinkReady here means a Branch session that never finished no longer delays later
            // requestPO calls.
            deepLinkReady = true;
            PurpleRainApp.deviceRegisterAndGetPromo();
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        // The cart GUID is refreshed only in the IN region, and only when the saved version code
        // is 9716 or lower.
        if(PurpleRainApp.getLastInstance().getSavedVersionCode() <= 9716 && RegionHelper.isIN())
        {
            PBCart.getInstance().refreshCartGUID();
            AppLogger.debug("test" , "version code " +  PurpleRainApp.getLastInstance().getSavedVersionCode());
        }

        WrendaCommonUtils.sendCPUInfos();


        // A launcher tap on an app whose task already exists can create this activity on top of
        // that task. Finishing returns the user to the task as it was, and the early return skips
        // all startup work below.
        if (!isTaskRoot()
                && getIntent().hasCategory("android.intent.category.LAUNCHER")
                && "android.intent.action.MAIN".equals(getIntent().getAction())) {
            finish();
            return;
        }

        PremadeBooksHelper.getInstance().loadCachedPremadeBooks();

        GcmController.sharedController().Load();
        LocalImageManager.getInstance().scanUpdateLocalPhotoItems();
        // This runs before checkAutoLogin, so deepLinkReady is already false when login reaches
        // requestPO.
        handleDeepLink(getIntent());//handleDeepLink will call requestPO()

        if (PurpleRainApp.isDebug()) {
            TrackerHelper.tuneSetDebugMode(true);
        }

        AorBTestHelper.sharedInstance().setUserAttributes();

        setTransparentStatusBar();
        // checkAutoLogin sets PurpleRainApp.apiReady on every path, either at once or from the
        // login callbacks, and that flag is what lets requestPO proceed.
        checkAutoLogin();
        fetchCountryFromServer();
        initLaunchView();

        registerPushNotifications();
        processNotification(getIntent());

        if(!FacebookAppUserIdManager.shareInstance().hasGotAppUserID()){
            FacebookAppUserIdManager.shareInstance().checkFacebookAppUserID();
        }

        // Low storage only shows an informational dialog; startup continues either way.
        if( WrendaCommonUtils.isStorageLow(this)) {
            new android.support.v7.app.AlertDialog.Builder(this)
                    .setMessage(R.string.TXT_STORAGE_NOT_ENOUGH)
                    .setPositiveButton(R.string.TXT_OK, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    })
                    .create().show();
        }
        FacebookGalleryProvider.registerTokenForFacebook();
        InstagramGalleryProvider.registerTokenForInstagram();


    }

    @Override
    protected void onStart() {

        super.onStart();
        started = true;
        PurpleRainApp.getABTest();
    }

    @Override
    protected void onResume() {
        super.onResume();
        {
            // The debug menu password is fetched through HttpHelper on a background thread so the
            // main thread does not wait. Once the static field holds a value, later resumes skip
            // the fetch.
            if (TextUtils.isEmpty(DeveloperPreferences.passwordDebug)) {
                new Thread() {
                    public void run() {
                        loadDebugPassword();
                    }
                }.start();
            }
            // This performs a home return deferred by welcomeRunnable. pendingSettingsReturn
            // selects the settings variant, and both flags are cleared so the return happens once.
            if (pendingHomeReturn) {
                if (pendingSettingsReturn)
                    backToHomeFromSettings();
                else
                    backToHome();
                pendingHomeReturn = false;
                pendingSettingsReturn = false;
            }

            invalidateOptionsMenu();


            // cartLoaded is reset after the dialog runs, so the rating prompt is considered once
            // each time the flag is set to true.
            if (PurpleRainApp.cartLoaded) {
                // Check if need to show rating dialog
                com.feedback.rating.RatingDialog Rdialog = new com.feedback.rating.RatingDialog(this);
                Rdialog.setPromptMinimums(2, DeveloperPreferences.showRatingDays(), 0, 0);
                Rdialog.setDialogMessage(RegionHelper.getString(R.string.DLG_TEXT_GOOD_FEEDBACK));
                Rdialog.setDialogTitle(RegionHelper.getString(R.string.DLG_TITLE_RATE_ASK));
                Rdialog.setPositiveBtn(RegionHelper.getString(R.string.BTN_RATE));
                Rdialog.setNegativeBtn(RegionHelper.getString(R.string.BTN_NO_THANKS));
                Rdialog.setNeutralBtn(RegionHelper.getString(R.string.BTN_LATER));
                Rdialog.setAdditionalListener(new com.feedback.rating.RatingDialog.AdditionalListener() {

                    public void handlePositive() {
                    }

                    public void handleNegative() {
                    }

                    public void handleNeutral() {
                    }

                    // Of all the answers, only positive feedback has an action: it opens the
                    // feedback page in the drawer.
                    public void handleFeedBackPositive() {

                        if (drawerMenu != null) {

                            drawerMenu.showFeedBackFragment();

                        }
                    }

                    public void handleFeedBackNegative() {
                    }

                });
                Rdialog.run();
                PurpleRainApp.cartLoaded = false;
            }

            if(drawerMenu != null){

                drawerMenu.refreshDrawer();
            }

            if (deepLinkActive) {
                AppLogger.debug("deeplink", toString());

            } else {
                AppLogger.debug("deeplink", toString());
            }

            // An instance that opened an inbound deep link but is no longer the owner clears the
            // owner and finishes itself.
            if (deepLinkActive && null != deepLinkOwner && !deepLinkOwner.equals(this)) {
                AppLogger.debug("deeplink", "finish--->" + toString());
                deepLinkOwner = null;
                finish();
            }

            if (!ClientVersionManager.meetMinimumVersion(this)) {
                ClientVersionManager.showUpdateDialog(this);
            }

            // The Branch callback reads this flag to decide whether to show the promo overlay.
            resumed = true;
        }
    }

    private static void loadDebugPassword() {
        DeveloperPreferences.passwordDebug = HttpHelper.getDebugMenuPW(Preference.S3_FOLDER_URL);
    }

    @Override
    protected void onPause() {

        super.onPause();
        // With both flags cleared, a home return requested while paused is deferred through
        // pendingHomeReturn.
        this.resumed = false;
        this.started = false;
    }

    @Override
    protected void onStop() {

        super.onStop();
        this.started = false;
    }

    @Override
    protected void onDestroy() {

        super.onDestroy();
    }

    protected void initLaunchView() {

        getmToolbar().setVisibility(View.VISIBLE);
        // Posting instead of calling directly means welcomeRunnable executes only after the
        // current lifecycle callback returns.
        handler.post(welcomeRunnable);
    }

    // go to feedback page
    public void showFeedBackFragment() {

        if (drawerMenu != null) {
            drawerMenu.showFeedBackFragment();
        }
    }

    @Override
    public void backToHome() {

        // The launch fragment is dropped and the cart flag is set even when home is already
        // current and no navigation follows.
        launchFragment = null;
        HomeFragment.showCart = true;
        if(drawerMenu.isCurrentHome()){
            return;
        }

        drawerMenu.backToHomeFragment();
    }

    @Override
    public void backToHomeFromSettings() {

        launchFragment = null;
        HomeFragment.showCart = true;
        try {
            // This only acts while pendingSettingsReturn is set. onResume calls it before clearing
            // that flag, so from there the home fragment is replaced unless replaceFragment
            // throws.
            if (pendingSettingsReturn) {
                drawerMenu.replaceFragment(new HomeFragment());
                pendingSettingsReturn = false;
            }
        }catch (Exception e){
            PhotobookLogger.error(e.toString());
        }


    }

    public void showProgressDialog() {

        try {
            // One dialog is created lazily and reused. A call while it is showing does nothing,
            // and any exception while building or showing it is ignored.
            if (progressDialog2 == null) {
                progressDialog2 = new ProgressDialog(this);
            }
            if (progressDialog2.isShowing()) return;
            progressDialog2.setTitle(R.string.TXT_LOADING);
            progressDialog2.setMessage(RegionHelper.getString(R.string.TXT_GETTING_HISTORY_MSG));
            progressDialog2.setCancelable(false);
            progressDialog2.show();
        } catch (Exception e) {

        }
    }

    public void dismissProgressDlg() {

        try {
            // This does nothing when no dialog has been created yet.
            if (progressDialog2 != null) {
                progressDialog2.dismiss();
            }
        } catch (Exception ee) {

            ee.printStackTrace();
        }
    }

    @Override
    protected void release() {

    }

    private void setTransparentStatusBar() {

        // Despite the method's name, this counts launches. A stored count of 0 is treated as a
        // fresh install: it sends the install event, clears the image disk cache and stores the
        // version code. Any other count sends an update event. Example: the first launch reads 0
        // and writes 1; the second reads 1, reports an update and writes 2.
        int appStartTime = PreferenceStore.instance().getInt("App_Launch_Time", 0);
        if (appStartTime == 0) {
            TrackerHelper.tuneMeasureEvent("install");
            ImageLoader.getInstance().clearDiskCache();
            PreferenceStore.instance().putInt("version_code",
                    ClientVersionManager.getVersionCode(this));
            TrackerHelper.doGADimensionByAppLaunch(true);
        } else {
            TrackerHelper.tuneMeasureEvent("update");
            TrackerHelper.doGADimensionByAppLaunch(false);
        }
        PreferenceStore.instance().putInt("App_Launch_Time", appStartTime + 1);
    }

    protected void handleDeepLink(Intent intent) {

        // deepLinkReady is cleared before any source is checked, so requestPO waits for the Branch
        // session. It becomes true when the Branch callback ends, or at once if Branch is disabled
        // in developer preferences.
        deepLinkReady = false;
        if (!DeveloperPreferences.isClientBranchDisable()) {
            Branch branch = Branch.getInstance(getApplicationContext());

            branch.initSession(new Branch.BranchReferralInitListener() {
                @Override
                public void onInitFinished(JSONObject referringParams, BranchError error) {

                    if (error == null) {
                        // optString returns an empty string when kDeepLinkUrl is absent, so
                        // referral data without a link opens nothing. Clearing deepLinkActive and
                        // deepLinkOwner keeps a Branch link from making onResume finish this
                        // instance.
                        String deeplinkURL = referringParams.optString("kDeepLinkUrl");
                        if (!TextUtils.isEmpty(deeplinkURL)) {

                            String aUrl = DeepLinkController.sharedController().handleOpenIntentString(deeplinkURL, referringParams);
                            deepLinkActive = false;
                            deepLinkOwner = null;
                            // handle deep link
                            DeepLinkController dl = DeepLinkController.sharedController();
                            openDeepLink(dl, aUrl);
                        }
                    } else {
                        AppLogger.info("MyApp", error.getMessage());
                    }
                    // This is reached on both success and error, so deepLinkReady ends true and
                    // requestPO runs again once the session settles. requestPO still returns early
                    // if login has not yet made the API ready.
                    deepLinkReady = true;
                    if (resumed) {
                        PromoOverlayController.getInstance().showPromoOverlayDialog(BaseStartActivity.this);
                    }
                    requestPO();
                }
            }, getIntent().getData(), this);
        } else {
            deepLinkReady = true;
        }

        // A deferred app link opens only when isActiveDeepLinkEqualTo confirms the fetched URL,
        // and a promo overlay is shown after it opens.
        AppLinkData.fetchDeferredAppLinkData(this,
                new AppLinkData.CompletionHandler() {
                    @Override
                    public void onDeferredAppLinkDataFetched(AppLinkData appLinkData) {

                        if (appLinkData != null) {
                            String url = appLinkData.getTargetUri().toString();
                            if (!TextUtils.isEmpty(url)) {
                                DeepLinkController.sharedController().handleOpenIntentString(url, DeepLinkController.DeepLinkSource.FACEBOOK);
                                deepLinkActive = false;
                                deepLinkOwner = null;
                                // handle deep link
                                DeepLinkController dl = DeepLinkController.sharedController();
                                if (dl.isActiveDeepLinkEqualTo(url)) {
                                    openDeepLink(dl, url);
                                    try {
                                        PromoOverlayController.getInstance().showPromoOverlayDialog(BaseStartActivity.this, false);
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                            }
                        }
                    }
                });
        {
            // The inbound intent is checked for an app-link target first and then for plain data.
            // Either path goes through processDeeplink, which makes this instance the deep-link
            // owner.
            Uri targetUri = bolts.AppLinks.getTargetUrlFromInboundIntent(this, intent);
            if (targetUri != null) {
                String url = targetUri.toString();
                if (!TextUtils.isEmpty(url)) {
                    DeepLinkController.sharedController().handleOpenIntentString(url, DeepLinkController.DeepLinkSource.FACEBOOK);
                    processDeeplink(url);
                }
            }else {
                String dataString = intent.getDataString();
                if (!TextUtils.isEmpty(dataString)) {
                    DeepLinkController dl3 = DeepLinkController.sharedController();
                    dl3.handleOpenIntent(intent);
                    processDeeplink(dataString);
                }
            }
        }
    }

    public void processDeeplink(String url) {

        // Ownership is taken even when the URL is not the active deep link and nothing opens.
        deepLinkActive = true;
        deepLinkOwner = this;
        DeepLinkController dl = DeepLinkController.sharedController();
        if (dl.isActiveDeepLinkEqualTo(url)) {
            openDeepLink(dl, url);
        }
    }


    public void requestPO() {

        // Both login and the Branch callback call this, and only calls made after apiReady is true
        // post promoRunnable. Example: if login finishes while Branch is still starting, the post
        // is delayed by 4000 ms; if Branch has already finished, the post happens immediately.
        if (!PurpleRainApp.apiReady) {
            return;
        }

        if (deepLinkReady) {
            handler.post(promoRunnable);
        } else {
            handler.postDelayed(promoRunnable, 4000);

        }

    }

    void openDeepLink(DeepLinkController dl, String url) {

        dl.processDeepLinkJump(this, url);
    }

    private void checkAutoLogin() {

        String installedId = null;
        String sessionKey, country = null, language = null;
        String type = "fp";
        // autoLoginDone is marked before any data is read, so the import is attempted once even if
        // it fails.
        if (PurpleRainApp.getLastInstance().needAutoLogin()) {
            AppLogger.debug("StartActivity", "checkAutoLogin");
            PurpleRainApp.getLastInstance().autoLoginDone();
            PackageMatcher fpPackage = PackageMatcher.getMatchedFPPackage(CountryManager.sharedManager(), PurpleRainApp.getLastInstance());
            PackageMatcher ptPackage = PackageMatcher.getMatchedPTPackage(PurpleRainApp.getLastInstance());

            // Login data is read from the matched fp package first, including country and
            // language. The pt package is tried only when the fp session key or installed id is
            // empty, and it supplies only those two values.
            if (fpPackage.context != null) {

                // get login info from fp first
                UserInfoLoader userInfoLoader = new UserInfoLoader(fpPackage).invoke(PurpleRainApp.getLastInstance());
                installedId = userInfoLoader.getInstalledId();
                sessionKey = userInfoLoader.getSessionkey();
                country = userInfoLoader.getCountry();
                language = userInfoLoader.getLanguage();
            } else {
                sessionKey = null;
            }

            if (!TextUtils.isEmpty(sessionKey) && !TextUtils.isEmpty(installedId)) {
                type = "fp";
            } else {
                // get login info from pt again
                if (ptPackage.context != null) {
                    UserInfoLoader userInfoLoader = new UserInfoLoader(ptPackage).invoke(PurpleRainApp.getLastInstance());
                    installedId = userInfoLoader.getInstalledId();
                    sessionKey = userInfoLoader.getSessionkey();
                }
                // type becomes pt whenever the fp data was incomplete, even if no pt package
                // matched.
                type = "pt";
            }

            if (!TextUtils.isEmpty(installedId)) {
                InstallIdUtils.writeInstalledId(installedId, true);
            }

            // Either value alone is enough to force a locale update; the other may be null or
            // empty.
            if (!TextUtils.isEmpty(country) || !TextUtils.isEmpty(language)) {
                CountryManager.sharedManager().forceUpdateCountryLocaleByName(country, language);
            }

            // Without a session key there is nothing to log in with, so the API is marked ready at
            // once.
            if (TextUtils.isEmpty(sessionKey)) {
                AppLogger.error("StartActivity", "checkAutoLogin--->sessionkey == null!");
                PurpleRainApp.apiReady = true;
                requestPO();
                LayoutTemplateManager.getInstance().updateFromServer();
                return;
            }

            final String finalSessionKey = sessionKey;
            final String finalType = type;
            // Login runs on its own thread at maximum priority. Both callbacks set apiReady,
            // request promos and update layout templates. Success also refreshes the drawer's
            // account info and badge and fetches the A/B test.
            Thread t = new Thread(new Runnable() {
                @Override
                public void run() {
                    AppLogger.debug("StartActivity", "checkAutoLogin--->sessionkey found");
                    Account.tryAutoLogin(finalType, finalSessionKey, new Account.AccountAPICallback() {
                        @Override
                        public void onSuccess(JSONObject json) {
                            PurpleRainApp.apiReady = true;
                            if (drawerMenu != null) {
                                drawerMenu.setAccountInfoVisibility(Account.hasLogin());
                                drawerMenu.getHomeFragment().queryBadgeOfMybooks();
                            }
                            requestPO();
                            PurpleRainApp.getABTest();
                            LayoutTemplateManager.getInstance().updateFromServer();
                        }

                        @Override
                        public void onFailed(JSONObject data) {
                            PurpleRainApp.apiReady = true;
                            requestPO();
                            LayoutTemplateManager.getInstance().updateFromServer();
                        }
                    });
                }
            });
            t.setPriority(Thread.MAX_PRIORITY);
            t.start();
        } else {
            PurpleRainApp.apiReady = true;
            requestPO();
            LayoutTemplateManager.getInstance().updateFromServer();
        }
    }

    private void registerPushNotifications() {

        try {
            // The app flavor decides which of two push registrations runs; any exception is logged
            // and startup continues.
            if(AppFlavor.ISAMAZON())
            {
                PushNotificationHelper.startRegistryPNSForAmazon(PurpleRainApp.getLastInstance().getApplicationContext());
            }
            else{
                PushNotificationHelper.startRegistryFCM(PurpleRainApp.getLastInstance().getApplicationContext());
            }

        } catch (Exception e) {
            AppLogger.error("StartActivity", "registerPushNotifications--->" + e.toString());
        }
    }
    protected void processNotification(Intent intent)
    {
        if(intent != null)
        {
            // The push message id is stored only when present, so an intent without one leaves an
            // earlier stored id in place.
            String pushType = intent.getStringExtra("msgid_from_notification");
            //only save it if push type id is in the intent
            if(!TextUtils.isEmpty(pushType))
            {
                PreferenceStore.instance().putString("msgid_from_notification", pushType);
            }
        }



    }
    public boolean isAtAccountSetting(){
        if(drawerMenu != null && drawerMenu.getCurFragment()!= null && drawerMenu.getCurFragment() instanceof AccountSettingsFragment){
            return  true;
        }
        return false;
    }

    public void jumpToAccountSettings() {

        if (isAtAccountSetting()) {
            return;
        }
        // Retries every 500 ms, with no limit, until a BaseStartActivity is the last possible
        // activity and no return to home (pendingHomeReturn) is pending.
        if (!(FBYActivity.getLastPossibleActivity() instanceof BaseStartActivity) || PAStartActivity.pendingHomeReturn) {
            // new Handler() binds to the calling thread's looper, so retries stay on whichever
            // thread first called this.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {

                    jumpToAccountSettings();
                }
            }, 500);
        } else {

            if(drawerMenu != null){

                drawerMenu.showChangePasswordFragment();
            }
            setTitle(RegionHelper.getString(R.string.account_settings));

        }

    }


    public static Class<? extends BaseStartActivity> getWorkingStartActivity() {
        // The start activity is chosen by region: PAStartActivity for IN, StartActivity otherwise.
        if (RegionHelper.isIN()) {
            return com.alnoro.freeprints.workflow.pages.home.PAStartActivity.class;
        }
        return StartActivity.class;
    }


    public void resetLaunchFragment() {

        launchFragment = null;
    }


    private void fetchCountryFromServer()
    {
        // get country from server asynchronously
        CountryManager.sharedManager().asyncGetCountryFromServer();
    }
    /**
     * The base class never shows the welcome activity. An override that returns true makes
     * welcomeRunnable start it before returning home.
     */
    protected  boolean needWelcome(){
        return false;
    };
}
