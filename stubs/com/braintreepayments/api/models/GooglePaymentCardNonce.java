// Stand-in for Braintree's GooglePaymentCardNonce: the nonce of a Google Pay card. Only a test makes one (see
// BraintreeFragment.setNextResult); without it the stand-in payments answer cancelled.
package com.braintreepayments.api.models;

public class GooglePaymentCardNonce extends PaymentMethodNonce {
    public GooglePaymentCardNonce(String nonce) {
        super(nonce);
    }
}
