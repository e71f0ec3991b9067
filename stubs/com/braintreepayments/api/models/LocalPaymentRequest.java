// Stand-in for Braintree's local payment request (iDEAL, Bancontact): what to pay, and the payment id
// that starting the payment gives it.
package com.braintreepayments.api.models;

/**
 * Collects a local payment's settings through chained setters that each return the same request,
 * plus the payment id that LocalPayment.startPayment sets.
 */
public class LocalPaymentRequest {
    private String paymentType;
    private String currencyCode;
    private String amount;
    private boolean shippingAddressRequired;
    private PostalAddress address;
    private String paymentId;

    public LocalPaymentRequest paymentType(String paymentType) {
        this.paymentType = paymentType;
        return this;
    }

    public LocalPaymentRequest currencyCode(String currencyCode) {
        this.currencyCode = currencyCode;
        return this;
    }

    public LocalPaymentRequest amount(String amount) {
        this.amount = amount;
        return this;
    }

    public LocalPaymentRequest shippingAddressRequired(boolean shippingAddressRequired) {
        this.shippingAddressRequired = shippingAddressRequired;
        return this;
    }

    public LocalPaymentRequest address(PostalAddress address) {
        this.address = address;
        return this;
    }

    public String getPaymentId() {
        return paymentId;
    }

    public void setPaymentId(String paymentId) {
        this.paymentId = paymentId;
    }

    @Override
    public String toString() {
        return "LocalPaymentRequest{" + paymentType + " " + amount + " " + currencyCode + "}";
    }
}
