/*
 * Runs the portrait home screen and decides, at creation, what to do about an earlier checkout.
 * When online, it either asks the server whether the last checked-out cart became an order, or,
 * for a logged-in user, reconciles cached orders; otherwise it may offer a saved-order dialog. The
 * server check and startShoppingCart share checkingOrder, pendingShoppingCart and
 * checkOrderResult. A cart request made while the check is in flight is deferred and replayed when
 * the answer arrives. checkAutoLogin consumes that answer once, and goToCheckout routes to address
 * entry, address review or the empty-cart screen.
 */
package com.alnoro.freeprints.workflow.pages.home;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;

import com.alnoro.freeprints.BaseCart;
import com.alnoro.freeprints.CartManager;
import com.alnoro.freeprints.ShoppingCart;
import com.alnoro.freeprints.utilities.networking.FreePrintsApi;
import com.alnoro.freeprints.workflow.pages.shoppingcart.EmptyShoppingCartActivity;
import com.alnoro.wrenda.commonlibrary.tools.DeviceUtils;
import com.zalrolix.fpin.R;
import com.zalrolix.wrenda.NavigationUtils;
import com.zalrolix.wrenda.RegionHelper;
import com.zalrolix.wrenda.helper.HttpHelper;
import com.zalrolix.wrenda.helper.TrackerHelper;
import com.zalrolix.wrenda.info.Account;
import com.zalrolix.wrenda.info.PAProductManager;
import com.zalrolix.wrenda.info.Preference;
import com.zalrolix.wrenda.tools.MarketCollectTracker;
import com.zalrolix.wrenda.tools.PhotobookLogger;
import com.zalrolix.wrenda.tools.PromoOverlayDialog;
import com.zalrolix.wrenda.tools.PreferenceStore;
import com.zalrolix.wrenda.utilities.networking.LogDispatcher;
import com.zalrolix.wrenda.workflow.pages.account.OrderSummaryActivity;
import com.zalrolix.wrenda.workflow.pages.addressbook.EditAddressActivity;
import com.zalrolix.wrenda.workflow.pages.addressbook.ReviewAddressActivity;
import com.zalrolix.wrenda.workflow.pages.payment.sub.ProductCheckoutManager;
import com.zalrolix.wrenda.workflow.pages.shoppingcart.CartSummary;
import com.zalrolix.wrenda.workflow.pages.upsell.UpsellManager2;

import java.util.LinkedList;

import org.json.JSONObject;

public class PAStartActivity extends BaseStartActivity {

    /**
     * Server answer from checkOrder, stored in onSuccess and consumed by checkAutoLogin, which
     * nulls it after a normal pass, so a second call returns false at once.
     */
    public JSONObject checkOrderResult;
    /**
     * True from the moment checkOrderFromServer sends its request until onSuccess or onFailed
     * runs; while it is true, startShoppingCart defers instead of navigating.
     */
    public boolean checkingOrder = false;
    /**
     * Set by startShoppingCart when called during the order check; onSuccess then replays
     * startShoppingCart instead of calling checkAutoLogin, and finally blocks in both places reset
     * it.
     */
    public boolean pendingShoppingCart = false;
    private PADrawerMenuScrollView drawerMenu2;
    private ProgressDialog waitDialog;
    /**
     * Becomes true only for JUMP_TO_PAGE 2 in onNewIntent; it is reset on every new intent and in
     * onStop, and read through isJumpToSelectPhoto.
     */
    private boolean jumpToSelectPhoto = false;
    /**
     * Once created, this is never reset here, so registerPushNotifications shows the saved-order
     * dialog at most once per activity instance.
     */
    private SavedOrderDialogFragment promoDialog = null;

    private PromoOverlayDialog overlayDialog;
    private ImageView whatsFreeImage;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        super.onCreate(savedInstanceState);

        // needWelcome reads "welcome_done" with a default of false, so on a fresh install
        // welcomeShown starts true.
        welcomeShown = needWelcome();

