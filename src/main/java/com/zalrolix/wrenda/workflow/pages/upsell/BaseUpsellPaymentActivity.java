/*
 * Drives the upsell checkout screens: it reads the product, original order id and payment method
 * from the launching intent, then either asks for a price or updates the original order through
 * the checkout factory's credit-card call. Successful replies reach afterExecute, which stores the
 * returned customer info and opens the order confirmation. Failures reach processFailedResult,
 * which shows an error dialog or sends the user back to the payment page. The inherited checkout
 * field carries the current mode across these steps and across recreation, and requestOrderInfo,
 * updateCart and the two replay handlers each reset it. The four navigation paths all pass the
 * same product, order id, checkout mode and new-order flag on to the next screen.
 */
package com.zalrolix.wrenda.workflow.pages.upsell;

import android.content.Intent;
import android.os.Bundle;
import android.widget.Toast;

import com.alnoro.wrenda.commonlibrary.view.ToastHelper;
import com.zalrolix.fpin.R;
import com.zalrolix.wrenda.PurpleRainApp;
import com.zalrolix.wrenda.RegionHelper;
import com.zalrolix.wrenda.helper.TrackerHelper;
import com.zalrolix.wrenda.info.Account;
import com.zalrolix.wrenda.info.ServerResponseErrorCode;
import com.zalrolix.wrenda.mode.PBCart;
import com.zalrolix.wrenda.tools.AppLogger;
import com.zalrolix.wrenda.tools.MarketCollectTracker;
import com.zalrolix.wrenda.tools.PhotobookLogger;
import com.zalrolix.wrenda.workflow.pages.payment.BasePaymentActivity;
import com.zalrolix.wrenda.workflow.pages.payment.PaymentActivity;
import com.zalrolix.wrenda.workflow.pages.payment.sub.ProductCheckoutManager;
import com.zalrolix.wrenda.workflow.pages.shoppingbasket.WDShoppingBasketActivity;

import java.io.Serializable;
import java.util.Observable;

import org.json.JSONObject;

/**
 * Abstract, so a subclass supplies the actual upsell screen and reuses the request, response and
 * navigation handling here.
 */
public abstract class BaseUpsellPaymentActivity extends BasePaymentActivity implements UpsellManager2.UpsellCallback {

    /**
     * Holds the flag passed to the latest requestOrderInfo call.
     */
    protected boolean orderInfoRequested = false;
    /**
     * True only when the launching intent carried INTENT_PARAM_FROM_MYDEALS set to true; it stays
     * false if reading the intent failed.
     */
    protected boolean fromMyDeals = false;



    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        //productType的值可能在下边被重新赋值。
        checkout = ProductCheckoutManager.CHECKOUT.UPSELL_ASK_PRICE;

        product = ProductCheckoutManager.PRODUCT.UPSELL_FRAME_4x6;

        // Intent extras override the defaults above. Any exception, for example a wrong type
        // behind a cast, is printed and keeps the values assigned so far, so a failure at
        // PayMethod still leaves the product and order id read before it.
        try {
            Intent intent = getIntent();
            this.fromMyDeals = intent.getBooleanExtra("INTENT_PARAM_FROM_MYDEALS", false);
            Serializable serializable = getIntent().getSerializableExtra("INTENT_PARAM_PRODUCT");
            if (null != serializable) {
                product = (ProductCheckoutManager.PRODUCT) serializable;
            }

            originalId = getIntent().getStringExtra("INTENT_PARAM_ORDER_ID");
            _paymentMethod = (ProductCheckoutManager.PAYMENTMETHOD) (getIntent().getSerializableExtra("PayMethod"));
        } catch (Exception e) {
            e.printStackTrace();
        }

