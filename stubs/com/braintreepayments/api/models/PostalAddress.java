// Stand-in for Braintree's postal address of a payment request.
package com.braintreepayments.api.models;

public class PostalAddress {
    private String countryCodeAlpha2;

    public PostalAddress countryCodeAlpha2(String countryCodeAlpha2) {
        this.countryCodeAlpha2 = countryCodeAlpha2;
        return this;
    }
}
