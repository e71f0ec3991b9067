/*
 * Shows the upsell shopping cart, with priced order lines, tax, shipping and total, and sends the
 * buyer either on to payment or out of upsell mode. onCreate builds the views and asks for order
 * info. setupShoppingCartItems receives the priced order and reads the shared orderInfoRequested
 * flag: when it is set, the activity opens the payment page; otherwise it fills the summary. The
 * buttons, the menu item and the "no thanks" link all lead to continueCheckout, submitOrder or the
 * revert-and-refuse pair. The checkout field is set to NORMAL or UPSELL before each payment step,
 * depending on isUpsellProceededAsNewOrder.
 */
package com.zalrolix.wrenda.workflow.pages.upsell;

import android.graphics.Paint;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.alnoro.freeprints.CartManager;
import com.alnoro.wrenda.commonlibrary.tools.DeviceUtils;
import com.alnoro.wrenda.commonlibrary.view.ToastHelper;
import com.zalrolix.fpin.R;
import com.zalrolix.wrenda.PurpleRainApp;
import com.zalrolix.wrenda.RegionHelper;
import com.zalrolix.wrenda.helper.TrackerHelper;
import com.zalrolix.wrenda.info.Account;
import com.zalrolix.wrenda.mode.PBCart;
import com.zalrolix.wrenda.mode.PBCart.BookItem;
import com.zalrolix.wrenda.utilities.networking.PhotoBookAPI;
import com.zalrolix.wrenda.workflow.pages.payment.sub.ProductCheckoutManager;
import com.zalrolix.wrenda.workflow.pages.payment.sub.ProductCheckoutManager.CHECKOUT;
import com.zalrolix.wrenda.workflow.pages.payment.sub.ProductCheckoutManager.PAYMENTMETHOD;
import com.zalrolix.wrenda.workflow.pages.shoppingcart.CartSummary;

import java.util.ArrayList;

import org.json.JSONObject;

public class UpsellShoppingCartActivity extends BaseUpsellPaymentActivity {
    
    protected LinearLayout checkoutContainer;
    protected Button   continueButton;
    protected Button   submitOrderButton;

    protected TextView shippingHandleView;
    private LinearLayout taxLayout;
    
    /**
     * Set once in onCreate for the two hard-cover upgrade products; startOrderConfirmActivity
     * reads it to stop the upsell timer.
     */
    private boolean isHardUpgrade = false;
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        setContentView(R.layout.activity_upsell_shoppingcart);
        
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        setTitle(R.string.TITLE_UPSELL_SHOPPING_CART);
        
        if(product == ProductCheckoutManager.PRODUCT.UPSELL_SMALLHARD_UPGRADE 
                || product == ProductCheckoutManager.PRODUCT.UPSELL_LARGEHARD_UPGRADE){
            isHardUpgrade = true;
        }  
    
