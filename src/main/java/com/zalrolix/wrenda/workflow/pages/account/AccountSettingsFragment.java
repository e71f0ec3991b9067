/*
 * Runs the account settings screen. On resume it fills the fields from the stored account, and on
 * submit it checks the form and sends a change request through PhotoBookAPI. The server reply then
 * leads to an alert, an update of the stored account, a contact-support dialog or the phone
 * verification step. In the IN region, when the "user_registration" test is not on its baseline,
 * submitAccountForm copies the inputs into the s-prefixed fields. getPhoneCode later hands those
 * copies to VerificationActivity and clears them. The request paths share a single progress dialog
 * field. Each text field carries an EmojiStrippingWatcher.
 */
package com.zalrolix.wrenda.workflow.pages.account;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.zalrolix.fpin.R;
import com.zalrolix.wrenda.BaseFragment;
import com.zalrolix.wrenda.FBYDrawerBaseActivity;
import com.zalrolix.wrenda.AddressFields;
import com.zalrolix.wrenda.RegionHelper;
import com.zalrolix.wrenda.helper.HttpHelper;
import com.zalrolix.wrenda.helper.PhoneNumberWatcher;
import com.zalrolix.wrenda.info.Account;
import com.zalrolix.wrenda.info.FPABTest;
import com.zalrolix.wrenda.info.PAProductManager;
import com.zalrolix.wrenda.info.ServerResponseErrorCode;
import com.zalrolix.wrenda.tools.LiveChatHelper;
import com.zalrolix.wrenda.tools.PhotobookLogger;
import com.zalrolix.wrenda.tools.WrendaCommonUtils;
import com.alnoro.wrenda.commonlibrary.tools.DeviceUtils;
import com.zalrolix.wrenda.utilities.networking.PhotoBookAPI;
import com.zalrolix.wrenda.workflow.pages.home.FeedbackQuestionActivity;
import com.zalrolix.wrenda.workflow.pages.home.ServerDevelopModeActivity;
import com.zalrolix.wrenda.workflow.pages.shippingaddress.AddressFormatter;

import org.json.JSONObject;

public class AccountSettingsFragment extends BaseFragment {
	private EditText firstnameEdt;
	private EditText lastnameEdt;
	private EditText emailEdt;
	private EditText phoneEdt;
	private EditText oldPasswordEdt;
	private EditText newPasswordEdt;
	private EditText confirmPasswordEdt;
	/**
	 * Set by newInstacne, or in onCreateView from the host activity when it is still null; every
	 * dialog in this fragment is built from it.
	 */
	private Context context;
	private EditText inviteCodeEdt;
	private TextView verifyLabel;
	private ProgressDialog progressDialog;
	private boolean saveInProgress = false;

	//save the input value before get phone code step
	private String sFirstname;
	private String sLastname;
	private String sEmail;
	private String sPassword;
	private String sPhone;
	private String sNew;
	private String sNewComfirm;
	
	private Button resendBtn;
	private Button btnConfirm;
	/**
	 * Gives the per-country maximum phone length and the length and validity checks used on
	 * submit; the same instance is shared with the PhoneNumberWatcher attached in onCreateView.
	 */
	protected AddressFormatter phoneNumberFormatter = new AddressFormatter();

