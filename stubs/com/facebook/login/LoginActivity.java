// Stand-in for the Facebook sign-in screen: there is no Facebook account to sign in to here, so it
// answers at once that the stand-in user signed in and granted what was asked for.
package com.facebook.login;

import android.app.Activity;
import android.os.Bundle;

public class LoginActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setResult(RESULT_OK);
        finish();
    }
}
