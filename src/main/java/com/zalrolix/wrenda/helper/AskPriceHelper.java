/*
 * Asks the server to price the current cart and reports the answer to an IAskPriceListener.
 * askForServerCalc writes the cart to a JSON file through CartManager and calls
 * PhotoBookAPI.getPrice. On success it deletes that file and passes the response to onPostExecute,
 * which fills mOrderInfo and notifies the listener. Both a failed call and an unsuccessful
 * response go through matching branches for a locked book, missing photos and promo code failures.
 * Some of those branches send a fresh price request after the promo strategy drops a coupon,
 * reusing the stored photo-check flag.
 */
package com.zalrolix.wrenda.helper;

import com.zalrolix.fpin.R;
import com.zalrolix.wrenda.PurpleRainApp;
import com.zalrolix.wrenda.RegionHelper;
import com.zalrolix.wrenda.info.Account;
import com.zalrolix.wrenda.info.ServerResponseErrorCode;
import com.zalrolix.wrenda.tools.AppLogger;
import com.zalrolix.wrenda.utilities.networking.PhotoBookAPI;
import com.zalrolix.wrenda.utilities.networking.PromoApplyManager;
import com.zalrolix.wrenda.workflow.pages.payment.sub.ProductCheckoutManager;
import com.zalrolix.wrenda.workflow.pages.shoppingcart.CartSummary;
import com.zalrolix.wrenda.workflow.pages.upsell.UpsellManager2;
import com.alnoro.freeprints.CartManager;

import java.io.File;

import org.json.JSONObject;

public class AskPriceHelper {
	
	private static final String TAG = "AskPriceHelper";
	
	public static final String kResponseResult					= "result";

	/**
	 * Filled from each successful response by setupOrderInfoViaResponse; getOrderInfo returns this
	 * same object.
	 */
	protected CartSummary mOrderInfo = new CartSummary();
	
	/**
	 * Kept between calls so that the automatic re-requests after a promo failure reuse the
	 * caller's last choice.
	 */
	private boolean is_ignore_photo_check = false;
	/**
	 * May be null, in which case results are dropped; each use below checks it first.
	 */
	private IAskPriceListener m_IAskPriceListener = null;
	
	/**
	 * Call order for a request: preQueryOrderInfo before sending, onQueryOrderInfoCompleted after
	 * a successful parse, and afterQueryOrderInfo as the final report on most paths.
	 */
	public interface IAskPriceListener {
		public void preQueryOrderInfo();
		public void onQueryOrderInfoCompleted();
		public void afterQueryOrderInfo(final boolean isSuccess, final String errorTitle,
			String message, final boolean isForwardToNextPage);
		public void onQueryOrderInfoFailed(int errorCode, String message);
		public void onConnectionChanged(boolean hasInternet);
		public void onPromoCodeError();
		public PromoApplyManager getPromoCodeStrategy();
		public void freeUpgradeExpShippingResult( final int freeUpgradeExpShipping);
	}
	
	public void setAskPriceListener (final IAskPriceListener listener) {
		m_IAskPriceListener = listener;
	}
	
