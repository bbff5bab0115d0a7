/*
 * Stand-in for Yandex Metrica, an analytics service served only as an AAR whose dependencies are
 * not served here. Each call writes one log line with what it was given; nothing is sent anywhere.
 */
package com.yandex.metrica;

import android.content.Context;
import android.util.Log;

import java.util.Map;

public final class YandexMetrica {
    private static final String TAG = "YandexMetrica";

    public static void activate(Context context, YandexMetricaConfig config) {
        Log.i(TAG, "activate " + config.apiKey);
    }

    public static void enableActivityAutoTracking(Context context) {
        Log.i(TAG, "enableActivityAutoTracking");
    }

    public static void setUserProfileID(String userProfileID) {
        Log.i(TAG, "setUserProfileID " + userProfileID);
    }

    public static void reportEvent(String eventName, Map<String, Object> attributes) {
        Log.i(TAG, "reportEvent " + eventName + " " + attributes);
    }

    public static void reportRevenue(Revenue revenue) {
        Log.i(TAG, "reportRevenue " + revenue);
    }
}
