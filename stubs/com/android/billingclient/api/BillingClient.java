/*
 * Stand-in for the Play Billing library's BillingClient, which is not served here. It is a store
 * that answers unpaid: it calls back on the main looper, holds a catalog that only its own
 * addProduct call fills, as a Play Console would, and owns nothing until a test's own payNextFlow
 * call makes the next billing flow paid. Nothing is sent anywhere.
 */
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class BillingClient {
    public @interface BillingResponseCode {
        int OK = 0;
        int USER_CANCELED = 1;
        int SERVICE_UNAVAILABLE = 2;
        int ERROR = 6;
    }

    public @interface SkuType {
        String INAPP = "inapp";
        String SUBS = "subs";
    }

    public @interface FeatureType {
        String SUBSCRIPTIONS = "subscriptions";
    }

    private static final Map<String, SkuDetails> catalog = new HashMap<>();
    private static final List<Purchase> owned = new ArrayList<>();
    private static boolean payNextFlow;
    private static boolean failNextSkuQuery;

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final PurchasesUpdatedListener listener;
    private boolean ready;

    private BillingClient(PurchasesUpdatedListener listener) {
        this.listener = listener;
    }

    /** Stand-in only: a product of the store's catalog, as a Play Console holds it. */
    public static void addProduct(String skuType, String sku, String price) throws JSONException {
        JSONObject json = new JSONObject().put("productId", sku).put("type", skuType).put("price", price);
        catalog.put(sku, new SkuDetails(json.toString()));
    }

    /** Stand-in only, for a test's own call: the next billing flow ends paid. */
    public static void payNextFlow() {
        payNextFlow = true;
    }

    /** Stand-in only, for a test's own call: the next SKU details query answers ERROR. */
    public static void failNextSkuQuery() {
        failNextSkuQuery = true;
    }

    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    public void startConnection(BillingClientStateListener stateListener) {
        ready = true;
        mainHandler.post(() -> stateListener.onBillingSetupFinished(new BillingResult(BillingResponseCode.OK)));
    }

    public void endConnection() {
        ready = false;
    }

    public boolean isReady() {
        return ready;
    }

    public BillingResult isFeatureSupported(String feature) {
        return new BillingResult(BillingResponseCode.OK);
    }

    public Purchase.PurchasesResult queryPurchases(String skuType) {
        List<Purchase> purchases = new ArrayList<>();
        for (Purchase purchase : owned) {
            if (catalog.get(purchase.getSku()).getType().equals(skuType)) {
                purchases.add(purchase);
            }
        }
        return new Purchase.PurchasesResult(new BillingResult(BillingResponseCode.OK), purchases);
    }

    public void querySkuDetailsAsync(SkuDetailsParams params, SkuDetailsResponseListener responseListener) {
        int code = failNextSkuQuery ? BillingResponseCode.ERROR : BillingResponseCode.OK;
        failNextSkuQuery = false;
        List<SkuDetails> found = new ArrayList<>();
        for (String sku : params.skus) {
            SkuDetails details = catalog.get(sku);
            if (details != null && details.getType().equals(params.type)) {
                found.add(details);
            }
        }
        mainHandler.post(() -> responseListener.onSkuDetailsResponse(new BillingResult(code),
                code == BillingResponseCode.OK ? found : null));
    }

    /**
     * A known SKU ends USER_CANCELED with a purchase naming it, or OK with a new unsigned purchase
     * when payNextFlow was called. An unknown SKU answers ERROR and calls nothing.
     */
    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        if (params.skuDetails == null || !catalog.containsKey(params.skuDetails.getSku())) {
            return new BillingResult(BillingResponseCode.ERROR);
        }
        boolean paid = payNextFlow;
        payNextFlow = false;
        try {
            JSONObject json = new JSONObject().put("productId", params.skuDetails.getSku());
            if (paid) {
                json.put("purchaseToken", UUID.randomUUID().toString())
                        .put("purchaseState", Purchase.PurchaseState.PURCHASED);
            }
            Purchase purchase = new Purchase(json.toString(), "");
            if (paid) {
                owned.add(purchase);
            }
            BillingResult result = new BillingResult(paid ? BillingResponseCode.OK : BillingResponseCode.USER_CANCELED);
            mainHandler.post(() -> listener.onPurchasesUpdated(result, Collections.singletonList(purchase)));
            return new BillingResult(BillingResponseCode.OK);
        } catch (JSONException e) {
            return new BillingResult(BillingResponseCode.ERROR);
        }
    }

    public void consumeAsync(ConsumeParams params, ConsumeResponseListener responseListener) {
        boolean known = owned.removeIf(purchase -> params.purchaseToken.equals(purchase.getPurchaseToken()));
        BillingResult result = new BillingResult(known ? BillingResponseCode.OK : BillingResponseCode.ERROR);
        mainHandler.post(() -> responseListener.onConsumeResponse(result, params.purchaseToken));
    }

    public void acknowledgePurchase(AcknowledgePurchaseParams params, AcknowledgePurchaseResponseListener responseListener) {
        boolean known = owned.stream().anyMatch(purchase -> params.purchaseToken.equals(purchase.getPurchaseToken()));
        BillingResult result = new BillingResult(known ? BillingResponseCode.OK : BillingResponseCode.ERROR);
        mainHandler.post(() -> responseListener.onAcknowledgePurchaseResponse(result));
    }

    public static class Builder {
        private PurchasesUpdatedListener listener;

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        public Builder enablePendingPurchases() {
            return this;
        }

        public BillingClient build() {
            return new BillingClient(listener);
        }
    }
}
