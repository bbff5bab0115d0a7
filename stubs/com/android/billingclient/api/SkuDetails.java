/*
 * Stand-in for the Play Billing library's SkuDetails, which is not served here: a product of the
 * store read from its JSON.
 */
package com.android.billingclient.api;

import org.json.JSONException;
import org.json.JSONObject;

public class SkuDetails {
    private final JSONObject json;

    public SkuDetails(String jsonSkuDetails) throws JSONException {
        this.json = new JSONObject(jsonSkuDetails);
    }

    public String getSku() {
        return json.optString("productId");
    }

    public String getType() {
        return json.optString("type");
    }

    public String getPrice() {
        return json.optString("price");
    }
}
