/*
 * Builds and posts checkout requests for the pre-check checkout type. Each public pay method wraps
 * its arguments in a task subclass whose setPayMethodFields supplies the method-specific form
 * fields. BasePayTask then adds the cart id, file name and upsell flags, attaches the cart JSON
 * file and sends everything through PhotoBookAPI. The observer hears of the request before it is
 * sent and of its outcome afterwards. On success the local cart file is deleted.
 */
package com.zalrolix.wrenda.workflow.pages.payment.sub;

import android.text.TextUtils;

import com.braintreepayments.api.models.GooglePaymentCardNonce;
import com.braintreepayments.api.models.LocalPaymentResult;
import com.braintreepayments.api.models.PayPalAccountNonce;
import com.braintreepayments.api.models.PaymentMethodNonce;
import com.alnoro.freeprints.CartManager;
import com.zalrolix.wrenda.helper.AorBTestHelper;
import com.zalrolix.wrenda.info.Account;
import com.zalrolix.wrenda.tools.ServerConfig;
import com.zalrolix.wrenda.tools.PhotobookLogger;
import com.zalrolix.wrenda.utilities.networking.PhotoBookAPI;
import com.zalrolix.wrenda.workflow.pages.payment.IPayMethodObserver;
import com.zalrolix.wrenda.workflow.pages.payment.sub.ProductCheckoutManager.PAYMENTMETHOD;
import com.zalrolix.wrenda.workflow.pages.payment.sub.ProductCheckoutManager.PRODUCT;

import java.io.File;
import java.util.HashMap;

import org.json.JSONObject;

class PreCheckoutFactory extends CheckoutFactory {
	/**
	 * Read on every request, so once AorBTestHelper's experiment times out, later posts stop
	 * asking for post-upsell.
	 */
	private static boolean checkUpsellNeeded(){
		return !AorBTestHelper.isExperimentTimeout;
	}
	
	@Override
	public void payByCreditCard(IPayMethodObserver observer, String sPayMethod, String sCreditCardNumber, String sExpDate, String sCvv2, 
			boolean shouldRemember, boolean isZeroBalance, String str_card_cc_flag, boolean addBillingFlag, PRODUCT product) {
		 // The task is posted right away; its fields are read only when postRequestTask calls
		 // setPayMethodFields.
		 new CreditCardPayTask(observer, sPayMethod, sCvv2, isZeroBalance, sCreditCardNumber, sExpDate, shouldRemember, product).postRequestTask();
	}

	@Override
	public void payByELV(IPayMethodObserver observer, String saccountHolderName, String sbankAccountNumber, 
			String sbankLocation, String sbankLocationId, String sbankName, String sRechareid, String sReferenceOrderId, 
			boolean addBillingFlag,PRODUCT product) {
		 new ELVPayTask(observer, saccountHolderName, sbankAccountNumber, sbankLocation, sbankLocationId, sbankName, sRechareid, sReferenceOrderId, addBillingFlag, product).postRequestTask();
	}

	@Override
	public void payByAndroidPay(IPayMethodObserver observer,
			boolean isZeroBalance, String referenceOrderId,
			String paymentData, PRODUCT product) {
		new AndroidPayTask(observer,isZeroBalance,referenceOrderId,paymentData,product).postRequestTask();
	}
	
	/**
	 * Holds the card details until the post and builds its fields through the enclosing factory's
	 * getBaseCCParamters.
	 */
	private class CreditCardPayTask extends BasePayTask{
		
		private String sPayMethod,sCvv2;
		private boolean isZeroBalance, shouldRemember;
		private String sCreditCardNumber,sExpDate;

		public CreditCardPayTask(IPayMethodObserver observer, 
				String sPayMethod, String sCvv2, boolean isZeroBalance,	String sCreditCardNumber,String sExpDate,
				boolean shouldRemember, PRODUCT product) {
			super(observer, product);
			this.sPayMethod = sPayMethod;
			this.sCvv2 = sCvv2;
			this.isZeroBalance = isZeroBalance;
			this.sCreditCardNumber = sCreditCardNumber;
			this.sExpDate = sExpDate;
			this.shouldRemember = shouldRemember;
		}

