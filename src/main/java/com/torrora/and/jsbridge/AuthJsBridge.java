/*
 * Exposes native one-tap login to a web page: JavaScript calls the @JavascriptInterface methods,
 * which post their work to the main thread and drive an AliAuthHelper. Every outcome travels back
 * as a call to a named global JS function through callJavaScript. The login entry points first
 * check READ_PHONE_STATE, may ask for it, and then install a result listener that turns each
 * helper callback into a JSON payload. The host Activity must forward the permission outcome to
 * onPhoneStatePermissionResult, which can resume a pending login, and should call release when the
 * page goes away. The helper reference, the in-flight permission flag and the pending-login flag
 * are shared by all these paths.
 */
package com.torrora.and.jsbridge;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;
import android.webkit.JavascriptInterface;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.torrora.and.auth.AliAuthHelper;
import com.tencent.smtt.sdk.WebView;

import org.json.JSONObject;

/**
 * 认证JavaScript桥接类
 * 为H5页面提供一键登录功能的JS调用接口
 * 支持UI配置
 */
public class AuthJsBridge {

    private static final String TAG = "AuthJsBridge";

    /**
     * Set to null by release. After that, checkPhoneStatePermission returns true,
     * isPermissionDeclared returns false through its catch, and ensureResultListener returns at
     * once without creating a helper.
     */
    private Activity mActivity;
    /**
     * Target of every evaluateJavascript call. callJavaScript tests it before mActivity, so after
     * release the null WebView ends the check before isFinishing could be called on the null
     * Activity.
     */
    private WebView mWebView;
    /**
     * Null when the three-argument constructor got false, or after release. ensureResultListener
     * and onPhoneStatePermissionResult create it on demand. The configuration setters only use it
     * if it already exists; otherwise they report the helper as uninitialized.
     */
    private AliAuthHelper mAuthHelper;
    /**
     * Bound to the main Looper so that calls arriving from JavaScript, which the WebView may
     * deliver off the UI thread, run dialogs, toasts, helper calls and evaluateJavascript on the
     * UI thread in the order they were posted. Its postDelayed also spaces resetSDKState from the
     * later prefetch or login step.
     */
    private Handler mMainHandler;
    // 是否已被授予电话状态权限（可选）
    private boolean mHasPermission;

    /**
     * Request code passed to requestPermissions. The host's permission result handler must match
     * this code and pass the outcome to onPhoneStatePermissionResult, or the in-flight flag below
     * never clears.
     */
    private static final int REQ_READ_PHONE_STATE = 10010;

    /**
     * Set when a request starts. Cleared by onPhoneStatePermissionResult or by cancelling the
     * explanation dialog. While it is set, further calls to requestPhoneStatePermissionInternal
     * return without prompting.
     */
    private boolean isRequestingPermission = false; // 防重复标记
    /**
     * Set by preAuth and startOneKeyLogin when they stop for the permission.
     * onPhoneStatePermissionResult clears it and, on a grant, starts one-tap login, so a grant
     * that follows preAuth also runs the login rather than the prefetch.
     */
    private boolean pendingStartLogin = false; // 授权通过后继续执行的一键登录标记

    public AuthJsBridge(Activity activity, WebView webView) {
        // Assumes the permission is held, so the helper and its listener are created immediately.
        this(activity, webView, true);
    }

