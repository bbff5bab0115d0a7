package mobi.talsavia.flutter.sqba.internal;

import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetails;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Purchases and SKU details known to the resolver, each kept by SKU.
 */
public class Inventory {
    private final Map<String, Purchase> purchases = new HashMap<>();
    private final Map<String, SkuDetails> skuDetails = new HashMap<>();

    public void addPurchase(Purchase purchase) {
        purchases.put(purchase.getSku(), purchase);
    }

    public Purchase getPurchase(String sku) {
        return purchases.get(sku);
    }

    /**
     * A copy, so the caller may add purchases while it walks the list.
     */
    public List<Purchase> getAllPurchases() {
        return new ArrayList<>(purchases.values());
    }

    public void addSkuDetails(SkuDetails details) {
        skuDetails.put(details.getSku(), details);
    }

    public SkuDetails getSkuDetails(String sku) {
        return skuDetails.get(sku);
    }
}