		@Override
		public HashMap<String, String> setPayMethodFields(Object... data) {
			return getBaseCCParamters(sPayMethod, sCvv2, isZeroBalance,	sCreditCardNumber,sExpDate,	shouldRemember);
		}		
	}

	/**
	 * ELV task whose payment option is fixed to "elv"; it is built and posted by payByELV.
	 */
	private class ELVPayTask extends BasePayTask{

		String sPayMethod, saccountHolderName, sbankAccountNumber,
		sbankLocation, sbankLocationId, sbankName,sRechareid, sReferenceOrderId;
		
		public ELVPayTask(IPayMethodObserver observer, 
				String saccountHolderName,String sbankAccountNumber,
				String sbankLocation,String sbankLocationId, String sbankName,
				String sRechareid,String sReferenceOrderId,
				boolean str_card_cc_flag,PRODUCT product) {
			super(observer, product);
			
			this.sPayMethod = "elv";
			this.saccountHolderName = saccountHolderName;
			this.sbankAccountNumber = sbankAccountNumber;
			this.sbankLocation = sbankLocation;
			this.sbankLocationId = sbankLocationId;
			this.sbankName = sbankName;
			this.sRechareid = sRechareid;
			this.sReferenceOrderId = sReferenceOrderId;
			
			// A null recharge id becomes an empty string, so recharge_agreement_id is sent as ""
			// rather than null.
			if(this.sRechareid == null) {
				this.sRechareid = "";
			}
		}

		@Override
		public HashMap<String, String> setPayMethodFields(Object... data) {
			// The email is read from Account when the post is made, and the bank account number
			// travels under cc_num. If any step throws, the error goes to GA and the partly filled
			// map is still returned.
			HashMap<String, String> params = new HashMap<String, String>();
			try {
				params.put("rdoPaymentOption", sPayMethod);
				params.put("email", Account.getEmail());
				params.put("elv_accountHolderName", saccountHolderName);
				params.put("cc_num", sbankAccountNumber);
				params.put("elv_bankLocation", sbankLocation);
				params.put("elv_bankLocationId", sbankLocationId);
				params.put("elv_bankName", sbankName);
				params.put("remembered_for_user", "1");
				params.put("recharge_agreement_id", sRechareid);
			}
			catch (Exception e) {
				PhotobookLogger.sendExceptionToGA(e);
			}
			return params;
		}		
	}
	
	/**
	 * Google Pay-style task that sends the opaque paymentData string plus a staging flag.
	 */
	public class AndroidPayTask extends BasePayTask {
		private String paymentData;
		private String referenceOrderId;
		private boolean isZeroBalance;
		
		public AndroidPayTask(IPayMethodObserver observer,	boolean isZeroBalance, String referenceOrderId,String paymentData,PRODUCT product) {
			super(observer, product);
			this.isZeroBalance = isZeroBalance;
			this.referenceOrderId = referenceOrderId;
			this.paymentData = paymentData;
		}

		@Override
		public HashMap<String, String> setPayMethodFields(Object... data) {
			HashMap<String, String> params = new HashMap<String, String>();
			try {
				params.put("rdoPaymentOption", "androidPay");
				params.put("paymentData", paymentData);
				// Only ServerConfig.serverTier 1 sends "FALSE"; every other tier value sends
				// "TRUE".
				if(ServerConfig.serverTier == 1)
					params.put("to_stage_pay", "FALSE");
				else
					params.put("to_stage_pay", "TRUE");
			}
			catch (Exception e) {
				PhotobookLogger.sendExceptionToGA(e);
			}
			return params;
		}
	}

