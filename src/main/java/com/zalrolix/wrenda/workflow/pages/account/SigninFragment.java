/*
 * Runs the sign-in screen. It builds an email field and a password field, text with clickable
 * terms and privacy links that varies by region, and buttons for password sign-in, password reset,
 * Facebook sign-in and an optional Google sign-in. In the IN region, when the "user_registration"
 * test is not on its baseline, the email field also accepts a mobile number. attemptLogin checks
 * the input locally, then either shows an error dialog or calls Account.tryLogin, whose callbacks
 * both go to procAccountLogin. That method leads to onLoginSucceeded, a phone-verification flow, a
 * Facebook-account-exists dialog or a generic error dialog. The typed name and the show-password
 * choice are saved to PreferenceStore in onStop and restored in onStart, and showProgress and
 * hideProgress share one lazily created progress dialog.
 */
package com.zalrolix.wrenda.workflow.pages.account;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.text.Editable;
import android.text.InputType;
import android.text.Layout;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.UnderlineSpan;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.zalrolix.fpin.R;
import com.zalrolix.wrenda.BaseFragment;
import com.zalrolix.wrenda.NavigationUtils;
import com.zalrolix.wrenda.PurpleRainApp;
import com.zalrolix.wrenda.RegionHelper;
import com.zalrolix.wrenda.helper.HttpHelper;
import com.zalrolix.wrenda.helper.PushNotificationHelper;
import com.zalrolix.wrenda.info.Account;
import com.zalrolix.wrenda.info.FPABTest;
import com.zalrolix.wrenda.info.Preference;
import com.zalrolix.wrenda.info.ServerResponseErrorCode;
import com.zalrolix.wrenda.tools.AppLogger;
import com.zalrolix.wrenda.tools.PhotobookLogger;
import com.zalrolix.wrenda.tools.PreferenceStore;
import com.zalrolix.wrenda.tools.WrendaCommonUtils;
import com.zalrolix.wrenda.utilities.networking.PhotoBookAPI;
import com.zalrolix.wrenda.utilities.networking.PromoOverlayController;
import com.zalrolix.wrenda.utilities.networking.FacebookAppUserIdManager;
import com.zalrolix.wrenda.workflow.pages.home.ServerDevelopModeActivity;
import com.zalrolix.wrenda.workflow.pages.selectphoto.facebook.FacebookGalleryProvider;
import com.zalrolix.wrenda.workflow.pages.selectphoto.instagram.InstagramGalleryProvider;
import com.zalrolix.wrenda.workflow.pages.shippingaddress.AddressFormatter;
import com.alnoro.wrenda.commonlibrary.tools.DeviceUtils;
import com.alnoro.wrenda.commonlibrary.view.ToastHelper;

import java.lang.ref.WeakReference;

import org.json.JSONObject;

/**
 * Sign-in page for a SigninActivity host. Several handlers cast getActivity() to SigninActivity,
 * so any other host throws ClassCastException on those clicks. NavigateNext from NextStepListener
 * runs the same login as the sign-in button.
 */
@SuppressLint("NewApi")
public class SigninFragment extends BaseFragment implements NextStepListener {
    /**
     * Held weakly so the fragment does not keep the activity alive. It stays null until
     * setParentActivity runs, and only the create-account link reads it; that link checks both a
     * null reference and a cleared referent.
     */
    private WeakReference<SigninActivity> parentActivityRef;
    private EditText emailField;
    private EditText passwordField;
    private TextView createAccountInfoText;
    private TextView signUpDescriptionText;

    private TextView termsText;
    private FrameLayout termsContainer;
    private ImageView infoIcon;
    /**
     * Created lazily in onStart or showProgress. hideProgress sets it back to null after
     * dismissing, so the next showProgress builds a fresh dialog.
     */
    private ProgressDialog progressDialog = null;
    private CheckBox showPasswordCheckBox;
    /**
     * Used only by attemptLogin in phone mode, for length and validity checks against the region's
     * country code.
     */
    protected AddressFormatter phoneValidator = new AddressFormatter();

    /**
     * The cast throws ClassCastException if the activity is not a SigninActivity.
     */
    public void setParentActivity(Activity parentActivity) {
        this.parentActivityRef = new WeakReference<>((SigninActivity) parentActivity);
    }

    @SuppressLint("NewApi")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // All view setup sits in one try block. Any exception is reported and null is returned, so
        // the fragment then has no view.
        try {
            View contentView = inflater.inflate(R.layout.signin_fragment_a, container, false);
            this.emailField = (EditText) contentView.findViewById(R.id.edtEmail_login);
            // The same region-and-test condition decides phone mode in attemptLogin and
            // procAccountLogin, so this hint stays consistent with what the login accepts.
            if (RegionHelper.isIN() && !FPABTest.isVariationBaseline("user_registration")) {
                this.emailField.setHint(R.string.TXT_MOBILENUMBER_OR_EMAIL);
            }

            // IME_FLAG_NO_EXTRACT_UI stops the full-screen extract editor from covering the form
            // when the keyboard opens in landscape.
            this.emailField.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI);

            if (this.emailField != null) {
                // Strips disallowed characters as they are typed; see InputSanitizingWatcher.
                this.emailField.addTextChangedListener(new InputSanitizingWatcher(this.emailField));
            }

