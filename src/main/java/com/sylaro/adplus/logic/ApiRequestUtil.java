/*
 * Assembles the common request payload. getApiParameter collects app, device, identifier and
 * network fields, merges the caller's fields over them, turns the map into JSON, AES-encrypts it
 * with the key from AppConfig, and signs the same map with an MD5 of its sorted key=value string
 * plus that key. The result is a Parameter holding only data and sign. getADID reads a text asset,
 * getIMEI tries TelephonyManager.getImei(int) through reflection, and readFromStream reads a
 * stream into a UTF-8 string.
 */
package com.sylaro.adplus.logic;

import android.content.Context;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;

import com.sylaro.lib.jkhttp.Parameter;
import com.sylaro.lib.utility.CryptUtils;
import com.sylaro.lib.utility.DeviceInfo;
import com.sylaro.lib.utility.LogHelper;
import com.sylaro.lib.utility.Utils;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import org.json.JSONObject;

public class ApiRequestUtil {
    private static final String TAG = "ADP";

    /**
     * 将参数数组转为字符串并拼接
     */
    public static String createLinkString(HashMap<String, Object> params) {
        // Keys are sorted so the signed string does not depend on HashMap order: {b=2, a=1} yields
        // "a=1&b=2".
        List<String> keys = new ArrayList<String>(params.keySet());
        Collections.sort(keys);
        String result = "";
        for (int i = 0; i < keys.size(); i++) {
            String key = keys.get(i);
            String valueStr = "";
            // A null value is logged and written as "key=", so the key still takes part in the
            // signed string.
            if (params.get(key) == null) {
                LogHelper.e(TAG, "缺少参数: " + key);
            } else {
                valueStr = params.get(key).toString();
            }
            // No "&" follows the last pair; an empty map yields "".
            if (i == keys.size() - 1) {
                result = result + key + "=" + valueStr;
            } else {
                result = result + key + "=" + valueStr + "&";
            }
        }
        return result;
    }

