/*
 * Builds and sends the payment requests for upsell purchases, one request per payment method:
 * credit card, ELV bank debit, Android Pay, Braintree nonces, and a pre-checkout step for local
 * payments. Each public pay method creates an inner task and posts it at once. Every task extends
 * BasePayTask, which asks the subclass for method-specific form fields. It then adds cart, order
 * and upsell fields, attaches the product's cart JSON file and any book cover thumbnails, and
 * calls PhotoBookAPI. Results come back through the IPayMethodObserver passed in by the caller.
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
import com.zalrolix.wrenda.mode.PBCart.BookItem;
import com.zalrolix.wrenda.mode.PhotoBook;
import com.zalrolix.wrenda.tools.PhotobookLogger;
import com.zalrolix.wrenda.tools.ServerConfig;
import com.zalrolix.wrenda.utilities.networking.PhotoBookAPI;
import com.zalrolix.wrenda.workflow.pages.payment.IPayMethodObserver;
import com.zalrolix.wrenda.workflow.pages.payment.sub.ProductCheckoutManager.PAYMENTMETHOD;
import com.zalrolix.wrenda.workflow.pages.payment.sub.ProductCheckoutManager.PRODUCT;
import com.zalrolix.wrenda.workflow.pages.upsell.UpsellManager2;

import java.io.File;
import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;

/**
 * Upsell variant of CheckoutFactory; its methods return before the request finishes, and results
 * reach the caller only through the observer.
 */
class UpsellCheckoutFactory extends CheckoutFactory {

    /**
     * Builds a card task from the raw card data and posts it straight away; the zero-balance and
     * remember flags go into the inherited card field helper.
     */
    @Override
    public void payByCreditCard(IPayMethodObserver observer, String sPayMethod, String sCreditCardNumber, String sExpDate,
                                String sCvv2, boolean remember, boolean isZeroBalance, String referenceOrderId, boolean payAgain, PRODUCT product) {

        new CreditCardPayTask(observer, sPayMethod, sCvv2, isZeroBalance, referenceOrderId,
                sCreditCardNumber, sExpDate, remember, payAgain, product).postRequestTask();
    }
    /**
     * Posts an ELV bank-debit request; the recharge id may be null and is turned into an empty
     * string by the task.
     */
    @Override
    public void payByELV(IPayMethodObserver observer, String saccountHolderName, String sbankAccountNumber, String sbankLocation,
                         String sbankLocationId, String sbankName, String sRecharegeid, String referenceOrderId, boolean payAgain, PRODUCT product) {
        new ELVPayTask(observer, saccountHolderName, sbankAccountNumber, sbankLocation,
                sbankLocationId, sbankName, sRecharegeid, referenceOrderId, payAgain, product).postRequestTask();
    }

    /**
     * Android Pay requests always pass payAgain as true to the task, whatever the caller is doing.
     */
    @Override
    public void payByAndroidPay(IPayMethodObserver observer, boolean isZeroBalance, String referenceOrderId, String paymentData, PRODUCT product) {
        new AndroidPayTask(observer, isZeroBalance, referenceOrderId, paymentData, true, product).postRequestTask();
    }

    /**
     * Braintree payments also force payAgain to true, and pass the payment method on so the
     * observer gets it back on success.
     */
    @Override
    public void payByBrainTree(IPayMethodObserver observer, boolean isZeroBalance, String referenceOrderId, PaymentMethodNonce paymentMethodNonce, PRODUCT product, PAYMENTMETHOD paymentmethod) {
        new BraintreeTask(observer,product,referenceOrderId,paymentMethodNonce,true,paymentmethod).postRequestTask();
    }
    /**
     * Unlike the other methods, this one runs the pre-checkout path (postPreCheckoutTask), which
     * calls a different API endpoint and a different observer hook.
     */
    @Override
    public void prePayByBrainTree(IPayMethodObserver observer,PRODUCT product,String paymentID, PAYMENTMETHOD paymentmethod){
        new IDEALPreCheckout(observer,product,paymentID,paymentmethod).postPreCheckoutTask();
    }
    /**
     * Holds the card data until postRequestTask asks for the fields; it builds no fields of its
     * own.
     */
    private class CreditCardPayTask extends BasePayTask {

        private String sPayMethod;
        private String sCvv2;
        private boolean isZeroBalance;
        private String sCreditCardNumber;
        private String sExpDate;
        private boolean shouldRemember;

