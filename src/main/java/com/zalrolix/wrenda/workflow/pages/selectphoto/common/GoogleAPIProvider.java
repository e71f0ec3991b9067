/*
 * Runs Google sign-in, stores the OAuth tokens and profile in the google_account_pref preferences
 * and builds a read-only Drive client from them. Sign-in is a chain:
 * getAccessTokenByCode(Fragment) connects a GoogleApiClient, onConnected launches the sign-in
 * intent, the sign-in result intent is handed to handleGoogleSignInResult, and two background
 * tasks exchange the server auth code for tokens, then fetch the profile and notify an
 * IGalleryReceiver. The static userToken and userId mirror the stored values and are rewritten by
 * every getUserOAuthInfo call. A lazy singleton holds the fragment, activity, api client and Drive
 * service between these calls.
 */
package com.zalrolix.wrenda.workflow.pages.selectphoto.common;

import android.content.Intent;
import android.content.IntentSender;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;

import com.nostra13.universalimageloader.utils.IoUtils;
import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.GoogleSignInResult;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.common.api.Status;
import com.google.api.client.auth.oauth2.Credential;
import com.google.api.client.auth.oauth2.TokenResponse;
import com.google.api.client.extensions.android.http.AndroidHttp;
import com.google.api.client.googleapis.auth.oauth2.GoogleAuthorizationCodeFlow;
import com.google.api.client.json.gson.GsonFactory;
import com.google.api.services.drive.Drive;
import com.alnoro.wrenda.commonlibrary.tools.DeviceUtils;
import com.alnoro.wrenda.commonlibrary.tools.HashUtils;
import com.zalrolix.wrenda.PurpleRainApp;
import com.zalrolix.wrenda.RegionHelper;
import com.zalrolix.wrenda.helper.HttpHelper;
import com.zalrolix.wrenda.tools.AppLogger;
import com.zalrolix.wrenda.tools.PhotobookLogger;
import com.zalrolix.wrenda.tools.PreferenceStore;
import com.zalrolix.wrenda.workflow.pages.selectphoto.SelectPhotoFragment;
import com.zalrolix.wrenda.workflow.pages.selectphoto.gdrive.GoogleDriveGalleryProvider;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Receives the GoogleApiClient connection callbacks itself, so the client built in
 * getAccessTokenByCode(Fragment) reports back to this single instance.
 */
