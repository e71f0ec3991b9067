/*
 * Shared base for checkout screens: it takes payment responses through listener callbacks and,
 * from the response fields plus the current product and checkout mode, decides whether to replay
 * the payment, finish the purchase, show an error or move on to a post-purchase upsell page.
 * Subclasses supply the steps that depend on the payment method through abstract hooks such as
 * processNormalPayReplay, processUpsellReplay, palpaySucceededResultProcess and
 * startOrderConfirmActivity. State shared across the flow lives in fields: the order summary
 * _orderinfo, one reusable progress dialog, the product and checkout enums, originalId and flags
 * such as _isPaypalPage. Successes enter at processSucceededResult, which hands off to
 * processResult or updateAccountInfo, and failures enter at processFailedResult.
 * jumpAfterSuccessPaid chooses between the confirmation page and an upsell page after a
 * normal-cart payment.
 */
package com.zalrolix.wrenda.workflow.pages.payment;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.view.MenuItem;
import android.widget.TextView;
import android.widget.Toast;

import com.alnoro.freeprints.CartManager;
import com.alnoro.freeprints.ShoppingCart;
import com.alnoro.wrenda.commonlibrary.tools.DeviceUtils;
import com.alnoro.wrenda.commonlibrary.view.ToastHelper;
import com.zalrolix.fpin.R;
import com.zalrolix.wrenda.FBYActivity;
import com.zalrolix.wrenda.PurpleRainApp;
import com.zalrolix.wrenda.RegionHelper;
import com.zalrolix.wrenda.gcm.GcmCampaignManager;
import com.zalrolix.wrenda.helper.AorBTestHelper;
import com.zalrolix.wrenda.helper.HttpHelper;
import com.zalrolix.wrenda.helper.PremadeBooksHelper;
import com.zalrolix.wrenda.helper.TrackerHelper;
import com.zalrolix.wrenda.info.Account;
import com.zalrolix.wrenda.info.DeveloperPreferences;
import com.zalrolix.wrenda.info.PAProductManager;
import com.zalrolix.wrenda.info.Preference;
import com.zalrolix.wrenda.info.ServerResponseErrorCode;
import com.zalrolix.wrenda.mode.PBCart;
import com.zalrolix.wrenda.mode.PhotoBook;
import com.zalrolix.wrenda.mode.PhotoBookManager;
import com.zalrolix.wrenda.tools.ActivityNavigator;
import com.zalrolix.wrenda.tools.AppLogger;
import com.zalrolix.wrenda.tools.LiveChatHelper;
import com.zalrolix.wrenda.tools.MarketCollectTracker;
import com.zalrolix.wrenda.tools.NetConnectionChangedReceiver;
import com.zalrolix.wrenda.tools.PhotobookLogger;
import com.zalrolix.wrenda.tools.WrendaCommonUtils;
import com.zalrolix.wrenda.utilities.networking.PhotoBookAPI;
import com.zalrolix.wrenda.utilities.networking.PromoApplyManager;
import com.zalrolix.wrenda.utilities.networking.SharedUploadController;
import com.zalrolix.wrenda.utilities.networking.UploadController;
import com.zalrolix.wrenda.workflow.pages.account.NetworkErrorDialogFragment;
import com.zalrolix.wrenda.workflow.pages.home.FeedbackQuestionActivity;
import com.zalrolix.wrenda.workflow.pages.orderconfirm.OrderConfirmActivity;
import com.zalrolix.wrenda.workflow.pages.payment.sub.ProductCheckoutManager;
import com.zalrolix.wrenda.workflow.pages.shoppingbasket.WDShoppingBasketActivity;
import com.zalrolix.wrenda.workflow.pages.shoppingcart.CartSummary;
import com.zalrolix.wrenda.workflow.pages.shoppingcart.ShoppingCartActivity;
import com.zalrolix.wrenda.workflow.pages.uploading.FBYUploadingProgressActivity;
import com.zalrolix.wrenda.workflow.pages.upsell.TilesPCUActivity;
import com.zalrolix.wrenda.workflow.pages.upsell.UpsellManager;
import com.zalrolix.wrenda.workflow.pages.upsell.UpsellManager2;
import com.zalrolix.wrenda.workflow.pages.upsell.UpsellTimer;
import com.zalrolix.wrenda.workflow.pages.upsell.WDHolidayGiftingPCUActivity;
import com.zalrolix.wrenda.workflow.pages.upsell.WDLargeHardUpsellActivity;
import com.zalrolix.wrenda.workflow.pages.upsell.WDPhotoBookPCUActivity;
import com.zalrolix.wrenda.workflow.pages.upsell.WDSmallHardUpsellActivity;

import java.util.ArrayList;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Abstract checkout screen that acts as listener for payment results, network-error dialogs,
 * date-picker and price updates, and connection changes (through Observer). Concrete subclasses
 * must implement the abstract hooks below, which this class calls at fixed points in the result
 * handling.
 */
