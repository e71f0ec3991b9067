// Stand-in for Login with Amazon's API listener (the name is the one the app's code uses).
package com.amazon.identity.auth.device.e;

import android.os.Bundle;

import com.amazon.identity.auth.device.AuthError;

public interface a_2 {
    void onSuccess(Bundle response);

    void onError(AuthError error);
}
