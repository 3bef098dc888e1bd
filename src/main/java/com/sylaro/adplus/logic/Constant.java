/*
 * Holds SDK-wide constants and three mutable identifier fields. SERVER_URL is taken from the
 * adp.server system property when set, otherwise from the given default. OAID, AAID and VAID start
 * as "" and are assigned at run time, and ApiRequestUtil sends "0" for any that is still empty.
 */
package com.sylaro.adplus.logic;

import android.os.Environment;

import java.io.File;

public class Constant {

    /**
     * SDK 版本号
     */
    public final static String ADP_SDK_VERSION_CODE = "1.0.0";

    public final static String PLATFORM = "1";
    public final static String DEVICEID_PATH = Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator + "quickgame" + File.separator;
    public final static String DEVICEID_KEY = "device_id";
    public final static String DEVICEID_FILENAME = "device_id";
    public final static String DEVICEID_PREFIX = "device_id";

    /**
     * 服务器接口地址
     */
    public final static String SERVER_URL = System.getProperty("adp.server", "https://api.example");
    /**
     * 加密秘钥
     */
    public final static String signkey = "YOUR_SIGN_KEY";


    public static String OAID = "";

    public static String AAID = "";

    public static String VAID = "";

}