    /**
     * @param activity      宿主Activity
     * @param webView       对应的WebView
     * @param hasPhonePermission 是否拥有READ_PHONE_STATE权限（可由外部传入，避免重复检测）
     */
    public AuthJsBridge(Activity activity, WebView webView, boolean hasPhonePermission) {
        this.mActivity = activity;
        this.mWebView = webView;
        this.mMainHandler = new Handler(Looper.getMainLooper());
        // Stored as given; checkPhoneStatePermission and onPhoneStatePermissionResult later
        // overwrite it with the live permission state.
        this.mHasPermission = hasPhonePermission;

        // With false, no helper is created here. The first login entry point, or a granted
        // permission, builds it later through ensureResultListener.
        if (hasPhonePermission) {
            // The listener set below stays in effect only until ensureResultListener runs. Each
            // login entry point calls that method, and it installs a second listener with the same
            // event-to-function mapping but fewer log lines.
            this.mAuthHelper = AliAuthHelper.getInstance(activity);
            // 设置认证结果监听
            this.mAuthHelper.setResultListener(new AliAuthHelper.OnAuthResultListener() {
                @Override
                public void onPreSuccess() {
                    Log.d(TAG, "预取号成功");
                    callJavaScript("onAuthPreSuccess", "{}");
                }

                @Override
                public void onSuccess(String token) {
                    Log.d(TAG, "一键登录成功");
                    try {
                        // For token abc the page's onAuthResult receives
                        // {"success":true,"token":"abc"}. onError uses the same function with
                        // success false and an error field, so the page tells the two outcomes
                        // apart by the success field.
                        JSONObject result = new JSONObject();
                        result.put("success", true);
                        result.put("token", token);
                        callJavaScript("onAuthResult", result.toString());
                    } catch (Exception e) {
                        Log.e(TAG, "构建成功结果失败", e);
                    }
                }

                @Override
                public void onError(String error) {
                    Log.e(TAG, "一键登录失败: " + error);
                    try {
                        JSONObject result = new JSONObject();
                        result.put("success", false);
                        result.put("error", error);
                        callJavaScript("onAuthResult", result.toString());
                    } catch (Exception e) {
                        Log.e(TAG, "构建失败结果失败", e);
                    }
                }

                @Override
                public void onRawResult(String resultCode, boolean success) {
                    Log.d(TAG, "收到原始结果: success=" + success);
                    try {
                        JSONObject result = new JSONObject();
                        result.put("success", success);
                        // resultCode must be JSON object text. Anything else throws here, and the
                        // catch sends a second-form onAuthRawResult with success false and the
                        // untouched text under rawResultString, so the page still receives exactly
                        // one call.
                        result.put("rawResult", new JSONObject(resultCode));
                        result.put("timestamp", System.currentTimeMillis());

                        callJavaScript("onAuthRawResult", result.toString());
                    } catch (Exception e) {
                        Log.e(TAG, "处理原始结果失败", e);
                        try {
                            JSONObject errorResult = new JSONObject();
                            errorResult.put("success", false);
                            errorResult.put("error", "处理结果失败: " + e.getMessage());
                            errorResult.put("rawResultString", resultCode);
                            callJavaScript("onAuthRawResult", errorResult.toString());
                        } catch (Exception innerE) {
                            Log.e(TAG, "处理错误回调失败", innerE);
                        }
                    }
                }

                @Override
                public void onLoginBtnClick() {
                    Log.d(TAG, "🎯 AuthJsBridge收到登录按钮点击事件");
                    Log.d(TAG, "📞 即将调用 callJavaScript('onAuthLoginBtnClick', '{}')");
                    callJavaScript("onAuthLoginBtnClick", "{}");
                    Log.d(TAG, "✅ 已调用 callJavaScript('onAuthLoginBtnClick', '{}')");
                }

                @Override
                public void onSwitchAccClick() {
                    Log.d(TAG, "切换账号按钮被点击");
                    callJavaScript("onAuthSwitchAccClick", "{}");
                }

                /**
                 * 返回按钮点击的回调
                 */
                @Override
                public void onBackBtnClick() {
                    Log.d(TAG, "返回按钮被点击");
                    callJavaScript("onAuthBackBtnClick", "{}");
                }

                @Override
                public void onPrivacyClick(String privacyName, String privacyUrl) {
                    Log.d(TAG, "隐私协议被点击: " + privacyName + " = " + privacyUrl);
                    try {
                        // Both values go through JSONObject, which escapes quotes, so the payload
                        // still reaches JS as a well-formed object literal when callJavaScript
                        // inserts it.
                        JSONObject privacyInfo = new JSONObject();
                        privacyInfo.put("privacyName", privacyName);
                        privacyInfo.put("privacyUrl", privacyUrl);
                        callJavaScript("onAuthPrivacyClick", privacyInfo.toString());
                    } catch (Exception e) {
                        Log.e(TAG, "构建隐私协议点击结果失败", e);
                    }
                }

                @Override
                public void onAuthPageClose(String closeType) {
                    Log.d(TAG, "授权页被关闭: " + closeType);
                    try {
                        JSONObject result = new JSONObject();
                        result.put("reason", closeType);
                        callJavaScript("onAuthPageClose", result.toString());
                    } catch (Exception e) {
                        Log.e(TAG, "构建授权页关闭结果失败", e);
                    }
                }

                @Override
                public void onTokenValidationFailed(String token, String errorMsg) {
                    Log.d(TAG, "Token验证失败: " + errorMsg);
                    try {
                        JSONObject result = new JSONObject();
                        result.put("token", token);
                        result.put("errorMsg", errorMsg);
                        callJavaScript("onTokenValidationFailed", result.toString());
                    } catch (Exception e) {
                        Log.e(TAG, "构建Token验证失败结果失败", e);
                    }
                }

                @Override
                public void onLoginBtnClickWithParams(String token, String phoneNumber, String carrierName) {
                    Log.d(TAG, "🎯 收到登录按钮点击事件（携带参数）");
                    Log.d(TAG, "📞 手机号: " + phoneNumber);
                    Log.d(TAG, "📡 运营商: " + carrierName);
                    try {
                        JSONObject paramObj = new JSONObject();
                        paramObj.put("token", token);
                        paramObj.put("phoneNumber", phoneNumber);
                        paramObj.put("carrierName", carrierName);
                        // The timestamp is taken when the event is forwarded, in milliseconds
                        // since the epoch, not when the helper produced it.
                        paramObj.put("timestamp", System.currentTimeMillis());
                        callJavaScript("onAuthLoginBtnClickWithParams", paramObj.toString());
                        Log.d(TAG, "✅ 已通知webview登录按钮点击事件及参数");
                    } catch (Exception e) {
                        Log.e(TAG, "构建登录参数失败", e);
                    }
                }

                @Override
                public void onGetTokenSuccess(String resultCode) {
                    Log.d(TAG, "🎯 收到Token获取成功事件");

                    try {
                        // 解析resultCode中的Token信息
                        JSONObject resultObj = new JSONObject(resultCode);
                        // Missing keys become empty strings, and vendorName is renamed to
                        // carrierName on its way to JS. For example, resultCode
                        // {"token":"t1","vendorName":"v"} forwards token t1, an empty phoneNumber
                        // and carrierName v.
                        String token = resultObj.optString("token", "");
                        String phoneNumber = resultObj.optString("phoneNumber", "");
                        String carrierName = resultObj.optString("vendorName", "");

                        Log.d(TAG, "🔍 解析的Token信息:");
                        // Only whether a token exists is written to the log; its value is masked.
                        Log.d(TAG, "  token: " + (token.isEmpty() ? "空" : "***"));
                        Log.d(TAG, "  phoneNumber: " + phoneNumber);
                        Log.d(TAG, "  vendorName: " + carrierName);

                        // With an empty or absent token nothing is sent, so the page gets no event
                        // for this callback. Text that is not JSON is caught below and only
                        // logged.
                        if (!token.isEmpty()) {
                            Log.d(TAG, "📞 传递完整Token信息给webview");
                            // Reuses the listener's own method, so this path produces the same
                            // onAuthLoginBtnClickWithParams payload as a direct helper callback.
                            onLoginBtnClickWithParams(token, phoneNumber, carrierName);
                        }

                    } catch (Exception e) {
                        Log.e(TAG, "解析Token成功结果失败", e);
                    }
                }
            });
        } else {
            Log.w(TAG, "用户未同意电话状态权限，一键登录功能不可用");
            this.mAuthHelper = null; // 明确禁用
        }
    }

    /**
     * 确保在使用前已经设置好结果监听器
     */
    private void ensureResultListener() {
        // Returns without a listener once release has nulled the Activity. Callers then still see
        // mAuthHelper as null and report the helper as uninitialized.
        if (mActivity == null) return;
        if (mAuthHelper == null) {
            // 在用户授权后动态创建
            try {
                // A failure here is only logged. mAuthHelper stays null, and the caller's null
                // check turns that into an error message for JS.
                mAuthHelper = AliAuthHelper.getInstance(mActivity);
            } catch (Exception e) {
                Log.e(TAG, "ensureResultListener 获取AliAuthHelper失败", e);
                return;
            }
        }

        // 监听器若已存在则重新设置（幂等）
        mAuthHelper.setResultListener(new AliAuthHelper.OnAuthResultListener() {
            // Each call installs a new listener object, replacing whatever was set before,
            // including the constructor's listener. It maps helper events to the same JS function
            // names.
            @Override
            public void onPreSuccess() {
                callJavaScript("onAuthPreSuccess", "{}");
            }

            @Override
            public void onSuccess(String token) {
                try {
                    JSONObject obj = new JSONObject();
                    obj.put("success", true);
                    obj.put("token", token);
                    callJavaScript("onAuthResult", obj.toString());
                } catch (Exception e) {
                    Log.e(TAG, "onSuccess build err", e);
                }
            }

            @Override
            public void onError(String error) {
                try {
                    JSONObject obj = new JSONObject();
                    obj.put("success", false);
                    obj.put("error", error);
                    callJavaScript("onAuthResult", obj.toString());
                } catch (Exception e) {
                    Log.e(TAG, "onError build err", e);
                }
            }

            @Override
            public void onRawResult(String resultCode, boolean success) {
                try {
                    JSONObject obj = new JSONObject();
                    obj.put("success", success);
                    // Unlike the constructor's listener, a resultCode that is not JSON object text
                    // is only logged here, and the page receives no onAuthRawResult call at all.
                    obj.put("rawResult", new JSONObject(resultCode));
                    obj.put("timestamp", System.currentTimeMillis());
                    callJavaScript("onAuthRawResult", obj.toString());
                } catch (Exception e) {
                    Log.e(TAG, "onRawResult err", e);
                }
            }

            @Override
            public void onLoginBtnClick() {
                callJavaScript("onAuthLoginBtnClick", "{}");
            }

            @Override
            public void onSwitchAccClick() {
                callJavaScript("onAuthSwitchAccClick", "{}");
            }

            @Override
            public void onBackBtnClick() {
                callJavaScript("onAuthBackBtnClick", "{}");
            }

            @Override
            public void onTokenValidationFailed(String token, String errorMsg) {
                try {
                    JSONObject obj = new JSONObject();
                    obj.put("token", token);
                    obj.put("errorMsg", errorMsg);
                    callJavaScript("onTokenValidationFailed", obj.toString());
                } catch (Exception e) {
                    Log.e(TAG, "onTokenValidationFailed err", e);
                }
            }

            @Override
            public void onLoginBtnClickWithParams(String token, String phoneNumber, String carrierName) {
                try {
                    JSONObject obj = new JSONObject();
                    obj.put("token", token);
                    obj.put("phoneNumber", phoneNumber);
                    obj.put("carrierName", carrierName);
                    obj.put("timestamp", System.currentTimeMillis());
                    callJavaScript("onAuthLoginBtnClickWithParams", obj.toString());
                } catch (Exception e) {
                    Log.e(TAG, "onLoginBtnClickWithParams err", e);
                }
            }

            @Override
            public void onGetTokenSuccess(String resultCode) {
                try {
                    // Parsed the same way as in the constructor's listener: vendorName is
                    // forwarded as carrierName, and an empty token sends nothing.
                    JSONObject resultObj = new JSONObject(resultCode);
                    String token = resultObj.optString("token", "");
                    String phoneNumber = resultObj.optString("phoneNumber", "");
                    String carrierName = resultObj.optString("vendorName", "");
                    if (!token.isEmpty()) {
                        onLoginBtnClickWithParams(token, phoneNumber, carrierName);
                    }
                } catch (Exception e) {
                    Log.e(TAG, "onGetTokenSuccess parse err", e);
                }
            }

            @Override
            public void onAuthPageClose(String closeType) {
                try {
                    JSONObject obj = new JSONObject();
                    obj.put("reason", closeType);
                    callJavaScript("onAuthPageClose", obj.toString());
                } catch (Exception e) {
                    Log.e(TAG, "onAuthPageClose err", e);
                }
            }

            @Override
            public void onPrivacyClick(String privacyName, String privacyUrl) {
                try {
                    JSONObject obj = new JSONObject();
                    obj.put("privacyName", privacyName);
                    obj.put("privacyUrl", privacyUrl);
                    callJavaScript("onAuthPrivacyClick", obj.toString());
                } catch (Exception e) {
                    Log.e(TAG, "onPrivacyClick err", e);
                }
            }
        });
    }

