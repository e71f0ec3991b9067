// Stand-in for Google sign-in (com.google.android.gms.auth.api.signin.GoogleSignIn). The sign-in
// intent opens the stand-in sign-in screen (SignInActivity); its result signs the stand-in user in.
// The last signed-in account is kept for this process.
package com.google.android.gms.auth.api.signin;

import android.content.Context;
import android.content.Intent;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.tasks.Task;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

public final class GoogleSignIn {
    private static final String EXTRA_SCOPES = "com.google.android.gms.auth.api.signin.scopes";
    private static final String EXTRA_ID_TOKEN_REQUESTED = "com.google.android.gms.auth.api.signin.id_token";
    private static final String EXTRA_SERVER_AUTH_CODE_REQUESTED =
            "com.google.android.gms.auth.api.signin.server_auth_code";

    private static GoogleSignInAccount lastSignedInAccount;

    private GoogleSignIn() {
    }

    public static GoogleSignInClient getClient(Context context, GoogleSignInOptions options) {
        return new GoogleSignInClient(context, options);
    }

    public static synchronized GoogleSignInAccount getLastSignedInAccount(Context context) {
        return lastSignedInAccount;
    }

    public static boolean hasPermissions(GoogleSignInAccount account, Scope... scopes) {
        return account != null && account.getGrantedScopes().containsAll(Arrays.asList(scopes));
    }

    public static Task<GoogleSignInAccount> getSignedInAccountFromIntent(Intent data) {
        GoogleSignInResult result = resultFromIntent(data);
        if (!result.isSuccess()) {
            return Task.forException(new ApiException(result.getStatus()));
        }
        return Task.forResult(result.getSignInAccount());
    }

    static Intent newSignInIntent(Context context, GoogleSignInOptions options) {
        ArrayList<String> scopes = new ArrayList<>();
        for (Scope scope : options.scopes) {
            scopes.add(scope.toString());
        }
        return new Intent(context, SignInActivity.class)
                .putStringArrayListExtra(EXTRA_SCOPES, scopes)
                .putExtra(EXTRA_ID_TOKEN_REQUESTED, options.idTokenRequested)
                .putExtra(EXTRA_SERVER_AUTH_CODE_REQUESTED, options.serverAuthCodeRequested);
    }

    /**
     * A missing result (the screen was left without an answer) counts as cancelled.
     */
    static synchronized GoogleSignInResult resultFromIntent(Intent data) {
        if (data == null || !data.hasExtra(EXTRA_SCOPES)) {
            return new GoogleSignInResult(null, new Status(Status.SIGN_IN_CANCELLED));
        }
        Set<Scope> scopes = new HashSet<>();
        List<String> scopeUris = data.getStringArrayListExtra(EXTRA_SCOPES);
        for (String scopeUri : scopeUris) {
            scopes.add(new Scope(scopeUri));
        }
        String idToken = data.getBooleanExtra(EXTRA_ID_TOKEN_REQUESTED, false) ? UUID.randomUUID().toString() : null;
        String serverAuthCode = data.getBooleanExtra(EXTRA_SERVER_AUTH_CODE_REQUESTED, false)
                ? UUID.randomUUID().toString() : null;
        lastSignedInAccount = new GoogleSignInAccount(idToken, serverAuthCode, scopes);
        return new GoogleSignInResult(lastSignedInAccount, new Status(Status.SUCCESS));
    }

    static synchronized void signOut() {
        lastSignedInAccount = null;
    }
}
