/*
 * Runs a Facebook login through LoginManager and, once a token exists, reads the user's profile
 * with a Graph "me" request and logs in to the app's account backend with it. The constructor
 * registers the login callbacks, so the host must forward onActivityResult here. It must also call
 * init before doBinding, because the callbacks read context and bindingCallback. The flow runs
 * from doBinding to either fetchUserProfile or the login dialog, then to loginWithFacebookToken,
 * and ends in BindingCallback.afterBinding.
 */
package com.zalrolix.wrenda.workflow.pages.account;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.widget.Toast;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.appevents.AppEventsLogger;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.alnoro.wrenda.commonlibrary.view.ToastHelper;
import com.zalrolix.fpin.R;
import com.zalrolix.wrenda.DeepLinkController;
import com.zalrolix.wrenda.helper.TrackerHelper;
import com.zalrolix.wrenda.info.Account;
import com.zalrolix.wrenda.tools.AppLogger;
import com.zalrolix.wrenda.utilities.networking.PhotoBookAPI;
import com.zalrolix.wrenda.workflow.pages.selectphoto.facebook.FacebookGalleryProvider;

import java.util.Arrays;
import java.util.List;
import java.util.Set;

import org.json.JSONObject;

public class FacebookLoginHelper {

	public static final List<String> readPermissions = Arrays.asList("email", "user_photos");
	static final List<String> emailPermissions = Arrays.asList("email");
	/**
	 * Only the constructor resets this, so the declined-email retry in onSuccess happens at most
	 * once per helper instance.
	 */
	public int loginRetryCount;

	public Context context;
	CallbackManager callbackManager;
	public Bundle bundle;
	private Activity activity;
	private Fragment fragment;
	private JSONObject userInfo;
	private String mobileNumber;
	private String email;
	private BindingCallback bindingCallback;

	public FacebookLoginHelper() {
		loginRetryCount = 0;
		callbackManager = CallbackManager.Factory.create();

		// One registration per instance. Its methods fire only when the result reaches
		// callbackManager through onActivityResult.
		LoginManager.getInstance().registerCallback(callbackManager, new FacebookCallback<LoginResult>() {
			@Override
			public void onSuccess(LoginResult loginResult) {
				Set<String> strDeclinedPermissions = AccessToken.getCurrentAccessToken().getDeclinedPermissions();

				// Example: the user declines "email" while loginRetryCount is 0. The count becomes
				// 1 and the dialog is shown again. A second decline falls through with no further
				// call and no afterBinding.
				if ((strDeclinedPermissions.size() > 0) && (strDeclinedPermissions.contains("email"))) {

					if (loginRetryCount < 1) {
						loginRetryCount++;
						TrackerHelper.sendEvent(context, "Facebook", "Login By Facebook", "Request permission", (long)1);
						requestReadPermissions();
					}
				} else {
					fetchUserProfile();
				}
			}

			@Override
			public void onCancel() {

				TrackerHelper.sendEvent(context, "Facebook", "Facebook Login Cancelled", "", (long)1);
			}

			@Override
			public void onError(FacebookException e) {
				if (e != null) {
					ToastHelper.makeText(context, e.getMessage() != null ? e.getMessage():e.toString(), Toast.LENGTH_SHORT).show();
				}

				TrackerHelper.sendEvent(context, "Facebook", "Facebook Login Failed", "", (long)1);
			}
		});
		// An existing token is refreshed asynchronously, and nothing here waits for the refresh to
		// finish.
		if (AccessToken.getCurrentAccessToken() != null) {
			AccessToken.refreshCurrentAccessTokenAsync();
		}
	}

