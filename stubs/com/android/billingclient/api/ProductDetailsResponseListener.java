package com.android.billingclient.api;

import java.util.List;

/**
 * Stand-in for Google Play Billing, which no registry here serves: a callback of the client.
 */
public interface ProductDetailsResponseListener {
    void onProductDetailsResponse(BillingResult billingResult, List<ProductDetails> productDetailsList);
}
