// Stand-in for Google sign-in (com.google.android.gms.auth.api.signin.GoogleSignIn). The sign-in
// intent opens the stand-in sign-in screen (SignInActivity); a result with data signs the stand-in user
// in with what the last sign-in intent asked for (scopes, a made-up id token and server auth code when
// asked for); a result without data is a cancelled sign-in. The last signed-in account is kept for
// this process.
package com.google.android.gms.auth.api.signin;

import android.content.Context;
import android.content.Intent;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.tasks.Task;

import java.util.Arrays;
import java.util.HashSet;
import java.util.UUID;

public final class GoogleSignIn {
    private static GoogleSignInAccount pendingAccount;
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

    static synchronized Intent newSignInIntent(Context context, GoogleSignInOptions options) {
        String idToken = options.idTokenRequested ? UUID.randomUUID().toString() : null;
        String serverAuthCode = options.serverAuthCodeRequested ? UUID.randomUUID().toString() : null;
        pendingAccount = new GoogleSignInAccount(idToken, serverAuthCode, new HashSet<>(options.scopes));
        return new Intent(context, SignInActivity.class);
    }

    static synchronized GoogleSignInResult resultFromIntent(Intent data) {
        if (data == null || pendingAccount == null) {
            return new GoogleSignInResult(null, new Status(Status.SIGN_IN_CANCELLED));
        }
        lastSignedInAccount = pendingAccount;
        return new GoogleSignInResult(lastSignedInAccount, new Status(Status.SUCCESS));
    }

    static synchronized void signOut() {
        lastSignedInAccount = null;
    }
}
