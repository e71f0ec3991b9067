/*
 * Drives the checkout payment screen: it builds a region-dependent form for card details plus
 * buttons for wallet, bank and redirect payment methods, and hands each choice to the checkout
 * object returned by ProductCheckoutManager.getCheckoutFactory(checkout). Redirect and
 * authentication pages run inside the embedded WebView, whose client intercepts URLs on the app's
 * own server and either resubmits them natively or reads the page body back as JSON through a
 * JavaScript bridge. Braintree-based methods first fetch a token, then create a BraintreeFragment
 * whose listeners pass the resulting nonce to the same checkout object. The inherited
 * _paymentMethod field is the shared switch that WebView routing, back handling, the submit menu
 * item and result handling all read, while brememberInfoChanging ensures a remembered, masked card
 * is wiped at most once when the user starts editing. onCreate performs all view lookups first,
 * because onResume, update and the text watchers dereference those views.
 */
package com.zalrolix.wrenda.workflow.pages.payment;

import android.annotation.SuppressLint;
import android.app.FragmentManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.SwitchCompat;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.webkit.JavascriptInterface;
import android.webkit.JsResult;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.braintreepayments.api.BraintreeFragment;
import com.braintreepayments.api.GooglePayment;
import com.braintreepayments.api.LocalPayment;
import com.braintreepayments.api.exceptions.InvalidArgumentException;
import com.braintreepayments.api.interfaces.BraintreeCancelListener;
import com.braintreepayments.api.interfaces.BraintreeErrorListener;
import com.braintreepayments.api.interfaces.BraintreeResponseListener;
import com.braintreepayments.api.interfaces.PaymentMethodNonceCreatedListener;
import com.braintreepayments.api.models.GooglePaymentRequest;
import com.braintreepayments.api.models.LocalPaymentRequest;
import com.braintreepayments.api.models.PaymentMethodNonce;
import com.braintreepayments.api.models.PostalAddress;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.wallet.MaskedWallet;
import com.google.android.gms.wallet.TransactionInfo;
import com.google.android.gms.wallet.WalletConstants;
import com.alnoro.freeprints.CartManager;
import com.alnoro.freeprints.ShoppingCart;
import com.alnoro.freeprints.ShoppingCart.CartItem;
import com.alnoro.wrenda.commonlibrary.tools.DeviceUtils;
import com.alnoro.wrenda.commonlibrary.view.ToastHelper;
import com.zalrolix.fpin.R;
import com.zalrolix.wrenda.NavigationUtils;
import com.zalrolix.wrenda.PurpleRainApp;
import com.zalrolix.wrenda.RegionHelper;
import com.zalrolix.wrenda.helper.HttpHelper;
import com.zalrolix.wrenda.helper.ThreeDSecureHelper;
import com.zalrolix.wrenda.helper.TrackerHelper;
import com.zalrolix.wrenda.info.Account;
import com.zalrolix.wrenda.info.DeveloperPreferences;
import com.zalrolix.wrenda.info.PAProductManager;
import com.zalrolix.wrenda.info.Preference;
import com.zalrolix.wrenda.mode.PBCart;
import com.zalrolix.wrenda.tools.AppLogger;
import com.zalrolix.wrenda.tools.MarketCollectTracker;
import com.zalrolix.wrenda.tools.PhotobookLogger;
import com.zalrolix.wrenda.tools.WrendaCommonUtils;
import com.zalrolix.wrenda.utilities.networking.PhotoBookAPI;
import com.zalrolix.wrenda.workflow.pages.payment.sub.ProductCheckoutManager;
import com.zalrolix.wrenda.workflow.pages.payment.sub.ProductCheckoutManager.CHECKOUT;
import com.zalrolix.wrenda.workflow.pages.payment.sub.ProductCheckoutManager.PAYMENTMETHOD;
import com.zalrolix.wrenda.workflow.pages.payment.sub.ProductCheckoutManager.PRODUCT;
import com.zalrolix.wrenda.workflow.pages.shoppingcart.CartSummary;
import com.zalrolix.wrenda.workflow.pages.shoppingcart.ShoppingCartActivity;
import com.zalrolix.wrenda.workflow.pages.upsell.UpsellManager2;

import io.card.payment.CardIOActivity;
import io.card.payment.CreditCard;

import java.io.Serializable;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.Observable;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONObject;

/**
 * Payment screen built on BasePaymentActivity, whose inherited fields (_orderinfo, _paymentMethod,
 * dlgProgress, _isPaypalPage, _isKlarnaSucceeded, _KlarnaResult, _connectReceiver) are read and
 * written by most methods here. Because _paymentMethod is changed by every payment entry point and
 * by the web result handlers, any new flow must set it before starting network work so that the
 * WebView client, onBackPressed and onCreateOptionsMenu pick the right branch.
 */
@SuppressLint("SimpleDateFormat")
public class PaymentActivity extends BasePaymentActivity implements GoogleApiClient.OnConnectionFailedListener{

    private static final String TAG = "PaymentActivity";

    /**
     * Codes looked up in DeveloperPreferences.getPaymentMethods() inside the German-region branch
     * of onCreate; the list decides whether the ELV button or the SOFORT and SEPA buttons are
     * shown.
     */
    public static String PAYMENT_SOFOR = "sofort";
    public static String PAYMENT_ELV = "elv";
    public static String PAYMENT_SEPA = "sepa";

    /**
     * The card and wallet buttons below are looked up from layouts chosen by region, so several
     * may be null and are null-checked before use.
     */
    private ViewGroup m_creditcardBtn;
    /**
     * Starts as the btnPayPayPal view, but showGooglePayButton may replace this reference with
     * btnPayPayPalWithAndroid, so later enable/disable calls affect whichever button is currently
     * shown.
     */
    private ViewGroup m_paypalBtn;
    private ViewGroup mSofortBtn;
    private View mBtnIDeal;
    private View mBtnBancontact;
    private Button mSepaBtn;

    private Button m_paypalElvBtn;

    private EditText m_creditcardnumberEdt;
    private EditText m_cvv;
    private SpinnerDatePicker m_datePicker;
    private SwitchCompat m_rememberChk;
    /**
     * Stays null until onCreateOptionsMenu runs, which is why onResume and connectionStatusUpdate
     * check it before enabling or disabling it.
     */
    protected  MenuItem m_actionbarContinueItem = null;
    private TextView loading_message;
    /**
     * Text colour of the card number field taken before any validation; checkCreditCardInfo paints
     * the field red on a failed Luhn check and the number watcher restores this colour on the next
     * edit.
     */
    private int mCCNormalTextColor;
    /**
     * Created with the activity, so posted work runs on the main thread; the JavaScript bridge
     * uses it because bridge calls arrive on a WebView background thread where views must not be
     * touched.
     */
    private Handler mHandler = new Handler();
    /**
     * Region-specific detail block inflated in onCreate and appended to
     * payment_detail_layout_parent.
     */
    private LinearLayout detailayout = null;

    private TextView m_tSubtotal;
    private TextView m_tPriceShipping;
    private TextView m_tGrandTotal;
    private TextView m_tDiscount;
    private RelativeLayout m_relativeDiscount;

    /**
     * Guard for wiping a remembered card: while false, the first edit of the number, CVV or expiry
     * clears all saved card fields and sets it to true, so the wipe happens once. onCreate,
     * onResume and the card scan set it to true up front when the fields start empty or are being
     * filled programmatically, which keeps those edits from triggering a wipe.
     */
    private boolean brememberInfoChanging = false;
    /**
     * JSON "parameters" object taken from a SEPA response in palpaySucceededResultProcess and
     * merged into the submit URL by doPaymentSubmit; _paySepaoperation resets it so a previous
     * attempt's values are not reused.
     */
    private JSONObject mSempPayParam = null;
    /**
     * Request code that onActivityResult matches to recognise a card.io scan result.
     */
    private static final int CARDIO_REQUEST_CODE = 999;

    /**
     * Recreated by every initBrainTreeFragment call after the previous instance is removed; set to
     * null when creation throws InvalidArgumentException.
     */
    private BraintreeFragment mBraintreeFragment;

    /**
     * Request returned by LocalPayment.startPayment, kept so processIDEALPreCheckSucceedResult can
     * approve it once the server pre-check succeeds.
     */
    private LocalPaymentRequest mIdealPaymentRequest;

    private MaskedWallet mMaskedWallet;
    private RelativeLayout mBtnGooglePay;
    private RelativeLayout mVgRememberPayMethod = null;

    /**
     * Payment-attempt id from a 3-D Secure or Klarna authentication response;
     * cancel3DSecurePayment sends it with the cancel request, so it is null until such a response
     * arrives.
     */
    private String mPayAttempt;
    /**
     * Raw card number: either what the user typed or the stored number from Account.getCCNumber;
     * only the masked form is ever shown in the field.
     */
    private String m_ccnumber;
    private String m_strcvv;
    /**
     * Expiry as "month/year" without zero padding, built with "%s/%s"; for a remembered card
     * fillRememberCreditCard sets it to the current month and year rather than the stored expiry,
     * and checkCreditCardInfo splits it at the slash.
     */
    private String m_ccdate;

    /**
     * Handshake between onPageFinished and the bridge: it is set true just before the page body is
     * requested, JsHandler.show accepts a call only when it can flip it from true to false, and
     * onPageStarted clears it. This way each requested read is processed once and a navigation
     * that starts before the reply arrives discards it. An AtomicBoolean is used because the
     * bridge runs on a different thread from the WebView client callbacks.
     */
    private final AtomicBoolean mPaymentResponseRequested = new AtomicBoolean(false);

