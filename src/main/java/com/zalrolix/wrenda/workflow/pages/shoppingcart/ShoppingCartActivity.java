/*
 * Runs the shopping cart screen on top of the shared payment activity and delegates cart work to
 * the ShoppingCartFragment in R.id.frag. onCreate first makes sure the cart has a shipping
 * address. It takes the selected or first saved address, or opens the new-address screen and
 * closes itself. Price refreshes and order updates after the address manager returns are passed to
 * the fragment, and failures are logged instead of thrown. Order confirmation and zero-balance
 * payment hand off to the base checkout flow. A static flag shared by every instance records
 * whether card details should be filled.
 */
package com.zalrolix.wrenda.workflow.pages.shoppingcart;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.ActionBar;
import android.view.MenuItem;

import com.alnoro.freeprints.CartManager;
import com.zalrolix.fpin.R;
import com.zalrolix.wrenda.PurpleRainApp;
import com.zalrolix.wrenda.CountryManager;
import com.zalrolix.wrenda.LocalImageManager;
import com.zalrolix.wrenda.RegionHelper;
import com.zalrolix.wrenda.helper.AorBTestHelper;
import com.zalrolix.wrenda.helper.TrackerHelper;
import com.zalrolix.wrenda.info.Account;
import com.zalrolix.wrenda.info.DeveloperPreferences;
import com.zalrolix.wrenda.info.PAProductManager;
import com.zalrolix.wrenda.info.Preference;
import com.zalrolix.wrenda.tools.MarketCollectTracker;
import com.zalrolix.wrenda.tools.PhotobookLogger;
import com.zalrolix.wrenda.utilities.networking.PromoOverlayController;
import com.zalrolix.wrenda.workflow.pages.account.NetworkErrorDialogFragment;
import com.zalrolix.wrenda.workflow.pages.addressbook.EditAddressActivity;
import com.zalrolix.wrenda.workflow.pages.addressbook.ManageAddressActivity;
import com.zalrolix.wrenda.workflow.pages.payment.BasePaymentActivity;
import com.zalrolix.wrenda.workflow.pages.payment.sub.ProductCheckoutManager;
import com.zalrolix.wrenda.workflow.pages.shippingaddress.ShippingAddress;

import java.util.ArrayList;
import java.util.Observable;

import org.json.JSONObject;

@SuppressLint("DefaultLocale")
public class ShoppingCartActivity extends BasePaymentActivity implements NetworkErrorDialogFragment.ErrorDialogListener {

    /**
     * Static, so it is shared by all instances for the life of the process. It starts true and is
     * reached only through the static accessors below.
     */
    private static boolean fillCardInfo = true;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Setup failures, including a missing fragment, are logged, and onCreate still runs the
        // experiment check and screen tracking.
        try {
            setContentView(R.layout.activity_shoppingcart);
            CountryManager.sharedManager().RetainCurrentAppLanguage();
            final ActionBar actionBar = getSupportActionBar();
            if (actionBar != null) {
                actionBar.setDisplayHomeAsUpEnabled(true);
            }
            setTitle(R.string.shopping_cart);
            DeveloperPreferences.cachePreLoadList();
            com.alnoro.freeprints.remoteconfig.RemoteConfig.cachePreLoadList();
            // A true result means the new-address screen was started. The activity closes at once,
            // and this return also skips the experiment check and tracking below the try.
            if (ensureShippingAddress()) {
                finish();
                return;
            }

            ShoppingCartFragment fragShoppingCart = (ShoppingCartFragment) getSupportFragmentManager().findFragmentById(
                    R.id.frag);
            // This runs only once a shipping address is in the cart.
            fragShoppingCart.setMode();
        } catch (Exception e) {
            PhotobookLogger.sendExceptionToGA(e);
        }
        // check running experiments
        AorBTestHelper.sharedInstance().checkRunningExperiments();

