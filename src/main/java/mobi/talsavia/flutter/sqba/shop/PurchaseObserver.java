/*
 * Callbacks through which the purchase resolver reports completed, replayed, cancelled and failed
 * purchases, plus shop items with prices.
 */
package mobi.talsavia.flutter.sqba.shop;

import com.android.billingclient.api.Purchase;

import java.util.List;

public interface PurchaseObserver {
    void inAppComplete(Purchase purchase, int diamondQuality, String playerId);
    void inAppError(String sku, Throwable e);
    void inAppCanceled(String sku);
    void oldInAppComplete(Purchase purchase, int diamondQuality, String playerId);
    void onInAppUpdate(List<ShopItem> list);
}