        public CreditCardPayTask(IPayMethodObserver observer, String sPayMethod, String sCvv2, boolean isZeroBalance, String
                referenceOrderId, String sCreditCardNumber, String sExpDate, boolean shouldRemember, boolean payAgain, PRODUCT product) {
            super(observer, product, referenceOrderId, payAgain);

            this.sPayMethod = sPayMethod;
            this.sCvv2 = sCvv2;
            this.isZeroBalance = isZeroBalance;
            this.sCreditCardNumber = sCreditCardNumber;
            this.sExpDate = sExpDate;
            this.shouldRemember = shouldRemember;
        }

        /**
         * Delegates to the static card field helper reached through the factory class, so card
         * payments in this factory share that helper's keys.
         */
        @Override
        public HashMap<String, String> setPayMethodFields(Object[] args) {
            // Define Payment parameters
            return UpsellCheckoutFactory.getBaseCCParamters(this.sPayMethod,this.sCvv2,this.isZeroBalance,this.sCreditCardNumber,this.sExpDate,this.shouldRemember);
        }
    }

    /**
     * Sends bank-account data; the account number goes under the same "cc_num" key that card
     * payments use.
     */
    private class ELVPayTask extends BasePayTask {

        String sPayMethod = "elv";
        String saccountHolderName;
        String sbankAccountNumber;
        String sbankLocation;
        String sbankLocationId;
        String sbankName;
        String sRechareid;
        String sReferenceOrderId;
        boolean payAgain;

        public ELVPayTask(IPayMethodObserver observer, String saccountHolderName, String sbankAccountNumber, String sbankLocation,
                          String sbankLocationId, String sbankName, String sRechareid, String sReferenceOrderId, boolean payAgain, PRODUCT product) {
            super(observer, product, sReferenceOrderId, payAgain);
            this.saccountHolderName = saccountHolderName;
            this.sbankAccountNumber = sbankAccountNumber;
            this.sbankLocation = sbankLocation;
            this.sbankLocationId = sbankLocationId;
            this.sbankName = sbankName;
            this.sRechareid = sRechareid;
            this.sReferenceOrderId = sReferenceOrderId;
            // A missing recharge agreement id is sent as an empty string rather than a null map
            // value.
            if (this.sRechareid == null) this.sRechareid = "";
        }

        /**
         * The "orig_order" and "pay_again" values written here are replaced by BasePayTask, which
         * puts those keys again after this method returns.
         */
        @Override
        public HashMap<String, String> setPayMethodFields(Object[] args) {

            HashMap<String, String> paymentFields = new HashMap<String, String>();
            // Any failure while filling the map is reported to analytics, and the fields added so
            // far are still returned and posted.
            try {
                paymentFields.put("rdoPaymentOption", this.sPayMethod);
                paymentFields.put("email", Account.getEmail());
                paymentFields.put("elv_accountHolderName", this.saccountHolderName);
                paymentFields.put("cc_num", this.sbankAccountNumber);
                paymentFields.put("elv_bankLocation", this.sbankLocation);
                paymentFields.put("elv_bankLocationId", this.sbankLocationId);
                paymentFields.put("elv_bankName", this.sbankName);
                paymentFields.put("remembered_for_user", "1");
                paymentFields.put("recharge_agreement_id", this.sRechareid);
                paymentFields.put("pay_again", this.payAgain ? "1" : "0");
                paymentFields.put("orig_order", this._referenceOrderId);
            } catch (Exception e) {
                // The request still goes ahead after this report, so the server may get an
                // incomplete ELV form.
                PhotobookLogger.sendExceptionToGA(e);
            }
            return paymentFields;

        }
    }

    /**
     * Pre-checkout task for a local payment: no reference order and payAgain false, so the base
     * sends orig_order as null and pay_again as "0". Only the payment id is method-specific.
     */
    private class IDEALPreCheckout extends BasePayTask{

        private String paymentID;

        /**
         * Uses the five-argument base constructor so the payment method reaches
         * processSucceededResult.
         */
        public IDEALPreCheckout(IPayMethodObserver observer, PRODUCT product, String paymentID, PAYMENTMETHOD paymentmethod){
            super(observer, product, null, false, paymentmethod);
            this.paymentID = paymentID;
        }

        @Override
        public HashMap<String, String> setPayMethodFields(Object[] args) {
            HashMap<String, String> paymentFields = new HashMap<String, String>();
            try {
                paymentFields.put("paymentID", this.paymentID);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return paymentFields;
        }
    }
    /**
     * Sends a Braintree nonce with "bt" as the payment option; the nonce type and the chosen
     * method decide the nonceOption code.
     */
    public class BraintreeTask extends BasePayTask {
        private PaymentMethodNonce nonce;
        private String referenceOrderId;
        private PAYMENTMETHOD paymentmethod;

