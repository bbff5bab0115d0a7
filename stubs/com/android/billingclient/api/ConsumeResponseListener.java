/*
 * Stand-in for the Play Billing library's ConsumeResponseListener, which is not served here.
 */
package com.android.billingclient.api;

public interface ConsumeResponseListener {
    void onConsumeResponse(BillingResult billingResult, String purchaseToken);
}
