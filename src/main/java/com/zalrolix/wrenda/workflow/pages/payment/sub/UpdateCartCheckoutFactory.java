/*
 * Turns a checkout request from the payment screens into an upload of the saved cart JSON file,
 * plus form fields, through PhotoBookAPI. Each public pay method builds one BasePayTask subclass
 * whose setPayMethodFields supplies the fields for that payment type. The base task then adds the
 * cart identifiers, upsell flags and cover thumbnails, notifies the observer, and posts to either
 * checkout or preCheckout. Shared state comes from singletons: CartManager gives the cart file
 * path and guid, and UpsellManager2 and PBCart give the books. A success deletes the local cart
 * file before the observer hears of it, and a failure goes to processNullResult or
 * processFailedResult depending on whether a JSON body came back.
 */
package com.zalrolix.wrenda.workflow.pages.payment.sub;

import android.text.TextUtils;

import com.braintreepayments.api.models.GooglePaymentCardNonce;
import com.braintreepayments.api.models.LocalPaymentResult;
import com.braintreepayments.api.models.PayPalAccountNonce;
import com.braintreepayments.api.models.PaymentMethodNonce;
import com.alnoro.freeprints.CartManager;
import com.zalrolix.wrenda.info.Account;
import com.zalrolix.wrenda.mode.PBCart;
import com.zalrolix.wrenda.mode.PhotoBook;
import com.zalrolix.wrenda.tools.PhotobookLogger;
import com.zalrolix.wrenda.tools.ServerConfig;
import com.zalrolix.wrenda.utilities.networking.PhotoBookAPI;
import com.zalrolix.wrenda.workflow.pages.payment.IPayMethodObserver;
import com.zalrolix.wrenda.workflow.pages.upsell.UpsellManager2;

import java.io.File;
import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;

class UpdateCartCheckoutFactory extends CheckoutFactory {

    /**
     * Holds the observer, product and payment method used by every task, so subclasses only decide
     * their extra form fields. Tasks are inner classes and keep a reference to the enclosing
     * factory, which lets CreditCardPayTask call getBaseCCParamters unqualified.
     */
    public abstract class BasePayTask {
        protected IPayMethodObserver _observer = null;
        protected ProductCheckoutManager.PRODUCT _product = null;
        /**
         * Stays null unless the three-argument constructor is used. It is handed back untouched in
         * processSucceededResult, so of the tasks here only BraintreeTask and IDEALPreCheckout
         * report a payment method on success.
         */
        protected ProductCheckoutManager.PAYMENTMETHOD _paymentmethod = null;

        /**
         * Delegates with a null payment method, so tasks built this way report null on success.
         */
        public BasePayTask(IPayMethodObserver observer, ProductCheckoutManager.PRODUCT product) {
            this(observer, product, null);
        }

        public BasePayTask(IPayMethodObserver observer, ProductCheckoutManager.PRODUCT product, ProductCheckoutManager.PAYMENTMETHOD paymentmethod) {
            _observer = observer;
            _product = product;
            _paymentmethod = paymentmethod;
        }

