package com.zalrolix.wrenda.helper;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;
import android.webkit.CookieManager;

import com.alnoro.freeprints.utilities.networking.FreePrintsApi;
import com.zalrolix.wrenda.tools.AppLogger;

import org.json.JSONObject;

/**
 * The card issuer's 3-D Secure check runs in the payment web view: it needs cookies, and a check
 * that the user leaves is cancelled on the server so that the pending payment attempt is dropped.
 */
public class ThreeDSecureHelper {
    private static final String TAG = "ThreeDSecureHelper";

    private static ThreeDSecureHelper instance;

    public static synchronized ThreeDSecureHelper getInstance() {
        if (instance == null) {
            instance = new ThreeDSecureHelper();
        }
        return instance;
    }

    /**
     * Lets the web views keep the cookies of the issuer's pages.
     */
    public void init(Context context) {
        CookieManager cookieManager = CookieManager.getInstance();
        cookieManager.setAcceptCookie(true);
    }

    /**
     * Cancels the payment attempt of a 3-D Secure check that was left unfinished.
     */
    public void cancelPayment(Activity activity, String payAttempt) {
        if (TextUtils.isEmpty(payAttempt)) {
            return;
        }
        FreePrintsApi.getsInstance().cancelCCAvenuePayment(payAttempt, new FreePrintsApi.ApiCallback() {
            @Override
            public void onSuccess(JSONObject json) {
                AppLogger.d(TAG, "payment attempt cancelled");
            }

            @Override
            public void onFailed(JSONObject json) {
                AppLogger.e(TAG, "cancelling the payment attempt failed: " + json);
            }
        });
    }
}