        public BraintreeTask(IPayMethodObserver observer, PRODUCT product, String referenceOrderId, PaymentMethodNonce nonce, boolean payAgain, PAYMENTMETHOD paymentmethod) {
            super(observer, product, referenceOrderId, payAgain, paymentmethod);
            this.referenceOrderId = referenceOrderId;
            this.nonce = nonce;
            this.paymentmethod = paymentmethod;
        }


        /**
         * Example: a PayPal nonce gives rdoPaymentOption=bt, payment_nonce=<nonce>,
         * nonceOption=OTCH.
         */
        @Override
        public HashMap<String, String> setPayMethodFields(Object[] args) {
            HashMap<String, String> paymentFields = new HashMap<String, String>();
            paymentFields.put("rdoPaymentOption", "bt");
            // With a null nonce only the payment option is sent, and the request still goes out.
            if (nonce != null) {
                paymentFields.put("payment_nonce", nonce.getNonce());
                String nonceOtpion = null;
                if (this.nonce instanceof GooglePaymentCardNonce) {
                    nonceOtpion = "GPAY";
                } else if (this.nonce instanceof PayPalAccountNonce) {
                    nonceOtpion = "OTCH";
                } else if (this.nonce instanceof LocalPaymentResult) {
                    if (this.paymentmethod == PAYMENTMETHOD.IDEAL) {
                        nonceOtpion = "IDEL";
                    } else if (this.paymentmethod == PAYMENTMETHOD.BANCONTACT) {
                        nonceOtpion = "BNCT";
                    }
                }
                // A null code leaves nonceOption out of the request rather than sending an empty
                // value.
                if (!TextUtils.isEmpty(nonceOtpion)) {
                    paymentFields.put("nonceOption", nonceOtpion);
                }
            }
            return paymentFields;
        }
    }
    /**
     * Sends the Google Pay token string passed in as paymentData.
     */
    public class AndroidPayTask extends BasePayTask {
        private boolean isZeroBalance;
        private String paymentData;

        public AndroidPayTask(IPayMethodObserver observer, boolean isZeroBalance, String
                referenceOrderId, String paymentData, boolean payAgain, PRODUCT product) {
            super(observer, product, referenceOrderId, payAgain);
            this.isZeroBalance = isZeroBalance;
            this.paymentData = paymentData;
        }

        @Override
        public HashMap<String, String> setPayMethodFields(Object[] args) {
            // Define Payment parameters
            HashMap<String, String> paymentFields = new HashMap<String, String>();
            // Fields are added in order, so if a later put throws, the earlier entries are still
            // posted.
            try {
                paymentFields.put("rdoPaymentOption", "androidPay");
                paymentFields.put("paymentData", this.paymentData);
                // Server tier 1 sends to_stage_pay FALSE; every other tier value sends TRUE.
                if (ServerConfig.serverTier == 1) {
                    paymentFields.put("to_stage_pay", "FALSE");
                } else {
                    paymentFields.put("to_stage_pay", "TRUE");
                }
            } catch (Exception e) {
                PhotobookLogger.sendExceptionToGA(e);
            }
            return paymentFields;
        }
    }

    /**
     * Template for all tasks here: the subclass gives method fields through setPayMethodFields,
     * and postRequestTask or postPreCheckoutTask adds the shared fields, attaches files, calls the
     * API and routes callbacks to _observer. The two post methods repeat the same request-building
     * steps, so a change to shared fields has to be made in both.
     */
    public abstract class BasePayTask {
        protected IPayMethodObserver _observer = null;
        protected String _referenceOrderId;
        protected PAYMENTMETHOD _paymentmethod;

        /**
         * Only read when pay_again is written; it overrides any pay_again a subclass put in its
         * map.
         */
        private boolean _payAgain;
        protected PRODUCT _product;

        public BasePayTask(IPayMethodObserver observer, PRODUCT product, String referenceOrderId, boolean payAgain,PAYMENTMETHOD paymentmethod) {
            _observer = observer;
            _product = product;
            _referenceOrderId = referenceOrderId;
            _payAgain = payAgain;
            this._paymentmethod = paymentmethod;
        }
        /**
         * Without a payment method, processSucceededResult gets null as its method; this holds for
         * card, ELV and Android Pay tasks.
         */
        public BasePayTask(IPayMethodObserver observer, PRODUCT product, String referenceOrderId, boolean payAgain) {
            this(observer,product,referenceOrderId,payAgain,null);
        }
        /**
         * Receives the varargs given to the post methods; the subclasses here ignore them. It may
         * return null, and the callers then start from an empty map.
         */
        public abstract HashMap<String, String> setPayMethodFields(Object[] args);

