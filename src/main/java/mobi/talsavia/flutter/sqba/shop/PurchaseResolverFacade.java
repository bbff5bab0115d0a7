/*
 * Wraps an AndroidPurchaseResolver in a facade fed by optional providers and callbacks that a
 * nested Builder supplies. Purchase requests and lifecycle calls pass straight through to that
 * resolver. The facade hands itself to the resolver in its constructor and implements the
 * data-supplier and observer interfaces, so it also serves the getters and event methods below. A
 * completed purchase is verified through SqbaHelper. A positive answer sends analytics and then
 * reports success, and any other answer reports failure through the same error path as resolver
 * errors.
 */
package mobi.talsavia.flutter.sqba.shop;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;

import com.android.billingclient.api.Purchase;
import com.fivecraft.sqba.common.Action;

import java.util.Collections;
import java.util.List;
import java.util.Locale;

import mobi.talsavia.flutter.sqba.SqbaHelper;
import mobi.talsavia.flutter.sqba.analytics.AnalyticsManager;
import mobi.talsavia.flutter.sqba.function.Callback;
import mobi.talsavia.flutter.sqba.function.CancelableCallback;
import mobi.talsavia.flutter.sqba.function.Function;
import mobi.talsavia.flutter.sqba.function.Provider;

public class PurchaseResolverFacade implements PurchaseResolver, PurchaseResolverDataSupplier, PurchaseObserver {
    private static final String LOG_TAG = PurchaseResolverFacade.class.getSimpleName();

    /**
     * Built in the constructor from the builder's activity, and each PurchaseResolver method of
     * the facade delegates to it.
     */
    private AndroidPurchaseResolver purchaseResolver;
    private SqbaHelper sqbaHelper;
    /**
     * May be null, and then purchase results are only logged or, on success, sent to analytics.
     */
    private CancelableCallback<Void> purchaseCallback;
    /**
     * Each provider may be left unset by the builder, and the matching getter below then returns a
     * fixed default instead of calling it.
     */
    private Provider<String> playerIdProvider;
    private Provider<List<String>> shopItemProvider;
    private Provider<List<String>> shopSubsProvider;
    private Function<String, Integer> dollarEquivalentProvider;
    private Provider<String> existingSubscriptionProvider;
    private Action<List<ShopItem>> inappUpdateListener;

    private PurchaseResolverFacade(Builder builder) {
        // Passes this facade for two arguments, so the resolver can read shop data from it and
        // report purchase events back to it.
        this.purchaseResolver = new AndroidPurchaseResolver(builder.activity, this, this);
        this.sqbaHelper = builder.sqbaHelper;
        this.purchaseCallback = builder.purchaseCallback;
        this.playerIdProvider = builder.playerIdProvider;
        this.shopItemProvider = builder.shopItemProvider;
        this.shopSubsProvider = builder.shopSubsProvider;
        this.dollarEquivalentProvider = builder.dollarEquivalentProvider;
        this.existingSubscriptionProvider = builder.existingSubscriptionProvider;
        this.inappUpdateListener = builder.inappUpdateListener;
    }

    @Override
    public void requestPurchase(String shopItemId) {
        purchaseResolver.requestPurchase(shopItemId);
    }

