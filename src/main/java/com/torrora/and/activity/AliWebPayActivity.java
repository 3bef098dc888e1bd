/*
 * Hosts a WebView for an H5 pay page and watches its navigations. An alipays: or weixin: link is
 * opened with ACTION_VIEW and the activity finishes; any other URL loads in the page. The result
 * stays CANCELED unless the app link is started, which sets it to OK. Subclasses change how the
 * first URL is loaded by overriding load().
 */
package com.torrora.and.activity;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import com.tencent.smtt.sdk.WebView;
import com.tencent.smtt.sdk.WebViewClient;

/**
 * Alipay H5 pay page (extra url). The alipays:// link it leads to is handed to the Alipay app;
 * result OK then, CANCELED when closed before.
 */
public class AliWebPayActivity extends Activity {

    private WebView payWebview;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String url = getIntent().getStringExtra("url");
        // Set first, so that a back press or any finish before an app link leaves RESULT_CANCELED.
        setResult(RESULT_CANCELED);
        payWebview = new WebView(this);
        payWebview.getSettings().setJavaScriptEnabled(true);
        payWebview.getSettings().setDomStorageEnabled(true);
        payWebview.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                Log.d("gamebox", getClass().getSimpleName() + " url: " + url);
                if (url.startsWith("alipays:") || url.startsWith("weixin:")) {
                    try {
                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                        // If no app can handle the link, startActivity throws, the result stays
                        // CANCELED, and the activity still finishes below.
                        setResult(RESULT_OK);
                    } catch (Exception e) {
                        Log.e("gamebox", "web pay open app error: " + e.toString());
                    }
                    finish();
                    return true;
                }
                return false;
            }
        });
        setContentView(payWebview);
        load(payWebview, url);
    }

    protected void load(WebView webView, String url) {
        webView.loadUrl(url);
    }

    @Override
    protected void onDestroy() {
        // The WebView is destroyed together with the activity, before super.onDestroy.
        payWebview.destroy();
        super.onDestroy();
    }
}
