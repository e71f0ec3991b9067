// Stand-in for Login with Amazon's authorization manager. There is no Amazon account service here:
// authorizing always succeeds for the stand-in user, who then has a profile and a made-up access token
// until the authorization is cleared. The authorization is kept in the app's preferences, as the real
// one outlives the process. Answers come on a background thread, where the app's listeners go on to
// make their network calls.
package com.amazon.identity.auth.device.authorization.api;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;

import com.amazon.identity.auth.device.shared.APIListener;

import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

public class AmazonAuthorizationManager {
    private static final String PREFERENCES_NAME = "login_with_amazon";
    private static final String KEY_TOKEN = "token";
    private static final ExecutorService answers = Executors.newSingleThreadExecutor(new ThreadFactory() {
        @Override
        public Thread newThread(Runnable work) {
            Thread thread = new Thread(work, "LoginWithAmazon");
            thread.setDaemon(true);
            return thread;
        }
    });

    private final SharedPreferences preferences;

    public AmazonAuthorizationManager(Context context, Bundle options) {
        preferences = context.getApplicationContext().getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
    }

    public void authorize(String[] scopes, Bundle options, final AuthorizationListener listener) {
        preferences.edit().putString(KEY_TOKEN, UUID.randomUUID().toString()).apply();
        answer(listener, new Bundle());
    }

    public void getProfile(APIListener listener) {
        Bundle response = new Bundle();
        if (preferences.contains(KEY_TOKEN)) {
            Bundle profile = new Bundle();
            profile.putString(AuthzConstants.PROFILE_KEY.NAME.val, "Stand-in User");
            profile.putString(AuthzConstants.PROFILE_KEY.EMAIL.val, "stand-in.user@example.com");
            response.putBundle(AuthzConstants.BUNDLE_KEY.PROFILE.val, profile);
        }
        answer(listener, response);
    }

    /**
     * Answers the access token, or no token when the user has not authorized the app.
     */
    public void getToken(String[] scopes, APIListener listener) {
        Bundle response = new Bundle();
        response.putString(AuthzConstants.BUNDLE_KEY.TOKEN.val, preferences.getString(KEY_TOKEN, null));
        answer(listener, response);
    }

    public void clearAuthorizationState(APIListener listener) {
        preferences.edit().remove(KEY_TOKEN).apply();
        answer(listener, new Bundle());
    }

    private void answer(final APIListener listener, final Bundle response) {
        answers.execute(new Runnable() {
            @Override
            public void run() {
                listener.onSuccess(response);
            }
        });
    }
}
