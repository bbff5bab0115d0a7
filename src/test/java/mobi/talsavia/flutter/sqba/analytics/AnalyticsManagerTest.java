/*
 * Checks what AnalyticsManager logs under the YandexMetrica tag. A post-install id of "-42" gives
 * one event with player_id=42, the empty id adds no entry, and a purchase worth 5 is reported as
 * revenue of 5000000 micros in USD for its product id.
 */
package mobi.talsavia.flutter.sqba.analytics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.android.billingclient.api.Purchase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AnalyticsManagerTest {
    @Test
    public void postInstallAndRevenueAreReported() throws Exception {
        AnalyticsManager.init(RuntimeEnvironment.getApplication());
        AnalyticsManager analytics = AnalyticsManager.getInstance();
        analytics.sendPostInstall("-42");
        analytics.sendPostInstall("");
        analytics.handlePurchase(new Purchase("{\"productId\":\"gems\"}", "sig"), 5);

        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("YandexMetrica");
        assertEquals(2, logs.size());
        assertEquals("reportEvent Post install {player_id=42}", logs.get(0).msg);
        assertTrue(logs.get(1).msg.startsWith("reportRevenue priceMicros=5000000 currency=USD productID=gems"));
    }
}
