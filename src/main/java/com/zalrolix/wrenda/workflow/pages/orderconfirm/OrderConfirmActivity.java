/*
 * Shows the order confirmation screen after checkout and offers to copy the finished order for
 * another recipient. onCreate takes the order from one of three sources: a server lookup by order
 * id, one page of CartManager's multi-order list, or JSON passed in the intent. bindOrderInfo
 * reads the order id and payment method from that JSON and can fill orderSummary. populateSummary
 * then draws items, prices, shipping, tax, discount and total, and onResume runs it again.
 * Multi-order pages chain by starting a new instance with the next page index. The static product
 * field carries holiday-gifting state across those instances until Done clears it.
 */
package com.zalrolix.wrenda.workflow.pages.orderconfirm;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.support.constraint.ConstraintLayout;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.alnoro.freeprints.CartManager;
import com.alnoro.freeprints.ShoppingCart;
import com.alnoro.wrenda.commonlibrary.tools.DisplayUtils;
import com.alnoro.wrenda.commonlibrary.view.ToastHelper;
import com.zalrolix.fpin.R;
import com.zalrolix.wrenda.FBYActivity;
import com.zalrolix.wrenda.PurpleRainApp;
import com.zalrolix.wrenda.RegionHelper;
import com.zalrolix.wrenda.helper.HttpHelper;
import com.zalrolix.wrenda.helper.TrackerHelper;
import com.zalrolix.wrenda.info.Account;
import com.zalrolix.wrenda.info.AddressBookHelper;
import com.zalrolix.wrenda.info.IDeveloperPreferencesListener;
import com.zalrolix.wrenda.info.PAProductManager;
import com.zalrolix.wrenda.mode.PBCart;
import com.zalrolix.wrenda.tools.ActivityNavigator;
import com.zalrolix.wrenda.tools.AppLogger;
import com.zalrolix.wrenda.tools.PhotobookLogger;
import com.zalrolix.wrenda.tools.PreferenceStore;
import com.zalrolix.wrenda.tools.PromoOverlayDialog;
import com.zalrolix.wrenda.utilities.networking.PhotoBookAPI;
import com.zalrolix.wrenda.workflow.pages.account.SigninActivity;
import com.zalrolix.wrenda.workflow.pages.addressbook.EditAddressActivity;
import com.zalrolix.wrenda.workflow.pages.addressbook.ManageAddressActivity;
import com.zalrolix.wrenda.workflow.pages.payment.sub.ProductCheckoutManager;
import com.zalrolix.wrenda.workflow.pages.shoppingcart.CartSummary;
import com.zalrolix.wrenda.workflow.pages.upsell.UpsellManager2;

import java.util.LinkedList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as the address book refresh listener: onRefreshed closes any progress dialog and reopens
 * the send-copy dialog once an address exists.
 */
public class OrderConfirmActivity extends FBYActivity implements AddressBookHelper.AddressBookRefreshListener {
    /**
     * Order totals and items that populateSummary draws. It comes from an order entry, from the
     * intent extras, or from the intent inside the server callback. In the flat-response case
     * bindOrderInfo writes the response into it.
     */
    private CartSummary orderSummary;
    /**
     * Set from the order entry result, the "PayMethod" extra, or the keys of the "payments" object
     * in bindOrderInfo.
     */
    private String payMethod = null;
    /**
     * GUID of the cart after the last copy; a Yes tap copies again only when the current cart GUID
     * differs from this, ignoring case.
     */
    private String lastCopiedGuid = "";
    /**
     * URL of the promo overlay, taken from "order_confirmation_po" in loadCustomerInfo;
     * showPoDialog and refreshPoDialog act only when it is set.
     */
    private String orderConfirmUrl;
    /**
     * A non-empty value makes onCreate fetch the order from the server instead of reading local
     * data.
     */
    private String orderId;
    /**
     * Created on first use by showHistoryProgress and set back to null on dismiss, so the next
     * show builds a fresh dialog.
     */
    private ProgressDialog historyProgressDialog;

    private TextView shippingTitleView;
    private TextView shippingInfoView;
    private LinearLayout taxLayout;
    /**
     * Orders from one checkout; more than one entry turns the screen into numbered pages that are
     * stepped through with the Next item.
     */
    private LinkedList<CartManager.OrderEntry> orderInfoList;
    /**
     * Zero-based page within orderInfoList. The title shows pageIndex + 1, and back navigation
     * works only when it is above 0.
     */
    private int pageIndex = 0;
    /**
     * Original size of the send-copy label, captured once. populateSummary sets the label to this
     * minus 1 px on every run, so repeated resumes do not keep shrinking it.
     */
    private float copyLabelTextSize = 0;

