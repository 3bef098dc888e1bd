// Stand-in for the Bytedance Hume SDK (channel reader for ad installs, not available here): no channel.
package com.bytedance.hume.readapk;

import android.content.Context;

public class HumeSDK {

    public static String getChannel(Context context) {
        return null;
    }
}