	/**
	 * Prices the upsell product when UpsellManager2 reports holiday gifting or more books, and the
	 * normal cart otherwise. Before sending, it gives the promo strategy a chance to set its code
	 * through preSetPromoCode.
	 */
	protected void askForServerCalc(final PhotoBookAPI.FROM_WHERE fromWhere, final boolean isForwardToNextPage) {
		
		if (m_IAskPriceListener != null) {
			m_IAskPriceListener.preQueryOrderInfo();
			if (m_IAskPriceListener.getPromoCodeStrategy() != null) {
				m_IAskPriceListener.getPromoCodeStrategy().preSetPromoCode();
			}
		}
				
		ProductCheckoutManager.PRODUCT product = ProductCheckoutManager.PRODUCT.NORMAL_CART;
		if (ProductCheckoutManager.PRODUCT.UPSELL_HOLIDAY_GIFTING == 
				UpsellManager2.getInstance().getProduct() || ProductCheckoutManager.PRODUCT.UPSELL_MORE_BOOKS == 
				UpsellManager2.getInstance().getProduct())  {
			product = UpsellManager2.getInstance().getProduct();
		}
		// Path of the cart JSON file sent with the request; onSuccess deletes it before parsing
		// the response.
		final String cart = CartManager.getInstance().toJSONFilePath(product);
		PhotoBookAPI.getsInstance().getPrice(Account.getEmail(), is_ignore_photo_check, fromWhere, 
				cart, new PhotoBookAPI.APICallBack() {
			
			@Override
			public void onSuccess(final JSONObject result) {
				try {
					File cartJson = new File(cart);
					if(cartJson.exists()) {
						cartJson.delete();
					}
				} catch (Exception ex) {
					ex.printStackTrace();
				}
				AskPriceHelper.this.onPostExecute(result, fromWhere, isForwardToNextPage);
			}
			
			@Override
			public void onFailed(JSONObject error) {
				AppLogger.debug(AskPriceHelper.this.getClass().getSimpleName(), HttpHelper.kResponseMessage);
				String errTitle = error.optString("title");
				int  errorCode = error.optInt("error");
				// When RegionHelper.isIN() is true, a locked book is reported with the server's
				// message and nothing else happens.
				if(ServerResponseErrorCode.ERROR_PB_LOCKED == errorCode && RegionHelper.isIN() && m_IAskPriceListener != null) {
					m_IAskPriceListener.onQueryOrderInfoFailed(errorCode
							, error.optString("message"));
					return;
				}
				boolean isNetSucces = true;
				// refresh the UI unless the promo code strategy says otherwise
				boolean needRetryWithoutUserCoupon = 
						m_IAskPriceListener != null
						&& (m_IAskPriceListener.getPromoCodeStrategy() == null
							|| m_IAskPriceListener.getPromoCodeStrategy()
								.needUIRefreshAfterPromoCodeFailed(error.optInt("error"), error.optString("promoType")) != 0);
				// Example: with no promo strategy, every failure first reports
				// afterQueryOrderInfo(false, title, message) here, and only then goes through the
				// error-code branches below.
				if (needRetryWithoutUserCoupon) {
					m_IAskPriceListener.onConnectionChanged(true);
					m_IAskPriceListener.afterQueryOrderInfo(false, errTitle, 
							error.optString(HttpHelper.kResponseMessage), isForwardToNextPage);
				}
				if (ServerResponseErrorCode.ERROR_MISSING_PHOTOS == errorCode) {
					if (m_IAskPriceListener != null) {
						m_IAskPriceListener.onQueryOrderInfoFailed(errorCode, null);						
					}
				} else {
					int respErr = errorCode;
					String promoType = error.optString("promoType");
					
					// check apply final coupon failed
					if(promoType.equalsIgnoreCase("user")) {
						if(m_IAskPriceListener != null) {
							if (m_IAskPriceListener.getPromoCodeStrategy() != null) {
								m_IAskPriceListener.getPromoCodeStrategy().processUserPromoCodeFailed();
							}
						}
						// Goes through the public overload with the stored photo-check flag and no
						// forwarding, so a fresh price request starts while this failure is still
						// being reported.
						askForServerCalc(is_ignore_photo_check, fromWhere, false); // delete latest user coupon and get price

						if(m_IAskPriceListener != null) {
							m_IAskPriceListener.onQueryOrderInfoFailed(respErr, null);
							m_IAskPriceListener.onPromoCodeError();
						}
					} else {
						if (m_IAskPriceListener != null) {
							if (m_IAskPriceListener.getPromoCodeStrategy() != null) {					
								// The strategy's verdict: 0 repeats the request without the latest
								// coupon, 1 reports the connection as up, and any other value does
								// nothing.
								switch(m_IAskPriceListener.getPromoCodeStrategy().processPromoCodeFailed(respErr, promoType)) {
								case 0:
									askForServerCalc(is_ignore_photo_check, fromWhere, false); // delete latest coupon and get price
									break;
								case 1: {
									m_IAskPriceListener.onConnectionChanged(isNetSucces);
									break;
								}
								default: // IGNORE
									break;
								}
							}
							
							// An invalid promo code is left to the strategy's handling above;
							// every other code is reported as a query failure.
							if(ServerResponseErrorCode.ERROR_INVALID_PROMOCODE != respErr) {
								if(m_IAskPriceListener != null) {
									m_IAskPriceListener.onQueryOrderInfoFailed(respErr, null);									
								}
							}
						}
					}
				}
				
			}
		});
	}
	
	/**
	 * Public entry point: stores the photo-check choice, then runs the request.
	 */
	public void askForServerCalc (final boolean ignore_photo_resolution_check, final PhotoBookAPI.FROM_WHERE fromWhere, 
			final boolean isForwardToNextPage) {
		is_ignore_photo_check = ignore_photo_resolution_check;
		askForServerCalc(fromWhere, isForwardToNextPage);
	}
	