    /**
     * 构建API必需参数
     */
    public static Parameter getApiParameter(HashMap<String, Object> postParams) {
        HashMap<String, Object> reqParams = new HashMap<>();
        // All device fields come from the context stored in AppConfig by an init call.
        DeviceInfo deviceInfo = DeviceInfo.getInstance(AppConfig.getInstance().getContext());

        reqParams.put("productCode", AppConfig.getInstance().getAppID());
        reqParams.put("platform", Constant.PLATFORM);
        reqParams.put("sdkVersion", Constant.ADP_SDK_VERSION_CODE);
        // One try covers every device field, so an exception stops the rest of this block while
        // the request is still built from what was already put.
        try {
            reqParams.put("deviceId", deviceInfo.getDeviceID());
            reqParams.put("device_os", deviceInfo.getOsName());
            reqParams.put("device_os_v", deviceInfo.getOsVersion());
            reqParams.put("deviceName", deviceInfo.getDeviceName());
            reqParams.put("os_language", deviceInfo.getOsLanguage());
            reqParams.put("country_code", TextUtils.isEmpty(deviceInfo.getCountryCode()) ? "0" : deviceInfo.getCountryCode());
            reqParams.put("ismobiledevice", deviceInfo.isMobile() ? "1" : "0");
            reqParams.put("planCode", getADID(AppConfig.getInstance().getContext()));

            TelephonyManager tm = (TelephonyManager) AppConfig.getInstance().getContext().getSystemService(Context.TELEPHONY_SERVICE);
            //设置参数

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                //安卓10及以上，使用OAID
                reqParams.put("imei", Constant.OAID.equals("") ? "0" : Constant.OAID);
                // On Android 10 and above, imei and idfa both carry the OAID, or "0" when it is
                // empty; imei1 and imei2 are not sent.
                reqParams.put("idfa", Constant.OAID.equals("") ? "0" : Constant.OAID);

            } else {
                // Below Android 10, imei and imei1 both read slot 0 and imei2 reads slot 1, with a
                // null slot-1 result sent as "0".
                reqParams.put("imei", getIMEI(AppConfig.getInstance().getContext(), 0));
                reqParams.put("imei1", getIMEI(AppConfig.getInstance().getContext(), 0));
                reqParams.put("imei2", getIMEI(AppConfig.getInstance().getContext(), 1) == null ? "0" : getIMEI(AppConfig.getInstance().getContext(), 1));
                reqParams.put("idfa", TextUtils.isEmpty(deviceInfo.getImei()) ? "0" : deviceInfo.getImei());
            }
            // Identifier fields still holding "" go out as "0", so the field is always present
            // with a value.
            reqParams.put("oaid", Constant.OAID.equals("") ? "0" : Constant.OAID);
            reqParams.put("aaid", Constant.AAID.equals("") ? "0" : Constant.AAID);
            reqParams.put("vaid", Constant.VAID.equals("") ? "0" : Constant.VAID);


            // The channel ID is added only when non-empty, so init overloads that never set it
            // send no such field.
            if (!AppConfig.getInstance().getExtra_channelID().equals("")) {
                Log.d("adp", "  huaweiCallBack: " + AppConfig.getInstance().getExtra_channelID());
                reqParams.put("huaweiCallBack", AppConfig.getInstance().getExtra_channelID());
            }

            reqParams.put("imsi", TextUtils.isEmpty(deviceInfo.getImsi()) ? "0" : deviceInfo.getImsi());
            reqParams.put("wifimac", TextUtils.isEmpty(deviceInfo.getWifiMac()) ? "0" : deviceInfo.getWifiMac());

            reqParams.put("screen_height", String.valueOf(deviceInfo.getScreenHeight()));
            reqParams.put("screen_width", String.valueOf(deviceInfo.getScreenWidth()));
            reqParams.put("dpi", String.valueOf(deviceInfo.getDpi()));

            reqParams.put("android_id", Settings.Secure.getString(AppConfig.getInstance().getContext().getContentResolver(), Settings.Secure.ANDROID_ID));

            Log.d("adp", "  deviceInfo.getImei(): " + deviceInfo.getImei());
            Log.d("adp", " imei: " + reqParams.get("imei") + " imei1: " + reqParams.get("imei1")
                    + " imei2: " + reqParams.get("imei2") + "  oaid:" + reqParams.get("oaid"));

        } catch (Exception e) {
            //一般不应该发生
            LogHelper.w(TAG, "error,but can be ignor.", e);
        }
        // A separate try, so version and package name are still attempted when the device block
        // failed.
        try {
            reqParams.put("gameVersion", AppConfig.getInstance().getContext().getPackageManager().getPackageInfo(AppConfig.getInstance().getContext().getPackageName(), 0).versionName);
            reqParams.put("package_name", AppConfig.getInstance().getContext().getPackageName());
        } catch (Exception e) {
            //一般不应该发生
            LogHelper.w(TAG, "error,but can be ignor.", e);
        }
        reqParams.put("net_type", AppConfig.getInstance().getNetType());
        // The millisecond timestamp is part of the signed map, so two requests with the same other
        // fields still get different signs.
        reqParams.put("time", System.currentTimeMillis());
        // 附加参数
        if (postParams != null) {
            // Runs after the common fields are put, so caller keys with the same name win.
            for (String key : postParams.keySet()) {
                reqParams.put(key, postParams.get(key));
            }
        }
        JSONObject jsonParams = new JSONObject();
        for (String key : reqParams.keySet()) {
            // Caught per key, so one value that cannot go into the JSON is skipped while the rest
            // are kept.
            try {
                jsonParams.put(key, reqParams.get(key));
            } catch (Exception e) {
                LogHelper.w(TAG, "param to json error", e);
            }
        }
        // AES加密
        String encryptStr = "";
        try {
            // On an exception encryptStr stays "", and an empty result is only logged; either way
            // it still becomes the data field.
            encryptStr = CryptUtils.encryptAES(jsonParams.toString(), AppConfig.getInstance().generateCryptKey());
            if (encryptStr == null || TextUtils.isEmpty(encryptStr)) {
                LogHelper.e(TAG, "encrypt api jsonData error:result is null or empty.");
            }
        } catch (Exception e) {
            LogHelper.w(TAG, "encrypt api data error", e);
        }
        //MD5签名验证
        String signStr = getSign(reqParams);
        //生成请求参数对象
        return new Parameter.Builder().addParameter("data", encryptStr).addParameter("sign", signStr).build();
    }


    public static String getSign(HashMap<String, Object> reqParams) {
        // Hashes the sorted string, "&" and the key, so {a=1} gives md5("a=1&" + key); lowercasing
        // with Locale.ENGLISH keeps the hex the same under every device locale.
        String signStr = Utils.md5(createLinkString(reqParams) + "&" + AppConfig.getInstance().generateCryptKey()).toLowerCase(Locale.ENGLISH);
        if (signStr == null || TextUtils.isEmpty(signStr)) {
            LogHelper.e(TAG, "getSing error:result is null or empty.");
        }
        return signStr;
    }

    public static String getADID(Context mContext) {

        // Returned when the asset is missing or cannot be opened.
        String adId = "unknow";

        // try-with-resources closes the asset stream after reading; only IOException is caught
        // here.
        try (InputStream inputStream = mContext.getAssets().open("quickgame_sdk/ad_id.txt")) {
            adId = readFromStream(inputStream);
        } catch (IOException e) {
            Log.e("adp", "ad_id.txt is not exist :" + e.toString());
            adId = "unknow";
        }
        return adId;
    }

    public static String getIMEI(Context context, int slotId) {
        TelephonyManager mTelephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);

        try {
            // Looks up getImei(int) by reflection and calls it for the slot, mapping a null result
            // to "0"; any failure falls back to getDeviceId, which takes no slot and may return
            // null, the reason getApiParameter checks slot 1 for null.
            Method method = mTelephonyManager.getClass().getMethod("getImei", int.class);
            String imei = (String) method.invoke(mTelephonyManager, slotId);
            return imei == null ? "0" : imei;
        } catch (Exception e) {
            return mTelephonyManager.getDeviceId();
        }
    }

    public static String readFromStream(InputStream inputStream) {
        StringBuffer sb = new StringBuffer();

        byte[] bytes = new byte[100];
        try {
            int len = 0;
            // Reads 100-byte chunks until read returns -1; on IOException the text read so far is
            // returned.
            while ((len = inputStream.read(bytes)) != -1) {
                sb.append(new String(bytes, 0, len, "utf-8"));
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return sb.toString();
    }
}
