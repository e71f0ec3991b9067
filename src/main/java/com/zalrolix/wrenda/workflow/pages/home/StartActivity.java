/*
 * Home screen activity that, when a network is available at creation, settles the cart after a
 * checkout. If CartManager's checkout flag is set, it asks the server about the cart's order
 * through PhotoBookAPI.checkOrder and sends e-commerce tracking. It then keeps the reply in
 * checkoutResponse, and startShoppingCart clears the cart and opens the order summary when that
 * reply marks a duplicate order. Otherwise, for a logged-in user with cached orders, it clears the
 * cart and then shows the order summary, ends upsell mode on the server first, or discards the
 * cached order data. The inherited restoreOrderPending flag stops a second server check from
 * starting while one is in flight.
 */
package com.zalrolix.wrenda.workflow.pages.home;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.view.View;

import com.alnoro.freeprints.CartManager.OrderEntry;
import com.alnoro.freeprints.workflow.pages.home.BaseStartActivity;
import com.alnoro.freeprints.workflow.pages.home.CartManager;
import com.alnoro.wrenda.commonlibrary.tools.DeviceUtils;
import com.zalrolix.fpin.R;
import com.zalrolix.wrenda.NavigationUtils;
import com.zalrolix.wrenda.PurpleRainApp;
import com.zalrolix.wrenda.helper.HttpHelper;
import com.zalrolix.wrenda.helper.TrackerHelper;
import com.zalrolix.wrenda.info.Account;
import com.zalrolix.wrenda.mode.PBCart;
import com.zalrolix.wrenda.tools.AppLogger;
import com.zalrolix.wrenda.tools.MarketCollectTracker;
import com.zalrolix.wrenda.tools.PhotobookLogger;
import com.zalrolix.wrenda.tools.PreferenceStore;
import com.zalrolix.wrenda.utilities.networking.PhotoBookAPI;
import com.zalrolix.wrenda.workflow.pages.account.OrderSummaryActivity;
import com.zalrolix.wrenda.workflow.pages.payment.sub.ProductCheckoutManager;
import com.zalrolix.wrenda.workflow.pages.shoppingcart.CartSummary;
import com.zalrolix.wrenda.workflow.pages.upsell.UpsellManager2;

import java.util.LinkedList;

import org.json.JSONObject;

@SuppressLint("NewApi")
@TargetApi(11)
public class StartActivity extends BaseStartActivity {

	private static final String TAG = "StartActivity";

	/**
	 * Reply from checkOrder, kept between the server callback and registerPushNotifications. That
	 * method reads result, duplicateOrder and orderID from it and nulls it in its finally block;
	 * onDestroy also clears it.
	 */
	public JSONObject checkoutResponse;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        // Each S-marker line logs the milliseconds since PurpleRainApp.startTime, giving a timing
        // trace through onCreate.
        AppLogger.debug("===========","======================S1:"+(System.currentTimeMillis()-PurpleRainApp.startTime));
        AppLogger.debug("===========","======================S2:"+(System.currentTimeMillis()-PurpleRainApp.startTime));
        HomeFragment.showCart = true;
        AppLogger.debug("===========","======================S3:"+(System.currentTimeMillis()-PurpleRainApp.startTime));
        AppLogger.debug("===========","======================S4:"+(System.currentTimeMillis()-PurpleRainApp.startTime));
        AppLogger.debug("===========","======================S5:"+(System.currentTimeMillis()-PurpleRainApp.startTime));
        // Refreshes the server label and wires the drawer toggle button.
        setTransparentStatusBar();
        //log deep link if any
        Uri deepLinkURL = getIntent().getData();
        if (deepLinkURL != null) {
            AppLogger.info("MyApp", "Incoming deep link: " + deepLinkURL);
        }
        AppLogger.debug("===========","======================S6:"+(System.currentTimeMillis()-PurpleRainApp.startTime));
        AppLogger.debug("===========","======================S6.1:"+(System.currentTimeMillis()-PurpleRainApp.startTime));
        AppLogger.debug("===========","======================S6.2:"+(System.currentTimeMillis()-PurpleRainApp.startTime));
        AppLogger.debug("===========","======================S6.3:"+(System.currentTimeMillis()-PurpleRainApp.startTime));
        AppLogger.debug("===========","======================S7:"+(System.currentTimeMillis()-PurpleRainApp.startTime));

