// Stand-in for Google sign-in's API of the GoogleApiClient era (Auth.GoogleSignInApi).
package com.google.android.gms.auth.api.signin;

import android.content.Intent;

import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

public final class GoogleSignInApi {
    public Intent getSignInIntent(GoogleApiClient client) {
        return GoogleSignIn.newSignInIntent(client.getContext(), client.getApiOptions(Auth.GOOGLE_SIGN_IN_API));
    }

    public GoogleSignInResult getSignInResultFromIntent(Intent data) {
        return GoogleSignIn.resultFromIntent(data);
    }

    /**
     * Only clears the locally kept account and always succeeds; Google's call also revokes the
     * app's grant on the server.
     */
    public PendingResult<Status> revokeAccess(GoogleApiClient client) {
        GoogleSignIn.signOut();
        return new PendingResult<>(new Status(Status.SUCCESS));
    }
}