	@Override
	public void payByBrainTree(IPayMethodObserver observer, boolean isZeroBalance, String referenceOrderId, PaymentMethodNonce nonce, PRODUCT product,
							   PAYMENTMETHOD _paymentmethod) {
		// The payment method is handed to the task so that processSucceededResult reports it back
		// to the observer.
		new BraintreeTask(observer, product, referenceOrderId, nonce, _paymentmethod).postRequestTask();
	}
	@Override
	public void prePayByBrainTree(IPayMethodObserver observer, PRODUCT product, String paymentID, PAYMENTMETHOD _paymentmethod){
		// Unlike the other pay methods, this posts through postPreCheckoutTask, which calls the
		// preCheckout endpoint and signals processIDealPreCheckout instead of processPreExecute.
		new IDEALPreCheckout(observer, product,paymentID,_paymentmethod).postPreCheckoutTask();

	}
	/**
	 * Sends only paymentID alongside the common cart fields; its errors are printed rather than
	 * sent to GA.
	 */
	private class IDEALPreCheckout extends BasePayTask{
		private String paymentID;

		public IDEALPreCheckout(IPayMethodObserver observer, PRODUCT product,String paymentID,PAYMENTMETHOD _paymentmethod){
			super(observer,product,_paymentmethod);
			this.paymentID = paymentID;
		}
		@Override
		public HashMap<String, String> setPayMethodFields(Object... data) {
			HashMap<String, String> params = new HashMap<String, String>();
			try{
				params.put("paymentID",this.paymentID);
			} catch (Exception e){
				e.printStackTrace();
			}
			return params;
		}
	}


	public class BraintreeTask extends BasePayTask {
		private PaymentMethodNonce nonce;
		private String referenceOrderId;
		private PAYMENTMETHOD paymentmethod;

		public BraintreeTask(IPayMethodObserver observer,PRODUCT product, String referenceOrderId, PaymentMethodNonce nonce, PAYMENTMETHOD paymentmethod) {
			super(observer, product, paymentmethod);
			this.referenceOrderId = referenceOrderId;
			this.nonce = nonce;
			this.paymentmethod = paymentmethod;
		}

		@Override
		public HashMap<String, String> setPayMethodFields(Object... data) {
			HashMap<String, String> params = new HashMap<String, String>();
			// The option is always "bt"; with a null nonce this is the only method-specific field.
			params.put("rdoPaymentOption", "bt");

			if (nonce != null) {
				params.put("payment_nonce", nonce.getNonce());

				// Maps the nonce type to a code. For example, a LocalPaymentResult with method
				// IDEAL gives "IDEL", but with PAYPAL it gives none, so nonceOption is left out.
				String nonceOption = null;
				if (nonce instanceof GooglePaymentCardNonce) {
					nonceOption = "GPAY";
				}else if (nonce instanceof PayPalAccountNonce) {
					nonceOption = "OTCH";
				}else if (nonce instanceof LocalPaymentResult) {
					if (paymentmethod == PAYMENTMETHOD.IDEAL)
						nonceOption = "IDEL";
					else if (paymentmethod == PAYMENTMETHOD.BANCONTACT)
						nonceOption = "BNCT";
				}

				if (!TextUtils.isEmpty(nonceOption))
					params.put("nonceOption", nonceOption);
			}
			return params;
		}

	}

	/**
	 * Shared request logic for every task. postRequestTask and postPreCheckoutTask assemble the
	 * same parameters and differ only in the endpoint and the first observer callback. The
	 * two-argument constructor stores a null payment method, so card, ELV and Android Pay
	 * successes report null.
	 */
	public abstract class BasePayTask {
		protected IPayMethodObserver _observer = null;
		protected PRODUCT _product;
		protected PAYMENTMETHOD _paymentmethod;

		public BasePayTask(IPayMethodObserver observer, PRODUCT product, PAYMENTMETHOD paymentmethod) {
			_observer = observer;
			_product = product;
			_paymentmethod = paymentmethod;
		}

		public BasePayTask(IPayMethodObserver observer, PRODUCT product) {
			this(observer, product, null);
		}

