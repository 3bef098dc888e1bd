// Sign-in stand-in for the carrier one-tap number-auth SDK (not available here): answers from the SIM's own line number.
package com.mobile.auth.numberauth;

import android.content.Context;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Base64;

import org.json.JSONException;
import org.json.JSONObject;

public class NumberAuthClient {

    public interface ResultListener {
        void onSuccess(String resultJson);

        void onFailure(String resultJson);
    }

    private final Context context;

    public NumberAuthClient(Context context) {
        this.context = context.getApplicationContext();
    }

    /** Available when the SIM has a line number. */
    public void checkEnvAvailable(ResultListener listener) {
        if (lineNumber() != null) {
            listener.onSuccess(result("env_ok", "环境可用", null));
        } else {
            listener.onFailure(result("no_number", "未检测到本机号码", null));
        }
    }

    public void preFetch(ResultListener listener) {
        listener.onSuccess(result("prefetch_ok", "预取号成功", null));
    }

    /** The token is made from the line number; the answer carries the masked number and carrier. */
    public void getLoginToken(ResultListener listener) {
        String number = lineNumber();
        if (number == null) {
            listener.onFailure(result("no_number", "未检测到本机号码", null));
            return;
        }
        listener.onSuccess(result("token_ok", "获取token成功", number));
    }

    private String result(String code, String msg, String number) {
        try {
            JSONObject o = new JSONObject();
            o.put("code", code);
            o.put("msg", msg);
            o.put("vendorName", carrierName());
            if (number != null) {
                o.put("token", Base64.encodeToString(("numberauth:" + number).getBytes(),
                        Base64.NO_WRAP | Base64.URL_SAFE | Base64.NO_PADDING));
                o.put("phoneNumber", mask(number));
            }
            return o.toString();
        } catch (JSONException e) {
            return "{}";
        }
    }

    private static String mask(String number) {
        if (number.length() < 8) return number;
        return number.substring(0, 3) + "****" + number.substring(number.length() - 4);
    }

    private String lineNumber() {
        try {
            TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            String n = tm == null ? null : tm.getLine1Number();
            if (TextUtils.isEmpty(n)) return null;
            n = n.replaceAll("[^0-9]", "");
            // keep the national part of a +86 number
            if (n.length() > 11) n = n.substring(n.length() - 11);
            return n.isEmpty() ? null : n;
        } catch (SecurityException e) {
            return null;
        }
    }

    private String carrierName() {
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        return tm == null ? "" : tm.getNetworkOperatorName();
    }
}
