/*
 * Hosts a web-based game portal in an X5 WebView and bridges it to native features. The page calls
 * Java through the JObject and AuthJsBridge interfaces, and Java answers through
 * GBUtils.callJsFunc or evaluateJavascript calls such as onEnterOptions. onCreate reads launch
 * deep links and extras first, so that path and isFromOtherApp can shape the portal URL, then
 * builds the WebView pair through initMainWebview once consent is on record. Media picked in the
 * page is turned into base64 or, for videos, compressed by stepping down a bitrate table and
 * uploaded over OkHttp, with progress sent to the page under one messageKey per video. Video
 * fullscreen swaps in a landscape container with a title bar, and leaving it pushes the recomputed
 * status bar height back to the page.
 */
package com.torrora.and.activity;

import android.animation.Animator;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.text.TextUtils;
import android.util.Log;
import android.view.DisplayCutout;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowInsets;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import com.baidu.mobads.action.BaiduAction;
import com.bytedance.ads.convert.BDConvert;
import com.bytedance.ads.convert.config.BDConvertConfig;
import com.bytedance.applog.AppLog;
import com.bytedance.applog.InitConfig;
import com.bytedance.hume.readapk.HumeSDK;
import com.luck.picture.lib.PictureSelector;
import com.luck.picture.lib.config.PictureMimeType;
import com.luck.picture.lib.entity.LocalMedia;
import com.bumptech.glide.Glide;
import com.qiniu.pili.droid.shortvideo.PLShortVideoTranscoder;
import com.qiniu.pili.droid.shortvideo.PLVideoSaveListener;
import com.qk.plugin.customservice.utils.CommonUtils;
import com.qk.plugin.customservice.utils.MD5Utils;
import com.qk.plugin.customservice.view.LoadDialog;
import com.torrora.and.AppJumpFloatWindowManager;
import com.torrora.and.Constant;
import com.torrora.and.QuickJsInterface;
import com.torrora.and.TokenService;
import com.torrora.and.auth.AliAuthHelper;
import com.torrora.and.jsbridge.AuthJsBridge;
import com.torrora.and.privace.PrivaceDialog;
import com.torrora.and.utils.GBUtils;
import com.torrora.and.utils.MiitHelper;
import com.quickgamesdk.aidl.GetToken;
import com.quicksdkzxing.activity.CaptureActivity;
import com.tencent.smtt.export.external.interfaces.ConsoleMessage;
import com.tencent.smtt.export.external.interfaces.IX5WebChromeClient;
import com.tencent.smtt.export.external.interfaces.WebResourceResponse;
import com.tencent.smtt.sdk.CookieManager;
import com.tencent.smtt.sdk.ValueCallback;
import com.tencent.smtt.sdk.WebChromeClient;
import com.tencent.smtt.sdk.WebSettings;
import com.tencent.smtt.sdk.WebView;
import com.tencent.smtt.sdk.WebViewClient;
import com.tencent.tauth.Tencent;
import com.tencent.vasdolly.helper.ChannelReaderUtil;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.text.DecimalFormat;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import okio.Buffer;
import okio.BufferedSink;
import okio.Okio;
import okio.Source;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds its state in instance fields shared by lifecycle callbacks, the WebView clients and worker
 * threads; mApi and from, for example, are written on the picker thread and read later by upload
 * callbacks on OkHttp threads.
 */
public class MainActivity extends Activity {
    /**
     * Assigned by initAuthJsBridge and null until then, so the permission callbacks check it
     * before forwarding a phone-state result to the page.
     */
    private AuthJsBridge authJsBridge;
    private AliAuthHelper aliAuthHelper;
    /**
     * Fetched lazily from the AppJumpFloatWindowManager singleton in showReturnFloatWindow and
     * destroyed in onDestroy.
     */
    private AppJumpFloatWindowManager floatWindowManager;

    // Fullscreen video state
    private View customView;
    /**
     * Non-null only while a video is fullscreen; the navbar back button invokes it directly, and
     * onHideCustomView clears it after notifying it.
     */
    private IX5WebChromeClient.CustomViewCallback customViewCallback;
    /**
     * Inflated by showFullscreenNavbar and nulled by hideFullscreenNavbar, so every fullscreen
     * session inflates a fresh bar with no leftover parent.
     */
    private View fullscreenNavbar;
    private TextView tvFullscreenTitle;
    private Button btnFullscreenBack;
    /**
     * Orientation requested before fullscreen began, saved in onShowCustomView and requested again
     * in onHideCustomView.
     */
    private int originalOrientation;

    /**
     * Callbacks used by uploadFileHttp: onProgress fires from the request body's writeTo, and
     * onSuccess or onFailure from OkHttp's async callback, so none of them run on the main thread.
     */
    interface ProgressListener {
        /**
         * remainingBytes counts down to 0 as chunks are written, and done is true only for the
         * call where it reaches 0.
         */
        public void onProgress(long totalBytes, long remainingBytes, boolean done);

        public void onSuccess(String msg);

        public void onFailure(Exception e);
    }

    /**
     * Nine bitrate levels, index 0 lowest at 500 kbps and index 8 highest at 8 Mbps; compressVideo
     * starts at index 5 (2 Mbps) and steps down one index per retry.
     */
    public static final int[] ENCODING_BITRATE_LEVEL_ARRAY = new int[]{
            500 * 1000,             // 500kbps
            800 * 1000,             // 800kbps
            1000 * 1000,            // 1Mbps
            1200 * 1000,            // 1.2Mbps
            1600 * 1000,            // 1.6Mbps
            2000 * 1000,            // 2Mbps
            2500 * 1000,            // 2.5Mbps
            4000 * 1000,            // 4Mbps
            8000 * 1000             // 8Mbps
    };
    /**
     * Path of the launch deep link, set by processAppJumpParams before the WebView exists; a
     * non-empty value adds callAuth=1 to the portal URL and skips the load-error timer.
     */
    private String path="";
    /**
     * The portal WebView; null until initMainWebview runs, which is why delayed scripts and
     * lifecycle hooks check it before use.
     */
    private WebView mainWebview;
    /**
     * Bridge registered as JObject; it also receives the back key and holds the last image-picker
     * request read in onActivityResult.
     */
    private QuickJsInterface jsInterface;

    private RelativeLayout mainLayout;
    private RelativeLayout erroLayout;
    private Button qg_web_load_erro_retry;
    /**
     * Second WebView without a JS bridge, used for payment pages routed to it by MyH5WebviewClient
     * and driven by MyWebviewClient.
     */
    private WebView otherWebview;
    private ImageView splashImage;

    /**
     * Upload endpoint taken from the picker request's "api" key; when a request lacks that key the
     * value from the previous pick stays in place.
     */
    private String mApi = "";
    /**
     * Caller tag from the picker request, echoed in every sendVideo, progress, success and failure
     * event so the page can route them.
     */
    private String from = "";
    private boolean isPermissionResult = false;// set once the startup permission request has been answered

    /**
     * Maps full remote URLs under BOX_HOST, query strings included, to local www/ asset paths;
     * filled by initCachedFiles.
     */
    private HashMap<String, String> cachedFilesJs = new HashMap<>();
    private HashMap<String, String> cachedFilesCss = new HashMap<>();

    /**
     * AIDL proxy to TokenService; stays null until onServiceConnected fires after
     * bindTokenService.
     */
    private GetToken getToken;
    private ServiceConnection conn;

    // App jump state
    private boolean isFromOtherApp = false;
    /**
     * Package to return to via the floating button; set from the deep link's fromApp query
     * parameter or the fromApp extra.
     */
    private String fromAppPackageName = "";
    /**
     * Raw deep-link query string, stored as received without decoding.
     */
    private String jumpParams = "";

    // Fullscreen navbar state
    private String fullscreenTitle = "\u5168\u5c4f\u89c6\u9891";
    /**
     * Intended navbar state, flipped at the start of each fade so a double tap during a running
     * 200 ms animation reverses it.
     */
    private boolean isFullscreenNavbarVisible = true;

    /**
     * Order matters here: the orientation patch must run before super.onCreate, and jump
     * parameters are read before the WebView is built so path can add callAuth to the URL.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // On API 26 the cached ActivityInfo is reset to an unspecified orientation before the
        // platform applies the manifest value; setRequestedOrientation below also ignores requests
        // on that level.
        if(Build.VERSION.SDK_INT==Build.VERSION_CODES.O) {//fix Android O
            fixOrientation();
        }
        super.onCreate(savedInstanceState);
        // Resources are looked up by string name through GBUtils.getResId rather than generated R
        // constants.
        setContentView(GBUtils.getResId(this,"R.layout.activity_main"));
        // Window flags are set before any content is added, so the layout is measured with a
        // transparent status bar drawn over it.
        reSetStatusBar();
        // Stretches the splash over the whole layout on a white background; initMainWebview looks
        // it up again and hands it to the load-error timer.
        splashImage = (ImageView)findViewById(GBUtils.getResId(this, "R.id.splashImage"));
        if (splashImage != null) {
            splashImage.setVisibility(View.VISIBLE);
            RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
            splashImage.setLayoutParams(layoutParams);
            splashImage.bringToFront();
            splashImage.setBackgroundColor(Color.WHITE);
        }

        // Handle app jump parameters first
        processAppJumpParams();
        
        // Both channel lookups are only logged here; getAppChannel repeats them when the channel
        // is actually needed, and Throwable is caught so a missing SDK class cannot abort startup.
        String channelId = ChannelReaderUtil.getChannel(this);
        Log.d("gamebox", "tencent channel: " + channelId);
        try {
            String channel = HumeSDK.getChannel(this);
            Log.d("gamebox", "hume channel: " + channel);
        } catch (Throwable e) {
        }

        // The dialog shows only until "showPrivace" holds "1"; it is asynchronous, so onCreate
        // goes on to bindTokenService while it is still on screen and the WebView is built only
        // from its positive button.
        try {
            if (!GBUtils.getString(MainActivity.this, "showPrivace").equals("1")) {
                // Marked non-cancelable below, so back or outside taps cannot dismiss it and only
                // the two buttons decide.
                final PrivaceDialog dialog = new PrivaceDialog.Builder(MainActivity.this).setTitle("\u7528\u6237\u534f\u8bae\u548c\u9690\u79c1\u653f\u7b56")
                .setPositiveButton("\u540c\u610f", new android.content.DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        // The flag is saved before any initialization, so a crash during setup
                        // still skips the dialog on the next launch.
                        GBUtils.saveString(MainActivity.this, "showPrivace", "1");
                        initMsa(MainActivity.this);
                        
                        // The WebView is first built here, after consent, so no page loads before
                        // the user agrees.
                        initMainWebview();

                        BaiduAction.setPrivacyStatus(1);  // privacy policy accepted
                        BDConvertConfig config = new BDConvertConfig();
                        Log.d("\u521d\u59cb\u5316\u7a7f\u5c71\u75321", config.toString());
                        config.setEnableLog(true);
                        // The conversion SDK is initialized only on this acceptance path, not on
                        // later launches that skip the dialog.
                        BDConvert.INSTANCE.init(MainActivity.this, config, MainActivity.this);
                    }

                })
                .setNegativeButton("\u4e0d\u540c\u610f", new android.content.DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        BaiduAction.setPrivacyStatus(-1);  // privacy policy declined
                        // finish followed by System.exit ends the whole process, so no later
                        // callback of this activity runs.
                        MainActivity.this.finish();
                        System.exit(0);
                    }

                }).create();
                dialog.setCancelable(false);
                dialog.show();
            } else {
                // Consent is already stored: device ids are requested and the WebView built right
                // away.
                initMsa(MainActivity.this);
                initMainWebview();
            }
        } catch (Exception e) {
            
            // Any exception in the consent path still builds the WebView, without the SDK consent
            // calls of the dialog path.
            initMainWebview();
        }
        // Runs on every create, whatever happens to the dialog; onDestroy unbinds the same conn.
        bindTokenService();
    }

    /**
     * Sorts results by the first requested permission: camera opens the scanner, phone state goes
     * to the login bridge, and anything else counts as the startup request that initializes the
     * WebView, device ids and AppLog.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Only the first permission and its result are checked, so a multi-permission request is
        // judged by its first entry.
        if (grantResults != null && grantResults.length > 0
                && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

            if (permissions[0].contains(android.Manifest.permission.CAMERA)) {
                // Scanner launch, which waits for this grant; its result comes back as request
                // code 10009.
                callQRCamera(this);
            } else if (permissions[0].contains(android.Manifest.permission.READ_PHONE_STATE)) {
                if (authJsBridge != null) {
                    authJsBridge.onPhoneStatePermissionResult(true);
                }
            } else {
                // isPermissionResult gates AppLog.onPause and onResume, which must not run before
                // AppLog.init below.
                isPermissionResult = true;
                // initMainWebview builds a new WebView pair on each call, so this adds one
                // whenever the startup request is answered after onCreate already built one.
                initMainWebview();
                initMsa(this);

                // The AppLog channel comes from getAppChannel, the same chain used in the portal
                // URL's channelCode.
                final InitConfig initConfig = new InitConfig(Constant.TOUTIAO_APPID, getAppChannel(this));
                initConfig.setUriConfig(0);
                initConfig.setEnablePlay(true);
                initConfig.setAbEnable(true);
                initConfig.setAutoStart(true);

                // Optional SDK switches, invoked reflectively because older SDK versions lack them
                try
                {
                    Method method = initConfig.getClass().getMethod("setAndroidIdEnable", boolean.class);
                    method.invoke(initConfig, false);
                } catch (final Throwable e) {}

                try
                {
                    Method method = initConfig.getClass().getMethod("setImeiEnable", boolean.class);
                    method.invoke(initConfig, false);
                } catch (final Throwable e) {}

                try
                {
                    Method method = initConfig.getClass().getMethod("setMacEnable", boolean.class);
                    method.invoke(initConfig, false);
                } catch (final Throwable e) {}

                // init runs only after every optional switch has been tried, so the config carries
                // whatever setters the SDK accepted.
                AppLog.init(this, initConfig);

            }
        } else if (permissions.length > 0) {   // an interrupted request comes back with empty arrays
            // A phone-state denial tells the bridge false; a camera denial does nothing, since the
            // else-if below excludes it.
            if (permissions[0].contains(android.Manifest.permission.READ_PHONE_STATE)) {
                if (authJsBridge != null) {
                    authJsBridge.onPhoneStatePermissionResult(false);
                }
            } else if (!permissions[0].contains(android.Manifest.permission.CAMERA)) {
                // A denied startup request initializes exactly like a granted one, so the portal
                // and analytics start either way.
                initMainWebview();
                isPermissionResult = true;
                initMsa(this);
                final InitConfig initConfig = new InitConfig(Constant.TOUTIAO_APPID, getAppChannel(this));
                initConfig.setUriConfig(0);
                initConfig.setEnablePlay(true);
                initConfig.setAbEnable(true);
                initConfig.setAutoStart(true);

                try
                {
                    Method method = initConfig.getClass().getMethod("setAndroidIdEnable", boolean.class);
                    method.invoke(initConfig, false);
                } catch (final Throwable e) {}

                try
                {
                    Method method = initConfig.getClass().getMethod("setImeiEnable", boolean.class);
                    method.invoke(initConfig, false);
                } catch (final Throwable e) {}

                try
                {
                    Method method = initConfig.getClass().getMethod("setMacEnable", boolean.class);
                    method.invoke(initConfig, false);
                } catch (final Throwable e) {}

                AppLog.init(this, initConfig);

            }
        }

       
    }

    /**
     * Static so it can be called before the WebView exists; device ids arrive asynchronously
     * through the callback, and any setup exception is only logged.
     */
    public static void initMsa(final Activity activity) {
        try {
            MiitHelper miitHelper = new MiitHelper(new MiitHelper.AppIdsUpdater() {
                @Override
                public void onIdsValid(String oaid, String vaid, String aaid) {
                    Log.d("gamebox", "oaid: " + oaid + "   vaid: " + vaid + "   aaid:" + aaid);


                    // Only the OAID is kept, in the static Constant.OAID that the rest of the app
                    // reads; vaid and aaid are only logged.
                    com.torrora.and.Constant.OAID = oaid;

                }
            },"msaoaidsec");
            // Starts the asynchronous id request; onIdsValid may fire after this method returns.
            miitHelper.getDeviceIds(activity);
        } catch (Exception e) {
            Log.e("gamebox", "init MSA  Erro: " + e.toString());
            e.printStackTrace();
        }



    }



