/*
 * Runs the sign-up and login screen: a two-page pager (page 0 creates an account, page 1 logs in)
 * plus Facebook and Google login driven through helper callbacks. When a social login fails with
 * server error 25 or 28, a dialog asks for an email or mobile number and retries. In the IN region
 * outside the user_registration baseline, the phone path first fetches a code and opens
 * VerificationActivity, whose result returns as request 105 or 106. A successful social login goes
 * through onGoogleLoggedIn or onFacebookLoggedIn into jumpAfterLogin, which finishes this screen
 * and opens the ForwardPage target. selectedPage is saved in PreferenceStore in onStop and read
 * back in onStart.
 */
package com.zalrolix.wrenda.workflow.pages.account;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.support.design.widget.TabLayout;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.internal.CallbackManagerImpl;
import com.alnoro.freeprints.workflow.pages.home.BaseStartActivity;
import com.alnoro.wrenda.commonlibrary.model.FragmentTab;
import com.alnoro.wrenda.commonlibrary.tools.DeviceUtils;
import com.alnoro.wrenda.commonlibrary.view.ToastHelper;
import com.zalrolix.fpin.R;
import com.zalrolix.wrenda.DeepLinkController;
import com.zalrolix.wrenda.FBYActivity;
import com.zalrolix.wrenda.NavigationUtils;
import com.zalrolix.wrenda.PurpleRainApp;
import com.zalrolix.wrenda.RegionHelper;
import com.zalrolix.wrenda.helper.AorBTestHelper;
import com.zalrolix.wrenda.helper.HttpHelper;
import com.zalrolix.wrenda.helper.PhoneNumberWatcher;
import com.zalrolix.wrenda.helper.PremadeBooksHelper;
import com.zalrolix.wrenda.helper.PushNotificationHelper;
import com.zalrolix.wrenda.helper.TrackerHelper;
import com.zalrolix.wrenda.info.Account;
import com.zalrolix.wrenda.info.FPABTest;
import com.zalrolix.wrenda.info.PAProductManager;
import com.zalrolix.wrenda.info.ServerResponseErrorCode;
import com.zalrolix.wrenda.tools.LiveChatHelper;
import com.zalrolix.wrenda.tools.AppLogger;
import com.zalrolix.wrenda.tools.PhotobookLogger;
import com.zalrolix.wrenda.tools.PreferenceStore;
import com.zalrolix.wrenda.tools.WrendaCommonUtils;
import com.zalrolix.wrenda.utilities.networking.PhotoBookAPI;
import com.zalrolix.wrenda.workflow.pages.addressbook.EditAddressActivity;
import com.zalrolix.wrenda.workflow.pages.addressbook.ReviewAddressActivity;
import com.zalrolix.wrenda.workflow.pages.home.FeedbackQuestionActivity;
import com.zalrolix.wrenda.workflow.pages.home.FeedbackQuestionTempActivity;
import com.zalrolix.wrenda.workflow.pages.home.ServerDevelopModeActivity;
import com.zalrolix.wrenda.workflow.pages.myprojects.WDMyProjectsActivity;
import com.zalrolix.wrenda.workflow.pages.myprojects.WDMyProjectsPurchasedActivity;
import com.zalrolix.wrenda.workflow.pages.selectphoto.common.GoogleAPIProvider;
import com.zalrolix.wrenda.workflow.pages.selectphoto.common.NonScrollViewPager;
import com.zalrolix.wrenda.workflow.pages.selectphoto.facebook.FacebookGalleryProvider;
import com.zalrolix.wrenda.workflow.pages.selectphoto.instagram.InstagramGalleryProvider;
import com.zalrolix.wrenda.workflow.pages.shippingaddress.AddressFormatter;
import com.zalrolix.wrenda.workflow.pages.shoppingbasket.WDShoppingBasketActivity;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Turns off lint's check for calls newer than the minimum SDK across the whole class.
 */
@SuppressLint("NewApi")
public class SigninActivity extends FBYActivity implements NetworkErrorDialogFragment.ErrorDialogListener {

	public static String createAccountSignAction = "com.avanquest.purplerain.actionbarcreateaccountsign";

	/**
	 * Set to this activity in onCreate; onStart passes it to the view tracker.
	 */
	protected Context context;
	private ActionBar actionBar;
	protected NonScrollViewPager viewPager;
	protected SigninActivity.TabsAdapter pagerAdapter;
	private ProgressDialog progressDialog = null;
	/**
	 * 0 is the sign-up page and 1 the login page. It decides whether the login handlers send
	 * sign-up events, which fragment the next-button item reaches and which value live chat
	 * tracking stores. It is written to the CreateAccountSign_page_number preference in onCreate
	 * and in onStop.
	 */
	private int selectedPage;
	/**
	 * Read from the IsShowNextButton extra only when that key is present. onCreateOptionsMenu uses
	 * it to decide whether the common next-button menu is added.
	 */
	private boolean showNextButton = true;
	private FacebookLoginHelper facebookLogin;
	private GoogleLoginHelper googleLogin;
	/**
	 * Class name taken from the ForwardPage extra. jumpAfterLogin matches substrings of it to
	 * choose where to go after login, and TabsAdapter passes it to each fragment it builds. Null
	 * means there is no forward target, and jumpAfterLogin then only finishes.
	 */
	private String forwardPage;
	/**
	 * notificationInfo and orderId come from the launching extras and are passed on to
	 * OrderSummaryActivity when ForwardPage names it.
	 */
	private String notificationInfo;
	private String orderId;
	/**
	 * Values entered in an earlier bind dialog, kept only in the IN region. If the server first
	 * asks for an email and then for a phone, the second request reuses the stored email when the
	 * login helper has none, and the same holds the other way round for the phone.
	 */
	private String pendingMobileNumber;
	private String pendingEmail;
    /**
     * Shared by the phone dialogs' text watcher and by isValidPhoneNumber, both keyed by
     * RegionHelper's country code.
     */
    protected AddressFormatter phoneNumberValidator = new AddressFormatter();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Any exception in the setup below is logged and sets selectedPage to 1, the login page.
		// The ForwardPage read and the login helper setup that follow still run, because they sit
		// outside this try.
		try {
			context = this;
			setContentView(R.layout.activity_signin_createaccount);
			// Stays empty when there are no extras. A null or empty value means the login page
			// gets no arguments.
			String defaultEmail = "";
			Bundle extras = getIntent().getExtras();
			actionBar = getSupportActionBar();
			actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
			getSupportActionBar().setDisplayHomeAsUpEnabled(true); // show back button
			setTitle(getResources().getString(R.string.TITLE_LOGIN_FREEPRINTS));
            viewPager = (NonScrollViewPager)findViewById(R.id.signincreate_viewpager);
            pagerAdapter = new SigninActivity.TabsAdapter(this);
			viewPager.setAdapter(pagerAdapter);
			if (extras != null) {
				defaultEmail = extras.getString("DefaultEmail");

                notificationInfo = extras.getString("notification_info");
                orderId = extras.getString("orderId");
				// getInt returns 0 when SelectPage is absent, so extras without it open the
				// sign-up page. Storing the value here lets onStart, which reads the preference
				// back, land on the requested page.
				selectedPage = extras.getInt("SelectPage");
				PreferenceStore.instance().putInt("CreateAccountSign_page_number", selectedPage);
				// When the key is absent, the field keeps its default of true.
				if (extras.containsKey("IsShowNextButton"))
					showNextButton = extras.getBoolean("IsShowNextButton");
			}

			// Only the login tab receives DefaultEmail; the sign-up tab is added with null
			// arguments.
			Bundle args = null;
			if (defaultEmail != null && defaultEmail.length() > 0) {
				args = new Bundle();
				args.putString("DefaultEmail", defaultEmail);
			}

			// The tab order fixes the positions: sign-up is 0 and login is 1. TabsAdapter.getItem
			// relies on this order when it casts each fragment it builds.
			pagerAdapter.addTab(this.getString(R.string.TXT_SIGN_UP), CreateAccountFragment.class, null);
			pagerAdapter.addTab(this.getString(R.string.TXT_LOGIN), SigninFragment.class, args);

			final TabLayout tabs = (TabLayout) findViewById(R.id.tabs);
            // Binding the tabs to the pager makes their labels come from TabsAdapter.getPageTitle.
            tabs.setupWithViewPager(viewPager);
			// Keeps the soft keyboard hidden when the screen first appears, even if a text field
			// takes focus.
			getWindow().setSoftInputMode(
					WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

            tabs.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
                @Override
                public void onTabSelected(final TabLayout.Tab tab) {
					// When the tab is selected, switch to the corresponding page in the ViewPager.
                    selectedPage = tab.getPosition();
					if (tab.getPosition() == 0) {
						setTitle(R.string.TITLE_SIGN_UP_FREEPRINTS);
					} else {
						setTitle(R.string.TITLE_LOGIN_FREEPRINTS);
					}
					// setCurrentTab moves the pager and sends the page-view tracking. Invalidating
					// the menu afterwards rebuilds it for the new page.
					setCurrentTab(selectedPage);
					SigninActivity.super.invalidateOptionsMenu();
                }

                @Override
                public void onTabUnselected(TabLayout.Tab tab) {
                }

                @Override
                public void onTabReselected(TabLayout.Tab tab) {
                }
            });