        // A recreated activity takes checkout from saved state rather than the default, because
        // updateCart or a replay may have moved it to UPDATE_CART or NORMAL before the activity
        // was destroyed.
        if (savedInstanceState != null) {
            AppLogger.debug("UpsellActivity", "onCreate--->savedInstanceState != null");
            if (savedInstanceState.containsKey("INTENT_PARAM_CHECKOUT_WAY")) {
                checkout = (ProductCheckoutManager.CHECKOUT) savedInstanceState.getSerializable("INTENT_PARAM_CHECKOUT_WAY");
            }
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Pairs with the restore in onCreate under the same key.
        outState.putSerializable("INTENT_PARAM_CHECKOUT_WAY", checkout);
    }

    public final void gotoPaymentPage() {
        // 去付款的时候，UpsellMgr需要设置为payAgain状态
        UpsellManager2.getInstance().setPayAgain(true);
        Intent intent = new Intent(this, PaymentActivity.class);
        intent.putExtra("OrderSummary", _orderinfo);
        intent.putExtra("INTENT_PARAM_PRODUCT", product);
        intent.putExtra("INTENT_PARAM_ORDER_ID", originalId);
        intent.putExtra("INTENT_PARAM_CHECKOUT_WAY", checkout);
        intent.putExtra("INTENT_PARAM_HAS_PROCEED_AS_NEW_ORDER", isUpsellProceededAsNewOrder);
        BaseUpsellPaymentActivity.this.startActivity(intent);
    }

    /**
     * Unlike gotoPaymentPage, this sends the payment method instead of the order summary and
     * leaves the payAgain flag untouched.
     */
    public final void gotoUpsellShoppingCartPage() {
        Intent intent = new Intent(this, UpsellShoppingCartActivity.class);
        intent.putExtra("INTENT_PARAM_PRODUCT", product);
        intent.putExtra("INTENT_PARAM_ORDER_ID", originalId);
        intent.putExtra("INTENT_PARAM_CHECKOUT_WAY", checkout);
        intent.putExtra("INTENT_PARAM_HAS_PROCEED_AS_NEW_ORDER", isUpsellProceededAsNewOrder);
        intent.putExtra("PayMethod", _paymentMethod);
        BaseUpsellPaymentActivity.this.startActivity(intent);
    }

    public final void gotoUpsellShoppingBasketPage() {
        Intent intent = new Intent(this, WDShoppingBasketActivity.class);
        intent.putExtra("fromWhere",1);//1表示从upsell的物品篮进来的
        intent.putExtra("INTENT_PARAM_PRODUCT", product);
        intent.putExtra("INTENT_PARAM_ORDER_ID", originalId);
        intent.putExtra("INTENT_PARAM_CHECKOUT_WAY", checkout);
        intent.putExtra("INTENT_PARAM_HAS_PROCEED_AS_NEW_ORDER", isUpsellProceededAsNewOrder);
        intent.putExtra("PayMethod", _paymentMethod);
        // This is the only navigation here started for a result, with request code 1001.
        BaseUpsellPaymentActivity.this.startActivityForResult(intent,1001);
    }


    /**
     * 直接对原Order进行更新操作
     */
    public final void updateCart() {
        // The shared mode is switched before the request, so onSaveInstanceState and any later
        // navigation carry UPDATE_CART. The product sent is UPSELL_ALL rather than the current
        // product.
        checkout = ProductCheckoutManager.CHECKOUT.UPDATE_CART;
        String cc = Account.getCCNumber();
        // A missing card number is sent as an empty string.
        cc = formatCCNumber(cc);
        ProductCheckoutManager.getCheckoutFactory(checkout).payByCreditCard(this, "cc", cc == null ? "" : cc, "", "", Account.getRememberForUser(),
                false, originalId,
                false, ProductCheckoutManager.PRODUCT.UPSELL_ALL);
    }

    /**
     * 请求upsell订单（或原order更新）的订单信息。
     */
    public final void requestOrderInfo(boolean flag) {
        orderInfoRequested = flag;
        String cc = Account.getCCNumber();
        cc = formatCCNumber(cc);
        // Both the shared field and the local used for the factory lookup are UPSELL_ASK_PRICE, so
        // a price request always resets a mode left by updateCart or a replay. The current product
        // is sent.
        checkout = ProductCheckoutManager.CHECKOUT.UPSELL_ASK_PRICE;
        ProductCheckoutManager.CHECKOUT checkOutWay = ProductCheckoutManager.CHECKOUT.UPSELL_ASK_PRICE;
        ProductCheckoutManager.getCheckoutFactory(checkOutWay).payByCreditCard(this, "cc", cc == null ? "" : cc, "", "", Account.getRememberForUser(),
                false, originalId, false, product);
    }


