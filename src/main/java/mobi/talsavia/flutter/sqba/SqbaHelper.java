/*
 * checkBilling builds a JSON body from the purchase's original JSON and signature, plus the
 * subscription flag, dollar equivalent and player id. post sends that body to billingUrl and turns
 * the reply text into a boolean. An IOException or JSONException from either step goes to onFail
 * instead of onSuccess.
 */
package mobi.talsavia.flutter.sqba;

import android.os.Handler;
import android.os.Looper;

import com.android.billingclient.api.Purchase;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import mobi.talsavia.flutter.sqba.function.Callback;
import mobi.talsavia.flutter.sqba.util.FileHelper;

/**
 * Asks the back end whether a purchase is good. The request runs off the main thread and the
 * callback runs on the main looper.
 */
public class SqbaHelper {
    private final String billingUrl;
    /**
     * Bound to the main looper, so every callback lands there whichever thread built the helper.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    public SqbaHelper(String billingUrl) {
        this.billingUrl = billingUrl;
    }

    public void checkBilling(boolean subscription, Purchase purchase, int dollarEquivalent, String playerId,
                             Callback<Boolean> callback) {
        // Each call starts its own new thread, so nothing limits how many checks run at once.
        new Thread(() -> {
            try {
                JSONObject body = new JSONObject()
                        .put("subscription", subscription)
                        .put("data", purchase.getOriginalJson())
                        .put("signature", purchase.getSignature())
                        .put("dollarEquivalent", dollarEquivalent)
                        .put("playerId", playerId);
                boolean answer = post(body.toString());
                mainHandler.post(() -> callback.onSuccess(answer));
            } catch (IOException | JSONException e) {
                mainHandler.post(() -> callback.onFail(e));
            }
        }).start();
    }

    private boolean post(String body) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(billingUrl).openConnection();
        try {
            connection.setRequestMethod("POST");
            connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            connection.setDoOutput(true);
            try (OutputStream out = connection.getOutputStream()) {
                out.write(body.getBytes(StandardCharsets.UTF_8));
            }
            // Reading the code completes the exchange. Any status but 200, including other 2xx
            // codes, becomes an IOException and so reaches onFail.
            int code = connection.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK) {
                throw new IOException("Billing check failed with HTTP " + code);
            }
            ByteArrayOutputStream answer = new ByteArrayOutputStream();
            try (InputStream in = connection.getInputStream()) {
                FileHelper.copyFile(in, answer);
            }
            // Boolean.parseBoolean ignores case and gives false for anything but "true". So a
            // reply of "TRUE\n" gives true after trim, while "yes" or an empty body gives false.
            return Boolean.parseBoolean(answer.toString("UTF-8").trim());
        } finally {
            // Runs on success and on every exception, releasing the connection either way.
            connection.disconnect();
        }
    }
}
