/*
 * Exercises ShopManager against the billing client with a billing URL at port 1 of 127.0.0.1.
 * Setup lists three in-app SKUs, one of them absent from the catalog, plus one subscription, and
 * dollar values for only two items. The tests check the order and prices of listed items, a
 * canceled purchase and a paid one the signature check refuses. They also check the subscription
 * answer, the activity result and teardown.
 */
package mobi.talsavia.flutter.sqba.shop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.android.billingclient.api.BillingClient;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import mobi.talsavia.flutter.sqba.SqbaHelper;

@RunWith(RobolectricTestRunner.class)
public class ShopManagerTest {
    private final List<List<ShopItem>> updates = new ArrayList<>();
    private ShopManager shopManager;
    private Activity activity;

    @Before
    public void setUp() throws Exception {
        BillingClient.addProduct(BillingClient.SkuType.INAPP, "coins_small", "$0.99");
        BillingClient.addProduct(BillingClient.SkuType.INAPP, "coins_big", "$4.99");
        BillingClient.addProduct(BillingClient.SkuType.SUBS, "vip_month", "$2.99");
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        // No test here gets an answer from the back end, since the only paid purchase is refused
        // earlier by the signature check.
        shopManager = new ShopManager(new SqbaHelper("http://127.0.0.1:1/billing"));
        shopManager.setUserId("player-1");
        // coins_gone has no catalog entry, so it is listed with a null price.
        shopManager.setShopItems(Arrays.asList("coins_small", "coins_big", "coins_gone"));
        shopManager.setShopSubs(Collections.singletonList("vip_month"));
        Map<String, Integer> dollars = new HashMap<>();
        dollars.put("coins_small", 1);
        dollars.put("coins_big", 5);
        // vip_month gets no dollar value.
        shopManager.setDollarEquivalent(dollars);
        shopManager.setInappUpdateListener(updates::add);
    }

    @Test
    public void listsSubscriptionsThenItemsWithPrices() {
        shopManager.postInit(activity);
        shadowOf(Looper.getMainLooper()).idle();

        List<ShopItem> items = updates.get(updates.size() - 1);
        List<String> shown = new ArrayList<>();
        for (ShopItem item : items) {
            shown.add(item.getIapName() + "=" + item.getPrice());
        }
        // Subscriptions come first, then the items in the order set, each shown as name=price.
        assertEquals(Arrays.asList("vip_month=$2.99", "coins_small=$0.99", "coins_big=$4.99", "coins_gone=null"), shown);
    }

    @Test
    public void purchaseIsCanceledOrRefusedBySignatureCheck() throws Exception {
        shopManager.postInit(activity);
        shadowOf(Looper.getMainLooper()).idle();

        RecordingCallback canceled = new RecordingCallback();
        // Without payNextFlow the flow ends USER_CANCELED, which reaches the callback as onCancel.
        shopManager.buyShopItem("coins_small", canceled);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Collections.singletonList("cancel"), canceled.outcomes);

        BillingClient.payNextFlow();
        RecordingCallback paid = new RecordingCallback();
        shopManager.buyShopItem("coins_big", paid);
        shadowOf(Looper.getMainLooper()).idle();
        // A paid purchase with an empty signature produces no callback outcome, and only a log
        // line naming the SKU records the refusal.
        assertTrue(paid.outcomes.isEmpty());
        assertTrue(ShadowLog.getLogsForTag("AndroidPurchaseResolver").stream()
                .anyMatch(log -> log.msg.contains("coins_big") && log.msg.contains("signature is bad")));
    }

    @Test
    public void subscriptionCheckActivityResultAndDestroy() {
        Intent result = new Intent();
        // Before postInit the result is not claimed, so this gives false.
        assertFalse(shopManager.onActivityResult(10001, Activity.RESULT_OK, result));
        shopManager.setExistingSubscription("vip_month");
        shopManager.postInit(activity);
        shadowOf(Looper.getMainLooper()).idle();

        List<String> answers = new ArrayList<>();
        shopManager.checkForSubscription(answers::add);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, answers.size());
        // Exactly one answer, and it is null, though vip_month was set as the existing
        // subscription.
        assertNull(answers.get(0));
        // After postInit the same call is claimed and gives true.
        assertTrue(shopManager.onActivityResult(10001, Activity.RESULT_OK, result));

        // Once the connection is ended no query runs, so no answer comes.
        shopManager.onDestroy();
        shopManager.checkForSubscription(answers::add);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, answers.size());
    }
}
