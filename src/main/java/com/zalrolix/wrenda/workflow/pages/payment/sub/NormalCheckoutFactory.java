/*
 * Implements each abstract payment method of CheckoutFactory by building a task object and posting
 * it at once. Braintree, credit card, ELV and Android Pay go through postRequestTask, while
 * pre-checkout goes through postPreCheckoutTask. Every task extends this file's own BasePayTask,
 * whose subclasses supply only setPayMethodFields. The base then adds the cart id, file name and
 * post-upsell flags, attaches the cart JSON file and cover thumbnails, notifies the observer, and
 * sends a multipart request through PhotoBookAPI. On success the cart file is deleted before the
 * observer gets the result; if that file is not on disk, nothing is sent and the observer is not
 * called.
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
import com.zalrolix.wrenda.tools.AppLogger;
import com.zalrolix.wrenda.tools.PhotobookLogger;
import com.zalrolix.wrenda.tools.ServerConfig;
import com.zalrolix.wrenda.utilities.networking.PhotoBookAPI;
import com.zalrolix.wrenda.workflow.pages.payment.IPayMethodObserver;
import com.zalrolix.wrenda.workflow.pages.upsell.UpsellManager2;

import java.io.File;
import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;

/**
 * Default checkout implementation: uploads the cart file of the product together with the payment fields.
 */
