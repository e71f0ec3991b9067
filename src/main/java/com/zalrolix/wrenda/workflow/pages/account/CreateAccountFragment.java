/*
 * Builds and runs the sign-up form inside SigninActivity: name, email and password fields, phone
 * fields for India, social-login buttons and region-specific terms and privacy links. Input passes
 * through sanitizing and phone-format watchers, and the password is checked live against regex
 * rules loaded from DeveloperPreferences, either during view creation or later in dataReadyNow
 * once the preferences arrive. Submission runs execute, then validate, then an optional
 * misspelled-domain suggestion dialog, then doCreateAccount. That last step either calls
 * Account.tryCreateAccount or, for India outside the baseline variation, stores the form in the
 * pending fields and requests a phone code before opening VerificationActivity. Several
 * global-layout listeners place the password tip bubble, the terms overlays and the scroll
 * position once views have been measured.
 */
package com.zalrolix.wrenda.workflow.pages.account;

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
import android.os.Handler;
import android.support.v4.app.FragmentActivity;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AlertDialog.Builder;
import android.text.Editable;
import android.text.InputFilter;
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
import android.view.View.OnClickListener;
import android.view.View.OnFocusChangeListener;
import android.view.ViewGroup;
import android.view.ViewTreeObserver.OnGlobalLayoutListener;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;
import android.widget.Toast;

import com.facebook.appevents.AppEventsLogger;
import com.zalrolix.fpin.R;
import com.zalrolix.wrenda.AddressFields;
import com.zalrolix.wrenda.BaseFragment;
import com.zalrolix.wrenda.DeepLinkController;
import com.zalrolix.wrenda.NavigationUtils;
import com.zalrolix.wrenda.PurpleRainApp;
import com.zalrolix.wrenda.RegionHelper;
import com.zalrolix.wrenda.helper.AorBTestHelper;
import com.zalrolix.wrenda.helper.HttpHelper;
import com.zalrolix.wrenda.helper.PhoneNumberWatcher;
import com.zalrolix.wrenda.helper.PushNotificationHelper;
import com.zalrolix.wrenda.helper.TrackerHelper;
import com.zalrolix.wrenda.info.Account;
import com.zalrolix.wrenda.info.DeveloperPreferences;
import com.zalrolix.wrenda.info.FPABTest;
import com.zalrolix.wrenda.info.IDeveloperPreferencesListener;
import com.zalrolix.wrenda.info.Preference;
import com.zalrolix.wrenda.info.ServerResponseErrorCode;
import com.zalrolix.wrenda.tools.AppLogger;
import com.zalrolix.wrenda.tools.PhotobookLogger;
import com.zalrolix.wrenda.tools.PreferenceStore;
import com.zalrolix.wrenda.tools.WrendaCommonUtils;
import com.zalrolix.wrenda.utilities.networking.FacebookAppUserIdManager;
import com.zalrolix.wrenda.utilities.networking.PhotoBookAPI;
import com.zalrolix.wrenda.utilities.networking.PromoOverlayController;
import com.zalrolix.wrenda.workflow.pages.home.ServerDevelopModeActivity;
import com.zalrolix.wrenda.workflow.pages.selectphoto.facebook.FacebookGalleryProvider;
import com.zalrolix.wrenda.workflow.pages.selectphoto.instagram.InstagramGalleryProvider;
import com.zalrolix.wrenda.workflow.pages.shippingaddress.AddressFormatter;
import com.alnoro.wrenda.commonlibrary.tools.DeviceUtils;
import com.alnoro.wrenda.commonlibrary.view.ToastHelper;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import me.grantland.widget.AutofitTextView;

import org.json.JSONArray;
import org.json.JSONObject;

public class CreateAccountFragment extends BaseFragment implements IDeveloperPreferencesListener, NextStepListener {
    /**
     * One password requirement from the server list: a regex the whole password must match, a
     * label shown under the field, and whether the rule must pass even when the minimum count of
     * passing rules is reached.
     */
    public static class PasswordRule {
        private String rule;
        private String title;
        private int count;
        private boolean required;

        public void setCount(int count) {
            this.count = count;
        }

        public String getRule() {
            return rule;
        }

        public String getTitle() {
            return title;
        }

        public boolean isRequired() {
            return required;
        }

        public PasswordRule(String rule, String title, boolean required) {
            this.rule = rule;
            this.title = title;
            this.required = required;
        }

        /**
         * A rule titled "Length" (in any case) is still checked but gets no label, so ruleViews
         * can hold fewer entries than passwordRules; checkPasswordRules keeps a separate label
         * index for that reason.
         */
        public boolean isDisplay() {
            if ("Length".equalsIgnoreCase(title)) {
                return false;
            }
            return true;
        }
    }

    /**
     * Created by showProgress for each network request and set back to null by dismissProgress, so
     * a second dismiss does nothing.
     */
    private ProgressDialog progressDialog = null;

    private Handler handler;

    private FrameLayout buttonContainer;
    private TextView signUpDescription;
    private TextView termsAndPrivacyView;
    private FrameLayout termsContainer;
    private TextView loginInfoText;
    private Button createAccountButton;
    private ImageButton phoneHelpButton;
    private ImageButton thirdPartyHelpButton;
    private TextView passwordTipMessage;
    private LinearLayout passwordTipContainer;
    private TextView loginInfoView;
    private CheckBox showPasswordBox;
    private ScrollView scrollView;
    private EditText firstNameField;
    private EditText lastNameField;
    private EditText emailField;
    private EditText passwordField;
    private EditText phoneNumberField;
    private EditText thirdPartyPhoneField;
    private View phoneNumberFrame;
    private View thirdPartyPhoneFrame;

    /**
     * Set only through setParentActivity and read only by the login link in makeLoginInfoSpan; if
     * it is never set, that link does nothing. The cast means the activity passed in must be a
     * SigninActivity.
     */
    private WeakReference<SigninActivity> parentActivity;
    /**
     * Holds one label per displayed rule, in passwordRules order; buildPasswordTips fills it and
     * the colour helpers index into it.
     */
    private List<TextView> ruleViews = new ArrayList<TextView>();
    private List<PasswordRule> passwordRules;

    /**
     * Supplies the maximum length and the length and validity checks for India phone numbers; both
     * phone fields and validate share this one instance.
     */
    protected AddressFormatter phoneValidator = new AddressFormatter();

    public void setParentActivity(Activity activity) {
        this.parentActivity = new WeakReference<SigninActivity>((SigninActivity) activity);
    }

    /**
     * Hold the form values between doCreateAccount and the getPhoneCode callback, which passes
     * them to VerificationActivity; both callbacks clear them, so the password is not kept after
     * the request ends.
     */
    private String pendingFirstName;
    private String pendingLastName;
    private String pendingEmail;
    private String pendingPassword;
    private String pendingPhone;
    private String pendingInviteCode;
    private String pendingInviteLink;

    /**
     * Resolved once, when the fragment is constructed, from the application instance's resources;
     * errorColor marks failing rules and validColor marks passing ones.
     */
    private int errorColor = PurpleRainApp.getLastInstance().getResources().getColor(R.color.clrRed);

    private int validColor = PurpleRainApp.getLastInstance().getResources().getColor(R.color.password_tip_txt);

    /**
     * Both are looked up for the current country when the fragment is built. The map takes a
     * correct domain to a comma-separated list of its misspellings, and the list sets the order in
     * which execute tries the correct domains.
     */
    private Map<String, String> illegalDomains = DeviceUtils.getIllegalDomains(RegionHelper.getCountry());
    private List<String> correctDomains = DeviceUtils.getCorrectDomains(RegionHelper.getCountry());

    public CreateAccountFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        final View rootView = inflater.inflate(R.layout.fragment_createaccount_a, container, false);
        final View bestView = rootView.findViewById(R.id.layout_tip);
        final View twolineView = rootView.findViewById(R.id.layout_tip_twoline);
        // Because && binds tighter than ||, the inner test is FR, or DE, or (BE with French
        // language). On a non-tablet in one of those cases the two-line tip layout is shown;
        // otherwise the single-line one. twolineView is only touched when bestView exists.
        if (!((RegionHelper.isFR() || RegionHelper.isDE() || (RegionHelper.isBE())
                && RegionHelper.isLaunguageFR()) && !PurpleRainApp.getLastInstance().isPossibleTabletDevice())) {
            if (bestView != null) {
                bestView.setVisibility(View.VISIBLE);
                twolineView.setVisibility(View.GONE);
            }
        } else {
            if (bestView != null) {
                bestView.setVisibility(View.GONE);
                twolineView.setVisibility(View.VISIBLE);
            }

        }

        createAccountButton = (Button) rootView.findViewById(R.id.btnCreateAccount);
        buttonContainer = (FrameLayout) rootView.findViewById(R.id.button_container);