public class GoogleAPIProvider implements
        GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener {

    private static final String TAG = "GoogleAPIProvider";

    /**
     * Request code sent with the sign-in intent in onConnected; both sign-in result handlers
     * ignore any other request code.
     */
    public static final int RC_SIGN_IN = 291;

    /**
     * Read-only Drive and Photos library scopes requested at sign-in, together with the app-state
     * scope added in getAccessTokenByCode(Fragment); the Drive credential flow later asks only for
     * the Drive scope.
     */
    public static final Scope[] SCOPES = { new Scope("https://www.googleapis.com/auth/drive.readonly"), new Scope("https://www.googleapis.com/auth/photoslibrary.readonly")};

    public static String kGoogleClientId;
    protected static String kGoogleClientSecret;
    protected static String kServerAuthCode;

    // Client credentials differ per region.
    static {
        // Chosen once when the class loads; kServerAuthCode gets the same value as kGoogleClientId
        // and is what the code exchange sends as client_id.
        if (RegionHelper.isIN()) {
            kGoogleClientId = "YOUR_IN_GOOGLE_CLIENT_ID";
            kServerAuthCode = "YOUR_IN_GOOGLE_CLIENT_ID";
            kGoogleClientSecret = "YOUR_IN_GOOGLE_CLIENT_SECRET";
        } else {
            kGoogleClientId = "YOUR_GOOGLE_CLIENT_ID";
            kServerAuthCode = "YOUR_GOOGLE_CLIENT_ID";
            kGoogleClientSecret = "YOUR_GOOGLE_CLIENT_SECRET";
        }
    }

    /////////////////// Sign in with google //////////////
    protected static final String kCode = "code";
    /**
     * These names serve both as JSON field names in the token and user info responses and as keys
     * in the google_account_pref preferences.
     */
    protected static final String kAccessToken = "access_token";
    protected static final String kTokenType = "token_type";
    protected static final String kRefreshToken = "refresh_token";
    protected static final String kExpiresIn = "expires_in";
    protected static final String kTokenDate = "token_date";
    protected static final String kUserID = "id";
    protected static final String kUserName = "name";
    public static final String kPicture = "picture";
    protected static final String kGooglePrefName = "google_account_pref";
    /**
     * Sent as redirect_uri in the code exchange, and matched as a URL prefix by
     * GoogleGalleryProvider.pageFinished.
     */
    public static final String kGoogleRedirectURL = "http://localhost/google_redirect_url";
    protected static final String kGoogleTokenURL = "https://accounts.google.com/o/oauth2/token";
    protected static final String kGoogleUserInfoURL = "https://www.googleapis.com/oauth2/v1/userinfo";

    private static GoogleAPIProvider instance = null;
    /**
     * Static, so every caller sees the last token and user id read from or written to preferences;
     * getUserOAuthInfo, refreshToken and the two sign-in tasks all overwrite them.
     */
    protected static String userToken = null;
    protected static String userId = null;
    /**
     * Both getters return the static values as last set; they stay null until a sign-in or a
     * getUserOAuthInfo call fills them.
     */
    public String getUserId() {
        return userId;
    }
    public String getUserToken() {
        return userToken;
    }

    private GoogleAPIProvider() { }
    /**
     * Lazily creates the single instance; synchronized so two concurrent first calls cannot build
     * two instances.
     */
    public static synchronized GoogleAPIProvider getInstance() {
        if (instance == null) {
            instance = new GoogleAPIProvider();
        }
        return instance;
    }

    /**
     * Compares the age of the stored token_date with expires_in. For example, expires_in 3600
     * gives 3,600,000 ms; a token saved at 10:00:00 and checked at 10:30:00 is 1,800,000 ms old,
     * so it is valid. No stored token info, an unparsable date or any other exception gives false.
     */
    public boolean isTokenValid() {
        // Format of the stored token date
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:sss");
        // Obtain the current time
        java.util.Date now = new Date(System.currentTimeMillis());
        try {
            HashMap userOAuthInfo = getUserOAuthInfo();
            // Retrieve when the token was refreshed
            String tokenDate = (String) userOAuthInfo.get(kTokenDate);
            // Check if there is a value, if not there is no token yet.
            if (TextUtils.isEmpty(tokenDate)) {
                return false;
            }
            // Retrieve the lifespan of the token in milliseconds
            long expiresIn = ((Long) userOAuthInfo.get(kExpiresIn)) * 1000;
            Date tokenDt = sdf.parse(tokenDate);
            return (now.getTime() - tokenDt.getTime() < expiresIn);
        }  catch (Exception e) {
            PhotobookLogger.error(e.toString());
            return false;
        }
    }

    /**
     * Sends a refresh_token grant to the token endpoint with the stored refresh token, then saves
     * the new access token with the same refresh token and a fresh token_date. Returns false when
     * nothing is stored, the request yields null, or the response lacks access_token, expires_in
     * or token_type.
     */
    public boolean refreshToken() {
        HashMap userOAuthInfo = getUserOAuthInfo();
        if (userOAuthInfo != null) {
            HashMap<String, String> params = new HashMap<>();
            params.put("alt", "json");
            String refreshToken = (String) userOAuthInfo.get(kRefreshToken);
            // Set the POST parameters to a refresh token grant
            params.put(kRefreshToken, refreshToken);
            params.put("client_id", kGoogleClientId);
            params.put("client_secret", kGoogleClientSecret);
            params.put("grant_type", "refresh_token");

            // Request a new access token
            JSONObject jdata = HttpHelper.ask(kGoogleTokenURL, params);
            // Check result and parse tokens.
            if (jdata == null) {
                return false;
            }
            try {
                userToken = jdata.getString(kAccessToken);
                long expiresIn = jdata.getInt(kExpiresIn);
                String tokenType = jdata.getString(kTokenType);
                // A null code here removes the stored code, because putString with a null value
                // acts as remove.
                saveOAuthToken(kGooglePrefName, null, tokenType, userToken, refreshToken, expiresIn);
                return true;
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return false;
    }

    /**
     * Fragment from the last getAccessTokenByCode(Fragment) call; onConnected offers sign-in only
     * when it is a SelectPhotoFragment, and signout() reuses it to reconnect.
     */
    private Fragment kVariableFragment;
    /**
     * Rebuilt on each getAccessTokenByCode(Fragment) call; onConnected uses it either for the
     * sign-in intent or for revokeAccess.
     */
    private GoogleApiClient mGoogleApiClient;

    /**
     * Remembers the fragment and its activity, builds a client asking for email, a server auth
     * code and the scopes, and connects; the outcome arrives through onConnected or
     * onConnectionFailed. A null fragment leaves the previously stored activity in place.
     */
    public void getAccessTokenByCode(final Fragment fragmentArg) {
        kVariableFragment = fragmentArg;
        if(kVariableFragment!=null)
            activity = kVariableFragment.getActivity();

        // Configure sign-in to request the user's email, a server auth code,
        // and access to Google Drive and Photos library.
        try {
            String gClientID = kGoogleClientId;
            GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                    .requestEmail()
                    .requestServerAuthCode(gClientID)
                    .requestScopes(new Scope("https://www.googleapis.com/auth/appstate"), SCOPES)
                    .build();

            // build api client
            mGoogleApiClient = new GoogleApiClient.Builder(PurpleRainApp.getLastInstance())
                    .addApi(Auth.GOOGLE_SIGN_IN_API, gso)
                    .addConnectionCallbacks(this)
                    .addOnConnectionFailedListener(this)
                    .build();
        } catch (Exception e) {
            e.printStackTrace();
            AppLogger.info(TAG, "GoogleApiClient API client error." + e.getLocalizedMessage());
        }

        mGoogleApiClient.connect();
    }

    /**
     * On a successful RC_SIGN_IN result the account's server auth code goes to the two-task
     * exchange, which reports to the receiver later; an unsuccessful result, a missing account or
     * any exception calls loginFailed at once when a receiver is given.
     */
    public void handleGoogleSignInResult(int requestCode, Intent data, IGalleryReceiver receiver) {
        if(requestCode == RC_SIGN_IN) {
            try {
                GoogleSignInResult result = Auth.GoogleSignInApi.getSignInResultFromIntent(data);
                if (result!=null && result.isSuccess()) {
                    // Signed in successfully, exchange the server auth code.
                    GoogleSignInAccount acct = result.getSignInAccount();
                    if (acct != null) {
                        getAccessTokenByCode(acct.getServerAuthCode(), receiver);
                        return;
                    }
                }
                // Sign-in failed.
                if (receiver != null) {
                    receiver.loginFailed();
                }
            } catch (Exception e) {
                AppLogger.debug(TAG, e.getLocalizedMessage());
                if (receiver != null) {
                    receiver.loginFailed();
                }
            }
        }
    }

    /**
     * Same path as handleGoogleSignInResult but without a receiver: an empty server auth code
     * skips the exchange, and failures are only logged.
     */
    public void handleGoogleSignAccount(int requestCode, Intent data) {
        if(requestCode == RC_SIGN_IN) {
            try {
                GoogleSignInResult result = Auth.GoogleSignInApi.getSignInResultFromIntent(data);
                if(result!=null && result.isSuccess()){
                    // Signed in successfully, exchange the server auth code.
                    GoogleSignInAccount acct = result.getSignInAccount();
                    if(acct!=null){
                        String code = acct.getServerAuthCode();
                        if(!TextUtils.isEmpty(code))
                            getAccessTokenByCode(code, null);
                    }
                }
            } catch (Exception e) {
                AppLogger.debug(TAG, e.getLocalizedMessage());
            }
        }
    }

    /**
     * Two chained tasks. tokenTask exchanges the server auth code for tokens and saves them.
     * profileTask is started from tokenTask's onPostExecute, so it only runs after the tokens are
     * stored, and fetches the profile. Only profileTask's result reaches the receiver.
     */
    public void getAccessTokenByCode(final String code, final IGalleryReceiver receiver) {
        AsyncTask<Void, Void, String> tokenTask = new AsyncTask<Void, Void, String>() {

            @Override
            protected String doInBackground(Void... params) {
                String access_token = null;
                HashMap<String, String> tokenParams = new HashMap<String, String>();
                tokenParams.put("client_id", kServerAuthCode);
                tokenParams.put("client_secret", kGoogleClientSecret);
                tokenParams.put("redirect_uri", kGoogleRedirectURL);
                tokenParams.put("grant_type", "authorization_code");
                tokenParams.put(kCode, code);

                // A null response skips saving, and the task then returns null.
                JSONObject oauthTokenResponse = HttpHelper.ask(kGoogleTokenURL, tokenParams);
                if (oauthTokenResponse != null) {
                    try {
                        // optString and optInt give an empty string or 0 for missing keys instead
                        // of throwing, so a partial response is still saved.
                        String tokenType = oauthTokenResponse.optString(kTokenType);
                        long expiresIn = oauthTokenResponse.optInt(kExpiresIn);
                        // Also overwrites the shared static userToken, here from the worker
                        // thread.
                        userToken = access_token = oauthTokenResponse.optString(kAccessToken);
                        String refreshToken = oauthTokenResponse.optString(kRefreshToken);

                        // save authentication information
                        saveOAuthToken(kGooglePrefName, code, tokenType, userToken, refreshToken, expiresIn);
                    } catch (Exception e) {
                        e.printStackTrace();
                        return null;
                    }
                } else {
                    AppLogger.error(TAG, "getAccessToken response json = null ");
                }

                // Null only when the response was null or saving threw; onPostExecute then runs on
                // the main thread with this value.
                return access_token;
            }

            @Override
            protected void onPostExecute(final String access_token) {
                super.onPostExecute(access_token);
                //  Get user information
                AsyncTask<Void, Void, Boolean> profileTask = new AsyncTask<Void, Void, Boolean>() {
                    @Override
                    protected Boolean doInBackground(Void... params) {
                        HashMap<String, String> profileParams = new HashMap<String, String>();
                        // userToken is required for this call
                        profileParams.put("alt", "json");
                        profileParams.put("access_token", access_token);
                        // The token travels in the query string of the user info request.
                        JSONObject profileResponse = HttpHelper.get(kGoogleUserInfoURL + "?alt=json&access_token="+ access_token);

                        if (profileResponse != null) {
                            try {
                                // Sets the static userId, which getSignStatus and the Drive
                                // credential rely on once saveUserInfo has stored it.
                                userId = profileResponse.optString(kUserID);
                                String userName = profileResponse.optString(kUserName);
                                saveUserInfo(kGooglePrefName, userId, userName);
                                String icon = profileResponse.optString(kPicture);
                                // The picture URL goes to PreferenceStore under kPicture, not into
                                // google_account_pref.
                                saveUserIcon(icon);
                                return true;
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                        return false;
                    }

                    @Override
                    protected void onPostExecute(Boolean result) {
                        // Runs on the main thread; a null receiver, as passed by
                        // handleGoogleSignAccount, gets no callback.
                        if(receiver!=null) {
                            if(result) {
                                receiver.loginSuccess();
                            } else {
                                receiver.loginFailed();
                            }
                        }
                    }
                };
                profileTask.execute();

            }
        };
        tokenTask.execute();
    }

    public String getLoginURL() {
        return "";
    }

    private static void saveUserIcon(String url) {
        PreferenceStore.instance().putString(kPicture, url);
    }

    /**
     * True only when both an access token and a user id are stored and reading them did not throw;
     * as a side effect it reloads the static userToken and userId.
     */
    public static boolean getSignStatus() {
        HashMap<String, Object> map = getUserOAuthInfo();
        return map != null;
    }

    /**
     * Loads the static token and user id first and returns null if either is missing; otherwise
     * returns all stored fields through createGoogleTokenInfo.
     */
    protected static HashMap getUserOAuthInfo() {
        SharedPreferences pref = PurpleRainApp.getLastInstance().getSharedPreferences(kGooglePrefName, 0);
        try {
            userToken = pref.getString(kAccessToken, null);
            userId = pref.getString(kUserID, null);
            if (userToken == null || userId == null) {
                AppLogger.warning("google_login", "No oauth token retrieved");
                return null;
            }
            return createGoogleTokenInfo(pref);
        }catch (Exception e){
            try {
                SharedPreferences.Editor editor = pref.edit();
                editor.remove(kAccessToken);
                editor.remove(kTokenType);
                editor.remove(kRefreshToken);
                editor.remove(kExpiresIn);
                editor.remove(kTokenDate);
                editor.remove(kCode);

                editor.remove(kUserID);
                editor.remove(kUserName);
                editor.commit();
            }catch(Exception e1){
            }
            userToken=null;
            userId = null;
            return null;
        }
    }

    /**
     * Missing keys default to empty strings, and expires_in to 0, so the map always has all eight
     * entries.
     */
    private static HashMap createGoogleTokenInfo(SharedPreferences pref) {
        HashMap<String,Object> token_map = new HashMap<String,Object>();
        token_map.put(kAccessToken, pref.getString(kAccessToken, ""));
        token_map.put(kTokenType, pref.getString(kTokenType, ""));
        token_map.put(kRefreshToken, pref.getString(kRefreshToken, ""));
        token_map.put(kExpiresIn, pref.getLong(kExpiresIn, 0));
        token_map.put(kTokenDate, pref.getString(kTokenDate, ""));
        token_map.put(kCode, pref.getString(kCode, ""));
        token_map.put(kUserID, pref.getString(kUserID, ""));
        token_map.put(kUserName, pref.getString(kUserName, ""));
        return  token_map;
    }

    /**
     * Writes every token field and stamps token_date with the current time, which isTokenValid
     * measures age from. signout passes nulls, and putString with null removes the key, so the
     * access token disappears and getSignStatus turns false.
     */
    private static void saveOAuthToken(String pref, String authToken, String authTokenType, String accessToken, String refreshToken, long expiresInSecond) {
        SharedPreferences authorizationDataPreferenceStore = PurpleRainApp.getLastInstance().getSharedPreferences(pref, 0);
        SharedPreferences.Editor editor = authorizationDataPreferenceStore.edit();
        editor.putString(kAccessToken, accessToken);
        editor.putString(kTokenType, authTokenType);
        editor.putString(kRefreshToken, refreshToken);
        editor.putLong(kExpiresIn, expiresInSecond);

        // Set the current time as the token_date.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
        java.util.Date today = new Date(System.currentTimeMillis());
        editor.putString(kTokenDate, sdf.format(today));
        editor.putString(kCode, authToken);
        // commit writes synchronously, so a read right after sees the new values.
        editor.commit();
    }

    private static void saveUserInfo(String pref, String userId, String userName) {

        SharedPreferences authorizationDataPreferenceStore = PurpleRainApp.getLastInstance().getSharedPreferences(pref, 0);
        SharedPreferences.Editor editor = authorizationDataPreferenceStore.edit();
        editor.putString(kUserID, userId);
        editor.putString(kUserName, userName);
        editor.commit();

    }

    /**
     * Dropping both fields makes the next getGoogleDriveService call rebuild the credential and
     * client from stored tokens.
     */
    public void clearDriveServiceCredential() {
        if (googleDriveService != null) {
            googleDriveService.mService = null;
            googleDriveService.mCredential = null;
        }
    }
    /**
     * Does nothing when not signed in. Clears the Drive client, cookies, stored tokens, user info
     * and icon, then reconnects with the remembered fragment, if any, so onConnected either offers
     * sign-in again or revokes access.
     */
    public static void signout() {
        if (!GoogleAPIProvider.getSignStatus())
            return;
        GoogleAPIProvider.getInstance().clearDriveServiceCredential();
        DeviceUtils.deleteAllCookies();

        GoogleAPIProvider.saveOAuthToken(kGooglePrefName, null, null, null, null, 0);
        GoogleAPIProvider.saveUserInfo(kGooglePrefName, null, null);
        saveUserIcon(null);

        if(GoogleAPIProvider.getInstance().kVariableFragment!=null)
            GoogleAPIProvider.getInstance().getAccessTokenByCode(GoogleAPIProvider.getInstance().kVariableFragment);
    }
    /**
     * Same clearing as signout(), but always reconnects with the given fragment, which also
     * becomes the remembered fragment.
     */
    public static void signout(Fragment fragment) {
        if (!GoogleAPIProvider.getSignStatus())
            return;
        GoogleAPIProvider.getInstance().clearDriveServiceCredential();
        DeviceUtils.deleteAllCookies();

        GoogleAPIProvider.saveOAuthToken(kGooglePrefName, null, null, null, null, 0);
        saveUserIcon(null);
        GoogleAPIProvider.saveUserInfo(kGooglePrefName, null, null);
        GoogleAPIProvider.getInstance().getAccessTokenByCode(fragment);
    }

    /**
     * Set only from a non-null fragment in getAccessTokenByCode(Fragment); onConnected and
     * onConnectionFailed need it for the sign-in intent, error dialogs and resolutions.
     */
    private FragmentActivity activity;
    @Override
    public void onConnected(Bundle bundle) {
        AppLogger.info(TAG, "API client connected.");
        PurpleRainApp.getLastInstance().postInMainQuery(new Runnable() {
            @Override
            public void run() {
                if (activity != null && kVariableFragment != null
                && kVariableFragment instanceof SelectPhotoFragment) {
                    Intent signInIntent = Auth.GoogleSignInApi.getSignInIntent(mGoogleApiClient);
                    // Starting an activity from a fragment that is not attached throws, so the
                    // intent is dropped in that case.
                    if(kVariableFragment.isAdded()) {
                        kVariableFragment.startActivityForResult(signInIntent, RC_SIGN_IN);
                    }
                } else {
                    Auth.GoogleSignInApi.revokeAccess(mGoogleApiClient).setResultCallback(new ResultCallback<Status>() {
                        @Override
                        public void onResult(Status status) {
                            if (status.isSuccess()) {
                                // Sign out successful
                                AppLogger.error(TAG, "GoogleApiClient sign out sucess");
                            } else {
                                AppLogger.error(TAG, "GoogleApiClient sign out failed");
                                // Sign out unsuccessful
                            }
                        }
                    });
                }
            }
        });

    }


    @Override
    public void onConnectionSuspended(int i) {
        AppLogger.info(TAG, "GoogleApiClient connection suspended");
    }

    /**
     * Both branches need an activity; without one the failure is only logged. A resolution is
     * started under GoogleDriveGalleryProvider.REQUEST_CODE_RESOLUTION, and an unresolvable error
     * shows the Play services error dialog.
     */
    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
        AppLogger.info(TAG, "GoogleApiClient connection failed: " + connectionResult.toString());
        // Could not connect to Google Play Services.  The user needs to select an account,
        // grant permissions or resolve an error in order to sign in. Refer to the javadoc for
        // ConnectionResult to see possible error codes.
        if (!connectionResult.hasResolution()) {
            if (activity != null) {
                try {
                    GoogleApiAvailability.getInstance().getErrorDialog(activity, connectionResult.getErrorCode(), 0).show();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            return;
        }

        // Otherwise, show a dialog by calling startResolutionForResult(),
        // and check the result in onActivityResult().
        try {
            if (activity != null) {
                connectionResult.startResolutionForResult(activity, GoogleDriveGalleryProvider.REQUEST_CODE_RESOLUTION);
            }
        } catch (IntentSender.SendIntentException e) {
            AppLogger.error(TAG, "Exception while starting resolution activity", e);
        }
    }

    /**
     * Returns HashUtils.getStreamHash of the file, or an empty string if opening or hashing
     * throws; the stream is closed either way.
     */
    private String getMD5String(String path) {
        FileInputStream stream = null;
        try {
            stream = new FileInputStream(path);
            return HashUtils.getStreamHash(stream);
        }
        catch (Exception ignored) {

        }
        finally {
            IoUtils.closeSilently(stream);
        }
        return "";
    }
    // Google Drive Service
    private GoogleDriveService googleDriveService;

    /**
     * Holds the Drive client and its credential; both stay null until createDriveServiceIfEmpty
     * finds stored tokens.
     */
    public class GoogleDriveService {

        public Drive mService = null;
        public Credential mCredential = null;

        public void signout() {
            GoogleAPIProvider.signout();
        }

        /**
         * Needs a signed-in state and an mService built by getGoogleDriveService. Downloads into a
         * gdrive- temp file in the cache directory, then renames it to localPath; an empty md5
         * skips the hash check, otherwise the file's hash must equal md5. Returns true only after
         * a successful rename.
         */
        public boolean downloadFile(String fileID, String md5, String localPath) {
            if (!GoogleAPIProvider.getSignStatus())
                return false;
            if(TextUtils.isEmpty(fileID) || fileID.length()<=0)
                return false;
            // Download the image.
            FileOutputStream outputStream = null;
            try {
                // A null suffix gives the temp file a .tmp ending.
                File tempFile = File.createTempFile("gdrive-", null, PurpleRainApp.getLastInstance().getCacheDir());
                outputStream = new FileOutputStream(tempFile);
                // Download to a temp file first, then move it to the local path
                mService.files().get(fileID).executeMediaAndDownloadTo(outputStream);
                if(TextUtils.isEmpty(md5)) {
                    // renameTo returns false instead of throwing; if it fails here the code goes
                    // on to the hash comparison below.
                    if(tempFile.renameTo(new File(localPath))) {
                        return true;
                    }
                }
                String downloadMD5 = getMD5String(tempFile.getAbsolutePath());
                // getMD5String returns an empty string on error, which fails this comparison for
                // any non-empty md5.
                if(downloadMD5.equals(md5)) {
                    if(tempFile.renameTo(new File(localPath))) {
                        return true;
                    }
                }
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                IoUtils.closeSilently(outputStream);
            }

            return false;
        }

    }

    /**
     * Creates the holder once, then on every call tries to fill in a missing credential or client,
     * so a call after sign-in or after clearDriveServiceCredential yields a populated mService;
     * before sign-in both stay null.
     */
    public synchronized GoogleDriveService getGoogleDriveService() {
        if (googleDriveService == null) {
            googleDriveService = new GoogleDriveService();
        }
        createDriveServiceIfEmpty();
        return googleDriveService;
    }
    /**
     * createTokenResponse runs first because it reloads userId, which keys the stored credential.
     * Without stored tokens it returns and leaves both fields null; if creating the credential
     * throws, mService stays null as well.
     */
    private void createDriveServiceIfEmpty() {
        if (googleDriveService.mCredential == null) {
            TokenResponse tokenResponse = createTokenResponse();
            if (tokenResponse == null) {
                return;
            }
            // Build flow and create the credential from the saved token.
            GoogleAuthorizationCodeFlow flow = new GoogleAuthorizationCodeFlow.Builder(AndroidHttp.newCompatibleTransport(),
                    new GsonFactory(), kGoogleClientId, kGoogleClientSecret,
                    Arrays.asList("https://www.googleapis.com/auth/drive.readonly")).build();
            try {
                googleDriveService.mCredential = flow.createAndStoreCredential(tokenResponse, userId);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        if (googleDriveService.mService == null && googleDriveService.mCredential != null) {
            googleDriveService.mService = new Drive.Builder(AndroidHttp.newCompatibleTransport(), new GsonFactory(), googleDriveService.mCredential).build();
        }
    }
    /**
     * Builds a TokenResponse from stored values, taking the access token from the static userToken
     * that getUserOAuthInfo has just set; returns null when not signed in.
     */
    private TokenResponse createTokenResponse() {
        HashMap userOauthInfo = getUserOAuthInfo();
        if (userOauthInfo == null) {
            return null;
        }
        TokenResponse tokenResponse = new TokenResponse();
        tokenResponse.setAccessToken(GoogleAPIProvider.userToken);
        tokenResponse.setTokenType((String) userOauthInfo.get(GoogleAPIProvider.kTokenType));
        // The Long cast holds because createGoogleTokenInfo reads expires_in with getLong.
        tokenResponse.setExpiresInSeconds((Long)userOauthInfo.get(GoogleAPIProvider.kExpiresIn));
        tokenResponse.setRefreshToken((String) userOauthInfo.get(GoogleAPIProvider.kRefreshToken));
        return tokenResponse;
    }

   /**
    * True only for ConnectionResult.SUCCESS; any other availability status gives false.
    */
   public static boolean isGooglePlayServiceAvailable() {
        GoogleApiAvailability googleApiAvailability = GoogleApiAvailability.getInstance();
        int resultCode = googleApiAvailability.isGooglePlayServicesAvailable(PurpleRainApp.getLastInstance().getApplicationContext());
        return resultCode==ConnectionResult.SUCCESS;
    }

    // interface define
   public interface GoogleDriveFetcherCallBack{
        void downloadFileContentCallBack(String _folderPath, Error error);
    }

}
