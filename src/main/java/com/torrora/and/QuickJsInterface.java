/*
 * Bridges a WebView page and the Android host. The page calls callAndroidFunction with JSON whose
 * "action" string picks one of a long chain of if-blocks; each block reads its arguments from a
 * "data" object and answers with a short string, a JSON text, or "no" when no block returned.
 * Results that come later flow the other way as script run in mainWebView: download progress and
 * completion arrive as broadcasts to UIRecive, Alipay H5 results as broadcasts to ApkRecive, and
 * general events are Base64-wrapped by callJsFunc for onNativeCallback. setMainActivity must run
 * before any bridge call, because it creates the DAO, the service intent and the receivers that
 * most actions use. Download state is kept in ThreadDAO rows keyed by package name, and
 * calledDownSuccessPackages keeps onDownLoadSuccess from firing twice for one package.
 */
package com.torrora.and;

import android.Manifest;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.os.Vibrator;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import com.alipay.sdk.app.H5PayCallback;
import com.alipay.sdk.app.PayTask;
import com.alipay.sdk.util.H5PayResultModel;
import com.baidu.mobads.action.BaiduAction;
import com.bytedance.ads.convert.event.ConvertReportHelper;
import com.bytedance.applog.game.GameReportHelper;
import com.ipaynow.wechatpay.plugin.api.WechatPayPlugin;
import com.luck.picture.lib.PictureSelector;
import com.luck.picture.lib.config.PictureMimeType;
import com.qk.plugin.customservice.CustomServiceBean;
import com.qk.plugin.customservice.QKCustomService;
import com.qk.plugin.customservice.utils.QKResourceUtil;
import com.torrora.and.activity.AliWebPayActivity;
import com.torrora.and.activity.GameActivity;
import com.torrora.and.activity.SdkCoinPayActivity;
import com.torrora.and.activity.WeChatWebPayActivity;
import com.torrora.and.utils.GBUtils;
import com.torrora.and.utils.NetWorkBroadcastReceiver;
import com.torrora.signblock.ChannelWriter;
import com.quicksdk.download.db.DBHelper;
import com.quicksdk.download.db.ThreadDAO;
import com.quicksdk.download.db.ThreadDAOImple;
import com.quicksdk.download.entitis.FileInfo;
import com.quicksdk.download.entitis.ThreadInfo;
import com.quicksdk.download.service.DownloadService;
import com.quicksdk.videoplay.NetUtil;
import com.quicksdk.videoplay.VideoCallBack;
import com.quicksdk.videoplay.VideoData;
import com.quicksdk.videoplay.VideoManager;
import com.quicksdk.videoplay.VideoPlayActivity;
import com.quicksdkzxing.activity.CaptureActivity;
import com.reyun.tracking.sdk.Tracking;
import com.tencent.mm.opensdk.modelbiz.WXOpenCustomerServiceChat;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.tencent.smtt.sdk.ValueCallback;
import com.tencent.smtt.sdk.WebChromeClient;
import com.tencent.smtt.sdk.WebSettings;
import com.tencent.smtt.sdk.WebView;
import com.tencent.smtt.sdk.WebViewClient;
import com.tencent.tauth.Tencent;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.URL;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;

public class QuickJsInterface {
    /**
     * Page WebView that every callJs helper, callJsFunc and UIRecive write into. reloadWebView
     * destroys it and stores a new instance here, so a reference to it taken before a reload
     * points at a destroyed view afterwards.
     */
    private WebView mainWebView;

    /**
     * Must be called before any native event reaches the page: the callJs helpers, UIRecive and
     * callJsFunc dereference mainWebView directly, so an event arriving while it is null throws.
     */
    public void setWebviewObject(WebView webview){
        this.mainWebView = webview;
    }

    /**
     * Second WebView, used only by wxLoadUrl. callWxPay loads its URL here rather than in the
     * page, so setOtherWebview must have run before that action.
     */
    private WebView otherWebView;
     public void setOtherWebview(WebView otherWebview){
         this.otherWebView = otherWebview;
    }
    private Activity mainActivity;
    /**
     * Download thread records keyed by package name. They are created in setMainActivity and read
     * by the download, pause, install, state, delete and running-task actions.
     */
    private ThreadDAO mDao;
    /**
     * One Intent to DownloadService shared by downloadApk and pauseDownloadApk. Each call
     * overwrites its action and its fileInfo extra before startService, so only the latest values
     * are ever sent.
     */
    private Intent intent;
    private FileInfo fileInfo;
    private NetWorkBroadcastReceiver netRecive;

    private UIRecive mRecive;
    private ApkRecive aRecive;
    /**
     * Snapshot of installed packages taken in setMainActivity and replaced whenever a
     * PACKAGECHANGE broadcast reaches ApkRecive.
     */
    private List<PackageInfo>installedList;
    private PackageManager packageManager;
    /**
     * Latest video list fetched by showShortVideo; the same object is also handed to VideoManager
     * before VideoPlayActivity opens.
     */
    private VideoData mData;

    /**
     * 1 by default. gameEntry sets 0 when the game URL contains screenOrientation=0 and passes the
     * value to GameActivity; backToApp forces portrait and puts it back to 1.
     */
    public int screenType = 1;
    /**
     * The data object of the latest selectImage or callCamera request, stored before the picker
     * opens so its options can be read back through getSelectImageJson once the picker result
     * (request code 188) arrives.
     */
    public JSONObject selectImageJson;
    public String maxNum;
    public String rate;
    public  JSONObject getSelectImageJson(){
        return selectImageJson;
    }
    
    // 跟踪已调用onDownLoadSuccess的包名，避免重复调用
    private Set<String> calledDownSuccessPackages = Collections.synchronizedSet(new HashSet<>());
    // the order number of the latest dopay, for the web pay page
    private String payOrderNo = "";

    //activity registerReceiver
    public void setMainActivity(Activity activity){
        // Initialiser of the bridge: everything below depends on the activity. It builds the DAO,
        // caches installed packages, prepares the service intent, registers three receivers on the
        // activity and queues the delayed device-info push.
        this.mainActivity = activity;
        mDao = new ThreadDAOImple(this.mainActivity);
        packageManager = this.mainActivity.getPackageManager();
        // Flag 0 asks only for basic package info; the list is refreshed by ApkRecive, not here.
        installedList = packageManager.getInstalledPackages(0);
        intent = new Intent(mainActivity, DownloadService.class);
        mRecive = new UIRecive();
        // ACTION_UPDATE carries download progress and ACTION_DOWNLOADEND completion;
        // ACTION_FINISHED and ACTION_START are accepted by the filter but UIRecive takes no action
        // for them.
        IntentFilter filter = new IntentFilter();
        filter.addAction("ACTION_UPDATE");
        filter.addAction("ACTION_DOWNLOADEND");
        filter.addAction("ACTION_FINISHED");
        filter.addAction("ACTION_START");
        // the app's own broadcasts: no other app may send them (their extras go into the page's script)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            mainActivity.registerReceiver(mRecive, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            // RECEIVER_NOT_EXPORTED exists only from API 33, so earlier releases register with the
            // two-argument form.
            mainActivity.registerReceiver(mRecive, filter);
        }