        whatsFreeImage = (ImageView) findViewById(R.id.iv_whats_free);
        // findViewById returns null when the layout lacks this id; the check lets the screen work
        // without the image.
        if (whatsFreeImage != null) {
            whatsFreeImage.setVisibility(View.VISIBLE);
            whatsFreeImage.setOnClickListener(this::onWhatsFreeClicked);
        }

        // Runs the order check and cart reconciliation at each creation, after the layout and
        // image are set up.
        fetchCountryFromServer();
    }

    private void onWhatsFreeClicked(View v) {
        setTransparentStatusBar();
    }

    /**
     * Despite its name, this builds and shows a cancelable promo overlay whose page URL comes from
     * Preference.urlForStaticPage; each click creates a new dialog and replaces the stored
     * reference.
     */
    private void setTransparentStatusBar() {
        overlayDialog = new PromoOverlayDialog(this) {
            @Override
            protected String getUrl() {
                return Preference.urlForStaticPage("overlay_info_new.php");
            }
        };
        overlayDialog.setCancelable(true);
        overlayDialog.show();
    }

    @Override
    protected boolean needWelcome() {
        return !PreferenceStore.instance().getBoolean("welcome_done", false);
    }

    /**
     * Returns true only when checkOrderResult has both "result" and "duplicateOrder" true; the
     * cart is then cleared with reason DUPLICATED. If orderID is non-empty, the order summary
     * opens. Example: {"result":true,"duplicateOrder":false} returns false, clears the stored
     * result and the checkout-clicked flag, and lets startShoppingCart proceed to goToCheckout.
     */
    private boolean checkAutoLogin() {
        LogDispatcher.getInstance().addLog("processDuplicateOrder-called", "processDuplicateOrder-called", LogDispatcher.LogType.BOTH);
        boolean duplicate_process = false;

        try {
            try {
                // With no stored answer this returns false, but the finally block still resets
                // both flags.
                if (checkOrderResult == null) return false;

                LogDispatcher.getInstance().addLog("processDuplicateOrder-result", String.valueOf(checkOrderResult.optBoolean("result", false)), LogDispatcher.LogType.BOTH);

                if (checkOrderResult.optBoolean("result", false)) {
                    LogDispatcher.getInstance().addLog("processDuplicateOrder-duplicateOrder", String.valueOf(checkOrderResult.optBoolean("duplicateOrder", false)), LogDispatcher.LogType.BOTH);

                    if (checkOrderResult.optBoolean("duplicateOrder", false)) {
                        LogDispatcher.getInstance().addLog("checkOrder-process", "duplicate-true", LogDispatcher.LogType.BOTH);
                        MarketCollectTracker.getInstance().saveCartChangedParams(CartManager.getInstance().getGuid(), MarketCollectTracker.CartChangeReason.REASON_DUPLICATED);
                        ShoppingCart.getInstance().ClearCartItems(ShoppingCart.ClearCartMode.Default);

                        String orderNo = checkOrderResult.optString("orderID");
                        // optString yields "" for a missing key, so no summary opens;
                        // duplicate_process still becomes true and the caller stops.
                        if (orderNo != null && orderNo.length() > 0) {
                            Intent intent = new Intent(NavigationUtils.getCurrentContext(), OrderSummaryActivity.class);
                            intent.putExtra("orderId", orderNo);
                            startActivity(intent);
                            overridePendingTransition(R.anim.slide_in_right, R.anim.no_animation);
                        }
                        duplicate_process = true;
                    }

                }
            } catch (Exception ex) {
                PhotobookLogger.error(ex.toString());
                LogDispatcher.getInstance().addLog("checkOrder-process", "failed", LogDispatcher.LogType.BOTH);
                // An exception here returns early, before the result and checkout flag are
                // cleared, so a later call re-reads the same result.
                return duplicate_process;
            }

            try {
                // Consuming the answer and the checkout-clicked flag keeps the next creation from
                // sending the order check again.
                checkOrderResult = null;
                com.alnoro.freeprints.workflow.pages.home.CartManager.setCheckoutClicked(false);
            } catch (Exception ex) {
                PhotobookLogger.error(ex.toString());
                LogDispatcher.getInstance().addLog("checkOrder-process", "failed", LogDispatcher.LogType.BOTH);
            }
            return duplicate_process;
        } finally {
            checkingOrder = false;
            pendingShoppingCart = false;
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onResume() {
        super.onResume();

        TrackerHelper.sendTaplyticsView(this, "Home-Start");

        // The promo receiver is registered only in the IN region, matching the unregister in
        // onPause so each registration is paired.
        if (RegionHelper.isIN()) {
            registerPromoOverlayReceiver();
        }

        // pendingHomeReturn comes from the base class; the return to home waits until the activity
        // is resumed.
        if (pendingHomeReturn) {
            backToHome();
            pendingHomeReturn = false;
        }
    }

    @Override
    protected void onPause() {

        if (RegionHelper.isIN()) {
            unregisterPromoOverlayReceiver();
        }

        super.onPause();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        // Reset first so that only a JUMP_TO_PAGE value of 2 leaves it set.
        jumpToSelectPhoto = false;
        if (null != intent) {
            // launchPending defaults to false when the extra is absent; setRefreshPO and
            // getRefreshPO also read and write it.
            launchPending = intent.getBooleanExtra("refreshPO", false);

            // 0 returns home only when drawerMenu exists, 1 opens account settings, and 2
            // simulates a tap on the home fragment. Any other value, including the default -1,
            // becomes the activity's intent and is handled as a notification.
            int toPage = intent.getIntExtra("JUMP_TO_PAGE", -1);
            if (toPage == 0) {
                if (null != drawerMenu) {
                    backToHome();
                    setTitle(null);
                }
            } else if (toPage == 1) {
                jumpToAccountSettings();
            } else if (toPage == 2) {
                jumpToSelectPhoto = true;
                loadDebugPassword();
            } else {
                setIntent(intent);
                processNotification(intent);
            }
        }
    }

    @Override
    public void setTitle(CharSequence title) {
        try {
            // A null or empty title shows the branding and brings the "what's free" image back
            // after 300 ms; any other title shows the subtitle and hides the image at once.
            if (title == null || title.equals("")) {
                actionBarBranding.setVisibility(View.VISIBLE);
                subtitleView.setVisibility(View.INVISIBLE);

                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (whatsFreeImage != null) {
                            whatsFreeImage.setVisibility(View.VISIBLE);
                        }
                    }
                }, 300);
            } else {
                actionBarBranding.setVisibility(View.GONE);
                subtitleView.setText(title);
                subtitleView.setVisibility(View.VISIBLE);

                if (whatsFreeImage != null) {
                    whatsFreeImage.setVisibility(View.GONE);
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    protected void onDestroy() {
        // The receiver is registered by startWaitResotre; unregistering here ends its broadcasts
        // with the activity.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(orderLoadReceiver);
        super.onDestroy();
    }

    @Override
    protected void onStop() {

        super.onStop();

        jumpToSelectPhoto = false;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Request 101 returns the drawer to home only when the result code is 111. Any result for
        // 101 sends both tracking views and clears welcomeShown.
        if (requestCode == 101) {
            if (111 == resultCode) {
                drawerMenu.backToHomeFragment();
            }

            TrackerHelper.sendView(this, "and_home");
            TrackerHelper.sendView(this, "com_home");

            welcomeShown = false;
        }
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.pa_welcome_home_activity);
    }

    @Override
    public void backToHome() {
        // Does nothing when home is already current, so the drawer is refreshed only after an
        // actual switch.
        if (!drawerMenu.isCurrentHome()) {
            drawerMenu.backToHomeFragment();
            drawerMenu.refreshDrawer();
        }
    }

    private void registerPushNotifications() {
        // Offers the saved-order dialog only when the home-package CartManager holds a cart not
        // yet marked changed, no deep link is active and the activity isn't finishing.
        if (com.alnoro.freeprints.workflow.pages.home.CartManager.getInstance().hasCart() && !com.alnoro.freeprints.workflow.pages.home.CartManager.getInstance().cartChanged) {
            if (!deepLinkActive && !isFinishing()) {
                // Marked changed before the dialog shows, so later calls skip it even if this
                // one's dialog was already created.
                com.alnoro.freeprints.workflow.pages.home.CartManager.getInstance().cartChanged = true;

                if (null == promoDialog) {
                    promoDialog = new SavedOrderDialogFragment();
                    promoDialog.hostActivity = this;
                    promoDialog.show(getSupportFragmentManager(), "");
                }
            }
        }
    }

    private void fetchCountryFromServer() {
        // Offline, only the saved-order dialog can appear, and only when no checkout was clicked;
        // the order check itself needs the network.
        boolean isNetworking = DeviceUtils.isNetworkAvailable(PAStartActivity.this);
        if (isNetworking) {
            //check order from server
            if (com.alnoro.freeprints.workflow.pages.home.CartManager.getCheckoutClicked()) {
                checkOrderFromServer();
            } else if (Account.hasLogin()) {
                CartManager.getInstance().restoreOrderListFromCache();
                final LinkedList<CartManager.OrderEntry> orderList = CartManager.getInstance().filterHolidayCardOrder();
                // A non-empty filtered list is treated as a completed purchase: the shared cart is
                // cleared with reason PURCHASED.
                if (orderList != null && orderList.size() > 0) {
                    MarketCollectTracker.getInstance().saveCartChangedParams(ShoppingCart.getInstance().getGuid(), MarketCollectTracker.CartChangeReason.REASON_PURCHASED);
                    ShoppingCart.getInstance().ClearCartItems(ShoppingCart.ClearCartMode.Default);
                    String cartId = com.alnoro.freeprints.workflow.pages.home.CartManager.getLastCartId();
                    // The cart saved at checkout is also cleared and given a new GUID, then its id
                    // is removed so it is not processed twice.
                    if (!TextUtils.isEmpty(cartId)) {
                        ShoppingCart cart = (ShoppingCart) ShoppingCart.CartHolder.findCartByCardId(cartId);
                        if (cart != null) {
                            MarketCollectTracker.getInstance().saveCartChangedParams(ShoppingCart.getInstance().getGuid(), MarketCollectTracker.CartChangeReason.REASON_PURCHASED);
                            cart.clear();
                            cart.refreshCartGUID();
                        }
                        com.alnoro.freeprints.workflow.pages.home.CartManager.removeLastCartId();
                    }
                    // With no remaining PCUs, the cached order info is simply discarded; otherwise
                    // upsell mode is left through a server call with the progress dialog shown.
                    if (!UpsellManager2.getInstance().hasRemainPCUs()) {
                        CartManager.getInstance().clearCachedOrderInfo();
                    } else {
                        //for upsell
                        UpsellManager2.getInstance().leaveUpsellModeAndNotifyServer(new UpsellManager2.UpsellCallback() {
                            @Override
                            public void preExecute() {
                                PAStartActivity.this.showProgressDialog();
                            }

                            @Override
                            public void afterExecute(JSONObject responseJson) {
                                UpsellManager2.getInstance().leaveUpsellMode();

                                PAStartActivity.this.dismissProgressDlg();

                                if (responseJson != null && responseJson.optBoolean(HttpHelper.kResponseResult)) {
                                    //jump to order summary page
                                    Intent orderSummaryIntent = new Intent(NavigationUtils.getCurrentContext(), OrderSummaryActivity.class);
                                    // getFirst cannot fail here, because the list was checked to
                                    // hold at least one entry before this callback was set up.
                                    String orderId = orderList.getFirst().getOrderinfo().orderId;
                                    orderSummaryIntent.putExtra("orderId", orderId);
                                    orderSummaryIntent.putExtra("orderIndex", 0);
                                    PAStartActivity.this.startActivity(orderSummaryIntent);
                                    PAStartActivity.this.overridePendingTransition(R.anim.slide_in_right, R.anim.no_animation);
                                } else {
                                    // fail to submit, just clear cached upsell data

                                    CartManager.getInstance().clearCachedOrderInfo();
                                }

                            }
                        });
                    }
                } else {
                    registerPushNotifications();
                }

            } else {
                registerPushNotifications();
            }
        } else {
            if (!com.alnoro.freeprints.workflow.pages.home.CartManager.getCheckoutClicked()) {
                registerPushNotifications();
            }
        }
    }

    /**
     * Calls the single-tap listener of getIVPB on the current HomeFragment as if the user had
     * tapped it. It returns silently when the drawer is missing or another fragment is current.
     */
    private void loadDebugPassword() {
        drawerMenu2 = (PADrawerMenuScrollView) findViewById(R.id.drawer_menu);
        if (null == drawerMenu2)
            return;
        Object curFragment = drawerMenu2.getCurFragment();
        if (!(curFragment instanceof HomeFragment))
            return;
        HomeFragment bfragment = (HomeFragment) curFragment;
        if (null != bfragment.getIVPB().getSingleTappedListener()) {
            bfragment.getIVPB().getSingleTappedListener().onPBTapped();
        }
    }

    private void checkOrderFromServer() {
        final String lastCartId = com.alnoro.freeprints.workflow.pages.home.CartManager.getLastCartId();
        checkingOrder = true;
        showProgressDialog();
        // onSuccess handles a duplicate order by clearing that cart and sending ecommerce
        // tracking. It then removes the last cart id, stores the answer and runs either the
        // deferred cart request or checkAutoLogin. onFailed only clears checkingOrder and the
        // dialog, leaving pendingShoppingCart and the last cart id unchanged.
        FreePrintsApi.getsInstance().checkOrder(lastCartId, new FreePrintsApi.ApiCallback() {
            @Override
            public void onSuccess(JSONObject result) {
                final boolean test_card = TrackerHelper.isTestCard(result);
                // Computed before any account state changes in this callback; true when the
                // account has no last order number.
                final boolean firstTimePurchase = TextUtils.isEmpty(Account.getLastOrderNo());
                if (result.optBoolean("duplicateOrder", false)) {
                    BaseCart cart = CartManager.findCartByCartId(lastCartId);
                    if (cart != null) {
                        MarketCollectTracker.getInstance().saveCartChangedParams(ShoppingCart.getInstance().getGuid(), MarketCollectTracker.CartChangeReason.REASON_DUPLICATED);
                        cart.clear();
                        cart.refreshCartGUID();
                    }

                    String orderId = result.optString("orderID");
                    if (TextUtils.isEmpty(orderId) == false) {
                        ProductCheckoutManager.PRODUCT type = ProductCheckoutManager.PRODUCT.NORMAL_CART;
                        ShoppingCart.getInstance().resetNewUpsellOrder();
                        CartSummary summary = new CartSummary();
                        CartSummary.convertResponseToOrderInfo(result, summary);
                        CartManager.OrderEntry entry = new CartManager.OrderEntry();
                        entry.setResult(result.toString());
                        entry.setPaymethod("cc");
                        entry.setOrderinfo(summary);
                        TrackerHelper.sendoutEcommerceTracking(PAStartActivity.this, summary, orderId, type, test_card, firstTimePurchase);
                    } else {
                        PhotobookLogger.sendExceptionToGA("order id is null from server!");
                    }
                }

                // Removed whether or not the order was a duplicate, so the check is sent once per
                // checkout.
                com.alnoro.freeprints.workflow.pages.home.CartManager.removeLastCartId();

                checkOrderResult = result;
                // Must be cleared before startShoppingCart runs below, or it would only set
                // pendingShoppingCart again and return.
                checkingOrder = false;
                LogDispatcher.getInstance().addLog("checkOrder-result", "success", LogDispatcher.LogType.BOTH);

                try {
                    if (pendingShoppingCart) {
                        startShoppingCart();
                    } else {
                        checkAutoLogin();
                    }
                } finally {
                    // Resets the deferral even if startShoppingCart or checkAutoLogin throws.
                    pendingShoppingCart = false;
                }

                dismissProgressDlg();

                // The saved-order dialog is offered only when the server reported no duplicate.
                if (result.optBoolean("duplicateOrder", false) == false) {
                    registerPushNotifications();
                }
            }

            @Override
            public void onFailed(JSONObject errorData) {
                checkingOrder = false;
                dismissProgressDlg();
                LogDispatcher.getInstance().addLog("checkOrder-result", "failed", LogDispatcher.LogType.BOTH);
            }
        });
        // Logged after the request is handed off; the callbacks may run later.
        LogDispatcher.getInstance().addLog("checkOrder-called", "checkOrder-called", LogDispatcher.LogType.BOTH);
    }

    /**
     * Defers while the order check is running and stops when checkAutoLogin handled a duplicate;
     * otherwise it proceeds to checkout. Example: a tap during the check sets pendingShoppingCart.
     * Then onSuccess with duplicateOrder true replays this, checkAutoLogin returns true and only
     * the order summary opens.
     */
    public void startShoppingCart() {

        if (checkingOrder) {
            pendingShoppingCart = true;
            return;
        }

        if (checkAutoLogin())return;

        goToCheckout();
    }

    public void startWaitResotre() {

        try {
            // The dialog is created once and reused; a showing dialog makes the call return
            // without registering again.
            if (waitDialog == null) {
                waitDialog = new ProgressDialog(this);
            }

            if (waitDialog.isShowing()) {
                return;
            }

            waitDialog.setTitle(R.string.TXT_LOADING);
            waitDialog.setMessage(RegionHelper.getString(R.string.TXT_GETTING_HISTORY_MSG));
            waitDialog.setCancelable(false);
            waitDialog.show();

            // Unregistering first keeps repeated calls from leaving the receiver registered twice;
            // LocalBroadcastManager ignores an unregister for an unknown receiver.
            LocalBroadcastManager.getInstance(this).unregisterReceiver(orderLoadReceiver);
            LocalBroadcastManager.getInstance(this).registerReceiver(orderLoadReceiver,
                    new IntentFilter("save_order_load_finished"));

        } catch (Exception ex) {

        }
    }

    /**
     * On "save_order_load_finished" it dismisses the wait dialog and retries startShoppingCart.
     * Exceptions are swallowed, and the receiver stays registered until onDestroy or the next
     * startWaitResotre.
     */
    private final BroadcastReceiver orderLoadReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                endWaitRestore();
                startShoppingCart();
            } catch (Exception ex) {

            }
        }
    };

    public void endWaitRestore() {

        if (waitDialog != null) {
            waitDialog.dismiss();
        }
    }

    private void goToCheckout() {

        // A missing cart or one with no print count goes to the empty-cart screen instead.
        if (ShoppingCart.getInstance() != null && ShoppingCart.getInstance().HasPrintCount()) {
            // Set the shopping cart type.
            PAProductManager.getInstance().setFreeprintsProductType(
                    PAProductManager.eFreeprints_ProductType.FP);

            // Logged-out users or accounts without an address must enter one first; otherwise the
            // saved address is shown for review.
            if (Account.hasLogin() == false || Account.hasAddress() == false) {
                Intent intent = new Intent(PAStartActivity.this, EditAddressActivity.class);
                intent.setAction(EditAddressActivity.EDIT_ADDRESS_ACTION);
                PAStartActivity.this.startActivity(intent);
                overridePendingTransition(R.anim.slide_in_right, R.anim.no_animation);
            } else {
                // Prompt the Address screen
                Intent intent = new Intent(PAStartActivity.this, ReviewAddressActivity.class);
                intent.setAction(ReviewAddressActivity.REVIEW_NORMAL_ACTION);
                PAStartActivity.this.startActivity(intent);
                overridePendingTransition(R.anim.slide_in_right, R.anim.no_animation);
            }

        } else {
            Intent intent = new Intent(this, EmptyShoppingCartActivity.class);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            startActivity(intent);
            overridePendingTransition(R.anim.slide_in_right, R.anim.no_animation);
        }
    }

    public boolean isJumpToSelectPhoto() {
        return jumpToSelectPhoto;
    }

    /**
     * Writes the same launchPending flag that onNewIntent sets from the "refreshPO" extra.
     */
    public void setRefreshPO(boolean need) {
        launchPending = need;
    }

    public boolean getRefreshPO() {
        return launchPending;
    }
}
