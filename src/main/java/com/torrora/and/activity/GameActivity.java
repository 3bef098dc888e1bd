/*
 * Reads the game URL and orientation from the intent, builds a WebView with JavaScript, DOM
 * storage and database storage turned on, and loads the URL in it. The WebView is destroyed with
 * the activity.
 */
package com.torrora.and.activity;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.util.Log;

import com.tencent.smtt.sdk.WebView;
import com.tencent.smtt.sdk.WebViewClient;

/**
 * Full-screen WebView that plays an H5 game. Extras: gameUrl, screenType (0 landscape, else portrait).
 */
public class GameActivity extends Activity {

    private WebView gameWebview;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String gameUrl = getIntent().getStringExtra("gameUrl");
        // A missing screenType defaults to 1, which means portrait. Only 0 gives sensor landscape,
        // so 2 or any other value also gives portrait.
        int screenType = getIntent().getIntExtra("screenType", 1);
        setRequestedOrientation(screenType == 0 ? ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE
                : ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        gameWebview = new WebView(this);
        gameWebview.getSettings().setJavaScriptEnabled(true);
        gameWebview.getSettings().setDomStorageEnabled(true);
        gameWebview.getSettings().setDatabaseEnabled(true);
        // A plain WebViewClient keeps link navigations inside this WebView instead of handing them
        // to another app.
        gameWebview.setWebViewClient(new WebViewClient());
        setContentView(gameWebview);
        Log.d("gamebox", "GameActivity gameUrl: " + gameUrl);
        gameWebview.loadUrl(gameUrl);
    }

    @Override
    protected void onDestroy() {
        gameWebview.destroy();
        super.onDestroy();
    }
}
