// Stand-in for the Facebook SDK's LoginManager (sign-in). Logging in starts the stand-in sign-in
// screen (LoginActivity) for a result, as the SDK starts its own; the host forwards the result to its
// CallbackManager, which makes the current AccessToken (made-up token, every permission of the last
// login asked for granted) and reports success. A cancelled screen reports onCancel.
package com.facebook.login;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.app.Fragment;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.internal.CallbackManagerImpl;

import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

public class LoginManager {
    private static final long TOKEN_LIFETIME_MILLIS = 60L * 24 * 60 * 60 * 1000;
    private static LoginManager instance;
    private Set<String> requestedPermissions = Collections.emptySet();

    public static synchronized LoginManager getInstance() {
        if (instance == null) {
            instance = new LoginManager();
        }
        return instance;
    }

    public void registerCallback(CallbackManager callbackManager, final FacebookCallback<LoginResult> callback) {
        ((CallbackManagerImpl) callbackManager).registerCallback(
                CallbackManagerImpl.RequestCodeOffset.Login.toRequestCode(), new CallbackManagerImpl.Callback() {
                    @Override
                    public boolean onActivityResult(int resultCode, Intent data) {
                        if (resultCode != Activity.RESULT_OK) {
                            callback.onCancel();
                            return true;
                        }
                        Set<String> granted = requestedPermissions;
                        AccessToken token = new AccessToken(UUID.randomUUID().toString(), granted,
                                Collections.<String>emptySet(), System.currentTimeMillis() + TOKEN_LIFETIME_MILLIS);
                        AccessToken.setCurrentAccessToken(token);
                        callback.onSuccess(new LoginResult(token, granted, Collections.<String>emptySet()));
                        return true;
                    }
                });
    }

    public void logInWithReadPermissions(Activity activity, Collection<String> permissions) {
        requestedPermissions = new HashSet<>(permissions);
        activity.startActivityForResult(new Intent(activity, LoginActivity.class),
                CallbackManagerImpl.RequestCodeOffset.Login.toRequestCode());
    }

    public void logInWithReadPermissions(Fragment fragment, Collection<String> permissions) {
        requestedPermissions = new HashSet<>(permissions);
        fragment.startActivityForResult(new Intent(fragment.getActivity(), LoginActivity.class),
                CallbackManagerImpl.RequestCodeOffset.Login.toRequestCode());
    }

    public void logOut() {
        AccessToken.setCurrentAccessToken(null);
    }
}
