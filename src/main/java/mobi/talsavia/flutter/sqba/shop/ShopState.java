/*
 * Package-private holder for the player id, the item and subscription SKU lists, an existing
 * subscription and a per-SKU dollar map. The setters store the caller's list or map itself, with
 * no copy.
 */
package mobi.talsavia.flutter.sqba.shop;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * What ShopManager was told about the player and the shop.
 */
class ShopState {
    private String userId;
    /**
     * The lists start empty rather than null, so reading one before any set gives an empty list.
     */
    private List<String> shopItems = new ArrayList<>();
    private List<String> shopSubs = new ArrayList<>();
    private String existingSubscription;
    private Map<String, Integer> dollarEquivalent = new HashMap<>();

    String getUserId() {
        return userId;
    }

    void setUserId(String userId) {
        this.userId = userId;
    }

    List<String> getShopItems() {
        return shopItems;
    }

    void setShopItems(List<String> shopItems) {
        this.shopItems = shopItems;
    }

    List<String> getShopSubs() {
        return shopSubs;
    }

    void setShopSubs(List<String> shopSubs) {
        this.shopSubs = shopSubs;
    }

    String getExistingSubscription() {
        return existingSubscription;
    }

    void setExistingSubscription(String existingSubscription) {
        this.existingSubscription = existingSubscription;
    }

    /**
     * Returns Integer, so a SKU missing from the map gives null, and unboxing that to int would
     * throw.
     */
    Integer getDollarEquivalent(String sku) {
        return dollarEquivalent.get(sku);
    }

    void setDollarEquivalent(Map<String, Integer> dollarEquivalent) {
        this.dollarEquivalent = dollarEquivalent;
    }
}
