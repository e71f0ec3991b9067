// Stand-in for Google sign-in's account: the stand-in user, with made-up id token and server auth
// code when the sign-in asked for them, and the scopes it asked for.
package com.google.android.gms.auth.api.signin;

import android.net.Uri;

import com.google.android.gms.common.api.Scope;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

public final class GoogleSignInAccount {
    private final String idToken;
    private final String serverAuthCode;
    private final Set<Scope> grantedScopes;

    GoogleSignInAccount(String idToken, String serverAuthCode, Set<Scope> grantedScopes) {
        this.idToken = idToken;
        this.serverAuthCode = serverAuthCode;
        this.grantedScopes = Collections.unmodifiableSet(new HashSet<>(grantedScopes));
    }

    public String getId() {
        return "110000000000000000001";
    }

    public String getDisplayName() {
        return "Stand-in User";
    }

    public String getGivenName() {
        return "Stand-in";
    }

    public String getFamilyName() {
        return "User";
    }

    public String getEmail() {
        return "stand-in.user@example.com";
    }

    public Uri getPhotoUrl() {
        return null;
    }

    public String getIdToken() {
        return idToken;
    }

    public String getServerAuthCode() {
        return serverAuthCode;
    }

    Set<Scope> getGrantedScopes() {
        return grantedScopes;
    }
}
