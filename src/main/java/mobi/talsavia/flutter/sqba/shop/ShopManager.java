/*
 * Keeps the shop's mutable settings in a ShopState and, once an activity is available, builds the
 * purchase facade on top of them. The facade's providers are method references into that state, so
 * setter calls made before or after postInit are seen when the facade asks. Purchases go through
 * one long-lived forwarding callback that hands each result to whichever per-purchase callback is
 * pending and then clears it. Subscription checks and lifecycle calls do nothing until postInit
 * has run.
 */
package mobi.talsavia.flutter.sqba.shop;

import android.app.Activity;
import android.content.Intent;

import com.fivecraft.sqba.common.Action;

import java.util.List;
import java.util.Map;

import mobi.talsavia.flutter.sqba.SqbaHelper;
import mobi.talsavia.flutter.sqba.function.CancelableCallback;

public class ShopManager {
    private ShopState state = new ShopState();
    private PurchaseResolver purchaseResolver;
    private SqbaHelper sqbaHelper;
    private CancelableCallback<Void> purchaseCallback;
    private Action<List<ShopItem>> inappUpdateListener;

    public ShopManager(SqbaHelper sqbaHelper) {
        this.sqbaHelper = sqbaHelper;
    }

    public void postInit(Activity activity) {
        // The update listener is read here, not later, so setInappUpdateListener must be called
        // before postInit to take effect.
        this.purchaseResolver = new PurchaseResolverFacade.Builder(activity)
                .withSqbaHelper(sqbaHelper)
                .withPlayerIdProvider(state::getUserId)
                .withShopItemProvider(state::getShopItems)
                .withShopSubsProvider(state::getShopSubs)
                .withExistingSubscriptionProvider(state::getExistingSubscription)
                .withDollarEquivalentProvider(state::getDollarEquivalent)
                .withInappUpdateListener(inappUpdateListener)
                .withPurchaseCallback(onPurchaseCallback())
                .build();
    }

    public void setUserId(String userId) {
        state.setUserId(userId);
    }

    public void setShopItems(List<String> shopItems) {
        state.setShopItems(shopItems);
    }

    public void setShopSubs(List<String> shopSubs) {
        state.setShopSubs(shopSubs);
    }

    public void setExistingSubscription(String existingSubscription) {
        state.setExistingSubscription(existingSubscription);
    }

    public void setDollarEquivalent(Map<String, Integer> dollarEquivalent) {
        state.setDollarEquivalent(dollarEquivalent);
    }

    public void setInappUpdateListener(Action<List<ShopItem>> inappUpdateListener) {
        // Has no effect on a resolver that is already built.
        this.inappUpdateListener = inappUpdateListener;
    }

    public void buyShopItem(String shopItemId) {
        buyShopItem(shopItemId, null);
    }

    public void buyShopItem(String shopItemId, final CancelableCallback<Void> purchaseCallback) {
        // Replaces any callback still pending from an earlier purchase, so only the latest caller
        // is notified. postInit must have run first, because purchaseResolver is not null-checked
        // here.
        this.purchaseCallback = purchaseCallback;
        purchaseResolver.requestPurchase(shopItemId);
    }

    public void checkForSubscription(Action<String> onSuccess) {
        if (purchaseResolver != null) {
            purchaseResolver.checkForSubscription(onSuccess);
        }
    }

    /**
     * Returns true whenever a resolver exists, not whether it recognised the request code.
     */
    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        if (purchaseResolver != null) {
            purchaseResolver.onActivityResult(requestCode, resultCode, data);
            return true;
        }
        return false;
    }

    public void onDestroy() {
        if (purchaseResolver != null) {
            purchaseResolver.onDestroy();
        }
    }

    /**
     * Built once in postInit. Each method reads the current purchaseCallback field when it fires
     * and clears it afterward, so each buy callback fires at most once and a result with no
     * pending callback is dropped.
     */
    private CancelableCallback<Void> onPurchaseCallback() {
        return new CancelableCallback<Void>() {
            @Override
            public void onSuccess(Void result) {
                if (ShopManager.this.purchaseCallback != null) {
                    ShopManager.this.purchaseCallback.onSuccess(null);
                    ShopManager.this.purchaseCallback = null;
                }
            }

            @Override
            public void onFail(Exception e) {
                if (ShopManager.this.purchaseCallback != null) {
                    ShopManager.this.purchaseCallback.onFail(e);
                    ShopManager.this.purchaseCallback = null;
                }
            }

            @Override
            public void onCancel() {
                if (ShopManager.this.purchaseCallback != null) {
                    ShopManager.this.purchaseCallback.onCancel();
                    ShopManager.this.purchaseCallback = null;
                }
            }
        };
    }
}
