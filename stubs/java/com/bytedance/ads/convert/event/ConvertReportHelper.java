// Stand-in for the Bytedance ad-convert SDK's ConvertReportHelper (ad conversion tracking, not available here): logs each event.
package com.bytedance.ads.convert.event;

import android.util.Log;

public class ConvertReportHelper {

    public static void onEventRegister(String method, boolean success) {
        Log.d("AdStandIn", "Convert register " + method + " " + success);
    }

    public static void onEventPurchase(String type, String name, String id, int num, String channel,
                                       String currency, boolean success, int amount) {
        Log.d("AdStandIn", "Convert purchase " + type + " " + name + " " + id + " " + num + " "
                + channel + " " + currency + " " + success + " " + amount);
    }
}
