/*
 * Lazily created singleton bound to the application context. It reads device and locale facts from
 * Android system services on every call and caches nothing. Telephony and Wi-Fi reads are wrapped
 * so that a missing service or permission yields "" instead of an exception.
 */
package com.sylaro.lib.utility;

import android.annotation.SuppressLint;
import android.content.Context;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import java.util.Locale;

/**
 * Device facts read from the Android APIs; "" when the system does not give a value (no permission, none).
 */
@SuppressLint({"MissingPermission", "HardwareIds"})
public class DeviceInfo {

    private static DeviceInfo instance;
    private final Context context;

    private DeviceInfo(Context context) {
        // Only the application context is kept, so no Activity is held. The context passed to
        // later getInstance calls is ignored.
        this.context = context.getApplicationContext();
    }

    public static synchronized DeviceInfo getInstance(Context context) {
        if (instance == null) {
            instance = new DeviceInfo(context);
        }
        return instance;
    }

    private TelephonyManager tm() {
        return (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
    }

    private static String orEmpty(String s) {
        return s == null ? "" : s;
    }

    // The Android id (Settings.Secure.ANDROID_ID).
    public String getDeviceID() {
        return orEmpty(Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID));
    }

    public String getOsName() {
        return "Android";
    }

    public String getOsVersion() {
        // Build values are returned as they are, without going through orEmpty.
        return Build.VERSION.RELEASE;
    }

    public String getDeviceName() {
        return Build.MANUFACTURER + " " + Build.MODEL;
    }

    public String getOsLanguage() {
        // Follows the default locale at call time, for example "zh" and "CN" under zh_CN.
        return Locale.getDefault().getLanguage();
    }

    public String getCountryCode() {
        return Locale.getDefault().getCountry();
    }

    // A phone radio is present.
    public boolean isMobile() {
        TelephonyManager tm = tm();
        // A null TelephonyManager counts as having no phone radio.
        return tm != null && tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    public String getImei() {
        try {
            // tm() can return null; the resulting NullPointerException is caught like a
            // SecurityException and gives "".
            return orEmpty(tm().getDeviceId());
        } catch (Exception e) {
            return "";
        }
    }

    public String getImsi() {
        try {
            return orEmpty(tm().getSubscriberId());
        } catch (Exception e) {
            return "";
        }
    }

    public String getWifiMac() {
        try {
            WifiManager wm = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
            return orEmpty(wm.getConnectionInfo().getMacAddress());
        } catch (Exception e) {
            return "";
        }
    }

    // Sizes are in pixels and the density is in dpi, read from the resources' display metrics on
    // each call.
    public int getScreenHeight() {
        return context.getResources().getDisplayMetrics().heightPixels;
    }

    public int getScreenWidth() {
        return context.getResources().getDisplayMetrics().widthPixels;
    }

    public int getDpi() {
        return context.getResources().getDisplayMetrics().densityDpi;
    }
}