    //payCallBack的 success的回调。
    private void handlePayResponse(JSONObject result) {
        // getBoolean throws when the result key is absent. That exception lands in the catch and
        // is only reported to analytics, so the user sees nothing.
        try {
            // A null reply only shows the network-error toast. A true result stores the customer
            // info, builds the order summary and opens confirmation with an empty tip string. A
            // false result shows the server's error dialog.
            if (result == null) {
                ToastHelper.makeText(this, RegionHelper.getString(R.string.DLG_TEXT_NETWORK_ERROR_PAYMENT), Toast.LENGTH_LONG).show();
            } else if (result.getBoolean("result")) {
                JSONObject jsonCustomer = result.optJSONObject("customerInfo");
                Account.updateDirectly(jsonCustomer);
                setupOrderInfoViaPayResponse(result);
                startOrderConfirmActivity(result, "");
            } else if (!result.getBoolean("result")) {
                showErrorDlg(result);
            }
        } catch (Exception exception) {
            PhotobookLogger.sendExceptionToGA(exception);
        }
    }

    @Override
    public final void processFailedResult(JSONObject response) {
        try {
            prograssDlgDismiss();

            // A PayPal chargeback goes to its own handler and skips everything else, including the
            // free-count update and the tracking event.
            if (response.has("error") && ServerResponseErrorCode.ERROR_PAYPAL_CHARGEBACK == response.optInt("error", -1)) {
                processPayPalChargebackError(response);
            } else {
                processFailedError();

                // The remaining free count from customerInfo is stored even though the payment
                // failed.
                if (response.has("customerInfo")) {
                    JSONObject json = response.getJSONObject("customerInfo");
                    if (null != json && json.has(Account.kAccountFreeRemains)) {
                        int value = json.getInt(Account.kAccountFreeRemains);
                        Account.updateFreeCount(value);
                    }
                }
                if (response.has("error")) {

                    TrackerHelper.sendEvent(PurpleRainApp.getLastInstance().getApplicationContext(), "UpsellPayment", "failed to pay1",
                            "Error message " + response.optString("message", "") + ", isUpsellProceededAsNewOrder:" + isUpsellProceededAsNewOrder + ", original_orderid" + originalId, 1L);

                    int errorId = response.getInt("error");
                    // Only ERROR_PAYMENT_FAILED returns early, sending the user back to the
                    // payment page without a dialog. ERROR_MISSING_PHOTOS, every other code and
                    // replies without an error key all fall through to showErrorDlg.
                    if (ServerResponseErrorCode.ERROR_MISSING_PHOTOS == errorId) {
                        // 错误11直接显示错误对话框
                    } else if (ServerResponseErrorCode.ERROR_PAYMENT_FAILED == errorId) {
                        processMerchantError();
                        return;
                    }
                }
                showErrorDlg(response);
            }
        } catch (Exception exception) {
            PhotobookLogger.sendExceptionToGA(exception);
        }
    }

    @Override
    public final void processMerchantError() {
        // Same hand-off as gotoPaymentPage: the order summary gives the payment page its total.
        UpsellManager2.getInstance().setPayAgain(true);
        // The extras match gotoPaymentPage's, so a change to one needs the same change in the
        // other.
        Intent intent = new Intent(this, PaymentActivity.class);
        intent.putExtra("OrderSummary", _orderinfo);
        intent.putExtra("INTENT_PARAM_PRODUCT", product);
        intent.putExtra("INTENT_PARAM_ORDER_ID", originalId);
        intent.putExtra("INTENT_PARAM_CHECKOUT_WAY", checkout);
        intent.putExtra("INTENT_PARAM_HAS_PROCEED_AS_NEW_ORDER", isUpsellProceededAsNewOrder);
        BaseUpsellPaymentActivity.this.startActivity(intent);
    }