abstract public class BasePaymentActivity
  extends FBYActivity
  implements NetworkErrorDialogFragment.ErrorDialogListener, IForceUpdatePrice, IPayMethodObserver, ISpinnerDatePickerUpdate, Observer
{
  private static final String TAG = "BasePaymentActivity";
  /**
   * Intent extra keys put into the intents for the confirmation and upsell pages started from this
   * class.
   */
  public static final String INTENT_PARAM_ORDER_ID = "INTENT_PARAM_ORDER_ID";
  public static final String INTENT_PARAM_PRODUCT = "INTENT_PARAM_PRODUCT";
  public static final String INTENT_PARAM_PAYMENT_METHOD = "INTENT_PARAM_PAYMENT_METHOD";
  public static final String INTENT_PARAM_PAYAGAIN = "INTENT_PARAM_PAYAGAIN";
  public static final String INTENT_PARAM_FROM_UPSELL_SHOPPINGBASKET = "INTENT_PARAM_FROM_UPSELL_SHOPPINGBASKET";
  public static final String INTENT_PARAM_HAS_PROCEED_AS_NEW_ORDER = "INTENT_PARAM_HAS_PROCEED_AS_NEW_ORDER";
  public static final String INTENT_PARAM_CHECKOUT_WAY = "INTENT_PARAM_CHECKOUT_WAY";
  /**
   * Order summary that the page-starting methods put into every confirmation and upsell intent;
   * setupOrderInfoViaPayResponse fills it in place from a server response, and its total drives
   * getZeroBalanceMode.
   */
  protected CartSummary _orderinfo = new CartSummary();

  /**
   * One dialog shared by processPreExecute and processIDealPreCheckout; prograssDlgDismiss sets it
   * back to null, so the next show builds a new one.
   */
  protected ProgressDialog dlgProgress = null;
  protected boolean _isTestCard = false;
  /**
   * Set true when a response asks for a redirect-style authorisation; while true,
   * processFailedResult also calls onBackPressed outside the IN region.
   */
  protected boolean _isPaypalPage = false;

  /**
   * Read in processResult to choose the last status branch; this class never sets it, so it stays
   * false unless a subclass changes it.
   */
  protected boolean _isKlarnaSucceeded = false;
  protected JSONObject _KlarnaResult = null;
  /**
   * Keys and type values compared against payment responses; the auth type values decide whether
   * processResult sends a response to palpaySucceededResultProcess.
   */
  protected static String kResponseResult = "result";
  protected static String vTypePaypalAuth = "PaypalAuth";
  protected static String kType = "type";
  protected static String vTypePrice = "priceError";
  protected static String vTypeCancel = "cancel";
  protected static String vTypeMissingPhoto = "missingPhotosError";
  protected static String vTypeMerchantError = "merchantError";
  protected static String vTypeVersion = "Client version incorrect";
  protected static String vType3DSecureAuth = "3DSecure";
  protected static String kPayAttempt = "pay_attempt";
  protected static String vTypeKlarnaAuth = "KlarnaAuth";
  protected NetConnectionChangedReceiver _connectReceiver = new NetConnectionChangedReceiver();
  protected static String vURL = "url";
  /**
   * Id of the order the upsell flow is attached to, set from orderInfo.orderID in
   * jumpAfterSuccessPaid and _gotoUpsellPage; it keeps its earlier value when a response carries
   * no order id.
   */
  protected String originalId;
  protected static String k3DSecureHTML = "html";
  protected static String vTypeSofortAuth = "SofortAuth";
  protected static String vTypeSepaAuth = "SEPAAuth";
  protected static String vTypeELV = "ELVAuth";
  protected static String vTypeCCAvenueAuth = "CCAvenueAuth";
  /**
   * Checkout context that picks nearly every branch in processResult, clearCart and the timer
   * handling; the constructor sets the defaults of normal cart, normal checkout and credit card.
   */
  protected ProductCheckoutManager.PRODUCT product;
   protected ProductCheckoutManager.CHECKOUT checkout;
   protected ProductCheckoutManager.PAYMENTMETHOD _paymentMethod;
   protected boolean payAgain = true;
   /**
    * When false for an upsell product with an empty order status, processResult replays the upsell
    * instead of confirming, except for the gift box and hard cover upgrades.
    */
   protected boolean isUpsellProceededAsNewOrder = false;
  /**
   * Retry counter for updateAccountInfo; processSucceededResult resets it to 0 before the first
   * call.
   */
  private int retryTime = 0;

   public BasePaymentActivity()
   {
     product = ProductCheckoutManager.PRODUCT.NORMAL_CART;
     checkout = ProductCheckoutManager.CHECKOUT.NORMAL;
     _paymentMethod = ProductCheckoutManager.PAYMENTMETHOD.CREDIT_CARD;
   }

  /**
   * Shows the submitting progress dialog, creating it on first use. If it is already showing, its
   * title and message stay as they are, so a dialog opened by processIDealPreCheckout keeps its
   * connecting text.
   */
  @Override
   public void processPreExecute()
  {
    try
    {
      if(dlgProgress == null)
        dlgProgress = new ProgressDialog(this);
      if(!dlgProgress.isShowing())
      {
        dlgProgress.setTitle(R.string.TXT_PAYPAL_SUBMITTING);
        dlgProgress.setMessage(RegionHelper.getString(R.string.TXT_GETTING_HISTORY_MSG));
        dlgProgress.setCancelable(false);
        dlgProgress.show();
      }
    }
    catch (Exception ex)
    {
      ex.printStackTrace();
    }
  }

  /**
   * Same pattern as processPreExecute, but titled for the iDEAL connection; any exception is
   * swallowed, so a failure to show the dialog never reaches the caller.
   */
  @Override
   public void processIDealPreCheckout()
  {
    try
    {
      if(dlgProgress == null)
        dlgProgress = new ProgressDialog(this);
      if(!dlgProgress.isShowing())
      {
        dlgProgress.setTitle(R.string.TXT_IDEAL_CONNECTING);
        dlgProgress.setMessage(RegionHelper.getString(R.string.TXT_GETTING_HISTORY_MSG));
        dlgProgress.setCancelable(false);
        dlgProgress.show();
      }
    }
    catch (Throwable e)
    {
    }
  }

  /**
   * Returns the cart book ids that also appear as keys of orderInfo.items, in cart order and each
   * at most once. For example, cart [A, B, C] and item keys {C, A} give [A, C]. Missing orderInfo,
   * items or keys give an empty list.
   */
  private ArrayList<String> getDuplicateBookIds(JSONObject jResult) throws JSONException
  {
    ArrayList<String> res = new ArrayList<String>();
    JSONObject jOrder = jResult.optJSONObject("orderInfo");
    if (jOrder != null)
    {
      JSONObject bookItems = jOrder.optJSONObject("items");
      if (bookItems != null)
      {
        JSONArray duplicateIds = bookItems.names();
        if (duplicateIds == null)
          return res;
        List<String> bookIds = PBCart.getInstance().getBookIds();
        for (int i = 0; i < bookIds.size(); ++i)
        {
          String bookId = bookIds.get(i);
          for (int j = 0; j < duplicateIds.length(); ++j)
          {
            if (duplicateIds.get(j).equals(bookId))
            {
              res.add(bookId);
              break;
            }
          }
        }
      }
    }
    return res;
  }

  /**
   * Enables the up arrow and removes the subtitle's left padding so it sits next to the arrow;
   * hideBackButton reverses both changes.
   */
  protected void showBackButton()
  {
    ActionBar actionBar = getSupportActionBar();
    if(actionBar != null)
    {
      actionBar.setHomeButtonEnabled(true);
      actionBar.setDisplayHomeAsUpEnabled(true);
      actionBar.setDisplayShowHomeEnabled(true);
    }

    TextView tSubTitle = (TextView) getmToolbar().findViewById(R.id.home_subtitle);
    if (tSubTitle != null)
    {
        tSubTitle.setPadding(0, tSubTitle.getPaddingTop(), tSubTitle.getPaddingRight(), tSubTitle.getPaddingBottom());
    }
    invalidateOptionsMenu();
  }

  /**
   * The toolbar up arrow acts like the system back button on every payment page.
   */
  @Override
  public boolean onOptionsItemSelected(MenuItem item)
  {
    switch (item.getItemId())
    {
      case android.R.id.home:
        onBackPressed();
        return true;
    }
    return super.onOptionsItemSelected(item);
  }

  /**
   * Hides the up arrow and gives the subtitle a 10 dp left indent to fill the space the arrow
   * leaves; the menu is rebuilt so it matches the new state.
   */
  protected void hideBackButton()
  {
    ActionBar actionBar = getSupportActionBar();
    if(actionBar != null)
    {
      actionBar.setHomeButtonEnabled(false);
      actionBar.setDisplayHomeAsUpEnabled(false);
      actionBar.setDisplayShowHomeEnabled(true);
    }
    TextView tSubTitle = (TextView) getmToolbar().findViewById(R.id.home_subtitle);
    if (tSubTitle != null)
    {
      int paddingLeft = DeviceUtils.dipToPixels(PurpleRainApp.getLastInstance(), 10.0f);
      tSubTitle.setPadding(paddingLeft, tSubTitle.getPaddingTop(), tSubTitle.getPaddingRight(), tSubTitle.getPaddingBottom());
    }
    invalidateOptionsMenu();
  }

  /**
   * Entry point for a successful payment response. If either orderID or duplicateOrderID is
   * present, it goes straight to the account refresh and confirmation, preferring orderID; for
   * example an empty orderID with duplicateOrderID "123" confirms order "123". Otherwise the full
   * response handling in processResult runs.
   */
  @Override
   public void processSucceededResult(JSONObject result, ProductCheckoutManager.PAYMENTMETHOD paymethod)
  {
    if (product == ProductCheckoutManager.PRODUCT.NORMAL_CART)
    {
      CartManager.getInstance().clearCachedOrderInfo();
    }
    final String orderid = result.optString("orderID");
    final String duplicateOrderId = result.optString("duplicateOrderID");
    if(TextUtils.isEmpty(orderid) && TextUtils.isEmpty(duplicateOrderId))
    {
      processResult(result, paymethod);
    }
    else
    {
      // Reset here so each new order gets the full three retries in updateAccountInfo.
      retryTime = 0;
      updateAccountInfo(TextUtils.isEmpty(orderid) ? duplicateOrderId : orderid);
    }
  }

  /**
   * Routes a success response that has no top-level order id. Pre-check, upsell price query and
   * cart update modes return early; a payment_log_id means an iDEAL pre-check; an auth type means
   * a redirect step is needed; anything else is treated as a completed purchase. Any exception is
   * reported together with the client id instead of being thrown.
   */
  private void processResult(final JSONObject result, ProductCheckoutManager.PAYMENTMETHOD paymethod)
  {
    try
    {
      if (RegionHelper.isIN() || PAProductManager.getInstance().isFP())
      {
        if (product == ProductCheckoutManager.PRODUCT.NORMAL_CART)
        {
          CartManager.getInstance().clearCachedOrderInfo();
        }
      }
      // Read before the account is refreshed below, so the flag reflects whether an order existed
      // before this response was applied; 1 means no last order number was stored.
      final int firstOrderFlag = TextUtils.isEmpty(Account.getLastOrderNo()) ? 1 : 0;
      if (RegionHelper.isIN())
      {
        Account.update();
      }
      else
      {
        Account.updateDirectly(result.optJSONObject("customerInfo"));
      }
      _isTestCard = TrackerHelper.isTestCard(result);
      // In pre-check mode the response only feeds checkPreCheckoutResponse, which always ends by
      // replaying the normal payment.
      if (checkout == ProductCheckoutManager.CHECKOUT.PRECHECK)
      {
        checkPreCheckoutResponse(result);
        return;
      }
      else if (checkout == ProductCheckoutManager.CHECKOUT.UPSELL_ASK_PRICE)
      {
        // If the upsell can go ahead, subclasses fill the cart from the response; otherwise the
        // response is stored as an order entry, but only when it converted into a summary, and the
        // upsell is replayed.
        if (result.optBoolean("can_upsell"))
        {
          setupShoppingCartItems(result);
        }
        else
        {
          //save the upsell shopping cart info
          CartSummary cartSummary = new CartSummary();
          boolean succeed = CartSummary.convertResponseToOrderInfo(result, cartSummary);
          if (succeed)
          {
            CartManager.OrderEntry oentry = new CartManager.OrderEntry();
            oentry.setResult(result.toString());
            oentry.setPaymethod("cc");
            oentry.setOrderinfo(cartSummary);
            CartManager.getInstance().addOrderInfo(oentry);
          }
          processUpsellReplay();
        }
        return;
      }
      else if (checkout == ProductCheckoutManager.CHECKOUT.UPDATE_CART)
      {
        // Unlike the price query branch above, this one stores the order entry even when the
        // conversion into a summary fails.
        if (result.optBoolean("can_upsell"))
        {
          UpsellManager2.getInstance().
            removeMyDealsItem(UpsellManager2.getInstance().getProductInfo());
        }
        else
        {
          //save the upsell shopping cart info
          CartSummary cartSummary = new CartSummary();
          CartSummary.convertResponseToOrderInfo(result, cartSummary);
          CartManager.OrderEntry oentry = new CartManager.OrderEntry();
          oentry.setResult(result.toString());
          oentry.setPaymethod("cc");
          oentry.setOrderinfo(cartSummary);
          CartManager.getInstance().addOrderInfo(oentry);
          processUpsellReplay();
        }
        return;
      }
      else if (!TextUtils.isEmpty(result.optString("payment_log_id")))
      {
        prograssDlgDismiss();
        processIDEALPreCheckSucceedResult(result, paymethod);
      }
      else if (result.has(kType)
        && (vTypePaypalAuth.compareTo(result.getString(kType)) == 0 || vType3DSecureAuth.compareTo(result.getString(kType)) == 0
        || vTypeKlarnaAuth.compareToIgnoreCase(result.getString(kType)) == 0
        || vTypeSofortAuth.compareToIgnoreCase(result.optString(kType)) == 0
        || vTypeSepaAuth.compareToIgnoreCase(result.optString(kType)) == 0 || vTypeELV.compareToIgnoreCase(result.optString(kType)) == 0
        || vTypeCCAvenueAuth.compareToIgnoreCase(result.optString(kType)) == 0))
      {
        // PaypalAuth and 3DSecure are matched case-sensitively, the other auth types ignoring
        // case; SEPA and Sofort pages also lose the back arrow before the subclass handles the
        // redirect.
        _isPaypalPage = true;
        if (vTypeSepaAuth.compareToIgnoreCase(result.optString(kType)) == 0
          || vTypeSofortAuth.compareToIgnoreCase(result.optString(kType)) == 0)
        {
          hideBackButton();
        }
        this.palpaySucceededResultProcess(result);
      }
      else
      {
        // Completed purchase. The cart change is logged first; clearCart returns true when it has
        // already restarted the payment because of a duplicate order, and nothing else may run
        // then.
        MarketCollectTracker.getInstance().saveCartChangedParams(PBCart.getInstance().getGuid(), MarketCollectTracker.CartChangeReason.REASON_PURCHASED);
        if (clearCart(result))
          return;
        ShoppingCartActivity.setFillCardInfo(true);
        PBCart.getInstance().clearUTM();
        _orderinfo.promoCode = PBCart.getInstance().getPromoCode().getCode();
        Account.updateDirectly(result.optJSONObject("customerInfo"));
        setupOrderInfoViaPayResponse(result);
        JSONObject orderinfo = result.optJSONObject("orderInfo");
        // Ecommerce tracking and storing the order entry happen only when orderInfo has a non-null
        // orderID; otherwise only the missing id is reported.
        if(orderinfo != null && !orderinfo.isNull("orderID"))
        {
          String orderID = orderinfo.getString("orderID");
          if (product != ProductCheckoutManager.PRODUCT.NORMAL_CART)
          {
            UpsellManager2.getInstance().removeMyDealsItem(UpsellManager2.getInstance().getProductInfo());
          }
          CartSummary cartSummary = new CartSummary();
          CartSummary.convertResponseToOrderInfo(result, cartSummary);

          CartManager.OrderEntry oentry = new CartManager.OrderEntry();
          oentry.setResult(result.toString());
          oentry.setPaymethod("cc");
          oentry.setOrderinfo(cartSummary);
          CartManager.getInstance().addOrderInfo(oentry);

          com.alnoro.freeprints.workflow.pages.home.CartManager.setCheckoutClicked(false);
          TrackerHelper.sendoutEcommerceTracking(this, _orderinfo, orderID, product, _isTestCard, firstOrderFlag == 1);
        }
        else
        {
          PhotobookLogger.sendExceptionToGA("order id is null from server!");
        }

        GcmCampaignManager.getInstance().removeGCMSourceInfo();

        PromoApplyManager.RemovePromoAfterPayment();



        // Any non-empty status goes to the confirmation step. With an empty status, an upsell not
        // turned into a new order is replayed unless it is one of the three listed upgrades, and
        // other cases confirm only when _isKlarnaSucceeded is false.
        if (orderinfo != null)
        {
          final String status = orderinfo.optString("status");
          if (product != ProductCheckoutManager.PRODUCT.NORMAL_CART)
          {
            TrackerHelper.sendEvent(PurpleRainApp.getLastInstance().getApplicationContext(),
              "UpsellPayment", "payment status", "status:" + status + ", isUpsellProceededAsNewOrder:" + isUpsellProceededAsNewOrder
                + ", original_orderid:" +(originalId == null? "" : originalId) , 1L);
          }
          if (status != null && status.equalsIgnoreCase("UPSOLD"))
          {
            gotoDesiredPageAfterPaid(result, "CC");
          }
          else if (status != null && status.equalsIgnoreCase("NOT_COMPLETE_UPSELL"))
          {
            gotoDesiredPageAfterPaid(result, "CC");
          }
          else if (status != null && status.length() != 0)
          {
            gotoDesiredPageAfterPaid(result, "CC");
          }
          else if (!isUpsellProceededAsNewOrder && product != ProductCheckoutManager.PRODUCT.NORMAL_CART)
          {
            _isPaypalPage = false;
            // only gift box and hard cover upgrades go on to the confirm page here
            if (product != ProductCheckoutManager.PRODUCT.UPSELL_GIFT_BOX
              && product != ProductCheckoutManager.PRODUCT.UPSELL_SMALLHARD_UPGRADE
              && product != ProductCheckoutManager.PRODUCT.UPSELL_LARGEHARD_UPGRADE)
            {
              processUpsellReplay();
              return;
            }
            gotoDesiredPageAfterPaid(result, "CC");
          }
          else if (!_isKlarnaSucceeded)
          {
            gotoDesiredPageAfterPaid(result, "CC");
          }
        }
        // Post-purchase housekeeping runs for every completed purchase that reaches this point,
        // including upsell replays that returned earlier only when they left before it.
        _isPaypalPage = false;
        PurpleRainApp.deviceRegisterAndGetPromo();
        PremadeBooksHelper.getInstance().queryPremadeBooksList(null, true);
        UpsellTimer.getInstance().cancelTimer();

        // Sends one purchase event for each cart book built from a premade book; a failure here is
        // reported but does not stop the rest of the cleanup.
        try
        {
          List<String> duplicateIds = PBCart.getInstance().getBookIds();
          for(String id : duplicateIds)
          {
            PhotoBook book = PBCart.getInstance().getPhotoBook(id);
            if(book != null)
            {
              String premadeBookId = book.getPremadeBookID();
              if(!TextUtils.isEmpty(premadeBookId))
              {
                TrackerHelper.sendEvent(PurpleRainApp.getLastInstance(), "Premade Book",
                  "purchaseBook", "bookID=" + premadeBookId, 1L);
              }
            }
          }
        }
        catch (Exception ex)
        {
          ex.printStackTrace();
          PhotobookLogger.sendExceptionToGA(ex);
        }

        AppLogger.d("localNotification", "unregisterLocalNotificaiton--->Purchased!");

        UpsellManager2.upsellEnabled = true;

        // The dialog is dismissed only at the end of the completed-purchase path; the early-return
        // modes above leave it to their callees.
        prograssDlgDismiss();
      }
    }
    catch (Exception ex)
    {
      ex.printStackTrace();
      PhotobookLogger.sendExceptionToGA(ex, Preference.getClientID() + " processSucceededResult");
    }
  }

  /**
   * Clears or re-keys cart state after a purchase and returns true only when it restarted the
   * payment through processNormalPayReplay. On the FP product this happens only for a duplicate
   * upsell order. For a normal cart elsewhere, duplicate books matching the response are hidden,
   * or the cart gets a new GUID and is replayed when none match. Without duplicates, all ordered
   * books are hidden.
   */
  private boolean clearCart(JSONObject result)
  {
    if (PAProductManager.getInstance().isFP())
    {
      if (product != ProductCheckoutManager.PRODUCT.NORMAL_CART && result.optBoolean("duplicateOrder", false))
      {
        ShoppingCart.getInstance().refreshCartGUID();
        processNormalPayReplay();
        return true;
      }
    }
    else if(product == ProductCheckoutManager.PRODUCT.NORMAL_CART)
    {
      // Cached order info and the last added book items are removed for every normal-cart
      // purchase, whether or not it turns out to be a duplicate; failures are ignored.
      try
      {
        CartManager.getInstance().clearCachedOrderInfo();
        PBCart.getInstance().removeLastBookItemsForNormalOrder();
        PBCart.getInstance().removeLastBookItemsForHolidayGifting();
      }
      catch(Exception ex){}

      // A duplicate order that names no book from the cart cannot be cleaned up book by book, so
      // the cart gets a fresh GUID and the payment is sent again.
      if (result.optBoolean("duplicateOrder", false))
      {
        try
        {
          ArrayList<String> duplicateIds = getDuplicateBookIds(result);
          if (duplicateIds != null && duplicateIds.size() > 0)
          {
            for (int i = 0; i < duplicateIds.size(); ++i)
            {
              boolean ret = false;
              // up to four attempts per book
              for (int j = 3;; --j)
              {
                try
                {
                  ret = PhotoBookManager.getInstance().hidePhotoBook(duplicateIds.get(i));
                }
                catch (Exception ex)
                {
                }
                if (ret || j <= 0)
                {
                  break;
                }
              }
            }
          }
          else
          {
            MarketCollectTracker.getInstance().saveCartChangedParams(PBCart.getInstance().getGuid(), MarketCollectTracker.CartChangeReason.REASON_DUPLICATED);
            PBCart.getInstance().refreshCartGUID();
            prograssDlgDismiss();
            processNormalPayReplay();
            return true;
          }
        }
        catch (Exception ex)
        {
          ex.printStackTrace();
        }
      }
      else
      {
        try
        {
          PBCart.getInstance().hideAllOrderedBooks();
        }
        catch (Exception ex)
        {
        }
      }
      {
        // Runs both after duplicate books were hidden and after a normal order; it does not run
        // when the replay above has already returned true.
        try
        {
          PBCart.getInstance().clearPersistentBookItems();
          PBCart.getInstance().clearPersistCartGUID();
        }
        catch (Exception ex)
        {
        }
      }
    }
    return false;
  }

  /**
   * A normal cart always goes to confirmation. An upsell product goes there only when My Deals is
   * disabled; otherwise nothing is started here.
   */
  private void gotoDesiredPageAfterPaid(JSONObject result, String paymethod)
  {
    if (product == ProductCheckoutManager.PRODUCT.NORMAL_CART)
    {
      startOrderConfirmActivity(result, paymethod);
    }
    else if (!UpsellManager2.getInstance().isMyDealsEnable())
    {
      startOrderConfirmActivity(result, paymethod);
    }
  }

  /**
   * No response at all: a toast is shown and the subclass hook runs before the dialog is
   * dismissed.
   */
  @Override
   public void processNullResult()
  {
    ToastHelper.makeText(this, RegionHelper.getString(R.string.DLG_TEXT_NETWORK_ERROR_PAYMENT), Toast.LENGTH_LONG).show();
    processNullError();
    prograssDlgDismiss();
  }

  /**
   * Handles an error response in a fixed order: restore the back arrow, track the error, dismiss
   * the dialog, show one of three error UIs, run the subclass hook, update the free count, then
   * take the action tied to the error code. showErrorDlg skips the book-exist and IN locked codes
   * because the code-specific step at the end handles them.
   */
  @Override
   public void processFailedResult(JSONObject result)
  {
    try
    {
      showBackButton();
      if (_isPaypalPage && !RegionHelper.isIN())
      {
        onBackPressed();
      }
      TrackerHelper.sendEvent(PurpleRainApp.getLastInstance(), "Payment Error", "processFailedResult", result == null ? "unknown" : result.toString(), 1L);
      prograssDlgDismiss();
      // Error 23 gets a dialog whose title, message and button labels come from the server; an IN
      // duplicate order instead re-keys the cart and pays again without a dialog.
      if(result.has("error") && 23 == result.optInt("error", -1))
      {
        processPayPalChargebackError(result);
      }
      else if (RegionHelper.isIN() && WrendaCommonUtils.optBoolean(result, "duplicateOrder", false))
      {
        CartManager.getInstance().refreshCartGUID();
        processNormalPayReplay();
      }
      else
        showErrorDlg(result);
      processFailedError();
      // The remaining free count is updated even on failure when the server sends customerInfo
      // with that key.
      if (result.has("customerInfo"))
      {
        JSONObject custInfo = result.getJSONObject("customerInfo");
        if (custInfo != null && custInfo.has(Account.kAccountFreeRemains))
        {
          Account.updateFreeCount(custInfo.getInt(Account.kAccountFreeRemains));
        }
      }

      if(result.has("error"))
      {
        int error = result.getInt("error");
        if(ServerResponseErrorCode.ERROR_MISSING_PHOTOS == error)
        {
          doClearCartItemUpdateStatus();
        }
        else if(ServerResponseErrorCode.ERROR_PAYMENT_FAILED == error)
        {
          processMerchantError();
        }
        else if(ServerResponseErrorCode.ERROR_BOOK_EXIST == error)
        {
          processBookExistError(result);
        }
        else if (ServerResponseErrorCode.ERROR_PB_LOCKED == error && RegionHelper.isIN())
        {
          ActivityNavigator.showPBIsLockedDialog(this, result.optString("message"));
        }
      }
    }
    catch (Exception e)
    {
      PhotobookLogger.sendExceptionToGA(e);
    }
  }

  /**
   * Dialog built from server fields: buttons[0] labels the negative button, which only closes the
   * dialog, and buttons[1] labels the positive one, which opens the feedback form; a missing or
   * empty label leaves that text null.
   */
  protected void processPayPalChargebackError(JSONObject result)
  {
    String title = result.optString("title");
    String message = result.optString("message");
    JSONArray btns = result.optJSONArray("buttons");
    String positiveButtonText = null;
    String negtiveButtonText = null;
    if(btns != null)
    {
      if(!TextUtils.isEmpty(btns.optString(0)))
      {
        negtiveButtonText = btns.optString(0);
      }

      if(!TextUtils.isEmpty(btns.optString(1)))
      {
        positiveButtonText= btns.optString(1);
      }
    }
    new AlertDialog.Builder(this)
      .setTitle(title)
      .setMessage(message)
      .setNegativeButton(negtiveButtonText, new DialogInterface.OnClickListener()
      {
        @Override
         public void onClick(DialogInterface dialog, int which)
        {
          dialog.dismiss();
        }
      })
      .setPositiveButton(positiveButtonText, new DialogInterface.OnClickListener()
      {
        @Override
         public void onClick(DialogInterface dialog, int which)
        {
          dialog.dismiss();
          Intent i = new Intent(BasePaymentActivity.this, FeedbackQuestionActivity.class);
          // The live-chat check also changes the page entry animation: slide down for live chat,
          // fade otherwise.
          boolean isLivechat = LiveChatHelper.addLivechatParam(PAProductManager.getInstance().getFreeprintsProductType(), BasePaymentActivity.this, i);
          i.putExtra("title", RegionHelper.getString(R.string.TXT_FEEDBACKQUESTION_TITLE));
          i.putExtra("priority", "High");
          i.putExtra("subject", "Problem with the order");
          i.putExtra("type", "inquiry");
          i.putExtra("from_contact_us", false);
          i.putExtra("product_type", PAProductManager.getInstance().getFreeprintsProductType());
          i.addCategory(Intent.CATEGORY_DEFAULT);
          startActivity(i);
          if (isLivechat) BasePaymentActivity.this.overridePendingTransition(R.anim.slide_in_down, R.anim.no_animation);
          else BasePaymentActivity.this.overridePendingTransition(R.anim.fade_in, R.anim.no_animation);
        }
      })
      .create().show();
  }

  /**
   * Refreshes the account and only then opens the confirmation page for the given order;
   * afterwards it fetches the order details to fill _orderinfo and send ecommerce tracking. On a
   * failed refresh it calls itself again while retryTime++ < 3, so with a reset counter there are
   * at most four attempts (counter 0, 1, 2 retry; 3 stops).
   */
  private void updateAccountInfo(String orderId)
   {
     // Read before Account.update, like firstOrderFlag in processResult, so tracking is not
     // affected by the refresh.
     final boolean firstOrderFlag = TextUtils.isEmpty(Account.getLastOrderNo());
     GcmCampaignManager.getInstance().removeGCMSourceInfo();
     _orderinfo.promoCode = PBCart.getInstance().getPromoCode().getCode();
     PromoApplyManager.RemovePromoAfterPayment();
     CartManager.getInstance().clearUTM();
     ShoppingCartActivity.setFillCardInfo(true);
     Account.update(new PhotoBookAPI.APICallBack()
     {
       @Override
        public void onSuccess(JSONObject o)
       {
         try
         {
           Intent intent = new Intent(BasePaymentActivity.this, OrderConfirmActivity.class);
           intent.putExtra(INTENT_PARAM_ORDER_ID, orderId);
           intent.putExtra(INTENT_PARAM_PRODUCT, BasePaymentActivity.this.product);
           intent.putExtra("OrderSummary", _orderinfo);
           intent.addCategory(Intent.CATEGORY_DEFAULT);
           BasePaymentActivity.this.startActivity(intent);
           BasePaymentActivity.this.overridePendingTransition(R.anim.slide_in_right, R.anim.no_animation);
         }
         catch (Exception ex)
         {
           PhotobookLogger.sendExceptionToGA(ex);
         }

         // The confirmation page has already been started, so this lookup only feeds tracking; if
         // it fails, nothing else happens.
         PhotoBookAPI.getsInstance().orderInfo(orderId, new PhotoBookAPI.APICallBack()
         {
           @Override
            public void onSuccess(JSONObject jResult)
           {
             _isTestCard = TrackerHelper.isTestCard(jResult);
             setupOrderInfoViaPayResponse(jResult);
             TrackerHelper.sendoutEcommerceTracking(BasePaymentActivity.this, _orderinfo, orderId, BasePaymentActivity.this.product, _isTestCard, firstOrderFlag);
           }

           @Override
            public void onFailed(JSONObject jResult)
           {
           }
         });
       }

       @Override
        public void onFailed(JSONObject jResult)
       {
          if (retryTime++ < 3)
          {
            updateAccountInfo(orderId);
          }
       }
     });
   }

  /**
   * Observer callback; connection changes are passed straight to the subclass.
   */
  @Override
  public void update(Observable o, Object arg)
  {
    connectionStatusUpdate(o,arg);
  }

  @Override
  public void onDialogPositiveClick(DialogFragment dialog)
  {
    dialog.dismiss();
  }

  /**
   * Default no-ops for cancelling a 3D Secure payment; subclasses override them if they need them.
   */
  @Override
  public void processCancelPay3DSecureSucceededResult(JSONObject result)
  {
  }

  @Override
  public void processCancelPay3DSecureFailedResult(JSONObject result)
  {
  }

  /**
   * Every path ends in processNormalPayReplay, so the response only sets flags first. If any
   * post_upsell product is a gift box type, square-photo filtering is turned off; a non-null "ab"
   * entry clears the experiment timeout. A null response replays directly.
   */
  protected void checkPreCheckoutResponse(JSONObject result)
  {
    if (result == null)
    {
      processNormalPayReplay();
      return;
    }
    JSONObject upsell = result.optJSONObject("post_upsell");
    JSONArray products = null;
    if (upsell != null)
    {
      products = upsell.optJSONArray("products");
    }
    if (products != null && products.length() > 0)
    {
      for (int i = 0; i < products.length(); i++)
      {
        String productKey = products.optString(i);
        if (UpsellManager.getInstance().isGiftBoxUpsellType(productKey))
        {
          ProductCheckoutManager.setFilterSquarePhotos(false);
          break;
        }
      }
      if (upsell.has("ab") && !upsell.isNull("ab"))
      {
        AorBTestHelper.setIsExperimentTimeout(false);
        processNormalPayReplay();
      }
      else
      {
        processNormalPayReplay();
      }
      return;
    }
    processNormalPayReplay();
  }

  /**
   * Hooks called from the result handling: redirect-style auth results, replays of the normal
   * payment or the upsell, the null and failed response follow-ups, merchant errors, and the iDEAL
   * pre-check result.
   */
  public abstract void klarnaSucceededResultProcess(JSONObject _KlarnaResult);

  public abstract void palpaySucceededResultProcess(JSONObject result);

  public abstract void processNormalPayReplay();

  public abstract void processUpsellReplay();

   public abstract void processNullError();

   public abstract void processFailedError();

   public abstract void processMerchantError();

   public abstract void processIDEALPreCheckSucceedResult(JSONObject paydata, ProductCheckoutManager.PAYMENTMETHOD method);

  /**
   * Zero-balance mode holds only when the summary total is exactly 0.
   */
  @Override
  public boolean getZeroBalanceMode()
  {
    return _orderinfo.total == 0;
  }

  /**
   * Default no-ops and a default of not remembering payment details, for subclasses to override.
   */
  @Override
   public void datePickerUpdate(int year, int month)
   {
   }

  @Override
   public void forceUpdatePrice(boolean zeroMode)
   {
   }

  @Override
  public boolean isRememberPayInformation()
   {
     return false;
   }

  /**
   * Overwrites fields of the shared _orderinfo in place, so every later intent that carries
   * "OrderSummary" sees the values of the latest response.
   */
  protected void setupOrderInfoViaPayResponse(JSONObject result)
  {
    CartSummary.convertResponseToOrderInfo(result, _orderinfo);
  }

  /**
   * Called for an upsell price query that can go ahead; the base version does nothing.
   */
  protected void setupShoppingCartItems(JSONObject result)
  {
  }

  /**
   * Dismisses and drops the dialog only when it is showing; a dialog that exists but is hidden is
   * kept for reuse. Errors during dismissal are ignored.
   */
  protected void prograssDlgDismiss()
  {
    try
    {
      if(dlgProgress != null && dlgProgress.isShowing())
      {
        dlgProgress.dismiss();
        dlgProgress = null;
      }
    }
    catch (Exception ex)
    {

    }
  }

  /**
   * Opens the confirmation page with the raw response, the order summary, the shipping method from
   * CartManager and the pay method label; failures are reported, not thrown.
   */
  protected void _startOrderConfirmActivity(JSONObject result, String paymethod)
   {
     try
     {
       String shippingMethod = CartManager.getInstance().getShippingMethod();
       Intent intent = new Intent(this, OrderConfirmActivity.class);
       intent.putExtra("orderInfo", result.toString());
       intent.putExtra("OrderSummary", _orderinfo);
       intent.putExtra("ShippingMethod", shippingMethod);
       intent.putExtra("PayMethod", paymethod);
       intent.addCategory(Intent.CATEGORY_DEFAULT);
       startActivity(intent);
       overridePendingTransition(R.anim.slide_in_right, R.anim.no_animation);
     }
     catch (Exception ex)
     {
       PhotobookLogger.sendExceptionToGA(ex);
     }
   }

  /**
   * Masks a card number down to its last four characters behind a fixed bullet prefix; for example
   * "4111111111111111" becomes the prefix followed by "1111". Shorter input is appended whole, and
   * %S upper-cases letters. An empty string is returned unchanged; the input must not be null.
   */
  protected String formatCCNumber(String cc_num)
  {
    if(!cc_num.isEmpty())
    {
      if(cc_num.length() >= 4)
      {
        cc_num = String.format("••••••••••••%S",cc_num.substring(cc_num.length()-4, cc_num.length()));
      }
      else
      {
        cc_num = String.format("••••••••••••%S",cc_num);
      }
    }
    return  cc_num;
  }

   /**
    * After a normal-cart payment, asks the server for post-purchase upsells for originalId and
    * chooses between the confirmation page, a My Deals list or a single upsell page; every other
    * case goes straight to confirmation. The result object is changed in place when the server
    * returns post_upsell.
    */
   protected final void jumpAfterSuccessPaid(final JSONObject result, final String paymethod, final ProductCheckoutManager.PAYMENTMETHOD paymentMethod)
   {
    if(null != result && product ==  ProductCheckoutManager.PRODUCT.NORMAL_CART)
    {
      JSONObject orderinfo = result.optJSONObject("orderInfo");
      if(orderinfo != null && !orderinfo.isNull("orderID"))
      {
        // originalId is kept from earlier when this response has no orderInfo or its orderID is
        // JSON null.
        originalId = orderinfo.optString("orderID");
      }
      // Both callbacks fall back to the confirmation page on a failed call or when the response's
      // result flag is false, so the buyer always leaves this page unless My Deals stays open
      // below.
      PhotoBookAPI.getsInstance().getPostUpsells(originalId, new PhotoBookAPI.APICallBack()
      {
        @Override
         public void onFailed(JSONObject o)
        {
          _startOrderConfirmActivity(result, paymethod);
        }
        @Override
         public void onSuccess(JSONObject o)
        {
          if(o != null && o.optBoolean(HttpHelper.kResponseResult))
          {
            try
            {
              if(o.optJSONObject("post_upsell") != null)
                result.put("post_upsell", o.optJSONObject("post_upsell"));
            }
            catch (JSONException e)
            {
              e.printStackTrace();
            }

            // The My Deals variation is read from the merged result, so it sees the post_upsell
            // just copied in.
            UpsellManager2.getInstance().setMyDealsVariation(result);

            JSONObject upsell = result.optJSONObject("post_upsell");
            // An upsell flow starts only when post_upsell has a non-null products entry; otherwise
            // the confirmation page opens.
            boolean isPostUpsell = upsell != null && upsell.has("products") && !upsell.isNull("products");
             if (isPostUpsell)
             {
               if (!TextUtils.isEmpty(originalId))
                 UpsellManager2.getInstance().enterUpsellMode(originalId);
              UpsellManager2.getInstance().setPayAgain(upsell.optBoolean("pay_again"));

              // In the UK and IE regions, a remembered user paying a non-zero total (at least
              // 0.001) by credit card is never asked to pay again, whatever the server sent.
              if ((RegionHelper.isUK() || RegionHelper.isIE())
                      && Account.getRememberForUser() && paymentMethod == ProductCheckoutManager.PAYMENTMETHOD.CREDIT_CARD
                      && _orderinfo != null && _orderinfo.total >= 0.001f)
               {
                 UpsellManager2.getInstance().setPayAgain(false);
               }

               // The My Deals list is rebuilt from scratch for each response; entries without
               // products are skipped, and the background picks the tablet URL on PAD_3x4 devices.
               UpsellManager2.getInstance().cleanMyDeals();
               JSONArray mydeals = result.optJSONArray("mydeals");
               if (mydeals != null && mydeals.length() != 0)
               {
                 for (int i = 0; i < mydeals.length(); i++)
                 {
                   JSONObject item = (JSONObject)mydeals.opt(i);
                   JSONArray products = item.optJSONArray("products");
                   String background = DeviceUtils.checkDeviceType(PurpleRainApp.getLastInstance())
                     == DeviceUtils.DeviceType.PAD_3x4 ? item.optString("background_ipad") : item.optString("background");
                   String itemTitle = item.optString("ui");

                   UpsellManager.UiFinalizeState uiType = UpsellManager.UiFinalizeState.UIFinalizeShown;
                   if (products != null && products.length() > 0)
                   {
                     UpsellManager.UpsellProduct upsellproduct = UpsellManager.getInstance().CreateProduct(item.optString("banner"), products, uiType);
                     upsellproduct.setBackgroundUrl(background);
                     upsellproduct.setItemTitle(item.optString("item_title"));
                     upsellproduct.setItemSubtitle(item.optString("item_subtitle"));
                     upsellproduct.setItemPrice(item.optString("item_price"));
                     upsellproduct.setItemShipping(item.optString("item_shipping"));
                     if (upsellproduct.getType() == UpsellManager.UpsellType.T_SHIRT)
                     {
                       upsellproduct.setItemDefaultChoose(item.optString("default"));
                     }
                     UpsellManager2.getInstance().addMyDealsItem(upsellproduct);
                   }
                 }
               }

               // In variation C with My Deals enabled, the page only records the order id and
               // payment method and starts no new page; if My Deals is disabled, confirmation
               // opens.
               if(UpsellManager2.getInstance().getMyDealsVariation() == UpsellManager2.MyDealsVariation.VARIATION_C)
               {
                 if(UpsellManager2.getInstance().isMyDealsEnable())
                 {
                   try
                   {
                     originalId = result.getJSONObject("orderInfo").getString("orderID");
                     _paymentMethod = paymentMethod;
                   }
                   catch (JSONException e)
                   {
                     e.printStackTrace();
                   }
                 }
                 else
                 {
                   _startOrderConfirmActivity(result, paymethod);
                 }
               }
               else
               {

                 // Single-upsell flow driven by the first product key. An unsupported key leaves
                 // upsell mode on the server, showing the progress dialog meanwhile, and then
                 // confirms.
                 JSONArray products = upsell.optJSONArray("products");
                 String firstProduct = products.optString(0);
                 if (!UpsellManager2.getInstance().isSupportedUpsells(firstProduct))
                 {
                   UpsellManager2.getInstance().leaveUpsellModeAndNotifyServer(new UpsellManager2.UpsellCallback()
                   {

                     @Override
                      public void preExecute()
                     {
                       BasePaymentActivity.this.processPreExecute();
                     }


                     @Override
                      public void afterExecute(JSONObject response)
                     {
                       BasePaymentActivity.this.prograssDlgDismiss();
                       BasePaymentActivity.this._startOrderConfirmActivity(result, paymethod);
                     }
                   });

                   return;
                 }
                  // The banner may hold a "%@" placeholder that is replaced by a device suffix:
                  // "_ipad" on PAD_3x4, "_aspect_ratio_2" on PHONE_1x2 only for the large hard
                  // upgrade, and empty otherwise. For example "X%@" on a tablet becomes "X_ipad".
                  String couponCode = upsell.optString("banner");
                  String background = null;
                  String size = null;
                  if (UpsellManager.getInstance().isLargeHardUpgrade(firstProduct))
                  {
                    if (DeviceUtils.checkDeviceType(PurpleRainApp.getLastInstance()) == DeviceUtils.DeviceType.PAD_3x4)
                    {
                      background = upsell.optString("background_ipad");
                      if(couponCode.contains("%@"))
                      {
                        size= "_ipad";
                        couponCode = couponCode.replace("%@", size);
                      }
                    }
                    else if (DeviceUtils.checkDeviceType(PurpleRainApp.getLastInstance()) == DeviceUtils.DeviceType.PHONE_1x2)
                    {
                      background = upsell.optString("background_aspect_ratio_2");
                      if(couponCode.contains("%@"))
                      {
                        size= "_aspect_ratio_2";
                        couponCode = couponCode.replace("%@", size);
                      }
                    }
                    else
                    {
                      background = upsell.optString("background");
                      if(couponCode.contains("%@"))
                      {
                        size = "";
                        couponCode = couponCode.replace("%@", size);
                      }
                    }

                  }
                  else
                  {
                    if (DeviceUtils.checkDeviceType(PurpleRainApp.getLastInstance()) == DeviceUtils.DeviceType.PAD_3x4)
                    {
                      background = upsell.optString("background_ipad");
                      if(couponCode.contains("%@"))
                      {
                        size= "_ipad";
                        couponCode = couponCode.replace("%@", size);
                      }
                    }
                    else
                    {
                      background = upsell.optString("background");
                      if(couponCode.contains("%@"))
                      {
                        size = "";
                        couponCode = couponCode.replace("%@", size);
                      }
                    }
                  }

                 String itemTitle = upsell.optString("ui");

                 // Products start with the finalize UI hidden. Canvas always shows it, and T-shirt
                 // shows it unless ui equals "TShirtUIFinalizeHidden" ignoring case.
                 UpsellManager.UiFinalizeState uiType = UpsellManager.UiFinalizeState.UIFinalizeHidden;
                 if (products != null && products.length() > 0)
                 {
                   UpsellManager.UpsellProduct upsellproduct = UpsellManager.getInstance().CreateProduct(couponCode, products, uiType);
                   upsellproduct.setBackgroundUrl(background);
                   String upsellType = null;
                   // The upsell type comes from the key of the first SKU, which assumes
                   // CreateProduct returns at least one SKU for a non-empty products array.
                   upsellType = upsellproduct.getSkus().get(0).getKey();

                   if (UpsellManager.getInstance().isEaselUpsellType(upsellType))
                   {
                     if (!TextUtils.isEmpty(itemTitle))
                       upsellproduct.setUiType(uiType);
                     ProductCheckoutManager.PRODUCT upellProduct = ProductCheckoutManager.PRODUCT.UPSELL_EASEL;
                     UpsellManager2.getInstance().setProduct(upellProduct, upsellproduct);
                     _gotoUpsellPage(result, paymentMethod, upellProduct);
                   }
                   else if (UpsellManager.getInstance().isFrameUpsellType(upsellType))
                   {
                     if (!TextUtils.isEmpty(itemTitle))
                       upsellproduct.setUiType(uiType);
                     ProductCheckoutManager.PRODUCT upellProduct = null;
                     // Frame upsells split by size: 4x6 if is4x6Size matches, every other frame
                     // size maps to 5x7.
                     if (UpsellManager.getInstance().is4x6Size(upsellType))
                     {
                       upellProduct = ProductCheckoutManager.PRODUCT.UPSELL_FRAME_4x6;
                       UpsellManager2.getInstance().setProduct(upellProduct, upsellproduct);
                     }
                     else
                     {
                       upellProduct = ProductCheckoutManager.PRODUCT.UPSELL_FRAME_5x7;
                       UpsellManager2.getInstance().setProduct(upellProduct, upsellproduct);
                     }
                     _gotoUpsellPage(result, paymentMethod, upellProduct);
                   }
                   else if (UpsellManager.getInstance().isGiftBoxUpsellType(upsellType))
                   {
                     ProductCheckoutManager.PRODUCT upellProduct = null;
                     upellProduct = ProductCheckoutManager.PRODUCT.UPSELL_GIFT_BOX;
                     UpsellManager2.getInstance().setProduct(upellProduct, upsellproduct);
                     _gotoUpsellPage(result, paymentMethod, upellProduct);
                   }
                   else if (UpsellManager.getInstance().isHolidayCardUpsellType(upsellType))
                   {
                     ProductCheckoutManager.PRODUCT upellProduct = ProductCheckoutManager.PRODUCT.UPSELL_HOLIDAY_CARD;
                     if (!TextUtils.isEmpty(itemTitle))
                       upsellproduct.setUiType(uiType);
                     UpsellManager2.getInstance().setProduct(upellProduct, upsellproduct);

                     _gotoUpsellPage(result, paymentMethod, upellProduct);
                   }
                   else if (UpsellManager.getInstance().isCanvasUpsellType(upsellType))
                   {
                     uiType = UpsellManager.UiFinalizeState.UIFinalizeShown;
                     upsellproduct.setUiType(uiType);
                     ProductCheckoutManager.PRODUCT upellProduct = ProductCheckoutManager.PRODUCT.UPSELL_CANVAS;
                     UpsellManager2.getInstance().setProduct(upellProduct, upsellproduct);

                     _gotoUpsellPage(result, paymentMethod, upellProduct);
                   }
                   else if (UpsellManager.getInstance().isTShirtUpsellType(upsellType))
                   {
                     uiType = UpsellManager.UiFinalizeState.UIFinalizeShown;
                     if (itemTitle != null && itemTitle.equalsIgnoreCase("TShirtUIFinalizeHidden"))
                     {
                       uiType = UpsellManager.UiFinalizeState.UIFinalizeHidden;
                     }
                     upsellproduct.setUiType(uiType);
                     ProductCheckoutManager.PRODUCT upellProduct = ProductCheckoutManager.PRODUCT.UPSELL_T_SHIRT;
                     String defaultChoose = upsell.optString("default");
                     UpsellManager2.getInstance().setProduct(upellProduct, upsellproduct, defaultChoose);

                     _gotoUpsellPage(result, paymentMethod, upellProduct);
                   }
                   else if (UpsellManager.getInstance().isMoreBooks(upsellType))
                   {
                     ProductCheckoutManager.PRODUCT upellProduct = ProductCheckoutManager.PRODUCT.UPSELL_MORE_BOOKS;
                     UpsellManager2.getInstance().setProduct(upellProduct, upsellproduct);
                     _gotoUpsellPage(result, paymentMethod, upellProduct);
                   }
                   else if (UpsellManager.getInstance().isSmallHardUpgrade(upsellType))
                   {
                     ProductCheckoutManager.PRODUCT upellProduct = ProductCheckoutManager.PRODUCT.UPSELL_SMALLHARD_UPGRADE;
                     UpsellManager2.getInstance().setProduct(upellProduct, upsellproduct);
                     _gotoUpsellPage(result, paymentMethod, upellProduct);
                   }
                   else if (UpsellManager.getInstance().isLargeHardUpgrade(upsellType))
                   {
                     ProductCheckoutManager.PRODUCT upellProduct = ProductCheckoutManager.PRODUCT.UPSELL_LARGEHARD_UPGRADE;
                     UpsellManager2.getInstance().setProduct(upellProduct, upsellproduct);
                     _gotoUpsellPage(result, paymentMethod, upellProduct);
                   }
                   else if (UpsellManager.getInstance().isHolidayGifting(upsellType))
                   {
                     ProductCheckoutManager.PRODUCT upellProduct = ProductCheckoutManager.PRODUCT.UPSELL_HOLIDAY_GIFTING;
                     UpsellManager2.getInstance().setProduct(upellProduct, upsellproduct);
                     _gotoUpsellPage(result, paymentMethod, upellProduct);
                   }
                   else if (UpsellManager.getInstance().isPhotoTileUpsellType(upsellType))
                   {
                     ProductCheckoutManager.PRODUCT upellProduct = ProductCheckoutManager.PRODUCT.UPSELL_TILES;
                     UpsellManager2.getInstance().setProduct(upellProduct, upsellproduct);

                     _gotoUpsellPage(result, paymentMethod, upellProduct);
                   }
                   else
                   {
                     _startOrderConfirmActivity(result, paymethod);
                   }
                 }
                 else
                 {
                   _startOrderConfirmActivity(result, paymethod);
                 }
               }
             } else {
               _startOrderConfirmActivity(result, paymethod);
             }
          }
          else
          {
            _startOrderConfirmActivity(result, paymethod);
          }
        }
      });
    }
    else
    {
      _startOrderConfirmActivity(result, paymethod);
    }
   }

   /**
    * Sends the tracking view for the chosen upsell product to both tracker channels, then opens
    * its page with the order and payment context. Easel, frame, gift box and canvas match none of
    * the page branches below, so for them only the view is sent. The entry animation is applied
    * whatever happened, and exceptions are reported.
    */
   protected void _gotoUpsellPage(final JSONObject result, ProductCheckoutManager.PAYMENTMETHOD paymentMethod, ProductCheckoutManager.PRODUCT upellProduct)
   {
     Intent intent = null;
     try
     {
       if(upellProduct == ProductCheckoutManager.PRODUCT.UPSELL_EASEL)
       {
         TrackerHelper.sendTaplyticsView(this, "Post Upsell View Easel");
         TrackerHelper.sendView(this, "Post Upsell View Easel");
       }
       else if(upellProduct == ProductCheckoutManager.PRODUCT.UPSELL_FRAME_4x6 || upellProduct == ProductCheckoutManager.PRODUCT.UPSELL_FRAME_5x7)
       {
         TrackerHelper.sendTaplyticsView(this, "Post Upsell View Frame");
         TrackerHelper.sendView(this, "Post Upsell View Frame");
       }
       else if(upellProduct == ProductCheckoutManager.PRODUCT.UPSELL_GIFT_BOX)
       {
         TrackerHelper.sendTaplyticsView(this, "Post Upsell View Gift Box");
         TrackerHelper.sendView(this, "Post Upsell View Gift Box");
       }
       else if(upellProduct == ProductCheckoutManager.PRODUCT.UPSELL_HOLIDAY_CARD)
       {
         TrackerHelper.sendTaplyticsView(this, "Holiday Card from PCU");
         TrackerHelper.sendView(this, "Holiday Card from PCU");
       }
       else if(upellProduct == ProductCheckoutManager.PRODUCT.UPSELL_CANVAS)
       {
         TrackerHelper.sendTaplyticsView(this, "Canvas from PCU");
         TrackerHelper.sendView(this, "Canvas from PCU");
       }
       else if(upellProduct == ProductCheckoutManager.PRODUCT.UPSELL_T_SHIRT)
       {
         TrackerHelper.sendTaplyticsView(this, "T-Shirt from PCU");
         TrackerHelper.sendView(this, "T-Shirt from PCU");
       }
       else if(upellProduct == ProductCheckoutManager.PRODUCT.UPSELL_MORE_BOOKS)
       {
         TrackerHelper.sendTaplyticsView(this, "Add More Size from PCU");
         TrackerHelper.sendView(this, "Add More Size from PCU");
       }
      else if(upellProduct == ProductCheckoutManager.PRODUCT.UPSELL_SMALLHARD_UPGRADE)
      {
        TrackerHelper.sendTaplyticsView(this, "Small Hard Upsell from PCU");
        TrackerHelper.sendView(this, "Small Hard Upsell from PCU");
       }
       else if(upellProduct == ProductCheckoutManager.PRODUCT.UPSELL_LARGEHARD_UPGRADE)
       {
         TrackerHelper.sendTaplyticsView(this, "Large Hard Upsell from PCU");
         TrackerHelper.sendView(this, "Large Hard Upsell from PCU");
       }
       else if(upellProduct == ProductCheckoutManager.PRODUCT.UPSELL_HOLIDAY_GIFTING)
       {
         TrackerHelper.sendTaplyticsView(this, "Holiday Gifting Upsell from PCU");
         TrackerHelper.sendView(this, "Holiday Gifting Upsell from PCU");
       }
       else if(upellProduct == ProductCheckoutManager.PRODUCT.UPSELL_TILES)
       {
         TrackerHelper.sendTaplyticsView(this, "Photo Tiles Upsell from PCU");
         TrackerHelper.sendView(this, "Photo Tiles Upsell from PCU");
       }
       // orderId stays null when orderInfo is missing or its orderID is JSON null; the page then
       // gets a null order id extra.
       String orderId = null;
       JSONObject orderinfo = result.optJSONObject("orderInfo");
       if(orderinfo != null && !orderinfo.isNull("orderID"))
         orderId = orderinfo.optString("orderID");
     if(upellProduct == ProductCheckoutManager.PRODUCT.UPSELL_HOLIDAY_CARD
       || upellProduct == ProductCheckoutManager.PRODUCT.UPSELL_PHOTO_BOOK
       || upellProduct == ProductCheckoutManager.PRODUCT.UPSELL_T_SHIRT) {
       // no upsell page is opened for these products
     }else if (upellProduct == ProductCheckoutManager.PRODUCT.UPSELL_MORE_BOOKS) {
           // The more-books, small and large hard upgrade and holiday gifting pages all receive
           // the same extras: raw response, order id, summary, shipping method, payment method and
           // product.
           String shippingMethod = CartManager.getInstance().getShippingMethod();
           intent = new Intent(this, WDPhotoBookPCUActivity.class);
           intent.putExtra("orderInfo", result.toString());
           intent.putExtra(INTENT_PARAM_ORDER_ID, orderId);
           intent.putExtra("OrderSummary", _orderinfo);
           intent.putExtra("ShippingMethod", shippingMethod);
           intent.putExtra("PayMethod", paymentMethod);
           intent.putExtra(INTENT_PARAM_PRODUCT, upellProduct);
           intent.addCategory(Intent.CATEGORY_DEFAULT);
           startActivity(intent);
       } else if (upellProduct == ProductCheckoutManager.PRODUCT.UPSELL_SMALLHARD_UPGRADE) {
          String shippingMethod = CartManager.getInstance().getShippingMethod();
          intent = new Intent(this, WDSmallHardUpsellActivity.class);
          intent.putExtra("orderInfo", result.toString());
          intent.putExtra(INTENT_PARAM_ORDER_ID, orderId);
          intent.putExtra("OrderSummary", _orderinfo);
          intent.putExtra("ShippingMethod", shippingMethod);
          intent.putExtra("PayMethod", paymentMethod);
          intent.putExtra(INTENT_PARAM_PRODUCT, upellProduct);
          intent.addCategory(Intent.CATEGORY_DEFAULT);
          startActivity(intent);
      } else if (upellProduct == ProductCheckoutManager.PRODUCT.UPSELL_LARGEHARD_UPGRADE) {
          String shippingMethod = CartManager.getInstance().getShippingMethod();
          intent = new Intent(this, WDLargeHardUpsellActivity.class);
          intent.putExtra("orderInfo", result.toString());
          intent.putExtra(INTENT_PARAM_ORDER_ID, orderId);
          intent.putExtra("OrderSummary", _orderinfo);
          intent.putExtra("ShippingMethod", shippingMethod);
          intent.putExtra("PayMethod", paymentMethod);
          intent.putExtra(INTENT_PARAM_PRODUCT, upellProduct);
          intent.addCategory(Intent.CATEGORY_DEFAULT);
          startActivity(intent);
      } else if (upellProduct == ProductCheckoutManager.PRODUCT.UPSELL_HOLIDAY_GIFTING) {
          String shippingMethod = CartManager.getInstance().getShippingMethod();
          intent = new Intent(this, WDHolidayGiftingPCUActivity.class);
          intent.putExtra("orderInfo", result.toString());
          intent.putExtra(INTENT_PARAM_ORDER_ID, orderId);
          intent.putExtra("OrderSummary", _orderinfo);
          intent.putExtra("ShippingMethod", shippingMethod);
          intent.putExtra("PayMethod", paymentMethod);
          intent.putExtra(INTENT_PARAM_PRODUCT, upellProduct);
          intent.addCategory(Intent.CATEGORY_DEFAULT);
          startActivity(intent);
      } else if(upellProduct == ProductCheckoutManager.PRODUCT.UPSELL_TILES)
      {
        UpsellManager.UpsellProduct product =
          UpsellManager2.getInstance().getProductInfo();
        // The tiles page gets the order id from the result (the earlier one when it has no
        // orderInfo), and the CTA label and URL are written onto the first SKU of the product
        // held by UpsellManager2; without a server label the default new-app text is used, and
        // the URL is set only when one is given.
        if(orderinfo != null)
          originalId = orderinfo.optString("orderID");
        String ctaName = "", ctaUrl = "";
        if(result.optJSONObject("post_upsell") != null)
        {
          ctaName = result.optJSONObject("post_upsell").optString("cta_button_name");
          ctaUrl = result.optJSONObject("post_upsell").optString("cta_button_url");
        }
          intent = new Intent(this, TilesPCUActivity.class);
          intent.putExtra(INTENT_PARAM_ORDER_ID, originalId);
          intent.putExtra("PayMethod", paymentMethod);
          if(!TextUtils.isEmpty(ctaName))
          {
            product.getSkus().get(0).setButtonName(ctaName);
          }
          else
          {
            product.getSkus().get(0).setButtonName(RegionHelper.getString(R.string.TXT_BTN_GET_NEW_APP));
          }
          if(!TextUtils.isEmpty(ctaUrl))
          {
            product.getSkus().get(0).setExternalUrl(ctaUrl);
          }
          intent.addCategory(Intent.CATEGORY_DEFAULT);
          startActivity(intent);
      }
       overridePendingTransition(R.anim.slide_in_right, R.anim.no_animation);
     }
     catch (Exception ex)
     {
       PhotobookLogger.sendExceptionToGA(ex);
     }
   }

   /**
    * Used for the missing-photos error: clears upload status on every cart book, resets both
    * upload controllers and opens the uploading progress page so the photos can be sent again.
    */
   protected void doClearCartItemUpdateStatus()
  {
    clearCartItemUploadStatus();
    {
      UploadController.sharedController().RestFBYUploadController();
    }
    {
      SharedUploadController.sharedController().RestFBYUploadController();
    }
    Intent intent = new Intent();
    intent.setClass(this, FBYUploadingProgressActivity.class);
    startActivity(intent);
    overridePendingTransition(R.anim.fade_in, R.anim.no_animation);
  }

  /**
   * Clears each cart book's upload status through PhotoBookManager; books it cannot find are
   * skipped, and an exception stops the loop at that book and is logged.
   */
  protected void clearCartItemUploadStatus()
  {
    try
    {
      List<String> bookIds = PBCart.getInstance().getBookIds();

      for (String uuid : bookIds)
      {
        PhotoBook book = PhotoBookManager.getInstance().getPhotoBook(uuid);
        if (book != null)
        {
          book.clearItemUploadStatus(false);
        }
      }
    }
    catch (Exception e)
    {
      e.printStackTrace();
      PhotobookLogger.error(e.toString());
    }
  }

  /**
   * Shows a non-cancelable payment-failed dialog with the server message. A missing "message"
   * throws inside the try, so no dialog is shown and the error is reported. In IN the OK button
   * closes every payment page except the shopping cart; elsewhere only error 10 resets developer
   * preferences and closes the page.
   */
  protected void showErrorDlg(JSONObject result)
  {
    try
    {
      if(result.has("error"))
      {
        int error = result.getInt("error");
        if(ServerResponseErrorCode.ERROR_BOOK_EXIST == error)
          return;
        if (ServerResponseErrorCode.ERROR_PB_LOCKED == error && RegionHelper.isIN())
          return;
      }
      AlertDialog.Builder builder = new AlertDialog.Builder(this);
      builder.setTitle(R.string.DLG_TITLE_PAYMENT_FAILED);
      builder.setCancelable(false);
      builder.setMessage(result.getString("message"))
        .setPositiveButton(R.string.TXT_OK, new DialogInterface.OnClickListener()
        {
          @Override
          public void onClick(DialogInterface dialog, int which)
          {
            if(RegionHelper.isIN())
            {
              if(!(BasePaymentActivity.this instanceof ShoppingCartActivity))
              {
                finish();
              }
            }
            else if (result.has("error") && 10 == result.optInt("error"))
            {
              DeveloperPreferences.update(null);
              finish();
            }
          }
        });
      builder.create().show();
    }
    catch (Exception ex)
    {
      PhotobookLogger.sendExceptionToGA(ex);
    }
  }
  /**
   * For each book the server reports as existing, makes it the current book, moves its size and
   * quantity onto a copy, then hides and removes the original from the cart; afterwards the basket
   * opens on top of the stack. The page closes even when no list was sent, but not if an exception
   * is thrown first.
   */
  protected void processBookExistError(JSONObject result)
  {
    try
    {
      JSONArray existBooks = result.optJSONArray("exist_books");
      if(existBooks != null)
      {
        TrackerHelper.sendEvent(PurpleRainApp.getLastInstance(), "Duplicated FPCart ID", "processBookExistError", "books="+existBooks.toString()+", "+Preference.getInstallID(), 1L);
        for(int i = 0; i < existBooks.length(); i++)
        {
          String bookid = existBooks.optString(i);
          if(bookid != null && !TextUtils.isEmpty(bookid))
          {
            PhotoBook copyBook = PhotoBookManager.getInstance().copyPhotoBook(bookid);
            PhotoBookManager.getInstance().setCurrentPhotoBook(copyBook);
            PBCart.BookItem item = PBCart.getInstance().getBookItem(bookid);
            // Size and count must be read from the original cart item before deletePhotoBook
            // removes it below.
            PBCart.getInstance().setPhotoBookSizeAndCount(copyBook.getUUID(), item.getPrintType(), item.getQuantity());

            PhotoBookManager.getInstance().hidePhotoBook(bookid);
            PBCart.getInstance().deletePhotoBook(bookid);
          }
        }
        Intent intent = new Intent(this, WDShoppingBasketActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        startActivity(intent);
        overridePendingTransition(R.anim.fade_in, R.anim.no_animation);
      }
      finish();
    }
    catch (Exception ex)
    {
      ex.printStackTrace();
      PhotobookLogger.sendExceptionToGA(ex);
    }
  }

  public abstract void connectionStatusUpdate(Observable o,Object arg);

  public abstract void startOrderConfirmActivity(JSONObject result, String paymethod);

  /**
   * For the hard cover upgrades, an upsell timer that expired while the page was hidden cancels
   * the order on return; the timer receiver is registered on every resume and unregistered in
   * onPause, so broadcasts arrive only while the page is in front.
   */
  @Override
   protected void onResume()
  {
    super.onResume();
    if(product == ProductCheckoutManager.PRODUCT.UPSELL_SMALLHARD_UPGRADE
      || product == ProductCheckoutManager.PRODUCT.UPSELL_LARGEHARD_UPGRADE)
    {
      if(UpsellTimer.getInstance().isTimeIsArrived())
      {
        BasePaymentActivity.this.cancelOrder();
      }
    }
    UpsellTimer.registerTimerReceiver(this, mTimerReceiver);
  }

  @Override
   protected void onPause()
  {
    super.onPause();
    UpsellTimer.unregisterTimerReceiver(this, mTimerReceiver);
  }

  /**
   * Reacts to timer broadcasts only for the two hard cover upgrade products; every other product
   * ignores them.
   */
  private BroadcastReceiver mTimerReceiver = new BroadcastReceiver()
  {
    @Override
     public void onReceive(Context context, Intent intent)
    {
      if(product != ProductCheckoutManager.PRODUCT.UPSELL_SMALLHARD_UPGRADE
        && product != ProductCheckoutManager.PRODUCT.UPSELL_LARGEHARD_UPGRADE)
        return;
      BasePaymentActivity.this.cancelOrder();
    }
  };

  /**
   * Called when the hard cover upgrade timer runs out; the base version does nothing.
   */
  protected void cancelOrder()
  {
  }

  /**
   * Payment method for this checkout; credit card unless a subclass sets it or the My Deals
   * variation C path in jumpAfterSuccessPaid stores the one that was used.
   */
  public ProductCheckoutManager.PAYMENTMETHOD getPaymentMethod()
  {
    return _paymentMethod;
  }

  public void setPaymentMethod(ProductCheckoutManager.PAYMENTMETHOD _paymentMethod)
  {
    this._paymentMethod = _paymentMethod;
  }

 }