/* package */ class NormalCheckoutFactory extends CheckoutFactory {

    @Override
    public void payByBrainTree(IPayMethodObserver observer,
                               boolean shouldRemember, String ccNumber,
                               PaymentMethodNonce nonce, ProductCheckoutManager.PRODUCT product, ProductCheckoutManager.PAYMENTMETHOD paymentmethod) {
        // Each call builds a new task, so no field state carries over from one payment attempt to
        // the next.
        new BraintreeTask(observer, product, ccNumber, nonce, paymentmethod).postRequestTask();
    }

    @Override
    public void prePayByBrainTree(IPayMethodObserver observer, ProductCheckoutManager.PRODUCT product, String paymentID, ProductCheckoutManager.PAYMENTMETHOD paymentmethod){
        // Uses postPreCheckoutTask rather than postRequestTask, so the observer gets
        // processIDealPreCheckout instead of processPreExecute, and PhotoBookAPI.preCheckout is
        // called instead of checkout.
        new IDEALPreCheckout(observer, product, paymentID, paymentmethod).postPreCheckoutTask();
    }


    @Override
    public void payByCreditCard(IPayMethodObserver observer, String sPayMethod,
                                String sCreditCardNumber, String sExpDate, String sCvv2, boolean shouldRemember,
                                boolean isZeroBalance, String email, boolean bMakeEmailDefault, ProductCheckoutManager.PRODUCT product) {
        new CreditCardPayTask(observer, sPayMethod, sCvv2, isZeroBalance, sCreditCardNumber, sExpDate, shouldRemember, product).postRequestTask();
    }

    @Override
    public void payByELV(IPayMethodObserver observer, String saccountHolderName,
                         String sbankAccountNumber, String sbankLocation,
                         String sbankLocationId, String sbankName, String sRechareid,
                         String sReferenceOrderId, boolean isZeroBalance, ProductCheckoutManager.PRODUCT product) {
        new ELVPayTask(observer, saccountHolderName, sbankAccountNumber, sbankLocation, sbankLocationId, sbankName, sRechareid, sReferenceOrderId, isZeroBalance, product).postRequestTask();
    }

    @Override
    public void payByAndroidPay(IPayMethodObserver observer, boolean isZeroBalance, String referenceOrderId, String paymentData, ProductCheckoutManager.PRODUCT product) {
        new AndroidPayTask(observer, isZeroBalance, referenceOrderId, paymentData, product).postRequestTask();
    }

    /**
     * Bank-debit task: the payment option is fixed to "elv", and the bank account number travels
     * in the cc_num field.
     */
    private class ELVPayTask extends BasePayTask {
        String saccountHolderName;
        String sbankAccountNumber;
        String sbankLocation;
        String sbankLocationId ;
        String sbankName;
        String sRechareid ;
        String sReferenceOrderId;
        String sPayMethod = "elv";

        public ELVPayTask(IPayMethodObserver observer, String saccountHolderName, String sbankAccountNumber, String sbankLocation, String sbankLocationId, String sbankName, String sRechareid, String sReferenceOrderId, boolean isZeroBalance, ProductCheckoutManager.PRODUCT product) {
            super(observer, product);
            this.saccountHolderName = saccountHolderName;
            this.sbankAccountNumber = sbankAccountNumber;
            this.sbankLocation = sbankLocation;
            this.sbankLocationId = sbankLocationId;
            this.sbankName = sbankName;
            this.sRechareid = sRechareid;
            this.sReferenceOrderId = sReferenceOrderId;

            // A missing recharge id becomes an empty string, so the posted recharge_agreement_id
            // value is never null.
            if (this.sRechareid == null)
                this.sRechareid = "";
        }

        @Override
        public HashMap<String, String> setPayMethodFields(Object[] parms) {
            HashMap<String, String> nvps = new HashMap<String, String>();
            try {
                nvps.put("rdoPaymentOption", sPayMethod);
                nvps.put("email", Account.getEmail());
                nvps.put("elv_accountHolderName", saccountHolderName);
                nvps.put("cc_num", sbankAccountNumber);
                nvps.put("elv_bankLocation", sbankLocation);
                nvps.put("elv_bankLocationId", sbankLocationId);
                nvps.put("elv_bankName", sbankName);
                // ELV always sends remembered_for_user as "1", whereas the card path takes it from
                // shouldRemember.
                nvps.put("remembered_for_user", "1");
                nvps.put("recharge_agreement_id", sRechareid);
            } catch (Exception e) {
                PhotobookLogger.sendExceptionToGA(e);
            }
            return nvps;
        }
    }

    /**
     * Carries only the payment id; the cart file, cart id and upsell flags are added by
     * postPreCheckoutTask.
     */
    private class IDEALPreCheckout extends BasePayTask {
        private String paymentID;

        public IDEALPreCheckout(final IPayMethodObserver observer, final ProductCheckoutManager.PRODUCT product, String paymentID, final ProductCheckoutManager.PAYMENTMETHOD paymentmethod){
            // Uses the three-argument base constructor, so the success callback reports the
            // payment method passed in rather than null.
            super(observer, product, paymentmethod);
            this.paymentID = paymentID;
        }

        @Override
        public HashMap<String, String> setPayMethodFields(Object[] parms){
            HashMap<String, String> nvps = new HashMap<String, String>();
            try{
                nvps.put("paymentID", paymentID);
            } catch (Exception e){
                // The trace is printed rather than sent through PhotobookLogger, and the map is
                // returned either way.
                e.printStackTrace();
            }
            return nvps;
        }
    }

    /**
     * Posts a Braintree nonce under payment option "bt", with nonceOption telling the server which
     * kind of nonce it is.
     */
    public class BraintreeTask extends BasePayTask {
        private String referenceOrderId;
        PaymentMethodNonce nonce;
        ProductCheckoutManager.PAYMENTMETHOD paymentmethod;

        public BraintreeTask(IPayMethodObserver observer, ProductCheckoutManager.PRODUCT product, String referenceOrderId, PaymentMethodNonce nonce, final ProductCheckoutManager.PAYMENTMETHOD paymentmethod) {
            super(observer, product, paymentmethod);
            this.referenceOrderId = referenceOrderId;
            this.nonce = nonce;
            // Kept in its own field so setPayMethodFields can choose between IDEL and BNCT; the
            // base class's copy is what the observer receives on success.
            this.paymentmethod = paymentmethod;
        }

        @Override
        public HashMap<String, String> setPayMethodFields(Object[] params) {
            // build up NVP (name value pairs) for post request to upload the cart
            HashMap<String, String> nvps = new HashMap<String, String>();
            nvps.put("rdoPaymentOption", "bt");
            // With a null nonce only rdoPaymentOption is sent, plus the cart fields the base class
            // adds.
            if (nonce != null){
                nvps.put("payment_nonce", nonce.getNonce());
                String nonceOption = null;
                // Checked in order: a Google Pay card nonce gives GPAY, a PayPal account nonce
                // gives OTCH, and a LocalPaymentResult gives IDEL or BNCT depending on the payment
                // method. Any other nonce type, or a local result with another method, leaves
                // nonceOption null.
                if (nonce instanceof GooglePaymentCardNonce){
                    nonceOption = "GPAY";
                } else if (nonce instanceof PayPalAccountNonce){
                    nonceOption = "OTCH";
                } else if (nonce instanceof LocalPaymentResult){
                    if (paymentmethod == ProductCheckoutManager.PAYMENTMETHOD.IDEAL){
                        nonceOption = "IDEL";
                    }else if (paymentmethod == ProductCheckoutManager.PAYMENTMETHOD.BANCONTACT){
                        nonceOption = "BNCT";
                    }
                }

                // TextUtils.isEmpty treats null as empty, so when no case matched the key is left
                // out entirely rather than sent blank.
                if (!TextUtils.isEmpty(nonceOption)){
                    nvps.put("nonceOption", nonceOption);
                }
            }
            return nvps;
        }
    }

    /**
     * Android Pay task; only the payment data string and a stage flag go into its fields.
     */
    public class AndroidPayTask extends BasePayTask {
        private boolean isZeroBalance;
        private String referenceOrderId;
        private String paymentData = null;

        public AndroidPayTask(IPayMethodObserver observer, boolean isZeroBalance, String referenceOrderId, String paymentData, ProductCheckoutManager.PRODUCT product) {
            super(observer, product);
            this.isZeroBalance = isZeroBalance;
            this.referenceOrderId = referenceOrderId;
            this.paymentData = paymentData;
        }

        @Override
        public HashMap<String, String> setPayMethodFields(Object[] params) {
            // build up NVP (name value pairs) for post request to upload the cart
            HashMap<String, String> nvps = new HashMap<String, String>();

            try {
                nvps.put("rdoPaymentOption", "androidPay");
                nvps.put("paymentData", paymentData);

                // Only server tier 1 sends to_stage_pay "FALSE"; any other tier value sends
                // "TRUE".
                if (ServerConfig.serverTier == 1){
                    nvps.put("to_stage_pay", "FALSE");
                } else {
                    nvps.put("to_stage_pay", "TRUE");
                }
            } catch (Exception e) {
                PhotobookLogger.sendExceptionToGA(e);
            }

            return nvps;
        }
    }

    /**
     * Credit-card task that stores its constructor arguments and leaves field building to
     * CheckoutFactory.getBaseCCParamters.
     */
    private class CreditCardPayTask extends BasePayTask {
        private boolean shouldRemember;
        private boolean isZeroBalance;
        private String sCvv2;
        private String sExpDate;
        private String sCreditCardNumber;
        private String sPayMethod;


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
        public HashMap<String, String> setPayMethodFields(Object[] params) {
            // build up NVP (name value pairs) for post request to upload the cart
            HashMap<String, String> nvps = CheckoutFactory.getBaseCCParamters(this.sPayMethod, this.sCvv2, this.isZeroBalance, this.sCreditCardNumber, this.sExpDate, this.shouldRemember);
            // Returned as built; with isZeroBalance true, the map holds no card number, expiry or
            // remember fields.
            return nvps;
        }
    }


    /**
     * Within this class the name BasePayTask resolves to this type, not to CheckoutFactory's
     * private one, so the tasks above get product-aware constructors and both posting methods.
     */
    public abstract class BasePayTask {
        protected IPayMethodObserver _observer = null;
        /**
         * Picks which cart JSON file is uploaded, and which thumbnails and support_post_upsell
         * value go with it.
         */
        protected ProductCheckoutManager.PRODUCT _product;
        /**
         * Handed to the observer on success; it is null when the two-argument constructor was
         * used, as by the credit-card, ELV and Android Pay tasks.
         */
        protected ProductCheckoutManager.PAYMENTMETHOD _paymentmethod;

        public BasePayTask(IPayMethodObserver observer, ProductCheckoutManager.PRODUCT product, ProductCheckoutManager.PAYMENTMETHOD paymentmethod) {
            _observer = observer;
            _product = product;
            _paymentmethod = paymentmethod;
        }

        public BasePayTask(IPayMethodObserver observer, ProductCheckoutManager.PRODUCT product) {
            this(observer, product, null);
        }

        public abstract HashMap<String, String> setPayMethodFields(Object[] objects);

        /**
         * The steps run in a fixed order: check the cart file, collect the payment fields, add the
         * cart fields, attach files, notify the observer, then send. Because cart fields are put
         * after setPayMethodFields, they overwrite any subclass key of the same name, such as
         * cartID.
         */
        public void postRequestTask(Object... objects) {
            try {
                // The path depends on the product, so each product has its own cart JSON; if that
                // file is missing, the method returns without calling the observer at all.
                final File f = new File(CartManager.getInstance().toJSONFilePath(_product));
                if (f.exists() == true) {
                    HashMap<String, String> nvps = setPayMethodFields(objects);
                    // Covers subclasses that return null, so the cart fields below can still be
                    // put into a map.
                    if (nvps == null)
                        nvps = new HashMap<String, String>();
                    // One guid names both the cart and the uploaded file: a guid of abc gives
                    // cartID abc and fileName abc.json.
                    String guid = CartManager.getInstance().getGuid();
                    nvps.put("cartID", guid);
                    nvps.put("fileName", guid + ".json");
                    // NORMAL_CART and UPSELL_HOLIDAY_GIFTING send support_post_upsell "4"; every
                    // other product sends "0".
                    final String supportPostUpsell = ((_product == ProductCheckoutManager.PRODUCT.NORMAL_CART || _product == ProductCheckoutManager.PRODUCT.UPSELL_HOLIDAY_GIFTING) ? "4" : "0");
                    nvps.put("support_post_upsell", supportPostUpsell);
                    nvps.put("pretend_post_upsell", "0");

                    HashMap<String, File> fileMap = new HashMap<String, File>();
                    // The cart JSON always goes under the Filedata key; thumbnails are added
                    // beside it under cover_ keys.
                    fileMap.put("Filedata", f);

                    // we need to upload a thumb for the books
                    if (_product == ProductCheckoutManager.PRODUCT.NORMAL_CART
                            || _product == ProductCheckoutManager.PRODUCT.UPSELL_SMALLHARD_UPGRADE
                            || _product == ProductCheckoutManager.PRODUCT.UPSELL_LARGEHARD_UPGRADE
                            || _product == ProductCheckoutManager.PRODUCT.UPSELL_HOLIDAY_GIFTING) {
                        // Remember that checkout was clicked
                        com.alnoro.freeprints.workflow.pages.home.CartManager.setCheckoutClicked(true);

                        // One thumbnail is added per cart book id, keyed cover_<uuid>; a book that
                        // cannot be found or has no cover thumbnail file is skipped.
                        List<String> bookIds = PBCart.getInstance().getBookIds();
                        for (int i = 0; i < bookIds.size(); i++) {
                            PhotoBook book = PBCart.getInstance().getPhotoBook(bookIds.get(i));
                            if (book != null && book.getCoverThumbnailFile(book.getUUID()) != null) {
                                String thumbKey = String.format("cover_%s", book.getUUID());
                                fileMap.put(thumbKey, book.getCoverThumbnailFile(book.getUUID()));
                            }
                        }
                    }
                    // we need to upload a thumb for the additionals
                    else if (_product == ProductCheckoutManager.PRODUCT.UPSELL_MORE_BOOKS) {
                        // Runs only when both the upsell book list and the cart book ids are
                        // non-empty; each upsell item's thumbnail is keyed by that item's own book
                        // id.
                        List<PBCart.BookItem> bookItemList = UpsellManager2.getInstance().getBookItemList();
                        List<String> bookIds = PBCart.getInstance().getBookIds();
                        if (bookItemList != null
                                && bookItemList.size() > 0
                                && bookIds != null
                                && bookIds.size() > 0) {
                            for (int index = 0; index < bookItemList.size(); index++) {
                                PhotoBook book = PBCart.getInstance().getPhotoBook(bookIds.get(0));
                                if (book != null && book.getCoverThumbnailFile(book.getUUID()) != null) {
                                    String thumbKey = String.format("cover_%s", bookItemList.get(index).getBookId());
                                    fileMap.put(thumbKey, book.getCoverThumbnailFile(book.getUUID()));
                                }
                            }
                        }
                    }

                    // processPreExecute fires only after the request is fully built, just before
                    // it is sent; if an earlier step throws, the observer gets processNullResult
                    // without it.
                    if (_observer != null){
                        _observer.processPreExecute();
                    }

                    PhotoBookAPI.getsInstance().checkout(nvps, fileMap, new PhotoBookAPI.APICallBack() {
                        @Override
                        public void onSuccess(JSONObject object) {
                            // The cart JSON is deleted only on success, so after a failure it
                            // stays on disk and a later call finds it again.
                            f.delete();
                            if (_observer != null) {
                                _observer.processSucceededResult(object, _paymentmethod);
                            }
                        }

                        @Override
                        public void onFailed(JSONObject object) {
                            if (_observer != null) {
                                // Without an observer the reply is dropped; otherwise a null body
                                // goes to processNullResult and a JSON body to
                                // processFailedResult.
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
                // Any exception, including one from setPayMethodFields or the cart lookups, is
                // logged, and the observer is told through processNullResult.
                PhotobookLogger.error(e.toString());
                if (_observer != null) {
                    _observer.processNullResult();
                }
            }
        }

        /**
         * Builds the same fields and files as postRequestTask. It differs by adding debug logging,
         * calling processIDealPreCheckout in place of processPreExecute, and calling
         * PhotoBookAPI.preCheckout as the endpoint.
         */
        public void postPreCheckoutTask(Object... objects) {
            AppLogger.debug("payment log", "pre checkout before execute 1");
            try {
                final File f = new File(CartManager.getInstance().toJSONFilePath(_product));
                if (f.exists() == true) {
                    HashMap<String, String> nvps = setPayMethodFields(objects);
                    if (nvps == null)
                        nvps = new HashMap<String, String>();
                    String guid = CartManager.getInstance().getGuid();
                    nvps.put("cartID", guid);
                    nvps.put("fileName", guid + ".json");
                    final String supportPostUpsell = ((_product == ProductCheckoutManager.PRODUCT.NORMAL_CART || _product == ProductCheckoutManager.PRODUCT.UPSELL_HOLIDAY_GIFTING) ? "4" : "0");
                    nvps.put("support_post_upsell", supportPostUpsell);
                    nvps.put("pretend_post_upsell", "0");

                    HashMap<String, File> fileMap = new HashMap<String, File>();
                    fileMap.put("Filedata", f);

                    // we need to upload a thumb for the books
                    if (_product == ProductCheckoutManager.PRODUCT.NORMAL_CART
                            || _product == ProductCheckoutManager.PRODUCT.UPSELL_SMALLHARD_UPGRADE
                            || _product == ProductCheckoutManager.PRODUCT.UPSELL_LARGEHARD_UPGRADE
                            || _product == ProductCheckoutManager.PRODUCT.UPSELL_HOLIDAY_GIFTING) {
                        // Remember that checkout was clicked
                        com.alnoro.freeprints.workflow.pages.home.CartManager.setCheckoutClicked(true);

                        List<String> bookIds = PBCart.getInstance().getBookIds();
                        for (int i = 0; i < bookIds.size(); i++) {
                            PhotoBook book = PBCart.getInstance().getPhotoBook(bookIds.get(i));
                            if (book != null && book.getCoverThumbnailFile(book.getUUID()) != null) {
                                String thumbKey = String.format("cover_%s", book.getUUID());
                                fileMap.put(thumbKey, book.getCoverThumbnailFile(book.getUUID()));
                            }
                        }
                    }
                    // we need to upload a thumb for the additionals
                    else if (_product == ProductCheckoutManager.PRODUCT.UPSELL_MORE_BOOKS) {
                        List<PBCart.BookItem> bookItemList = UpsellManager2.getInstance().getBookItemList();
                        List<String> bookIds = PBCart.getInstance().getBookIds();
                        if (bookItemList != null
                                && bookItemList.size() > 0
                                && bookIds != null
                                && bookIds.size() > 0) {
                            for (int index = 0; index < bookItemList.size(); index++) {
                                PhotoBook book = PBCart.getInstance().getPhotoBook(bookIds.get(0));
                                if (book != null && book.getCoverThumbnailFile(book.getUUID()) != null) {
                                    String thumbKey = String.format("cover_%s", bookItemList.get(index).getBookId());
                                    fileMap.put(thumbKey, book.getCoverThumbnailFile(book.getUUID()));
                                }
                            }
                        }
                    }

                    if (_observer != null){
                        // Fires just before preCheckout is requested; like processPreExecute, it
                        // is skipped when the cart file is missing or building the request throws.
                        _observer.processIDealPreCheckout();
                    }
                    AppLogger.debug("payment log", "pre checkout before execute 2");
                    PhotoBookAPI.getsInstance().preCheckout(nvps, fileMap, new PhotoBookAPI.APICallBack() {
                        @Override
                        public void onSuccess(JSONObject object) {
                            AppLogger.debug("payment log", "pre checkout success " + object);
                            // As in postRequestTask, the cart file is removed only after a
                            // successful reply, and before the observer hears of it.
                            f.delete();
                            if (_observer != null) {
                                _observer.processSucceededResult(object, _paymentmethod);
                            }
                        }

                        @Override
                        public void onFailed(JSONObject object) {
                            AppLogger.debug("payment log", "pre checkout failed " + object);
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
                // Here the exception is both logged and printed, and the observer still receives
                // processNullResult.
                PhotobookLogger.error(e.toString());
                e.printStackTrace();
                if (_observer != null) {
                    _observer.processNullResult();
                }
            }
        }
    }
}
