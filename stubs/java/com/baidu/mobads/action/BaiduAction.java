// Stand-in for the Baidu OCPC BaiduAction SDK (ad conversion tracking, not available here): logs each event.
package com.baidu.mobads.action;

import android.util.Log;

import org.json.JSONObject;

public class BaiduAction {

    public static void setPrivacyStatus(int status) {
        Log.d("AdStandIn", "BaiduAction privacy " + status);
    }

    public static void logAction(String type, JSONObject values) {
        Log.d("AdStandIn", "BaiduAction " + type + " " + values);
    }
}
