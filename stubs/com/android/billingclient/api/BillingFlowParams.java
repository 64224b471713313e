package com.android.billingclient.api;

import java.util.List;

/**
 * Stand-in for Google Play Billing, which no registry here serves: what a purchase flow offers.
 */
public class BillingFlowParams {

    private List<ProductDetailsParams> productDetailsParamsList;

    public static Builder newBuilder() {
        return new Builder();
    }

    public List<ProductDetailsParams> getProductDetailsParamsList() {
        return productDetailsParamsList;
    }

    public static class Builder {
        private final BillingFlowParams params = new BillingFlowParams();

        public Builder setProductDetailsParamsList(List<ProductDetailsParams> list) {
            params.productDetailsParamsList = list;
            return this;
        }

        /**
         * Returns the held object with no check, unlike Play Billing, which throws
         * IllegalArgumentException when no product details were given.
         */
        public BillingFlowParams build() {
            return params;
        }
    }

    public static class ProductDetailsParams {
        private ProductDetails productDetails;

        public static Builder newBuilder() {
            return new Builder();
        }

        public ProductDetails getProductDetails() {
            return productDetails;
        }

        public static class Builder {
            private final ProductDetailsParams params = new ProductDetailsParams();

            public Builder setProductDetails(ProductDetails productDetails) {
                params.productDetails = productDetails;
                return this;
            }

            /**
             * Play Billing requires a ProductDetails here; this stub builds without one.
             */
            public ProductDetailsParams build() {
                return params;
            }
        }
    }
}
