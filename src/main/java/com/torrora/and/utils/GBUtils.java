/*
 * Static helpers for a WebView-hosted game box. They detect screen notches and convert between dp
 * and px, measure and format cache sizes, and shrink images into Base64 JPEG strings. They also
 * push JSON results back to page script, derive and store a device identifier, read channel and
 * meta-data values, and wrap AES, MD5 and SharedPreferences. Most shared state sits in static
 * fields filled through the singleton's setters (the WebView in mainv, the Handler, the IWXAPI and
 * its app values), so setWebviewObject and setHandler must run before callJsFunc(JSONObject) or
 * handMessage depend on them. Both callJsFunc overloads deliver results as Base64 of a JSON
 * object, passed to the page function onNativeCallback.
 */
package com.torrora.and.utils;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;
import android.view.DisplayCutout;
import android.view.View;
import android.view.WindowInsets;
import android.widget.ImageView;

import androidx.core.content.ContextCompat;

import com.luck.picture.lib.entity.LocalMedia;
import com.torrora.and.Constant;
import com.torrora.signblock.WalleChannelReader;
import com.quickgamesdk.aidl.GetToken;
import com.quicksdk.download.entitis.FileInfo;
import com.quicksdk.download.service.DownloadService;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.smtt.sdk.WebView;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.UiError;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.math.BigDecimal;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GBUtils {

    private static final String NAME = "gamebox";
    /**
     * These values are set through instance setters but stored in static fields, so every GBUtils
     * object reads and writes the same single copy.
     */
    private static String WXappID;
    private static String WXappKEY;
    private static WebView mainv;
    private static IWXAPI mWXAPI;
    private static Handler mHandler;
    private static IUiListener iUiListener;
    public static final int VIVO_NOTCH = 0x00000020;
    /**
     * Shared by startErroTimeCount and stopErroTimeCount. It is replaced on each start because a
     * cancelled java.util.Timer can never schedule again.
     */
    static Timer timer = new Timer();
    public List<FileInfo> downloadingFiles = new ArrayList<>();
    public static GetToken getToken;
    /**
     * Starts as an empty string, so getAuthToken returns "" until some caller runs setAuthToken.
     */
    private static String authToken = "";
    public static String getAuthToken() {
        return authToken;
    }

    /**
     * An instance method that writes the static field, so the token set through any instance is
     * the one every caller sees.
     */
    public void setAuthToken(String authToken) {
        this.authToken = authToken;
    }

    public static GBUtils instance;

    /**
     * Creates the shared instance lazily on the first call and returns that same object on every
     * later call.
     */
    public static GBUtils getInstance() {
        if (null == instance) {
            instance = new GBUtils();
        }
        return instance;
    }

    /**
     * Expects str in a form such as "R.layout.main": it splits on dots and uses the second part as
     * the resource type and the third as the name, here type "layout" and name "main". str must
     * have at least three dot-separated parts. The result is 0 when getIdentifier finds no match
     * in this package.
     */
    public static int getResId(Context context, String str) {
        int resId = 0;
        if (context == null) {
            Log.e("quickgame", "context is null!!!!");
        }
        String[] res = str.split("\\.");
        String type = res[1];
        String name = res[2];
        resId = context.getResources().getIdentifier(name, type, context.getPackageName());
        return resId;
    }

    public void setWebviewObject(WebView obj) {
        mainv = obj;
    }

    // 设置 mHandler
    public void setHandler(Handler handler){
        mHandler = handler;
    }

    /**
     * 判断是否有刘海屏
     */
    public static boolean hasNotchScreen(Activity activity) {
        Log.d(NAME, "Build.MANUFACTURER： " + Build.MANUFACTURER);
        // Checks three sources in order and stops at the first that succeeds: the reflected system
        // property (read only on devices where isXiaomi is true) equal to 1, the vendor system
        // feature from hasNotchAtOPPO, and finally a non-null DisplayCutout.
        return getInt("ro.miui.notch", activity) == 1 || hasNotchAtOPPO(activity) || getDisplayCutout(activity) != null;

    }

    /**
     * Android P 判断是否为刘海屏
     */
    public static DisplayCutout getDisplayCutout(Activity activity) {
        View decorView = activity.getWindow().getDecorView();
        DisplayCutout displayCutout = null;
        // The cutout is only available from API P, and getRootWindowInsets returns null while the
        // decor view is not attached. In that case the method returns null, so call it after the
        // window is shown.
        if (decorView != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            WindowInsets rootWindowInsets = decorView.getRootWindowInsets();
            if (rootWindowInsets != null) {
                displayCutout = rootWindowInsets.getDisplayCutout();
            }
        }
        return displayCutout;
    }

    public static int getInt(String key, Activity activity) {
        int result = 0;
        // On every other manufacturer the method returns 0 without any lookup. SystemProperties is
        // a hidden class, so it is reached by reflection, and the default of 0 passed below makes
        // an absent key read as 0.
        if (isXiaomi()) {
            try {
                @SuppressWarnings("rawtypes") Class SystemProperties =
                        activity.getClassLoader().loadClass("android.os.SystemProperties");
                //参数类型
                @SuppressWarnings("rawtypes") Class[] paramTypes = new Class[2];
                paramTypes[0] = String.class;
                paramTypes[1] = int.class;
                Method getInt = SystemProperties.getMethod("getInt", paramTypes);
                //参数
                Object[] params = new Object[2];
                params[0] = new String(key);
                params[1] = new Integer(0);
                // getInt is static, so the receiver passed to invoke is ignored. Any reflection
                // failure is printed, and result stays 0.
                result = (Integer) getInt.invoke(SystemProperties, params);
            } catch (ClassNotFoundException e) {
                e.printStackTrace();
            } catch (NoSuchMethodException e) {
                e.printStackTrace();
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            } catch (InvocationTargetException e) {
                e.printStackTrace();
            }
        }
        return result;
    }

    /**
     * 判断 oppo 是否是刘海屏
     */
    public static boolean hasNotchAtOPPO(Context context) {
        return context.getPackageManager().hasSystemFeature("com.oppo.feature.screen.heteromorphism");
    }

    //判断是否是 Xiaomi
    public static boolean isXiaomi() {
        return "Xiaomi".equals(Build.MANUFACTURER);
    }

    //获取刘海屏的高度 (Android P 以上)
    public static int getNotchHeigth(Activity activity) {
        // The safe top inset is converted from px to dp. Below API P, or when any step throws, the
        // method returns the VIVO_NOTCH constant instead. One such case is a null cutout on a
        // screen without a notch, which throws here and is swallowed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            try {
                View decorView = activity.getWindow().getDecorView();
                if (decorView != null) {
                    WindowInsets rootWindowInsets = decorView.getRootWindowInsets();
                    if (rootWindowInsets != null) {
                        DisplayCutout displayCutout = rootWindowInsets.getDisplayCutout();
                        return px2dp(activity, displayCutout.getSafeInsetTop());
                    }

                }
            } catch (Exception e) {

            }
        }
        return VIVO_NOTCH;
    }

    //dp 转换为 px
    public static int dp2px(Context context, float dpValue) {
        float scale;
        try {
            scale = context.getResources().getDisplayMetrics().density;
        } catch (Exception e) {
            return (int) dpValue;
        }
        // Adding 0.5 before the int cast rounds positive results to the nearest integer. For
        // example, 10 dp at density 2.75 gives 27.5 + 0.5 = 28 px. When the density cannot be
        // read, the input is returned truncated.
        return (int) (dpValue * scale + 0.5f);
    }

    //px 转换为 dp
    public static int px2dp(Context context, float pxValue) {
        float scale;
        try {
            scale = context.getResources().getDisplayMetrics().density;
        } catch (Exception e) {
            return (int) pxValue;
        }
        // Same rounding in the other direction: 84 px at density 2.75 gives 30.55 + 0.5, which
        // truncates to 31 dp.
        return (int) (pxValue / scale + 0.5f);
    }

    //判断是否有网络
    public static boolean isNetAvailable(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivityManager == null) {
            return false;
        } else {
            NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
            // Counts the device as online only when the active network reports isConnected and its
            // state is exactly CONNECTED. A missing service or no active network returns false.
            if (activeNetworkInfo != null && activeNetworkInfo.isConnected()) {
                if (activeNetworkInfo.getState() == NetworkInfo.State.CONNECTED) {
                    return true;
                }
            }
        }
        return false;
    }

    public static long getWebCacheLegth(Activity activity) {
        // Adds up the byte sizes of plain files directly inside the webviewCache folder under the
        // app's data directory. Subdirectories add nothing. The two WebView database files are
        // then added, and File.length returns 0 for any file that does not exist.
        File file = new File(Environment.getDataDirectory() + "/data/" + activity.getPackageName() +
                "/cache//webviewCache/");
        File[] files = file.listFiles();
        long len = 0;
        if (files != null) {
            for (int i = 0; i < files.length; i++) {
                if (files[i].isFile()) {
                    len += files[i].length();
                }
                if (files[i].isDirectory()) {
                }
            }
        }
        file = new File(Environment.getDataDirectory() + "/data/" + activity.getPackageName() + "/databases" +
                "/webview.db");
        len += file.length();

        file = new File(Environment.getDataDirectory() + "/data/" + activity.getPackageName() + "/databases" +
                "/webviewCache.db");
        len += file.length();
        return len;

    }

    public static String getTotalCacheSize(Context context) throws Exception {
        // Adds the internal cache folder to the external cache folder, counting the external one
        // only when external storage is mounted.
        long cacheSize = getFolderSize(context.getCacheDir());
        // 如果存在SD卡
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            cacheSize += getFolderSize(context.getExternalCacheDir());
        }
        return getFormatSize(cacheSize);
    }

    /**
     * Walks directories recursively. If listFiles returns null (the path is not a directory or
     * cannot be read), the resulting exception is caught and that level counts as 0. Despite the
     * throws clause, errors are swallowed here.
     */
    public static long getFolderSize(java.io.File file) throws Exception {
        long size = 0;
        try {
            java.io.File[] fileList = file.listFiles();
            for (int i = 0; i < fileList.length; i++) {
                // 如果下面还有文件
                if (fileList[i].isDirectory()) {
                    size = size + getFolderSize(fileList[i]);
                } else {
                    size = size + fileList[i].length();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return size;
    }

    /**
     * Below 1024 bytes it returns the raw double with "Byte" appended, so 512 gives "512.0Byte".
     * Otherwise it returns kilobytes rounded half-up to two decimals with no unit, so 1536 gives
     * "1.50". Going through Double.toString stops binary fraction digits from leaking into the
     * rounding.
     */
    public static String getFormatSize(double size) {
        double kiloByte = size / 1024;
        if (kiloByte < 1) {
            return size + "Byte";
        }
        BigDecimal b = new BigDecimal(Double.toString(kiloByte));
        return b.setScale(2, BigDecimal.ROUND_HALF_UP).toPlainString();
    }

    /**
     * 将图片base64编码
     */
    public static String imgToBase64(String imgPath, int quality) {
        // Decodes a downsampled bitmap and compresses it to JPEG at the given quality (0 to 100).
        // It returns unwrapped Base64 with no line breaks.
        Bitmap bitmap = getSmallBitmap(imgPath);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, quality, out);
        return Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP);
    }

    private static Bitmap getSmallBitmap(String filePath) {
        final BitmapFactory.Options options = new BitmapFactory.Options();
        // The first pass decodes only the size into options, so no pixel memory is allocated. The
        // second pass then decodes the pixels with the computed sample size.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(filePath, options);
        // 调用上面定义的方法计算inSampleSize值
        options.inSampleSize = calculateInSampleSize(options, 480, 800);
        // 使用获取到的inSampleSize值再次解析图片
        options.inJustDecodeBounds = false;
        return BitmapFactory.decodeFile(filePath, options);
    }

    private static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
        // 源图片的高度和宽度
        final int height = options.outHeight;
        final int width = options.outWidth;
        int inSampleSize = 1;
        // Example: a 4000-wide, 3000-high image against 480×800 gives halves 2000 and 1500. With a
        // factor of 1 both exceed their targets, so the factor becomes 2. Then 750 is not above
        // 800, so the method returns 2 and the decoded image is 2000×1500.
        if (height > reqHeight || width > reqWidth) {
            final int halfHeight = height / 2;
            final int halfWidth = width / 2;
            // 按 2 的倍数增大 inSampleSize，直到一半宽或一半高不再大于目标值
            while (halfHeight / inSampleSize > reqHeight && halfWidth / inSampleSize > reqWidth) {
                inSampleSize *= 2;
            }
        }
        return inSampleSize;
    }

    //上传图片
    public static void uploadImagePath(Activity activity, List<LocalMedia> medias, String msg_id,
                                       String img_type, WebView webView) {

        // medias must be non-null, because the loop reads it without a check. The compressed path
        // is used when one exists. msg_id is parsed as an integer and used as the JPEG quality; a
        // non-numeric value throws NumberFormatException, which this catch does not cover. The
        // page receives {"action":"selectImage","params":{"type":img_type,"path":[base64...]}},
        // with images in list order.
        try {
            String[] imgBase64 = null;
            if (medias != null) {
                imgBase64 = new String[medias.size()];
            }
            int i = 0;
            for (LocalMedia localMedia : medias) {
                String url;
                if (localMedia.isCompressed()) {
                    url = localMedia.getCompressPath();
                } else {
                    url = localMedia.getPath();
                }
                Log.e(NAME, "path: " + url);
                imgBase64[i] = getInstance().imgToBase64(url, Integer.valueOf(msg_id));
                i++;
            }
            JSONArray jsonArray = new JSONArray(imgBase64);
            JSONObject obj = new JSONObject();
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("type", img_type);
            jsonObject.put("path", jsonArray);
            obj.put("action", "selectImage");
            obj.put("params", jsonObject);
            Log.e(NAME, "uploadImagePath jsonObject: " + obj.toString());
            callJsFunc(activity, obj, webView);

        } catch (JSONException e) {
            Log.e(NAME, "uploadImagePath Exception: " + e.toString());
        }

    }

    /**
     * 调用JS方法
     */
    public static void callJsFunc(final Activity act, final JSONObject jsonObject,
                                  final WebView webView) {
        try {
            Log.d(NAME, "Gamebox callJsFunc1" + jsonObject.toString());
            // post moves the work onto the WebView's UI thread, where loadUrl must run. NO_WRAP
            // Base64 contains only letters, digits, '+', '/' and '=', so it fits inside the
            // single-quoted javascript: argument without escaping. The page must decode it back to
            // JSON.
            webView.post(new Runnable() {
                @Override
                public void run() {
                    String content = jsonObject.toString();
                    String str = Base64.encodeToString(content.getBytes(), Base64.NO_WRAP);
                    try {
                        webView.loadUrl("javascript:onNativeCallback('" + str + "')");

                        Log.d(NAME,"Gamebox callJsFunc1javascript:onNativeCallback('" + str + "')");
                    } catch (Exception e) {
                        e.printStackTrace();
                        Log.e(NAME, "Gamebox callJsFunc ex");
                    }
                }
            });
        } catch (Exception e) {
            Log.e(NAME, "Gamebox  调用JS方法出现异常：" + e.toString());
        }
    }


    /**
     * 重载 调用JS方法
     */
    public static void callJsFunc(final JSONObject jsonObject) {
        try {
            // mainv is set only through setWebviewObject. Until then the message is logged and
            // dropped, not queued.
            if (mainv != null) {
                Log.d(NAME, "Gamebox callJsFunc2" + jsonObject.toString());

                mainv.post(new Runnable() {
                    @Override
                    public void run() {
                        String content = jsonObject.toString();
                        String str = Base64.encodeToString(content.getBytes(), Base64.NO_WRAP);
                        // Uses the same Base64 encoding as the overload above, so page code
                        // handles both paths alike.
                        mainv.loadUrl("javascript:onNativeCallback('" + str + "')");
                    }
                });

            } else {
                Log.d(NAME, "Gamebox callJsFunc mainv is null" + jsonObject.toString());
            }

        } catch (Exception e) {
            Log.e(NAME, "Gamebox  调用JS方法出现异常：" + e.toString());
        }
    }

    /**
     * Calls handleMessage directly on the caller's thread, skipping the handler's queue.
     * setHandler must have run first, because mHandler is otherwise null.
     */
    public static void handMessage(Message msg) {
        mHandler.handleMessage(msg);
    }

    /**
     * Hashes the UTF-8 bytes and returns 32 lowercase hex characters. The one-digit check pads
     * bytes such as 0x0a to "0a", so the length stays fixed.
     */
    public static String getMD5Str(String str) {
        MessageDigest messageDigest = null;
        try {
            messageDigest = MessageDigest.getInstance("MD5");
            messageDigest.reset();
            messageDigest.update(str.getBytes("UTF-8"));
        } catch (Exception e) {
            e.printStackTrace();
        }
        byte[] byteArray = messageDigest.digest();
        StringBuffer md5StrBuff = new StringBuffer();
        for (int i = 0; i < byteArray.length; i++) {
            if (Integer.toHexString(0xFF & byteArray[i]).length() == 1)
                md5StrBuff.append("0").append(Integer.toHexString(0xFF & byteArray[i]));
            else
                md5StrBuff.append(Integer.toHexString(0xFF & byteArray[i]));
        }
        return md5StrBuff.toString();
    }

    /**
     * Each call cancels any pending countdown first, so only the latest one can fire. After 6000
     * ms the task, which runs on the timer's own thread, switches to the UI thread before showing
     * noNetLay.
     */
    public static void startErroTimeCount(Activity activity, ImageView imageView, View noNetLay) {
        if (timer != null) {
            timer.cancel();
        }
        timer = new Timer();
        TimerTask timerTask = new TimerTask() {
            @Override
            public void run() {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        noNetLay.setVisibility(View.VISIBLE);
                    }
                });
            }
        };
        timer.schedule(timerTask, 6000);
    }

    /**
     * Cancels the pending countdown. The next startErroTimeCount builds a fresh Timer.
     */
    public static void stopErroTimeCount() {
        timer.cancel();
    }

    /**
     * Lists entry names under path in the APK assets, where an empty path means the assets root.
     * It returns null if listing throws an IOException.
     */
    public static String[] getFileNamesArray(Context context, String path) {

        String[] list = null;

        AssetManager assetManager = context.getResources().getAssets();
        try {
            list = assetManager.list(path);
        } catch (IOException e) {
            e.printStackTrace();
        }
        return list;

    }

    /**
     * The result depends on READ_PHONE_STATE. With it, the ID is an uppercase 32-character MD5 of
     * build fields and telephony and system identifiers. Without it, the ID is Constant.OAID when
     * that is usable, or otherwise an MD5 of a fresh random UUID, which differs on every call.
     * Both branches write the value to the FileUtils flag file and to SharedPreferences under
     * "device_id".
     */
    public static String deviceUniqueId(Context context) {
        String deviceUniqueId = null;
        if (checkPhonePermission(context)) {

            MessageDigest digest = null;
            try {
                digest = MessageDigest.getInstance("MD5");
            } catch (NoSuchAlgorithmException e1) {
                e1.printStackTrace();
                return deviceUniqueId;
            }

            StringBuilder m_szDevIDShort = new StringBuilder();
            m_szDevIDShort.append(Build.BOARD);
            m_szDevIDShort.append(Build.BRAND);
            m_szDevIDShort.append(Build.CPU_ABI);
            m_szDevIDShort.append(Build.DEVICE);
            m_szDevIDShort.append(Build.DISPLAY);
            m_szDevIDShort.append(Build.HOST);
            m_szDevIDShort.append(Build.ID);
            m_szDevIDShort.append(Build.MANUFACTURER);
            // Only the length of the model name is appended, not the model string itself.
            m_szDevIDShort.append(Build.MODEL.length());
            m_szDevIDShort.append(Build.PRODUCT);

            TelephonyManager telephonyManager =
                    (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            String deviceId = telephonyManager.getDeviceId();
            String simSerialNumber = telephonyManager.getSimSerialNumber();
            String imsi = telephonyManager.getSubscriberId();
            String androidId = Settings.Secure.getString(context.getContentResolver(),
                    Settings.Secure.ANDROID_ID);
            String serno = null;

            try {
                @SuppressWarnings("rawtypes") Class c = Class.forName("android.os.SystemProperties");
                @SuppressWarnings("unchecked") Method get =
                        c.getMethod("get", new Class[]{String.class, String.class});
                serno = (String) get.invoke(c, new Object[]{"ro.serialno", "unknown"});
            } catch (Exception e) {
            }
            // Each empty or missing identifier is replaced by the literal "null". The
            // concatenation stays deterministic, so the same device inputs always hash to the same
            // ID.
            String preAll =
                    m_szDevIDShort.toString() + (TextUtils.isEmpty(deviceId) ? "null" : deviceId)
                            + (TextUtils.isEmpty(simSerialNumber) ? "null" : simSerialNumber) +
                            (TextUtils.isEmpty(imsi) ? "null" : imsi)
                            + (TextUtils.isEmpty(androidId) ? "null" : androidId) +
                            (TextUtils.isEmpty(serno) ? "null" : serno);


            digest.update(preAll.getBytes(), 0, preAll.length());
            byte[] digestBytes = digest.digest();
            String digestr = new String();
            for (int i = 0; i < digestBytes.length; i++) {
                int v = digestBytes[i] & 0xFF;
                // Pads values up to 0xF with a leading zero so that each byte adds exactly two hex
                // digits.
                if (v <= 0xF) {
                    digestr += "0";
                }
                digestr += Integer.toHexString(v);
            }
            deviceUniqueId = digestr.toUpperCase();

            FileUtils.getInstance(context).saveFlag2Internal(Constant.getDeviceIdPath(context), "device_id",
                    "device_id", deviceUniqueId);
            saveString(context, "device_id", deviceUniqueId);

        } else {
            // An OAID that is null, empty or "0" is treated as unavailable.
            if (Constant.OAID != null && !Constant.OAID.equals("") && !Constant.OAID.equals("0")) {
                deviceUniqueId = Constant.OAID;
            } else {
                deviceUniqueId = getMD5Str(UUID.randomUUID().toString().replace("-", ""));
            }
            FileUtils.getInstance(context).saveFlag2Internal(Constant.getDeviceIdPath(context), "device_id", "device_id", deviceUniqueId);
            saveString(context, "device_id", deviceUniqueId);
        }
        return deviceUniqueId;
    }

    // 应用是否安装
    public static boolean checkAppInstalled(Context context, String pkgName) {
        boolean appInstalled = false;
        if (pkgName == null || pkgName.isEmpty()) {
            return false;
        }
        final PackageManager packageManager = context.getPackageManager();
        try {
            // getPackageInfo throws when the package is absent. In that case the launch intent is
            // tried as a second check before answering false.
            packageManager.getPackageInfo(pkgName, 0);

            appInstalled = true;
        } catch (Exception e) {

            try {
                Intent launchIntent = packageManager.getLaunchIntentForPackage(pkgName);
                if (launchIntent != null) {
                    appInstalled = true;
                }
            } catch (Exception e1) {

                appInstalled = false;
            }

        }
        return appInstalled;
    }

    //获取封包版本号
    public static int getBoxVersionNo(Context context) {
        // Returns this app's versionCode, falling back to 1 if the package info cannot be read.
        PackageManager pm = context.getPackageManager();
        PackageInfo info;
        try {
            info = pm.getPackageInfo(context.getPackageName(), 0);
            if (info != null) {
                return info.versionCode;
            } else {
                return 1;
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return 1;

    }

    // 获取渠道号
    public static String initChannelID(Context context) {
        // Precedence runs from lowest to highest. "nochannel" is the default. The asset file's raw
        // text, including any trailing newline, replaces it. A non-empty value from
        // WalleChannelReader.getChannel then overrides both.
        String channelId = "nochannel";
        try (InputStream is = context.getAssets().open("quickgame_sdk/channel_id" + ".txt")) {
            channelId = GBUtils.readFromStream(is);
        } catch (IOException e) {
            Log.d(NAME, "channel_id.txt is not exist");
        }
        String walleChannel = WalleChannelReader.getChannel(context);
        if (walleChannel != null && !walleChannel.isEmpty()) {
            channelId = walleChannel;
            Log.d(NAME, "walleChannel  is: " + channelId);
        } else {
            Log.d(NAME, "walleChannel  is: null ");
        }
        return channelId;
    }

    /**
     * Reads in 100-byte chunks and decodes each chunk as UTF-8. If an IOException occurs, it
     * returns whatever text was gathered so far. It does not close the stream, which initChannelID
     * closes through try-with-resources.
     */
    public static String readFromStream(InputStream inputStream) {
        StringBuffer sb = new StringBuffer();
        byte[] buffer = new byte[100];
        int len;
        try {
            while ((len = inputStream.read(buffer)) != -1) {
                sb.append(new String(buffer, 0, len, "utf-8"));
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        Log.d(NAME, " readFromStream: " + sb.toString());
        return sb.toString();
    }

    //停止所有下载中任务
    public static void stopAllDownloadFiles(Context context) {

        // Only sends the action string to DownloadService. Stopping the downloads is left to that
        // service's handling of "ACTION_STOP_ALL".
        Intent intent = new Intent(context, DownloadService.class);
        intent.setAction("ACTION_STOP_ALL");
        context.startService(intent);
    }

    //重新开始所有下载中任务
    public static void restartAllDownloadFiles(Context context) {

        // Same pattern as stopAllDownloadFiles, with "ACTION_RESTART_ALL" interpreted by the
        // service.
        Intent intent = new Intent(context, DownloadService.class);
        intent.setAction("ACTION_RESTART_ALL");
        context.startService(intent);
    }

    //通过 meta-data 获取
    public static String getMetaData(Context context, String key) {
        // Returns the string meta-data value with its first character dropped, so "x5" gives "5",
        // while a one-character value is kept whole. An absent key, a non-string value (getString
        // then yields null), an empty result or a lookup failure all give "0".
        String values = "0";
        try {
            ApplicationInfo appInfo = context.getPackageManager().
                    getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);

           Bundle bundle = appInfo.metaData;
            if (bundle == null) {
                return values;
            }
            values = bundle.getString(key);
            if (values != null && values.length() > 1) {
                values = values.substring(1, values.length());
            }
            if (TextUtils.isEmpty(values)) {
                values = "0";
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            values = "0";
        }
        return values;
    }

    /**
     * True only when READ_PHONE_STATE is granted. This decides which branch deviceUniqueId takes.
     */
    public static boolean checkPhonePermission(Context context) {
        return (
                PackageManager.PERMISSION_GRANTED == ContextCompat.checkSelfPermission(context,
                        Manifest.permission.READ_PHONE_STATE));
    }

    /**
     * Returns true for any context without checking anything.
     */
    public static boolean checkWritePermission(Context context) {
        return true;
    }

    /**
     * The key's bytes form the AES key directly, so they must be 16, 24 or 32 bytes long, or init
     * throws and the exception is rethrown. ECB mode with PKCS5 padding uses no IV. Base64.DEFAULT
     * output contains line breaks.
     */
    public static String encryptAES(String cleartext, String key) throws Exception {
        byte[] rawKey = key.getBytes();
        byte[] result = null;
        try {
            SecretKeySpec skeySpec = new SecretKeySpec(rawKey, "AES");
            Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
            cipher.init(Cipher.ENCRYPT_MODE, skeySpec);
            result = cipher.doFinal(cleartext.getBytes());
        } catch (Exception e) {
            System.out.println(e.toString());
            throw e;
        }
        return Base64.encodeToString(result, Base64.DEFAULT);
    }

    /**
     * The exact reverse of encryptAES with the same key. Base64.DEFAULT decoding accepts the line
     * breaks that encryptAES emits.
     */
    public static String decryptAES(String encrypted, String key) throws Exception {
        byte[] raw = key.getBytes();
        byte[] result = null;
        try {
            SecretKeySpec skeySpec = new SecretKeySpec(raw, "AES");
            Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
            cipher.init(Cipher.DECRYPT_MODE, skeySpec);
            result = cipher.doFinal(Base64.decode(encrypted, Base64.DEFAULT));
        } catch (Exception e) {
            System.out.println(e.toString());
            throw e;
        }
        return new String(result);
    }

    // 存  String SP
    public static void saveString(Context context, String key, String value) {
        // Every key shares the private preferences file named by NAME. apply saves in memory at
        // once and writes to disk in the background.
        SharedPreferences sp = context.getSharedPreferences(NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.putString(key, value);
        editor.apply();
    }

    // 取  String SP
    public static String getString(Context context, String key) {
        String result = "";
        SharedPreferences sp = context.getSharedPreferences(NAME, Context.MODE_PRIVATE);
        try {
            // Returns "" for a missing key. The catch also swallows a ClassCastException when the
            // key holds a non-string value, again leaving "".
            result = sp.getString(key, "");
        } catch (Exception e) {
        }
        return result;
    }
    /** 获取 IWXAPI */
    public IWXAPI getmWXAPI() {
        return mWXAPI;
    }

    /**IWXAPI*/
    public void setmWXAPI(IWXAPI mWXAPI) {
        // Like the other setters here, it writes a static field, so the value is global rather
        // than per instance.
        this.mWXAPI = mWXAPI;
    }
    /** 获取 微信 appID */
    public String getWXappID() {
        return WXappID;
    }

    /**微信 appID*/
    public void setWXappID(String WXappID) {
        this.WXappID = WXappID;
    }

    /** 获取 微信 appKEY*/
    public String getWXappKEY() {
        return WXappKEY;
    }

    /**微信 appKEY*/
    public void setWXappKEY(String WXappKEY) {
        this.WXappKEY = WXappKEY;
    }


    /**
     * Each call replaces the static listener. onComplete expects a JSONObject holding openid and
     * access_token and forwards them to the page as "snsLoginBack" with openType 5 through
     * callJsFunc(JSONObject), so mainv must already be set. A missing key only prints the
     * JSONException, and nothing reaches the page.
     */
    public IUiListener initIUListener() {
        iUiListener = new IUiListener() {
            @Override
            public void onComplete(Object o) {
                Log.d(NAME + ".qq", "onComplete：");
                org.json.JSONObject json = (org.json.JSONObject) o;
                try {
                    String openId = json.getString("openid");
                    String accessToken = json.getString("access_token");

                    JSONObject object = new JSONObject();
                    object.put("action", "snsLoginBack");
                    JSONObject paramsJson = new JSONObject();
                    paramsJson.put("accessToken", accessToken);
                    paramsJson.put("userOpenId", openId);
                    paramsJson.put("openType", 5);
                    object.put("params", paramsJson);
                    callJsFunc(object);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onError(UiError uiError) {
                // Errors and cancellation are only logged and are never reported to the page.
                Log.d(NAME + ".qq", "onError：" + uiError.errorMessage + "  code:" + uiError.errorCode);
            }

            @Override
            public void onCancel() {
                Log.d(NAME + ".qq", "onCancel：");
            }
        };
        return iUiListener;
    }
    /**
     * Reads the Location header without following the redirect. getHeaderField triggers the
     * request implicitly. The result is null when the response has no redirect or an IOException
     * occurs. This is blocking network I/O, so it must not run on Android's main thread. Only a
     * 5000 ms connect timeout is set; no read timeout is applied.
     */
    public static String getRedirectUrl(String urlStr) {
        String redirectUrl = null;
        try {
            URL url = new URL(urlStr);
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            //不重定向
            conn.setInstanceFollowRedirects(false);
            conn.setConnectTimeout(5000);
            //接收重定向地址
            redirectUrl = conn.getHeaderField("Location");
            Log.e(NAME,"redirectUrl:: "+redirectUrl);
            conn.disconnect();
        } catch (IOException e) {
            Log.e(NAME,"redirectUrl IOException: "+redirectUrl);
            e.printStackTrace();
        }
        return redirectUrl;
    }

    /**
     * Returns the given URL unchanged.
     */
    public static String getReferer(String orignUrl) {
           return orignUrl;
    }


}
