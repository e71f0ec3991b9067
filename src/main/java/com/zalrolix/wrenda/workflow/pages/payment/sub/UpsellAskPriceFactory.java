/*
 * Sends upsell checkout requests for a product's cart. Each factory pay method creates a
 * single-use task subclass and posts it. The task asks the subclass for its payment fields, then
 * adds the cart and order fields and uploads the cart JSON file through PhotoBookAPI. Results
 * reach the caller's observer: processPreExecute or processIDealPreCheckout just before sending,
 * then processSucceededResult, processFailedResult or processNullResult. A successful send deletes
 * the local cart file, so a later post for the same path finds no file and returns without any
 * callback.
 */
package com.zalrolix.wrenda.workflow.pages.payment.sub;

import android.text.TextUtils;

import com.braintreepayments.api.models.GooglePaymentCardNonce;
import com.braintreepayments.api.models.LocalPaymentResult;
import com.braintreepayments.api.models.PayPalAccountNonce;
import com.braintreepayments.api.models.PaymentMethodNonce;
import com.alnoro.freeprints.CartManager;
import com.zalrolix.wrenda.info.Account;
import com.zalrolix.wrenda.tools.PhotobookLogger;
import com.zalrolix.wrenda.tools.ServerConfig;
import com.zalrolix.wrenda.utilities.networking.PhotoBookAPI;
import com.zalrolix.wrenda.workflow.pages.payment.IPayMethodObserver;

import java.io.File;
import java.util.HashMap;

import org.json.JSONObject;

/**
 * Every post built here carries pretend_post_upsell "1", whichever pay method or posting path is
 * used.
 */