        // setupViews runs before requestOrderInfo because it assigns taxLayout and the label views
        // that fillOrderSummary later uses.
        setupViews();
        DeviceUtils.setContentWidth(findViewById(R.id.checkout_container), this);
        requestOrderInfo(false);
    }

    private void setupViews() {
        continueButton = (Button)findViewById(R.id.btnContinue);
        continueButton.setOnClickListener(new OnClickListener(){

            @Override
            public void onClick(View arg0) {
                continueCheckout();
            }
            
        });
        submitOrderButton  = (Button)findViewById(R.id.btnSubmitOrder);
        submitOrderButton.setOnClickListener(new OnClickListener() {
            
            @Override
            public void onClick(View arg0) {
                submitOrder();
            }
        });
        // In pay-again mode both buttons read "continue", so whichever one is visible shows the
        // same label.
        if (UpsellManager2.getInstance().isPayAgain()){
            submitOrderButton.setText(R.string.commmon_continue);
            continueButton.setText(R.string.commmon_continue);
        }
        

        shippingHandleView = (TextView)findViewById(R.id.lblshippinghandle);
        checkoutContainer = (LinearLayout)findViewById(R.id.checkout_container);
        checkoutContainer.setVisibility(View.VISIBLE);
        taxLayout = (LinearLayout)findViewById(R.id.lblTaxLinearLayout);
        // The tax row starts hidden; fillOrderSummary shows it only for India with non-zero tax,
        // or for the US.
        taxLayout.setVisibility(View.GONE);
        // The rows are books, so the size column is named as items.
        ((TextView)findViewById(R.id.tv_size_title)).setText(R.string.strItem);
        // UK and Ireland get their own wording for the shipping-and-handling label; every other
        // region uses the generic one.
        if (RegionHelper.isUK() || RegionHelper.isIE()) {
            setLabelText(R.id.lblshippinghandle,getResources().getString(R.string.strUKShingping));
        } else {
            setLabelText(R.id.lblshippinghandle,getResources().getString(R.string.strShipping));
        }
        
        // Show the submit button only when MyDeals is enabled
        if(!UpsellManager2.getInstance().isMyDealsEnable()){
            // Exactly one of the two buttons is visible at a time, so the user has a single way
            // forward.
            continueButton.setVisibility(View.VISIBLE);
            submitOrderButton.setVisibility(View.GONE);
        }else{
            continueButton.setVisibility(View.GONE);
            submitOrderButton.setVisibility(View.VISIBLE);
        }
        
        // For hard-cover upgrades the continue button becomes "upgrade now", and an underlined "no
        // thanks" link offers a way to decline.
        if(product == ProductCheckoutManager.PRODUCT.UPSELL_SMALLHARD_UPGRADE 
                || product == ProductCheckoutManager.PRODUCT.UPSELL_LARGEHARD_UPGRADE){
            continueButton.setText(R.string.TXT_UPGRADE_NOW);
            TextView txtNoThanks = (TextView)findViewById(R.id.txt_nothanks);
            txtNoThanks.setVisibility(View.VISIBLE);
            txtNoThanks.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);   
            txtNoThanks.getPaint().setAntiAlias(true); 
            txtNoThanks.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View arg0) {
                    // The cart is reverted first, so the books are back at their pre-upgrade print
                    // type and quantity before the app leaves upsell mode.
                    revertCartUpgrades();
                    refuseUpsell();
                }     
            }); 
        }
    }
    /**
     * The deal-specific paths apply only when MyDeals is enabled and there are at least two deals;
     * with exactly one deal, or MyDeals off, this behaves like the continue button.
     */
    private void submitOrder(){
        if (UpsellManager2.getInstance().isMyDealsEnable() && UpsellManager2.getInstance().getMyDeals().size()>1){
           // The three branches cover every case. Neither flag set: mark order info as requested
           // and update the cart, so the next call to setupShoppingCartItems opens payment. New
           // order: go straight to normal payment. Pay again only: request the order info again.
           if (!isUpsellProceededAsNewOrder && !UpsellManager2.getInstance().isPayAgain()){
               orderInfoRequested = true;
               updateCart();
           }else if (isUpsellProceededAsNewOrder){
               checkout = CHECKOUT.NORMAL;
               UpsellManager2.getInstance().setPayAgain(true);
               gotoPaymentPage();
           }else if (UpsellManager2.getInstance().isPayAgain()){
               requestOrderInfo(true);
           }
        }else{
            continueCheckout();
        }
    }
    
    @Override
    protected void release() {
        
    }

    @Override
    protected void onResume() {
        
        super.onResume();
   
    }
    
    /**
     * Assigned in onCreateOptionsMenu; processAfterUpsellReplay later renames it, so the menu must
     * exist by then.
     */
    private MenuItem submitMenuItem;

    @Override
    public boolean onCreateOptionsMenu(android.view.Menu menu) {        
        // The string resource id doubles as the item id, and onOptionsItemSelected matches on that
        // same id. The title is "next" in pay-again mode.
        MenuItem mi = menu.add(Menu.NONE, R.string.SS_SELF_SERVICE_SUBMIT, 0, UpsellManager2.getInstance().isPayAgain() ? R.string.TXT_NEXT : R.string.SS_SELF_SERVICE_SUBMIT);      
        mi.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
        submitMenuItem = mi;
        return true;
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home){
            //so that the upclick also back one viewcontroller
            onBackPressed();
            return true;
        } 
        
        if (item.getItemId() == R.string.TXT_FINALIZEORDER){
            continueCheckout();
        }  
        
        if (item.getItemId() == R.string.SS_SELF_SERVICE_SUBMIT){
            submitOrder();
        }
        
        // Every selection counts as handled, including ids that no branch above matched.
        return true;
    }

    /**
     * The MyDeals overlay is switched on and the banner off before moving on, so the next screen
     * shows the overlay state.
     */
    private void continueCheckout() {
        UpsellManager2.getInstance().setShowMyDealsOverlay(true);
        UpsellManager2.getInstance().setShowMyDealsBanner(false);
        GotoNext();
    }
    
    @Override
    protected void cancelOrder() {
        super.cancelOrder();
        revertCartUpgrades();
        refuseUpsell();
    }
    
    public void refuseUpsell(){
        UpsellManager2.getInstance().leaveUpsellModeAndNotifyServer(UpsellShoppingCartActivity.this);
    }
    
    /**
     * A new-order upsell goes to normal payment and switches on pay-again. In pay-again mode the
     * order info is requested again. Otherwise the order is marked as requested and set to UPSELL
     * checkout, and payment starts here only for credit cards.
     */
    public void GotoNext(){
        if (isUpsellProceededAsNewOrder){
            checkout = CHECKOUT.NORMAL;
            UpsellManager2.getInstance().setPayAgain(true);
            gotoPaymentPage();
        }else{
            if(UpsellManager2.getInstance().isPayAgain()){
                requestOrderInfo(true);
            }else{
                orderInfoRequested = true;
                checkout = ProductCheckoutManager.CHECKOUT.UPSELL;
                if(_paymentMethod == PAYMENTMETHOD.CREDIT_CARD){
                    // The stored card number is formatted first; a null result is passed on as an
                    // empty string.
                    String cardNumber = formatCCNumber(Account.getCCNumber());
                     ProductCheckoutManager.getCheckoutFactory(checkout).payByCreditCard(this, "cc", cardNumber == null ? "" : cardNumber, "", "", Account.getRememberForUser(), false, originalId, false, product);
                }
            }
        }
    }
    
    @Override
    protected void setupShoppingCartItems(JSONObject response) {
        // _orderinfo is filled before the branch, so the payment page and the summary both see the
        // new prices.
        CartSummary.convertResponseToOrderInfo(response, _orderinfo);
        if (orderInfoRequested){
            if (isUpsellProceededAsNewOrder){
                checkout = CHECKOUT.NORMAL;
            }else{
                checkout = ProductCheckoutManager.CHECKOUT.UPSELL;
            }
            gotoPaymentPage();
        }else{
            fillOrderSummary();
        }
        // The progress dialog closes after either branch.
        prograssDlgDismiss();
    }
    
    @Override
    protected void processAfterUpsellReplay(CHECKOUT checkout){
        TrackerHelper.sendEvent(PurpleRainApp.getLastInstance().getApplicationContext(), "UpsellPayment", "AsNewOrder1", "As a new order to checkout, _orderId"+originalId, 1L);
        // The server is asked for fresh prices; their response comes back through
        // setupShoppingCartItems.
        askForServerCalc();
        if (isUpsellProceededAsNewOrder && UpsellManager2.getInstance().isPayAgain()){
            //new order to checkout, reFresh Upsell button name            
            runOnUiThread(new Runnable() {
                
                @Override
                public void run() {
                    submitOrderButton.setText(R.string.commmon_continue);
                    continueButton.setText(R.string.commmon_continue);
                    submitMenuItem.setTitle(R.string.TXT_NEXT);
                }
            });
            
        }
    }
    @Override
    public void startOrderConfirmActivity(JSONObject response,String orderSN) {
        // The upsell timer is cancelled only for hard-cover upgrades, the only products that set
        // isHardUpgrade.
        if (isHardUpgrade){
            UpsellTimer.getInstance().cancelTimer();
        }
        // When MyDeals is enabled, the confirmation screen is not opened from here.
        if(!UpsellManager2.getInstance().isMyDealsEnable()){
            super.startOrderConfirmActivity(response, orderSN);
        }
        
    }   
    
    private void fillOrderSummary() {
        LinearLayout cart = (LinearLayout)findViewById(R.id.cart_items_datail);
        if(_orderinfo != null && _orderinfo.cartItems != null)
            cart.addView(CartSummary.convertResponseToLinearLayout(this, _orderinfo.cartItems, true, false));
        
        setTextViewText(R.id.lblSubtotal, RegionHelper.getRegionPrice(_orderinfo.subtotal));
        
        if (RegionHelper.isIN()) {
            // For India the tax row is hidden when tax compares exactly equal to 0 and shown
            // otherwise; for example, 0.5 shows the row with its regional price.
            if (Float.compare(_orderinfo.taxAmount, 0) == 0) {
                taxLayout.setVisibility(View.GONE);
            } else {
                taxLayout.setVisibility(View.VISIBLE);
                setLabelText(R.id.lblTax, RegionHelper.getRegionPrice(_orderinfo.taxAmount));
            }
        } else {
            // Outside India only the US makes the row visible; other regions still get the tax
            // text, but the row keeps the visibility set in setupViews.
            if (RegionHelper.isUS()) {
                taxLayout.setVisibility(View.VISIBLE);
            }
            setLabelText(R.id.lblTax, RegionHelper.getRegionPrice(_orderinfo.taxAmount));
        }
        TextView textView = ((TextView)findViewById(R.id.lblGrandtotal));
        textView.setText(RegionHelper.getRegionPrice(_orderinfo.total));

        // Shipping at or below 0.0001 counts as free, which absorbs float noise. For example,
        // 0.00005 shows "FREE" in red and hides the shipping-and-handling row, while 4.99 shows
        // the price in black and shows the row.
        if (_orderinfo.shippingAmount <= 0.0001f) {
            setLabelText(R.id.lblShipping, getResources().getString(R.string.strFREE));
            ((TextView)findViewById(R.id.lblShipping)).setTextColor(getResources().getColor(R.color.clrRed));
            findViewById(R.id.linear_shipping_handle).setVisibility(View.GONE);
        } else {
            setLabelText(R.id.lblShipping,  RegionHelper.getRegionPrice(_orderinfo.shippingAmount));
            ((TextView)findViewById(R.id.lblShipping)).setTextColor(getResources().getColor(R.color.clrBlack));
            findViewById(R.id.linear_shipping_handle).setVisibility(View.VISIBLE);
        }
    }
    
    private void setTextViewText(int ViewId, String text) {
        TextView textView = (TextView)findViewById(ViewId);
        textView.setText(text);
    }
    
    private void setLabelText(int labelViewId, String text) {
        TextView textView = (TextView)findViewById(labelViewId);
        textView.setText(text);
    }
    
    public void askForServerCalc() {
        String email = Account.getEmail();
        // The cart for this product is serialized and sent with the account email to the price
        // service.
        String cartStr = CartManager.getInstance().toJSONFilePath(product);
        PhotoBookAPI.getsInstance().getPrice(email, false, PhotoBookAPI.FROM_WHERE.OTHERS, cartStr, new PhotoBookAPI.APICallBack() {
            @Override
            public void onSuccess(JSONObject response) {
                // On success the response follows the same path as the initial order info, so
                // orderInfoRequested still decides between payment and summary.
                setupShoppingCartItems(response);
                prograssDlgDismiss();
            }
            @Override
            public void onFailed(JSONObject response) {
                // On failure the server's message field is shown as a long toast, and the progress
                // dialog is closed.
                String strError = response.optString("message");
                ToastHelper.makeText(UpsellShoppingCartActivity.this, strError, Toast.LENGTH_LONG).show();
                prograssDlgDismiss();
            }
        });
        
    }
    
    /**
     * Restores each book whose print type or quantity differs from its pre-upgrade value. For
     * example, a book raised from quantity 2 to 3 is set back to 2 with its pre-upgrade print
     * type. A null or empty list leaves the cart untouched.
     */
    private void revertCartUpgrades(){
        ArrayList<BookItem> items = (ArrayList<BookItem>)PBCart.getInstance().getBookItemList();
        if(items != null && items.size() > 0){
            for(BookItem item : items) {  
                String bookId = item.getBookId();
                if ((item.getPrintType() != item.getPrintType_beforeUpgrade()) 
                        || (item.getQuantity_beforeUpgrade() != item.getQuantity())) {
                    PBCart.getInstance().setPhotoBookSizeAndCount(bookId, item.getPrintType_beforeUpgrade(), item.getQuantity_beforeUpgrade());
                }
            }
        }
    }
}