    /**
     * Request code 10009 must match the branch in onActivityResult that forwards the scan result
     * to the page.
     */
    public void callQRCamera(Activity context) {
        Intent intent = new Intent(context, CaptureActivity.class);
        context.startActivityForResult(intent, 10009);
    }


    /**
     * Puts the window in portrait layout: no fullscreen flag, content drawn under a transparent
     * status bar, navigation bar hidden; onConfigurationChanged and the fullscreen exit both call
     * it to undo landscape settings.
     */
    public void reSetStatusBar() {

        WindowManager.LayoutParams attrs = getWindow().getAttributes();// leave fullscreen so the status bar shows
        // Clears only the FLAG_FULLSCREEN bit and keeps every other flag set on the window.
        attrs.flags &= (~WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().setAttributes(attrs);

        getWindow().setNavigationBarColor(Color.parseColor("#000000"));
        Window window = getWindow();
        // LAYOUT_FULLSCREEN with LAYOUT_STABLE extends content under the status bar, which is why
        // the page receives statusBarHeight to pad its own header.
        window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                | View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.setStatusBarColor(Color.TRANSPARENT);

        // Display cutouts exist only from API 28, so earlier levels keep the default cutout mode.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            WindowManager.LayoutParams lp = getWindow().getAttributes();
            lp.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;// allow drawing into the cutout area
            getWindow().setAttributes(lp);
        }
    }

    /**
     * Builds the URL-to-asset maps; the css key includes its "?2.0" query, so only that exact URL
     * matches.
     */
    public void initCachedFiles() {

        cachedFilesCss.put(Constant.BOX_HOST + "static/framework7/dist/css/framework7.min.css", "www/css/framework7.min.css");
        cachedFilesCss.put(Constant.BOX_HOST + "static/js/layerMobile/need/layer.css?2.0", "www/css/layer.css");


        cachedFilesJs.put(Constant.BOX_HOST + "static/js/zepto.min.js", "www/js/zepto.min.js");
        cachedFilesJs.put(Constant.BOX_HOST + "static/js/layerMobile/layer.js", "www/js/layer.js");
        cachedFilesJs.put(Constant.BOX_HOST + "static/framework7/dist/js/framework7.min.js", "www/js/framework7.min.js");

    }

