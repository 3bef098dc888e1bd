// Stand-in for the Bytedance ad-convert SDK's BDConvert (ad conversion tracking, not available here): logs init.
package com.bytedance.ads.convert;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import com.bytedance.ads.convert.config.BDConvertConfig;

public class BDConvert {

    public static final BDConvert INSTANCE = new BDConvert();

    public void init(Context context, BDConvertConfig config, Activity activity) {
        Log.d("AdStandIn", "BDConvert init " + config);
    }
}