            this.passwordField = (EditText) contentView.findViewById(R.id.edtPassword_login);
            // The field starts masked. The preference can switch it to visible later.
            this.passwordField.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
            // A password input type can switch the field to a monospace font, so the typeface is
            // reset to DEFAULT after every input-type change in this class.
            this.passwordField.setTypeface(Typeface.DEFAULT);
            if (this.passwordField != null) {
                // Adds a Done action key to the keyboard; the editor listener below handles it.
                this.passwordField.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI | EditorInfo.IME_ACTION_DONE);

                if (this.passwordField != null) {
                    this.passwordField.addTextChangedListener(new InputSanitizingWatcher(this.passwordField));
                }

                // Done starts the same login as the sign-in button, and returning true consumes
                // the event. Any other action returns false so the default handling runs.
                this.passwordField.setOnEditorActionListener(new EditText.OnEditorActionListener() {
                    public boolean onEditorAction(TextView textView, int i, KeyEvent keyEvent) {
                        boolean isHandled = false;
                        if (i == EditorInfo.IME_ACTION_DONE) {
                            SigninFragment.this.attemptLogin();
                            isHandled = true;
                        }

                        return isHandled;
                    }
                });
            }

            this.createAccountInfoText = (TextView) contentView.findViewById(R.id.loginCreateAccountInfo);
            if (this.createAccountInfoText != null) {
                // ClickableSpan only receives taps when the TextView has LinkMovementMethod.
                this.createAccountInfoText.setText(this.buildCreateAccountText());
                this.createAccountInfoText.setMovementMethod(LinkMovementMethod.getInstance());
            }

            signUpDescriptionText = contentView.findViewById(R.id.txtSignUpDescription);
            termsText = contentView.findViewById(R.id.tvTermsAndPrivacy);
            termsContainer = contentView.findViewById(R.id.containerTermsAndPrivacy);
            // In these six regions, the sign-up description with its own links is shown and the
            // terms container is hidden. Elsewhere the description is INVISIBLE, so it still keeps
            // its space, and the container is shown. termsText is filled and layoutInfoIcon is
            // called in both cases.
            if (RegionHelper.isFR() || RegionHelper.isIT() || RegionHelper.isDE() ||
                            RegionHelper.isES() || RegionHelper.isNL() || RegionHelper.isBE()) {
                signUpDescriptionText.setVisibility(View.VISIBLE);
                termsContainer.setVisibility(View.GONE);
                signUpDescriptionText.setText(buildSignUpText());
                signUpDescriptionText.setMovementMethod(LinkMovementMethod.getInstance());
            } else {
                signUpDescriptionText.setVisibility(View.INVISIBLE);
                termsContainer.setVisibility(View.VISIBLE);
            }
            termsText.setText(buildTermsText());
            termsText.setMovementMethod(LinkMovementMethod.getInstance());
            // Does nothing outside US, UK and IN; see layoutInfoIcon.
            layoutInfoIcon();

            showPasswordCheckBox = (CheckBox) contentView.findViewById(R.id.chkShowPassword);
            if (showPasswordCheckBox != null) {
                this.showPasswordCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    public void onCheckedChanged(CompoundButton checkBox, boolean isChecked) {
                        SigninFragment.this.checkPassword(isChecked);
                    }
                });

                // One-shot listener: it removes itself first, then applies the stored
                // show-password choice after the first layout, defaulting to shown. If setChecked
                // changes the box's state, the change listener above also runs checkPassword,
                // which writes the same value back to the preference.
                showPasswordCheckBox.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        showPasswordCheckBox.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                        boolean isShowpwd = PreferenceStore.instance().getBoolean("CreateAccount_page_show_password", true);


                        if (isShowpwd) {
                            showPasswordCheckBox.setChecked(true);
                            if (passwordField != null) {
                                passwordField.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
                                passwordField.setTypeface(Typeface.DEFAULT);
                            }
                        } else {
                            showPasswordCheckBox.setChecked(false);
                            if (passwordField != null) {
                                passwordField.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                                passwordField.setTypeface(Typeface.DEFAULT);
                            }
                        }

                    }
                });
            }

            // Opens the password-reset activity; the typed email is not passed along.
            View forgetButtonView = contentView.findViewById(R.id.btnForgetPassword);
            forgetButtonView.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    SigninFragment.this.startActivity(new Intent(SigninFragment.this.getActivity(), FBYForgetPasswordViewController.class));
                }
            });
            View signinButtonView = contentView.findViewById(R.id.btnSignIn);
            signinButtonView.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    SigninFragment.this.attemptLogin();
                }
            });
            // Facebook sign-in is handled by the host activity.
            View fbLoginButtonView = contentView.findViewById(R.id.sing_in_loginFacebook);
            fbLoginButtonView.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    ((SigninActivity) SigninFragment.this.getActivity()).loginUsingFacebook();
                }
            });

            // The Google button is optional in the layout and is only wired when it exists.
            if (contentView.findViewById(R.id.sign_in_loginGoogle) != null) {
                View googleLoginButtonView = contentView.findViewById(R.id.sign_in_loginGoogle);
                googleLoginButtonView.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View view) {
                        ((SigninActivity) SigninFragment.this.getActivity()).loginUsingGoogleSignIn();
                    }
                });
            }

            // A non-empty "DefaultEmail" argument pre-fills the field. onStart runs after this,
            // and a non-empty saved "Sign_page_name" then replaces it.
            Bundle arguments = this.getArguments();
            if ((arguments != null) && arguments.containsKey("DefaultEmail")) {
                String defaultEmail = arguments.getString("DefaultEmail");
                if ((defaultEmail != null) && defaultEmail.length() > 0) {
                    this.emailField.setText(defaultEmail);
                }
            }

            // The keyboard starts hidden. The content width set next is recomputed in
            // onConfigurationChanged.
            DeviceUtils.hideSoftKeyboard(getActivity(), this.emailField);
            DeviceUtils.setContentWidth(contentView.findViewById(R.id.container), this.getActivity());
            return contentView;
        } catch (Exception ex) {
            PhotobookLogger.sendExceptionToGA(ex);
            return null;
        }
    }

    /**
     * Closes the keyboard before the fragment leaves the foreground.
     */
    public void onPause() {
        hideKeyboard(this.getActivity());
        super.onPause();
    }

    public void onResume() {
        super.onResume();
    }

    /**
     * Static helper that closes the soft keyboard for any activity. If no view has focus, a new
     * View is used so the call still has a view. Any exception, such as a null activity, is
     * swallowed.
     */
    public static void hideKeyboard(Activity activity) {
        try {
            InputMethodManager inputMethodManager = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
            View focusedView = activity.getCurrentFocus();
            if (focusedView == null) {
                focusedView = new View(activity);
            }
            inputMethodManager.hideSoftInputFromWindow(focusedView.getWindowToken(), 0);
            // The keyboard also stays closed when the window regains focus.
            activity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        } catch (Exception ex) {
        }
    }

    /**
     * Ensures a progress dialog exists, then restores the saved name and the show-password state.
     * When the stored flag is false, only the field is masked here; the checkbox is set by the
     * layout listener in onCreateView.
     */
    public void onStart() {
        super.onStart();
        if (this.progressDialog == null) {
            this.progressDialog = new ProgressDialog(this.getActivity());
        }

        // Written by onStop. An empty or missing value leaves the field's current text in place.
        String tmpName = PreferenceStore.instance().getString("Sign_page_name", null);
        if (this.emailField != null && tmpName != null && !tmpName.isEmpty()) {
            this.emailField.setText(tmpName);
        }

        // Defaults to true, so on a first launch the password shows as plain text.
        boolean isShowpwd = PreferenceStore.instance().getBoolean("CreateAccount_page_show_password", true);



        if (isShowpwd) {
            this.showPasswordCheckBox.setChecked(true);
            if (this.passwordField != null) {
                passwordField.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
                passwordField.setTypeface(Typeface.DEFAULT);
            }
        } else {
            if (this.passwordField != null) {
                passwordField.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                passwordField.setTypeface(Typeface.DEFAULT);
            }
        }
    }

    /**
     * Saves the trimmed name, writes an empty "Sign_page_password" so no password is kept under
     * that key, and saves the checkbox state. Exceptions, such as views that are null because
     * onCreateView failed, are only printed.
     */
    public void onStop() {
        super.onStop();

        try {
            PreferenceStore.instance().putString("Sign_page_name", this.emailField.getText().toString().trim());
            PreferenceStore.instance().putString("Sign_page_password", "");
            PreferenceStore.instance().putBoolean("CreateAccount_page_show_password", this.showPasswordCheckBox.isChecked());
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * natinoalnumber collects the error message, and it stays empty when the input passes the
     * local checks; the password is never checked here. Examples: in IN phone mode, empty input
     * gives the empty-email-or-mobile message. Input "abc" that fails the email and both phone
     * checks gives the email-or-mobile message. In other regions, "abc" gives the plain email
     * message.
     */
    private void attemptLogin() {
        String natinoalnumber = "";
        String inputUserName = this.emailField.getText().toString().trim();
        String inputUserPassword = this.passwordField.getText().toString();
        // Phone mode needs both the IN region and a non-baseline "user_registration" test, as
        // checked on the next line.
        boolean isPhoneNumberMode = RegionHelper.isIN();
        if (isPhoneNumberMode && !FPABTest.isVariationBaseline("user_registration")) {
            boolean isValidEmail = DeviceUtils.isValidEmail(inputUserName);
            boolean isValidPhone = false;
            boolean isValidPurePhone = false;

            if (!inputUserName.isEmpty()) {
                if (!ServerDevelopModeActivity.isPhoneNumberDebugMode()) {
                    // checkValid runs only after checkLength passes. The "pure" pair below is a
                    // second, separate route to accept a number.
                    isValidPhone = phoneValidator.checkLength(inputUserName, RegionHelper.getCountryCode());
                    if (isValidPhone) {
                        isValidPhone = phoneValidator.checkValid(inputUserName, RegionHelper.getCountryCode());
                    }
                    isValidPurePhone = phoneValidator.checkLengthPure(inputUserName, RegionHelper.getCountryCode())
                            && phoneValidator.checkValidPure(inputUserName, RegionHelper.getCountryCode());
                } else {
                    // In phone-number debug mode, any non-empty input counts as a valid phone
                    // number.
                    isValidPhone = true;
                    isValidPurePhone = true;
                }
            }

            if (TextUtils.isEmpty(inputUserName))
                natinoalnumber = natinoalnumber + RegionHelper.getString(R.string.DLG_TEXT_UNABLE_SIGN_IN_EMPTY_EMAIL_MOBILE);
            else if (!isValidEmail && !isValidPhone && !isValidPurePhone)
                natinoalnumber = natinoalnumber + RegionHelper.getString(R.string.DLG_TEXT_UNABLE_SIGN_IN_EMAIL_MOBILE);
        } else if (!DeviceUtils.isValidEmail(inputUserName)) {
            natinoalnumber = natinoalnumber + RegionHelper.getString(R.string.DLG_TEXT_UNABLE_SIGN_IN_EMAIL);
        }

        // A non-empty message shows a dialog whose OK button only closes it. Focus then goes to
        // the name field unless the name matches Patterns.EMAIL_ADDRESS, in which case it goes to
        // the password field.
        if (!natinoalnumber.trim().isEmpty()) {
            try {
                AlertDialog.Builder mDialog = new AlertDialog.Builder(this.getActivity());
                mDialog.setTitle(R.string.DLG_TITLE_UNABLE_SIGN_IN);
                mDialog.setMessage(natinoalnumber).setPositiveButton(R.string.TXT_OK, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialogInterface, int i) {
                    }
                });
                AlertDialog alert = mDialog.create();
                alert.show();
            } catch (Exception ex) {
                // If the dialog cannot be shown, the error is logged and reported; focus is still
                // moved below.
                AppLogger.error(SigninFragment.class.getSimpleName(), "loginprocess--->AlertDialog showing is error!");
                PhotobookLogger.sendExceptionToGA(ex);
            }

            if (!android.util.Patterns.EMAIL_ADDRESS.matcher(inputUserName).matches())
                this.emailField.requestFocus();
            else
                passwordField.requestFocus();
        } else {
            // The progress dialog is hidden later, by procAccountLogin on failure or by
            // onLoginSucceeded.
            this.showProgress();
            // Both outcomes go to procAccountLogin, with a flag telling them apart.
            Account.tryLogin(inputUserName, inputUserPassword, null, new Account.AccountAPICallback() {
                public void onSuccess(JSONObject object) {
                    SigninFragment.this.procAccountLogin(true, object);
                }

                public void onFailed(JSONObject object) {
                    SigninFragment.this.procAccountLogin(false, object);
                }
            });
        }

    }

    /**
     * On success, it continues only if Account.hasLogin() is true; otherwise it just hides the
     * progress with no message. On failure there are two cases. Phone-not-verified in phone mode
     * starts phone verification. Otherwise, if no one is logged in, a Facebook-exists dialog or a
     * generic error dialog is shown.
     */
    public void procAccountLogin(boolean isSuccess, final JSONObject response) {
        if (isSuccess) {
            if (Account.hasLogin()) {
                this.onLoginSucceeded();
            } else {
                this.hideProgress();
            }
        } else {
            // Integer.MIN_VALUE is used when there is no response, so optInt is never called on
            // null.
            int errorCode = response == null ? Integer.MIN_VALUE : response.optInt("error");
            if (errorCode == ServerResponseErrorCode.ERROR_PHONE_NOT_VERIFIED && RegionHelper.isIN() && !FPABTest.isVariationBaseline("user_registration")) {
                try {
                    // The title is used only if the server sent a non-empty one; otherwise the
                    // dialog has no title.
                    String title = new String();
                    if (response.has("title") && !TextUtils.isEmpty(response.optString("title"))) {
                        title = response.optString("title");
                    }
                    AlertDialog.Builder mDialog = new AlertDialog.Builder(this.getActivity());
                    if (!TextUtils.isEmpty(title))
                        mDialog.setTitle(title);
                    // The dialog cannot be cancelled, so OK is the only way out, and OK requests a
                    // phone code. getString throws JSONException when the message key is absent;
                    // the catch below then reports it and no dialog appears.
                    mDialog.setCancelable(false).setMessage(response.getString(HttpHelper.kResponseMessage)).setPositiveButton(R.string.TXT_OK, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            String vcode;
                            // A non-empty phone number from the server is preferred; otherwise the
                            // typed name is used.
                            if (response.has("phone") && !TextUtils.isEmpty(response.optString("phone")))
                                vcode = response.optString("phone");
                            else
                                vcode = emailField.getText().toString().trim();
                            showProgress();
                            final String password = passwordField.getText().toString();
                            final String finalVcode = vcode;
                            // When the code request succeeds, VerificationActivity is started for
                            // an existing account with the number, the password and the server's
                            // vcode. Using request code 104 on the activity sends the result to
                            // the activity, not to this fragment. A failed request only hides the
                            // progress.
                            PhotoBookAPI.getsInstance().accountGetPhoneCode(vcode, null, "01002", new PhotoBookAPI.APICallBack() {
                                @Override
                                public void onSuccess(JSONObject response) {
                                    Intent intent = new Intent(getActivity(), VerificationActivity.class);
                                    intent.putExtra("launchtype", VerificationActivity.LaunchType.TYPE_EXISTACCOUNT.ordinal());
                                    intent.putExtra("mobilenumber", finalVcode);
                                    intent.putExtra("sPassword", password);

                                    intent.putExtra("vcode", response.optString("vcode"));

                                    getActivity().startActivityForResult(intent, 104);
                                    hideProgress();
                                }

                                @Override
                                public void onFailed(JSONObject response) {
                                    hideProgress();
                                }
                            });
                        }
                    });
                    AlertDialog alert = mDialog.create();
                    alert.show();
                } catch (Exception e) {
                    PhotobookLogger.sendExceptionToGA(e);
                }
                // Hides the progress while the dialog waits; pressing OK shows it again. The
                // return skips the generic error handling.
                hideProgress();
                return;
            }
            // Shows an error dialog only while no account is logged in.
            if (!Account.hasLogin()) {
                try {
                    // Error 30 gets its own dialog that offers Facebook sign-in. Any other failure
                    // shows the server title, or the default title, with the server message if any.
                    if (response != null && response.optInt("error") == ServerResponseErrorCode.ERROR_FACEBOOKACCOUNT_EXISTS) {
                        showFacebookExistsDialog(response);
                    } else {
                        // The server title is used if it is present and non-empty; otherwise the
                        // default "unable to sign in" title is used.
                        String title = response != null && response.has("title") && !TextUtils.isEmpty(response.optString("title")) ? response.optString("title") : getResources().getString(R.string.DLG_TITLE_UNABLE_SIGN_IN);
                        AlertDialog.Builder mDialog = new AlertDialog.Builder(getActivity());
                        mDialog.setTitle(title);
                        // With a null response the message is null. A response without the message
                        // key throws, the exception is reported, and no dialog is shown.
                        mDialog.setMessage(response == null ? null : response.getString(HttpHelper.kResponseMessage)).setPositiveButton(R.string.TXT_OK, null);
                        AlertDialog alert = mDialog.create();
                        alert.show();
                    }
                } catch (Exception ex) {
                    PhotobookLogger.sendExceptionToGA(ex);
                }
            }
            // Every failure path that reaches here hides the progress, whether a dialog was shown
            // or not.
            hideProgress();

        }

    }

    /**
     * Runs the post-login steps in order. The Facebook app user id check, the push-token upload
     * and hiding the keyboard are best-effort: their exceptions are printed and do not stop the
     * rest. Then a runnable is posted through postInUrgentQuery to request promo and A/B sync.
     * That runnable posts a second one through postInMainQuery, which does the UI work.
     */
    void onLoginSucceeded() {
        try {
            FacebookAppUserIdManager.shareInstance().checkFacebookAppUserID();
            PushNotificationHelper.uploadPushTokenDirectly(this.getActivity());

            InputMethodManager inputMethodManager = (InputMethodManager)
                    getActivity().getSystemService(getActivity().INPUT_METHOD_SERVICE);

            DeviceUtils.hideSoftKeyboard(this.getContext(), this.emailField);
            DeviceUtils.hideSoftKeyboard(this.getContext(), this.passwordField);

        } catch (Exception e) {
            e.printStackTrace();
        }
        AppLogger.appendScreenLog("Action", "Login");
        PurpleRainApp.getLastInstance().postInUrgentQuery(new Runnable() {

            @SuppressLint("WrongConstant")
            public void run() {
                PromoOverlayController.getInstance().requestSync();
                PurpleRainApp.getABTest();
                PurpleRainApp.getLastInstance().postInMainQuery(new Runnable() {
                    public void run() {
                        // Closes the progress dialog opened by attemptLogin.
                        SigninFragment.this.hideProgress();
                        try {
                            // The welcome toast appends ", " + firstName + "!" to the welcome-back
                            // text, or "~~" when there is no first name. Failures here, including
                            // token registration, are ignored so they cannot block the jump below.
                            String firstName = Account.getAccountFirstName();
                            if (firstName != null) {
                                ToastHelper.makeText(SigninFragment.this.getActivity(), RegionHelper.getString(R.string.TXT_WELCOME_BACK) + ", " + firstName + "!", Toast.LENGTH_SHORT).show();
                            } else {
                                ToastHelper.makeText(SigninFragment.this.getActivity(), RegionHelper.getString(R.string.TXT_WELCOME_BACK) + "~~", Toast.LENGTH_SHORT).show();
                            }

                            FacebookGalleryProvider.registerTokenForFacebook();
                            InstagramGalleryProvider.registerTokenForInstagram();
                        } catch (Exception ex) {
                        }

                        try {
                            // Local instance info is cleared before the host is told to move on. A
                            // failure, such as a detached fragment whose getActivity() is null, is
                            // reported.
                            Account.clearLocalInstanceInfo();
                            ((SigninActivity) SigninFragment.this.getActivity()).jumpAfterLogin(false);
                        } catch (Exception exception) {
                            PhotobookLogger.sendExceptionToGA(exception);
                        }

                    }
                });
            }
        });
    }

    /**
     * Reuses the existing dialog or creates one. The title and message are set again on every
     * call.
     */
    private void showProgress() {
        if (this.progressDialog == null) {
            this.progressDialog = new ProgressDialog(this.getActivity());
        }

        this.progressDialog.setTitle(R.string.freeprint_login);
        this.progressDialog.setMessage(RegionHelper.getString(R.string.TXT_GETTING_HISTORY_MSG));

        this.progressDialog.show();
    }

    /**
     * Dismisses only a showing dialog and then drops it, so the next showProgress builds a new one
     * for the current activity. A dialog that is not showing is kept. Exceptions are swallowed.
     */
    private void hideProgress() {
        try {
            if (this.getActivity() != null && !this.getActivity().isFinishing()) {
                ;
            }

            if (this.progressDialog != null && this.progressDialog.isShowing()) {
                this.progressDialog.dismiss();
                this.progressDialog = null;
            }
        } catch (Exception ex) {
            ;
        }
    }

    /**
     * Recomputes the content width and the info-icon placement after rotation or a size change.
     * The icon and link buttons are created only once, so this pass only repositions the icon.
     */
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        try {
            DeviceUtils.setContentWidth(this.getView().findViewById(R.id.container), this.getActivity());
            layoutInfoIcon();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Entry point for NextStepListener; runs the same local checks and login as the sign-in
     * button.
     */
    public void NavigateNext() {
        this.attemptLogin();
    }

    /**
     * Ignores empty input, and does nothing before onCreateView has set the field.
     */
    public void setEmailFromLoginHelper(String emailString) {
        if (this.emailField != null && !TextUtils.isEmpty(emailString)) {
            this.emailField.setText(emailString);
        }
    }

    /**
     * Finds the first occurrence of the terms phrase and then the privacy phrase in the
     * declaration text. Each gets an underline, a click that opens its static web page, and a
     * colour. If a phrase is missing, indexOf gives -1 and setSpan throws; the exception is
     * printed and the string keeps only the spans set before it. For example, a missing terms
     * phrase leaves the text with no spans at all.
     */
    private SpannableString buildTermsText() {
        String termsText = RegionHelper.getString(R.string.TXT_TERMS_AND_PRIVACY_DECLARE);
        SpannableString spannableString = new SpannableString(termsText);
        try {
            int start = termsText.indexOf(RegionHelper.getString(R.string.TXT_CREATE_ACCOUNT_TERMS));
            int end = start + RegionHelper.getString(R.string.TXT_CREATE_ACCOUNT_TERMS).length();
            spannableString.setSpan(new UnderlineSpan(), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            spannableString.setSpan(new ClickableSpan() {
                public void onClick(View textView) {
                    if (SigninFragment.this.getActivity() != null) {
                        NavigationUtils.StartCommonWebViewActivity(SigninFragment.this.getActivity(),
                                Preference.urlForStaticPage("terms.php"), RegionHelper.getString(R.string.TXT_TAB_TERMS));
                    }
                }
            }, start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            spannableString.setSpan(new ForegroundColorSpan(Color.parseColor("#8a000000")), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

            // start and end are reused for the second phrase, so the terms spans above are already
            // final.
            start = termsText.indexOf(RegionHelper.getString(R.string.TXT_CREATE_ACCOUNT_PRIVACY));
            end = start + RegionHelper.getString(R.string.TXT_CREATE_ACCOUNT_PRIVACY).length();
            spannableString.setSpan(new UnderlineSpan(), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            spannableString.setSpan(new ClickableSpan() {
                public void onClick(View textView) {
                    if (SigninFragment.this.getActivity() != null) {
                        NavigationUtils.StartCommonWebViewActivity(SigninFragment.this.getActivity(),
                                Preference.urlForStaticPage("privacy_policy.php"), RegionHelper.getString(R.string.TXT_TAB_PRIVACY));

                    }
                }
            }, start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            spannableString.setSpan(new ForegroundColorSpan(Color.parseColor("#8a000000")), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return spannableString;
    }

    /**
     * The "create account" phrase gets an underline, a colour and a click that calls
     * NavigateToItem(0) on the host set through setParentActivity. If no host is set, or it has
     * been collected, the click does nothing. A missing phrase throws inside setSpan, and the
     * plain text is returned with no spans.
     */
    private SpannableString buildCreateAccountText() {
        String infoText = RegionHelper.getString(R.string.login_creat_account_info);
        SpannableString spannableString = new SpannableString(infoText);

        try {
            int start = infoText.indexOf(RegionHelper.getString(R.string.login_create_account));
            int end = start + RegionHelper.getString(R.string.login_create_account).length();
            spannableString.setSpan(new UnderlineSpan(), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            spannableString.setSpan(new ClickableSpan() {
                public void onClick(View textView) {
                    if (SigninFragment.this.parentActivityRef != null && SigninFragment.this.parentActivityRef.get() != null) {
                        SigninFragment.this.parentActivityRef.get().NavigateToItem(0);
                    }

                }
            }, start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            spannableString.setSpan(new ForegroundColorSpan(Color.parseColor("#2cc0be")), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        } catch (Exception ex) {
            ;
        }

        return spannableString;
    }

    /**
     * Cleans text as it is typed. afterTextChanged clears the compound drawables whether or not
     * the field is empty.
     */
    class InputSanitizingWatcher implements TextWatcher {
        EditText editText = null;

        public InputSanitizingWatcher(EditText edittext) {
            this.editText = edittext;
        }

        /**
         * Both branches do the same thing, so any change clears the field's drawables.
         */
        public void afterTextChanged(Editable editable) {
            if (this.editText.getText().toString().equals("")) {
                this.editText.setCompoundDrawables(null, null, null, null);
            } else {
                this.editText.setCompoundDrawables(null, null, null, null);
            }

        }

        public void beforeTextChanged(CharSequence charSequence, int i, int i2, int i3) {
        }

        /**
         * Removes emoji, then illegal characters (the second pass is skipped if the first returns
         * null). Text is only rewritten when cleaning changed something.
         */
        public void onTextChanged(CharSequence input, int start, int before, int count) {
            String cleanInputStr = WrendaCommonUtils.removeEmoji(input.toString());
            if (cleanInputStr != null) {
                cleanInputStr = WrendaCommonUtils.removeIllegalCharactor(cleanInputStr);
            }

            if (!input.toString().equals(cleanInputStr)) {
                // The watcher detaches itself during the replace so the edit does not call it
                // again, then reattaches.
                this.editText.removeTextChangedListener(this);
                // Replaces from index 0 up to the shorter of the callback text and the current
                // text. Example: typed "abX", where the cleaners remove X, gives length 3, so the
                // range [0,3) becomes "ab".
                int selEndIndex = input.length() < this.editText.getText().length() ? input.length() : this.editText.getText().length();
                this.editText.getText().replace(0, selEndIndex, cleanInputStr);
                this.editText.addTextChangedListener(this);
            }

        }
    }

    /**
     * Switches the password field between masked and visible, keeps the caret at the end, and
     * saves the choice. A later onStart or layout pass applies that saved choice again.
     */
    public void checkPassword(boolean isShowPassword) {
        if (isShowPassword) {
            if (passwordField != null) {
                passwordField.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
                passwordField.setTypeface(Typeface.DEFAULT);
            }
        } else {
            if (passwordField != null) {
                passwordField.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                passwordField.setTypeface(Typeface.DEFAULT);
            }
        }

        if (passwordField != null) {
            // Sets the current text again under the new input type, then moves the caret to the
            // end so it does not jump to the start.
            passwordField.setText(passwordField.getEditableText().toString());
            Editable editable = passwordField.getEditableText();
            passwordField.setSelection(editable.length());
        }
        PreferenceStore.instance().putBoolean("CreateAccount_page_show_password", isShowPassword);
    }

    /**
     * Does nothing once the fragment is detached. isNull is true for a missing key or a JSON null,
     * and then the local title or message is used. The positive button starts Facebook sign-in
     * through the host; the negative button only closes the dialog.
     */
    private void showFacebookExistsDialog(JSONObject errorDic) {
        if (getActivity() == null) {
            return;
        }
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());
        String dialogTitle =
                errorDic.isNull("title") ? RegionHelper.getString(R.string.TXT_ACCOUNT_EXISTS) : errorDic.optString("title");


        String dialogMessage = errorDic.isNull(HttpHelper.kResponseMessage) ?
                RegionHelper.getString(R.string.TXT_FACEBOOK_EXIST) : errorDic.optString(HttpHelper.kResponseMessage);


        alertDialogBuilder
                .setTitle(dialogTitle)
                .setMessage(dialogMessage)
                .setPositiveButton(RegionHelper.getString(R.string.TXT_FACEBOOK_LOGIN), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        ((SigninActivity) SigninFragment.this.getActivity()).loginUsingFacebook();
                        dialog.dismiss();
                    }
                })
                .setNegativeButton(getResources().getString(R.string.TXT_LOGIN_MANUALLY), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                })
                .create()
                .show();


    }

    /**
     * Only for US, UK and IN. The listener waits until termsText has a width and the fragment has
     * a context, then removes itself, measures line index 1 and places the info icon. Example:
     * line height 40 and a first-character advance of 10 give width 20, HotAreaHeight 32 + 80 =
     * 112, HotAreaWidth 32 + 40 = 72, top 8 (56 for DE), and leftMargin equal to rect.right +
     * termsText.getLeft() - 52.
     */
    private void layoutInfoIcon() {
        if (RegionHelper.isUS() || RegionHelper.isUK() || RegionHelper.isIN())
            termsText.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    if (termsText.getWidth() <= 0) return;
                    if (getContext() == null) {
                        AppLogger.error("LoginFragment", "onGlobalLayout: context is null");
                        return;
                    }
                    termsText.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    Rect rect = new Rect();
                    termsText.getLineBounds(1, rect);
                    Layout layout = termsText.getLayout();
                    float left = layout.getPrimaryHorizontal(0);
                    float right = layout.getPrimaryHorizontal(1);
                    // The cast runs before the multiply: an advance of 10.6 becomes 10, which
                    // gives 20.
                    int width = (int) (right - left) * 2;
                    int height = rect.height();
                    // height equals rect.height(), so for non-DE regions top reduces to 0.2 × line
                    // height.
                    int HotAreaHeight = (int) (rect.height() * 0.8f);
                    int HotAreaWidth = HotAreaHeight + width * 2;
                    HotAreaHeight += height * 2;

                    int top;
                    if (RegionHelper.isDE()) {
                        top = (int) (rect.height() * 2 * 0.2f + rect.height() * 2 - height);
                    } else {
                        top = (int) (rect.height() * 0.2f + rect.height() - height);
                    }


                    int leftMargin = (int) (rect.right + termsText.getLeft() - (rect.height() * 0.8f + width));

                    // The params are built before addTermsLink changes rect's left and right, so
                    // those changes do not move the icon.
                    FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(HotAreaWidth, HotAreaHeight);
                    params.gravity = Gravity.LEFT | Gravity.TOP;

                    params.leftMargin = leftMargin;
                    params.topMargin = top;
                    // The icon, its click dialog and the two link buttons are created only on the
                    // first pass. Later passes only update the icon's padding and position.
                    if (infoIcon == null) {
                        infoIcon = new ImageView(getContext());
                        infoIcon.setImageResource(R.drawable.info);
                        termsContainer.addView(infoIcon);
                        infoIcon.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                if (getContext() == null) {
                                    AppLogger.error("LoginFragment", "onClick: context is null");
                                    return;
                                }
                                AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                                builder.setTitle(R.string.TXT_EMAIL)
                                        .setMessage(R.string.TXT_PRIVACY_MSG)
                                        .setPositiveButton(R.string.TXT_DISMISS, new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                dialog.dismiss();
                                            }
                                        }).create().show();

                            }
                        });
                        // The same rect is passed to both calls and each one overwrites its left
                        // and right. Each call uses only its top and height from the line bounds.
                        addTermsLink(rect, RegionHelper.getString(R.string.TXT_CREATE_ACCOUNT_TERMS), RegionHelper.getString(R.string.TXT_TERMS_AND_PRIVACY_DECLARE));
                        addTermsLink(rect, RegionHelper.getString(R.string.TXT_CREATE_ACCOUNT_PRIVACY), RegionHelper.getString(R.string.TXT_TERMS_AND_PRIVACY_DECLARE));
                    }
                    // The padding keeps the drawable inside the larger touch area computed above.
                    infoIcon.setPadding(width, height, width, height);
                    infoIcon.setLayoutParams(params);

                }
            });
    }

    /**
     * Places a transparent Button over a phrase of termsText inside termsContainer. Horizontally
     * it spans the phrase's primary horizontals, offset by the view's left edge and left compound
     * padding. Vertically it is centred on the line given in rect. Example: rect.top 40 and height
     * 40 give a button 80 tall with topMargin 20. A click opens the terms or privacy page, chosen
     * by comparing text to the two resource strings.
     */
    private void addTermsLink(Rect rect, String text, final String fullText) {
        Layout layout = termsText.getLayout();
        int startIndex = fullText.indexOf(text);
        int textLength = text.length();
        double beginLeft = layout.getPrimaryHorizontal(startIndex);
        double endLeft = layout.getPrimaryHorizontal(startIndex + textLength);
        rect.left = (int) (termsText.getLeft() +
                beginLeft + termsText.getCompoundPaddingLeft());
        // rect is changed in place, so the caller's rect ends up holding this phrase's horizontal
        // bounds.
        rect.right = (int) (rect.left + endLeft - beginLeft);
        Context context = getContext();

        Button button = new Button(context);

        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (getActivity() != null) {
                    if (RegionHelper.getString(R.string.TXT_CREATE_ACCOUNT_TERMS).equals(text)) {
                        NavigationUtils.StartCommonWebViewActivity(getActivity(),
                                Preference.urlForStaticPage("terms.php"), RegionHelper.getString(R.string.TXT_TAB_TERMS));
                    } else if (RegionHelper.getString(R.string.TXT_CREATE_ACCOUNT_PRIVACY).equals(text)) {
                        NavigationUtils.StartCommonWebViewActivity(getActivity(),
                                Preference.urlForStaticPage("privacy_policy.php"), RegionHelper.getString(R.string.TXT_TAB_PRIVACY));

                    }
                }
            }
        });
        button.setBackgroundResource(R.color.transparent);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams((int) (endLeft - beginLeft),
                rect.height() * 2);
        params.gravity = Gravity.LEFT | Gravity.TOP;
        params.leftMargin = rect.left;
        params.topMargin = (int) (rect.top - rect.height() / 2.0f);

        termsContainer.addView(button, params);

    }

    /**
     * Same span pattern as buildTermsText, applied to the two link phrases inside the sign-up
     * description for the six regions chosen in onCreateView. A missing phrase leaves the spans
     * set before it.
     */
    private SpannableString buildSignUpText() {
        String termsText = RegionHelper.getString(R.string.TXT_SIGN_UP_S_1);
        SpannableString spannableString = new SpannableString(termsText);
        try {

            int start = termsText.indexOf(RegionHelper.getString(R.string.TXT_SIGN_UP_S_2));
            int end = start + RegionHelper.getString(R.string.TXT_SIGN_UP_S_2).length();
            spannableString.setSpan(new UnderlineSpan(), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            spannableString.setSpan(new ClickableSpan() {
                public void onClick(View textView) {
                    if (SigninFragment.this.getActivity() != null) {
                        NavigationUtils.StartCommonWebViewActivity(SigninFragment.this.getActivity(),
                                Preference.urlForStaticPage("terms.php"), RegionHelper.getString(R.string.TXT_TAB_TERMS));
                    }
                }
            }, start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            spannableString.setSpan(new ForegroundColorSpan(Color.parseColor("#8a000000")), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

            start = termsText.indexOf(RegionHelper.getString(R.string.TXT_SIGN_UP_S_3));
            end = start + RegionHelper.getString(R.string.TXT_SIGN_UP_S_3).length();
            spannableString.setSpan(new UnderlineSpan(), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            spannableString.setSpan(new ClickableSpan() {
                public void onClick(View textView) {
                    if (SigninFragment.this.getActivity() != null) {
                        NavigationUtils.StartCommonWebViewActivity(SigninFragment.this.getActivity(),
                                Preference.urlForStaticPage("privacy_policy.php"), RegionHelper.getString(R.string.TXT_TAB_PRIVACY));

                    }
                }
            }, start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            spannableString.setSpan(new ForegroundColorSpan(Color.parseColor("#8a000000")), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return spannableString;
    }

    @Override
    protected void release() {

    }
}