	/**
	 * Turns a price response into listener calls. isSuccess and reason start as false and "", so
	 * any exception thrown while parsing still leads to a final afterQueryOrderInfo(false, null,
	 * "") report.
	 */
	protected void onPostExecute(final JSONObject result, final PhotoBookAPI.FROM_WHERE fromWhere, final boolean isForwardToNextPage) {
		boolean	isSuccess = false;
		String	reason = "";
		
		try {
			// A null response gets the app's generic price-error text. The early return skips the
			// final afterQueryOrderInfo call, since that call has already been made here.
			if (result == null) {
				if (m_IAskPriceListener != null) {
					m_IAskPriceListener.onConnectionChanged(true);
					m_IAskPriceListener.afterQueryOrderInfo(false, null, PurpleRainApp.getLastInstance().getResources().getString(R.string.strGetPriceErrorBody), isForwardToNextPage);
				}
				return;
			}
			// getBoolean throws if "result" is missing. The catch below then leaves isSuccess
			// false and reason "".
			isSuccess = result.getBoolean(kResponseResult);
			
			if (isSuccess) {		
				reason = result.optString("message");
				try{
					// ELV chargeback flag from the response, false when absent
					if( result.has("elv_chargeback")){
					  Account.setIsELVChargeback(result.getBoolean("elv_chargeback"));
					}else{
					  Account.setIsELVChargeback(false);
				    }
				}catch(Exception ex){
					ex.printStackTrace();
				}
				
				setupOrderInfoViaResponse(result);
				
				if (m_IAskPriceListener != null) {
					m_IAskPriceListener.onQueryOrderInfoCompleted();
				}
			} else {
				int errorCode  = result.optInt("error"); 
				String promoType  = result.optString("promoType");
				// getString throws if "message" is absent. The error branches are then skipped and
				// reason stays "".
				reason = result.getString("message");
				
				if(ServerResponseErrorCode.ERROR_PB_LOCKED == errorCode && RegionHelper.isIN() && m_IAskPriceListener != null) {
					m_IAskPriceListener.onQueryOrderInfoFailed(errorCode
							, result.optString("message"));
					// Returning here means afterQueryOrderInfo is not called for a locked book.
					return;
				}
				
				if (ServerResponseErrorCode.ERROR_MISSING_PHOTOS == errorCode) {
					if (m_IAskPriceListener != null) {	
						m_IAskPriceListener.onQueryOrderInfoFailed(errorCode, null);
					}
				} else {
					int respErr = errorCode;
					
					// check apply final coupon failed
					if (promoType.equalsIgnoreCase("user")) {
						if (m_IAskPriceListener != null) {
							if (m_IAskPriceListener.getPromoCodeStrategy() != null) {
								m_IAskPriceListener.getPromoCodeStrategy().processUserPromoCodeFailed();
							}
						}
						
						// Unlike the failed-call path, this path does not call onPromoCodeError.
						askForServerCalc(is_ignore_photo_check, fromWhere, false);
						if (m_IAskPriceListener != null) {
							m_IAskPriceListener.onQueryOrderInfoFailed(respErr, null);
						}
					} else {
						if (m_IAskPriceListener != null) {
							if (m_IAskPriceListener.getPromoCodeStrategy() != null) {					
								switch(m_IAskPriceListener.getPromoCodeStrategy().processPromoCodeFailed(respErr, promoType)) {
								case 0:
									askForServerCalc(is_ignore_photo_check, fromWhere, false); // delete latest coupon and get price
									break;
								case 1: {
									m_IAskPriceListener.onConnectionChanged(true);
									break;
								}
								default: // IGNORE
									break;
								}
							}

							if (ServerResponseErrorCode.ERROR_INVALID_PROMOCODE != respErr) {
								m_IAskPriceListener.onQueryOrderInfoFailed(respErr, null);								
							}
						}
					}
				}
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
		
		// Kept in a separate try so that an exception in the listener does not stop the
		// shipping-upgrade step below.
		try {
			if (m_IAskPriceListener != null) {	
				m_IAskPriceListener.afterQueryOrderInfo(isSuccess, null, reason, isForwardToNextPage);
			}			
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		// if new result contains free_upgrade_exp_shipping, pass it on to the listener
		try {
			// Only a successful response that contains the key forwards the value; optInt gives 0
			// if the value is not numeric.
			if (isSuccess) {
				if (result.has("free_upgrade_exp_shipping")) {
					final int freeUpgrade = result.optInt("free_upgrade_exp_shipping");
					if (m_IAskPriceListener != null) {	
						m_IAskPriceListener.freeUpgradeExpShippingResult(freeUpgrade);
					}
				}
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
	

	/**
	 * Hands the response and mOrderInfo to CartSummary.convertResponseToOrderInfo; getOrderInfo
	 * exposes the result.
	 */
	public void setupOrderInfoViaResponse(JSONObject result) {
		CartSummary.convertResponseToOrderInfo(result, mOrderInfo);
	}

	public CartSummary getOrderInfo() {
		return mOrderInfo;
	}
	
}