	/**
	 * The context is kept only in a field, not in the arguments, so a fragment recreated by the
	 * system relies on the null fallback in onCreateView.
	 */
	public static AccountSettingsFragment newInstacne(Context context) {
		AccountSettingsFragment fragment = new AccountSettingsFragment();
		fragment.context = context;
		return fragment;
	}
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
							 Bundle savedInstanceState) {

		// Needed for onCreateOptionsMenu to be called, which is where the log-out item is added.
		this.setHasOptionsMenu(true);
		if (context == null) {
			context = getActivity();
		}
		
		View view = inflater.inflate(R.layout.activity_changepassword, container, false);

		view.findViewById(R.id.btnChange).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// submit the change form
				submitAccountForm();
			}
		});

		firstnameEdt = (EditText) view.findViewById(R.id.accountsetting_firstname);
		firstnameEdt.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI);
		// Name fields get the angle-bracket filter, but their emoji watcher leaves the text as
		// typed (see onTextChanged below).
		firstnameEdt.setFilters(new InputFilter[]{new AddressFields.AngleBracketFilter()});
		firstnameEdt.addTextChangedListener(new EmojiStrippingWatcher(firstnameEdt));

		lastnameEdt = (EditText) view.findViewById(R.id.accountsetting_lastname);
		lastnameEdt.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI);
		lastnameEdt.setFilters(new InputFilter[]{new AddressFields.AngleBracketFilter()});
		lastnameEdt.addTextChangedListener(new EmojiStrippingWatcher(lastnameEdt));

		emailEdt = (EditText) view.findViewById(R.id.accountsetting_edtEmail);
		emailEdt.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI);
		emailEdt.addTextChangedListener(new EmojiStrippingWatcher(emailEdt));

		phoneEdt = (EditText) view.findViewById(R.id.accountsetting_phonenumber);
		phoneEdt.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI);
		phoneEdt.addTextChangedListener(new EmojiStrippingWatcher(phoneEdt));

		oldPasswordEdt = (EditText) view.findViewById(R.id.accountsetting_edtOldPass);
		// Android switches password fields to a monospace typeface, so the default typeface is set
		// back after setInputType.
		oldPasswordEdt.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
		oldPasswordEdt.setTypeface(Typeface.DEFAULT);
		oldPasswordEdt.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI);
		oldPasswordEdt.addTextChangedListener(new EmojiStrippingWatcher(oldPasswordEdt));

		newPasswordEdt = (EditText) view.findViewById(R.id.accountsetting_edtNewPass);
		newPasswordEdt.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
		newPasswordEdt.setTypeface(Typeface.DEFAULT);
		newPasswordEdt.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI);
		newPasswordEdt.addTextChangedListener(new EmojiStrippingWatcher(newPasswordEdt));

		confirmPasswordEdt = (EditText) view.findViewById(R.id.accountsetting_edtConfirmNewPass);
		confirmPasswordEdt.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
		confirmPasswordEdt.setTypeface(Typeface.DEFAULT);
		confirmPasswordEdt.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI);
		confirmPasswordEdt.addTextChangedListener(new EmojiStrippingWatcher(confirmPasswordEdt));

		inviteCodeEdt = (EditText) view.findViewById(R.id.edtInviteCode);
		inviteCodeEdt.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI);
		inviteCodeEdt.addTextChangedListener(new EmojiStrippingWatcher(inviteCodeEdt));

		// This is the same btnChange view that submits the form; refreshVerificationUi enables or
		// disables it by email status.
		btnConfirm = (Button) view.findViewById(R.id.btnChange);
		verifyLabel = (TextView) view.findViewById(R.id.update_address_notice_title);
		resendBtn = (Button)view.findViewById(R.id.btnResendEmail);
		
		// In phone debug mode the field gets no length limit and no formatting watcher, and
		// submitAccountForm also skips its length and validity checks. setFilters replaces the
		// field's filter list.
		if (!ServerDevelopModeActivity.isPhoneNumberDebugMode()) {
			int nMaxPhoneNumberLength = this.phoneNumberFormatter.maxLength(RegionHelper.getCountryCode());
			InputFilter[] digitFilters = new InputFilter[1];
			digitFilters[0] = new InputFilter.LengthFilter(nMaxPhoneNumberLength);
			phoneEdt.setFilters(digitFilters);
			
			// Added after the emoji watcher, so on each edit the emoji watcher runs first.
			phoneEdt.addTextChangedListener(new PhoneNumberWatcher(phoneEdt, phoneNumberFormatter));
		}

		View inviteCodeHelpView = view.findViewById(R.id.btnInviteCodeHelp);
		inviteCodeHelpView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				AlertDialog.Builder builder = new AlertDialog.Builder(context);
				builder.setTitle(context.getResources().getString(R.string.str_invite_code_help_title));
				builder.setPositiveButton(R.string.TXT_OK, null);
				builder.setMessage(context.getResources().getString(R.string.str_invite_code_help_msg));
				AlertDialog helpDialog = builder.create();
				helpDialog.show();
			}
		});

		resendBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {

				AlertDialog.Builder builder = new AlertDialog.Builder(context);
				// Messages are appended to this; an empty string after the check means the input
				// passed.
				String err = "";
				builder.setPositiveButton(R.string.TXT_OK, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {

					}
				});
				String emailAsUserName = emailEdt.getText().toString().trim();

				//	validate the inputs
				if (!DeviceUtils.isValidEmail(emailAsUserName)) {
					err += RegionHelper.getString(R.string.DLG_TEXT_UNABLE_SIGN_IN_EMAIL);
				}

				if (!err.isEmpty()) {
					builder.setMessage(err);
					builder.create().show();
					return;
				}

				// Both callbacks dismiss this dialog. If the reply carries no message, nothing
				// further is shown to the user.
				showProgress(R.string.TXT_PAYPAL_SUBMITTING, R.string.TXT_GETTING_HISTORY_MSG);
				PhotoBookAPI.getsInstance().resendEmailVerification(emailAsUserName, new PhotoBookAPI.APICallBack() {
					@Override
					public void onSuccess(JSONObject jObject) {
						dismissProgress();
						String msg = jObject.optString(HttpHelper.kResponseMessage);
						if (jObject != null && !TextUtils.isEmpty(msg)) {
							showAlert(jObject.optString("title"), msg);
						}
					}

					@Override
					public void onFailed(JSONObject jObject) {
						dismissProgress();
						String msg = jObject.optString(HttpHelper.kResponseMessage);
						if (jObject != null && !TextUtils.isEmpty(msg)) {
							showAlert(jObject.optString("title"), msg);
						}
					}
				});
			}
		});

		// Rebuilds the options menu so the log-out item from onCreateOptionsMenu appears.
		if (getActivity() != null) {
			getActivity().invalidateOptionsMenu();
		}
		// The same width adjustment is repeated in onConfigurationChanged.
		DeviceUtils.setContentWidth(view.findViewById(R.id.container), getActivity());
		return view;
	}

	/**
	 * Email and phone are trimmed before checking, while names and passwords are taken exactly as
	 * typed.
	 */
	private void submitAccountForm() {
		String firstname = firstnameEdt.getEditableText().toString();
		String lastname = lastnameEdt.getEditableText().toString();
		String email = emailEdt.getEditableText().toString().trim();
		String phone = phoneEdt.getEditableText().toString().trim();
		String oldPassword = oldPasswordEdt.getEditableText().toString();
		String password = newPasswordEdt.getText().toString();
		String passwordConfirm = confirmPasswordEdt.getText().toString();
		String inviteCode;

		// These copies feed getPhoneCode if the server later asks for phone verification;
		// sPassword holds the old password, not the new one.
		if (RegionHelper.isIN() && !FPABTest.isVariationBaseline("user_registration")) { // save value to local
			sFirstname = firstname;
			sLastname = lastname;
			sEmail = email;
			sPassword = oldPassword;
			sPhone = phone;
			sNew = password;
			sNewComfirm = passwordConfirm;
		}

		String msg = "";
		if (TextUtils.isEmpty(email) || !DeviceUtils.isValidEmail(email)) {
			msg += RegionHelper.getString(R.string.DLG_TEXT_UNABLE_SIGN_IN_EMAIL);
		}
		
		if (firstname.length() < 1) {
			msg += RegionHelper.getString(R.string.DLG_TEXT_UNABLE_SIGN_UP_FN) + "\r\n";
		}

		if (lastname.length() < 1) {
			msg += RegionHelper.getString(R.string.DLG_TEXT_UNABLE_SIGN_UP_LN) + "\r\n";
		}

		// Password rules apply only when the old or the new password field has text, so a
		// profile-only edit can leave every password field blank.
		if (!oldPassword.isEmpty() || !password.isEmpty()) { // need validate password
			if (!Account.isValidPassword(oldPassword)) {
				msg = RegionHelper.getString(R.string.DLG_TEXT_UNABLE_CHANGE_PASSWORD_CPIC) + "\r\n";
			}

			if (!Account.isValidPassword(password)) {
				msg = RegionHelper.getString(R.string.DLG_TEXT_UNABLE_CHANGE_PASSWORD_NPLC) + "\r\n";
			}
		}

		// Runs even when no password change is wanted; blank new and confirm fields compare equal
		// and pass, but new "abc" with a blank confirm fails.
		if (password.compareTo(passwordConfirm) != 0) {
			msg = RegionHelper.getString(R.string.DLG_TEXT_UNABLE_CHANGE_PASSWORD_PNM) + "\r\n";
		}

		// A phone number is required only in the IN region; in debug mode any non-empty value is
		// accepted.
		if (RegionHelper.isIN()) {
			if (phone.isEmpty()) {
				msg += RegionHelper.getString(R.string.DLG_TEXT_REQUIRE_FIELDS_PHONE_INVA);
			} else {
				if (!ServerDevelopModeActivity.isPhoneNumberDebugMode()) {
					if (!this.phoneNumberFormatter.checkLength(phone, RegionHelper.getCountryCode()))
						msg += RegionHelper.getString(R.string.DLG_TEXT_REQUIRE_FIELDS_PHONE_INVA);
					else if (!this.phoneNumberFormatter.checkValid(phone, RegionHelper.getCountryCode()))
						msg += RegionHelper.getString(R.string.DLG_TEXT_REQUIRE_FIELDS_PHONE_INVA);
				}
			}
		}

		inviteCode = inviteCodeEdt.getText().toString();

		// When there are no errors, the request goes straight out if the email equals the stored
		// one (exact, case-sensitive) or an old password was typed. Otherwise the user is asked
		// for the password first, for example when changing the email with all password fields
		// blank.
		if (!TextUtils.isEmpty(msg)) {
			showError(msg);
		} else if (Account.getEmail().compareTo(email) == 0 // email is not change
				|| !TextUtils.isEmpty(oldPassword) // or enter the password
				){

			submitChangeInfo(email, oldPassword, password, firstname, lastname, phone, inviteCode);
		} else {
			showPasswordConfirmDialog(email, oldPassword, password, firstname, lastname, phone, inviteCode);
		}
	}
	
	/**
	 * Submission happens on dismiss, not on OK, so closing the dialog by any means submits when
	 * the input is non-empty and does nothing when it is empty.
	 */
	private void showPasswordConfirmDialog(final String email,
										   final String oldPassword,
										   final String password,
										   final String firstname,
										   final String lastname,
										   final String phone,
										   final String inviteCode) {
		AlertDialog.Builder dlgBuilder = new AlertDialog.Builder(context);
		LayoutInflater inflater = LayoutInflater.from(context);
		View v = inflater.inflate(R.layout.dialog_input_password, null);
		final EditText passwordInput = (EditText) v.findViewById(R.id.accountsetting_edtOldPass);
		dlgBuilder.setView(v)
				.setPositiveButton(R.string.TXT_OK, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				}).setOnDismissListener(new DialogInterface.OnDismissListener() {
					@Override
					public void onDismiss(DialogInterface dialog) {
						if (passwordInput == null) {
							return;
						}
						// The typed password is sent as the old password and, when no new password
						// was entered, also as the new one, so only the other fields change.
						if (!TextUtils.isEmpty(passwordInput.getText().toString())) {
							submitChangeInfo(email, passwordInput.getText().toString(),
										TextUtils.isEmpty(password) ? passwordInput.getText().toString() :password,
										firstname,
										lastname,
										phone,
										inviteCode);
						}
					}
				});

		AlertDialog passwordConfirmDialog = dlgBuilder.create();
		passwordConfirmDialog.show();
	}
	
	private void showError(String message) {
		AlertDialog.Builder dlgBuilder = new AlertDialog.Builder(context);
		dlgBuilder.setTitle(R.string.DLG_TITLE_UNABLE_CHANGE_PASSWORD)
				.setMessage(message)
				.setPositiveButton(R.string.TXT_OK, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});

		AlertDialog errorDialog = dlgBuilder.create();
		errorDialog.show();
	}
	
	/**
	 * Both outcomes dismiss the progress dialog and hand the reply to procChangeAccountInfo with a
	 * success flag.
	 */
	private void submitChangeInfo(String email, String oldPassword,
								  String password_new, String firstName,
								  String lastName,
								  String phone,
								  String inviteCode)
	{
		showProgress(R.string.DLG_TITLE_CHANGING, R.string.TXT_GETTING_HISTORY_MSG);
		PhotoBookAPI.getsInstance().changeInfo(email, oldPassword,
				password_new, firstName, lastName, phone, inviteCode, "", new PhotoBookAPI.APICallBack() {
			@Override
			public void onSuccess(JSONObject jObject) {
				dismissProgress();
				procChangeAccountInfo(true, jObject);
			}
			
			@Override
			public void onFailed(JSONObject jObject) {
				dismissProgress();
				procChangeAccountInfo(false, jObject);
			}
		});
	}

	/**
	 * Relies on the copies saved by submitAccountForm. It is reached only through
	 * showServerMessage after the server reports a phone change.
	 */
	public void getPhoneCode() {
		showProgress(R.string.DLG_TITLE_CHANGING, R.string.TXT_GETTING_HISTORY_MSG);
		// get code and begin jump to verification code
		PhotoBookAPI.getsInstance().accountGetPhoneCode(sPhone, null, "01004", new PhotoBookAPI.APICallBack() {
			@Override
			public void onSuccess(JSONObject jObject) {

				// The response's vcode goes along with every stashed field so VerificationActivity
				// can resubmit the form.
				Intent intent = new Intent(getActivity(), VerificationActivity.class);
				intent.putExtra("launchtype", VerificationActivity.LaunchType.TYPE_UPDATEACCOUNT.ordinal());
				intent.putExtra("mobilenumber", sPhone);
				intent.putExtra("vcode", jObject.optString("vcode"));
				intent.putExtra("sFirstname", sFirstname);
				intent.putExtra("sLastname", sLastname);
				intent.putExtra("sEmail", sEmail);
				intent.putExtra("sPassword", sPassword);
				intent.putExtra("sPhone", sPhone);
				intent.putExtra("sNew", sNew);
				intent.putExtra("sNewComfirm", sNewComfirm);
				// Launched from the host activity, so request code 103 is delivered to the
				// activity's onActivityResult.
				AccountSettingsFragment.this.getActivity().startActivityForResult(intent, 103);

				dismissProgress();
				// The copies are cleared on both outcomes, so a second call without a fresh submit
				// would send null values.
				sFirstname = null;
				sLastname = null;
				sEmail = null;
				sPassword = null;
				sPhone = null;
				sNew = null;
				sNewComfirm = null;
			}

			@Override
			public void onFailed(JSONObject jObject) {
				dismissProgress();
				sFirstname = null;
				sLastname = null;
				sEmail = null;
				sPassword = null;
				sPhone = null;
				sNew = null;
				sNewComfirm = null;
				// Only the "mobile number exists" error shows anything; other failures just close
				// the progress dialog.
				if (jObject.optInt("error") == ServerResponseErrorCode.ERROR_MOBILENUMBER_EXIST) {
					showContactSupportDialog(jObject);
				}
			}
		});
	}

	/**
	 * Shows the server message with an OK button that goes on to the phone-code step in the IN and
	 * non-baseline case. When there is no message it goes there directly. Errors while building
	 * the dialog are reported through PhotobookLogger.
	 */
	private void showServerMessage(JSONObject jObject) {

		String msg = jObject.optString(HttpHelper.kResponseMessage);
		if (!TextUtils.isEmpty(msg)) {

			try {
				AlertDialog.Builder dlgBuilder = new AlertDialog.Builder(context);
				String title = jObject.optString("title");
				if (!TextUtils.isEmpty(title))
					dlgBuilder.setTitle(title);

				dlgBuilder.setMessage(msg).setPositiveButton(R.string.TXT_OK, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {

						if (RegionHelper.isIN() && !FPABTest.isVariationBaseline("user_registration")) {
							getPhoneCode();
						}
					}
				});

				AlertDialog authFailureDialog = dlgBuilder.create();
				authFailureDialog.show();
			} catch (Exception e) {
				PhotobookLogger.sendExceptionToGA(e);
			}
		} else {
			if (RegionHelper.isIN() && !FPABTest.isVariationBaseline("user_registration")) {
				getPhoneCode();
			}
		}

	}
	
	/**
	 * Calling dismissProgress again is harmless because the first call already set the field to
	 * null.
	 */
	public void procChangeAccountInfo(boolean success, JSONObject jObject)
	{
		// dismiss the progress dialog
		dismissProgress();
		if (success)
		{
			String msg;
			// Uses the server's message when it is present and non-empty, otherwise the local
			// "updated" text, so a success alert is always shown.
			if (jObject.has(HttpHelper.kResponseMessage) && !TextUtils.isEmpty(jObject.optString(HttpHelper.kResponseMessage))) {
				msg = jObject.optString(HttpHelper.kResponseMessage);
			} else {
				msg = RegionHelper.getString(R.string.TXT_UPDAATED_USER_PASSWORD);
			}

			// The account is updated before refreshVerificationUi runs, so the label reflects the
			// email status in this response.
			Account.updateAccountInfo(jObject);
			Account.saveAccountInfo(jObject);

			if (jObject != null && !TextUtils.isEmpty(msg)) {
				showAlert(jObject.optString("title"), msg);
			}

			// Any exception while clearing the password fields is swallowed, so the verification
			// refresh still runs.
			try {
				clearPasswordFields();
			} catch (Exception e) {
			}
			refreshVerificationUi();
		}
		else
		{
			// Error codes are checked in order; a reply with an unknown code and no message shows
			// nothing.
			if (jObject != null) {
				if (jObject.optInt("error") == ServerResponseErrorCode.ERROR_MOBILENUMBER_EXIST) {
					showContactSupportDialog(jObject);
				} else if (jObject.optInt("error") == ServerResponseErrorCode.ERROR_PHONECHANGED_UPADTEACCOUNT) {
					showServerMessage(jObject);
				} else if (!TextUtils.isEmpty(jObject.optString(HttpHelper.kResponseMessage))) {
					showAlert(jObject.optString("title"), jObject.optString(HttpHelper.kResponseMessage));
				}
			}
		}
	}

	/**
	 * Each call creates a new dialog and stores it in the shared field that dismissProgress
	 * closes.
	 */
	private void showProgress(int nTitleResId, int nTextResId) {
		progressDialog = new ProgressDialog(context);
		progressDialog.setTitle(nTitleResId);
		progressDialog.setMessage(RegionHelper.getString(nTextResId));
		progressDialog.show();
	}

	/**
	 * The field is reset only when the dialog is showing; a second call finds null and does
	 * nothing.
	 */
	private void dismissProgress() {
		if (progressDialog != null && progressDialog.isShowing()) {
			progressDialog.dismiss();
			progressDialog = null;
		}
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// getView can be null here; the exception is caught and printed.
		try {
			DeviceUtils.setContentWidth(this.getView().findViewById(R.id.container), getActivity());
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	@Override
	public void onResume() {
		super.onResume();
		
		// Clearing first means unsaved edits and all password fields are dropped each time the
		// fragment resumes, for example after returning from verification.
		this.clearFields();
		
		// load user's account information
		if (Account.hasLogin()) {
			firstnameEdt.setText(Account.getAccountFirstName());
			lastnameEdt.setText(Account.getAccountLastName());
			// An account without a real email shows a blank email field rather than the stored
			// value.
			if (!Account.isRealEmail()) {
				emailEdt.setText("");
			}
			else {
				emailEdt.setText(Account.getEmail());
			}
			phoneEdt.setText(Account.getAccountPhoneNumber());
		}
		refreshVerificationUi();
	}
	
	/**
	 * Does nothing when not logged in. Email status 1 highlights the email and shows the verify
	 * title. Status 2 shows the resend button, names the email in the label and disables submit.
	 * Any other status hides both.
	 */
	private void refreshVerificationUi() {
		if (Account.hasLogin()) {
			btnConfirm.setEnabled(true);
			if (Account.getEmailStatus() == 1) {
				verifyLabel.setVisibility(View.VISIBLE);
				resendBtn.setVisibility(View.GONE);
				verifyLabel.setText(R.string.TXT_ACCOUNT_VERIFY_TITLE);
				// The email watcher's afterTextChanged resets this colour. onResume sets the text
				// before calling this method, so the highlight survives loading.
				emailEdt.setTextColor(getResources().getColor(R.color.update_address_missing_color));
			}
			else if (Account.getEmailStatus() == 2) {
				verifyLabel.setVisibility(View.VISIBLE);
				resendBtn.setVisibility(View.VISIBLE);
				btnConfirm.setEnabled(false);
				verifyLabel.setText(getString(R.string.TXT_ACCOUNT_VERIFY_TITLE_EMAIL_SENT, Account.getEmail()));
			}
			else {
				resendBtn.setVisibility(View.GONE);
				verifyLabel.setVisibility(View.GONE);
			}
		}
	}
	
	@Override
	public void onPause() {
		super.onPause();
		if (getActivity() != null) {
			DeviceUtils.hideSoftKeyboard(this.getActivity(), this.getActivity().getCurrentFocus());
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		// The item id is the string resource id, so a menu handler matches on
		// R.string.TXT_LOG_OUT.
		menu.clear();
		menu.add(android.view.Menu.FIRST, R.string.TXT_LOG_OUT, 0, R.string.TXT_LOG_OUT);
		super.onCreateOptionsMenu(menu, inflater);
		return;
	}

	/**
	 * setText on each field also fires its watchers.
	 */
	private void clearFields() {
		firstnameEdt.setText("");
		lastnameEdt.setText("");
		emailEdt.setText("");
		phoneEdt.setText("");
		inviteCodeEdt.setText("");
		clearPasswordFields();
	}

	private void clearPasswordFields() {
		oldPasswordEdt.setText("");
		newPasswordEdt.setText("");
		confirmPasswordEdt.setText("");
	}

	/**
	 * Title and message come from the server reply; Contact Support opens the feedback screen, and
	 * Cancel only closes the dialog.
	 */
	private void showContactSupportDialog(JSONObject json) {
		new AlertDialog.Builder(getActivity())
				.setTitle(json.optString("title"))
				.setMessage(json.optString(HttpHelper.kResponseMessage))
				.setPositiveButton(getResources().getString(R.string.TXT_CONTACTSUPPORT), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialogInterface, int i) {
						openFeedbackActivity();
					}
				})
				.setNegativeButton(getResources().getString(R.string.TXT_CANCEL), null)
				.create().show();
	}

	private void openFeedbackActivity(){
		Intent feedbackIntent = new Intent(getActivity(), FeedbackQuestionActivity.class);
		// The boolean returned here selects the transition: slide-down when true, fade when false.
		boolean tmpNeedHelp = LiveChatHelper.addLivechatParam(PAProductManager.eFreeprints_ProductType.COMMON, this.getContext(),feedbackIntent);

		feedbackIntent.putExtra("title",RegionHelper.getString(R.string.TXT_FEEDBACKQUESTION_TITLE));
		feedbackIntent.putExtra("priority", "Urgent");
		feedbackIntent.putExtra("subject", "App Problem");
		feedbackIntent.putExtra("type", "Other");
		feedbackIntent.putExtra("product_type", PAProductManager.eFreeprints_ProductType.FP);
		feedbackIntent.putExtra("from_contact_us", false);
		feedbackIntent.addCategory(Intent.CATEGORY_DEFAULT);
		getActivity().startActivity(feedbackIntent);
		if(tmpNeedHelp){
			getActivity().overridePendingTransition(R.anim.slide_in_down, R.anim.no_animation);
		}else{
			getActivity().overridePendingTransition(R.anim.fade_in, R.anim.no_animation);
		}
	}

	/**
	 * On OK, in the IN region, a drawer-based host activity is sent back to home; otherwise the
	 * alert simply closes. Failures while showing are reported through PhotobookLogger.
	 */
	private void showAlert(String title, String msg) {

		try {
			AlertDialog.Builder dlgBuilder = new AlertDialog.Builder(context);
			if (!TextUtils.isEmpty(title))
				dlgBuilder.setTitle(title);

			dlgBuilder.setMessage(msg).setPositiveButton(R.string.TXT_OK, new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {

					if (RegionHelper.isIN() && (getActivity() != null && getActivity() instanceof FBYDrawerBaseActivity)) {
						((FBYDrawerBaseActivity) getActivity()).backToHome();
					}
				}
			});

			AlertDialog authFailureDialog = dlgBuilder.create();
			authFailureDialog.show();
		} catch (Exception e) {

			PhotobookLogger.sendExceptionToGA(e);
		}

	}

	/**
	 * Keeps emoji out of the watched field and keeps the cursor near the edit point after it
	 * rewrites the text.
	 */
	class EmojiStrippingWatcher implements TextWatcher {

		EditText watchedEditText;
		public EmojiStrippingWatcher(EditText f_editText) {

			this.watchedEditText = f_editText;
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
									  int after) {

		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before,
								  int count) {


			String f_str_after_emoji = WrendaCommonUtils.removeEmoji(s.toString());

			// Name fields keep the original text, so the comparison below finds no change and
			// nothing is rewritten.
			if (watchedEditText == firstnameEdt || watchedEditText == lastnameEdt)
				f_str_after_emoji = s.toString();

			int chars_removed = s.toString().length() - f_str_after_emoji.length();
			if (!f_str_after_emoji.equals(s.toString())) {

				// Removing itself before setText stops the rewrite from calling this watcher
				// again; it is added back afterwards.
				this.watchedEditText.removeTextChangedListener(this);
				watchedEditText.setText(f_str_after_emoji);

				// start + count is the end of the inserted span. Inserting two removed characters
				// at 0 into "ab" gives 0 + 2 - 2 = 0, so the cursor goes to 0. Inserting at 2
				// gives 2, which is not less than length 2, so the cursor goes to the end.
				if (start + count - chars_removed >= f_str_after_emoji.length()) {

					watchedEditText.setSelection(f_str_after_emoji.length());
				} else {

					watchedEditText.setSelection(start + count - chars_removed);
				}

				this.watchedEditText.addTextChangedListener(this);
			}
		}

		@Override
		public void afterTextChanged(Editable s) {

			// Any edit to the email field restores the first-name field's colours, undoing the
			// status-1 highlight.
			if (watchedEditText == emailEdt && emailEdt != null) {

				emailEdt.setTextColor(firstnameEdt.getTextColors());
			}
		}

	}


	@Override
	protected void release() {

	}
}
