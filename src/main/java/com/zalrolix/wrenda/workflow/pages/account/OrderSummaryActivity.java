/*
 * Shows one placed order. On create it reads the order id and flags from the launching Intent, may
 * show a notification dialog once, and asks PhotoBookAPI for the order. On success it swaps in an
 * FP or PB content layout, rebinds views, parses the JSON into a CartSummary and renders it.
 * updateSummary is the single renderer: it runs after the response and again on every onResume, so
 * it clears and rebuilds item rows, payment rows and per-package track buttons each time. When
 * opened with an orderIndex, the screen steps through CartManager's order list through a Next/Done
 * menu item, opening one new instance per order. fpOrder, shipped, orderJson and the delivery
 * numbers are written by the response handler and read by the renderer.
 */
package com.zalrolix.wrenda.workflow.pages.account;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.AppCompatButton;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.alnoro.freeprints.CartManager;
import com.alnoro.freeprints.workflow.pages.home.BaseStartActivity;
import com.alnoro.wrenda.commonlibrary.tools.DeviceUtils;
import com.alnoro.wrenda.commonlibrary.view.ToastHelper;
import com.zalrolix.fpin.R;
import com.zalrolix.wrenda.FBYActivity;
import com.zalrolix.wrenda.NavigationUtils;
import com.zalrolix.wrenda.PurpleRainApp;
import com.zalrolix.wrenda.RegionHelper;
import com.zalrolix.wrenda.helper.HttpHelper;
import com.zalrolix.wrenda.helper.TrackerHelper;
import com.zalrolix.wrenda.info.Preference;
import com.zalrolix.wrenda.mode.PBCart;
import com.zalrolix.wrenda.tools.AppLogger;
import com.zalrolix.wrenda.tools.PhotobookLogger;
import com.zalrolix.wrenda.tools.PreferenceStore;
import com.zalrolix.wrenda.utilities.networking.PhotoBookAPI;
import com.zalrolix.wrenda.workflow.pages.home.WebViewActivity;
import com.zalrolix.wrenda.workflow.pages.shoppingcart.CartItem;
import com.zalrolix.wrenda.workflow.pages.shoppingcart.CartSummary;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Order Summary
 */
@SuppressLint("HandlerLeak")
public class OrderSummaryActivity extends FBYActivity {

    /**
     * Starts as the "orderId" extra and is replaced by the response's "orderID" in populateOrder.
     * It is used in the order id label and in every track URL.
     */
    private String             orderId;
    /**
     * Tracking number used by the single track button. It is set from "deliveryNo", or from
     * "deliveryNos" only when that array has exactly one entry.
     */
    private String             deliveryNumber;
    /**
     * Holds every entry of "deliveryNos". More than one entry makes updateSummary build one button
     * per package. populateOrder appends to it and never clears it.
     */
    private List<String>       deliveryNumbers   = new ArrayList<String>();
    /**
     * Read from "date_ordered" and reformatted for some regions. updateSummary uses it both as the
     * window title and as the date label.
     */
    private String             orderDate;
    private String             orderState;
    /**
     * Captured from orderIdView in onCreate. The non-FP shipping label is reset to this colour
     * after it has been turned red for FREE.
     */
    private ColorStateList     defaultTextColors = null;
    private ViewGroup          discountLayout;
    private TextView           grandTotalView;
    private TextView           grandTotalTitleView;
    private TextView           orderIdView;
    private TextView           orderDateView;

    private TextView          orderStateView;
    private Context           context;
    /**
     * Raw order response, kept so updateSummary can rebuild the payment rows. It stays null until
     * the API call succeeds, and no payment rows are drawn while it is null.
     */
    private JSONObject        orderJson;
    private LinearLayout      taxLayout;

    private Button reorderButton;
    private Button trackShipmentButton;

