// Stand-in for the Bytedance AppLog SDK (analytics, not available here): logs each call.
package com.bytedance.applog;

import android.content.Context;
import android.util.Log;

public class AppLog {

    public static void init(Context context, InitConfig config) {
        Log.d("AdStandIn", "AppLog init " + config.appId + " channel " + config.channel);
    }

    public static void onResume(Context context) {
        Log.d("AdStandIn", "AppLog onResume");
    }

    public static void onPause(Context context) {
        Log.d("AdStandIn", "AppLog onPause");
    }
}
