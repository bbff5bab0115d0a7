/*
 * Stand-in for the Play Billing library's SkuDetailsResponseListener, which is not served here.
 */
package com.android.billingclient.api;

import java.util.List;

public interface SkuDetailsResponseListener {
    void onSkuDetailsResponse(BillingResult billingResult, List<SkuDetails> skuDetailsList);
}
