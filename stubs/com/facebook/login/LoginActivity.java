// Stand-in for the Facebook sign-in screen: there is no Facebook account to sign in to here, so it
// answers at once that the stand-in user signed in and granted the permissions asked for.
package com.facebook.login;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.Collection;

public class LoginActivity extends Activity {
    static final String EXTRA_PERMISSIONS = "com.facebook.login.permissions";

    static Intent newIntent(Context context, Collection<String> permissions) {
        return new Intent(context, LoginActivity.class)
                .putStringArrayListExtra(EXTRA_PERMISSIONS, new ArrayList<>(permissions));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setResult(RESULT_OK, new Intent().putStringArrayListExtra(EXTRA_PERMISSIONS,
                getIntent().getStringArrayListExtra(EXTRA_PERMISSIONS)));
        finish();
    }
}
