// Stand-in for the Google sign-in screen: there is no Google account to sign in to here, so it answers
// at once that the stand-in user signed in, granting what the sign-in asked for.
package com.google.android.gms.auth.api.signin;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class SignInActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setResult(RESULT_OK, new Intent());
        finish();
    }
}
