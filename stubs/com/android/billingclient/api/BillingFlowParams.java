/*
 * Stand-in for the Play Billing library's BillingFlowParams, which is not served here. The store
 * stand-in does not replace an old subscription, so the old SKU is not kept.
 */
package com.android.billingclient.api;

public class BillingFlowParams {
    final SkuDetails skuDetails;

    private BillingFlowParams(SkuDetails skuDetails) {
        this.skuDetails = skuDetails;
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    public static class Builder {
        private SkuDetails skuDetails;

        public Builder setSkuDetails(SkuDetails skuDetails) {
            this.skuDetails = skuDetails;
            return this;
        }

        public Builder setOldSku(String oldSku, String purchaseToken) {
            return this;
        }

        public BillingFlowParams build() {
            return new BillingFlowParams(skuDetails);
        }
    }
}
