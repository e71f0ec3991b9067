// Stand-in for Google sign-in's options: what a sign-in asks for (id token, e-mail, scopes, server
// auth code).
package com.google.android.gms.auth.api.signin;

import com.google.android.gms.common.api.Scope;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public final class GoogleSignInOptions {
    public static final GoogleSignInOptions DEFAULT_SIGN_IN =
            new GoogleSignInOptions(Collections.<Scope>emptyList(), false, false, false);

    final List<Scope> scopes;
    final boolean idTokenRequested;
    final boolean emailRequested;
    final boolean serverAuthCodeRequested;

    private GoogleSignInOptions(List<Scope> scopes, boolean idTokenRequested, boolean emailRequested,
                                boolean serverAuthCodeRequested) {
        this.scopes = Collections.unmodifiableList(new ArrayList<>(scopes));
        this.idTokenRequested = idTokenRequested;
        this.emailRequested = emailRequested;
        this.serverAuthCodeRequested = serverAuthCodeRequested;
    }

    public static final class Builder {
        private final List<Scope> scopes;
        private boolean idTokenRequested;
        private boolean emailRequested;
        private boolean serverAuthCodeRequested;

        public Builder(GoogleSignInOptions options) {
            scopes = new ArrayList<>(options.scopes);
            idTokenRequested = options.idTokenRequested;
            emailRequested = options.emailRequested;
            serverAuthCodeRequested = options.serverAuthCodeRequested;
        }

        /**
         * The server client id is ignored here, whereas Google's builder issues the id token for
         * that id.
         */
        public Builder requestIdToken(String serverClientId) {
            idTokenRequested = true;
            return this;
        }

        /**
         * Only sets a flag here; Google's builder also adds the email scope, so these granted
         * scopes never include it.
         */
        public Builder requestEmail() {
            emailRequested = true;
            return this;
        }

        public Builder requestServerAuthCode(String serverClientId) {
            serverAuthCodeRequested = true;
            return this;
        }

        public Builder requestScopes(Scope scope, Scope... scopes) {
            this.scopes.add(scope);
            this.scopes.addAll(Arrays.asList(scopes));
            return this;
        }

        public GoogleSignInOptions build() {
            return new GoogleSignInOptions(scopes, idTokenRequested, emailRequested, serverAuthCodeRequested);
        }
    }
}
