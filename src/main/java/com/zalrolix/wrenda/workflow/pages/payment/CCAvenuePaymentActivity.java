/*
 * Runs a CCAvenue card payment inside a WebView. onCreate reads the order id, product and cart
 * summary from the intent extras, wires up the WebView, and starts checkout through
 * ProductCheckoutManager. The payment info that comes back supplies the gateway URL, the form
 * body, and the redirect, cancel and attempt ids, and the form is then posted into the WebView.
 * CCWebViewClient watches each page: a cancel URL closes the screen, while a finished redirect
 * page has its body read back through the HTMLOUT JavaScript bridge and handled as the JSON
 * payment result. Each page event and load error is also reported to the server under the current
 * attempt id.
 */
package com.zalrolix.wrenda.workflow.pages.payment;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.alnoro.freeprints.utilities.networking.FreePrintsApi;
import com.alnoro.freeprints.workflow.pages.home.CartManager;
import com.zalrolix.fpin.R;
import com.zalrolix.wrenda.PurpleRainApp;
import com.zalrolix.wrenda.RegionHelper;
import com.zalrolix.wrenda.helper.HttpHelper;
import com.zalrolix.wrenda.helper.TrackerHelper;
import com.zalrolix.wrenda.info.PAProductManager;
import com.zalrolix.wrenda.info.Preference;
import com.zalrolix.wrenda.tools.AppLogger;
import com.zalrolix.wrenda.tools.PhotobookLogger;
import com.zalrolix.wrenda.tools.WrendaCommonUtils;
import com.zalrolix.wrenda.utilities.networking.PhotoBookAPI;
import com.zalrolix.wrenda.workflow.pages.payment.sub.ProductCheckoutManager;
import com.zalrolix.wrenda.workflow.pages.shoppingcart.CartSummary;

import java.io.Serializable;
import java.util.Observable;

import org.json.JSONException;
import org.json.JSONObject;

public class CCAvenuePaymentActivity extends BasePaymentActivity {
    private static final String TAG = "CCAvenuePaymentActivity";
    private WebView mWebView;
    // payment param
    private String mCCAvenueParam = null;
    /**
     * Page URLs are matched against these defaults as substrings. palpaySucceededResultProcess
     * replaces them when the payment info carries a non-empty "redirect_url" or "cancel_url".
     */
    private String mRedirectUrl = "ccav_payment_paid.php";
    private String mCancelUrl = "ccav_payment_cancelled.php";
    private TextView mTvLoadingMessage;
    /**
     * Server id of this payment attempt. It stays null until the payment info supplies one, and it
     * is sent with every tracking log and with the cancel request.
     */
    private String mAttemptPaymentId;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent intent = getIntent();
        if (intent != null) {
            Bundle bundle = intent.getExtras();
            if (bundle != null) {
                originalId = bundle.getString("INTENT_PARAM_ORDER_ID");
                // A missing flag counts as paying again (true).
                payAgain = bundle.getBoolean("INTENT_PARAM_PAYAGAIN", true);
                Serializable serializableExtra = bundle.getSerializable("INTENT_PARAM_PRODUCT");
                if (serializableExtra != null) {
                    product = (ProductCheckoutManager.PRODUCT) serializableExtra;
                }
                Serializable orderSerialize = bundle.getSerializable("OrderSummary");
                if (orderSerialize != null) {
                    _orderinfo = (CartSummary) orderSerialize;
                }
            }
        }

        setContentView(R.layout.activity_cc_avenue_payment);

        mTvLoadingMessage = (TextView) findViewById(R.id.loading_message);
        mWebView = (WebView) findViewById(R.id.web);
        mWebView.setWebViewClient(new CCWebViewClient());
        mWebView.getSettings().setJavaScriptEnabled(true);
        // Exposes processHTML to page JavaScript as window.HTMLOUT; onPageFinished injects the
        // call that feeds it the redirect page body.
        mWebView.addJavascriptInterface(new PaymentCallbackJavaScriptInterface(), "HTMLOUT");