    /**
     * Builds the whole screen; each of the two try blocks reports its exception to the tracker and
     * lets the activity continue, so a failure in reading extras does not stop the layout setup.
     */
    @Override
    @SuppressLint({ "SetJavaScriptEnabled", "JavascriptInterface", "ClickableViewAccessibility"})
    public void onCreate(Bundle savedInstanceState) {
        // The base class must be created before the cart check and setContentView below use the
        // activity.
        super.onCreate(savedInstanceState);
        try {
            // Copies the persisted remember-card setting into the shared CartManager before
            // fillRememberCreditCard reads it to set the switch and decide whether to prefill.
            CartManager.getInstance().rememberSwitch = Account.getRememberSwitchValue();
            // Checks the cart and shipping address before any layout exists; on failure it shows a
            // toast and closes the screen, while the rest of onCreate still executes.
            this.preCartValidation();
            setContentView(R.layout.activity_payment);
            setTitle(R.string.TXT_PAYMENT_TITLE);
            if (getSupportActionBar() != null)
                getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            Intent intent = getIntent();
            if (intent != null) {
                Bundle extras = intent.getExtras();
                if (extras != null) {
                    // Serializable extras of app classes are deserialized with this class loader,
                    // so the casts to CartSummary, PRODUCT and CHECKOUT below find their classes.
                    extras.setClassLoader(this.getClass().getClassLoader());
                    Serializable obj = extras.getSerializable("OrderSummary");
                    if (obj != null) {
                        _orderinfo = (CartSummary) obj;
                    }
                    obj = extras.getSerializable("INTENT_PARAM_PRODUCT");
                    if( obj != null ){
                        product = (PRODUCT) obj;
                    }
                    originalId = extras.getString("INTENT_PARAM_ORDER_ID");
                    // With no extra present, payAgain defaults to true, while the upsell flag
                    // below defaults to false.
                    payAgain = extras.getBoolean("INTENT_PARAM_PAYAGAIN", true);
                    obj = extras.getSerializable("INTENT_PARAM_CHECKOUT_WAY");
                    if( obj != null ){
                        checkout = (CHECKOUT) obj;
                    }
                    isUpsellProceededAsNewOrder = extras.getBoolean("INTENT_PARAM_HAS_PROCEED_AS_NEW_ORDER", false);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();

            TrackerHelper.sendEvent(this, "Payment", "onCreate", WrendaCommonUtils.getExceptionLocationInfo(e), 1l);
        }

        // Track Market Collect
        MarketCollectTracker.getInstance().trackScreen(MarketCollectTracker.MarketCollectScreen.INDEX_PAYMENT);

        try {
            // The region decides which detail layout is inflated: DE and ES have their own, every
            // other region uses the common one; the button lookups that follow depend on the ids
            // that layout provides.
            LinearLayout l = (LinearLayout) this.findViewById(R.id.payment_detail_layout_parent);
            LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            if (RegionHelper.isDE()) {
                // Inflated without a parent, so the root element's layout_ attributes from XML are
                // not applied; addView below attaches it with the container's default parameters.
                detailayout = (LinearLayout) inflater.inflate(R.layout.de_payment_detail, null);
            }else if(RegionHelper.isES()) {
                detailayout = (LinearLayout) inflater.inflate(R.layout.es_payment_detail, null);
            }else {
                detailayout = (LinearLayout) inflater.inflate(R.layout.common_payment_detail_items, null);
            }

            l.addView(detailayout);

            // Looked up after addView, because these ids live in the inflated detail layout.
            m_creditcardBtn = (ViewGroup) this.findViewById(R.id.btnCreditCardPay);
            m_paypalBtn = (ViewGroup) this.findViewById(R.id.btnPayPayPal);

            if (m_paypalBtn != null) {
                m_paypalBtn.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        // Tracks the tap, then starts the PAYPAL flow, which shows a progress
                        // dialog and asks the checkout object for a payment page.
                        TrackerHelper.sendEvent(PaymentActivity.this, PaymentActivity.class.getName(), "PayPal", "enter", 1l);

                        _paypayoperation();
                    }
                });
            }

            m_creditcardnumberEdt = (EditText) this.findViewById(R.id.edtCreditCartNumber);
            loading_message = (TextView) findViewById(R.id.loading_message);

            m_datePicker = (SpinnerDatePicker) this.findViewById(R.id.payment_btnShowDatePicker);
            // Gives the picker a reference back to this activity; datePickerUpdate is the override
            // reached through it.
            m_datePicker.m_ispinnerDatepicker = this;

            if (m_creditcardBtn != null) {
                m_creditcardBtn.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        // Hides the keyboard first so the progress dialog and any validation toast
                        // are not covered.
                        DeviceUtils.hideSoftKeyboard(PaymentActivity.this, PaymentActivity.this.getCurrentFocus());

                        TrackerHelper.sendEvent(PaymentActivity.this, PaymentActivity.class.getName(), "CredictCardPay", "enter", 1l);

                        creditcardpaymentoperation();
                    }
                });
            }

            mBtnGooglePay = (RelativeLayout) this.findViewById(R.id.btnGooglePay);
            // Google Pay setup runs only in these four regions; elsewhere mBtnGooglePay keeps
            // whatever visibility the layout gives it and never receives a click listener.
            if (RegionHelper.isUS() || RegionHelper.isUK() || RegionHelper.isNL() || RegionHelper.isBE()) {
                initGooglePayButton();
            }

            // IME_FLAG_NO_EXTRACT_UI keeps the keyboard from switching to the full-screen extract
            // editor in landscape, so the form stays visible while typing.
            m_creditcardnumberEdt.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI);
            // Read here, before checkCreditCardInfo can ever paint the field red.
            mCCNormalTextColor = m_creditcardnumberEdt.getCurrentTextColor();
            ImageButton btnCardioScan = (ImageButton) findViewById( R.id.btnCardIOScan );
            if (btnCardioScan != null) {
                btnCardioScan.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        onCardIOScanPress(v);
                    }
                });
            }

            m_cvv = (EditText) this.findViewById(R.id.payment_cvv_edt);
            m_cvv.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI);
            ImageButton btnCvvHelp = (ImageButton)findViewById(R.id.btnCVVHelp);
            if ( btnCvvHelp != null ) {
                btnCvvHelp.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(PaymentActivity.this);
                        builder.setTitle(getResources().getString(R.string.CCV_HELP_TITLE));
                        builder.setPositiveButton(R.string.TXT_OK, null);
                        builder.setMessage(getResources().getString(R.string.TXT_CCV_HELP_MSG));
                        builder
                                .create()
                                .show();
                    }
                });
            }
            RelativeLayout cvv_layout = (RelativeLayout) findViewById(R.id.payment_cvv_linearlayout);

            // The US hides the CVV field entirely; checkCreditCardInfo's CVV requirement lists
            // only other regions, so US orders never need it.
            if (RegionHelper.isUS()) {
                cvv_layout.setVisibility(View.GONE);
            } else {
                cvv_layout.setVisibility(View.VISIBLE);
                // For FR, ES and French-language BE the card, CVV and expiry text is shrunk by
                // DeviceUtils.sp2px(delta). delta is 2 for ES, 2 for FR or French BE on a
                // PHONE_1x2 device, and 1 otherwise. Example: a 48px card field with sp2px
                // returning 6 makes all three fields 42px.
                if (RegionHelper.isFR() || RegionHelper.isES() || (RegionHelper.isBE()&&RegionHelper.isLaunguageFR())) {
                    int delta = 1;
                    if (RegionHelper.isFR() || (RegionHelper.isBE()&&RegionHelper.isLaunguageFR())) {
                        if ( DeviceUtils.checkDeviceType(PurpleRainApp.getLastInstance()) == DeviceUtils.DeviceType.PHONE_1x2) {
                            delta = 2;
                        }else {
                            delta = 1;
                        }
                    }
                    if (RegionHelper.isES()) {
                        delta = 2;
                    }
                    float fCreditCardTextSize = m_creditcardnumberEdt.getTextSize();
                    float fSpinnerTextSize = DeviceUtils.sp2px(PurpleRainApp.getLastInstance(), delta);
                    fCreditCardTextSize -= fSpinnerTextSize;

                    m_datePicker.setTextSize(fCreditCardTextSize);
                    // getTextSize returns pixels, so the size is set back with COMPLEX_UNIT_PX to
                    // avoid applying the sp scale a second time.
                    m_creditcardnumberEdt.setTextSize(TypedValue.COMPLEX_UNIT_PX, fCreditCardTextSize);
                    m_cvv.setTextSize(TypedValue.COMPLEX_UNIT_PX, fCreditCardTextSize);
                }
            }

            if (m_creditcardnumberEdt != null) {
                m_creditcardnumberEdt.setSelected(false);
            }

            m_rememberChk = (SwitchCompat) this.findViewById(R.id.payment_btnRemberPaymentmethod);
            mVgRememberPayMethod = (RelativeLayout) this.findViewById(R.id.vg_remember_pay_method);

            // Tapping anywhere on the row toggles the switch; the switch's own listener,
            // registered in fillRememberCreditCard, then copies the new state into CartManager.
            mVgRememberPayMethod.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    m_rememberChk.setChecked(!m_rememberChk.isChecked());
                }
            });

            // The 3-D Secure helper is initialised before the WebView is set up, so a cancel
            // request can be sent as soon as a page fails.
            this.init3DSecureBrowers();
            WebView webView = (WebView) this.findViewById(R.id.web);
            // Bridge object exposed to page JavaScript as window.handler; its show method receives
            // document.body.innerHTML of a finished page on the app's server and treats it as the
            // JSON payment result.
            class JsHandler
            {
                @SuppressWarnings("unused")
                @JavascriptInterface
                public void show( String html)
                {
                    // Ignores calls that onPageFinished did not request, and consumes the request
                    // so the same reply cannot be processed twice.
                    if (!mPaymentResponseRequested.compareAndSet(true, false)) {
                        return;
                    }
                    try {
                        AppLogger.info("cart", html);
                        JSONObject jsonword = new JSONObject(html);
                        // A missing or false "result" counts as failure: the error dialog is shown
                        // and onBackPressed is posted to the main thread, which leaves the web
                        // page and restores the form.
                        if (jsonword.has("result") && jsonword.getBoolean("result")) {
                            processSucceededResult(jsonword, _paymentMethod);
                        } else {
                            showErrorDlg(jsonword);

                            if(mHandler!=null){
                                mHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        onBackPressed();
                                    }
                                });
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
            // The name "handler" must match the script injected in onPageFinished,
            // "window.handler.show(...)".
            webView.addJavascriptInterface( new JsHandler(), "handler");
            webView.getSettings().setJavaScriptEnabled(true);
            // Routes the WebView's navigation: URLs on the app's own server (see isOurServer) are
            // either loaded and read back (3-D Secure) or cancelled and resubmitted natively
            // through doPaymentSubmit; all other URLs load normally.
            webView.setWebViewClient(new WebViewClient() {

                // True when shouldOverrideUrlLoading has already submitted a server URL, so the
                // onPageStarted that can follow for the same navigation does not submit it a
                // second time; onPageFinished clears it.
                private boolean hasCalledSubmit = false;
                // Marks that the next finished server page should be read through the bridge;
                // onPageFinished acts on it only when _paymentMethod is ThreeDSecure.
                private boolean need3DHtmlResponse = false;
                @Override
                public void onReceivedSslError (WebView view, SslErrorHandler
                        handler, SslError error) {
                    // An SSL failure on a 3-D Secure page cancels the attempt on the server first;
                    // the default implementation called afterwards cancels the page load.
                    if(_paymentMethod == PAYMENTMETHOD.ThreeDSecure) {
                        cancel3DSecurePayment();
                    }
                    super.onReceivedSslError(view, handler, error);
                }

                // Shows a blocking progress dialog, titled for cancelling when the URL contains
                // "paypal_cancel.php" and for submitting otherwise, then lets
                // Preference.urlByWebPayInsertingStaff build the final URL and passes it to the
                // checkout object's payByPaypal. Only the SEPA method passes mSempPayParam; every
                // other method passes null, and both URL forms are tracked for SEPA. Any exception
                // is logged and the dialog is left as shown.
                public void doPaymentSubmit(String url){
                    try{
                        boolean isCancel = url.contains("paypal_cancel.php");
                        if(dlgProgress == null){
                            dlgProgress = new ProgressDialog(PaymentActivity.this);
                        }
                        dlgProgress.setTitle(isCancel ? R.string.TXT_PAYPAL_CANCELLING : R.string.TXT_PAYPAL_SUBMITTING);
                        dlgProgress.setMessage(RegionHelper.getString(R.string.TXT_GETTING_HISTORY_MSG));
                        dlgProgress.setCancelable(false);
                        dlgProgress.show();

                        String paraUrl = Preference.urlByWebPayInsertingStaff(url, _paymentMethod == PAYMENTMETHOD.SEPA ? mSempPayParam : null);
                        if(_paymentMethod == PAYMENTMETHOD.SEPA) {
                            TrackerHelper.sendEvent(PurpleRainApp.getLastInstance(), "SEPA_PAY_URL", "url_without_fp_param", url, 1l);
                            TrackerHelper.sendEvent(PurpleRainApp.getLastInstance(), "SEPA_PAY_URL", "url_with_fp_param", paraUrl, 1l);
                        }

                        ProductCheckoutManager.getCheckoutFactory(checkout).payByPaypal(PaymentActivity.this, paraUrl);
                    }catch (Exception e){
                        PhotobookLogger.error(e.toString());
                    }
                }

                @Override
                public void onPageStarted(WebView view, String url,
                                          Bitmap favicon) {
                    // Any new navigation drops a body read that is still pending from the previous
                    // page.
                    mPaymentResponseRequested.set(false);
                    try {
                        TrackerHelper.sendEvent(PurpleRainApp.getLastInstance(),"payment_webview","onPageStarted_" + (_paymentMethod != null ? _paymentMethod.name() : "null"), url,1l);
                        // Only server URLs are handled: 3-D Secure just marks the page for
                        // reading; PAYPAL, SOFORT and SEPA set the read flag on a fresh load or
                        // reset both flags after an intercepted submit; every other method submits
                        // the URL here unless shouldOverrideUrlLoading already did.
                        if(isOurServer(url)) {
                            if(_paymentMethod == PAYMENTMETHOD.ThreeDSecure){
                                need3DHtmlResponse = true;
                            }else if( _paymentMethod == PAYMENTMETHOD.PAYPAL || _paymentMethod == PAYMENTMETHOD.SOFORT || _paymentMethod == PAYMENTMETHOD.SEPA ) {
                                if(!hasCalledSubmit) {
                                    need3DHtmlResponse = true;
                                }else{
                                    hasCalledSubmit = false;
                                    need3DHtmlResponse = false;
                                }
                            }else if(!hasCalledSubmit) {
                                String paraUrl = url;
                                if(_paymentMethod == PAYMENTMETHOD.KLARNA){
                                    // For KLARNA the first "klarna" in the URL is replaced by
                                    // "payment", so a path segment klarna_return becomes
                                    // payment_return before submission.
                                    paraUrl = url.replaceFirst("klarna", "payment");
                                }
                                doPaymentSubmit( paraUrl);
                            }else{
                                hasCalledSubmit = false;
                            }
                            // The loading text is shown for server pages except in the SOFORT and
                            // SEPA flows.
                            if( _paymentMethod != PAYMENTMETHOD.SOFORT && _paymentMethod != PAYMENTMETHOD.SEPA)
                                loading_message.setVisibility(View.VISIBLE);
                        }
                    } catch (Exception e) {
                        PhotobookLogger.sendExceptionToGA(e);
                    }
                }
                @Override
                public void onPageFinished(WebView view, String url) {
                    try {
                        TrackerHelper.sendEvent(PurpleRainApp.getLastInstance(),"payment_webview","onPageFinished_" + (_paymentMethod != null ? _paymentMethod.name() : "null"), url,1l);
                        // Once a page outside the app's server has loaded, the progress dialog is
                        // dismissed and the reference dropped, so the next operation creates a
                        // fresh dialog.
                        if(!isOurServer(url)) {
                            if( dlgProgress != null && dlgProgress.isShowing()) {
                                dlgProgress.dismiss();
                                dlgProgress = null;
                            }
                        }else {
                            if(_paymentMethod == PAYMENTMETHOD.ThreeDSecure && need3DHtmlResponse) {
                                AppLogger.info("cart", "Read Response");
                                // The flag is raised before the script is injected so the bridge
                                // call, which may arrive on another thread right away, finds it
                                // set.
                                mPaymentResponseRequested.set(true);
                                view.loadUrl("javascript:window.handler.show(document.body.innerHTML);");
                            }
                        }
                    } catch (Exception e) {
                        PhotobookLogger.sendExceptionToGA(e);
                    }

                    // Reset after every finished page so a later onPageStarted for a new
                    // navigation is not treated as already submitted.
                    hasCalledSubmit = false;
                    super.onPageFinished(view, url);
                }
                @Override
                public void onReceivedError(WebView view, int errorCode,
                                            String description, String failingUrl) {
                    // A load error during 3-D Secure cancels the server-side attempt in the same
                    // way as an SSL error.
                    if(_paymentMethod == PAYMENTMETHOD.ThreeDSecure) {
                        cancel3DSecurePayment();
                    }
                    super.onReceivedError(view, errorCode, description,failingUrl);
                }

                // Returning true cancels the WebView load, which is how non-3-D-Secure server URLs
                // are taken over by doPaymentSubmit; returning super's result lets the WebView
                // load the URL itself. Example: with CREDIT_CARD selected, a redirect to the app's
                // server sets hasCalledSubmit, submits natively and is never shown in the WebView.
                @Override
                public boolean shouldOverrideUrlLoading(WebView view, String url) {
                    AppLogger.info("FPCart", url);

                    TrackerHelper.sendEvent(PurpleRainApp.getLastInstance(),"payment_webview","shouldOverrideUrlLoading_" + (_paymentMethod != null ? _paymentMethod.name() : "null"), url,1l);

                    boolean isOurServer = isOurServer(url);
                    if (isOurServer) {
                        // 3-D Secure pages on the server must really load, because their body is
                        // the JSON result that onPageFinished reads back.
                        if (_paymentMethod == PAYMENTMETHOD.ThreeDSecure) {
                            need3DHtmlResponse = true;
                            AppLogger.info("cart", "shouldOverrideUrlLoading 3D");
                            return super.shouldOverrideUrlLoading(view, url);
                        } else {
                            hasCalledSubmit = true;
                            String paraUrl = url;
                            if(_paymentMethod == PAYMENTMETHOD.KLARNA){
                                paraUrl = url.replaceFirst("klarna", "payment");
                            }
                            doPaymentSubmit(paraUrl);
                            return true;
                        }
                    }
                    AppLogger.info("test:",String.valueOf(isOurServer));
                    if (isOurServer(url)) {
                        return  true;
                    }
                    return super.shouldOverrideUrlLoading(view, url);
                }
            });
            // Replaces the page's JavaScript confirm() with a native dialog titled with the page
            // URL; OK confirms and Cancel cancels the pending JsResult, and returning true tells
            // the WebView the dialog is handled here.
            webView.setWebChromeClient(new WebChromeClient() {

                @Override
                public boolean onJsConfirm(WebView view, String url,
                                           String message, final JsResult result) {

                    AlertDialog.Builder builder = new AlertDialog.Builder(
                            PaymentActivity.this);
                    builder.setTitle(url);
                    builder.setMessage(message);
                    builder.setPositiveButton(R.string.TXT_OK, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            result.confirm();
                        }
                    });
                    builder.setNegativeButton(R.string.TXT_CANCEL, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            result.cancel();
                        }
                    });
                    builder.create().show();
                    return true;
                }


                @Override
                public boolean onJsBeforeUnload(WebView view, String url, String message, JsResult result) {

                    // Confirms automatically so a payment page can navigate away without a "leave
                    // page" prompt.
                    if(result != null) {
                        result.confirm();
                    }
                    return true;
                }
            });
            // Focus is requested both now and on every touch so text inputs inside payment pages
            // can raise the keyboard; the touch listener returns false so the WebView still
            // handles the touch itself.
            webView.requestFocusFromTouch();
            webView.requestFocus(View.FOCUS_DOWN);
            webView.setOnTouchListener(new View.OnTouchListener() {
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

            mSofortBtn = (ViewGroup) findViewById(R.id.btnSofort);
            mBtnIDeal = findViewById(R.id.btnIdeals);

            // The iDEAL button is made visible in NL and BE; the button is disabled only while
            // _localPayOperation runs, which returns as soon as the token request is started, and
            // the non-cancelable progress dialog blocks further taps after that.
            if(RegionHelper.isNL() || RegionHelper.isBE()) {
                mBtnIDeal.setVisibility(View.VISIBLE);
                if (mBtnIDeal != null) {
                    mBtnIDeal.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View v) {
                            mBtnIDeal.setEnabled(false);
                            _localPayOperation(PAYMENTMETHOD.IDEAL);
                            mBtnIDeal.setEnabled(true);
                        }
                    });
                }
            }

            mBtnBancontact = findViewById(R.id.btnBancontact);
            // Bancontact is offered only in BE; it starts the same local-payment path with the
            // BANCONTACT method.
            if(RegionHelper.isBE() && mBtnBancontact != null){
                mBtnBancontact.setVisibility(View.VISIBLE);
                mBtnBancontact.setOnClickListener(v -> {
                    v.setEnabled(false);
                    _localPayOperation(PAYMENTMETHOD.BANCONTACT);
                    v.setEnabled(true);
                });
            }

            mSepaBtn = (Button) findViewById(R.id.imagebtn_sepa_payment);
            m_paypalElvBtn = (Button) findViewById(R.id.imagebtn_elv_payment);

            // In DE an order summary block is shown and the alternative methods come from
            // DeveloperPreferences.getPaymentMethods(): if the list contains PAYMENT_ELV only the
            // ELV button appears and SOFORT and SEPA are hidden; otherwise SOFORT and SEPA are
            // shown individually by list membership and ELV is hidden. Every other region hides
            // SOFORT and SEPA.
            if (RegionHelper.isDE()) {
                LinearLayout detail_per_mock = (LinearLayout) findViewById(R.id.payment_per_mock);
                View divider = findViewById(R.id.divider_up_title);
                if (detail_per_mock != null) {
                    detail_per_mock.setVisibility(View.VISIBLE);
                    if (divider != null) {
                        divider.setVisibility(View.VISIBLE);
                    }
                    m_tSubtotal = (TextView) findViewById(R.id.payment_subtotal);
                    m_tPriceShipping = (TextView) findViewById(R.id.payment_shipping_price);
                    m_tGrandTotal = (TextView) findViewById(R.id.payment_grand_total);
                    m_tDiscount = (TextView) findViewById(R.id.payment_discount);
                    m_relativeDiscount = (RelativeLayout) findViewById(R.id.payment_discount_relative);
                }

                TextView tvCredtCardPy = (TextView) findViewById(R.id.btnPayPayPaltv);
                List<String> payLst = DeveloperPreferences.getPaymentMethods();

                if(payLst.contains(PAYMENT_ELV)) {
                    if (m_paypalElvBtn != null) {
                        m_paypalElvBtn.setVisibility(View.VISIBLE);
                        m_paypalElvBtn.setOnClickListener(new View.OnClickListener() {
                            public void onClick(View v) {
                                _payELVoperation();
                            }
                        });
                    }
                    if(mSofortBtn != null)
                        mSofortBtn.setVisibility(View.GONE);
                    if(mSepaBtn != null)
                        mSepaBtn.setVisibility(View.GONE);
                }else {
                    if (payLst.contains(PAYMENT_SOFOR)){
                        // When SOFORT is offered the credit-card label is hidden and the SOFORT
                        // button gets a 4dp right margin to sit beside the other buttons.
                        tvCredtCardPy.setVisibility(View.GONE);
                        LinearLayout.LayoutParams sofortVgParam = (LinearLayout.LayoutParams) mSofortBtn.getLayoutParams();
                        sofortVgParam.rightMargin = DeviceUtils.dipToPixels(PurpleRainApp.getLastInstance(), 4);
                        mSofortBtn.setLayoutParams(sofortVgParam);
                        mSofortBtn.setVisibility(View.VISIBLE);
                        mSofortBtn.setOnClickListener(new View.OnClickListener() {
                            public void onClick(View v) {
                                TrackerHelper.sendEvent(PaymentActivity.this, PaymentActivity.class.getName(), "Sofort", "enter", 1l);
                                _paySofortoperation();
                            }
                        });
                    }else {
                        if(mSofortBtn != null)
                            mSofortBtn.setVisibility(View.GONE);
                    }

                    if(payLst.contains(PAYMENT_SEPA)){
                        mSepaBtn.setVisibility(View.VISIBLE);
                        mSepaBtn.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                AppLogger.debug(TAG,"onClick: ");
                                TrackerHelper.sendEvent(PaymentActivity.this, PaymentActivity.class.getName(), "Sepa", "enter", 1l);
                                _paySepaoperation();
                            }
                        });
                    }else {
                        if(mSepaBtn != null)
                            mSepaBtn.setVisibility(View.GONE);
                    }

                    if(m_paypalElvBtn != null)
                        m_paypalElvBtn.setVisibility(View.GONE);
                }
            } else {
                if( mSepaBtn != null)
                    mSepaBtn.setVisibility(View.GONE);
                if( mSofortBtn != null )
                    mSofortBtn.setVisibility(View.GONE);
            }

            // The content width is applied again in onConfigurationChanged, since it depends on
            // the current screen size.
            DeviceUtils.setContentWidth(findViewById(R.id.container), this);

            // Runs after all views exist, because it writes into the card fields and registers
            // their text watchers.
            this.fillRememberCreditCard();

            // When nothing was prefilled the guard is raised, so typing into empty fields never
            // triggers the saved-card wipe.
            if (TextUtils.isEmpty(m_datePicker.strExpDate)
                    && TextUtils.isEmpty(m_creditcardnumberEdt.getText())
                    && TextUtils.isEmpty(m_cvv.getText())) {
                brememberInfoChanging = true;
            }

        } catch(Exception e) {
            e.printStackTrace();

            TrackerHelper.sendEvent(this, "Payment", "onCreate", WrendaCommonUtils.getExceptionLocationInfo(e), 1l);
        }
    }

    /**
     * Reuses the token cached on the application object when one exists; otherwise fetches one and
     * caches it. Only a response with the result flag set and a non-empty "token" initialises the
     * fragment; a failed request leaves the Google Pay button unset. Either path uses isOnClick
     * false, so a positive readiness answer only reveals the button.
     */
    private void initGooglePayButton() {
        if (!TextUtils.isEmpty(PurpleRainApp.getLastInstance().getBrainTreeToken())) {
            AppLogger.debug(TAG, "initGooglePayButton: token has got on shopping cart screen");
            initBrainTreeFragment(PurpleRainApp.getLastInstance().getBrainTreeToken(), false, null, PAYMENTMETHOD.GOOGLE_PAY);
        } else {
            PhotoBookAPI.getsInstance().getBtToken(new PhotoBookAPI.APICallBack() {
                @Override
                public void onSuccess(JSONObject obj) {
                    AppLogger.debug(TAG, "initGooglePayButton: got token on payment screen ");
                    if (WrendaCommonUtils.optBoolean(obj, HttpHelper.kResponseResult, false)) {
                        if (!TextUtils.isEmpty(obj.optString("token"))) {
                            initBrainTreeFragment(obj.optString("token"), false, null, PAYMENTMETHOD.GOOGLE_PAY);
                            PurpleRainApp.getLastInstance().setBrainTreeToken(obj.optString("token"));
                        }
                    }
                }

                @Override
                public void onFailed(JSONObject jsonResponse) {

                }
            });
        }
    }

    /**
     * Builds a BraintreeFragment for the token and wires its listeners: a created nonce goes to
     * the checkout object's payByBrainTree with payMethod, an error dismisses the passed dialog,
     * and a cancel is only logged. It then asks whether Google Pay is ready and, for local methods
     * started by a click, begins the local payment. dialog may be null (button setup), so every
     * dismissal is null-checked.
     */
    private void initBrainTreeFragment(String token, final boolean isOnClick, final ProgressDialog dialog, PAYMENTMETHOD payMethod) {
        try {
            try {
                // The previous fragment is removed first and executePendingTransactions applies
                // the removal right away, so the old instance is detached before a new one is
                // created.
                if (mBraintreeFragment != null) {
                    FragmentManager fragmentManager = getFragmentManager();
                    fragmentManager.beginTransaction().remove(mBraintreeFragment).commitAllowingStateLoss();
                    fragmentManager.executePendingTransactions();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            mBraintreeFragment = BraintreeFragment.newInstance(this, token);
            mBraintreeFragment.addListener(new PaymentMethodNonceCreatedListener() {
                @Override
                public void onPaymentMethodNonceCreated(PaymentMethodNonce paymentMethodNonce) {
                    ProductCheckoutManager.getCheckoutFactory(checkout).payByBrainTree(PaymentActivity.this, false, originalId, paymentMethodNonce, product, payMethod);
                }
            });

            mBraintreeFragment.addListener(new BraintreeErrorListener() {
                @Override
                public void onError(Exception exception) {
                    AppLogger.debug("payment log", "onError: ");
                    try {
                        if (dialog != null && dialog.isShowing()) {
                            dialog.dismiss();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });

            mBraintreeFragment.addListener(new BraintreeCancelListener() {
                @Override
                public void onCancel(int requestCode) {
                    AppLogger.debug("payment log", "onCancel: ");
                }
            });

            if (mBraintreeFragment != null) {
                // The readiness query runs for every method, but its answer is used only for
                // GOOGLE_PAY: when ready, a click continues to createPaymentDataRequest and a
                // setup call shows the button; when not ready, only a log line is written.
                GooglePayment.isReadyToPay(mBraintreeFragment, new BraintreeResponseListener<Boolean>() {
                    @Override
                    public void onResponse(Boolean response) {
                        if (payMethod == PAYMENTMETHOD.GOOGLE_PAY) {
                            try {
                                if (dialog != null && dialog.isShowing()) {
                                    dialog.dismiss();
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            if (response ) {
                                if (isOnClick) {
                                    createPaymentDataRequest();
                                } else {
                                    PaymentActivity.this.showGooglePayButton();
                                }
                            } else {
                                AppLogger.debug(TAG, "onComplete: google pay error ");
                            }
                        }
                    }
                });
            }

            // && binds tighter than ||, so this reads (NL and IDEAL) or (BE and BANCONTACT), and
            // then requires a click. Example: a BE order with BANCONTACT from the button gives
            // true; an NL order with BANCONTACT gives false.
            if ((RegionHelper.isNL() && payMethod == PAYMENTMETHOD.IDEAL || RegionHelper.isBE() && payMethod == PAYMENTMETHOD.BANCONTACT) && isOnClick) {
                createIdealPaymentRequest(payMethod);
            }
        } catch( InvalidArgumentException e) {
            e.printStackTrace();
            mBraintreeFragment = null;

            if (dialog != null) {
                try {
                    if (dialog.isShowing()) {
                        dialog.dismiss();
                    }
                } catch (Exception e1) {
                    e1.printStackTrace();
                }
            }
        }
    }

    /**
     * In DE only the Google Pay button is revealed. Elsewhere, while m_paypalBtn is still the
     * original btnPayPayPal view, it is hidden and the field switches to btnPayPayPalWithAndroid,
     * copying the enabled state and click action; the id check makes this swap happen once even if
     * called again. Region-specific margins follow, then the Google Pay button is shown and given
     * its click handler.
     */
    private void showGooglePayButton() {
        if( RegionHelper.isDE()){
            mBtnGooglePay.setVisibility(View.VISIBLE);
        }else if(m_paypalBtn.getId() == R.id.btnPayPayPal){
            boolean paypalEnabled = m_paypalBtn.isEnabled();
            m_paypalBtn.setVisibility(View.GONE);
            m_paypalBtn = (ViewGroup)this.findViewById(R.id.btnPayPayPalWithAndroid);
            m_paypalBtn.setEnabled(paypalEnabled);
            m_paypalBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    TrackerHelper.sendEvent(PaymentActivity.this, PaymentActivity.class.getName(), "PayPal", "enter", 1l);
                    _paypayoperation();
                }
            });
            m_paypalBtn.setVisibility(View.VISIBLE);

            if( RegionHelper.isUS() || RegionHelper.isUK()) {
                LinearLayout.LayoutParams paypalBtnParams = (LinearLayout.LayoutParams) m_paypalBtn.getLayoutParams();
                paypalBtnParams.rightMargin = DeviceUtils.dipToPixels(PurpleRainApp.getLastInstance(), 4);
                m_paypalBtn.setLayoutParams(paypalBtnParams);
            }else if( RegionHelper.isNL() ){
               // In NL the margins are applied to the iDEAL button instead, 8dp on both sides,
               // although the local variable is named for the PayPal button.
               ViewGroup.MarginLayoutParams paypalBtnParams = (ViewGroup.MarginLayoutParams)mBtnIDeal.getLayoutParams();
               paypalBtnParams.leftMargin = DeviceUtils.dipToPixels(PurpleRainApp.getLastInstance(), 8);
               paypalBtnParams.rightMargin = DeviceUtils.dipToPixels(PurpleRainApp.getLastInstance(), 8);
               mBtnIDeal.setLayoutParams(paypalBtnParams);
            }
            mBtnGooglePay.setVisibility(View.VISIBLE);
        }

        AppLogger.debug(TAG, "google pay ok");
        mBtnGooglePay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The method is set before any network work so the WebView client and result
                // handlers see GOOGLE_PAY.
                _paymentMethod = PAYMENTMETHOD.GOOGLE_PAY;
                final ProgressDialog dialog = new ProgressDialog(PaymentActivity.this);
                dialog.setTitle(R.string.TXT_PAYPAL_SUBMITTING);
                dialog.setMessage(RegionHelper.getString(R.string.TXT_GETTING_HISTORY_MSG));
                dialog.setCancelable(false);
                dialog.show();
                // Each click fetches a fresh token instead of using the cached one; the dialog
                // passed to initBrainTreeFragment is dismissed there on error or after the
                // readiness answer.
                PhotoBookAPI.getsInstance().getBtToken(new PhotoBookAPI.APICallBack() {
                    @Override
                    public void onSuccess(JSONObject jsonResponse) {
                        String token = jsonResponse.optString("token");
                        if (!TextUtils.isEmpty(token) && jsonResponse.optBoolean(HttpHelper.kResponseResult)) {
                            initBrainTreeFragment(token, true, dialog, PAYMENTMETHOD.GOOGLE_PAY);
                            PurpleRainApp.getLastInstance().setBrainTreeToken(token);
                        } else {
                            dialog.dismiss();
                        }
                    }

                    @Override
                    public void onFailed(JSONObject jsonResponse) {
                        dialog.dismiss();
                        if(jsonResponse != null)
                            showErrorDlg(jsonResponse);
                    }
                });
            }
        });
    }

    /**
     * Builds the Google Pay request from the order total and region currency, with a final price
     * status, and hands it to GooglePayment on the current fragment. The total is a float turned
     * into a string by concatenation, so 12.5f becomes "12.5". It is called only from the
     * readiness callback of that fragment, so mBraintreeFragment is set.
     */
    private void createPaymentDataRequest() {
        float price = _orderinfo.total;
        final GooglePaymentRequest request = new GooglePaymentRequest()
                .transactionInfo(TransactionInfo.newBuilder()
                        .setTotalPrice(""+price)
                        .setTotalPriceStatus(WalletConstants.TOTAL_PRICE_STATUS_FINAL)
                        .setCurrencyCode(RegionHelper.getCurrencyCode())
                        .build());

        GooglePayment.requestPayment(mBraintreeFragment, request);
    }

    /**
     * Builds a local payment request for iDEAL (country NL, type "ideal") or Bancontact (country
     * BE, type "bancontact") with the order total as a concatenated string and no shipping
     * address. On a response the request is stored in mIdealPaymentRequest and the checkout
     * object's prePayByBrainTree receives its payment id; approval follows later in
     * processIDEALPreCheckSucceedResult.
     */
    private void createIdealPaymentRequest(final PAYMENTMETHOD payMethod) {

        PostalAddress address = new PostalAddress();
        LocalPaymentRequest request = null;
        if (payMethod == PAYMENTMETHOD.IDEAL) {
            address.countryCodeAlpha2("NL");
            request = new LocalPaymentRequest()
                    .paymentType("ideal")
                    .currencyCode(RegionHelper.getCurrencyCode())
                    .amount(_orderinfo.total + "")
                    .shippingAddressRequired(false)
                    .address(address);
        } else if (payMethod == PAYMENTMETHOD.BANCONTACT) {
            address.countryCodeAlpha2("BE");
            request = new LocalPaymentRequest()
                    .paymentType("bancontact")
                    .currencyCode(RegionHelper.getCurrencyCode())
                    .amount(_orderinfo.total + "")
                    .shippingAddressRequired(false)
                    .address(address);
        }
        AppLogger.debug("payment log", "createIdealPaymentRequest: request = " + request);

        LocalPayment.startPayment(mBraintreeFragment, request, new BraintreeResponseListener<LocalPaymentRequest>() {
            @Override
            public void onResponse(LocalPaymentRequest paymentRequest) {
                AppLogger.debug("payment log", "start payment response");
                mIdealPaymentRequest = paymentRequest;
                ProductCheckoutManager.getCheckoutFactory(checkout).prePayByBrainTree(PaymentActivity.this, product, paymentRequest.getPaymentId(), payMethod);
            }
        });
    }

    /**
     * Substring test for URLs on the app's own server: the SEPA method compares against
     * Preference.sepaServerName(), every other value of _paymentMethod, null included, against
     * Preference.serverName(). Because contains() is used, a URL counts as ours wherever the name
     * appears in it.
     */
    private boolean isOurServer(String url) {
        return (_paymentMethod == PAYMENTMETHOD.SEPA && url.contains(Preference.sepaServerName())) ||
                (_paymentMethod != PAYMENTMETHOD.SEPA && url.contains(Preference.serverName()));
    }

    /**
     * Sets the remember switch and, when a card is remembered and
     * ShoppingCartActivity.isFillCardInfo() allows it, shows the stored card as a mask. It also
     * registers the text watchers that wipe the saved card on the user's first edit.
     */
    private void fillRememberCreditCard() {
        // remember switch
        if (m_rememberChk != null) {
            // setChecked runs before the listener is attached, so restoring the initial state does
            // not write back to CartManager.
            m_rememberChk.setChecked(CartManager.getInstance().rememberSwitch);
            m_rememberChk.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    CartManager.getInstance().rememberSwitch = isChecked;
                }
            });
        }

        if (CartManager.getInstance().rememberSwitch && ShoppingCartActivity.isFillCardInfo()) {
            this.m_ccnumber = Account.getCCNumber();
            if (!TextUtils.isEmpty(this.m_ccnumber)) {
                String ccMask;
                if (this.m_ccnumber.length() >= 4) {
                    // Shows twelve bullets followed by the last four characters; a stored number
                    // ending 9876 appears as twelve bullets and "9876". Numbers shorter than four
                    // characters are shown whole after the bullets.
                    ccMask = String.format("••••••••••••%S", this.m_ccnumber.substring(this.m_ccnumber.length() - 4, this.m_ccnumber.length()));
                } else {
                    ccMask = String.format("••••••••••••%S", this.m_ccnumber);
                }

                // Raises the guard around the masked setText calls and, when it was false before,
                // lowers it again afterwards, so the user's first real edit can still wipe the
                // saved card.
                boolean bresend = false;
                if (brememberInfoChanging == false) {
                    brememberInfoChanging = true;
                    bresend = true;
                }

                m_creditcardnumberEdt.setText(ccMask);
                m_cvv.setText( "••••" );

                if (bresend) {
                    brememberInfoChanging = false;
                }
                if (m_datePicker != null) {
                    Calendar calendar = Calendar.getInstance();

                    // Calendar.MONTH is zero-based, hence +1; this stores the current month and
                    // year, not the card's stored expiry, while the picker shows only bullets.
                    this.m_ccdate = String.format("%s/%s", String.valueOf(calendar.get(Calendar.MONTH) + 1), String.valueOf(calendar.get(Calendar.YEAR)));

                    m_datePicker.setSpinnerDate("••/••••");
                    m_datePicker.invalidate();
                }
            }

            // In the saved-card case the CVV gets this watcher and also the one registered below,
            // so one edit calls clearSavedCardInfo twice; the second call returns at once because
            // the first has already raised the guard.
            m_cvv.addTextChangedListener (new TextWatcher() {
                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {

                }

                @Override
                public void beforeTextChanged(CharSequence s, int start,
                                              int count, int after) {
                }

                @Override
                public void afterTextChanged(Editable s) {
                    clearSavedCardInfo(this, null);
                }
            });

        } else {
            // Without a remembered card the picker and stored expiry start empty.
            m_datePicker.clearDataPicker();
            m_ccdate="";
        }

        m_cvv.addTextChangedListener (new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void beforeTextChanged(CharSequence s, int start,
                                          int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                clearSavedCardInfo(this, null);
            }
        });

        // Any change to the number withdraws the permission to prefill the saved card, restores
        // the normal text colour after a failed Luhn check and, when remembering is on, lets
        // clearSavedCardInfo keep just the character typed over the mask.
        m_creditcardnumberEdt.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                ShoppingCartActivity.setFillCardInfo(false);
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                if (m_creditcardnumberEdt != null) {
                    m_creditcardnumberEdt.setTextColor(mCCNormalTextColor);
                }

                if (CartManager.getInstance().rememberSwitch) {
                    clearSavedCardInfo(this, s);
                }
            }
        });
    }

    /**
     * Starts iDEAL or Bancontact: sets the method, shows a non-cancelable dialog titled for that
     * method, fetches a Braintree token and, on success, creates the fragment with isOnClick true,
     * which leads on to createIdealPaymentRequest. An empty token or missing result flag dismisses
     * the dialog; a failed request also shows the server's error when one is returned.
     */
    private void _localPayOperation(final PAYMENTMETHOD method) {
        _paymentMethod = method;

        // progress dialog
        if (dlgProgress==null) {
            dlgProgress = new ProgressDialog(this);
        }
        if (method == PAYMENTMETHOD.IDEAL) {
            dlgProgress.setTitle(R.string.TXT_IDEAL_CONNECTING);
        } else if (method == PAYMENTMETHOD.BANCONTACT) {
            dlgProgress.setTitle(R.string.TXT_BANCONTACT_CONNECTING);
        }
        dlgProgress.setMessage(RegionHelper.getString(R.string.TXT_GETTING_HISTORY_MSG));
        dlgProgress.setCancelable(false);
        dlgProgress.show();
        PhotoBookAPI.getsInstance().getBtToken(new PhotoBookAPI.APICallBack() {
            @Override
            public void onSuccess(JSONObject jsonResponse) {
                AppLogger.debug("payment log", "get token success " + jsonResponse);
                String token = jsonResponse.optString("token");
                if (!TextUtils.isEmpty(token) && jsonResponse.optBoolean(HttpHelper.kResponseResult)) {
                    initBrainTreeFragment(token, true, dlgProgress, method);
                    PurpleRainApp.getLastInstance().setBrainTreeToken(token);
                } else {
                    dlgProgress.dismiss();
                }
            }

            @Override
            public void onFailed(JSONObject jsonResponse) {
                AppLogger.debug("payment log", "get token failed " + jsonResponse);
                dlgProgress.dismiss();
                if(jsonResponse != null)
                    showErrorDlg(jsonResponse);
            }
        });


    }

    /**
     * Starts the PAYPAL redirect flow: clears the test-card flag, sets the method and asks the
     * checkout object for a payment with type "paypal" and empty card fields. The page it leads to
     * is loaded in the WebView by palpaySucceededResultProcess.
     */
    private void _paypayoperation() {
        if(dlgProgress == null) dlgProgress = new ProgressDialog(this);
        dlgProgress.setTitle(R.string.TXT_PAYPAL_CONNECTING);
        dlgProgress.setMessage(RegionHelper.getString(R.string.TXT_GETTING_HISTORY_MSG));
        dlgProgress.setCancelable(false);
        dlgProgress.show();

        _isTestCard = false;
        _paymentMethod = PAYMENTMETHOD.PAYPAL;
        ProductCheckoutManager.getCheckoutFactory(checkout).payByCreditCard(this,"paypal", "", "", "", false, false, originalId, payAgain, product);
    }

    private void _paySofortoperation() {
        if(dlgProgress == null) dlgProgress = new ProgressDialog(this);
        dlgProgress.setTitle(R.string.TXT_SOFT_CONNECTING);
        dlgProgress.setMessage(RegionHelper.getString(R.string.TXT_GETTING_HISTORY_MSG));
        dlgProgress.setCancelable(false);
        dlgProgress.show();

        _isTestCard = false;
        _paymentMethod = PAYMENTMETHOD.SOFORT;
        // SOFORT and SEPA take the pay-again flag from UpsellManager2 rather than the payAgain
        // value read from the intent.
        ProductCheckoutManager.getCheckoutFactory(checkout).payByCreditCard(this, "sofort", "", "", "", false, false, originalId, UpsellManager2.getInstance().isPayAgain(), product);
    }

    private void _paySepaoperation() {
        // Cleared before the request so doPaymentSubmit cannot merge parameters left from an
        // earlier SEPA attempt; the new ones arrive in palpaySucceededResultProcess.
        mSempPayParam = null;
        if(dlgProgress == null) dlgProgress = new ProgressDialog(this);
        dlgProgress.setTitle(R.string.TXT_SEPA_CONNECTING);
        dlgProgress.setMessage(RegionHelper.getString(R.string.TXT_GETTING_HISTORY_MSG));
        dlgProgress.setCancelable(false);
        dlgProgress.show();

        _isTestCard = false;
        _paymentMethod = PAYMENTMETHOD.SEPA;
        ProductCheckoutManager.getCheckoutFactory(checkout).payByCreditCard(this, "sepa", "", "", "", false, false, originalId,UpsellManager2.getInstance().isPayAgain(), product);
    }

    private void _klarnaoperation() {
        if(dlgProgress == null) dlgProgress = new ProgressDialog(this);
        dlgProgress.setTitle(R.string.TXT_KLARNA_CONNECTING);
        dlgProgress.setMessage(RegionHelper.getString(R.string.TXT_GETTING_HISTORY_MSG));
        dlgProgress.setCancelable(false);
        dlgProgress.show();

        _isTestCard = false;
        _paymentMethod = PAYMENTMETHOD.KLARNA;
        ProductCheckoutManager.getCheckoutFactory(checkout).payByCreditCard(this, "klarna", "", "", "", false, false, originalId, payAgain, product);
    }

    private void _clickandbuyoperation(){
        if(dlgProgress == null) dlgProgress = new ProgressDialog(this);
        dlgProgress.setTitle(R.string.TXT_CLICKANDBUY_CONNECTING);
        dlgProgress.setMessage(RegionHelper.getString(R.string.TXT_GETTING_HISTORY_MSG));
        dlgProgress.setCancelable(false);
        dlgProgress.show();

        _isTestCard = false;
        _paymentMethod = PAYMENTMETHOD.CAB;
        ProductCheckoutManager.getCheckoutFactory(checkout).payByCreditCard(this, "CLB ", "", "", "", false, false, originalId, payAgain, product);
    }

    /**
     * Used from onResume when the order total is below 0.001: submits a "cc" payment with empty
     * card fields and the zero-balance argument set to true, then disables the card button so the
     * form cannot submit a second payment.
     */
    private void zeroBlanceOperation() {
        try {
            if(dlgProgress == null) dlgProgress = new ProgressDialog(this);
            dlgProgress.setTitle(R.string.TXT_PAYPAL_SUBMITTING);
            dlgProgress.setMessage(RegionHelper.getString(R.string.TXT_GETTING_HISTORY_MSG));
            dlgProgress.setCancelable(false);
            dlgProgress.show();

            ProductCheckoutManager.getCheckoutFactory(checkout).payByCreditCard(this, "cc", "", "", "", false, true, originalId, payAgain, product);

            if(m_creditcardBtn != null)
            {
                m_creditcardBtn.setEnabled(false);
            }
        }catch(Exception e){
            PhotobookLogger.sendExceptionToGA(e);
        }
    }

    /**
     * Validates the form, then sends a card payment. The number comes from the field when it holds
     * no bullet; otherwise the stored number is used and only its mask is sent, or null when
     * nothing is stored. Expiry and CVV are replaced only by real, unmasked input, so a remembered
     * card keeps m_ccdate and the last m_strcvv. The card button is disabled after sending, and
     * _paymentMethod is set last.
     */
    public void creditcardpaymentoperation() {
        try {
            //Clear Klarna Cache Data
            this._clearKlarnaFlags();

            if( !checkCreditCardInfo() ) {
                return;
            }
            if(dlgProgress == null) dlgProgress = new ProgressDialog(this);
            dlgProgress.setTitle(R.string.TXT_PAYPAL_SUBMITTING);
            dlgProgress.setMessage(RegionHelper.getString(R.string.TXT_GETTING_HISTORY_MSG));
            dlgProgress.setCancelable(false);
            dlgProgress.show();

            // the raw number stays in m_ccnumber, a saved card is sent masked
            String ccNumberParam;
            String tmpC = m_creditcardnumberEdt.getText().toString();
            if (tmpC != null && !tmpC.contains("•")) {
                this.m_ccnumber = tmpC;
                ccNumberParam = this.m_ccnumber;
            } else {
                this.m_ccnumber = Account.getCCNumber();
                if (this.m_ccnumber.isEmpty())
                    ccNumberParam = null;
                else if (this.m_ccnumber.length() >= 4) {
                    ccNumberParam = String.format("••••••••••••%S", this.m_ccnumber.substring(this.m_ccnumber.length() - 4, this.m_ccnumber.length()));
                } else {
                    ccNumberParam = String.format("••••••••••••%S", this.m_ccnumber);
                }
            }

            // "test" in any case or "11223344" marks the order as a test card for the base class.
            _isTestCard = m_ccnumber.compareToIgnoreCase("TEST") == 0 || m_ccnumber.equals("11223344");

            tmpC = m_datePicker.strExpDate;
            if (tmpC != null && !tmpC.contains("•")) {
                this.m_ccdate = tmpC;
            }

            tmpC = m_cvv.getEditableText().toString();
            if (tmpC != null && !tmpC.contains("•") && tmpC.length() > 0) {
                this.m_strcvv = tmpC;
            }

            ProductCheckoutManager.getCheckoutFactory(checkout).payByCreditCard(this, "cc", ccNumberParam, this.m_ccdate,this.m_strcvv, this.isRememberPayInformation(), this.getZeroBalanceMode(), originalId, payAgain, product);

            if(m_creditcardBtn != null) {
                m_creditcardBtn.setEnabled(false);
            }

            _paymentMethod = PAYMENTMETHOD.CREDIT_CARD;
        } catch(Exception e){
            PhotobookLogger.sendExceptionToGA(e);
        }
    }

    public String getExpDate() {
        return m_datePicker.strExpDate;
    }

    @Override
    public void forceUpdatePrice(boolean updatePayPalButtons) {
        this.hold(true);
    }

    /**
     * Validation in order, stopping at the first failure: a total of exactly 0 passes everything;
     * an empty number shows a toast; an optional Luhn check; a missing expiry; a missing CVV in
     * the listed regions; and, when remembering, an expired card. Every failure shows a message
     * and returns false.
     */
    private boolean checkCreditCardInfo() {
        String strCCNumber = m_creditcardnumberEdt.getText().toString();
        if (_orderinfo.total==0) {
            return true;
        }
        if (TextUtils.isEmpty(strCCNumber)) {
            ToastHelper.makeText(this, RegionHelper.getString(R.string.DLG_TEXT_CREDIT_CARD_INVALID), Toast.LENGTH_SHORT).show();
            return false;
        }

        // The Luhn check runs only when enabled in DeveloperPreferences and skips masked numbers
        // and the test values. The else branch below also runs when the check was skipped, so
        // tracking then records a success.
        if (DeveloperPreferences.enableCreditCardLuhnCheck()
                && strCCNumber != null
                && !strCCNumber.contains("•")
                && !strCCNumber.equalsIgnoreCase("TEST")
                && !strCCNumber.equalsIgnoreCase("11223344")
                && !strCCNumber.equalsIgnoreCase("44332211")
                && !DeviceUtils.isValidLuhnCreditCard(strCCNumber)) {
            TrackerHelper.sendEvent(PurpleRainApp.getLastInstance(), "Credit Card Luhn Validation", "Failed", "Validation", 1l);

            // The failure event carries a length bucket: 2 for numbers of at least nine
            // characters, otherwise 1; "12345" gives 1.
            PhotoBookAPI.getsInstance().trackCreditCard(PBCart.getInstance().getGuid(), 0 ,(strCCNumber.length() >= 9 ? 2 : 1 ), new PhotoBookAPI.APICallBack() {
                @Override
                public void onSuccess(JSONObject jsonResponse) {
                    AppLogger.debug("trackCreditCard", "onSuccess: " + (jsonResponse == null ? "" : jsonResponse.toString()));
                }

                @Override
                public void onFailed(JSONObject jsonResponse) {
                    AppLogger.debug("trackCreditCard", "onFailed: " + (jsonResponse == null ? "": jsonResponse.toString()));
                }
            });
            m_creditcardnumberEdt.setTextColor(getResources().getColor(R.color.clrRed));
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setPositiveButton(R.string.TXT_OK, null);
            builder.setTitle(R.string.INVALID_CREDIT_CARD_TITLE);
            builder.setMessage(R.string.INVALID_CREDIT_CARD_MESSAGE);
            builder
                    .create()
                    .show();
            return false;
        } else {
            TrackerHelper.sendEvent(PurpleRainApp.getLastInstance(), "Credit Card Luhn Validation", "Success", "Validation", 1l);
            PhotoBookAPI.getsInstance().trackCreditCard(PBCart.getInstance().getGuid(), 1 ,0 , new PhotoBookAPI.APICallBack() {
                @Override
                public void onSuccess(JSONObject jsonResponse) {
                    AppLogger.debug("trackCreditCard", "onSuccess: " + (jsonResponse == null ? "" : jsonResponse.toString()));
                }

                @Override
                public void onFailed(JSONObject jsonResponse) {
                    AppLogger.debug("trackCreditCard", "onFailed: " + (jsonResponse == null ? "" : jsonResponse.toString()));
                }
            });
        }

        // The placeholder text counts as missing, since checkCreditCardInfo itself writes it into
        // the picker after an expired card.
        if (m_datePicker.strExpDate == null || m_datePicker.strExpDate.length()==0 ||
                m_datePicker.strExpDate.equalsIgnoreCase(RegionHelper.getString(R.string.TXT_EXPIRATION_DATE) ) ) {
            ToastHelper.makeText(this, RegionHelper.getString(R.string.DLG_TEXT_EXPIRATION_DATE_INVALID), Toast.LENGTH_SHORT).show();
            return false;
        }

        // CVV is required in these regions
        if (RegionHelper.isUK() || RegionHelper.isIE() || RegionHelper.isFR() || RegionHelper.isIT() || RegionHelper.isES() || RegionHelper.isNL() || RegionHelper.isBE()) {
            String strCVV = m_cvv.getEditableText().toString();
            if( strCVV == null || strCVV.length() == 0 ){
                ToastHelper.makeText(this, RegionHelper.getString(R.string.DLG_TEXT_CVV_INVALID), Toast.LENGTH_SHORT).show();
                return false;
            }
        }
        // The expiry is split at the first slash: "4/Y" gives month 4 and year Y. With current
        // month 5 of the same year Y the card is expired, so the number is cleared and the picker
        // reset. A remembered card whose picker shows bullets keeps the current month set in
        // fillRememberCreditCard and so passes; a parse error is reported and the check passes.
        if( m_rememberChk.isChecked() ){
            try{
                String szCurrentValue = m_datePicker.strExpDate;
                if ( szCurrentValue != null &&  szCurrentValue.contains("•") == false )
                    this.m_ccdate = szCurrentValue;
                Calendar calendar = Calendar.getInstance();
                int nYear = calendar.get(Calendar.YEAR);
                int nMonth = calendar.get(Calendar.MONTH) + 1;

                int nrecYear;
                int nStartIndex = this.m_ccdate.indexOf("/");
                nrecYear = Integer.valueOf(this.m_ccdate.substring(nStartIndex + 1, this.m_ccdate.length()));

                int nrecMonth;
                nrecMonth = Integer.valueOf(this.m_ccdate.substring(0, nStartIndex));

                if ((nrecYear < nYear) ||
                        (nrecYear == nYear && nrecMonth < nMonth)) {

                    ToastHelper.makeText(this, RegionHelper.getString(R.string.TXT_CREDIT_CARD_EXPIRED), Toast.LENGTH_SHORT).show();
                    m_creditcardnumberEdt.setText("");
                    if (m_datePicker != null) {

                        m_datePicker.setSpinnerDate(RegionHelper.getString(R.string.TXT_EXPIRATION_DATE));
                    }
                    return false;
                }
            }catch (Exception e){
                PhotobookLogger.sendExceptionToGA(e);
            }
        }

        return true;
    }

    /**
     * The submit item's id is its string resource id, which onOptionsItemSelected matches. It is
     * visible for every method not listed here; for the listed web-based methods it appears only
     * after a Klarna success. invalidateOptionsMenu calls elsewhere rebuild the menu so this test
     * sees the current method.
     */
    @Override
    @SuppressLint("NewApi")
    public boolean onCreateOptionsMenu(Menu menu) {
        // Add menu items
        this.m_actionbarContinueItem = menu.add(Menu.NONE, R.string.TXT_SUBMIT, Menu.NONE, R.string.TXT_SUBMIT);
        this.m_actionbarContinueItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

        if (this._paymentMethod != PAYMENTMETHOD.PAYPAL && this._paymentMethod != PAYMENTMETHOD.CAB && this._paymentMethod != PAYMENTMETHOD.ThreeDSecure && this._paymentMethod != PAYMENTMETHOD.KLARNA && this._paymentMethod != PAYMENTMETHOD.SOFORT && this._paymentMethod != PAYMENTMETHOD.SEPA) {
            this.m_actionbarContinueItem.setVisible(true);
        } else {
            if(this._isKlarnaSucceeded)
                this.m_actionbarContinueItem.setVisible(true);
            else
                this.m_actionbarContinueItem.setVisible(false);
        }

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // While a SEPA or SOFORT page is showing, key-up events are consumed; since the default
        // key-up handling of the back key calls onBackPressed, this keeps the user on the payment
        // page.
        if( this._isPaypalPage && (this._paymentMethod == PAYMENTMETHOD.SEPA || this._paymentMethod == PAYMENTMETHOD.SOFORT) ) {
            WebView webView = (WebView) this.findViewById(R.id.web);
            if (webView.getVisibility() == View.VISIBLE)
                return true;
        }
        return super.onKeyUp(keyCode, event);
    }

    @Override
    @SuppressLint("NewApi")
    public void onBackPressed() {
        // After a Klarna success, back does nothing, leaving only the submit item to confirm the
        // order.
        if (this._isKlarnaSucceeded) {
            return;
        }

        if (this._paymentMethod == PAYMENTMETHOD.ThreeDSecure) {
            cancel3DSecurePayment();
        }
        // Unreachable once the Klarna check above has returned.
        if( this._paymentMethod == PAYMENTMETHOD.KLARNA && this._isKlarnaSucceeded){
            this.startOrderConfirmActivity(this._KlarnaResult, "cc");
            _clearKlarnaFlags();
        }
        // Leaving a web payment page restores the form: title and menu are reset, the card button
        // is re-enabled when online, the WebView is hidden and cleared, and the method falls back
        // to CREDIT_CARD so the menu and WebView routing behave as on the card form.
        if ( this._isPaypalPage) {
            this._isPaypalPage = false;
            this.setTitle(R.string.title_activity_payment);
            invalidateOptionsMenu();

            if (DeviceUtils.isNetworkAvailable(PurpleRainApp.getLastInstance())) {
                if (m_creditcardBtn != null) {
                    m_creditcardBtn.setEnabled(true);
                }
            }

            WebView webView = (WebView) findViewById(R.id.web);
            webView.setVisibility(View.INVISIBLE);

            loading_message.setVisibility(View.INVISIBLE);

            webView.clearView();

            _paymentMethod = PAYMENTMETHOD.CREDIT_CARD;

        } else {
            // Only when no web page is open does back leave the screen.
            super.onBackPressed();
        }
    }

    /**
     * The submit item is disabled only for the duration of the synchronous call; after a Klarna
     * success it confirms the order with type "cc" and clears the Klarna flags, otherwise it runs
     * the card payment. Home acts as back unless Klarna has succeeded, and other items go to
     * NavigationUtils. Every item is reported as handled.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        if (item.getItemId() == R.string.TXT_SUBMIT ) {
            // Handle the continue button action to submit order

            item.setEnabled(false);
            if(this._isKlarnaSucceeded) {
                this.startOrderConfirmActivity(this._KlarnaResult, "cc");
                this._clearKlarnaFlags();
            }else
                this.creditcardpaymentoperation();
            item.setEnabled(true);
        } else if( item.getItemId() == android.R.id.home ){
            if( this._isKlarnaSucceeded == false )
                this.onBackPressed();
        } else {
            NavigationUtils.CommangMenuOperation(this, this, 0, item);
        }
        return true;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        try {
            super.onConfigurationChanged(newConfig);
            // The content width depends on screen size, so it is recomputed after rotation.
            DeviceUtils.setContentWidth(findViewById(R.id.container), this);
        } catch (Exception e) {
            PhotobookLogger.error(e.toString());
        }
    }

    @Override
    protected void onResume(){
        try {
            TrackerHelper.sendTaplyticsView(PaymentActivity.this, "CreateOrder-Payment");
            TrackerHelper.sendView(PaymentActivity.this, "sc_payment");
            if (PAProductManager.getInstance().isFP()) {
                TrackerHelper.sendView(PaymentActivity.this, "and_payment");
                TrackerHelper.sendView(PaymentActivity.this, "com_payment");
            } else {
                TrackerHelper.sendView(PaymentActivity.this, "and_pb_payment");
                TrackerHelper.sendView(PaymentActivity.this, "com_pb_payment");
            }
            // registerBroadcast and then unregister in onPause()
            if (this._connectReceiver != null) {
                // Registration here is undone in onPause, so connectivity updates arrive only
                // while the screen is in the foreground.
                this._connectReceiver.getObservable().addObserver(this);
                this.registerReceiver(this._connectReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
            }
            // update() refreshes the DE summary and enables or disables the inputs by total before
            // the network check below adjusts the buttons.
            this.update();
            getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

            if (!DeviceUtils.isNetworkAvailable(PurpleRainApp.getLastInstance())) {

                if (m_creditcardBtn != null) {
                    m_creditcardBtn.setEnabled(false);
                }

                if (m_paypalBtn != null) {
                    m_paypalBtn.setEnabled(false);
                }

                if (this.m_actionbarContinueItem != null) {
                    m_actionbarContinueItem.setEnabled(false);
                }

                if (RegionHelper.isDE() && m_paypalElvBtn != null) {
                    m_paypalElvBtn.setEnabled(false);
                }

            } else {
                if (m_creditcardBtn != null) {
                    m_creditcardBtn.setEnabled(true);
                }

                if (m_paypalBtn != null) {
                    m_paypalBtn.setEnabled(true);
                }

                if (this.m_actionbarContinueItem != null) {
                    m_actionbarContinueItem.setEnabled(true);
                }

                if (RegionHelper.isDE() && m_paypalElvBtn != null) {
                    m_paypalElvBtn.setEnabled(true);
                }
            }

            // A total below 0.001 is treated as free and submitted immediately; 0.0005 counts as
            // free here.
            if (_orderinfo.total < 0.001f){
                this.zeroBlanceOperation();
            }

            // An empty number field at resume raises the guard so typing into it is never treated
            // as an edit of a saved card.
            if (TextUtils.isEmpty(m_creditcardnumberEdt.getText().toString())) {
                this.brememberInfoChanging = true;
            }
        } catch (Exception e){
            PhotobookLogger.sendExceptionToGA(e);
        }

        // The superclass is resumed after the screen state has been refreshed.
        super.onResume();
    }

    /**
     * Wipes the remembered card once: raises the guard, clears the CVV, and either empties the
     * number or, when called from the number watcher with its text, keeps only the character just
     * typed over the mask. The picker and stored expiry are then cleared. The guard is raised
     * first because clearing the CVV fires the other CVV watcher, which must find it already set.
     */
    private void clearSavedCardInfo(TextWatcher thisWatcher, Editable editable) {
        if (!brememberInfoChanging) {

            brememberInfoChanging = true;
            // Only the calling watcher is detached around setText; any other watcher on the field
            // still fires and is stopped by the guard.
            m_cvv.removeTextChangedListener(thisWatcher);
            m_cvv.setText("");
            m_cvv.addTextChangedListener(thisWatcher);

            if (editable != null) {
                // keep only the character typed over the masked number
                String ccMask;
                if (this.m_ccnumber.length() >= 4) {
                    ccMask = String.format("••••••••••••%S", this.m_ccnumber.substring(this.m_ccnumber.length() - 4, this.m_ccnumber.length()));
                } else {
                    ccMask = String.format("••••••••••••%S", this.m_ccnumber);
                }

                String cardNumber = editable.toString();
                int selected = m_creditcardnumberEdt.getSelectionEnd();

                String newDigit = "";
                // The mask is 16 characters for a stored number of four or more. Example: the user
                // types "5" at the end of the mask, the text becomes 17 characters with the cursor
                // at 17, so character 16, "5", is kept and the field becomes "5" with the cursor
                // after it. A deletion leaves the text shorter than the mask and the field is
                // emptied.
                if (cardNumber.length() >= ccMask.length()){
                    final int start = selected - 1;
                    if (start < 0){
                        newDigit = "";

                        cardNumber = "";
                    } else {
                        newDigit += cardNumber.charAt(start);

                        cardNumber = newDigit;
                    }
                } else {
                    cardNumber = "";
                }

                m_creditcardnumberEdt.removeTextChangedListener(thisWatcher);
                m_creditcardnumberEdt.setText(cardNumber);
                m_creditcardnumberEdt.addTextChangedListener(thisWatcher);
                m_creditcardnumberEdt.setSelection(cardNumber.length());
            } else {

                m_creditcardnumberEdt.removeTextChangedListener(thisWatcher);
                m_creditcardnumberEdt.setText("");
                m_creditcardnumberEdt.addTextChangedListener(thisWatcher);
            }

            m_datePicker.clearDataPicker();
            m_ccdate="";
        }
    }

    /**
     * Undoes the observer and receiver registration from onResume; a failure, such as a receiver
     * that was never registered, is only reported.
     */
    @Override
    protected void onPause(){
        try {
            this._connectReceiver.getObservable().deleteObserver(this);
            this.unregisterReceiver(this._connectReceiver);

        } catch(Exception e){
            PhotobookLogger.sendExceptionToGA(e);
        }

        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // A dialog still showing when the activity is destroyed would leak its window, so it is
        // dismissed here.
        if( dlgProgress != null && dlgProgress.isShowing()){
            dlgProgress.dismiss();
            dlgProgress = null;
        }

        super.onDestroy();
    }

    /**
     * In DE fills the summary rows, showing a price only for amounts of at least 0.01 and the
     * "free" text otherwise (0.005 shows "free"), and a discount row prefixed with "-" when the
     * discount reaches 0.01. In every region a total below 0.001 disables the card inputs,
     * remember row and PayPal button, and any larger total enables them.
     */
    private void update(){
        if ( RegionHelper.isDE() && _orderinfo != null ) {

            if( m_tSubtotal != null ){
                if( Float.compare(_orderinfo.subtotal , 0.01f) >= 0 ) {
                    m_tSubtotal.setText(RegionHelper.getRegionPrice(_orderinfo.subtotal));
                } else {
                    m_tSubtotal.setText(RegionHelper.getString(R.string.TXT_PAYMENT_SUBTOTAL_FREE));
                }

            }

            if( m_tPriceShipping != null ){
                if( Float.compare(_orderinfo.shippingAmount, 0.01f) >= 0 ) {
                    m_tPriceShipping.setText(RegionHelper.getRegionPrice(_orderinfo.shippingAmount));
                }else{
                    m_tPriceShipping.setText(RegionHelper.getString(R.string.TXT_PAYMENT_SUBTOTAL_FREE));
                }
            }

            float fdiscount = CartSummary.getDisocunt(_orderinfo);

            if( Float.compare(fdiscount , 0.01f) >= 0  && m_relativeDiscount != null && m_tDiscount != null ){
                m_relativeDiscount.setVisibility(View.VISIBLE);
                m_tDiscount.setText(String.format(Locale.getDefault(), "-%s",  RegionHelper.getRegionPrice(fdiscount)));
            }else{
                m_relativeDiscount.setVisibility(View.GONE);
            }

            if(m_tGrandTotal != null) {
                m_tGrandTotal.setText(RegionHelper.getRegionPrice(_orderinfo.total));
            }
        }

        if (_orderinfo.total < 0.001f) {
            m_creditcardnumberEdt.setEnabled(false);
            m_datePicker.setEnabled(false);
            m_rememberChk.setEnabled(false);
            mVgRememberPayMethod.setEnabled(false);
            m_paypalBtn.setEnabled(false);

            if (RegionHelper.isDE()) {
                if( m_paypalElvBtn != null )
                    m_paypalElvBtn.setEnabled(false);
            }
        } else {
            m_creditcardnumberEdt.setEnabled(true);
            m_datePicker.setEnabled(true);
            m_rememberChk.setEnabled(true);
            mVgRememberPayMethod.setEnabled(true);
            m_paypalBtn.setEnabled(true);

            if (RegionHelper.isDE()) {
                if( m_paypalElvBtn != null )
                    m_paypalElvBtn.setEnabled(true);
            }
        }
    }

    private void _backToSelectPhoto(){
        try {
            this.finish();
        }catch (Exception e){
            PhotobookLogger.sendExceptionToGA(e);
        }
    }

    /**
     * Rejects checkout when nothing is in the cart: for FP products the quantities of every size
     * of every item are summed, and an empty list or a zero sum fails; otherwise the book count
     * must be positive. An empty cart closes the screen with a toast. With items present, a
     * missing or empty shipping address shows a message and calls the base back handling directly,
     * bypassing this class's onBackPressed.
     */
    @SuppressLint("ShowToast")
    private void preCartValidation() {
        try {
            String strErrorInfo = "";
            if (PAProductManager.getInstance().isFP()) {
                // Check Shopping Cart Information
                List<CartItem> items = ShoppingCart.getInstance().getItems();
                int nCartCount = 0;
                for (int i = 0; i < items.size(); ++i) {
                    final CartItem item = items.get(i);
                    for (String key : item.getSizeList()) {
                        nCartCount += item.getQuantity(key);
                    }
                }
                if (items.size() == 0
                        || nCartCount == 0) {
                    strErrorInfo = RegionHelper.getString(R.string.TXT_SHOPPING_CART_EMPTY) + "\r\n";
                }
            } else {
                if( PBCart.getInstance().getBookCount() <= 0){
                    strErrorInfo = RegionHelper.getString(R.string.TXT_SHOPPING_CART_EMPTY) + "\r\n";
                }
            }

            if (strErrorInfo.isEmpty() == false) {
                ToastHelper.makeText(this, strErrorInfo, Toast.LENGTH_LONG).show();
                _backToSelectPhoto();
                return;
            } else if (CartManager.getInstance().getShippingAddress() == null ||
                    CartManager.getInstance().getShippingAddress().size() == 0) {
                strErrorInfo += RegionHelper.getString(R.string.DLG_TEXT_REQUIRE_FIELDS_ADDRESS);
            }

            if (strErrorInfo.isEmpty() == false) {
                ToastHelper.makeText(this, strErrorInfo, Toast.LENGTH_LONG).show();
                super.onBackPressed();
            }
        } catch (Exception e) {
            PhotobookLogger.sendExceptionToGA(e);
        }
    }

    /**
     * When remembering is on, picking a month/year different from m_ccdate, formatted the same
     * way, for example "4/Y" against "5/Y", wipes the CVV and number once. Since a remembered card
     * stores the current month, any other selection counts as a change.
     */
    @Override
    public void datePickerUpdate(int nYear, int nMonth){
        if( CartManager.getInstance().rememberSwitch == false )
            return;
        String szCurrentDate = String.format("%s/%s", nMonth, nYear);
        if ( !TextUtils.isEmpty(szCurrentDate)
                && !TextUtils.isEmpty( this.m_ccdate )
                && szCurrentDate.compareToIgnoreCase(this.m_ccdate) != 0
                && false == brememberInfoChanging ) {
            brememberInfoChanging = true;

            m_cvv.setText( "" );
            m_creditcardnumberEdt.setText( "" );
        }

    }

    @Override
    public boolean isRememberPayInformation(){
        // Sent with each card payment so the server knows whether to store the card.
        return m_rememberChk.isChecked();
    }

    /**
     * Network failure of a payment request: shows a toast, hides the WebView and loading text,
     * dismisses the progress dialog and re-enables the card button when a connection is present.
     */
    @Override
    public void processNullResult(){
        ToastHelper.makeText(PaymentActivity.this, RegionHelper.getString(R.string.DLG_TEXT_NETWORK_ERROR_PAYMENT), Toast.LENGTH_LONG).show();

        WebView webView = (WebView)  PaymentActivity.this.findViewById(R.id.web);
        webView.setVisibility(View.INVISIBLE);
        loading_message.setVisibility(View.INVISIBLE);
        prograssDlgDismiss();

        if (DeviceUtils.isNetworkAvailable(PurpleRainApp.getLastInstance())) {
            if (m_creditcardBtn != null) {
                m_creditcardBtn.setEnabled(true);
            }
        }
    }

    @Override
    protected void cancelOrder(){
        this.finish();
    }

    @Override
    protected void release() {
    }

    @Override
    public void processPreExecute(){

        // The dialog is configured only when not already showing, so a title set by the operation
        // that started the request is kept.
        if(dlgProgress == null) dlgProgress = new ProgressDialog(this);

        if(!dlgProgress.isShowing()){
            dlgProgress.setTitle(R.string.TXT_PAYPAL_SUBMITTING);
            dlgProgress.setMessage(RegionHelper.getString(R.string.TXT_GETTING_HISTORY_MSG));
            dlgProgress.setCancelable(false);
            dlgProgress.show();
        }
    }

    /**
     * Handles a response that requires a page: 3-D Secure or Klarna authentication HTML is loaded
     * into the WebView with a fixed base URL and sets the method and payment attempt id; any other
     * response loads the URL under vURL for the current method. For PAYPAL and KLARNA a missing
     * URL throws and is logged, while SOFORT and SEPA use optString and load an empty string. SEPA
     * also keeps the response's "parameters".
     */
    @Override
    @SuppressLint("NewApi")
    public void palpaySucceededResultProcess(JSONObject response){
        try {
            // Below HONEYCOMB only the support-library call exists; either call makes the menu
            // rebuild and re-evaluate the submit item for the method set below.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
                supportInvalidateOptionsMenu();
            } else {
                invalidateOptionsMenu();
            }

            WebView webView = (WebView) PaymentActivity.this.findViewById(R.id.web);
            webView.setVisibility(View.VISIBLE);

            loading_message.setVisibility(View.INVISIBLE);

            if (response.getString(kType).equals(vType3DSecureAuth)) {
                this.setTitle(R.string.THREEDSECURE_TITLE);
                String szContent = response.getString(k3DSecureHTML);
                this.mPayAttempt = response.getString(kPayAttempt);
                AppLogger.info("FPCart", szContent);
                this._paymentMethod = PAYMENTMETHOD.ThreeDSecure;
                webView.loadDataWithBaseURL("http://3DSecure", szContent, null, "UTF-8",
                        "about:blank");
            } else if (response.getString(kType).equals(vTypeKlarnaAuth)) {
                this.setTitle("Klarna");
                String szContent = response.getString(k3DSecureHTML);
                this.mPayAttempt = response.getString(kPayAttempt);
                AppLogger.info("FPCart", szContent);
                this._paymentMethod = PAYMENTMETHOD.KLARNA;
                webView.loadDataWithBaseURL("http://Klarna", szContent, null, "UTF-8",
                        "about:blank");
            }else  {
                String pagename = "";
                if( this._paymentMethod == PAYMENTMETHOD.PAYPAL ){
                    this.setTitle(R.string.PaywithPaypal);
                    pagename = response.getString(vURL);
                }else if( this._paymentMethod ==  PAYMENTMETHOD.KLARNA ){
                    this.setTitle(R.string.TXT_TITLE_PAY_WITH_CLICKANDBUY);
                    pagename = response.getString(vURL);
                } else if( this._paymentMethod ==  PAYMENTMETHOD.SOFORT ) {
                    this.setTitle(R.string.PaywithSofort);
                    pagename = response.optString(vURL);
                }else if( this._paymentMethod == PAYMENTMETHOD.SEPA ){
                    this.setTitle(R.string.PaywithSepa);
                    pagename = response.optString(vURL);
                    mSempPayParam = response.optJSONObject("parameters");
                }

                webView.loadUrl(pagename);
                com.alnoro.freeprints.workflow.pages.home.CartManager.setCheckoutClicked(true);
            }

        }catch (Exception e){
            PhotobookLogger.error(e.toString());
        }
    }

    /**
     * A merchant-side rejection clears the number and CVV so the user must enter the card again;
     * the clear passes through the text watchers and their guard like any other edit.
     */
    @Override
    public void processMerchantError(){
        if(m_cvv != null) {
            m_cvv.setText("");
        }
        if(m_creditcardnumberEdt != null) {
            m_creditcardnumberEdt.setText("");
        }

        if (DeviceUtils.isNetworkAvailable(PurpleRainApp.getLastInstance())) {
            if (m_creditcardBtn != null) {
                m_creditcardBtn.setEnabled(true);
            }
        }
    }

    @Override
    public void processNullError(){
        if( this.findViewById(R.id.web) != null)
            this.findViewById(R.id.web).setVisibility(View.INVISIBLE);
        loading_message.setVisibility(View.INVISIBLE);

        if (DeviceUtils.isNetworkAvailable(PurpleRainApp.getLastInstance())) {
            if (m_creditcardBtn != null) {
                m_creditcardBtn.setEnabled(true);
            }
        }
    }

    /**
     * Unlike processNullError, a failure also drops any Klarna success so the submit item stops
     * confirming it.
     */
    @Override
    public void processFailedError(){
        this.findViewById(R.id.web).setVisibility(View.INVISIBLE);
        loading_message.setVisibility(View.INVISIBLE);
        this._clearKlarnaFlags();

        if (DeviceUtils.isNetworkAvailable(PurpleRainApp.getLastInstance())) {
            if (m_creditcardBtn != null) {
                m_creditcardBtn.setEnabled(true);
            }
        }
    }

    @Override
    public void processUpsellReplay() {

    }

    /**
     * Re-runs the current method's entry point as a normal checkout; methods without a branch,
     * such as GOOGLE_PAY, IDEAL or ThreeDSecure, are not restarted.
     */
    @Override
    public void processNormalPayReplay(){
        checkout = CHECKOUT.NORMAL;
        if( this._paymentMethod == PAYMENTMETHOD.CREDIT_CARD ){
            this.creditcardpaymentoperation();
        }else if( this._paymentMethod == PAYMENTMETHOD.PAYPAL ){
            this._paypayoperation();
        }else if( this._paymentMethod == PAYMENTMETHOD.SOFORT ){
            this._paySofortoperation();
        } else if( this._paymentMethod == PAYMENTMETHOD.SEPA ){
            this._paySepaoperation();
        } else if ( this._paymentMethod == PAYMENTMETHOD.ELV ){
            this._payELVoperation();
        }
    }

    /**
     * After the server pre-check, approves the stored local payment on the current fragment, with
     * a nonce listener that pays with the given method. It needs mBraintreeFragment from the
     * initBrainTreeFragment call that created mIdealPaymentRequest, and does nothing when no
     * request was stored.
     */
    @Override
    public void processIDEALPreCheckSucceedResult(JSONObject response, final PAYMENTMETHOD payMethod) {
        if (mIdealPaymentRequest != null) {
            mBraintreeFragment.addListener(new PaymentMethodNonceCreatedListener() {
                @Override
                public void onPaymentMethodNonceCreated(PaymentMethodNonce paymentMethodNonce) {
                    ProductCheckoutManager.getCheckoutFactory(checkout).payByBrainTree(PaymentActivity.this, false, originalId, paymentMethodNonce, product, payMethod);
                }
            });
            LocalPayment.approvePayment(mBraintreeFragment, mIdealPaymentRequest);
        }
    }

    /**
     * On a web payment page the caller's type is replaced by one derived from the method: PAYPAL
     * gives "PPAL", CAB "cab", the others their base-class constants, and anything else "cc".
     * Outside a web page the caller's type is kept.
     */
    @Override
    public void startOrderConfirmActivity( JSONObject rsponseData, String type ){
        if( this._isPaypalPage ){
            if( this._paymentMethod == PAYMENTMETHOD.PAYPAL ){
                type = "PPAL";
            }else if( this._paymentMethod ==  PAYMENTMETHOD.CAB ){
                type = "cab";
            }else if( this._paymentMethod == PAYMENTMETHOD.KLARNA ){
                type = vTypeKlarnaAuth;
            }else if( this._paymentMethod == PAYMENTMETHOD.SOFORT ){
                type = vTypeSofortAuth;
            } else if( this._paymentMethod == PAYMENTMETHOD.SEPA ){
                type = vTypeSepaAuth;
            } else if( this._paymentMethod == PAYMENTMETHOD.ELV ){
                type = vTypeELV;
            } else {
                type = "cc";
            }
        }
        this.jumpAfterSuccessPaid(rsponseData, type, this._paymentMethod);
    }

    /**
     * Connectivity observer callback, active between onResume and onPause: it enables or disables
     * the payment buttons and submit item to match the network state, then keeps the card button
     * disabled for a total below 0.001 whatever the network state.
     */
    @Override
    public void connectionStatusUpdate(Observable observable, Object data){
        try {
            if (!DeviceUtils.isNetworkAvailable(PurpleRainApp.getLastInstance())) {
                if (m_creditcardBtn != null) {
                    m_creditcardBtn.setEnabled(false);
                }

                if (m_paypalBtn != null) {
                    m_paypalBtn.setEnabled(false);
                }

                if (this.m_actionbarContinueItem != null) {
                    m_actionbarContinueItem.setEnabled(false);
                }

                if (RegionHelper.isDE() && m_paypalElvBtn != null) {
                    m_paypalElvBtn.setEnabled(false);
                }

            } else {
                if (m_creditcardBtn != null) {
                    m_creditcardBtn.setEnabled(true);
                }

                if (m_paypalBtn != null) {
                    m_paypalBtn.setEnabled(true);
                }

                if (this.m_actionbarContinueItem != null) {
                    m_actionbarContinueItem.setEnabled(true);
                }

                if (RegionHelper.isDE() && m_paypalElvBtn != null) {
                    m_paypalElvBtn.setEnabled(true);
                }
            }

            if (_orderinfo.total < 0.001f && m_creditcardBtn!=null){
                m_creditcardBtn.setEnabled(false);
            }
        } catch (Exception e){
            PhotobookLogger.sendExceptionToGA(e);
        }
    }

    private void init3DSecureBrowers() {
        ThreeDSecureHelper.getInstance().init(getApplicationContext());
    }
    private void cancel3DSecurePayment() {
        // mPayAttempt is null until a 3-D Secure or Klarna response has been handled, and that
        // null value is passed on as is.
        ThreeDSecureHelper.getInstance().cancelPayment(this, this.mPayAttempt);
    }

    private void _clearKlarnaFlags() {
        this._isKlarnaSucceeded = false;
        this._KlarnaResult = null;
    }

    /**
     * Shows the Klarna HTML in the WebView and stores the response in _KlarnaResult, which the
     * submit item later passes to startOrderConfirmActivity. The home arrow is hidden so the user
     * cannot navigate up from the page.
     */
    @Override
    public void klarnaSucceededResultProcess(JSONObject response) {
        try {
            invalidateOptionsMenu();

            WebView webView = (WebView) PaymentActivity.this.findViewById(R.id.web);
            webView.setVisibility(View.VISIBLE);

            loading_message.setVisibility(View.INVISIBLE);

            setTitle(getResources().getString(R.string.TXT_KLARNA_TITLE));

            String szContent = response.getString(k3DSecureHTML);

            this._paymentMethod = PAYMENTMETHOD.KLARNA;

            webView.loadDataWithBaseURL("http://Klarna", szContent, null, "UTF-8",
                    "about:blank");

            this._KlarnaResult = response;

            getSupportActionBar().setDisplayHomeAsUpEnabled(false);
        } catch (Exception e) {
            PhotobookLogger.error(e.toString());
        }
    }

    /**
     * Opens card.io to scan a card, requiring the expiry but not the CVV or postal code, in the
     * region's language; the result comes back to onActivityResult under CARDIO_REQUEST_CODE.
     */
    public void onCardIOScanPress( View view ){
        Intent scanIntent = new Intent(this, CardIOActivity.class);

        scanIntent.putExtra(CardIOActivity.EXTRA_REQUIRE_EXPIRY, true);
        scanIntent.putExtra(CardIOActivity.EXTRA_REQUIRE_CVV, false);
        scanIntent.putExtra(CardIOActivity.EXTRA_REQUIRE_POSTAL_CODE, false);
        scanIntent.putExtra(CardIOActivity.EXTRA_HIDE_CARDIO_LOGO, true);
        scanIntent.putExtra(CardIOActivity.EXTRA_LANGUAGE_OR_LOCALE, RegionHelper.getCountryCode());

        startActivityForResult(scanIntent, CARDIO_REQUEST_CODE);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Google Pay error code is read but not handled
        if (data != null) {
            if (data.hasExtra(WalletConstants.EXTRA_ERROR_CODE)) {
                data.getIntExtra(WalletConstants.EXTRA_ERROR_CODE, -1);
            }
        }

        if (requestCode != CARDIO_REQUEST_CODE) {
            super.onActivityResult(requestCode, resultCode, data);
        } else if (data != null && data.hasExtra(CardIOActivity.EXTRA_SCAN_RESULT)) {
            if (brememberInfoChanging == false) {
                brememberInfoChanging = true;
            }

            m_creditcardnumberEdt.setText("");
            m_datePicker.clearDataPicker();
            m_cvv.setText("");

            CreditCard scanResult = data.getParcelableExtra(CardIOActivity.EXTRA_SCAN_RESULT);

            m_creditcardnumberEdt.setText(scanResult.cardNumber);
            if (scanResult.isExpiryValid()) {
                m_datePicker.yearMonthUpdate(scanResult.expiryYear, scanResult.expiryMonth);
                m_datePicker.invalidate();
            }
        }

        if (requestCode == CARDIO_REQUEST_CODE) {

            if (data != null && data.hasExtra(CardIOActivity.EXTRA_SCAN_RESULT)) {
                if (brememberInfoChanging == false) {
                    brememberInfoChanging = true;
                }

                m_creditcardnumberEdt.setText("");
                m_datePicker.clearDataPicker();
                m_cvv.setText("");

                CreditCard scanResult = data.getParcelableExtra(CardIOActivity.EXTRA_SCAN_RESULT);

                m_creditcardnumberEdt.setText(scanResult.cardNumber);
                if (scanResult.isExpiryValid()) {
                    m_datePicker.yearMonthUpdate(scanResult.expiryYear, scanResult.expiryMonth);
                    m_datePicker.invalidate();
                }
            }
        }
    }


    /**
     * A recorded ELV chargeback blocks the method with an explanatory dialog. Otherwise the ELV
     * details screen starts with the same OrderSummary, product, order id and checkout extras
     * onCreate reads, and the method is set to ELV afterwards so processNormalPayReplay can
     * restart it.
     */
    private void _payELVoperation() {
        if( Account.getIsELVChargeback()){
            TrackerHelper.sendEvent(this, PaymentActivity.class.getName(), "PayPalELV", "Disable by ChargeBack", 1l);
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setPositiveButton(R.string.TXT_OK, null);
            builder.setMessage(getResources().getString(R.string.DLG_TEXT_ELV_CHARGEBACK));
            builder
                    .create()
                    .show();
        }else {
            TrackerHelper.sendEvent(this, PaymentActivity.class.getName(), "PayPalELV", "enter", 1l);

            Intent intent = new Intent(PaymentActivity.this, ELVInformationActivity.class);
            intent.putExtra("OrderSummary", _orderinfo);
            intent.putExtra("INTENT_PARAM_PRODUCT", product);
            intent.putExtra("INTENT_PARAM_ORDER_ID", originalId);
            intent.putExtra("INTENT_PARAM_CHECKOUT_WAY", checkout);

            intent.addCategory(Intent.CATEGORY_DEFAULT);
            startActivity(intent);
            overridePendingTransition(R.anim.slide_in_right, R.anim.no_animation);
            this._paymentMethod = PAYMENTMETHOD.ELV;
        }
    }

    /**
     * Before the base handling, a successful card payment with a typed, non-test number records
     * whether it passes the Luhn check; any error in this tracking is swallowed so the base
     * handling always runs.
     */
    @Override
    public void processSucceededResult( JSONObject response , PAYMENTMETHOD paymentmethod ) {
        try {
            if (_paymentMethod != null && _paymentMethod == PAYMENTMETHOD.CREDIT_CARD) {
                String strCCNumber = m_creditcardnumberEdt.getText().toString();
                if (!TextUtils.isEmpty(strCCNumber)
                        && !strCCNumber.contains("•")
                        && !strCCNumber.equalsIgnoreCase("TEST")
                        && !strCCNumber.equalsIgnoreCase("11223344")
                        && !strCCNumber.equalsIgnoreCase("44332211")) {
                    if (!DeviceUtils.isValidLuhnCreditCard(strCCNumber)) {
                        TrackerHelper.sendEvent(PurpleRainApp.getLastInstance(), "Credit Card Luhn Test", "Failed", "Validation", 1l);
                    } else {
                        TrackerHelper.sendEvent(PurpleRainApp.getLastInstance(), "Credit Card Luhn Test", "Success", "Validation", 1l);
                    }
                }
            }
        }catch (Throwable e) {
        }

        super.processSucceededResult(response, paymentmethod);
    }

    private void updateSGLayout() {
        ImageView imageView = (ImageView) this.findViewById(R.id.satisfaction_guarantee);
        if (imageView != null) {
            LinearLayout layoutContainer = (LinearLayout) this.findViewById(R.id.container);
            int nLayoutWidth = layoutContainer.getWidth();

            LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) imageView.getLayoutParams();
            layoutParams.width = (nLayoutWidth - WrendaCommonUtils.dipToPixels(22) * 2);
            layoutParams.height = (layoutParams.width * 425) / 1800;
            layoutParams.leftMargin = 0;
            layoutParams.rightMargin = 0;

            imageView.setLayoutParams(layoutParams);
        }
    }

    private void hold(boolean hold) {
    }

    private void payByCCAvenue() {
    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {

    }
}
