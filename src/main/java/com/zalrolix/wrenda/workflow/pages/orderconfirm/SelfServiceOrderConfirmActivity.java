/*
 * Shows the confirmation page after a self-service change to an order (an edit, a cancellation or
 * an address change), built from a CartSummary and an orderInfo JSON string passed in the
 * launching Intent. onCreate reads the extras and picks the page mode from the "from" extra. It
 * then fills the item list, either row by row through addDetailRow for the FP product type or as
 * one block of books for other types, and applies customer data and the order id from the JSON.
 * Each onResume calls updateSummary, which fills the totals, shipping, tax and discount rows from
 * the cartSummary field that onCreate must already have set. The send-copy dialog and the
 * address-book refresh callback lead on to address or sign-in pages, and the Done menu item clears
 * the cart and returns to the start page.
 */
package com.zalrolix.wrenda.workflow.pages.orderconfirm;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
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
import com.zalrolix.wrenda.PurpleRainApp;
import com.zalrolix.wrenda.RegionHelper;
import com.zalrolix.wrenda.SizeTypeManager;
import com.zalrolix.wrenda.helper.TrackerHelper;
import com.zalrolix.wrenda.info.Account;
import com.zalrolix.wrenda.info.AddressBookHelper;
import com.zalrolix.wrenda.info.PAProductManager;
import com.zalrolix.wrenda.mode.PBCart;
import com.zalrolix.wrenda.tools.AppLogger;
import com.zalrolix.wrenda.tools.PhotobookLogger;
import com.zalrolix.wrenda.tools.PreferenceStore;
import com.zalrolix.wrenda.tools.PromoOverlayDialog;
import com.zalrolix.wrenda.workflow.pages.account.SigninActivity;
import com.zalrolix.wrenda.workflow.pages.addressbook.AddressCellView;
import com.zalrolix.wrenda.workflow.pages.addressbook.EditAddressActivity;
import com.zalrolix.wrenda.workflow.pages.addressbook.ManageAddressActivity;
import com.zalrolix.wrenda.workflow.pages.shippingaddress.ShippingAddress;
import com.zalrolix.wrenda.workflow.pages.shoppingcart.CartItem;
import com.zalrolix.wrenda.workflow.pages.shoppingcart.CartSummary;
import com.zalrolix.wrenda.workflow.pages.upsell.UpsellManager2;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements AddressBookRefreshListener so that onRefreshed can close the progress dialog and
 * reopen the send-copy dialog when the listener is called.
 */
public class SelfServiceOrderConfirmActivity extends FBYActivity implements AddressBookHelper.AddressBookRefreshListener {

