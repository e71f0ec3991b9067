/*
 * Runs the phone verification-code screen that finishes one of six account flows: create,
 * forgotten password, existing-account sign-in, account update, and the two token sign-ins.
 * onCreate reads the flow and the user's data from the intent extras, picks a type code, and fills
 * the code view from a preset extra, an SMS listener, or the clipboard in onResume. For the create
 * and forgot-password flows it also shows a password field with rule tips. The verify button runs
 * submitVerification, which checks the input and calls the account or API method for the launch
 * type, and the resend button runs requestVerificationCode. Results go back to the caller through
 * setResult extras such as success, json and isJumpAfterLogin, and the progress dialog shown
 * before each request is dismissed when its callback runs.
 */
package com.zalrolix.wrenda.workflow.pages.account;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.appevents.AppEventsConstants;
import com.facebook.appevents.AppEventsLogger;
import com.alnoro.wrenda.commonlibrary.tools.DeviceUtils;
import com.alnoro.wrenda.commonlibrary.view.ToastHelper;
import com.zalrolix.fpin.R;
import com.zalrolix.wrenda.DeepLinkController;
import com.zalrolix.wrenda.FBYActivity;
import com.zalrolix.wrenda.PurpleRainApp;
import com.zalrolix.wrenda.RegionHelper;
import com.zalrolix.wrenda.helper.AorBTestHelper;
import com.zalrolix.wrenda.helper.HttpHelper;
import com.zalrolix.wrenda.helper.PushNotificationHelper;
import com.zalrolix.wrenda.helper.SMSHelper;
import com.zalrolix.wrenda.info.Account;
import com.zalrolix.wrenda.info.DeveloperPreferences;
import com.zalrolix.wrenda.info.ServerResponseErrorCode;
import com.zalrolix.wrenda.tools.AppLogger;
import com.zalrolix.wrenda.tools.PhotobookLogger;
import com.zalrolix.wrenda.tools.PreferenceStore;
import com.zalrolix.wrenda.tools.WrendaCommonUtils;
import com.zalrolix.wrenda.tools.verificationcode.VerificationCodeView;
import com.zalrolix.wrenda.utilities.networking.FacebookAppUserIdManager;
import com.zalrolix.wrenda.utilities.networking.PhotoBookAPI;
import com.zalrolix.wrenda.utilities.networking.PromoOverlayController;
import com.zalrolix.wrenda.workflow.pages.selectphoto.facebook.FacebookGalleryProvider;
import com.zalrolix.wrenda.workflow.pages.selectphoto.instagram.InstagramGalleryProvider;

import java.util.ArrayList;
import java.util.List;

import me.grantland.widget.AutofitTextView;

import org.json.JSONArray;
import org.json.JSONObject;

public class VerificationActivity extends FBYActivity {
    /**
     * Callers pass the ordinal as the int extra launchtype, and onCreate maps it back with
     * values(), so reordering these constants changes which flow an existing caller starts, and an
     * out-of-range int throws during onCreate.
     */
    public enum LaunchType {
        TYPE_CREATEACCOUNT,
        TYPE_FORGETPASSWORD,
        TYPE_EXISTACCOUNT,
        TYPE_UPDATEACCOUNT,
        TYPE_LOGINWITHGOOGLE,
        TYPE_LOGINWITHFACEBOOK
    }
    private static final String TAG = "VerificationActivity";

    private VerificationCodeView codeView;
    private Button verifyButton;
    private Button resendButton;
    private ProgressDialog progressDialog;
    private ActionBar actionBar;
    /**
     * Stays the create flow when the intent has no launchtype extra or no extras at all.
     */
    private LaunchType launchType = LaunchType.TYPE_CREATEACCOUNT;
    private String mobileNumber;
    private String email;
    /**
     * Chosen in onCreate from the launch type and sent with each resend request; it stays null
     * when the intent has no extras, which turns requestVerificationCode into a silent no-op.
     */
    private String typeCode;
    /**
     * Code passed in through the vcode extra and shown in the code view at startup.
     */
    private String presetVcode;

    /**
     * Existing password from the intent, sent by the existing-account login and the account update
     * calls; the create and forgot-password calls read the password from passwordEdit instead.
     */
    private String password;
    private String phone;
    private String firstName;
    private String lastName;
    private String inviteCode;
    private String inviteLink;

    /**
     * Sent by the Facebook token flow and echoed back in its failure result under the userId
     * extra.
     */
    private String userId;
    /**
     * Sent by the Google token flow; its failure result returns this value under the userId extra,
     * not the userId field.
     */
    private String idToken;
    /**
     * Only read from the extras and echoed back in the failure results of the two token flows.
     */
    private boolean justDismissProgress = false;
    private ClipboardManager clipboardManager;

    // update account
    private String newPassword;
    private String newPasswordConfirm;

    /**
     * The views from here down to showPasswordBox are assigned only when the password section is
     * shown, so the code that uses them runs only on those paths.
     */
    private LinearLayout passwordTipContainer;
    private TextView passwordTipMessage;
    private EditText passwordEdit;
    private FrameLayout buttonContainer;
    private CheckBox showPasswordBox;