    /**
     * 检查环境是否可用
     */
    @JavascriptInterface
    public void checkEnvAvailable() {
        Log.d(TAG, "JS调用检查环境");

        // Posting moves the permission check, any prompt and the helper call onto the UI thread.
        // The method itself returns to JS at once, and the answer arrives later through a JS
        // callback.
        mMainHandler.post(new Runnable() {
            @Override
            public void run() {
                // 仅在清单中声明且未授权时才申请权限
                if (!checkPhoneStatePermission() && isPermissionDeclared(Manifest.permission.READ_PHONE_STATE)) {
                    // allowRationaleDialog is false, so no explanation dialog appears. pendingStartLogin
                    // is not set, so a later grant does not rerun the environment check.
                    requestPhoneStatePermissionInternal(false);
                    // The page gets this failure immediately, before the user answers the system
                    // prompt. After a grant, the page must call checkEnvAvailable again itself.
                    callJavaScript("onAuthResult", "{\"success\":false,\"error\":\"缺少电话状态权限，已发起权限申请\"}");
                    return;
                }
                // 确保有结果监听器
                ensureResultListener();
                if (mAuthHelper != null) {
                    // The environment result comes back through the listener installed just above,
                    // not through a return value.
                    mAuthHelper.checkEnvAvailable();
                } else {
                    callJavaScript("onAuthResult", "{\"success\":false,\"error\":\"认证Helper未初始化\"}");
                }
            }
        });
    }


