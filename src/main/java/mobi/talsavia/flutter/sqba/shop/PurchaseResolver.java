/*
 * Declares the purchase operations: starting a purchase, checking subscriptions, forwarding
 * activity results and releasing resources.
 */
package mobi.talsavia.flutter.sqba.shop;

import android.content.Intent;

import com.fivecraft.sqba.common.Action;

public interface PurchaseResolver {
    void requestPurchase(String shopItemId);
    void checkForSubscription(Action<String> onSuccess);
    void onActivityResult(int requestCode, int resultCode, Intent data);
    void onDestroy();
}