    /**
     * Static, so it survives into the next-page instances. It is set on page 0 for holiday
     * gifting, cleared on page 0 when no upsell product is set, and cleared on Done.
     * showSendCopyDialog reads it to choose which saved book items to reload.
     */
    private static ProductCheckoutManager.PRODUCT product;

    private PromoOverlayDialog confirmationDialog;

    /**
     * Picks the order source, resets upsell state and binds the first data. Every path that cannot
     * show an order finishes the activity.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The IN region uses its own layout, so later lookups check optional views for null.
        if (RegionHelper.isIN()) {
            setContentView(R.layout.fp_activity_orderconfirm);
        } else {
            setContentView(R.layout.activity_orderconfirm);
        }

        getmToolbar().setContentInsetsRelative(DisplayUtils.dipToPixels(PurpleRainApp.getLastInstance(), 16.0F), 0);
        Intent intent = getIntent();
        if (intent == null) {
            finish();
            return;
        }
        // Page 0 is assumed when the extra is missing, which is also how the first page is opened.
        pageIndex = intent.getIntExtra("INTENT_PAGE_INDEX", 0);
        orderId = intent.getStringExtra("INTENT_PARAM_ORDER_ID");

        orderInfoList = CartManager.getInstance().getOrderInfoList();
        JSONObject orderObject = null;
        // The upsell bookkeeping below runs only when isFP() is false and only on page 0. Later
        // pages must not overwrite the saved items that the copy dialog reloads.
        if (!PAProductManager.getInstance().isFP()) {
            if (RegionHelper.isIN()) {
                TextView tv_size_title = (TextView) findViewById(R.id.tv_size_title);
                tv_size_title.setText(R.string.strItem);

            }
            // Holiday-gifting book items are saved here so a later copy can restore them with
            // loadLastBookItemsForHolidayGifting.
            if (ProductCheckoutManager.PRODUCT.UPSELL_HOLIDAY_GIFTING == UpsellManager2.getInstance().getProduct() && pageIndex == 0) {
                product = UpsellManager2.getInstance().getProduct();
                PBCart.getInstance().saveLastBookItemsForHolidayGifting();
            }

            // With no upsell product, any saved items from an earlier order are dropped so a copy
            // cannot reload stale books.
            if(UpsellManager2.getInstance().getProduct() == null && pageIndex == 0){
                product = null;
                PBCart.getInstance().removeLastBookItemsForNormalOrder();
                PBCart.getInstance().removeLastBookItemsForHolidayGifting();
            }
        }
        // These upsell resets run after the getProduct() checks above, which read the product
        // before anything here is cleared.
        UpsellManager2.getInstance().cleanMyDeals();
        UpsellManager2.getInstance().clearMoreSizeBooks();
        UpsellManager2.upsellEnabled = false;
        // Starts a price table refresh whose callback does nothing, so the screen never waits for
        // it.
        Account.updatePriceTable(new IDeveloperPreferencesListener() {
            @Override
            public void dataReadyNow() {
            }
        });
        // With three orders on the second page, the format receives 2 and 3.
        if (orderInfoList != null && orderInfoList.size() > 1) {
            setTitle(String.format(RegionHelper.getString(R.string.TXT_HC_CONFIRM_TITLE), pageIndex + 1, orderInfoList.size()));
        } else {
            setTitle(RegionHelper.getString(R.string.title_activity_orderconfirm));
        }
        TextView currentLabel = ((TextView) findViewById(R.id.order_confirme_title_sendcopy));
        shippingTitleView = ((TextView) findViewById(R.id.orderconfirm_shipping_title));
        shippingInfoView = ((TextView) findViewById(R.id.order_summary_shippinginfo));
        ((ConstraintLayout) findViewById(R.id.ConstraintLayout_container)).setVisibility(View.GONE);
        TextView shippingTip = ((TextView) findViewById(R.id.order_summary_shippinginfo_tip));
        if (shippingTip != null) {
            shippingTip.setVisibility(RegionHelper.isIN() ? View.VISIBLE : View.GONE);
        }
        LinearLayout layout = (LinearLayout) findViewById(R.id.order_confirme_sendcopy_group);

        // Customize fonts
        Typeface robotoMedium = Typeface.createFromAsset(getAssets(), "Roboto-Medium.ttf");
        TextView tvOrderNo = ((TextView) findViewById(R.id.lblOrderID));
        if (tvOrderNo != null) {
            tvOrderNo.setTextIsSelectable(true);
            tvOrderNo.setTypeface(robotoMedium);
        }
        TextView tvThankYouMessage = ((TextView) findViewById(R.id.order_confirme_thankyou));
        if (tvThankYouMessage != null) {
            tvThankYouMessage.setTypeface(robotoMedium);
        }
        TextView tvGrandTotalTitle = ((TextView) findViewById(R.id.orderconfirm_grandtotal_title));
        if (tvGrandTotalTitle != null) {
            tvGrandTotalTitle.setTypeface(robotoMedium);
        }
        TextView tvGrandTotal = ((TextView) findViewById(R.id.orderconfirm_lblGrandtotal));
        if (tvGrandTotal != null) {
            tvGrandTotal.setTypeface(robotoMedium);
        }
        // Tax stays hidden until populateSummary chooses visibility by region.
        taxLayout = (LinearLayout) findViewById(R.id.lblTaxLinearLayout);
        taxLayout.setVisibility(View.GONE);

        View scrollview = findViewById(R.id.order_confirm_scrollview);
        DisplayUtils.setContentWidth(scrollview, this);

        // Server path, which returns early. Customer info is not loaded and the intent JSON is
        // ignored. Until the callback arrives orderSummary is null, and the catch block in
        // populateSummary stops the onResume redraw.
        if (!TextUtils.isEmpty(orderId)) {
            showHistoryProgress();
            PhotoBookAPI.getsInstance().orderInfo(orderId, new PhotoBookAPI.APICallBack() {
                @Override
                public void onSuccess(JSONObject jsonObject) {
                    dismissHistoryProgress();
                    // The summary comes from the intent extra and is only then filled from the
                    // response. bindOrderInfo needs it set before it writes into it.
                    orderSummary = (CartSummary) intent.getSerializableExtra("OrderSummary");
                    bindOrderInfo(jsonObject);
                    populateSummary();
                }

                @Override
                public void onFailed(JSONObject jsonObject) {
                    dismissHistoryProgress();
                    // On failure the progress dialog closes and the server message is shown, but
                    // the screen stays open without an order.
                    ToastHelper.makeText(OrderConfirmActivity.this, jsonObject.optString(HttpHelper.kResponseMessage), Toast.LENGTH_SHORT).show();
                }
            });
            return;
        }

        // Multi-order path: an index past the list end finishes the activity instead of reading
        // out of range.
        if (orderInfoList != null && orderInfoList.size() > 1) {
            if (pageIndex >= orderInfoList.size()) {
                finish();
                return;
            }
            CartManager.OrderEntry orderEntry = orderInfoList.get(pageIndex);
            orderSummary = orderEntry.getOrderinfo();
            // Only pages after the first get an up arrow, which matches the back rule in
            // onBackPressed.
            if (pageIndex > 0) {
                getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            }
            // The entry's result string is parsed as the order JSON and is also kept as payMethod.
            String order = orderEntry.getResult();
            payMethod = orderEntry.getResult();
            try {
                orderObject = new JSONObject(order);
            } catch (JSONException e) {
                // A parse failure leaves orderObject null, so nothing is bound here, though the
                // screen stays open while orderSummary exists.
                e.printStackTrace();
            }
        } else {
            Bundle bundle = intent.getExtras();
            // Order Summary
            if (bundle != null) {
                // The summary is a serialized app class, so the bundle needs the app class loader
                // to read it back.
                bundle.setClassLoader(getClass().getClassLoader());
                orderSummary = (CartSummary) bundle.getSerializable("OrderSummary");
            }

            // Order Info
            String order = getIntent().getStringExtra("orderInfo");
            AppLogger.debug("orderConfirm", "onCreate: orderInfo " + order);

            payMethod = getIntent().getStringExtra("PayMethod");
            try {
                orderObject = new JSONObject(order);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }


        // Without a summary populateSummary has nothing to draw, so the activity closes.
        if (orderSummary == null) {
            finish();
            return;
        }
        if (orderObject != null) {
            // Customer info is loaded before binding. It may schedule the promo overlay 1.5
            // seconds later.
            loadCustomerInfo(orderObject);
            bindOrderInfo(orderObject);
            populateSummary();
        }
        // Restore shipping method and promocode
        PBCart.getInstance().restoreShippingMethodAndPromoCode();

        // Marks the cached summary as shown; showSendCopyDialog sets the flag back to false when a
        // copy starts.
        PreferenceStore.instance().putBoolean("hasCachedOrderSummaryShown", true);
    }

    /**
     * Refreshes the account from the order response. It needs "customerInfo", its default-address
     * object and its free-count value. If any is missing, a JSONException skips the rest,
     * including the promo overlay.
     */
    private void loadCustomerInfo(JSONObject json) {
        try {
            JSONObject customer = json.getJSONObject("customerInfo");

            JSONObject displayAddress = customer.getJSONObject(Account.kResponseDefValues);
            Account.updateShippingAddress(displayAddress);
            // Get addresses
            JSONArray rawAddresses = customer.optJSONArray("addresses");
            // The address book is replaced from the response, saved, and then its default address
            // is selected. Selecting first would refer to the old book.
            Account.getAddressBook().loadByJSONArray(rawAddresses);
            Account.getAddressBook().save();
            Account.getAddressBook().setSelected(Account.getAddressBook().getDefaultAddress());
            Account.updateFreeCount(customer.getInt(Account.kAccountFreeRemains));

            if ((json.optJSONObject("order_confirmation_po") != null)) {
                String url = json.optJSONObject("order_confirmation_po").optString("url");
                if (!TextUtils.isEmpty(url)) {
                    orderConfirmUrl = url;

                    // The overlay is shown 1500 ms later; showPoDialog skips show() if the
                    // activity is finishing by then.
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            showPoDialog();
                        }
                    }, 1500);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void showPoDialog() {
        if(orderConfirmUrl != null) {
            confirmationDialog = new PromoOverlayDialog(this) {
                @Override
                protected String getUrl() {
                    return orderConfirmUrl;
                }
            };
            confirmationDialog.setCancelable(true);
            if (!isFinishing()) {
                confirmationDialog.show();
            }
        }
    }

    /**
     * Called on configuration change. It rebuilds the overlay only when one was already created
     * and a URL exists.
     */
    private void refreshPoDialog() {
        String messageUrl = orderConfirmUrl;
        if (messageUrl != null && confirmationDialog != null) {
            confirmationDialog = (PromoOverlayDialog) PromoOverlayDialog.refresh(confirmationDialog, messageUrl, this);
        }
    }

    /**
     * Handles two response shapes. With a nested "orderInfo" object, only the order id is read.
     * Otherwise the payment method and order id come from the top level, and the response is
     * copied into orderSummary.
     */
    private void bindOrderInfo(JSONObject jsonOrder) {
        try {
            JSONObject objOrderInfo = jsonOrder.optJSONObject("orderInfo");
            if (objOrderInfo != null) {
                String orderId = objOrderInfo.optString("orderID");
                ((TextView) findViewById(R.id.lblOrderID)).setText(String.format(RegionHelper.getString(R.string.strOrderSummaryFmt), orderId));
                if (orderId != null && !orderId.isEmpty()) {
                    // optString gives an empty string for a missing id, so only a real id replaces
                    // the stored latest order id.
                    PreferenceStore.instance().putString("user_latest_order_id", orderId);
                }
            } else {
                JSONObject payment = jsonOrder.optJSONObject("payments");
                if (payment != null) {
                    // The checks run in order and a later match overwrites an earlier one. For
                    // example, payments with both "cc" and "paypal" objects gives "paypal". isNull
                    // is true for both missing keys and JSON null.
                    if (!payment.isNull("cc")) {
                        // getJSONObject throws if "cc" is not an object. The catch below then
                        // skips the rest of the binding, including the order id.
                        payment.getJSONObject("cc");
                        payMethod = "cc";
                    }
                    if (!payment.isNull("paypal")) {
                        payMethod = "paypal";
                    }
                    if (!payment.isNull("KlarnaAuth")) {
                        payMethod = "KlarnaAuth";
                    }
                    if (!payment.isNull("elv")) {
                        payMethod = "elv";
                    }
                    if (!payment.isNull("cab")) {
                        payMethod = "cab";
                    }
                    if (!payment.isNull("gw")) {
                        payment.getJSONObject("gw");
                        payMethod = "gw";
                    }
                }
                String orderId = jsonOrder.optString("orderID");
                ((TextView) findViewById(R.id.lblOrderID)).setText(String.format(RegionHelper.getString(R.string.strOrderSummaryFmt), orderId));
                if (orderId != null && !orderId.isEmpty()) {
                    PreferenceStore.instance().putString("user_latest_order_id", orderId);
                }
                CartSummary.convertResponseToOrderInfo(jsonOrder, orderSummary);

            }
        } catch (Exception e) {
            // Any failure is reported to analytics, and the labels keep whatever they had before.
            PhotobookLogger.sendExceptionToGA(e);
        }
    }

    /**
     * Runs from onCreate, the server callback and every onResume. The item list is emptied first
     * so repeated runs do not add duplicate rows. Any exception, such as a null orderSummary, is
     * caught and leaves the rest of the labels unchanged.
     */
    private void populateSummary() {
        try {
            TextView currentLabel = ((TextView) findViewById(R.id.order_confirme_title_sendcopy));
            currentLabel.setText(PAProductManager.getInstance().isFP() ? R.string.COPY_ORDER_TITLE : R.string.COPY_ORDER_TITLE_PB);
            if (copyLabelTextSize == 0) {
                copyLabelTextSize = currentLabel.getTextSize();
            }

            LinearLayout layout = (LinearLayout) findViewById(R.id.order_confirme_sendcopy_group);
            LinearLayout detailList = (LinearLayout) findViewById(R.id.orderconfirm_datail_list);
            detailList.removeAllViews();
            // When isFP() is true the copy button is always offered for cartItems. In the books
            // branch it is offered only when exactly one book was ordered.
            if (PAProductManager.getInstance().isFP()) {
                if (orderSummary.cartItems != null) {
                    LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                    if (RegionHelper.isIN()) {
                        layoutParams.leftMargin = DisplayUtils.dipToPixels(PurpleRainApp.getLastInstance(), 15.0F);
                        layoutParams.rightMargin = DisplayUtils.dipToPixels(PurpleRainApp.getLastInstance(), 15.0F);
                    }
                    detailList.addView(CartSummary.convertResponseToLinearLayout(this, orderSummary.cartItems,
                            true, true), layoutParams);

                    if (layout != null) {
                        layout.setVisibility(View.VISIBLE);
                    }
                    Button buttonCopy = (Button) findViewById(R.id.order_confirme_command_sendcopy);
                    if (buttonCopy != null) {
                        buttonCopy.setVisibility(View.VISIBLE);
                        currentLabel.setVisibility(View.VISIBLE);
                        // The label is sized from the saved original size, 1 px smaller, so
                        // calling this again gives the same size.
                        currentLabel.setTextSize(TypedValue.COMPLEX_UNIT_PX, copyLabelTextSize - 1);
                        buttonCopy.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                showSendCopyDialog();
                            }
                        });
                    }
                }
            } else {
                if (orderSummary.books != null) {
                    LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                    if (RegionHelper.isIN()) {
                        layoutParams.leftMargin = DisplayUtils.dipToPixels(PurpleRainApp.getLastInstance(), 15.0F);
                        layoutParams.rightMargin = DisplayUtils.dipToPixels(PurpleRainApp.getLastInstance(), 15.0F);
                    }
                    detailList.addView(CartSummary.convertResponseToLinearLayout(this, orderSummary.books,
                            false, true), layoutParams);

                    if (layout != null) {
                        layout.setVisibility(View.VISIBLE);
                    }
                    Button buttonCopy = (Button) findViewById(R.id.order_confirme_command_sendcopy);
                    if (buttonCopy != null) {
                        // The group was made visible just above, and it is hidden again here when
                        // there are zero or several books. The click listener is still attached
                        // either way.
                        if (orderSummary.books.size() == 1) {
                            layout.setVisibility(View.VISIBLE);
                            buttonCopy.setVisibility(View.VISIBLE);
                            currentLabel.setVisibility(View.VISIBLE);
                            currentLabel.setTextSize(TypedValue.COMPLEX_UNIT_PX, copyLabelTextSize - 1);
                        } else {
                            layout.setVisibility(View.GONE);
                        }
                        buttonCopy.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                showSendCopyDialog();
                            }
                        });
                    }
                }
            }

            if (RegionHelper.isIN()) {
                // The IN region treats a subtotal of 0.001 or less as free and shows FREE in red.
                if (orderSummary.subtotalWithoutCode <= 0.001f) {
                    ((TextView) findViewById(R.id.orderconfirm_lblSubtotal)).setText(R.string.strFREE);
                    ((TextView) findViewById(R.id.orderconfirm_lblSubtotal)).setTextColor(ContextCompat.getColor(this,R.color.shopping_cart_red_text));
                } else {
                    ((TextView) findViewById(R.id.orderconfirm_lblSubtotal)).setText(RegionHelper.getRegionPrice(orderSummary.subtotalWithoutCode));
                    ((TextView) findViewById(R.id.orderconfirm_lblSubtotal)).setTextColor(ContextCompat.getColor(this,R.color.clr_order_primary_text));
                }
            } else {
                setTextById(R.id.orderconfirm_lblSubtotal, RegionHelper.getRegionPrice(orderSummary.subtotalWithoutCode));
            }

            // Shipping of 0.0001 or less counts as free, so float noise near zero is not shown as
            // a price.
            if (orderSummary.shippingAmount <= 0.0001f) {
                setLabelText(R.id.orderconfirm_lblShipping, getResources().getString(R.string.strFREE));
                ((TextView) findViewById(R.id.orderconfirm_lblShipping)).setTextColor(getResources().getColor(R.color.clrRed));
            } else {
                setLabelText(R.id.orderconfirm_lblShipping, RegionHelper.getRegionPrice(orderSummary.shippingAmount));
            }
            if (RegionHelper.isIN()) {
                TextView tvShippingOrg = ((TextView) findViewById(R.id.orderconfirm_lblShippingOrg));
                // The struck-through original price appears only when the code saved at least
                // 0.001 on shipping and the shown label differs from it. For example,
                // shippingWithoutCode 5 and shippingAmount 0 show FREE beside a struck 5.
                if (orderSummary.shippingWithoutCode - orderSummary.shippingAmount < 0.001f) {
                    tvShippingOrg.setVisibility(View.INVISIBLE);
                } else {
                    tvShippingOrg.setVisibility(View.VISIBLE);

                    if (!TextUtils.equals(((TextView) findViewById(R.id.orderconfirm_lblShipping)).getText().toString().trim(), RegionHelper.getRegionPrice(orderSummary.shippingWithoutCode))) {
                        tvShippingOrg.setVisibility(View.VISIBLE);
                        tvShippingOrg.setText(RegionHelper.getRegionPrice(orderSummary.shippingWithoutCode));
                        tvShippingOrg.setPaintFlags(tvShippingOrg.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
                    }
                }
            }

            // Delivery text falls back to the min–max day range only when shippingText is empty.
            String tempDeliveryDays = String.format(getResources().getString(R.string.arrive_days), orderSummary.shipping.minDays, orderSummary.shipping.maxDays);
            TextView txtUpgrade = ((TextView) findViewById(R.id.orderconfirm_txtUpgrade));
            txtUpgrade.setText(!TextUtils.isEmpty(orderSummary.shippingText) ? orderSummary.shippingText : tempDeliveryDays);
            // Sized to ten twelfths of the shipping info text, so 24 px becomes 20 px.
            txtUpgrade.setTextSize(TypedValue.COMPLEX_UNIT_PX, ((shippingInfoView.getTextSize()) * 10) / 12);

            String text = !TextUtils.isEmpty(orderSummary.shippingText) ? orderSummary.shippingText : String.format(getResources().getString(R.string.order_summary_stand_ship_info),
                    orderSummary.shipping.minDays,
                    orderSummary.shipping.maxDays);
            shippingInfoView.setText(!TextUtils.isEmpty(orderSummary.shippingText) ? orderSummary.shippingText : text);
            shippingTitleView.setText(orderSummary.shipping.shippingName);


            if (RegionHelper.isIN()) {
                // IN hides tax only when it is exactly zero; US always shows it. Other regions set
                // the label but keep the layout hidden as onCreate left it.
                if (Float.compare(orderSummary.taxAmount, 0) == 0) {
                    taxLayout.setVisibility(View.GONE);
                } else {
                    taxLayout.setVisibility(View.VISIBLE);
                    setLabelText(R.id.orderconfirm_lblTax, RegionHelper.getRegionPrice(orderSummary.taxAmount));
                }
            } else if (RegionHelper.isUS()) {
                taxLayout.setVisibility(View.VISIBLE);
                setLabelText(R.id.orderconfirm_lblTax, RegionHelper.getRegionPrice(orderSummary.taxAmount));
            } else {
                setLabelText(R.id.orderconfirm_lblTax, RegionHelper.getRegionPrice(orderSummary.taxAmount));
            }
            // No discount row when the total with the code is not lower than without it.
            if (orderSummary.totalWithoutCode - orderSummary.total < 0.0001F) {
                findViewById(R.id.layout_discount).setVisibility(View.GONE);
            } else {
                // Discount excludes the shipping saving. For example, totalWithoutCode 30, total
                // 20, shippingWithoutCode 5 and shippingAmount 0 give |10 - 5| = 5.
                float discountTotal = Math.abs(orderSummary.totalWithoutCode - orderSummary.total - (orderSummary.shippingWithoutCode - orderSummary.shippingAmount));
                // The row is also hidden when the whole saving came from shipping. For example,
                // totals 30 and 25 with shipping 5 and 0 give |5 - 5| = 0.
                if (discountTotal < 0.001F) {
                    findViewById(R.id.layout_discount).setVisibility(View.GONE);
                } else {
                    findViewById(R.id.layout_discount).setVisibility(View.VISIBLE);
                    ((TextView) findViewById(R.id.orderconfirm_lblDiscounttotal)).setText(String.format("-\b%s", RegionHelper.getRegionPrice(discountTotal)));
                }
            }

            ((TextView) findViewById(R.id.orderconfirm_lblGrandtotal)).setText(RegionHelper.getRegionPrice(orderSummary.total));
            TextView promoInfo = ((TextView) findViewById(R.id.orderconfirm_promocode_info));
            // The promo line is hidden when there is no code. With a code only the text is set, so
            // the view keeps its layout visibility.
            if(orderSummary.promoCode == null || orderSummary.promoCode.isEmpty() || promoInfo == null) {
                if(promoInfo != null) {
                    promoInfo.setVisibility(View.GONE);
                }
            } else {
                promoInfo.setText(String.format(getResources().getString(R.string.payment_promocode_info), orderSummary.promoCode));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Same behaviour as setLabelText; both throw if the id is missing, and populateSummary catches
     * that.
     */
    private void setTextById(int resId, String text) {
        ((TextView) findViewById(resId)).setText(text);
    }

    private void setLabelText(int resId, String text) {
        ((TextView) findViewById(resId)).setText(text);
    }

    /**
     * Layout width and the promo overlay are recomputed for the new configuration; failures are
     * only logged.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        try {
            super.onConfigurationChanged(newConfig);

            View scrollview = findViewById(R.id.order_confirm_scrollview);
            DisplayUtils.setContentWidth(scrollview, this);
            refreshPoDialog();
        } catch (Exception e) {
            PhotobookLogger.error(e.toString());
        }
    }

    /**
     * Tracking names depend on isFP(). The summary is redrawn on every resume, including after
     * returning from a next page or an address screen.
     */
    @Override
    protected void onResume() {
        TrackerHelper.sendEvent(this, OrderConfirmActivity.class.getName(), "Android-Screen-OrderConfirm", "enter", (long) 1);
        TrackerHelper.sendView(this, "sc_order_confirm");

        if (PAProductManager.getInstance().isFP()) {
            TrackerHelper.sendView(this, "and_order_confirm");
            TrackerHelper.sendView(this, "com_order_confirm");
        } else {
            TrackerHelper.sendView(this, "and_pb_order_confirm");
            TrackerHelper.sendView(this, "com_pb_order_confirm");
        }

        populateSummary();
        super.onResume();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Menu ids reuse string resource ids, which onOptionsItemSelected matches. With 3 orders,
        // page 1 gets Next (2 < 3) and page 2 gets Done.
        if (orderInfoList != null && pageIndex + 1 < orderInfoList.size()) {
            MenuItem item = menu.add(Menu.NONE, R.string.navigate_next, Menu.NONE, R.string.navigate_next);
            item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        } else {
            MenuItem item = menu.add(Menu.NONE, R.string.orderconfirm_done, Menu.NONE, R.string.orderconfirm_done);
            item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Done clears the static product and the cart for the current product kind, then leaves
        // for home. It returns true so the base class does not handle the item.
        if (item.getItemId() == R.string.orderconfirm_done) {

            product = null;
            if (PAProductManager.getInstance().isFP()) {
                ShoppingCart.getInstance().ClearCartItems(ShoppingCart.ClearCartMode.BacktoHome);
            } else {
                PBCart.getInstance().clear(PBCart.ClearReason.OrderConfirm_Done);
            }
            finish();
            // Jump back to home
            ActivityNavigator.switchToHomeActivity(this);

            return true;
        }

        if (item.getItemId() == R.string.navigate_next) {
            if (pageIndex + 1 < orderInfoList.size()) {
                // The new instance gets only the page index, so it has no order id and reads its
                // order from CartManager's list. This instance stays underneath for back
                // navigation.
                Intent intent = new Intent(this, OrderConfirmActivity.class);
                intent.putExtra("INTENT_PAGE_INDEX", pageIndex + 1);
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                startActivity(intent);
                overridePendingTransition(R.anim.fade_in, R.anim.no_animation);
            }
        } else if (item.getItemId() == android.R.id.home) {
            // The up arrow follows the same rule as back, so it does nothing on page 0.
            onBackPressed();
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Back on the first page is ignored, so Done is the only way out there. Later pages return to
     * the previous page's instance.
     */
    @Override
    public void onBackPressed() {
        if (pageIndex > 0) {
            super.onBackPressed();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                // The back key is always consumed, even on page 0 where nothing happens, so the
                // base class never finishes the activity.
                if (pageIndex > 0) {
                    super.onBackPressed();
                }
                return true;
        }

        return super.onKeyDown(keyCode, event);
    }

    /**
     * Asks whether to copy the order. On Yes it reloads any saved holiday-gifting items, copies
     * the cart, and opens the next step by login and address state.
     */
    private void showSendCopyDialog() {
        int bodyRes = (RegionHelper.isIN() && !PAProductManager.getInstance().isFP()) ? R.string.SEND_COPY_ALERT_BODY_PB : R.string.SEND_COPY_ALERT_BODY;
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.SEND_COPY_ALERT_TITLE);

        builder.setMessage(bodyRes).setNegativeButton(R.string.TXT_NO, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                // just ignore
            }
        }).setPositiveButton(R.string.TXT_YES, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {

                // For holiday gifting, page 1 reloads the saved holiday items and every other page
                // the normal-order items.
                if (ProductCheckoutManager.PRODUCT.UPSELL_HOLIDAY_GIFTING == product) {
                    if (pageIndex == 1) {
                        PBCart.getInstance().loadLastBookItemsForHolidayGifting();
                    } else {
                        PBCart.getInstance().loadLastBookItemsForNormalOrder();
                    }
                }
                // Try to copy the order, comparing GUIDs case-insensitively
                String currentCartGuid = CartManager.getInstance().getGuid();
                if (lastCopiedGuid.compareToIgnoreCase(currentCartGuid) != 0) {
                    CartManager.getInstance().copyOrder();
                    // The GUID is read again after copying, so a second Yes on the same copied
                    // cart does not copy it again.
                    lastCopiedGuid = CartManager.getInstance().getGuid();
                }

                // Reset the cached order summary flag
                PreferenceStore.instance().putBoolean("hasCachedOrderSummaryShown", false);

                // Logged-in users with an address go to address selection in duplicate mode. Those
                // without one go to adding an address. Signed-out users sign in first and are then
                // sent on to address selection.
                if (Account.hasLogin()) {
                    if (Account.hasAddress()) {
                        Intent intent = new Intent(OrderConfirmActivity.this, ManageAddressActivity.class);
                        intent.addCategory(Intent.CATEGORY_DEFAULT);
                        intent.setAction(ManageAddressActivity.ACTION_DUPLICATE_STRING);
                        startActivity(intent);
                        overridePendingTransition(R.anim.slide_in_right, R.anim.no_animation);
                    } else {
                        Intent intent = new Intent(OrderConfirmActivity.this, EditAddressActivity.class);
                        intent.addCategory(Intent.CATEGORY_DEFAULT);
                        intent.setAction(EditAddressActivity.SELFSERVICE_FRIEND_ADDRESS_ACTION);
                        startActivity(intent);
                        overridePendingTransition(R.anim.slide_in_right, R.anim.no_animation);
                    }
                } else {
                    Intent intent = new Intent(OrderConfirmActivity.this, SigninActivity.class);
                    // The forward page is the class name without the package prefix. For example,
                    // "com.zalrolix.wrenda.workflow.pages.addressbook.ManageAddressActivity"
                    // becomes "workflow.pages.addressbook.ManageAddressActivity".
                    intent.putExtra("ForwardPage", ManageAddressActivity.class.getName().replace("com.zalrolix.wrenda.", ""));
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.setAction(ManageAddressActivity.ACTION_DUPLICATE_STRING);
                    startActivity(intent);
                    overridePendingTransition(R.anim.slide_in_right, R.anim.no_animation);
                }
            }
        });
        AlertDialog alert = builder.create();
        alert.show();
    }


    /**
     * Only dismissed and cleared in onRefreshed.
     */
    protected ProgressDialog progressDialog;

    /**
     * Each step has its own try, so a failure closing the progress dialog still lets the copy
     * dialog or the failure toast appear.
     */
    @Override
    @SuppressLint("ShowToast")
    public void onRefreshed() {
        try {
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
                progressDialog = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            if (Account.hasAddress()) {
                showSendCopyDialog();
            } else {
                ToastHelper.makeText(OrderConfirmActivity.this, R.string.COPY_ORDER_FAILED, Toast.LENGTH_LONG).show();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void release() {
    }

    /**
     * Reuses an existing dialog if one is still set and resets its title and message before
     * showing.
     */
    private void showHistoryProgress() {
        if (historyProgressDialog == null) {
            historyProgressDialog = new ProgressDialog(this);
        }
        historyProgressDialog.setTitle(R.string.TXT_TITLE_ORDER_SUMMARY);
        historyProgressDialog.setMessage(RegionHelper.getString(R.string.TXT_GETTING_HISTORY_MSG));
        historyProgressDialog.show();
    }

    private void dismissHistoryProgress() {
        // The dialog is left alone once the activity is finishing, for example when the server
        // answers after the user has left.
        if (isFinishing()) {
            return;
        }
        historyProgressDialog.dismiss();
        historyProgressDialog = null;
    }

}
