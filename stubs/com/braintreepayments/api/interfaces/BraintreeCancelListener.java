// Stand-in for Braintree's cancel listener: the user left a payment screen without paying.
package com.braintreepayments.api.interfaces;

public interface BraintreeCancelListener extends BraintreeListener {
    void onCancel(int requestCode);
}
