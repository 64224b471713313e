package com.android.billingclient.api;

/**
 * Stand-in for Google Play Billing, which no registry here serves: a callback of the client.
 */
public interface BillingClientStateListener {
    void onBillingSetupFinished(BillingResult billingResult);
    void onBillingServiceDisconnected();
}
