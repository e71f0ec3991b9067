// Stand-in for Google Pay's transaction info (com.google.android.gms.wallet.TransactionInfo): the price
// of a Google Pay request.
package com.google.android.gms.wallet;

public final class TransactionInfo {
    private String totalPrice;
    private int totalPriceStatus;
    private String currencyCode;

    private TransactionInfo() {
    }

    public static Builder newBuilder() {
        return new TransactionInfo().new Builder();
    }

    public final class Builder {
        private Builder() {
        }

        public Builder setTotalPrice(String price) {
            totalPrice = price;
            return this;
        }

        public Builder setTotalPriceStatus(int status) {
            totalPriceStatus = status;
            return this;
        }

        public Builder setCurrencyCode(String code) {
            currencyCode = code;
            return this;
        }

        /**
         * Google Pay's build rejects a missing currency code or price status; this stub returns
         * the object unchecked.
         */
        public TransactionInfo build() {
            return TransactionInfo.this;
        }
    }
}
