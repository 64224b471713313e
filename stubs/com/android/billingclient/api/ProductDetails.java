package com.android.billingclient.api;

/**
 * Stand-in for Google Play Billing, which no registry here serves: a product on sale.
 */
public class ProductDetails {

    public static class OneTimePurchaseOfferDetails {
    }

    private final String productId;
    private final OneTimePurchaseOfferDetails oneTimePurchaseOfferDetails;

    ProductDetails(String productId, String productType) {
        this.productId = productId;
        this.oneTimePurchaseOfferDetails = BillingClient.ProductType.INAPP.equals(productType) ? new OneTimePurchaseOfferDetails() : null;
    }

    public String getProductId() {
        return productId;
    }

    public OneTimePurchaseOfferDetails getOneTimePurchaseOfferDetails() {
        return oneTimePurchaseOfferDetails;
    }
}
