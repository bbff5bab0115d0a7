/*
 * Drives AndroidPurchaseResolver directly under Robolectric, with one PurchaseResolverFacade built
 * on a test activity passed twice to its constructor. The tests cover connecting and reloading
 * prices, and keeping only the activity result with the matching request code. They also cover a
 * developer payload that is the package name or a generated value, and a failed SKU query reported
 * through both the failure action and an error dialog.
 */
package mobi.talsavia.flutter.sqba.shop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AndroidPurchaseResolverTest {
    /**
     * Each list the facade's update listener receives, in order.
     */
    private final List<List<ShopItem>> updates = new ArrayList<>();
    private final List<String> ran = new ArrayList<>();
    private Activity activity;
    private AndroidPurchaseResolver resolver;

    @Before
    public void setUp() throws Exception {
        BillingClient.addProduct(BillingClient.SkuType.INAPP, "gems", "$1.99");
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        PurchaseResolverFacade facade = (PurchaseResolverFacade) new PurchaseResolverFacade.Builder(activity)
                .withShopItemProvider(() -> Collections.singletonList("gems"))
                .withInappUpdateListener(updates::add)
                .build();
        resolver = new AndroidPurchaseResolver(activity, facade, facade);
    }

    @Test
    public void initConnectsBroadcastReloadsItemsAndPurchaseIntentIsKept() {
        // The test expects the success action to run after idling, even with an empty first
        // argument.
        resolver.init("", () -> ran.add("success"), () -> ran.add("failure"));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(ran.contains("success"));
        assertTrue(resolver.isInitiated());

        // Drops the updates from init, so index 0 is the list the broadcast reload produced.
        updates.clear();
        resolver.receivedBroadcast();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("$1.99", updates.get(0).get(0).getPrice());

        Intent data = new Intent();
        resolver.onActivityResult(10001, Activity.RESULT_OK, data);
        // A result under another request code follows, and getLastPurchaseIntent must still give
        // the first intent.
        resolver.onActivityResult(7, Activity.RESULT_OK, new Intent());
        shadowOf(Looper.getMainLooper()).idle();
        assertSame(data, resolver.getLastPurchaseIntent());
    }

    @Test
    public void developerPayloadIsPackageNameOrGenerated() throws Exception {
        Purchase byPackage = new Purchase("{\"developerPayload\":\"" + activity.getPackageName() + "\"}", "");
        Purchase generated = new Purchase("{\"developerPayload\":\"GENERATED-1\"}", "");
        assertTrue(resolver.verifyDeveloperPayload(byPackage));
        assertFalse(resolver.verifyDeveloperPayload(new Purchase("{}", "")));

        // After generation, a payload of "GENERATED-1" passes although "generated-1" was
        // generated, and the package name stops passing.
        resolver.subscribeToGeneration(ignored -> resolver.getOnGenerate().invoke("generated-1"));
        assertTrue(resolver.verifyDeveloperPayload(generated));
        assertFalse(resolver.verifyDeveloperPayload(byPackage));
    }

    @Test
    public void failedSkuQueryRunsFailureAndShowsDialog() {
        // Drains anything queued during setUp, so ran holds only this query's outcome.
        shadowOf(Looper.getMainLooper()).idle();
        resolver.enableDebugLogging(true);
        try {
            BillingClient.failNextSkuQuery();
            resolver.getProductsInfo(() -> ran.add("success"), () -> ran.add("failure"));
            shadowOf(Looper.getMainLooper()).idle();
        } finally {
            resolver.enableDebugLogging(false);
        }
        assertEquals(Collections.singletonList("failure"), ran);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        // The dialog text starts with "Error: Failed to query inventory", so the failure is both
        // run and shown.
        assertTrue(shadowOf(dialog).getMessage().toString().startsWith("Error: Failed to query inventory"));
    }
}
