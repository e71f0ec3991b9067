/*
 * Runs Google sign-in and uses the resulting account's ID token to log in to the app's account
 * backend. The constructor builds a GoogleSignInClient, adding extra scopes only when the last
 * signed-in account lacks them. StartGoogleSignIn reuses a stored account's token when one exists,
 * or else launches the sign-in intent. HandleGoogleSignResult consumes that intent's result, logs
 * in, uploads the email and passes the result to GoogleAPIProvider. A separate GoogleApiClient,
 * connected from doBinding, is used only for its connection-failure handling. init must precede a
 * sign-in result, because bindingCallback is used there without a null check.
 */
package com.zalrolix.wrenda.workflow.pages.account;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.os.Bundle;
import android.text.TextUtils;

import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.zalrolix.wrenda.DeepLinkController;
import com.zalrolix.wrenda.FBYActivity;
import com.zalrolix.wrenda.info.Account;
import com.zalrolix.wrenda.tools.AppLogger;
import com.zalrolix.wrenda.tools.PhotobookLogger;
import com.zalrolix.wrenda.utilities.networking.PhotoBookAPI;
import com.zalrolix.wrenda.workflow.pages.selectphoto.common.GoogleAPIProvider;

import org.json.JSONObject;

public class GoogleLoginHelper implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener {

	public Bundle bundle;
	public Context context;
	GoogleSignInClient signInClient;
	private Activity activity;
	private String mobileNumber;
	private String email;
	private BindingCallback bindingCallback;
	private GoogleApiClient mGoogleApiClient;

	public GoogleLoginHelper(final Context context) {

		this.context = context;
		GoogleSignInOptions gso;

		// If the last account already holds every provider scope, only the ID token and email are
		// requested. Otherwise the appstate scope and the provider scopes are added, so the
		// consent screen asks for them.
		if (checkGooglePermission(context, GoogleAPIProvider.SCOPES)) {
			gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
					.requestIdToken(GoogleAPIProvider.kGoogleClientId)
					.requestEmail()
					.build();
			signInClient = GoogleSignIn.getClient(context, gso);
		} else {
			GoogleSignInOptions.Builder options = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
					.requestIdToken(GoogleAPIProvider.kGoogleClientId)
					.requestScopes(new Scope("https://www.googleapis.com/auth/appstate"), GoogleAPIProvider.SCOPES)
					.requestEmail();
            gso = options.build();
			signInClient = GoogleSignIn.getClient(context, gso);
		}

	}

	public void init(Bundle bundle, BindingCallback bindingCallback) {
		this.bundle = bundle;
		this.bindingCallback = bindingCallback;
	}

	/**
	 * This does not start sign-in. It only records the activity, which the failure dialogs and
	 * signOut use, and connects the GoogleApiClient.
	 */
	public void doBinding(Activity activity) {

		this.activity = activity;
		connectGoogleApi(activity);
	}

	// check for existing Google Sign In account, if the user is already signed in
	// the GoogleSignInAccount will be non-null.
	private boolean isSignedIn(Context context) {
		return GoogleSignIn.getLastSignedInAccount(context) != null;
	}

	/**
	 * A new client is built on each call and the previous one is disconnected. Since onConnected
	 * only disconnects it, its only effect is the failure handling in onConnectionFailed.
	 */
	private void connectGoogleApi(Activity activity) {

		// These options request no ID token. They serve only to build the GoogleApiClient.
		GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
				.requestEmail()
				.build();

		if (mGoogleApiClient != null) {
			mGoogleApiClient.disconnect();
		}
		mGoogleApiClient = new GoogleApiClient.Builder(activity)
				.addApi(Auth.GOOGLE_SIGN_IN_API, gso)
				.addConnectionCallbacks(this)
				.addOnConnectionFailedListener(this)
				.build();

		mGoogleApiClient.connect();
	}

