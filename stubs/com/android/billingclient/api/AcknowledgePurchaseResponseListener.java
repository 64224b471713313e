package com.android.billingclient.api;

/**
 * Stand-in for Google Play Billing, which no registry here serves: a callback of the client.
 */
public interface AcknowledgePurchaseResponseListener {
    void onAcknowledgePurchaseResponse(BillingResult billingResult);
}