        // trackers
        MarketCollectTracker.getInstance().trackScreen(MarketCollectTracker.MarketCollectScreen.INDEX_CHECKOUT);
    }

    @Override
    protected void release() {

    }

    @Override
    protected void onResume() {
        // The promo receiver registered here is unregistered in onPause, so each resume and pause
        // is paired.
        PromoOverlayController.getInstance().showPromoOverlayDialog(this);
        registerPromoOverlayReceiver();
        TrackerHelper.sendView(this, "sc_checkout");
        // The reported screen names depend on whether the product is FP.
        if (PAProductManager.getInstance().isFP()) {
            TrackerHelper.sendView(this, "and_shopping_cart");
            TrackerHelper.sendView(this, "com_shopping_cart");
        } else {
            TrackerHelper.sendView(this, "and_checkout");
            TrackerHelper.sendView(this, "com_checkout");
        }
        super.onResume();
    }

    @Override
    protected void onPause() {
        unregisterPromoOverlayReceiver();
        super.onPause();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        if (item.getItemId() == android.R.id.home) {
            // The action bar's up button takes the same path as the back key, including the photo
            // rescan.
            onBackPressed();
            return true;
        }
        return false;
    }

    @Override
    public void onBackPressed() {
        // Local photos are rescanned before leaving the cart.
        LocalImageManager.getInstance().scanUpdateLocalPhotoItems();
        super.onBackPressed();
    }

    public void forceUpdatePrice() {
        try {
            ShoppingCartFragment fragShoppingCart = (ShoppingCartFragment) getSupportFragmentManager().findFragmentById(
                    R.id.frag);
            // The fragment reprices with false. A missing fragment is caught and logged.
            fragShoppingCart.forceUpdatePrice(false);
        } catch (Exception e) {
            PhotobookLogger.sendExceptionToGA(e);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            // 998 is the request code used by editAddress. The result code is not checked, so the
            // cart shows the chosen address and is priced for it again even after a cancel.
            case 998:// ManageAddressActivity
                try {
                    ShoppingCartFragment fragShoppingCart = (ShoppingCartFragment) getSupportFragmentManager()
                            .findFragmentById(R.id.frag);
                    fragShoppingCart.updateOrder();
                } catch (Exception e) {
                    PhotobookLogger.sendExceptionToGA(e);
                }
                break;
            default:
                // Other request codes go to the base payment activity.
                super.onActivityResult(requestCode, resultCode, data);
                break;
        }
    }

    public void editAddress() {
        Intent intentStartMe;
        // Without a saved address, the new-address screen is started without a result, so
        // onActivityResult does not reprice afterwards. With addresses, the manage screen is
        // started for result 998.
        if (!Account.hasAddress()) {
            intentStartMe = new Intent(this, EditAddressActivity.class);
            intentStartMe.setAction(EditAddressActivity.NEW_ADDRESS_ACTION);
            intentStartMe.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intentStartMe);
            overridePendingTransition(R.anim.fade_in, R.anim.no_animation);
        } else {
            // ManageAddressActivity
            intentStartMe = new Intent();
            intentStartMe.setClass(this, ManageAddressActivity.class);
            intentStartMe.setAction(ManageAddressActivity.ACTION_EDIT_STRING);
            startActivityForResult(intentStartMe, 998);
            overridePendingTransition(R.anim.fade_in, R.anim.no_animation);
        }
    }

    /**
     * Returns true only when the cart has no address and the address book has none either.
     * Otherwise an address is chosen in this order: the cart's own address, then the selected one,
     * then the first saved one. Each tracking call has its own empty catch, so an analytics
     * failure cannot stop the address from being chosen.
     */
    private boolean ensureShippingAddress() {
        if (CartManager.getInstance().getShippingAddress() == null
                || CartManager.getInstance().getShippingAddress().size() <= 0) { // No shipping address yet, pick one
            try {
                TrackerHelper.sendEvent(PurpleRainApp.getLastInstance(), "Empty address", "Enter",
                        Preference.getInstallID(), Long.valueOf(1), true);
            } catch (Exception e) {
            }
            if (Account.getAddressBook().getSelected() != null) {
                CartManager.getInstance().putShippingAddress(Account.getAddressBook().getSelected());
                try {
                    TrackerHelper.sendEvent(PurpleRainApp.getLastInstance(), "Empty address",
                            "Get selected address: " + Account.getAddressBook().getSelected().toString(),
                            Preference.getInstallID(), Long.valueOf(1), true);
                } catch (Exception e) {

                }
            } else {
                ArrayList<ShippingAddress> list = Account.getAddressBook().getAddresses();
                if (null != list && list.size() > 0) {
                    CartManager.getInstance().putShippingAddress(list.get(0));
                    try {
                        TrackerHelper.sendEvent(PurpleRainApp.getLastInstance(), "Empty address",
                                "Get first address: " + list.get(0).toString(), Preference.getInstallID(),
                                Long.valueOf(1), true);
                    } catch (Exception e) {

                    }
                } else {
                    // CLEAR_TOP removes activities above an existing EditAddressActivity in the
                    // task before the new-address screen opens.
                    Intent intent = new Intent();
                    intent.setClass(this, EditAddressActivity.class);
                    intent.setAction(EditAddressActivity.NEW_ADDRESS_ACTION);
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(intent);
                    try {
                        TrackerHelper.sendEvent(PurpleRainApp.getLastInstance(), "Empty address", "Jump to New Address",
                                Preference.getInstallID(), Long.valueOf(1), true);
                    } catch (Exception e) {
                    }
                    return true;
                }
            }
        }

        return false;
    }

    public static void setFillCardInfo(boolean flag) {
        ShoppingCartActivity.fillCardInfo = flag;
    }

    public static boolean isFillCardInfo() {
        return ShoppingCartActivity.fillCardInfo;
    }

    @Override
    public void onDialogPositiveClick(DialogFragment dialog) {
        dialog.dismiss();
    }

    @Override
    public void processMerchantError() {

    }

    @Override
    public void processFailedError() {

    }

    @Override
    public void processNullError() {

    }

    @Override
    public void processUpsellReplay() {

    }

    @Override
    public void processNormalPayReplay() {

    }

    @Override
    public void startOrderConfirmActivity(JSONObject order, String reference) {
        // Hands the placed order and its reference to the base class, using the payment method it
        // already holds.
        jumpAfterSuccessPaid(order, reference, _paymentMethod);
    }

    @Override
    public void klarnaSucceededResultProcess(JSONObject json) {

    }

    @Override
    public void palpaySucceededResultProcess(JSONObject json) {

    }

    @Override
    public void processIDEALPreCheckSucceedResult(JSONObject json, ProductCheckoutManager.PAYMENTMETHOD paymentMethod) {

    }

    public void zeroBlanceOperation() {
        try {
            // The progress dialog is reused if one exists and is made non-cancelable while the
            // order is sent.
            if (null == dlgProgress) {
                dlgProgress = new ProgressDialog(ShoppingCartActivity.this);
            }
            dlgProgress.setTitle(R.string.TXT_PAYPAL_SUBMITTING);
            dlgProgress.setMessage(RegionHelper.getString(R.string.TXT_GETTING_HISTORY_MSG));
            dlgProgress.setCancelable(false);
            dlgProgress.show();

            // Pays through the checkout factory for the current checkout, with "cc", empty card
            // fields and the base class's originalId, payAgain and product. Exceptions are logged.
            ProductCheckoutManager.getCheckoutFactory(checkout)
                    .payByCreditCard(this, "cc", "", "", "", false, true, originalId, payAgain, product);
        } catch (Exception ex) {
            PhotobookLogger.sendExceptionToGA(ex);
        }
    }

    @Override
    public void connectionStatusUpdate(Observable observable, Object data) {

    }
}
