// Stand-in for Login with Amazon's authorization listener (the name is the one the app's code uses):
// an API listener that also hears of a cancelled authorization.
package com.amazon.identity.auth.device.authorization.a;

import android.os.Bundle;

public interface b_2 extends com.amazon.identity.auth.device.e.a_2 {
    void onCancel(Bundle cause);
}
