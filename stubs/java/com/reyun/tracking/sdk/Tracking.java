// Stand-in for the Reyun Tracking SDK (ad analytics, not available here): logs each event.
package com.reyun.tracking.sdk;

import android.util.Log;

public class Tracking {

    public static void setLoginSuccessBusiness(String uid) {
        Log.d("AdStandIn", "Tracking login " + uid);
    }

    public static void setPaymentStart(String orderId, String payType, String currency, float amount) {
        Log.d("AdStandIn", "Tracking paymentStart " + orderId + " " + payType + " " + currency + " " + amount);
    }

    public static void setPayment(String orderId, String payType, String currency, float amount) {
        Log.d("AdStandIn", "Tracking payment " + orderId + " " + payType + " " + currency + " " + amount);
    }

    public static void exitSdk() {
        Log.d("AdStandIn", "Tracking exit");
    }
}