class UpsellAskPriceFactory
        extends CheckoutFactory {
    /**
     * Holds the observer, product, reference order and pay-again flag that both posting paths
     * read. A subclass supplies only the payment fields, and a new task is built for each call.
     */
    public abstract class BasePayTask {
        protected IPayMethodObserver _observer;

        protected ProductCheckoutManager.PRODUCT _product;
        protected String _referenceOrderId;
        private boolean _payAgain;
        /**
         * Handed back to the observer in processSucceededResult. It is null whenever the
         * four-argument constructor is used, as in the credit card, ELV and Android Pay tasks.
         */
        protected ProductCheckoutManager.PAYMENTMETHOD _paymentmethod;


        public BasePayTask(IPayMethodObserver observer, ProductCheckoutManager.PRODUCT product, String referenceOrderId, boolean payAgain) {
            this(observer, product, referenceOrderId, payAgain, null);
        }

        public BasePayTask(IPayMethodObserver observer, ProductCheckoutManager.PRODUCT product, String referenceOrderId, boolean payAgain, ProductCheckoutManager.PAYMENTMETHOD paymentmethod) {
            _observer = null;

            _observer = observer;

            _product = product;
            _referenceOrderId = referenceOrderId;
            _payAgain = payAgain;
            _paymentmethod = paymentmethod;
        }

        /**
         * Called once per post, before the base fields are added. A null return is replaced by an
         * empty map. Because the base keys are put afterwards, a same-named key from a subclass,
         * such as pay_again or orig_order, is overwritten. The args come from the post call's
         * varargs, and the factory methods pass none, so the array arrives empty.
         */
        public abstract HashMap<String, String> setPayMethodFields(Object[] args);

        /**
         * Sends the checkout. If the cart file is missing the observer gets no callback at all; if
         * anything throws before the request is queued, it is logged and the observer gets
         * processNullResult.
         */
        public void postRequestTask(Object... args) {
            try {
                // The file path depends on the product, and the GUID below comes from the same
                // CartManager instance. They are expected to describe one cart.
                final File fCart = new File(CartManager.getInstance().toJSONFilePath(_product));
                if (fCart.exists()) {
                    HashMap<String, String> params = setPayMethodFields(args);
                    if (params == null) {
                        params = new HashMap<String, String>();
                    }
                    // base params
                    String guid = CartManager.getInstance().getGuid();
                    // cartID and fileName both come from the one GUID read above. A GUID of "ab12"
                    // gives cartID "ab12" and fileName "ab12.json".
                    params.put("cartID", guid);
                    params.put("orig_order", _referenceOrderId);
                    // The pay-again flag travels as the string "1" for true and "0" for false.
                    params.put("pay_again", (_payAgain ? "1" : "0"));
                    params.put("pretend_post_upsell", "1");
                    params.put("fileName", guid + ".json");


                    HashMap<String, File> files = new HashMap<String, File>();
                    // The cart JSON is uploaded as the multipart part named Filedata, next to the
                    // string params.
                    files.put("Filedata", fCart);
                    if (_observer != null) {
                        // Fires before checkoutUpsell is called. If that call throws, the observer
                        // gets processNullResult after processPreExecute.
                        _observer.processPreExecute();
                    }
                    PhotoBookAPI.getsInstance().checkoutUpsell(params, files, new PhotoBookAPI.APICallBack() {
                        @Override
                        public void onSuccess(JSONObject result) {
                            // The file is deleted only on success. After onFailed the cart file
                            // stays on disk, so a retry can upload it again.
                            fCart.delete();
                            if (_observer != null) {
                                _observer.processSucceededResult(result, _paymentmethod);
                            }
                        }

                        @Override
                        public void onFailed(JSONObject error) {
                            if (_observer != null) {
                                // A failure with no error body uses the same callback as a thrown
                                // exception. Observers cannot tell the two cases apart.
                                if (error == null) {
                                    _observer.processNullResult();
                                }
                                else {

                                    _observer.processFailedResult(error);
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
         * Builds the same params and file upload as postRequestTask, but it signals
         * processIDealPreCheckout and calls preCheckout instead of checkoutUpsell. A missing cart
         * file again means no callback at all. A thrown exception is logged and reported as
         * processNullResult.
         */
        public void postPreCheckoutTask(Object... args) {
            try {
                final File fCart = new File(CartManager.getInstance().toJSONFilePath(_product));
                if (fCart.exists()) {
                    HashMap<String, String> params = setPayMethodFields(args);
                    if (params == null) {
                        params = new HashMap<String, String>();
                    }
                    // base params
                    String guid = CartManager.getInstance().getGuid();
                    params.put("cartID", guid);
                    params.put("orig_order", _referenceOrderId);
                    params.put("pay_again", (_payAgain ? "1" : "0"));
                    params.put("pretend_post_upsell", "1");
                    params.put("fileName", guid + ".json");


                    HashMap<String, File> files = new HashMap<String, File>();
                    files.put("Filedata", fCart);
                    if (_observer != null) {
                        _observer.processIDealPreCheckout();
                    }
                    PhotoBookAPI.getsInstance().preCheckout(params, files, new PhotoBookAPI.APICallBack() {
                        @Override
                        public void onSuccess(JSONObject result) {
                            // As in postRequestTask, the cart file is removed only once the server
                            // reports success.
                            fCart.delete();
                            if (_observer != null) {
                                _observer.processSucceededResult(result, _paymentmethod);
                            }
                        }

                        @Override
                        public void onFailed(JSONObject error) {
                            if (_observer != null) {
                                if (error == null) {
                                    _observer.processNullResult();
                                }
                                else {

                                    _observer.processFailedResult(error);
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
    }

    /**
     * All payment fields come from getBaseCCParamters in CheckoutFactory, built from the values
     * stored at construction. The args passed to setPayMethodFields are not read.
     */
    private class CreditCardPayTask extends BasePayTask {
        private String sCvv2;
        private String sCreditCardNumber;
        private String sExpDate;
        private boolean shouldRemember;
        private String sPayMethod;
        private boolean isZeroBalance;

        public CreditCardPayTask(IPayMethodObserver observer, String payMethod, String cvv2, boolean isZeroBalance, String referenceOrderId, String sCreditCardNumber, String sExpDate, boolean shouldRemember, boolean payAgain, ProductCheckoutManager.PRODUCT product) {
            super(observer, product, referenceOrderId, payAgain);
            sPayMethod = payMethod;
            sCvv2 = cvv2;
            this.isZeroBalance = isZeroBalance;
            this.sCreditCardNumber = sCreditCardNumber;
            this.sExpDate = sExpDate;
            this.shouldRemember = shouldRemember;

        }

        @Override
        public HashMap<String, String> setPayMethodFields(Object[] args) {
            return getBaseCCParamters(sPayMethod, sCvv2, isZeroBalance, sCreditCardNumber, sExpDate, shouldRemember);
        }
    }

    /**
     * Builds the payment fields for the "elv" option from the bank details given at construction,
     * plus the account email.
     */
    private class ELVPayTask extends BasePayTask {
        String saccountHolderName;
        String sbankAccountNumber;
        String sbankLocation;
        String sbankLocationId;
        String sbankName;

        String sRechareid;
        String sReferenceOrderId;

        boolean payAgain;
        String originalOrderId;
        String sPayMethod = "elv";

        public ELVPayTask(IPayMethodObserver observer, String accountHolderName, String bankAccountNumber, String bankLocation, String bankLocationId, String bankName, String rechargeId, String referenceOrderId, boolean payAgain, ProductCheckoutManager.PRODUCT product) {
            super(observer, product, referenceOrderId, payAgain);
            this.saccountHolderName = accountHolderName;
            this.sbankAccountNumber = bankAccountNumber;
            this.sbankLocation = bankLocation;
            this.sbankLocationId = bankLocationId;
            this.sbankName = bankName;

            this.sRechareid = rechargeId;
            this.sReferenceOrderId = referenceOrderId;
            this.originalOrderId = originalOrderId;

            // A null recharge id becomes "", so recharge_agreement_id is always sent as a string
            // value.
            if (sRechareid == null)
                sRechareid = "";
        }

        @Override
        public HashMap<String, String> setPayMethodFields(Object[] args) {

            HashMap<String, String> params = new HashMap<String, String>();
            try {
                //sub parameters
                params.put("rdoPaymentOption", sPayMethod);
                // The email is read at send time from Account, not stored in the task.
                params.put("email", Account.getEmail());
                params.put("elv_accountHolderName", saccountHolderName);
                params.put("cc_num", sbankAccountNumber);
                params.put("elv_bankLocation", sbankLocation);
                params.put("elv_bankLocationId", sbankLocationId);
                params.put("elv_bankName", sbankName);
                // remembered_for_user is sent as "1" on every request for this method.
                params.put("remembered_for_user", "1");
                params.put("recharge_agreement_id", sRechareid);
                // postRequestTask overwrites these two keys with the base values it adds later.
                // Those values come from the constructor arguments stored in the superclass.
                params.put("pay_again", payAgain ? "1" : "0");
                params.put("orig_order", originalOrderId);
            }
            catch (Exception ex) {
                PhotobookLogger.sendExceptionToGA(ex);
            }

            return params;
        }
    }

    /**
     * Sends a Braintree nonce with rdoPaymentOption "bt", plus a nonceOption tag chosen from the
     * nonce's runtime type. payByBrainTree always constructs it with payAgain true.
     */
    public class BrainTreeTask extends BasePayTask {
        private PaymentMethodNonce nonce;
        private String referenceOrderId;
        private ProductCheckoutManager.PAYMENTMETHOD paymentmethod;

        public BrainTreeTask(IPayMethodObserver observer, ProductCheckoutManager.PRODUCT product, String referenceOrderId, PaymentMethodNonce nonce, boolean payAgain, ProductCheckoutManager.PAYMENTMETHOD paymentmethod) {
            super(observer, product, referenceOrderId, payAgain, paymentmethod);
            this.referenceOrderId = referenceOrderId;
            this.nonce = nonce;
            this.paymentmethod = paymentmethod;

        }

        @Override
        public HashMap<String, String> setPayMethodFields(Object[] args) {
            HashMap<String, String> params = new HashMap<String, String>();
            params.put("rdoPaymentOption", "bt");

            // With a null nonce, only rdoPaymentOption is sent from this method. Neither
            // payment_nonce nor nonceOption is added.
            if (nonce != null) {
                params.put("payment_nonce", nonce.getNonce());

                // The tag depends on the nonce type. GooglePaymentCardNonce gives "GPAY" and
                // PayPalAccountNonce gives "OTCH". LocalPaymentResult gives "IDEL" for IDEAL and
                // "BNCT" for BANCONTACT. Any other payment method or nonce type leaves it null.
                String nonceOption = null;
                if (nonce instanceof GooglePaymentCardNonce) {
                    nonceOption = "GPAY";
                }
                else if (nonce instanceof PayPalAccountNonce) {
                    nonceOption = "OTCH";
                }
                else if (nonce instanceof LocalPaymentResult) {
                    if (paymentmethod == ProductCheckoutManager.PAYMENTMETHOD.IDEAL) {
                        nonceOption = "IDEL";
                    }
                    else if (paymentmethod == ProductCheckoutManager.PAYMENTMETHOD.BANCONTACT) {
                        nonceOption = "BNCT";
                    }
                }

                // isEmpty also covers null, so the key is left out whenever no tag was matched.
                if (!TextUtils.isEmpty(nonceOption)) {
                    params.put("nonceOption", nonceOption);
                }
            }

            return params;
        }
    }

    /**
     * Used only on the pre-checkout path. It sends the payment ID alone as its own field. The
     * superclass gets a null reference order and payAgain false, so the base fields carry
     * orig_order null and pay_again "0".
     */
    private class IDEALPreCheckout extends BasePayTask {
        private String paymentID;

        public IDEALPreCheckout(IPayMethodObserver observer, ProductCheckoutManager.PRODUCT product, String paymentID, ProductCheckoutManager.PAYMENTMETHOD paymentmethod) {
            super(observer, product, null, false, paymentmethod);
            this.paymentID = paymentID;
        }

        @Override
        public HashMap<String, String> setPayMethodFields(Object[] args) {
            HashMap<String, String> params = new HashMap<String, String>();

            try {
                params.put("paymentID", paymentID);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return params;
        }
    }

    /**
     * Sends the payment data string with rdoPaymentOption "androidPay", plus a to_stage_pay flag
     * derived from the server tier.
     */
    public class AndroidPayTask extends BasePayTask {
        private boolean isZeroBalance;
        private String paymentData;

        public AndroidPayTask(IPayMethodObserver observer, boolean isZeroBalance, String referenceOrderId, String paymentData, boolean payAgain, ProductCheckoutManager.PRODUCT product) {
            super(observer, product, referenceOrderId, payAgain);
            this.isZeroBalance = isZeroBalance;
            this.paymentData = paymentData;
        }

        @Override
        public HashMap<String, String> setPayMethodFields(Object[] args) {
            HashMap<String, String> params = new HashMap<String, String>();

            try {
                params.put("rdoPaymentOption", "androidPay");
                params.put("paymentData", paymentData);

                // Server tier 1 sends to_stage_pay "FALSE", and any other tier sends "TRUE". For
                // example, tier 2 gives "TRUE".
                if (ServerConfig.serverTier == 1) {
                    params.put("to_stage_pay", "FALSE");
                }
                else {
                    params.put("to_stage_pay", "TRUE");
                }
            }
            catch (Exception ex) {
                PhotobookLogger.sendExceptionToGA(ex);
            }

            return params;
        }
    }

    /**
     * The pay-again flag is fixed to true, and isZeroBalance is not passed on. The payment method
     * reaches the observer on success.
     */
    @Override
    public void payByBrainTree(IPayMethodObserver observer, boolean isZeroBalance, String referenceOrderId, PaymentMethodNonce brainTreeNonce, ProductCheckoutManager.PRODUCT product, ProductCheckoutManager.PAYMENTMETHOD paymentmethod) {
        new BrainTreeTask(observer, product, referenceOrderId, brainTreeNonce, true, paymentmethod).postRequestTask();
    }

    /**
     * The caller's payAgain and referenceOrderId end up as the base pay_again and orig_order
     * values.
     */
    @Override
    public void payByELV(IPayMethodObserver observer, String accountHolderName, String bankAccountNumber, String bankLocation, String bankLocationId, String bankName, String rechargeId, String referenceOrderId, boolean payAgain, ProductCheckoutManager.PRODUCT product) {
        new ELVPayTask(observer, accountHolderName, bankAccountNumber, bankLocation, bankLocationId, bankName, rechargeId, referenceOrderId, payAgain, product).postRequestTask();
    }

    /**
     * Argument order differs from the task constructor. The CVV and zero-balance flag come before
     * the order id and card number there.
     */
    @Override
    public void payByCreditCard(IPayMethodObserver observer, String payMethod, String creditCardNumber, String sExpDate, String sCvv2, boolean shouldRemember, boolean isZeroBalance, String referenceOrderId, boolean payAgain, ProductCheckoutManager.PRODUCT product) {
        new CreditCardPayTask(observer, payMethod, sCvv2, isZeroBalance, referenceOrderId, creditCardNumber, sExpDate, shouldRemember, payAgain, product).postRequestTask();
    }

    /**
     * Like payByBrainTree, this fixes pay_again to "1" for every Android Pay post.
     */
    @Override
    public void payByAndroidPay(IPayMethodObserver observer, boolean isZeroBalance, String referenceOrderId, String paymentData, ProductCheckoutManager.PRODUCT product) {
        new AndroidPayTask(observer, isZeroBalance, referenceOrderId, paymentData, true, product).postRequestTask();
    }

    /**
     * Uses the pre-checkout endpoint rather than the upsell checkout. The observer hears
     * processIDealPreCheckout first and gets the passed payment method back on success.
     */
    @Override
    public void prePayByBrainTree(IPayMethodObserver observer, ProductCheckoutManager.PRODUCT product, String paymentID, ProductCheckoutManager.PAYMENTMETHOD paymentmethod) {
        new IDEALPreCheckout(observer, product, paymentID, paymentmethod).postPreCheckoutTask();
    }
}
