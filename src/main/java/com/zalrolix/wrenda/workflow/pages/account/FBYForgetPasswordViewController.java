/*
 * Runs the forgot-password screen: the user enters an email or, in the India region outside the
 * baseline test variation, a mobile number, and submitReset decides which reset path to take. An
 * email goes to Account.tryResetPassword, and a success toast closes the screen. A mobile number
 * is kept in pendingContact, and requestPhoneCode asks the API for a code, then opens
 * VerificationActivity with request code 102. When that activity returns RESULT_OK,
 * onActivityResult closes this screen. A progress dialog is shown before each network call and
 * hidden in its callbacks.
 */
package com.zalrolix.wrenda.workflow.pages.account;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.alnoro.wrenda.commonlibrary.tools.DeviceUtils;
import com.alnoro.wrenda.commonlibrary.view.ToastHelper;
import com.zalrolix.fpin.R;
import com.zalrolix.wrenda.FBYActivity;
import com.zalrolix.wrenda.RegionHelper;
import com.zalrolix.wrenda.helper.HttpHelper;
import com.zalrolix.wrenda.helper.TrackerHelper;
import com.zalrolix.wrenda.info.Account;
import com.zalrolix.wrenda.info.FPABTest;
import com.zalrolix.wrenda.tools.AppLogger;
import com.zalrolix.wrenda.tools.PhotobookLogger;
import com.zalrolix.wrenda.utilities.networking.PhotoBookAPI;
import com.zalrolix.wrenda.workflow.pages.home.ServerDevelopModeActivity;
import com.zalrolix.wrenda.workflow.pages.shippingaddress.AddressFormatter;

import org.json.JSONObject;

public class FBYForgetPasswordViewController extends FBYActivity implements NetworkErrorDialogFragment.ErrorDialogListener {