        aRecive = new ApkRecive();
        IntentFilter filter2 = new IntentFilter();
        // PACKAGECHANGE refreshes installedList. ALIPAYCALLBACK is sent by this class itself from
        // the callAliPay result callback, so the Alipay result reaches the page through this
        // receiver.
        filter2.addAction("PACKAGECHANGE");
        filter2.addAction("ALIPAYCALLBACK");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            mainActivity.registerReceiver(aRecive, filter2, Context.RECEIVER_NOT_EXPORTED);
        } else {
            mainActivity.registerReceiver(aRecive, filter2);
        }

        // The integer from NetWorkBroadcastReceiver is passed on unchanged as params of a
        // networkChange event; its scale is defined by that receiver, not by getNetWorkStatus.
        netRecive = new NetWorkBroadcastReceiver(new NetWorkBroadcastReceiver.NetEvevt() {
            @Override
            public void onNetWorkChange(int netMobile) {
                JSONObject jsonObject = new JSONObject();
                try {
                    jsonObject.put("action","networkChange");
                    jsonObject.put("params",netMobile);
                    callJsFunc(jsonObject);
                } catch (Exception e) {
                    Log.e("gamebox","onNetWorkChange Exception: "+e.toString());
                }
            }
        });
        IntentFilter filter3 = new IntentFilter();
        filter3.addAction("android.net.conn.CONNECTIVITY_CHANGE");
        // Listens for the system connectivity broadcast, so it uses the plain two-argument
        // registration on every release.
        mainActivity.registerReceiver(netRecive,filter3);
    
        // Only queues a delayed push; setup finishes without waiting for the device info.
        initializeDeviceInfo();
    }
    
    /**
     * 初始化设备信息传递
     * 延迟后自动传递详细设备信息到JavaScript
     */
    private void initializeDeviceInfo() {
        // new Handler() binds to the looper of the calling thread, so setMainActivity has to run
        // on a thread that has a looper, normally the main thread, or this constructor throws.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                try {
                    // getDeviceInfo returns JSON text; parsing it back into a JSONObject makes it
                    // nest under params as an object instead of a quoted string. If getDeviceInfo
                    // returned its fallback, that smaller object is sent instead.
                    String deviceInfoJson = getDeviceInfo();
                    JSONObject jsObject = new JSONObject();
                    jsObject.put("action", "onDeviceInfoReady");
                    jsObject.put("params", new JSONObject(deviceInfoJson));
                    Log.d("QuickJsInterface", "自动传递设备信息到WebView: " + jsObject.toString());
                    // The page therefore receives onDeviceInfoReady ten seconds after setup even
                    // if it never asks; it can also call getDeviceInfo directly through the bridge
                    // at any time.
                    callJsFunc(jsObject);
                } catch (Exception e) {
                    Log.e("QuickJsInterface", "初始化设备信息传递失败: " + e.getMessage());
                    e.printStackTrace();
                }
            }
        }, 10000); // 延迟10000ms
    }


    /**
     * Single entry point for the page. params must be JSON with an action string; most actions
     * also need a data object, and getString throws on a missing key, which the outer catch turns
     * into "0". Blocks that end without return let control run on through the later checks, so the
     * call then answers "no". View changes are posted with runOnUiThread.
     */
    @JavascriptInterface
    public String callAndroidFunction(String params) {
        try {
            // Default answer; only the downloadApk and pauseDownloadApk branches overwrite it
            // before returning it.
            String callbackResult = "0";
            JSONObject bobyObject = new JSONObject(params);
            String action = bobyObject.getString("action");
            Log.e("gameBox","action: "+action);
            Log.e("gameBox","params: "+params);
            // The scanner starts from this call only when the camera permission is already
            // granted; after a fresh request the page gets "no" and has to ask again once the user
            // allows it.
            if(action.equals("callQRCamera")){
                //判断是否拥有权限
                try {
                    int ret = ContextCompat.checkSelfPermission(mainActivity,
                            Manifest.permission.CAMERA);
                    if (ret != PackageManager.PERMISSION_GRANTED) {
                        // Read before deciding between the settings dialog and a new system
                        // prompt; the stored CAMERA_ASKED flag in the next test separates the two
                        // meanings of false.
                        boolean b = ActivityCompat.shouldShowRequestPermissionRationale(mainActivity, Manifest.permission.CAMERA);
                        // false: never asked yet, or refused for good once it was asked
                        if (!b && !GBUtils.getString(mainActivity, "CAMERA_ASKED").equals("")) {
                            // Asked before and no rationale allowed: the system would not show its
                            // prompt again, so the user is pointed at the app's settings page
                            // instead.
                            mainActivity.runOnUiThread(() -> showPermissionSettingDialog());
                        }else {
                            // Marks that the prompt has been shown once, so a later denial without
                            // rationale is read as permanent. Request code 1 identifies the answer
                            // in the activity's permission callback.
                            GBUtils.saveString(mainActivity, "CAMERA_ASKED", "1");
                            ActivityCompat.requestPermissions(mainActivity,new String[]{Manifest.permission.CAMERA}, 1);
                        }

                    } else {
                        callQRCamera(mainActivity);
                    }
                } catch(Exception e) {
                    // This inner catch answers the literal "Exception" rather than the outer "0".
                    return "Exception";
                }

            }
            // All four keys are required. The answer comes from downloadApk: "{status:true}" when
            // a finished file already exists, otherwise "100" once the service has been asked to
            // start.
            if(action.equals("downloadApk")){

                JSONObject dataobject = bobyObject.getJSONObject("data");
                callbackResult = downloadApk(dataobject.getString("packageName"),
                        dataobject.getString("downUrl"),
                        dataobject.getString("icon"),
                        dataobject.getString("showName"));
                return callbackResult;
            }
            if(action.equals("startAppTask")){

            }
            // joinQQGroup's boolean is dropped, so the page gets an empty string whether QQ was
            // opened or not.
            if(action.equals("QQ_joinGroup")){
                JSONObject dataobject = bobyObject.getJSONObject("data");
                String qqgroupkey = dataobject.getString("key");
                joinQQGroup(mainActivity,qqgroupkey);
                return "";
            }

            // Reports the login to several attribution SDKs in turn; if one of them throws, the
            // remaining reports are skipped and the outer catch answers "0".
            if(action.equals("returnUid")){
                JSONObject dataobject = bobyObject.getJSONObject("data");
                String uid = dataobject.getString("uid");
                Tracking.setLoginSuccessBusiness(uid);
                GameReportHelper.onEventRegister("channel_login", true);
                JSONObject json = new JSONObject();
                json.put("uid",uid);
                BaiduAction.logAction("REGISTER",json);
                ConvertReportHelper.onEventRegister("wechat", true);
                return "";
            }

            // true as the last argument makes shareToWX send to a chat session; shareToMoments
            // below passes false for the timeline.
            if(action.equals("shareToWX")){
                JSONObject dataobject = bobyObject.getJSONObject("data");
                String icon =dataobject.getString("icon");
                String title = dataobject.getString("title");
                String desc = dataobject.getString("desc");
                String url = dataobject.getString("url");
                shareToWX(mainActivity,icon,title,desc,url,true);
                return "";
            }

            if(action.equals("shareToMoments")){
                JSONObject dataobject = bobyObject.getJSONObject("data");
                String icon =dataobject.getString("icon");
                String title = dataobject.getString("title");
                String desc = dataobject.getString("desc");
                String url = dataobject.getString("url");
                shareToWX(mainActivity,icon,title,desc,url,false);
                return "";
            }

            // Opens the gallery picker. A missing fileType becomes an empty array, so
            // launchPhotoPicker gets "[]" and stays on images. maxSelectNum is parsed there with
            // Integer.parseInt, so a missing value (optString gives "") throws and the call
            // answers "0" after selectImageJson was already stored.
            if(action.equals("selectImage")){//android 打开相册
                JSONObject dataobject = bobyObject.getJSONObject("data");
                selectImageJson = dataobject;
                String type = dataobject.optString("type");
                String rate = dataobject.optString("rate");
                String maxSelectNum = dataobject.optString("maxSelectNum");
                JSONArray types =  dataobject.optJSONArray("fileType");
                if(types == null){
                    types = new JSONArray();
                }
                launchPhotoPicker(false,maxSelectNum,type,rate,types.toString());
                return "";
            }
            // Status-bar styling from the page. The color is applied only when colors is non-empty
            // and parseable; fontColor "1" selects light icons and any other value dark icons. No
            // return follows, so the page gets "no" while the change is still queued.
            if(action.equals("setActionBarColor")){
                JSONObject dataobject = bobyObject.getJSONObject("data");
                String colors = dataobject.getString("colors");
                String fontColor = dataobject.getString("fontColor");
                mainActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if(colors!=null&&!colors.equals("")){
                            try {
                                mainActivity.getWindow().setStatusBarColor(Color.parseColor(colors));
                            } catch (IllegalArgumentException e) {
                                Log.e("gameBox", "setActionBarColor colors: " + e.getMessage());
                            }
                        }
                        // Only the exact string "1" takes this branch; any other value, including
                        // an empty one, selects the dark-icon branch.
                        if(fontColor.equals("1")) {
                            // 白色图标
                            int flag = mainActivity.getWindow().getDecorView().getSystemUiVisibility() & ~View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
                            // The mask removes only the light-status-bar bit; every other
                            // visibility bit already on the decor view is kept.
                            mainActivity.getWindow().getDecorView().setSystemUiVisibility(flag);
                        }else{
                            //状态栏图标黑色
                            mainActivity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
                            // Drawing the system bar background and leaving translucent status are
                            // both needed before the status-bar color and the light-icon flag take
                            // visible effect.
                            mainActivity.getWindow().clearFlags(
                                    WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);

                            // ORs the flag into the current value so other visibility bits stay
                            // set.
                            mainActivity.getWindow().getDecorView().setSystemUiVisibility(
                                    mainActivity.getWindow().getDecorView().getSystemUiVisibility() | View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
                        }
                    }
                });

            }
            // Color.parseColor accepts #RRGGBB, #AARRGGBB or a known color name; anything else is
            // caught and logged and the bar keeps its color. The call answers "no".
            if(action.equals("setNavigationBarColor")) {
                JSONObject dataobject = bobyObject.getJSONObject("data");
                String  color = dataobject.getString("color");
                mainActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            mainActivity.getWindow().setNavigationBarColor(Color.parseColor(color));
                        } catch (IllegalArgumentException e) {
                            Log.e("gameBox", "setNavigationBarColor color: " + e.getMessage());
                        }
                    }
                });
            }
            // icon and showName are optional here and default to empty. The answer is "100" when a
            // DAO record exists and the stop request was sent, "0" when there is nothing to pause.
            if(action.equals("pauseDownloadApk")){
                JSONObject dataobject = bobyObject.getJSONObject("data");
                callbackResult = (pauseDownloadApk(dataobject.getString("packageName"),
                        dataobject.getString("downUrl"),
                        dataobject.has("icon")?dataobject.getString("icon"):"",
                        dataobject.has("showName")?dataobject.getString("showName"):""));
                return callbackResult;

            }
            // Passes installApk's text answer straight back; packageName selects the DAO record,
            // downUrl is required by getString.
            if(action.equals("installApk")){
                JSONObject dataobject = bobyObject.getJSONObject("data");
                callbackResult = (installApk(dataobject.getString("packageName"),dataobject.getString("downUrl")));
                return callbackResult;

            }
            // Answers a JSON array with one entry per package, merged from the thread rows by
            // getRuningDownTask.
            if(action.equals("getRuningDownTask")){
                return getRuningDownTask();

            }
            // Asks GBUtils directly; the cached installedList is not consulted. Answers "1" or
            // "0".
            if(action.equals("isApkInstall")){
                JSONObject dataobject = bobyObject.getJSONObject("data");
                boolean checkInstall = GBUtils.checkAppInstalled(mainActivity,dataobject.getString("packageName"));
                Log.d("gamebox", "checkInstall: "+checkInstall);
                if(checkInstall){
                    return "1";
                }else{
                    return "0";
                }

            }
            // Reports one package's state from its first thread row: status 0 means no usable
            // file, 2 a finished file on disk, 1 in progress with rate as a percent string. In the
            // first two cases rate is the number 0, in the third a quoted string.
            if(action.equals("getAppDownloadStates")){
                JSONObject dataobject = bobyObject.getJSONObject("data");
                String downUrl = dataobject.getString("downUrl");
                List<ThreadInfo>tinfo =   mDao.queryThreads(dataobject.getString("packageName"));
                Log.d("gamebox","tinfo:"+tinfo.size());
                // No rows at all: treated as never downloaded.
                if(tinfo.size() == 0){
                    return "{\"status\":0,\"rate\":0}";
                }else{
                    int isDownloaded = tinfo.get(0).getIsDownloaded();
                    File dessFile = new File(tinfo.get(0).getSavePath());
                    // A finished row whose file was deleted reports 0 so the page can offer a
                    // fresh download.
                    if(1==isDownloaded&&dessFile.exists()){
                        return "{\"status\":2,\"rate\":0}";
                    }else if(1 == isDownloaded&&!dessFile.exists()){
                        return "{\"status\":0,\"rate\":0}";
                    }else{
                        // Percent of the first row alone, measured as finished over end; e.g.
                        // finished 512 and end 2048 give 25.0 and the text "25.00". An end of 0
                        // makes a float NaN or Infinity rather than throwing, and that text is
                        // sent.
                        float percent = (((float) tinfo.get(0).getFinished())/tinfo.get(0).getEnd())*100;
                        Log.i("Test", String.format("%.2f", percent));
                        return "{\"status\":1,\"rate\":\""+String.format("%.2f", percent)+"\"}";
                    }

                }

            }
            // Launches another installed app by package name. authToken and username are first
            // stored in GBUtils as a small JSON string; a failure there is logged and the launch
            // still goes ahead.
            if(action.equals("openApp")){
                JSONObject dataobject = bobyObject.getJSONObject("data");
                String pName = dataobject.getString("packageName");
                try {

                    JSONObject resultObj = new JSONObject();

                    resultObj.put("authToken", dataobject.optString("authToken"));
                    resultObj.put("username", dataobject.optString("username"));

                    GBUtils.getInstance().setAuthToken(resultObj.toString());
                } catch (Exception e) {
                    e.printStackTrace();
                    Log.e("gamebox", "getAuthToken Exception：" + e.toString());
                }
                PackageManager pm = mainActivity.getPackageManager();
                Intent intent = pm.getLaunchIntentForPackage(pName);
                // getLaunchIntentForPackage returns null when the package is absent or has no
                // launcher activity; then nothing starts and the call answers "no".
                if(intent != null) {
                    mainActivity.startActivity(intent);
                }
            }
            // Removes the old WebView database files and two cache folders; deleteDatabase on a
            // missing name only returns false. getExternalCacheDir can be null when external
            // storage is unavailable, and the exception that follows makes the call answer "0".
            if(action.equals("clearCache")){
                mainActivity.deleteDatabase("webview.db");
                mainActivity.deleteDatabase("webviewCache.db");
                File webViewCacheDir = new File(mainActivity.getExternalCacheDir().getAbsolutePath()+"/webcache");
                File appCacheDir = new File(mainActivity.getCacheDir().getAbsolutePath()+"/webviewCache");
                if (appCacheDir.exists()) deleteFile(appCacheDir);
                if (webViewCacheDir.exists()) deleteFile(webViewCacheDir);
                return "1";
            }
            if(action.equals("copyText")){
                JSONObject dataobject = bobyObject.getJSONObject("data");
                String text = dataobject.getString("text");
                ClipboardManager clipboardManager = (ClipboardManager) mainActivity.getSystemService(Context.CLIPBOARD_SERVICE);
                // The clip label is null; readers of the clipboard only see the plain text.
                ClipData clipData = ClipData.newPlainText(null, text);
                clipboardManager.setPrimaryClip(clipData);
                return "1";

            }
            // Removes only the DAO record by id; any downloaded file stays on disk, and the call
            // answers "no".
            if(action.equals("deleteDownload")){
                JSONObject dataobject = bobyObject.getJSONObject("data");
                String id = dataobject.getString("id");
                mDao.deleteThreadById(id);
            }
            // Codes from getNetWorkStatus: 0 none, 5 WiFi, and 2, 3, 4 or 6 for mobile networks.
            if(action.equals("getNetType")){

                return Integer.toString(getNetWorkStatus(mainActivity));
            }
            // versionCode as decimal text, or "0" if the lookup fails.
            if(action.equals("getVersion")){

                return getLocalVersion(mainActivity);
            }
            if(action.equals("getVersionName")){

                return getLocalVersionName(mainActivity);
            }
            if(action.equals("getDeviceInfo")){
                return getDeviceInfo();
            }
            // Tears down before ending the process: Tracking stops, the two app receivers are
            // unregistered, the shared download database is closed and the success record cleared.
            // System.exit does not return, so the "1" below never reaches the page.
            if(action.equals("exitApp")){
                Tracking.exitSdk();
                mainActivity.unregisterReceiver(mRecive);
                mainActivity.unregisterReceiver(aRecive);

                DBHelper.getInstance(mainActivity).getReadableDatabase().close();
                calledDownSuccessPackages.clear();
                mainActivity.finish();
                System.exit(0);
                return "1";
            }
            // Work runs later on the UI thread; the call itself answers "no".
            if(action.equals("clearWebViewCache")){
                clearAllWebViewCache();
            }
            // Answers GBUtils' total cache size as text, or "0" if computing it throws; the unit
            // and format of the size come from GBUtils.
            if (action.equals("getWebViewCacheSize")) {
                try {
                    GBUtils.getInstance();
                    Log.e("gamebox","cacheSize" + GBUtils.getTotalCacheSize(mainActivity));
                    return GBUtils.getTotalCacheSize(mainActivity)+"";
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return "0";
            }
            // Sent by the page once it has rendered. On the UI thread it fades the splash out over
            // 300 ms, leaves fullscreen, sets an edge-to-edge layout with a transparent status bar
            // and a light navigation bar, calls GBUtils.stopErroTimeCount and finally calls
            // onPageLoadSuccess in the page. Answers "1" before that work runs.
            if (action.equals("pageLoaded")) {
                mainActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // 隐藏启动页
                        final ImageView splashImage = (ImageView) mainActivity.findViewById(GBUtils.getResId(mainActivity, "R.id.splashImage"));
                        // Looked up by name through GBUtils.getResId; a layout without that id
                        // skips the fade and the rest still runs.
                        if (splashImage != null) {
                            // 添加渐隐动画效果
                            splashImage.animate()
                                    .alpha(0f)
                                    .setDuration(300)
                                    .withEndAction(new Runnable() {
                                        @Override
                                        public void run() {
                                            // Hidden with INVISIBLE and its alpha reset to 1, so
                                            // reloadWebView can show it again just by making it
                                            // visible.
                                            splashImage.setVisibility(View.INVISIBLE);
                                            splashImage.setAlpha(1f); // 恢复透明度
                                        }
                                    })
                                    .start();
                        }
                        //清除全屏
                        WindowManager.LayoutParams params = mainActivity.getWindow().getAttributes();
                        // Clears only the fullscreen bit and keeps the window's other flags.
                        params.flags &= (~WindowManager.LayoutParams.FLAG_FULLSCREEN);
                        mainActivity.getWindow().setAttributes(params);
                        mainActivity.getWindow().setNavigationBarColor(Color.parseColor("#f7f7f8"));
                        Window window = mainActivity.getWindow();
                        View decorView = window.getDecorView();
                        // LAYOUT_STABLE with LAYOUT_FULLSCREEN lets content draw under the status
                        // bar without the layout shifting when the bars change.
                        int option = View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN;
                        // Replaces the whole visibility value, so a light-status-bar bit set
                        // earlier by setActionBarColor is cleared here.
                        decorView.setSystemUiVisibility(option);
                        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
                        window.setStatusBarColor(Color.TRANSPARENT);
                        GBUtils.stopErroTimeCount();
                        // Runs last, after the window has been switched, so the page's handler
                        // sees the final window state.
                        callJsLoadsuccess();
                    }
                });
                return "1";
            }
            // Opens SdkCoinPayActivity with the amount, the wallet balance under the extra name
            // banlance, and the whole data object as JSON text in params; the call answers "no".
            if(action.equals("doInputPayPass")){
                JSONObject dataObject = bobyObject.getJSONObject("data");
                String amount = dataObject.getString("amount");
                String banlance = dataObject.getString("userWalletAmount");
                Intent intent = new Intent();
                intent.putExtra("amount",amount);
                intent.putExtra("banlance",banlance);
                intent.putExtra("params",dataObject.toString());
                intent.setClass(mainActivity,SdkCoinPayActivity.class);
                mainActivity.startActivity(intent);
            }
            // result "true" or "0" counts as success (what 1), anything else as failure (what 2);
            // the message text rides in obj and GBUtils.handMessage acts on it. Answers "no".
            if(action.equals("payResult")){
                JSONObject dataObject = bobyObject.getJSONObject("data");
                String resultcallback = dataObject.getString("result");
                String msg = dataObject.getString("msg");
                Message message = new Message();
                if(resultcallback.equals("true")||resultcallback.equals("0")){
                    message.what = 1;
                }else{
                    message.what = 2;
                }
                message.obj = msg;
                GBUtils.getInstance().handMessage(message);
            }



            // Hands an auth token back to whichever activity started this one for a result: a
            // non-empty token comes with RESULT_FIRST_USER, an empty one gives RESULT_CANCELED.
            // The activity then finishes and System.exit ends the process.
            if(action.equals("doAppAuth")){
                JSONObject dataObject = bobyObject.getJSONObject("data");
                String authToken = dataObject.getString("authToken");
                Intent intent = new Intent();
                if(authToken!=null&&!authToken.equals("")) {
                    intent.putExtra("authToken", authToken);
                    // 设置结果，并进行传送
                    mainActivity.setResult(Activity.RESULT_FIRST_USER, intent);
                }else{
                    mainActivity.setResult(Activity.RESULT_CANCELED);
                }
                mainActivity.finish();
                System.exit(0);
            }

            // Cancels that auth flow without a token and ends the process the same way.
            if(action.equals("backAppAuth")){
                mainActivity.setResult(Activity.RESULT_CANCELED);
                mainActivity.finish();
                System.exit(0);

            }
            // All three keys are required; QKNotification.notify is called on the UI thread with
            // the package id, title and content.
            if(action.equals("showNotification")){
                JSONObject dataObject = bobyObject.getJSONObject("data");
                String title = dataObject.getString("title");
                String content = dataObject.getString("content");
                String packageId = dataObject.getString("package");
                mainActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        QKNotification.notify(mainActivity,packageId,title,content);
                    }
                });
            }
            // payInterceptorWithUrl decides whether the Alipay SDK can take over this H5 URL. If
            // it can, the outcome arrives later in H5PayCallback; the answer is status 1 for
            // intercepted and 0 otherwise, with the same message text in both.
            if(action.equals("callAliPay")){
                JSONObject dataObject = bobyObject.getJSONObject("data");
                String url = dataObject.getString("url");
                Log.e("gameBox","callAliPay: "+url);
                PayTask aliPay = new PayTask(mainActivity);
                boolean isIntercepted = aliPay.payInterceptorWithUrl(url, true, new H5PayCallback() {
                    @Override
                    public void onPayResult( final H5PayResultModel result) {
                        Log.e("gameBox", "callAliPay  onPayResult " + result.getResultCode());
                        String url = result.getReturnUrl();
                        String resultCode = result.getResultCode();
                        // Sending a broadcast rather than calling the page here moves the result
                        // onto ApkRecive, which runs on the main thread and calls onAliPayCallback
                        // there.
                        Intent intent = new Intent("ALIPAYCALLBACK");
                        intent.putExtra("code",resultCode);
                        intent.putExtra("url",url);
                        mainActivity.sendBroadcast(intent);
                    }
                });
                Log.e("gameBox","callAliPay isIntercepted: "+isIntercepted);

                if(isIntercepted){
                    return "{\"status\":1,\"message\":\"can not call alipay sdk\"}";
                }else{
                    return "{\"status\":0,\"message\":\"can not call alipay sdk\"}";
                }
            }
            // Loading happens in wxLoadUrl on the UI thread, inside otherWebView rather than the
            // page; the call answers "no".
            if(action.equals("callWxPay")){
                JSONObject dataObject = bobyObject.getJSONObject("data");
                String url = dataObject.getString("url");
                wxLoadUrl wxload = new wxLoadUrl(url);
                mainActivity.runOnUiThread(wxload);
            }
            // Reports a purchase start and completion with the order number and the amount,
            // rounded for the SDKs that take whole numbers; e.g. "9.6" gives 10. A non-numeric
            // amount throws inside the first argument list, before any report is sent, and the
            // call answers "0".
            if(action.equals("payment")){
                JSONObject dataObject = bobyObject.getJSONObject("data");
                String username = dataObject.getString("uid");
                String amount = dataObject.getString("amount");
                String orderNumber = dataObject.getString("orderNo");
                Tracking.setPaymentStart(orderNumber,"other","RMB",Float.valueOf(amount));
                Tracking.setPayment(orderNumber,"other","RMB",Float.valueOf(amount));
                GameReportHelper.onEventPurchase(orderNumber,"平台币", "1", 1,"gamebox_pay", "¥", true, Math.round(Float.valueOf(amount)));
                JSONObject json = new JSONObject();
                json.put("purchase_money", Math.round(Float.valueOf(amount)));
                BaiduAction.logAction("PURCHASE",json);

            }
            // goodsNum and payAmount must be integers or numeric strings, since getInt converts
            // those; the purchase is reported as successful with the yuan sign as currency.
            if(action.equals("payment_success")){
                JSONObject dataObject = bobyObject.getJSONObject("data");
                Log.d("gamebox","payment_success: "+dataObject.toString());
                String goodsType = dataObject.getString("goodsType");
                String goodsName = dataObject.getString("goodsName");
                String goodsID = dataObject.getString("goodsId");
                int goodsNumber = dataObject.getInt("goodsNum");

                String orderId = dataObject.getString("orderNo");
                String payingChannelID = dataObject.getString("payChannel");
                int curPrice = dataObject.getInt("payAmount");
                ConvertReportHelper.onEventPurchase(goodsType, goodsName, goodsID, goodsNumber,payingChannelID, "¥", true, curPrice);
            }
            // Starts a payment. payParams is Base64 text decoded with the platform charset into
            // the pay string, a URL or order info depending on payType. Errors are only logged,
            // and the page always gets "".
            if(action.equals("dopay")){
                try {
                    Log.d("dopay", "dopay obj: "+bobyObject.toString());
                    JSONObject dataObject = bobyObject.getJSONObject("data");
                    String url = new String(Base64.decode(dataObject.getString("payParams"), Base64.DEFAULT));
                    String payType = dataObject.getString("payType");
                    String orderNo = dataObject.getString("orderNo");
                    // wxReferer, when given, replaces the default referer passed to the web pay
                    // activity.
                    String refer = Constant.DEFAULT_REFERER;
                    if(dataObject.has("wxReferer")){
                        refer = dataObject.getString("wxReferer");
                    }
                    Log.d("gameBox dopay", "dopay url: "+url+" payType: "+payType+" orderNo: "+orderNo);
                    // Stored before showPayView because startWeChatWebPay reads the order number
                    // from this field, not from a parameter.
                    payOrderNo = orderNo;
                    // Integer.valueOf throws for a non-numeric payType, and the catch then skips
                    // both the pay view and startCheckPay.
                    showPayView(mainActivity,url,Integer.valueOf(payType),refer);
                    startCheckPay(orderNo,payType);
                } catch (Exception e) {
                    Log.e("gameBox","dopay Exception: "+e.toString());
                }

                return "";
            }

            // Deletes <packageName>.apk from the download directory and the package's running-task
            // rows. The running list is fetched anew for each test, so after a deletion the loop
            // works on the shorter list.
            if(action.equals("delApk")){
                JSONObject dataObject = bobyObject.getJSONObject("data");
                String pkName = dataObject.getString("packageName");
                deleteFile(new File(DownloadService.getDownloadDir(mainActivity), pkName + ".apk"));
                for(int i=0;i<mDao.getRuningDownTask().size();i++){
                    if(mDao.getRuningDownTask().get(i).getPackageName().equals(pkName)){
                        mDao.deleteThreadBypkName(pkName);
                    }
                }
            }

            // Both actions do the same: for each name in packs, drop its running-task rows, then
            // delete its .apk file. Names are compared with String.equals against the array entry,
            // so entries must be JSON strings to match.
            if(action.equals("clearAllEndApk")||action.equals("clearAllRunningApk")){
                JSONObject dataObject = bobyObject.getJSONObject("data");
                JSONArray packs = dataObject.getJSONArray("packs");
                for(int j=0;j<packs.length();j++){
                    for(int i=0;i<mDao.getRuningDownTask().size();i++){
                        if(mDao.getRuningDownTask().get(i).getPackageName().equals(packs.get(j))){
                            mDao.deleteThreadBypkName(packs.get(j).toString());
                        }
                    }
                    deleteFile(new File(DownloadService.getDownloadDir(mainActivity), packs.get(j) + ".apk"));
                }
            }

            // Registers the given app id with the WeChat SDK. Without the client only a toast
            // appears; otherwise the API object, id and key go to GBUtils and preferences before
            // an authorization request with scope snsapi_userinfo is sent. The login outcome is
            // not this call's answer, which is "no".
            if(action.equals("snsWxLogin")){
                JSONObject dataObject = bobyObject.getJSONObject("data");
                IWXAPI api = WXAPIFactory.createWXAPI(mainActivity, dataObject.getString("appId"));
                api.registerApp(dataObject.getString("appId"));
                if(!api.isWXAppInstalled()){
                    Toast.makeText(mainActivity,"请先安装微信app",Toast.LENGTH_SHORT).show();
                }else{
                    SendAuth.Req req = new SendAuth.Req();
                    req.scope = "snsapi_userinfo";
                    req.state = "wechat_sdk_demo_test";
                    GBUtils.getInstance().setmWXAPI(api);
                    GBUtils.getInstance().setWXappID(dataObject.getString("appId"));
                    GBUtils.getInstance().setWXappKEY(dataObject.getString("appkey"));
                    try {
                        // Saved to preferences as well as in memory; a failure to save is ignored.
                        GBUtils.saveString(mainActivity,"WECHAT_APP_ID",dataObject.getString("appId"));
                        GBUtils.saveString(mainActivity,"WECHAT_APP_KEY",dataObject.getString("appkey"));
                    }catch (Exception e){
                    }
                    api.sendReq(req);
                }
            }

            // Opens a customer-service chat in the WeChat client with the given corpId and url;
            // without the client only a toast is shown.
            if(action.equals("wxCustomService")){
                JSONObject dataObject = bobyObject.getJSONObject("data");
                IWXAPI api = WXAPIFactory.createWXAPI(mainActivity, dataObject.getString("appId"));
                api.registerApp(dataObject.getString("appId"));
                if(!api.isWXAppInstalled()){
                    Toast.makeText(mainActivity,"请先安装微信app",Toast.LENGTH_SHORT).show();
                }else{
                    String url = dataObject.getString("url");
                    String corpId = dataObject.getString("corpId");

                    WXOpenCustomerServiceChat.Req req = new WXOpenCustomerServiceChat.Req();

                    req.corpId = corpId;
                    req.url = url;
                    api.sendReq(req);
                }
            }
            // Once a landscape URL sets screenType to 0, it stays 0 for later games until
            // backToApp, so a following game without the marker is also started with 0.
            if (action.equals("gameEntry")) {
                JSONObject dataObject = bobyObject.getJSONObject("data");
                String url = dataObject.getString("url");
                if (url.contains("screenOrientation=0")) {
                    screenType = 0;
                }
                Intent intent = new Intent(mainActivity, GameActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.putExtra("gameUrl", url);
                intent.putExtra("screenType", screenType);
                mainActivity.startActivity(intent);
            }
            // Hands any URL to the system VIEW action; if nothing can handle it,
            // ActivityNotFoundException makes the call answer "0".
            if(action.equals("openMiniApp")){
                Log.d("gamebox", "tag: ？");
                JSONObject dataObject = bobyObject.getJSONObject("data");
                String url = dataObject.getString("url");
                Intent intent = new Intent();
                intent.setAction("android.intent.action.VIEW");
                Uri uri = Uri.parse(url); //url为你要链接的地址
                intent.setData(uri);
                mainActivity.startActivity(intent);

            }
            // Tries the kfUrl link first; if no app handles it, or no link was given, WeChat is
            // launched by package name. Answers "1" when something started and "0" with a toast
            // when WeChat is missing or an error occurs.
            if(action.equals("openWeChatApp")){
                try{
                    JSONObject dataobject = bobyObject.getJSONObject("data");
                    String kfUrl = dataobject.optString("kfUrl","");
                    if(!TextUtils.isEmpty(kfUrl)){
                        Intent intent = new Intent(Intent.ACTION_VIEW);
                        intent.setData(Uri.parse(kfUrl));
                        try {
                            mainActivity.startActivity(intent);
                            return "1";
                        }catch (ActivityNotFoundException e){
                            PackageManager manager =mainActivity.getPackageManager();
                            Intent openWxIntent =manager.getLaunchIntentForPackage("com.tencent.mm");
                            if (openWxIntent != null) {
                                mainActivity.startActivity(openWxIntent);
                                return "1";
                            }else {
                                Toast.makeText(mainActivity,"请安装微信",Toast.LENGTH_SHORT).show();
                                return "0";
                            }
                        }
                    }else {
                        PackageManager manager =mainActivity.getPackageManager();
                        Intent openWxIntent =manager.getLaunchIntentForPackage("com.tencent.mm");
                        if (openWxIntent != null) {
                            mainActivity.startActivity(openWxIntent);
                            return "1";
                        }else {
                            Toast.makeText(mainActivity,"未安装微信",Toast.LENGTH_SHORT).show();
                            return "0";
                        }
                    }
                }catch (Exception e){
                    Log.e("gamebox","openWeChatApp Exception: "+e.toString());
                }
                return "0";

            }
            // Acts only after gameEntry set landscape mode: forces this activity to portrait and
            // restores the default screenType.
            if (action.equals("backToApp") ) {
                if(screenType == 0){
                    mainActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                    screenType = 1;
                }
            }
            // Follows the ringer mode: silent does nothing, vibrate mode vibrates for 500 ms,
            // normal mode vibrates and plays the raw sound named by data.data. stopVibration or
            // stopVoice set to "1" suppress the matching effect; errors are only printed.
            if(action.equals("playSound")){
                try {
                    JSONObject dataObject = bobyObject.getJSONObject("data");
                    String soundName = dataObject.optString("data");
                    AudioManager audioManager = (AudioManager) mainActivity.getSystemService(Context.AUDIO_SERVICE);
                    int ringerMode = audioManager.getRingerMode();
                    boolean noShake = "1".equals(dataObject.optString("stopVibration")) ;
                    boolean noVoice = "1".equals(dataObject.optString("stopVoice"));
                    switch (ringerMode) {
                        case AudioManager.RINGER_MODE_SILENT:
                            //静音模式
                            break;
                        case AudioManager.RINGER_MODE_VIBRATE:
                            //震动模式
                            if(!noShake) {
                                Vibrator vibrator = (Vibrator) mainActivity.getSystemService(Context.VIBRATOR_SERVICE);
                                //震动500ms
                                vibrator.vibrate(500);
                            }
                            break;
                        case AudioManager.RINGER_MODE_NORMAL:
                            //常规模式
                            if(!noShake) {
                                Vibrator vibrator = (Vibrator) mainActivity.getSystemService(Context.VIBRATOR_SERVICE);
                                //震动500ms
                                vibrator.vibrate(500);
                            }
                            if(!noVoice) {
                                // The raw resource id is turned into an android.resource URI that
                                // RingtoneManager can open; if getRingtone returns null, the
                                // exception from play is caught below.
                                int id = QKResourceUtil.getRawId(mainActivity, soundName);
                                Uri uri = Uri.parse("android.resource://" + mainActivity.getPackageName() + "/" + id);
                                Ringtone r = RingtoneManager.getRingtone(mainActivity, uri);
                                r.play();
                            }
                            break;
                    }
                }catch (Exception e){
                    e.printStackTrace();
                }

            }
            // Builds the color from a, r, g and b, each 0 to 255; a missing key reads as 0, so
            // without "a" the navigation bar becomes fully transparent. setNavigationBarColor runs
            // on the calling thread here, not through runOnUiThread.
            if(action.equals("setBottomViewColor")){
                try{
                    JSONObject dataObject = bobyObject.getJSONObject("data");
                    int mBarColor = Color.argb(dataObject.optInt("a"),
                            dataObject.optInt("r"),
                            dataObject.optInt("g"),
                            dataObject.optInt("b"));
                    mainActivity.getWindow().setNavigationBarColor(mBarColor);
                }catch (Exception e){
                    e.printStackTrace();
                }

            }
            // Same options as selectImage, but the camera opens and fileType is empty, so the
            // picker mode stays on images.
            if(action.equals("callCamera")){
                JSONObject dataobject = bobyObject.getJSONObject("data");
                selectImageJson = dataobject;
                String type = dataobject.optString("type");
                String rate = dataobject.optString("rate");
                String maxSelectNum = dataobject.optString("maxSelectNum");
                launchPhotoPicker(true,maxSelectNum,type,rate,"");
            }
            // Starts the QQ login with scope "all"; the listener from GBUtils.initIUListener
            // receives the result, and the call answers "no".
            if(action.equals("snsQQLogin")){
                JSONObject dataObject = bobyObject.getJSONObject("data");
                Tencent tencent = Tencent.createInstance(dataObject.getString("appId"),mainActivity);
                tencent.login(mainActivity, "all", GBUtils.getInstance().initIUListener());
            }
            // Fetches the video list with the optional auth token. On success the list goes to
            // mData and VideoManager and VideoPlayActivity opens with the request's data, unless
            // the list is empty, in which case only a toast is shown.
            if(action.equals("showShortVideo")){
                JSONObject dataObject = bobyObject.getJSONObject("data");
                try {
                    String productID = "";
                    if(dataObject.has("productId")){
                        productID = dataObject.getString("productId");
                    }
                    String token = "";
                    if(dataObject.has("authToken")){
                        token = dataObject.getString("authToken");
                    }

                    NetUtil.getVideo(mainActivity,token, new VideoCallBack() {
                        @Override
                        public void onSuccess(Object object) {
                            mData = (VideoData) object;
                            VideoManager.getInstance().setVideoData(mData);
                            if(mData.getData().size() == 0){
                                Toast.makeText(mainActivity,"暂无视频资源",Toast.LENGTH_SHORT).show();
                                return;
                            }
                            Intent toVideoPLayIntent = new Intent(mainActivity, VideoPlayActivity.class);
                            toVideoPLayIntent.putExtra("params",dataObject.toString());
                            mainActivity.startActivity(toVideoPLayIntent);
                        }

                        @Override
                        public void onFailed(String msg) {
                            mainActivity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    Toast.makeText(mainActivity,"获取视频失败",Toast.LENGTH_SHORT).show();
                                }
                            });
                        }
                    });

                }catch (Exception e){
                    e.printStackTrace();
                }
            }

            // All nine keys are required. The user and role details fill a CustomServiceBean with
            // photo upload enabled, and the chat screen opens on the UI thread; the call answers
            // "1" at once.
            if(action.equals("openService")){
                JSONObject dataObject = bobyObject.getJSONObject("data");
                String productCode = dataObject.getString("productCode");
                String uid = dataObject.getString("uid");
                String username = dataObject.getString("username");
                String roleName = dataObject.getString("roleName");
                String roleBanlance = dataObject.getString("roleBalance");
                String roleId = dataObject.getString("roleId");
                String roleParty = dataObject.getString("roleParty");
                String roleServer = dataObject.getString("roleServer");
                String vipLevel = dataObject.getString("vipLevel");

                final CustomServiceBean customServiceBean = new CustomServiceBean();
                customServiceBean.setUid(uid);
                customServiceBean.setUsername(username);
                customServiceBean.setRolebalance(roleBanlance);
                customServiceBean.setNickNameId(roleId);
                customServiceBean.setNickName(roleName);

                customServiceBean.setProductCode(productCode);
                customServiceBean.setVipLevel(vipLevel);
                customServiceBean.setShowUploadPhoto(true);

                mainActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        QKCustomService.getInstance().setCustomServiceBean(customServiceBean);
                        QKCustomService.getInstance().goChatActivity(mainActivity);
                    }
                });

                return "1";
            }
            
            // Rebuilds the page instead of reloading it: the old WebView is stopped, cleared,
            // detached and destroyed, and a new one takes its place in the same parent with the
            // same layout params, fresh settings, clients and the JObject bridge, then loads the
            // box URL. Answers "1" at once; with no current WebView nothing happens.
            if(action.equals("reloadWebView")){
                // 重新加载WebView
                if(mainWebView != null){
                    mainActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                // 1. 停止当前加载
                                mainWebView.stopLoading();
                                
                                // 2. 清除缓存和历史记录
                                mainWebView.clearCache(true);
                                mainWebView.clearHistory();
                                
                                // 3. 显示splash图片
                                ImageView splashImage = (ImageView)mainActivity.findViewById(GBUtils.getResId(mainActivity,"R.id.splashImage"));
                                // Showing the splash and hiding the error layout puts the start
                                // screen back until the new page sends pageLoaded, which fades it
                                // out again.
                                if (splashImage != null) splashImage.setVisibility(View.VISIBLE);
                                View errorLayout = mainActivity.findViewById(GBUtils.getResId(mainActivity,"R.id.qg_web_load_erro_layout"));
                                if(errorLayout != null) errorLayout.setVisibility(View.GONE);
                                
                                // 4. 保存原始的父容器和布局参数
                                ViewGroup parent = (ViewGroup) mainWebView.getParent();
                                // Parent and layout params are read before removeView, since
                                // getParent returns null once the view is removed.
                                android.view.ViewGroup.LayoutParams layoutParams = mainWebView.getLayoutParams();
                                
                                // 5. 移除当前WebView
                                if (parent != null) {
                                    // Detached before destroy, so the parent no longer holds the
                                    // dying view.
                                    parent.removeView(mainWebView);
                                }
                                
                                // 6. 销毁当前WebView
                                mainWebView.destroy();
                                
                                // 7. 创建新的WebView实例
                                mainWebView = new WebView(mainActivity);
                                // GBUtils keeps its own reference to the page view, so it is
                                // pointed at the new instance as well.
                                GBUtils.getInstance().setWebviewObject(mainWebView);
                                
                                // 8. 设置新WebView的属性
                                if (parent != null) {
                                    // The new view goes back into the same parent with the old
                                    // params; if the view had no parent, it is never attached.
                                    if (layoutParams != null) {
                                        parent.addView(mainWebView, layoutParams);
                                    } else {
                                        // 如果没有保存的布局参数，使用默认参数
                                        android.view.ViewGroup.LayoutParams defaultParams = new android.view.ViewGroup.LayoutParams(
                                            ViewGroup.LayoutParams.MATCH_PARENT,
                                            ViewGroup.LayoutParams.MATCH_PARENT
                                        );
                                        parent.addView(mainWebView, defaultParams);
                                    }
                                }
                                
                                // 9. 配置WebView设置
                                mainWebView.getSettings().setUserAgentString(mainWebView.getSettings().getUserAgentString() + ",QuickBrowserAndroid");
                                // JavaScript and DOM storage must be on again: a new instance
                                // starts with default settings and the page relies on script and
                                // the bridge.
                                mainWebView.getSettings().setJavaScriptEnabled(true);
                                mainWebView.getSettings().setDomStorageEnabled(true);
                                mainWebView.getSettings().setAppCacheEnabled(true);
                                mainWebView.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);
                                mainWebView.getSettings().setAllowFileAccess(true);
                                mainWebView.getSettings().setAllowContentAccess(true);
                                // File-scheme pages may not read other files or other origins,
                                // while file and content access as such stay allowed.
                                mainWebView.getSettings().setAllowFileAccessFromFileURLs(false);
                                mainWebView.getSettings().setAllowUniversalAccessFromFileURLs(false);
                                
                                // 10. 设置WebViewClient和WebChromeClient
                                mainWebView.setWebViewClient(new WebViewClient() {
                                    @Override
                                    public boolean shouldOverrideUrlLoading(WebView view, String url) {
                                        // Prefix match on Constant.BOX_HOST: returning false lets
                                        // this WebView load the URL itself.
                                        if (url.startsWith(Constant.BOX_HOST)) {
                                            return false;
                                        }
                                        // this WebView carries the JObject bridge: other sites open in the system
                                        try {
                                            // A URL that no app accepts throws here; it is only
                                            // logged.
                                            mainActivity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                                        } catch (Exception e) {
                                            Log.e("gamebox", "open link error: " + e.toString());
                                        }
                                        // true in both cases, so this WebView never loads a link
                                        // outside the host.
                                        return true;
                                    }
                                });
                                mainWebView.setWebChromeClient(new WebChromeClient());
                                
                                // 11. 重新添加JavaScript接口
                                mainWebView.addJavascriptInterface(QuickJsInterface.this, "JObject");
                                
                                // 12. 重新加载原始URL
                                String deviceId = GBUtils.deviceUniqueId(mainActivity);
                                // The query carries product, channel, version, theme, status-bar
                                // height, device id and cps_id. E.g. on a screen without a notch
                                // the tail reads &statusBarHeight=20&deviceId= followed by the id,
                                // then &cps_id= and the channel metadata value.
                                String mainURL = Constant.BOX_HOST
                                        + "?manageUid=1"
                                        + "&productCode=" + Constant.PRODUCT_ID
                                        + "&channelCode=" + GBUtils.initChannelID(mainActivity)
                                        + "&versionNo=" + GBUtils.getBoxVersionNo(mainActivity)
                                        + "&theme=pointRecommand4"
                                        + "&statusBarHeight=";

                                // With a notch the height comes from GBUtils.getNotchHeigth;
                                // otherwise the fixed 20 is used.
                                if (GBUtils.hasNotchScreen(mainActivity)) {
                                    mainURL += GBUtils.getNotchHeigth(mainActivity) + "&deviceId=" + deviceId;
                                } else {
                                    mainURL += 20 + "&deviceId=" + deviceId;
                                }
                                mainURL += "&cps_id=" + GBUtils.getMetaData(mainActivity, "UMENG_CHANNEL");
                                Log.e("gameBox", "mainURL: " + mainURL);
                                mainWebView.loadUrl(mainURL);
                                
                            } catch (Exception e) {
                                Log.e("QuickJsInterface", "reloadWebView error: " + e.getMessage());
                            }
                        }
                    });
                }
                return "1";
            }
            
            // Reached when no branch returned, including actions that did their work and fell
            // through.
            return "no";
        }catch (Exception e){
            // Any parse error or exception from a branch is logged, and the page then gets "0".
            Log.e("gameBox","callAndroidFunction Exception: "+e.toString());
        }
        return "0";

    }


    /**
     * Registered in setMainActivity for PACKAGECHANGE and ALIPAYCALLBACK. Receivers registered
     * without a handler run on the main thread, so callJsAlipayCallback can touch the WebView
     * directly.
     */
    class ApkRecive extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // PACKAGECHANGE only rebuilds the installed-package cache; nothing is sent to the
            // page.
            if(intent.getAction().equals("PACKAGECHANGE")){
                installedList = packageManager.getInstalledPackages(0);
            }else if(intent.getAction().equals("ALIPAYCALLBACK")){
                String code = intent.getStringExtra("code");
                String url = intent.getStringExtra("url");
                callJsAlipayCallback(code,url);

            }


        }
    }

    /**
     * Turns DownloadService broadcasts into page calls: progress becomes onDownProcessChange,
     * completion goes through callJsDownSuccess. Runs on the main thread, so the WebView is used
     * directly.
     */
    class UIRecive extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            if("ACTION_UPDATE".equals(intent.getAction())){
                // Absent extras default to 0 for the numbers and "0 B/s" for the speed.
                float finished = intent.getFloatExtra("finished", 0);
                String packageName = intent.getStringExtra("packageName");
                long totalSize = intent.getLongExtra("totalSize", 0);
                long downloadedSize = intent.getLongExtra("downloadedSize", 0);
                String downloadSpeed = intent.getStringExtra("downloadSpeed");
                if (downloadSpeed == null) downloadSpeed = "0 B/s";

                // Builds onDownProcessChange(name, percent, total, downloaded, speed) with only
                // the percent unquoted; e.g. finished 42.5, total 1000, downloaded 425 and speed
                // "12 KB/s" for package p give onDownProcessChange("p",42.50,"1000","425","12
                // KB/s").
                String javaScript = "onDownProcessChange(\"" + packageName + "\","
                        + String.format("%.2f", finished)
                        + ",\"" + totalSize + "\""
                        + ",\"" + downloadedSize + "\""
                        + ",\"" + downloadSpeed + "\")";
                Log.d("gamebox","onReceive: "+javaScript);
                // Releases below JELLY_BEAN_MR2 run the script as a javascript: URL instead of
                // evaluateJavascript; the same split recurs in the callJs helpers below.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
                    mainWebView.loadUrl("javascript:" + javaScript);
                } else {
                    mainWebView.evaluateJavascript(javaScript, new ValueCallback<String>() {
                        @Override
                        public void onReceiveValue(String value) {
                            //此处为 js 返回的结果
                        }

                    });
                }
            }else if("ACTION_DOWNLOADEND".equals(intent.getAction())){
                // Completion goes through the String overload of callJsDownSuccess, which drops
                // repeats for the same package.
                String packageName = intent.getStringExtra("packageName");
                String downUrl = intent.getStringExtra("downUrl");
                callJsDownSuccess(packageName,downUrl);
            }else if("ACTION_FINISHED".equals(intent.getAction())){

            }
        }
    }


    /**
     * Recursive delete: files are removed directly, directories are emptied depth first and then
     * removed. The results of delete are not checked, so an entry that cannot be removed is left
     * without notice.
     */
    public void deleteFile(File file) {
        if (file.exists()) {//判断文件是否存在
            if (file.isFile()) {//判断是否是文件
                file.delete();//删除文件
            } else if (file.isDirectory()) {//否则如果它是一个目录
                File[] files = file.listFiles();//声明目录下所有的文件 files[];
                for (int i = 0;i < files.length;i ++) {//遍历目录下所有的文件
                    deleteFile(files[i]);//把每个文件用这个方法进行迭代
                }
            }
            // Reached for both files and directories; for a file already deleted above, this
            // second call just returns false.
            file.delete();//删除文件夹
        }
    }

    /**
     * Recycles the bitmap behind a BitmapDrawable so its pixel memory can be freed at once. The
     * view must not draw that drawable again afterwards, since a recycled bitmap cannot be drawn.
     */
    public void releaseImageViewResouce(ImageView imageView) {
        if (imageView == null) return;
        Drawable drawable = imageView.getDrawable();
        if (drawable != null && drawable instanceof BitmapDrawable) {
            BitmapDrawable bitmapDrawable = (BitmapDrawable) drawable;
            Bitmap bitmap = bitmapDrawable.getBitmap();
            if (bitmap != null && !bitmap.isRecycled()) {
                bitmap.recycle();
            }
        }
        // System.gc only asks for a collection; the runtime may ignore it.
        System.gc();
    }

    /**
     * The app's own versionCode as decimal text; "0" when the lookup of its own package fails.
     */
    public String getLocalVersion(Context ctx) {
        int localVersion = 0;
        try {
            PackageInfo packageInfo = ctx.getApplicationContext()
                    .getPackageManager()
                    .getPackageInfo(ctx.getPackageName(), 0);
            localVersion = packageInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return Integer.toString(localVersion);
    }

    /**
     * The app's versionName, or "1.0.0" when the lookup fails. If the manifest sets no
     * versionName, the field is null and null is returned.
     */
    public String getLocalVersionName(Context ctx) {
        String localVersion = "1.0.0";
        try {
            PackageInfo packageInfo = ctx.getApplicationContext()
                    .getPackageManager()
                    .getPackageInfo(ctx.getPackageName(), 0);
            localVersion = packageInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();

        }
        return localVersion;
    }

    /**
     * Hands a finished download to the system installer. Only the first DAO row is read. A
     * finished row whose file exists starts the install and answers "{status:true}"; a row whose
     * file is gone is deleted; every case but the first answers the "package has not exists" text.
     */
    public String installApk(String packageName, String downUrl){
        Log.d("gamebox_installApk","installApk");
        List<ThreadInfo> urlDbInfo = checkIsDownloaded(packageName);
        if(urlDbInfo.size()>0){
            Log.d("gamebox_installApk","urlDbInfo.size() > 0");
            ThreadInfo info = urlDbInfo.get(0);
            String savePath = info.getSavePath();
            File fileSave = new File(savePath);
            if(info.getIsDownloaded() == 1 && fileSave.exists()){
                Log.d("gamebox_installApk","installCallSystem" +mainActivity.checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE));
                installCallSystem(savePath);
                return "{status:true}";
            }else if(!fileSave.exists()){
                // Drops the stale record, so downloadApk and getAppDownloadStates stop treating
                // the package as present.
                mDao.deleteThread(packageName);
            }
        }else{
            Log.d("gamebox_installApk","urlDbInfo.size() < 0");
        }

        return "{status:false,message:\"package has not exists\"}";
    }

    /**
     * Merges per-thread rows into one entry per package. A row covers bytes start..end inclusive,
     * and finished is an absolute offset, so its size is end-start+1 and its done part
     * finished-start clamped to 0..size. E.g. rows 0..999 at 500 and 1000..1999 at 1500 give total
     * 2000, downloaded 1000, rate "50.00". HashMap order decides the array order.
     */
    public String getRuningDownTask(){
        List<ThreadInfo>AllList = mDao.getRuningDownTask();
        Map<String,ThreadInfo> threadMap = new HashMap<>();
        Map<String,Integer> totalSizeMap = new HashMap<>();
        Map<String,Integer> downloadedSizeMap = new HashMap<>();
        Map<String,Integer> isDownFinishMap = new HashMap<>();
        for (ThreadInfo item : AllList) {

            String packageName = item.getPackageName();
            // The first row seen for a package supplies id, url, icon, showName and
            // lastChangeTime; its offsets start at zero and are later replaced by the package
            // totals.
            if (!threadMap.containsKey(packageName)) {
                // 第一次遇到此包，取一条记录并初始化
                ThreadInfo newItem = new ThreadInfo(
                        item.getId(),
                        item.getUrl(),
                        0,
                        0,
                        0,
                        item.getPackageName(),
                        item.getIcon(),
                        item.getShowName());
                newItem.setIsDownloaded(item.getIsDownloaded());
                newItem.setLastChangeTime(item.getLastChangeTime());
                threadMap.put(packageName, newItem);

                totalSizeMap.put(packageName, 0);
                downloadedSizeMap.put(packageName, 0);
                // A package starts as finished and drops to 0 at its first unfinished row, so it
                // counts as done only when every row is.
                isDownFinishMap.put(packageName,1);
            }

            // 本线程总大小
            int end = item.getEnd();
            int start = item.getStart();
            int threadTotalSize = end - start + 1;

            // 已下载大小
            int finishedSize = item.getFinished() - item.getStart();
            // Keeps a finished offset beyond end from counting more than the row's size.
            if (finishedSize > threadTotalSize) {
                finishedSize = threadTotalSize; // 防止finished>end
            }
            // A finished offset still before start counts as nothing done.
            if (finishedSize < 0) {
                finishedSize = 0;
            }

            // 汇总大小
            int currentTotal = totalSizeMap.get(packageName) + threadTotalSize;
            // Running sums per package in int bytes, so the totals fit only while the package
            // stays under about 2 GB.
            totalSizeMap.put(packageName, currentTotal);

            int currentFinished = downloadedSizeMap.get(packageName) + finishedSize;
            downloadedSizeMap.put(packageName, currentFinished);

            if(item.getIsDownloaded() == 0){
                isDownFinishMap.put(packageName,0);
            }
        }
        //重写item的总大小和已下载的大小
        for (Map.Entry<String, ThreadInfo> entry : threadMap.entrySet()) {
            String packageName = entry.getKey();
            ThreadInfo first = entry.getValue();
            // end and finished now hold package totals, so the percent below covers the whole
            // package.
            first.setEnd(totalSizeMap.get(packageName));
            first.setFinished( downloadedSizeMap.get(packageName));
            first.setIsDownloaded( isDownFinishMap.get(packageName));
        }
        int idx = 0;
        StringBuilder jsonBuilder = new StringBuilder();
        jsonBuilder.append("[");
        for ( ThreadInfo info : threadMap.values()) {
            float rate = 0f;
            // A total of 0 leaves rate at 0 instead of dividing by zero.
            if (info.getEnd() > 0) {
                rate = ((float) info.getFinished() / info.getEnd()) * 100;
            }
            String formattedRate = String.format("%.2f", rate);
            String isDownloaded = info.getIsDownloaded() == 1 ? "1" : "0";

            // 只有下载中才需要计算下载速度
            long currentTime = System.currentTimeMillis() / 1000;
            // Speed is an estimate: the bytes since the last change are not known here, so 1% of
            // the downloaded size, at least 1024 bytes, is divided by the seconds since
            // lastChangeTime. E.g. 5,000,000 downloaded and 10 s since the change give 50,000 / 10
            // = 5000 B/s, shown as "4.9 KB/s".
            String downloadSpeed = "0 KB/s";
            long totalSize = info.getEnd();
            long downloadedSize = info.getFinished();
            
            if (info.getIsDownloaded() == 0 && downloadedSize > 0) {
                // 使用数据库中保存的最后修改时间来计算速度
                long lastTime = info.getLastChangeTime();
                // lastChangeTime is compared with seconds since the epoch, so the DAO must store
                // it in seconds; 0 means no change has been recorded and keeps the default.
                if (lastTime > 0) {
                    long timeDiff = currentTime - lastTime; // 时间差（秒）
                    
                    // Outside 1 to 299 seconds the default "0 KB/s" stays.
                    if (timeDiff > 0 && timeDiff < 300) { // 只在时间差合理时计算
                        // The 1024-byte floor keeps small downloads from showing zero speed.
                        long bytesDownloaded = Math.max(1024, downloadedSize / 100); // 估算最近下载量
                        long bytesPerSecond = bytesDownloaded / Math.max(1, timeDiff);
                        
                        // 格式化速度
                        if (bytesPerSecond > 1024 * 1024) {
                            downloadSpeed = String.format("%.1f MB/s", bytesPerSecond / (1024.0 * 1024.0));
                        } else if (bytesPerSecond > 1024) {
                            downloadSpeed = String.format("%.1f KB/s", bytesPerSecond / 1024.0);
                        } else {
                            downloadSpeed = bytesPerSecond + " B/s";
                        }
                    }
                }
                // 如果lastTime为0，说明是第一次，暂时显示0
            }

            // Every value, sizes and rate included, is written as a quoted string, so the page
            // receives all of them as text.
            jsonBuilder.append("{")
                    .append("\"id\":").append("\"").append(info.getId()).append("\", ")
                    .append("\"url\":").append("\"").append(info.getUrl()).append("\", ")
                    .append("\"packageName\":").append("\"").append(info.getPackageName()).append("\",")
                    .append("\"isDownFinish\":").append("\"").append(isDownloaded).append("\",")
                    .append("\"rate\":").append("\"").append(formattedRate).append("\",")
                    .append("\"showName\":").append("\"").append(info.getShowName()).append("\",")
                    .append("\"icon\":").append("\"").append(info.getIcon()).append("\",")
                    .append("\"totalSize\":").append("\"").append(totalSize).append("\",")
                    .append("\"downloadedSize\":").append("\"").append(downloadedSize).append("\",")
                    .append("\"downloadSpeed\":").append("\"").append(downloadSpeed).append("\"")
                    .append("}");

            // A comma goes between entries only, none after the last.
            if (idx < threadMap.size() - 1) {
                jsonBuilder.append(",");
            }
            idx++;
        }
        jsonBuilder.append("]");
        return jsonBuilder.toString();
    }

    /**
     * Writes the channel id into the APK with ChannelWriter, then opens the system package
     * installer for it. A failed channel write is only logged and the install still proceeds; any
     * other failure is logged and nothing opens.
     */
    private void installCallSystem(String path){
        try {
            Log.d("gamebox","installCallSystem");
            File file = new File(path);
            try {
                Log.d("gamebox.wallecode","write code ");
                // The file is changed in place before installing, so the installed package carries
                // the current channel id.
                ChannelWriter.put(file,GBUtils.initChannelID(mainActivity)+"");
            } catch (Exception e) {
                Log.e("quickgame.code","write code failed");
                e.printStackTrace();
            }
            file.exists();
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N){ //如果 SDK 版本>=24，即：Build.VERSION.SDK_INT >= 24
                intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                // getUriForFile throws IllegalArgumentException unless a provider with the
                // authority <package>.fileprovider covers the directory that holds the file.
                Uri contentUri = FileProvider.getUriForFile(mainActivity, mainActivity.getPackageName()+".fileprovider", file);
                intent.setDataAndType(contentUri, "application/vnd.android.package-archive");
            } else {
                intent.setDataAndType(Uri.fromFile(file), "application/vnd.android.package-archive");
            }
            mainActivity.startActivity(intent);
        }catch (Exception e){
            Log.d("gamebox","installCallSystem Exception： "+e.toString());
        }


    }

    /**
     * Starts or resumes a download through DownloadService, unless the first DAO row marks a
     * finished file that still exists: then the page is told of success at once, subject to the
     * duplicate guard, and "{status:true}" is returned. A row whose file is missing is dropped
     * first, so the service starts fresh.
     */
    public String downloadApk(String packName,String downUrl,String icon,String showName){
        List<ThreadInfo> urlDbInfo = checkIsDownloaded(packName);
        if(urlDbInfo.size() > 0){
            ThreadInfo info = urlDbInfo.get(0);
            String savePath = info.getSavePath();
            // A row without a save path is neither treated as done nor deleted; the service is
            // simply started again.
            if(savePath != null){
                File fileSave = new File(savePath);
                if(info.getIsDownloaded() == 1 && fileSave.exists()){
                    // Uses the ThreadInfo overload, which posts its script to the UI thread.
                    callJsDownSuccess(urlDbInfo.get(0));
                    return "{status:true}";
                }else if(!fileSave.exists()){
                    mDao.deleteThread(packName);
                }
            }
        }
        
        // 清理之前的下载成功记录，确保新下载能正常触发回调
        clearDownSuccessRecord(packName);

        // The saved file is always <packageName>.apk, the same name delApk and the clearAll
        // actions delete.
        fileInfo = new FileInfo(0, downUrl, packName+".apk", packName, 0, 0,icon,showName);
        // The shared intent is reused, so the action and extra set here overwrite whatever the
        // previous start or stop left on it.
        intent.setAction("ACTION_START");
        intent.putExtra("fileInfo", fileInfo);
        mainActivity.startService(intent);
        return "100";

    }


    /**
     * Sends ACTION_STOP with a FileInfo built like downloadApk's, but only when a DAO record for
     * the package exists; "100" means the stop was sent, "0" that there was nothing to pause.
     */
    public String pauseDownloadApk(String packName,String downUrl,String icon,String showName){
        List<ThreadInfo> urlDownLoadInfo = checkIsDownloaded(packName);
        if(urlDownLoadInfo.size() > 0){
            String fileName = getfileName(downUrl);

            fileInfo = new FileInfo(0, downUrl, packName+".apk", packName, 0, 0,icon,showName);
            intent.setAction("ACTION_STOP");
            intent.putExtra("fileInfo", fileInfo);
            mainActivity.startService(intent);
            return "100";
        }else{
            return "0";
        }
    }

    /**
     * Overload for a file found already finished by downloadApk. Unlike the String overload, whose
     * broadcast caller already runs on the main thread, it posts its script to the UI thread.
     */
    public void callJsDownSuccess(ThreadInfo tinfo){
        String packageName = tinfo.getPackageName();
        
        // 防止重复调用同一个包名的onDownLoadSuccess
        if (calledDownSuccessPackages.contains(packageName)) {
            Log.d("gamebox", "onDownLoadSuccess already called for package: " + packageName);
            return;
        }
        
        // 标记已调用，防止重复调用
        calledDownSuccessPackages.add(packageName);
        
        // Uses the row's package name and URL; e.g. package p with URL u gives
        // onDownLoadSuccess("p","u").
        String javascript = "onDownLoadSuccess(\""+tinfo.getPackageName()+"\",\""+tinfo.getUrl()+"\")";
        mainActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
                    mainWebView.loadUrl("javascript:" + javascript);
                } else {
                    mainWebView.evaluateJavascript(javascript, new ValueCallback<String>() {
                        @Override
                        public void onReceiveValue(String value) {
                            //此处为 js 返回的结果
                        }

                    });
                }
            }
        });

    }
    /**
     * code is inserted without quotes, so the page receives it as a bare literal: code 1 with URL
     * u gives onAliPayCallback(1,"u"), and a null code becomes the literal null. Called from
     * ApkRecive on the main thread.
     */
    public void callJsAlipayCallback(String code, String url){
        String javascript = "onAliPayCallback("+code+",\""+url+"\")";
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
           mainWebView.loadUrl("javascript:" + javascript);
        } else {
            mainWebView.evaluateJavascript(javascript, new ValueCallback<String>() {
                @Override
                public void onReceiveValue(String value) {
                    //此处为 js 返回的结果
                }

            });
        }
    }

    /**
     * Calls onWxPayOpendCallback with the URL in quotes; it uses mainWebView directly, so it must
     * be called on the UI thread.
     */
    public void callJsWXOpend(String url){
        String javascript = "onWxPayOpendCallback(\""+url+"\")";
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
            mainWebView.loadUrl("javascript:" + javascript);
        } else {
            mainWebView.evaluateJavascript(javascript, new ValueCallback<String>() {
                @Override
                public void onReceiveValue(String value) {
                    //此处为 js 返回的结果
                }

            });
        }
    }

    /**
     * Called from the pageLoaded work inside runOnUiThread, after the splash and window changes.
     */
    public void callJsLoadsuccess(){
        String javascript = "onPageLoadSuccess()";
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
            mainWebView.loadUrl("javascript:" + javascript);
        } else {
            mainWebView.evaluateJavascript(javascript, new ValueCallback<String>() {
                @Override
                public void onReceiveValue(String value) {
                    //此处为 js 返回的结果
                }

            });
        }
    }

    /**
     * Called from UIRecive on ACTION_DOWNLOADEND. A package that already got its callback is
     * skipped until downloadApk, clearDownSuccessRecord or clearAllDownSuccessRecords removes the
     * mark.
     */
    public void callJsDownSuccess(String packageName,String downUrl){
        
        // 防止重复调用同一个包名的onDownLoadSuccess
        if (calledDownSuccessPackages.contains(packageName)) {
            Log.d("gamebox", "onDownLoadSuccess already called for package: " + packageName);
            return;
        }
        
        // 标记已调用，防止重复调用
        calledDownSuccessPackages.add(packageName);
        
        String javascript = "onDownLoadSuccess(\""+packageName+"\",\""+downUrl+"\")";
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
            mainWebView.loadUrl("javascript:" + javascript);
        } else {
            mainWebView.evaluateJavascript(javascript, new ValueCallback<String>() {
                @Override
                public void onReceiveValue(String value) {
                    //此处为 js 返回的结果
                }

            });
        }
    }

    /**
     * Returns all thread rows stored for the package, finished or not; the callers here read only
     * the first one.
     */
    public List<ThreadInfo> checkIsDownloaded(String packName){

        return  mDao.queryThreads(packName);
    }



    /**
     * Text after the last slash, query string included; a URL without a slash is returned whole,
     * since lastIndexOf gives -1 and substring(0) follows.
     */
    private String getfileName(String downUrl){
        return downUrl.substring(downUrl.lastIndexOf("/")+1);
    }

    /**
     * Forwards a back press to the page as onBackButtonClick(); the page decides what happens, and
     * its return value is ignored.
     */
    public void notifyWhithBackButton(){
        Log.d("notifyWhithBackButton","notifyWhithBackButton");
        String jsFunc = "onBackButtonClick()";
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2){
            mainWebView.loadUrl("javascript:" + jsFunc);
        }else {
            mainWebView.evaluateJavascript(jsFunc, new ValueCallback<String>() {
                @Override
                public void onReceiveValue(String s) {

                }
            });
        }

    }

    /**
     * 0 when offline, 5 for WiFi, getNetWorkClass's code on mobile, and 0 for any other connected
     * type such as Ethernet. getActiveNetworkInfo needs the ACCESS_NETWORK_STATE permission.
     */
    public int getNetWorkStatus(Context context){
        int netWorkType = 0;
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager.getActiveNetworkInfo();
        if(info!=null&&info.isConnected()){
            int type = info.getType();
            if(type == ConnectivityManager.TYPE_WIFI){
                netWorkType = 5;
            }else if(type == ConnectivityManager.TYPE_MOBILE){
                netWorkType = getNetWorkClass(context);
            }
        }

        return netWorkType;
    }

    /**
     * Only three radio types are told apart: IDEN gives 2, HSPAP 3, LTE 4. Every other type falls
     * to 6, so e.g. EDGE or UMTS also reports 6.
     */
    public int getNetWorkClass(Context context){
        TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);

        switch ( telephonyManager.getNetworkType()){
            case TelephonyManager.NETWORK_TYPE_IDEN:
                return 2;
            case TelephonyManager.NETWORK_TYPE_HSPAP:
                return 3;
            case TelephonyManager.NETWORK_TYPE_LTE:
                return 4;
            default:
                return 6;
        }

    }

    /**
     * Returns false when mobile QQ is not installed or no activity takes the join link, true once
     * the intent has started. The key is appended to an already percent-encoded link, so it must
     * not need encoding itself.
     */
    public boolean joinQQGroup(final Activity activity, String key) {//参一为当前Activity参二为加群key

        if(checkApkExist(activity,"com.tencent.mobileqq")==false){//判断是否安装手Q
            return false;
        }
        Intent intent = new Intent();
        intent.setData(Uri.parse("mqqopensdkapi://bizAgent/qm/qr?url=http%3A%2F%2Fqm.qq.com%2Fcgi-bin%2Fqm%2Fqr%3Ffrom%3Dapp%26p%3Dandroid%26k%3D" + key));
        try {
            activity.startActivity(intent);

        } catch (Exception e) {

            return false;
        }

        return true;
    }

    //判断是否安装手q
    public boolean checkApkExist(Context ctx, String packageName) {
        // Null or empty names count as absent without asking PackageManager.
        // GET_UNINSTALLED_PACKAGES also finds packages removed with their data kept; from API 30
        // packages not listed under queries in the manifest may be invisible here.
        if (packageName == null || "".equals(packageName))
            return false;
        try {
            ctx.getPackageManager().getApplicationInfo(packageName,
                    PackageManager.GET_UNINSTALLED_PACKAGES);
            return true;
        }catch(PackageManager.NameNotFoundException e) {
            return false;
        }
    }
    /**
     * Shares a web-page card to a WeChat chat (isWechat true) or the timeline. The API is created
     * for a fixed app id, which is also stored in GBUtils and preferences before registering. The
     * thumbnail is fetched from icon synchronously; on the main thread that fetch throws
     * NetworkOnMainThreadException and the placeholder below is used instead.
     */
    public void shareToWX(Activity context, String icon,String title,String desc, String url, boolean isWechat){
        IWXAPI api = WXAPIFactory.createWXAPI(context, "YOUR_WECHAT_APP_ID",false);

        GBUtils.getInstance().setmWXAPI(api);

        GBUtils.getInstance().setWXappID("YOUR_WECHAT_APP_ID");

        try {
            GBUtils.saveString(context,"WECHAT_APP_ID","YOUR_WECHAT_APP_ID");
        }catch (Exception e){

        }
        api.registerApp("YOUR_WECHAT_APP_ID");

        WXWebpageObject object = new WXWebpageObject();
        object.webpageUrl = url;
        WXMediaMessage msg = new WXMediaMessage(object);
        msg.title = title;
        msg.description = desc;
        // 构建缩略图：长边不超过120像素，大小尽量不超过32KB
        try {
            Bitmap thumbnail = null;
            
            // 尝试从URL下载图片
            try {
                // Opening the stream can fail on a bad URL or network error; decodeStream returns
                // null for data that is not an image, and both cases lead to the placeholder.
                URL imageUrl = new URL(icon);
                thumbnail = BitmapFactory.decodeStream(imageUrl.openStream());
            } catch (Exception e) {
                Log.e("gamebox", "下载缩略图失败: " + e.getMessage());
            }
            
            // 如果下载失败，创建一个默认的bitmap
            if (thumbnail == null) {
                // A placeholder keeps the share going without an image: a solid 120×120 square.
                thumbnail = Bitmap.createBitmap(120, 120, Bitmap.Config.ARGB_8888);
                thumbnail.eraseColor(0xFF2196F3); // 蓝色背景
            }
            
            int originalWidth = thumbnail.getWidth();
            int originalHeight = thumbnail.getHeight();
            
            // 长边超过120时按比例缩小，保持长宽比
            int maxSide = Math.max(originalWidth, originalHeight);
            float scale;
            // Only the long side is fitted to 120; e.g. 480×240 gives scale 0.25 and a 120×60
            // bitmap, while images already within 120 pass at scale 1.
            if (maxSide > 120) {
                scale = 120f / maxSide;
            } else {
                scale = 1f;
            }
            
            // 使用Matrix进行等比例缩放
            Matrix matrix = new Matrix();
            matrix.postScale(scale, scale);
            // Applies the scale with filtering; the aspect ratio is kept because both axes use the
            // same factor.
            thumbnail = Bitmap.createBitmap(thumbnail, 0, 0, originalWidth, originalHeight, matrix, true);
            
            // 逐步降低质量，直到不超过32KB（32768 bytes）或质量降到30
            byte[] thumbData = null;
            int quality = 90;
            // Six tries cover quality 90 down to 40, stopping at the first result of at most 32768
            // bytes. The quality <= 30 test is never met within these tries, so when quality 40 is
            // still too large thumbData stays null and the fallback below runs.
            for (int i = 0; i < 6; i++) { // 最多尝试6次
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                thumbnail.compress(Bitmap.CompressFormat.JPEG, quality, baos);
                byte[] compressed = baos.toByteArray();
                
                if (compressed.length <= 32768 || quality <= 30) {
                    thumbData = compressed;
                    break;
                }
                quality -= 10; // 每次降低10%质量
            }
            
            // 仍然过大时，缩放到120x120并以最低质量压缩
            if (thumbData == null) {
                // Forced to exactly 120×120, which stretches non-square images, and compressed
                // once at quality 30 with no further size check.
                Bitmap scaledThumbnail = Bitmap.createScaledBitmap(thumbnail, 120, 120, true);
                
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                scaledThumbnail.compress(Bitmap.CompressFormat.JPEG, 30, baos);
                thumbData = baos.toByteArray();
            }
            
            msg.thumbData = thumbData;
            
        } catch (Exception e) {
            // Any failure here leaves msg.thumbData unset, and the share is still sent without a
            // thumbnail.
            Log.e("gamebox", "构建缩略图失败: " + e.getMessage());
        }

        SendMessageToWX.Req req = new SendMessageToWX.Req();
        req.transaction = "webpage";
        req.message = msg;
        // Chat session when isWechat is true, timeline otherwise.
        req.scene = isWechat?SendMessageToWX.Req.WXSceneSession:SendMessageToWX.Req.WXSceneTimeline;
        api.sendReq(req);

    }


    /**
     * Tells the page through callJsFunc that payment for orderNo has begun, with params {orderNo,
     * payType}; dopay calls it right after showPayView, whatever payType was.
     */
    public void startCheckPay(String orderNo, String payType){
        JSONObject jsonObject = new JSONObject();
        try {
            JSONObject dataObject = new JSONObject();
            dataObject.put("orderNo", orderNo);
            dataObject.put("payType", payType);
            jsonObject.put("action","startCheckPay");
            jsonObject.put("params",dataObject);
            Log.e("gamebox","startCheckPay jsonObject: "+jsonObject.toString());
            callJsFunc(jsonObject);
        } catch (Exception e) {
            Log.e("gamebox","startCheckPay Exception: "+e.toString());
        }
    }

    /**
     * Every event reaches one page function, onNativeCallback, with the JSON Base64-encoded in
     * NO_WRAP form so quotes and newlines cannot break the single-quoted argument; e.g.
     * {"action":"x"} is sent as eyJhY3Rpb24iOiJ4In0=. The page must decode and parse it. Posting
     * to the view lets callers on any thread use it; the object must not be changed after the
     * call, since it is read when the post runs.
     */
    private void callJsFunc(final JSONObject jsonObject){
        try {
            Log.d("gamebox","GameSliderBarActivityV2 callJsFunc"+jsonObject.toString());
            mainWebView.post(new Runnable() {
                @Override
                public void run() {
                    String msg = Base64.encodeToString(jsonObject.toString().getBytes(), Base64.NO_WRAP);
                    mainWebView.loadUrl("javascript:onNativeCallback('" + msg + "')");
                }
            });
        } catch (Exception e) {
            Log.e("gamebox","GameSliderBarActivityV2  调用JS方法出现异常："+e.toString());
        }
    }

    /**
     * Routes by numeric payType: 1 to startALiPay with order info, 2 to startAliWebPay, 7 to the
     * WechatPayPlugin starter, 10 and 176 to startWechatApp, 167 to the four-argument
     * startWeChatPay, and every other listed code to startWeChatWebPay with the code passed on. A
     * code not listed opens nothing, while dopay still calls startCheckPay.
     */
    public void showPayView(Activity activity,String payString, int payType,String refer){
        if (payType == 1){//支付宝原生
            startALiPay(activity,payString);
        }else if(payType == 2){//支付宝H5
            startAliWebPay(activity, payString);
        }else if(payType == 7){
            startWeChatPay(activity,payString);
        }else if(payType == 10){
            startWechatApp(activity,payString);
        }else if(payType == 33){
            startWeChatWebPay(activity,payString,33,refer);
        }else if(payType == 34){
            startWeChatWebPay(activity,payString,34,refer);
        }else if(payType == 88){
            startWeChatWebPay(activity,payString,88,refer);
        }else if(payType == 130){
            startWeChatWebPay(activity,payString,130,refer);
        }else if(payType == 165){
            startWeChatWebPay(activity,payString,165,refer);
        }else if(payType == 166){
            startWeChatWebPay(activity,payString,166,refer);
        }else if(payType == 167){
            startWeChatPay(activity,payString,167,refer);
        }else if(payType == 176){
            startWechatApp(activity,payString);
        }else if(payType == 182){
            startWeChatWebPay(activity,payString,182,refer);
        }else if(payType == 183){
            startWeChatWebPay(activity,payString,183,refer);
        }else if(payType == 184){
            startWeChatWebPay(activity,payString,184,refer);
        }else if(payType == 193){
            startWeChatWebPay(activity,payString,193,refer);
        }else if(payType == 194){
            startWeChatWebPay(activity,payString,194,refer);
        }else if(payType == 199){
            startWeChatWebPay(activity,payString,199,refer);
        }else if(payType == 201){
            startWeChatWebPay(activity,payString,201,refer);
        }else if(payType == 202){
            startWeChatWebPay(activity,payString,202,refer);
        }else if(payType == 203){
            startWeChatWebPay(activity,payString,203,refer);
        }else if(payType == 208){
            startWeChatWebPay(activity,payString,208,refer);
        }else if(payType == 221){
            startWeChatWebPay(activity,payString,221,refer);
        }else if(payType == 245){
            startWeChatWebPay(activity,payString,payType,refer);
        }else if(payType == 246){
            startWeChatWebPay(activity,payString,payType,refer);
        }else if(payType == 253){
            startWeChatWebPay(activity,payString,payType,refer);
        }else if(payType == 254){
            startWeChatWebPay(activity,payString,payType,refer);
        }else if(payType == 260){
            startWeChatWebPay(activity,payString,payType,refer);
        }else if(payType == 261){
            startWeChatWebPay(activity,payString,payType,refer);
        }
    }

    /**
     * Opens the pay string in the WeChat client only, since setPackage leaves no other handler. An
     * http link to a customer-service kfid path is rewritten first into a WeChat business deep
     * link; any failure, such as WeChat missing, shows a toast.
     */
    public void startWechatApp(Activity activity, String payUrl){
        try {

            String finalUrl = payUrl;
            if(payUrl.startsWith("http") && payUrl.contains("work.weixin.qq.com/kfid/")){
                // The t parameter is the last path segment of the link; e.g. a link ending in
                // /kfid/abc123 gives t=abc123.
                finalUrl = "weixin://dl/business/?t="+payUrl.substring( payUrl.lastIndexOf("/")+1 )+"&business_id=YOUR_WECHAT_APP_ID&scene=123";
            }
            Intent intent = new Intent();
            intent.setAction("android.intent.action.VIEW");
            Uri uri = Uri.parse(finalUrl); //url为你要链接的地址
            intent.setData(uri);
            intent.setPackage("com.tencent.mm");
            activity.startActivity(intent);
        } catch (Exception e) {
            Toast.makeText(activity,"打开微信失败",Toast.LENGTH_SHORT).show();
            e.printStackTrace();
        }
    }

    /**
     * payV2 blocks until the user finishes paying, so it runs on a new thread, and the toast is
     * posted back to the UI thread. 9000 shows success, 6001 cancel, and 6002, 6004, 8000, 4000,
     * 5000 or any other value the same failure toast; the page is not told the result here.
     */
    public void startALiPay(final Activity context, final String payString){
        final String orderInfo = payString;   // 订单信息

        Runnable payRunnable = new Runnable() {

            @Override
            public void run() {
                PayTask alipay = new PayTask(context);
                Map<String, String> result = alipay.payV2(orderInfo, true);
                String resultStatus = "";
                // An absent resultStatus key leaves the empty string, which ends in the failure
                // toast.
                for (String key : result.keySet()) {
                    if (TextUtils.equals(key, "resultStatus")) {
                        resultStatus = result.get(key);
                        Log.e("resultStatus","resultStatus"+resultStatus);
                    } else if (TextUtils.equals(key, "result")) {
                    } else if (TextUtils.equals(key, "memo")) {
                    }

                }
                // 判断resultStatus 为9000则代表支付成功
                if (TextUtils.equals(resultStatus, "9000")) {
                    context.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(mainActivity,"支付成功", Toast.LENGTH_LONG).show();
                        }
                    });
                } else if(TextUtils.equals(resultStatus, "6001")) {
                    context.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(mainActivity,"支付取消", Toast.LENGTH_LONG).show();
                        }
                    });
                }else if(TextUtils.equals(resultStatus, "6002")) {
                    context.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(mainActivity,"支付失败", Toast.LENGTH_LONG).show();
                        }
                    });
                }else if(TextUtils.equals(resultStatus, "6004")) {
                    context.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(mainActivity,"支付失败", Toast.LENGTH_LONG).show();
                        }
                    });
                }else if(TextUtils.equals(resultStatus, "8000")) {
                    context.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(mainActivity,"支付失败", Toast.LENGTH_LONG).show();
                        }
                    });
                }else if(TextUtils.equals(resultStatus, "4000")) {
                    context.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(mainActivity,"支付失败", Toast.LENGTH_LONG).show();
                        }
                    });
                }else if(TextUtils.equals(resultStatus, "5000")) {
                    context.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(mainActivity,"支付失败", Toast.LENGTH_LONG).show();
                        }
                    });

                } else {
                    context.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(mainActivity,"支付失败", Toast.LENGTH_LONG).show();
                        }
                    });

                }

            }

        };
        Thread payThread = new Thread(payRunnable);
        payThread.start();
    }

    /**
     * Request code 10009 lets the activity's onActivityResult pick out the scan result.
     */
    public void callQRCamera(final Activity activity){
        Intent intent = new Intent(activity, CaptureActivity.class);
        activity.startActivityForResult(intent, 10009);
    }

    /**
     * Opens the H5 pay URL in AliWebPayActivity for a result with request code 21, always started
     * from mainActivity.
     */
    public void startAliWebPay(final Activity context, final String payString){//支付宝H5支付
        Intent intent = new Intent(mainActivity, AliWebPayActivity.class);
        intent.putExtra("url",payString);
        mainActivity.startActivityForResult(intent, 21);
    }

    public void startWeChatPay(Activity context, String url, int webPayType, String referer){
        if(url.startsWith("alipays://platformapi") && webPayType == 167){
            Intent intent = new Intent();
            intent.setAction("android.intent.action.VIEW");
            Uri uri = Uri.parse(url); //url为你要链接的地址
            intent.setData(uri);
            mainActivity.startActivity(intent);
        }else{
            startWeChatWebPay(mainActivity, url, webPayType, referer);
        }
    }

    /**
     * Opens WeChatWebPayActivity for a result (request code 22) with the URL, the pay type, the
     * order number dopay stored last, and a referer that falls back to Constant.DEFAULT_REFERER
     * when null.
     */
    public void startWeChatWebPay(final Activity context, final String url, int webPayType, String refer){//微信H5支付
        Intent intent = new Intent(mainActivity, WeChatWebPayActivity.class);
        intent.putExtra("url",url);
        intent.putExtra("payType",webPayType);
        intent.putExtra("orderNo",payOrderNo);
        if(refer!=null){
            intent.putExtra("referer", refer);
        }else {
            intent.putExtra("referer", Constant.DEFAULT_REFERER);
        }
        Log.e("gamebox","WeChatWebPayActivity-Oncreat: "+url+"  ref:  "+refer);
        mainActivity.startActivityForResult(intent, 22);
    }

    /**
     * Initialises WechatPayPlugin with the activity, names that activity to receive the result,
     * then pays with the decoded pay string.
     */
    public void startWeChatPay(Activity context, final String payString){
        WechatPayPlugin.getInstance().init(context);
        WechatPayPlugin.getInstance().setCallResultActivity(context)
                .pay(payString);
    }

    //telepohe photo
    private void launchPhotoPicker(boolean isOpenCamera, String maxSelect, String type,String rate,String fileType) {
        // maxSelect is parsed with Integer.parseInt below, so an empty or non-numeric value throws
        // before the picker opens. The picker's result returns with request code 188.
        Log.e("gamebox", "camera " + isOpenCamera + "  "+"maxNum"+maxSelect+"type = "+type+" rate "+rate);
        // Images are the default mode. fileType is searched as plain text; only three cases change
        // the mode: all of image, gif and video give ofAll, video alone ofVideo, image alone
        // ofImage. E.g. the text of ["image","video"] has no gif, so the mode stays images.
        int chooseMode = PictureMimeType.ofImage();
        PictureSelector pictureSelector = PictureSelector.create(mainActivity);
        boolean isImage = fileType.contains("image");
        boolean isGif = fileType.contains("gif");
        boolean isVideo = fileType.contains("video");
        if(isGif&&isImage&&isVideo){
            chooseMode =  PictureMimeType.ofAll();
        }
        if(isVideo&&!isGif&&!isImage){
            chooseMode =  PictureMimeType.ofVideo();
        }
        if(isImage&&!isGif&&!isVideo){
            chooseMode =  PictureMimeType.ofImage();
        }

        (isOpenCamera ? pictureSelector.openCamera(chooseMode) : pictureSelector.openGallery(chooseMode))
                .isCamera(true)
                .maxSelectNum(Integer.parseInt(maxSelect))
                .isGif(isGif)
                .previewImage(false)
                .compress(true)
                .compressMaxKB(10 * 1024 * 1024)
                .forResult(188);
        // Must follow the start of the picker activity, since overridePendingTransition applies to
        // the transition just begun; the two animations are looked up by name in the
        // custom-service resources.
        mainActivity.overridePendingTransition(
                QKResourceUtil.getAnimId(mainActivity, "qk_cs_in_from_bottom"),
                QKResourceUtil.getAnimId(mainActivity, "qk_cs_out_from_right"));
    }

    /**
     * Clears the WebView cache and form data and deletes the same two cache folders as clearCache,
     * all on the UI thread; errors, including a null external cache dir, are only logged.
     */
    private void clearAllWebViewCache() {
        if (mainWebView != null) {
            mainActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        mainWebView.clearCache(true);
                        mainWebView.clearFormData();
                        File webViewCacheDir = new File(mainActivity.getExternalCacheDir().getAbsolutePath()+"/webcache");
                        File appCacheDir = new File(mainActivity.getCacheDir().getAbsolutePath()+"/webviewCache");
                        if (appCacheDir.exists()) deleteFile(appCacheDir);
                        if (webViewCacheDir.exists()) deleteFile(webViewCacheDir);
                    } catch (Exception e) {
                        Log.e("QuickJsInterface", "clearAllWebViewCache error: " + e.getMessage());
                    }
                }
            });
        }
    }
    
    /**
     * 清理指定包名的下载成功回调记录
     * 允许新的下载成功回调
     */
    public void clearDownSuccessRecord(String packageName) {
        // Null names are ignored; removing a name that is not recorded does nothing.
        if (packageName != null) {
            calledDownSuccessPackages.remove(packageName);
            Log.d("gamebox", "Cleared down success record for package: " + packageName);
        }
    }
    
    /**
     * 清理所有下载成功回调记录
     */
    public void clearAllDownSuccessRecords() {
        // Lets every package fire onDownLoadSuccess again on its next completion.
        calledDownSuccessPackages.clear();
        Log.d("gamebox", "Cleared all down success records");
    }
    /**
     * Shown from the camera flow after a permanent denial. The positive button opens this app's
     * details page in system settings, where the permission can be switched on; cancel only closes
     * the dialog.
     */
    private void showPermissionSettingDialog() {
        new AlertDialog.Builder(mainActivity).setTitle("权限申请").setMessage("需要开启存储权限才可以下载安装该游戏，请前往设置页手动开启，否则无法下载安装。")
                .setPositiveButton("去设置", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // 通过Uri方式跳转,直达本应用详情
                        Intent settingsIntent = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                        settingsIntent.setData(Uri.parse("package:" + mainActivity.getPackageName()));
                        mainActivity.startActivity(settingsIntent);
                    }
                })
                .setNegativeButton("取消", null).show();

    }

    /**
     * 获取详细的设备信息JSON
     * @return 包含设备详细信息的JSON字符串
     */
    @JavascriptInterface
    public String getDeviceInfo() {
        // Exposed to the page and also used by the delayed push in initializeDeviceInfo. The
        // memory, CPU, operator and locale groups each have their own try, so a failure drops only
        // that group; a failure elsewhere gives a four-field fallback, and if even that fails, a
        // fixed error JSON.
        try {
            JSONObject deviceInfo = new JSONObject();
            
            // 设备基本信息
            deviceInfo.put("deviceModel", Build.MODEL);
            deviceInfo.put("deviceBrand", Build.BRAND);
            deviceInfo.put("deviceManufacturer", Build.MANUFACTURER);
            deviceInfo.put("deviceProduct", Build.PRODUCT);
            // Same device id that reloadWebView puts into the main URL.
            deviceInfo.put("deviceId", GBUtils.deviceUniqueId(mainActivity));
            deviceInfo.put("androidVersion", Build.VERSION.RELEASE);
            deviceInfo.put("apiLevel", Build.VERSION.SDK_INT);
            deviceInfo.put("buildNumber", Build.DISPLAY);
            deviceInfo.put("board", Build.BOARD);
            deviceInfo.put("hardware", Build.HARDWARE);
            
            // 应用信息
            deviceInfo.put("appVersionCode", getLocalVersion(mainActivity));
            deviceInfo.put("appVersionName", getLocalVersionName(mainActivity));
            deviceInfo.put("packageName", mainActivity.getPackageName());
            
            // 屏幕信息
            WindowManager wm = (WindowManager) mainActivity.getSystemService(Context.WINDOW_SERVICE);
            Display display = wm.getDefaultDisplay();
            DisplayMetrics metrics = new DisplayMetrics();
            // getMetrics on the default display reports the app's usable area, which can leave out
            // system bars, so it may be smaller than the physical panel.
            display.getMetrics(metrics);
            deviceInfo.put("screenWidth", metrics.widthPixels);
            deviceInfo.put("screenHeight", metrics.heightPixels);
            deviceInfo.put("dpi", metrics.densityDpi);
            
            // 网络信息
            int networkType = getNetWorkStatus(mainActivity);
            String networkName;
            // Names the codes from getNetWorkStatus; networkTypeCode below keeps the raw number
            // beside the name.
            switch (networkType) {
                case 2: networkName = "2G"; break;
                case 3: networkName = "3G"; break;
                case 4: networkName = "4G"; break;
                case 5: networkName = "WiFi"; break;
                case 6: networkName = "移动网络"; break;
                case 0: networkName = "无网络"; break;
                default: networkName = "未知"; break;
            }
            deviceInfo.put("networkType", networkName);
            deviceInfo.put("networkTypeCode", networkType);
            
            // 内存信息
            try {
                // totalMem and availMem are in bytes; lowMemory is the system's own low-memory
                // flag.
                ActivityManager activityManager = (ActivityManager) mainActivity.getSystemService(Context.ACTIVITY_SERVICE);
                ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
                activityManager.getMemoryInfo(memoryInfo);
                deviceInfo.put("totalMemory", memoryInfo.totalMem);
                deviceInfo.put("availableMemory", memoryInfo.availMem);
                deviceInfo.put("lowMemory", memoryInfo.lowMemory);
            } catch (Exception e) {
                Log.w("QuickJsInterface", "获取内存信息失败: " + e.getMessage());
            }
            
            // CPU信息
            try {
                deviceInfo.put("cpuAbi", Build.CPU_ABI);
                deviceInfo.put("cpuAbi2", Build.CPU_ABI2);
                // SUPPORTED_ABIS exists from LOLLIPOP; the list is joined with commas without
                // spaces.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    StringBuilder supportedAbis = new StringBuilder();
                    for (int i = 0; i < Build.SUPPORTED_ABIS.length; i++) {
                        if (i > 0) supportedAbis.append(",");
                        supportedAbis.append(Build.SUPPORTED_ABIS[i]);
                    }
                    deviceInfo.put("supportedAbis", supportedAbis.toString());
                }
            } catch (Exception e) {
                Log.w("QuickJsInterface", "获取CPU信息失败: " + e.getMessage());
            }
            
            // 运营商信息
            try {
                // Operator name and country ISO code may be empty when there is no SIM or network.
                TelephonyManager telephonyManager = (TelephonyManager) mainActivity.getSystemService(Context.TELEPHONY_SERVICE);
                if (telephonyManager != null) {
                    deviceInfo.put("networkOperator", telephonyManager.getNetworkOperatorName());
                    deviceInfo.put("countryIso", telephonyManager.getNetworkCountryIso());
                }
            } catch (Exception e) {
                Log.w("QuickJsInterface", "获取运营商信息失败: " + e.getMessage());
            }
            
            // 时区和语言信息
            try {
                deviceInfo.put("timeZone", TimeZone.getDefault().getID());
                Locale locale = Locale.getDefault();
                deviceInfo.put("language", locale.getLanguage());
                deviceInfo.put("country", locale.getCountry());
            } catch (Exception e) {
                Log.w("QuickJsInterface", "获取时区语言信息失败: " + e.getMessage());
            }
            
            // 其他有用信息
            deviceInfo.put("hasNotchScreen", GBUtils.getInstance().hasNotchScreen(mainActivity));
            deviceInfo.put("isTablet", isTablet());
            deviceInfo.put("timestamp", System.currentTimeMillis());
            
            // 添加OAID到deviceInfo
            if (!TextUtils.isEmpty(Constant.OAID) && !Constant.OAID.equals("0")) {
                // Reached only for a non-empty value other than "0"; the else branch still writes
                // an empty oaid, so the key is always present.
                deviceInfo.put("oaid", Constant.OAID);
                Log.i("QuickJsInterface", "OAID已添加到deviceInfo: " + Constant.OAID);
            } else {
                Log.w("QuickJsInterface", "OAID不可用，当前值: " + Constant.OAID);
                deviceInfo.put("oaid", "");
            }
            
            Log.d("QuickJsInterface", "设备信息获取成功: " + deviceInfo.toString());
            return deviceInfo.toString();
            
        } catch (Exception e) {
            Log.e("QuickJsInterface", "获取设备信息失败: " + e.getMessage());
            e.printStackTrace();
            
            // 返回基本信息作为备选方案
            try {
                JSONObject fallbackInfo = new JSONObject();
                fallbackInfo.put("deviceModel", Build.MODEL);
                fallbackInfo.put("androidVersion", Build.VERSION.RELEASE);
                fallbackInfo.put("appVersionName", getLocalVersionName(mainActivity));
                fallbackInfo.put("error", "部分信息获取失败");
                return fallbackInfo.toString();
            } catch (Exception fallbackEx) {
                return "{\"error\":\"设备信息获取失败\"}";
            }
        }
    }
    
    /**
     * 判断是否为平板设备
     */
    private boolean isTablet() {
        try {
            // The mask isolates the screen-size bits so the comparison ignores the other layout
            // bits; large and xlarge both count as a tablet, and any error answers false.
            return (mainActivity.getResources().getConfiguration().screenLayout
                    & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE;
        } catch (Exception e) {
            return false;
        }
    }
    
    /**
     * A Runnable so callWxPay can pass it to runOnUiThread: it loads the URL in otherWebView with
     * a fixed Referer header, then shows that view above its siblings.
     */
    class wxLoadUrl implements Runnable{
        private String wxurl;
        public wxLoadUrl(String url){
            this.wxurl = url;
        }
        @Override
        public void run() {

            HashMap<String, String> extraHeaders = new HashMap<String, String>();
            // Extra headers given to loadUrl go with this first request only; later navigations
            // inside otherWebView do not carry them.
            extraHeaders.put("Referer","http://h5.sdk.gamepay.example");
            otherWebView.loadUrl(wxurl,extraHeaders);
            otherWebView.setVisibility(View.VISIBLE);
            // bringToFront raises the view within its parent's order, so it covers the page
            // WebView if both share that parent.
            otherWebView.bringToFront();
        }
    }
}
