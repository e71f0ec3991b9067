// Stand-in for Braintree's LocalPaymentResult: the nonce of a local payment (iDEAL, Bancontact). Only a test makes one (see
// BraintreeFragment.setNextResult); without it the stand-in payments answer cancelled.
package com.braintreepayments.api.models;

public class LocalPaymentResult extends PaymentMethodNonce {
    public LocalPaymentResult(String nonce) {
        super(nonce);
    }
}
