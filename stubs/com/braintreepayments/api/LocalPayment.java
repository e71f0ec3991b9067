// Stand-in for Braintree's local payments (iDEAL, Bancontact). Starting a payment gives the request a
// payment id; approving it is not paid unless a test set a result (BraintreeFragment.setNextResult).
package com.braintreepayments.api;

import android.os.Handler;
import android.os.Looper;

import com.braintreepayments.api.interfaces.BraintreeResponseListener;
import com.braintreepayments.api.models.LocalPaymentRequest;

import java.util.UUID;

public class LocalPayment {
    static final int REQUEST_CODE = 13596;

    private LocalPayment() {
    }

    public static void startPayment(BraintreeFragment fragment, final LocalPaymentRequest request,
                                    final BraintreeResponseListener<LocalPaymentRequest> listener) {
        request.setPaymentId("PAY-" + UUID.randomUUID());
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                listener.onResponse(request);
            }
        });
    }

    public static void approvePayment(BraintreeFragment fragment, LocalPaymentRequest request) {
        fragment.finishApproval(REQUEST_CODE);
    }
}
