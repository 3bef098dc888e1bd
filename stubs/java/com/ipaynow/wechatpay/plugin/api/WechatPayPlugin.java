// Stand-in for the ipaynow WeChat Pay plugin (billing service, not available here): pays nothing.
package com.ipaynow.wechatpay.plugin.api;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

public class WechatPayPlugin {

    private static final WechatPayPlugin INSTANCE = new WechatPayPlugin();

    public static WechatPayPlugin getInstance() {
        return INSTANCE;
    }

    public WechatPayPlugin init(Context context) {
        return this;
    }

    public WechatPayPlugin setCallResultActivity(Activity activity) {
        return this;
    }

    public void pay(String payParams) {
        Log.d("PayStandIn", "wechat pay not available: unpaid");
    }
}