        mWebView.requestFocusFromTouch();
        mWebView.requestFocus(View.FOCUS_DOWN);
        // Gives the WebView focus on each press and release so form fields in the gateway page can
        // take input. Returning false leaves the touch to the WebView's own handling.
        mWebView.setOnTouchListener(new View.OnTouchListener() {
            @SuppressLint("ClickableViewAccessibility")
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                case MotionEvent.ACTION_UP:
                    if (!v.hasFocus()) {
                        v.requestFocus();
                    }
                    break;
                }
                return false;
            }
        });

        // Checkout starts at once; the WebView has no page until the payment info arrives.
        _payCCAvenueOperation();

        showBackButton();
        setTitle(R.string.SECURE_CHECKOUT);
    }

    @Override
    protected void release() {
    }

    @Override
    protected void onResume() {
        super.onResume();
        try {
            if (PAProductManager.getInstance().isFP()) {
                TrackerHelper.sendView(this, "and_payment");
                TrackerHelper.sendView(this, "com_payment");
            } else {
                TrackerHelper.sendView(this, "and_pb_payment");
                TrackerHelper.sendView(this, "com_pb_payment");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onBackPressed() {
        new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.TXT_PAYMENT_CANCEL_DIALOG_TITLE)
                .setMessage(R.string.TXT_PAYMENT_CANCEL_DIALOG_MESSAGE)
                .setPositiveButton(R.string.TXT_YES, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The cancel request is sent only when an attempt id was received. The
                        // screen closes right away without waiting for the answer.
                        if (!TextUtils.isEmpty(mAttemptPaymentId)) {
                            FreePrintsApi.getsInstance().cancelCCAvenuePayment(mAttemptPaymentId,
                                    new FreePrintsApi.ApiCallback() {
                                @Override
                                public void onSuccess(JSONObject response) {
                                    AppLogger.debug("cancelCCAvenuePayment", "onSuccess: " + response);
                                }

                                @Override
                                public void onFailed(JSONObject errorResponse) {
                                    AppLogger.debug("cancelCCAvenuePayment", "onFailed: " + errorResponse);
                                }
                            });
                        }
                        finish();
                    }
                }).setNegativeButton(R.string.TXT_NO, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                }).show();
    }

    /***********************************
     * local methods
     *********************************************/
    private void _payCCAvenueOperation() {

        // Reuses the dialog if one is still held. onPageFinished drops the reference once it
        // dismisses the dialog, so a replay builds a fresh one.
        if (dlgProgress == null) {
            dlgProgress = new ProgressDialog(this);
        }

        dlgProgress.setTitle(R.string.TXT_CCAVENUE_CONNECTING);
        dlgProgress.setMessage(RegionHelper.getString(R.string.TXT_GETTING_HISTORY_MSG));
        dlgProgress.setCancelable(false);
        dlgProgress.show();

        // Set before the request because the later callbacks and tracking events read
        // _paymentMethod. palpaySucceededResultProcess reads the URL and form body only when the
        // method is CC_AVENUE.
        _isTestCard = false;
        _paymentMethod = ProductCheckoutManager.PAYMENTMETHOD.CC_AVENUE;

        ProductCheckoutManager.getCheckoutFactory(checkout).payByCreditCard(this,
                "ccav", "", "", "", false, false, originalId, false, product);
    }

    /***********************************
     * BasePaymentActivity methods
     ********************************************/
    @Override
    public void palpaySucceededResultProcess(JSONObject avePayInfoObj) {
        try {
            invalidateOptionsMenu();
            // Shows the WebView and hides the loading text before the gateway page is requested.
            mWebView.setVisibility(View.VISIBLE);
            mTvLoadingMessage.setVisibility(View.GONE);
            String url = "";
            // get payment param
            if (_paymentMethod == ProductCheckoutManager.PAYMENTMETHOD.CC_AVENUE) {
                // vURL is the key for the gateway URL. For any method other than CC_AVENUE, url
                // stays "" and the POST below goes to an empty URL.
                url = avePayInfoObj.optString(vURL);
                mCCAvenueParam = avePayInfoObj.optString("post_str");
            }
            // get the return url
            if (!TextUtils.isEmpty(avePayInfoObj.optString("redirect_url"))) {
                mRedirectUrl = avePayInfoObj.optString("redirect_url");
            }
            if (!TextUtils.isEmpty(avePayInfoObj.optString("cancel_url"))) {
                mCancelUrl = avePayInfoObj.optString("cancel_url");
            }
            if (!TextUtils.isEmpty(avePayInfoObj.optString("attempt_payment_id"))) {
                mAttemptPaymentId = avePayInfoObj.optString("attempt_payment_id");
            }
            // Posts the form body as UTF-8 bytes; with no body, an empty POST is still made to the
            // same URL. Any exception in this method, including an encoding failure, is only
            // logged.
            if (!TextUtils.isEmpty(mCCAvenueParam)) {
                mWebView.postUrl(url, mCCAvenueParam.getBytes("UTF-8"));
            } else {
                mWebView.postUrl(url, "".getBytes());
            }

            // Marks the cart as checked out once the gateway page has been requested.
            CartManager.setCheckoutClicked(true);

        } catch (Exception e) {
            PhotobookLogger.error(e.toString());
        }
    }

    @Override
    public void processNullError() {
        finish();
    }

    @Override
    public void processIDEALPreCheckSucceedResult(JSONObject obj, ProductCheckoutManager.PAYMENTMETHOD paymentType) {
    }

    @Override
    public void klarnaSucceededResultProcess(JSONObject object) {
    }

    @Override
    public void processMerchantError() {
    }

    @Override
    public void processNormalPayReplay() {
        // A replay always switches to the NORMAL checkout path and repeats the whole start
        // sequence, including the progress dialog.
        checkout = ProductCheckoutManager.CHECKOUT.NORMAL;
        _payCCAvenueOperation();
    }

    @Override
    public void processUpsellReplay() {
    }

    @Override
    public void startOrderConfirmActivity(JSONObject OrderResult, String cmptOrderId) {
        // cmptOrderId is not used. The result is forwarded with vTypeCCAvenueAuth and the current
        // payment method.
        jumpAfterSuccessPaid(OrderResult, vTypeCCAvenueAuth, _paymentMethod);
    }

    @Override
    public void processFailedError() {
    }

    /**
     * Receives the redirect page body from JavaScript. These calls arrive on a thread other than
     * the UI thread, so the handling is posted through the app instance before the WebView is
     * touched.
     */
    class PaymentCallbackJavaScriptInterface {
        @JavascriptInterface
        public void processHTML(final String html) {

            AppLogger.debug("cc callback response", html);
            PurpleRainApp.getLastInstance().postInMainQuery(new Runnable() {
                @Override
                public void run() {
                    // Ignores the body unless the WebView is still on the redirect page, on its
                    // host when the redirect URL names one. This keeps content from any other page
                    // from being treated as a payment result.
                    if (mWebView == null || !isRedirectPage(mWebView.getUrl())) {
                        return;
                    }
                    // An empty body, or one that is not valid JSON, counts as no result and closes
                    // the screen. Valid JSON is split on the boolean under
                    // HttpHelper.kResponseResult, and a missing flag counts as false, so such a
                    // body goes to processFailedResult.
                    if (TextUtils.isEmpty(html)) {
                        processNullResult();
                        finish();
                    } else {
                        try {
                            JSONObject jsonObject = new JSONObject(html);
                            if (WrendaCommonUtils.optBoolean(jsonObject, HttpHelper.kResponseResult, false)) {
                                processSucceededResult(jsonObject, ProductCheckoutManager.PAYMENTMETHOD.CC_AVENUE);
                            } else {
                                processFailedResult(jsonObject);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            processNullResult();
                            finish();
                        }
                    }
                }
            });
        }
    }

    private class CCWebViewClient extends WebViewClient {
        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            try {
                AppLogger.debug("cc payment url", "onPageStarted: " + url);
                TrackerHelper.sendEvent(PurpleRainApp.getLastInstance(), "payment_webview",
                        "onPageStarted_" + (_paymentMethod != null ? _paymentMethod.name() : "null"), url, 1L);

                // Integer.MAX_VALUE marks a non-error event, so this log holds only url and type.
                sendPaymentUrlTracking(url, "page_start", Integer.MAX_VALUE, null);

                // Cancel is checked at page start so the screen closes before the cancel page
                // renders. The redirect page instead shows the loading text while its result is
                // read.
                if (isCancelUrl(url)) {
                    finish();
                } else if (isRedirectUrl(url)) {
                    mTvLoadingMessage.setVisibility(View.VISIBLE);
                } else {
                    mTvLoadingMessage.setVisibility(View.GONE);
                }
            } catch (Exception e) {
                e.printStackTrace();
                PhotobookLogger.sendExceptionToGA(e);
            }
        }

        @Override
        @TargetApi(23)
        public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
            super.onReceivedHttpError(view, request, errorResponse);
            try {
                // The HTTP status is reported only on Lollipop or newer.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    sendPaymentUrlTracking(view.getUrl(), "page_http_error", errorResponse.getStatusCode(),
                            errorResponse.getReasonPhrase());
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
            super.onReceivedSslError(view, handler, error);
            try {
                sendPaymentUrlTracking(error.getUrl(), "page_ssl_error", error.getPrimaryError(), error.toString());
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            super.onReceivedError(view, errorCode, description, failingUrl);
            try {
                sendPaymentUrlTracking(failingUrl, "page_error", errorCode, description);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        @TargetApi(23)
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            super.onReceivedError(view, request, error);
            try {
                // This variant reports only on Android M or newer; older releases report through
                // the four-argument onReceivedError above.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    sendPaymentUrlTracking(request.getUrl().toString(), "page_error", error.getErrorCode(),
                            error.getDescription() + "");
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            try {
                TrackerHelper.sendEvent(PurpleRainApp.getLastInstance(), "payment_webview",
                        "onPageFinished_" + (_paymentMethod != null ? _paymentMethod.name() : "null"), url, 1L);

                sendPaymentUrlTracking(url, "page_finish", Integer.MAX_VALUE, null);

                // The progress dialog stays up while pages containing Preference.serverName()
                // load. It is dismissed on the first finished page from any other URL, and the
                // reference is cleared.
                if (!isOurServer(url)) {
                    if (dlgProgress != null && dlgProgress.isShowing()) {
                        dlgProgress.dismiss();
                        dlgProgress = null;
                    }
                }
                if (isRedirectUrl(url)) {
                    // Reads the inner HTML of the redirect page's first body element and hands it
                    // to processHTML, which expects that text to be the JSON result.
                    view.loadUrl("javascript:window.HTMLOUT.processHTML(document.getElementsByTagName('body')[0].innerHTML);");
                } else if (isCancelUrl(url)) {
                    finish();
                }
            } catch (Exception e) {
                PhotobookLogger.sendExceptionToGA(e);
            }
            super.onPageFinished(view, url);
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // UPI payment links are handed to an external app via ACTION_VIEW. true is returned
            // even when no app handles them, so the WebView never tries to load the upi URL
            // itself.
            if (url.contains("upi://pay?pa")) {
                Intent i = new Intent(Intent.ACTION_VIEW);
                i.setData(Uri.parse(url));
                try {
                    startActivity(i);
                } catch (ActivityNotFoundException e) {
                    e.printStackTrace();
                }
                return true;
            } else {
                return super.shouldOverrideUrlLoading(view, url);
            }
        }
    }

    /**
     * Builds a small JSON log and sends it to the server with the current attempt id, where
     * errorCode Integer.MAX_VALUE means no error. For example, a page_error with code -2 yields
     * url, type, error_code -2 and error_message, while page_finish yields only url and type.
     */
    private void sendPaymentUrlTracking(final String url, final String type, final int errorCode,
            final String errorMessage) {
        JSONObject log = new JSONObject();
        try {
            log.put("url", url);
            log.put("type", type);
            if (errorCode < Integer.MAX_VALUE) {
                log.put("error_code", errorCode);
                log.put("error_message", errorMessage);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // The log is sent even before an attempt id is known, in which case mAttemptPaymentId is
        // null.
        PhotoBookAPI.getsInstance().ccAvenuePaymentTracking(mAttemptPaymentId, log.toString(),
                new PhotoBookAPI.APICallBack() {
                    @Override
                    public void onSuccess(JSONObject jsonObject) {
                        AppLogger.debug(TAG, "onSuccess: response " + jsonObject + " log " + log + " attempt id "
                                + mAttemptPaymentId);
                    }

                    @Override
                    public void onFailed(JSONObject jsonObject) {
                        AppLogger.debug(TAG, "onFailed: response " + jsonObject + " log" + log + " attempt id "
                                + mAttemptPaymentId);
                    }
                });
    }

    /***********************************
     * common
     *********************************************/
    private boolean isOurServer(String url) {
        // Substring match, so the server name anywhere in the URL, including its query, counts as
        // our server; an empty URL never does.
        return !TextUtils.isEmpty(url) && (url.contains(Preference.serverName()));
    }

    /**
     * check is cancel url
     */
    private boolean isCancelUrl(String url) {
        // A plain substring test against mCancelUrl, so a full cancel URL from the server must
        // appear in the page URL as given.
        return !TextUtils.isEmpty(url) && url.contains(mCancelUrl);
    }

    /**
     * check is redirect url
     */
    private boolean isRedirectUrl(String url) {
        return !TextUtils.isEmpty(url) && url.contains(mRedirectUrl);
    }

    /**
     * check the page is the redirect page, on the redirect host when one is given
     */
    private boolean isRedirectPage(String url) {
        // Example: with the default "ccav_payment_paid.php" the parsed host is null, so any URL
        // containing that name passes. With a full redirect URL, the page's host must also equal
        // that URL's host, ignoring case.
        if (!isRedirectUrl(url)) {
            return false;
        }
        String expectedHost = Uri.parse(mRedirectUrl).getHost();
        return TextUtils.isEmpty(expectedHost) || expectedHost.equalsIgnoreCase(Uri.parse(url).getHost());
    }

    @Override
    public void connectionStatusUpdate(Observable arg0, Object arg1) {

    }

}
