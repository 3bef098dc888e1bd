package com.torrora.and.activity;

import android.util.Log;

import com.tencent.smtt.sdk.WebView;

import java.util.HashMap;
import java.util.Map;

/**
 * WeChat H5 pay page (extras url, payType, orderNo, referer), loaded with the Referer the pay
 * provider checks; otherwise as AliWebPayActivity.
 */
public class WeChatWebPayActivity extends AliWebPayActivity {

    @Override
    protected void load(WebView webView, String url) {
        Log.d("gamebox", "WeChatWebPay payType: " + getIntent().getIntExtra("payType", 0)
                + " orderNo: " + getIntent().getStringExtra("orderNo"));
        Map<String, String> extraHeaders = new HashMap<String, String>();
        extraHeaders.put("Referer", getIntent().getStringExtra("referer"));
        webView.loadUrl(url, extraHeaders);
    }
}
