/*
 * Stand-in for the Play Billing library's Purchase, which is not served here: a purchase read from
 * its JSON, with the signature the store gave it.
 */
package com.android.billingclient.api;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.List;

public class Purchase {
    /**
     * Only PURCHASED is defined here; the library also has UNSPECIFIED_STATE and PENDING.
     */
    public @interface PurchaseState {
        int PURCHASED = 1;
    }

    private final String originalJson;
    private final String signature;
    private final JSONObject json;

    public Purchase(String jsonPurchaseInfo, String signature) throws JSONException {
        this.originalJson = jsonPurchaseInfo;
        this.signature = signature;
        this.json = new JSONObject(jsonPurchaseInfo);
    }

    public String getSku() {
        return json.optString("productId");
    }

    public String getPurchaseToken() {
        return json.optString("purchaseToken");
    }

    public String getDeveloperPayload() {
        return json.optString("developerPayload", null);
    }

    public int getPurchaseState() {
        // Returns the raw JSON value, 0 when absent; the library maps it to PURCHASED or PENDING.
        return json.optInt("purchaseState");
    }

    public boolean isAcknowledged() {
        return json.optBoolean("acknowledged");
    }

    public String getOriginalJson() {
        return originalJson;
    }

    public String getSignature() {
        return signature;
    }

    @Override
    public String toString() {
        return "Purchase: " + originalJson;
    }

    public static class PurchasesResult {
        private final BillingResult billingResult;
        private final List<Purchase> purchasesList;

        public PurchasesResult(BillingResult billingResult, List<Purchase> purchasesList) {
            this.billingResult = billingResult;
            this.purchasesList = purchasesList;
        }

        public int getResponseCode() {
            return billingResult.getResponseCode();
        }

        public BillingResult getBillingResult() {
            return billingResult;
        }

        public List<Purchase> getPurchasesList() {
            return purchasesList;
        }
    }
}