        /**
         * Does nothing at all, not even an observer callback, if the product's cart JSON file is
         * missing, so the caller waits with no result.
         */
        public void postRequestTask(Object... args) {
            try {
                // The cart file path is chosen by product, so each upsell product posts its own
                // cart file.
                File fCart = new File(CartManager.getInstance().toJSONFilePath(_product));
                if (fCart.exists()) {
                    // Define Payment parameters
                    HashMap<String, String> req = setPayMethodFields(args);
                    if (req == null) {
                        req = new HashMap<String, String>();
                    }

                    String sCartId = CartManager.getInstance().getGuid();

                    // These shared keys are written after the subclass fields, so on a clash the
                    // values set here win.
                    req.put("cartID", sCartId);
                    req.put("orig_order", _referenceOrderId);
                    req.put("pay_again", _payAgain ? "1" : "0");

                    // append upsell  parameters
                    if (com.zalrolix.wrenda.workflow.pages.upsell.UpsellManager2.getInstance().isMyDealsEnable()
                            && com.zalrolix.wrenda.workflow.pages.upsell.UpsellManager2.getInstance().getMyDeals().size() > 1) {
                        req.put("real_finalize_order", "0");
                    }else{
                        req.put("real_finalize_order", "1");
                    }
                    // The uploaded file is named after the cart GUID, for example "abc123" becomes
                    // "abc123.json".
                    req.put("fileName", sCartId + ".json");
                    HashMap<String, File> attachmentData = new HashMap<String, File>();
                    // The cart JSON is always attached under "Filedata"; cover thumbnails are
                    // added beside it.
                    attachmentData.put("Filedata", fCart);

                    //  attach cover thumbnails.
                    if (_product == PRODUCT.UPSELL_SMALLHARD_UPGRADE || _product == PRODUCT.UPSELL_LARGEHARD_UPGRADE) {
                        com.alnoro.freeprints.workflow.pages.home.CartManager.setCheckoutClicked(true);

                        List<String> bookIds = PBCart.getInstance().getBookIds();
                        for (int i = 0; i < bookIds.size(); i++) {
                            PhotoBook book = PBCart.getInstance().getPhotoBook(bookIds.get(i));
                            if (book != null) {
                                if (book.getCoverThumbnailFile(book.getUUID()) != null) {
                                    attachmentData.put(String.format("cover_%s", book.getUUID()), book.getCoverThumbnailFile(book.getUUID()));
                                }
                            }
                        }


                    } else if(_product == PRODUCT.UPSELL_MORE_BOOKS){
                        // More-books upsells need both the upsell item list and the cart book list
                        // to be non-empty, or no covers are attached.
                        List<BookItem> bookItemList = UpsellManager2.getInstance().getBookItemList();
                        List<String> bookIds = PBCart.getInstance().getBookIds();
                        if(bookItemList != null && bookItemList.size() > 0){
                            if(bookIds != null && bookIds.size() > 0){
                                for (int i = 0; i < bookItemList.size(); i++) {
                                    // Each upsell item gets the cover of the first cart book,
                                    // keyed by that item's book id; for example, 3 items give 3
                                    // entries that all point to one file.
                                    PhotoBook book = PBCart.getInstance().getPhotoBook(bookIds.get(0));
                                    if (book != null) {
                                        if (book.getCoverThumbnailFile(book.getUUID()) != null) {
                                            attachmentData.put(String.format("cover_%s", bookItemList.get(i).getBookId()), book.getCoverThumbnailFile(book.getUUID()));
                                        }
                                    }
                                }
                            }

                        }


                    }

                    // Tells the observer the request is starting, before the asynchronous API call
                    // is made.
                    if (_observer != null) {
                        _observer.processPreExecute();
                    }

                    // The response arrives later through the callback; the local cart file is kept
                    // until the server reports success.
                    PhotoBookAPI.getsInstance().checkoutUpsell(req, attachmentData, new PhotoBookAPI.APICallBack() {
                        @Override
                        public void onSuccess(JSONObject response) {
                            // Deletes the cart file only on success, so a failed payment can be
                            // posted again with the same cart file.
                            fCart.delete();
                            if (_observer != null) {
                                _observer.processSucceededResult(response,_paymentmethod);
                            }
                        }

                        // Requesting Failed
                        @Override
                        public void onFailed(JSONObject response) {
                            // A null failure response goes to processNullResult, the same hook
                            // used for local exceptions; a non-null one goes to
                            // processFailedResult.
                            if (_observer != null) {
                                if (response == null) {
                                    _observer.processNullResult();
                                } else {
                                    _observer.processFailedResult(response);
                                }
                            }
                        }
                    });
                }
            } catch (Exception e) {
                // Any exception while building the request is logged and reported as a null
                // result; no API call is made in that case.
                PhotobookLogger.error(e.toString());
                if (_observer != null) {
                    _observer.processNullResult();
                }
            }
        }
        /**
         * Same request as postRequestTask, but it signals processIDealPreCheckout instead of
         * processPreExecute and posts to the pre-checkout endpoint.
         */
        public void postPreCheckoutTask(Object... args) {
            try {
                // As in postRequestTask, a missing cart file ends the call silently with no
                // observer callback.
                File fCart = new File(CartManager.getInstance().toJSONFilePath(_product));
                if (fCart.exists()) {
                    // Define Payment parameters
                    HashMap<String, String> req = setPayMethodFields(args);
                    if (req == null) {
                        req = new HashMap<String, String>();
                    }

                    String sCartId = CartManager.getInstance().getGuid();

                    req.put("cartID", sCartId);
                    req.put("orig_order", _referenceOrderId);
                    req.put("pay_again", _payAgain ? "1" : "0");

                    // append upsell  parameters
                    if (com.zalrolix.wrenda.workflow.pages.upsell.UpsellManager2.getInstance().isMyDealsEnable()
                            && com.zalrolix.wrenda.workflow.pages.upsell.UpsellManager2.getInstance().getMyDeals().size() > 1) {
                        req.put("real_finalize_order", "0");
                    }else{
                        req.put("real_finalize_order", "1");
                    }

                    req.put("fileName", sCartId + ".json");
                    HashMap<String, File> attachmentData = new HashMap<String, File>();
                    attachmentData.put("Filedata", fCart);



                    //  attach cover thumbnails.
                    if (_product == PRODUCT.UPSELL_SMALLHARD_UPGRADE || _product == PRODUCT.UPSELL_LARGEHARD_UPGRADE) {
                        com.alnoro.freeprints.workflow.pages.home.CartManager.setCheckoutClicked(true);

                        List<String> bookIds = PBCart.getInstance().getBookIds();
                        for (int i = 0; i < bookIds.size(); i++) {
                            PhotoBook book = PBCart.getInstance().getPhotoBook(bookIds.get(i));
                            if (book != null) {
                                if (book.getCoverThumbnailFile(book.getUUID()) != null) {
                                    attachmentData.put(String.format("cover_%s", book.getUUID()), book.getCoverThumbnailFile(book.getUUID()));
                                }
                            }
                        }


                    } else if(_product == PRODUCT.UPSELL_MORE_BOOKS){
                        List<BookItem> bookItemList = UpsellManager2.getInstance().getBookItemList();
                        List<String> bookIds = PBCart.getInstance().getBookIds();
                        if(bookItemList != null && bookItemList.size() > 0){
                            if(bookIds != null && bookIds.size() > 0){
                                for (int i = 0; i < bookItemList.size(); i++) {
                                    // As in the payment path, every upsell item is given the first
                                    // cart book's cover.
                                    PhotoBook book = PBCart.getInstance().getPhotoBook(bookIds.get(0));
                                    if (book != null) {
                                        if (book.getCoverThumbnailFile(book.getUUID()) != null) {
                                            attachmentData.put(String.format("cover_%s", bookItemList.get(i).getBookId()), book.getCoverThumbnailFile(book.getUUID()));
                                        }
                                    }
                                }
                            }

                        }


                    }

                    // Lets the observer switch to its local-payment pre-checkout state before the
                    // request starts.
                    if (_observer != null) {
                        _observer.processIDealPreCheckout();
                    }

                    PhotoBookAPI.getsInstance().preCheckout(req, attachmentData, new PhotoBookAPI.APICallBack() {
                        @Override
                        public void onSuccess(JSONObject response) {
                            // A successful pre-checkout also deletes the cart file, so a later
                            // postRequestTask for the same product finds no file and does nothing.
                            fCart.delete();
                            if (_observer != null) {
                                _observer.processSucceededResult(response,_paymentmethod);
                            }
                        }

                        // Requesting Failed
                        @Override
                        public void onFailed(JSONObject response) {
                            if (_observer != null) {
                                if (response == null) {
                                    // Failures are handled the same way as in the payment path, so
                                    // the observer cannot tell which call failed.
                                    _observer.processNullResult();
                                } else {
                                    _observer.processFailedResult(response);
                                }
                            }
                        }
                    });
                }
            } catch (Exception e) {
                // Exceptions here are logged and reported as a null result, just as in
                // postRequestTask.
                PhotobookLogger.error(e.toString());
                if (_observer != null) {
                    _observer.processNullResult();
                }
            }
        }
    }
}