    /**
     * Set in onCreate from the "OrderSummary" extra, and onCreate finishes the activity when it is
     * null. updateSummary and addDetailRow read it without a null check, so both depend on
     * onCreate having got past that point.
     */
    private CartSummary cartSummary;
    /**
     * Page mode taken from the "from" extra, and it stays "edit" when the extra is absent. Of the
     * three modes, only "cancel" stops updateSummary from overwriting the shipping info text.
     */
    private String from = "edit";
    /**
     * Filled from the "PayMethod" extra in onCreate.
     */
    private String payMethod = null;
    /**
     * URL of the promotional overlay, set by applyOrderInfo from order_confirmation_po. While it
     * is null, showUrlDialog and refreshUrlDialog do nothing.
     */
    private String poUrl;
    /**
     * Overlay currently shown. refreshUrlDialog replaces this reference with whatever
     * PromoOverlayDialog.refresh returns.
     */
    private PromoOverlayDialog urlDialog;
    /**
     * Looked up only in changeAddress mode and stays null otherwise, which is why loadAddress
     * checks it before use.
     */
    private AddressCellView addressCell;
    /**
     * Looked up only in changeAddress mode. updateSummary resizes it only when it is not null.
     */
    private TextView updatedAddress;
    private LinearLayout taxLayout;
    private TextView shippingTitle;
    private TextView shippingInfo;
    /**
     * Position of this page, read from INTENT_PAGE_INDEX. A value of 0 disables back navigation,
     * and next-page navigation compares pageIndex+1 with the size of CartManager's order info
     * list.
     */
    private int pageIndex = 0;
    /**
     * onRefreshed dismisses it if it is showing and then sets it to null.
     */
    protected ProgressDialog progressDialog;
    /**
     * Guid of the cart last copied from the send-copy dialog. It is compared case-insensitively
     * with CartManager's current guid, so pressing Yes again for the same cart does not call
     * copyOrder a second time.
     */
    private String lastCopiedGuid = "";
    /**
     * Defaults to FP and is replaced by the "product" extra when that key is present. FP selects
     * per-size rows and the COPY_ORDER_TITLE text; any other value selects the books block and
     * COPY_ORDER_TITLE_PB.
     */
    private PAProductManager.eFreeprints_ProductType productType = PAProductManager.eFreeprints_ProductType.FP;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_selfservice_orderconfirm);

        // Sets a 16dp start inset and a zero end inset on the toolbar.
        getmToolbar().setContentInsetsRelative(DeviceUtils.dipToPixels(PurpleRainApp.getLastInstance(), 16), 0);

        // These account and upsell calls run before the intent is checked, so they still happen
        // when the activity finishes straight away.
        Account.update();

        UpsellManager2.getInstance().cleanMyDeals();

        UpsellManager2.getInstance().clearMoreSizeBooks();

        Intent intent = getIntent();
        // Without an intent there are no extras to read, so the activity finishes before any view
        // lookup.
        if (null == intent) {
            finish();
            return;
        }

        // A missing extra gives 0, which makes this the first page, where the back key is ignored.
        pageIndex = intent.getIntExtra("INTENT_PAGE_INDEX", 0);
        setTitle(RegionHelper.getString(R.string.title_activity_orderconfirm));

        TextView copyOrderTv = (TextView) findViewById(R.id.order_confirme_title_sendcopy);

        shippingTitle = ((TextView) findViewById(R.id.orderconfirm_shipping_title));
        shippingInfo = (TextView) findViewById(R.id.order_summary_shippinginfo);
        TextView booklet_ship_tip = (TextView) findViewById(R.id.order_summary_shippinginfo_tip);
        // The booklet shipping tip is shown only in the IN region.
        if (null != booklet_ship_tip) {
            booklet_ship_tip.setVisibility(RegionHelper.isIN() ? View.VISIBLE : View.GONE);
        }
        LinearLayout sendCopyGroup = (LinearLayout) findViewById(R.id.order_confirme_sendcopy_group);

        // The medium typeface is loaded from assets on each onCreate and applied to the order id
        // title, the thank-you text, the grand total title and the grand total amount.
        Typeface mediumFace = Typeface.createFromAsset(getAssets(), "Roboto-Medium.ttf");

        // Set typefaces
        TextView orderIdTitleTv = (TextView) findViewById(R.id.lblOrderID);
        if (null != orderIdTitleTv) {
            orderIdTitleTv.setTypeface(mediumFace);
        }
        TextView thankTv = (TextView) findViewById(R.id.order_confirme_thankyou);
        thankTv.setTypeface(mediumFace);
        TextView totalTitleTv= (TextView) findViewById(R.id.orderconfirm_grandtotal_title);
        if (null != totalTitleTv) {
            totalTitleTv.setTypeface(mediumFace);
        }
        TextView totalTv = (TextView) findViewById(R.id.orderconfirm_lblGrandtotal);
        if (null != totalTv) {
            totalTv.setTypeface(mediumFace);
        }

        // Tax row is shown only for US or IN
        taxLayout = (LinearLayout) findViewById(R.id.lblTaxLinearLayout);

        // Hides the tax row in every region other than US and IN. For IN, updateSummary can hide
        // it again when the tax is zero.
        if (!(RegionHelper.isUS() || RegionHelper.isIN())) {
            taxLayout.setVisibility(View.GONE);
        }

        // Set width of content
        View contentView = findViewById(R.id.order_confirm_scrollview);
        // onConfigurationChanged repeats this call so the content width follows rotation.
        DeviceUtils.setContentWidth(contentView, this);

        Bundle bdl = intent.getExtras();
        // Gives the Bundle this class's loader so that getSerializable can rebuild app classes
        // such as CartSummary.
        bdl.setClassLoader(getClass().getClassLoader());
        cartSummary = (CartSummary) bdl.getSerializable("OrderSummary");
        String orderInfo = getIntent().getStringExtra("orderInfo");
        JSONObject info = null;
        try {
            // A missing or malformed orderInfo string leaves info null. The order id and the
            // customer data are then not applied, but the page still shows the summary.
            if (null != orderInfo) {
                info = new JSONObject(orderInfo);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // A value of the wrong type throws ClassCastException, which is caught and leaves
        // productType at FP. A stored null becomes the product type and therefore takes the non-FP
        // path.
        if (bdl.containsKey("product")) {
            PAProductManager.eFreeprints_ProductType product = null;
            try {
                product = (PAProductManager.eFreeprints_ProductType) bdl.getSerializable("product");
                productType = product;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // The copy-order title wording depends on the product type resolved just above, so this
        // line must stay after the "product" lookup.
        copyOrderTv.setText(productType == PAProductManager.eFreeprints_ProductType.FP ? R.string.COPY_ORDER_TITLE : R.string.COPY_ORDER_TITLE_PB);

        AppLogger.debug("orderConfirm", "onCreate: orderInfo " + orderInfo);
        payMethod = getIntent().getStringExtra("PayMethod");
        // Only the three known modes change the page. Any other "from" value leaves the layout's
        // default texts in place.
        if(getIntent().getStringExtra("from")!=null){
            from =getIntent().getStringExtra("from");
            if("edit".equals(from)){
                thankTv.setText(R.string.TXT_SELF_SERVICE_ORDER_UPDATEED);
            }else if("cancel".equals(from)){
                ((TextView) findViewById(R.id.orderconfirm_Discounttotal_title)).setText(R.string.TXT_REFUND);
                // A refund message from the server replaces the default cancel text. updateSummary
                // skips shippingInfo in cancel mode, so this text stays on screen.
                if (null != info && !TextUtils.isEmpty(info.optString("msg_cancel_refund_issue"))) {
                    shippingInfo.setText(info.optString("msg_cancel_refund_issue"));
                } else {
                    shippingInfo.setText(R.string.TXT_CANCLED_MSG);
                }

                thankTv.setText(R.string.TXT_SELF_SERVICE_ORDER_CANCELLED);
            }else if("changeAddress".equals(from)){
                // Address-change mode shows the new address cell and hides the item list, since
                // the items did not change.
                shippingInfo.setVisibility(View.VISIBLE);
                updatedAddress = (TextView) findViewById(R.id.tv_updated_address);
                updatedAddress.setVisibility(View.VISIBLE);
                String addressId = getIntent().getStringExtra("addressId");
                addressCell = (AddressCellView) findViewById(R.id.address_cell);
                loadAddress(addressId);
                thankTv.setText(R.string.TXT_SELF_SERVICE_ORDER_CHANEG_ADDRESS);
                findViewById(R.id.order_confirm_item_layout).setVisibility(View.GONE);
            }

        }

        // This check comes after the mode setup, so those view changes are made even when the
        // activity then finishes for lack of a summary.
        if(cartSummary==null){
            finish();
            return;
        }

        LinearLayout detailScrollView = (LinearLayout) findViewById(R.id.orderconfirm_datail_list);

        // Rows are added in the order of these size type descriptions, not in the order of the
        // cart map.
        List<SizeTypeManager.SizeTypeDescription> sizeTypes = SizeTypeManager.sharedController().getSizeTypeDescriptions();

        // 加已有的项目
        if (productType == PAProductManager.eFreeprints_ProductType.FP) {
            // For each size type there can be two rows: a free row keyed "Free"+sizeType, checked
            // only for the free size type, and then a paid row keyed by sizeType itself. For
            // example, with free size type A and cart items FreeA quantity 10 and A quantity 5,
            // the list gets a row of 10 with FREE in every price column, followed by a row of 5
            // with region prices.
            if (null != cartSummary.cartItems) {
                String sizeType;
                for (SizeTypeManager.SizeTypeDescription sizeTypeDescription : sizeTypes) {
                    sizeType = sizeTypeDescription.sizeType;
                    // Show free items of the free size type
                    {
                        if (sizeType.compareToIgnoreCase(SizeTypeManager.sharedController().getFreeSizeType()) == 0) {
                            if (cartSummary.cartItems.containsKey("Free" + sizeType)) {
                                CartItem cartItem = cartSummary.cartItems.get("Free" + sizeType);
                                if (cartItem.quantity > 0) {
                                    // Items whose product name has no size type description get no
                                    // row.
                                    SizeTypeManager.SizeTypeDescription desc = SizeTypeManager.sharedController().findSizeTypeDescription(cartItem.productName);
                                    if (null != desc) {
                                        String sizeTitle = desc.title;
                                        String freeTxt = this.getResources().getString(R.string.strFREE);
                                        addDetailRow(cartItem.quantity, sizeType, sizeTitle, freeTxt, freeTxt, freeTxt, freeTxt);
                                    }
                                }
                            }
                        }
                    }
                    if (cartSummary.cartItems.containsKey(sizeType)) {
                        CartItem cartItem = cartSummary.cartItems.get(sizeType);

                        if (cartItem.quantity > 0) {
                            SizeTypeManager.SizeTypeDescription desc = SizeTypeManager.sharedController().findSizeTypeDescription(cartItem.productName);
                            if (null != desc) {
                                String sizeTitle = desc.title;

                                // The second price argument fills the amount column of the row, so
                                // that column shows the item's tax formatted as a region price.
                                addDetailRow(cartItem.quantity,
                                        sizeType,
                                        sizeTitle,
                                        RegionHelper.getRegionPrice(cartItem.price),
                                        RegionHelper.getRegionPrice(cartItem.tax),
                                        RegionHelper.getRegionPrice(cartItem.price),
                                        RegionHelper.getRegionPrice(cartItem.tax)
                                );

                            }
                        }
                    }
                }

            }
        } else {
            if (null != cartSummary.books) {
                // Add item
                detailScrollView.addView(CartSummary.convertResponseToLinearLayout(SelfServiceOrderConfirmActivity.this, cartSummary.books));
                // Hide the send copy group

                if(null!=sendCopyGroup)
                    sendCopyGroup.setVisibility(View.GONE);
                Button sendCopyBtn = (Button) findViewById(R.id.order_confirme_command_sendcopy);
                if (null != sendCopyBtn) {
                    // The button is hidden in both branches. With exactly one book the copy title
                    // stays visible, and its text size is cut by one pixel.
                    if (cartSummary.books.size() == 1) {
                        sendCopyBtn.setVisibility(View.GONE);

                        copyOrderTv.setVisibility(View.VISIBLE);
                        copyOrderTv.setTextSize(TypedValue.COMPLEX_UNIT_PX, copyOrderTv.getTextSize()-1);
                    } else {
                        sendCopyBtn.setVisibility(View.GONE);
                        copyOrderTv.setVisibility(View.GONE);
                    }

                    sendCopyBtn.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            showSendCopyDialog();
                        }
                    });
                }
            }
        }



        // When the JSON was missing or malformed, the customer data, the overlay and the order id
        // are all skipped.
        if (null != info) {
            applyOrderInfo(info);
            saveOrderId(info);
        }

        // Runs last, after the page has been filled from the summary.
        PBCart.getInstance().restoreShippingMethodAndPromoCode();
    }

    /**
     * Inflates one row and appends it to the detail list. The row shows the amount, the size title
     * with line breaks turned into spaces, the price and the total. When the price text matches
     * strFREE, both price and total turn red. Easel size types get a 10dp title in DE, FR,
     * French-language BE, IT and ES.
     */
    private void addDetailRow(int amount, String sizeType, String sizeTitle, String price, String total, String priceAfterDiscount, String totalAfterDiscount) {
        LinearLayout detailScrollView = (LinearLayout) findViewById(R.id.orderconfirm_datail_list);
        LayoutInflater inflater = (LayoutInflater) this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // The row is inflated with no parent. addView then gives it default
        // LinearLayout.LayoutParams, which is what makes the cast below valid before width and
        // height are set.
        LinearLayout itemView = (LinearLayout) inflater.inflate(R.layout.common_cart_item_linearlayout, null);
        detailScrollView.addView(itemView);

        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);

        LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) itemView.getLayoutParams();
        lp.width = LinearLayout.LayoutParams.MATCH_PARENT;
        lp.height = LinearLayout.LayoutParams.WRAP_CONTENT;
        itemView.setLayoutParams(lp);

        TextView amountTv = (TextView) itemView.findViewById(R.id.lbCommonCount);
        if (null != amountTv) {
            amountTv.setText(String.valueOf(amount));
        }

        TextView sizeTypeTv = (TextView) itemView.findViewById(R.id.lblCommonSizeTitle);
        if (null != sizeTypeTv) {
            sizeTypeTv.setText(sizeTitle.replace("\n", " "));

            if (SizeTypeManager.isEaselType(sizeType)) {
                if (RegionHelper.isDE()) {
                    sizeTypeTv.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 10);
                }else if(RegionHelper.isFR()||(RegionHelper.isBE()&&RegionHelper.isLaunguageFR())){
                    sizeTypeTv.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 10);
                }else if(RegionHelper.isIT()){
                    sizeTypeTv.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 10);
                }else if(RegionHelper.isES()){
                    sizeTypeTv.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 10);
                }
            }
        }

        TextView priceTv = (TextView) itemView.findViewById(R.id.lblCommonPrice);
        if (null != priceTv) {
            if (cartSummary.totalWithoutCode == cartSummary.total) {
                priceTv.setText(price);
            } else {
                priceTv.setText(price);
            }
            // The free row passes the strFREE text as its price, so a case-insensitive match with
            // that text marks the row as free.
            if (price.compareToIgnoreCase(this.getResources().getString(R.string.strFREE)) == 0) {
                priceTv.setTextColor(this.getResources().getColor(R.color.clrRed));
            }
        }

        TextView totalTv = (TextView) itemView.findViewById(R.id.lblCommonAmount);
        if (null != totalTv) {
            if (cartSummary.totalWithoutCode == cartSummary.total) {
                totalTv.setText(total);
            } else {
                totalTv.setText(total);
            }
            if (price.compareToIgnoreCase(this.getResources().getString(R.string.strFREE)) == 0) {
                totalTv.setTextColor(this.getResources().getColor(R.color.clrRed));
            }

        }
    }
    /**
     * Looks the id up among all addresses in the account's address book. When setAddress returns
     * false the cell is hidden, and any exception leaves the cell as it is in the layout.
     */
    private void loadAddress(String addId) {
        try {
            ShippingAddress address=Account.getAddressBook().findAddressByIDFromAllAddresses(addId);

            if (null != addressCell && null != address) {

                addressCell.setCellMode(AddressCellView.CellMode.CELL_NOTOUCH);
                if (!addressCell.setAddress(address)) {
                    addressCell.setVisibility(View.GONE);

                } else {

                    addressCell.setVisibility(View.VISIBLE);

                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    /**
     * Requires customerInfo. A missing key, or a missing default-values or free-remains entry,
     * throws JSONException, which skips the remaining steps including the overlay. The address
     * list is loaded and saved before the default address is selected, so the selection comes from
     * the new list.
     */
    private void applyOrderInfo(JSONObject orderInfo) {
        try {
            JSONObject customerInfo = orderInfo.getJSONObject("customerInfo");
            Account.updateShippingAddress(customerInfo.getJSONObject(Account.kResponseDefValues));
            JSONArray addresses = customerInfo.optJSONArray("addresses");
            Account.getAddressBook().loadByJSONArray(addresses);
            Account.getAddressBook().save();
            Account.getAddressBook().setSelected(Account.getAddressBook().getDefaultAddress());
            Account.updateFreeCount(customerInfo.getInt(Account.kAccountFreeRemains));
            if (orderInfo.optJSONObject("order_confirmation_po") != null) {
                String url = orderInfo.optJSONObject("order_confirmation_po").optString("url");
                if (!TextUtils.isEmpty(url)) {
                    poUrl = url;
                    // The Handler is created on the main thread in onCreate, so the overlay opens
                    // on that thread 1500 ms later. showUrlDialog then checks isFinishing in case
                    // the page has closed meanwhile.
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            showUrlDialog();
                        }
                    }, 1500);
                }
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds the overlay as an anonymous subclass whose getUrl returns the poUrl field when it is
     * called.
     */
    private void showUrlDialog() {
        if (poUrl != null && !isFinishing()) {
            urlDialog = new PromoOverlayDialog(this) {
                @Override
                protected String getUrl() {
                    return poUrl;
                }
            };
            urlDialog.setCancelable(true);
            urlDialog.show();
        }
    }

    private void refreshUrlDialog() {
        // Runs from onConfigurationChanged, and only when an overlay has already been created.
        if (poUrl != null && urlDialog != null) {
            urlDialog = (PromoOverlayDialog) PromoOverlayDialog.refresh(urlDialog, poUrl, this);
        }
    }

    // Show the order id and remember it as the latest order
    private void saveOrderId(JSONObject orderInfo) {
        // getString throws when orderID is missing, and the exception is sent to GA. An empty id
        // is still shown in the title but is not stored under user_latest_order_id.
        try {
            JSONObject summary = orderInfo.getJSONObject("orderInfo");
            String orderId = summary.getString("orderID");
            TextView orderIdTitle = (TextView) findViewById(R.id.lblOrderID);
            orderIdTitle.setText(String.format(RegionHelper.getString(R.string.strOrderSummaryFmt), orderId));

            if (null != orderId && !orderId.isEmpty()) {
                PreferenceStore.instance().putString("user_latest_order_id", orderId);
            }
        } catch (Exception e) {
            PhotobookLogger.sendExceptionToGA(e);
        }
    }



    /**
     * Runs on every onResume, so returning to the page rewrites each row from cartSummary. An
     * exception part way through is caught, and the rows after that point keep their previous
     * text.
     */
    private void updateSummary() {

        try {
            if (RegionHelper.isIN() && (productType == PAProductManager.eFreeprints_ProductType.PB)) {
                TextView tv_size_title = (TextView) findViewById(R.id.tv_size_title);
                if (null != tv_size_title)
                    tv_size_title.setText(R.string.strItem);
            }
            setLabelText(R.id.orderconfirm_lblSubtotal, RegionHelper.getRegionPrice(cartSummary.subtotalWithoutCode));
            setValueText(R.id.orderconfirm_lblShipping, RegionHelper.getRegionPrice(cartSummary.shippingAmount));

            // Formats arrive_days with the shipping min and max days, for example 3 and 5.
            String stdDelTimeTxt = String.format(getResources().getString(R.string.arrive_days), cartSummary.shipping.minDays, cartSummary.shipping.maxDays);
            TextView txtUpgrade = (TextView) findViewById(R.id.orderconfirm_txtUpgrade);

            // Prefer the delivery text from the summary when present
            if (!TextUtils.isEmpty(cartSummary.shippingText)) {
                txtUpgrade.setText(cartSummary.shippingText);
            } else {
                txtUpgrade.setText(stdDelTimeTxt);
            }
            // Scales to 10/12 of the shipping info size. For example, 24px becomes 20px.
            txtUpgrade.setTextSize(TypedValue.COMPLEX_UNIT_PX, 10 * shippingInfo.getTextSize() / 12);
            if (null != updatedAddress) {
                updatedAddress.setTextSize(TypedValue.COMPLEX_UNIT_PX, 10 * shippingInfo.getTextSize() / 12);
            }
            // Cancel mode already wrote the refund message to shippingInfo in onCreate, so it is
            // not overwritten here.
            if (!from.equals("cancel")) {
                String stsText;
                if (!TextUtils.isEmpty(cartSummary.shippingText)) {
                    stsText = cartSummary.shippingText;
                } else {
                    stsText = String.format(getResources().getString(R.string.order_summary_stand_ship_info),
                            cartSummary.shipping.minDays, cartSummary.shipping.maxDays);
                }
                shippingInfo.setText(!TextUtils.isEmpty(cartSummary.shippingText) ? cartSummary.shippingText : stsText);
            }
            shippingTitle.setText(cartSummary.shipping.shippingName);
            setValueText(R.id.orderconfirm_lblTax, RegionHelper.getRegionPrice(cartSummary.taxAmount));
            // 对于印度 当tax为0的时候 隐藏tax字样
            if (RegionHelper.isIN()) {
                // Float.compare matches only an exact zero. Any non-zero tax shows the row again,
                // even one that rounds to zero when formatted.
                if(Float.compare(cartSummary.taxAmount, 0.0f)==0){
                    taxLayout.setVisibility(View.GONE);
                }else{
                    taxLayout.setVisibility(View.VISIBLE);
                }
            }


            // The discount row is shown only when totalWithoutCode exceeds total by at
            // least half the smallest coin, 0.005, so the float step between two readings of the
            // same amount shows no row. For example, 10.00 before and 8.50 after shows a discount
            // of 1.50. A grand total at or above the pre-discount total hides the row.
            if (cartSummary.totalWithoutCode - cartSummary.total < 0.005f) {
                findViewById(R.id.layout_discount).setVisibility(View.GONE);
            } else {
                findViewById(R.id.layout_discount).setVisibility(View.VISIBLE);
                ((TextView) findViewById(R.id.orderconfirm_lblDiscounttotal)).setText(String.format("-\b%s", RegionHelper.getRegionPrice(Math.abs(cartSummary.totalWithoutCode - cartSummary.total))));
            }

            ((TextView) findViewById(R.id.orderconfirm_lblGrandtotal)).setText(RegionHelper.getRegionPrice(cartSummary.total));

            TextView promocodetv = (TextView) findViewById(R.id.orderconfirm_promocode_info);
            // The promo line appears only for a non-empty code; otherwise the view is hidden.
            if (null != cartSummary.promoCode && !cartSummary.promoCode.isEmpty()
                    && null != promocodetv) {
                promocodetv.setText(String.format(getResources().getString(R.string.payment_promocode_info), cartSummary.promoCode));
            } else {
                if (null != promocodetv)
                    promocodetv.setVisibility(View.GONE);
            } 
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void setLabelText(int id, String text) {
        // A missing id makes findViewById return null, and the NullPointerException is caught by
        // updateSummary, which then skips the remaining rows.
        TextView txt = (TextView) findViewById(id);
        txt.setText(text);
    }

    private void setValueText(int id, String text) {
        // Same behavior as setLabelText: a missing id ends updateSummary early through its catch
        // block.
        TextView txt = (TextView) findViewById(id);
        txt.setText(text);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        try {
            // Re-applies the content width and refreshes an open overlay after rotation. Errors
            // are logged rather than thrown.
            super.onConfigurationChanged(newConfig);
            // Set width of content
            View contentView = findViewById(R.id.order_confirm_scrollview);
            DeviceUtils.setContentWidth(contentView, this);
            refreshUrlDialog();
        } catch (Exception e) {
            PhotobookLogger.error(e.toString());
        }
    }

    @Override
    protected void onResume() {
        // The screen event is sent before the summary is refreshed.
        TrackerHelper.sendEvent(this, SelfServiceOrderConfirmActivity.class.getName(), "Android-Screen-OrderConfirm", "enter",1L);
        updateSummary();
        super.onResume();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The string resource id doubles as the menu item id, and onOptionsItemSelected matches on
        // that same value.
        menu.add(0, R.string.orderconfirm_done, 0, R.string.orderconfirm_done).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        if (item.getItemId() == R.string.orderconfirm_done) {

            // The cart is cleared with the self-service reason before the page finishes. The start
            // activity is then opened with CLEAR_TOP, which removes the pages stacked above it.
            PBCart.getInstance().clear(PBCart.ClearReason.SelfService_OrderConfirm_Done);

            finish();
            Intent startIntent = new Intent(this, BaseStartActivity.getWorkingStartActivity());
            startIntent.addCategory(Intent.CATEGORY_DEFAULT);
            startIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(startIntent);
            overridePendingTransition(R.anim.fade_in, R.anim.no_animation);
            return true;
        }
        if (item.getItemId() == R.string.navigate_next) {
            // Opens the next page only while pageIndex+1 is inside CartManager's order info list.
            if (pageIndex+1 < CartManager.getInstance().getOrderInfoList().size()) {
                Intent intent = new Intent(this, SelfServiceOrderConfirmActivity.class);
                intent.putExtra("INTENT_PAGE_INDEX", pageIndex+1);
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                startActivity(intent);
                overridePendingTransition(R.anim.fade_in, R.anim.no_animation);
            }
        }
        else if (item.getItemId() == android.R.id.home) {
            // Goes through onBackPressed, which does nothing on the first page.
            onBackPressed();
        }

        // Also reached after the next-page and home branches, so the superclass sees those items
        // as well.
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        // The back action is ignored on the first page.
        if (pageIndex > 0) { // Back key is disabled on the first page
            super.onBackPressed();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // The key is consumed even on the first page, where nothing happens, so the system
            // does not close the activity.
            if (pageIndex > 0) {
                super.onBackPressed();
            }
            // Back key is disabled on the first page
            return true;
        }

        return super.onKeyDown(keyCode, event);
    }

    private void showSendCopyDialog() {
        // The body text differs only for IN when the product is not FP.
        int confirmStringId = R.string.SEND_COPY_ALERT_BODY;

        // for 印度 地址，文案有所差别
        if (RegionHelper.isIN() && productType != PAProductManager.eFreeprints_ProductType.FP) {
            confirmStringId = R.string.SEND_COPY_ALERT_BODY_PB;
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(SelfServiceOrderConfirmActivity.this);
        builder.setTitle(R.string.SEND_COPY_ALERT_TITLE);
        builder.setMessage(confirmStringId)
                .setNegativeButton(R.string.TXT_NO, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                    }
                })
                .setPositiveButton(R.string.TXT_YES,
                        new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                // The order is copied at most once per cart guid; the guid is read
                                // again after copyOrder and stored for the next check.
                                String guid = CartManager.getInstance().getGuid();
                                // avoid send copy twice for once
                                if (lastCopiedGuid.compareToIgnoreCase(guid) != 0) {
                                    CartManager.getInstance().copyOrder();
                                    lastCopiedGuid = CartManager.getInstance().getGuid();
                                }

                                // Routing after the copy: signed in with an address goes to
                                // ManageAddressActivity with the duplicate action, signed in
                                // without an address goes to EditAddressActivity, and not signed
                                // in goes to SigninActivity with ManageAddressActivity as the
                                // forward page.
                                if (Account.hasLogin()) {
                                    if (Account.hasAddress()) {
                                        // 已创建地址 发起复制订单请求之后进入发送复印本页面
                                        Intent intent = new Intent(SelfServiceOrderConfirmActivity.this, ManageAddressActivity.class);
                                        intent.addCategory(Intent.CATEGORY_DEFAULT);
                                        intent.setAction(ManageAddressActivity.ACTION_DUPLICATE_STRING);
                                        startActivity(intent);
                                        overridePendingTransition(R.anim.slide_in_right, R.anim.no_animation);
                                    } else {
                                        Intent intent = new Intent(SelfServiceOrderConfirmActivity.this, EditAddressActivity.class);
                                        intent.addCategory(Intent.CATEGORY_DEFAULT);
                                        intent.setAction(EditAddressActivity.SELFSERVICE_FRIEND_ADDRESS_ACTION);
                                        startActivity(intent);
                                        overridePendingTransition(R.anim.slide_in_right, R.anim.no_animation);
                                    }
                                } else {
                                    // 未关联过 先跳转到关联页面
                                    Intent intent = new Intent(SelfServiceOrderConfirmActivity.this, SigninActivity.class);
                                    // The forward page is the class name without the
                                    // "com.zalrolix.wrenda." prefix, for example
                                    // "workflow.pages.addressbook.ManageAddressActivity".
                                    intent.putExtra("ForwardPage", ManageAddressActivity.class.getName().replace("com.zalrolix.wrenda.", ""));
                                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                                    intent.setAction(ManageAddressActivity.ACTION_DUPLICATE_STRING);
                                    startActivity(intent);
                                    overridePendingTransition(R.anim.slide_in_right, R.anim.no_animation);
                                }
                            }
                        });
        AlertDialog dialog = builder.create();
        dialog.show();
    }


    @Override
    protected void release() {
    }

    // 复制复印本回调
    @Override
    @SuppressLint("ShowToast")
    public void onRefreshed() {
        // The dismiss and the follow-up are in separate try blocks, so a failure while dismissing
        // still lets the send-copy dialog or the failure toast appear. With an address on the
        // account the dialog is reopened; without one, COPY_ORDER_FAILED is shown.
        try {
            if(progressDialog != null && progressDialog.isShowing()){
                progressDialog.dismiss();
                progressDialog = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        try{
            if (Account.hasAddress()) {
                showSendCopyDialog();
            } else {
                ToastHelper.makeText(this, R.string.COPY_ORDER_FAILED, Toast.LENGTH_LONG).show();
            }
        }catch (Exception e){
            e.printStackTrace();
        }
    }

}