        this.firstNameField = (EditText) rootView.findViewById(R.id.edtFirstname);
        // NO_EXTRACT_UI keeps the form itself on screen instead of a full-screen editor in
        // landscape; ACTION_NEXT lets the keyboard move focus on to the next field.
        firstNameField.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI | EditorInfo.IME_ACTION_NEXT);
        // setFilters replaces the whole filter array, so this single AngleBracketFilter is the
        // only filter on the first-name field.
        InputFilter[] filters = new InputFilter[1];
        filters[0] = new AddressFields.AngleBracketFilter();
        firstNameField.setFilters(filters);
        // Strips emoji and characters that WrendaCommonUtils treats as illegal as the user types;
        // see SanitizingWatcher below.
        firstNameField.addTextChangedListener(new SanitizingWatcher(firstNameField));
        // The click handler covers taps on a field that already has focus, where the focus
        // listener below would not fire again.
        firstNameField.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                scrollToView(rootView, firstNameField.getTop());
            }
        });
        firstNameField.setOnFocusChangeListener(new OnFocusChangeListener() {

            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    scrollToView(rootView, firstNameField.getTop());
                }
            }
        });

        lastNameField = (EditText) rootView.findViewById(R.id.edtLastname);
        lastNameField.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI | EditorInfo.IME_ACTION_NEXT);
        filters = new InputFilter[1];
        filters[0] = new AddressFields.AngleBracketFilter();
        lastNameField.setFilters(filters);
        lastNameField.addTextChangedListener(new SanitizingWatcher(lastNameField));
        lastNameField.setOnFocusChangeListener(new OnFocusChangeListener() {

            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    scrollToView(rootView, lastNameField.getTop());
                }
            }
        });

        emailField = (EditText) rootView.findViewById(R.id.edtEmail);
        emailField.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI);
        emailField.addTextChangedListener(new SanitizingWatcher(emailField));
        emailField.setOnFocusChangeListener(new OnFocusChangeListener() {

            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    scrollToView(rootView, emailField.getTop());
                }
            }
        });

        passwordField = (EditText) rootView.findViewById(R.id.edtPassword);
        // The typeface is reset after setting a password input type so the text keeps the default
        // font instead of the monospace font Android applies to password fields.
        passwordField.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        passwordField.setTypeface(Typeface.DEFAULT);
        passwordField.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI);
        passwordField.addTextChangedListener(new SanitizingWatcher(passwordField));
        passwordTipContainer = (LinearLayout) rootView.findViewById(R.id.passwordtipcontainer);
        // Places the password tip bubble relative to buttonContainer once the bubble has a
        // measured height, then unregisters itself so this runs only once.
        passwordTipContainer.getViewTreeObserver().addOnGlobalLayoutListener(
                new OnGlobalLayoutListener() {

                    @Override
                    public void onGlobalLayout() {
                        // Before the first measure pass the height is 0, so the listener keeps
                        // waiting for a later layout pass.
                        if (passwordTipContainer.getMeasuredHeight() <= 0 || buttonContainer == null) {
                            return;
                        }
                        if (getActivity() == null) {
                            return;
                        }
                        DeviceUtils.getScreenWidth(getActivity());
                        // place the tip bubble above the button container, offsets scaled by its measured height
                        float scale = (float) passwordTipContainer.getMeasuredHeight()
                                / (float) 334;
                        // Offsets scale with the bubble's measured height. For example, a height
                        // of 668 gives scale 2 and tipOffset 168; with buttonContainer top at 900
                        // the top margin is 900 - 668 + 168 + 5dp.
                        int tipOffset = (int) (scale * 84);

                        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) passwordTipContainer.getLayoutParams();
                        params.topMargin = (buttonContainer.getTop()
                                - passwordTipContainer.getMeasuredHeight() + tipOffset
                                + DeviceUtils.dipToPixels(PurpleRainApp.getLastInstance(),
                                5));
                        passwordTipContainer.setLayoutParams(params);
                        passwordTipContainer.getViewTreeObserver().removeOnGlobalLayoutListener(
                                this);
                    }

                });
        scrollView = (ScrollView) rootView.findViewById(R.id.viewparent);
        passwordField.setOnFocusChangeListener(new OnFocusChangeListener() {

            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // The tip is shown only when rules are loaded and non-empty; with no rules, or
                // when focus leaves, it stays INVISIBLE. The scroll target adds buttonContainer's
                // top to the field's top, the same target the keyboard listener uses for this
                // field.
                if (hasFocus && DeveloperPreferences.isReady()) {
                    if (passwordRules != null && !passwordRules.isEmpty()) {
                        passwordTipContainer.setVisibility(View.VISIBLE);
                    } else {
                        passwordTipContainer.setVisibility(View.INVISIBLE);
                    }
                    scrollToView(rootView, passwordField.getTop() + buttonContainer.getTop());
                } else {
                    passwordTipContainer.setVisibility(View.INVISIBLE);
                }
            }
        });

        passwordField.addTextChangedListener(passwordWatcher);

        // The keyboard's Done action submits the form the same way the create-account button does,
        // and returning true consumes the action.
        passwordField.setOnEditorActionListener(new OnEditorActionListener() {

            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    execute();
                    return true;
                }
                return false;
            }
        });

        showPasswordBox = (CheckBox) rootView.findViewById(R.id.chkShowPassword);
        if (showPasswordBox != null) {
            showPasswordBox.setOnCheckedChangeListener(new OnCheckedChangeListener() {

                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    // Switches between visible and masked password input and resets the typeface
                    // each time for the same font reason as above.
                    if (isChecked) {
                        if (passwordField != null) {
                            passwordField.setInputType(InputType.TYPE_CLASS_TEXT
                                    | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
                            passwordField.setTypeface(Typeface.DEFAULT);
                        }
                    } else {
                        if (passwordField != null) {
                            passwordField.setInputType(InputType.TYPE_CLASS_TEXT
                                    | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                            passwordField.setTypeface(Typeface.DEFAULT);
                        }
                    }
                    // Re-setting the same text and moving the cursor to its end keeps the caret
                    // after the last character once the input type has changed.
                    if (passwordField != null) {
                        passwordField.setText(passwordField.getEditableText().toString());
                        passwordField.setSelection(passwordField.getEditableText().length());
                    }
                    // The choice is stored so the next visit starts in the same state; with no
                    // stored value the default is true, so the password starts out visible.
                    PreferenceStore.instance().putBoolean(
                            "CreateAccount_page_show_password", isChecked);
                }
            });
            boolean shouldCheck = PreferenceStore.instance().getBoolean(
                    "CreateAccount_page_show_password", true);
            if (shouldCheck) {
                showPasswordBox.setChecked(true);
                if (passwordField != null) {
                    passwordField.setInputType(InputType.TYPE_CLASS_TEXT
                            | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
                    passwordField.setTypeface(Typeface.DEFAULT);
                }
            } else {
                showPasswordBox.setChecked(false);
                if (passwordField != null) {
                    passwordField.setInputType(InputType.TYPE_CLASS_TEXT
                            | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                    passwordField.setTypeface(Typeface.DEFAULT);
                }
            }
        }

        // phone number info frame
        phoneNumberFrame = rootView.findViewById(R.id.PhoneNumberFrame);
        phoneNumberField = (EditText) rootView.findViewById(R.id.shippingaddress_phone_number);
        // Only India shows and requires the main phone field; elsewhere the whole frame is GONE,
        // and validate skips the phone checks.
        if (RegionHelper.isIN()) {
            phoneNumberField.setHint(R.string.TXT_PHONE);
            phoneNumberField.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI);
            // In phone debug mode the length cap and the formatting watcher are both skipped, so
            // any input is accepted here and validate also skips its length and validity checks.
            if (!ServerDevelopModeActivity.isPhoneNumberDebugMode()) {
                int maxLength = phoneValidator.maxLength(RegionHelper.getCountryCode());
                InputFilter[] FilterArray = new InputFilter[1];
                FilterArray[0] = new InputFilter.LengthFilter(maxLength);
                phoneNumberField.setFilters(FilterArray);
            }
            phoneNumberField.setInputType(InputType.TYPE_CLASS_PHONE);
            if (!ServerDevelopModeActivity.isPhoneNumberDebugMode()) {
                PhoneNumberWatcher phoneWatcher = new PhoneNumberWatcher(phoneNumberField,
                        phoneValidator);
                phoneNumberField.addTextChangedListener(phoneWatcher);
            }
            phoneHelpButton = (ImageButton) rootView.findViewById(R.id.btnPhoneNumberHelp);
            if (phoneHelpButton != null) {
                phoneHelpButton.setOnClickListener(new OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        // information tips
                        Builder builder = new Builder(getActivity());
                        builder.setPositiveButton(R.string.TXT_OK, null);
                        builder.setMessage(getActivity().getResources().getString(
                                R.string.TXT_PHONE_HELP_MSG));
                        AlertDialog dlg = builder.create();
                        dlg.show();
                    }

                });
            }
        } else {
            // only india area required , hidden phone number filed
            phoneNumberFrame.setVisibility(View.GONE);
        }

        // second phone number frame
        thirdPartyPhoneFrame = rootView.findViewById(R.id.PhoneNumberFrame_ThirdParty);
        // The third-party phone field is set up only for India and, unlike the main field, gets
        // its length cap and formatting watcher even in phone debug mode.
        if (RegionHelper.isIN()) {
            thirdPartyPhoneField = (EditText) rootView
                    .findViewById(R.id.shippingaddress_phone_number_ThirdParty);
            thirdPartyPhoneField.setHint(R.string.TXT_PHONE);
            thirdPartyPhoneField.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI);
            int maxLength = phoneValidator.maxLength(RegionHelper.getCountryCode());
            InputFilter[] FilterArray = new InputFilter[1];
            FilterArray[0] = new InputFilter.LengthFilter(maxLength);
            thirdPartyPhoneField.setFilters(FilterArray);
            thirdPartyPhoneField.setInputType(InputType.TYPE_CLASS_PHONE);
            PhoneNumberWatcher phoneWatcher = new PhoneNumberWatcher(thirdPartyPhoneField,
                    phoneValidator);
            thirdPartyPhoneField.addTextChangedListener(phoneWatcher);
            thirdPartyHelpButton = (ImageButton) rootView
                    .findViewById(R.id.btnPhoneNumberHelp_ThirdParty);
            if (thirdPartyHelpButton != null) {
                thirdPartyHelpButton.setOnClickListener(new OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        // information tips
                        Builder builder = new Builder(getActivity());
                        builder.setPositiveButton(R.string.TXT_OK, null);
                        builder.setMessage(getActivity().getResources().getString(
                                R.string.TXT_PHONE_HELP_MSG));
                        AlertDialog dlg = builder.create();
                        dlg.show();
                    }
                });
            }
        } else {
            // only india area required , hidden phone number filed
            thirdPartyPhoneFrame.setVisibility(View.GONE);
            ((TextView) rootView.findViewById(R.id.txt_and)).setVisibility(View.GONE);
        }

        // Tab index 1 on SigninActivity, the same index the email-exists dialogs pass to reach the
        // login tab.
        View haveAccountBtn = rootView.findViewById(R.id.btnHaveAccount);
        haveAccountBtn.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                ((SigninActivity) getActivity()).setCurrentTab(1);
            }
        });

        View createAccountBtn = rootView.findViewById(R.id.btnCreateAccount);

        createAccountBtn.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                execute();
            }
        });

        // The social-login buttons hand control to SigninActivity; the Google button is optional
        // in the layout, so it is wired only when present.
        View facebookLoginBtn = rootView.findViewById(R.id.sing_in_loginFacebook);
        facebookLoginBtn.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                ((SigninActivity) getActivity()).loginUsingFacebook();
            }
        });

        // Login Google
        View googleLoginBtn = rootView.findViewById(R.id.sign_in_loginGoogle);
        if (googleLoginBtn != null) {
            googleLoginBtn.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {
                    ((SigninActivity) getActivity()).loginUsingGoogleSignIn();

                }
            });
        }
        View contentView = rootView.findViewById(R.id.container);
        // Content width is set here and again in onConfigurationChanged, so rotation recomputes
        // it.
        DeviceUtils.setContentWidth(contentView, getActivity());

        // Starts as an empty list so the rule checks and focus logic see "no rules" until
        // loadPasswordRules fills it.
        passwordRules = new ArrayList<PasswordRule>();
        passwordTipMessage = (TextView) rootView.findViewById(R.id.passwordtipmessage);
        passwordTipMessage.setTextColor(errorColor);
        // When preferences are already loaded the rules, labels and keyboard listener are set up
        // now; otherwise update(this) arranges a later dataReadyNow call that runs the same four
        // steps.
        if (DeveloperPreferences.isReady()) {
            loadPasswordRules();
            buildPasswordTips(passwordTipContainer);
            resetRuleColors();
            registerKeyboardListener();
        } else {
            DeveloperPreferences.update(this);
        }
        final LinearLayout layout = (LinearLayout) rootView.findViewById(R.id.passwordtipparent);
        // Runs once, on the first layout pass, and checks whether passwordtipparent has any labels
        // at that moment.
        passwordTipMessage.getViewTreeObserver().addOnGlobalLayoutListener(
                new OnGlobalLayoutListener() {

                    @Override
                    public void onGlobalLayout() {
                        passwordTipMessage.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                        if (layout.getChildCount() <= 0) {
                            // With no labels the bubble shrinks to its offset plus two 18sp lines.
                            // For example, a measured height of 668 gives tipOffset 160, so the
                            // height is 160 + 2*sp2px(18), and the top margin is buttonContainer's
                            // top minus that height plus 160.
                            int tipOffset = (int) (((float) passwordTipContainer.getMeasuredHeight() / (float) 334) * 80);
                            FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) passwordTipContainer.getLayoutParams();
                            params.height = tipOffset + 2
                                    * DeviceUtils.sp2px(PurpleRainApp.getLastInstance(), 18);
                            params.topMargin = (buttonContainer.getTop() - params.height + tipOffset);
                            passwordTipContainer.setLayoutParams(params);
                        }
                    }
                });
        signUpDescription = (TextView) rootView.findViewById(R.id.txtSignUpDescription);
        termsAndPrivacyView = (TextView) rootView.findViewById(R.id.tvTermsAndPrivacy);
        // In these regions the sign-up description carries the terms and privacy links and the
        // separate terms view is hidden; elsewhere the description stays INVISIBLE, so it still
        // takes up layout space.
        if (RegionHelper.isFR() || RegionHelper.isIT() || RegionHelper.isDE() ||
                RegionHelper.isES() ||
                RegionHelper.isNL() ||
                RegionHelper.isBE()

        ) {
            signUpDescription.setVisibility(View.VISIBLE);
            termsAndPrivacyView.setVisibility(View.GONE);
            signUpDescription.setText(makeSignUpDescription());
            signUpDescription.setMovementMethod(LinkMovementMethod.getInstance());
        } else {
            signUpDescription.setVisibility(View.INVISIBLE);
            termsAndPrivacyView.setVisibility(View.VISIBLE);
        }
        createAccountButton.getViewTreeObserver().addOnGlobalLayoutListener(new OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                signUpDescription.getVisibility();

                createAccountButton.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
        });
        loginInfoText = (TextView) rootView.findViewById(R.id.createAccountLoginInfo);
        if (loginInfoText != null) {
            // LinkMovementMethod is needed for the ClickableSpan in the text to receive taps.
            loginInfoText.setText(makeLoginInfoSpan());
            loginInfoText.setMovementMethod(LinkMovementMethod.getInstance());
        }
        termsAndPrivacyView.setText(makeTermsAndPrivacySpan());
        termsAndPrivacyView.setMovementMethod(LinkMovementMethod.getInstance());
        termsContainer = (FrameLayout) rootView.findViewById(R.id.containerTermsAndPrivacy);
        termsContainer.setVisibility(View.VISIBLE);

        // Only US, UK and India get an info icon and transparent tap buttons drawn over the terms
        // text; these are added to termsContainer after the text is laid out.
        if (RegionHelper.isUS() || RegionHelper.isUK() || RegionHelper.isIN()) {
            termsAndPrivacyView.getViewTreeObserver().addOnGlobalLayoutListener(new OnGlobalLayoutListener() {

                @Override
                public void onGlobalLayout() {
                    // Waits until the text has a width and the fragment is attached; the listener
                    // is removed only after both checks pass, so earlier layout passes simply
                    // retry.
                    if (termsAndPrivacyView.getWidth() <= 0) return;
                    if (getContext() == null) {
                        AppLogger.e("CreateAccountFragment", "onGlobalLayout: context is null");
                        return;
                    }
                    termsAndPrivacyView.getViewTreeObserver().removeOnGlobalLayoutListener(this);

                    Rect rect = new Rect();
                    // rect takes the bounds of the second text line, and its height serves as the
                    // line height for every size below.
                    termsAndPrivacyView.getLineBounds(1, rect);

                    ImageView imageView = new ImageView(getContext());
                    imageView.setImageResource(R.drawable.info);

                    int padding = rect.height();
                    int paddingRight = padding;

                    Layout layout = termsAndPrivacyView.getLayout();
                    float start = layout.getPrimaryHorizontal(0);
                    float end = layout.getPrimaryHorizontal(1);
                    int paddingLeft = (int) (end - start) * 2;

                    int width = (int) (rect.height() * 0.8F + paddingLeft * 2);
                    int height = (int) (rect.height() * 0.8F + paddingRight * 2);

                    int top;
                    if (RegionHelper.isDE()) {
                        top = (int) (rect.height() * 2 + rect.height() * 2 * 0.2f - padding);
                    } else {
                        // With the same 40px line, the non-DE branch gives top 40 + 8 - 40 = 8, so
                        // the padded icon is centred on the second line.
                        top = (int) (rect.height() + rect.height() * 0.2F - padding);
                    }
                    // The icon's visible area ends at the right edge of the second line, shifted
                    // by the text view's own left position inside the container.
                    int left = (int) (rect.right + termsAndPrivacyView.getLeft() - (rect.height() * 0.8F + paddingLeft));

                    FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(width, height);
                    params.gravity = Gravity.TOP | Gravity.LEFT;
                    params.leftMargin = left;
                    params.topMargin = top;

                    // The large padding keeps the drawn icon small while making its tap area much
                    // bigger than the image.
                    imageView.setPadding(paddingLeft, padding, paddingLeft, padding);

                    termsContainer.addView(imageView, params);

                    imageView.setOnClickListener(new OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            if (getContext() == null) {
                                AppLogger.e("CreateAccountFragment", "onClick: context is null");
                                return;
                            }
                            AlertDialog dialog = new Builder(getContext())
                                    .setTitle(R.string.TXT_EMAIL)
                                    .setMessage(R.string.TXT_PRIVACY_MSG)
                                    .setPositiveButton(R.string.TXT_DISMISS, new DialogInterface.OnClickListener() {

                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            dialog.dismiss();
                                        }
                                    }).create();
                            dialog.show();
                        }
                    });
                    {
                        // Each block lays a transparent button over one keyword of the declaration
                        // text; both calls reuse and overwrite rect's left and right edges.
                        String keyword = RegionHelper.getString(R.string.TXT_CREATE_ACCOUNT_TERMS);
                        String text = com.zalrolix.wrenda.RegionHelper.getString(R.string.TXT_TERMS_AND_PRIVACY_DECLARE);
                        addTermsLink(rect, keyword, text);
                    }
                    {
                        String keyword = com.zalrolix.wrenda.RegionHelper.getString(R.string.TXT_CREATE_ACCOUNT_PRIVACY);
                        String text = com.zalrolix.wrenda.RegionHelper.getString(R.string.TXT_TERMS_AND_PRIVACY_DECLARE);
                        addTermsLink(rect, keyword, text);
                    }
                }

            });
        }
        loginInfoView = (TextView) rootView.findViewById(R.id.createAccountLoginInfo);
        if (loginInfoView != null) {
            loginInfoView.setText(makeLoginInfoSpan());
            loginInfoView.setMovementMethod(LinkMovementMethod.getInstance());
        }
        // For India outside the baseline variation the password is not asked for here;
        // doCreateAccount then sends the empty field value on to the verification flow.
        if (RegionHelper.isIN() && !FPABTest.isVariationBaseline("user_registration")) {
            passwordField.setVisibility(View.GONE);
            showPasswordBox.setVisibility(View.GONE);
        }
        return rootView;
    }

    /**
     * Marks the terms and privacy phrases inside the sign-up sentence as underlined, coloured and
     * clickable, and opens the matching static page in a web view.
     */
    private SpannableString makeSignUpDescription() {
        String s = RegionHelper.getString(R.string.TXT_SIGN_UP_S_1);
        SpannableString spannableString = new SpannableString(s);
        try {
            int termsIndex = s.indexOf(RegionHelper.getString(R.string.TXT_SIGN_UP_S_2));
            int termsLength = RegionHelper.getString(R.string.TXT_SIGN_UP_S_2).length();
            // If a phrase is missing from the sentence, indexOf gives -1 and setSpan throws; the
            // catch then returns the string with whatever spans were already set.
            int termsEnd = termsIndex + termsLength;
            spannableString.setSpan(new UnderlineSpan(), termsIndex, termsEnd,
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            spannableString.setSpan(new ClickableSpan() {

                @Override
                public void onClick(View widget) {
                    if (getActivity() != null) {
                        NavigationUtils.StartCommonWebViewActivity(getActivity(),
                                Preference.urlForStaticPage("terms.php"), RegionHelper.getString(R.string.TXT_TAB_TERMS));
                    }
                }
            }, termsIndex, termsEnd, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            spannableString.setSpan(
                    new ForegroundColorSpan(Color.parseColor("#8a000000")),
                    termsIndex, termsEnd,
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

            int privacyIndex = s.indexOf(RegionHelper.getString(R.string.TXT_SIGN_UP_S_3));
            int privacyLength = RegionHelper.getString(R.string.TXT_SIGN_UP_S_3).length();
            int privacyEnd = privacyIndex + privacyLength;
            spannableString.setSpan(new UnderlineSpan(), privacyIndex, privacyEnd,
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            spannableString.setSpan(new ClickableSpan() {

                @Override
                public void onClick(View widget) {
                    if(getActivity() != null)
                        NavigationUtils.StartCommonWebViewActivity(getActivity(),
                            Preference.urlForStaticPage("privacy_policy.php"), RegionHelper.getString(R.string.TXT_TAB_PRIVACY));
                }
            }, privacyIndex, privacyEnd, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            spannableString.setSpan(
                    new ForegroundColorSpan(Color.parseColor("#8a000000")),
                    privacyIndex, privacyEnd,
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return spannableString;
    }

    /**
     * Builds the same three spans as makeSignUpDescription over the declaration text, and each
     * link first clears the view's focus before opening its page.
     */
    private SpannableString makeTermsAndPrivacySpan() {
        String s = RegionHelper.getString(R.string.TXT_TERMS_AND_PRIVACY_DECLARE);
        SpannableString spannableString = new SpannableString(s);

        try {
            int termsIndex = s.indexOf(RegionHelper.getString(R.string.TXT_CREATE_ACCOUNT_TERMS));
            int linkLength = RegionHelper.getString(R.string.TXT_CREATE_ACCOUNT_TERMS).length();
            int linkEnd = termsIndex + linkLength;
            spannableString.setSpan(new UnderlineSpan(), termsIndex, linkEnd,
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            spannableString.setSpan(new ClickableSpan() {

                @Override
                public void onClick(View widget) {
                    if (termsAndPrivacyView != null) {
                        termsAndPrivacyView.clearFocus();
                    }
                    if(getActivity() != null)
                        NavigationUtils.StartCommonWebViewActivity(getActivity(),
                            Preference.urlForStaticPage("terms.php"), RegionHelper.getString(R.string.TXT_TAB_TERMS));
                }
            }, termsIndex, linkEnd, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            spannableString.setSpan(
                    new ForegroundColorSpan(Color.parseColor("#8a000000")),
                    termsIndex, linkEnd,
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

            int privacyIndex = s.indexOf(RegionHelper.getString(R.string.TXT_CREATE_ACCOUNT_PRIVACY));
            int privacyLength = RegionHelper.getString(R.string.TXT_CREATE_ACCOUNT_PRIVACY).length();
            int privacyEnd = privacyIndex + privacyLength;
            spannableString.setSpan(new UnderlineSpan(), privacyIndex, privacyEnd,
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            spannableString.setSpan(new ClickableSpan() {

                @Override
                public void onClick(View widget) {
                    if (termsAndPrivacyView != null) {
                        termsAndPrivacyView.clearFocus();
                    }
                    if(getActivity() != null)
                        NavigationUtils.StartCommonWebViewActivity(getActivity(),
                            Preference.urlForStaticPage("privacy_policy.php"), RegionHelper.getString(R.string.TXT_TAB_PRIVACY));
                }
            }, privacyIndex, privacyEnd, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            spannableString.setSpan(
                    new ForegroundColorSpan(Color.parseColor("#8a000000")),
                    privacyIndex, privacyEnd,
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return spannableString;
    }

    /**
     * Makes the login keyword inside the info sentence a coloured, underlined link to the login
     * item.
     */
    private SpannableString makeLoginInfoSpan() {
        String s = RegionHelper.getString(R.string.create_account_login_info);
        String sLower = RegionHelper.getString(R.string.create_account_login_info).toLowerCase();
        SpannableString spannableString = new SpannableString(s);
        try {
            // The search runs on lowercased copies, so the match ignores case, but the spans go on
            // the original text. For example, "Log in" found in "Already a member? log in" gives
            // index 18 and end 24. Any exception leaves the plain text.
            int loginIndex = sLower.indexOf(
                    RegionHelper.getString(R.string.create_account_login)
                            .toLowerCase());
            int loginLength = RegionHelper.getString(R.string.create_account_login).length();
            int loginEnd = loginIndex + loginLength;
            spannableString.setSpan(new UnderlineSpan(), loginIndex, loginEnd,
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            spannableString.setSpan(new ClickableSpan() {

                @Override
                public void onClick(View widget) {
                    // Navigates through the weak reference, so nothing happens if the activity was
                    // never set or has already been collected.
                    if (parentActivity != null && parentActivity.get() != null)
                        parentActivity.get().NavigateToItem(1);
                }
            }, loginIndex, loginEnd, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            spannableString.setSpan(
                    new ForegroundColorSpan(Color.parseColor("#2cc0be")),
                    loginIndex, loginEnd, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        } catch (Exception e) {

        }

        return spannableString;
    }

    /**
     * Puts a transparent Button over linkText in termsAndPrivacyView so taps there open the terms
     * or privacy page. It uses the second-line rect from the caller and overwrites that rect's
     * left and right.
     */
    private void addTermsLink(Rect rect, final String linkText, String text) {
        final Layout layout = termsAndPrivacyView.getLayout();
        double start = text.indexOf(linkText);
        double end = (int) start + (linkText).length();
        // Character offsets are turned into x positions on the laid-out text; the difference gives
        // the button width, for example offsets 10 and 15 at x 80 and 120 give 40px.
        start = layout.getPrimaryHorizontal((int) start);
        end = layout.getPrimaryHorizontal((int) end);
        rect.left = (int) (termsAndPrivacyView.getLeft() + start + termsAndPrivacyView.getCompoundPaddingLeft());
        rect.right = (int) (rect.left + end - start);
        Context context = getContext();
        Button button = new Button(context);
        button.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                if(getActivity() != null) {
                    // Which page opens is decided by comparing linkText with the two keyword
                    // strings; any other text makes the button do nothing.
                    if (RegionHelper.getString(R.string.TXT_CREATE_ACCOUNT_TERMS).equals(linkText)) {
                        NavigationUtils.StartCommonWebViewActivity(getActivity(), Preference.urlForStaticPage("terms.php"), RegionHelper.getString(R.string.TXT_TAB_TERMS));
                    } else if (RegionHelper.getString(R.string.TXT_CREATE_ACCOUNT_PRIVACY).equals(linkText)) {
                        NavigationUtils.StartCommonWebViewActivity(getActivity(),
                                Preference.urlForStaticPage("privacy_policy.php"), RegionHelper.getString(R.string.TXT_TAB_PRIVACY));
                    }
                }
            }
        });
        button.setBackgroundResource(R.color.transparent);
        {
            // The button is two line-heights tall and starts half a line above rect.top, so it is
            // centred vertically on that line with room above and below.
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams((int) (end - start), rect.height() * 2);
            params.gravity = Gravity.TOP | Gravity.LEFT;
            params.leftMargin = rect.left;
            params.topMargin = (int) (rect.top - rect.height() / 2F);
            termsContainer.addView(button, params);
        }
    }

    /**
     * Re-checks the rules on every edit; once the field is emptied, all labels and the message
     * return to the error colour.
     */
    private TextWatcher passwordWatcher = new TextWatcher() {

        @Override
        public void afterTextChanged(Editable s) {
            if (!TextUtils.isEmpty(s.toString()))
                checkPasswordRules(s);
            else
                resetRuleColors();
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }
    };

    /**
     * Colours each displayed rule label by whether the current text matches its regex, then
     * colours the summary message by the overall result.
     */
    private void checkPasswordRules(Editable s) {
        if (TextUtils.isEmpty(s)) {
            resetRuleColors();
            return;
        }
        int correctCount = 0;
        boolean mandatoryRecheck = true;
        if (passwordRules != null && passwordRules.size() > 0) {
            String inputString = s.toString();
            boolean[] results = new boolean[passwordRules.size()];
            int viewIndex = 0;
            for (int i = 0; i < passwordRules.size(); i++) {
                // String.matches needs the regex to match the whole password, so a rule such as
                // ".*[0-9].*" passes "abc1", while "[0-9]" alone would fail it.
                if (inputString.matches(passwordRules.get(i).getRule())) {
                    results[i] = true;
                } else {
                    results[i] = false;
                    if (passwordRules.get(i).isRequired()) {
                        mandatoryRecheck = false;
                    }
                }
            }
            for (int i = 0; i < results.length; i++) {
                if (results[i]) {
                    correctCount++;
                }
                // Only displayed rules have a label, so ruleViews is addressed by a separate
                // index; setRuleColor ignores indexes past the end of that list.
                if (passwordRules.get(i).isDisplay()) {
                    setRuleColor(viewIndex++, results[i]);
                }
            }
        } else {
            resetRuleColors();
            mandatoryRecheck = true;
        }
        // The password counts as valid when enough rules pass and no required rule fails. For
        // example, with a minimum of 2, three rules and "Abc1" passing two optional rules and one
        // required rule, every label turns validColor, including any that failed on their own.
        if (correctCount >= DeveloperPreferences.passwordRequirementMin && mandatoryRecheck) {
            setAllRuleColors(true);
            passwordTipMessage.setTextColor(validColor);
        } else {
            passwordTipMessage.setTextColor(errorColor);
        }
    }

    /**
     * Scrolls the focused field into view whenever the soft keyboard is shown.
     */
    private void registerKeyboardListener() {

        scrollView.getViewTreeObserver().addOnGlobalLayoutListener(new OnGlobalLayoutListener() {

            @Override
            public void onGlobalLayout() {
                Rect r = new Rect();
                scrollView.getWindowVisibleDisplayFrame(r);
                int screenHeight = scrollView.getRootView().getHeight();
                // r.bottom is the position above soft keypad or device button.
                // if keypad is shown, the r.bottom is smaller than that before.
                int keypadHeight = screenHeight - (r.bottom - r.top);
                // For example, a root height of 1920 with a visible frame from 0 to 1000 gives
                // 920, which passes this 100px threshold. Smaller differences, such as a status
                // bar, are ignored.
                if (keypadHeight > 100) {
                    // Posting defers the scroll until the current layout finishes, so the field
                    // positions it reads are up to date.
                    scrollView.post(new Runnable() {

                        @Override
                        public void run() {
                            // While the tip bubble is visible, the scroll is to the password
                            // field's target; if the fragment has no view, it falls back to just
                            // below the email field.
                            if (passwordTipContainer.getVisibility() == View.VISIBLE) {
                                if (getView() == null) {
                                    AppLogger.e("CreateAccountFragment", "on keyboard shown, focused view = null");
                                    scrollView.scrollTo(0, emailField.getTop() + emailField.getHeight());
                                    return;
                                }
                                scrollToView(getView(), passwordField.getTop() + buttonContainer.getTop());
                            } else {
                                if (getView() == null || getActivity() == null || getActivity().getCurrentFocus() == null) {
                                    AppLogger.e("CreateAccountFragment", "on keyboard shown, focused view = null");
                                    return;
                                }
                                View view = getActivity().getCurrentFocus();
                                // Picks the scroll target by the focused view's id; any other id,
                                // or a focused view outside this form, leaves the scroll where it
                                // is.
                                switch (view.getId()) {
                                    case R.id.edtFirstname:
                                        scrollToView(getView(), firstNameField.getTop());
                                        break;
                                    case R.id.edtLastname:
                                        scrollToView(getView(), lastNameField.getTop());
                                        break;
                                    case R.id.edtEmail:
                                        scrollToView(getView(), view.getTop());
                                        break;
                                    case R.id.edtPassword:
                                    case R.id.edtInviteCode:
                                        scrollToView(getView(), view.getTop() + buttonContainer.getTop());
                                        break;
                                }
                            }
                        }
                    });

                }
            }
        });
    }

    /**
     * Scrolls smoothly toward absTop, but no further than needed to show the create button plus
     * 20dp above the bottom of the visible window.
     */
    private void scrollToView(View parentView, int absTop) {
        if (scrollView == null) {
            return;
        }
        Rect scrollBounds = new Rect();
        scrollView.getWindowVisibleDisplayFrame(scrollBounds);
        int[] scrollViewPosition = new int[2];
        parentView.getLocationOnScreen(scrollViewPosition);
        // For example, absTop 300, button bottom 200, container top 900, 20dp at 40px, visible
        // bottom 1200 and parent top 100 give min(300, 1140 - 1100) = 40.
        int moveTo = Math.min(absTop, createAccountButton.getBottom() + buttonContainer.getTop() + DeviceUtils.dipToPixels(PurpleRainApp.getLastInstance(), 20) - (scrollBounds.bottom - scrollViewPosition[1]));
        scrollView.smoothScrollTo(0, moveTo);
    }

    /**
     * Sets every loaded rule's count to 0; it is called after a successful sign-up.
     */
    private void resetRuleCounts() {
        if (passwordRules != null && passwordRules.size() > 0) {
            for (PasswordRule p : passwordRules) {
                p.setCount(0);
            }
        }
    }

    private void setRuleColor(int ruleIndex, boolean valid) {
        // Indexes past the end of ruleViews are ignored, which lets checkPasswordRules call this
        // without counting labels first.
        if (ruleViews.size() > ruleIndex) {
            TextView ruleView = ruleViews.get(ruleIndex);
            if (valid)
                ruleView.setTextColor(validColor);
            else
                ruleView.setTextColor(errorColor);
        }
    }

    private void resetRuleColors() {
        // When there are no labels this leaves the summary message colour as it is too.
        if (ruleViews.size() > 0) {
            passwordTipMessage.setTextColor(errorColor);
            for (TextView tv : ruleViews) {
                tv.setTextColor(errorColor);
            }
        }
    }

    /**
     * Sets every label to the same state; checkPasswordRules uses it when the password as a whole
     * is accepted.
     */
    private void setAllRuleColors(boolean valid) {
        int count = ruleViews.size();
        for (int i = 0; i < count; i++) {
            setRuleColor(i, valid);
        }
    }

    /**
     * Rebuilds passwordRules from the server's JSON array, whose entries carry "rule", "title" and
     * "required"; a null array leaves the list empty.
     */
    private void loadPasswordRules() {
        if (passwordRules.size() > 0)
            passwordRules.clear();
        JSONArray response = DeveloperPreferences.getPasswordRequirement();
        if (response == null)
            return;
        int count = response.length();
        for (int i = 0; i < count; i++) {
            JSONObject ruleRawData = response.optJSONObject(i);
            String ruleRegex = ruleRawData.optString("rule");
            String ruleTitle = ruleRawData.optString("title");
            String ruleRequired = ruleRawData.optString("required");
            boolean isRequired = false;
            // Only the value "YES", in any case, makes a rule required; a missing or other value
            // leaves it optional.
            if ("YES".equalsIgnoreCase(ruleRequired)) {
                isRequired = true;
            }
            PasswordRule rule = new PasswordRule(ruleRegex, ruleTitle, isRequired);
            passwordRules.add(rule);
        }
    }

    /**
     * Creates one auto-fitting label per displayed rule, with a thin divider after each, and
     * returns early when there is no container or no rules.
     */
    private void buildPasswordTips(LinearLayout container) {
        if (container == null || passwordRules.size() <= 0)
            return;

        if (passwordTipMessage != null) {
            passwordTipMessage.setText(DeveloperPreferences.getPasswordRequirementErrMsg());
        }

        LinearLayout parentView = (LinearLayout) container.findViewById(R.id.passwordtipparent);
        if (parentView == null)
            return;
        if (ruleViews.size() > 0) {
            ruleViews.clear();
        }
        // Clearing the old labels and views first lets this run again, for example from
        // dataReadyNow, without duplicating them.
        parentView.removeAllViews();

        if (passwordRules.isEmpty()) {
            // hide it when there are no rules
            parentView.setVisibility(View.GONE);
        } else {
            for (int i = 0; i < passwordRules.size(); i++) {
                PasswordRule rule = passwordRules.get(i);
                if (rule == null || !rule.isDisplay())
                    continue;
                AutofitTextView tv = new AutofitTextView(getContext());
                tv.setTextSize(11);
                tv.setText(rule.getTitle());
                tv.setGravity(Gravity.CENTER);
                tv.setMaxLines(1);
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                params.gravity = Gravity.CENTER;
                params.weight = 1;
                // Margins follow the position in passwordRules, not among the displayed labels; if
                // rule 0 is the hidden "Length" rule, the first label (i = 1) gets margins on both
                // sides.
                if (i == 0) {
                    params.rightMargin = DeviceUtils.dipToPixels(PurpleRainApp.getLastInstance(),
                            5);
                } else if (i == passwordRules.size() - 1) {
                    params.leftMargin = DeviceUtils.dipToPixels(PurpleRainApp.getLastInstance(),
                            5);
                } else {
                    params.rightMargin = DeviceUtils.dipToPixels(PurpleRainApp.getLastInstance(),
                            5);
                    params.leftMargin = DeviceUtils.dipToPixels(PurpleRainApp.getLastInstance(),
                            5);
                }
                ruleViews.add(tv);
                parentView.addView(tv, params);

                // The divider is 0.8dp wide and 12sp tall, centred vertically between labels.
                View v = new View(getContext());
                LinearLayout.LayoutParams paramsPlus = new LinearLayout.LayoutParams(
                        DeviceUtils.dipToPixels(PurpleRainApp.getLastInstance(),
                                0.8F),
                        DeviceUtils.sp2px(PurpleRainApp.getLastInstance(),
                                12));
                paramsPlus.gravity = Gravity.CENTER_VERTICAL;
                v.setBackgroundResource(R.drawable.black_vertical_divider);
                parentView.addView(v, paramsPlus);
            }
            // drop the trailing divider
            if (parentView.getChildCount() > 1) {
                // For example, three labels add six children, and removing the last divider leaves
                // five.
                parentView.removeViewAt(parentView.getChildCount() - 1);
            }

            // the last tip needs no right margin
            if (ruleViews != null && !ruleViews.isEmpty()) {
                TextView lastTextView = ruleViews.get(ruleViews.size() - 1);
                LinearLayout.LayoutParams rightmargin = (LinearLayout.LayoutParams) lastTextView.getLayoutParams();
                rightmargin.rightMargin = 0;
                lastTextView.setLayoutParams(rightmargin);
            }

            // When every rule is hidden, such as a single "Length" rule, no children remain and
            // the row is hidden.
            if (parentView.getChildCount() <= 0) {
                parentView.setVisibility(View.GONE);
            } else {
                parentView.setVisibility(View.VISIBLE);
            }
        }

    }

    @Override
    public void onPause() {
        super.onPause();
    }

    /**
     * Called once the preferences become ready; runs the same setup that onCreateView does when
     * they are already available.
     */
    @Override
    public void dataReadyNow() {
        loadPasswordRules();
        buildPasswordTips(passwordTipContainer);
        resetRuleColors();
        registerKeyboardListener();
    }

    /**
     * Collects every problem into one message and shows it in a single dialog; returns true only
     * when no message was added.
     */
    public boolean validate() {
        Builder builder = new Builder(getActivity());
        builder.setTitle(R.string.DLG_TITLE_REQUIRE_FIELDS);
        String errotString = "";
        builder.setPositiveButton(R.string.TXT_OK, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        try {
            // Names are checked untrimmed, so an empty field and a whitespace-only field get
            // different messages; email and phone are trimmed first.
            String firstName = firstNameField.getText().toString();
            String lastName = lastNameField.getText().toString();
            String email = emailField.getText().toString().trim();
            passwordField.getText().toString();
            String phone = phoneNumberField.getText().toString().trim();

            // check first name and last name
            if (firstName.isEmpty()) {
                errotString += RegionHelper
                        .getString(R.string.DLG_TEXT_UNABLE_SIGN_UP_FN);
            } else if (firstName.trim().isEmpty()) {
                errotString += RegionHelper
                        .getString(R.string.DLG_TEXT_REQUIRE_FIELDS_FN_INVA);
            }
            if (lastName.isEmpty()) {
                errotString += RegionHelper
                        .getString(R.string.DLG_TEXT_UNABLE_SIGN_UP_LN);
            } else if (lastName.trim().isEmpty()) {
                errotString += RegionHelper
                        .getString(R.string.DLG_TEXT_REQUIRE_FIELDS_LN_INVA);
            }
            // check email
            if (!DeviceUtils.isValidEmail(email)) {
                // Invalid email address.
                errotString += RegionHelper
                        .getString(R.string.DLG_TEXT_UNABLE_SIGN_IN_EMAIL);
            }

            // The phone must be non-empty in India; its length and validity are checked only
            // outside phone debug mode, and each failure adds the same message.
            if (RegionHelper.isIN()) {
                // phone number is required in India
                if (phone.isEmpty()) {
                    errotString += RegionHelper
                            .getString(R.string.DLG_TEXT_REQUIRE_FIELDS_PHONE_INVA);
                } else if (!ServerDevelopModeActivity.isPhoneNumberDebugMode()) {
                    if (!phoneValidator.checkLength(phone, RegionHelper.getCountryCode())) {
                        errotString += RegionHelper
                                .getString(R.string.DLG_TEXT_REQUIRE_FIELDS_PHONE_INVA);
                    } else if (!phoneValidator.checkValid(phone, RegionHelper.getCountryCode())) {
                        errotString += RegionHelper
                                .getString(R.string.DLG_TEXT_REQUIRE_FIELDS_PHONE_INVA);
                    }
                }
            }

            if (errotString.isEmpty()) {
                return true;
            } else {
                builder.setMessage(errotString);
                AlertDialog dialog = builder.create();
                dialog.show();
                return false;
            }
        } catch (Exception e) {
            PhotobookLogger.sendExceptionToGA(e);
            if (!errotString.isEmpty()) {
                builder.setMessage(errotString);
                AlertDialog dialog = builder.create();
                dialog.show();
            }
        }
        return false;
    }

    /**
     * Requests a verification code for the pending phone and email. On success it opens
     * VerificationActivity with the code and all pending form values; on failure it shows the
     * matching error dialog.
     */
    public void getPhoneCode() {
        PhotoBookAPI.getsInstance().accountGetPhoneCode(pendingPhone, pendingEmail, "01001", new PhotoBookAPI.APICallBack() {
            @Override
            public void onSuccess(JSONObject jsonObject) {
                dismissProgress();
                FragmentActivity activity = getActivity();
                Intent intent = new Intent(PurpleRainApp.getLastInstance(), VerificationActivity.class);
                intent.putExtra("launchtype", VerificationActivity.LaunchType.TYPE_CREATEACCOUNT.ordinal());
                intent.putExtra("mobilenumber", pendingPhone);
                intent.putExtra("vcode", jsonObject.optString("vcode"));
                intent.putExtra("sFirstname", pendingFirstName);
                intent.putExtra("sLastname", pendingLastName);
                intent.putExtra("sEmail", pendingEmail);
                intent.putExtra("sPassword", pendingPassword);
                intent.putExtra("sPhone", pendingPhone);
                intent.putExtra("sInviteCode", pendingInviteCode);
                intent.putExtra("sInviteLink", pendingInviteLink);
                if (activity != null) {
                    // Started from the activity, so request code 101's result goes to the activity
                    // rather than to this fragment; with no activity the screen is skipped but the
                    // pending values are still cleared.
                    activity.startActivityForResult(intent, 101);
                }
                pendingFirstName = null;
                pendingLastName = null;
                pendingEmail = null;
                pendingPassword = null;
                pendingPhone = null;
                pendingInviteCode = null;
                pendingInviteLink = null;
            }

            @Override
            public void onFailed(JSONObject errorObject) {
                dismissProgress();

                pendingFirstName = null;
                pendingLastName = null;
                pendingEmail = null;
                pendingPassword = null;
                pendingPhone = null;
                pendingInviteCode = null;
                pendingInviteLink = null;
                // The error dialogs are shown only while nobody is logged in; each known error
                // code gets its own dialog and anything else falls back to a generic title and the
                // server message.
                if (!Account.hasLogin()) {
                    if (errorObject.optInt("error") == ServerResponseErrorCode.ERROR_EMAIL_EXIST) {
                        showEmailExistDialog(errorObject);
                    } else if (errorObject.optInt("error") == ServerResponseErrorCode.ERROR_MOBILENUMBER_EXIST) {
                        showPhoneExistDialog(errorObject);
                    } else if (errorObject.optInt("error") == ServerResponseErrorCode.ERROR_FACEBOOKACCOUNT_EXISTS) {
                        showFacebookExistDialog(errorObject);
                    } else {
                        try {
                            // The server title is used when present and non-empty; otherwise a
                            // local default title is used. getResources throws
                            // IllegalStateException once detached, which is why the catch is
                            // there.
                            String title = errorObject.has("title") && !TextUtils.isEmpty(errorObject.optString("title")) ? errorObject.optString("title") : getResources().getString(R.string.DLG_TITLE_UNABLE_CREATE_ACCOUNT);
                            String msg = errorObject.optString(HttpHelper.kResponseMessage);
                            showErrorDialog(title, msg);
                        } catch (IllegalStateException e) {
                            PhotobookLogger.error(e.toString());
                        }
                    }
                }
            }
        });
    }

    /**
     * Stops on validation errors; then, if the email check toggle is on, offers a corrected
     * address before creating the account.
     */
    public void execute() {
        if (!validate()) {
            return;
        }
        if (DeveloperPreferences.getToggleEmailCheck()) {
            String originEmail = emailField.getText().toString();
            boolean showDialog = false;
            String sugEmail = null;
            Iterator<String> iterator = correctDomains.iterator();
            while (iterator.hasNext()) {
                String domain = iterator.next();
                String illegalDomainStr = illegalDomains.get(domain);
                // This local array shadows the illegalDomains field inside the loop; the field is
                // only read on the line above.
                String[] illegalDomains = null;
                if (illegalDomainStr != null) {
                    illegalDomains = illegalDomainStr.split(",");
                }
                if (illegalDomains == null || illegalDomains.length <= 0) {
                    continue;
                }
                for (String illegalDomain : illegalDomains) {
                    if (originEmail.contains("@")) {
                        int index = originEmail.indexOf("@");
                        // Only the text after the first "@" is compared, and an address ending in
                        // "@" is skipped because it has no suffix.
                        if (index < originEmail.length() - 1) {
                            String suffix = originEmail.substring(index + 1);
                            if (suffix.equalsIgnoreCase(illegalDomain)) {
                                sugEmail = originEmail.replace(suffix, domain);
                                showDialog = true;
                                break;
                            }
                        }
                    }
                }
                if (showDialog) {
                    break;
                }
            }
            if (showDialog) {
                final String suggestion = sugEmail;
                AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                // The title drops literal backslash-n sequences from the email error string.
                builder.setTitle(RegionHelper.getString(R.string.DLG_TEXT_UNABLE_SIGN_IN_EMAIL).replace("\\n", ""))
                        .setNegativeButton(String.format(RegionHelper.getString(R.string.TXT_USE_SUGGEST_EMAIL), sugEmail), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Accepting the suggestion puts it into the field and goes
                                // straight on to create the account, without validating again.
                                emailField.setText(suggestion);
                                doCreateAccount();
                            }
                        })
                        .setPositiveButton(R.string.TXT_EDIT_EMAIL, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        })
                        .setMessage(
                                new StringBuilder(RegionHelper.getString(R.string.TXT_YOU_ENTER))
                                        .append("\n")
                                        .append(originEmail)
                                        .append("\n\n")
                                        .append(RegionHelper.getString(R.string.TXT_DID_YOU_MEAN))
                                        .append("\n")
                                        .append(sugEmail)
                                        .toString()
                        );
                AlertDialog dialog = builder.create();
                dialog.show();
                // The buttons are looked up only after show(), since the dialog creates them then.
                Button btnYes = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
                btnYes.setAllCaps(false);
                Button btnNo = dialog.getButton(AlertDialog.BUTTON_NEGATIVE);
                btnNo.setAllCaps(false);
                // Returns here so no request is sent until the user picks one of the dialog's
                // buttons.
                return;
            }
        }
        doCreateAccount();
    }

    /**
     * Reads the form and any deep-link invite code and URL, then either starts the India
     * phone-verification flow or sends the create-account request directly.
     */
    private void doCreateAccount() {
        String firstName = firstNameField.getEditableText().toString();
        String lastName = lastNameField.getEditableText().toString();
        String email = emailField.getEditableText().toString().trim();
        String password = passwordField.getEditableText().toString();
        String phone = phoneNumberField.getEditableText().toString().trim();
        String code = DeepLinkController.sharedController().getDeepLinkInviteCode();
        String utmUrl = DeepLinkController.sharedController().getDeepLinkUrl();

        // The same India and variation test that hid the password field selects the verification
        // route; the values wait in the pending fields until getPhoneCode's callback.
        if (RegionHelper.isIN() && !FPABTest.isVariationBaseline("user_registration")) {
            showProgress();
            pendingFirstName = firstName;
            pendingLastName = lastName;
            pendingEmail = email;
            pendingPassword = password;
            pendingPhone = phone;
            pendingInviteCode = code;
            pendingInviteLink = utmUrl;
            getPhoneCode();
            return;
        }
        showProgress();
        if (handler == null) {
            handler = new Handler();
        }

        Account.tryCreateAccount(email, password, firstName, lastName,
                code, utmUrl, phone, null, new Account.AccountAPICallback() {

                    @Override
                    public void onSuccess(JSONObject response) {
                        // A success response without a logged-in account only closes the progress
                        // dialog.
                        if (Account.hasLogin()) {
                            // Tracking and token registration sit in a try with an empty catch, so
                            // a failure there does not stop the welcome and navigation steps
                            // below.
                            try {
                                DeepLinkController.sharedController().removeDeepLinkInviteCode();
                                AorBTestHelper.trackUserRegisteredBySignUp();
                                AorBTestHelper.trackUserRegisteredFromAll();
                                AorBTestHelper.trackAccountCreated();
                                FacebookAppUserIdManager.shareInstance().checkFacebookAppUserID();
                                PushNotificationHelper.uploadPushTokenDirectly(getActivity());
                                TrackerHelper.tuneMeasureEvent("registration");
                                AppEventsLogger logger = AppEventsLogger.newLogger(getActivity());
                                Bundle parameters = new Bundle();
                                parameters.putString("fb_registration_method", "Email");
                                logger.logEvent("fb_mobile_complete_registration", parameters);
                                resetRuleCounts();
                                FacebookGalleryProvider.registerTokenForFacebook();
                                InstagramGalleryProvider.registerTokenForInstagram();
                            } catch (Exception e) {
                            }
                            AppLogger.s("Action", "Create Account");
                            // The promo sync is queued first, and the UI steps are then queued on
                            // the main queue from inside that task, so the welcome toast and
                            // navigation come after the sync request.
                            PurpleRainApp.getLastInstance().postInUrgentQuery(new Runnable() {
                                @Override
                                public void run() {
                                    PromoOverlayController.getInstance().requestSync();

                                    PurpleRainApp.getLastInstance().postInMainQuery(new Runnable() {
                                        @Override
                                        public void run() {
                                            dismissProgress();
                                            try {
                                                String fristName = Account.getAccountFirstName();
                                                if (fristName != null) {
                                                    ToastHelper.makeText(getActivity(),
                                                            RegionHelper.getString(R.string.TXT_WELCOME) + " "
                                                                    + fristName + " !",
                                                            Toast.LENGTH_SHORT).show();
                                                } else {
                                                    ToastHelper.makeText(getActivity(),
                                                            RegionHelper.getString(R.string.TXT_WELCOME) + "~~",
                                                            Toast.LENGTH_SHORT).show();
                                                }
                                                // Local instance info is cleared before
                                                // SigninActivity moves on after the login; any
                                                // exception in these steps is reported instead of
                                                // shown.
                                                Account.clearLocalInstanceInfo();
                                                ((SigninActivity) getActivity()).jumpAfterLogin(true);
                                            } catch (Exception e) {
                                                PhotobookLogger.sendExceptionToGA(e);
                                            }
                                        }
                                    });
                                }
                            });
                        } else {
                            dismissProgress();
                        }
                    }

                    @Override
                    public void onFailed(JSONObject errorObject) {
                        dismissProgress();
                        // Handles failures the same way as getPhoneCode's onFailed, minus the
                        // pending-field clearing.
                        if (!Account.hasLogin()) {
                            if (errorObject.optInt("error") == ServerResponseErrorCode.ERROR_EMAIL_EXIST) {
                                showEmailExistDialog(errorObject);
                            } else if (errorObject.optInt("error") == ServerResponseErrorCode.ERROR_MOBILENUMBER_EXIST) {
                                showPhoneExistDialog(errorObject);
                            } else if (errorObject.optInt("error") == ServerResponseErrorCode.ERROR_FACEBOOKACCOUNT_EXISTS) {
                                showFacebookExistDialog(errorObject);
                            } else {
                                try {
                                    String title = errorObject.has("title") && !TextUtils.isEmpty(errorObject.optString("title")) ? errorObject.optString("title") : getResources().getString(R.string.DLG_TITLE_UNABLE_CREATE_ACCOUNT);
                                    String msg = errorObject.optString(HttpHelper.kResponseMessage);
                                    showErrorDialog(title, msg);
                                } catch (IllegalStateException e) {
                                    PhotobookLogger.error(e.toString());
                                }
                            }
                        }

                    }
                });
    }

    /**
     * Shows a simple OK dialog; it is used for server errors that have no dedicated dialog.
     */
    private void showErrorDialog(String title, String message) {
        Builder builder = new Builder(getActivity());
        builder.setTitle(title)
                .setMessage(message)
                .setPositiveButton(getResources().getString(R.string.TXT_OK), null)
                .create()
                .show();
    }

    /**
     * Uses the server's title and message as given; "Log in" sends the trimmed email to
     * SigninActivity's login tab (index 1).
     */
    private void showEmailExistDialog(JSONObject errorObject) {
        Builder builder = new Builder(getActivity());
        builder.setTitle(errorObject.optString("title"))
                .setMessage(errorObject.optString(HttpHelper.kResponseMessage))
                .setPositiveButton(getResources().getString(R.string.str_log_in),
                        new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                FragmentActivity a = getActivity();
                                if (a != null) {
                                    SigninActivity activity = ((SigninActivity) a);
                                    if (activity != null) {
                                        //Login Tab
                                        activity.setEmailExistLogIn(1, emailField.getText().toString().trim());
                                    }
                                }
                            }
                        })
                .setNegativeButton(getResources().getString(R.string.TXT_CANCEL), null)
                .create()
                .show();
    }

    /**
     * isNull is true for a missing key or a JSON null, and either case falls back to the local
     * title or message.
     */
    private void showPhoneExistDialog(JSONObject errorObject) {
        Builder builder = new Builder(getActivity());
        String title;
        String msg;
        if (!errorObject.isNull("title"))
            title = errorObject.optString("title");
        else
            title = RegionHelper.getString(R.string.TXT_MOBILENUMBER_TAKEN);

        if (!errorObject.isNull(HttpHelper.kResponseMessage))
            msg = errorObject.optString(HttpHelper.kResponseMessage);
        else
            msg = RegionHelper.getString(R.string.TXT_PHONE_ALREADY_EXIST);
        builder.setTitle(title)
                .setMessage(msg)
                .setPositiveButton(getResources().getString(R.string.TXT_CONTACTSUPPORT),
                        new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                ((SigninActivity) getActivity()).jumpToContactSupport();
                            }
                        })
                .setNegativeButton(getResources().getString(R.string.TXT_CANCEL), null)
                .create()
                .show();
    }

    /**
     * Does nothing when detached. Otherwise it offers social login or manual login with the
     * entered email, using the same isNull fallbacks.
     */
    private void showFacebookExistDialog(JSONObject errorObject) {
        if (getActivity() != null) {
            Builder builder = new Builder(getActivity());
            String title;
            String msg;
            if (!errorObject.isNull("title"))
                title = errorObject.optString("title");
            else
                title = RegionHelper.getString(R.string.TXT_ACCOUNT_EXISTS);

            if (!errorObject.isNull(HttpHelper.kResponseMessage))
                msg = errorObject.optString(HttpHelper.kResponseMessage);
            else
                msg = RegionHelper.getString(R.string.TXT_FACEBOOK_EXIST);
            builder.setTitle(title)
                    .setMessage(msg)
                    .setPositiveButton(
                            RegionHelper.getString(R.string.TXT_FACEBOOK_LOGIN),
                            new DialogInterface.OnClickListener() {

                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    ((SigninActivity) getActivity()).loginUsingFacebook();
                                }
                            })
                    .setNegativeButton(
                            getResources().getString(R.string.TXT_LOGIN_MANUALLY),
                            new DialogInterface.OnClickListener() {

                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    FragmentActivity a = getActivity();
                                    if (a != null) {
                                        SigninActivity activity = ((SigninActivity) a);
                                        if (activity != null) {
                                            //Login Tab
                                            activity.setEmailExistLogIn(1, emailField.getText().toString().trim());
                                        }
                                    }
                                }
                            }).create().show();
        }
    }

    /**
     * Recomputes the content width after rotation; when the view is gone, the exception is caught
     * and only printed.
     */
    @Override
    public void onConfigurationChanged(Configuration configuration) {
        super.onConfigurationChanged(configuration);
        try {
            View contentView = getView().findViewById(R.id.container);
            DeviceUtils.setContentWidth(contentView, getActivity());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds a fresh dialog on every call and overwrites the field, so dismissProgress closes only
     * the latest one.
     */
    private void showProgress() {
        progressDialog = new ProgressDialog(getActivity());
        progressDialog.setTitle(R.string.DLG_TITLE_CREATING);
        progressDialog.setMessage(RegionHelper.getString(R.string.TXT_GETTING_HISTORY_MSG));
        progressDialog.show();
    }

    private void dismissProgress() {
        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }
    }

    @Override
    protected void release() {
    }

    /**
     * Lets the host trigger submission through NextStepListener, by the same path as the button
     * and the keyboard's Done action.
     */
    @Override
    public void NavigateNext() {
        execute();
    }

    @Override
    public void onResume() {
        if (progressDialog == null) {
            progressDialog = new ProgressDialog(getActivity());
        }
        super.onResume();
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
    }

    /**
     * Dismisses a dialog still showing so it does not outlive the fragment's view.
     */
    @Override
    public void onDestroyView() {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
            progressDialog = null;
        }
        super.onDestroyView();
    }

    /**
     * Removes emoji and illegal characters from the field on each change and keeps the cursor near
     * where the user typed.
     */
    class SanitizingWatcher implements TextWatcher {

        EditText editText;

        public SanitizingWatcher(EditText e) {
            editText = e;
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void afterTextChanged(Editable s) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            String input = s.toString();
            String newText = WrendaCommonUtils.removeEmoji(input);
            if (newText != null)
                newText = WrendaCommonUtils.removeIllegalCharactor(newText);
            // delta is the number of characters removed; for example, typing three characters with
            // one removed gives delta 1.
            int delta = s.toString().length() - newText.length();
            if (!newText.equals(s.toString())) {
                // The watcher detaches itself around setText, since setText would otherwise call
                // onTextChanged again from inside this call.
                editText.removeTextChangedListener(this);
                editText.setText(newText);
                // For example, inserting 3 characters at start 2 with one removed gives index 2 +
                // 3 - 1 = 4, clamped to the new text length.
                int newIndex = start + count - delta;
                editText.setSelection(newIndex >= newText.length() ? newText.length() : newIndex);
                editText.addTextChangedListener(this);
            }
        }

    }
}
