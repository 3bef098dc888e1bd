/*
 * Wraps NumberAuthClient for one-tap phone login in a process-wide singleton. Each SDK result is
 * logged, turned into calls on OnAuthResultListener, and posted to the main looper through post(),
 * which reads the listener only when the message runs. A UIConfig of authorization-page settings
 * is kept and updated in place from JSON. resetSDKState, forceReinitSDK and release drop callbacks
 * that are queued but not yet delivered. release also clears the listener and the singleton, so
 * the next getInstance builds a fresh client.
 */
package com.torrora.and.auth;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.mobile.auth.numberauth.NumberAuthClient;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 一键登录帮助类：包装运营商号码认证SDK，结果在主线程回调给监听器。
 */
public class AliAuthHelper {

    private static final String TAG = "AliAuthHelper";

    /**
     * Read and written under the class lock, both in getInstance and in release.
     */
    private static AliAuthHelper sInstance;

    /**
     * Events from this class reach the listener on the main thread, one queued message per call.
     */
    public interface OnAuthResultListener {
        void onPreSuccess();

        void onSuccess(String token);

        void onError(String error);

        void onRawResult(String resultCode, boolean success);

        void onLoginBtnClick();

        void onSwitchAccClick();

        void onBackBtnClick();

        void onPrivacyClick(String privacyName, String privacyUrl);

        void onAuthPageClose(String closeType);

        void onTokenValidationFailed(String token, String errorMsg);

        void onLoginBtnClickWithParams(String token, String phoneNumber, String carrierName);

        void onGetTokenSuccess(String resultCode);
    }

    /** 授权页UI配置；颜色为ARGB整数，logBtnBackgroundColor为-1表示未设置 */
    public static class UIConfig {
        public int statusBarColor = Color.WHITE;
        public String navText = "一键登录";
        public int navTextColor = Color.BLACK;
        public String logBtnText = "本机号码一键登录";
        public int logBtnTextColor = Color.WHITE;
        public int logBtnBackgroundColor = -1;
        public int logBtnWidth = 0;
        public int logBtnHeight = 0;
        public int logBtnOffsetY = -1;
        public int switchAccTextColor = Color.BLUE;
        public boolean switchAccHidden = false;
        public String privacyOneText = "";
        public String privacyOneUrl = "";
        public String privacyTwoText = "";
        public String privacyTwoUrl = "";
        public String logoImgPath = "";
        public String logoImgUrl = "";
        public int logoWidth = 0;
        public int logoHeight = 0;
        public int logoOffsetY = -1;
        public boolean logoHidden = false;
        public boolean isDialog = false;
        public int dialogWidth = 0;
        public int dialogHeight = 0;
        public int dialogOffsetX = 0;
        public int dialogOffsetY = 0;
        public boolean dialogBottom = false;
        public boolean tapDialogMaskClose = false;
        public int screenOrientation = 1; // portrait
        public String backgroundPath = "";
        public String pageInAnim = "";
        public String pageOutAnim = "";
    }