        AppLogger.debug("===========","======================S8:"+(System.currentTimeMillis()-PurpleRainApp.startTime));
        // Without a network neither the server order check nor the cached-order cleanup runs, so
        // the cart is left as it is on this start.
        if(DeviceUtils.isNetworkAvailable(PurpleRainApp.getLastInstance())){
        // A set checkout flag takes priority: the order outcome is fetched from the server and the
        // cached-order branch is skipped on this start.
        if (CartManager.getCheckoutClicked()) {
            fetchCountryFromServer();
        } else if (Account.hasLogin()) {
            // A non-empty cached order list means an order was just placed, so the cart is cleared
            // before deciding what to show.
            LinkedList<OrderEntry> currentOrders = com.alnoro.freeprints.CartManager.getInstance().restoreOrderListFromCache();
            if (currentOrders != null && currentOrders.size() > 0) {
                MarketCollectTracker.getInstance().saveCartChangedParams(PBCart.getInstance().getGuid(), MarketCollectTracker.CartChangeReason.REASON_PURCHASED);
                //清空
                //通过这里，刚提交完订单的时候会清除一次
                PBCart.getInstance().clear(PBCart.ClearReason.Default);
                // With no remaining upsell items, only a holiday-gifting last product leads to the
                // order summary. Any other product drops the cached order info and the last book
                // items instead.
                if (!UpsellManager2.getInstance().hasRemainPCUs()) {
                    ProductCheckoutManager.PRODUCT product = UpsellManager2.getInstance().getLastProduct();
                    if (ProductCheckoutManager.PRODUCT.UPSELL_HOLIDAY_GIFTING == product) {
                        // When this flag is set, it is consumed by resetting it to false and the
                        // summary is not opened again. A later cached order therefore shows its
                        // summary.
                        boolean hasCachedOrderSummaryShown = PreferenceStore.instance().getBoolean("hasCachedOrderSummaryShown", false);
                        if (!hasCachedOrderSummaryShown) {
                            Intent intent = new Intent(NavigationUtils.getCurrentContext(), OrderSummaryActivity.class);
                            // The summary always opens on the first cached order, at index 0.
                            intent.putExtra("orderId", currentOrders.getFirst().getOrderinfo().orderId);
                            intent.putExtra("orderIndex", 0);
                            startActivity(intent);
                            overridePendingTransition(R.anim.slide_in_right, R.anim.no_animation);
                        } else {
                            PreferenceStore.instance().putBoolean("hasCachedOrderSummaryShown", false);
                        }
                    } else {
                        com.alnoro.freeprints.CartManager.getInstance().clearCachedOrderInfo();
                        PBCart.getInstance().removeLastBookItemsForNormalOrder();
                        PBCart.getInstance().removeLastBookItemsForHolidayGifting();
                    }
                } else {
                    //upsell flow
                    UpsellManager2.getInstance().leaveUpsellModeAndNotifyServer(new UpsellManager2.UpsellCallback() {
                        @Override
                        public void preExecute() {
                            showProgressDialog();
                        }

                        @Override
                        public void afterExecute(JSONObject upsellRet) {
                            dismissProgressDlg();
                            // Only a reply whose HttpHelper.kResponseResult flag is true leads to
                            // the summary. A null or failed reply discards the cached order info
                            // and last book items, the same as the non-gifting branch above.
                            if (null != upsellRet && upsellRet.optBoolean(HttpHelper.kResponseResult)) {
                                LinkedList<OrderEntry> upsellOrders = com.alnoro.freeprints.CartManager.getInstance().restoreOrderListFromCache();
                                boolean hasCachedOrderSummaryShown = PreferenceStore.instance().getBoolean("hasCachedOrderSummaryShown", false);
                                if (!hasCachedOrderSummaryShown) {
                                    Intent intent = new Intent(NavigationUtils.getCurrentContext(), OrderSummaryActivity.class);
                                    intent.putExtra("orderId", upsellOrders.getFirst().getOrderinfo().orderId);
                                    intent.putExtra("orderIndex", 0);
                                    startActivity(intent);
                                    overridePendingTransition(R.anim.slide_in_right, R.anim.no_animation);
                                } else {
                                    PreferenceStore.instance().putBoolean("hasCachedOrderSummaryShown", false);
                                }
                            } else {
                                com.alnoro.freeprints.CartManager.getInstance().clearCachedOrderInfo();
                                PBCart.getInstance().removeLastBookItemsForNormalOrder();
                                PBCart.getInstance().removeLastBookItemsForHolidayGifting();
                            }
                        }
                    });
                }
            }
        }
        }
        AppLogger.debug("===========","======================S9:"+(System.currentTimeMillis()-PurpleRainApp.startTime));

