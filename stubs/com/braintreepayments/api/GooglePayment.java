// Stand-in for Braintree's Google Pay support. Google Pay is offered, but a payment request is not
// paid unless a test set a result (BraintreeFragment.setNextResult).
package com.braintreepayments.api;

import android.os.Handler;
import android.os.Looper;

import com.braintreepayments.api.interfaces.BraintreeResponseListener;
import com.braintreepayments.api.models.GooglePaymentRequest;

public class GooglePayment {
    static final int REQUEST_CODE = 13593;

    private GooglePayment() {
    }

    public static void isReadyToPay(BraintreeFragment fragment, final BraintreeResponseListener<Boolean> listener) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                listener.onResponse(true);
            }
        });
    }

    public static void requestPayment(BraintreeFragment fragment, GooglePaymentRequest request) {
        fragment.finishApproval(REQUEST_CODE);
    }
}
