package com.torrora.and.activity;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import com.tencent.smtt.sdk.WebView;
import com.tencent.smtt.sdk.WebViewClient;

import java.util.HashMap;
import java.util.Map;

/**
 * WeChat H5 pay page (extras url, payType, orderNo, referer), loaded with the Referer the pay
 * provider checks. The weixin:// link it leads to is handed to WeChat; result OK then, CANCELED
 * when closed before.
 */
public class WeChatWebPayActivity extends Activity {

    private WebView payWebview;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String url = getIntent().getStringExtra("url");
        String referer = getIntent().getStringExtra("referer");
        Log.d("gamebox", "WeChatWebPay payType: " + getIntent().getIntExtra("payType", 0)
                + " orderNo: " + getIntent().getIntExtra("orderNo", 0));
        setResult(RESULT_CANCELED);
        payWebview = new WebView(this);
        payWebview.getSettings().setJavaScriptEnabled(true);
        payWebview.getSettings().setDomStorageEnabled(true);
        payWebview.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                Log.d("gamebox", "WeChatWebPay url: " + url);
                if (url.startsWith("weixin:") || url.startsWith("alipays:")) {
                    try {
                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                        setResult(RESULT_OK);
                    } catch (Exception e) {
                        Log.e("gamebox", "WeChatWebPay open app error: " + e.toString());
                    }
                    finish();
                    return true;
                }
                return false;
            }
        });
        setContentView(payWebview);
        Map<String, String> extraHeaders = new HashMap<String, String>();
        extraHeaders.put("Referer", referer);
        payWebview.loadUrl(url, extraHeaders);
    }

    @Override
    protected void onDestroy() {
        payWebview.destroy();
        super.onDestroy();
    }
}