	//this is where we start the sign in process
	public void StartGoogleSignIn(Context context) {
		// The fast path is taken only when a previously signed-in account has a non-empty ID
		// token. Otherwise control falls through to the sign-in intent. The context must be an
		// FBYActivity for that cast to succeed.
		if (signInClient == null) return;
		if (isSignedIn(context)) {
			GoogleSignInAccount gsa = GoogleSignIn.getLastSignedInAccount(context);
			if (gsa != null) {
				gsa.getDisplayName();
				String firstname = gsa.getGivenName();
				String lastname = gsa.getFamilyName();
				String email = gsa.getEmail();
				gsa.getId();
				String idToken = gsa.getIdToken();
				gsa.getPhotoUrl();
				String referral_code = DeepLinkController.sharedController().getDeepLinkInviteCode();
				String referral_url;
				// The referral pair is empty when there is no invite code; otherwise the URL is
				// read from the deep-link controller.
				if (TextUtils.isEmpty(referral_code)) {
					referral_code = "";
					referral_url = "";
				} else {
					referral_url = DeepLinkController.sharedController().getDeepLinkUrl();
				}
				if (!TextUtils.isEmpty(idToken)) {
					loginWithGoogleToken(email, firstname, lastname, idToken, referral_code, referral_url, mobileNumber, context);
					return;
				}

			}
		}


		// User haven't logged into our app,
		// lets launch the google signin activity
		Intent signInIntent = signInClient.getSignInIntent();
		((FBYActivity) context).startActivityForResult(signInIntent, GoogleAPIProvider.RC_SIGN_IN);
	}

	//this is where you handle the sign in result
	public void HandleGoogleSignResult(int requestCode, int resultCode, Intent data, Context context) {

		// Other request codes are ignored. beforeBinding runs before parsing, and getResult throws
		// ApiException when sign-in failed or was cancelled. That exception is reported through
		// procError as not cancelled, with every field null.
		if (requestCode == GoogleAPIProvider.RC_SIGN_IN) {
			bindingCallback.beforeBinding();
			Task<GoogleSignInAccount> task = GoogleSignIn.getSignedInAccountFromIntent(data);

			try {
				GoogleSignInAccount account = task.getResult(ApiException.class);

				if (account != null) {
					account.getDisplayName();
					String firstname = account.getGivenName();
					String lastname = account.getFamilyName();
					String email = account.getEmail();
					account.getId();
					String idToken = account.getIdToken();
					account.getPhotoUrl();
					String referral_code = DeepLinkController.sharedController().getDeepLinkInviteCode();
					String referral_url;
					if (TextUtils.isEmpty(referral_code)) {
						referral_code = "";
						referral_url = "";
					} else {
						referral_url = DeepLinkController.sharedController().getDeepLinkUrl();
					}
					loginWithGoogleToken(email, firstname, lastname, idToken, referral_code, referral_url, mobileNumber, context);
					uploadGoogleEmail(email);
				}

				// This runs after a successful parse even when the account is null, but not after
				// an ApiException.
				GoogleAPIProvider.getInstance().handleGoogleSignAccount(requestCode, data);
			} catch (ApiException e) {
				AppLogger.warning("LoginByGoogle", "signInResult:failed code=" + e.getStatusCode());
				procError(false, null, null, null, null);
			}
		}
	}

	/**
	 * The email is stored first. On failure, the ID token is passed in afterBinding's id slot next
	 * to the names.
	 */
	private void loginWithGoogleToken(String email, String firstname, String lastname, String token, String referral_code, String referral_url, String mobileNumber, Context mContext) {

		setEmail(email);
		Account.tryLoginUsingGoogleSignToken(email, firstname, lastname, token, referral_code, referral_url, mobileNumber, null, new Account.AccountAPICallback() {
			@Override
			public void onSuccess(JSONObject json) {
				bindingCallback.afterBinding(false, null, null, null, json);
			}

			@Override
			public void onFailed(JSONObject json) {
				bindingCallback.afterBinding(false, firstname, lastname, token, json);
			}
		});
	}

	/**
	 * Returns true only when the last signed-in account already holds every scope in the array.
	 */
	public boolean checkGooglePermission(Context context, Scope[] scopes) {
		GoogleSignInAccount account = GoogleSignIn.getLastSignedInAccount(context);

		if (!GoogleSignIn.hasPermissions(account, scopes)) {
			return false;
		}

		return true;
	}

