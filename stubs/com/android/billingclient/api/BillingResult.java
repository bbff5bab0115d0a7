/*
 * Stand-in for the Play Billing library's BillingResult, which is not served here.
 */
package com.android.billingclient.api;

public class BillingResult {
    private final int responseCode;

    BillingResult(int responseCode) {
        this.responseCode = responseCode;
    }

    public int getResponseCode() {
        return responseCode;
    }

    @Override
    public String toString() {
        return "Response code: " + responseCode;
    }
}