    /**
     * Empty and final, so the call at the start of processFailedResult's non-chargeback branch
     * does nothing in any subclass.
     */
    @Override
    public final void processFailedError() {
    }

    @Override
    public final void processNullError() {

    }


    @Override
    public final void preExecute() {
        processPreExecute();
    }

    @Override
    public final void afterExecute(JSONObject result) {
        AppLogger.debug("UpsellActivity", "afterExecute");
        // The progress dialog is dismissed before the reply is handled, so it is gone even when
        // handling throws.
        prograssDlgDismiss();
        handlePayResponse(result);
    }

    @Override
    public final void connectionStatusUpdate(Observable observable, Object arg) {

    }

    @Override
    public final void klarnaSucceededResultProcess(JSONObject result) {

    }

    @Override
    public final void palpaySucceededResultProcess(JSONObject result) {

    }

    @Override
    public void processIDEALPreCheckSucceedResult(JSONObject result, ProductCheckoutManager.PAYMENTMETHOD paymethod) {

    }

    @Override
    public void startOrderConfirmActivity(JSONObject result, String tipJsonStr) {
        _startOrderConfirmActivity(result, tipJsonStr);
    }

    ////// 下边是两个Replay的处理逻辑，分别是新order和更新order
    @Override
    public void processUpsellReplay() {
        // The mode in effect before the replay is kept and passed on, because checkout is
        // overwritten with NORMAL on the next line.
        ProductCheckoutManager.CHECKOUT curCheckOutWay = checkout;
        checkout = ProductCheckoutManager.CHECKOUT.NORMAL; // regard checkout flow as normal flow;

        // This flag travels in every navigation intent above, so later screens treat the upsell as
        // a separate new order.
        isUpsellProceededAsNewOrder = true;

        UpsellManager2.getInstance().setPayAgain(true);
        // 记录PBCart更换guid的原因
        MarketCollectTracker.getInstance().saveCartChangedParams(PBCart.getInstance().getGuid(), MarketCollectTracker.CartChangeReason.REASON_UPSELL_SPLITORDER);
        // The guid is read for the tracker before newUpsellOrder runs, so the recorded value is
        // the cart's guid from before the split.
        PBCart.getInstance().newUpsellOrder();
        UpsellManager2.getInstance().setNewOrder(true);

        processAfterUpsellReplay(curCheckOutWay);
    }

    /**
     * Subclasses can override this to act on the earlier mode; the base version decides by product
     * only. Gift box and the two hardcover upgrades never open PaymentActivity, while every other
     * product goes through gotoPaymentPage.
     */
    protected void processAfterUpsellReplay(ProductCheckoutManager.CHECKOUT curCheckOutWay) {
        if (product == ProductCheckoutManager.PRODUCT.UPSELL_GIFT_BOX
                || product == ProductCheckoutManager.PRODUCT.UPSELL_SMALLHARD_UPGRADE
                || product == ProductCheckoutManager.PRODUCT.UPSELL_LARGEHARD_UPGRADE) {
            // 这些产品不进入付款界面；我的订单未开启时退出upsell模式
            if (!UpsellManager2.getInstance().isMyDealsEnable()) {
                UpsellManager2.getInstance().leaveUpsellModeAndNotifyServer(this);
            }
        } else {
            gotoPaymentPage();
        }

        TrackerHelper.sendEvent(PurpleRainApp.getLastInstance().getApplicationContext(), "UpsellPayment", "AsNewOrder1",
                "As a new order to checkout, _orderId" + originalId, 1L);

        // Reached in both branches, after the tracking event.
        prograssDlgDismiss();
    }

    @Override
    public final void processNormalPayReplay() {
        // Only the mode changes here. Unlike processUpsellReplay, the cart, the new-order flag and
        // the payAgain state stay as they are.
        checkout = ProductCheckoutManager.CHECKOUT.NORMAL;
    }
    ////// Replay的处理逻辑，结束
}