    /**
     * Builds both WebViews, wires clients and bridges, assembles the portal URL from device,
     * channel and deep-link data, then loads it; each call creates and adds a new pair and
     * replaces the fields.
     */
    private void initMainWebview() {
        // The device id is written into the URL below and logged here.
        String uniquDeviceId = GBUtils.deviceUniqueId(MainActivity.this);
        Log.e("gameBox", "deviceId: " + uniquDeviceId);
        erroLayout = (RelativeLayout) findViewById(GBUtils.getResId(this, "R.id.qg_web_load_erro_layout"));
        mainLayout = (RelativeLayout) findViewById(GBUtils.getResId(this, "R.id.mainLayout"));
        qg_web_load_erro_retry = (Button) findViewById(GBUtils.getResId(this, "R.id.qg_web_load_erro_retry"));
        splashImage = (ImageView)findViewById(GBUtils.getResId(this, "R.id.splashImage"));


        // Created in code rather than from the layout and appended to mainLayout with full-size
        // parameters.
        mainWebview = new WebView(this);
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        layoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT, RelativeLayout.TRUE);
        layoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.TRUE);
        mainWebview.setLayoutParams(layoutParams);
        mainLayout.addView(mainWebview);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // Third-party cookie control exists from API 21; lower levels keep the WebView
            // default.
            CookieManager.getInstance().setAcceptThirdPartyCookies(mainWebview, true);
        }

        // The URL ends at "statusBarHeight=" so the next branch appends the notch height or 20,
        // then the device id; with no notch and device id "abc" the tail reads
        // "statusBarHeight=20&deviceId=abc".
        String mainURL = Constant.BOX_HOST + "?manageUid=1&productCode=" + Constant.PRODUCT_ID + "&channelCode=" +getAppChannel(this) + "&versionNo=" + GBUtils.getBoxVersionNo(this) + "&theme=pointRecommand4&statusBarHeight=";
        if(GBUtils.getInstance().hasNotchScreen(this)){
            mainURL+=(GBUtils.getInstance().getNotchHeigth(this)+"&deviceId="+uniquDeviceId);
        }else {
            mainURL+=("20&deviceId="+uniquDeviceId);
        }
        // A launch deep link with a path makes the page start its auth flow.
        if(!this.path.equals("")){
            mainURL+="&callAuth=1";
        }
        // cps_id is read from the manifest meta-data key UMENG_CHANNEL.
        mainURL+="&cps_id="+GBUtils.getMetaData(this,"UMENG_CHANNEL");
        Log.e("gameBox", "mainURL: " + mainURL);
        // Appends ",QuickBrowserAndroid" to the stock user agent so the page can tell it runs
        // inside this app.
        mainWebview.getSettings().setUserAgentString(mainWebview.getSettings().getUserAgentString() + ",QuickBrowserAndroid");

        mainWebview.getSettings().setJavaScriptEnabled(true);
        mainWebview.getSettings().setSupportZoom(false);
        mainWebview.getSettings().setBuiltInZoomControls(false);
        mainWebview.getSettings().setDomStorageEnabled(true);
        // Both WebViews share this cache directory under the app's external cache dir.
        String appCachePath = getApplicationContext().getExternalCacheDir().getAbsolutePath() + "/webcache";
        File tmpFile = new File(appCachePath);
        if (!tmpFile.exists()) tmpFile.mkdirs();
        mainWebview.getSettings().setAppCachePath(appCachePath);
        mainWebview.getSettings().setDatabaseEnabled(true);
        mainWebview.getSettings().setAllowFileAccess(true);
        mainWebview.getSettings().setAppCacheEnabled(true);
        mainWebview.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);

        mainWebview.setHorizontalScrollBarEnabled(false);// hide scroll bars
        mainWebview.setVerticalScrollBarEnabled(false);

        // The chrome client handles console, title and video fullscreen; the view client routes
        // navigation and serves local assets.
        mainWebview.setWebChromeClient(new MyH5WebviewChromeClient());
        mainWebview.setWebViewClient(new MyH5WebviewClient());


        // The second view gets zoom controls and MyWebviewClient but no JS interface, so pages
        // loaded in it cannot call JObject.
        otherWebview = new WebView(this);
        otherWebview.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);

        otherWebview.getSettings().setJavaScriptEnabled(true);
        otherWebview.getSettings().setDomStorageEnabled(true);
        otherWebview.getSettings().setDatabaseEnabled(true);
        otherWebview.getSettings().setAllowFileAccess(true);
        otherWebview.getSettings().setAppCacheEnabled(true);
        otherWebview.getSettings().setSupportZoom(true);
        otherWebview.getSettings().setAppCachePath(appCachePath);
        otherWebview.getSettings().setBuiltInZoomControls(true);
        otherWebview.setWebViewClient(new MyWebviewClient());

        // WRAP_CONTENT, unlike the full-size main view.
        RelativeLayout.LayoutParams layoutParams2 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        otherWebview.setLayoutParams(layoutParams2);
        mainLayout.addView(otherWebview);

        // The bridge needs both views and this activity, for example to load and hide the payment
        // view and to read the picker request.
        jsInterface = new QuickJsInterface();
        jsInterface.setWebviewObject(mainWebview);
        jsInterface.setOtherWebview(otherWebview);
        jsInterface.setMainActivity(this);
        // "JObject" is the global name the page uses for native calls.
        mainWebview.addJavascriptInterface(jsInterface, "JObject");

        // One-tap login JS bridge
        initAuthJsBridge();

        // GBUtils keeps its own reference for its callbacks; it is replaced with each rebuilt
        // WebView.
        GBUtils.getInstance().setWebviewObject(mainWebview);

        // The load-error timer starts only on a plain launch; a deep link with a path skips it.
        if (this.path.equals("")) {
            GBUtils.startErroTimeCount(MainActivity.this, splashImage, erroLayout);
        }

        // Retry reloads only when the network is up, otherwise it shows a toast and leaves the
        // error layout visible.
        qg_web_load_erro_retry.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (GBUtils.isNetAvailable(MainActivity.this)) {
                    mainWebview.reload();
                    erroLayout.setVisibility(View.GONE);
                } else {
                    Toast.makeText(MainActivity.this, "\u7f51\u7edc\u5f02\u5e38\uff0c\u8bf7\u68c0\u67e5\u60a8\u7684\u7f51\u7edc\u73af\u5883", Toast.LENGTH_LONG).show();
                }

            }
        });

        // Logs whether the X5 kernel extension loaded; a null value means the system WebView is in
        // use.
        Log.e("gamebox-x5", "is x5 : " + mainWebview.getX5WebViewExtension());

        // Deep link from the launch intent
        Uri data = getIntent().getData();
        if (data != null) {
            String scheme = data.getScheme();
            String host = data.getHost();
            String query = data.getQuery();
            
            Log.i("gamebox", "initMainWebview - scheme: " + scheme + ", host: " + host + ", query: " + query);
            
            // Only the huiwantubox scheme with host open is handled; any other intent URI leaves
            // the URL untouched.
            if ("huiwantubox".equals(scheme) && "open".equals(host)) {
                Log.i("gamebox", "initMainWebview\u68c0\u6d4b\u5230 huiwantubox://open \u534f\u8bae\u8c03\u7528");
                
                if (query != null) {
                    Log.i("gamebox", "initMainWebview query\u53c2\u6570: " + query);
                    
                    try {
                        JSONObject jsonObject = new JSONObject();
                        // Pairs without '=' are dropped here, whereas processAppJumpParams keeps
                        // them as empty strings.
                        String[] params = query.split("&");
                        Log.i("gamebox", "initMainWebview\u89e3\u6790\u5230 " + params.length + " \u4e2a\u53c2\u6570");
                        
                        for (String param : params) {
                            String[] keyValue = param.split("=", 2);
                            if (keyValue.length == 2) {
                                String decodedValue = URLDecoder.decode(keyValue[1], "UTF-8");
                                jsonObject.put(keyValue[0], decodedValue);
                                Log.i("gamebox", "initMainWebview\u53c2\u6570: " + keyValue[0] + " = " + decodedValue);
                            }
                        }
                        
                        // Parameters are passed to the page as openUrl
                        String openUrlParam = jsonObject.toString();
                        // The JSON is URL-encoded once: query "a=1&b=x%20y" becomes
                        // {"a":"1","b":"x y"}, appended as
                        // openUrl=%7B%22a%22%3A%221%22%2C%22b%22%3A%22x+y%22%7D.
                        String encodedOpenUrl = URLEncoder.encode(openUrlParam, "UTF-8");
                        mainURL += "&openUrl=" + encodedOpenUrl;
                        
                        Log.i("gamebox", "initMainWebview\u6700\u7ec8URL: " + mainURL);
                    } catch (Exception e) {
                        // A decode or JSON error leaves mainURL without openUrl; the portal still
                        // loads below.
                        Log.e("gamebox", "initMainWebview\u5904\u7406scheme\u534f\u8bae\u5931\u8d25: " + e.toString());
                        e.printStackTrace();
                    }
                } else {
                    Log.w("gamebox", "initMainWebview query\u53c2\u6570\u4e3a\u7a7a");
                }
            }
        }

        // Loads only after every parameter, openUrl included, has been appended.
        mainWebview.loadUrl(mainURL);

        // Show the "return to app" button when launched from another app
        if (isFromOtherApp && !TextUtils.isEmpty(fromAppPackageName)) {
            // The return button is shown right away here, and processAppJumpParams also schedules
            // it 2 s after launch.
            showReturnFloatWindow();
        }
    }
    
    /**
     * Refreshes the status bar height in the page after leaving fullscreen.
     */
    private void updateStatusBarHeightAfterFullscreen() {
        try {
            Log.i("gamebox", "\u5f00\u59cb\u66f4\u65b0\u9000\u51fa\u5168\u5c4f\u540e\u7684\u72b6\u6001\u680f\u9ad8\u5ea6");
            
            // Restores the portrait window flags first, so the insets read 300 ms later reflect a
            // visible status bar.
            reSetStatusBar();
            
            // Delayed so the window insets have been updated
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    try {
                        // A value in dp, already converted, which is what the page's CSS expects.
                        int statusBarHeight = getCurrentStatusBarHeight();
                        Log.i("gamebox", "\u5f53\u524d\u72b6\u6001\u680f\u9ad8\u5ea6: " + statusBarHeight + "px");
                        
                        if (mainWebview != null) {
                            // The page's updateStatusBarHeight is optional; when absent the script
                            // only logs to the page console, which onConsoleMessage copies to
                            // logcat.
                            String script = String.format(
                                "javascript:" +
                                "if(window.updateStatusBarHeight){" +
                                "window.updateStatusBarHeight(%d);" +
                                "}else{" +
                                "console.log('updateStatusBarHeight\u65b9\u6cd5\u4e0d\u5b58\u5728');" +
                                "}", 
                                statusBarHeight
                            );
                            
                            Log.i("gamebox", "\u6267\u884cJavaScript\u66f4\u65b0\u72b6\u6001\u680f\u9ad8\u5ea6: " + script);
                            mainWebview.evaluateJavascript(script, new ValueCallback<String>() {
                                @Override
                                public void onReceiveValue(String value) {
                                    Log.i("gamebox", "JavaScript\u6267\u884c\u7ed3\u679c: " + value);
                                }
                            });
                        }
                        
                        // Notify the page that the status bar height changed
                        if (mainWebview != null) {
                            // The event is sent as well, so both a global handler and an event
                            // listener get the value; with 24 the listener receives detail.height
                            // == 24.
                            String eventScript = String.format(
                                "javascript:" +
                                "window.dispatchEvent(new CustomEvent('statusBarHeightChanged', {" +
                                "detail: {height: %d}" +
                                "}));", 
                                statusBarHeight
                            );
                            
                            Log.i("gamebox", "\u53d1\u9001\u72b6\u6001\u680f\u9ad8\u5ea6\u53d8\u66f4\u4e8b\u4ef6: " + eventScript);
                            mainWebview.evaluateJavascript(eventScript, null);
                        }
                        
                    } catch (Exception e) {
                        Log.e("gamebox", "\u66f4\u65b0\u72b6\u6001\u680f\u9ad8\u5ea6\u5931\u8d25: " + e.toString());
                        e.printStackTrace();
                    }
                }
            }, 300);
            
        } catch (Exception e) {
            Log.e("gamebox", "updateStatusBarHeightAfterFullscreen\u65b9\u6cd5\u6267\u884c\u5931\u8d25: " + e.toString());
            e.printStackTrace();
        }
    }
    
    /**
     * Returns the current status bar height in dp.
     */
    private int getCurrentStatusBarHeight() {
        try {
            // Tries sources in order: the cutout's safe top inset (API 28+), then the system
            // window top inset, then the framework status_bar_height dimen, and 24 dp last.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                View decorView = getWindow().getDecorView();
                if (decorView != null) {
                    WindowInsets windowInsets = decorView.getRootWindowInsets();
                    if (windowInsets != null) {
                        DisplayCutout displayCutout = windowInsets.getDisplayCutout();
                        if (displayCutout != null) {
                            // Zero means no cutout reaches the top edge, so it falls through to
                            // the system window inset.
                            int statusBarHeight = displayCutout.getSafeInsetTop();
                            if (statusBarHeight > 0) {
                                Log.i("gamebox", "\u901a\u8fc7DisplayCutout\u83b7\u53d6\u72b6\u6001\u680f\u9ad8\u5ea6: " + statusBarHeight);
                                return GBUtils.px2dp(this, statusBarHeight);
                            }
                        }
                        
                        // On the first frame after a window change this can still be 0, which is
                        // why the caller delays 300 ms.
                        int statusBarHeight = windowInsets.getSystemWindowInsetTop();
                        if (statusBarHeight > 0) {
                            Log.i("gamebox", "\u901a\u8fc7SystemWindowInset\u83b7\u53d6\u72b6\u6001\u680f\u9ad8\u5ea6: " + statusBarHeight);
                            return GBUtils.px2dp(this, statusBarHeight);
                        }
                    }
                }
            }
            
            // Fallback: system dimension resource
            int resourceId = getResources().getIdentifier("status_bar_height", "dimen", "android");
            // getIdentifier returns 0 when the dimen does not exist, which skips to the fixed
            // value.
            if (resourceId > 0) {
                int statusBarHeight = getResources().getDimensionPixelSize(resourceId);
                Log.i("gamebox", "\u901a\u8fc7\u7cfb\u7edf\u8d44\u6e90\u83b7\u53d6\u72b6\u6001\u680f\u9ad8\u5ea6: " + statusBarHeight);
                return GBUtils.px2dp(this, statusBarHeight);
            }
            
            Log.i("gamebox", "\u4f7f\u7528\u9ed8\u8ba4\u72b6\u6001\u680f\u9ad8\u5ea6: 24dp");
            // The same 24 dp is returned when any step throws.
            return 24;
            
        } catch (Exception e) {
            Log.e("gamebox", "\u83b7\u53d6\u72b6\u6001\u680f\u9ad8\u5ea6\u5931\u8d25: " + e.toString());
            return 24;
        }
    }

    /**
     * super is not called, so back never finishes the activity by itself; the page decides through
     * the bridge what to do.
     */
    @Override
    public void onBackPressed() {
        jsInterface.notifyWhithBackButton();
    }

    // Tracks landscape / portrait changes
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // Landscape hides the status bar outright; portrait puts back the transparent-bar layout
        // through reSetStatusBar, which clears the same flag.
        super.onConfigurationChanged(newConfig);

        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        } else if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
            this.reSetStatusBar();
        }
        Log.d("gamebox", "onConfigurationChanged\uff1a " + newConfig.orientation);
    }

    @Override
    protected void onStop() {
        super.onStop();
        Log.d("gamebox", "onStop");
    }

    /**
     * On API 26 every request is ignored, so the landscape switch and restore in the fullscreen
     * video code do nothing on that level.
     */
    @Override
    public void setRequestedOrientation(int requestedOrientation) {
        if (Build.VERSION.SDK_INT == Build.VERSION_CODES.O) {
            return;
        }
        super.setRequestedOrientation(requestedOrientation);
    }

    //fix Android O
    private boolean fixOrientation() {
        // Writes SCREEN_ORIENTATION_UNSPECIFIED into Activity's private mActivityInfo by
        // reflection; returns false if the field is missing or inaccessible, and onCreate does not
        // check the result.
        try {
            Field field = Activity.class.getDeclaredField("mActivityInfo");
            field.setAccessible(true);
            ActivityInfo activityInfo = (ActivityInfo) field.get(this);
            activityInfo.screenOrientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED;
            field.setAccessible(false);
            return true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Also runs for the decline button, before System.exit; the exit slot gets 0 for no exit
     * animation.
     */
    @Override
    public void finish() {
        super.finish();
        overridePendingTransition(GBUtils.getResId(this, "R.anim.activity_fade_in"), 0);
    }

    /**
     * Three request codes share this method: 11101 goes to the QQ SDK, 10009 carries the QR scan,
     * and 188 with RESULT_OK carries picked media.
     */
    @Override
    protected void onActivityResult(int reqCode, int resCode, Intent intent) {
        super.onActivityResult(reqCode, resCode, intent);
        if (reqCode == 11101) {
            // The QQ SDK parses the login result and reports it to the listener GBUtils provides.
            Tencent.onActivityResultData(reqCode, resCode, intent, GBUtils.getInstance().initIUListener());
        }

        if (reqCode==10009)
        {
            // 10009 is the QR scanner result
            String result = "";
            // A null intent, such as a cancelled scan, leaves result empty, so nothing is sent to
            // the page.
            if (null != intent) {
                Bundle bundle = intent.getExtras();
                // A missing bundle returns from the whole method, which is harmless since request
                // code 188 cannot apply at the same time.
                if (bundle == null) {
                    return;
                }
                // result_type 1 carries the decoded text and 2 maps to the literal "QR Fail"; any
                // other type leaves result empty and sends nothing.
                if (bundle.getInt("result_type") == 1) {
                    result = bundle.getString("result_string");
                } else if (bundle.getInt("result_type") == 2) {
                    result = "QR Fail";
                }
            }

            try {
                if (!result.equals("")) {
                    // The page receives {"action":"callQRCamera","params":{"data":<text>}}.
                    JSONObject jsonObject = new JSONObject();
                    JSONObject params=new JSONObject();
                    params.put("data", result);
                    jsonObject.put("action", "callQRCamera");
                    jsonObject.put("params", params);
                    Log.e("gamebox", "callQRCamera jsonObject: " + jsonObject.toString());
                    GBUtils.getInstance().callJsFunc(this, jsonObject, mainWebview);
                }
            } catch (JSONException e) {

                e.printStackTrace();
            }

        }
        // Picture selector result
        if (resCode == RESULT_OK && reqCode == 188) {
            // The picker's list of LocalMedia items for this pick.
            final List<LocalMedia> result = PictureSelector.obtainMultipleResult(intent);

            Log.e("gamebox", "result size " + result.size());
            // The request JSON the bridge stored when the page opened the picker; it supplies
            // from, api and type.
            final JSONObject selectJSON = jsInterface.getSelectImageJson();

            // Runs off the main thread because Glide's submit().get() blocks until the image is
            // loaded.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    if (result != null) {
                        try {
                            // from and mApi are fields, so this pick's values are the ones later
                            // upload callbacks put in their events.
                            if (selectJSON.has("from")) {
                                from = selectJSON.getString("from");
                            }
                            if (selectJSON.has("api")) {
                                mApi = selectJSON.getString("api");
                            }

                        } catch (JSONException e) {
                            e.printStackTrace();
                        }


                        // Slots line up with the picked items by index; video slots stay empty
                        // because videos are reported through upload events instead.
                        String[] base64Results = new String[result.size()];
                        int i = 0;


                        // UI work is posted back to the main thread from this worker.
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                LoadDialog.showDialog(MainActivity.this);
                            }
                        });
                        for (LocalMedia media : result) {
                            File file = null;
                            String base64 = "";
                            String picRealPath = "";
                            // The compressed output is used when the picker produced one,
                            // otherwise the original path.
                            if (media.isCompressed()) {
                                picRealPath = media.getCompressPath();
                            } else {
                                picRealPath = media.getPath();
                            }

                            Log.e("gamebox", "path: " + picRealPath);
                            try {
                                // GIFs are read as the downloaded file rather than as a bitmap,
                                // since a decoded bitmap holds a single frame.
                                if (PictureMimeType.isGif(media.getPictureType())) {
                                    File outfile = Glide.with(MainActivity.this).downloadOnly().load(picRealPath).submit().get();
                                    base64 = CommonUtils.file2Base64(outfile);

                                } else if (PictureMimeType.isVideo(media.getPictureType())) {
                                    file = new File(picRealPath);

                                    // Whole megabytes, truncated: 20.9 MB gives 20 and uploads as
                                    // is, while 21.3 MB gives 21 and is compressed first.
                                    long len = file.length() / 1024 / 1024;
                                    Log.e("gamebox", "len is " + len);
                                    // Drops the last four characters, assuming a dotted
                                    // three-letter extension: "clip.mp4" gives "clip".
                                    String baseName = file.getName().substring(0, file.getName().length() - 4);
                                    // Hashing the name with the current time keeps keys distinct
                                    // for repeated picks of the same file; the same key tags the
                                    // first frame, compression progress and upload events.
                                    String messageKey = MD5Utils.md5String(baseName + System.currentTimeMillis());
                                    // The first-frame preview reaches the page before any
                                    // compression or upload starts.
                                    upFistFrame(picRealPath, messageKey);

                                    // Videos over 20 MB are compressed before upload
                                    if (len > 20) {
                                        // Level 5 is the 2 Mbps entry; compressVideo steps down
                                        // from there if the result is still too large.
                                        compressVideo(MainActivity.this, picRealPath, 5, messageKey);
                                    } else {
                                        // isDel is false, so the user's original file is never
                                        // deleted after upload.
                                        upLoadFile(mApi, picRealPath, file, messageKey, false);
                                    }

                                    Log.e("gamebox", "len s" + file.length() / 1024 / 1024);
                                } else {
                                    // Still images are decoded to a bitmap and encoded by
                                    // CommonUtils, with the number of picked items as the second
                                    // argument.
                                    base64 = CommonUtils.bitmap2Base64(
                                            Glide.with(MainActivity.this)
                                                    .asBitmap()
                                                    .load(picRealPath)
                                                    .submit()
                                                    .get(), result.size());

                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            // base64 stays empty for videos and for any item whose conversion
                            // threw.
                            base64Results[i++] = base64;
                        }
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // Dismissed once the loop ends; video compression and upload keep
                                // running asynchronously after this.
                                LoadDialog.cancelDialog();
                            }
                        });
                        try {
                            JSONObject jsondata = new JSONObject();
                            // Any empty slot returns before selectImage is built, so a pick that
                            // includes a video or a failed image sends no selectImage callback at
                            // all.
                            JSONArray array = new JSONArray(base64Results);
                            for(int ii=0;ii<base64Results.length;ii++){
                                
                                Object obj=array.get(ii);
                                if(obj==null||obj.toString().length()==0) return;
                            }
                            JSONObject params=new JSONObject();
                            // A request without "type" throws here; the catch below swallows it
                            // and nothing is sent.
                            params.put("type", selectJSON.getString("type"));
                            params.put("path", array);
                            params.put("from", from);
                            Log.e("gamebox params ", params.toString());
                            jsondata.put("action", "selectImage");
                            jsondata.put("params", params);

                            // jsondata is effectively final and handed to the UI thread for the JS
                            // call.
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    GBUtils.getInstance().callJsFunc(MainActivity.this, jsondata, mainWebview);
                                }
                            });

                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                    }
                }
            }).start();
        }

    }
    
    // Binds TokenService over AIDL to obtain the token
    public void bindTokenService(){
        // getToken is set when the service connects; a disconnect leaves the last proxy in place.
        conn=new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                getToken=GetToken.Stub.asInterface(service);
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {

            }
        };
        Intent intent=new Intent();
        intent.setAction("com.gamebox.getToken");
        intent.setPackage(this.getPackageName());
        // Binds explicitly to the TokenService class, creating it if needed; the intent built just
        // above is not the one passed here.
        bindService(new Intent(this,TokenService.class),conn, Context.BIND_AUTO_CREATE);
    }

    /**
     * The page hears onPause first; AppLog's hook runs only after AppLog.init, which
     * isPermissionResult tracks.
     */
    @Override
    protected void onPause() {
        super.onPause();
        Log.d("gamebox", "onPause");

        try {
            JSONObject json = new JSONObject();
            JSONObject params=new JSONObject();
            params.put("data", "");
            json.put("action", "onPause");
            json.put("params", params);
            if (mainWebview != null) {
                GBUtils.getInstance().callJsFunc(this, json, mainWebview);
            }
            if (isPermissionResult) {
                AppLog.onPause(this);
            }
        } catch (Exception ee) {
            ee.printStackTrace();
            Log.e("gamebox", "onPause ex");
        }
    }

    /**
     * Re-checks launch extras, then tells the page it is in the foreground and resumes AppLog when
     * initialized.
     */
    @Override
    protected void onResume() {
        super.onResume();
        Log.d("gamebox", "onResume");
        try {
            // Once a jump is recorded, later resumes skip the extras check, so the return button
            // and onEnterOptions are not scheduled again on each resume.
            if (!isFromOtherApp) {
                // Check whether we were opened from another app
                checkAppJumpParams();
            }
            // Same {"action":...,"params":{"data":""}} shape as onPause, so the page can treat
            // both events alike.
            JSONObject json = new JSONObject();
            JSONObject params=new JSONObject();
            params.put("data", "");
            json.put("action", "onResume");
            json.put("params", params);

            if (mainWebview != null) {
                GBUtils.getInstance().callJsFunc(this, json, mainWebview);
            }

            if (isPermissionResult) {
                AppLog.onResume(this);
            }
        } catch (Exception e) {
            e.printStackTrace();
            Log.e("gamebox", "onResume ex");
        }
    }

    /**
     * Transcodes at the source resolution with the bitrate at index bit, then re-checks size:
     * still over 20 MB steps to the next lower level, and at level 0 it gives up with a toast.
     */
    public void compressVideo(final Context context, String path0, final int bit, final String messageKey) {
        String destPath = "";

        // First round: "/x/clip.mp4" becomes "/x/clip_quick_copy_1.mp4", the regex replacing the
        // trailing extension when present.
        if (!path0.contains("_quick_copy")) {
            destPath = path0.replaceFirst("(\\.[^./]*)?$", "_quick_copy_1.mp4");
        } else {
            int index = path0.indexOf("_quick_copy_");
            // 12 is the length of "_quick_copy_", and the last 4 characters are taken as ".mp4":
            // "/x/clip_quick_copy_1.mp4" gives "1", so the next name is
            // "/x/clip_quick_copy_2.mp4".
            String copyNumber = path0.substring(index + 12, path0.length() - 4);
            Integer i = Integer.valueOf(copyNumber);
            destPath = path0.substring(0, index) + "_quick_copy_" + (i + 1) + ".mp4";
            Log.e("gamebox", "substring " + copyNumber);
            Log.e("gamebox", "dest " + destPath);
        }

        final PLShortVideoTranscoder transcoder = new PLShortVideoTranscoder(context, path0, destPath);
        MediaMetadataRetriever mmr = new MediaMetadataRetriever();
        // Width and height are read as strings; parseInt below throws if the file has no video
        // track metadata.
        mmr.setDataSource(path0);

        String srcHeight = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT);
        String srcWidth = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH);
        try {
            mmr.release();
        } catch (IOException e) {
            e.printStackTrace();
        }
        Log.e("gamebox", "destPath " + destPath);
        // Keeps the source dimensions and lowers only the bitrate; the listener reports through
        // the page events keyed by messageKey.
        transcoder.transcode(Integer.parseInt(srcWidth), Integer.parseInt(srcHeight), getEncodingBitrateLevel(bit), false, new PLVideoSaveListener() {

            // Per-listener timestamp, so each compression round throttles its own progress
            // reports.
            long lastProgressTime = 0;

            @Override
            public void onSaveVideoSuccess(String destFile) {
                Log.e("gamebox", "plandroid " + destFile);
                File file = new File(destFile);
                // Same truncated megabyte test as the picker, so 20.x MB counts as small enough.
                long len = file.length() / 1024 / 1024;
                Log.e("gamebox", "len " + len);
                // Still over 20 MB: retry with the next lower bitrate; past the lowest, a toast and no upload
                if (len > 20) {
                    // bit has reached 0, the 500 kbps level, and nothing is uploaded.
                    if (bit < 1) {

                        MainActivity.this.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(context, "\u65e0\u6cd5\u538b\u7f29\u5230\u5c0f\u4e8e20M", Toast.LENGTH_SHORT).show();
                            }
                        });
                        return;
                    } else {
                        // The next round reads the copy just written, so with a start of 5 the
                        // chain runs 2 Mbps, 1.6 Mbps, 1.2 Mbps, 1 Mbps, 800 kbps, 500 kbps at
                        // most.
                        compressVideo(context, destFile, bit - 1, messageKey);
                        return;
                    }
                }

                // isDel is true, so upLoadFile deletes this compressed copy once its last byte has
                // been written.
                upLoadFile(mApi, destFile, file, messageKey, true);
            }

            @Override
            public void onSaveVideoFailed(int errorCode) {
                // Only logged; the page gets no event for a failed compression.
                Log.e("gamebox", "save failed: " + errorCode);
            }

            @Override
            public void onSaveVideoCanceled() {
            }

            @Override
            public void onProgressUpdate(float percentage) {
                // Throttle progress reports to one every 500 ms
                if (percentage < 1 && (System.currentTimeMillis() - lastProgressTime) < 500) {
                    return;
                }
                lastProgressTime = System.currentTimeMillis();
                // Whole percent with half-even rounding: a percentage of 0.456 is shown as 46.
                DecimalFormat df = new DecimalFormat("######0");
                JSONObject jsondata = new JSONObject();
                try {
                    // Same action as upload progress; only the text prefix and messageKey tell the
                    // page what is happening.
                    jsondata.put("action", "uploadVideoRate");
                    JSONObject params=new JSONObject();
                    params.put("messageKey", messageKey);
                    params.put("from", from);
                    params.put("rate", "\u538b\u7f29\u4e2d"+df.format(percentage*100)+"%");
                    jsondata.put("params", params);
                    Log.d("QKCustomService", "onProgressUpdate:" + "\u538b\u7f29\u4e2d"+df.format(percentage*100)+"%");
                } catch (Exception e) {
                    Log.e("QKCustomService", "onProgressUpdate err");
                    e.printStackTrace();
                }
                // Runs even when building the JSON threw, in which case the object may be
                // incomplete.
                GBUtils.getInstance().callJsFunc(MainActivity.this, jsondata, mainWebview);
            }
        });
    }



    /**
     * Grabs a representative frame, encodes it as base64 and sends it as a sendVideo event
     * carrying messageKey and fileType "video".
     */
    private void upFistFrame(String picRealPath, String messageKey) {
        MediaMetadataRetriever mmr1 = new MediaMetadataRetriever();
        mmr1.setDataSource(picRealPath);
        Bitmap bitmap = mmr1.getFrameAtTime();
        try {
            mmr1.release();
        } catch (IOException e) {
            e.printStackTrace();
        }
        JSONObject event = new JSONObject();
        try {
            event.put("action", "sendVideo");
            JSONObject params=new JSONObject();
            params.put("messageKey", messageKey);
            params.put("type", "sendImage");
            params.put("fileType", "video");
            params.put("from", from);
            // The second argument is 1 here, against the picked-item count used for still images.
            params.put("data", CommonUtils.bitmap2Base64(bitmap, 1));
            event.put("params", params);
        } catch (Exception e) {
            e.printStackTrace();
        }
        GBUtils.getInstance().callJsFunc(MainActivity.this, event, mainWebview);
    }

    /**
     * Direct index with no bounds check; valid levels are 0 to 8, and level 5 returns 2,000,000.
     */
    private static int getEncodingBitrateLevel(int level) {
        return ENCODING_BITRATE_LEVEL_ARRAY[level];
    }

    /**
     * Converts uploadFileHttp callbacks into uploadVideoRate, uploadVideoFail and
     * uploadVideoSuccess page events, all tagged with messagekey and from.
     */
    private void upLoadFile(String api, String destFile, final File file, final String messagekey, final boolean isDel) {
        Log.d("gamebox", "upLoadFile onProgress messagekey\uff1a " + messagekey);
        uploadFileHttp(api, destFile, new ProgressListener() {

            // Per-upload throttle timestamp.
            long lastProgressTime = 0;

            @Override
            public void onProgress(long totalBytes, long remainingBytes, boolean done) {
                Log.d("QKCustomService", "upLoadFile onProgress total\uff1a " + totalBytes);

                // Throttle progress reports to one every 500 ms
                if (!done && (System.currentTimeMillis() - lastProgressTime) < 500) {
                    return;
                }
                lastProgressTime = System.currentTimeMillis();
                DecimalFormat df = new DecimalFormat("######0");
                JSONObject jsondata = new JSONObject();
                try {
                    jsondata.put("action", "uploadVideoRate");

                    JSONObject params=new JSONObject();
                    params.put("messageKey", messagekey);
                    params.put("type", "sendImage");
                    params.put("from", from);
                    // Percentage sent from remaining bytes: 5,904 left of 10,000 gives 40.96,
                    // shown as 41.
                    double rate = 100.0 - remainingBytes * 100.0 / totalBytes;
                    params.put("rate", "\u4e0a\u4f20\u4e2d"+df.format(rate)+"%");
                    jsondata.put("params", params);
                    Log.d("QKCustomService", "upLoadFile onProgress " + "\u4e0a\u4f20\u4e2d"+df.format(rate)+"%");
                } catch (Exception e) {
                    Log.e("QKCustomService", "upLoadFile onProgress err");
                    e.printStackTrace();
                }
                GBUtils.getInstance().callJsFunc(MainActivity.this, jsondata, mainWebview);

                // The file goes once the last chunk has been written into the request, before the
                // server has answered.
                if (done) {
                    if (isDel) {
                        if (file.exists()) {
                            file.delete();
                        }
                    }
                }
            }


            // Reached only for transport errors reported by OkHttp; an error status from the
            // server goes to onSuccess.
            @Override
            public void onFailure(Exception e) {
                JSONObject jsondata = new JSONObject();
                try {

                    jsondata.put("action", "uploadVideoFail");
                    JSONObject params=new JSONObject();
                    params.put("messageKey", messagekey);
                    params.put("type", "sendImage");
                    params.put("from", from);
                    jsondata.put("params", params);
                } catch (Exception ee) {
                    Log.e("QKCustomService", "onProgress onFailure");
                    ee.printStackTrace();
                }
                GBUtils.getInstance().callJsFunc(MainActivity.this, jsondata, mainWebview);
            }

            // Expects a body like {"data":{"url":...}}; a parse failure is only printed, and
            // callJsFunc still runs with whatever jsondata holds.
            @Override
            public void onSuccess(String msg) {
                Log.e("gamebox", "sss" + msg);
                JSONObject jsondata = new JSONObject();
                try {
                    JSONObject json = new JSONObject(msg);
                    JSONObject response = json.optJSONObject("data");
                    String url = response.optString("url");

                    jsondata.put("action", "uploadVideoSuccess");
                    JSONObject params=new JSONObject();
                    params.put("messageKey", messagekey);
                    params.put("from", from);
                    params.put("type", "sendImage");
                    params.put("url", url);

                    Log.e("QKCustomService", "onProgress onSuccess"+url);
                    jsondata.put("params", params);
                } catch (Exception ee) {
                    ee.printStackTrace();
                }
                GBUtils.getInstance().callJsFunc(MainActivity.this, jsondata, mainWebview);
            }
        });

    }

    /**
     * Posts the file as a single-chunk multipart form through OkHttp's async queue and feeds byte
     * progress to the listener while the body is written.
     */
    private void uploadFileHttp(String api, String filePath, final ProgressListener listener) {
        // A fresh client per upload, with OkHttp defaults for timeouts.
        OkHttpClient client = new OkHttpClient();
        MultipartBody.Builder bodyBuilder = new MultipartBody.Builder().setType(MultipartBody.FORM);
        // chunk 0 of 1 declares that the whole file travels in this one request.
        bodyBuilder.addFormDataPart("fileType", "video");
        bodyBuilder.addFormDataPart("chunk", "0");
        bodyBuilder.addFormDataPart("chunks", "1");
        final File file = new File(filePath);

        // Strips the copy marker: "clip_quick_copy_2.mp4" uploads as "clip2.mp4".
        final String uploadName = file.getName().replace("_quick_copy_", "");
        // The timestamp suffix makes fileName differ between uploads of the same file.
        bodyBuilder.addFormDataPart("fileName", uploadName + "_" + System.currentTimeMillis());
        // Streams the file in 4 KB chunks and reports the remaining byte count
        RequestBody fileBody = new RequestBody() {
            @Override
            public MediaType contentType() {
                return MultipartBody.FORM;
            }

            // The file length, which is both the Content-Length and the total in every progress
            // call.
            @Override
            public long contentLength() throws IOException {
                return file.length();
            }

            @Override
            public void writeTo(BufferedSink sink) throws IOException {
                // Streams the file instead of loading it whole, so large videos are not held in
                // memory.
                try (Source source = Okio.source(file)) {
                    Buffer buf = new Buffer();
                    Long remaining = contentLength();
                    // Each read moves up to 4096 bytes: a 10,000-byte file reports 5,904, then
                    // 1,808, then 0 remaining.
                    for (long readCount; (readCount = source.read(buf, 4096)) != -1; ) {
                        sink.write(buf, readCount);
                        // Arguments evaluate left to right, so remaining is decremented before the
                        // == 0 test, and done is true only on the last chunk.
                        listener.onProgress(contentLength(), remaining -= readCount, remaining == 0);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    // Rethrown so OkHttp fails the call and onFailure reaches the listener.
                    throw e;
                }
            }
        };

        // The file travels in the form field "selectImage" under the stripped upload name.
        bodyBuilder.addFormDataPart("selectImage", uploadName, fileBody);

        Request request = new Request.Builder()
                .url(api)
                .post(bodyBuilder.build())
                .build();

        // enqueue returns at once; both callbacks run on an OkHttp thread.
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                Log.e("gamebox", "onFailure " + e.getMessage());
                if (listener != null) listener.onFailure(e);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // The body is read whatever the HTTP status, so any response that arrives goes to
                // onSuccess.
                byte[] bytes = response.body().bytes();
                String data = new String(bytes, "UTF-8");
                Log.e("gamebox", data);
                if (listener != null) {
                    listener.onSuccess(new String(bytes, "UTF-8"));
                }

            }
        });
    }

    /**
     * Reads app jump parameters from the launch intent.
     */
    private void processAppJumpParams() {
        // Called in onCreate before the WebView exists, so everything aimed at the page is delayed
        // and reads mainWebview only when it fires.
        Intent intent = getIntent();
        String scheme = null;
        String host = null;
        String query = null;
        JSONObject finalJsonObject = new JSONObject();
        
        Log.i("gamebox", "\u5f00\u59cb\u5904\u7406APP\u8df3\u8f6c\u53c2\u6570");
        Log.i("gamebox", "Intent action: " + intent.getAction());
        Log.i("gamebox", "Intent data: " + intent.getData());
        Log.i("gamebox", "Intent extras: " + intent.getExtras());
        
        try {
            // Scheme call first
            Uri data = intent.getData();
            // Intent data takes precedence: extras are read only when no URI is attached.
            if (data != null) {
                // Any URI sets path, even one that is not the huiwantubox scheme.
                path = data.getPath();
                scheme = data.getScheme();
                host = data.getHost();
                query = data.getQuery();

                Log.i("gamebox", "\u901a\u8fc7scheme\u534f\u8bae\u8df3\u8f6c - host = "+host+" path = "+path+" query = "+query+" scheme = "+scheme);
                
                if ("huiwantubox".equals(scheme) && "open".equals(host)) {
                    isFromOtherApp = true;
                    // getQueryParameter decodes the value; a link without fromApp leaves the field
                    // null, which keeps the return button hidden.
                    fromAppPackageName = data.getQueryParameter("fromApp");
                    jumpParams = query;
                    Log.i("gamebox", "\u4ece\u5176\u4ed6APP\u8df3\u8f6c\u8fc7\u6765\uff0c\u6765\u6e90APP: " + fromAppPackageName + ", \u53c2\u6570: " + jumpParams);
                    
                    // Keys without '=' are kept with empty values: "a=1&flag" gives
                    // {"a":"1","flag":""}.
                    if (query != null) {
                        String[] params = query.split("&");
                        for (String param : params) {
                            String[] keyValue = param.split("=", 2);
                            if (keyValue.length == 2) {
                                String decodedValue = URLDecoder.decode(keyValue[1], "UTF-8");
                                finalJsonObject.put(keyValue[0], decodedValue);
                            } else if (keyValue.length == 1) {
                                finalJsonObject.put(keyValue[0], "");
                            }
                        }
                    }
                }
            } else {
                // Otherwise use the extras passed when launched by package name
                Bundle extras = intent.getExtras();
                // Every extra is forwarded here, with or without fromApp; only fromApp marks the
                // launch as a jump.
                if (extras != null && !extras.isEmpty()) {
                    Log.i("gamebox", "\u901a\u8fc7\u5305\u540d\u542f\u52a8\u5e76\u4f20\u9012extras\u53c2\u6570");
                    
                    if (extras.containsKey("fromApp")) {
                        isFromOtherApp = true;
                        fromAppPackageName = extras.getString("fromApp");
                        Log.i("gamebox", "\u68c0\u6d4b\u5230\u4ece\u5176\u4ed6APP\u8df3\u8f6c\uff0c\u6765\u6e90APP: " + fromAppPackageName);
                    }
                    
                    // String, Integer, Boolean and Double keep their JSON types; any other value,
                    // a Long 5 for example, is sent as the string "5".
                    for (String key : extras.keySet()) {
                        Object value = extras.get(key);
                        Log.i("gamebox", "\u63a5\u6536\u5230\u53c2\u6570: " + key + " = " + value);
                        
                        if (value instanceof String) {
                            finalJsonObject.put(key, (String) value);
                        } else if (value instanceof Integer) {
                            finalJsonObject.put(key, (Integer) value);
                        } else if (value instanceof Boolean) {
                            finalJsonObject.put(key, (Boolean) value);
                        } else if (value instanceof Double) {
                            finalJsonObject.put(key, (Double) value);
                        } else {
                            finalJsonObject.put(key, String.valueOf(value));
                        }
                    }
                }
            }
            
            // Pass the parameters to the page once it has loaded
            if (finalJsonObject.length() > 0) {
                // Timed by a fixed 1000 ms delay, not by a page-load callback; the inner
                // runOnUiThread runs at once, since the Handler already posts to the main looper.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (mainWebview != null) {
                                    // Single quotes are escaped so the JSON fits inside a
                                    // single-quoted JS string: {"n":"it's"} becomes
                                    // JSON.parse('{"n":"it\'s"}').
                                    String script = String.format("javascript:onEnterOptions(JSON.parse('%s'))",
                                            finalJsonObject.toString().replace("'", "\\'"));
                                    Log.i("gamebox", "\u8c03\u7528JavaScript\u65b9\u6cd5\u4f20\u9012\u53c2\u6570: " + script);
                                    
                                    mainWebview.evaluateJavascript(script, null);
                                } else {
                                    Log.w("gamebox", "mainWebview\u4e3a\u7a7a\uff0c\u65e0\u6cd5\u4f20\u9012\u53c2\u6570");
                                }
                            }
                        });
                    }
                }, 1000);
            }
            
            // Scheduled 2 s out on top of the immediate call at the end of initMainWebview.
            if (isFromOtherApp && !TextUtils.isEmpty(fromAppPackageName)) {
                Log.i("gamebox", "\u51c6\u5907\u663e\u793a\u8fd4\u56deAPP\u60ac\u6d6e\u6309\u94ae\uff0c\u76ee\u6807APP: " + fromAppPackageName);
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                showReturnFloatWindow();
                            }
                        });
                    }
                }, 2000);
            }
            
        } catch (Exception e) {
            Log.e("gamebox", "\u5904\u7406APP\u8df3\u8f6c\u53c2\u6570\u5931\u8d25: " + e.toString());
            e.printStackTrace();
        }
    }

    /**
     * Shows the floating "return to app" button.
     */
    private void showReturnFloatWindow() {
        // The singleton is fetched on first use; later calls reuse the stored reference.
        if (floatWindowManager == null) {
            floatWindowManager = AppJumpFloatWindowManager.getInstance();
        }
        
        if (!TextUtils.isEmpty(fromAppPackageName)) {
            Log.d("gamebox", "\u663e\u793a\u8fd4\u56deAPP\u6309\u94ae\uff0c\u76ee\u6807APP: " + fromAppPackageName);
            // The manager receives this activity and the target package; without a package nothing
            // is shown.
            floatWindowManager.showReturnButton(this, fromAppPackageName);
        } else {
            Log.w("gamebox", "fromAppPackageName\u4e3a\u7a7a\uff0c\u65e0\u6cd5\u663e\u793a\u8fd4\u56de\u6309\u94ae");
        }
    }
    
    /**
     * Hides the floating "return to app" button.
     */
    private void hideReturnFloatWindow() {
        // Does nothing when the button was never shown, since the manager is created only in
        // showReturnFloatWindow.
        if (floatWindowManager != null) {
            floatWindowManager.hideReturnButton();
        }
    }

    /**
     * Handles intents delivered to the running instance; the portal is not reloaded, and
     * parameters reach the page only through onEnterOptions.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent makes later getIntent calls, including checkAppJumpParams in onResume, see
        // this intent instead of the launch one.
        setIntent(intent);
        Log.i("gamebox", "onNewIntent \u88ab\u8c03\u7528");
        
        // Scheme call
        Uri data = intent.getData();
        if (data != null) {
            String scheme = data.getScheme();
            String host = data.getHost();
            String query = data.getQuery();
            
            Log.i("gamebox", "onNewIntent - scheme: " + scheme + ", host: " + host + ", query: " + query);
            
            // This path forwards parameters only; it does not touch path, isFromOtherApp or
            // fromAppPackageName.
            if ("huiwantubox".equals(scheme) && "open".equals(host)) {
                Log.i("gamebox", "\u68c0\u6d4b\u5230 huiwantubox://open \u534f\u8bae\u8c03\u7528");
                
                if (query != null) {
                    Log.i("gamebox", "query\u53c2\u6570: " + query);
                    
                    try {
                        JSONObject finalParams = new JSONObject();
                        
                        String[] params = query.split("&");
                        Log.i("gamebox", "\u89e3\u6790\u5230 " + params.length + " \u4e2a\u53c2\u6570");
                        
                        for (String param : params) {
                            // Limit 2 keeps any '=' inside the value: "u=a=b" gives key "u" and
                            // value "a=b".
                            String[] keyValue = param.split("=", 2);
                            if (keyValue.length == 2) {
                                String decodedValue = URLDecoder.decode(keyValue[1], "UTF-8");
                                finalParams.put(keyValue[0], decodedValue);
                                Log.i("gamebox", "\u53c2\u6570: " + keyValue[0] + " = " + decodedValue);
                            } else if (keyValue.length == 1) {
                                finalParams.put(keyValue[0], "");
                                Log.i("gamebox", "\u53c2\u6570: " + keyValue[0] + " = (\u7a7a\u503c)");
                            } else {
                                Log.w("gamebox", "\u8df3\u8fc7\u65e0\u6548\u53c2\u6570: " + param);
                            }
                        }
                        
                        Log.i("gamebox", "\u6784\u9020\u7684JSON\u53c2\u6570: " + finalParams.toString());
                        
                        // mainWebview is checked now and used again when the delayed script runs 1
                        // s later.
                        if (mainWebview != null) {
                            // Delayed so the page is ready
                            new Handler().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            try {
                                                String script = String.format(
                                                    "javascript:onEnterOptions(JSON.parse('%s'))",
                                                    finalParams.toString().replace("'", "\\'"));
                                                Log.i("gamebox", "\u6267\u884cJavaScript: " + script);
                                                
                                                // The page's return value is only logged.
                                                mainWebview.evaluateJavascript(script, new ValueCallback<String>() {
                                                    @Override
                                                    public void onReceiveValue(String value) {
                                                        Log.i("gamebox", "JavaScript\u6267\u884c\u7ed3\u679c: " + value);
                                                    }
                                                });
                                            } catch (Exception e) {
                                                Log.e("gamebox", "JavaScript\u6267\u884c\u5931\u8d25: " + e.toString());
                                                e.printStackTrace();
                                            }
                                        }
                                    });
                                }
                            }, 1000);
                        } else {
                            Log.w("gamebox", "mainWebview\u4e3a\u7a7a\uff0c\u65e0\u6cd5\u6267\u884cJavaScript");
                        }
                        
                    } catch (Exception e) {
                        Log.e("gamebox", "\u5904\u7406scheme\u534f\u8bae\u5931\u8d25: " + e.toString());
                        e.printStackTrace();
                    }
                } else {
                    Log.w("gamebox", "query\u53c2\u6570\u4e3a\u7a7a");
                }
            }
        }

        // Extras passed when launched by package name
        Bundle extras = intent.getExtras();
        // Extras without a fromApp key are ignored on this path, unlike processAppJumpParams,
        // which forwards any extras.
        if (extras != null && !extras.isEmpty()) {
            Log.i("gamebox", "onNewIntent\u68c0\u6d4b\u5230extras\u53c2\u6570");
            
            if (extras.containsKey("fromApp")) {
                isFromOtherApp = true;
                fromAppPackageName = extras.getString("fromApp");
                Log.i("gamebox", "onNewIntent\u68c0\u6d4b\u5230\u4ece\u5176\u4ed6APP\u8df3\u8f6c\uff0c\u6765\u6e90APP: " + fromAppPackageName);
                
                // Built from every extra, fromApp included, with the same type mapping as
                // processAppJumpParams.
                JSONObject finalJsonObject = new JSONObject();
                
                for (String key : extras.keySet()) {
                    Object value = extras.get(key);
                    Log.i("gamebox", "onNewIntent\u63a5\u6536\u5230\u53c2\u6570: " + key + " = " + value);
                    
                    try {
                        if (value instanceof String) {
                            finalJsonObject.put(key, (String) value);
                        } else if (value instanceof Integer) {
                            finalJsonObject.put(key, (Integer) value);
                        } else if (value instanceof Boolean) {
                            finalJsonObject.put(key, (Boolean) value);
                        } else if (value instanceof Double) {
                            finalJsonObject.put(key, (Double) value);
                        } else {
                            finalJsonObject.put(key, String.valueOf(value));
                        }
                    } catch (JSONException e) {
                        Log.e("gamebox", "\u6784\u5efaJSON\u53c2\u6570\u5931\u8d25: " + key + " = " + value);
                    }
                }
                
                if (finalJsonObject.length() > 0) {
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    if (mainWebview != null) {
                                        String script = String.format("javascript:onEnterOptions(JSON.parse('%s'))",
                                                finalJsonObject.toString().replace("'", "\\'"));
                                        Log.i("gamebox", "onNewIntent\u8c03\u7528JavaScript\u65b9\u6cd5\u4f20\u9012\u53c2\u6570: " + script);
                                        mainWebview.evaluateJavascript(script, null);
                                    } else {
                                        Log.w("gamebox", "mainWebview\u4e3a\u7a7a\uff0c\u65e0\u6cd5\u4f20\u9012\u53c2\u6570");
                                    }
                                }
                            });
                        }
                    }, 1000);
                }
                
                Log.i("gamebox", "onNewIntent\u51c6\u5907\u663e\u793a\u8fd4\u56deAPP\u60ac\u6d6e\u6309\u94ae\uff0c\u76ee\u6807APP: " + fromAppPackageName);
                // Shown even when no other extra was present, since fromApp alone triggers it.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                showReturnFloatWindow();
                            }
                        });
                    }
                }, 2000);
            }
        }
    }

    /**
     * Reloads the portal from scratch: caches and history cleared, the URL rebuilt as in
     * initMainWebview, but without any deep-link openUrl parameter.
     */
    public void reloadWebView() {
        if (mainWebview != null) {
            // true also deletes the disk cache, not just memory.
            mainWebview.clearCache(true);
            mainWebview.clearHistory();
            
            String uniquDeviceId = GBUtils.deviceUniqueId(this);
            // Rebuilt from current values, so a channel or notch change since launch is picked up.
            String mainURL = Constant.BOX_HOST + "?manageUid=1&productCode=" + Constant.PRODUCT_ID + "&channelCode=" + getAppChannel(this) + "&versionNo=" + GBUtils.getBoxVersionNo(this) + "&theme=pointRecommand4&statusBarHeight=";
            
            if(GBUtils.getInstance().hasNotchScreen(this)){
                mainURL += (GBUtils.getInstance().getNotchHeigth(this)+"&deviceId="+uniquDeviceId);
            } else {
                mainURL += ("20&deviceId="+uniquDeviceId);
            }
            
            if(!this.path.equals("")){
                mainURL += "&callAuth=1";
            }
            mainURL += "&cps_id="+GBUtils.getMetaData(this,"UMENG_CHANNEL");
            
            mainWebview.loadUrl(mainURL);
            
            // Shows the splash again over the reload and hides any error layout left from a failed
            // load.
            if (splashImage != null) {
                splashImage.setVisibility(View.VISIBLE);
            }
            if (erroLayout != null) {
                erroLayout.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Navigation handler for the payment WebView: the weixin pay scheme leaves the app, and every
     * other URL stays in this view with a Referer header.
     */
    private class MyWebviewClient extends WebViewClient {

        public boolean shouldOverrideUrlLoading(WebView view, final String url) {
            Log.e("gamebox", "shouldOverrideUrlLoading22:  " + url);
            // The pay scheme is handed to the system; no catch here, so a missing handler throws
            // from startActivity.
            if (url.startsWith("weixin://wap/pay?")) {
                Intent in = new Intent();
                in.setAction(Intent.ACTION_VIEW);
                in.setData(Uri.parse(url));
                startActivity(in);
                // The payment view is blanked and hidden once the external app takes over, then
                // the page is told through the bridge.
                otherWebview.loadUrl("");
                otherWebview.setVisibility(View.INVISIBLE);
                jsInterface.callJsWXOpend(url);
                return true;
            }
            // Every other URL is reloaded in this view with BOX_HOST as Referer; returning true
            // stops the default load.
            Map extraHeaders = new HashMap();
            extraHeaders.put("Referer", Constant.BOX_HOST);
            view.loadUrl(url, extraHeaders);
            return true;
        }
    }

    /**
     * Navigation handler for the portal view: payment schemes go out to their apps, tenpay pages
     * go to the payment view, other outside sites to the system browser, and portal pages stay
     * here.
     */
    private class MyH5WebviewClient extends WebViewClient {


        //        通知应用程序url即将被加载，允许应用程序中止加载或者拦截URL。
        public boolean shouldOverrideUrlLoading(WebView view, final String url) {


            Log.e("gamebox", "shouldOverrideUrlLoading:  " + url);
            // Checks run in order, so a URL matching several prefixes takes the first branch
            // listed.
            if (url.startsWith("weixin://wap/pay?")) {
                Intent in = new Intent();
                in.setAction(Intent.ACTION_VIEW);
                in.setData(Uri.parse(url));
                startActivity(in);
                return true;
            } else if (url.startsWith("alipays:") || url.startsWith("alipay") || url.startsWith("https://openapi.")
                    || url.startsWith("https://myclient.alipay")) {
                Log.e("gamebox", "启动支付宝");
                // If no app takes the Alipay URL, a dialog offers the download page instead.
                try {
                    startActivity(new Intent("android.intent.action.VIEW", Uri.parse(url)));
                } catch (Exception e) {
                    new AlertDialog.Builder(MainActivity.this).setMessage("未检测到支付宝客户端，请安装后重试。")
                            .setPositiveButton("立即安装", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    Uri alipayUrl = Uri.parse("https://d.alipay.com");
                                    startActivity(new Intent("android.intent.action.VIEW", alipayUrl));
                                }
                            }).setNegativeButton("取消", null).show();
                }
                return true;
            } else if (url.startsWith("https://wx.tenpay")) {
                // Must come before the BOX_HOST check, or tenpay pages would go to the system
                // browser instead of the payment view.
                Map extraHeaders = new HashMap();
                extraHeaders.put("Referer", Constant.DEFAULT_REFERER);
                Log.d("gamebox", "Refr:  " + extraHeaders.get("Referer").toString());
                mainWebview.getSettings().setJavaScriptEnabled(true);
                otherWebview.loadUrl(url, extraHeaders);
                return true;
            } else if (!url.startsWith(Constant.BOX_HOST)) {
                // This WebView carries the JObject and AuthJsBridge bridges: other sites open in the system
                try {
                    // A URL no app can open is only logged, and the navigation is still consumed.
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                } catch (Exception e) {
                    Log.e("gamebox", "open link error: " + e.toString());
                }
                return true;
            }

            // Portal pages reload in place with BOX_HOST as Referer.
            Map extraHeaders = new HashMap();
            extraHeaders.put("Referer", Constant.BOX_HOST);
            view.loadUrl(url, extraHeaders);
            return true;
        }

        /**
         * Logs every resource request, then defers to the default handling.
         */
        public void onLoadResource(WebView view, String url) {
            if (!url.contains(Constant.BOX_HOST)) {
                url.contains(".png");
            }
            Log.i("Console", "onLoadResource url=" + url);
            super.onLoadResource(view, url);
        }

        // Serves matching files from assets/localsource instead of the network
        public WebResourceResponse shouldInterceptRequest(WebView view, String url) {

            // Answers a request from assets/localsource when the URL's last segment equals an
            // asset name, ignoring case; otherwise the network serves it.
            try {
                String filePath = "";
                // The asset list is read again on every request.
                String[] fileList = GBUtils.getFileNamesArray(MainActivity.this, "localsource");
                String[] urlS = url.split("/");

                if (fileList.length != 0) {
                    for (int ii = 0; ii < fileList.length; ii++) {
                        String sName = fileList[ii];
                        // The query string is part of the segment: "logo.PNG" matches asset
                        // "logo.png", but "app.js?v=2" does not match "app.js".
                        String lastBit = urlS[urlS.length - 1];
                        if (lastBit.equalsIgnoreCase(sName)) {
                            // The MIME type is chosen by substring in this order, so a name
                            // containing both ".png" and ".css" is served as image/png; names with
                            // none of the four go to the network.
                            if (sName.contains(".png")) {
                                filePath = "localsource/" + fileList[ii];
                                return new WebResourceResponse("image/png", "utf-8", getBaseContext().getAssets().open(filePath));
                            } else if (sName.contains(".css")) {
                                filePath = "localsource/" + fileList[ii];
                                return new WebResourceResponse("text/css", "utf-8", getBaseContext().getAssets().open(filePath));
                            } else if (sName.contains(".js")) {
                                filePath = "localsource/" + fileList[ii];
                                return new WebResourceResponse("application/x-javascript", "utf-8", getBaseContext().getAssets().open(filePath));
                            } else if (sName.contains(".gif")) {
                                filePath = "localsource/" + fileList[ii];
                                return new WebResourceResponse("image/gif", "utf-8", getBaseContext().getAssets().open(filePath));
                            }
                        }
                    }
                } else {
                    Log.e("gamebox", "未导入assets资源");
                }
            } catch (Exception e) {

            }
            // Reached when nothing matched or an asset could not be opened.
            return super.shouldInterceptRequest(view, url);
        }
    }

    /**
     * Chrome client for the portal: copies console output to logcat, tracks the page title, and
     * runs the video fullscreen mode.
     */
    private class MyH5WebviewChromeClient extends WebChromeClient {


        /**
         * The console message is logged with level, source and line, then left to the default
         * handling.
         */
        public boolean onConsoleMessage(ConsoleMessage cmsg) {
            Log.i("Console", "[" + cmsg.messageLevel() + "] " + cmsg.message() + "(" + cmsg.sourceId() + ":" + cmsg.lineNumber() + ")");
            return super.onConsoleMessage(cmsg);
        }

        // 页面标题改变时，更新全屏导航栏的标题
        @Override
        public void onReceivedTitle(WebView view, String title) {
            super.onReceivedTitle(view, title);
            // Every page title also becomes the fullscreen navbar title, including titles that
            // arrive during fullscreen.
            setFullscreenTitle(title);
        }

        @Override
        public void onShowCustomView(View view, IX5WebChromeClient.CustomViewCallback customViewCallback) {
            Log.d("gamebox", "onShowCustomView: \u8fdb\u5165\u5168\u5c4f\u6a21\u5f0f");
            
            // A second show while one is active ends fullscreen instead of nesting a view.
            if (customView != null) {
                // A custom view is already shown: leave fullscreen instead
                onHideCustomView();
                return;
            }

            customView = view;
            MainActivity.this.customViewCallback = customViewCallback;
            // Read before requesting landscape, so onHideCustomView can put it back.
            originalOrientation = getRequestedOrientation();

            try {
                // The navbar is built first so it can go into the container right below.
                showFullscreenNavbar();

                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);

                FrameLayout fullscreenContainer = new FrameLayout(MainActivity.this);
                fullscreenContainer.setBackgroundColor(Color.BLACK);
                
                // Double tap toggles the navbar
                fullscreenContainer.setOnTouchListener(new View.OnTouchListener() {
                    // Per-container state, so a new fullscreen session starts with no pending tap.
                    private long lastClickTime = 0;
                    private static final long DOUBLE_CLICK_TIME_DELTA = 300;
                    
                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        if (event.getAction() == MotionEvent.ACTION_UP) {
                            long clickTime = System.currentTimeMillis();
                            // Two taps released within 300 ms count as a double tap.
                            if (clickTime - lastClickTime < DOUBLE_CLICK_TIME_DELTA) {
                                toggleFullscreenNavbarVisibility();
                                // Reset to 0 so a third quick tap starts a new pair instead of
                                // toggling again.
                                lastClickTime = 0;
                            } else {
                                lastClickTime = clickTime;
                            }
                        }
                        return false; // let the video view handle the event too
                    }
                });

                FrameLayout.LayoutParams navbarParams = new FrameLayout.LayoutParams(
                        FrameLayout.LayoutParams.MATCH_PARENT,
                        FrameLayout.LayoutParams.WRAP_CONTENT
                );
                navbarParams.gravity = Gravity.TOP;
                // Added before the video view, which still starts below it because of the top
                // margin.
                fullscreenContainer.addView(fullscreenNavbar, navbarParams);

                FrameLayout.LayoutParams videoParams = new FrameLayout.LayoutParams(
                        FrameLayout.LayoutParams.MATCH_PARENT,
                        FrameLayout.LayoutParams.MATCH_PARENT
                );
                // Layout margins are pixels, not dp, so the gap is 56 px on every density.
                videoParams.topMargin = 56; // room for the navbar
                fullscreenContainer.addView(view, videoParams);

                // The container covers mainLayout; without it the container is added straight to
                // the window content.
                if (mainLayout != null) {
                    mainLayout.addView(fullscreenContainer, new FrameLayout.LayoutParams(
                            FrameLayout.LayoutParams.MATCH_PARENT,
                            FrameLayout.LayoutParams.MATCH_PARENT
                    ));
                } else {
                    getWindow().addContentView(fullscreenContainer, new FrameLayout.LayoutParams(
                            FrameLayout.LayoutParams.MATCH_PARENT,
                            FrameLayout.LayoutParams.MATCH_PARENT
                    ));
                }

                Log.d("gamebox", "\u89c6\u9891\u5168\u5c4f\u6a21\u5f0f\u5df2\u5f00\u542f\uff0c\u5bfc\u822a\u680f\u5df2\u663e\u793a");

            } catch (Exception e) {
                Log.e("gamebox", "\u8bbe\u7f6e\u89c6\u9891\u5168\u5c4f\u5931\u8d25: " + e.toString());
                e.printStackTrace();
            }
        }

        @Override
        public void onHideCustomView() {
            Log.d("gamebox", "onHideCustomView: \u9000\u51fa\u5168\u5c4f\u6a21\u5f0f");
            
            // Ignores a hide with no active fullscreen, such as a repeat call after the view was
            // already cleared.
            if (customView == null) {
                return;
            }

            try {
                hideFullscreenNavbar();

                // Puts back the orientation requested before fullscreen.
                setRequestedOrientation(originalOrientation);

                // Remove the fullscreen container (or the custom view itself)
                if (mainLayout != null) {
                    // The video's parent is the container built in onShowCustomView, so removing
                    // it also takes out the navbar and touch handler.
                    ViewGroup parent = (ViewGroup) customView.getParent();
                    if (parent != null) {
                        mainLayout.removeView(parent);
                    } else {
                        mainLayout.removeView(customView);
                    }
                } else {
                    // Without mainLayout the container sits in the window content, which is its
                    // own parent.
                    ViewGroup parent = (ViewGroup) customView.getParent();
                    if (parent != null) {
                        if (parent.getParent() != null) {
                            ((ViewGroup) parent.getParent()).removeView(parent);
                        } else {
                            parent.removeView(customView);
                        }
                    }
                }

                if (customViewCallback != null) {
                    // Tells the X5 view that fullscreen is over after the views are gone.
                    customViewCallback.onCustomViewHidden();
                }

                // Cleared so the next onShowCustomView is not treated as a toggle.
                customView = null;
                customViewCallback = null;

                Log.d("gamebox", "\u89c6\u9891\u5168\u5c4f\u6a21\u5f0f\u5df2\u9000\u51fa");
                
                // The page then receives the height measured after the portrait window flags
                // return.
                updateStatusBarHeightAfterFullscreen();

            } catch (Exception e) {
                Log.e("gamebox", "\u9000\u51fa\u89c6\u9891\u5168\u5c4f\u5931\u8d25: " + e.toString());
                e.printStackTrace();
            }
        }
    }

    /**
     * Sets up the one-tap login JS bridge; the full SDK is only used with the phone state permission.
     */
    private void initAuthJsBridge() {
        // Registers the bridge under "AuthJsBridge" in both branches; only with the phone-state
        // permission does it get the AliAuthHelper-backed mode.
        try {
            // Checked once, when the WebView is built; a later grant is passed to the existing
            // bridge through onPhoneStatePermissionResult.
            if (hasPhoneStatePermission()) {
                aliAuthHelper = AliAuthHelper.getInstance(this);
                authJsBridge = new AuthJsBridge(this, mainWebview);
                mainWebview.addJavascriptInterface(authJsBridge, "AuthJsBridge");
                Log.d("MainActivity", "\u4e00\u952e\u767b\u5f55JS\u6865\u63a5\u521d\u59cb\u5316\u6210\u529f");
            } else {
                Log.w("MainActivity", "\u7528\u6237\u672a\u540c\u610f\u7535\u8bdd\u72b6\u6001\u6743\u9650\uff0c\u4e00\u952e\u767b\u5f55\u529f\u80fd\u4e0d\u53ef\u7528");
                // Limited bridge without the login SDK
                authJsBridge = new AuthJsBridge(this, mainWebview, false);
                mainWebview.addJavascriptInterface(authJsBridge, "AuthJsBridge");
            }
        } catch (Exception e) {
            Log.e("MainActivity", "\u521d\u59cb\u5316\u4e00\u952e\u767b\u5f55JS\u6865\u63a5\u5931\u8d25", e);
        }
    }

    /**
     * Compares the current grant state of READ_PHONE_STATE with PERMISSION_GRANTED.
     */
    private boolean hasPhoneStatePermission() {
        return ContextCompat.checkSelfPermission(this, android.Manifest.permission.READ_PHONE_STATE)
                == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Returns the channel id: Hume SDK, then VasDolly channel, then the manifest.
     */
    private String getAppChannel(Context context) {
        // Null or empty results fall through to the next source; Throwable is caught so a missing
        // SDK class cannot stop the lookup.
        try {
            String channel = HumeSDK.getChannel(context);
            if (channel != null && channel.length() > 0) {
                return channel;
            }
        } catch (Throwable e) {
        }

        try {
            String channel = ChannelReaderUtil.getChannel(context);
            if (channel != null && channel.length() > 0) {
                return channel;
            }
        } catch (Throwable e) {
        }

        try {
            // Returned as given, even if empty; "default" is used only when this call throws.
            return GBUtils.initChannelID(context);
        } catch (Throwable e) {
            return "default";
        }
    }

    /**
     * Checks the intent extras for app jump parameters (called from onResume).
     */
    private void checkAppJumpParams() {
        // Called from onResume only while no jump has been recorded; looks at extras alone and
        // ignores intent data.
        Intent intent = getIntent();
        JSONObject finalJsonObject = new JSONObject();

        try {
            Bundle extras = intent.getExtras();
            if (extras != null && !extras.isEmpty()) {
                Log.i("gamebox", "\u5728onResume\u65f6\u68c0\u6d4b\u5230extras\u53c2\u6570");

                // Nothing is forwarded unless fromApp is present, which keeps plain launches with
                // extras from re-sending them on each resume.
                if (extras.containsKey("fromApp")) {
                    isFromOtherApp = true;
                    fromAppPackageName = extras.getString("fromApp");
                    Log.i("gamebox", "\u68c0\u6d4b\u5230\u4ece\u5176\u4ed6APP\u8df3\u8f6c\uff0c\u6765\u6e90APP: " + fromAppPackageName);

                    for (String key : extras.keySet()) {
                        Object value = extras.get(key);
                        Log.i("gamebox", "\u63a5\u6536\u5230\u53c2\u6570: " + key + " = " + value);

                        if (value instanceof String) {
                            finalJsonObject.put(key, (String) value);
                        } else if (value instanceof Integer) {
                            finalJsonObject.put(key, (Integer) value);
                        } else if (value instanceof Boolean) {
                            finalJsonObject.put(key, (Boolean) value);
                        } else if (value instanceof Double) {
                            finalJsonObject.put(key, (Double) value);
                        } else {
                            finalJsonObject.put(key, String.valueOf(value));
                        }
                    }

                    if (finalJsonObject.length() > 0) {
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (mainWebview != null) {
                                            String script = String.format("javascript:onEnterOptions(JSON.parse('%s'))",
                                                    finalJsonObject.toString().replace("'", "\\'"));
                                            Log.i("gamebox", "\u8c03\u7528JavaScript\u65b9\u6cd5\u4f20\u9012\u53c2\u6570: " + script);
                                            mainWebview.evaluateJavascript(script, null);
                                        } else {
                                            Log.w("gamebox", "mainWebview\u4e3a\u7a7a\uff0c\u65e0\u6cd5\u4f20\u9012\u53c2\u6570");
                                        }
                                    }
                                });
                            }
                        }, 1000);
                    }

                    Log.i("gamebox", "\u51c6\u5907\u663e\u793a\u8fd4\u56deAPP\u60ac\u6d6e\u6309\u94ae\uff0c\u76ee\u6807APP: " + fromAppPackageName);
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    showReturnFloatWindow();
                                }
                            });
                        }
                    }, 2000);
                }
            }

        } catch (Exception e) {
            Log.e("gamebox", "\u68c0\u67e5APP\u8df3\u8f6c\u53c2\u6570\u5931\u8d25: " + e.toString());
            e.printStackTrace();
        }
    }

    /**
     * Releases what onCreate and initMainWebview acquired: the service binding, the login bridge
     * and helper, the floating button and any fullscreen navbar.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pairs with bindService in onCreate, which always ran.
        unbindService(conn);
        
        if (authJsBridge != null) {
            authJsBridge.release();
            authJsBridge = null;
        }
        
        if (aliAuthHelper != null) {
            aliAuthHelper.release();
            aliAuthHelper = null;
        }
        
        if (floatWindowManager != null) {
            floatWindowManager.destroy();
            floatWindowManager = null;
        }
        
        // Detaches a navbar left over when the activity is destroyed mid-fullscreen.
        hideFullscreenNavbar();
    }
    
    /**
     * Creates the fullscreen navbar if needed.
     */
    private void showFullscreenNavbar() {
        // A navbar that already exists is kept as it is; hideFullscreenNavbar nulls it on each
        // exit, so in practice every entry inflates a new one.
        try {
            if (fullscreenNavbar == null) {
                LayoutInflater inflater = LayoutInflater.from(this);
                // Inflated with a null root so onShowCustomView can place it with its own layout
                // parameters.
                fullscreenNavbar = inflater.inflate(GBUtils.getResId(this, "R.layout.fullscreen_navbar"), null);
                
                btnFullscreenBack = (Button) fullscreenNavbar.findViewById(GBUtils.getResId(this, "R.id.btn_fullscreen_back"));
                tvFullscreenTitle = (TextView) fullscreenNavbar.findViewById(GBUtils.getResId(this, "R.id.tv_fullscreen_title"));
                
                if (btnFullscreenBack != null) {
                    // The button only notifies the X5 view; the views are removed in
                    // onHideCustomView.
                    btnFullscreenBack.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Leave fullscreen
                            if (customViewCallback != null) {
                                customViewCallback.onCustomViewHidden();
                            }
                        }
                    });
                }
                
                if (tvFullscreenTitle != null) {
                    tvFullscreenTitle.setText(fullscreenTitle);
                    tvFullscreenTitle.setSelected(true); // needed for marquee scrolling
                }

                // Fresh bars start visible at full opacity, in step with
                // isFullscreenNavbarVisible.
                fullscreenNavbar.setVisibility(View.VISIBLE);
                fullscreenNavbar.setAlpha(1.0f);
                isFullscreenNavbarVisible = true;
            }
            
            Log.d("gamebox", "\u5168\u5c4f\u5bfc\u822a\u680f\u5df2\u521b\u5efa\u5e76\u663e\u793a");
        } catch (Exception e) {
            Log.e("gamebox", "\u521b\u5efa\u5168\u5c4f\u5bfc\u822a\u680f\u5931\u8d25: " + e.toString());
            e.printStackTrace();
        }
    }
    
    /**
     * Removes the fullscreen navbar and clears its references.
     */
    private void hideFullscreenNavbar() {
        // Detaches the bar from its parent and drops all three references, so showFullscreenNavbar
        // builds a new one next time.
        try {
            if (fullscreenNavbar != null) {
                ViewGroup parent = (ViewGroup) fullscreenNavbar.getParent();
                if (parent != null) {
                    parent.removeView(fullscreenNavbar);
                }
                
                fullscreenNavbar = null;
                btnFullscreenBack = null;
                tvFullscreenTitle = null;
            }
            
            Log.d("gamebox", "\u5168\u5c4f\u5bfc\u822a\u680f\u5df2\u9690\u85cf");
        } catch (Exception e) {
            Log.e("gamebox", "\u9690\u85cf\u5168\u5c4f\u5bfc\u822a\u680f\u5931\u8d25: " + e.toString());
            e.printStackTrace();
        }
    }
    
    /**
     * Sets the fullscreen navbar title, falling back to the default title.
     */
    public void setFullscreenTitle(String title) {
        // Stores the trimmed title, so "  Movie  " becomes "Movie"; null or blank input resets to
        // the same default literal as the field initializer.
        if (title != null && !title.trim().isEmpty()) {
            this.fullscreenTitle = title.trim();
        } else {
            this.fullscreenTitle = "\u5168\u5c4f\u89c6\u9891";
        }
        
        // Updates the visible bar only while one exists; otherwise the stored title is used when
        // the next bar is inflated.
        if (tvFullscreenTitle != null) {
            tvFullscreenTitle.setText(this.fullscreenTitle);
            tvFullscreenTitle.setSelected(true);
            Log.d("gamebox", "\u5168\u5c4f\u6807\u9898\u5df2\u66f4\u65b0: " + this.fullscreenTitle);
        }
    }
    
    /**
     * Uses the web page title as the fullscreen navbar title.
     */
    public void updateFullscreenTitleFromWebView() {
        // Unlike setFullscreenTitle, a blank WebView title leaves the current title in place
        // instead of resetting to the default.
        try {
            if (mainWebview != null) {
                String webTitle = mainWebview.getTitle();
                if (webTitle != null && !webTitle.trim().isEmpty()) {
                    setFullscreenTitle(webTitle);
                    Log.d("gamebox", "\u4eceWebView\u83b7\u53d6\u6807\u9898\u6210\u529f: " + webTitle);
                }
            }
        } catch (Exception e) {
            Log.e("gamebox", "\u4eceWebView\u83b7\u53d6\u6807\u9898\u5931\u8d25: " + e.toString());
        }
    }
    
    /**
     * Toggles the fullscreen navbar (double tap).
     */
    private void toggleFullscreenNavbarVisibility() {
        // No bar means no fullscreen session, so the double tap is ignored.
        if (fullscreenNavbar == null) {
            return;
        }
        
        if (isFullscreenNavbarVisible) {
            hideFullscreenNavbarWithAnimation();
        } else {
            showFullscreenNavbarWithAnimation();
        }
    }
    
    private void showFullscreenNavbarWithAnimation() {
        // Skips when already shown, which keeps a repeated toggle from restarting the fade.
        if (fullscreenNavbar == null || isFullscreenNavbarVisible) {
            return;
        }
        
        isFullscreenNavbarVisible = true;
        fullscreenNavbar.setVisibility(View.VISIBLE);
        // setListener(null) removes the hide listener, since ViewPropertyAnimator reuses its
        // listener for later animations and would otherwise set GONE at the end of this fade-in.
        fullscreenNavbar.animate()
                .alpha(1.0f)
                .setDuration(200)
                .setListener(null)
                .start();
        
        Log.d("gamebox", "\u5168\u5c4f\u5bfc\u822a\u680f\u663e\u793a\uff08\u5e26\u52a8\u753b\uff09");
    }
    
    private void hideFullscreenNavbarWithAnimation() {
        // Skips when already hidden, so a second hide does not attach another listener.
        if (fullscreenNavbar == null || !isFullscreenNavbarVisible) {
            return;
        }
        
        // Flipped before the 200 ms fade, so a double tap during the fade reverses it.
        isFullscreenNavbarVisible = false;
        fullscreenNavbar.animate()
                .alpha(0.0f)
                .setDuration(200)
                .setListener(new Animator.AnimatorListener() {
                    @Override
                    public void onAnimationStart(Animator animation) {}
                    
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        // GONE only after the fade ends, so taps during the fade still reach the
                        // bar.
                        fullscreenNavbar.setVisibility(View.GONE);
                    }
                    
                    @Override
                    public void onAnimationCancel(Animator animation) {}
                    
                    @Override
                    public void onAnimationRepeat(Animator animation) {}
                })
                .start();
        
        Log.d("gamebox", "\u5168\u5c4f\u5bfc\u822a\u680f\u9690\u85cf\uff08\u5e26\u52a8\u753b\uff09");
    }
}
