/*
 * Runs the whole shop flow once under Robolectric against a local HTTP back end. It registers
 * three products with the billing client, initialises analytics and wires a ShopManager with item
 * lists, dollar values and a listener that prints prices. It then starts the manager on an
 * activity, asks for a subscription, buys an item and forwards an activity result. After each step
 * that posts work to the main looper, the looper is idled so the queued callbacks run before the
 * next step.
 */
package mobi.talsavia.flutter.sqba;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.android.billingclient.api.BillingClient;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import backend.BackendServer;
import mobi.talsavia.flutter.sqba.analytics.AnalyticsManager;
import mobi.talsavia.flutter.sqba.function.CancelableCallback;
import mobi.talsavia.flutter.sqba.shop.ShopItem;
import mobi.talsavia.flutter.sqba.shop.ShopManager;

/**
 * An example, not a test: it does an app's part with the library and prints what each call gave
 * back. Run it with the command in the README.
 */
@RunWith(RobolectricTestRunner.class)
public class ShopExample {
    @Test
    public void run() throws Exception {
        // Routes android.util.Log output to standard output, so library logs print beside the
        // results.
        ShadowLog.stream = System.out;
        BackendServer backend = new BackendServer();
        BillingClient.addProduct(BillingClient.SkuType.INAPP, "coins_small", "$0.99");
        BillingClient.addProduct(BillingClient.SkuType.INAPP, "coins_big", "$4.99");
        BillingClient.addProduct(BillingClient.SkuType.SUBS, "vip_month", "$2.99");

        AnalyticsManager.init(RuntimeEnvironment.getApplication());
        AnalyticsManager.getInstance().savePlayerId("player-1");
        AnalyticsManager.getInstance().sendPostInstall("1001");

        // The helper points at the local server's URL, so billing checks go to it.
        ShopManager shopManager = new ShopManager(new SqbaHelper(backend.getUrl()));
        shopManager.setUserId("player-1");
        shopManager.setShopItems(Arrays.asList("coins_small", "coins_big"));
        shopManager.setShopSubs(Collections.singletonList("vip_month"));
        Map<String, Integer> dollars = new HashMap<>();
        dollars.put("coins_small", 1);
        dollars.put("coins_big", 5);
        dollars.put("vip_month", 3);
        shopManager.setDollarEquivalent(dollars);
        shopManager.setInappUpdateListener(items -> {
            System.out.println("Shop items:");
            for (ShopItem item : items) {
                System.out.println("  " + item.getIapName() + " " + item.getPrice());
            }
        });
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // postInit gets a fully set-up activity, and idling afterwards delivers the callbacks the
        // billing client posted.
        shopManager.postInit(activity);
        shadowOf(Looper.getMainLooper()).idle();

        // The answer comes through a callback, so it prints only once the looper is idled below.
        shopManager.checkForSubscription(sub -> System.out.println("Active subscription: " + sub));
        shadowOf(Looper.getMainLooper()).idle();

        shopManager.buyShopItem("coins_big", new CancelableCallback<Void>() {
            @Override
            public void onSuccess(Void result) {
                System.out.println("Purchase of coins_big succeeded");
            }

            @Override
            public void onFail(Exception e) {
                System.out.println("Purchase of coins_big failed: " + e.getMessage());
            }

            @Override
            public void onCancel() {
                System.out.println("Purchase of coins_big was canceled");
            }
        });
        shadowOf(Looper.getMainLooper()).idle();

        // Prints whether ShopManager reports this activity result as handled.
        System.out.println("onActivityResult handled: " + shopManager.onActivityResult(10001, Activity.RESULT_OK, new Intent()));
        // Ends the manager before the server is stopped.
        shopManager.onDestroy();
        backend.stop();
    }
}
