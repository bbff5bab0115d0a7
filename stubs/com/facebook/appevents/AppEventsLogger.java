/*
 * Stand-in for Facebook's AppEventsLogger, an analytics service served only as an AAR whose
 * dependencies are not served here. Each call writes one log line with what it was given; nothing
 * is sent anywhere.
 */
package com.facebook.appevents;

import android.content.Context;
import android.util.Log;

import java.math.BigDecimal;
import java.util.Currency;

public class AppEventsLogger {
    public static AppEventsLogger newLogger(Context context) {
        return new AppEventsLogger();
    }

    public void logPurchase(BigDecimal purchaseAmount, Currency currency) {
        Log.i("AppEventsLogger", "logPurchase " + purchaseAmount + " " + currency);
    }
}
