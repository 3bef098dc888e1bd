package com.huiwantu.www;

import android.webkit.ValueCallback;
import android.webkit.WebView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

import java.util.Map;

/** Robolectric's WebView shadow keeps only the last URL and script; the page's part needs every one. */
@Implements(WebView.class)
public class RecordingWebView extends ShadowWebView {
    @Implementation
    @Override
    protected void loadUrl(String url) {
        super.loadUrl(url);   // hands on to loadUrl(url, headers), which records it
    }

    @Implementation
    @Override
    protected void loadUrl(String url, Map<String, String> headers) {
        PageHost.record(url);
        super.loadUrl(url, headers);
    }

    @Implementation
    @Override
    protected void evaluateJavascript(String script, ValueCallback<String> callback) {
        PageHost.record("javascript:" + script);
        super.evaluateJavascript(script, callback);
    }
}