    /**
     * Filled by buildPasswordTips with one view per displayed rule; setTipColor looks views up by
     * the same index used for passwordRules and ignores any index past the end of this list.
     */
    private List<TextView> passwordTipViews = new ArrayList<>();
    /**
     * Rebuilt by loadPasswordRules from DeveloperPreferences; each rule holds a regex, a title and
     * a required flag, and updatePasswordTips matches the whole password against each regex.
     */
    private List<CreateAccountFragment.PasswordRule> passwordRules = new ArrayList<>();
    /**
     * Both colors are resolved once, when the activity object is constructed, through the
     * application instance rather than this activity's context.
     */
    private int errorColor = PurpleRainApp.getLastInstance().getResources().getColor(R.color.clrRed);
    private int validColor = PurpleRainApp.getLastInstance().getResources().getColor(R.color.password_tip_txt);

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_account_verification);

        actionBar = getSupportActionBar();
        actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        setTitle(R.string.TXT_VERIFICATION);
        clipboardManager = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);

        // Registered here and unregistered in onDestroy. A code received by SMS overwrites
        // whatever the code view holds, and the null check covers a callback that arrives before
        // codeView is assigned further down.
        SMSHelper.getInstance().register(this, new SMSHelper.ISMSListener() {
            @Override
            public void onRecieve(String code) {
                if(!TextUtils.isEmpty(code) && codeView != null) {
                    codeView.setText(code);
                }
            }
        });

        // Every key is optional, so a missing key leaves its field null and later calls receive
        // that null.
        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            if (bundle.containsKey("launchtype")) {
                launchType = LaunchType.values()[bundle.getInt("launchtype")];
            }
            if (bundle.containsKey("mobilenumber")) {
                mobileNumber = bundle.getString("mobilenumber");
            }
            if (bundle.containsKey("vcode")) {
                presetVcode = bundle.getString("vcode");
            }
            if(bundle.containsKey("sFirstname")) {
                firstName = bundle.getString("sFirstname");
            }
            if(bundle.containsKey("sLastname")) {
                lastName = bundle.getString("sLastname");
            }
            if(bundle.containsKey("sEmail")) {
                email = bundle.getString("sEmail");
            }
            if(bundle.containsKey("sPassword")) {
                password = bundle.getString("sPassword");
            }
            if(bundle.containsKey("sPhone")) {
                phone = bundle.getString("sPhone");
            }
            if(bundle.containsKey("sInviteCode")) {
                inviteCode = bundle.getString("sInviteCode");
            }
            if(bundle.containsKey("sInviteLink")) {
                inviteLink = bundle.getString("sInviteLink");
            }
            if(bundle.containsKey("idToken")) {
                idToken = bundle.getString("idToken");
            }
            if(bundle.containsKey("userId")) {
                userId = bundle.getString("userId");
            }

            if(bundle.containsKey("justDismissProgressDlg")) {
                justDismissProgress = bundle.getBoolean("justDismissProgressDlg");
            }

            // The new-password extras are read only for the update flow; newPassword is what
            // changeInfo sends.
            if(launchType == LaunchType.TYPE_UPDATEACCOUNT) {
                if (bundle.containsKey("sNew")) {
                    newPassword = bundle.getString("sNew");
                }
                if (bundle.containsKey("sNewComfirm")) {
                    newPasswordConfirm = bundle.getString("sNewComfirm");
                }
            }

            // Set the typecode
            if (launchType == LaunchType.TYPE_CREATEACCOUNT || launchType == LaunchType.TYPE_LOGINWITHGOOGLE || launchType == LaunchType.TYPE_LOGINWITHFACEBOOK) {
                // The create flow and both token sign-in flows share one type code, and every
                // other launch type has its own.
                typeCode = "01001";
            } else if (launchType == LaunchType.TYPE_FORGETPASSWORD) {
                typeCode = "01003";
            } else if (launchType == LaunchType.TYPE_EXISTACCOUNT) {
                typeCode = "01002";
            } else if(launchType == LaunchType.TYPE_UPDATEACCOUNT) {
                typeCode = "01004";
            }
        }

        codeView = findViewById(R.id.code);
        // The preset code is shown first, so an SMS code or a clipboard code found in onResume can
        // replace it later.
        if (presetVcode != null) {
            codeView.setText(presetVcode);
        }

        LinearLayout container = findViewById(R.id.layout_password);
        passwordEdit = findViewById(R.id.edtPassword);
        passwordTipContainer = findViewById(R.id.passwordtipcontainer);

        // Only the create and forgot-password flows show the password section; submitVerification
        // checks this container's visibility to decide whether a password is required.
        if (launchType == LaunchType.TYPE_EXISTACCOUNT
                || launchType == LaunchType.TYPE_UPDATEACCOUNT
                || launchType == LaunchType.TYPE_LOGINWITHGOOGLE
                || launchType == LaunchType.TYPE_LOGINWITHFACEBOOK) {
            container.setVisibility(View.GONE);
        } else {
            // Setting a password input type makes the TextView switch to a monospace typeface, so
            // each setInputType in this class is followed by setTypeface(DEFAULT) to keep the font
            // the same.
            passwordEdit.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
            passwordEdit.setTypeface(Typeface.DEFAULT);
            passwordEdit.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI);
            // The emoji filter is added before passwordWatcher, so passwordWatcher only sees text
            // the filter has already cleaned.
            passwordEdit.addTextChangedListener(new EmojiFilterWatcher(passwordEdit));

            if (launchType == LaunchType.TYPE_FORGETPASSWORD) {
                // For a password reset the hint reuses the new-password string with any asterisk
                // removed.
                passwordEdit.setHint(RegionHelper.getString(R.string.strNewPassword).replace("*", ""));
            }

            // The tips show only while the field has focus, preferences are ready and at least one
            // rule is loaded; INVISIBLE rather than GONE keeps the space the container takes in
            // the layout.
            passwordEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View v, boolean hasFocus) {
                    if (hasFocus && DeveloperPreferences.isReady()) {
                        if(passwordRules == null || passwordRules.isEmpty()) {
                            passwordTipContainer.setVisibility(View.INVISIBLE);
                        } else {
                            passwordTipContainer.setVisibility(View.VISIBLE);
                        }
                    } else {
                        passwordTipContainer.setVisibility(View.INVISIBLE);
                    }
                }
            });
            passwordEdit.addTextChangedListener(passwordWatcher);

            // The checkbox may be missing from the layout, so the show-password setup is skipped
            // when it is null.
            showPasswordBox = findViewById(R.id.chkShowPassword);
            if (showPasswordBox != null) {
                showPasswordBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        if (isChecked) {
                            if (passwordEdit != null) {
                                passwordEdit.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
                                passwordEdit.setTypeface(Typeface.DEFAULT);
                            }
                        } else {
                            if (passwordEdit != null) {
                                passwordEdit.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                                passwordEdit.setTypeface(Typeface.DEFAULT);
                            }
                        }
                        if (passwordEdit != null) {
                            // Setting the text again after changing the input type runs both text
                            // watchers, so the tip colors are checked again for the same text.
                            passwordEdit.setText(passwordEdit.getEditableText().toString());
                            // make sure showing the cursor on the end when switch text visibility
                            passwordEdit.setSelection(passwordEdit.getEditableText().length());
                        }
                        // The choice is saved and read back on the next start, where a missing
                        // value defaults to showing the password.
                        PreferenceStore.instance().putBoolean("CreateAccount_page_show_password", isChecked);
                    }
                });

                // 初始化 showpassword 的状态
                if (PreferenceStore.instance().getBoolean("CreateAccount_page_show_password", true)) {
                    // setChecked runs the listener above only when the state actually changes, so
                    // the input type is also set here directly for the case where the box already
                    // has the wanted state.
                    showPasswordBox.setChecked(true);
                    if (passwordEdit != null) {
                        passwordEdit.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
                        passwordEdit.setTypeface(Typeface.DEFAULT);
                    }
                } else {
                    showPasswordBox.setChecked(false);
                    if (passwordEdit != null) {
                        passwordEdit.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                        passwordEdit.setTypeface(Typeface.DEFAULT);
                    }
                }
            }

            // Places the tip container relative to the button row. Because the listener stays
            // registered until the container has a measured height and buttonContainer is set, it
            // can run again on later layouts. Example: a measured height of 334 px gives refHeight
            // 84, so with a button top of 1000 px the top margin is 1000 - 334 + 84 = 750 px plus
            // 5 dp in pixels.
            passwordTipContainer.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    if (passwordTipContainer.getMeasuredHeight() > 0 && buttonContainer != null) {
                        float screenWidth = WrendaCommonUtils.getScreenSize().width;
                        int refHeight = (int)(passwordTipContainer.getMeasuredHeight() / 334f * 84f);
                        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams)passwordTipContainer.getLayoutParams();
                        params.topMargin = buttonContainer.getTop() - passwordTipContainer.getMeasuredHeight() + refHeight + DeviceUtils.dipToPixels(PurpleRainApp.getLastInstance(), 5);
                        passwordTipContainer.setLayoutParams(params);
                        // Removing the listener after the first adjustment stops the margin being
                        // added again on every later layout pass.
                        passwordTipContainer.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    }
                }
            });
            passwordTipMessage = findViewById(R.id.passwordtipmessage);
            // The message starts in the error color until a password meets the rules.
            passwordTipMessage.setTextColor(errorColor);
            // Rules load only once the developer preferences are ready; otherwise both lists stay
            // empty and the focus listener keeps the tips hidden.
            if (DeveloperPreferences.isReady()) {
                loadPasswordRules();
                buildPasswordTips(passwordTipContainer);
                resetTipColors();
            }

            buttonContainer = findViewById(R.id.button_container);
            final LinearLayout passwordTipParent = findViewById(R.id.passwordtipparent);
            // Runs at most once, because it removes itself right away. It changes the layout only
            // when no rule tips were added to the tip row. Example: a measured height of 334 px
            // gives refHeight 80, so the container becomes 80 px plus twice 18 sp in pixels, and
            // its top margin is the button top minus that height plus 80.
            passwordTipMessage.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    passwordTipMessage.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    if (passwordTipParent.getChildCount() > 0) {
                        return;
                    } else {
                        int refHeight = (int)(passwordTipContainer.getMeasuredHeight() / 334f * 80f);
                        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams)passwordTipContainer.getLayoutParams();
                        params.height = refHeight + DeviceUtils.sp2px(PurpleRainApp.getLastInstance(), 18) * 2;
                        params.topMargin = buttonContainer.getTop() - params.height + refHeight;
                        passwordTipContainer.setLayoutParams(params);
                    }
                }
            });
        }

        verifyButton = findViewById(R.id.btn_verify);
        // Both buttons are wired after all the fields above are set, so a click never sees a
        // half-initialised screen.
        verifyButton.setOnClickListener(this::onVerifyClick);

        resendButton = findViewById(R.id.btn_resend);
        resendButton.setOnClickListener(this::onResendClick);
    }

    private void onVerifyClick(View button) {
        submitVerification();
    }

    private void onResendClick(View button) {
        requestVerificationCode();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Unregistering here stops the SMS callback from reaching this activity after it is
        // destroyed.
        SMSHelper.getInstance().unregister(this);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Get the data from clipboard.
        try {
            // Reads the first clip item and pulls a code out of it with the same parser the SMS
            // path uses. Any exception is printed and swallowed, so a clipboard problem does not
            // stop the resume, for example a clip item whose getText() is null.
            ClipData clip = clipboardManager.getPrimaryClip();
            if (clip != null && clip.getItemCount() > 0) {
                String clipText = clip.getItemAt(0).getText().toString();
                String verificationCode = SMSHelper.getInstance().getDynamicPassword(clipText);
                boolean clipCodeValid = false;

                String lastVerificationCode = PreferenceStore.instance().getString("last_vcode_fromclipborad", "");
                // This reduces to: no code has been stored yet, or the stored code differs from
                // this one, ignoring case. Example: if the stored code is 1234, a clip giving 1234
                // is rejected so the same clip is not applied on every resume, while one giving
                // 5678 is accepted.
                if ((!TextUtils.isEmpty(lastVerificationCode) && !lastVerificationCode.equalsIgnoreCase(verificationCode)) ||
                        TextUtils.isEmpty(lastVerificationCode)) {
                    clipCodeValid = true;
                }
                // The length check applies to the raw clip text, not to the extracted code, so
                // only a clip of exactly four characters can fill the view; a clip such as "code
                // 1234" is rejected.
                if (TextUtils.isEmpty(clipText) || clipText.length() != 4) {
                    clipCodeValid = false;
                }
                if (codeView != null && !TextUtils.isEmpty(verificationCode) && clipCodeValid) {
                    codeView.setText(verificationCode);
                    // Stores the accepted code so the same clipboard content is skipped on later
                    // resumes.
                    PreferenceStore.instance().putString("last_vcode_fromclipborad", verificationCode);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void release() {

    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The action bar's up arrow behaves like the back key.
        if (item.getItemId() == android.R.id.home) {
            this.onBackPressed();
            return true; //返回true表示你自己处理此事件
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Checks the code and, if the section is visible, the password, then makes one server call
     * chosen by launchType. Each call shows a progress dialog first, and its callbacks dismiss
     * that dialog and then either return a result through setResult and finish or show a message
     * while the screen stays open.
     */
    private void submitVerification() {
        String verificationCode;

        // Every flow needs mobileNumber here, even though only the forgot-password and
        // existing-account calls send it; the others send phone. Without it the click does nothing
        // and shows no dialog.
        if (TextUtils.isEmpty(mobileNumber)) {
            return;
        }
        String errorMessage = "";

        verificationCode = codeView.getText();
        // The code must be exactly four characters, so for example 123 or 12345 adds the
        // verification tip to the message.
        if (TextUtils.isEmpty(verificationCode) || verificationCode.length() != 4) {
            errorMessage += RegionHelper.getString(R.string.TXT_VERIFICATION_TIP);
        }

        LinearLayout container = findViewById(R.id.layout_password);
        if (container != null && container.getVisibility() == View.VISIBLE && passwordEdit != null) {
            // Messages are joined with a newline so the code problem and the password problem can
            // appear in one dialog.
            if (!TextUtils.isEmpty(errorMessage)) errorMessage += "\n";
            if (TextUtils.isEmpty(passwordEdit.getText().toString())) {
                errorMessage += RegionHelper.getString(R.string.DLG_TEXT_ENTERPASSWORD);
            }
        }

        // Any problem shows a dialog with a flow-specific title, and the return stops the request
        // from being sent.
        if (!TextUtils.isEmpty(errorMessage)) {
            String title = "";
            if (launchType == LaunchType.TYPE_CREATEACCOUNT || launchType == LaunchType.TYPE_LOGINWITHGOOGLE || launchType == LaunchType.TYPE_LOGINWITHFACEBOOK) {
                title = RegionHelper.getString(R.string.DLG_TITLE_UNABLE_CREATE_ACCOUNT);
            } else if (launchType == LaunchType.TYPE_FORGETPASSWORD) {
                title = RegionHelper.getString(R.string.forget_password_reset);
            } else if (launchType == LaunchType.TYPE_EXISTACCOUNT) {
                title = RegionHelper.getString(R.string.DLG_TITLE_UNABLE_SIGN_IN);
            } else if (launchType == LaunchType.TYPE_UPDATEACCOUNT) {
                title = RegionHelper.getString(R.string.DLG_TITLE_UNABLE_CHANGE_PASSWORD);
            }

            // Error message.
            try {
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(title);
                builder.setMessage(errorMessage)
                        .setPositiveButton(R.string.TXT_OK, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                            }
                        });
                builder.create().show();
            } catch (Exception e) {
                e.printStackTrace();
            }

            return;
        }

        // The create flow sends the typed password from passwordEdit, not the password extra.
        if (launchType == LaunchType.TYPE_CREATEACCOUNT) {
            showProgressDialog(RegionHelper.getString(R.string.DLG_TITLE_CREATING),
                    RegionHelper.getString(R.string.TXT_GETTING_HISTORY_MSG));

            Account.tryCreateAccount(this.email, passwordEdit.getText().toString(), firstName, lastName, this.inviteCode,
                    this.inviteLink, phone, verificationCode, new Account.AccountAPICallback() {
                        @Override
                        public void onSuccess(JSONObject responseData) {
                            // Success counts only once Account reports a login; otherwise the
                            // dialog is dismissed and the user stays on this screen.
                            if (Account.hasLogin()) {
                                // The tracking, push-token and gallery-token steps are wrapped
                                // together, so an exception in any of them skips the rest of the
                                // block but does not stop the navigation below.
                                try {
                                    DeepLinkController.sharedController().removeDeepLinkInviteCode();

                                    AorBTestHelper.trackUserRegisteredBySignUp();
                                    AorBTestHelper.trackUserRegisteredFromAll();

                                    AorBTestHelper.trackAccountCreated();

                                    FacebookAppUserIdManager.shareInstance().checkFacebookAppUserID();

                                    PushNotificationHelper.uploadPushTokenDirectly(VerificationActivity.this);

                                    AppEventsLogger logger = AppEventsLogger.newLogger(VerificationActivity.this);
                                    Bundle parameters = new Bundle();
                                    parameters.putString(AppEventsConstants.EVENT_PARAM_REGISTRATION_METHOD, "Email");
                                    logger.logEvent(AppEventsConstants.EVENT_NAME_COMPLETED_REGISTRATION, parameters);

                                    // Sets the count of each loaded rule back to zero after the
                                    // registration succeeds.
                                    resetRuleCounts();

                                    FacebookGalleryProvider.registerTokenForFacebook();
                                    InstagramGalleryProvider.registerTokenForInstagram();

                                } catch (Exception e) {

                                }

                                AppLogger.appendScreenLog("Action", "Create Account");

                                // requestSync runs on the urgent queue, and the dismissal, welcome
                                // toast and finish are posted to the main queue from inside that
                                // runnable, so they are queued only after requestSync returns.
                                PurpleRainApp.getLastInstance().postInUrgentQuery(new Runnable() {
                                    @Override
                                    public void run() {
                                        PromoOverlayController.getInstance().requestSync();

                                        PurpleRainApp.getLastInstance().postInMainQuery(new Runnable() {
                                            @Override
                                            public void run() {
                                                dismissProgressDialog();

                                                try {
                                                    // The toast uses the account's first name when one
                                                    // is available and a plain welcome otherwise.
                                                    String accountFirstName = Account.getAccountFirstName();
                                                    if (accountFirstName != null) {
                                                        String accountName = RegionHelper.getString(R.string.TXT_WELCOME) + " " + accountFirstName + " !";
                                                        ToastHelper.makeText(VerificationActivity.this, accountName, Toast.LENGTH_SHORT).show();
                                                    } else {
                                                        ToastHelper.makeText(VerificationActivity.this, RegionHelper.getString(R.string.TXT_WELCOME) + "~~", Toast.LENGTH_SHORT).show();
                                                    }
                                                    // Local account instance data is cleared before the
                                                    // activity returns RESULT_OK with isJumpAfterLogin
                                                    // set to true.
                                                    Account.clearLocalInstanceInfo();
                                                    Intent intent = new Intent();
                                                    intent.putExtra("isJumpAfterLogin", true);
                                                    setResult(Activity.RESULT_OK, intent);
                                                    finish();
                                                } catch (Exception e) {
                                                    PhotobookLogger.sendExceptionToGA(e);
                                                }
                                            }
                                        });
                                    }
                                });
                            } else {
                                dismissProgressDialog();
                            }
                        }

                        @Override
                        public void onFailed(JSONObject errorData) {
                            dismissProgressDialog();
                            try {
                                if (!Account.hasLogin()) {
                                    if (errorData.optInt("error") == ServerResponseErrorCode.ERROR_EMAIL_EXIST) {
                                        showLoginPromptDialog(errorData);
                                    } else if (errorData.optInt("error") == ServerResponseErrorCode.ERROR_MOBILENUMBER_EXIST) {
                                        showPhoneTakenDialog(errorData);
                                    } else {
                                        String errorTitle;
                                        if (errorData.has("title") && !TextUtils.isEmpty(errorData.optString("title"))) {
                                            errorTitle = errorData.optString("title");
                                        } else {
                                            errorTitle = getResources().getString(R.string.DLG_TITLE_UNABLE_CREATE_ACCOUNT);
                                        }
                                        String errorMessage = errorData.optString(HttpHelper.kResponseMessage);
                                        showErrorDialog(errorTitle, errorMessage);
                                    }
                                }
                            } catch (Exception e) {
                                PhotobookLogger.error(e.toString());
                            }
                        }
                    });
        } else if (launchType == LaunchType.TYPE_FORGETPASSWORD) {
            showProgressDialog(RegionHelper.getString(R.string.forget_password_reset) + "...",
                    RegionHelper.getString(R.string.TXT_GETTING_HISTORY_MSG));

            // Sends the mobile number, the code and the typed new password. On success it shows
            // the server message as a toast and returns RESULT_OK with no data.
            PhotoBookAPI.getsInstance().accountResetPasswordByPhone(mobileNumber, verificationCode, passwordEdit.getText().toString(), new PhotoBookAPI.APICallBack() {
                @Override
                public void onSuccess(JSONObject responseData) {
                    try {
                        dismissProgressDialog();
                        ToastHelper.makeText(VerificationActivity.this, responseData.optString(HttpHelper.kResponseMessage), Toast.LENGTH_LONG).show();

                        setResult(Activity.RESULT_OK);
                        finish();
                    } catch (Exception e) {
                        PhotobookLogger.sendExceptionToGA(e);
                        AppLogger.error("error", "onSuccess: " + e.getMessage());
                    }
                }

                @Override
                public void onFailed(JSONObject errorData) {
                    dismissProgressDialog();
                    ToastHelper.makeText(VerificationActivity.this, errorData.optString(HttpHelper.kResponseMessage), Toast.LENGTH_LONG).show();
                }
            });
        } else if (launchType == LaunchType.TYPE_EXISTACCOUNT) {
            showProgressDialog(RegionHelper.getString(R.string.freeprint_login),
                    RegionHelper.getString(R.string.TXT_GETTING_HISTORY_MSG));

            // The success and failure callbacks both return RESULT_OK with a success flag and the
            // JSON payload as a string, and the screen closes either way, so the caller has to
            // check the success extra.
            Account.tryLogin(mobileNumber, password, verificationCode, new Account.AccountAPICallback() {
                @Override
                public void onSuccess(JSONObject responseData) {
                    dismissProgressDialog();
                    try {
                        Intent intent = new Intent();
                        intent.putExtra("success", true);
                        intent.putExtra("json", responseData.toString());
                        setResult(Activity.RESULT_OK, intent);
                        finish();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onFailed(JSONObject errorData) {
                    dismissProgressDialog();
                    try {
                        Intent intent = new Intent();
                        intent.putExtra("success", false);
                        intent.putExtra("json", errorData.toString());
                        setResult(Activity.RESULT_OK, intent);
                        finish();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        } else if (launchType == LaunchType.TYPE_UPDATEACCOUNT) {
            showProgressDialog(RegionHelper.getString(R.string.DLG_TITLE_CHANGING),
                    RegionHelper.getString(R.string.TXT_GETTING_HISTORY_MSG));

            // Sends the stored account fields, the new password and the code. Success returns the
            // JSON to the caller, while failure shows a dialog and keeps this screen open so the
            // user can try again.
            PhotoBookAPI.getsInstance().changeInfo(this.email, this.password, this.newPassword, this.firstName, this.lastName, this.phone, this.inviteCode, verificationCode, new PhotoBookAPI.APICallBack() {
                @Override
                public void onSuccess(JSONObject responseData) {
                    dismissProgressDialog();
                    try {
                        Intent intent = new Intent();
                        intent.putExtra("success", true);
                        intent.putExtra("json", responseData.toString());
                        setResult(Activity.RESULT_OK, intent);
                        finish();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onFailed(JSONObject errorData) {
                    dismissProgressDialog();
                    try {
                        String errorTitle = RegionHelper.getString(R.string.DLG_TITLE_UNABLE_CHANGE_PASSWORD);
                        if (errorData.has("title") && !TextUtils.isEmpty(errorData.optString("title"))) {
                            errorTitle = errorData.optString("title");
                        }
                        String errorMessage = errorData.optString(HttpHelper.kResponseMessage);
                        new AlertDialog.Builder(VerificationActivity.this)
                                .setTitle(errorTitle)
                                .setMessage(errorMessage)
                                .setPositiveButton(RegionHelper.getString(R.string.TXT_OK), null)
                                .create()
                                .show();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        } else if (launchType == LaunchType.TYPE_LOGINWITHGOOGLE) {
            showProgressDialog(RegionHelper.getString(R.string.DLG_TITLE_CREATING),
                    RegionHelper.getString(R.string.TXT_GETTING_HISTORY_MSG));

            // Success finishes only when a login exists. A failure whose data holds an error key
            // goes back to the caller with the names, the dismiss flag and idToken under the
            // userId extra; any other failure shows a dialog and the screen stays open.
            Account.tryLoginUsingGoogleSignToken(this.email, this.firstName, this.lastName, this.idToken,
                    this.inviteCode, this.inviteLink, phone, verificationCode,
                    new Account.AccountAPICallback() {
                        @Override
                        public void onSuccess(JSONObject responseData) {
                            dismissProgressDialog();
                            if (Account.hasLogin()) {
                                Intent intent = new Intent();
                                intent.putExtra("success", true);
                                intent.putExtra("json", responseData.toString());
                                setResult(Activity.RESULT_OK, intent);
                                finish();
                            }
                        }

                        @Override
                        public void onFailed(JSONObject errorData) {
                            dismissProgressDialog();
                            if (errorData != null) {
                                try {
                                    if (errorData.has("error")) {
                                        Intent intent = new Intent();
                                        intent.putExtra("success", false);
                                        intent.putExtra("json", errorData.toString());
                                        intent.putExtra("justDismissProgressDlg", justDismissProgress);
                                        intent.putExtra("firstName", firstName);
                                        intent.putExtra("lastName", lastName);
                                        intent.putExtra("userId", idToken);
                                        setResult(Activity.RESULT_OK, intent);
                                        finish();
                                    } else {
                                        String errorTitle = RegionHelper.getString(R.string.DLG_TITLE_UNABLE_CREATE_ACCOUNT);
                                        if (errorData.has("title") && !TextUtils.isEmpty(errorData.optString("title"))) {
                                            errorTitle = errorData.optString("title");
                                        }
                                        String errorMessage = errorData.optString(HttpHelper.kResponseMessage);
                                        new AlertDialog.Builder(VerificationActivity.this)
                                                .setTitle(errorTitle)
                                                .setMessage(errorMessage)
                                                .setPositiveButton(RegionHelper.getString(R.string.TXT_OK), null)
                                                .create()
                                                .show();
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                    });
        } else if (launchType == LaunchType.TYPE_LOGINWITHFACEBOOK) {
            showProgressDialog(RegionHelper.getString(R.string.DLG_TITLE_CREATING),
                    RegionHelper.getString(R.string.TXT_GETTING_HISTORY_MSG));

            // Works like the Google flow, but sends userId as the token-owner id and returns
            // userId in the failure result.
            Account.tryLoginUsingFacebookToken(this.userId, this.email, this.firstName, this.lastName,
                    this.inviteCode, this.inviteLink, phone, verificationCode,
                    new Account.AccountAPICallback() {
                        @Override
                        public void onSuccess(JSONObject responseData) {
                            dismissProgressDialog();
                            if (Account.hasLogin()) {
                                Intent intent = new Intent();
                                intent.putExtra("success", true);
                                intent.putExtra("json", responseData.toString());
                                setResult(Activity.RESULT_OK, intent);
                                finish();
                            }
                        }

                        @Override
                        public void onFailed(JSONObject errorData) {
                            dismissProgressDialog();
                            if (errorData != null) {
                                try {
                                    if (errorData.has("error")) {
                                        Intent intent = new Intent();
                                        intent.putExtra("success", false);
                                        intent.putExtra("json", errorData.toString());
                                        intent.putExtra("justDismissProgressDlg", justDismissProgress);
                                        intent.putExtra("firstName", firstName);
                                        intent.putExtra("lastName", lastName);
                                        intent.putExtra("userId", userId);
                                        setResult(Activity.RESULT_OK, intent);
                                        finish();
                                    } else {
                                        String errorTitle = RegionHelper.getString(R.string.DLG_TITLE_UNABLE_CREATE_ACCOUNT);
                                        if (errorData.has("title") && !TextUtils.isEmpty(errorData.optString("title"))) {
                                            errorTitle = errorData.optString("title");
                                        }
                                        String errorMessage = errorData.optString(HttpHelper.kResponseMessage);
                                        new AlertDialog.Builder(VerificationActivity.this)
                                                .setTitle(errorTitle)
                                                .setMessage(errorMessage)
                                                .setPositiveButton(RegionHelper.getString(R.string.TXT_OK), null)
                                                .create()
                                                .show();
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                    });
        }
    }

    /**
     * Asks the server to send a new code for this number and type code. If the response includes a
     * vcode value, it is put straight into the code view.
     */
    private void requestVerificationCode() {
        if (TextUtils.isEmpty(mobileNumber)
                || TextUtils.isEmpty(typeCode)) {
            return;
        }

        showProgressDialog(RegionHelper.getString(R.string.freeprint_login),
                RegionHelper.getString(R.string.TXT_GETTING_HISTORY_MSG));

        PhotoBookAPI.getsInstance().accountGetPhoneCode(mobileNumber, email, typeCode, new PhotoBookAPI.APICallBack() {
            @Override
            public void onSuccess(JSONObject responseData) {
                AppLogger.debug(TAG, "onSuccess");
                dismissProgressDialog();
                String verificationCode = responseData.optString("vcode");
                if (!TextUtils.isEmpty(verificationCode)) {
                    codeView.setText(verificationCode);
                }
            }

            @Override
            public void onFailed(JSONObject errorData) {
                AppLogger.debug(TAG, "onSuccess");
                dismissProgressDialog();
                try {
                    // The server's title is used when it is present and not empty, otherwise a
                    // fallback title; the dialog appears only when the server sent a message, so
                    // an empty message just dismisses the progress dialog.
                    String errorTitle = "";
                    if (errorData.has("title") && !TextUtils.isEmpty(errorData.optString("title"))) {
                        errorTitle = errorData.optString("title");
                    } else {
                        errorTitle = getResources().getString(R.string.DLG_TITLE_PAYPAL_NETWORK_ERROR);
                    }
                    String errorMessage = errorData.optString(HttpHelper.kResponseMessage);
                    if (!TextUtils.isEmpty(errorMessage)) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(VerificationActivity.this);
                        if (!TextUtils.isEmpty(errorTitle)) {
                            builder.setTitle(errorTitle);
                        }
                        builder.setMessage(errorMessage)
                                .setPositiveButton(R.string.TXT_OK, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                    }
                                });
                        builder.create().show();
                    }
                } catch (Exception e) {
                    PhotobookLogger.error(e.toString());
                }
            }
        });
    }

    /**
     * Each call creates a new dialog and replaces the stored reference, so only the latest dialog
     * can be dismissed through dismissProgressDialog. Any exception raised while showing it is
     * printed and swallowed.
     */
    private void showProgressDialog(String title, String message) {
        try {
            progressDialog = new ProgressDialog(this);
            progressDialog.setTitle(title);
            progressDialog.setMessage(message);
            progressDialog.show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Does nothing once the activity is finishing. The reference is cleared only when the dialog
     * was showing, so a dialog that is already closed keeps its reference.
     */
    private void dismissProgressDialog() {
        try {
            if (VerificationActivity.this.isFinishing()) return;
            if (progressDialog != null) {
                if (progressDialog.isShowing()) {
                    progressDialog.dismiss();
                    progressDialog = null;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Used only by the create flow's generic failure path; the OK button just closes the dialog.
     */
    private void showErrorDialog(String title, String message) {
        new AlertDialog.Builder(VerificationActivity.this)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(getResources().getString(R.string.TXT_OK), null)
                .create()
                .show();
    }

    /**
     * The title and message come straight from the server's error data, with no local fallback,
     * unlike showPhoneTakenDialog.
     */
    private void showLoginPromptDialog(JSONObject errorData) {
        new AlertDialog.Builder(VerificationActivity.this)
                .setTitle(errorData.optString("title"))
                .setMessage(errorData.optString(HttpHelper.kResponseMessage))
                .setPositiveButton(getResources().getString(R.string.str_log_in), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                })
                .setNegativeButton(getResources().getString(R.string.TXT_CANCEL), null)
                .create()
                .show();
    }

    private void showPhoneTakenDialog(JSONObject errorData) {
        AlertDialog.Builder builder = new AlertDialog.Builder(VerificationActivity.this);
        // isNull is true when a key is missing or holds JSON null, and in either case a local
        // string is used instead.
        String title = errorData.isNull("title") ? RegionHelper.getString(R.string.TXT_MOBILENUMBER_TAKEN) : errorData.optString("title");
        String message = errorData.isNull(HttpHelper.kResponseMessage) ? RegionHelper.getString(R.string.TXT_PHONE_ALREADY_EXIST) : errorData.optString(HttpHelper.kResponseMessage);
        builder.setTitle(title)
                .setMessage(message)
                .setPositiveButton(getResources().getString(R.string.TXT_CONTACTSUPPORT), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Contact support ends this screen with RESULT_OK and
                        // isJumpToContactSupport so the caller can open support.
                        Intent intent = new Intent();
                        intent.putExtra("isJumpToContactSupport", true);
                        setResult(Activity.RESULT_OK, intent);
                        finish();
                    }
                })
                .setNegativeButton(getResources().getString(R.string.TXT_CANCEL), null)
                .create()
                .show();
    }

    /**
     * Works out the tip colors again after each change; text that has become empty resets every
     * tip to the error color.
     */
    private TextWatcher passwordWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) { }

        @Override
        public void afterTextChanged(Editable s) {
            if(!TextUtils.isEmpty(s.toString())) {
                updatePasswordTips(s);
            } else {
                resetTipColors();
            }
        }
    };

    /**
     * Strips emoji from the field as the user types and keeps the cursor where the typed text
     * ended.
     */
    class EmojiFilterWatcher implements TextWatcher {
        EditText editText;
        public EmojiFilterWatcher(EditText text) {
            this.editText = text;
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // The emoji count is the length difference, so if removeEmoji drops a two-char
            // surrogate pair, emojiCount is 2.
            String str = WrendaCommonUtils.removeEmoji(s.toString());
            int emojiCount = s.toString().length() - str.length();
            if (!str.equals(s.toString())) {
                // The watcher removes itself before setText because setText would otherwise call
                // this method again on its own edit.
                editText.removeTextChangedListener(this);
                editText.setText(str);
                // Example: the field holds "ab" and one two-char emoji is typed at start 2 with
                // count 2; the cleaned text is "ab", emojiCount is 2, and pos = 2 + 2 - 2 = 2, the
                // end of the text. Larger values are clamped to the text length.
                int pos = start + count - emojiCount;
                pos = pos >= str.length() ? str.length() : pos;
                editText.setSelection(pos);
                editText.addTextChangedListener(this);
            }
        }

        @Override
        public void afterTextChanged(Editable s) {

        }
    }

    /**
     * Matches the whole password against each rule's regex, colors each tip by its own result, and
     * then checks the overall rule. Example: with three rules, a minimum of 2 and rule 2 required,
     * matching rules 1 and 3 leaves the message red; matching rules 1 and 2 turns all three tips
     * and the message valid, rule 3 included.
     */
    private void updatePasswordTips(Editable text) {
        if(TextUtils.isEmpty(text)) {
            resetTipColors();
            return;
        }

        int colorValidCount = 0;
        boolean requiredOK = true;
        if(passwordRules != null && passwordRules.size() > 0) {
            String password = text.toString();
            boolean[] result = new boolean[passwordRules.size()];
            for(int i = 0; i < passwordRules.size(); ++i) {
                if(password.matches(passwordRules.get(i).getRule())) {
                    result[i] = true;
                } else {
                    result[i] = false;
                    if(passwordRules.get(i).isRequired()) {
                        // A required rule that fails blocks the overall valid state, however many
                        // other rules match.
                        requiredOK = false;
                    }
                }
            }

            for(int i = 0; i < result.length; ++i) {
                if(result[i]) {
                    ++colorValidCount;
                    setTipColor(i, true);
                } else {
                    setTipColor(i, false);
                }
            }
        } else {
            // With no rules loaded the count stays 0, so the valid color is used only if
            // passwordRequirementMin is 0 or less.
            resetTipColors();
        }

        if(colorValidCount >= DeveloperPreferences.passwordRequirementMin && requiredOK) {
            setAllTipColors(true);
            passwordTipMessage.setTextColor(validColor);
        } else {
            passwordTipMessage.setTextColor(errorColor);
        }
    }

    /**
     * Sets the count of each loaded rule back to zero; it is called after a successful
     * registration.
     */
    private void resetRuleCounts() {
        if(passwordRules != null && passwordRules.size() > 0) {
            for(CreateAccountFragment.PasswordRule rule : passwordRules) {
                rule.setCount(0);
            }
        }
    }

    private void setTipColor(int index, boolean valid) {
        // The bounds check makes an index with no matching tip view a no-op.
        if(passwordTipViews.size() > index) {
            TextView tip = passwordTipViews.get(index);
            if(valid) {
                tip.setTextColor(validColor);
            } else {
                tip.setTextColor(errorColor);
            }
        }
    }

    private void resetTipColors() {
        // With no tip views built, neither the tips nor the message color change.
        if(passwordTipViews.size() > 0) {
            passwordTipMessage.setTextColor(errorColor);
            for(TextView view : passwordTipViews) {
                view.setTextColor(errorColor);
            }
        }
    }

    private void setAllTipColors(boolean valid) {
        int size = passwordTipViews.size();
        for(int i = 0; i < size; ++i) {
            setTipColor(i, valid);
        }
    }

    /**
     * Clears the list and rebuilds it from the preference array. A missing rule or title becomes
     * an empty string through optString, and required is true only when its value is YES in any
     * letter case.
     */
    private void loadPasswordRules() {
        if(passwordRules.size() > 0) {
            passwordRules.clear();
        }

        JSONArray array = DeveloperPreferences.getPasswordRequirement();
        if(array == null) {
            return;
        }

        int count = array.length();
        for(int i = 0; i < count; ++i) {
            JSONObject obj = array.optJSONObject(i);
            String rule = obj.optString("rule");
            String title = obj.optString("title");
            boolean required = "YES".equalsIgnoreCase(obj.optString("required")) ? true : false;
            passwordRules.add(new CreateAccountFragment.PasswordRule(rule, title, required));
        }
    }

    /**
     * Rebuilds the row of tip labels from the loaded rules and sets the shared message text. Rules
     * that are null or not meant for display are skipped, and a thin divider follows each label.
     */
    private void buildPasswordTips(LinearLayout container) {
        if(container == null || passwordRules.size() <= 0) {
            return;
        }
        if(passwordTipMessage != null) {
            passwordTipMessage.setText(DeveloperPreferences.getPasswordRequirementErrMsg());
        }
        LinearLayout tipParent = container.findViewById(R.id.passwordtipparent);
        if(tipParent == null) {
            return;
        }
        if(passwordTipViews.size() > 0) {
            passwordTipViews.clear();
        }
        tipParent.removeAllViews();
        if(passwordRules.isEmpty()) {
            tipParent.setVisibility(View.GONE);
            return;
        }

        for(int i = 0; i < passwordRules.size(); ++i) {
            CreateAccountFragment.PasswordRule rule = passwordRules.get(i);
            if(rule == null) {
                continue;
            }

            if(!rule.isDisplay()) {
                continue;
            }
            AutofitTextView tip = new AutofitTextView(getContext());
            tip.setTextSize(11);
            tip.setText(rule.getTitle());
            tip.setGravity(Gravity.CENTER);
            tip.setMaxLines(1);
            LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            param.gravity = Gravity.CENTER;
            param.weight = 1f;
            // Margins follow the rule index: the first rule gets only a right margin, the last
            // rule only a left margin, and every rule in between gets both, each 5 dp.
            if(i == 0) {
                param.rightMargin = DeviceUtils.dipToPixels(PurpleRainApp.getLastInstance(), 5);
            } else if(i == passwordRules.size() - 1) {
                param.leftMargin = DeviceUtils.dipToPixels(PurpleRainApp.getLastInstance(), 5);
            } else {
                param.rightMargin = DeviceUtils.dipToPixels(PurpleRainApp.getLastInstance(), 5);
                param.leftMargin = DeviceUtils.dipToPixels(PurpleRainApp.getLastInstance(), 5);
            }
            // The view is added to passwordTipViews in the same order as the labels in the row, so
            // the two stay in step.
            passwordTipViews.add(tip);
            tipParent.addView(tip, param);

            // Add divider
            View divider = new View(getContext());
            LinearLayout.LayoutParams dividerParams = new LinearLayout.LayoutParams(DeviceUtils.dipToPixels(PurpleRainApp.getLastInstance(), 0.8f), DeviceUtils.sp2px(PurpleRainApp.getLastInstance(), 12));
            dividerParams.gravity = Gravity.CENTER_VERTICAL;
            divider.setBackgroundResource(R.drawable.black_vertical_divider);
            tipParent.addView(divider, dividerParams);

        }

        // Every label was followed by a divider, so dropping the last child removes the trailing
        // one. Example: three shown rules give six children, and removing the last leaves label,
        // divider, label, divider, label.
        if(tipParent.getChildCount() > 1) {
            tipParent.removeViewAt(tipParent.getChildCount() - 1);
        }

        if(passwordTipViews != null && !passwordTipViews.isEmpty()) {
            TextView tip = passwordTipViews.get(passwordTipViews.size() - 1);
            LinearLayout.LayoutParams param = (LinearLayout.LayoutParams) (tip.getLayoutParams());
            // The last label's right margin is zeroed so the row ends flush.
            param.rightMargin = 0;
            tip.setLayoutParams(param);
        }
        // The row is hidden when every rule was skipped and no labels were added.
        if(tipParent.getChildCount() <= 0) {
            tipParent.setVisibility(View.GONE);
        } else {
            tipParent.setVisibility(View.VISIBLE);
        }
    }
}
