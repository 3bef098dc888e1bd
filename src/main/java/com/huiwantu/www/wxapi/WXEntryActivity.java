/*
 * Receives the intents WeChat sends back to the app, passes them through the SDK's handleIntent
 * into onResp, and closes itself right away. Only a successful SendAuth response goes further.
 * onResp builds the OAuth token request from the app id, key and code, runs it with OkHttp on a
 * new background thread, and sends the result to the page through GBUtils.callJsFunc. Every other
 * response, error reply or exception is only logged, so the page gets no callback in those cases.
 */
package com.huiwantu.www.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.torrora.and.Constant;
import com.torrora.and.utils.GBUtils;

import org.json.JSONObject;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * WeChat hands its answers to this activity (no UI of its own). A granted sign-in's code is traded for the
 * access token and openid, which the page gets as snsLoginBack (openType 4).
 */
public class WXEntryActivity extends Activity implements IWXAPIEventHandler {

    private static final String TAG = "gamebox.wx";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The launching intent carries WeChat's response, so it is handled on first creation as
        // well as on each later delivery through onNewIntent.
        handle(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent makes getIntent return this newer intent rather than the one that created the
        // activity.
        setIntent(intent);
        handle(intent);
    }

    private void handle(Intent intent) {
        // Prefers the shared IWXAPI held by GBUtils; the fallback builds one from the
        // WECHAT_APP_ID string resource.
        IWXAPI api = GBUtils.getInstance().getmWXAPI();
        if (api == null) { // the process was restarted since snsWxLogin
            api = WXAPIFactory.createWXAPI(this, GBUtils.getString(this, "WECHAT_APP_ID"));
        }
        api.handleIntent(intent, this);
        // finish runs as soon as handleIntent returns, so the activity never stays on screen; the
        // token exchange started in onResp continues on its own thread.
        finish();
    }

    @Override
    public void onReq(BaseReq req) {
    }

    @Override
    public void onResp(BaseResp resp) {
        // Cancelled, denied or non-login responses stop here with a debug log; only a granted
        // sign-in carries a code to exchange.
        if (!(resp instanceof SendAuth.Resp) || resp.errCode != BaseResp.ErrCode.ERR_OK) {
            Log.d(TAG, "onResp type: " + resp.getType() + " errCode: " + resp.errCode + " " + resp.errStr);
            return;
        }
        String appId = GBUtils.getInstance().getWXappID();
        String appKey = GBUtils.getInstance().getWXappKEY();
        // An empty app id from GBUtils makes both id and key fall back to string resources
        // together, so the pair always comes from one source.
        if (TextUtils.isEmpty(appId)) {
            appId = GBUtils.getString(this, "WECHAT_APP_ID");
            appKey = GBUtils.getString(this, "WECHAT_APP_KEY");
        }
        final String url = Constant.WX_API + "sns/oauth2/access_token?appid=" + appId + "&secret=" + appKey
                + "&code=" + ((SendAuth.Resp) resp).code + "&grant_type=authorization_code";
        // The HTTP call blocks, so it runs off the main thread that delivers onResp.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    Response response = new OkHttpClient().newCall(new Request.Builder().url(url).build()).execute();
                    JSONObject token = new JSONObject(response.body().string());
                    // A reply carrying errcode is logged as a failure; otherwise access_token and
                    // openid must be present, and a missing one throws JSONException into the
                    // catch below.
                    if (token.has("errcode")) {
                        Log.e(TAG, "access_token error: " + token);
                        return;
                    }
                    // Builds
                    // {"action":"snsLoginBack","params":{"accessToken":…,"userOpenId":…,"openType":4}}
                    // for the page.
                    JSONObject object = new JSONObject();
                    object.put("action", "snsLoginBack");
                    JSONObject paramsJson = new JSONObject();
                    paramsJson.put("accessToken", token.getString("access_token"));
                    paramsJson.put("userOpenId", token.getString("openid"));
                    paramsJson.put("openType", 4);
                    object.put("params", paramsJson);
                    GBUtils.callJsFunc(object);
                } catch (Exception e) {
                    Log.e(TAG, "access_token Exception: " + e.toString());
                }
            }
        }).start();
    }
}
