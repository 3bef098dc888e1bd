/*
 * Process-wide settings held by one eagerly created instance: the context, app id, an extra
 * channel id that starts empty, and the network type, which reads "unknown" until NetworkReceiver
 * writes it. All fields are plain and unsynchronized.
 */
package com.sylaro.adplus.logic;

import android.content.Context;

import com.sylaro.lib.utility.Utils;

public class AppConfig {

    private static final AppConfig instance = new AppConfig();

    private Context context;
    private String appID;
    private String extra_channelID = "";
    private String netType = "unknown"; // kept by NetworkReceiver

    private AppConfig() {
    }

    public static AppConfig getInstance() {
        return instance;
    }

    public Context getContext() {
        return context;
    }

    public void setContext(Context context) {
        this.context = context;
    }

    public String getAppID() {
        return appID;
    }

    public void setAppID(String appID) {
        this.appID = appID;
    }

    public String getExtra_channelID() {
        return extra_channelID;
    }

    public void setExtra_channelID(String extra_channelID) {
        this.extra_channelID = extra_channelID;
    }

    public String getNetType() {
        return netType;
    }

    public void setNetType(String netType) {
        this.netType = netType;
    }

    // AES key: the middle 16 hex characters of md5(signkey).
    public String generateCryptKey() {
        // md5 gives 32 hex characters, so substring(8, 24) keeps the middle 16, whose UTF-8 bytes
        // form a 128-bit AES key. If md5 returned "", this call would throw
        // StringIndexOutOfBoundsException.
        return Utils.md5(Constant.signkey).substring(8, 24);
    }
}