			// There are three cases. DirectToLogin true hides the tab strip; present but false
			// leaves the visibility set by the layout; absent, or no extras at all, forces the
			// strip visible.
			if (extras != null && extras.containsKey("DirectToLogin")) {
				if (extras.getBoolean("DirectToLogin", false)) {
					tabs.setVisibility(View.GONE);
				}
			} else {
				tabs.setVisibility(View.VISIBLE);
			}

		} catch (Exception e) {
			selectedPage = 1;
			PhotobookLogger.sendExceptionToGA(e);
		}

		try {
			// Read in a separate try block, so a failure in the setup above does not lose the
			// forward target.
			Bundle extras = getIntent().getExtras();
			if (extras!=null && extras.containsKey("ForwardPage"))
				forwardPage = extras.getString("ForwardPage");
		} catch (Exception e) {
			PhotobookLogger.sendExceptionToGA(e);
		}

		// Both login helpers are created here whether or not the pager setup above succeeded.
		initFacebookLogin(savedInstanceState);
		initGoogleLogin(savedInstanceState);

		// Shows any notification_info text from the launching intent as a dialog.
		processNotification(getIntent());
		TrackerHelper.sendView(SigninActivity.this,"and_account_sign");
		TrackerHelper.sendView(SigninActivity.this, "com_account_sign");
	}

	/**
	 * Switches the pager without animation, records the page, sets the title and sends the
	 * page-view tracking. Any position other than 0 or 1 only hides the keyboard, and a null pager
	 * does nothing.
	 */
	public void NavigateToItem(int position) {
		if (viewPager != null) {
			DeviceUtils.hideSoftKeyboard(this, this.getCurrentFocus());
			if (position == 0) {
				viewPager.setCurrentItem(0);
				selectedPage = 0;
				setTitle(R.string.TXT_SIGN_UP);
				AorBTestHelper.trackSignPageDisplayed();
				TrackerHelper.sendView(this, "and_sign_up");
				TrackerHelper.sendView(SigninActivity.this, "com_sign_up");

				PhotoBookAPI.getsInstance().trackScreen("sign_up", null);
			}
			else if (position == 1) {
				viewPager.setCurrentItem(1);
				selectedPage = 1;
				setTitle(R.string.TITLE_LOGIN_FREEPRINTS);
				TrackerHelper.sendView(this, "and_login");
				TrackerHelper.sendView(SigninActivity.this, "com_login");
			}
		}
	}

	@Override
	protected void onDestroy() {
		// Dismissing before super.onDestroy keeps a still-visible progress dialog from outliving
		// its window, which Android would report as a leaked window.
		if (progressDialog != null && progressDialog.isShowing()) {
			progressDialog.dismiss();
			progressDialog = null;
		}
		super.onDestroy();
	}

    @Override
    protected void release(){}

    /**
     * Creates the Google login helper and registers the callback that reacts to each bind attempt.
     * beforeBinding shows the shared progress dialog. afterBinding hides it and then finishes the
     * login, asks for missing details, or reports the server error.
     */
    private void initGoogleLogin(Bundle savedInstanceState){
		googleLogin = new GoogleLoginHelper(this);
        googleLogin.init(savedInstanceState, new GoogleLoginHelper.BindingCallback() {
            @Override
            public void beforeBinding() {
                showProgressDialog();
            }

            @Override
            public void afterBinding(final boolean justDismiss, final String firstName, final String lastName, final String userId, final JSONObject json) {
                dismissProgressDialog();
                // justDismiss only asks for the progress dialog to be hidden, so nothing else
                // happens.
                if(justDismiss)
                    return;
                // Success is judged by Account.hasLogin, whatever the json holds.
                if(Account.hasLogin()) {
                    onGoogleLoggedIn();
                }else {
					int error;
					// A null json becomes Integer.MIN_VALUE, which is neither 25 nor 28. The
					// dialog branch below therefore always has a json to read its title and
					// message from.
					if( json==null )
						error = Integer.MIN_VALUE;
					else
						error = json.optInt("error");
					// Error 28 opens the mobile-number layout and error 25 the email layout. Both
					// share the same dialog code, switched by isPhone.
					if (error == 25 || error == 28) {
						final boolean isPhone;
						if (error == 28)
							isPhone = true;
						else
							isPhone = false;
						AlertDialog.Builder dlg = new AlertDialog.Builder(SigninActivity.this, AlertDialog.THEME_DEVICE_DEFAULT_LIGHT);
						// tv_message and tv_title are always made visible. The server's message
						// and title replace their text only when they are non-empty.
						final LinearLayout layout = (LinearLayout) LayoutInflater.from(SigninActivity.this).inflate(isPhone ? R.layout.dialog_enter_mobilenumber : R.layout.dialog_enter_email, null);
						TextView tv = (TextView) layout.findViewById(R.id.tv_message);
						tv.setVisibility(View.VISIBLE);
						if (!TextUtils.isEmpty(json.optString("message")))
							tv.setText(json.optString("message"));

						TextView tv_title = (TextView) layout.findViewById(R.id.tv_title);
						tv_title.setVisibility(View.VISIBLE);
						if (!TextUtils.isEmpty(json.optString("title")))
							tv_title.setText(json.optString("title"));

						final EditText edt_email = (EditText) layout.findViewById(R.id.edt_email);
						final EditText et_phoneNumber = (EditText) layout.findViewById(R.id.shippingaddress_phone_number);
						if (isPhone) {
							et_phoneNumber.setHint(R.string.TXT_PHONE);
                            et_phoneNumber.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI);
                            int maxLength = phoneNumberValidator.maxLength(RegionHelper.getCountryCode());
                            InputFilter[] FilterArray = new InputFilter[1];
                            FilterArray[0] = new InputFilter.LengthFilter(maxLength);
                            et_phoneNumber.setInputType(InputType.TYPE_CLASS_PHONE);
                            // In phone-number debug mode the formatting watcher is left off, and
                            // isValidPhoneNumber then checks only for emptiness.
                            if (!ServerDevelopModeActivity.isPhoneNumberDebugMode())
                                et_phoneNumber.addTextChangedListener(new PhoneNumberWatcher(et_phoneNumber, phoneNumberValidator));
                            // The help button may be missing from the layout, hence the null
                            // check. When present, it opens a plain alert with TXT_PHONE_HELP_MSG.
                            ImageButton btnHelp = (ImageButton) layout.findViewById(R.id.btnPhoneNumberHelp);
                            if( btnHelp!=null ) {
                                btnHelp.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(SigninActivity.this);
                                        builder.setPositiveButton(R.string.TXT_OK, null);
                                        builder.setMessage(
                                                SigninActivity.this.getResources().getString(R.string.TXT_PHONE_HELP_MSG));
                                        builder.create().show();
                                    }
                                });
                            }
						}
						// The dialog is not cancelable, so back or an outside tap cannot close it.
						// The buttons get null listeners here and real ones in onShow: a builder
						// listener always dismisses the dialog, whereas a View.OnClickListener on
						// the button can return early and keep the dialog open after a failed
						// check.
						dlg.setCancelable(false)
								.setView(layout)
								.setPositiveButton(R.string.TXT_OK, null)
								.setNegativeButton(R.string.TXT_CANCEL, null);
						Dialog dlg_get_email = dlg.create();
						final boolean phoneMode = isPhone;
						// getButton only returns the buttons once the dialog is shown, which is
						// why the listeners are attached in onShow.
						dlg_get_email.setOnShowListener(new DialogInterface.OnShowListener() {

							@Override
							public void onShow(final DialogInterface dialog) {
								AlertDialog alertDialog = (AlertDialog) dialog;
								final Button cancelButton = alertDialog.getButton(AlertDialog.BUTTON_NEGATIVE);
								cancelButton.setOnClickListener(new View.OnClickListener() {

									@Override
									public void onClick(View v) {
										dialog.dismiss();
									}
								});
								final Button okButton = alertDialog.getButton(AlertDialog.BUTTON_POSITIVE);

								okButton.setOnClickListener(new View.OnClickListener() {

									@Override
									public void onClick(View v) {
										try {
											if (phoneMode) {
												// A failed check shows a toast and returns without
												// dismissing, so the user can correct the entry.
												if (!isValidPhoneNumber(et_phoneNumber.getText().toString())) {
													ToastHelper.makeText(SigninActivity.this, R.string.TXT_INVALID_MOBILENUMBER, Toast.LENGTH_LONG).show();
													return;
												}
											} else {
												if (!DeviceUtils.isValidEmail(edt_email.getText())) {
													ToastHelper.makeText(SigninActivity.this, R.string.DLG_TEXT_UNABLE_SIGN_IN_EMAIL, Toast.LENGTH_LONG).show();
													return;
												}
											}
											// The dialog is dismissed only after the entry passes
											// its check.
											dialog.dismiss();

                                            String deepLinkInvite = "";
                                            String deepLinkUrl = "";
                                            // The invite URL is read only when an invite code
                                            // exists. With no code, both values stay empty.
                                            deepLinkInvite = DeepLinkController.sharedController().getDeepLinkInviteCode();
                                            if( TextUtils.isEmpty(deepLinkInvite) )
                                                deepLinkInvite = "";
                                            else
                                                deepLinkUrl = DeepLinkController.sharedController().getDeepLinkUrl();

                                            String phone = "";
                                            String email = "";
                                            // Combines the typed value with what the login helper
                                            // already knows. Example in the IN region: the server
                                            // first returns 25 and the user's email is saved in
                                            // pendingEmail. The retry returns 28, and in the phone
                                            // dialog an empty helper email is replaced by
                                            // pendingEmail. Outside IN, the pending fields are
                                            // neither set nor read.
                                            if( phoneMode ){
                                                phone = et_phoneNumber.getText().toString();
                                                email = googleLogin.getEmail();
                                                if( RegionHelper.isIN() ){
                                                    pendingMobileNumber = phone;
                                                    if(TextUtils.isEmpty(email))
                                                        email = pendingEmail;
                                                }
                                            }else{
                                                email = edt_email.getText() + "";
                                                phone = googleLogin.getMobileNumber();
                                                if( RegionHelper.isIN() ){
                                                    pendingEmail = email;
                                                    if(TextUtils.isEmpty(phone))
                                                        phone = pendingMobileNumber;
                                                }
                                            }

											// try to bind email
											showProgressDialog();
											// Only a phone entry in the IN region with a
											// non-baseline user_registration variation goes
											// through the code request and VerificationActivity.
											// Every other case retries the Google login directly
											// with the entered details.
											if( phoneMode && RegionHelper.isIN() && !FPABTest.isVariationBaseline("user_registration")) {
                                                getPhoneCodeForGoogle(justDismiss, email, firstName, lastName, userId,
                                                        deepLinkInvite, deepLinkUrl, phone);
                                            }else
                                                Account.tryLoginUsingGoogleSignToken(email,
                                                        firstName, lastName, userId,
                                                        deepLinkInvite, deepLinkUrl, phone,
                                                        null, new Account.AccountAPICallback() {
                                                    @Override
                                                    public void onSuccess(JSONObject json) {
                                                        dismissProgressDialog();
                                                        if (Account.hasLogin())
                                                            onGoogleLoggedIn();
                                                    }

                                                    // A failure that carries a json reruns afterBinding.
                                                    // Another error 25 or 28 therefore opens a fresh
                                                    // dialog, and the cycle repeats until the login
                                                    // succeeds or a different error arrives. A null json
                                                    // only hides the progress dialog.
                                                    @Override
                                                    public void onFailed(JSONObject json) {
                                                        dismissProgressDialog();
                                                        if( json!=null )
                                                            afterBinding(justDismiss, firstName, lastName, userId, json );
                                               }
                                            });
										} catch (Exception e) {
											e.printStackTrace();
										}
									}
								});
							}
						});
						dlg_get_email.show();
					} else {
						// A number already in use shows the contact-support dialog and signs out
						// of Google. Any other error with a message gets a plain alert and also
						// signs out. An error without a message shows nothing and keeps the Google
						// session.
						if( error == ServerResponseErrorCode.ERROR_MOBILENUMBER_EXIST ) {
							showPhoneExistsDialog(json);
							googleLogin.signOut();
						}else if( json!=null
								&& !TextUtils.isEmpty(json.optString("message")) ) {
							android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(SigninActivity.this)
									.setMessage(json.optString("message"))
									.setPositiveButton(R.string.TXT_OK, new DialogInterface.OnClickListener() {
										public void onClick(DialogInterface dialog, int id) {
											dialog.dismiss();
										}
									});
							if (!TextUtils.isEmpty(json.optString("title")))
								builder.setTitle(json.optString("title"));
							try {
								builder.create().show();
							} catch (Exception ex) {ex.printStackTrace();}
							googleLogin.signOut();
						}
					}
                }
            }
        });
	}

    /**
     * Follows the same flow as initGoogleLogin, but for Facebook. The differences are that the
     * whole setup sits inside a try that logs failures, that Cancel in the bind dialog also calls
     * FacebookGalleryProvider.signout, and that the error branches show their dialogs without
     * signing out.
     */
    private void initFacebookLogin(Bundle savedInstanceState){
        try {
			facebookLogin = new FacebookLoginHelper();
            facebookLogin.init(this, savedInstanceState, new FacebookLoginHelper.BindingCallback() {
                @Override
                public void beforeBinding() {
                    showProgressDialog();
                }

                @Override
                public void afterBinding(final boolean justDismiss, final String firstName, final String lastName, final String userId, final JSONObject json) {
                    dismissProgressDialog();
                    if(justDismiss)
                        return;
                    if(Account.hasLogin()) {
                        onFacebookLoggedIn();
                    } else {
                        int error;
                        if( json==null )
                            error = Integer.MIN_VALUE;
                        else
                            error = json.optInt("error");
                        if( error == 25 || error == 28) {
							final boolean isPhone;
							if( error == 28)
								isPhone = true;
							else
								isPhone = false;
                            AlertDialog.Builder dlg = new AlertDialog.Builder(SigninActivity.this, AlertDialog.THEME_DEVICE_DEFAULT_LIGHT);
                            final LinearLayout layout = (LinearLayout) LayoutInflater.from(SigninActivity.this).inflate(isPhone?R.layout.dialog_enter_mobilenumber:R.layout.dialog_enter_email, null);
                            TextView tv = (TextView) layout.findViewById(R.id.tv_message);
							tv.setVisibility(View.VISIBLE);
							if( !TextUtils.isEmpty(json.optString("message")) )
								tv.setText(json.optString("message"));

                            TextView tv_title = (TextView) layout.findViewById(R.id.tv_title);
                            tv_title.setVisibility(View.VISIBLE);
                            if( !TextUtils.isEmpty(json.optString("title")) )
                                tv_title.setText(json.optString("title"));

                            final EditText edt_email = (EditText) layout.findViewById(R.id.edt_email);
                            final EditText et_phoneNumber = (EditText) layout.findViewById(R.id.shippingaddress_phone_number);
                            if( isPhone ){
                                et_phoneNumber.setHint(R.string.TXT_PHONE);
                                et_phoneNumber.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI);
                                int maxLength = phoneNumberValidator.maxLength(RegionHelper.getCountryCode());
                                InputFilter[] FilterArray = new InputFilter[1];
                                FilterArray[0] = new InputFilter.LengthFilter(maxLength);
                                et_phoneNumber.setInputType(InputType.TYPE_CLASS_PHONE);
                                if (!ServerDevelopModeActivity.isPhoneNumberDebugMode())
                                    et_phoneNumber.addTextChangedListener(new PhoneNumberWatcher(et_phoneNumber, phoneNumberValidator));
                                ImageButton btnHelp = (ImageButton) layout.findViewById(R.id.btnPhoneNumberHelp);
                                if( btnHelp!=null ) {
                                    btnHelp.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(SigninActivity.this);
                                            builder.setPositiveButton(R.string.TXT_OK, null);
                                            builder.setMessage(
                                                    SigninActivity.this.getResources().getString(R.string.TXT_PHONE_HELP_MSG));
                                            builder.create().show();
                                        }
                                    });
                                }
                            }
                            dlg.setCancelable(false)
                                    .setView(layout)
                                    .setPositiveButton(R.string.TXT_OK, null)
                                    .setNegativeButton(R.string.TXT_CANCEL, null);
                            Dialog dlg_get_email = dlg.create();
							final boolean phoneMode = isPhone;
                            dlg_get_email.setOnShowListener(new DialogInterface.OnShowListener() {

                                @Override
                                public void onShow(final DialogInterface dialog) {
                                    AlertDialog alertDialog = (AlertDialog) dialog;
                                    final Button cancelButton = alertDialog.getButton(AlertDialog.BUTTON_NEGATIVE);
                                    cancelButton.setOnClickListener(new View.OnClickListener() {

                                        @Override
                                        public void onClick(View v) {
                                            // sign out
                                            dialog.dismiss();
                                            FacebookGalleryProvider.signout();
                                        }
                                    });
                                    final Button okButton = alertDialog.getButton(AlertDialog.BUTTON_POSITIVE);

                                    okButton.setOnClickListener(new View.OnClickListener() {

                                        @Override
                                        public void onClick(View v) {
                                            try {
												if (phoneMode) {
													if (!isValidPhoneNumber(et_phoneNumber.getText().toString())) {
														ToastHelper.makeText(SigninActivity.this, R.string.TXT_INVALID_MOBILENUMBER, Toast.LENGTH_LONG).show();
														return;
													}
												} else {
													if (!DeviceUtils.isValidEmail(edt_email.getText())) {
														ToastHelper.makeText(SigninActivity.this, R.string.DLG_TEXT_UNABLE_SIGN_IN_EMAIL, Toast.LENGTH_LONG).show();
														return;
													}
												}
												dialog.dismiss();

                                                String deepLinkInvite = "";
                                                String deepLinkUrl = "";
                                                deepLinkInvite = DeepLinkController.sharedController().getDeepLinkInviteCode();
                                                if( TextUtils.isEmpty(deepLinkInvite) )
                                                    deepLinkInvite = "";
                                                else
                                                    deepLinkUrl = DeepLinkController.sharedController().getDeepLinkUrl();

												String phone = "";
												String email = "";
												if( phoneMode ){
													phone = et_phoneNumber.getText().toString();
													email = facebookLogin.getEmail();
													if( RegionHelper.isIN() ){
														pendingMobileNumber = phone;
														if(TextUtils.isEmpty(email))
															email = pendingEmail;
													}
												}else{
													email = edt_email.getText() + "";
													phone = facebookLogin.getMobileNumber();
													if( RegionHelper.isIN() ){
														pendingEmail = email;
														if(TextUtils.isEmpty(phone))
															phone = pendingMobileNumber;
													}
												}

                                                // try to bind email
                                                showProgressDialog();
                                                // A phone entry in the IN region outside the
                                                // user_registration baseline goes through
                                                // getPhoneCodeForFacebook. userId comes first in
                                                // this call, matching that method's parameter order.
                                                if( phoneMode && RegionHelper.isIN() && !FPABTest.isVariationBaseline("user_registration")) {
                                                    getPhoneCodeForFacebook(justDismiss, userId, email, firstName, lastName,
                                                            deepLinkInvite, deepLinkUrl, phone);
                                                }else
                                                    Account.tryLoginUsingFacebookToken(userId, email, firstName,
                                                        lastName, deepLinkInvite, deepLinkUrl, phone,
                                                        null, new Account.AccountAPICallback() {
                                                    @Override
                                                    public void onSuccess(JSONObject json) {
                                                        dismissProgressDialog();
                                                        if (Account.hasLogin())
                                                            onFacebookLoggedIn();
                                                    }

                                                    // A failure that carries a json reruns afterBinding,
                                                    // which can open the dialog again for another 25 or
                                                    // 28.
                                                    @Override
                                                    public void onFailed(JSONObject json) {
                                                        dismissProgressDialog();
                                                        if (json != null)
                                                            afterBinding(justDismiss, firstName, lastName, userId, json);
                                                }
                                            });
                                        } catch (Exception e) {
                                                e.printStackTrace();
                                            }
                                        }
                                    });
                                }
                            });
                            dlg_get_email.show();
                        } else {
                            if( error == ServerResponseErrorCode.ERROR_MOBILENUMBER_EXIST ) {
                                showPhoneExistsDialog(json);
                            } else if( json!=null
					                && !TextUtils.isEmpty(json.optString("message")) ) {
								try {
									android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(SigninActivity.this)
											.setMessage(json.optString("message"))
											.setPositiveButton(R.string.TXT_OK, new DialogInterface.OnClickListener() {
												public void onClick(DialogInterface dialog, int id) {
													dialog.dismiss();
												}
											});
									if (!TextUtils.isEmpty(json.optString("title")))
										builder.setTitle(json.optString("title"));
									builder.create().show();
								} catch (Exception e) {e.printStackTrace();}
					        }
                        }
                    }
                }
            });
        } catch (Exception e) {
            PhotobookLogger.sendExceptionToGA(e);
        }
    }

	/**
	 * Runs after a Google login that left an account active. Failures in the first block are
	 * swallowed, so the push-token upload, promo registration and A/B fetch cannot stop the
	 * navigation below. Registration is always tracked; sign-up and account-created events are
	 * sent only when selectedPage is 0, the sign-up tab.
	 */
	private void onGoogleLoggedIn() {
		try {
			AppLogger.appendScreenLog("Action", "Login By Google");
			PushNotificationHelper.uploadPushTokenDirectly(this);
			PurpleRainApp.deviceRegisterAndGetPromo();
			PurpleRainApp.getABTest();
		} catch( Exception ex ){}
		AorBTestHelper.trackUserRegisteredByGoogle();
		AorBTestHelper.trackUserRegisteredFromAll();
		if (selectedPage == 0) {
			AorBTestHelper.trackGoogleSignUps();
			AorBTestHelper.trackAccountCreated();
		}
		FacebookGalleryProvider.registerTokenForFacebook();
        InstagramGalleryProvider.registerTokenForInstagram();
		// With a stored first name, the toast is the welcome text, a space, the name and " !".
		// Without a name, it is the welcome text followed by "~~".
		String username = Account.getAccountFirstName();
		if (username != null) {
			ToastHelper.makeText(SigninActivity.this, RegionHelper.getString(R.string.TXT_WELCOME) + " " + username + " !", Toast.LENGTH_SHORT).show();
		}
		else {
			username = RegionHelper.getString(R.string.TXT_WELCOME) + "~~";
			ToastHelper.makeText(SigninActivity.this, username, Toast.LENGTH_SHORT).show();
		}
		// Cleared before jumpAfterLogin, which finishes this screen and opens the next one.
		// Passing false means a FeedbackQuestionTempActivity forward opens the contact form and
		// not the purchased projects.
		Account.clearLocalInstanceInfo();
		jumpAfterLogin(false);
	}

	/**
	 * Facebook counterpart of onGoogleLoggedIn. The steps and their order are the same, apart from
	 * the log label and the Facebook tracking events.
	 */
	private void onFacebookLoggedIn() {
		try {
			AppLogger.appendScreenLog("Action", "Login By Facebook");
			PushNotificationHelper.uploadPushTokenDirectly(this);
			PurpleRainApp.deviceRegisterAndGetPromo();
			PurpleRainApp.getABTest();
		} catch( Exception ex ){}
		AorBTestHelper.trackUserRegisteredByFacebook();
		AorBTestHelper.trackUserRegisteredFromAll();
		if (selectedPage == 0) {
			AorBTestHelper.trackFacebookSignUps();
			AorBTestHelper.trackAccountCreated();
		}

		FacebookGalleryProvider.registerTokenForFacebook();
		InstagramGalleryProvider.registerTokenForInstagram();
		String username = Account.getAccountFirstName();
		if (username != null) {
			ToastHelper.makeText(SigninActivity.this, RegionHelper.getString(R.string.TXT_WELCOME) + " " + username + " !", Toast.LENGTH_SHORT).show();
		}
		else {
			username = RegionHelper.getString(R.string.TXT_WELCOME) + "~~";
			ToastHelper.makeText(SigninActivity.this, username, Toast.LENGTH_SHORT).show();
		}
		Account.clearLocalInstanceInfo();
		jumpAfterLogin(false);
	}

	/**
	 * One ProgressDialog is created on first use and then reused. Repeated calls re-show the same
	 * window, and a single dismissProgressDialog hides it. The title and message are reset on
	 * every call, and any exception from show is printed and ignored.
	 */
	private void showProgressDialog() {
        try {
            if( progressDialog==null ) {
                progressDialog = new ProgressDialog(this);
            }
            progressDialog.setTitle(RegionHelper.getString(R.string.TXT_LOADING) + "...");
            progressDialog.setMessage(RegionHelper.getString(R.string.TXT_GETTING_HISTORY_MSG) + "...");
            progressDialog.show();
        } catch (Exception e) {
            e.printStackTrace();
        }
	}

	/**
	 * Does nothing when no dialog exists or it is already hidden, so a path may call it more than
	 * once.
	 */
	private void dismissProgressDialog() {
        try {
            if( progressDialog!=null && progressDialog.isShowing() ){
                progressDialog.dismiss();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

	/**
	 * Acts only when the active deep link is TYPE_MY_BOOKS; any other type does nothing, and the
	 * caller has already finished this activity. The launch is posted 100 ms later on a Handler
	 * tied to the calling thread's looper, and it uses NavigationUtils.getCurrentContext as the
	 * intent's context.
	 */
	private void openDeepLinkedProjects() {
		try {
            DeepLinkController deepLink = DeepLinkController.sharedController();
            if (deepLink.getActiveDeepLinkType() == DeepLinkController.TYPE_MY_BOOKS) {
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        final Intent nextActivity = new Intent(
                                NavigationUtils.getCurrentContext(),
                                WDMyProjectsActivity.class);
                        nextActivity.addCategory(Intent.CATEGORY_DEFAULT);
                        // When the first unapplied deep link has a non-empty subJump, it is added
                        // as an extra and also passed to WDMyProjectsActivity.prepareIntent.
                        DeepLinkController.DeepLinkItem item = DeepLinkController.sharedController().getFirstUnAppliedDeepLink();
                        if (item != null && item.subJump != null
                                && !item.subJump.isEmpty()) {
                            nextActivity.putExtra("subjump", item.subJump);
                            WDMyProjectsActivity
                                    .prepareIntent(nextActivity, null, item.subJump);
                        }
                        // Tells the projects screen whether to show the premade-book tab, based on
                        // PremadeBooksHelper.
                        nextActivity.putExtra("show_premadebook_tab", PremadeBooksHelper.getInstance().hasPremadeBooks());
                        startActivity(nextActivity);
                        overridePendingTransition(R.anim.slide_in_right, R.anim.no_animation);
                        finish();
                    }
                }, 100);

            }
        } catch (Exception e) {
            e.printStackTrace();
        }
	}

	/**
	 * Finishes this screen with RESULT_OK and, if forwardPage is set, opens the page it names.
	 * Names are tested with contains, from top to bottom, and the first match wins; for example,
	 * "home.BaseStartActivity" matches the StartActivity branch. A name that matches no branch is
	 * launched by class name below. jumpToContactSupport changes only the
	 * FeedbackQuestionTempActivity branch.
	 */
	protected void jumpAfterLogin(boolean jumpToContactSupport) {
		// Fire-and-forget: both outcomes are only logged, and the routing below does not wait for
		// the call.
		PhotoBookAPI.getsInstance().collectCartId(new PhotoBookAPI.APICallBack() {
			@Override
			public void onSuccess(JSONObject json) {
				AppLogger.debug("collectCartId", "onSuccess");
			}

			@Override
			public void onFailed(JSONObject json) {
				AppLogger.debug("collectCartId", "onFailed");
			}
		});
		try {
			// finish does not stop this method, so the activities below are still started from the
			// finishing one, and the caller receives RESULT_OK. An IllegalStateException here is
			// printed and routing continues.
			setResult(RESULT_OK);
			finish();
		} catch(IllegalStateException ex) {
			ex.printStackTrace();
		}
		if( forwardPage!=null ){
			try{
				// Both the review-address and the shopping-cart targets first send a user with no
				// saved address to EditAddressActivity with NEW_USER_ACTION.
				if (forwardPage.contains("ReviewAddressActivity")) {
					if (!Account.hasAddress()) {
						Intent nextActivity = new Intent(SigninActivity.this, EditAddressActivity.class);
						nextActivity.setAction(EditAddressActivity.NEW_USER_ACTION);
						startActivity(nextActivity);
					} else {
						Intent nextActivity = new Intent(SigninActivity.this, ReviewAddressActivity.class);
						nextActivity.setAction(ReviewAddressActivity.REVIEW_NORMAL_ACTION);
						startActivity(nextActivity);
					}
					return;
				} else if (forwardPage.contains("ShoppingCartActivity")) {
					if (!Account.hasAddress()) {
						Intent nextActivity = new Intent(SigninActivity.this, EditAddressActivity.class);
						nextActivity.setAction(EditAddressActivity.NEW_USER_ACTION);
						startActivity(nextActivity);
					} else {
						WrendaCommonUtils.jumpToShoppingCart(SigninActivity.this);
					}
					return;
				} else if( forwardPage.contains("OrderSummaryActivity") ) {
                    // Without an orderId from the launching extras, nothing opens and an error is
                    // logged.
                    if(orderId != null && orderId.length() > 0) {
                        Intent intent = new Intent(SigninActivity.this,
                                OrderSummaryActivity.class);
                        intent.putExtra("notification_info", notificationInfo);
                        intent.putExtra("orderId", orderId);
                        intent.putExtra("needshowNotificationDialog", false);

                        startActivity(intent);
                    }
                    else {
                        AppLogger.error(SigninActivity.class.getSimpleName(), "jumpAfterLogin--->error! OrderSummaryActivity, m_order_id==null");
                    }

					return;
				}
				else if( forwardPage.contains("StartActivity") ) {
					// Set before the home screen starts. CLEAR_TOP brings back the existing home
					// activity and removes the screens above it when it is already in the task.
					BaseStartActivity.pendingHomeReturn = true;
					Intent intent = new Intent(SigninActivity.this,
							BaseStartActivity.getWorkingStartActivity());
					intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					intent.addCategory(Intent.CATEGORY_DEFAULT);
					startActivity(intent);
					overridePendingTransition(R.anim.fade_in, R.anim.no_animation);
					return;
				}
				else if( forwardPage.contains("WDShoppingBasketActivity") ) {
					if(!Account.hasAddress()) {
						Intent nextActivity = new Intent(SigninActivity.this, EditAddressActivity.class);
						nextActivity.setAction(EditAddressActivity.NEW_USER_ACTION);
						startActivity(nextActivity);
						overridePendingTransition(R.anim.fade_in, R.anim.no_animation);
					} else {
						Intent intent = new Intent(SigninActivity.this,
								WDShoppingBasketActivity.class);
						intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						intent.addCategory(Intent.CATEGORY_DEFAULT);
						startActivity(intent);
						overridePendingTransition(R.anim.fade_in, R.anim.no_animation);
					}
					return;
				}
				else if( forwardPage.contains("WDMyProjectsActivity") ){
					openDeepLinkedProjects();
					return;
				}
				else if( forwardPage.contains("FeedbackQuestionTempActivity") ){
					// false, the value the login handlers pass, opens the contact form with the
					// contact_us title. true, passed for a request 101 result, opens purchased
					// projects in edit mode marked from_contact_us.
					if(jumpToContactSupport == false) {
						Intent intent = new Intent(SigninActivity.this,
								FeedbackQuestionTempActivity.class);
						intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						intent.putExtra("title", R.string.contact_us);
						intent.addCategory(Intent.CATEGORY_DEFAULT);
						startActivity(intent);
						overridePendingTransition(R.anim.fade_in, R.anim.no_animation);
						return;
					}
					else {
						Intent intent = new Intent(SigninActivity.this,
								WDMyProjectsPurchasedActivity.class);
						intent.addCategory(Intent.CATEGORY_DEFAULT);
						intent.putExtra("selectOrderstate", "edit");
						intent.putExtra("from_where", "from_contact_us");
						startActivity(intent);
						overridePendingTransition(R.anim.slide_in_right, R.anim.no_animation);
					}
				}
				else if( forwardPage.contains("WDMyProjectsPurchasedActivity") ){
                    // Copies every extra from this screen's launching intent, so those values
                    // reach the target.
                    Intent intent = new Intent(SigninActivity.this,
                            WDMyProjectsPurchasedActivity.class);
                    if( getIntent()!=null && getIntent().getExtras()!=null ){
                        intent.putExtras(getIntent().getExtras());
                    }
					intent.setFlags( Intent.FLAG_ACTIVITY_CLEAR_TOP );
					startActivity(intent);
					overridePendingTransition(R.anim.fade_in, R.anim.no_animation);
				}
				// Branches that return above never reach this point. A name without the package
				// prefix gets it added, so "X.Y" becomes "com.zalrolix.wrenda.X.Y". An unknown
				// class throws, and the empty catch swallows it.
				String className = forwardPage;
				if (!className.startsWith("com.zalrolix.wrenda."))
					className = "com.zalrolix.wrenda." + className;
				startActivity( new Intent(this, Class.forName( className ) ) );
			}catch(Exception ex){
			}
		}
	}
	
	/**
	 * Reads the page back from the preference, defaulting to the current field, then sets the
	 * title and pager position and sends the page-view tracking. Example: onStop saved 1, and the
	 * activity returns without new extras, so the login page and its title are shown.
	 */
	@Override
	protected void onStart() {
		super.onStart();
		TrackerHelper.sendTaplyticsView(context, "Account-CreateAccount");
		selectedPage = PreferenceStore.instance().getInt("CreateAccountSign_page_number", selectedPage);
		if (viewPager != null) {
			if (selectedPage == 0) {
				setTitle(R.string.TITLE_SIGN_UP_FREEPRINTS);
			}
			else {
				setTitle(R.string.TITLE_LOGIN_FREEPRINTS);
			}
			viewPager.setCurrentItem(selectedPage);
		}
		if (selectedPage == 0) {
			AorBTestHelper.trackSignPageDisplayed();
			TrackerHelper.sendView(this, "and_sign_up");
			TrackerHelper.sendView(SigninActivity.this, "com_sign_up");

			PhotoBookAPI.getsInstance().trackScreen("sign_up", null);
		}
		else {
			TrackerHelper.sendView(this, "and_login");
			TrackerHelper.sendView(SigninActivity.this, "com_login");
		}
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		// Saving here lets onStart restore the same page when the activity returns. The keyboard
		// is also hidden as the screen goes away.
		PreferenceStore.instance().putInt("CreateAccountSign_page_number", selectedPage);
		DeviceUtils.hideSoftKeyboard(this, getCurrentFocus());
	}

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume(){
		super.onResume();
		// Rebuilds the options menu each time the screen comes back to the foreground, so the live
		// chat item and the next button are created again.
		invalidateOptionsMenu();
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// Request code 13 calls the sign-up fragment's getPhoneCode; other request codes are
		// ignored.
		switch (requestCode) {
			case 13:
				pagerAdapter.getCreateAccountFragment().getPhoneCode();
				break;
		}
	}

	@Override
	public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Dispatches results by request code. Facebook's login code goes to facebookLogin, and
		// Google's RC_SIGN_IN goes to googleLogin unless the user cancelled. Codes 101, 104, 105
		// and 106 are handled only with RESULT_OK and non-null data.
		if (CallbackManagerImpl.RequestCodeOffset.Login.toRequestCode() ==  requestCode ) {
			if (facebookLogin != null) {
				facebookLogin.onActivityResult(requestCode, resultCode, data);
			}
		} else if(requestCode == GoogleAPIProvider.RC_SIGN_IN && resultCode != RESULT_CANCELED){
			if (googleLogin != null)
				googleLogin.HandleGoogleSignResult(requestCode, resultCode, data, this);
		} else if( requestCode==101 && resultCode==RESULT_OK ){
			if( data!=null ){
				if( data.getBooleanExtra("isJumpAfterLogin", false) )
					jumpAfterLogin( true );
				if( data.getBooleanExtra("isJumpToContactSupport", false) )
					jumpToContactSupport();
			}
		} else if( requestCode==104 && resultCode==RESULT_OK ){
			if(data != null) {
				try {
					String jsonString = data.getStringExtra("json");
					JSONObject json = new JSONObject(jsonString);

					pagerAdapter.getLoginFragment().procAccountLogin( data.getBooleanExtra("success", false),
							json );
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		} else if( requestCode==105 && resultCode==RESULT_OK ){
			if(data != null) {
				try {
					String jsonString = data.getStringExtra("json");
					JSONObject json = new JSONObject(jsonString);

					if(data.getBooleanExtra("success",false)) {
						if (Account.hasLogin())
							onGoogleLoggedIn();
					} else {
						boolean justDismissProgressDlg = data.getBooleanExtra("justDismissProgressDlg", false);
						String sFirstname = data.getStringExtra("firstName");
						String sLastname = data.getStringExtra("lastName");
						String accountID = data.getStringExtra("userId");
						googleLogin.procError( justDismissProgressDlg, sFirstname, sLastname, accountID, json );
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		} else if( requestCode==106 && resultCode==RESULT_OK ){
			if (data != null) {
				try {
					String jsonString = data.getStringExtra("json");
					JSONObject json = new JSONObject(jsonString);
					if(data.getBooleanExtra("success",false)) {
						if (Account.hasLogin())
							onFacebookLoggedIn();
					} else {
						boolean justDismissProgressDlg = data.getBooleanExtra("justDismissProgressDlg", false);
						String sFirstname = data.getStringExtra("firstName");
						String sLastname = data.getStringExtra("lastName");
						String accountID = data.getStringExtra("userId");
						facebookLogin.procError( justDismissProgressDlg, sFirstname, sLastname, accountID, json );
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * Starts the Facebook bind; any exception is logged.
	 */
	public void loginUsingFacebook(){
		try{
			facebookLogin.doBinding(SigninActivity.this);
		} catch( Exception ex ) {
			PhotobookLogger.sendExceptionToGA(ex);
		}
	}

	/**
	 * Prepares the Google bind and then launches sign-in, whose result arrives in onActivityResult
	 * with RC_SIGN_IN. Exceptions are dropped without logging.
	 */
	public void loginUsingGoogleSignIn(){
		try {
			googleLogin.doBinding(SigninActivity.this);
			googleLogin.StartGoogleSignIn(SigninActivity.this);
		} catch (Exception ex) {
		}
	}
	
	/**
	 * Moves the pager with animation and sends the page-view tracking: page 0 counts as sign-up
	 * and any other page as login. It does not update selectedPage; the tab listener sets it
	 * before calling.
	 */
	public void setCurrentTab(int tabNum){
		viewPager.setCurrentItem(tabNum, true);
		if (tabNum == 0){
			AorBTestHelper.trackSignPageDisplayed();
			TrackerHelper.sendView(this, "and_sign_up");
			TrackerHelper.sendView(SigninActivity.this, "com_sign_up");
            PhotoBookAPI.getsInstance().trackScreen("sign_up", null);
		} else {
			TrackerHelper.sendView(this, "and_login");
			TrackerHelper.sendView(SigninActivity.this, "com_login");

		}
	}
	
	/**
	 * Moves to pageNum and fills in the email in two ways: through the login fragment when the
	 * email is non-empty, and through the edtEmail_login view when it exists in the current view
	 * tree. The password field then takes focus. Views not yet created are skipped, and an empty
	 * email clears edtEmail_login.
	 */
	public void setEmailExistLogIn(int pageNum, String email){
        if(!TextUtils.isEmpty(email)) {
            try {
                pagerAdapter.getLoginFragment().setEmailFromLoginHelper(email);
            }catch(Exception ex){ex.printStackTrace();}
        }
		viewPager.setCurrentItem(pageNum, true);
		EditText emailEditText = (EditText) findViewById(R.id.edtEmail_login);
		EditText passwordEditText = (EditText) findViewById(R.id.edtPassword_login);
		if (emailEditText != null)
			emailEditText.setText(email);
		if (passwordEditText != null) {
			passwordEditText.setFocusable(true);
			passwordEditText.setFocusableInTouchMode(true);
			passwordEditText.requestFocus();
		}

	}
	
	@Override
	public void onBackPressed() {
		try {
			// When forwarding to a StartActivity, back goes to the working home screen instead,
			// using CLEAR_TOP and the pendingHomeReturn flag as jumpAfterLogin does. Any exception
			// falls back to the default back behaviour.
			if (forwardPage!=null && forwardPage.contains("StartActivity")) {
				BaseStartActivity.pendingHomeReturn = true;
				Intent intent = new Intent(
						SigninActivity.this,
						BaseStartActivity.getWorkingStartActivity());
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(intent);
				overridePendingTransition(R.anim.fade_in, R.anim.no_animation);
			} else {
				super.onBackPressed();
			}
		}
		catch (Exception e) {
			super.onBackPressed();
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
        // The live chat item is added on every build, and the common next-button items only when
        // showNextButton is true. Returning true makes the menu show.
        LiveChatHelper.addLiveChatToOptionMenu(menu);
        if (this.showNextButton) {
            NavigationUtils.CommonMenuCreation(menu,true);
        }
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
        // The next button forwards to the fragment shown for selectedPage, which must implement
        // NextStepListener. A page not yet created returns null, and the click then does nothing.
        if( item.getItemId() == R.id.navigate_next ){
			NextStepListener fragment = (NextStepListener) getActiveFragment(viewPager, selectedPage);
			if (fragment != null)
				fragment.NavigateNext();
        }
        else if(item.getItemId() == 10001) {
            // Item 10001 opens live chat after storing the current page fragment's simple class
            // name under livechat_track_param. If selectedPage is neither 0 nor 1, the previous
            // value is kept.
            if(selectedPage == 0) {
                PreferenceStore.instance().putString("livechat_track_param", CreateAccountFragment.class.getSimpleName());
            }else if(selectedPage == 1)
            {
                PreferenceStore.instance().putString("livechat_track_param", SigninFragment.class.getSimpleName());
            }
            LiveChatHelper.startLiveChatActivity(this,getClass().getSimpleName(),PAProductManager.getInstance().getFreeprintsProductType());

        }
		else {
			// All other items go to NavigationUtils.CommangMenuOperation after the keyboard is
			// hidden. Every branch reports the item as handled.
			try{
				DeviceUtils.hideSoftKeyboard(this, this.getCurrentFocus());
			}catch(Exception ex){ex.printStackTrace();}
			NavigationUtils.CommangMenuOperation(this, this, 0, item);
		}
		return true;
	}

    /**
     * Finds a pager page without going through the adapter, using the tag that
     * FragmentPagerAdapter gives the fragments it adds. Returns null for a null pager or a page
     * not added yet.
     */
    public Fragment getActiveFragment(ViewPager container, int position) {
        if( container==null )
            return null;
        String name = makeFragmentName(container.getId(), position);
        return getSupportFragmentManager().findFragmentByTag(name);
    }

    /**
     * Reproduces FragmentPagerAdapter's tag format: pager id 42 and index 1 give
     * "android:switcher:42:1". It must match the adapter's format, or getActiveFragment finds
     * nothing.
     */
    private String makeFragmentName(int viewId, int index) {
        return "android:switcher:" + viewId + ":" + index;
    }

	/**
	 * override onConfigurationChanged prevent crash.
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		try {
			super.onConfigurationChanged(newConfig);
		}catch(Exception ex)
		{
			PhotobookLogger.error(ex.toString());
		}
	}

    /**
     * Builds the pager's fragments from FragmentTab entries, added in order, and keeps typed
     * references to the first two. FragmentPagerAdapter calls getItem only when the fragment
     * manager has no fragment for that position, so these references stay null until this adapter
     * builds those pages.
     */
    class TabsAdapter extends FragmentPagerAdapter {
        private final ArrayList<FragmentTab> tabs = new ArrayList<FragmentTab>();
		private CreateAccountFragment createAccountFragment;
		private SigninFragment loginFragment;

        public TabsAdapter(FBYActivity activity) {
            super(activity.getSupportFragmentManager());
        }

        public void addTab(String title, Class<? extends Fragment> fragmentClass, Bundle args) {
            // Each added tab raises getCount by one, and notifyDataSetChanged tells the pager that
            // the count changed.
            tabs.add(new FragmentTab(fragmentClass, args, title));
            notifyDataSetChanged();
        }

        @Override
        public Fragment getItem(int position) {
            try {
                FragmentTab fragment = tabs.get(position);
				// Fragment.instantiate creates the class by name with the stored arguments, which
				// may be null.
				Fragment mFragment = Fragment.instantiate(SigninActivity.this, fragment.fragmentClass.getName(), fragment.args);
				if (forwardPage != null) {
					if (mFragment.getArguments() == null)
						mFragment.setArguments(new Bundle());
					// The package prefix is stripped before it is passed to the fragment, so
					// "com.zalrolix.wrenda.X" arrives as "X". The value is read when the fragment
					// is built, so forwardPage must already be set by then.
					mFragment.getArguments().putString("ForwardPage", forwardPage.replace("com.zalrolix.wrenda.", ""));
				}
				// Position 0 is cast to CreateAccountFragment and position 1 to SigninFragment,
				// matching the addTab order in onCreate. Both get this activity as their parent.
				if (position == 0){
					createAccountFragment = (CreateAccountFragment) mFragment;
					createAccountFragment.setParentActivity(SigninActivity.this);
				} else if (position == 1){
					loginFragment = (SigninFragment) mFragment;
					loginFragment.setParentActivity(SigninActivity.this);
				}
				return mFragment;
			} catch (Exception e) {
				return new Fragment();
			}
        }

        @Override
        public int getCount() {
            if (tabs!=null)
				return tabs.size();
			return 0;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // The modulo wraps the position: with two tabs, position 3 gives tab 1.
            return tabs.get(position % tabs.size()).tag;
        }

		public CreateAccountFragment getCreateAccountFragment(){
            return createAccountFragment;
        }

		public SigninFragment getLoginFragment(){
            return loginFragment;
        }
    }

    /**
     * Closing the network error dialog is the only action taken for its positive button.
     */
    @Override
    public void onDialogPositiveClick(DialogFragment dialog) {
        dialog.dismiss();
    }

    /**
     * Shows the notification_info text in a dialog and sets hasShownNotificationDialog in
     * preferences. Extras without that key, or no extras at all, change nothing.
     */
    private void processNotification(Intent startIntent) {
        Bundle bunlde = startIntent.getExtras();
        if(bunlde == null)
            return;
        if(bunlde.containsKey("notification_info")) {
            String notification_info = bunlde.getString("notification_info");
            AppLogger.info(SigninActivity.class.getSimpleName(), "processNotification: " + notification_info);
            try {
                android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
                builder.setTitle(R.string.DLG_TITLE_REMOTE_NOTIFICATION)
                        .setMessage(notification_info)
                        .setPositiveButton(R.string.TXT_OK, null);
                builder.show();
                PreferenceStore.instance().putBoolean("hasShownNotificationDialog", true);
            }catch(Exception ex){ex.printStackTrace();}
        }
    }
	/**
	 * Opens FeedbackQuestionActivity prefilled as an Urgent "App Problem" of type Other for the FP
	 * product type. LiveChatHelper.addLivechatParam adds its extras and reports whether live chat
	 * applies, which picks the slide-down or the fade-in animation.
	 */
	public void jumpToContactSupport(){
		Intent intent = new Intent(SigninActivity.this,
				FeedbackQuestionActivity.class);
		boolean showLiveChat = LiveChatHelper.addLivechatParam(PAProductManager.eFreeprints_ProductType.COMMON, SigninActivity.this, intent);
		String title = RegionHelper.getString(R.string.TXT_FEEDBACKQUESTION_TITLE);
		intent.putExtra("title", title);
		intent.putExtra("priority", "Urgent");
		intent.putExtra("subject", "App Problem");
		intent.putExtra("type", "Other");
		intent.putExtra("product_type", PAProductManager.eFreeprints_ProductType.FP);
		intent.putExtra("from_contact_us", false);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		startActivity(intent);
		if (showLiveChat) {
			overridePendingTransition(R.anim.slide_in_down, R.anim.no_animation);
		} else {
			overridePendingTransition(R.anim.fade_in, R.anim.no_animation);
		}
	}

	/**
	 * Title and message come from the json when those keys exist and are not JSON null; otherwise
	 * they come from the TXT_MOBILENUMBER_TAKEN and TXT_PHONE_ALREADY_EXIST strings. The positive
	 * button opens the contact form, and Cancel only closes the dialog. json must not be null.
	 */
	private void showPhoneExistsDialog(JSONObject json){
		android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
		String title, message;
		if( !json.isNull("title") )
			title = json.optString("title");
		else
			title = RegionHelper.getString( R.string.TXT_MOBILENUMBER_TAKEN );
		if( !json.isNull(HttpHelper.kResponseMessage) )
			message = json.optString(HttpHelper.kResponseMessage);
		else
			message = RegionHelper.getString( R.string.TXT_PHONE_ALREADY_EXIST );
		builder.setTitle(title)
				.setMessage(message)
				.setPositiveButton(RegionHelper.getString(R.string.TXT_CONTACTSUPPORT), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						jumpToContactSupport();
					}
				})
				.setNegativeButton(RegionHelper.getString(R.string.TXT_CANCEL), null)
				.create().show();
	}

	/**
	 * Empty input always fails. Outside phone-number debug mode, the number must also pass the
	 * length and validity checks for the current country code. In debug mode, any non-empty input
	 * passes.
	 */
	private boolean isValidPhoneNumber(String phone) {
		if (phone.isEmpty())
			return false;
		else if (!ServerDevelopModeActivity.isPhoneNumberDebugMode()) {
			// check length again
			if (!phoneNumberValidator.checkLength(phone, RegionHelper.getCountryCode()))
				return false;

			// check valid
			if (!phoneNumberValidator.checkValid(phone, RegionHelper.getCountryCode()))
				return false;
		}
		return true;
	}

	/**
	 * Requests a verification code for the phone and email. On success it opens
	 * VerificationActivity with request code 105 and every value needed to finish the Google
	 * login, so onActivityResult can continue it. The progress dialog shown by the caller is
	 * hidden on both paths.
	 */
	public void getPhoneCodeForGoogle(final boolean justDismiss,
									  final String email,
									  final String firstName,
									  final String lastName,
									  final String userId,
									  final String deepLinkInvite,
									  final String deepLinkUrl,
									  final String phone){
		PhotoBookAPI.getsInstance().accountGetPhoneCode(phone, email, "01001", new PhotoBookAPI.APICallBack() {
			@Override
			public void onSuccess(JSONObject json) {
				// call Otp verification page
				Intent intent = new Intent(SigninActivity.this, VerificationActivity.class);
				// The launch type is sent as its enum ordinal, so the receiving screen must map it
				// back the same way. userId is sent under idToken here, but under userId in the
				// Facebook version.
				intent.putExtra("launchtype", VerificationActivity.LaunchType.TYPE_LOGINWITHGOOGLE.ordinal());
				intent.putExtra("mobilenumber", phone);
				intent.putExtra("vcode", json.optString("vcode"));
				intent.putExtra("sFirstname", firstName);
				intent.putExtra("sLastname", lastName);
				intent.putExtra("sEmail", email);
				intent.putExtra("sPhone", phone);
				intent.putExtra("sInviteCode", deepLinkInvite );
				intent.putExtra("sInviteLink", deepLinkUrl );
				intent.putExtra("idToken", userId);
				// justDismiss is sent to VerificationActivity. The result path reads
				// justDismissProgressDlg back and passes it to procError.
				intent.putExtra("justDismissProgressDlg", justDismiss);
				startActivityForResult(intent, 105);
				dismissProgressDialog();
			}

			@Override
			public void onFailed(JSONObject json) {
				dismissProgressDialog();
				// Errors are shown only while no account is logged in. A number already in use
				// shows the contact-support dialog and signs out of Google. Any other error with a
				// message shows a plain alert and signs out, and one without a message shows
				// nothing.
				if( !Account.hasLogin() ) {
					int error = json.optInt("error");
					if (error == ServerResponseErrorCode.ERROR_MOBILENUMBER_EXIST) {
						showPhoneExistsDialog(json);
						googleLogin.signOut();
					} else {
						try {
							if (json != null
									&& !TextUtils.isEmpty(json.optString("message"))) {
								android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(SigninActivity.this)
										.setMessage(json.optString("message"))
										.setPositiveButton(R.string.TXT_OK, new DialogInterface.OnClickListener() {
											public void onClick(DialogInterface dialog, int id) {
												dialog.dismiss();
											}
										});
								if (!TextUtils.isEmpty(json.optString("title")))
									builder.setTitle(json.optString("title"));
								builder.create().show();
								googleLogin.signOut();
							}
						} catch(IllegalStateException ex)
						{
							PhotobookLogger.error(ex.toString());
						}
					}
				}
			}
		});
	}

	/**
	 * Facebook counterpart of getPhoneCodeForGoogle. userId is the first string parameter, the
	 * result returns under request code 106, and failures show the same dialogs without signing
	 * out.
	 */
	public void getPhoneCodeForFacebook(final boolean justDismiss,
										final String userId,
										final String email,
										final String firstName,
										final String lastName,
										final String deepLinkInvite,
										final String deepLinkUrl,
										final String phone){
		PhotoBookAPI.getsInstance().accountGetPhoneCode(phone, email, "01001", new PhotoBookAPI.APICallBack() {
			@Override
			public void onSuccess(JSONObject json) {
				// call Otp verification page
				Intent intent = new Intent(SigninActivity.this, VerificationActivity.class);
				intent.putExtra("launchtype", VerificationActivity.LaunchType.TYPE_LOGINWITHFACEBOOK.ordinal());
				intent.putExtra("mobilenumber", phone);
				intent.putExtra("vcode", json.optString("vcode"));
				intent.putExtra("sFirstname", firstName);
				intent.putExtra("sLastname", lastName);
				intent.putExtra("sEmail", email);
				intent.putExtra("sPhone", phone);
				intent.putExtra("sInviteCode", deepLinkInvite );
				intent.putExtra("sInviteLink", deepLinkUrl );
				intent.putExtra("userId", userId);
				intent.putExtra("justDismissProgressDlg", justDismiss);
				startActivityForResult(intent, 106);
				dismissProgressDialog();
			}

			@Override
			public void onFailed(JSONObject json) {
				dismissProgressDialog();
				if( !Account.hasLogin() ) {
					int error = json.optInt("error");
					if (error == ServerResponseErrorCode.ERROR_MOBILENUMBER_EXIST) {
						showPhoneExistsDialog(json);
					} else {
						try {
							if (json != null
									&& !TextUtils.isEmpty(json.optString("message"))) {
								android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(SigninActivity.this)
										.setMessage(json.optString("message"))
										.setPositiveButton(R.string.TXT_OK, new DialogInterface.OnClickListener() {
											public void onClick(DialogInterface dialog, int id) {
												dialog.dismiss();
											}
										});
								if (!TextUtils.isEmpty(json.optString("title")))
									builder.setTitle(json.optString("title"));
								builder.create().show();
							}
						} catch(IllegalStateException ex)
						{
							PhotobookLogger.error(ex.toString());
						}
					}
				}
			}
		});
	}
}
