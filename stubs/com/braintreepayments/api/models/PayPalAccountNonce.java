// Stand-in for Braintree's PayPalAccountNonce: the nonce of a PayPal account. Only a test makes one (see
// BraintreeFragment.setNextResult); without it the stand-in payments answer cancelled.
package com.braintreepayments.api.models;

public class PayPalAccountNonce extends PaymentMethodNonce {
    public PayPalAccountNonce(String nonce) {
        super(nonce);
    }
}