        /**
         * Nothing is sent, and the observer is never notified, when the cart file does not exist.
         * An exception thrown while building the request is logged and reported through
         * processNullResult.
         */
        public void postRequestTask(Object... aobjParams) {
            try {
                final File fCart = new File(CartManager.getInstance().toJSONFilePath());
                if (fCart.exists()) {
                    // Subclass fields go in first, and the common keys below overwrite any key of
                    // the same name a subclass set. A null return becomes an empty map, so the
                    // request still carries the cart fields.
                    HashMap<String, String> params = setPayMethodFields(aobjParams);
                    if (null == params) {
                        params = new HashMap<>();
                    }
                    String guid = CartManager.getInstance().getGuid();
                    params.put("cartID", guid);
                    params.put("fileName", guid + ".json");
                    // Only NORMAL_CART sends "4"; every other product, and a null product, sends
                    // "0".
                    params.put("support_post_upsell", _product == ProductCheckoutManager.PRODUCT.NORMAL_CART ? "4" : "0");
                    params.put("pretend_post_upsell", "0");

                    HashMap<String, File> files = new HashMap<>();
                    // The cart JSON itself is uploaded as the Filedata part, next to any cover
                    // parts added below.
                    files.put("Filedata", fCart);

                    List<PBCart.BookItem> bookItemList = UpsellManager2.getInstance().getBookItemList();
                    List<String> bookIds = PBCart.getInstance().getBookIds();
                    // Cover parts are added only when both the upsell book list and the cart's
                    // book ids are non-empty. Each upsell book gets the key cover_<bookId>, but
                    // the thumbnail always comes from the first cart book id. For example, upsell
                    // books A and B with cart ids [X, Y] yield cover_A and cover_B, both pointing
                    // at X's cover. Repeated upsell book ids collapse to one map entry.
                    if (bookItemList != null && bookItemList.size() > 0) {
                        if (bookIds != null && bookIds.size() > 0) {
                            for (int i = 0; i < bookItemList.size(); i++) {
                                PhotoBook photoBook = PBCart.getInstance().getPhotoBook(bookIds.get(0));
                                if (photoBook != null) {
                                    // A missing photo book or a null thumbnail skips that cover
                                    // key, and the request is still sent without it.
                                    if (photoBook.getCoverThumbnailFile(photoBook.getUUID()) != null) {
                                        files.put(String.format("cover_%s", bookItemList.get(i).getBookId()), photoBook.getCoverThumbnailFile(photoBook.getUUID()));
                                    }
                                }
                            }
                        }
                    }

                    // Fires only after the request has been assembled, so a missing cart file, or
                    // an exception thrown before this point, never triggers processPreExecute.
                    if (_observer != null) {
                        _observer.processPreExecute();
                    }
                    PhotoBookAPI.getsInstance().checkout(params, files, new PhotoBookAPI.APICallBack() {
                        @Override
                        public void onSuccess(JSONObject jsonObject) {
                            // The local cart file is removed only on success, and a failed request
                            // leaves it on disk.
                            fCart.delete();
                            if (_observer != null) {
                                _observer.processSucceededResult(jsonObject, _paymentmethod);
                            }
                        }

                        @Override
                        public void onFailed(JSONObject jsonObject) {
                            if (_observer != null) {
                                // A null body is reported the same way as an exception thrown
                                // while the request is built.
                                if (null == jsonObject) {
                                    _observer.processNullResult();
                                } else {
                                    _observer.processFailedResult(jsonObject);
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
         * Builds the same parameters and files as postRequestTask but announces
         * processIDealPreCheckout and posts to preCheckout. Success is still reported through
         * processSucceededResult and also deletes the cart file. When the cart file does not
         * exist, nothing is sent and the observer is not called.
         */
        public void postPreCheckoutTask(Object... aobjParams) {
            try {
                final File fCart = new File(CartManager.getInstance().toJSONFilePath());
                if (fCart.exists()) {
                    HashMap<String, String> params = setPayMethodFields(aobjParams);
                    if (null == params) {
                        params = new HashMap<>();
                    }
                    String guid = CartManager.getInstance().getGuid();
                    params.put("cartID", guid);
                    params.put("fileName", guid + ".json");
                    params.put("support_post_upsell", _product == ProductCheckoutManager.PRODUCT.NORMAL_CART ? "4" : "0");
                    params.put("pretend_post_upsell", "0");

                    HashMap<String, File> files = new HashMap<>();
                    files.put("Filedata", fCart);

                    List<PBCart.BookItem> bookItemList = UpsellManager2.getInstance().getBookItemList();
                    List<String> bookIds = PBCart.getInstance().getBookIds();
                    if (bookItemList != null && bookItemList.size() > 0) {
                        if (bookIds != null && bookIds.size() > 0) {
                            for (int i = 0; i < bookItemList.size(); i++) {
                                PhotoBook photoBook = PBCart.getInstance().getPhotoBook(bookIds.get(0));
                                if (photoBook != null) {
                                    if (photoBook.getCoverThumbnailFile(photoBook.getUUID()) != null) {
                                        files.put(String.format("cover_%s", bookItemList.get(i).getBookId()), photoBook.getCoverThumbnailFile(photoBook.getUUID()));
                                    }
                                }
                            }
                        }
                    }

                    if (_observer != null) {
                        // Stands in for processPreExecute on this path, so observers can tell the
                        // pre-checkout request apart from the final checkout.
                        _observer.processIDealPreCheckout();
                    }
                    PhotoBookAPI.getsInstance().preCheckout(params, files, new PhotoBookAPI.APICallBack() {
                        @Override
                        public void onSuccess(JSONObject jsonObject) {
                            // Deleting here means a later postRequestTask in the same flow finds
                            // no cart file and silently does nothing unless the file is written
                            // again.
                            fCart.delete();
                            if (_observer != null) {
                                _observer.processSucceededResult(jsonObject, _paymentmethod);
                            }
                        }

                        @Override
                        public void onFailed(JSONObject jsonObject) {
                            if (_observer != null) {
                                if (null == jsonObject) {
                                    _observer.processNullResult();
                                } else {
                                    _observer.processFailedResult(jsonObject);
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
         * Returns the fields for one payment type. The varargs given to the post methods are
         * forwarded here, and every call in this class passes none, so the subclasses ignore them.
         */
        public abstract HashMap<String, String> setPayMethodFields(Object[] args);
    }


    @Override
    public void payByCreditCard(IPayMethodObserver observer, String sPayMethod, String sCreditCardNumber, String sExpDate, String sCvv2, boolean shouldRemember, boolean isZeroBalance, String sReferenceOrderId, boolean hasNewExpDate, ProductCheckoutManager.PRODUCT product) {
        // The argument order differs from this method's signature: CVV and the zero-balance flag
        // come before card number and expiry, matching CreditCardPayTask's constructor.
        new CreditCardPayTask(observer, sPayMethod, sCvv2, isZeroBalance, sCreditCardNumber,
                sExpDate, shouldRemember, product).postRequestTask();
    }

    @Override
    public void payByELV(IPayMethodObserver observer, String saccountHolderName, String sbankAccountNumber, String sbankLocation, String sbankLocationId, String sbankName, String sRechareid, String sReferenceOrderId, boolean hasNewExpDate, ProductCheckoutManager.PRODUCT product) {
        // Only the observer and product go to the base class; the bank details are kept for
        // setPayMethodFields.
        new ELVPayTask(observer, saccountHolderName, sbankAccountNumber, sbankLocation,
                sbankLocationId, sbankName, sRechareid, sReferenceOrderId, hasNewExpDate, product).postRequestTask();
    }

    @Override
    public void payByAndroidPay(IPayMethodObserver observer, boolean isZeroBalance, String referenceOrderId, String payToken, ProductCheckoutManager.PRODUCT product) {
        new AndroidPayTask(observer, isZeroBalance, referenceOrderId, payToken, product).postRequestTask();
    }

    @Override
    public void payByBrainTree(IPayMethodObserver observer, boolean isZeroBalance, String referenceOrderId, PaymentMethodNonce paymentMethodNonce, ProductCheckoutManager.PRODUCT product, ProductCheckoutManager.PAYMENTMETHOD paymentmethod) {
        // The payment method goes both to the base class, so it comes back with success, and to
        // the task's own field, which selects nonceOption.
        new BraintreeTask(observer, product, referenceOrderId, paymentMethodNonce, paymentmethod).postRequestTask();
    }


    @Override
    public void prePayByBrainTree(IPayMethodObserver observer, ProductCheckoutManager.PRODUCT product, String paymentID, ProductCheckoutManager.PAYMENTMETHOD paymentmethod) {
        // Uses postPreCheckoutTask rather than postRequestTask; the only field sent beyond the
        // shared cart ones is paymentID.
        new IDEALPreCheckout(observer, product, paymentID, paymentmethod).postPreCheckoutTask();
    }

    private class CreditCardPayTask extends UpdateCartCheckoutFactory.BasePayTask {
        private String sPayMethod;
        private String sCvv2;
        private boolean isZeroBalance;
        private String sCreditCardNumber;
        private String sExpDate;
        private boolean shouldRemember;

        public CreditCardPayTask(IPayMethodObserver observer, String sPayMethod, String sCvv2, boolean isZeroBalance, String sCreditCardNumber, String sExpDate, boolean shouldRemember, ProductCheckoutManager.PRODUCT product) {
            super(observer, product);
            this.sPayMethod = sPayMethod;
            this.sCvv2 = sCvv2;
            this.isZeroBalance = isZeroBalance;
            this.sCreditCardNumber = sCreditCardNumber;
            this.sExpDate = sExpDate;
            this.shouldRemember = shouldRemember;
        }

        @Override
        public HashMap<String, String> setPayMethodFields(Object[] aobjParams) {
            // Field building is delegated to getBaseCCParamters. Whatever it returns, a null
            // included, is completed with the cart keys by the base task.
            return getBaseCCParamters(sPayMethod, sCvv2, isZeroBalance, sCreditCardNumber, sExpDate, shouldRemember);
        }
    }

    private class ELVPayTask extends UpdateCartCheckoutFactory.BasePayTask {
        /**
         * A fixed payment option, not supplied by callers.
         */
        String sPayMethod = "elv";
        String saccountHolderName;
        String sbankAccountNumber;
        String sbankLocation;
        String sbankLocationId;
        String sbankName;
        String sRechareid;
        String sReferenceOrderId;

        public ELVPayTask(IPayMethodObserver observer, String saccountHolderName, String sbankAccountNumber, String sbankLocation, String sbankLocationId, String sbankName, String sRechareid, String sReferenceOrderId, boolean hasNewExpDate, ProductCheckoutManager.PRODUCT product) {
            super(observer, product);
            this.saccountHolderName = saccountHolderName;
            this.sbankAccountNumber = sbankAccountNumber;
            this.sbankLocation = sbankLocation;
            this.sbankLocationId = sbankLocationId;
            this.sbankName = sbankName;
            this.sRechareid = sRechareid;
            this.sReferenceOrderId = sReferenceOrderId;
            // A null recharge id becomes an empty string, so recharge_agreement_id is sent with an
            // empty value rather than null.
            if (this.sRechareid == null) {
                this.sRechareid = "";
            }
        }

        @Override
        public HashMap<String, String> setPayMethodFields(Object[] aobjParams) {
            HashMap<String, String> params = new HashMap<>();

            // If Account.getEmail throws, the exception goes to PhotobookLogger.sendExceptionToGA
            // and the map is returned holding only rdoPaymentOption, since the other puts come
            // after it.
            try {
                params.put("rdoPaymentOption", sPayMethod);
                params.put("email", Account.getEmail());
                params.put("elv_accountHolderName", saccountHolderName);
                // The bank account number is sent under the cc_num key.
                params.put("cc_num", sbankAccountNumber);
                params.put("elv_bankLocation", sbankLocation);
                params.put("elv_bankLocationId", sbankLocationId);
                params.put("elv_bankName", sbankName);
                params.put("remembered_for_user", "1");
                params.put("recharge_agreement_id", sRechareid);

            } catch (Exception ex) {
                PhotobookLogger.sendExceptionToGA(ex);
            }
            return params;
        }
    }

    public class AndroidPayTask extends UpdateCartCheckoutFactory.BasePayTask {
        private boolean isZeroBalance;
        private String referenceOrderId;
        private String paymentData;

        public AndroidPayTask(IPayMethodObserver observer, boolean isZeroBalance, String referenceOrderId, String paymentData, ProductCheckoutManager.PRODUCT product) {
            super(observer, product);
            this.isZeroBalance = isZeroBalance;
            this.referenceOrderId = referenceOrderId;
            this.paymentData = paymentData;
        }

        @Override
        public HashMap<String, String> setPayMethodFields(Object[] aobjParams) {
            HashMap<String, String> params = new HashMap<>();
            try {
                params.put("rdoPaymentOption", "androidPay");
                // The caller's token string is sent unchanged under paymentData.
                params.put("paymentData", paymentData);
                // Only serverTier 1 sends to_stage_pay as FALSE; any other tier value sends TRUE.
                if (ServerConfig.serverTier == 1) {
                    params.put("to_stage_pay", "FALSE");
                } else {
                    params.put("to_stage_pay", "TRUE");
                }
            } catch (Exception ex) {
                PhotobookLogger.sendExceptionToGA(ex);
            }
            return params;
        }
    }

    public class BraintreeTask extends UpdateCartCheckoutFactory.BasePayTask {
        private String referenceOrderId;
        private PaymentMethodNonce nonce;
        /**
         * Duplicates the base _paymentmethod; both are set from the same constructor argument, and
         * this copy drives nonceOption.
         */
        private ProductCheckoutManager.PAYMENTMETHOD paymentmethod;

        public BraintreeTask(IPayMethodObserver observer, ProductCheckoutManager.PRODUCT product, String referenceOrderId, PaymentMethodNonce nonce, ProductCheckoutManager.PAYMENTMETHOD paymentmethod) {
            super(observer, product, paymentmethod);
            this.referenceOrderId = referenceOrderId;
            this.nonce = nonce;
            this.paymentmethod = paymentmethod;
        }

        @Override
        public HashMap<String, String> setPayMethodFields(Object[] aobjParams) {
            HashMap<String, String> params = new HashMap<>();
            params.put("rdoPaymentOption", "bt");
            // With no nonce, only rdoPaymentOption is sent and no nonceOption is chosen.
            if (null != nonce) {
                params.put("payment_nonce", nonce.getNonce());

                // The concrete nonce class picks the option code. A LocalPaymentResult also needs
                // IDEAL or BANCONTACT as its payment method, otherwise nonceOption stays null. For
                // example, a PayPalAccountNonce yields OTCH whatever paymentmethod is, while a
                // LocalPaymentResult with any other method sends no nonceOption key.
                String nonceOption = null;
                if (nonce instanceof GooglePaymentCardNonce) {
                    nonceOption = "GPAY";
                } else if (nonce instanceof PayPalAccountNonce) {
                    nonceOption = "OTCH";
                } else if (nonce instanceof LocalPaymentResult) {
                    if (paymentmethod == ProductCheckoutManager.PAYMENTMETHOD.IDEAL) {
                        nonceOption = "IDEL";
                    } else if (paymentmethod == ProductCheckoutManager.PAYMENTMETHOD.BANCONTACT) {
                        nonceOption = "BNCT";
                    }
                }
                // TextUtils.isEmpty treats null as empty, so the key is left out when no branch
                // matched.
                if (!TextUtils.isEmpty(nonceOption)) {
                    params.put("nonceOption", nonceOption);
                }
            }
            return params;
        }
    }


    private class IDEALPreCheckout extends UpdateCartCheckoutFactory.BasePayTask {
        /**
         * The identifier supplied by prePayByBrainTree, sent as the only field specific to this
         * task.
         */
        private String paymentID;

        public IDEALPreCheckout(IPayMethodObserver observer, ProductCheckoutManager.PRODUCT product, String paymentID, ProductCheckoutManager.PAYMENTMETHOD paymentmethod) {
            // This passes the payment method to the base class so it reaches processSucceededResult.
            super(observer, product, paymentmethod);
            this.paymentID = paymentID;
        }

        @Override
        public HashMap<String, String> setPayMethodFields(Object[] aobjParams) {
            HashMap<String, String> reqMap = new HashMap<>();
            try {
                // The value is put even when null, because HashMap accepts null values.
                reqMap.put("paymentID", this.paymentID);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            return reqMap;
        }
    }

}
