// Stand-in for Braintree's BraintreeFragment (payments: Google Pay, PayPal, local payments). No payment
// service is reachable here, so every payment the user is asked to approve ends unpaid: the cancel
// listeners hear of it. A test can make the next approval succeed with setNextResult.
package com.braintreepayments.api;

import android.app.Activity;
import android.app.Fragment;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.braintreepayments.api.exceptions.InvalidArgumentException;
import com.braintreepayments.api.interfaces.BraintreeCancelListener;
import com.braintreepayments.api.interfaces.BraintreeListener;
import com.braintreepayments.api.interfaces.PaymentMethodNonceCreatedListener;
import com.braintreepayments.api.models.PaymentMethodNonce;

import java.util.ArrayList;
import java.util.List;

public class BraintreeFragment extends Fragment {
    private static PaymentMethodNonce nextResult;

    private final List<BraintreeListener> listeners = new ArrayList<>();

    public static BraintreeFragment newInstance(Activity activity, String authorization)
            throws InvalidArgumentException {
        if (activity == null || TextUtils.isEmpty(authorization)) {
            throw new InvalidArgumentException("An activity and a client token are required");
        }
        return new BraintreeFragment();
    }

    /**
     * Test hook: the next payment approval answers with this nonce instead of cancelled.
     */
    public static synchronized void setNextResult(PaymentMethodNonce nonce) {
        nextResult = nonce;
    }

    private static synchronized PaymentMethodNonce takeNextResult() {
        PaymentMethodNonce nonce = nextResult;
        nextResult = null;
        return nonce;
    }

    public <T extends BraintreeListener> void addListener(T listener) {
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    /**
     * Ends a payment approval on the main thread: with the test's nonce if one was set, else
     * cancelled.
     */
    void finishApproval(final int requestCode) {
        final PaymentMethodNonce nonce = takeNextResult();
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                for (BraintreeListener listener : new ArrayList<>(listeners)) {
                    if (nonce != null && listener instanceof PaymentMethodNonceCreatedListener) {
                        ((PaymentMethodNonceCreatedListener) listener).onPaymentMethodNonceCreated(nonce);
                    } else if (nonce == null && listener instanceof BraintreeCancelListener) {
                        ((BraintreeCancelListener) listener).onCancel(requestCode);
                    }
                }
            }
        });
    }
}
