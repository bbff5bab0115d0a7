/*
 * Feeds a purchase into the facade's PurchaseObserver and checks what it does with the back end's
 * verdict. The first report of a token succeeds, sends its body to the server and logs purchase
 * and revenue events. A second report of the same token fails, as does any report when the server
 * is down.
 */
package mobi.talsavia.flutter.sqba.shop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.android.billingclient.api.Purchase;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.util.Arrays;
import java.util.Collections;

import backend.BackendServer;
import mobi.talsavia.flutter.sqba.SqbaHelper;
import mobi.talsavia.flutter.sqba.analytics.AnalyticsManager;

/** Starts behind the signature check, where AndroidPurchaseResolver hands a verified purchase on. */
@RunWith(RobolectricTestRunner.class)
public class PurchaseResolverFacadeTest {
    private final RecordingCallback callback = new RecordingCallback();
    private Activity activity;
    private Purchase purchase;

    @Before
    public void setUp() throws Exception {
        AnalyticsManager.init(RuntimeEnvironment.getApplication());
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        // The signature string is later searched for in the purchase event log.
        purchase = new Purchase("{\"productId\":\"coins_big\",\"purchaseToken\":\"token-1\"}", "c2lnbmVk");
    }

    /**
     * Each test builds a facade for its own URL, with a fixed player id and the shared
     * RecordingCallback. The cast gives the observer side of what build returns.
     */
    private PurchaseObserver facade(String billingUrl) {
        return (PurchaseObserver) new PurchaseResolverFacade.Builder(activity)
                .withSqbaHelper(new SqbaHelper(billingUrl))
                .withPlayerIdProvider(() -> "player-7")
                .withPurchaseCallback(callback)
                .build();
    }

    @Test
    public void backEndCreditsPurchaseOnceAndMetricsAreSent() throws Exception {
        BackendServer backend = new BackendServer();
        try {
            PurchaseObserver observer = facade(backend.getUrl());
            observer.inAppComplete(purchase, 5, "player-7");
            // The HTTP call runs on its own thread, so the test polls the looper until the outcome
            // arrives.
            callback.await(1);
            assertEquals(Collections.singletonList("success"), callback.outcomes);
            JSONObject body = backend.getReceived().get(0);
            assertEquals(purchase.getOriginalJson(), body.getString("data"));
            assertEquals("player-7", body.getString("playerId"));
            assertTrue(ShadowLog.getLogsForTag("YandexMetrica").stream()
                    .anyMatch(log -> log.msg.startsWith("reportEvent purchase") && log.msg.contains("c2lnbmVk")));
            assertTrue(ShadowLog.getLogsForTag("AppEventsLogger").stream()
                    .anyMatch(log -> log.msg.equals("logPurchase 5 USD")));

            // Same token again: the server answers false, so the facade reports fail instead of
            // success.
            observer.inAppComplete(purchase, 5, "player-7");
            callback.await(2);
            assertEquals(Arrays.asList("success", "fail"), callback.outcomes);
        } finally {
            backend.stop();
        }
    }

    @Test
    public void unreachableBackEndFails() throws Exception {
        BackendServer backend = new BackendServer();
        // Stopped before use, so the request cannot connect and onFail follows.
        backend.stop();
        facade(backend.getUrl()).inAppComplete(purchase, 5, "player-7");
        callback.await(1);
        assertEquals(Collections.singletonList("fail"), callback.outcomes);
    }
}