        AppLogger.debug("===========","======================S10:"+(System.currentTimeMillis()-PurpleRainApp.startTime));
        // Three screen-view hits are sent on each creation, one for each view name.
        TrackerHelper.sendView(this, "sc_home");
        TrackerHelper.sendView(this, "and_home");
        TrackerHelper.sendView(this, "com_home");
	}

	@Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Replaces the stored intent so that later getIntent calls see the new one before
        // processNotification handles it.
        this.setIntent(intent);
        processNotification(intent);
    }

    @Override
    protected void setContentView(){
        setContentView(R.layout.welcome_home_actionbar_activity);
    }

	@SuppressWarnings("deprecation")
	@SuppressLint("NewApi")
	@TargetApi(11)
	private void setTransparentStatusBar() {
		// update server text
		refreshServerKindTextView();

		// When the layout has no drawerButton, no toggle is wired.
		if (drawerButton != null) {
			drawerButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View arg0) {
					// An open drawer closes. A closed drawer first refreshes account info, for a
					// logged-in user with no update in progress, and then opens scrolled to the
					// top.
					if (drawerLayout.isDrawerOpen(navigationView) == true) {
						drawerLayout.closeDrawers();
						drawerMenu.isCurrentHome();
					} else {
                        if (Account.hasLogin() && !Account.isDoingUpdate) {
                            // Resets accountInfoRetryCount to zero before a new account info
                            // refresh starts.
                            accountInfoRetryCount = 0;
                            if (drawerMenu != null) {
                                drawerMenu.updateAccountInfoAsync();
                            }
                        } else {
                            AppLogger.debug("remaincount", "Account.isDoingUpdate = " + Account.isDoingUpdate);
                        }
						drawerMenu.isCurrentHome();
						drawerLayout.openDrawer(navigationView);
						drawerMenu.scrollTo(0, 0);
					}
				}
			});
		}
	}

	@Override
	protected void onDestroy() {
		// Drops the in-flight marker and any held checkout reply when the activity is destroyed.
		restoreOrderPending = false;
		checkoutResponse = null;
		super.onDestroy();
	}

	@Override
	protected void onPause() {
		// The promo overlay receiver is registered only while the activity is resumed: it is
		// registered in onResume and unregistered here.
		unregisterPromoOverlayReceiver();
		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
		TrackerHelper.sendTaplyticsView(this, "Home-Start");
		registerPromoOverlayReceiver();
	}

	@Override
	protected void onStart() {
		AppLogger.appendScreenLog("Action", "Home Shown");
		super.onStart();
	}

	/**
	 * Only dismisses the progress dialog shown during the order check.
	 */
	private void checkAutoLogin() {
		if (progressDialog != null) {
			progressDialog.dismiss();
		}
	}

	/**
	 * Returns true only when checkoutResponse has both result and duplicateOrder set to true. In
	 * that case the cart is cleared and, if the reply has a non-empty orderID, the order summary
	 * opens. For example, {"result":true,"duplicateOrder":false} returns false and leaves the cart
	 * alone.
	 */
	private boolean registerPushNotifications() {
		//pop dialog if has duplicate order
		boolean duplicateOrder = false;
		try {
			boolean result = false;
			// A null reply leaves both flags false, so the method returns false.
			if (checkoutResponse != null) {
				result = checkoutResponse.optBoolean("result", false);
				duplicateOrder = checkoutResponse.optBoolean("duplicateOrder", false);
			}
			if (result && duplicateOrder) {
                MarketCollectTracker.getInstance().saveCartChangedParams(PBCart.getInstance().getGuid(), MarketCollectTracker.CartChangeReason.REASON_DUPLICATED);
                //清空
				PBCart.getInstance().clear(PBCart.ClearReason.Default);
				String orderID = checkoutResponse.optString("orderID");
				if (orderID != null && orderID.length() > 0) {
					Intent intent = new Intent(NavigationUtils.getCurrentContext(), OrderSummaryActivity.class);
					intent.putExtra("orderId", orderID);
					startActivity(intent);
					overridePendingTransition(R.anim.slide_in_right, R.anim.no_animation);
				}
				return true;
			} else {
				return false;
			}
		} catch (Exception e) {
			PhotobookLogger.error(e.toString());
			return false;
		} finally {
			checkoutResponse = null;
			restoreOrderPending = false;
			CartManager.setCheckoutClicked(false);
		}
	}

	/**
	 * Does nothing while a check is still pending; otherwise it hands the held reply to
	 * registerPushNotifications.
	 */
	public void startShoppingCart() {
		if (restoreOrderPending) {
			return;
		} else {
			if (registerPushNotifications()) {
				return;
			}
		}
	}

	/**
	 * Allows only one server order check at a time: while restoreOrderPending is set, repeated
	 * calls return at once.
	 */
	private void fetchCountryFromServer() {
		if (restoreOrderPending) {
			return;
		}

		// for checkout

		restoreOrderPending = true;
		StartRestoreOrderDialog();

	    // The cart GUID identifies the order to check, and it is restored through restoreCartGUID
	    // when it is not loaded yet.
	    if(PBCart.getInstance().getGuid() == null){
	      PBCart.getInstance().restoreCartGUID();
	    }
	    PhotoBookAPI.getsInstance().checkOrder(PBCart.getInstance().getGuid(), new PhotoBookAPI.APICallBack() {
	      @Override
	      public void onSuccess(final JSONObject orderInfo) {
	        // for wrenda tracker
	        boolean isTestCard = TrackerHelper.isTestCard(orderInfo);
	        // A user with no last order number counts as a first-time buyer for the tracking call.
	        boolean isFirstOrder = TextUtils.isEmpty(Account.getLastOrderNo());
	        // A missing orderID is only reported through PhotobookLogger; the reply is still
	        // stored and passed on below.
	        if (orderInfo == null || orderInfo.isNull("orderID")){
	          PhotobookLogger.sendExceptionToGA("order id is null from server!");
	        } else {
	          String orderId = orderInfo.optString("orderID");
	          if (!TextUtils.isEmpty(orderId)) {
	            ProductCheckoutManager.PRODUCT product = ProductCheckoutManager.PRODUCT.NORMAL_CART;
	      
				//remove current product from myDeal list
				UpsellManager2.getInstance().removeMyDealsItem(UpsellManager2.getInstance().getProductInfo());
				// The reply is converted into a CartSummary, which the e-commerce tracking call
				// reads; the product here is always NORMAL_CART.
				CartSummary cartSummary = new CartSummary();
				CartSummary.convertResponseToOrderInfo(orderInfo, cartSummary);
				OrderEntry orderEntry = new OrderEntry();
				orderEntry.setResult(orderInfo.toString());
				orderEntry.setPaymethod("cc");
				orderEntry.setOrderinfo(cartSummary);

				//for ecommerce tracking
				TrackerHelper.sendoutEcommerceTracking(StartActivity.this, cartSummary, orderId, product, isTestCard, isFirstOrder);
			}	
	        }
	      
	        // The reply is stored and the pending flag cleared before startShoppingCart, which
	        // returns early while restoreOrderPending is set.
	        checkoutResponse = orderInfo;
	        restoreOrderPending = false;
	        // Exceptions raised while handling the reply are printed and swallowed inside the
	        // callback.
	        try {
	        	startShoppingCart();
				checkAutoLogin();
	        } catch (Exception e) {
	        	e.printStackTrace();
	        }
	      } 
	
	      @Override
	      public void onFailed(final JSONObject orderInfo) {
				// No dialog is built once the activity is finishing, because an AlertDialog needs
				// a live activity window.
				if (isFinishing()) {
					return;
				}
	        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(StartActivity.this);
	        // set title
	        alertDialogBuilder.setTitle(R.string.DLG_TITLE_NETWORK_ERROR);
	
	        // set dialog message
	        alertDialogBuilder.setMessage(R.string.DLG_TEXT_NETWORK_ERROR).setPositiveButton(R.string.strGetPriceErrorAgain, new DialogInterface.OnClickListener() {
	          public void onClick(DialogInterface dialog, int id) {
	            // The pending flag must be cleared first; otherwise fetchCountryFromServer would
	            // return at once and the retry would do nothing.
	            restoreOrderPending = false;
	            fetchCountryFromServer();
	          }
	        }).setNegativeButton(R.string.TXT_CANCEL, new DialogInterface.OnClickListener() {
	          public void onClick(DialogInterface dialog, int id) {
	            // Cancel only dismisses the progress dialog and does not retry.
	            checkAutoLogin();
	          }
	        });
	
	        // show the dialog
	        alertDialogBuilder.show();
	      }
	    });
	}

}
