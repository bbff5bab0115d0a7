package mobi.talsavia.flutter.sqba.shop;

import java.util.List;

/**
 * What AndroidPurchaseResolver reads about the shop and the player.
 */
public interface PurchaseResolverDataSupplier {
    String getPlayerId();
    List<String> getShopItems();
    List<String> getShopSubs();
    int getDollarEquivalentBySky(String sku);
    String getExistingSubscription();
}