    private EditText emailField;
    private Button resetButton;
    private Drawable clearIcon;
    private ProgressDialog progressDialog;
    private String pendingContact;
    /**
     * Checks mobile number length and validity for the current country code in submitReset.
     */
    protected AddressFormatter phoneValidator = new AddressFormatter();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fbyforgetpassword_activity);

        this.setupEmailField();
        this.setupResetButton();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        TrackerHelper.sendTaplyticsView(this, "Account-ForgetPassword");
    }

    @Override
    protected void release() {

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Request code 102 matches the VerificationActivity launch in requestPhoneCode; a
        // successful verification closes this screen too.
        if (requestCode == 102 && resultCode == RESULT_OK) {
            this.onBackPressed();
            finish();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Request code 13 re-sends the phone code request for pendingContact; the grant results
        // are not read.
        if(requestCode == 13) {
            this.requestPhoneCode();
        }
    }

    private void setupResetButton() {
        resetButton = this.findViewById(R.id.forgetpassword_reset);

        resetButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                submitReset();
            }
        });
    }

    @SuppressLint("ClickableViewAccessibility")
    private void setupEmailField() {
        this.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        setTitle(R.string.forget_password);

        emailField = findViewById(R.id.forgetpassword_email);
        if (emailField != null) {
            // Same region and test-variation condition as in submitReset, so the hint offers
            // mobile number input exactly when mobile numbers are accepted.
            if (RegionHelper.isIN() && !FPABTest.isVariationBaseline("user_registration")) {
                emailField.setHint(R.string.TXT_MOBILENUMBER_OR_EMAIL);
            }
            emailField.setImeOptions(EditorInfo.IME_ACTION_SEND | EditorInfo.IME_FLAG_NO_EXTRACT_UI);

            // TYPE_NULL keeps the keyboard from opening until the first touch, when the listener
            // below switches to a text input type.
            emailField.setInputType(InputType.TYPE_NULL);

            // Bounds must be set because setCompoundDrawables, unlike the intrinsic-bounds
            // variant, draws with the drawable's own bounds.
            clearIcon = getResources().getDrawable(android.R.drawable.presence_offline);
            clearIcon.setBounds(0, 0, clearIcon.getIntrinsicWidth(), clearIcon.getIntrinsicHeight());
            emailField.setCompoundDrawables(null, null, null, null);

            emailField.setOnTouchListener(new OnTouchListener() {

                @SuppressLint("ClickableViewAccessibility")
                @Override
                public boolean onTouch(View view, MotionEvent event) {

                    // Every touch sets the text input type, so the keyboard becomes available
                    // after the first tap.
                    emailField.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD
                            | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);

                    // Index 2 is the right-hand drawable, which holds the clear icon only while
                    // the field has text.
                    if (emailField.getCompoundDrawables()[2] == null) {
                        return false;
                    }

                    if (event.getAction() != MotionEvent.ACTION_UP) {
                        return false;
                    }

                    // a tap on the clear icon empties the field
                    if (event.getX() > emailField.getWidth() - emailField.getPaddingRight() - clearIcon.getIntrinsicWidth()) {
                        emailField.setText("");
                        emailField.setCompoundDrawables(null, null, null, null);
                    }

                    return false;
                }
            });

            emailField.addTextChangedListener(new TextWatcher() {
                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    // True when the field is empty, in which case the clear icon is removed; any
                    // text shows it.
                    boolean visible = emailField.getText().toString().equals("");
                    emailField.setCompoundDrawables(null, null, visible ? null : clearIcon, null);
                }

                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void afterTextChanged(Editable s) {
                }
            });

            // The Send action on the keyboard (set by the IME options above) submits the same way
            // as the reset button.
            emailField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView textView, int id, KeyEvent keyEvent) {
                    if (id == EditorInfo.IME_ACTION_SEND) {
                        submitReset();
                        return true;
                    }

                    return false;
                }
            });
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // Exceptions from the superclass are logged rather than propagated.
        try {
            super.onConfigurationChanged(newConfig);
        } catch (Exception e) {
            PhotobookLogger.error(e.toString());
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Home triggers back navigation; every item returns true, so no selection falls through to
        // the superclass.
        int id = item.getItemId();
        if(id == android.R.id.home) {
            this.onBackPressed();
        }

        return true;
    }

    private void submitReset() {
        String email = emailField.getText().toString().trim();
        // Collects the validation error; an empty message means the input passed.
        String message = new String();

        // In this branch the input may be an email, a full mobile number or a mobile number in the
        // form checked by the "Pure" validator; each check runs only if its length check passes.
        if (RegionHelper.isIN() && !FPABTest.isVariationBaseline("user_registration")) {
            boolean email_valid = DeviceUtils.isValidEmail(email);
            boolean mobile_valid = false;
            boolean pure_mobile_valid = false;
            // When the input is empty or phone-number debug mode is on, both mobile flags are
            // forced true, so in debug mode any non-empty text is accepted.
            if (!TextUtils.isEmpty(email) && !ServerDevelopModeActivity.isPhoneNumberDebugMode()) {
                if (phoneValidator.checkLength(email, RegionHelper.getCountryCode())) {
                    mobile_valid = phoneValidator.checkValid(email, RegionHelper.getCountryCode());
                }

                if (phoneValidator.checkLengthPure(email,RegionHelper.getCountryCode())) {
                    pure_mobile_valid = phoneValidator.checkValidPure(email, RegionHelper.getCountryCode());
                }
            } else {
                mobile_valid = true;
                pure_mobile_valid = true;
            }

            if (TextUtils.isEmpty(email)) {
                message += RegionHelper.getString(R.string.DLG_TEXT_UNABLE_SIGN_IN_EMPTY_EMAIL_MOBILE);
            } else if (!email_valid && !mobile_valid && !pure_mobile_valid) {
                message += RegionHelper.getString(R.string.DLG_TEXT_UNABLE_SIGN_IN_EMAIL_MOBILE);
            }

            if (TextUtils.isEmpty(message)) {
                // A valid email falls through to the shared email reset below; any other accepted
                // input takes the phone path and stops here.
                if (!email_valid) {
                    if (!TextUtils.isEmpty(email)) {
                        showProgress();
                        // Stored so requestPhoneCode can also be called again from
                        // onRequestPermissionsResult; both API callbacks clear it.
                        pendingContact = email;

                        requestPhoneCode();
                        return;
                    }
                }
            } else {
                try {
                    android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
                    builder.setTitle(R.string.forget_password_reset);
                    builder.setMessage(message)
                            .setPositiveButton(R.string.TXT_OK, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {

                                }
                            });

                    Dialog dialog = builder.create();
                    dialog.show();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return;
            }

        } else if (!DeviceUtils.isValidEmail(email)) {
            message += RegionHelper.getString(R.string.DLG_TEXT_UNABLE_SIGN_IN_EMAIL);
        }

        // Reached only from the non-India branch, whose single possible message is the same string
        // shown here.
        if (!TextUtils.isEmpty(message)) {
            try {
                android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
                builder.setTitle(R.string.forget_password_reset);
                builder.setMessage(RegionHelper.getString(R.string.DLG_TEXT_UNABLE_SIGN_IN_EMAIL))
                        .setPositiveButton(R.string.TXT_OK, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {

                            }
                        });

                Dialog dialog = builder.create();
                dialog.show();
            } catch (Exception e) {

            }
            return;
        }

        showProgress();

        // Both callbacks hide the progress dialog and show the server's message; only success
        // closes the screen.
        Account.tryResetPassword(email, new Account.AccountAPICallback() {
            @Override
            public void onSuccess(JSONObject object) {
                try {
                    FBYForgetPasswordViewController.this.hideProgress();
                    ToastHelper.makeText(FBYForgetPasswordViewController.this, object.optString(HttpHelper.kResponseMessage), Toast.LENGTH_LONG).show();

                    onBackPressed();
                    finish();
                } catch (Exception e) {
                    // Any exception while closing the screen is reported and logged, not rethrown.
                    PhotobookLogger.sendExceptionToGA(e);
                    AppLogger.e("error", "onSuccess: "+e.getMessage());
                }
            }

            @Override
            public void onFailed(JSONObject object) {
                FBYForgetPasswordViewController.this.hideProgress();
                ToastHelper.makeText(FBYForgetPasswordViewController.this, object.optString(HttpHelper.kResponseMessage), Toast.LENGTH_LONG).show();
            }
        });
    }

    private void requestPhoneCode() {
        // The vcode from the response is passed to VerificationActivity along with the number and
        // the forgot-password launch type.
        PhotoBookAPI.getsInstance().accountGetPhoneCode(pendingContact, null, "01003", new PhotoBookAPI.APICallBack() {
            @Override
            public void onSuccess(JSONObject jsonObject) {
                Intent intent = new Intent(FBYForgetPasswordViewController.this, VerificationActivity.class);
                intent.putExtra("launchtype", VerificationActivity.LaunchType.TYPE_FORGETPASSWORD.ordinal());
                intent.putExtra("mobilenumber", pendingContact);
                intent.putExtra("vcode", jsonObject.optString("vcode"));
                // Request code 102 is handled in onActivityResult.
                startActivityForResult(intent, 102);
                hideProgress();
                pendingContact = null;
            }

            @Override
            public void onFailed(JSONObject jsonObject) {
                hideProgress();
                ToastHelper.makeText(FBYForgetPasswordViewController.this, jsonObject.optString(HttpHelper.kResponseMessage), Toast.LENGTH_LONG).show();
                pendingContact = null;
            }
        });
    }

    private void showProgress() {
        // Each call creates a new dialog and replaces the reference, so the one hideProgress later
        // dismisses is the most recent.
        progressDialog = new ProgressDialog(FBYForgetPasswordViewController.this);
        progressDialog.setTitle(RegionHelper.getString(R.string.forget_password_reset)+"...");
        progressDialog.setMessage(RegionHelper.getString(R.string.TXT_GETTING_HISTORY_MSG));
        progressDialog.show();
    }

    private void hideProgress() {
        // Skips dismissal once the activity is finishing.
        if (isFinishing()) {
            return;
        }

        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
            progressDialog = null;
        }
    }

    @Override
    public void onDialogPositiveClick(android.support.v4.app.DialogFragment fragment) {
        // Confirming the network error dialog only closes it.
        fragment.dismiss();
    }
}