    @Override
    public void checkForSubscription(Action<String> onSuccess) {
        purchaseResolver.checkForSubscription(onSuccess);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        purchaseResolver.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onDestroy() {
        purchaseResolver.onDestroy();
    }

    @Override
    public String getPlayerId() {
        // Falls back to an empty string when no provider was supplied.
        return playerIdProvider != null ? playerIdProvider.get() : "";
    }

    @Override
    public List<String> getShopItems() {
        // Without a provider the result is an immutable empty list, so callers must not add to it.
        return shopItemProvider != null ? shopItemProvider.get() : Collections.emptyList();
    }

    @Override
    public List<String> getShopSubs() {
        return shopSubsProvider != null ? shopSubsProvider.get() : Collections.emptyList();
    }

    @Override
    public int getDollarEquivalentBySky(final String sku) {
        // Returns 0 when no mapping function was set.
        return dollarEquivalentProvider != null ? dollarEquivalentProvider.apply(sku) : 0;
    }

    @Override
    public String getExistingSubscription() {
        // Unlike the other getters, this one falls back to null rather than an empty value, so
        // callers must handle null.
        return existingSubscriptionProvider != null ? existingSubscriptionProvider.get()  : null;
    }

    @Override
    public void inAppComplete(final Purchase purchase, final int dollarEquivalent, final String scriptVersion) {
        // New and old completions take the same verification path, and scriptVersion is passed on
        // to the helper in the argument named canceledId.
        checkBilling(purchase, dollarEquivalent, scriptVersion);
    }

    @Override
    public void oldInAppComplete(final Purchase purchase, final int dollarEquivalent, final String scriptVersion) {
        checkBilling(purchase, dollarEquivalent, scriptVersion);
    }

    @Override
    public void inAppError(String sku, Throwable e) {
        // Only the SKU is logged. The cause's message is copied into a fresh Exception, so the
        // callback sees the message but not the original type or stack trace.
        Log.e(LOG_TAG, String.format(Locale.ENGLISH, "%s error purchase", sku));
        if (purchaseCallback != null) {
            purchaseCallback.onFail(new Exception(e.getMessage()));
        }
    }

    @Override
    public void inAppCanceled(String sku) {
        // Cancellation skips verification and analytics, and only logs and notifies the callback.
        Log.i(LOG_TAG, String.format(Locale.ENGLISH, "%s purchase cancelled", sku));
        if (purchaseCallback != null) {
            purchaseCallback.onCancel();
        }
    }

    @Override
    public void onInAppUpdate(List<ShopItem> shopItems) {
        // Without a listener, updated shop items are dropped.
        if (inappUpdateListener != null) {
            inappUpdateListener.invoke(shopItems);
        }
    }

    private void checkBilling(final Purchase purchase, final int dollarEquivalent, final String canceledId) {

        // The first argument marks the purchase as a subscription when its SKU is in the current
        // subscription list. With subs ["vip_month"], buying "vip_month" passes true and buying
        // "coins_100" passes false.
        sqbaHelper.checkBilling(getShopSubs().contains(purchase.getSku()), purchase, dollarEquivalent, canceledId,
                new Callback<Boolean>() {
                    @Override
                    public void onSuccess(Boolean result) {
                        if (result) {
                            // Analytics go out before the caller hears of success, and only for
                            // purchases the helper confirmed.
                            notifyMetrics(purchase.getOriginalJson(), purchase.getSignature(), dollarEquivalent);
                            if (purchaseCallback != null) {
                                purchaseCallback.onSuccess(null);
                            }
                        } else {
                            // A negative verification is treated as an error. The bare Throwable
                            // has no message, so the Exception handed on carries a null message.
                            inAppError(purchase.getSku(), new Throwable());
                        }
                    }

                    @Override
                    public void onFail(Exception e) {
                        inAppError(purchase.getSku(), e);
                    }
                });
    }

    private void notifyMetrics(String jsonData, String sign, int dollarEquivalent) {
        // Sends the same purchase to two analytics channels, and only the first also gets the raw
        // JSON and signature.
        AnalyticsManager.getInstance().sendPurchaseInYaMetric(jsonData, sign, dollarEquivalent);
        AnalyticsManager.getInstance().sendPurchaseInFbMetric(dollarEquivalent);
    }

    /**
     * Collects the dependencies. Only the activity is taken by the constructor, and any
     * with-method left uncalled leaves its field null.
     */
    public static class Builder {
        Activity activity;
        SqbaHelper sqbaHelper;
        CancelableCallback<Void> purchaseCallback;
        Provider<String> playerIdProvider;
        Provider<List<String>> shopItemProvider;
        Provider<List<String>> shopSubsProvider;
        Function<String, Integer> dollarEquivalentProvider;
        Provider<String> existingSubscriptionProvider;
        Action<List<ShopItem>> inappUpdateListener;

        public Builder(Activity activity) {
            this.activity = activity;
        }

        public Builder withSqbaHelper(SqbaHelper sqbaHelper) {
            this.sqbaHelper = sqbaHelper;
            return this;
        }

        public Builder withPurchaseCallback(CancelableCallback<Void> purchaseCallback) {
            this.purchaseCallback = purchaseCallback;
            return this;
        }

        public Builder withPlayerIdProvider(Provider<String> playerIdProvider) {
            this.playerIdProvider = playerIdProvider;
            return this;
        }

        public Builder withShopItemProvider(Provider<List<String>> shopItemProvider) {
            this.shopItemProvider = shopItemProvider;
            return this;
        }

        public Builder withShopSubsProvider(Provider<List<String>> shopSubsProvider) {
            this.shopSubsProvider = shopSubsProvider;
            return this;
        }

        public Builder withDollarEquivalentProvider(Function<String, Integer> dollarEquivalentProvider) {
            this.dollarEquivalentProvider = dollarEquivalentProvider;
            return this;
        }

        public Builder withExistingSubscriptionProvider(Provider<String> existingSubscriptionProvider) {
            this.existingSubscriptionProvider = existingSubscriptionProvider;
            return this;
        }

        public Builder withInappUpdateListener(Action<List<ShopItem>> inappUpdateListener) {
            this.inappUpdateListener = inappUpdateListener;
            return this;
        }

        /**
         * Each call builds a new facade and with it a new AndroidPurchaseResolver, and the result
         * is typed only as the interface.
         */
        public PurchaseResolver build() {
            return new PurchaseResolverFacade(this);
        }
    }
}