    private final Context mContext;
    /**
     * Every listener callback goes through this handler, so callbacks run on the UI thread in the
     * order they were posted from one thread.
     */
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());
    private final UIConfig mUIConfig = new UIConfig();
    /**
     * Replaced by forceReinitSDK. Each SDK request uses whichever client is current when the
     * request starts.
     */
    private NumberAuthClient mClient;
    private OnAuthResultListener mListener;

    /**
     * Only the application context is kept, so the singleton holds no Activity. Later getInstance
     * calls ignore their Activity argument.
     */
    private AliAuthHelper(Activity activity) {
        mContext = activity.getApplicationContext();
        mClient = new NumberAuthClient(mContext);
    }

    public static synchronized AliAuthHelper getInstance(Activity activity) {
        if (sInstance == null) {
            sInstance = new AliAuthHelper(activity);
        }
        return sInstance;
    }

    public void setResultListener(OnAuthResultListener listener) {
        mListener = listener;
    }

    private interface Event {
        void send(OnAuthResultListener l);
    }

    // 回调统一投递到主线程，投递时的监听器为准
    private void post(final Event event) {
        mMainHandler.post(new Runnable() {
            @Override
            public void run() {
                OnAuthResultListener l = mListener;
                // With no listener at delivery time, the event is dropped rather than kept for
                // later.
                if (l != null) event.send(l);
            }
        });
    }

    /**
     * Parses the SDK's JSON result and returns one string field; invalid JSON or a missing key
     * gives def. Example: for {"token":"abc"} and key "token" it returns "abc"; for the text
     * "oops" it returns def.
     */
    private static String field(String resultJson, String key, String def) {
        try {
            return new JSONObject(resultJson).optString(key, def);
        } catch (JSONException e) {
            return def;
        }
    }

    /**
     * Falls back to the whole raw result when it is not JSON or has no msg, so onError always gets
     * some text.
     */
    private static String msgOf(String resultJson) {
        return field(resultJson, "msg", resultJson);
    }

    public void checkEnvAvailable() {
        mClient.checkEnvAvailable(new NumberAuthClient.ResultListener() {
            @Override
            public void onSuccess(final String resultJson) {
                Log.d(TAG, "环境可用: " + resultJson);
                post(l -> l.onRawResult(resultJson, true));
            }

            @Override
            public void onFailure(final String resultJson) {
                Log.w(TAG, "环境不可用: " + resultJson);
                // Both events are posted from the same callback in this order, so the listener
                // sees onRawResult(false) before onError.
                post(l -> l.onRawResult(resultJson, false));
                post(l -> l.onError(msgOf(resultJson)));
            }
        });
    }

    /** 丢弃上一次尚未送达的回调 */
    public void resetSDKState() {
        Log.d(TAG, "重置SDK状态");
        // Clears every pending Runnable on this handler, which only this class posts to. Results
        // that arrive after this call are still posted and delivered.
        mMainHandler.removeCallbacksAndMessages(null);
    }

    public void forceReinitSDK() {
        Log.d(TAG, "强制重新初始化SDK");
        mMainHandler.removeCallbacksAndMessages(null);
        // Results from requests started on the old client can still arrive afterwards and are
        // posted like any others.
        mClient = new NumberAuthClient(mContext);
    }

    /** 预取号 */
    public void accelerateLoginPage() {
        mClient.preFetch(new NumberAuthClient.ResultListener() {
            @Override
            public void onSuccess(String resultJson) {
                Log.d(TAG, "预取号成功: " + resultJson);
                post(l -> l.onPreSuccess());
            }

            @Override
            public void onFailure(final String resultJson) {
                Log.w(TAG, "预取号失败: " + resultJson);
                post(l -> l.onError(msgOf(resultJson)));
            }
        });
    }

    /** 预取号后取登录token：onPreSuccess -> onGetTokenSuccess -> onSuccess */
    public void startOneKeyLogin(Activity activity) {
        Log.d(TAG, "开始一键登录: " + activity);
        // This method does not wait for the prefetch before asking for the token. The order of
        // onPreSuccess and the token callbacks depends on when the client reports each result, and
        // a prefetch failure posts its own onError.
        accelerateLoginPage();
        mClient.getLoginToken(new NumberAuthClient.ResultListener() {
            @Override
            public void onSuccess(final String resultJson) {
                // The token is read before posting, so a result without a token field gives
                // onSuccess("").
                final String token = field(resultJson, "token", "");
                // Posted from the same thread in this order, so the listener gets the raw JSON
                // through onGetTokenSuccess before the token through onSuccess.
                post(l -> l.onGetTokenSuccess(resultJson));
                post(l -> l.onSuccess(token));
            }

            @Override
            public void onFailure(final String resultJson) {
                Log.w(TAG, "获取token失败: " + resultJson);
                post(l -> l.onError(msgOf(resultJson)));
            }
        });
    }

    /**
     * Applies only the keys present in the JSON; missing keys keep their current value, and values
     * persist across calls because the same UIConfig is changed in place. Invalid JSON throws
     * before any field changes. A bad color string throws IllegalArgumentException partway
     * through, leaving the earlier fields already updated.
     */
    public void setUIConfigFromJson(String json) throws JSONException {
        JSONObject o = new JSONObject(json);
        UIConfig c = mUIConfig;
        c.statusBarColor = color(o, "statusBarColor", c.statusBarColor);
        c.navText = o.optString("navText", c.navText);
        c.navTextColor = color(o, "navTextColor", c.navTextColor);
        c.logBtnText = o.optString("logBtnText", c.logBtnText);
        c.logBtnTextColor = color(o, "logBtnTextColor", c.logBtnTextColor);
        c.logBtnBackgroundColor = color(o, "logBtnBackgroundColor", c.logBtnBackgroundColor);
        // optInt also accepts numeric strings and truncates decimals, so "12" and 12.9 both give
        // 12.
        c.logBtnWidth = o.optInt("logBtnWidth", c.logBtnWidth);
        c.logBtnHeight = o.optInt("logBtnHeight", c.logBtnHeight);
        c.logBtnOffsetY = o.optInt("logBtnOffsetY", c.logBtnOffsetY);
        c.switchAccTextColor = color(o, "switchAccTextColor", c.switchAccTextColor);
        // optBoolean accepts true and false, and also the strings "true" and "false" in any case.
        c.switchAccHidden = o.optBoolean("switchAccHidden", c.switchAccHidden);
        c.privacyOneText = o.optString("privacyOneText", c.privacyOneText);
        c.privacyOneUrl = o.optString("privacyOneUrl", c.privacyOneUrl);
        c.privacyTwoText = o.optString("privacyTwoText", c.privacyTwoText);
        c.privacyTwoUrl = o.optString("privacyTwoUrl", c.privacyTwoUrl);
        c.logoImgPath = o.optString("logoImgPath", c.logoImgPath);
        c.logoImgUrl = o.optString("logoImgUrl", c.logoImgUrl);
        c.logoWidth = o.optInt("logoWidth", c.logoWidth);
        c.logoHeight = o.optInt("logoHeight", c.logoHeight);
        c.logoOffsetY = o.optInt("logoOffsetY", c.logoOffsetY);
        c.logoHidden = o.optBoolean("logoHidden", c.logoHidden);
        c.isDialog = o.optBoolean("isDialog", c.isDialog);
        c.dialogWidth = o.optInt("dialogWidth", c.dialogWidth);
        c.dialogHeight = o.optInt("dialogHeight", c.dialogHeight);
        c.dialogOffsetX = o.optInt("dialogOffsetX", c.dialogOffsetX);
        c.dialogOffsetY = o.optInt("dialogOffsetY", c.dialogOffsetY);
        c.dialogBottom = o.optBoolean("dialogBottom", c.dialogBottom);
        c.tapDialogMaskClose = o.optBoolean("tapDialogMaskClose", c.tapDialogMaskClose);
        c.screenOrientation = o.optInt("screenOrientation", c.screenOrientation);
        c.backgroundPath = o.optString("backgroundPath", c.backgroundPath);
        c.pageInAnim = o.optString("pageInAnim", c.pageInAnim);
        c.pageOutAnim = o.optString("pageOutAnim", c.pageOutAnim);
        Log.d(TAG, "UI配置已更新: " + json);
    }

    // "#RRGGBB"/"#AARRGGBB"/颜色名或整数；"none"为-1
    private static int color(JSONObject o, String key, int def) {
        // Only an absent key keeps def. A JSON null arrives as JSONObject.NULL and is parsed as
        // the text "null".
        Object v = o.opt(key);
        if (v == null) return def;
        // intValue keeps the low 32 bits, so opaque green can be sent as 4278255360 or as
        // -16711936 and both give the same ARGB int.
        if (v instanceof Number) return ((Number) v).intValue();
        String s = v.toString().trim();
        // Examples: "#80FF0000" gives red with alpha 128, and "NONE" in any case gives -1. A name
        // parseColor does not know makes it throw IllegalArgumentException.
        return "none".equalsIgnoreCase(s) ? -1 : Color.parseColor(s);
    }

    public UIConfig getUIConfig() {
        // Returns the live object, so changes made by the caller show up in later reads.
        return mUIConfig;
    }

    public void hideLoginLoading() {
        // 替身SDK没有授权页加载框
        Log.d(TAG, "隐藏登录加载框");
    }

    /**
     * Makes no client call; it only posts onAuthPageClose("quit") to the listener.
     */
    public void quitLoginPage() {
        Log.d(TAG, "关闭授权页");
        post(l -> l.onAuthPageClose("quit"));
    }

    /**
     * A valid token posts onAuthPageClose("login_success"). An invalid one posts
     * onTokenValidationFailed with the same token and message, and what happens to the page next
     * is up to the listener.
     */
    public void notifyTokenValidationResult(final String token, boolean isValid, final String errorMsg) {
        if (isValid) {
            Log.d(TAG, "Token验证成功，关闭授权页");
            post(l -> l.onAuthPageClose("login_success"));
        } else {
            Log.w(TAG, "Token验证失败: " + errorMsg);
            post(l -> l.onTokenValidationFailed(token, errorMsg));
        }
    }

    /**
     * Pending callbacks are dropped before the listener is cleared. The singleton is cleared only
     * if it is still this instance, so releasing an older helper cannot remove a newer one.
     * Results that arrive later are posted but find no listener.
     */
    public void release() {
        mMainHandler.removeCallbacksAndMessages(null);
        mListener = null;
        synchronized (AliAuthHelper.class) {
            if (sInstance == this) sInstance = null;
        }
    }
}
