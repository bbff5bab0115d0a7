/*
 * Sends analytics events to Yandex Metrica and the Facebook SDK through one process-wide instance.
 * init must run before getInstance, which otherwise returns null. The constructor activates Yandex
 * Metrica only when the app defines a string resource named yandex_metrika_api_key. Each public
 * method reports one kind of event: user id, post-install, purchase or revenue.
 */
package mobi.talsavia.flutter.sqba.analytics;

import android.app.Application;
import android.content.Context;

import com.android.billingclient.api.Purchase;
import com.facebook.appevents.AppEventsLogger;
import com.yandex.metrica.Revenue;
import com.yandex.metrica.YandexMetrica;
import com.yandex.metrica.YandexMetricaConfig;

import java.math.BigDecimal;
import java.util.Currency;
import java.util.HashMap;
import java.util.Map;

public class AnalyticsManager {

    private static AnalyticsManager INSTANCE;

    private Context context;

    public static void init(Application context) {
        INSTANCE = new AnalyticsManager(context);
    }

    public static AnalyticsManager getInstance() {
        return INSTANCE;
    }

    private AnalyticsManager(Application context) {
        this.context = context;
        // getIdentifier returns 0 when no resource has that name, so the check below skips
        // activation instead of failing.
        int yaMetricKeyResId = context.getResources().getIdentifier("yandex_metrika_api_key", "string", this.context.getPackageName());
        if (yaMetricKeyResId > 0)
        {
            String yaKey = context.getString(yaMetricKeyResId);
            YandexMetricaConfig config = YandexMetricaConfig.newConfigBuilder(yaKey).build();
            YandexMetrica.activate(context, config);
            YandexMetrica.enableActivityAutoTracking(context);
        }
    }

    public void savePlayerId(String playerId) {
        // The %s format turns a null id into the text null rather than passing null on.
        YandexMetrica.setUserProfileID(String.format("%s", playerId)); //setting the user id to yandexMetrica
    }

    public void sendPostInstall(String playerId) {
        // Null or empty ids send nothing. Any other value must parse as a long, or parseLong
        // throws NumberFormatException.
        if (playerId == null || playerId.isEmpty())
            return;
        // The sign is dropped before reporting, e.g. "-42" is sent as player_id "42".
        String playerIdStr = String.valueOf(Math.abs(Long.parseLong(playerId)));
        Map<String, Object> profileMap = new HashMap<>();
        profileMap.put("player_id", playerIdStr);
        YandexMetrica.reportEvent("Post install", profileMap);
    }

    public void sendPurchaseInFbMetric(float dollarCost) {
        AppEventsLogger logger = AppEventsLogger.newLogger(context);
        // The float goes through BigDecimal's double constructor, which keeps its exact binary
        // value, e.g. 0.99f becomes 0.9900000095367431640625.
        logger.logPurchase(new BigDecimal(dollarCost), Currency.getInstance("USD"));
    }

    public void sendPurchaseInYaMetric(String purchaseData, String signature, float dollarCost) {
        Map<String, Object> eventAttributes = new HashMap<>();
        eventAttributes.put("response_data", purchaseData);
        eventAttributes.put("signature", signature);
        eventAttributes.put("amount", dollarCost);
        YandexMetrica.reportEvent("purchase", eventAttributes);
    }

    public void handlePurchase(Purchase purchase, int dollarPrice) {
        Revenue.Receipt receipt = Revenue.Receipt.newBuilder()
                .withData(purchase.getOriginalJson()) // Original JSON String.
                .withSignature(purchase.getSignature()) // Signature
                .build();
        // The same fixed JSON payload is attached to every revenue event.
        String payload = "{\"source\":\"Google Play\"}";

        // Revenue is given in micros, so a price of 2 dollars is sent as 2000000. The quantity is
        // fixed at 1 per purchase.
        Revenue revenue = Revenue.newBuilderWithMicros(dollarPrice * 1_000_000, Currency.getInstance("USD"))
                .withProductID(purchase.getSku())
                .withQuantity(1)
                .withReceipt(receipt)
                .withPayload(payload)
                .build();
        YandexMetrica.reportRevenue(revenue);
    }
}
