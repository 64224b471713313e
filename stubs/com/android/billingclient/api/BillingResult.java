package com.android.billingclient.api;

/**
 * Stand-in for Google Play Billing, which no registry here serves: the answer to a request.
 */
public class BillingResult {

    private int responseCode;

    public static Builder newBuilder() {
        return new Builder();
    }

    public static class Builder {
        private final BillingResult result = new BillingResult();

        public Builder setResponseCode(int responseCode) {
            result.responseCode = responseCode;
            return this;
        }

        public BillingResult build() {
            return result;
        }
    }

    public int getResponseCode() {
        return responseCode;
    }
}