    /**
     * Totals and items parsed from the response. Until the response arrives this is an empty
     * CartSummary, and that empty cart is what an early onResume renders.
     */
    private CartSummary                cart              = new CartSummary();
    private Typeface                   customTypeface;
    private ProgressDialog             progressDialog;
    private ViewGroup                  rootLayout;
    private ViewGroup                  contentContainer;
    private TextView                   discountView;
    /**
     * True when orderState contains "Shipped" and at least one tracking number exists. It gates
     * the whole track-button section of updateSummary.
     */
    private boolean                    shipped           = false;
    /**
     * Set from the "HIDE_TRACK_BTN" extra in bindViews. Once it is true, updateSummary shows no
     * track buttons at all.
     */
    private boolean                    hideTrackButton   = false;
    /**
     * Position in CartManager's order list, or -1 when the screen was not opened from that list.
     * It drives the title and the Next/Done menu item.
     */
    private int                        orderIndex        = -1;
    private boolean                    cancelledOrder    = false;
    /**
     * Selects the FP layouts. Only the API response handler changes it, and only when
     * RegionHelper.isIN() holds, so in every other region it stays false.
     */
    private boolean fpOrder = false;
    /**
     * Per-package buttons added by the last updateSummary run. They are kept so the next run can
     * remove them from the container before building a new set.
     */
    private final List<Button> trackPackageButtons = new ArrayList<Button>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        try {
            // Sets the FP layout first; the branch below then immediately replaces it.
            setContentView(R.layout.fp_activity_ordersummary);


            // fpOrder is only written by the API response, so during onCreate this always takes
            // the else arm. The content section is swapped later, once the order type is known.
            if( fpOrder ) {
                setContentView(R.layout.fp_activity_ordersummary);
            }else {
                setContentView(R.layout.activity_ordersummary);
            }


            // Must be bound before loadOrderInfo, because its callback removes the content child
            // from this view and adds the new one.
            rootLayout = (ViewGroup) findViewById(R.id.root_layout);

            ActionBar actionBar = getSupportActionBar();
            if (actionBar != null) {
                actionBar.setDisplayHomeAsUpEnabled(true);

                actionBar.setTitle(R.string.TXT_TITLE_ORDER_SUMMARY);
            }

            orderId = getIntent().getStringExtra("orderId");
            // A cancelled order gets the cancelled text in the state label, applied by bindViews
            // on every binding.
            cancelledOrder = getIntent().getBooleanExtra("isCancelledOrder", false);
            // When opened from a notification, show the notification text
            processNotification(getIntent());

            orderIndex = getIntent().getIntExtra("orderIndex", -1);
            if (orderIndex >= 0 && CartManager.getInstance().getOrderInfoList() != null && CartManager.getInstance().getOrderInfoList().size() > 1) {
                // With more than one order in the list the title reads "<confirm title> 2 of 3"
                // for orderIndex 1 in a list of 3. With exactly one order it is the plain confirm
                // title. Otherwise it is the summary title. updateSummary later replaces it with
                // the order date.
                setTitle(String.format(Locale.getDefault(), "%s %d of %d", RegionHelper.getString(R.string.title_activity_orderconfirm), orderIndex + 1, CartManager.getInstance().getOrderInfoList().size()));
            } else if (orderIndex >= 0 && CartManager.getInstance().getOrderInfoList() != null && CartManager.getInstance().getOrderInfoList().size() == 1) {
                setTitle(RegionHelper.getString(R.string.title_activity_orderconfirm));
            } else {
                setTitle(R.string.TXT_TITLE_ORDER_SUMMARY);
            }

            // Assigned before bindViews and loadOrderInfo, which use context for Intents and for
            // the progress dialog.
            context = this;

            // First binding, against the placeholder layout. orderIdView must exist here, or the
            // next line throws and the catch below skips loading the order.
            bindViews();
            defaultTextColors = orderIdView.getTextColors();
            // The bindViews call above ran before this assignment. The typeface only reaches the
            // views when the response handler calls bindViews again.
            customTypeface = Typeface.createFromAsset(getAssets(), "Roboto-Medium.ttf");

            DeviceUtils.setContentWidth(findViewById(R.id.order_summary_container), this);

            // Asynchronous call. The screen is filled from the callback, not from this method.
            loadOrderInfo(orderId);
        } catch (Exception e) {
            // Any setup failure, including a missing view, is logged and reported. The activity
            // stays open with whatever had been bound.
            e.printStackTrace();
            PhotobookLogger.sendExceptionToGA(e);
        }
    }

    @Override
    protected void release() {
    }

    @Override
    public void onConfigurationChanged(Configuration config) {
        super.onConfigurationChanged(config);
        try {
            // Android calls this only for configuration changes the activity handles itself, so
            // the content width set in onCreate is recomputed here.
            DeviceUtils.setContentWidth(findViewById(R.id.order_summary_container), this);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        TrackerHelper.sendTaplyticsView(context, "Account-OrderSummary");

        try {
            // If this runs before the order response arrives, it renders the still-empty
            // CartSummary; the response handler renders again afterwards. An exception, such as a
            // view missing from the current layout, is only reported.
            updateSummary();
            setLoadingVisible(false);
        } catch (Exception e) {
            PhotobookLogger.sendExceptionToGA(e);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    //Create Menu Option
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Next is shown while a later order exists in the cached list. Done is shown only on the
        // last of two or more orders. With 3 orders, index 1 gets Next and index 2 gets Done. A
        // single order, or orderIndex -1, adds no item.
        if (orderIndex >= 0) {
            if (orderIndex < CartManager.getInstance().restoreOrderListFromCache().size() - 1) {
                NavigationUtils.CommonMenuCreation(menu, R.string.TXT_NEXT, -1);
            } else if (CartManager.getInstance().restoreOrderListFromCache().size() > 1) {
                NavigationUtils.CommonMenuCreation(menu, R.string.TXT_DONE, -1);
            }
        }
        return super.onCreateOptionsMenu(menu);
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        if (item.getItemId() == android.R.id.home) {
            // Only going back from the first order clears the cached order list and the last book
            // items in PBCart. Going back from a later order returns to the previous summary.
            if (orderIndex == 0) {
                CartManager.getInstance().clearCachedOrderInfo();
                PBCart.getInstance().removeLastBookItemsForNormalOrder();
                PBCart.getInstance().removeLastBookItemsForHolidayGifting();
            }
            onBackPressed();
        } else if (item.getItemId() == R.id.navigate_next) {
            if (orderIndex < CartManager.getInstance().getOrderInfoList().size() - 1) {
                LinkedList<CartManager.OrderEntry> orderList = CartManager.getInstance().getOrderInfoList();
                Intent orderSummaryIntent = new Intent(NavigationUtils.getCurrentContext(), OrderSummaryActivity.class);
                // Each step opens a new OrderSummaryActivity for the next order and passes
                // index+1, so that screen's title and menu continue the sequence.
                orderSummaryIntent.putExtra("orderId", orderList.get(orderIndex + 1).getOrderinfo().orderId);
                orderSummaryIntent.putExtra("orderIndex", orderIndex + 1);
                startActivity(orderSummaryIntent);
                overridePendingTransition(R.anim.slide_in_right, R.anim.no_animation);
            } else {
                //DONE, return to starting page
                CartManager.getInstance().clearCachedOrderInfo();
                // Done clears the same state as going back from the first order, then opens the
                // start activity. FLAG_ACTIVITY_CLEAR_TOP removes the stacked summaries above that
                // activity if it is already in the task.
                PBCart.getInstance().removeLastBookItemsForNormalOrder();
                PBCart.getInstance().removeLastBookItemsForHolidayGifting();
                Intent intent = new Intent(this, BaseStartActivity.getWorkingStartActivity());

                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                this.startActivity(intent);
                this.overridePendingTransition(R.anim.fade_in, R.anim.no_animation);
            }
        }
        return super.onOptionsItemSelected(item);
    }
    //////////////////////////////////////////////////////////////////////////////////

    private void loadOrderInfo(String orderId) {
        // Reuses an existing dialog. dismissProgressDialog sets the field to null, so a later call
        // builds a new dialog.
        if (progressDialog == null)
            progressDialog = new ProgressDialog(context);

        progressDialog.setTitle(R.string.TXT_GETTING_HISTORY);
        progressDialog.setMessage(RegionHelper.getString(R.string.TXT_GETTING_HISTORY_MSG));
        progressDialog.show();
        // Step order in onSuccess matters. The content layout is swapped and the views rebound
        // before populateOrder and updateSummary run, because updateSummary looks up its views in
        // whichever content layout is attached.
        PhotoBookAPI.getsInstance().orderInfo(orderId, new PhotoBookAPI.APICallBack() {
            @Override
            public void onSuccess(JSONObject result) {

                // Only this region tells order types apart. An "order_type" of "FP" in any case,
                // or a missing or empty type, selects the FP layout; any other value selects the
                // PB layout.
                if( RegionHelper.isIN()) {
                    // orders of type FP or without a type use the FP layout
                    if( "FP".equalsIgnoreCase(result.optString("order_type"))
                            || TextUtils.isEmpty(result.optString("order_type"))) {
                        fpOrder = true;
                    }else {
                        fpOrder = false;
                    }
                }

                if( fpOrder ) {
                    // bindViews has not run yet, so this is still the date view from the previous
                    // layout.
                    if (orderDateView != null) {
                        orderDateView.setTypeface(customTypeface);
                    }

                    // Removes the content section bound last time; the new content view is added
                    // as the last child of rootLayout.
                    rootLayout.removeView(contentContainer);
                    View view = LayoutInflater.from(OrderSummaryActivity.this).inflate(R.layout.fp_ordersummary_content, null, false);
                    rootLayout.addView(view);
                }else {
                    rootLayout.removeView(contentContainer);
                    View view = LayoutInflater.from(OrderSummaryActivity.this).inflate(R.layout.pb_ordersummary_content, null, false);
                    rootLayout.addView(view);
                }


                // Rebinding picks up the new layout's views and the new fpOrder value. For
                // example, it renames the size column title for non-FP orders.
                bindViews();

                // Spinners and the dialog are cleared before parsing, so a parse failure still
                // leaves the screen usable.
                setLoadingVisible(false);
                dismissProgressDialog();

                // Must be stored before updateSummary, which reads the payments from it.
                orderJson = result;

                populateOrder(result);

                updateSummary();
            }

            @Override
            public void onFailed(JSONObject result) {
                // On failure the dialog is dismissed and the server's message is shown as a toast.
                // The screen keeps whatever was drawn from the empty cart.
                dismissProgressDialog();
                ToastHelper.makeText(OrderSummaryActivity.this, result.optString(HttpHelper.kResponseMessage), Toast.LENGTH_SHORT).show();
            }
        });
    }

    private void bindViews() {

        // Looks up every view by id in the current layout; runs once in onCreate and again after
        // the layout swap. Views that only some layouts contain are null-checked. orderIdView,
        // grandTotalView and lblTaxLinearLayout are used without a check, so every layout used
        // here must contain them.
        rootLayout = (ViewGroup) findViewById(R.id.root_layout);
        contentContainer = (ViewGroup) findViewById(R.id.content);

        discountView = (TextView) findViewById(R.id.tv_discount);
        orderStateView = (TextView) findViewById(R.id.tv_order_state);
        discountLayout = (ViewGroup) findViewById(R.id.layout_discount);
        // Uses the flag read in onCreate, so the cancelled text is reapplied after each rebinding.
        // populateOrder never writes this label.
        if (cancelledOrder) {
            if (orderStateView != null) {
                orderStateView.setText(R.string.TXT_SELF_SERVICE_ORDER_CANCELLED);
            }
        }
        orderIdView = (TextView) findViewById(R.id.order_id);
        grandTotalView = (TextView) findViewById(R.id.lblGrandtotal);

        grandTotalTitleView = (TextView) findViewById(R.id.title_grand_title);
        ViewGroup totalContainer = (ViewGroup) findViewById(R.id.total_container);
        if (totalContainer != null)
            totalContainer.setPadding(0, 0, 0, 0);

        if (orderStateView != null) {
            orderStateView.setTypeface(customTypeface);
            orderStateView.setTextColor(getResources().getColor(R.color.clr_text_discount));
        }
        orderIdView.setTypeface(customTypeface);
        grandTotalView.setTypeface(customTypeface);
        if (grandTotalTitleView != null) {
            grandTotalTitleView.setTypeface(customTypeface);
            grandTotalTitleView.setText(R.string.strTotal);
        }


        reorderButton = (Button) findViewById(R.id.btn_reorder);

        trackShipmentButton = (Button) findViewById(R.id.track_shipment_btn);
        // Single-shipment button. It starts INVISIBLE, and updateSummary shows it only for shipped
        // orders with at most one delivery number.
        if (trackShipmentButton != null) {
            trackShipmentButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // deliveryNumber and orderId are read at click time, so they hold
                    // populateOrder's values rather than their values at binding time.
                    String trackURL = Preference.getTrackShipmentUrl(deliveryNumber, orderId);
                    Intent browserIntent = new Intent(context, WebViewActivity.class);
                    browserIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    Bundle mBundle = new Bundle();
                    mBundle.putString("WebData", trackURL);
                    mBundle.putString("Title", RegionHelper.getString(R.string.TXT_TRACK_SHIPMENT));
                    mBundle.putBoolean("DoneActionBar", false);
                    browserIntent.putExtras(mBundle);
                    startActivity(browserIntent);
                    overridePendingTransition(R.anim.slide_in_right, R.anim.no_animation);
                }
            });
            trackShipmentButton.setVisibility(View.INVISIBLE);
        }

        // GONE rather than INVISIBLE, so the button takes no space. hideTrackButton also stops
        // updateSummary from adding per-package buttons.
        if (getIntent() != null && getIntent().getBooleanExtra("HIDE_TRACK_BTN", false)) {
            if (trackShipmentButton != null) {
                trackShipmentButton.setVisibility(View.GONE);
            }
            hideTrackButton = true;
        }

        taxLayout = (LinearLayout) findViewById(R.id.lblTaxLinearLayout);
        // Hidden here; updateSummary shows it only in the regions that display tax, and only for a
        // non-zero tax.
        taxLayout.setVisibility(View.GONE);

        orderDateView = (TextView) findViewById(R.id.lblOrderDate);

        // For non-FP orders in this region the size column title reads as items. The view is used
        // without a null check.
        if( RegionHelper.isIN() && !fpOrder) {
            TextView sizeTitle = (TextView) findViewById(R.id.tv_size_title);
            // PB order change the title to items
            sizeTitle.setText(R.string.strItem);
        }
    }

    private void dismissProgressDialog() {
        // Skipped while the activity is finishing. Otherwise the dialog is dismissed and the field
        // cleared, so loadOrderInfo makes a fresh dialog next time.
        if (isFinishing())
            return;
        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }
    }

    private void populateOrder(JSONObject result) {
        try {
            // A missing "orderState" or "orderID" throws JSONException, which is only logged. The
            // fields after the failing line then stay unset; a missing "orderState", for instance,
            // leaves the cart unconverted.
            orderState = result.getString("orderState");
            orderDate = result.optString("date_ordered");

            // An English "<Month> d, yyyy" value becomes "dd <Month> yyyy", so a single-digit day
            // gains a leading zero. A date in any other shape fails to parse and is shown as
            // received.
            if (!TextUtils.isEmpty(orderDate) && (RegionHelper.isUK() || RegionHelper.isIE() || RegionHelper.isIN()))  {
                // UK/IE/IN show the order date in British format
                SimpleDateFormat sourceFormat = new SimpleDateFormat("MMMM d, yyyy", Locale.US);
                SimpleDateFormat desiredFormat = new SimpleDateFormat("dd MMMM yyyy", Locale.UK);
                try {
                    Date orderDateInformat = sourceFormat.parse(orderDate);
                    orderDate = desiredFormat.format(orderDateInformat);
                } catch (ParseException e) {
                    e.printStackTrace();
                }

            }

            // supports a single deliveryNo or a list of deliveryNos
            boolean isEmpty = true;
            // isNull is true for a missing key and for JSON null. When both keys are present,
            // "deliveryNo" wins.
            if (false == result.isNull("deliveryNo")) {
                deliveryNumber = result.getString("deliveryNo");
                isEmpty = false;
            } else if (false == result.isNull("deliveryNos")) {
                String deliveryNo;
                JSONArray tmpJArray = result.getJSONArray("deliveryNos");
                for (int i = 0; i < tmpJArray.length(); i++) {
                    deliveryNo = tmpJArray.getString(i);
                    deliveryNumbers.add(deliveryNo);
                }

                // With several numbers, deliveryNumber stays unset and per-package buttons are
                // used instead. An empty array leaves isEmpty true.
                if(tmpJArray.length() == 1){
                    deliveryNumber = tmpJArray.getString(0);
                }

                if(tmpJArray.length() > 0){
                    isEmpty = false;
                }
            }
            // The state match is a case-sensitive substring test. "Shipped" with deliveryNos
            // ["A","B"] gives true; "Shipped" with no numbers gives false.
            shipped = orderState.contains("Shipped") && ((deliveryNumber != null && deliveryNumber.length() > 0) || isEmpty == false);

            orderId = result.getString("orderID");

            // Fills the shared cart instance that updateSummary renders from.
            CartSummary.convertResponseToOrderInfo(result, cart);

            try {
                // hasPendingChange ends true only when every item has promoApplied, which includes
                // the case of no items. A single item without it makes it false. FP rendering
                // reads this flag to decide whether zero amounts print as FREE.
                boolean hasPendingChange = true;
                if (cart != null && cart.cartItems != null) {
                    for (CartItem item : cart.cartItems.values()) {
                        if (!item.promoApplied) {
                            hasPendingChange = false;
                            break;
                        }
                    }
                    cart.hasPendingChange = hasPendingChange;
                }
            } catch (Exception e) {
                e.printStackTrace();
                // Any error while scanning falls back to no pending change.
                cart.hasPendingChange = false;
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private LinearLayout createPaymentMethodView(JSONObject object) {
        // Builds one payment row: a title from "ptype" and a signed amount. A positive amount gets
        // a leading "-", so 12.5 shows as "-" plus the region price of 12.5. A negative amount
        // shows its absolute value, a refund prefix and red text. An amount of 0 gets no sign. The
        // value passes through float, so it is shown at float precision.
        double amount = (float) object.optDouble("amount");
        String amountnum = (Double.compare(amount, 0) > 0 ? "-" : "") + RegionHelper.getRegionPrice((float) Math.abs(amount));

        String ptype = object.optString("ptype");
        String title;
        if (ptype == null)
            return null;
        // Types match case-insensitively. A credit card shows its last four digits after "*-". An
        // unknown type shows the raw ptype followed by a colon.
        if (ptype.equalsIgnoreCase("cc")) {// Credit Card
            String ccnumber = object.optString("cc_last4");
            title = RegionHelper.getString(R.string.TXT_CREDIT_CARD) + "*-" + ccnumber;
        } else if (ptype.equalsIgnoreCase("paypal")) {
            title = RegionHelper.getString(R.string.TXT_PAYPAL);
        } else if (ptype.equalsIgnoreCase("KlarnaAuth")) {
            title = RegionHelper.getString(R.string.TXT_KLARNA_TITLE) + ":";
        } else if (ptype.equalsIgnoreCase("elv")) { //ELV
            title = RegionHelper.getString(R.string.title_activity_elv) + ":";
        } else if (ptype.equalsIgnoreCase("cab")) { //cab
            title = RegionHelper.getString(R.string.TXT_CLICKANDBUY) + ":";
        } else if (ptype.equalsIgnoreCase("applePay")) { //Apple Pay
            title = RegionHelper.getString(R.string.TXT_APPLY_PAY) + ":";
        } else if (ptype.equalsIgnoreCase("androidPay")) { //AndroidPay
            title = RegionHelper.getString(R.string.Android_Pay) + ":";
        } else if (ptype.equalsIgnoreCase("GPAY")) { //Google Pay
            title = RegionHelper.getString(R.string.Google_Pay) + ":";
        } else if (ptype.equalsIgnoreCase("IDEL")) { //iDeal
            title = RegionHelper.getString(R.string.TXT_IDEAL) + ":";
        } else {
            title = ptype + ":";
        }
        // Negative amounts are refunds. Example: -12.5 with ptype "paypal" gives the refund text,
        // a dash, then the PayPal title, all in red.
        if (Double.compare(amount, 0) < 0) {
            title = String.format("%s \u2013 %s", RegionHelper.getString(R.string.TXT_REFUND_ORIGINAL), title);
        }

        LinearLayout resultLayout;
        // Both row layouts must contain cc_number_last4 and cc_grand_total, which are used below
        // without checks.
        if( fpOrder ) {
            resultLayout = (LinearLayout) View.inflate(this, R.layout.fp_activity_ordersummary_payment_method, null);
        }
        else {
            resultLayout = (LinearLayout) View.inflate(this, R.layout.activity_ordersummary_payment_method,     null);
        }

        TextView nameLabel = (TextView) resultLayout.findViewById(R.id.cc_number_last4);
        nameLabel.setText(title);
        TextView grandTotalLabel = (TextView) resultLayout.findViewById(R.id.cc_grand_total);
        grandTotalLabel.setText(amountnum);

        if (Double.compare(amount, 0) < 0) {
            ((TextView) resultLayout.findViewById(R.id.cc_number_last4)).setTextColor(getResources().getColor(R.color.clrRed));
            ((TextView) resultLayout.findViewById( R.id.cc_grand_total)).setTextColor(getResources().getColor(R.color.clrRed));
        }

        return resultLayout;
    }


    private void setLoadingVisible(boolean isLoading) {
        // Toggles the four total spinners. All four ids must exist in the current layout, or this
        // call throws.
        findViewById(R.id.wheelShipping).setVisibility(isLoading ? View.VISIBLE : View.INVISIBLE);
        findViewById(R.id.wheelTax).setVisibility(isLoading ? View.VISIBLE : View.INVISIBLE);
        findViewById(R.id.wheelDiscounttotal).setVisibility(isLoading ? View.VISIBLE : View.INVISIBLE);
        findViewById(R.id.wheelGrandtotal).setVisibility(isLoading ? View.VISIBLE : View.INVISIBLE);
    }

    private void updateSummary() {

        // Cart Item
        {
            // Redraws the summary from cart, orderJson and the flags, in order: items, id,
            // subtotal, shipping, tax, discount, total, payments, date, shipping method, tracking,
            // reorder. It is built to run repeatedly, because containers are cleared and old
            // package buttons are removed before new views are added.
            LinearLayout cartItemViews = (LinearLayout) findViewById(R.id.cart_items_datail);
            cartItemViews.removeAllViews();
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            LinearLayout cartItems;
            // FP orders render cart.cartItems with 15dp side margins; other orders render
            // cart.books.
            if( fpOrder ) {
                cartItems = CartSummary.convertResponseToLinearLayout(this, cart.cartItems, true, true);
                layoutParams.leftMargin = DeviceUtils.dipToPixels(PurpleRainApp.getLastInstance(), 15);
                layoutParams.rightMargin = DeviceUtils.dipToPixels(PurpleRainApp.getLastInstance(), 15);
            } else {
                cartItems = CartSummary.convertResponseToLinearLayout(this, cart.books);
            }
            if (cartItems != null) {
                cartItemViews.addView(cartItems, layoutParams);
            }
        }

        if( fpOrder ) {
            // FP orders show "#<id>"; other orders format the id through a region string.
            orderIdView.setText(String.format("#%s", orderId));
        }else {
            orderIdView.setText(String.format(RegionHelper.getString(R.string.strOrderSummaryFmt), orderId));
        }

        // subtotal
        if ( fpOrder ){
            // In FP orders, a subtotal or shipping within 0.0001 of zero shows FREE in red only
            // when no pending change is marked. Otherwise the price shows in the tertiary text
            // colour. For example, zero shipping with one item lacking promoApplied shows FREE.
            if(cart.subtotalWithoutCode <= 0.0001f && !cart.hasPendingChange) {
                ((TextView) findViewById(R.id.lblSubtotal)).setText(R.string.strFREE);
                ((TextView) findViewById(R.id.lblSubtotal)).setTextColor(ContextCompat.getColor(this, R.color.clrRed));
            } else {
                ((TextView) findViewById(R.id.lblSubtotal)).setText(RegionHelper.getRegionPrice(cart.subtotalWithoutCode));
                ((TextView) findViewById(R.id.lblSubtotal)).setTextColor(ContextCompat.getColor(this,android.R.color.tertiary_text_light));
            }

            // shipping fee
            if (cart.shippingAmount <= 0.0001f && !cart.hasPendingChange) {
                setSummaryLabel(R.id.lblShipping, getResources().getString(R.string.strFREE));
                ((TextView) findViewById(R.id.lblShipping)).setTextColor(ContextCompat.getColor(this,R.color.clrRed));
            } else {
                setSummaryLabel(R.id.lblShipping, RegionHelper.getRegionPrice(cart.shippingAmount));
                ((TextView) findViewById(R.id.lblShipping)).setTextColor(ContextCompat.getColor(this,android.R.color.tertiary_text_light));

            }
        }else {
            // Non-FP subtotal always shows as a price. Zero shipping shows FREE in red unless the
            // order is cancelled; otherwise the price shows in the colour captured in onCreate.
            setSummaryText(R.id.lblSubtotal, RegionHelper.getRegionPrice(cart.subtotalWithoutCode));

            if (cart.shippingAmount <= 0.0001f && !cancelledOrder) {
                setSummaryLabel(R.id.lblShipping, getResources().getString(R.string.strFREE));
                ((TextView) findViewById(R.id.lblShipping)).setTextColor(getResources().getColor(R.color.clrRed));
            } else {
                setSummaryLabel(R.id.lblShipping, RegionHelper.getRegionPrice(cart.shippingAmount));
                ((TextView) findViewById(R.id.lblShipping)).setTextColor(defaultTextColors);
            }
        }

        // tax fee
        if (RegionHelper.isUS() || RegionHelper.isIN()) {
            // Exact comparison: any non-zero tax shows the row. Outside these regions the row
            // stays hidden from bindViews.
            if (Float.compare(cart.taxAmount, 0f) == 0) {
                taxLayout.setVisibility(View.GONE);
            } else {
                taxLayout.setVisibility(View.VISIBLE);
                setSummaryLabel(R.id.lblTax, RegionHelper.getRegionPrice(cart.taxAmount));
            }
        }

        // discount amount
        if (!cart.hasCancelledBook) {
            // No row is shown when the code saves under half a cent (the float sums of rupee
            // totals are off by more than 0.0001).
            if (cart.totalWithoutCode - cart.total < 0.005f) {
                findViewById(R.id.layout_discount).setVisibility(View.GONE);
            } else {
                // The shown discount leaves out the shipping saving: |(totalWithoutCode - total) -
                // (shippingWithoutCode - shippingAmount)|. Totals of 50 and 40 with shipping of 5
                // and 0 give |10 - 5| = 5, printed with a leading minus. When the whole saving is
                // shipping, the row stays hidden.
                float totalDis = Math.abs(cart.totalWithoutCode - cart.total - (cart.shippingWithoutCode - cart.shippingAmount));
                if (totalDis < 0.005f) {
                    findViewById(R.id.layout_discount).setVisibility(View.GONE);
                } else {
                    findViewById(R.id.layout_discount).setVisibility(View.VISIBLE);
                    ((TextView) findViewById(R.id.lblDiscounttotal)).setText(String.format("-\b%s", RegionHelper.getRegionPrice(totalDis)));
                }
            }
        } else {
            // An order with a cancelled book never shows a discount row.
            findViewById(R.id.layout_discount).setVisibility(View.GONE);
        }

        // grand total
        ((TextView) findViewById(R.id.lblGrandtotal)).setText(RegionHelper.getRegionPrice(cart.total));

        // payments list
        LinearLayout paymentsView = (LinearLayout) findViewById(R.id.payment_method_layout);
        paymentsView.removeAllViews(); // clear previous payment views
        // update payment methods
        if (orderJson != null) {
            JSONObject payments = orderJson.optJSONObject("payments");
            if (payments != null) {
                Iterator<String> keys = payments.keys();
                while (keys.hasNext()) {
                    try {
                        String key = keys.next();
                        JSONObject object = payments.getJSONObject(key);
                        if (key != null && key.equalsIgnoreCase("gw")) // skip gw payment
                            continue;
                        if (key != null && key.equalsIgnoreCase("voucher")) // skip voucher payment
                            continue;
                        if (!object.has("ptype")) {
                            object.put("ptype", key);
                        }
                        double amount = object.optDouble("amount");
                        LinearLayout paymentView = createPaymentMethodView(object);
                        if (paymentView != null) {
                            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                            layoutParams.gravity = Gravity.END;
                            layoutParams.setMargins(0, 15, 0, 0);
                            paymentView.setLayoutParams(layoutParams);
                            paymentsView.addView(paymentView);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            } else {
                JSONArray paymentArray = orderJson.optJSONArray("payments");
                if (paymentArray != null) {
                    for (int i = 0; i < paymentArray.length(); i++) {
                        try {
                            JSONObject object = paymentArray.getJSONObject(i);
                            String payType = object.optString("ptype");
                            if (payType != null && payType.equalsIgnoreCase("gw")) // skip gw payment
                                continue;
                            if (payType != null && payType.equalsIgnoreCase("voucher")) // skip voucher payment
                                continue;
                            double amount = object.optDouble("amount");
                            LinearLayout paymentView = createPaymentMethodView(object);
                            if (paymentView != null) {
                                LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                                layoutParams.gravity = Gravity.END;
                                layoutParams.setMargins(0, 15, 0, 0);
                                paymentView.setLayoutParams(layoutParams);
                                paymentsView.addView(paymentView);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            }

        }
        // Made visible even when no rows were added.
        paymentsView.setVisibility(View.VISIBLE);


        // Order info

        setTitle(orderDate);
        // Only some layouts have a date label; the window title is set from the same string above.
        if (orderDateView != null)
            orderDateView.setText(orderDate);

        setSummaryLabel(R.id.shipping_method_title, cart.shipping.shippingName);



        // Track buttons appear only for shipped orders, when the main button is bound and not
        // hidden. More than one delivery number hides the main button and adds one "Track Package
        // n" button per number. Zero or one number shows the main button, which uses
        // deliveryNumber.
        if (shipped && trackShipmentButton != null && !hideTrackButton) {
            int deliveryNum = deliveryNumbers.size();
            LinearLayout trackPackageContainer = (LinearLayout) findViewById(R.id.deliver_bt_linearlayout);
            DisplayMetrics metrics = new DisplayMetrics();
            getWindowManager().getDefaultDisplay().getMetrics(metrics);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            // Margins are converted from dp by display density: 10dp at density 2.0 is 20 px.
            params.leftMargin = (int) (10 * metrics.density);
            params.rightMargin = (int) (10 * metrics.density);
            params.topMargin = (int) (15 * metrics.density);
            params.gravity = Gravity.CENTER_HORIZONTAL;


            // Local list that starts empty on each run, so the size check below passes for every
            // index whenever the container exists. trackPackageButtons is what carries the buttons
            // from one run to the next.
            List<Button> buttons = new ArrayList<Button>();
            // Per-package buttons from an earlier run are removed before the set is built again.
            for (Button oldButton : trackPackageButtons) {
                if (trackPackageContainer != null) {
                    trackPackageContainer.removeView(oldButton);
                }
            }
            trackPackageButtons.clear();
            if (deliveryNum > 1) {
                trackShipmentButton.setVisibility(View.GONE);
                for (int i = 0; i < deliveryNum; i++) {
                    int trackPackageNum = i + 1;
                    if (trackPackageNum > buttons.size() && trackPackageContainer != null) {
                        AppCompatButton button = new AppCompatButton(this);
                        // Every package button shares this single LayoutParams instance.
                        button.setLayoutParams(params);
                        button.setTextColor(Color.WHITE);
                        button.setPadding((int) (10 * metrics.density), 0, (int) (10 * metrics.density), 0);
                        button.setText(String.format("Track Package %s", String.valueOf(trackPackageNum)));
                        // set supportTintbackground :color
                        ViewCompat.setBackgroundTintList(button,
                                ContextCompat.getColorStateList(this, R.color.btn_default_holo_light_color));

                        trackPackageContainer.addView(button);

                        // The tag holds this package's number and is read back in the click
                        // handler, so each button tracks its own package.
                        button.setTag(deliveryNumbers.get(i));

                        button.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                String trackURL = Preference.getTrackShipmentUrl((String) v.getTag(), orderId);
                                Intent browserIntent = new Intent(context, WebViewActivity.class);
                                browserIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                Bundle mBundle = new Bundle();
                                mBundle.putString("WebData", trackURL);
                                mBundle.putString("Title", RegionHelper.getString(R.string.TXT_TRACK_SHIPMENT));
                                mBundle.putBoolean("DoneActionBar", false);
                                browserIntent.putExtras(mBundle);
                                startActivity(browserIntent);
                                overridePendingTransition(R.anim.slide_in_right, R.anim.no_animation);
                            }
                        });

                        buttons.add(button);
                        trackPackageButtons.add(button);
                    }
                }
            } else {
                trackShipmentButton.setVisibility(View.VISIBLE);
            }
        }

        // Both branches set GONE, so whenever the reorder button is bound it ends up hidden,
        // whatever "album_id" holds.
        if ((orderJson != null && !orderJson.optString("album_id").isEmpty())) {
            if (reorderButton != null) {
                reorderButton.setVisibility(View.GONE);
            }
        } else {
            if (reorderButton != null) {
                reorderButton.setVisibility(View.GONE);
            }
        }


        // Lays out again after the content swap and the rows and buttons added above.
        rootLayout.requestLayout();
        rootLayout.invalidate();
    }


    /**
     * Sets the text of the TextView with this id; the view must exist in the current layout.
     */
    private void setSummaryText(int id, String strValue) {
        ((TextView) findViewById(id)).setText(strValue);
    }

    /**
     * Same lookup and set as setSummaryText; used for shipping, tax and shipping-method labels.
     */
    private void setSummaryLabel(int id, String string) {
        ((TextView) findViewById(id)).setText(string);
    }

    private void processNotification(Intent intent) {
        // Shows the "notification_info" text in a dialog, at most once while the stored flag stays
        // set. It returns early with no extras, with the flag already set, or with
        // "needshowNotificationDialog" false, which defaults to true.
        Bundle b = intent.getExtras();
        if (b == null)
            return;

        // Check if has been shown
        boolean hasShown = PreferenceStore.instance().getBoolean("hasShownNotificationDialog", false);
        if (hasShown)
            return;

        // Check if the dialog is wanted
        boolean needTofetch = b.getBoolean("needshowNotificationDialog", true);
        if (false == needTofetch)
            return;

        if (b.containsKey("notification_info")) {
            String NotificationInfo = b.getString("notification_info");
            AppLogger.info(OrderSummaryActivity.class.getSimpleName(), "processNotification: " + NotificationInfo);

            try {
                AlertDialog.Builder builder = new AlertDialog.Builder(this);

                builder.setTitle(R.string.DLG_TITLE_REMOTE_NOTIFICATION).setMessage(NotificationInfo)

                        .setPositiveButton(R.string.TXT_OK, null);

                builder.show();
                // The flag is stored only after show() returns. If building or showing the dialog
                // throws, the flag stays unset and a later Intent can try again.
                PreferenceStore.instance().putBoolean("hasShownNotificationDialog", true);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