		public void postRequestTask(Object... data) {
			try {
				// If the cart JSON file does not exist, nothing is posted and the observer is
				// never called.
				final File fCart = new File(CartManager.getInstance().toJSONFilePath());
				if (fCart.exists()) {
					HashMap<String, String> params = setPayMethodFields(data);
					// A null map from a subclass is replaced so the common fields can still be
					// added.
					if (params == null) {
						params = new HashMap<String, String>();
					}
					// The cart guid is used twice; for example, guid "abc" gives cartID "abc" and
					// fileName "abc.json".
					String guid = CartManager.getInstance().getGuid();
					params.put("cartID", guid);
					params.put("fileName", guid + ".json");
					// post-upsell is offered only for the normal cart while the A/B experiment hasn't timed out
					params.put("support_post_upsell",
							_product != PRODUCT.NORMAL_CART || !checkUpsellNeeded() ? "0" : "4");
					params.put("pretend_post_upsell", "1");
					HashMap<String, File> files = new HashMap<String, File>();
					files.put("Filedata", fCart);
					if (_observer != null) {
						// Signalled before the request is sent, so the observer sees it before any
						// result callback.
						_observer.processPreExecute();
					}
					PhotoBookAPI.getsInstance().checkout(params, files, new PhotoBookAPI.APICallBack() {
						@Override
						public void onSuccess(JSONObject object) {
							// The cart file is removed only on success. After a failure it stays,
							// so a later post finds it again.
							fCart.delete();
							if (_observer != null) {
								_observer.processSucceededResult(object, _paymentmethod);
							}
						}

						@Override
						public void onFailed(JSONObject object) {
							if (_observer != null) {
								// A null failure body is reported the same way as an exception
								// thrown while building the request.
								if (object == null) {
									_observer.processNullResult();
								} else {
									_observer.processFailedResult(object);
								}
							}
						}
					});
				}
			} catch (Exception e) {
				// Any exception here is logged, and the observer is told through processNullResult.
				PhotobookLogger.error(e.toString());
				if (_observer != null) {
					_observer.processNullResult();
				}
			}
		}

		/**
		 * Same parameter assembly as postRequestTask, but it calls preCheckout and notifies
		 * processIDealPreCheckout first.
		 */
		public void postPreCheckoutTask(Object... data) {
			try {
				final File fCart = new File(CartManager.getInstance().toJSONFilePath());
				if (fCart.exists()) {
					HashMap<String, String> params = setPayMethodFields(data);
					if (params == null) {
						params = new HashMap<String, String>();
					}
					String guid = CartManager.getInstance().getGuid();
					params.put("cartID", guid);
					params.put("fileName", guid + ".json");
					// post-upsell is offered only for the normal cart while the A/B experiment hasn't timed out
					params.put("support_post_upsell",
							_product != PRODUCT.NORMAL_CART || !checkUpsellNeeded() ? "0" : "4");
					params.put("pretend_post_upsell", "1");
					HashMap<String, File> files = new HashMap<String, File>();
					files.put("Filedata", fCart);
					if (_observer != null) {
						_observer.processIDealPreCheckout();
					}
					PhotoBookAPI.getsInstance().preCheckout(params, files, new PhotoBookAPI.APICallBack() {
						@Override
						public void onSuccess(JSONObject object) {
							fCart.delete();
							if (_observer != null) {
								_observer.processSucceededResult(object, _paymentmethod);
							}
						}

						@Override
						public void onFailed(JSONObject object) {
							if (_observer != null) {
								if (object == null) {
									_observer.processNullResult();
								} else {
									_observer.processFailedResult(object);
								}
							}
						}
					});
				}
			} catch (Exception e) {
				PhotobookLogger.error(e.toString());
				if (_observer != null) {
					_observer.processNullResult();
				}
			}
		}

		/**
		 * Returns the method-specific form fields; a null return is tolerated and treated as an
		 * empty map.
		 */
		public abstract HashMap<String, String> setPayMethodFields(Object... data);
	}

}