    /**
     * 预取号
     */
    @JavascriptInterface
    public void preAuth() {
        Log.d(TAG, "JS调用预取号");

        mMainHandler.post(new Runnable() {
            @Override
            public void run() {
                // checkPhoneStatePermission already returns true when the permission is not
                // declared, so this branch is taken only for a declared permission that is not
                // granted.
                if (!checkPhoneStatePermission() && isPermissionDeclared(Manifest.permission.READ_PHONE_STATE)) {
                    // 记录待执行操作
                    pendingStartLogin = true;
                    // 触发权限申请
                    requestPhoneStatePermissionInternal(true);
                    // Sent even when the explanation dialog is shown instead of the system prompt,
                    // so the page learns of the missing permission before the user decides.
                    callJavaScript("onAuthResult", "{\"success\":false,\"error\":\"缺少电话状态权限，已发起权限申请\"}");
                    return;
                }
                ensureResultListener();

                // resetSDKState runs first and accelerateLoginPage runs 50 ms later. mAuthHelper
                // is read again when the delayed task runs, and is null once release() ran.
                if (mAuthHelper != null) {
                    // 重置SDK状态，确保预取号不受UI界面影响
                    mAuthHelper.resetSDKState();

                    // 延迟加速登录页面，确保状态重置完成
                    mMainHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (mAuthHelper != null) mAuthHelper.accelerateLoginPage();
                        }
                    }, 50); // 延迟50ms执行预取号
                } else {
                    callJavaScript("onAuthResult", "{\"success\":false,\"error\":\"认证Helper未初始化\"}");
                }
            }
        });
    }

    /**
     * 开始一键登录
     */
    @JavascriptInterface
    public void startOneKeyLogin() {
        Log.d(TAG, "JS调用一键登录");

        // 确保在主线程执行，避免UI崩溃
        mMainHandler.post(new Runnable() {
            @Override
            public void run() {
                // There is no declaration test here, but checkPhoneStatePermission returns true
                // for an undeclared permission, so the outcome matches the other entry points.
                if (!checkPhoneStatePermission()) {
                    pendingStartLogin = true; // 记录等待继续
                    requestPhoneStatePermissionInternal(true);
                    // The error reaches the page at once, and the real login may follow later from
                    // onPhoneStatePermissionResult. The page can therefore see a failure followed
                    // by login events.
                    callJavaScript("onAuthResult", "{\"success\":false,\"error\":\"缺少电话状态权限，已发起权限申请\"}");
                    return;
                }
                ensureResultListener();

                // resetSDKState runs now and the login runs 200 ms later. The delayed task checks
                // mAuthHelper again because release may run in between. Each call schedules its
                // own delayed start, and none is cancelled by a later call.
                if (mAuthHelper != null && mActivity != null) {
                    // 重置SDK状态，确保重复点击不出错
                    mAuthHelper.resetSDKState();

                    // 延迟确保UI界面完全初始化完成
                    mMainHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (mAuthHelper != null) mAuthHelper.startOneKeyLogin(mActivity);
                        }
                    }, 200); // 延迟200ms确保UI完全初始化
                } else {
                    callJavaScript("onAuthResult", "{\"success\":false,\"error\":\"认证Helper或Activity未初始化\"}");
                }
            }
        });
    }

    /**
     * 开始一键登录（带配置参数）
     *
     * @param configJson 登录配置JSON字符串
     */
    @JavascriptInterface
    public void startOneKeyLoginWithConfig(final String configJson) {
        Log.d(TAG, "JS调用一键登录（带配置）: " + configJson);

        // 确保在主线程执行，避免UI崩溃
        mMainHandler.post(new Runnable() {
            @Override
            public void run() {
                // No pending flag is set here, so a later grant does not resume this call; the
                // page must call again with its configuration.
                if (!checkPhoneStatePermission() && isPermissionDeclared(Manifest.permission.READ_PHONE_STATE)) {
                    requestPhoneStatePermissionInternal(true); // 直接请求权限
                    callJavaScript("onAuthResult", "{\"success\":false,\"error\":\"缺少电话状态权限，已发起权限申请\"}");
                    return;
                }
                // Parsing here only validates the text. Text that is not a JSON object, such as an
                // array or plain text, goes to the catch and the helper is never touched. Any
                // exception from the helper calls below lands in the same catch and is reported
                // with the same format message.
                try {
                    // 校验配置参数格式
                    new JSONObject(configJson);

                    ensureResultListener();

                    if (mAuthHelper != null && mActivity != null) {
                        mAuthHelper.setUIConfigFromJson(configJson);
                        // Unlike startOneKeyLogin, there is no resetSDKState call and no delay.
                        // The configuration is applied and the login started in the same
                        // main-thread task.
                        mAuthHelper.startOneKeyLogin(mActivity);
                    } else {
                        callJavaScript("onAuthResult", "{\"success\":false,\"error\":\"认证Helper或Activity未初始化\"}");
                    }

                } catch (Exception e) {
                    Log.e(TAG, "解析配置参数失败", e);
                    callJavaScript("onAuthResult", "{\"success\":false,\"error\":\"配置参数格式错误\"}");
                }
            }
        });
    }

    /**
     * 获取SDK版本信息
     */
    @JavascriptInterface
    public String getSDKVersion() {
        // Runs on the calling JS thread and returns synchronously. Both values are fixed literals,
        // not read from the helper.
        try {
            JSONObject version = new JSONObject();
            version.put("sdkVersion", "2.14.10");
            version.put("bridgeVersion", "1.0.0");
            return version.toString();
        } catch (Exception e) {
            Log.e(TAG, "获取版本信息失败", e);
            return "{\"error\":\"获取版本信息失败\"}";
        }
    }

    /**
     * 设置认证密钥（仅回调设置成功，不保存密钥）
     */
    @JavascriptInterface
    public void setAuthSecret(String secret) {
        Log.d(TAG, "JS设置认证密钥");

        try {
            // Not posted to the main handler; callJavaScript does its own posting, so the JS
            // handler still runs on the UI thread.
            callJavaScript("onAuthConfigResult", "{\"success\":true,\"message\":\"密钥设置成功\"}");

        } catch (Exception e) {
            Log.e(TAG, "设置密钥失败", e);
            callJavaScript("onAuthConfigResult", "{\"success\":false,\"error\":\"设置密钥失败\"}");
        }
    }

    /**
     * 重置SDK状态
     * 当出现状态异常时调用
     */
    @JavascriptInterface
    public void resetSDKState() {
        Log.d(TAG, "JS调用重置SDK状态");

        mMainHandler.post(new Runnable() {
            @Override
            public void run() {
                // Success is reported once the helper call returns. ensureResultListener is not
                // called here, so before any login entry point has created the helper, the page
                // gets the uninitialized error.
                if (mAuthHelper != null) {
                    mAuthHelper.resetSDKState();
                    callJavaScript("onAuthConfigResult", "{\"success\":true,\"message\":\"SDK状态重置成功\"}");
                } else {
                    callJavaScript("onAuthConfigResult", "{\"success\":false,\"error\":\"认证Helper未初始化\"}");
                }
            }
        });
    }

    /**
     * 强制重新初始化SDK
     * 当SDK出现严重问题时使用
     */
    @JavascriptInterface
    public void forceReinitSDK() {
        Log.d(TAG, "JS调用强制重新初始化SDK");

        mMainHandler.post(new Runnable() {
            @Override
            public void run() {
                // Same rule as resetSDKState: an existing helper is required, and nothing is
                // created here.
                if (mAuthHelper != null) {
                    mAuthHelper.forceReinitSDK();
                    callJavaScript("onAuthConfigResult", "{\"success\":true,\"message\":\"SDK强制重新初始化成功\"}");
                } else {
                    callJavaScript("onAuthConfigResult", "{\"success\":false,\"error\":\"认证Helper未初始化\"}");
                }
            }
        });
    }

    /**
     * 通知登录完成
     * 当webview登录成功后调用
     *
     * @param success  登录是否成功
     * @param userInfo 用户信息（JSON字符串）
     */
    @JavascriptInterface
    public void notifyLoginComplete(final boolean success, final String userInfo) {
        Log.d(TAG, "JS通知登录完成: success=" + success + ", userInfo=" + userInfo);

        mMainHandler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    JSONObject result = new JSONObject();
                    result.put("success", success);
                    result.put("timestamp", System.currentTimeMillis());

                    // There are three outcomes. Success with non-empty text nests that text,
                    // parsed, under userInfo. Success with empty or null userInfo sends only
                    // success and timestamp. Failure puts userInfo, or a default message when it
                    // is null, under error as a string.
                    if (success && !TextUtils.isEmpty(userInfo)) {
                        // userInfo that is not a JSON object throws here, so the page receives the
                        // generic failure payload from the catch instead of a success.
                        JSONObject userInfoObj = new JSONObject(userInfo);
                        result.put("userInfo", userInfoObj);
                        Log.d(TAG, "✅ webview登录成功，用户信息: " + userInfo);
                    } else if (!success) {
                        result.put("error", userInfo != null ? userInfo : "登录失败");
                        Log.d(TAG, "❌ webview登录失败: " + userInfo);
                    }

                    // 回调JS登录完成结果
                    callJavaScript("onWebViewLoginComplete", result.toString());

                } catch (Exception e) {
                    Log.e(TAG, "处理webview登录完成通知失败", e);
                    callJavaScript("onWebViewLoginComplete", "{\"success\":false,\"error\":\"处理登录结果失败\"}");
                }
            }
        });
    }

    /**
     * 设置UI配置
     *
     * @param configJson UI配置JSON字符串
     */
    @JavascriptInterface
    public void setUIConfig(final String configJson) {
        Log.d(TAG, "JS设置UI配置: " + configJson);

        mMainHandler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    // The string goes to the helper without local parsing. How a malformed string
                    // is treated is up to setUIConfigFromJson; only an exception it throws
                    // produces the failure payload below.
                    if (mAuthHelper != null) {
                        // 直接使用JSON字符串，让AliAuthHelper处理配置更新
                        mAuthHelper.setUIConfigFromJson(configJson);

                        callJavaScript("onAuthConfigResult", "{\"success\":true,\"message\":\"UI配置设置成功\"}");
                    } else {
                        callJavaScript("onAuthConfigResult", "{\"success\":false,\"error\":\"认证Helper未初始化\"}");
                    }

                } catch (Exception e) {
                    Log.e(TAG, "设置UI配置失败", e);
                    // JSONObject.quote wraps the text in quotes and escapes it, so an exception
                    // message containing quotes or backslashes still yields valid JSON for
                    // callJavaScript.
                    callJavaScript("onAuthConfigResult", "{\"success\":false,\"error\":" + JSONObject.quote("设置UI配置失败: " + e.getMessage()) + "}");
                }
            }
        });
    }

    /**
     * 设置弹窗配置（通过JS直接调用）
     */
    @JavascriptInterface
    public void setDialogConfig(
            final int width,
            final int height,
            final int offsetX,
            final int offsetY,
            final boolean bottom,
            final boolean tapMaskClose
    ) {
        Log.d(TAG, "JS设置弹窗配置: 宽度=" + width + ", 高度=" + height + ", X偏移=" + offsetX + ", Y偏移=" + offsetY);

        mMainHandler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    if (mAuthHelper != null) {
                        // 构建配置JSON
                        JSONObject config = new JSONObject();
                        // Every argument is sent, zeros included, and isDialog is always true. For
                        // example, 300, 400, 0, 0, true, false yields dialogWidth 300,
                        // dialogHeight 400, both offsets 0, dialogBottom true and
                        // tapDialogMaskClose false.
                        config.put("isDialog", true);
                        config.put("dialogWidth", width);
                        config.put("dialogHeight", height);
                        config.put("dialogOffsetX", offsetX);
                        config.put("dialogOffsetY", offsetY);
                        config.put("dialogBottom", bottom);
                        config.put("tapDialogMaskClose", tapMaskClose);

                        // 更新配置
                        mAuthHelper.setUIConfigFromJson(config.toString());

                        callJavaScript("onAuthConfigResult", "{\"success\":true,\"message\":\"弹窗配置设置成功\"}");
                    } else {
                        callJavaScript("onAuthConfigResult", "{\"success\":false,\"error\":\"认证Helper未初始化\"}");
                    }

                } catch (Exception e) {
                    Log.e(TAG, "设置弹窗配置失败", e);
                    callJavaScript("onAuthConfigResult", "{\"success\":false,\"error\":" + JSONObject.quote("设置弹窗配置失败: " + e.getMessage()) + "}");
                }
            }
        });
    }

    /**
     * 设置页面配置（通过JS直接调用）
     */
    @JavascriptInterface
    public void setPageConfig(
            final String backgroundPath,
            final String pageInAnim,
            final String pageOutAnim
    ) {
        Log.d(TAG, "JS设置页面配置: 背景=" + backgroundPath + ", 进入动画=" + pageInAnim + ", 退出动画=" + pageOutAnim);

        mMainHandler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    if (mAuthHelper != null) {
                        // 构建配置JSON
                        JSONObject config = new JSONObject();
                        // Null or empty strings are left out of the JSON, so a call with all three
                        // empty sends {} to the helper.
                        if (backgroundPath != null && !backgroundPath.isEmpty()) {
                            config.put("backgroundPath", backgroundPath);
                        }
                        if (pageInAnim != null && !pageInAnim.isEmpty()) {
                            config.put("pageInAnim", pageInAnim);
                        }
                        if (pageOutAnim != null && !pageOutAnim.isEmpty()) {
                            config.put("pageOutAnim", pageOutAnim);
                        }

                        // 更新配置
                        mAuthHelper.setUIConfigFromJson(config.toString());

                        callJavaScript("onAuthConfigResult", "{\"success\":true,\"message\":\"页面配置设置成功\"}");
                    } else {
                        callJavaScript("onAuthConfigResult", "{\"success\":false,\"error\":\"认证Helper未初始化\"}");
                    }

                } catch (Exception e) {
                    Log.e(TAG, "设置页面配置失败", e);
                    callJavaScript("onAuthConfigResult", "{\"success\":false,\"error\":" + JSONObject.quote("设置页面配置失败: " + e.getMessage()) + "}");
                }
            }
        });
    }

    /**
     * 设置登录按钮样式（通过JS直接调用）
     */
    @JavascriptInterface
    public void setLogBtnStyle(
            final String text,
            final String textColor,
            final String backgroundColor,
            final int width,
            final int height,
            final int offsetY
    ) {
        Log.d(TAG, "JS设置登录按钮样式: 文字=" + text + ", 文字颜色=" + textColor + ", 背景色=" + backgroundColor);

        mMainHandler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    if (mAuthHelper != null) {
                        // 构建配置JSON
                        JSONObject config = new JSONObject();
                        if (text != null && !text.isEmpty()) {
                            config.put("logBtnText", text);
                        }
                        if (textColor != null && !textColor.isEmpty()) {
                            config.put("logBtnTextColor", textColor);
                        }
                        if (backgroundColor != null && !backgroundColor.isEmpty()) {
                            config.put("logBtnBackgroundColor", backgroundColor);
                        }
                        // Sizes are sent only when positive, and the offset only when zero or
                        // more. For example, width 0, height 48 and offsetY -1 send logBtnHeight
                        // 48 and neither the width nor the offset.
                        if (width > 0) {
                            config.put("logBtnWidth", width);
                        }
                        if (height > 0) {
                            config.put("logBtnHeight", height);
                        }
                        if (offsetY >= 0) {
                            config.put("logBtnOffsetY", offsetY);
                        }

                        // 更新配置
                        mAuthHelper.setUIConfigFromJson(config.toString());

                        callJavaScript("onAuthConfigResult", "{\"success\":true,\"message\":\"登录按钮样式设置成功\"}");
                    } else {
                        callJavaScript("onAuthConfigResult", "{\"success\":false,\"error\":\"认证Helper未初始化\"}");
                    }

                } catch (Exception e) {
                    Log.e(TAG, "设置登录按钮样式失败", e);
                    callJavaScript("onAuthConfigResult", "{\"success\":false,\"error\":" + JSONObject.quote("设置登录按钮样式失败: " + e.getMessage()) + "}");
                }
            }
        });
    }

    /**
     * 设置Logo配置（通过JS直接调用）
     */
    @JavascriptInterface
    public void setLogoConfig(
            final String path,
            final int width,
            final int height,
            final int offsetY,
            final boolean hidden
    ) {
        Log.d(TAG, "JS设置Logo配置: 路径=" + path + ", 尺寸=" + width + "x" + height + ", Y偏移=" + offsetY + ", 隐藏=" + hidden);

        mMainHandler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    if (mAuthHelper != null) {
                        // 构建配置JSON
                        JSONObject config = new JSONObject();
                        if (path != null && !path.isEmpty()) {
                            // 判断是网络图片还是本地图片
                            if (path.startsWith("http://") || path.startsWith("https://")) {
                                config.put("logoImgUrl", path);
                            } else {
                                config.put("logoImgPath", path);
                            }
                        }
                        if (width > 0) {
                            config.put("logoWidth", width);
                        }
                        if (height > 0) {
                            config.put("logoHeight", height);
                        }
                        if (offsetY >= 0) {
                            config.put("logoOffsetY", offsetY);
                        }
                        // Sent on every call, unlike the optional fields above, so each call sets
                        // the logo's hidden state explicitly.
                        config.put("logoHidden", hidden);

                        // 更新配置
                        mAuthHelper.setUIConfigFromJson(config.toString());

                        callJavaScript("onAuthConfigResult", "{\"success\":true,\"message\":\"Logo配置设置成功\"}");
                    } else {
                        callJavaScript("onAuthConfigResult", "{\"success\":false,\"error\":\"认证Helper未初始化\"}");
                    }

                } catch (Exception e) {
                    Log.e(TAG, "设置Logo配置失败", e);
                    callJavaScript("onAuthConfigResult", "{\"success\":false,\"error\":" + JSONObject.quote("设置Logo配置失败: " + e.getMessage()) + "}");
                }
            }
        });
    }

    /**
     * 设置网络Logo（通过JS直接调用）
     */
    @JavascriptInterface
    public void setNetworkLogo(
            final String imgUrl,
            final int width,
            final int height,
            final int offsetY,
            final boolean hidden
    ) {
        Log.d(TAG, "JS设置网络Logo: URL=" + imgUrl + ", 尺寸=" + width + "x" + height);

        mMainHandler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    if (mAuthHelper != null) {
                        // 构建配置JSON
                        JSONObject config = new JSONObject();
                        // Same rules as setLogoConfig, except the image always goes under
                        // logoImgUrl whatever its prefix.
                        if (imgUrl != null && !imgUrl.isEmpty()) {
                            config.put("logoImgUrl", imgUrl);
                        }
                        if (width > 0) {
                            config.put("logoWidth", width);
                        }
                        if (height > 0) {
                            config.put("logoHeight", height);
                        }
                        if (offsetY >= 0) {
                            config.put("logoOffsetY", offsetY);
                        }
                        config.put("logoHidden", hidden);

                        // 更新配置
                        mAuthHelper.setUIConfigFromJson(config.toString());

                        callJavaScript("onAuthConfigResult", "{\"success\":true,\"message\":\"网络Logo配置设置成功\"}");
                    } else {
                        callJavaScript("onAuthConfigResult", "{\"success\":false,\"error\":\"认证Helper未初始化\"}");
                    }

                } catch (Exception e) {
                    Log.e(TAG, "设置网络Logo失败", e);
                    callJavaScript("onAuthConfigResult", "{\"success\":false,\"error\":" + JSONObject.quote("设置网络Logo失败: " + e.getMessage()) + "}");
                }
            }
        });
    }

    /**
     * 设置隐私协议配置（通过JS直接调用）
     */
    @JavascriptInterface
    public void setPrivacyConfig(
            final String oneText,
            final String oneUrl,
            final String twoText,
            final String twoUrl
    ) {
        Log.d(TAG, "JS设置隐私协议配置: " + oneText + "=" + oneUrl + ", " + twoText + "=" + twoUrl);

        mMainHandler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    if (mAuthHelper != null) {
                        // 构建配置JSON
                        JSONObject config = new JSONObject();
                        // Each of the four values is optional on its own. Passing only oneText and
                        // oneUrl sends just privacyOneText and privacyOneUrl.
                        if (oneText != null && !oneText.isEmpty()) {
                            config.put("privacyOneText", oneText);
                        }
                        if (oneUrl != null && !oneUrl.isEmpty()) {
                            config.put("privacyOneUrl", oneUrl);
                        }
                        if (twoText != null && !twoText.isEmpty()) {
                            config.put("privacyTwoText", twoText);
                        }
                        if (twoUrl != null && !twoUrl.isEmpty()) {
                            config.put("privacyTwoUrl", twoUrl);
                        }

                        // 更新配置
                        mAuthHelper.setUIConfigFromJson(config.toString());

                        callJavaScript("onAuthConfigResult", "{\"success\":true,\"message\":\"隐私协议配置设置成功\"}");
                    } else {
                        callJavaScript("onAuthConfigResult", "{\"success\":false,\"error\":\"认证Helper未初始化\"}");
                    }

                } catch (Exception e) {
                    Log.e(TAG, "设置隐私协议配置失败", e);
                    callJavaScript("onAuthConfigResult", "{\"success\":false,\"error\":" + JSONObject.quote("设置隐私协议配置失败: " + e.getMessage()) + "}");
                }
            }
        });
    }

    /**
     * 隐藏登录加载框（通过JS直接调用）
     */
    @JavascriptInterface
    public void hideLoginLoading() {
        Log.d(TAG, "JS请求隐藏登录加载框");

        mMainHandler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    if (mAuthHelper != null) {
                        // An exception from the helper is caught below and reported with its
                        // message appended through JSONObject.quote.
                        mAuthHelper.hideLoginLoading();
                        callJavaScript("onAuthConfigResult", "{\"success\":true,\"message\":\"登录加载框隐藏成功\"}");
                    } else {
                        callJavaScript("onAuthConfigResult", "{\"success\":false,\"error\":\"认证Helper未初始化\"}");
                    }

                } catch (Exception e) {
                    Log.e(TAG, "隐藏登录加载框失败", e);
                    callJavaScript("onAuthConfigResult", "{\"success\":false,\"error\":" + JSONObject.quote("隐藏登录加载框失败: " + e.getMessage()) + "}");
                }
            }
        });
    }

    /**
     * 关闭授权页面（通过JS直接调用）
     */
    @JavascriptInterface
    public void quitLoginPage() {
        Log.d(TAG, "JS请求关闭授权页面");

        mMainHandler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    if (mAuthHelper != null) {
                        mAuthHelper.quitLoginPage();
                        callJavaScript("onAuthConfigResult", "{\"success\":true,\"message\":\"授权页面关闭成功\"}");
                    } else {
                        callJavaScript("onAuthConfigResult", "{\"success\":false,\"error\":\"认证Helper未初始化\"}");
                    }

                } catch (Exception e) {
                    Log.e(TAG, "关闭授权页面失败", e);
                    callJavaScript("onAuthConfigResult", "{\"success\":false,\"error\":" + JSONObject.quote("关闭授权页面失败: " + e.getMessage()) + "}");
                }
            }
        });
    }

    /**
     * 通知Token验证结果（通过JS直接调用）
     */
    @JavascriptInterface
    public void notifyTokenValidationResult(final String token, final boolean isValid, final String errorMsg) {
        Log.d(TAG, "JS通知Token验证结果: isValid=" + isValid + ", error=" + errorMsg);

        mMainHandler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    if (mAuthHelper != null) {
                        // The helper is given the page's verdict on the token. The JS payload
                        // reports success true whenever this call returns, and isValid shows only
                        // in the message text: false with errorMsg expired gives the failure
                        // prefix followed by expired.
                        mAuthHelper.notifyTokenValidationResult(token, isValid, errorMsg);
                        String result = isValid ? "Token验证成功" : "Token验证失败: " + errorMsg;
                        callJavaScript("onAuthConfigResult", "{\"success\":true,\"message\":" + JSONObject.quote(result) + "}");
                    } else {
                        callJavaScript("onAuthConfigResult", "{\"success\":false,\"error\":\"认证Helper未初始化\"}");
                    }

                } catch (Exception e) {
                    Log.e(TAG, "通知Token验证结果失败", e);
                    callJavaScript("onAuthConfigResult", "{\"success\":false,\"error\":" + JSONObject.quote("通知Token验证结果失败: " + e.getMessage()) + "}");
                }
            }
        });
    }

    /**
     * 显示Toast提示（通过JS直接调用）
     *
     * @param message  显示的消息文本
     * @param duration 显示时长，可选值: "short"(短时长), "long"(长时长)，默认为短时长
     */
    @JavascriptInterface
    public void showToast(final String message, final String duration) {
        Log.d(TAG, "JS请求显示Toast: " + message + ", 时长: " + duration);

        mMainHandler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    // isFinishing skips a toast for an Activity that is closing. After release,
                    // the null Activity also takes the else branch.
                    if (mActivity != null && !mActivity.isFinishing()) {
                        // 根据duration参数确定Toast显示时长
                        int toastDuration = Toast.LENGTH_SHORT; // 默认短时长
                        // Matching is case-insensitive and accepts null: LONG or long gives
                        // LENGTH_LONG, while short, null or any other text keeps LENGTH_SHORT.
                        if ("long".equalsIgnoreCase(duration)) {
                            toastDuration = Toast.LENGTH_LONG;
                        }

                        // 显示Toast消息
                        Toast.makeText(mActivity, message, toastDuration).show();
                        Log.d(TAG, "Toast显示成功: " + message);

                        // 通知JS执行结果
                        callJavaScript("onAuthConfigResult", "{\"success\":true,\"message\":\"Toast显示成功\"}");
                    } else {
                        Log.e(TAG, "Activity不可用，无法显示Toast");
                        callJavaScript("onAuthConfigResult", "{\"success\":false,\"error\":\"Activity不可用，无法显示Toast\"}");
                    }
                } catch (Exception e) {
                    Log.e(TAG, "显示Toast失败", e);
                    callJavaScript("onAuthConfigResult", "{\"success\":false,\"error\":" + JSONObject.quote("显示Toast失败: " + e.getMessage()) + "}");
                }
            }
        });
    }

    /**
     * 显示Toast提示（使用默认短时长）
     *
     * @param message 显示的消息文本
     */
    @JavascriptInterface
    public void showToast(final String message) {
        // 调用带duration参数的重载方法，默认为短时长
        showToast(message, "short");
    }
    /**
     * 获取UI配置信息（通过JS直接调用）
     *
     * @return 当前UI配置的JSON字符串
     */
    @JavascriptInterface
    public String getUIConfig() {
        Log.d(TAG, "JS获取UI配置");

        // Runs synchronously on the calling JS thread and reads the helper's current UIConfig
        // without posting to the main thread.
        try {
            if (mAuthHelper != null) {
                AliAuthHelper.UIConfig config = mAuthHelper.getUIConfig();

                JSONObject configJson = new JSONObject();
                // Colours are formatted as eight upper-case hex digits, alpha first. A negative
                // int prints as its 32-bit two's-complement value, so 0xFF3366FF becomes
                // #FF3366FF, and zero padding turns 0x00FF00 into #0000FF00.
                configJson.put("statusBarColor", String.format("#%08X", config.statusBarColor));
                configJson.put("navText", config.navText);
                configJson.put("navTextColor", String.format("#%08X", config.navTextColor));
                configJson.put("logBtnText", config.logBtnText);
                configJson.put("logBtnTextColor", String.format("#%08X", config.logBtnTextColor));
                // A background colour of -1 is reported as none rather than as #FFFFFFFF.
                configJson.put("logBtnBackgroundColor", config.logBtnBackgroundColor == -1 ? "none" : String.format("#%08X", config.logBtnBackgroundColor));
                configJson.put("logBtnWidth", config.logBtnWidth);
                configJson.put("logBtnHeight", config.logBtnHeight);
                configJson.put("switchAccTextColor", String.format("#%08X", config.switchAccTextColor));
                configJson.put("switchAccHidden", config.switchAccHidden);
                configJson.put("privacyOneUrl", config.privacyOneUrl);
                configJson.put("privacyTwoUrl", config.privacyTwoUrl);
                configJson.put("logoImgPath", config.logoImgPath);
                configJson.put("logoImgUrl", config.logoImgUrl);
                configJson.put("logoWidth", config.logoWidth);
                configJson.put("logoHeight", config.logoHeight);
                configJson.put("logoOffsetY", config.logoOffsetY);
                configJson.put("logoHidden", config.logoHidden);
                configJson.put("isDialog", config.isDialog);
                configJson.put("dialogWidth", config.dialogWidth);
                configJson.put("dialogHeight", config.dialogHeight);
                configJson.put("dialogOffsetX", config.dialogOffsetX);
                configJson.put("dialogOffsetY", config.dialogOffsetY);
                configJson.put("dialogBottom", config.dialogBottom);
                configJson.put("tapDialogMaskClose", config.tapDialogMaskClose);
                configJson.put("screenOrientation", config.screenOrientation);
                configJson.put("pageInAnim", config.pageInAnim);
                configJson.put("pageOutAnim", config.pageOutAnim);

                return configJson.toString();
            } else {
                // Returned as the method's value, not through a callback, since this method
                // answers synchronously.
                return "{\"error\":\"认证Helper未初始化\"}";
            }

        } catch (Exception e) {
            Log.e(TAG, "获取UI配置失败", e);
            return "{\"error\":\"获取UI配置失败: " + e.getMessage() + "\"}";
        }
    }

    // 校验READ_PHONE_STATE权限（可选权限，缺失不阻止但后续登录可能失败）
    private boolean checkPhoneStatePermission() {
        // After release this returns true, so the entry points skip the permission branch and then
        // fail on the missing helper.
        if (mActivity == null) return true; // 无Activity时不强制

        // An undeclared permission can never be granted, so it is treated as satisfied and no
        // request is made.
        if (!isPermissionDeclared(Manifest.permission.READ_PHONE_STATE)) {
            // Manifest 未声明，无法获得该权限但不影响功能
            mHasPermission = true; // 视为满足，避免阻断
            return true;
        }

        // Checked fresh on every call, and mHasPermission is overwritten with the result.
        boolean granted = ContextCompat.checkSelfPermission(mActivity, Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED;
        mHasPermission = granted; // 更新缓存
        if (!granted) {
            Log.w(TAG, "未授予READ_PHONE_STATE；但该权限为可选，只有在声明且未授权时才尝试申请");
        }
        return granted;
    }

    /**
     * 判断指定权限是否在 Manifest 中声明
     */
    private boolean isPermissionDeclared(String permission) {
        try {
            // GET_PERMISSIONS fills requestedPermissions from the manifest. It is null when the
            // app declares none, which counts as not declared. Any failure, including a null
            // Activity after release, also returns false.
            PackageInfo info = mActivity.getPackageManager().getPackageInfo(mActivity.getPackageName(), PackageManager.GET_PERMISSIONS);
            if (info.requestedPermissions == null) return false;
            for (String p : info.requestedPermissions) {
                if (permission.equals(p)) return true;
            }
            return false;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Only one permission request may be in flight. isRequestingPermission is cleared only by
     * onPhoneStatePermissionResult or by cancelling the explanation dialog (its Cancel button,
     * back, or a tap outside). The host
     * must therefore forward every result for REQ_READ_PHONE_STATE, or later calls here return
     * without asking.
     */
    private void requestPhoneStatePermissionInternal(boolean allowRationaleDialog) {
        if (mActivity == null) return;
        if (isRequestingPermission) return; // 避免重复
        isRequestingPermission = true;

        // 检查系统是否允许展示rationale
        boolean shouldShowRationale = ActivityCompat.shouldShowRequestPermissionRationale(mActivity, Manifest.permission.READ_PHONE_STATE);
        // The explanation dialog appears only when the caller passes allowRationaleDialog and the system
        // reports that a rationale should be shown. Otherwise the system prompt is requested
        // directly. checkEnvAvailable passes false, so it never shows the dialog.
        if (allowRationaleDialog && shouldShowRationale) {
            // 使用标准AlertDialog先弹自定义解释（仅当系统允许时）
            new AlertDialog.Builder(mActivity)
                    .setTitle("权限申请")
                    .setMessage("为使用一键登录，需要读取电话状态以识别运营商环境，仅用于本次认证，不会用于其他用途。")
                    .setPositiveButton("允许", (dialog, which) -> {
                        // 用户同意，真正发起系统权限弹窗
                        ActivityCompat.requestPermissions(mActivity,
                                new String[]{Manifest.permission.READ_PHONE_STATE},
                                REQ_READ_PHONE_STATE);
                    })
                    .setNegativeButton("取消", (dialog, which) -> {
                        // Cancel ends the request without a system prompt, so the flag is cleared
                        // here and the page is told. pendingStartLogin is left as it was, so a
                        // later grant can still resume the login. After Allow, the flag stays set
                        // until the host forwards the system result.
                        isRequestingPermission = false;
                        callJavaScript("onAuthResult", "{\"success\":false,\"error\":\"用户取消了电话状态权限授权\"}");
                    })
                    .setOnCancelListener(dialog -> {
                        // back or a tap outside ends the request without a system prompt, as Cancel does
                        isRequestingPermission = false;
                    })
                    .show();
        } else {
            // 直接发起正式请求
            ActivityCompat.requestPermissions(mActivity,
                    new String[]{Manifest.permission.READ_PHONE_STATE},
                    REQ_READ_PHONE_STATE);
        }
    }

    /**
     * 由宿主Activity在权限回调中调用
     */
    public void onPhoneStatePermissionResult(boolean granted) {
        // Cleared first, whatever the outcome, so a later entry point can ask again.
        isRequestingPermission = false;
        mHasPermission = granted;
        if (!granted) {
            // The page gets this error even when the request came from checkEnvAvailable or
            // startOneKeyLoginWithConfig, which set no pending flag.
            callJavaScript("onAuthResult", "{\"success\":false,\"error\":\"电话状态权限被拒绝\"}");
            // 防止后续有误启动
            pendingStartLogin = false;
            return;
        }
        // 授权成功继续之前动作
        if (pendingStartLogin && mActivity != null) {
            // Cleared before starting, so a repeated grant callback does not start the login a
            // second time.
            pendingStartLogin = false;
            // 用户已授权，现在创建AuthHelper实例
            if (mAuthHelper == null) {
                try {
                    // If this throws, ensureResultListener below tries getInstance once more
                    // before the null check.
                    mAuthHelper = AliAuthHelper.getInstance(mActivity);
                } catch (Exception e) {
                    Log.e(TAG, "授权后初始化AuthHelper失败", e);
                }
            }
            // 确保有结果监听器
            ensureResultListener();
            // The same reset-then-delayed-start sequence as startOneKeyLogin, but with a 150 ms
            // delay instead of 200 ms.
            if (mAuthHelper != null) {
                // 重置SDK状态，确保重复点击不出错
                mAuthHelper.resetSDKState();

                // 延迟确保UI界面完全初始化完成
                mMainHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (mAuthHelper != null) mAuthHelper.startOneKeyLogin(mActivity);
                    }
                }, 150); // 延迟150ms确保UI完全初始化
            } else {
                // Reached only when getInstance failed in both attempts, since mActivity was
                // checked as non-null above.
                callJavaScript("onAuthResult", "{\"success\":false,\"error\":\"认证Helper未初始化\"}");
            }
        }
    }

    /**
     * 检查权限状态（通过JS直接调用）
     *
     * @return 权限状态信息的JSON字符串
     */
    @JavascriptInterface
    public String checkPermissionStatus() {
        try {
            // Also refreshes mHasPermission. It reports true when the permission is not declared
            // or after release, and never triggers a permission request.
            boolean hasPermission = this.checkPhoneStatePermission();

            JSONObject result = new JSONObject();
            result.put("hasPhoneStatePermission", hasPermission);
            result.put("message", hasPermission ? "权限已授予" : "缺少电话状态权限");

            return result.toString();

        } catch (Exception e) {
            Log.e(TAG, "检查权限状态失败", e);
            return "{\"hasPhoneStatePermission\":false,\"error\":\"检查权限失败\"}";
        }
    }

    /**
     * 调用JavaScript函数
     */
    private void callJavaScript(final String functionName, final String param) {
        // The checks happen when the call is queued, not when it runs. A call made after the
        // Activity starts finishing is dropped, leaving only a log line.
        if (mWebView != null && !mActivity.isFinishing()) {
            // Always posts, even from the main thread, so the script runs after the current task
            // and in the order the calls were made.
            mMainHandler.post(new Runnable() {
                @Override
                public void run() {
                    try {
                        String script;
                        // A param starting with { or [ is inserted as a JS literal, giving
                        // onAuthResult({"success":true}). Any other text is wrapped in single
                        // quotes with each ' escaped, so it's becomes fn('it\'s').
                        if (param.startsWith("{") || param.startsWith("[")) {
                            // JSON对象
                            script = "if(typeof " + functionName + " === 'function'){" +
                                    functionName + "(" + param + ");}";
                        } else {
                            // 字符串参数
                            script = "if(typeof " + functionName + " === 'function'){" +
                                    functionName + "('" + param.replace("'", "\\'") + "');}";
                        }

                        Log.d(TAG, "🔧 准备调用JS函数: " + functionName);

                        // The typeof guard makes a missing page handler a silent no-op. No result
                        // callback is passed, so the script's value is ignored.
                        mWebView.evaluateJavascript(script, null);
                        Log.d(TAG, "✅ 已调用JS函数: " + functionName);

                    } catch (Exception e) {
                        Log.e(TAG, "❌ 调用JavaScript函数失败: " + functionName, e);
                    }
                }
            });
        } else {
            Log.e(TAG, "❌ 无法调用JS函数 " + functionName + ": WebView为null或Activity已结束");
        }
    }

    /**
     * 释放资源
     */
    public void release() {
        // Releases the helper before dropping the references. Afterwards the entry points end in
        // callJavaScript, which only logs because mWebView is null, and delayed starts already
        // queued find mAuthHelper null and do nothing.
        if (mAuthHelper != null) {
            mAuthHelper.release();
        }
        mActivity = null;
        mWebView = null;
        mAuthHelper = null;
    }
}
