/*
 * Declares the payment entry points that a concrete checkout must supply: Braintree nonce,
 * pre-checkout, credit card, ELV bank debit and Android Pay. It also provides two shared pieces,
 * the PayPal path and the credit-card field builder. The PayPal path requests a URL through
 * PhotoBookAPI and hands the JSON reply to an IPayMethodObserver. Success is reported as the
 * PAYPAL method, a failure with no body as processNullResult, and any other failure as
 * processFailedResult. getBaseCCParamters builds the name/value pairs a card payment posts,
 * reading the account email, recharge agreement id and browser header data from static helpers.
 */
package com.zalrolix.wrenda.workflow.pages.payment.sub;

import com.braintreepayments.api.models.PaymentMethodNonce;
import com.zalrolix.wrenda.RegionHelper;
import com.zalrolix.wrenda.info.Account;
import com.zalrolix.wrenda.tools.PhotobookLogger;
import com.zalrolix.wrenda.tools.WrendaCommonUtils;
import com.zalrolix.wrenda.utilities.networking.PhotoBookAPI;
import com.zalrolix.wrenda.workflow.pages.payment.IPayMethodObserver;

import java.util.HashMap;

import org.json.JSONObject;

/**
 * Payment-related API calls are wrapped in this factory class.
 */
public abstract class CheckoutFactory {

    /**
     * A callback type with a single checkout method; no implementation of it appears in this file.
     */
    public interface IProductOperator {
        void checkout();
    }

    public abstract void payByBrainTree(IPayMethodObserver observer, boolean shouldRemember, String ccNumber,
                                        PaymentMethodNonce nonce, ProductCheckoutManager.PRODUCT product, ProductCheckoutManager.PAYMENTMETHOD paymentmethod);
    public abstract void prePayByBrainTree(IPayMethodObserver observer, ProductCheckoutManager.PRODUCT product, String paymentID, ProductCheckoutManager.PAYMENTMETHOD paymentmethod);

    public abstract void payByCreditCard(IPayMethodObserver observer, String sPayMethod, String sCreditCardNumber,
                                         String sExpDate, String sCvv2, boolean shouldRemember, boolean isZeroBalance, String email,
                                         boolean bMakeEmailDefault, ProductCheckoutManager.PRODUCT product);
    public abstract void payByELV(IPayMethodObserver observer, String saccountHolderName, String sbankAccountNumber,
                                  String sbankLocation, String sbankLocationId, String sbankName, String sRechareid,
                                  String sReferenceOrderId, boolean isZeroBalance, ProductCheckoutManager.PRODUCT product);
    public abstract void payByAndroidPay(IPayMethodObserver observer, boolean isZeroBalance, String referenceOrderId,
                                         String paymentData, ProductCheckoutManager.PRODUCT product);

    /**
     * PayPal needs no cart upload: each call builds a fresh task that only requests the given URL,
     * and the observer hears back later through the API callback.
     */
    public void payByPaypal(IPayMethodObserver observer, String url) {
        new PayPalSimpleWebPayTask(observer).postRequestTask(url);
    }

    // Generate credit card parameters
    protected static HashMap<String, String> getBaseCCParamters(String sPayMethod, String sCvv2, boolean isZeroBalance,
                                                                String sCreditCardNumber, String sExpDate, boolean shouldRemember) {
        // All puts share one try block, so an exception partway through (for example from Account
        // or WrendaCommonUtils) is logged and the map is returned with only the pairs added so
        // far.
        HashMap<String, String> nvps = new HashMap<String, String>();
        try {
            nvps.put("rdoPaymentOption", sPayMethod);
            nvps.put("email", Account.getEmail());
            // The CVV is sent only outside the US region and only when given; a null CVV simply
            // leaves out cc_cvv2.
            if (!RegionHelper.isUS() && sCvv2 != null) {
                nvps.put("cc_cvv2", sCvv2);
            }
            // For a zero-balance order, no card number, expiry or remember fields are sent; the
            // map holds only the payment option, email, the optional CVV and the browser data.
            if (!isZeroBalance) {
                nvps.put("cc_num", sCreditCardNumber);
                nvps.put("cc_exp", sExpDate);
                // Both branches send the account's recharge agreement id; only remembered_for_user
                // differs, as "1" or "0".
                if (shouldRemember == true) {
                    nvps.put("remembered_for_user", "1");
                    nvps.put("recharge_agreement_id", Account.getRechargeAgreementId());
                } else {
                    nvps.put("remembered_for_user", "0");
                    nvps.put("recharge_agreement_id", Account.getRechargeAgreementId());
                }
            }
            // The two browser values are added as a pair: if either getter returns null, neither
            // key is sent.
            if (WrendaCommonUtils.getBrowserInfoAcceptHeader() != null
                && WrendaCommonUtils.getBrowserInfoUserAgent() != null) {
                nvps.put("barclay_browser_acceptHeader", WrendaCommonUtils.getBrowserInfoAcceptHeader());
                nvps.put("barclay_browser_userAgent", WrendaCommonUtils.getBrowserInfoUserAgent());
            }
        } catch (Exception e) {
            PhotobookLogger.sendExceptionToGA(e);
        }

        return nvps;
    }

    /**
     * Being private, this type is not inherited by subclasses of CheckoutFactory, which must
     * declare their own task base.
     */
    private abstract class BasePayTask {

        protected IPayMethodObserver _observer = null;

        public BasePayTask(IPayMethodObserver observer) {
            _observer = observer;
        }

        public abstract HashMap<String, String> setPayMethodFields(Object[] objects);
        public abstract void postRequestTask(Object... objects);
    }

    /**
     * An inner (non-static) task bound to the enclosing factory; it sends no form fields, so
     * setPayMethodFields returns null.
     */
    public class PayPalSimpleWebPayTask extends BasePayTask {

        public PayPalSimpleWebPayTask(IPayMethodObserver observer) {
            super(observer);
        }

        @Override
        public HashMap<String, String> setPayMethodFields(Object[] parms) {
            return null;
        }

        @Override
        public void postRequestTask(Object... parms) {
            // Expects the URL as the first argument; a call with no arguments or a non-String
            // value throws here, before the request and outside the callbacks' try blocks.
            final String url = (String)parms[0];
            PhotoBookAPI.getsInstance().getContentFromUrl(url, new PhotoBookAPI.APICallBack() {
                @Override
                public void onSuccess(JSONObject object) {
                    // An exception thrown by the observer is caught and logged, so it does not
                    // propagate back into PhotoBookAPI's callback.
                    try {
                        if (_observer != null) {
                            _observer.processSucceededResult(object, ProductCheckoutManager.PAYMENTMETHOD.PAYPAL);
                        }
                    } catch (Exception e) {
                        PhotobookLogger.sendExceptionToGA(e);
                    }
                }

                @Override
                public void onFailed(JSONObject object) {
                    try {
                        // A failure that arrives with no JSON body is routed to processNullResult
                        // instead of processFailedResult.
                        if (object == null) {
                            if (_observer != null) {
                                _observer.processNullResult();
                            }
                        } else {
                            // Every failure response reaches processFailedResult, whether its
                            // result field is false, true or missing.
                            if (_observer != null) {
                                _observer.processFailedResult(object);
                            }
                        }
                    } catch (Exception e) {
                        PhotobookLogger.sendExceptionToGA(e);
                    }
                }
            });
        }
    }
}