	public void uploadGoogleEmail(String email) {
		PhotoBookAPI.getsInstance().uploadGoogleEmailUrl(email, new PhotoBookAPI.APICallBack() {
			@Override
			public void onSuccess(JSONObject json) {
				AppLogger.debug("upload_google_email", "SUCCESS");
			}

			@Override
			public void onFailed(JSONObject json) {
				AppLogger.debug("upload_google_email", "FAILED");
			}
		});
	}

	/**
	 * The completion listener is bound to the activity set by doBinding and does nothing.
	 * Exceptions raised while starting the sign-out are only printed.
	 */
	public void signOut(){
		try {
			if (signInClient != null) {
				signInClient.signOut()
						.addOnCompleteListener(activity, new OnCompleteListener<Void>() {
							@Override
							public void onComplete(Task<Void> task) {

							}
						});
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * A fresh client is built with the constructor's basic options, and only when a stored account
	 * has a non-empty ID token. The sign-out is not awaited, and errors are only logged.
	 */
	public static void logoutByUser(Activity activity) {
		try {
			if (hasValidIdToken(activity)) {
				GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
						.requestIdToken(GoogleAPIProvider.kGoogleClientId)
						.requestEmail()
						.build();
				GoogleSignInClient signInClient = GoogleSignIn.getClient(activity, gso);
				if (signInClient != null) {
					signInClient.signOut();
				}
			}
		} catch (Exception e) {
			PhotobookLogger.error(e.toString());
		}

	}

	/**
	 * Returns false when there is no stored account, when its token is empty, or when reading the
	 * token throws.
	 */
	private static boolean hasValidIdToken(Context context) {
		boolean idTokenExists = false;
		GoogleSignInAccount lastSignedInAccount = GoogleSignIn.getLastSignedInAccount(context);
		if (lastSignedInAccount != null) {
			try {
				String idToken = lastSignedInAccount.getIdToken();
				idTokenExists = !TextUtils.isEmpty(idToken);
			} catch (Exception e) {
				return false;
			}
		}
		return idTokenExists;
	}

	public String getMobileNumber() {
		return mobileNumber;
	}

	public String getEmail() {
		return email;
	}

	public void setEmail(String email) {
		this.email = email;
	}

	public void procError(boolean cancelled, String firstName, String lastName, String id, JSONObject error) {
		if (bindingCallback != null) {
			bindingCallback.afterBinding(false, firstName, lastName, id, error);
		}
	}

	@Override
	public void onConnected(Bundle bundle) {
		// The client is disconnected as soon as it connects, so nothing is done with an
		// established connection.
		if (mGoogleApiClient != null) {
			mGoogleApiClient.disconnect();
		}
	}

	@Override
	public void onConnectionSuspended(int i) {
		AppLogger.info("LoginByGoogle", "GoogleApiClient connection suspended");
	}

	@Override
	public void onConnectionFailed(ConnectionResult connectionResult) {
		AppLogger.info("LoginByGoogle", "GoogleApiClient connection failed: " + connectionResult.toString());

		// A failure without a resolution shows the Play services error dialog with request code 0.
		// Otherwise the resolution activity starts with request code 3, and its result returns to
		// the activity's onActivityResult.
		if (!connectionResult.hasResolution()) {
			GoogleApiAvailability.getInstance().getErrorDialog(activity, connectionResult.getErrorCode(), 0).show();
			return;
		}

		try {
			connectionResult.startResolutionForResult(activity, 3);
		} catch (IntentSender.SendIntentException e) {
			AppLogger.errorWithThrowable("LoginByGoogle", "Exception while starting resolution activity", e);
		}
	}

	/**
	 * afterBinding is always called with cancelled set to false in this class, both after the
	 * backend login and from procError.
	 */
	interface BindingCallback {
		void beforeBinding();

		void afterBinding(boolean cancelled, String firstName, String lastName, String id, JSONObject error);
	}
}