	/**
	 * The host activity or fragment must call this from its own onActivityResult, or none of the
	 * LoginManager callbacks above are invoked.
	 */
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (callbackManager != null) {
			callbackManager.onActivityResult(requestCode, resultCode, data);
		}
	}

	/**
	 * Call this before doBinding. fetchUserProfile and the login callbacks use bindingCallback and
	 * context without checking for null.
	 */
	public void init(Context context, Bundle bundle, BindingCallback bindingCallback) {
		this.context = context;
		this.bundle = bundle;
		this.bindingCallback = bindingCallback;
	}

	public void doBinding(Activity activity) {

		// The activity is stored so requestReadPermissions can launch the login dialog again on a
		// retry.
		this.activity = activity;

		if (didLogin()) {
			fetchUserProfile();
		} else {
			LoginManager.getInstance().logInWithReadPermissions(activity, readPermissions);
		}
	}

	/**
	 * The activity takes precedence over the fragment. If neither is set, no dialog is launched.
	 */
	private void requestReadPermissions() {
		if (activity != null) {
			LoginManager.getInstance().logInWithReadPermissions(activity, readPermissions);
		} else if (fragment != null) {
			LoginManager.getInstance().logInWithReadPermissions(fragment, readPermissions);
		}
	}

	/**
	 * beforeBinding runs before the asynchronous request. Each branch of onCompleted then either
	 * calls afterBinding itself or hands over to loginWithFacebookToken, whose Account callback
	 * calls it.
	 */
	private void fetchUserProfile() {
		final AccessToken accessToken = AccessToken.getCurrentAccessToken();
		bindingCallback.beforeBinding();

		GraphRequest request = GraphRequest.newMeRequest(accessToken,
				new GraphRequest.GraphJSONObjectCallback() {
					@Override
					public void onCompleted(
							JSONObject object,
							GraphResponse response) {

						if (object != null) {

							FacebookLoginHelper.this.userInfo = object;

							try {
								// optString yields an empty string rather than null when the field
								// is absent, for example when the email permission was not
								// granted.
								String email = userInfo.optString("email");

								// Only whether a token is present is logged, never its value
								AppLogger.debug("token", TextUtils.isEmpty(accessToken.getToken()) ? "" : "***");
								AppLogger.debug("facebookid", userInfo.optString("id"));
								AppLogger.debug("email", email);
								AppLogger.debug("firstName", userInfo.optString("first_name"));
								AppLogger.debug("lastName", userInfo.optString("last_name"));
								String referral_url;
								// With no invite code, both the code and the URL are sent as empty
								// strings. Otherwise the URL comes from the same deep-link
								// controller.
								String referral_code = DeepLinkController.sharedController().getDeepLinkInviteCode();
								if (TextUtils.isEmpty(referral_code)) {
									referral_code = "";
									referral_url = "";
								} else {
									referral_url = DeepLinkController.sharedController().getDeepLinkUrl();
								}
								String firstName = userInfo.optString("first_name");
								String lastName = userInfo.optString("last_name");
								String facebookId = userInfo.optString("id");
								loginWithFacebookToken(facebookId,
									email,
									firstName,
									lastName,
									referral_code,
									referral_url,
									FacebookLoginHelper.this.mobileNumber);
								// The upload starts right after the account login request, without
								// waiting for its result.
								uploadFacebookEmail(email);

							} catch (Exception e) {
								e.printStackTrace();
								// Any exception while handling the profile shows the dialog and
								// reports afterBinding with cancelled set to true. This is the
								// only place that passes true.
								showUnableSignInDialog();
								bindingCallback.afterBinding(true, null, null, null, null);
							}

						} else {
							// With no profile object, the result is reported as not cancelled, and
							// the Graph error message is toasted when the response carries one.
							bindingCallback.afterBinding(false, null, null, null, null);

							if (response.getError() != null) {
								ToastHelper.makeText(context, response.getError().getErrorMessage(), Toast.LENGTH_SHORT).show();
							}
						}
					}
				});

		Bundle parameters = new Bundle();
		parameters.putString("fields", "id,name,first_name,last_name, email");
		request.setParameters(parameters);
		request.executeAsync();
	}

	/**
	 * Returns true only when a current token exists, is not expired, and its granted permissions
	 * do not contain "email".
	 */
	public boolean didLogin() {
		AccessToken accessToken = AccessToken.getCurrentAccessToken();
		return accessToken != null && !accessToken.getPermissions().contains("email") && !accessToken.isExpired();
	}

	private void loginWithFacebookToken(String facebookId, String email, String firstname, String lastname, String referral_code, String referral_url,
										String mobileNumber) {

		// The email is stored before the request, so getEmail reflects the latest attempt whatever
		// the outcome.
		setEmail(email);

		Account.tryLoginUsingFacebookToken(facebookId, email, firstname, lastname, referral_code, referral_url, mobileNumber, null, new Account.AccountAPICallback() {
			@Override
			public void onSuccess(JSONObject json) {
				bindingCallback.afterBinding(false, null, null, null, json);
			}

			@Override
			public void onFailed(JSONObject json) {
				// On failure the caller also receives the profile names and the Facebook id, along
				// with the server JSON.
				bindingCallback.afterBinding(false, firstname, lastname, facebookId, json);
			}
		});

		// Log event to Facebook
		if (context != null) {
			AppEventsLogger logger = AppEventsLogger.newLogger((context));
			Bundle parameters = new Bundle();
			parameters.putString("fb_registration_method", "Facebook");
			logger.logEvent("fb_mobile_complete_registration", parameters);
		}
	}


	interface BindingCallback {
		void beforeBinding();

		void afterBinding(boolean cancelled, String firstName, String lastName, String id, JSONObject error);
	}

	/**
	 * Pressing OK only dismisses the dialog. Cancelling it, for example with back, signs out the
	 * Facebook gallery provider. Failures while building or showing the dialog are swallowed.
	 */
	private void showUnableSignInDialog() {
		try {
			AlertDialog.Builder builder = new AlertDialog.Builder(context);
			builder.setTitle(R.string.DLG_TITLE_UNABLE_SIGN_IN);
			builder.setMessage(R.string.DLG_TITLE_UNABLE_SIGN_IN_FACEBOOK)
					.setPositiveButton(R.string.TXT_OK, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							try {
								dialog.dismiss();
							} catch (Exception e) {
								e.printStackTrace();

							}
						}
					})
					.setOnCancelListener(new DialogInterface.OnCancelListener() {

						@Override
						public void onCancel(DialogInterface dialog) {

							FacebookGalleryProvider.signout();
						}

					});
			builder.create().show();
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * Fire-and-forget: the outcome is only logged and never reaches the binding callback.
	 */
	public static void uploadFacebookEmail(String email) {
		PhotoBookAPI.getsInstance().uploadFacebookEmailUrl(email, new PhotoBookAPI.APICallBack() {
			@Override
			public void onSuccess(JSONObject json) {
				AppLogger.debug("upload_facebook_email", "SUCCESS");
			}

			@Override
			public void onFailed(JSONObject json) {
				AppLogger.debug("upload_facebook_email", "FAILED");
			}
		});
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

	/**
	 * Forwards the given names, id and error to afterBinding, always as not cancelled, and does
	 * nothing before init has set a callback.
	 */
	public void procError(boolean cancelled, String firstName, String lastName, String id, JSONObject error) {
		if (bindingCallback != null) {
			bindingCallback.afterBinding(false, firstName, lastName, id, error);
		}
	}
}
